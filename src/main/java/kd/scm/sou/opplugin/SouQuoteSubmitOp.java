/*
 * Submit operation for supplier quotes: it requests the listed header fields and the
 * material-entry currency, price, rate and tax fields, then registers SouQuoSubmitValidator to
 * check the quotes on submit.
 */
package kd.scm.sou.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.sou.opplugin.validator.SouQuoSubmitValidator;

/**
 * 供应商报价 提交
 *
 */
public class SouQuoteSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * preparePropertys.
     *
     * @param e PreparePropertysEventArgs
     */
    @Override
    public final void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Each key added here is loaded onto the quote entities that the operation and its
        // validator receive.
        e.getFieldKeys().add("inquiryno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("totalinquiry");
        e.getFieldKeys().add("supplier_id");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("taxtype");
        e.getFieldKeys().add("materialentry.quotecurr");
        e.getFieldKeys().add("materialentry.taxprice");
        e.getFieldKeys().add("materialentry.exrate");
        e.getFieldKeys().add("materialentry.price");
        e.getFieldKeys().add("materialentry.taxrate");
    }

    /**
     * onAddValidators.
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public final void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new SouQuoSubmitValidator());
    }
}
