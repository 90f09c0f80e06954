/*
 * Locks and protects voucher entries that have checked notices, and shows the notice panel.
 * checkedEntryIds and hasNotice query both notice entities by entry id. The set of checked ids is
 * cached in the page cache as JSON. lockEntryByNoticeCheckStatus always re-queries and refreshes
 * that cache. afterEntryGridBindData and deletable reuse the cache and query only when it is
 * absent, so the full lock is expected to run first for the cached set to be current.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.util.GLTipHelper;

/**
 * 凭证编辑界面的通知单处理：分录生成的往来通知单（gl_acnotice）或现金流量通知单（gl_cfnotice）已勾稽（checkstatus 1）时，
 * 非暂存凭证的该分录锁定科目、核算维度和金额，不能删除；点到有通知单的分录时显示通知面板（用户选了不再提示时不显示）
 */
public class VoucherEditNoticeUtils {

    /** 已勾稽通知单的分录 id（页面缓存） */
    private static final String CHECKED_ENTRY_CACHE = "noticeCheckedEntries";

    /**
     * These fields are disabled together for each locked row. Other fields on the row stay
     * editable.
     */
    private static final String[] LOCKED_FIELDS = {"account", "assgrp", "currency", "oriamount", "localrate", "debitlocal", "creditlocal"};

    private static final String[] NOTICE_ENTITIES = {"gl_acnotice", "gl_cfnotice"};

    /**
     * 分录中有已勾稽通知单的 id
     */
    static Set<Long> checkedEntryIds(Collection<Long> entryIds) {
        Set<Long> checked = new HashSet<>();
        // An empty input returns an empty set without running any query.
        if (entryIds.isEmpty()) {
            return checked;
        }
        // The same filter is applied to both notice entities, and the result is their union. An id
        // found in both is stored once.
        QFilter filter = new QFilter("voucherentry", "in", entryIds).and(new QFilter("checkstatus", "=", "1"));
        for (String entity : NOTICE_ENTITIES) {
            for (DynamicObject notice : QueryServiceHelper.query(entity, "voucherentry", filter.toArray())) {
                checked.add(notice.getLong("voucherentry"));
            }
        }
        return checked;
    }

    /**
     * 分录中是否有生成了通知单（往来或现金流量）的
     */
    static boolean hasNotice(Collection<Long> entryIds) {
        if (entryIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("voucherentry", "in", entryIds);
        for (String entity : NOTICE_ENTITIES) {
            if (QueryServiceHelper.exists(entity, filter.toArray())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按通知单勾稽状态锁定凭证的分录（暂存凭证不锁），并记下这些分录
     */
    public static void lockEntryByNoticeCheckStatus(IFormView view, String status, VoucherEditCacheManager cacheManager) {
        // Status A skips locking and leaves the cache unchanged.
        if ("A".equals(status)) {
            return;
        }
        List<Long> entryIds = entryIds(view.getModel());
        // This path always re-queries and overwrites the cached set, so it picks up check status
        // changes since the last load.
        Set<Long> checked = cacheCheckedEntries(entryIds, cacheManager);
        // entryIds keeps grid order, so a list index equals the row index passed to setEnable.
        for (int row = 0; row < entryIds.size(); row++) {
            if (checked.contains(entryIds.get(row))) {
                view.setEnable(false, row, LOCKED_FIELDS);
            }
        }
    }

    /**
     * 绑定分录时锁定其中有已勾稽通知单的行
     */
    public static void afterEntryGridBindData(IFormView view, String status, List<RowDataEntity> rows, VoucherEditCacheManager cacheManager) {
        if ("A".equals(status)) {
            return;
        }
        // Uses the cached set when one exists, so binding a page does not query the notice tables
        // again.
        Set<Long> checked = checkedEntries(view, cacheManager);
        for (RowDataEntity row : rows) {
            if (checked.contains(row.getDataEntity().getLong("id"))) {
                view.setEnable(false, row.getRowIndex(), LOCKED_FIELDS);
            }
        }
    }

    /**
     * 分录能否删除：有已勾稽通知单的分录不能删除
     */
    public static boolean deletable(IFormView view, BeforeDeleteRowEventArgs e, int row, VoucherEditCacheManager cacheManager) {
        DynamicObject entry = view.getModel().getEntryRowEntity("entries", row);
        // A row with no entity is allowed to be deleted. The blocked case shows a tip with the
        // 1-based row number and returns false.
        if (entry != null && checkedEntries(view, cacheManager).contains(entry.getLong("id"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行分录的通知单已勾稽，不能删除。", "VoucherEditNoticeUtils_0",
                    "fi-gl-formplugin"), row + 1));
            return false;
        }
        return true;
    }

    /**
     * 点到分录：分录有通知单且用户没有选“不再提示”时显示通知面板，否则隐藏
     */
    public static void handleNoticeOnVoucherEditView(RowClickEvent evt, IFormView view, Long orgId, String status) {
        DynamicObject entry = view.getModel().getEntryRowEntity("entries", evt.getRow());
        // An unsaved entry has id 0 and skips the query, so it never shows the panel.
        boolean hasNotice = entry != null && entry.getLong("id") != 0L && hasNotice(Collections.singleton(entry.getLong("id")));
        // The panel is both shown and hidden here, so clicking a row without notices hides a panel
        // that was opened for an earlier row.
        view.setVisible(hasNotice && GLTipHelper.isNotExistsIgnoreRecord(RecordType.SHOW_NOTICE), "notifyflexpanel");
    }

    /** 界面上各分录的 id，按行 */
    static List<Long> entryIds(IDataModel model) {
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject entry : model.getEntryEntity("entries")) {
            entryIds.add(entry.getLong("id"));
        }
        return entryIds;
    }

    private static Set<Long> cacheCheckedEntries(List<Long> entryIds, VoucherEditCacheManager cacheManager) {
        Set<Long> checked = checkedEntryIds(entryIds);
        // The set is stored as JSON text because the cache keeps strings, and checkedEntries
        // parses it back.
        cacheManager.set(CHECKED_ENTRY_CACHE, SerializationUtils.toJsonString(checked));
        return checked;
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> checkedEntries(IFormView view, VoucherEditCacheManager cacheManager) {
        String cached = cacheManager.get(CHECKED_ENTRY_CACHE);
        // When no entry is cached, the ids are read from the model and the query result is cached
        // for later calls.
        if (cached == null) {
            return cacheCheckedEntries(entryIds(view.getModel()), cacheManager);
        }
        Set<Long> checked = new HashSet<>();
        for (Object id : SerializationUtils.fromJsonString(cached, Set.class)) {
            // JSON parsing may return small ids as Integer, so each value goes through Number
            // before longValue.
            checked.add(((Number) id).longValue());
        }
        return checked;
    }
}
