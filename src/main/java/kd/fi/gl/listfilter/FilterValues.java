/*
 * Wraps one row of filter parameters, a map from keys such as FieldName, Compare, Value, Logic,
 * Left and Right to lists of values. The constructor reads the first entry of most keys into
 * fields. FilterValuesParser uses the logic flag and the bracket strings to build the tree.
 * updateValue and removeId change the map that was passed in, so the caller sees those edits.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * 存储过滤器值的类
 * 获取每行查询条件的字段、值、比较类型等信息，包括符号的获取（括号）
 */
public class FilterValues {

    private static final String FIELD_NAME = "FieldName";

    private static final String VALUE = "Value";

    private static final String COMPARE = "Compare";

    private static final String LOGIC = "Logic";

    private static final String Id = "Id";


    /**
     * Kept so that updateValue and removeId can change the caller's map after construction.
     */
    private final Map<String, List<Object>> filterValuesMap;

    /** 左括号标识 */
    private final String leftBracket;
    /** 右括号标识 */
    private final String rightBracket;

    private final String fieldName; // 原始字段名

    private final String compareType; // 比较操作符

    private final List<Object> values; // 过滤值（可能多个）

    /** 是否关联下一条件, 0:AND, 1:OR */
    private final int logic;

    public FilterValues(Map<String, List<Object>> filterValuesMap) {
        this.filterValuesMap = filterValuesMap;

        // 获取字段名
        List<Object> fieldNames = filterValuesMap.get(FIELD_NAME);
        // Only the first entry is used, and a missing or empty list yields an empty string rather
        // than null.
        this.fieldName = (fieldNames != null && !fieldNames.isEmpty()) ?
                fieldNames.get(0).toString() : "";

        // 获取比较操作符
        List<Object> compreTypes = filterValuesMap.get(COMPARE);
        this.compareType = (compreTypes != null && !compreTypes.isEmpty()) ?
                compreTypes.get(0).toString() : "";

        // 获取值列表
        this.values = filterValuesMap.getOrDefault(VALUE, new ArrayList<>());

        // 处理逻辑关联
        // 是否关联下一条件, 0:AND, 1:OR
        List<Object> logicValues = filterValuesMap.get(LOGIC);
        // The first Logic entry must be an Integer, because the cast unboxes it; a missing or
        // empty list defaults to 0, which means AND.
        this.logic = CollectionUtils.isNotEmpty(logicValues) ? (int) logicValues.get(0) : 0;

        // 处理括号
        List<Object> leftBracketValues = filterValuesMap.get("Left");
        // Brackets are kept as raw strings, and the parser counts the '(' and ')' characters in
        // them, so one entry can open or close several levels.
        this.leftBracket = CollectionUtils.isNotEmpty(leftBracketValues) ? leftBracketValues.get(0).toString() : "";
        List<Object> rightBracketValues = filterValuesMap.get("Right");
        this.rightBracket = CollectionUtils.isNotEmpty(rightBracketValues) ? rightBracketValues.get(0).toString() : "";
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public List<Object> getValues() {
        return values;
    }

    public int getLogic(){
        return logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    /**
     * 将值列表写回过滤参数
     */
    public void updateValue() {
        // Needed when the map had no Value key, because values was then a separate list.
        filterValuesMap.put(VALUE, values);
    }

    /**
     * 判断过滤参数值是否只有一个
     */
    public boolean isValueSingle() {
        // Example: a single value "" gives false because an empty string counts as no value, and
        // two values also give false.
        return values.size() == 1 && !"".equals(values.get(0));
    }

    /**
     * 判断过滤参数值是否是不受限制（首个值为空字符串）。
     * @return boolean
     */
    public boolean unlimitedValue(){
        // Unlike isValueSingle, this compares the first value's toString and looks only at the
        // first value, however many there are.
        return !values.isEmpty() && "".equalsIgnoreCase(values.get(0).toString());
    }

    public void removeId() {
        // Drops the Id entry from the caller's map; the fields read at construction are not
        // affected.
        filterValuesMap.remove(Id);
    }


}
