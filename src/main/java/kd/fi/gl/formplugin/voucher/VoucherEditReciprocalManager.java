/*
 * Locks fields on written-off reciprocal entries as each grid page binds. The written-off entry
 * ids are read as JSON from the page cache key isReciprocal_cache.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;

/**
 * 已提交凭证中已核销的往来分录（页面缓存 isReciprocal_cache）在绑定时锁定科目、核算维度、金额等字段
 */
public class VoucherEditReciprocalManager {

    /**
     * Package-visible so that other classes in this package can lock the same field set.
     */
    static final String[] WRITTEN_OFF_LOCKED_FIELDS = {"account", "assgrp", "oriamount", "businessnum", "currency", "creditlocal",
        "debitlocal", "measureunit", "quantity", "price", "comassist1", "comassist2", "ebizdate"};

    public void lockEntry(IFormView view, VoucherEditValueGetter valueGetter, VoucherEditCacheManager cacheManager, List<RowDataEntity> rows) {
        String cached = cacheManager.get("isReciprocal_cache");
        // Only status B vouchers with a cached id set are locked. For any other status, or when
        // nothing is cached, the rows stay as bound.
        if (!"B".equals(valueGetter.getStatus()) || cached == null) {
            return;
        }
        Set<Long> writtenOff = new HashSet<>();
        // JSON parsing may return ids as Integer, so each one is converted through Number.
        for (Object id : SerializationUtils.fromJsonString(cached, Set.class)) {
            writtenOff.add(((Number) id).longValue());
        }
        for (RowDataEntity row : rows) {
            if (writtenOff.contains(row.getDataEntity().getLong("id"))) {
                view.setEnable(false, row.getRowIndex(), WRITTEN_OFF_LOCKED_FIELDS);
            }
        }
    }
}
