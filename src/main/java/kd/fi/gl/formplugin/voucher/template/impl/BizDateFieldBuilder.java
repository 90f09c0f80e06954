/*
 * When the general-ledger service reports entry business dates enabled, sets ebizdate on the
 * generated row to the edit view's business date. Otherwise returns an empty map so the field is
 * not set. The setting is queried once per template entry.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

/**
 * 分录业务日期：启用时取凭证的业务日期
 */
public class BizDateFieldBuilder implements IRowBuilder {

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        Map<String, Object> values = new HashMap<>(1);
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            values.put("ebizdate", ctx.getVoucherEditView().getValueGetter().getBizDate());
        }
        return values;
    }
}
