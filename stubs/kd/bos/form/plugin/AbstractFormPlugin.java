// Stand-in for the platform's form plugin base: the view and model it is bound to, and the events the host fires.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin implements ClickListener, ItemClickListener, ICloseCallBack, IConfirmCallBack {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            ((Control) view.getControl(key)).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        host.FormView.listenItems(view, this);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void createNewData(kd.bos.entity.datamodel.events.BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** A custom control of the view is asked for: the plugin may put a control of its own in its place. */
    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void beforeFieldPostBack(kd.bos.form.events.BeforeFieldPostBackEvent e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
    }

    public void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent evt) {
    }

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }

    public void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs e) {
    }

    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
    }

    public void afterMoveEntryUp(kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e) {
    }

    public void afterMoveEntryDown(kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e) {
    }

    /** The form's page is released (after it closed). */
    public void pageRelease(java.util.EventObject e) {
    }

    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    public void initOperateOption(kd.bos.form.events.InitOperateOptionEventArgs e) {
    }

    public void afterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) {
    }

    /** Rows are about to be filled down an entry column; a plugin may narrow the rows. */
    public void beforeBatchFillEntry(kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs e) {
    }

    public void initImportData(kd.bos.entity.datamodel.events.InitImportDataEventArgs e) {
    }

    /** A stored bill is about to be loaded into the model. */
    public void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }

    /** The plugin is done with (its form closed). */
    public void destory() {
    }
}
