// Stand-in for the base module's data-upgrade helper: queues an upgrade task (a row of table
// t_bd_dataupgradetask: name, class) for the upgrade service to run later.
package kd.fi.bd.business.service.dataupgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DataUpgradeHelper {
    public static void addTask(String name, String className) {
        DB.execute(DBRoute.of("fi"), "INSERT INTO t_bd_dataupgradetask (fname, fclass) VALUES (?, ?)", new Object[] {name, className});
    }
}
