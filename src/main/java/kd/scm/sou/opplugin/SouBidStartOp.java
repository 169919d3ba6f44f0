/*
 * Starts bid opening. SouBidStartValidator runs first, then beforeExecuteOperationTransaction
 * checks each valid bill's status, opening date and count of eligible suppliers, and cancels the
 * whole operation at the first bill that fails. For a bill that passes, it stamps either the pause
 * start time or the opening date with TimeServiceHelper.now(). It also marks suppliers who passed
 * review but have not paid a required deposit as refusing the deposit. countEnrolledSuppliers
 * decides eligibility from checktype and from whether cashdeposit is above zero, and setContext
 * switches operation logging from the writeLog option.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.sou.opplugin.validator.SouBidStartValidator;

/**
 *  开标页面--开始开标。
 *
 */
public class SouBidStartOp extends AbstractOperationServicePlugIn {

    /**
     * 取出开标所需字段。
     * @param e 参数
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field read in beforeExecuteOperationTransaction and countEnrolledSuppliers must be
        // listed here to be loaded. The pause fields are included because a paused bill gets
        // pausestarttime rewritten.
        e.getFieldKeys().add("bidstatus");   //单据状态
        e.getFieldKeys().add("checktype");   //资格审查方式
        e.getFieldKeys().add("cashdeposit"); //保证金
        e.getFieldKeys().add("opendate"); //开标时间
        e.getFieldKeys().add("bidnumber"); //中标家数
        e.getFieldKeys().add("enrollnum");    //已经报名家数
        e.getFieldKeys().add("pausetime"); //暂停时长
        e.getFieldKeys().add("pausestarttime"); //暂停开始时间
        e.getFieldKeys().add("supquoentry.entrysupplier"); //供应商
        e.getFieldKeys().add("supquoentry.supentrystatus"); //投标状态
        e.getFieldKeys().add("supquoentry.suppaydate"); //保证金缴纳日期
    }

    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Registering the validator here means beforeExecuteOperationTransaction only sees the
        // entities it let through, via getValidExtDataEntities.
        e.addValidator(new SouBidStartValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Setting e.cancel and returning leaves the loop, so once one bill fails, the bills after
        // it are not stamped or updated either.
        final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (final ExtendedDataEntity extDataEntity : validExtDataEntities) {
            final DynamicObject obj = extDataEntity.getDataEntity();
            final String bidStatus = obj.getString("bidstatus");
            final int bidNum = obj.getInt("bidnumber");
            // A bill that is ended, confirmed, bidding or evaluating cannot be started, so each of
            // these four statuses cancels at once.
            if (bidStatus != null && bidStatus.equals(BidStatusEnum.END.getVal())) {
                e.cancel = true;
                return;
            } else if (bidStatus != null && bidStatus.equals(BidStatusEnum.CONFIRMED.getVal())) {
                e.cancel = true;
                return;
            } else if (bidStatus != null && bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                e.cancel = true;
                return;
            } else if (bidStatus != null && bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
                e.cancel = true;
                return;
            } else if (bidStatus != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                if (!obj.getString("checktype").equals("3")) {
                    if (bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {//暂停状态，且不是后审

                        e.cancel = true;
                        return;
                    }
                }
            } else {
                // Any other status, including null, takes this path. It is refused while the
                // scheduled opendate is still in the future, and it then needs at least bidnumber
                // eligible suppliers. Example: bidnumber 3 with two eligible suppliers gives 2 < 3
                // and cancels.
                if (obj.getDate("opendate").after(new Date())) {
                    e.cancel = true;
                    return;
                }
                final StringBuffer strBuffer = new StringBuffer();
                final int supplierCount = countEnrolledSuppliers(obj, strBuffer);
                if (supplierCount < bidNum) {
                    e.cancel = true;
                    return;
                }
            }
            if (e.cancel) {
                return;
            }
            // A paused bill gets pausestarttime set to now. Every other bill that reached this
            // point gets opendate replaced by now, so opendate then holds the actual start moment
            // rather than the planned one.
            if (bidStatus != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                obj.set("pausestarttime", TimeServiceHelper.now());
            } else {
                obj.set("opendate", TimeServiceHelper.now());
            }

            DynamicObjectCollection supQuoEntryCol = obj.getDynamicObjectCollection("supquoentry");
            BigDecimal cashdeposit = obj.getBigDecimal("cashdeposit");
            // An entry switches to REFUSEDEPOSIT only when it is BEENEXAMINED, has no suppaydate,
            // and the bill's cashdeposit is above zero. With a zero deposit every entry keeps its
            // status.
            for (DynamicObject supQuoEntry : supQuoEntryCol) {

                // 已审核通过、未缴保证金且需交保证金的供应商置为拒交保证金
                if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supQuoEntry.getString("supentrystatus"))) {
                    Date suppaydate = supQuoEntry.getDate("suppaydate");
                    if (null == suppaydate && BigDecimal.ZERO.compareTo(cashdeposit) < 0) {
                        supQuoEntry.set("supentrystatus", SupBidStatusEnum.REFUSEDEPOSIT.getVal());
                    }
                }
            }
        }
    }
	
	/**
	 * 统计已经报名的家数
	 */
    private int countEnrolledSuppliers(DynamicObject bidObj, StringBuffer strBuffer) {
        // Counts the supplier entries that may bid under the bill's review method and deposit
        // rule, and appends a localized reason line to strBuffer for entries that do not count.
        int supplierCount = 0;
        String supentrystatus = "";
        Date suppaydate = null;
        DynamicObjectCollection supquoentryCol = bidObj.getDynamicObjectCollection("supquoentry");

        String checktype = bidObj.getString("checktype");
        BigDecimal cashdeposit = bidObj.getBigDecimal("cashdeposit");

        for (DynamicObject dynamicObject : supquoentryCol) {

            // 获得投标状态
            supentrystatus = dynamicObject.getString("supentrystatus");
            suppaydate = dynamicObject.getDate("suppaydate");

            // For checktype "1" with no deposit, an entry counts once it is BEENEXAMINED. With a
            // deposit only RECEIPTDEPOSIT counts, and BEENEXAMINED is then reported as deposit
            // unpaid.
            if ("1".equals(checktype)) {
                // 无需保证金
                if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {
                    // 统计已审核数量
                    if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                        supplierCount++;
                    } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
                        strBuffer.append(ResManager.loadKDString("资审未通过", "SouBidStartOp_0",
                                "scm-sou-opplugin", new Object[0])).append('\n');
                    } else {
                        strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                    }
                } else {
                    if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {
                        supplierCount++;
                    } else if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                        strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                    } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
                        strBuffer.append(ResManager.loadKDString("资审未通过", "SouBidStartOp_0",
                                "scm-sou-opplugin", new Object[0])).append('\n');
                    } else {
                        strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1", "scm-sou-opplugin",
                                new Object[0])).append('\n');
                    }
                }
            } else {
                // For other checktypes with no deposit, type "3" counts BEENEXAMINED entries, and
                // the remaining types count both BEEXAMINING and BEENEXAMINED.
                if (cashdeposit.compareTo(BigDecimal.ZERO) == 0) {
                    if ("3".equals(checktype)) {
                        if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                            supplierCount++;
                        }
                    } else {
                        if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                            supplierCount++;
                        } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
                            strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1",
                                    "scm-sou-opplugin", new Object[0])).append('\n');
                        }
                    }
                } else {
                    // With a deposit, type "3" counts only RECEIPTDEPOSIT, while other types also
                    // count a BEENEXAMINED entry that has a suppaydate. Example: entries
                    // RECEIPTDEPOSIT, BEENEXAMINED with a pay date and BEENEXAMINED without one
                    // give 2 for a checktype other than "1" or "3".
                    if ("3".equals(checktype)) {
                        if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)) {
                            supplierCount++;
                        } else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                            strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2",
                                    "scm-sou-opplugin", new Object[0])).append('\n');
                        }
                    } else {
                        if (SupBidStatusEnum.RECEIPTDEPOSIT.getVal().equals(supentrystatus)
                                || (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate != null)) {
                            supplierCount++;

                        } else if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)
                                || (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus) && suppaydate == null)) {
                            strBuffer.append(ResManager.loadKDString("未交保证金", "SouBidStartOp_2",
                                    "scm-sou-opplugin", new Object[0])).append('\n');
                        } else if (SupBidStatusEnum.HAVEREFUSED.getVal().equals(supentrystatus)) {
                            strBuffer.append(ResManager.loadKDString("未资审", "SouBidStartOp_1",
                                    "scm-sou-opplugin", new Object[0])).append('\n');
                        }
                    }
                }
            }

        }
        return supplierCount;
    }
    
    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }

    @Override
    public void setContext(final MainEntityType billEntityType, final Map<String, Object> operateMeta, final OperateOption option) {
        // writeLog defaults to "true", and only the exact string "false" turns logging off. The
        // flag goes into operateMeta before super.setContext receives that map.
        final String enable = option.getVariableValue("writeLog", "true");
        if ("false".equals(enable)) {
            operateMeta.put("logEnable", false);
        } else {
            operateMeta.put("logEnable", true);
        }
        super.setContext(billEntityType, operateMeta, option);
    }
}
