/*
 * Reads a BigDecimal from a print data field, returning null instead of failing when the field is
 * null or its value is not a decimal.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;

/**
 * 打印数据的工具
 */
public class PrintUtil {

    private PrintUtil() {
    }

    /**
     * 金额或数量字段的值；没有该字段、字段不是数值或没有值时为 null
     */
    public static BigDecimal safeGetDecimalFieldValue(Field field) {
        // A DecimalField is read directly. Any other field counts only if its value is already a
        // BigDecimal.
        if (field instanceof DecimalField) {
            return ((DecimalField) field).getValue();
        }
        return field != null && field.getValue() instanceof BigDecimal ? (BigDecimal) field.getValue() : null;
    }
}
