/*
 * Lists voucher pairs from a source and a target tenant and lets the user push voucher numbers or
 * statuses from one side to the other. The lifecycle hooks pick a default accounting org, book
 * type and period, then refresh the entry grid, which onGetControl replaces with a
 * DiffVoucherEntryGrid. The sync buttons collect grid rows into a map keyed by target voucher id
 * and open the gl_syncvoucher modal. They ask for confirmation first when no row is selected. The
 * modal's close callback refreshes the grid, and every action first checks the license and a
 * permission item on the org held in the model.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.MulTenantUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 跨租户凭证同步检查列表页面
 */
public class CrossCheckVoucher extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(CrossCheckVoucher.class.getName());

    /**
     * Key shared by the entry entity in the model and its grid control, so the same string fetches
     * rows and the selection.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Final fields set from literals are constant expressions, which is what lets click use these
     * keys as switch case labels.
     */
    private final String KEY_SYNCBILLNO = "syncbillno";

    private final String KEY_SYNCBILLSTATUS = "syncbillstatus";

    private final String KEY_SYNCREFRESH = "syncrefresh";

    private final String KEY_ANOMALYREFRESH = "anomalyrefresh";

    private final String KEY_BOOKTYPE = "booktype";

    private final String KEY_PERIOD = "period";

    private final String KEY_UNSYNCCOUNT = "unsynccount";

    private final String KEY_SYNCSUCCESSCOUNT = "syncsuccesscount";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the refresh, sync and count controls so their clicks reach click.
        addClickListeners(KEY_SYNCREFRESH, KEY_ANOMALYREFRESH, KEY_SYNCBILLSTATUS,KEY_SYNCBILLNO,KEY_SYNCSUCCESSCOUNT,KEY_UNSYNCCOUNT);
        BasedataEdit bookType = getControl(KEY_BOOKTYPE);
        // This plugin narrows the book type and period pick lists in beforeF7Select.
        bookType.addBeforeF7SelectListener(this);
        BasedataEdit period = getControl(KEY_PERIOD);
        period.addBeforeF7SelectListener(this);
        // Registers the entry entity key as a custom control; onGetControl below supplies the
        // DiffVoucherEntryGrid for that key.
        getView().addCustomControls(new String[] {KEY_ENTRYENTITY});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String name = ResManager.loadKDString("查询", "CrossCheckVoucher_13", "fi-gl-formplugin", new Object[0]);
        // Without view permission the org, book type and period defaults are never set, so the
        // later refreshes in afterBindData do nothing.
        if (!checkPermission(PermissonType.VIEW.getPermId(), name)) {
            return;
        }
        // initOrg limits the org picker and sets a default org; initBookType then fills book type,
        // period type and period from that org.
        initOrg();
        initBookType(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refreshes after every bind; syncAnomaly returns early while org, book type or period is
        // still unset.
        initData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!checkPermission(PermissonType.VIEW.getPermId(), ResManager.loadKDString("查询", "CrossCheckVoucher_13", "fi-gl-formplugin", new Object[0]))) {
            return;
        }
        // Only the first change in the set is read; clearing a field gives null and skips both
        // defaulting and refresh.
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) {
            return;
        }
        IDataModel model = getModel();
        String name = e.getProperty().getName();
        // Changes to any other field end here with no refresh.
        if ("org".equals(name) || KEY_BOOKTYPE.equals(name) || KEY_PERIOD.equals(name)) {
            if ("org".equals(name)) {
                // A new org reloads its default book, which also resets period type and period.
                initBookType(true);
            } else if (KEY_BOOKTYPE.equals(name)) {
                // For a new book type, look up the books of that type under the current org; with
                // none found, the period is left as it was and no refresh happens.
                Long bookTypeId = (((DynamicObject)value).getLong("id"));
                QFilter bookTypeQF = new QFilter("bookstype", "=", bookTypeId);
                Long orgId = (Long) getModel().getValue("org_id");
                bookTypeQF.and(new QFilter("org", "=", orgId));
                DynamicObjectCollection bookCol = BalanceCheckHelper.getAllBooks(bookTypeQF);
                if (bookCol.isEmpty()) {
                    return;
                }
                Long defaultPeriodType = 0L;
                Long defaultPeriodId = 0L;
                // Only the first returned book supplies the defaults: with two books, the period
                // type and current period come from index 0.
                for (int i = 0; i < bookCol.size(); i++) {
                    DynamicObject dyn = (DynamicObject)bookCol.get(i);
                    if (i == 0) {
                        defaultPeriodType = dyn.getLong("periodtype");
                        defaultPeriodId = dyn.getLong("curperiod");
                    }
                }
                BasedataEdit periodEdit = getControl(KEY_PERIOD);
                // The period picker is restricted to the chosen book's period type before the
                // period is set, so the new period falls within the same filter.
                periodEdit.setQFilters(Collections.singletonList(new QFilter("periodtype", "=", defaultPeriodType)));
                model.setValue("periodtype", defaultPeriodType);
                model.setValue("period", defaultPeriodId);
            }
            // One refresh follows any change of org, book type or period.
            initData();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            // Anomaly refresh needs no permission item; syncAnomaly checks only the license and
            // the filter fields.
            case KEY_ANOMALYREFRESH:
                syncAnomaly();
                break;
            case KEY_SYNCBILLSTATUS:
                String name = ResManager.loadKDString("同步状态", "CrossCheckVoucher_10", "fi-gl-formplugin", new Object[0]);
                // Each sync action has its own permission item, checked against the org currently
                // chosen.
                if (checkPermission("4I68ECBZ18R+", name)) {
                    syncBillStatus();
                }
                break;
            case KEY_SYNCBILLNO:
                name = ResManager.loadKDString("同步凭证号", "CrossCheckVoucher_11", "fi-gl-formplugin", new Object[0]);
                if (checkPermission("4I68GR2ONCZZ", name)) {
                    syncBillNo();
                }
                break;
        }
    }

    /**
     * Checks the license first, then asks the permission service about the current user, the org
     * in the model and the gl_voucher_synccheck entity for the given item. A result of 0 counts as
     * denied and any other value as allowed. The name only fills the error message, and on any
     * denial a notification is shown and false returned.
     */
    private boolean checkPermission(String permItemId, String name) {
        if (!MulTenantUtil.hasLicense()) {
            getView().showErrorNotification(
                ResManager.loadKDString("没有许可，不允许使用该功能。", "CrossCheckVoucher_14", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        Long orgId = (Long) getModel().getValue("org_id");
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "gl", "gl_voucher_synccheck", permItemId);
        if (0 == permission) {
            getView().showErrorNotification(String.format(
                ResManager.loadKDString("无“%1$s”权限，请联系管理员。", "CrossCheckVoucher_12", "fi-gl-formplugin", new Object[0]), name));
            return false;
        }
        return true;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only the entry grid is swapped; other controls keep what the base class returns.
        if (StringUtils.equals(KEY_ENTRYENTITY, key)) {
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                return;
            }
            DiffVoucherEntryGrid entryGrid;
            // An existing DiffVoucherEntryGrid is reused, otherwise a new one is created and bound
            // to this view and key.
            if (oldGrid instanceof DiffVoucherEntryGrid) {
                entryGrid = (DiffVoucherEntryGrid)oldGrid;
            } else {
                entryGrid = new DiffVoucherEntryGrid();
            }
            entryGrid.setView(getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            entryGrid.setSplitPage(true);
            // Copies the old grid's items and page size so the swap keeps the columns and paging
            // settings.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
                entryGrid.setPageRow(((EntryGrid)oldGrid).getPageRow());
            }
            e.setControl(entryGrid);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing the sync form for a status sync or a bill number sync refreshes the grid.
        if (KEY_SYNCBILLSTATUS.equals(e.getActionId()) || KEY_SYNCBILLNO.equals(e.getActionId())
            || KEY_SYNCREFRESH.equals(e.getActionId())) {
            initData();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        // Book type list: only types of books under the chosen org whose curperiod is above 0. For
        // example, if the org has books of types 10 and 20 and only the type 10 book has a current
        // period, only type 10 is offered. With no org chosen the list is left unfiltered.
        if (KEY_BOOKTYPE.equals(property.getName())) {
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (null != org) {
                QFilter f2 = new QFilter("org", "=", org.get("id"));
                f2.and(new QFilter("curperiod", ">", 0L));
                DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "id,bookstype", new QFilter[] {f2});
                List<Long> list = new ArrayList();
                for (DynamicObject book : books) {
                    list.add(book.getLong("bookstype"));
                }
                // If no book qualifies the filter is "in" an empty list, so the list shows
                // nothing.
                QFilter fid = new QFilter("id", "in", list);
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(fid);
            }
        } else if (KEY_PERIOD.equals(property.getName())) {
            // Period list is limited to the period type held in the model, which initBookType or
            // propertyChanged sets from the book.
            DynamicObject periodtype = (DynamicObject)getModel().getValue("periodtype");
            if (null != periodtype) {
                QFilter periodtypeF = new QFilter("periodtype", "=", periodtype.get("id"));
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(periodtypeF);
            }
        }
    }

    /**
     * All refreshes go through this hook, so subclasses can change what a refresh does by
     * overriding it.
     */
    protected void initData() {
        syncAnomaly();
    }

    /**
     *功能描述: 初始化核算组织
     *
     */
    protected void initOrg() {
        // Two gates run before a default is chosen: the user must have view permission on all orgs
        // or at least one org, and there must be accounting orgs for this entity. Failing either
        // shows a tip and limits the picker to an empty id list. Otherwise the picker is limited
        // to the allowed orgs and a default is set.
        BasedataEdit orgEdit = (BasedataEdit)getControl("org");
        List<QFilter> list = new ArrayList();
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), appId, getView().getEntityId(), PermissonType.VIEW.getPermId());
        if (!permOrgRs.hasAllOrgPerm() && permOrgRs.getHasPermOrgs().size() == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("当前用户没有跨租户凭证同步检查权限，请先分配权限。", "CrossCheckVoucher_2", "fi-gl-formplugin", new Object[0]));
            // Filtering on id in an empty list leaves the org picker with nothing to choose.
            list.add(new QFilter("id", "in", new ArrayList()));
            orgEdit.setQFilters(list);
            return;
        }
        List<Long> orgList = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
        if (orgList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有已启用的账簿，请前往基础资料设置。",
                "CrossCheckVoucher_3", "fi-gl-formplugin", new Object[0]));
            list.add(new QFilter("id", "in", new ArrayList()));
            orgEdit.setQFilters(list);
        } else {
            list.add(new QFilter("id", "in", orgList));
            orgEdit.setQFilters(list);
            // The default org is chosen by GlFormUtil from the allowed list, and its book is
            // loaded at once.
            Long org = GlFormUtil.getDefaultAcctOrg(orgList);
            getModel().setValue("org", org);
            initBookType(true);
        }
    }

    /**
     *功能描述: 初始化核算账簿
     *
     */
    protected void initBookType(boolean isDefaultBook) {
        // With isDefaultBook true, the book comes from the org's data permission and its book type
        // is written to the model. With false, the book type already in the model is used to look
        // up its book. Both paths end by setting period type and current period from that book,
        // and any missing org or book stops early with a tip.
        DynamicObject orgDyo = (DynamicObject)getModel().getValue("org");
        if (orgDyo == null) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择核算组织。", "CrossCheckVoucher_4", "fi-gl-formplugin", new Object[0]));
            return;
        }

        IDataModel model = getModel();
        long orgId = orgDyo.getLong("id");
        AccountBookInfo accountBook;
        if (isDefaultBook) {
            accountBook = AccSysUtil.getBookByDataPermission(orgId);
            if (accountBook == null) {
                getView().showTipNotification(ResManager.loadKDString("当前组织没有已启用的账簿，请前往基础资料设置。",
                    "CrossCheckVoucher_5", "fi-gl-formplugin", new Object[0]));
                return;
            }
            model.setValue("booktype", accountBook.getBookTypeId());
            Set<Long> bookTypeSet = AccSysUtil.getAllBookTypeFromAccSys(orgId);
            // The book type field is shown only when the org's accounting system has more than one
            // book type: a set of size 1 hides it, size 2 shows it.
            getView().setVisible(bookTypeSet != null && bookTypeSet.size() > 1, new String[] {KEY_BOOKTYPE});
        } else {
            DynamicObject bookTypeDyo = (DynamicObject)getModel().getValue("booktype");
            if (bookTypeDyo == null) {
                return;
            }
            accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeDyo.getLong("id"));
            if (accountBook == null) {
                getView().showTipNotification(ResManager.loadKDString("当前账簿未启用或不存在，请前往基础资料设置。",
                    "CrossCheckVoucher_6", "fi-gl-formplugin", new Object[0]));
                return;
            }
        }
        model.setValue("periodtype", accountBook.getPeriodTypeId());
        model.setValue(KEY_PERIOD, accountBook.getCurPeriodId());
    }

    /**
     * Checks the license, then refreshes only when org, book type and period are all set and
     * non-zero.
     */
    private void syncAnomaly() {
        if (!MulTenantUtil.hasLicense()) {
            getView().showErrorNotification(
                ResManager.loadKDString("没有许可，不允许使用该功能。", "CrossCheckVoucher_14", "fi-gl-formplugin", new Object[0]));
            return;
        }
        if(checkOrgAndBookTypeValue()){
            return;
        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        // Setting the page rows to the grid's own current page size is the step used here to
        // refresh the list.
        entryGrid.setPageRows(entryGrid.getPageRow());
    }

    protected void syncBillStatus() {
        // Uses selected rows only (unselected false); with no selection the map is empty and
        // syncDataCheck asks whether to use every row.
        Map<Long, Map<String, Object>> updateVoucherInfoMap = getUpdateVoucherInfo(KEY_SYNCBILLSTATUS, getSyncStatusField(),false);
        syncDataCheck(KEY_SYNCBILLSTATUS,updateVoucherInfoMap);
    }

    protected void syncBillNo() {
        Map<Long, Map<String, Object>> updateVoucherInfoMap = getUpdateVoucherInfo(KEY_SYNCBILLNO, getSyncBillnoField(),false);
        syncDataCheck(KEY_SYNCBILLNO,updateVoucherInfoMap);
    }

    /**
     * With no selection, a confirm box opens whose callback id is the operation key, and
     * confirmCallBack rebuilds the map from all rows. With a selection where every row already
     * matches, a tip is shown and no form opens. Otherwise the sync form opens with a close
     * callback carrying the operation key.
     */
    protected void syncDataCheck(String opKey, Map<Long, Map<String, Object>> updateVoucherInfo) {
        EntryGrid entryGrid = (EntryGrid)getControl(KEY_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showConfirm(
                ResManager.loadKDString("未勾选任何数据时，默认处理列表上的所有数据，是否继续？", "CrossCheckVoucher_0", "fi-gl-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opKey, this));
        } else {
            if (updateVoucherInfo.size() == 0 ) {
                if(KEY_SYNCBILLNO.equals(opKey)){
                    getView().showTipNotification(ResManager
                        .loadKDString("所选数据源租户与目标租户凭证号均一致，请重新选择。", "CrossCheckVoucher_8", "fi-gl-formplugin",
                            new Object[0]));
                    return;
                }else if(KEY_SYNCBILLSTATUS.equals(opKey)){
                    getView().showTipNotification(ResManager
                        .loadKDString("所选数据源租户与目标租户凭证状态均一致，请重新选择。", "CrossCheckVoucher_9", "fi-gl-formplugin",
                            new Object[0]));
                    return;
                }
            }
            showOpBatchForm(getView(),new CloseCallBack(this, opKey), updateVoucherInfo);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Acts only for the two sync keys and only when the confirm result's name is "Yes"; rows
        // are then gathered with unselected true, so every row in the entry entity counts.
        if ((KEY_SYNCBILLNO.equals(callBackId) || KEY_SYNCBILLSTATUS.equals(callBackId))
            && Objects.equals("Yes", e.getResult().name())) {
            List<String> updateFields = KEY_SYNCBILLNO.equals(callBackId) ? getSyncBillnoField() : getSyncStatusField();
            Map<Long, Map<String, Object>> updateVoucherInfo = getUpdateVoucherInfo(callBackId, updateFields, true);
            if(updateVoucherInfo.size() == 0){
                if(KEY_SYNCBILLNO.equals(callBackId)){
                    getView().showTipNotification(ResManager
                        .loadKDString("所选数据源租户与目标租户凭证号均一致，请重新选择。", "CrossCheckVoucher_8", "fi-gl-formplugin",
                            new Object[0]));
                    return;
                }else{
                    getView().showTipNotification(ResManager
                        .loadKDString("所选数据源租户与目标租户凭证状态均一致，请重新选择。", "CrossCheckVoucher_9", "fi-gl-formplugin",
                            new Object[0]));
                    return;
                }
            }
            showOpBatchForm(getView(),new CloseCallBack(this, callBackId), updateVoucherInfo);
        }
    }

    /**
     * Builds a map from target voucher id to the field values to send. Selected indexes point into
     * the model's entry entity rows, and a selection always takes precedence over the unselected
     * flag. Rows with nothing to sync are left out, and a later row with the same target id
     * replaces the earlier one.
     */
    protected Map<Long, Map<String, Object>> getUpdateVoucherInfo(String opKey,List<String> updateFields, boolean unselected){
        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRYENTITY);
        Map<Long, Map<String, Object>> tarId2Num = new HashMap();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject dynObj = (DynamicObject)entryEntity.get(selectRow);
                Map<String,  Object> fieldValue = buildUpdateFieldValue(opKey, updateFields, dynObj);
                if(fieldValue.size() > 0){
                    tarId2Num.put(dynObj.getLong("e_tarvoucherid"), fieldValue);
                }
            }
        } else if (unselected) {
            for (DynamicObject dynObj : entryEntity) {
                Map<String,  Object> fieldValue = buildUpdateFieldValue(opKey, updateFields, dynObj);
                if(fieldValue.size() > 0){
                    tarId2Num.put(dynObj.getLong("e_tarvoucherid"), buildUpdateFieldValue(opKey, updateFields, dynObj));
                }
            }
        }
        return tarId2Num;
    }

    /**
     * For a bill number sync, all listed fields are copied when the source and target numbers
     * differ: "0001" against "0002" gives four entries, "0001" against "0001" gives an empty map.
     * For a status sync they are copied when status or post flag differ, or when both sides are
     * status "C" with post flag "0". Source C/1 against target C/0 is copied, while A/0 against
     * A/0 is not.
     */
    private Map<String, Object> buildUpdateFieldValue(String opKey, List<String> updateFields, DynamicObject dynObj){
        Map<String,  Object> propMap = new HashMap<>();
        for (String updateField : updateFields) {
            if (KEY_SYNCBILLNO.equals(opKey)) {
                if(!Objects.equals(dynObj.getString("e_srcbillno"),dynObj.getString("e_tarbillno"))){
                    propMap.put(updateField, dynObj.getString(updateField));
                }
            }
            if (KEY_SYNCBILLSTATUS.equals(opKey)) {
                String srcBillStatus = dynObj.getString("e_srcbillstatus");
                String tarBillStatus = dynObj.getString("e_tarbillstatus");
                String srcIsPost = dynObj.getString("e_srcispost");
                String tarIsPost = dynObj.getString("e_tarispost");
                // 状态不一致，或源与目标均为已审核未过账时需要同步
                if(!(Objects.equals(srcBillStatus,tarBillStatus) && Objects.equals(srcIsPost,tarIsPost)) || (Objects.equals(srcBillStatus,"C") && Objects.equals(srcIsPost,"0") && Objects.equals(tarBillStatus,"C") && Objects.equals(tarIsPost,"0")) ) {
                    propMap.put(updateField, dynObj.getString(updateField));
                }
            }
        }
        return propMap;
    }

    /**
     * Drops entries whose target id is 0; if nothing remains it logs and opens no form. Otherwise
     * it opens gl_syncvoucher as a modal with the org id, action id and voucher map, and the
     * action id returns to closedCallBack. The current view's service app id is passed on unless
     * it is blank or "bos".
     */
    protected void showOpBatchForm(IFormView view,CloseCallBack closeCallBack,Map<Long, Map<String,  Object>> updateInfo){
        Map<Long, Map<String,  Object>> filteredUpdateInfo = updateInfo.entrySet()
            .stream()
            .filter(entry -> entry.getKey() != 0)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (filteredUpdateInfo.size() == 0) {
            log.info("filteredUpdateInfo is empty.");
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_syncvoucher");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("orgId", getModel().getValue("org_id"));
        showParameter.getCustomParams().put("actionId", closeCallBack.getActionId());
        if (Objects.nonNull(filteredUpdateInfo)) {
            showParameter.getCustomParams().put("voucherInfos", filteredUpdateInfo);
        }
        showParameter.setCloseCallBack(closeCallBack);
        String appId = view.getFormShowParameter().getServiceAppId();
        if (StringUtils.isNotBlank(appId) && !StringUtils.equalsIgnoreCase("bos", appId)) {
            showParameter.setAppId(appId);
        }

        view.showForm(showParameter);
    }

    private boolean checkOrgAndBookTypeValue(){
        // Returns true, meaning the caller must stop, when any of org, book type or period id is
        // null or 0.
        return (Objects.isNull(getModel().getValue("org_id")) || Objects.equals(getModel().getValue("org_id"),0L) ||
                Objects.isNull(getModel().getValue("booktype_id")) || Objects.equals(getModel().getValue("booktype_id"),0L) ||
                Objects.isNull(getModel().getValue("period_id")) || Objects.equals(getModel().getValue("period_id"),0L));
    }

    /**
     * Fields sent for a bill number sync: the voucher id and number on each side.
     */
    protected static List<String> getSyncBillnoField(){
        return Arrays.asList("e_srcvoucherid", "e_srcbillno",
            "e_tarvoucherid", "e_tarbillno");
    }

    /**
     * Fields sent for a status sync: org, voucher id, status and post flag on each side.
     */
    protected static List<String> getSyncStatusField(){
        return Arrays.asList("e_org_id", "e_srcvoucherid",
            "e_srcbillstatus", "e_srcispost",
            "e_tarorg_id", "e_tarvoucherid",
            "e_tarbillstatus", "e_tarispost");
    }
}
