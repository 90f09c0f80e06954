/*
 * Sets expiredate to the edit view's business date only for rows whose template account has
 * accheck true. Rows with no account, or with accheck false, get no expiredate value.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 到期日：往来核算科目的分录取凭证业务日期
 */
public class ExpireDateFieldBuilder implements IRowBuilder {

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(1);
        DynamicObject account = entry.getDynamicObject("account");
        if (account != null && account.getBoolean("accheck")) {
            values.put("expiredate", ctx.getVoucherEditView().getValueGetter().getBizDate());
        }
        return values;
    }
}
