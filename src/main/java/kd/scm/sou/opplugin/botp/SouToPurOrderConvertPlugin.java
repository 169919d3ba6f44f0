/*
 * Runs during conversion from a sourcing comparison to a purchase order. Before rows are built, it
 * looks up each selected comparison's inquiry and blocks conversion if that inquiry has ended.
 * After conversion, it fills the base unit and quantity and the auxiliary unit and quantity on
 * every target entry. It then passes the bills to the remote default-value service and loads the
 * returned bills back into the target set.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.CommonUtil;

public class SouToPurOrderConvertPlugin extends AbstractConvertPlugIn {
	private final static Log log = LogFactory.getLog(SouToPurOrderConvertPlugin.class);
	
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        if (e.getSelectedRows().isEmpty())
            return;
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
        	// The cast requires the selected row's primary key to be a Long.
        	Long souComparePkId = (Long) selectedRow.getPrimaryKeyValue();
    		QFilter qFilter1 = new QFilter("id", "=", souComparePkId);
    		DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno",
    				new QFilter[] { qFilter1 });
    		if (souCompareDyn == null) {
    			continue;
    		}
    		// Comparisons that cannot be found, or that have no inquiry number, are skipped and
    		// never block the conversion.
    		if (StringUtils.isEmpty(souCompareDyn.getString("inquiryno"))) {
    			continue;
    		}
    		String inquiryNo = souCompareDyn.getString("inquiryno");
        	QFilter qFilter2 = new QFilter("billno", "=", inquiryNo);
    		// Only an inquiry whose billno matches and whose bizstatus is END counts as
    		// terminated.
    		qFilter2.and(new QFilter("bizstatus", "=", BizStatusEnum.END.getVal()));
    		DynamicObject souInquiryDyn = QueryServiceHelper.queryOne("sou_inquiry", "id",
    				new QFilter[] { qFilter2 });
    		
    		if(souInquiryDyn != null) {
    			e.setCustFilterDesc(ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。","SouToPurOrderConvertPlugin_0", "scm-sou-opplugin",
						 new Object[0]));
    			// The filter expression "false" matches no source rows, so nothing is converted.
    			// Later rows in the loop never reset it, so one terminated inquiry blocks the
    			// whole batch.
    			e.setCustFilterExpression("false");
    		}
        }
        
    }
    
    @Override
	public void afterConvert(AfterConvertEventArgs e) {
     	super.afterConvert(e);
    	
    	ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only target entities of the main target type are processed. Their quantities are
        // adjusted before the remote call, so the service receives already converted quantities.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<DynamicObject> bills = new ArrayList<DynamicObject>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
        	DynamicObject bill = entity.getDataEntity();
        	dealBaseQty(bill);
            bills.add(bill);
        }
        // 带入采购订单默认值
        bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService",
                "batchSetPODefValue", new Object[] { bills });
        // When the service returns null or an empty list, the target set keeps the entities as
        // adjusted in place by dealBaseQty.
        if(bills != null && bills.size() > 0)
        	e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), this.getTgtMainType());
    }
    
    /**
     * 更新基本数据值
     */
    private void dealBaseQty(DynamicObject bill) {
    	DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
    	for(DynamicObject entry : entrys) {
    		BigDecimal qty = entry.getBigDecimal("qty");// 单据录入数量
    		// 基础资料母版
    		DynamicObject material = entry.getDynamicObject("material.masterid");// 基础资料母版
    		// 单据录入单位
    		DynamicObject unit = entry.getDynamicObject("unit");
    		if(material != null) {
    			// 基础单位
    			DynamicObject baseUnit = material.getDynamicObject("baseunit");// 基本单位
    			// 辅计量单位
    			DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
    			// 基本单位数量
    			BigDecimal baseQty = entry.getBigDecimal("baseqty");// 基本数量
    			// The base unit and auxiliary unit are copied whenever a material exists, even if
    			// they are null or no quantity can be computed.
    			entry.set("baseunit", baseUnit);// 基本单位
    			entry.set("auxunit", auxptyUnit);// 辅计量单位
    			// If qty, the entry unit or the base unit is missing, the existing baseqty is left
    			// untouched.
    			if(qty != null && unit != null && baseUnit != null) {
    				baseQty = CommonUtil.getDesQtyConv(material, unit, qty, baseUnit);// 基本数量
    				entry.set("baseqty", baseQty);
    				if(auxptyUnit != null) {
    					// The auxiliary quantity is derived from the freshly computed base
    					// quantity, not directly from qty.
    					BigDecimal auxQty = CommonUtil.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);// 辅计量数量
    					entry.set("auxqty", auxQty);
    				}
    				
    			}
    		}
    	}
    }
}
