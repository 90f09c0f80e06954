package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 点赞：当前用户给某用户（如单据制单人）在某类单据上点的赞（gl_fabulous：被点赞用户 user、点赞人 liker、单据 billtype、日期 likedate）
 */
public class GLFabulousOperation {

    private static final String FABULOUS = "gl_fabulous";

    /**
     * 用户得到的点赞数
     *
     * @param userId   被点赞用户
     * @param billType 单据，null 时不分单据
     * @param today    只算今天的
     * @param allUsers 算所有人点的赞，否则只算当前用户点的
     */
    public static int getFabulousOne(long userId, String billType, boolean today, boolean allUsers) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        if (billType != null) {
            filters.add(new QFilter("billtype", "=", billType));
        }
        if (today) {
            filters.add(new QFilter("likedate", ">=", startOfToday()));
        }
        if (!allUsers) {
            filters.add(new QFilter("liker", "=", ContextUtil.getUserId()));
        }
        return QueryServiceHelper.query(FABULOUS, "id", filters.toArray(new QFilter[0])).size();
    }

    /**
     * 当前用户是否已在该单据上给该用户点过赞
     */
    public static boolean isThumbUp(long userId, String billType) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("liker", "=", ContextUtil.getUserId()))
                .and(new QFilter("billtype", "=", billType));
        return QueryServiceHelper.exists(FABULOUS, filter.toArray());
    }

    /**
     * 当前用户可否在该单据上给该用户点赞：每人每单据只点一次
     */
    public static boolean isCanThumbUp(long userId, String billType) {
        return !isThumbUp(userId, billType);
    }

    /**
     * 记下当前用户在该单据上给该用户点的赞
     */
    public static void createFabulous(long userId, String billType) {
        DynamicObject fabulous = BusinessDataServiceHelper.newDynamicObject(FABULOUS);
        fabulous.set("user", userId);
        fabulous.set("liker", ContextUtil.getUserId());
        fabulous.set("billtype", billType);
        fabulous.set("likedate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fabulous});
    }

    private static Date startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
