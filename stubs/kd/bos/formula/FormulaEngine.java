// Stand-in for the platform's formula engine: evaluates the arithmetic of a formula (numbers, + - * /, parentheses) in doubles, so a division by zero gives Infinity or NaN.
package kd.bos.formula;

public class FormulaEngine {
    private final String text;
    private int pos;

    private FormulaEngine(String text) {
        this.text = text.replace(" ", "");
    }

    public static Object execExcelFormula(String formula) {
        String text = formula.startsWith("=") ? formula.substring(1) : formula;
        FormulaEngine engine = new FormulaEngine(text);
        double value = engine.sum();
        if (engine.pos < engine.text.length()) {
            throw new IllegalArgumentException("cannot read formula: " + formula);
        }
        return value;
    }

    private double sum() {
        double value = product();
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            value = text.charAt(pos++) == '+' ? value + product() : value - product();
        }
        return value;
    }

    private double product() {
        double value = factor();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
        }
        return value;
    }

    private double factor() {
        if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
            return text.charAt(pos++) == '-' ? -factor() : factor();
        }
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            double value = sum();
            if (pos >= text.length() || text.charAt(pos++) != ')') {
                throw new IllegalArgumentException("missing ) in " + text);
            }
            return value;
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("not a number at " + start + " in " + text);
        }
        return Double.parseDouble(text.substring(start, pos));
    }
}
