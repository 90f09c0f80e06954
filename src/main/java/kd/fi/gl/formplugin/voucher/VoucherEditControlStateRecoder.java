/*
 * This records enabled states of voucher edit fields as a JSON map from "key#row" to boolean in
 * the page cache, with row -1 for a whole column, and answers whether an entry cell is editable.
 * The map loads lazily once per instance, and every record call writes it back. close drops only
 * the in-memory copy, so later reads reload from the cache.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 凭证编辑界面控件可用状态的记录：界面每次设置字段（整列或某行）可用与否都记在页面缓存 voucherControlState，
 * 同一页面的其它插件（如快捷键）据此判断分录单元格能否编辑
 */
public class VoucherEditControlStateRecoder implements AutoCloseable {

    private static final String CACHE_KEY = "voucherControlState";

    /** 整列（表头字段）的键，行号为 -1 */
    private static final int ALL_ROWS = -1;

    private final IPageCache pageCache;

    private Map<String, Boolean> states;

    public VoucherEditControlStateRecoder(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Boolean> states() {
        if (states == null) {
            String cached = pageCache.get(CACHE_KEY);
            // The cached map is copied into a new HashMap so that record can change it before
            // writing it back.
            states = cached == null ? new HashMap<>() : new HashMap<>(SerializationUtils.fromJsonString(cached, Map.class));
        }
        return states;
    }

    /**
     * 记录字段在某行（-1 为整列）的可用状态
     */
    public void record(boolean enable, int row, String... keys) {
        Map<String, Boolean> current = states();
        for (String key : keys) {
            if (row == ALL_ROWS) {
                // 整列的设置覆盖之前各行的设置
                current.keySet().removeIf(stateKey -> stateKey.startsWith(key + "#"));
            }
            current.put(key + "#" + row, enable);
        }
        pageCache.put(CACHE_KEY, SerializationUtils.toJsonString(current));
    }

    /**
     * 分录字段在某行是否可编辑：先看该行的记录，再看整列的记录，都没有时可编辑
     */
    public boolean getEntryState(String key, int row) {
        Map<String, Boolean> current = states();
        // For example, with "amount#-1" false and "amount#2" true, row 2 is editable and row 3 is
        // not.
        Boolean state = current.get(key + "#" + row);
        if (state == null) {
            state = current.get(key + "#" + ALL_ROWS);
        }
        return state == null || state;
    }

    /**
     * 记录为不可用的字段与行，键为“字段#行”（-1 为整列）
     */
    public Map<String, Boolean> getDisabledStates() {
        Map<String, Boolean> disabled = new HashMap<>();
        states().forEach((key, enable) -> {
            if (!enable) {
                // Keys keep their row part, so callers see both column entries and row entries.
                disabled.put(key, false);
            }
        });
        return disabled;
    }

    /**
     * 释放内存中的记录（页面缓存中的记录保留给同页面的其它插件）
     */
    @Override
    public void close() {
        states = null;
    }
}
