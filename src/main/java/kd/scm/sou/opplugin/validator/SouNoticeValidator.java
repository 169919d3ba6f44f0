/*
 * Checks notice bills. Scope "2" requires at least one supplier row. Business types 1, 2, 3, 6, A
 * and B require a due date that is not before the current time. Errors are added per bill, and
 * both checks run.
 */
package kd.scm.sou.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SouNoticeValidator extends AbstractValidator{
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();
			String supscope = dynamicObject.getString("supscope");
			DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("entryentity");

			// Both a null and an empty supplier collection count as empty.
			if(supscope.equals("2") && (rows == null || rows.size() == 0)) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("当公告范围为指定供应商时，参与供应商不能为空。",
								"SouNoticeValidator_0", "scm-sou-opplugin"));
			}

			String bizType = dynamicObject.getString("biztype");
			Date duedate = dynamicObject.getDate("duedate");
			// Other business types skip the due date checks entirely.
			if(bizType.equals("1") || bizType.equals("2") || bizType.equals("3") || bizType.equals("6") || bizType.equals("A") || bizType.equals("B")) {
				// A null due date gets only this message, because the next check requires a
				// non-null date.
				if(duedate == null) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("当公告类型为询价公告/招标公告/竞价公告/招募公告/询价结果公告/竞价结果公告时，请录入到期时间，并且到期时间不能小于当前时间。",
									"SouNoticeValidator_1", "scm-sou-opplugin"));
				}

				Date day=new Date();
				SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				df.format(day);
				// Compared with the current time taken just above; a due date equal to that moment
				// passes, since before is strict.
				if(duedate != null && duedate.before(day)) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("当公告类型为询价公告/招标公告/竞价公告/招募公告/询价结果公告/竞价结果公告时，到期时间不能小于当前时间。",
									"SouNoticeValidator_2", "scm-sou-opplugin"));
				}
			}
		}
	}
}
