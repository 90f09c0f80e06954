/*
 * This keeps cached local debit and credit totals per account in step with entry edits. Each
 * update adds newAmount minus oldAmount to the total stored under the account number plus ":debit"
 * or ":credit" in a JSON map in the page cache.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 凭证中各科目借贷方本位币合计（页面缓存 local-bal-key：“科目编码:debit/credit” 到合计）随分录金额变化：
 * 合计还没有缓存时不处理（首次点分录时按全部分录计算）
 */
public class VoucherEditAccountBalanceManager {

    private static final String BALKEY = "local-bal-key";

    public void updateAccountDebitBalance(VoucherEditView view, int rowIndex, BigDecimal oldAmount, BigDecimal newAmount) {
        update(view, rowIndex, "debit", oldAmount, newAmount);
    }

    public void updateAccountCreditBalance(VoucherEditView view, int rowIndex, BigDecimal oldAmount, BigDecimal newAmount) {
        update(view, rowIndex, "credit", oldAmount, newAmount);
    }

    @SuppressWarnings("unchecked")
    private void update(VoucherEditView view, int rowIndex, String dc, BigDecimal oldAmount, BigDecimal newAmount) {
        IPageCache pageCache = view.getPageCache();
        String cached = pageCache.get(BALKEY);
        DynamicObject account = view.getValueGetter().getAccount(rowIndex);
        // Without a cached map there is nothing to adjust, and without an account the row has no
        // key.
        if (cached == null || account == null) {
            return;
        }
        // Null amounts count as zero; for example, old 100 and new 150 add 50, and clearing 100 to
        // null subtracts 100.
        BigDecimal dif = (newAmount == null ? BigDecimal.ZERO : newAmount).subtract(oldAmount == null ? BigDecimal.ZERO : oldAmount);
        Map<String, Object> balances = SerializationUtils.fromJsonString(cached, Map.class);
        String key = account.getString("number") + ":" + dc;
        Object balance = balances.get(key);
        // Totals are stored as strings and parsed back through BigDecimal, and a key that is not
        // yet present starts at zero.
        balances.put(key, (balance == null ? BigDecimal.ZERO : new BigDecimal(balance.toString())).add(dif).toString());
        pageCache.put(BALKEY, SerializationUtils.toJsonString(balances));
    }
}
