/*
 * Admin form whose three tools all read the same "class" text field and write their output to the
 * resultinfo field. The execute operation loads the named class, casts it to IUpgradeService and
 * runs its pre-SQL step for the gl app, then shows the log or the error. The lock monitor reads a
 * shared lock's node and children from the ZK lock store under the current account. The release
 * button force-releases the shared lock named by that text.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.LockType;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.lock.DataStoreAdapter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class GLAdmin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(GLAdmin.class);
    private static final String RESULT = "resultinfo";

    @Override
    public void registerListener(EventObject e) {
        // Only the two lock buttons are click listeners; execute arrives through afterDoOperation.
        this.addClickListeners("sharelockmonitor", "sharelockrelease");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "sharelockmonitor":
                shareLockMonitor();
                break;
            case "sharelockrelease":
                shareLockRelease();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The same field holds a class name for execute and a lock name for the lock tools.
        final String text = (String) getModel().getValue("class");
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "execute":
                try {
                    // The class must be castable to IUpgradeService and have an accessible no-arg
                    // constructor; any failure ends in the catch, which writes the full stack
                    // trace to resultinfo.
                    Class<?> pluginClazz = TypesContainer.getOrRegister(text);
                    IUpgradeService instance = (IUpgradeService) pluginClazz.newInstance();
                    // Only the app argument "gl" is set; the other three arguments are passed as
                    // null.
                    UpgradeResult result = instance.beforeExecuteSqlWithResult(null, null, "gl", null);
                    if (result.isSuccess()) {
                        getView().showSuccessNotification("execute success");
                        getModel().setValue(RESULT, result.getLog());
                    } else {
                        getView().showErrorNotification("execute failed");
                        getModel().setValue(RESULT, String.format("log:%s, errorinfo: %s", result.getLog(), result.getErrorInfo()));
                    }
                } catch (Exception e) {
                    getView().showErrorNotification("exception happens");
                    getModel().setValue(RESULT, ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                break;
            default:
                break;
        }

    }

    private void shareLockMonitor() {
        StringBuilder stringBuilder = new StringBuilder();
        final String text = (String) getModel().getValue("class");
        // Lock nodes are kept per account id, then under funs by lock name.
        String path = String.format("/MUTEX/LOCKS/%s/funs/%s", RequestContext.getOrCreate().getAccountId(), text);
        DataStoreAdapter storeAdapter = DataStoreAdapter.createInstance(LockType.ZK);
        String data = storeAdapter.read(path);
        stringBuilder.append("data:")
                .append(System.lineSeparator())
                .append(data)
                .append(System.lineSeparator())
                .append("children:")
                .append(System.lineSeparator());
        // Each child node is listed as name:data under the parent's own data.
        for (String child : storeAdapter.getChildren(path)) {
            String childPath = path + "/" + child;
            stringBuilder.append(child).append(":").append(storeAdapter.read(childPath)).append(System.lineSeparator());
        }
        getModel().setValue(RESULT, stringBuilder.toString());
    }

    private void shareLockRelease() {
        final String text = (String) getModel().getValue("class");
        // Releases the shared lock keyed by the entered text, using the Auto lock type rather than
        // ZK.
        MutexFactory.createSharkLock(LockType.Auto).forceRelease(text);
    }
}
