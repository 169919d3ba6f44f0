/*
 * Checks inquiry bills on submit, adding errors per bill so that every failed rule is reported
 * instead of stopping at the first. The date rules and the supplier-list rule run only while the
 * bill status is "A". The exchange, measure unit and optional supplier permission checks run for
 * every bill. preparePropertys adds the checkperm field so validate can read it. One cache map is
 * created per validate call and shared with validateRule across all bills.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * @description:Java插件-提交前校验-寻源询价单
 */
public class SouInquirySubmitValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		// The parent may return null, so a new set is made to hold checkperm.
		Set<String> preparePropertys = super.preparePropertys();
		if(preparePropertys==null) {
			preparePropertys = new HashSet<String>();
		}
		// Without this field in the loaded properties, the checkperm flag read in validate would
		// not be available.
		preparePropertys.add("checkperm");
		return preparePropertys;
	}
	@Override
	/**
	 * @Desc：单据提交前--增加校验
	 * 暂存状态下：
	 * 1、报价截止时间不能早于当前时间；
	 * 2、价格有效期，截止时间不能小于起始时间；
	 * 3、交货日期要比报价截止时间晚；
	 * 4、当寻源范围为询价单-指定供应商范围时，参与供应商（分录），不能为空。
	 * 另校验汇率表、汇率日期、物料计量单位及供应商查询权限。
	 * @Return: void
	 */
	public void validate() {
		// Shared across every bill in this call; validateRule stores supplier id to 1 once a
		// permitted supplier user is found.
		Map<Long, Integer> cacheMap = new HashMap<Long, Integer>(1024);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			String billstatus = inquiryBillObject.getString("billstatus");
			// 报价截至日期
			Date endDate = inquiryBillObject.getDate("enddate");
			// 价格生效日期
			Date datefrom = inquiryBillObject.getDate("datefrom");
			// 价格失效日期
			Date dateto = inquiryBillObject.getDate("dateto");
			// 交货日期
			Date delidate = inquiryBillObject.getDate("delidate");
			// 报价截至日期
			Date enddate = inquiryBillObject.getDate("enddate");
			// 寻源范围
			String supscope = inquiryBillObject.getString("supscope");

			setOperationName(ResManager.loadKDString("提交","SouInquirySubmitValidator_0", "scm-sou-opplugin"));

			DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection materialEntries = inquiryBillObject.getDynamicObjectCollection("materialentry");

			// Rules 1 to 4 apply only to status "A"; bills in other statuses go straight to the
			// currency, unit and permission checks.
			if ("A".equals(billstatus)) {// 暂存才校验
				// 1、报价截止时间不能早于当前时间；
				if (endDate == null || endDate.before(TimeServiceHelper.now())) {
					// A missing end date fails with the same message as a past one.
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("报价截止时间不能小于当前时间。","SouInquirySubmitValidator_1", "scm-sou-opplugin"));
				}

				// 2、价格有效期，截止时间不能小于起始时间；
				if (datefrom != null && dateto != null) {
					// after is strict, so equal from and to dates pass.
					if (datefrom.after(dateto)) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。","SouInquirySubmitValidator_2", "scm-sou-opplugin"));
					}
				}
				// 3、交货日期要比报价截至时间晚；
				if (delidate != null && enddate != null) {
					// before is strict, so a delivery date equal to the quote end date passes.
					if (delidate.before(enddate)) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("交货日期应晚于报价截止时间。","SouInquirySubmitValidator_3", "scm-sou-opplugin"));
					}
				}

				// 4、当寻源范围为询价单-指定供应商范围时，参与供应商（分录），不能为空。
				if ("2".equals(supscope) && col.size() <= 0) {
					// Fires when the scope is "2" and the supplier entry list is empty.
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("询价范围为“指定供应商”时，参与供应商不能为空。","SouInquirySubmitValidator_4", "scm-sou-opplugin"));
				}

			}

			// Only "1" skips this block; any other value, null included, requires both an exchange
			// table and a rate date, each reported on its own.
			String supcurrtype = inquiryBillObject.getString("supcurrtype");
			// 已选币别，判断汇率表和汇率日期是否输入
			if (!"1".equals(supcurrtype)) {

				DynamicObject exchtype = inquiryBillObject.getDynamicObject("exchtype");
				Date ratedate = inquiryBillObject.getDate("ratedate");
				if (exchtype == null) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("不按照询价单结算币报价时，汇率表不允许为空。","SouInquirySubmitValidator_7",
									"scm-sou-opplugin"));
				}
				if (null == ratedate) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("不按照询价单结算币报价时，汇率日期不允许为空。","SouInquirySubmitValidator_8",
									"scm-sou-opplugin"));
				}
			}

			// 询价物料单位系统是否被禁用
			List<Long> unitIds = new ArrayList<>(materialEntries.size());
			// Ids are kept in material row order so that index i below maps to row i+1 in the
			// messages.
			materialEntries.forEach(row -> unitIds.add(row.getLong("unit_id")));
			QFilter qFilter = new QFilter("id", "in", unitIds);
			// One query per bill for all its unit ids; ids with no matching record are simply
			// absent from the map.
			DynamicObjectCollection sysUnits = QueryServiceHelper.query("bd_measureunits", "id, enable", new QFilter[] { qFilter });
			Map<Long, String> sysUnitMap = new HashMap<>(materialEntries.size());
			sysUnits.forEach(unit -> sysUnitMap.put(unit.getLong("id"), unit.getString("enable")));
			// 校验供应商邀请权限
			/**
			 * 如果用户开启了邀请校验权限,需要对邀请的供应商和对应发布组织是否有询价接收单权限做预校验
			 */
			boolean checkperm = inquiryBillObject.getBoolean("checkperm");
			if (checkperm){
				validateRule(cacheMap, rowDataEntity);
			}
			for (int i = 0; i < unitIds.size(); i++) {
				Long unitId = unitIds.get(i);
				// An id not in the map reports an unknown unit, and an enable value of "0" reports
				// a disabled unit; for example ids [5, 7] with unit 7 disabled give one error for
				// row 2.
				if (!sysUnitMap.containsKey(unitId)) {
					this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行，" + "没有这个计量单位。", "SouInquirySubmitValidator_5", "scm-sou-opplugin"), (i + 1)));
				} else if ("0".equals(sysUnitMap.get(unitId))) {
					this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("物料明细第行%1$s，" + "计量单位已被禁用。", "SouInquirySubmitValidator_6", "scm-sou-opplugin"), (i + 1)));
				}
			}
		}
	}

	/**
	 * For scope "2" only, walks the supplier rows and, for each nonzero supplier, resolves its
	 * business partner and enabled users, then checks each user against the inquiry org on
	 * quo_inquiry. It stops at the first user whose result is 1 and caches that result. If no user
	 * passes, or the user list is empty, it adds an error naming the row, the supplier and the
	 * org.
	 */
	protected void validateRule(Map<Long, Integer> permissionCache, ExtendedDataEntity rowDataEntity) {
		DynamicObject inquiry  = rowDataEntity.getDataEntity();
		String supscope  = inquiry.getString("supscope");
		DynamicObjectCollection supplierEntries = inquiry.getDynamicObjectCollection("entryentity");
		//【为指定供应商时才做校验】
		if("2".equals(supscope)) {
			//循环邀请供应商列表
			int i = 0;
			if(supplierEntries != null) {
				for(DynamicObject dynamicObject : supplierEntries) {
					long  supplierId = dynamicObject.getLong("supplier_id");
					// Incremented before the skip, so i stays the true row position even when rows
					// without a supplier are passed over.
					i++;
					if(supplierId==0) continue;
					Integer rule =  permissionCache.get(supplierId);
					// An error is added here when the cache holds 0 for this supplier.
					if(rule != null && rule.equals(0)) {
						this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的询价查询权限时将无法查看本询价单，请先给供应商用户授予对应组织权限。",
								"SouInquirySubmitValidator_10", "scm-sou-opplugin"), i,dynamicObject.getString("supplier.name"), inquiry.getString("org.name")));
					}
					Long bizPartnerId =BizPartnerUtil.getBizPartnerBySupplier(dynamicObject.getLong("supplier_id"));
					Set<Long> set = new HashSet<Long>(1);
					set.add(bizPartnerId);
					List<Long> supUserIds =BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
					boolean hasPermittedUser = false;
					if(supUserIds.size() > 0) {
						for(Long supUserId : supUserIds) {
							rule = PermissionServiceHelper.checkPermission(supUserId, inquiry.getLong("org.id"), "SE7/UZFDVIE", "quo_inquiry", "47150e89000000ac");
							if(rule != null && rule.equals(1)) {
								// Caches 1 for the supplier; the user loop still runs for that
								// supplier on later bills.
								permissionCache.put(dynamicObject.getLong("supplier_id"), rule);
								hasPermittedUser= true;
								break;
							}
						}
					}
					if(!hasPermittedUser) {
						this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("参与供应商第%1$s行：%2$s，没有%3$s的的询价查询权限时将无法查看本询价单，请先给供应商用户授予对应组织权限。",
								"SouInquirySubmitValidator_10", "scm-sou-opplugin"), i,dynamicObject.getString("supplier.name"), inquiry.getString("org.name")));
					}
				}
			}
		}
	}
}
