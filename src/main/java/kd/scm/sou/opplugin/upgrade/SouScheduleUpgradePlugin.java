/*
 * Runs before an upgrade SQL script. It decides whether sourcing is unused on this system, meaning
 * none of the four pur tables has rows and the licence grants neither the SOU module nor the quote
 * feature. Only in that case does it deactivate three sourcing scheduled tasks. The result is
 * always reported as successful.
 */
package kd.scm.sou.opplugin.upgrade;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.FeatureCheckUtil;

public class SouScheduleUpgradePlugin  implements IUpgradeService {
	// 寻源表
    private static final String[] checktables = { 
 		   " T_PUR_INQUIRY ", 
		   " T_PUR_QUOTE ", 
		   " T_PUR_BIDBILL ", 
		   " T_PUR_COMPARE " 
		 };

	 @Override
	 public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		 UpgradeResult result = new UpgradeResult();
		  // 只判断pur的表
		  boolean isnew = true;
		  // Scanning stops at the first table that holds any row.
		  for (String table : checktables) {
		      if (existsdata(table)) {
		          isnew = false;
		          break;
		      }
		   }
		   
		  Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
		  Map<String, Object> checkRes = FeatureCheckUtil.checkQuoFeature();  
		  // When the licence module set is empty, the whole condition is false and the hasLicense
		  // value is never read. Either casing of SOU counts.
		  if (!CollectionUtils.isEmpty(licenseModules) && (licenseModules.contains("SOU") || licenseModules.contains("sou")
	     			  || (Boolean) checkRes.get("hasLicense"))) {
		 	      isnew = false;
	       }
		   
		  if (isnew) {
		       update();
		  }
	
		  result.setSuccess(true);
		  return result;
	  }
	  
	  private void update() {
		  StringBuilder sql = new StringBuilder();
		  // Setting fstatus to '0' switches off the three sourcing schedules named by FNUMBER.
		  sql.append(" update T_SCH_SCHEDULE set fstatus = '0' where FNUMBER in ('sou_soubidautoopen_SKDP_S','sou_SouBidBillAutoConfirm_SKDP_S','sou_souinqueryautoopen_SKDP_S')");
		  // 更新调度任务为无效
          DBRoute dbRoute = new DBRoute("sys");
          DB.execute(dbRoute, sql.toString());
	  }
	   
	  /**
	   * 检查表格中是否有数据
	   * @param tablename
	   * @return
	   */
	  private boolean existsdata(String tablename) {
		  DBRoute dbRoute = new DBRoute("pur");
	      String sql = "SELECT 1 FROM  " + tablename;
	      // The try-with-resources block closes the DataSet on both exit paths. Returning true
	      // means at least one row exists.
	      try (DataSet ds = DB.queryDataSet("SouScheduleUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql)) {
	          Iterator<Row> it = ds.iterator();
	          if (!it.hasNext()) {
	              return false;
	          }
	      }
	      return true;
	 }
}
