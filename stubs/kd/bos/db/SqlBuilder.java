// Stand-in for the platform's SQL builder: SQL text appended piece by piece with the parameters of each piece.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** "FIELD IN (?, ...)" with the values as parameters (no values: a condition no row meets). */
    public SqlBuilder appendIn(String field, java.util.Collection<?> values) {
        if (values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(field).append(" IN (").append(String.join(", ", java.util.Collections.nCopies(values.size(), "?"))).append(")");
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
