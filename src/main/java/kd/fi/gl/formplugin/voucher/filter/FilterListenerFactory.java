/*
 * Maps entry field keys to listeners that restrict what can be picked for them; only the account
 * field has one. Its listener returns the same account filter when the F7 list opens and when row
 * data is set. The filter is built from the org, account table and period held by the voucher edit
 * view.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.util.AccountUtils;

/**
 * 凭证编辑各字段的过滤监听
 */
public class FilterListenerFactory {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, IFilterListener> LISTENERS = new HashMap<>(2);

    static {
        LISTENERS.put("account", new AccountFilterListener());
    }

    /**
     * 字段的过滤监听，没有时为空
     */
    public static Optional<IFilterListener> get(String fieldKey) {
        // A field without a listener gives an empty Optional.
        return Optional.ofNullable(LISTENERS.get(fieldKey));
    }

    /**
     * 科目：凭证组织在凭证期间可用的、账簿科目表的明细科目
     */
    static class AccountFilterListener implements IFilterListener {

        @Override
        public List<QFilter> beforeF7Select(VoucherEditView voucherEditView, BeforeF7SelectEvent e) {
            return accountFilter(voucherEditView);
        }

        @Override
        public List<QFilter> entryGridSetRowData(VoucherEditView voucherEditView, EntryGridSetRowDataEvent e) {
            return accountFilter(voucherEditView);
        }

        private static List<QFilter> accountFilter(VoucherEditView voucherEditView) {
            VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
            return AccountUtils.getAccountFilter(valueGetter.getOrgId(), valueGetter.getAccountTableId(), valueGetter.getPeriodId(), true, null)
                    .toList();
        }
    }
}
