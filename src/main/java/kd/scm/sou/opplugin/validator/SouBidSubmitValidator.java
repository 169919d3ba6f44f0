/*
 * Checks a bid bill when it is submitted, and only while its status is A. validate tests that the
 * enrolment deadline is still ahead and that the delivery date is not before the result disclosure
 * date. For business type 2 it also tests that the supplier rows reach the required count. When
 * the bill's checkperm flag is set it calls validateRule, which looks up each supplier row's
 * enabled users through BizPartnerUtil and asks PermissionServiceHelper whether any of them holds
 * the permission in the bill's organisation. preparePropertys requests checkperm so validate can
 * read it, and one cache map is shared by every bill in a run.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 竞价单提交操作校验器
 *
 */
public class SouBidSubmitValidator extends AbstractValidator
{
    
    @Override
    public Set<String> preparePropertys() {
    	Set<String> preparePropertys =super.preparePropertys();
		// Guards against a null set from the parent so checkperm can always be added.
		if(preparePropertys==null){
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("checkperm");
		return preparePropertys;
     } 
    
    /**
     * 校验
     */
    @Override
    public void validate()
    {
    	// Created once per run and passed to validateRule for each bill, so entries written while
    	// checking one bill are visible when the next bill is checked.
    	Map<Long, Integer> cacheMap=new HashMap<>(1024);
        for (final ExtendedDataEntity extendDataEntity : this.getDataEntities())
        {
            DynamicObject dynamicObject=extendDataEntity.getDataEntity();
        	String biztype=dynamicObject.getString("biztype");
            String billstatus = dynamicObject.getString("billstatus");
            int bidnumber = dynamicObject.getInt("bidnumber");
            // 交货日期不能小于结果披露
            Date delidate1 = dynamicObject.getDate("delidate1");
            // 公告结果披露
            Date resultdate = dynamicObject.getDate("resultdate");
            Date enrolldate = dynamicObject.getDate("enrolldate");
            // 内容校验
            if (billstatus.equals("A"))
            {
                // Only bills in status A are checked; an empty enrolment deadline, or one already
                // past, fails.
                if (enrolldate==null||enrolldate.before(TimeServiceHelper.now())) {
                    this.addErrorMessage(extendDataEntity,
                            ResManager.loadKDString("报名截止时间不能小于当前时间。", "SouBidSubmitValidator_0", "scm-sou-opplugin"));
                }

                // If either date is empty this rule is skipped; equal dates pass because before is
                // strict.
                if (delidate1 != null && resultdate != null && delidate1.before(resultdate))
                {
                    this.addErrorMessage(extendDataEntity,
                            ResManager.loadKDString("交货日期应晚于公布结果时间。", "SouBidSubmitValidator_1", "scm-sou-opplugin"));
                }
                //勾选checkperm时，对参与供应商用户进行权限校验
				boolean checkperm = dynamicObject.getBoolean("checkperm");
				// The permission check runs before the count check, so one bill can collect errors
				// from both.
				if(checkperm){
					validateRule(cacheMap,extendDataEntity);
				}
                //参与供应商数量不能少于bidnumber
                if(biztype.equals("2")){
                	DynamicObjectCollection rows =dynamicObject.getDynamicObjectCollection("supquoentry");
                    // A missing entry collection fails the same way as too few rows, for example
                    // bidnumber 2 with only one row.
                    if (rows==null||rows.size()<bidnumber)
                    {
                    	this.addErrorMessage(extendDataEntity, MessageFormat.format(ResManager.loadKDString("参与供应商不应小于{0}家。",
    							"SouBidSubmitValidator_2", "scm-sou-opplugin"), bidnumber));
                    }
                }
           }
        }
    }
    
    /**
     * Adds an error for each supplier row of a business-type-2 bill whose supplier has no enabled
     * user with the checked permission in the bill's organisation.
     */
    protected void validateRule(Map<Long, Integer> permissionCache, ExtendedDataEntity extendDataEntity){
		DynamicObject bidBill = extendDataEntity.getDataEntity();
		String bizType = bidBill.getString("biztype");
		DynamicObjectCollection supplierEntries = bidBill.getDynamicObjectCollection("supquoentry");
		if ("2".equals(bizType)) {
			int i = 0;
			if(supplierEntries != null){
				for (DynamicObject dynamicObject : supplierEntries) {
					long supplierId = dynamicObject.getLong("entrysupplier_id");
					// The row number is advanced before empty suppliers are skipped, so messages
					// give the row's position in the entry list; an empty first row makes the next
					// supplier row 2.
					i++;
					if(supplierId == 0L) continue;
					Integer rule = permissionCache.get(supplierId);
					// A cached 0 for this supplier adds the message at once; the permission lookup
					// below still runs for the row.
					if(rule != null && rule.equals(0)){
					 	this.addErrorMessage(extendDataEntity,String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的竞价查询权限时将无法查看本竞价单，请先给供应商用户授予对应组织权限。", "SouInquirySubmitValidator_11", "scm-sou-opplugin"), i,dynamicObject.getString("entrysupplier.name"),bidBill.getString("org.name")));
					}
					Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
					Set<Long> set = new HashSet<>(1);
		            set.add(bizPartnerId);
		            List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
		            boolean hasPermittedUser = false;
		            if(supUserIds.size() > 0){ 
		            	for (Long supUserId : supUserIds) {
		            		// Users are tried in order and the loop stops at the first one that
		            		// returns 1; only that success is cached, under the supplier id.
		            		rule = PermissionServiceHelper.checkPermission(supUserId,bidBill.getLong("org.id"),"SE7/UZFDVIE","quo_bidbill","47150e89000000ac");
		            		if(rule != null && rule.equals(1)){
		            			permissionCache.put(supplierId, rule);
		            			hasPermittedUser = true;
		            			break;
		            		}
						}
		            }
		            // With no enabled users, or none returning 1, the row gets a permission error
		            // naming the supplier and the bill's organisation.
		            if(hasPermittedUser == false){
		            	this.addErrorMessage(extendDataEntity,String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的竞价查询权限时将无法查看本竞价单，请先给供应商用户授予对应组织权限。", "SouInquirySubmitValidator_11", "scm-sou-opplugin"), i,dynamicObject.getString("entrysupplier.name"),bidBill.getString("org.name")));
		            }
				}
			}
			
		}
	}
    
}
