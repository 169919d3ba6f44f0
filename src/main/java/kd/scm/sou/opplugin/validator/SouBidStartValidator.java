/*
 * Checks each bid bill before bidding is started and attaches a localized error to any bill that
 * may not start. validate reads the bill's status, opening date, required supplier count and
 * supplier entry rows, and stops at the first rule that fails for that bill. Only a bill that
 * passes those checks reaches countEnrolledSuppliers. That method walks the same entry rows,
 * counts the suppliers that qualify under the bill's check type and deposit amount, and writes a
 * newline-terminated reason into the buffer it is given for rejected rows. validate turns those
 * reasons into separate errors only when the qualified count is below the required number.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;

public class SouBidStartValidator extends AbstractValidator {

	@Override
	public String getEntityKey() {
		return this.entityKey;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// Binds the validator to the bid bill entity; this runs after the parent setup, so the key
		// set here is the one getEntityKey returns.
		this.entityKey = "sou_bidbill";
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject model = rowDataEntity.getDataEntity();
			String bidStatus=model.getString("bidstatus");
			int bidNum=model.getInt("bidnumber");
			String checktype=model.getString("checktype");
			Date opendate=model.getDate("opendate");
			DynamicObjectCollection col=model.getDynamicObjectCollection("supquoentry");
			// A bill with no supplier rows fails at once, and the continue keeps the later steps
			// from reading the empty collection.
			if (col==null||col.size()<=0) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("没有供应商报名，不允许启动竞价。",
						"SouBidStartValidator_0", "scm-sou-opplugin"));
				continue;
			}
			// The status rules below are tested in order and each one ends processing of the bill,
			// so a bill gets at most one status message; a null status skips them all and goes on
			// to the opening-date check.
			if(bidStatus!=null&&bidStatus.equals(BidStatusEnum.END.getVal())) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("已终止无法开始竞价启动。",
						"SouBidStartValidator_1", "scm-sou-opplugin"));
				continue;
			}else if(bidStatus!=null&&(bidStatus.equals(BidStatusEnum.CONFIRMED.getVal())||bidStatus.equals(BidStatusEnum.EXECUTED.getVal()))) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("项目已定标，无法启动竞价。",
						"SouBidStartValidator_2", "scm-sou-opplugin"));
				continue;
			}else if(bidStatus!=null&&bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("项目已在竞价中。",
						"SouBidStartValidator_3", "scm-sou-opplugin"));
				continue;
			}else if(bidStatus!=null&&bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("项目正在评标中，不能启动竞价。",
						"SouBidStartValidator_4", "scm-sou-opplugin"));
				continue;
			}else if(bidStatus!=null&&bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
				if ("3".equals(checktype)) {
					continue;
				} else if (bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("单据未资审。",
							"SouBidStartValidator_5", "scm-sou-opplugin"));
					continue;
				}
				continue;
			}else if (opendate == null || opendate.after(TimeServiceHelper.now())) {
				 this.addErrorMessage(rowDataEntity, ResManager.loadKDString("预计竞价开始时间未到，不能开启竞价。",
						"SouBidStartValidator_6", "scm-sou-opplugin"));
				 continue;
			}else if (col.size() < bidNum) {
				 this.addErrorMessage(rowDataEntity,
						MessageFormat.format(ResManager.loadKDString("参与供应商少于{0}家。",
								"SouBidStartValidator_7", "scm-sou-opplugin"), bidNum));
				 continue;
			}
			// Collects one line for each rejected supplier, each ending in a newline.
			StringBuffer strBuffer=new StringBuffer();
			int supplierCount=countEnrolledSuppliers(strBuffer,model);
			// Supplier reasons are reported only when too few qualify: with bidnumber 3, three
			// rows and one refused supplier, the count is 2 and the single buffered line becomes
			// one error; if enough qualify, the buffered reasons are dropped.
			if(supplierCount<bidNum) {
				// An empty buffer means the shortfall comes from rows that were skipped or left
				// without a message, so the generic count message is used instead.
				if (strBuffer.length() == 0) {
					this.addErrorMessage(rowDataEntity,
							MessageFormat.format(ResManager.loadKDString("参与供应商少于{0}家。",
									"SouBidStartValidator_7", "scm-sou-opplugin"), bidNum));
				} else {
					// Splits on the newline appended after each reason; String.split drops the
					// trailing empty string, so no blank error is added.
					String[] arrStr=strBuffer.toString().split("\n");
					for (int i=0;i<arrStr.length;i++) {
						this.addErrorMessage(rowDataEntity, arrStr[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Returns how many supplier rows qualify to bid and appends a reason to strBuffer for rejected
	 * rows; the rule applied depends on checktype and on whether the bill's cash deposit is zero.
	 */
	private int countEnrolledSuppliers(StringBuffer strBuffer,DynamicObject bidObj) {
		int supplierCount=0;
		String supentrystatus="";
		Date suppaydate=null;
		DynamicObjectCollection supquoentryCol=bidObj.getDynamicObjectCollection("supquoentry");
		String checktype=bidObj.getString("checktype");
		BigDecimal cashdeposit=bidObj.getBigDecimal("cashdeposit");
		String supplierName="";
		for (DynamicObject dynamicObject : supquoentryCol) {
			supentrystatus=dynamicObject.getString("supentrystatus");
			suppaydate=dynamicObject.getDate("suppaydate");
			DynamicObject entrysupplier=dynamicObject.getDynamicObject("entrysupplier");
			// Rows without a supplier are neither counted nor reported.
			if (entrysupplier == null) {
				continue;
			} else {
				supplierName=entrysupplier.getString("name");
			}
			// Rows with no status are skipped silently, which can leave the count short while the
			// buffer stays empty.
			if(null==supentrystatus||"".equals(supentrystatus)) {
				continue;
			}
			// Check type 1: with no deposit a supplier counts once it has passed qualification;
			// with a deposit only the deposit-received status counts, and every other status
			// yields a reason.
			if ("1".equals(checktype)) {
				// compareTo ignores scale, so a deposit stored as 0.00 is treated as zero here.
				if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {
					if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
						supplierCount++;
					} else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
								"SouBidStartValidator_8", "scm-sou-opplugin"), supplierName)).append('\n');
					} else {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未资审。",
								"SouBidStartValidator_9", "scm-sou-opplugin"),supplierName)).append('\n');
					}
				} else {
					if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {
						supplierCount++;
					} else if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
								"SouBidStartValidator_10", "scm-sou-opplugin"),supplierName)).append('\n');
					} else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
								"SouBidStartValidator_8", "scm-sou-opplugin"),supplierName)).append('\n');
					} else {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未资审。",
								"SouBidStartValidator_9", "scm-sou-opplugin"),supplierName)).append('\n');
					}
				}
				// Ends the row so the rules for the other check types below do not also apply.
				continue;
			}

			// For the other check types some statuses match no branch and are neither counted nor
			// reported.
			if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {
				// Check type 3 with no deposit: only a qualified supplier counts, and any other
				// status is reported as not registered.
				if ("3".equals(checktype)) {
					if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
						supplierCount++;
					} else {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未报名。",
								"SouBidStartValidator_11", "scm-sou-opplugin"),supplierName)).append('\n');
					}
				} else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
						|| SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
					supplierCount++;
				} else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
					strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
							"SouBidStartValidator_8", "scm-sou-opplugin"),supplierName)).append('\n');
				}
			} else {
				if ("3".equals(checktype)) {
					if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {
						supplierCount++;
					} else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
							|| SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
								"SouBidStartValidator_10", "scm-sou-opplugin"),supplierName)).append('\n');
					}
				} else {
					// A qualified supplier with a payment date counts as paid even without the
					// deposit-received status; without the date it is reported as not having paid.
					if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)
							|| (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate != null)) {
						supplierCount++;
					} else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
							|| (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate == null)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）未交保证金。",
								"SouBidStartValidator_10", "scm-sou-opplugin"),supplierName)).append('\n');
					} else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
						strBuffer.append(MessageFormat.format(ResManager.loadKDString("参与供应商（{0}）资审未通过。",
								"SouBidStartValidator_8", "scm-sou-opplugin"),supplierName)).append('\n');
					}
				}
			}
		}
		return supplierCount;
	}
}
