/*
 * Controls pushing price comparison bills down into contracts. Before row conditions are built,
 * each selected comparison is traced to its inquiry by inquiry number, and if that inquiry's
 * business status is ended the whole push is blocked with a localized message. After conversion,
 * the generated contract bills are passed in one batch to a remote contract service that fills
 * default values, and the returned bills are parsed back into the target set.
 */
package kd.scm.sou.opplugin.botp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

/**
 * description: 比价单下推生成合同插件
 */
public class SouCompareToContractConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // With nothing selected there is no inquiry to check, so the default row condition stands.
        if (e.getSelectedRows().isEmpty()) {
            return;
        }
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            // The selected row's primary key is the comparison bill id and must be a Long for this
            // cast to hold.
            Long souComparePkId = (Long) selectedRow.getPrimaryKeyValue();
            QFilter qFilter1 = new QFilter("id", "=", souComparePkId);
            DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter1});
            // Comparisons with no inquiry number are skipped and can never block the push.
            if (souCompareDyn != null && !StringUtils.isEmpty(souCompareDyn.getString("inquiryno"))) {
                String inquiryNo = souCompareDyn.getString("inquiryno");
                QFilter qFilter2 = new QFilter("billno", "=", inquiryNo);
                qFilter2.and(new QFilter("bizstatus", "=", BizStatusEnum.END.getVal()));
                DynamicObject souInquiryDyn = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[]{qFilter2});
                if (souInquiryDyn != null) {
                    e.setCustFilterDesc(ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。", "SouCompareToContractConvertPlugin_0",
                            "scm-sou-opplugin", new Object[0]));
                    // The constant false expression filters out every row, so one ended inquiry
                    // anywhere in the selection stops the whole conversion, not only its own row.
                    e.setCustFilterExpression("false");
                }
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        this.mserviceDeal(e);
    }

    private void mserviceDeal(AfterConvertEventArgs e) {
        BillEntityType tgtMainType = getTgtMainType();
        ExtendedDataEntitySet tgt = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = tgt.FindByEntityKey(tgtMainType.toString());
        // No target bills means there is nothing to hand to the contract service.
        if (entities == null || entities.length == 0) {
            return;
        }
        List<DynamicObject> bills = Arrays.stream(entities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The remote service receives all target bills at once and returns the bills that should
        // take their place.
        List<DynamicObject> contBills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "conm",
                "IContractBotpService", "batPurContractDefValue", new Object[]{bills});
        if (bills != null && bills.size() > 0) {
            // Parsing the returned bills under the target main type makes the defaulted values the
            // output of the conversion.
            e.getTargetExtDataEntitySet().Parse(contBills.toArray(new DynamicObject[0]), this.getTgtMainType());

        }
    }

}
