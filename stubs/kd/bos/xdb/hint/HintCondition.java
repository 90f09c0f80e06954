// Stand-in for the platform's sharding hint condition: a column condition that names the shard of a table.
package kd.bos.xdb.hint;

public class HintCondition {
    private final String field;
    private final String cp;
    private final Object value;

    public HintCondition(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
