/*
 * Shows and guards the bill parameter flag joinrelauth. A new form takes its value from the
 * voucher relation service, and only an admin user may switch it off.
 */
package kd.fi.gl.formplugin.param;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;

/**
 * 单据参数
 */
public class GLBillParamFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The initial value mirrors the service's isJoinRelatedBillAuthRequired result.
        getModel().setValue("joinrelauth",
                ((IVoucherRelationService) GLServiceFactory.getService(IVoucherRelationService.class)).isJoinRelatedBillAuthRequired());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if (e.getProperty().getName().equals("joinrelauth")) {
            Object newValue = e.getChangeSet()[0].getNewValue();

            // Only a change to false by a non-admin user is undone; any other change passes
            // through.
            if (newValue instanceof Boolean && !(Boolean) newValue && !PermissionServiceHelper.isAdminUser(ContextUtil.getUserId())) {
                getView().showErrorNotification(ResManager.loadKDString("无系统管理员权限，您无权取消凭证联查关联信息验权。", "GLBillParamFormPlugin_0", GLApp.instance.formpluginModule()));

                // Setting true inside beginInit and endInit restores the value without running
                // this handler again, and updateView then refreshes the field on screen.
                getModel().beginInit();
                getModel().setValue("joinrelauth", true);
                getModel().endInit();

                getView().updateView("joinrelauth");
            }
        }
    }
}
