package kd.fi.gl.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 凭证模板的联动：主表现金流量项目改变后，项目有核算维度时，由分录的核算维度带出现金流量的核算维度
 */
public class TemplateVoucherEditPropertyChangeManager {

    public static void propertyChanged(PropertyChangedArgs e, IFormView view, IDataModel model, IPageCache pageCache, String entryKey) {
        if (!"maincf".equals(e.getProperty().getName())) {
            return;
        }
        DynamicObject mainCf = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (mainCf == null || !mainCf.getBoolean("isassist")) {
            return;
        }
        int index = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", index);
        if (assgrp != null) {
            model.setValue("mcfassgrp", assgrp);
        }
    }
}
