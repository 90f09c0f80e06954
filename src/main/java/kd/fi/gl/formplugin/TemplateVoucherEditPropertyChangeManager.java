package kd.fi.gl.formplugin;

import kd.fi.gl.formplugin.voucher.VoucherEditPropertyChangeManager;

/**
 * 凭证模板的联动：同凭证（VoucherEditPropertyChangeManager），分录在 voucherentity
 */
public class TemplateVoucherEditPropertyChangeManager extends VoucherEditPropertyChangeManager {
}
