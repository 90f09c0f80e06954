// Stand-in for the platform's permission service: a user is an admin when its bos_user row says so; an admin may
// act in every org, another user in the orgs its perm_userorg rows give it.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = host.Store.current().loadReference("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (isAdminUser(userId)) {
            return new kd.bos.permission.api.HasPermOrgResult(true, new java.util.ArrayList<>());
        }
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject row : host.Store.current().load("perm_userorg", new kd.bos.orm.query.QFilter("user", "=", userId))) {
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
    }
}
