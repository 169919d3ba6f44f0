/*
 * Holds the shared template path for notice conversions. afterFieldMappByTemplate reads the source
 * bill type from the first sou_notice row and loads the default, audited ("C"), enabled notice
 * template for that type. For each notice it then renders content through the template plugin
 * chosen by PdsNoticeTplFactory. It returns true once a template is found, which tells subclasses
 * to skip their own content building.
 */
package kd.scm.sou.opplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;

public class SouToNoticePlugin extends AbstractConvertPlugIn {
	/**
	 * @Description : 按默认公告模板生成公告内容，找到模板时返回 true
	 * @param e 字段映射事件参数
	 */
    public boolean afterFieldMappByTemplate(AfterFieldMappingEventArgs e) {
    	ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
        String srctype;
        // With no notice rows there is nothing to fill, so false is returned and the caller's own
        // loop also finds nothing to do.
        if (entityRows.length > 0) {
            srctype = (String) entityRows[0].getValue("srcbilltype");
        } else {
            return false;
        }

        if(srctype != null && StringUtils.isNotBlank(srctype)){
	    	// 获取采购/销售公告默认模板
	        String selectFields = DynamicObjectUtil.getSelectfields("pds_noticetpl", false);
	        QFilter qFilter = new QFilter("bizobject", "=", srctype); // 单据来源
	        qFilter.and("isdefault", "=", Boolean.TRUE); // 是否默认
	        qFilter.and("status", "=", "C"); // 审核通过
	        qFilter.and("enable", "=", "1"); // 生效
	        DynamicObject noticeTplObj = BusinessDataServiceHelper.loadSingle("pds_noticetpl", selectFields, new QFilter[] {qFilter});
	    	if(noticeTplObj != null){
	            for (ExtendedDataEntity entityRow : entityRows) {
	                DynamicObject targetRow = entityRow.getDataEntity();
	                List<DynamicObject> dynamicObjectList = (List<DynamicObject>) entityRow.getValue("ConvertSource");
	                if(dynamicObjectList != null && dynamicObjectList.size() > 0) {
	                    // Only the first convert source of each notice feeds the template, and it
	                    // is reloaded in full by id as the source bill type. A notice with no
	                    // sources is left untouched, but true is still returned.
	                    DynamicObject obj = dynamicObjectList.get(0);
	                    DynamicObject srcBillObj = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), srctype);
	                    // 查询公告模板拼装 
	                    PdsNoticeTplContext noticeContext = new PdsNoticeTplContext(noticeTplObj, srcBillObj);
	                    IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);
	                    String contents = pdsNoticePlugin.decorateContent(noticeContext);
	                    targetRow.set("content", contents);
	                    targetRow.set("srcbillno", srcBillObj.getString("billno"));
	                    targetRow.set("noticetpl_id", noticeTplObj.getPkValue());
	                    targetRow.set("srcbillid", obj.getLong("id"));
	                    // Sources of type sou_compare also get a localized result-notice title.
	                    if (obj.getDynamicObjectType().getName().equals("sou_compare")) {
	                    	targetRow.set("noticetitle", ResManager.loadKDString("询价结果公告", "SouCompareToNoticePlugin_1", "scm-sou-opplugin", new Object[0]));
	                    }
	                }
	            }
	            return true;
		    }   
        }
    	return false;
    }
    
}
