package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform: a plug-in the database upgrade calls before it runs an SQL file.
 */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
