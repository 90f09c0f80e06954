// Stand-in for the base module's filter builder: the general ledger's own filter builder (kd.fi.gl.util.QFBuilder) under the base module's name.
package kd.fi.bd.util;

public class QFBuilder extends kd.fi.gl.util.QFBuilder {
    public QFBuilder() {
    }

    /** A builder holding a first filter. */
    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    @Override
    public QFBuilder add(String property, String cp, Object value) {
        super.add(property, cp, value);
        return this;
    }
}
