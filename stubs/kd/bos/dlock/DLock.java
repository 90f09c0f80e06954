// Stand-in for the platform's distributed lock: a held lock is a node /dlock/KEY in the lock store (table
// t_bos_mutex_node), so a lock held elsewhere can be seeded with the runner's sql; closing releases what this one holds.
package kd.bos.dlock;

public class DLock implements AutoCloseable {
    private final String path;
    private boolean held;

    private DLock(String key) {
        this.path = "/dlock/" + key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The stand-in keeps one mode. */
    public DLock fastMode() {
        return this;
    }

    public synchronized boolean tryLock() {
        if (held) {
            return true;
        }
        held = host.Store.current().update("INSERT INTO t_bos_mutex_node (fpath, fdata) SELECT ?, ? WHERE NOT EXISTS "
            + "(SELECT 1 FROM t_bos_mutex_node WHERE fpath = ?)", path, "dlock", path) == 1;
        return held;
    }

    @Override
    public synchronized void close() {
        if (held) {
            host.Store.current().update("DELETE FROM t_bos_mutex_node WHERE fpath = ?", path);
            held = false;
        }
    }
}
