/*
 * Answers two join-query questions by reading general ledger app parameters through BillParamUtil:
 * whether joining related bills needs authorization, and whether join queries are turned off for a
 * given entity.
 */
package kd.fi.gl.business.service.voucher.rel;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;
import kd.fi.gl.util.GLApp;

public class VoucherRelationServiceImpl implements IVoucherRelationService {

    @Override
    public boolean isJoinRelatedBillAuthRequired() {
        return BillParamUtil.getBooleanValue(GLApp.APP_ID, "joinrelauth", true);
    }

    @Override
    public boolean isJoinQueryDisabledForEntity(String entityId) {
        // The parameter is a comma-separated list matched by exact text, so a space after a comma
        // stops that entity from matching. The default "" splits into one empty item.
        return java.util.Arrays.asList(BillParamUtil.getStringValue(GLApp.APP_ID, "joinquerydisabledentities", "").split(","))
                .contains(entityId);
    }
}
