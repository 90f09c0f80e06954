/*
 * This wraps an auto-transfer form view so filter listeners can reach the view and its data model,
 * and the model is read from the view on every call.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 自动转账编辑界面
 */
public class EditView {

    private final IFormView formView;

    public EditView(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IDataModel getModel() {
        return formView.getModel();
    }
}
