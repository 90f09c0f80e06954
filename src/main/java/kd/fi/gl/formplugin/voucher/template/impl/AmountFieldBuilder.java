/*
 * Copies debit and credit amounts in original and local currency from a template entry, and
 * derives oriamount and localrate. The local currency id is read once from the edit view when the
 * builder is created.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 金额：原币与本位币借贷方、汇率、原币金额（有值一方）；本位币分录汇率为 1
 */
public class AmountFieldBuilder implements IRowBuilder {

    private final long localCurrencyId;

    public AmountFieldBuilder(TemplateVoucherContext ctx) {
        this.localCurrencyId = ctx.getVoucherEditView().getValueGetter().getLocalCurId();
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(8);
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        values.put("debitori", debitOri);
        values.put("creditori", creditOri);
        values.put("debitlocal", entry.getBigDecimal("debitlocal"));
        values.put("creditlocal", entry.getBigDecimal("creditlocal"));
        // Debit wins whenever it is non-zero: debit 0 with credit 150 gives oriamount 150, and
        // debit 80 with credit 20 gives 80.
        values.put("oriamount", debitOri.signum() != 0 ? debitOri : creditOri);
        // A currency id of 0 is treated like the local currency, so such rows also get rate 1
        // instead of the template's rate.
        boolean local = entry.getLong("currency_id") == 0L || entry.getLong("currency_id") == localCurrencyId;
        values.put("localrate", local ? BigDecimal.ONE : entry.getBigDecimal("localrate"));
        return values;
    }
}
