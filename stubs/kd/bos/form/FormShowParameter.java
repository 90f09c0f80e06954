// Stand-in for the platform's form show parameter: form id, custom parameters, open style, close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String parentPageId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The form's name (its metadata caption, else its id). */
    public String getFormName() {
        kd.bos.dataentity.entity.LocaleString name = host.Metadata.get(getFormId()).getDisplayName();
        return name == null ? getFormId() : name.toString();
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The page that showed this form. */
    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    private String pageId;
    private boolean showTitle = true;
    private String parentFormId;

    /** The page the form opens in (given when it is shown). */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The configuration of the form shown: its caption from the form's metadata. */
    public FormConfig getFormConfig() {
        return new FormConfig(host.Metadata.get(getFormId()).getDisplayName());
    }

    /** The form that showed this one. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** Replaces the custom parameters with these. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }

    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

    /** The status the form opens in: new, edit or view. */
    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    private String appId;

    /** The app the form is shown in (set by its opener; the app of the form's service when not set). */
    public String getServiceAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
