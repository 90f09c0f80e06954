// Stand-in for the platform's read-write splitting context: the embedded database has one copy, so a context changes nothing.
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {
    private final String name;

    public RWContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
