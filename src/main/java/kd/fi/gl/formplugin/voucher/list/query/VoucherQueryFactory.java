package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.entity.list.IQuery;
import kd.fi.gl.formplugin.voucher.VoucherIdQuery;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;

/**
 * 凭证列表取数方式：按凭证 id 取数
 */
public class VoucherQueryFactory {

    public static IQuery getVoucherQuery(VoucherListContext ctx) {
        return new VoucherIdQuery();
    }
}
