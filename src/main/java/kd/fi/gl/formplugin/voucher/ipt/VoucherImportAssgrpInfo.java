/*
 * Wraps an imported entry's flex field values and derives views of them: the subset the account
 * carries and the keys no flex property matches. The map is held by reference, so both views read
 * the entry's current values.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.gl.util.FlexUtils;

/**
 * 导入分录的核算维度：弹性域字段到值（基础资料为 {number, id}，文本为其文本）
 */
public class VoucherImportAssgrpInfo {

    private final Map<String, Object> flexFieldValueMap;

    public VoucherImportAssgrpInfo(Map<String, Object> flexFieldValueMap) {
        this.flexFieldValueMap = flexFieldValueMap;
    }

    public Map<String, Object> getFlexFieldValueMap() {
        return flexFieldValueMap;
    }

    /**
     * 科目有的维度的值
     */
    public Map<String, Object> getFlexFieldValueMap(VoucherImportAccountInfo accountInfo) {
        Map<String, Object> values = new LinkedHashMap<>();
        flexFieldValueMap.forEach((field, value) -> {
            // A field passes when the account lists it, whether required or not; e.g. values for a
            // and b against an account with only a keep just a.
            if (accountInfo.getFlexMustInputMap().containsKey(field)) {
                values.put(field, value);
            }
        });
        return values;
    }

    /**
     * 没有对应核算维度的弹性域字段
     */
    public List<String> getNotFoundFlexKeys() {
        // Keys for which FlexUtils finds no flex property.
        return flexFieldValueMap.keySet().stream().filter(field -> FlexUtils.getFlexProperty(field) == null).collect(Collectors.toList());
    }
}
