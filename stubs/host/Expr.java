// Host part: evaluates the data-set expressions of the platform's algo layer (field names, literals,
// + - * /, comparisons, and/or/not, in, is null, parentheses) against a row, and splits "expr alias".
package host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:(\\d+(?:\\.\\d+)?)|'((?:[^']|'')*)'|([A-Za-z_][A-Za-z0-9_.]*)|(>=|<=|<>|!=|==|[-+*/()=<>,]))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private Function<String, Object> fields;

    private Expr(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int at = 0;
        while (at < text.trim().length() && matcher.find(at) && matcher.start() == at) {
            if (matcher.group(1) != null) {
                tokens.add("#" + matcher.group(1));
            } else if (matcher.group(2) != null) {
                tokens.add("'" + matcher.group(2).replace("''", "'"));
            } else {
                tokens.add(matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
            }
            at = matcher.end();
        }
    }

    /** The value of an expression over a row, whose fields are looked up by name. */
    public static Object eval(String text, Function<String, Object> fields) {
        Expr expr = new Expr(text);
        expr.fields = fields;
        Object value = expr.or();
        if (expr.pos < expr.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return value;
    }

    /** Splits "expression alias" or "expression as alias" into both parts (alias null when absent). */
    public static String[] alias(String item) {
        Expr expr = new Expr(item);
        int n = expr.tokens.size();
        if (n >= 2 && isName(expr.tokens.get(n - 1)) && (isName(expr.tokens.get(n - 2)) || ")".equals(expr.tokens.get(n - 2))
            || expr.tokens.get(n - 2).startsWith("'") || expr.tokens.get(n - 2).startsWith("#"))) {
            String alias = expr.tokens.get(n - 1);
            String body = item.trim().substring(0, item.trim().length() - alias.length()).trim();
            if (body.toLowerCase(Locale.ROOT).endsWith(" as")) {
                body = body.substring(0, body.length() - 3).trim();
            }
            return new String[] {body, alias};
        }
        return new String[] {item.trim(), null};
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean take(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (take("or")) {
            Object right = and();
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (take("and")) {
            Object right = not();
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object not() {
        return take("not") ? !truth(not()) : compare();
    }

    private Object compare() {
        Object left = add();
        if (take("is")) {
            boolean negate = take("not");
            take("null");
            return negate != (left == null);
        }
        boolean negate = take("not");
        if (take("in")) {
            take("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(add());
            } while (take(","));
            take(")");
            return negate != values.stream().anyMatch(v -> QFilter.same(left, v));
        }
        if (take("like")) {
            return negate != test(left, "like", add());
        }
        String op = peek();
        switch (op) {
            case "=":
            case "==":
                pos++;
                return QFilter.same(left, add());
            case "!=":
            case "<>":
                pos++;
                return !QFilter.same(left, add());
            case ">":
            case ">=":
            case "<":
            case "<=":
                pos++;
                return test(left, op, add());
            default:
                return left;
        }
    }

    /** A comparison as the store's filters make it (an object compares by its id). */
    private static boolean test(Object left, String op, Object right) {
        Object actual = left instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) left).getPkValue() : left;
        return new QFilter("x", op, right).test(actual);
    }

    private Object add() {
        Object left = multiply();
        while (true) {
            if (take("+")) {
                Object right = multiply();
                left = left instanceof String || right instanceof String ? text(left) + text(right) : number(left).add(number(right));
            } else if (take("-")) {
                left = number(left).subtract(number(multiply()));
            } else {
                return left;
            }
        }
    }

    private Object multiply() {
        Object left = unary();
        while (true) {
            if (take("*")) {
                left = number(left).multiply(number(unary()));
            } else if (take("/")) {
                left = number(left).divide(number(unary()), MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        return take("-") ? number(unary()).negate() : primary();
    }

    private Object primary() {
        String token = peek();
        pos++;
        if (token.startsWith("#")) {
            return new BigDecimal(token.substring(1));
        }
        if (token.startsWith("'")) {
            return token.substring(1);
        }
        if ("(".equals(token)) {
            Object value = or();
            take(")");
            return value;
        }
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token.toLowerCase(Locale.ROOT));
        }
        if (token.isEmpty() || !isName(token)) {
            throw new IllegalArgumentException("unexpected " + token);
        }
        return fields.apply(token);
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static String text(Object value) {
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString();
    }

    private static BigDecimal number(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
