// Host part: turns typed or scripted values into a field's value type, and values into printed text.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Values {
    private Values() {
    }

    public static Object convert(DynamicProperty property, Object value) {
        if (value == null && property != null && (property.getType() == null || "text".equals(property.getType()))) {
            return ""; // a cleared text field holds an empty text
        }
        if (value == null || property == null || property.getType() == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        switch (property.getType()) {
            case "integer":
                return text.isEmpty() ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return text.isEmpty() ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "basedata":
                // a reference to an entity whose ids are texts keeps the text
                return text.isEmpty() ? 0L : value instanceof Number ? ((Number) value).longValue()
                    : text.matches("-?\\d+") ? Long.valueOf(text) : text;
            case "decimal":
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "date":
                return value instanceof Date ? value : text.isEmpty() ? null : date(text);
            case "localetext":
                return value instanceof kd.bos.dataentity.entity.OrmLocaleValue ? value : new kd.bos.dataentity.entity.OrmLocaleValue(text);
            default:
                return value instanceof String ? value : text;
        }
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    public static String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject && ((DynamicObject) value).values().containsKey("fbasedataid")) {
            // a row of a multi-select basedata field; an object its entity does not hold (a flex value) shows its id
            Object reference = ((DynamicObject) value).get("fbasedataid");
            return reference != null ? format(reference) : "#" + ((DynamicObject) value).get("fbasedataid_id");
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Object number = object.values().get("number");
            return number == null ? "#" + object.getPkValue() : number + " #" + object.getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + format(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Values::format).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Object[]) {
            return format(java.util.Arrays.asList((Object[]) value));
        }
        if (value.getClass().getName().startsWith("kd.fi.gl.") && !value.getClass().isEnum()) {
            return ownObject(value);
        }
        return value.toString();
    }

    /** An own object without text of its own: its class and fields (set ones, in declared order). */
    private static String ownObject(Object value) {
        try {
            if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return value.toString();
            }
            StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('{');
            String separator = "";
            for (java.lang.reflect.Field field : value.getClass().getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object fieldValue = field.get(value);
                if (fieldValue != null && !(fieldValue instanceof Map && ((Map<?, ?>) fieldValue).isEmpty())) {
                    text.append(separator).append(field.getName()).append('=').append(format(fieldValue));
                    separator = ", ";
                }
            }
            return text.append('}').toString();
        } catch (ReflectiveOperationException e) {
            return value.toString();
        }
    }

    /** The rows of a multi-select basedata field from ids (an array, a collection or "1,2"), or its rows. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection rows(kd.bos.entity.property.MulBasedataProp property,
        DynamicObject owner, Object value) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(property.getItemType(), owner);
        Collection<?> ids = value == null ? java.util.Collections.emptyList()
            : value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
            : java.util.Arrays.asList(value.toString().split(","));
        for (Object id : ids) {
            Object pk = id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid") ? ((DynamicObject) id).get("fbasedataid") : id;
            if (pk != null && !pk.toString().trim().isEmpty()) {
                // each row holds the referenced object; ids that name no stored object are left out
                Object reference = pk instanceof DynamicObject ? pk
                    : Store.current().loadReference(entityOf(property, owner), pk instanceof Number ? pk : pk.toString().trim());
                if (reference != null) {
                    rows.addNew().set("fbasedataid", reference);
                }
            }
        }
        return rows;
    }

    /** The entity of a multi-select basedata field's values: the one its row names (metadata "refby"), else the field's own. */
    static String entityOf(kd.bos.entity.property.MulBasedataProp property, DynamicObject owner) {
        Object named = property.getRefBy() == null || owner == null ? null : owner.get(property.getRefBy());
        return named instanceof DynamicObject ? ((DynamicObject) named).getPkValue().toString() : property.getBaseEntityId();
    }
}
