/*
 * Builds and installs a sharding hint that restricts t_gl_voucher to rows whose fid is among the
 * given voucher ids.
 */
package kd.fi.gl.util.voucher;

import java.util.List;

import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 凭证分片提示：按凭证主键查询凭证表
 */
public class VoucherHintBuilder {

    public static ShardingHintContext buildPKHint(List<Long> voucherIds) {
        return ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {new HintCondition("fid", "in", voucherIds)});
    }
}
