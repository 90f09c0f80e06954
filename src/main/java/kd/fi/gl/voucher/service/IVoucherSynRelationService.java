package kd.fi.gl.voucher.service;

import kd.bos.form.IFormView;

/**
 * 凭证协同关系服务
 */
public interface IVoucherSynRelationService {

    /**
     * 联查凭证的上游（来源）或下游（目标）协同凭证
     */
    void linkVoucher(IFormView view, java.util.Collection<Long> voucherIds, boolean upLink);
}
