/*
 * Copies the current entry's dimension group into mcfassgrp when the header cash-flow item is
 * assisted. It reacts to a change of maincf, or of any "$$assgrp__" sub-field of an entry's
 * dimension group. Other property changes return at once.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 凭证（凭证模板）的联动：主表现金流量项目有核算维度时，现金流量的核算维度（mcfassgrp）跟随当前分录的核算维度，
 * 在选了这样的主表项目或分录核算维度的值改变时带出
 */
public class VoucherEditPropertyChangeManager {

    public static void propertyChanged(PropertyChangedArgs e, IFormView view, IDataModel model, IPageCache pageCache) {
        // Uses "entries" as the entry key. The overload below takes the key as a parameter.
        propertyChanged(e, view, model, pageCache, "entries");
    }

    public static void propertyChanged(PropertyChangedArgs e, IFormView view, IDataModel model, IPageCache pageCache, String entryKey) {
        String key = e.getProperty().getName();
        DynamicObject mainCf;
        if ("maincf".equals(key)) {
            // For a maincf change, the new value is taken from the change set. For a dimension
            // change, the current maincf is read from the model.
            mainCf = (DynamicObject) e.getChangeSet()[0].getNewValue();
        } else if (key.startsWith("$$assgrp__")) {
            mainCf = (DynamicObject) model.getValue("maincf");
        } else {
            return;
        }
        // Nothing is copied unless the main item is set and its isassist flag is true.
        if (mainCf == null || !mainCf.getBoolean("isassist")) {
            return;
        }
        int index = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp", index);
        // A row without a dimension group leaves mcfassgrp as it was rather than clearing it.
        if (assgrp != null) {
            model.setValue("mcfassgrp", assgrp);
        }
    }
}
