// Stand-in for the base module's dynamic ORM builder: an entity's type with filters that keep the rows whose assist groups hold the asked flex values (gl_assist_bd / gl_assist_txt: hg, asstype, assval).
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

public class FlexDynamicOrmBuildHelper {
    /**
     * flexValues: "entries.assgrp_FLEXFIELD" -> values; each gives the filter "entries.assgrp in" the assist groups holding
     * one of the values for that flex field (an inner join: rows with none are left out).
     */
    public static FlexDynamicOrmVO build(String entityName, Map<String, Set<Object>> flexValues, OrmJoinType joinType, boolean forceSql) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Set<Object>> flex : flexValues.entrySet()) {
            int split = flex.getKey().lastIndexOf('_');
            String property = flex.getKey().substring(0, split);
            String flexField = flex.getKey().substring(split + 1);
            Set<Long> groups = new HashSet<>();
            for (String valueEntity : new String[] {"gl_assist_bd", "gl_assist_txt"}) {
                List<Object> values = new ArrayList<>();
                flex.getValue().forEach(v -> values.add("gl_assist_bd".equals(valueEntity) && v.toString().matches("-?\\d+") ? Long.valueOf(v.toString()) : v.toString()));
                for (DynamicObject row : QueryServiceHelper.query(valueEntity, "hg", new QFilter[] {new QFilter("asstype", "=", flexField),
                    new QFilter("assval", "in", values)})) {
                    groups.add(row.getLong("hg"));
                }
            }
            filters.add(new QFilter(property, "in", groups));
        }
        return new FlexDynamicOrmVO(host.Metadata.get(entityName), filters);
    }
}
