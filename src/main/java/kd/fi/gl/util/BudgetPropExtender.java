package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * 凭证列表行的预算属性：行类型有核算类型（accountingtype）字段而未填时，取凭证账簿类型的核算类别
 */
public class BudgetPropExtender {

    private final DynamicObjectCollection rows;

    private final MainEntityType entityType;

    public BudgetPropExtender(DynamicObjectCollection rows, MainEntityType entityType) {
        this.rows = rows;
        this.entityType = entityType;
    }

    public void extend() {
        if (entityType == null || entityType.getProperty("accountingtype") == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject bookType = row.getDynamicObject("booktype");
            if ((row.getString("accountingtype") == null || row.getString("accountingtype").isEmpty()) && bookType != null) {
                row.set("accountingtype", bookType.getString("accounttype"));
            }
        }
    }
}
