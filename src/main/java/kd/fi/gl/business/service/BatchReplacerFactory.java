/*
 * Builds the batch replacer that swaps accounting-dimension values on voucher entries, passing
 * through the flag for creating missing dimension records and the entry field that holds the
 * dimension.
 */
package kd.fi.gl.business.service;

import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;

/**
 * 批量替换器
 */
public class BatchReplacerFactory {

    /**
     * 核算维度批量替换器
     *
     * @param createIfAbsent 替换后的维度值没有核算维度记录时是否新建（否则清空）
     * @param flexField 分录的核算维度字段
     */
    public static <T extends IVoucherEntry> AssgrpBatchReplacer<T> createAssgrpBatchReplacer(boolean createIfAbsent, String flexField,
            long orgId, long bookTypeId) {
        return new AssgrpBatchReplacer<>(createIfAbsent, flexField);
    }
}
