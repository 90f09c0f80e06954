/*
 * Writes one info-level log line per call naming the current user id and the page id from the edit
 * view's page cache, so requests from one voucher edit page can be traced together.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.util.ContextUtil;

/**
 * 凭证编辑的用户请求日志
 */
public class VoucherEditUserRequestLogger {

    private static final Log LOG = LogFactory.getLog(VoucherEditUserRequestLogger.class);

    private final VoucherEditView voucherEditView;

    public VoucherEditUserRequestLogger(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void logRequest() {
        LOG.info("voucher edit request: user " + ContextUtil.getUserId() + ", page " + voucherEditView.getPageCache().getPageId());
    }
}
