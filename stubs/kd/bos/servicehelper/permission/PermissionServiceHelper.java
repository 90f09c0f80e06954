// Stand-in for the platform's permission service: a user is an admin when its bos_user row says so.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = host.Store.current().loadReference("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }
}
