/*
 * Before the open API saves vouchers, the incoming rows are handed to
 * ComAssistImportPlugin.ImportHandler.cacheBillData under gl_voucher and then returned unchanged.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;

public class VoucherAPISavePlugin implements ApiSavePlugin {

    private static final long serialVersionUID = 1977260752870038509L;

    @Override
    public List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqData) {
        ComAssistImportPlugin.ImportHandler.cacheBillData(reqData, "gl_voucher");
        return reqData;
    }
}
