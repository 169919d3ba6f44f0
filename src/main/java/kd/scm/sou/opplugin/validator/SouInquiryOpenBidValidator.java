/*
 * Decides whether each inquiry bill may be opened for bids. A bill with the END business status
 * gets only the terminated error. Any other bill is checked in turn: its audit status, an
 * ENROLMENT business status, whether the quote deadline has passed for its open type, and whether
 * any supplier line carries a quote date. The last check uses buildCondition and
 * getQuoteByInquiryNo to find audited quotes for the same org and inquiry number. Each bill gets
 * at most one error, and that error carries the combined text.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;

/**
 * 询价单-开标校验
 */
public class SouInquiryOpenBidValidator extends AbstractValidator {
    /**
     * For each bill, all failing reasons are gathered into one text joined by "、". A single error
     * is added only if hasError is set.
     */
    @Override
    public void validate() {
        Object bizStatus = null;
        Object billStatus = null;
        Object endDate = null;
        String openType = null;
        DynamicObject dynamicObject = null;
        DynamicObjectCollection col = null;
        // Both flags are reset at the start of each bill, so one bill's result never carries over
        // to the next.
        boolean hasError = false;
        boolean hasQuote = false;
        // Set once for the whole batch, before the loop.
        this.setOperationName(ResManager.loadKDString("开标", "SouInquiryOpenBidValidator_0", "scm-sou-opplugin"));
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            hasError = false;
            hasQuote = false;
            StringBuilder inquiryMsg = new StringBuilder();
            dynamicObject = rowDataEntity.getDataEntity();
            bizStatus = dynamicObject.get("bizstatus");
            billStatus = dynamicObject.get("billstatus");
            endDate = dynamicObject.get("enddate");
            openType = dynamicObject.getString("opentype");
            col = dynamicObject.getDynamicObjectCollection("entryentity");
            // An empty business status still enters the checks, while END goes to the else branch.
            // For example, an empty status with an unaudited bill gives "not audited".
            if ("".equals(bizStatus) || !BizStatusEnum.END.getVal().equals(bizStatus.toString())) {
                if (billStatus == null || !BillStatusEnum.AUDIT.getVal().equals(billStatus.toString())) {
                    inquiryMsg.append(ResManager.loadKDString("项目未审核", "SouInquiryOpenBidValidator_2", "scm-sou-opplugin"));
                    hasError = true;
                }
                // A non-empty status other than ENROLMENT is treated as already opened; an empty
                // status skips this check.
                if (!"".equals(bizStatus) && !BizStatusEnum.ENROLMENT.getVal().equals(bizStatus.toString())) {
                    if (inquiryMsg.length() > 0) {
                        inquiryMsg.append("、");
                        inquiryMsg.append(ResManager.loadKDString("项目已开标，无需重复开标。", "SouInquiryOpenBidValidator_3", "scm-sou-opplugin"));
                    } else
                        inquiryMsg.append(ResManager.loadKDString("项目已开标，无需重复开标。", "SouInquiryOpenBidValidator_4", "scm-sou-opplugin"));
                    hasError = true;
                }
                if (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openType) || SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openType)) {
                    // For the auto-open types, opening is refused while the deadline is missing or
                    // still in the future, because the bill opens itself at the deadline. Once the
                    // deadline has passed, manual opening is allowed here.
                    if (endDate == null || TimeServiceHelper.now().before((Date) endDate)) {
                        if (inquiryMsg.length() > 0) {
                            inquiryMsg.append("、");
                            inquiryMsg.append(ResManager.loadKDString("报价截止时间到达后会自动开标，不需要手动开标。", "SouInquiryOpenBidValidator_7", "scm-sou-opplugin"));
                        } else
                            inquiryMsg.append(ResManager.loadKDString("报价截止时间到达后会自动开标，不需要手动开标。", "SouInquiryOpenBidValidator_8", "scm-sou-opplugin"));
                        hasError = true;
                    }
                }
                if (SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal().equals(openType) || SouOpenTypeEnum.VISIBLE_MANUALOPEN.getVal().equals(openType)) {
                    // The manual-open types use the same time test but report that the deadline
                    // has not been reached.
                    if (endDate == null || TimeServiceHelper.now().before((Date) endDate)) {
                        if (inquiryMsg.length() > 0) {
                            inquiryMsg.append("、");
                            inquiryMsg.append(ResManager.loadKDString("未到报价截止时间，不能开标。", "SouInquiryOpenBidValidator_5", "scm-sou-opplugin"));
                        } else
                            inquiryMsg.append(ResManager.loadKDString("未到报价截止时间，不能开标。", "SouInquiryOpenBidValidator_6", "scm-sou-opplugin"));
                        hasError = true;
                    }
                }
                for (DynamicObject obj : col) {
                    if (obj.getDate("quotedate") != null) {
                        hasQuote = true;
                        break;
                    }
                }
                // When an earlier reason is already in the message, this reason adds no text. It
                // still marks the bill as failing.
                if (!hasQuote) {
                    if (inquiryMsg.length() > 0) {
                        inquiryMsg.append("");
                    } else {
                        inquiryMsg.append(ResManager.loadKDString("没有供应商报价，不允许开标。", "SouInquiryOpenBidValidator_9", "scm-sou-opplugin"));
                    }
                    hasError = true;
                }
                // This queries once per bill. The reason's text appears only when no earlier
                // reason was recorded, but the bill fails either way.
                if (getQuoteByInquiryNo(rowDataEntity.getDataEntity()).size() == 0) {
                    if (inquiryMsg.length() == 0) {
                        inquiryMsg.append(ResManager.loadKDString("没有有效的报价单，不允许开标。", "SouInquiryOpenBidValidator_10", "scm-sou-opplugin"));
                    }
                    hasError = true;
                }
            } else {
                // A terminated bill skips every other check and gets only this reason.
                inquiryMsg.append(ResManager.loadKDString("项目已终止，不能开标。", "SouInquiryOpenBidValidator_1", "scm-sou-opplugin"));
                hasError = true;
            }

            if (hasError) {
                this.addErrorMessage(rowDataEntity, inquiryMsg.toString());
            }
        }
    }

    /**
     * 查询询价单的有效报价单
     */
    public DynamicObjectCollection getQuoteByInquiryNo(DynamicObject inquiryDyn) {
        // Selects only ids, because the caller only counts the rows.
        List<QFilter> filters = buildCondition(inquiryDyn);
        return QueryServiceHelper.query("sou_quote", "id", filters.toArray(new QFilter[]{}));
    }

    /**
     * 构建查询条件
     */
    public List<QFilter> buildCondition(DynamicObject inquiryDyn) {
        List<QFilter> filters = new ArrayList<>();
        // The org filter is added only when a non-null org id is returned; otherwise quotes are
        // matched without regard to org.
        Long orgId = inquiryDyn.getLong("org.id");
        if(null != orgId){
            QFilter orgFilter = new QFilter("org", "=", orgId);
            filters.add(orgFilter);
        }
        QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        QFilter billnoFilter = new QFilter("inquiryno", "=", inquiryDyn.getString("billno"));
        // Only quotes with line status "A" in materialentry are counted as valid.
        QFilter entryStatusFilter = new QFilter("materialentry.entrystatus", "=", "A");
        filters.add(statusFilter);
        filters.add(billnoFilter);
        filters.add(entryStatusFilter);
        return filters;
    }
}
