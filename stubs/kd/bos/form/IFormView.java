// Stand-in for the platform's form view: what a plugin asks of the screen (state, messages, child forms).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateView();

    /** The screen shows the model as it is: nothing to push for a row of a sub-entry either. */
    default void updateView(String key, int row, int parentRow) {
    }

    /** The screen shows the model as it is: nothing to push for a row either. */
    default void updateView(String key, int row) {
    }

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result, String title);

    default void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    /** A message with its detail, of a message type. */
    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }
    /** Enables or disables fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** Keeps the changes made to this form's show parameter. */
    void cacheFormShowParameter();

    /** The open view of that page (this one or one of the forms it was shown from), or null. */
    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);

    /** Brings the form to the front. */
    void activate();

    /** Sends what changed on that view (another form of the session) to the client now. */
    void sendFormAction(IFormView view);

    /** An error box with a title and a message. */
    default void showErrMessage(String title, String message) {
        throw new UnsupportedOperationException("showErrMessage");
    }

    /** Changes a control's metadata (such as its width "w") on the client. */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        throw new UnsupportedOperationException("updateControlMetadata");
    }
    /** Opens a web page in a new browser tab. */
    void openUrl(String url);

    void showTipNotification(String message, int duration);

    /** The query parameter of a report form's last query. */
    default kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return null;
    }

    /** A confirm box of a type (the stand-in's boxes look alike). */
    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /** A confirm box with captions for its buttons and a value the answer carries back (getCustomVaule). */
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> buttonCaptions, String customValue);

    /** Keys of controls the plugins supply themselves (onGetControl). */
    void addCustomControls(String... keys);
}
