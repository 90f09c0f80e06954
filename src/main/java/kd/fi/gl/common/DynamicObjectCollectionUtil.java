/*
 * Flattens the value of a multi-select basedata field into the basedata objects its rows
 * reference.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象集合工具
 */
public class DynamicObjectCollectionUtil {

    /**
     * 多选基础资料字段的值：取出每行引用的基础资料（fbasedataid）。
     */
    public static List<DynamicObject> getMultiDynamicObjects(DynamicObjectCollection collection) {
        List<DynamicObject> objects = new ArrayList<>(collection.size());
        for (DynamicObject row : collection) {
            DynamicObject object = row.getDynamicObject("fbasedataid");
            // Rows whose fbasedataid is null are skipped, so the list can be shorter than the
            // collection; an empty collection gives an empty list.
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }
}
