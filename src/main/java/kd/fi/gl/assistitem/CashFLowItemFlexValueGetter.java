/*
 * Turns an account's flex-dimension values into the id of an assist-group (gl_assgrp) record
 * holding only the dimensions that the cash-flow item uses. The item's assist entries pick which
 * flex fields to copy, the picked values are serialized to JSON, and a gl_assgrp row with that
 * exact value text is looked up or created. Each call runs at least one load, plus a save when the
 * combination is new.
 */
package kd.fi.gl.assistitem;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.flex.FlexValueJson;

/**
 * 现金流量项目核算维度取值：由科目的核算维度值取现金流量项目启用的核算维度的值
 */
public class CashFLowItemFlexValueGetter {

    private static final String ASSGRP = "gl_assgrp";

    /**
     * 科目核算维度值中，现金流量项目启用的各核算维度（按弹性域字段）的值组成的核算维度组合 id；
     * 组合不存在时新建，一个都取不到时为 0
     *
     * @param accountFlexValue 科目的核算维度值
     * @param cfItemId 现金流量项目 id
     * @param orgId 组织 id（核算维度值不分组织，未用）
     */
    public long getFromAccountFlexValueJson(FlexValueJson accountFlexValue, long cfItemId, long orgId) {
        DynamicObject cfItem = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "bd_cashflowitem");
        if (cfItem == null) {
            return 0L;
        }
        // TreeMap keeps the flex-field keys sorted, so the same set of values always serializes to
        // the same JSON text and matches the stored row.
        Map<String, Object> values = new TreeMap<>();
        for (DynamicObject row : cfItem.getDynamicObjectCollection("assistentry")) {
            DynamicObject assistType = row.getDynamicObject("asstypeid");
            // Fields are matched with containsKey, so a field present in the account's values with
            // a null value is still copied.
            if (assistType != null && accountFlexValue.getValueMap().containsKey(assistType.getString("flexfield"))) {
                values.put(assistType.getString("flexfield"), accountFlexValue.getValueMap().get(assistType.getString("flexfield")));
            }
        }
        // An item whose dimensions the account does not carry gives 0, and no assist group is
        // created.
        if (values.isEmpty()) {
            return 0L;
        }
        String value = JSON.toJSONString(values);
        // The match is on the whole JSON text, so any difference in keys or value formatting
        // yields a new row.
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingle(ASSGRP, "id", new QFilter[] {new QFilter("value", "=", value)});
        if (assgrp == null) {
            assgrp = BusinessDataServiceHelper.newDynamicObject(ASSGRP);
            assgrp.set("value", value);
            SaveServiceHelper.save(new DynamicObject[] {assgrp});
        }
        return assgrp.getLong("id");
    }
}
