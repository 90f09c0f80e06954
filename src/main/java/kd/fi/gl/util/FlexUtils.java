package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 弹性域(核算维度)工具
 */
public class FlexUtils {

    /**
     * 弹性域字段的属性: 维度所属的辅助资料类别取自使用该弹性域字段的核算维度(bd_asstacttype.assistanttype); 没有该维度时为 null
     */
    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
        if (type == null) {
            return null;
        }
        return new FlexProperty(flexField, type.getString("assistanttype"));
    }
}
