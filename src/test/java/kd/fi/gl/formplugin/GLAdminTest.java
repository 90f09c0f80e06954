/*
 * Opens the gl_admin form and checks its two tools. The execute operation runs the upgrade service
 * class typed in the class field and writes what it reports to resultinfo. The lock buttons read
 * the mutex nodes under a lock name and force-delete them.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GLAdminTest {

    private static final String OPEN = "open gl_admin kd.fi.gl.formplugin.GLAdmin\n";

    @Test
    void runsTheUpgradeServiceNamedAndReportsAnUnknownClass() {
        // The first class exists and reports the database it ran on. The second does not exist and
        // produces a ClassNotFoundException.
        String out = Runner.run(OPEN
            + "set class kd.fi.bd.business.service.dataupgrade.impl.CashFlowCurrencyIndexUpgradeServiceImpl\nop execute\nshow\n"
            + "set class no.such.UpgradeService\nop execute\nshow\n");
        assertTrue(out.contains("success: execute success"), out);
        assertTrue(out.contains("resultinfo = CashFlowCurrencyIndexUpgradeServiceImpl ran on db gl"), out);
        assertTrue(out.contains("error: exception happens"), out);
        assertTrue(out.contains("ClassNotFoundException: no.such.UpgradeService"), out);
    }

    @Test
    void showsALockWithItsHoldersThenForceReleasesIt() {
        // The gl_close node has two holder children, h1 and h2. gl_other and glXclose/h3 are
        // separate locks that must stay.
        String out = Runner.run("sql INSERT INTO t_bos_mutex_node VALUES ('/MUTEX/LOCKS/1/funs/gl_close', 'close'), "
            + "('/MUTEX/LOCKS/1/funs/gl_close/h1', 'user 7'), ('/MUTEX/LOCKS/1/funs/gl_close/h2', 'user 9'), "
            + "('/MUTEX/LOCKS/1/funs/gl_other', 'other'), ('/MUTEX/LOCKS/1/funs/glXclose/h3', 'user 5')\n"
            + OPEN + "set class gl_close\nclick sharelockmonitor\nshow\nclick sharelockrelease\n"
            + "sql SELECT fpath FROM t_bos_mutex_node\n");
        // The monitor prints the node's data, then each child as name:data.
        assertTrue(out.contains("resultinfo = data:\nclose\nchildren:\nh1:user 7\nh2:user 9\n\n"), out);
        // another lock whose name differs only where the first has "_" is neither listed nor released
        assertTrue(out.contains("> sql SELECT fpath FROM t_bos_mutex_node\nfpath=/MUTEX/LOCKS/1/funs/glXclose/h3\nfpath=/MUTEX/LOCKS/1/funs/gl_other\n"), out);
    }
}
