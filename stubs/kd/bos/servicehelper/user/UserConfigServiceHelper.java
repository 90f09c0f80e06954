// Stand-in for the platform's user settings: a user's setting of a key (stored rows of bos_usersetting), or null.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        QFilter filter = new QFilter("user", "=", userId).and("settingkey", "=", key);
        for (DynamicObject row : host.Store.current().load("bos_usersetting", filter)) {
            return row.getString("setting");
        }
        return null;
    }
}
