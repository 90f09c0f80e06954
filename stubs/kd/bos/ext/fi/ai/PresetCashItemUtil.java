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
        QFilter filter = new QFilter("account", "=", account.getLong("id"))
            .and(new QFilter("dc", "=", "debitlocal".equals(amountField) ? "1" : "-1"))
            .and(new QFilter("org", "=", orgId));
        DynamicObject rule = QueryServiceHelper.queryOne("ai_presetcashitem", "mainitem,suppitem", new QFilter[] {filter});
        Map<String, Long> items = new HashMap<>(2);
        items.put("mainitem", rule == null ? 0L : rule.getLong("mainitem"));
        items.put("suppitem", rule == null ? 0L : rule.getLong("suppitem"));
        return items;
    }
}
