// Stand-in for the platform's cash-flow presetting of intelligent accounting: the main and supplementary cash-flow
// items preset for an account on a side (rules in ai_presetcashitem: account, dc "1" debit / "-1" credit, org,
// mainitem, suppitem); 0 where no rule presets one.
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PresetCashItemUtil {
    public static Map<String, Long> getCashFlowItemIds(DynamicObject account, long assgrpId, String amountField, long orgId) {
        DynamicObject rule = rule(account.getLong("id"), "debitlocal".equals(amountField) ? "1" : "-1", orgId);
        Map<String, Long> items = new HashMap<>(2);
        items.put("mainitem", rule == null ? 0L : rule.getLong("mainitem"));
        items.put("suppitem", rule == null ? 0L : rule.getLong("suppitem"));
        return items;
    }

    /** The items the rules preset for each parameter (main for item type "1", supplementary for "3"); a parameter without one is left out. */
    public static Map<kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(
            java.util.List<kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam> params, long orgId, long accountTableId, long periodId) {
        Map<kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam, Long> items = new HashMap<>(params.size());
        for (kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam param : params) {
            DynamicObject rule = rule(param.getAcctId(), param.getDc(), orgId);
            long item = rule == null ? 0L : rule.getLong("1".equals(param.getItemType()) ? "mainitem" : "suppitem");
            if (item != 0L) {
                items.put(param, item);
            }
        }
        return items;
    }

    /** The org's presetting rule of an account on a side, or null. */
    private static DynamicObject rule(Object accountId, String dc, long orgId) {
        QFilter filter = new QFilter("account", "=", accountId).and(new QFilter("dc", "=", dc)).and(new QFilter("org", "=", orgId));
        return QueryServiceHelper.queryOne("ai_presetcashitem", "mainitem,suppitem", new QFilter[] {filter});
    }
}
