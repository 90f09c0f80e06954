/*
 * Checks every entry that has an account against that account's check items and collects one
 * message per problem. A check item's asstactitem gives the flex field name. An empty or zero
 * value in a required field, or a value in a field the account does not define, each adds a line.
 * An empty Optional means the voucher passed.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 分录核算维度检查：有核算项目的科目，每个核算项目（按其弹性域字段）都要有值；科目没有的核算项目不能有值
 */
public class VoucherEditFlexValueChecker {

    public static Optional<List<String>> check(VoucherEditView view) {
        List<String> errors = new ArrayList<>();
        VoucherEditValueGetter valueGetter = view.getValueGetter();
        for (int row = 0; row < valueGetter.getEntryCount(); row++) {
            DynamicObject account = valueGetter.getAccount(row);
            if (account == null) {
                continue;
            }
            Map<String, Object> values = valueGetter.getAssgrpValue(row);
            List<String> fields = new ArrayList<>();
            for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
                DynamicObject type = item.getDynamicObject("asstactitem");
                if (type == null) {
                    continue;
                }
                String field = type.getString("flexfield");
                fields.add(field);
                Object value = values.get(field);
                // A value counts as missing when it is null, an empty string, or anything whose
                // string form is "0", such as an id of 0. Messages use row + 1, so the first entry
                // is row 1.
                if (value == null || "".equals(value) || "0".equals(String.valueOf(value))) {
                    errors.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s未录入核算维度“%3$s”。", "VoucherEditFlexValueChecker_0",
                            "fi-gl-formplugin"), row + 1, account.getString("number"), type.getString("name")));
                }
            }
            // This second pass catches leftover dimensions. For example, if the account requires
            // only field f1 but the values also hold f2, one "has no dimension" error is added for
            // f2. Check items without asstactitem add no field, so a value in such a field is also
            // reported here.
            for (String field : values.keySet()) {
                if (!fields.contains(field)) {
                    errors.add(String.format(ResManager.loadKDString("第%1$d行分录的科目%2$s没有核算维度“%3$s”。", "VoucherEditFlexValueChecker_1",
                            "fi-gl-formplugin"), row + 1, account.getString("number"), field));
                }
            }
        }
        // Returning Optional.empty() rather than an empty list lets callers test for success with
        // isPresent().
        return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
    }
}
