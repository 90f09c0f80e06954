/*
 * Drives the general-ledger home page by keeping an accounting organization, a book type and the
 * current period in its model, and by telling the client control "gridcontainerap" to reload when
 * they change. On new data it checks the user's view permission in the "gl" app and limits the
 * organization picker to permitted organizations. It then picks a default organization and fills
 * in the book type and period from that organization's book. The organization and book-type
 * selectors are filtered to organizations the user may view and to book types of that
 * organization's enabled account books. A notice panel shows until the user chooses to ignore it,
 * and that choice is saved through GLTipHelper.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.util.GLTipHelper;
import kd.fi.gl.util.PermissonType;

public class NewHomePlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Key of both the model field and the control that hold the accounting organization.
     */
    public static final String ORG_HOME = "orgid";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl(ORG_HOME);
        // Adds an id filter on top of any existing list filters. A null filter list is first
        // replaced by a new list attached to the list parameter, so the added filter takes effect.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // 获取有权操作的组织
            if (filters == null) {
                filters = new ArrayList<>(1);
                param.getListFilterParameter().setQFilters(filters);
            }
            // Organizations on which the user has view permission for "gl_voucher".
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            filters.add(new QFilter("id", "in", pkSet));
        });
        BasedataEdit bookType = (BasedataEdit) this.getControl("booktype");
        bookType.addBeforeF7SelectListener(evt -> {

            // With no organization selected, the book-type selector opens without this filter.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_HOME);
            if (org != null) {
                // Only enabled account books of the selected organization contribute book types.
                // For example, two enabled books of types 10 and 20 limit the selector to ids 10
                // and 20.
                QFilter f2 = new QFilter("org", "=", org.get("id")).and(new QFilter("enable", "=", "1"));
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype", new QFilter[]{f2});
                List<Long> list = new ArrayList<>();
                for (DynamicObject book : books) {
                    list.add(book.getLong("bookstype"));
                }
                // setFilter replaces whatever filter the selector already had, rather than adding
                // to it.
                QFilter fid = new QFilter("id", "in", list);
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }

        });
        this.addClickListeners(new String[]{"hide", "ignore"});
        ((kd.bos.form.control.Tab) this.getControl("tabap")).addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only these two tab keys cause the grid to reload.
        if (event.getTabKey().equals("appmiantab") || event.getTabKey().equals("tabpageap")) {
            this.refreshView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BasedataEdit orgBd = (BasedataEdit) this.getControl("orgid");
        List<QFilter> list = new ArrayList<>();
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        // Permission passes if the user has all-organization permission, or at least one permitted
        // organization for this form in the "gl" app.
        if (permOrgRs.hasAllOrgPerm() || permOrgRs.getHasPermOrgs().size() != 0) {
            long orgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false, PermissonType.VIEW);
            List<Long> pkList;
            // A default id of 0 means there is no enabled account book. The organization picker
            // then gets an empty id list, and the method stops without filling in any fields.
            if (orgId == 0L) {
                String msg = ResManager.loadKDString("当前用户没有已启用的账簿，请前往基础资料设置。", "NewHomePlugin_1", "fi-gl-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                list.add(new QFilter("id", "in", new ArrayList<>()));
                orgBd.setQFilters(list);
                return;
            } else {
                //权限过滤
                pkList = new ArrayList<>(AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), false, PermissonType.VIEW));
                list.add(new QFilter("id", "in", pkList));
                orgBd.setQFilters(list);

                // Sets the default organization, then fills in book type and period from it and
                // sets the notice panel's visibility and text.
                this.getModel().setValue(ORG_HOME, orgId);
                updateFieldByOrg(true);
                setTips();
            }
        } else {
            String msg = ResManager.loadKDString("当前用户没有总账首页权限，请先分配权限。", "NewHomePlugin_0", "fi-gl-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            list.add(new QFilter("id", "in", new ArrayList<>()));
            orgBd.setQFilters(list);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("hide")) {
            // "hide" only hides the panel for now; "ignore" also saves a record, which setTips
            // checks through GLTipHelper when it decides whether to show the panel.
            this.getView().setVisible(false, new String[]{"tipflexpanel"});
        } else if (key.equals("ignore")) {
            this.getView().setVisible(false, new String[]{"tipflexpanel"});
            GLTipHelper.saveUserOperationRecode(RecordType.SHOW_HOME_NOTICE);
        }
    }

    private void setTips() {
        boolean showRecord = GLTipHelper.isNotExistsIgnoreRecord(RecordType.SHOW_HOME_NOTICE);
        IFormView view = this.getView();
        view.setVisible(showRecord, new String[]{"tipflexpanel"});
        Label label = (Label) view.getControl("message");
        label.setText(ResManager.loadKDString("会计事件库新功能已正式发布，可实现业财融合的多维核算，同时满足财务核算和管理分析的需要。", "NewHomePlugin_5", "fi-gl-formplugin", new Object[0]));
    }


    /**
     * When isDefaultBook is true, it looks up the organization's book by data permission and sets
     * its book type; when false, it keeps the chosen book type and looks up that book. Either way
     * the period becomes the book's current period, and any failure returns without changing the
     * period.
     */
    private void updateFieldByOrg(boolean isDefaultBook) {

        DynamicObject orgDyo = (DynamicObject) this.getModel().getValue(ORG_HOME);
        if (orgDyo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "NewHomePlugin_2", "fi-gl-formplugin", new Object[0]));
        } else {
            IDataModel model = this.getModel();

            AccountBookInfo accountBook = null;
            Long orgId = orgDyo.getLong("id");
            if (isDefaultBook) {
                accountBook = AccSysUtil.getBookByDataPermission(orgId);
                if (accountBook == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织没有已启用的账簿，请前往基础资料设置。", "NewHomePlugin_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                model.setValue("booktype", accountBook.getBookTypeId());
                Set<Long> bookTypeSet = AccSysUtil.getAllBookTypeFromAccSys(orgId);
                // The book-type field is hidden when the organization's accounting system yields
                // no book types or only one, and shown when there are several.
                if (bookTypeSet == null || bookTypeSet.size() <= 1) {
                    this.getView().setVisible(false, new String[]{"booktype"});
                } else {
                    this.getView().setVisible(true, new String[]{"booktype"});
                }
            } else {
                DynamicObject bookTypeDyo = (DynamicObject) this.getModel().getValue("booktype");
                if (bookTypeDyo != null) {
                    accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeDyo.getLong("id"));
                    if (accountBook == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前账簿未启用或不存在，请前往基础资料设置。", "NewHomePlugin_4", "fi-gl-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    // With no book type chosen, the period stays unchanged and no tip is shown.
                    return;
                }
            }
            model.setValue("period", accountBook.getCurPeriodId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "orgid":
                updateFieldByOrg(true);
                this.refreshView();
                break;
            case "booktype":
                // Only the first change row is inspected.
                ChangeData change = e.getChangeSet()[0];
                // Clearing the book type is undone by restoring the old value between beginInit
                // and endInit, so the restore does not raise another change.
                if (change != null && change.getNewValue() == null) {
                    IDataModel model = this.getModel();
                    model.beginInit();
                    model.setValue("booktype", change.getOldValue());
                    model.endInit();
                }
                // Reloads the period for the book type now in the model, which may be the restored
                // one.
                this.updateFieldByOrg(false);
                this.refreshView();
                break;
        }
    }

    /**
     * Calls the client "trigger" method of "gridcontainerap" with an empty argument map, so the
     * server passes no values of its own.
     */
    private void refreshView() {
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>();
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }


    /**
     * Removes one key from the accSys distributed cache, and does nothing if no cache is returned.
     */
    public void clear(String cacheKey) {

        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);

        if (cache != null) {
            cache.remove(cacheKey);
        }
    }


}
