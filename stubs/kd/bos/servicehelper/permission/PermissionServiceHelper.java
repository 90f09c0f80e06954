// Stand-in for the platform's permission service: a user is an admin when its bos_user row says so; an admin may
// act in every org, another user in the orgs its perm_userorg rows give it.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = host.Store.current().loadReference("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    /**
     * The organizations on which a user holds a permission item for a form of an app: all of them for an admin
     * user, else the rows of perm_userorg (user, org, entitynum, permitem) that match.
     */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(String userId, String appId, String entityNum, String permItemId) {
        if (isAdminUser(Long.parseLong(userId))) {
            return new kd.bos.permission.api.HasPermOrgResult(true, new java.util.ArrayList<>());
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("user", "=", Long.valueOf(userId))
            .and("entitynum", "=", entityNum).and("permitem", "=", permItemId);
        java.util.List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject row : host.Store.current().load("perm_userorg", filter)) {
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
    }

    /** The same, for a user id given as a number. */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(String.valueOf(userId), appId, entityNum, permItemId);
    }

    /** The same, with the org view type the permission is asked in (the stand-in knows one view). */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
        String permItemId) {
        return getAllPermOrgs(String.valueOf(userId), appId, entityNum, permItemId);
    }

    /**
     * Whether a user holds a permission item on a form in any org: an admin always, else a perm_userorg row for the
     * form and item.
     */
    public static boolean checkPermission(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        kd.bos.permission.api.HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty();
    }

    /** 1 when a user holds a permission item on a form in an org (org 0: in any), else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        kd.bos.permission.api.HasPermOrgResult orgs = getAllPermOrgs(userId.longValue(), appId, entityNum, permItemId);
        boolean has = orgs.hasAllOrgPerm() || (orgId == null || orgId == 0L ? !orgs.getHasPermOrgs().isEmpty() : orgs.getHasPermOrgs().contains(orgId));
        return has ? 1 : 0;
    }

    /** The same in an org of an org view type. */
    public static int checkPermission(long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        return checkPermission(Long.valueOf(userId), orgId, appId, entityNum, permItemId);
    }
}
