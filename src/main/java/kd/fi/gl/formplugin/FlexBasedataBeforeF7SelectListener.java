/*
 * Before the F7 of a flexible dimension value opens, this reads the dimension chosen in the same
 * row's fieldname and points the list at that dimension's source. The event source is cast to
 * BasedataEdit and the show parameter to ListShowParameter without checks.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 核算维度值的选择：按同一行的维度（fieldname）选对应的资料——值类型 1 为维度的值来源实体，2 为维度的辅助资料分类下的辅助资料；
 * 文本类型（3）或未选维度时不选择
 */
public class FlexBasedataBeforeF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        DynamicObject type = (DynamicObject) edit.getView().getModel().getValue("fieldname", e.getRow());
        String valueType = type == null ? null : type.getString("valuetype");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("1".equals(valueType)) {
            showParameter.setBillFormId(type.getString("valuesource_id"));
        } else if ("2".equals(valueType)) {
            showParameter.setBillFormId("bos_assistantdata_detail");
            // This limits assistant data to the dimension's assistant type group, because without
            // it every group's details would be listed.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("group", "=", type.getLong("assistanttype_id")));
        } else {
            // This covers text type 3, any other value and a row with no dimension chosen, so no
            // list opens for them.
            e.setCancel(true);
        }
    }
}
