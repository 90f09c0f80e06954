/*
 * Collects, from a loaded contact write-off scheme, the master ids of the accounts listed in its
 * account entry rows.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 往来核销方案（gl_rcpscheme）：方案适用的科目
 */
public class ReciprocalScheme {

    private final List<Long> accountList = new ArrayList<>();

    public ReciprocalScheme(DynamicObject scheme) {
        // Rows with an empty account are skipped; the remaining master ids keep row order, and
        // duplicates are kept.
        for (DynamicObject row : scheme.getDynamicObjectCollection("accountentry")) {
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                accountList.add(account.getLong("masterid"));
            }
        }
    }

    /**
     * 方案适用科目的主数据 id（masterid）
     */
    public List<Long> getAccountList() {
        // Returns the live list, so a caller's changes are visible to later callers.
        return accountList;
    }
}
