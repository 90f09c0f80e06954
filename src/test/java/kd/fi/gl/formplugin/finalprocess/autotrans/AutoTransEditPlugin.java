package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;

/**
 * Plays the auto-transfer edit plugin, which is not part of this project: it has the account field's
 * filters registered by AutoTransEditFilterService.
 */
public class AutoTransEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        AutoTransEditFilterService.registerFilterListener(new EditView(getView()), AutoTransConstant.Entry_Key_Account);
    }
}
