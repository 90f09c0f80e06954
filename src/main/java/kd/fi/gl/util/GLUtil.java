package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 总账工具
 */
public class GLUtil {

    /**
     * 最新版本基础资料(科目)的失效日期
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 是否是取最新版本的过滤条件(失效日期等于最新版本的失效日期)
     */
    public static boolean isLastVersionFilter(QFilter filter) {
        return filter != null && "enddate".equals(filter.getProperty()) && "=".equals(filter.getCP())
                && filter.getValue() instanceof Date && ((Date) filter.getValue()).getTime() == getEndDate().getTime();
    }

    /**
     * 列表常用过滤中字段(如 org.id)已选的 id
     *
     * @param view 列表视图
     * @param fieldName 过滤字段名
     * @return 已选 id, 未选时为空
     */
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        List<Long> ids = new ArrayList<>();
        FilterContainer filterContainer = view.getControl("filtercontainerap");
        ControlFilter filter = filterContainer == null ? null : filterContainer.getContext().getControlFiltersMap().get(fieldName);
        if (filter != null) {
            for (Object value : filter.getValue()) {
                if (value != null && value.toString().matches("-?\\d+")) {
                    ids.add(Long.valueOf(value.toString()));
                }
            }
        }
        return ids;
    }
}
