/*
 * List plugin for "gl_multcol_scheme" records that opens a modal form to create or edit a scheme,
 * deletes the selected rows, and returns the selected rows to the calling view. Clicks on the
 * "new" and "delete" labels and on the "btnreturndata" item are registered in registerListener and
 * routed to newData, delData and returnData. A hyperlink click on a row opens the edit form
 * instead of the list's default action. Both the create form and the edit form carry the
 * "newCallBack" close callback, which refreshes the list so that saved changes appear.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class MultColSchemeListPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"delete", "new"});
        this.addItemClickListeners(new String[]{"btnreturndata"});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // Cancels the list's default hyperlink handling so that the scheme opens in the modal form
        // from showEditView instead.
        e.setCancel(true);
        // The focused row's primary key is cast to long; the scheme keys are treated as long ids
        // here and also in delData.
        long pkid = (long) ((IListView) getView()).getFocusRowPkId();
        showEditView(pkid);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only Label sources are handled, and their keys match the ones registered in
        // registerListener.
        if (evt.getSource() instanceof Label) {
            Label lable = (Label) evt.getSource();
            switch (lable.getKey()) {
                case "new":
                    newData();
                    break;
                case "delete":
                    delData();
                    break;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "btnreturndata":
                returnData();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Any other action id falls through and has no effect.
        switch (evt.getActionId()) {
            case "newCallBack":
                IListView listView = (IListView) getView();
                listView.refresh();
                break;
        }
    }

    private void showEditView(long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_multcol_scheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setPkId(id);
        // Reads the scheme's "fieldname" so it can be passed to the edit form as "assgrptypeid".
        DynamicObject scheme = QueryServiceHelper.queryOne("gl_multcol_scheme", "fieldname", new QFilter("id", "=", id).toArray());
        parameter.setCustomParam("assgrptypeid", scheme.getString("fieldname"));
        // Uses the same action id as newData, so closing the edit form also refreshes the list.
        parameter.setCloseCallBack(new CloseCallBack(this, "newCallBack"));
        this.getView().showForm(parameter);
    }

    private void returnData() {
        IListView listView = (IListView) getView();
        ListSelectedRowCollection collection = listView.getSelectedRows();
        // The whole selected collection goes back to the parent and the list closes. With nothing
        // selected the list stays open and shows a tip instead.
        if (!collection.isEmpty()) {
            getView().returnDataToParent(collection);
            getView().close();
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有选中行。", "AbstractListView_2", "bos-form-mvc", new Object[0]));
        }
    }

    private void newData() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_multcol_scheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Forwards org, booktype and accounttable from this list's own open parameters, so the new
        // scheme starts in the same context.
        parameter.setCustomParam("org", this.getView().getFormShowParameter().getCustomParam("org"));
        parameter.setCustomParam("booktype", this.getView().getFormShowParameter().getCustomParam("booktype"));
        parameter.setCustomParam("accounttable", this.getView().getFormShowParameter().getCustomParam("accounttable"));
        parameter.setCloseCallBack(new CloseCallBack(this, "newCallBack"));
        this.getView().showForm(parameter);
    }

    private void delData() {
        IListView listView = (IListView) getView();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection collection = listView.getSelectedRows();
        // An empty selection throws a business exception, which stops the method before anything
        // is deleted.
        if (collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择要删除的数据。", "MultColSchemeListPlugin_0", "fi-gl-formplugin", new Object[0]));
        }
        // A set, so a primary key that is selected twice is deleted only once.
        Set<Object> removeIds = new HashSet<>();

        for (ListSelectedRow viewRow : collection) {
            Long id = (Long) viewRow.getPrimaryKeyValue();
            removeIds.add(id);
        }
        DynamicObjectType schemeType = EntityMetadataCache.getDataEntityType("gl_multcol_scheme");
        // Deletes through the service helper using the entity type from metadata. The list is then
        // refreshed and its selection cleared, so removed rows do not stay selected.
        DeleteServiceHelper.delete(schemeType, removeIds.toArray(new Long[0]));
        listView.refresh();
        list.clearSelection();
    }
}
