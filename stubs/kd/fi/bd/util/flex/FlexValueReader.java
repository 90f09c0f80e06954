// Stand-in for the base module's flex value reader: ids of an assist type's members by number.
package kd.fi.bd.util.flex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FlexValueReader {
    /** How values are matched: by their number. */
    public enum MatchMode {
        NUMBER
    }

    private final Long orgId;
    private final MatchMode matchMode;

    /** The two switches are the base module's; this replacement matches the same way whatever they say. */
    public FlexValueReader(Long orgId, MatchMode matchMode, boolean first, boolean second) {
        this.orgId = orgId;
        this.matchMode = matchMode;
    }

    /** The ids of the members with these numbers, in the order of the numbers; numbers not found are left out. */
    public List<Object> batchGetFlexValue(String flexField, String[] values) {
        List<Object> ids = new ArrayList<>();
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,valuesource,assistanttype",
            new QFilter[] {new QFilter("flexfield", "=", flexField)});
        if (type == null || matchMode != MatchMode.NUMBER) {
            return ids;
        }
        String entity;
        List<QFilter> filters = new ArrayList<>();
        if ("2".equals(type.getString("valuetype"))) {
            entity = "bos_assistantdata_detail";
            filters.add(new QFilter("group", "=", type.get("assistanttype")));
        } else {
            entity = type.getString("valuesource");
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        }
        filters.add(new QFilter("number", "in", Arrays.asList(values)));
        List<DynamicObject> rows = QueryServiceHelper.query(entity, "id,number", filters.toArray(new QFilter[0]));
        for (String value : values) {
            for (DynamicObject row : rows) {
                if (value.equals(row.getString("number"))) {
                    ids.add(row.get("id"));
                }
            }
        }
        return ids;
    }
}
