/*
 * Records and counts likes that the current user gives to another user's object, stored in
 * gl_fabulous as rows of liked user, liker, object key and date. Callers check isCanThumbUp before
 * createFabulous saves a new row. isCanThumbUp rejects null, zero and self ids, then relies on
 * isThumbUp finding no earlier like. The counting methods build one filter per user and count the
 * matching rows, optionally limited to the current liker and to likes from today's midnight on.
 */
package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 点赞：当前用户为某用户制作的单据（以表单或单据编码为对象标识）点赞，记录在 gl_fabulous（被赞用户、点赞人、对象标识、日期）
 */
public class GLFabulousOperation {

    private static final String FABULOUS = "gl_fabulous";

    /**
     * 当前用户是否还未为该用户在此对象上点过赞（未点过时可以点赞）
     */
    public static boolean isThumbUp(Long userId, String key) {
        QFilter filter = new QFilter("user", "=", userId).and("liker", "=", RequestContext.get().getCurrUserId()).and("key", "=", key);
        return !QueryServiceHelper.exists(FABULOUS, filter.toArray());
    }

    /**
     * 当前用户能否为该用户点赞：不能给自己点赞，同一对象只能点一次
     */
    public static boolean isCanThumbUp(Long userId, String key) {
        // userId != 0L unboxes the Long, so the null check must come first or a
        // NullPointerException is thrown.
        return userId != null && userId != 0L && userId != RequestContext.get().getCurrUserId() && isThumbUp(userId, key);
    }

    /**
     * 当前用户为该用户在此对象上点赞
     */
    public static void createFabulous(Long userId, String key) {
        DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject(FABULOUS);
        fabulous.set("user", userId);
        fabulous.set("liker", RequestContext.get().getCurrUserId());
        fabulous.set("key", key);
        fabulous.set("date", new Date());
        // The row is saved at once, with no check for an earlier like. Callers that want one like
        // per key must call isCanThumbUp first.
        SaveServiceHelper.save(new DynamicObject[] {fabulous});
    }

    /**
     * 用户收到的点赞数
     *
     * @param userId 被赞用户
     * @param key 对象标识，为 null 时不限
     * @param onlyCurrentUser 是否只计当前用户点的赞
     * @param allTime 是否计所有日期的赞（否则只计今天）
     */
    public static int getFabulousOne(Long userId, String key, boolean onlyCurrentUser, boolean allTime) {
        QFilter filter = new QFilter("user", "=", userId);
        if (key != null) {
            filter.and("key", "=", key);
        }
        if (onlyCurrentUser) {
            filter.and("liker", "=", RequestContext.get().getCurrUserId());
        }
        if (!allTime) {
            // The cutoff is the start of today in the JVM's default time zone, so only likes dated
            // today or later count.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            filter.and("date", ">=", today.getTime());
        }
        // The count is the size of the list of matching ids, all of which are loaded.
        return QueryServiceHelper.query(FABULOUS, "id", filter.toArray()).size();
    }

    /**
     * 各用户收到的点赞数（同 getFabulousOne），按用户
     */
    public static java.util.Map<Long, Integer> getFabulous(java.util.Collection<Long> userIds, String key, boolean onlyCurrentUser, boolean allTime) {
        java.util.Map<Long, Integer> counts = new java.util.HashMap<>(userIds.size());
        for (Long userId : userIds) {
            // Runs one query per user, so the cost grows with the size of userIds. Duplicate ids
            // just rewrite the same entry.
            counts.put(userId, getFabulousOne(userId, key, onlyCurrentUser, allTime));
        }
        return counts;
    }
}
