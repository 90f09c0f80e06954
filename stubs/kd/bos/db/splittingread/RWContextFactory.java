// Stand-in for the platform's read-write splitting switch: creates a named context.
package kd.bos.db.splittingread;

public class RWContextFactory {
    public RWContext create(String name) {
        return new RWContext(name);
    }
}
