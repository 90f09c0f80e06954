/*
 * Base of bill plugins whose bill carries common assist fields (comassist1, comassist2 ...). The
 * org and book type fields of the bill (named by FieldConfig) pick the common assist table: before
 * the data binds and whenever the org or book type changes, the assist fields are shown, captioned
 * and made required for that table. Each assist field's F7 offers only the values the bill's org
 * may use.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 带公共维度字段的单据插件基类
 */
public abstract class AbstractComAssistBillPlugin extends AbstractBillPlugIn {

    /**
     * 单据的组织字段标识
     */
    public String getOrgKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item1;
    }

    /**
     * 单据的账簿类型字段标识
     */
    public String getBookTypeKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(this.getView().getEntityId()).item2;
    }

    /**
     * 单据组织 id, 未选时为 0
     */
    protected long getOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(this.getOrgKey());
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 单据组织、账簿类型的公共维度表
     */
    protected ComAssistTable getComAssistTable() {
        DynamicObject bookType = (DynamicObject) this.getModel().getValue(this.getBookTypeKey());
        return ComAssistTable.load(this.getOrgId(), bookType == null ? 0L : bookType.getLong("id"));
    }

    /**
     * 按单据组织、账簿类型的公共维度表重设公共维度字段
     */
    protected void rebuildCommonAssistFields() {
        ComAssistTableService.modifyCommonAssistFields(this.getComAssistTable(), this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.rebuildCommonAssistFields();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals(this.getOrgKey()) || name.equals(this.getBookTypeKey())) {
            this.rebuildCommonAssistFields();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit comAssistControl;
        for (int index = 1; (comAssistControl = this.getControl(CommonAssistUtil.getComassistField(index))) != null; index++) {
            String key = CommonAssistUtil.getComassistField(index);
            comAssistControl.addBeforeF7SelectListener(evt -> {
                for (CommonAssist commonAssist : this.getComAssistTable().getCommonAssists()) {
                    if (key.equals(commonAssist.getKey())) {
                        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                                .addAll(ComAssistService.generateQFilterWithDataPerm(commonAssist, Collections.singletonList(this.getOrgId())));
                    }
                }
            });
        }
    }

    /**
     * 设置面板是否可折叠
     */
    protected void setCollapsible(String key, boolean collapsible) {
        this.getView().updateControlMetadata(key, Collections.singletonMap("collapsible", collapsible));
    }
}
