/*
 * Upgrade service that fills blank material names on inquiry entries. beforeExecuteSqlWithResult
 * wraps upgrade in an UpgradeResult; any exception becomes a failed result, an error log entry and
 * a rethrown KDBizException. upgrade collects the distinct material IDs of T_PUR_INQUIRYENTRY rows
 * whose fmaterialnametext is a single space, and it picks the default enabled language, falling
 * back to zh_CN. It then processes the IDs in pages of 200. Each page reads localized names from
 * the basedata route and batch-updates every entry that carries the material.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 询价单升级插件
 *
 */
public class SouInquiryMaterialUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SouInvalidNumUpgradePlugin.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration,
            String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The log is set again after upgrade, this time carrying the text accumulated in
        // pProcessInfo.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog("begin to upgrade inquiry entry materialname info!\n");
            // Problems inside upgrade reach the catch block as exceptions. There, the partial
            // process info plus the exception message becomes the error info.
            boolean upgradeResult = upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append("end to upgrade inquiry entry materialname info!\n").toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            logger.error("upgrade inquiry entry materialname exception!\n", e);
            // Rethrowing after logging makes the upgrade step fail instead of returning a result.
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    /**
     * 询价单物料名称字段升级
     * 
     * @param pProcessInfo
     */
    public boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        List<Object> idList = new ArrayList<>(1024);
        // The group by returns each material ID once, so each material is updated once for all its
        // entries. Null IDs are skipped.
        try (DataSet ds = queryDataSet(new DBRoute(dbKey), "select FMaterialID from T_PUR_INQUIRYENTRY where fmaterialnametext = ' ' group by FMaterialID")) {
            ds.forEach(row -> {
                if (row.get("FMaterialID") != null) {
                    idList.add(row.get("FMaterialID"));
                }
            });
        }
        pProcessInfo.append("need to update rows size : ").append(idList.size());
        // 当前生效语言
        List<EnabledLang> enabledLang = InteServiceHelper.getEnabledLang();
        String lang = "zh_CN";
        for(EnabledLang eblang : enabledLang) {
            // isDefault is a nullable Boolean, so it is null-checked before unboxing. The first
            // language marked default wins; otherwise lang stays zh_CN.
            if(eblang.isDefault != null && eblang.isDefault) {
                lang = eblang.number;
                break;
            }
        }
        // 升级数据
        if (!idList.isEmpty()) {
            // 将每次更新的数据缩小范围
            int pageSize = 200;
            int count = idList.size();
            // The page count is the ceiling of count/200. For example, 450 IDs give 2 full pages
            // plus a remainder, so 3 pages: 0-199, 200-399 and 400-449.
            int totalPages = count / pageSize;
            if (count % pageSize != 0) {
                totalPages++;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object> subIdList;
                // The last page is clipped to the list end so that subList stays in range.
                if ((pageIndex + 1) * pageSize > idList.size()) {
                    subIdList = idList.subList(pageIndex * pageSize, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
                }
                updateMaterialName(subIdList, dbKey, lang);
            }
        }
        pProcessInfo.append("update finish!");
        return true;
    }

    private void updateMaterialName(List<Object> subIdList, String dbKey, String lang) {
        // The IDs go into the IN list as joined text, while the locale is bound as a parameter.
        // Names are read from the basedata route, but the update goes to dbKey.
        String join = StringUtils.join(subIdList.toArray(), ",");
        StringBuilder sb = new StringBuilder();
        sb.append(
                "select b.fname fname,b.fid fid from T_BD_Material a inner join T_BD_Material_l b on a.fid=b.fid where flocaleid=? and a.fid in")
                .append("(").append(join).append(")");
        Map<Long, Object[]> paramMap = new HashMap<>();
        Object[] param = new Object[] { lang };
        try (DataSet ds = DB.queryDataSet("SouInquiryMaterialUpgradePlugin", new DBRoute("basedata"), sb.toString(), param)) {
            ds.forEach(row -> {
                // The map is keyed by material ID, so each material gets one name; if several rows
                // share an fid, the last one wins. Rows with a null fid are skipped.
                if(row.getLong("fid") != null) {
                    // The array order matches the update's placeholders: the name first, then the
                    // material ID.
                    Object[] obj = new Object[2];
                    obj[0] = row.getString("fname");
                    obj[1] = row.getLong("fid");
                    paramMap.put(row.getLong("fid"), obj);
                }
                
            });
        }
        
        // When no names are found, the batch update is skipped and those entries keep their blank
        // text.
        if(paramMap.size() > 0) {
            Collection<Object[]> values = paramMap.values();
            DB.executeBatch(new DBRoute(dbKey),
                    "update T_PUR_INQUIRYENTRY set fmaterialnametext = ? where FMaterialID = ?", new ArrayList<>(values));            
        }
        
    }

    private DataSet queryDataSet(DBRoute pDBRoute, String pSql) {
        // The null array passes no parameters, since the query has no placeholders.
        return DB.queryDataSet("SouInquiryMaterialUpgradePlugin.beforeExecuteSqlWithResult", pDBRoute, pSql,
                (Object[]) null);
    }
}
