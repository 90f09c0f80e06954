/*
 * Backs a picker that builds an account-plus-assistant-group expression for a formula and returns
 * it to the calling form. The user picks either a range of accounts of the same level or a list of
 * accounts. The assistant types shared by every chosen account are rebuilt into the entry grid,
 * where each row can filter by a member range, a member list or, in display-property mode, a
 * property of the type's value source. On confirm the choices are joined into one '|'-separated
 * string, and resetAccountAndAssgrp parses the same format back when the form opens with an
 * existing expression. Property metadata for the display-property combo travels between requests
 * as a serialized table in the page cache.
 */
package kd.fi.gl.formplugin.acctformula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.flex.FlexValueReader;
import kd.fi.gl.common.DynamicObjectCollectionUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the F7 listener for the account fields and as the row-click listener of the
 * assistant-group entry, so all pickers and the display-property combo are driven from this one
 * class.
 */
public class AccountAndAssgrpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    private static final String ACCOUNT = "account";
    private static final String ENDACCOUNT = "endaccount";
    private static final String ISMULTIACCOUNT = "ismultiaccount";
    private static final String ASSTMEMBER = "asstmember";
    private static final String SASSTMEMBER = "sasstmember";
    private static final String EASSTMEMBER = "easstmember";
    /**
     * Key of the entry grid that holds one row per assistant type shared by the selected accounts;
     * nearly every method below reads or rewrites it.
     */
    private static String ENTRY = "assgrpentity";
    private static String MULTIACCOUNT = "multiaccount";
    /**
     * Values of the per-row "type" field: "1" filters by a start/end member range
     * (sasstmember/easstmember), "2" by a comma-separated member list (asstmember).
     */
    private static final String TYPE_CONSIST = "1";
    private static final String TYPE_MULT = "2";
    private static final String DISPLAY_PROPERTY = "displayproperty";
    private static final String DIS_PROPERTY = "disproperty";
    private static final String PROPERTIES = "properties";
    private static final String IS_FILTER = "isfilter";
    private static final String ASSTACT_TYPE = "asstacttype";
    private static final String VALUE_TYPE = "valuetype";
    private static final String VALUE_SOURCE = "valuesource";
    private static final String NUMBER = "number";
    private static final String DIS_PROPERTY_NUMBER = "dispropertynumber";
    private static final String ASSIST_FIELD_DATA = "bos_assistantdata_detail";
    private static final String TYPE = "type";
    private static final String DOUCMENT_FIELD = "documentfield";
    private static final String FORMULA_TYPE = "formulatype";

    /**
     * Wires the toolbar and field item listeners, the cancel/confirm buttons and the F7 hooks of
     * all three account fields; each of them is later routed through beforeF7Select.
     */
    public void initialize() {
        super.initialize();
        addItemClickListeners(new String[] { "toolbarap", ACCOUNT, "org", "accounttable" });
        addClickListeners(new String[] { "cancel", "confirm" });
        BasedataEdit account = (BasedataEdit)getControl(ACCOUNT);
        BasedataEdit endaccount = (BasedataEdit)getControl(ENDACCOUNT);
        BasedataEdit multiaccountEdit = (BasedataEdit)getControl(MULTIACCOUNT);
        account.addBeforeF7SelectListener(this);
        endaccount.addBeforeF7SelectListener(this);
        multiaccountEdit.addBeforeF7SelectListener(this);
        // dispropertynumber holds the base-entity number taken from the disproperty combo value
        // and is only used internally, so the column stays hidden.
        getView().setVisible(false, new String[] { "dispropertynumber"});
    }

    /**
     * Replaces whatever filters the account list would show with org, account-table and end-date
     * conditions. The callers only invoke it when accounttable is set, since its id is read here
     * without a null check; org may be empty, in which case only the table and end-date filters
     * are added.
     */
    private void setAccountF7Filter(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        // Clearing first keeps filters from an earlier F7 on the same parameter from piling up.
        param.getListFilterParameter().getQFilters().clear();
        if (getModel().getValue("org") != null) {
            QFilter qc = AccountUtils.getAccountDataFilter(((DynamicObject)getModel().getValue("org")).getLong("id"), ((DynamicObject)getModel().getValue("accounttable")).getLong("id"));
            param.getListFilterParameter().getQFilters().add(qc);
        }
        param.getListFilterParameter().getQFilters().add(new QFilter("accounttable.id", "=", Long.valueOf(((DynamicObject)getModel().getValue("accounttable")).getLong("id"))));
        // Restricts the list to accounts whose end date equals GLUtil.getEndDate(); initAsstEntry
        // applies the same condition, so the accounts that can be picked and the ones loaded for
        // the grid come from the same set.
        param.getListFilterParameter().getQFilters().add(new QFilter("enddate", "=", GLUtil.getEndDate()));
    }

    /**
     * Picks the account-book entity name from the form-design table: "bd_accountbooks" when a form
     * with that number is registered, otherwise "gl_accountbook". modifyByOrgChange loads the
     * account table through whichever name is returned.
     */
    private String getAccountBookMetadataNumber()
    {
        String sql = "select fid from t_meta_formdesign where fnumber = ? ";
        try (DataSet result = DB.queryDataSet("IntergrationUtil", DBRoute.meta, sql, new Object[] { "bd_accountbooks" })) {
            if (result.hasNext()) {
                return "bd_accountbooks";
            }
        }
        return "gl_accountbook";
    }

    /**
     * Member and property fields are text edits, so their clicks arrive in click(), which opens
     * the matching list form; row clicks on the entry feed entryRowClick.
     */
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addClickListeners(new String[] { "asstmember", "sasstmember", "easstmember", "displayproperty", "disproperty", "properties", "isfilter", "displayproperty" });
        EntryGrid entryGrid = (EntryGrid)getControl(ENTRY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * Two paths. Text-edit clicks open a list picker for the first selected entry row, and the
     * picked numbers come back through closedCallBack under the same key. Any other control
     * reaches the else branch, where "cancel" closes the form and every other key runs the confirm
     * logic that builds the return string.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((kd.bos.form.control.Control)evt.getSource()).getKey();
        if ((evt.getSource() instanceof TextEdit)) {
            if (StringUtils.equalsIgnoreCase(key, "properties")) {
                dealAcctProperty(key);
            }
            else {
                EntryGrid entryGrid = (EntryGrid)getControl("assgrpentity");

                int[] selectRows = entryGrid.getSelectRows();
                // Nothing happens without a selected row or with an empty grid, because the picker
                // always targets selectRows[0].
                if (selectRows.length == 0) {
                    return;
                }
                if (getModel().getEntryEntity("assgrpentity").isEmpty())
                    return;
                DynamicObject asstacttype = ((DynamicObject)getModel().getEntryEntity("assgrpentity").get(selectRows[0])).getDynamicObject("asstacttype");
                if (asstacttype == null)
                    return;
                String valuetype = asstacttype.getString("valuetype");
                // Value type "3" opens no picker at all; those members are only typed in.
                if ("3".equals(valuetype))
                    return;
                // Value type "2" is assistant data: the list shows bos_assistantdata_detail rows
                // limited to the group of the type's assistant type, which is loaded fresh from
                // bd_asstacttype.
                if ("2".equals(valuetype)) {
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                    long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");

                    lsp.getListFilterParameter().setFilter(new QFilter("group", "=", Long.valueOf(groupId)));
                    // The action id is the clicked field key (asstmember, sasstmember or
                    // easstmember); closedCallBack relies on it ending with "asstmember" to write
                    // the picked numbers back into that field.
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    // Only the list field allows several members; start and end of a range take
                    // one member each.
                    if ("asstmember".equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    // A non-zero org id is put on this view's own show parameter and
                    // cacheFormShowParameter persists it; a missing or zero org removes any stale
                    // value left by an earlier click.
                    Object orgId = getModel().getValue("org_id");
                    if ((Objects.nonNull(orgId)) && (Long.parseLong(orgId.toString()) != 0L))
                        getView().getFormShowParameter().setCustomParam("orgId", orgId);
                    else {
                        getView().getFormShowParameter().getCustomParams().remove("orgId");
                    }
                    // Numbers already typed in the field are resolved to ids so the picker opens
                    // with them pre-selected.
                    List selectedIds = loadPrimaryKyesByGridNumbers(key);
                    if (!selectedIds.isEmpty()) {
                        lsp.setSelectedRows(selectedIds.toArray());
                    }
                    getView().cacheFormShowParameter();
                    getView().showForm(lsp);
                }
                else {
                    // Any other value type is a base-data entity named by the valuesource id. If
                    // that entity has a status property only status "C" rows are listed, and the
                    // org's base-data filter and use-org id limit the list to data visible to the
                    // form's org.
                    DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
                    String entityName = valuesource.getString("id");

                    ListShowParameter lsp = ShowFormHelper.createShowListForm(entityName, false);
                    ListFilterParameter filterParam = lsp.getListFilterParameter();
                    List qFilters = filterParam.getQFilters();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                    DynamicProperty statusProp = entityType.getProperty("status");
                    if (statusProp != null) {
                        qFilters.add(new QFilter("status", "=", "C"));
                    }
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(getModel().getValue("org_id"))));
                    if (orgFilter != null) {
                        qFilters.add(orgFilter);
                    }
                    lsp.setUseOrgId((Long)getModel().getValue("org_id"));
                    CloseCallBack closeCallBack = new CloseCallBack(this, key);
                    lsp.setCloseCallBack(closeCallBack);
                    if ("asstmember".equals(key)) {
                        lsp.setMultiSelect(true);
                    }
                    List selectedIds = loadPrimaryKyesByGridNumbers(key);
                    if (!selectedIds.isEmpty()) {
                        lsp.setSelectedRows(selectedIds.toArray());
                    }
                    getView().showForm(lsp);
                }
            }
        }
        else {
            Map<String,String> map = Maps.newHashMap();

            // Confirm builds the account part first. In multi mode it is the numbers joined by
            // commas, for example "1001,1002"; in range mode it is "[start,end]", or the single
            // number when both ends are equal.
            if ("cancel".equals(key)) {
                getView().close();
            }
            else {
                StringBuilder returnData = new StringBuilder();
                IDataModel model = getModel();
                String ismultiaccount = (String)model.getValue("ismultiaccount");
                if ("2".equals(ismultiaccount)) {
                    DynamicObjectCollection accts = (DynamicObjectCollection)model.getValue("multiaccount");
                    // An empty multi-account list stops the confirm with a tip instead of
                    // returning an expression that has no account.
                    if (accts.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("会计科目为空", "AccountAndAssgrpPlugin_0", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    for (DynamicObject acct : accts) {
                        if (returnData.length() != 0) {
                            returnData.append(',');
                        }
                        returnData.append(acct.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
                else {
                    DynamicObject account = (DynamicObject)model.getValue(ACCOUNT);
                    DynamicObject endaccount = (DynamicObject)model.getValue(ENDACCOUNT);
                    if ((account == null) || (endaccount == null)) {
                        getView().showTipNotification(ResManager.loadKDString("起始或结束科目为空。", "AccountAndAssgrpPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // Example: start 1001 and end 1001 give "1001"; start 1001 and end 1003 give
                    // "[1001,1003]". resetAccountAndAssgrp later tells the two modes apart only by
                    // whether the brackets are there.
                    if (account.getString("number").equals(endaccount.getString("number"))) {
                        returnData.append(account.getString("number"));
                    }
                    else {
                        returnData.append('[');
                        returnData.append(account.getString("number")).append(',');
                        returnData.append(endaccount.getString("number"));
                        returnData.append(']');
                    }
                    // Range mode requires both ends at the same level, the same rule
                    // beforeF7Select applies to the end-account list; the text already appended is
                    // discarded because the method returns.
                    if (account.getLong("level") != endaccount.getLong("level")) {
                        getView().showTipNotification(ResManager.loadKDString("连续科目取数时，起始和结束科目的级次应保持一致。", "AccountAndAssgrpPlugin_2", "fi-gl-formplugin", new Object[0]));

                        return;
                    }
                }
                DynamicObjectCollection assgrpentity = model.getEntryEntity(ENTRY);
                // appendAssgrps adds the assistant segments to returnData and returns any
                // validation text; a non-empty result shows that text and keeps the form open.
                String result = appendAssgrps(assgrpentity, returnData);
                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(result)) {
                    getView().showTipNotification(result);
                    return;
                }
                // Besides the expression the parent gets the end account number and level (empty
                // strings in multi mode, where endaccount is null) and the account table id, "0"
                // when none is set.
                map.put("returnData", returnData.toString());
                DynamicObject endaccount = (DynamicObject)getModel().getValue(ENDACCOUNT);
                map.put(ENDACCOUNT, endaccount == null ? "" : endaccount.getString("number"));
                map.put("level", endaccount == null ? "" : endaccount.getString("level"));
                DynamicObject table = (DynamicObject)getModel().getValue("accounttable");
                map.put("accounttable", table == null ? "0" : table.getString("id"));
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }

    /**
     * Turns the comma-separated member numbers stored in a field of the current entry row into
     * primary keys, using the flex field of that row's assistant type and matching by number. An
     * empty field yields an empty list, so the picker opens with nothing pre-selected.
     */
    protected List<Object> loadPrimaryKyesByGridNumbers(String gridKey)
    {
        String value = (String)getModel().getValue(gridKey);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(value)) {
            return new ArrayList(0);
        }
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
        String flexField = getModel().getEntryRowEntity(ENTRY, currentRowIndex).getString("asstacttype.flexfield");
        // Example: a field holding "A,B" is split into {"A","B"} and both are looked up under the
        // org from org_id.
        return new FlexValueReader((Long)getModel().getValue("org_id"), FlexValueReader.MatchMode.NUMBER, false, true).batchGetFlexValue(flexField, value.split(","));
    }

    /**
     * Opens the list for the properties field of the first selected row. Its entity is the one
     * chosen in disproperty, so a blank dispropertynumber stops with a message telling the user to
     * fill in disproperty first.
     */
    private void dealAcctProperty(String key)
    {
        EntryGrid entryGrid = (EntryGrid)getControl(ENTRY);

        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        DynamicObject disProperty =  (DynamicObject) getModel().getEntryEntity("assgrpentity").get(selectRows[0]);
        if (null == disProperty ){
            return;
        }
        DynamicObject asstacttype = disProperty.getDynamicObject("asstacttype");
        if (asstacttype == null)
            return;
        String disPropertyNumber = disProperty.getString("dispropertynumber");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(disPropertyNumber)){
            getView().showMessage(ResManager.loadKDString("显示属性不能为空。", "AccountAndAssgrpPlugin_7", "fi-gl-formplugin", new Object[0]));
            return ;
        }
        String valuetype = asstacttype.getString("valuetype");
        if ("2".equals(valuetype)) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
            // When the property points at assistant data, the list is narrowed to the group of the
            // row's assistant type, as click() does for members.
            if ("bos_assistantdata_detail".equalsIgnoreCase(disPropertyNumber)) {
                long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");

                lsp.getListFilterParameter().setFilter(new QFilter("group", "=", Long.valueOf(groupId)));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            if (PROPERTIES.equals(key)) {
                lsp.setMultiSelect(true);
            }
            Object orgId = getModel().getValue("org_id");
            if ((Objects.nonNull(orgId)) && (Long.parseLong(orgId.toString()) != 0L))
                getView().getFormShowParameter().setCustomParam("orgId", orgId);
            else {
                getView().getFormShowParameter().getCustomParams().remove("orgId");
            }
            getView().cacheFormShowParameter();
            getView().showForm(lsp);
        }
        else {
            // Other value types list the property's base entity with the same status "C" and org
            // base-data filters click() uses for members.
            ListShowParameter lsp = ShowFormHelper.createShowListForm(disPropertyNumber, false);
            ListFilterParameter filterParam = lsp.getListFilterParameter();
            List qFilters = filterParam.getQFilters();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(disPropertyNumber);
            DynamicProperty statusProp = entityType.getProperty("status");
            if (statusProp != null) {
                qFilters.add(new QFilter("status", "=", "C"));
            }
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(disPropertyNumber, Long.valueOf(String.valueOf(getModel().getValue("org_id"))));
            if (orgFilter != null) {
                qFilters.add(orgFilter);
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);

            if (PROPERTIES.equals(key)) {
                lsp.setMultiSelect(true);
            }
            getView().showForm(lsp);
        }
    }

    /**
     * Appends one segment per row whose isfilter is on and returns the accumulated validation
     * text, empty when every row is valid. Each segment is "|number|" followed by the members and
     * then "documentField:properties" when both are present. Example: a type "1" row with number
     * 001 and members A to B turns "[1001,1003]" into "[1001,1003]|001|[A,B]"; a filtered row with
     * no members gives "...|001|".
     */
    private String appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData)
    {
        StringBuilder result = new StringBuilder();
        for (DynamicObject row : assgrpentity) {
            boolean isfilter = row.getBoolean("isfilter");
            if (isfilter) {
                DynamicObject asstacttype = row.getDynamicObject("asstacttype");
                String type = row.getString("type");
                String sasstmember = row.getString("sasstmember");
                String easstmember = row.getString("easstmember");
                String asstmember = row.getString("asstmember");
                // The separator and the type number are always written for a filtered row, even
                // without members, so the parser still finds the row and ticks isfilter again on
                // reload.
                returnData.append('|');
                String asstacttypeNum = asstacttype.getString("number");
                returnData.append(asstacttypeNum).append('|');
                boolean isExistMember = (!StringUtils.isEmpty(sasstmember)) || (!StringUtils.isEmpty(easstmember)) || (!StringUtils.isEmpty(asstmember));
                if (isExistMember) {
                    // Range rows are written with brackets even when one end is empty, yielding
                    // for example "[A,]"; that case also adds the start/end-required text to the
                    // result, which blocks the confirm.
                    if ("1".equals(type)) {
                        returnData.append('[');
                        returnData.append(sasstmember).append(',');
                        returnData.append(easstmember);
                        returnData.append(']');

                        if ((kd.bos.dataentity.utils.StringUtils.isEmpty(sasstmember)) || (kd.bos.dataentity.utils.StringUtils.isEmpty(easstmember))) {
                            result.append(ResManager.loadKDString("开始或结束成员不能为空。", "AccountAndAssgrpPlugin_3", "fi-gl-formplugin", new Object[0]));
                        }

                    }
                    else
                    {
                        returnData.append(asstmember);
                    }
                }
                // The property part uses ':' so resetAccountAndAssgrp can recognise it; rows
                // missing either the document field or the chosen properties write no property
                // part.
                String documentField = row.getString(DOUCMENT_FIELD);
                String properties = row.getString(PROPERTIES);
                if ((StringUtils.isEmpty(documentField)) || (StringUtils.isEmpty(properties))) {
                    continue;
                }
                returnData.append(documentField).append(":").append(properties);
            }
        }
        return result.toString();
    }

    /**
     * Account and multi-account lists get the standard filter only when an account table is
     * chosen. The end account requires a start account first and is further limited to the start
     * account's level, so a range can never mix levels.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        e.getSource();
        if ((e.getSource() instanceof BasedataEdit)) {
            BasedataEdit t = (BasedataEdit)e.getSource();
            if ((ACCOUNT.equals(t.getKey())) || (MULTIACCOUNT.equals(t.getKey())))
            {
                if (getModel().getValue("accounttable") != null)
                    setAccountF7Filter(e);
            }
            else if ((!"accounttable".equals(t.getKey())) && ("endaccount".equals(t.getKey()))) {
                if (getModel().getValue(ACCOUNT) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择起始科目。", "AccountAndAssgrpPlugin_5", "fi-bcm-formplugin", new Object[0]));

                    e.setCancel(true);
                    return;
                }
                if (getModel().getValue("accounttable") != null) {
                    setAccountF7Filter(e);

                    // The level condition is added after setAccountF7Filter, because that method
                    // clears the filter list.
                    DynamicObject dy = (DynamicObject)getModel().getValue(ACCOUNT);
                    ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
                    param.getListFilterParameter().getQFilters().add(new QFilter("level", "=", Integer.valueOf(dy.getInt("level"))));
                }
            }
        }
    }

    /**
     * Sets up a new form from custom params: "org", "accountbookstype", "account" (an existing
     * expression) and "formulatype". The order matters: modifyByOrgChange must fill the account
     * table before resetAccountAndAssgrp can look up account numbers, and column visibility is
     * settled last.
     */
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        String accountBookType = (String)param.getCustomParam("accountbookstype");
        String orgid = (String)param.getCustomParam("org");
        Object isShow = getModel().getValue(DISPLAY_PROPERTY);
        boolean isDisplayProperty = (Objects.nonNull(isShow)) && (Boolean.parseBoolean(isShow.toString()));
        String accountParam = (String)param.getCustomParam("account");
        // An incoming expression containing ':' carries a property filter, so display-property
        // mode is switched on before parsing; otherwise the property columns stay hidden unless
        // the mode is already on.
        if ((kd.bos.dataentity.utils.StringUtils.isNotBlank(accountParam)) && (accountParam.contains(":"))) {
            getModel().setValue(DISPLAY_PROPERTY, Boolean.valueOf(true));

        }
        else if (!isDisplayProperty) {
            getView().setVisible(Boolean.valueOf(false), new String[] { DIS_PROPERTY });
            getView().setVisible(Boolean.valueOf(false), new String[] { PROPERTIES });
        }

        // The org comes from the "org" param when given; otherwise from an enclosing gl_autotrans
        // form, together with its book type, or failing that from the current request's org.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(orgid)) {
            long orgId = Long.parseLong(orgid);
            getModel().setValue("org", Long.valueOf(orgId));
            modifyByOrgChange(Long.valueOf(orgId), accountBookType);
        }
        else {
            long oid = 0L;
            IFormView view = getAutoTransParentView(getView());
            if (view != null) {
                oid = ((Long)view.getModel().getValue("org_id")).longValue();
                accountBookType = view.getModel().getValue("bookstype_id").toString();
            }
            else {
                oid = RequestContext.get().getOrgId();
            }
            getModel().setValue("org", Long.valueOf(oid));
            modifyByOrgChange(Long.valueOf(oid), accountBookType);
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject accounttableDyo = (DynamicObject)getModel().getValue("accounttable");
        // resetAccountAndAssgrp returns without doing anything when org or account table resolved
        // to 0 or when no expression was passed.
        resetAccountAndAssgrp(org == null ? 0L : org.getLong("id"), accounttableDyo == null ? 0L : accounttableDyo.getLong("id"), (String)param.getCustomParam("account"));

        visibleDisplayProperty(param);
    }

    /**
     * Outside the "acct" formula type (compared ignoring case) all three property columns are
     * hidden, whatever the display-property flag says.
     */
    private void visibleDisplayProperty(FormShowParameter param)  {
        if (!"acct".equalsIgnoreCase((String)param.getCustomParam(FORMULA_TYPE))) {
            getView().setVisible(Boolean.valueOf(false), new String[] { DISPLAY_PROPERTY });
            getView().setVisible(Boolean.valueOf(false), new String[] { DIS_PROPERTY });
            getView().setVisible(Boolean.valueOf(false), new String[] { PROPERTIES });
        }
    }

    /**
     * Walks up the chain of parent pages, starting with curView itself, and returns the first view
     * whose entity is gl_autotrans, or null when the chain runs out. Each parent is fetched
     * through the original view by page id, and the loop stops on an empty parent page id or when
     * no view is found.
     */
    private IFormView getAutoTransParentView(IFormView curView)
    {
        String curPageId = curView.getPageId();
        IFormView originalView = curView;
        while ((!kd.bos.dataentity.utils.StringUtils.isEmpty(curPageId)) && (!Objects.isNull(curView))) {
            String curViewEntityId = curView.getEntityId();
            if ("gl_autotrans".equals(curViewEntityId))
                return curView;
            curPageId = curView.getFormShowParameter().getParentPageId();
            curView = originalView.getViewNoPlugin(curPageId);
        }
        return null;
    }

    /**
     * Keeps the fields consistent with one another. Account changes rebuild the grid, the account
     * table clears the accounts, the org reloads the table, the mode switch clears the other
     * mode's fields, and the row-level fields keep members and property filters mutually exclusive
     * in display-property mode.
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        if ((ACCOUNT.equals(propName)) || ("org".equals(propName)) || ("accounttable".equals(propName)) || (ENDACCOUNT.equals(propName)))
        {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newOne = (DynamicObject)changeSet[0].getNewValue();
            DynamicObject oldOne = (DynamicObject)changeSet[0].getOldValue();
            switch (propName) {
                // A new start account is also copied into the end account, inside an init block,
                // so a single pick forms a one-account range; updateView is needed to show the
                // copied value.
                case ACCOUNT:
                    if (newOne == null) {
                        getModel().deleteEntryData(ENTRY);
                    }
                    else
                    {
                        getModel().beginInit();
                        getModel().setValue(ENDACCOUNT, newOne);
                        getModel().endInit();
                        getView().updateView(ENDACCOUNT);

                        // Picking the same account again leaves the grid as it is; only a
                        // different account rebuilds it with no preset filters.
                        if ((oldOne != null) && (newOne.getLong("id") == oldOne.getLong("id")))
                            break;
                        initAsstEntry(newOne, newOne, new ArrayList(5), new HashMap(5));
                    }
                    break;
                // A new end account rebuilds the grid for the range from the current start
                // account; without a start account nothing is rebuilt.
                case ENDACCOUNT:
                    if (newOne == null) {
                        getModel().deleteEntryData(ENTRY);
                    }
                    else
                    {
                        DynamicObject startaccount = (DynamicObject)getModel().getValue(ACCOUNT);
                        if (startaccount != null)
                            initAsstEntry(startaccount, newOne, new ArrayList(5), new HashMap(5));
                    }
                    break;
                case "org":
                    Long orgid = newOne == null ? null : Long.valueOf(newOne.getLong("id"));
                    modifyByOrgChange(orgid, null);
                    break;
                // Accounts from another table would not match, so all three account fields are
                // cleared; their own change events then clear or rebuild the grid.
                case "accounttable":
                    getModel().setValue(ENDACCOUNT, null);
                    getModel().setValue(MULTIACCOUNT, null);
                    getModel().setValue(ACCOUNT, null);
                    break;
            }
        }
        else if (MULTIACCOUNT.equals(propName)) {
            // An emptied multi-account list clears the grid; otherwise the grid is rebuilt from
            // the assistant types common to every listed account.
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObjectCollection newOne = (DynamicObjectCollection)changeSet[0].getNewValue();
            if ((newOne == null) || (newOne.isEmpty())) {
                getModel().deleteEntryData(ENTRY);
            }
            if ((newOne == null) || (newOne.isEmpty()))
                return;
            List acts = DynamicObjectCollectionUtil.getMultiDynamicObjects(newOne);

            initMultiAsstEntry(acts, new ArrayList(5), new HashMap(5));
        }
        else if (ISMULTIACCOUNT.equals(propName)) {
            // "2" is the multi-account mode; switching modes clears the fields of the other mode
            // so only one account selection survives.
            String ismultiaccount = (String)getModel().getValue(ISMULTIACCOUNT);
            if ("2".equals(ismultiaccount)) {
                getModel().setValue(ENDACCOUNT, null);
                getModel().setValue(ACCOUNT, null);
            }
            else {
                getModel().setValue(MULTIACCOUNT, null);
            }
        }
        else if (TYPE.equals(propName)) {
            // Changing a row's type clears the member fields of the other type and enables only
            // the fields that match: range fields for "1", the list field otherwise.
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);
            String type = (String)model.getValue(propName);
            boolean isConsist = TYPE_CONSIST.equals(type);
            if (isConsist) {
                model.setValue(ASSTMEMBER, null, index);
            }
            else {
                model.setValue(SASSTMEMBER, null, index);
                model.setValue(EASSTMEMBER, null, index);
            }
            getView().setEnable(Boolean.valueOf(!isConsist), index, new String[] { ASSTMEMBER });
            getView().setEnable(Boolean.valueOf(isConsist), index, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
        else if (propName.equalsIgnoreCase(DISPLAY_PROPERTY)) {
            // On an empty grid toggling display-property mode only shows or hides the property
            // columns. When it is turned on,
            // the property columns appear and the page-cache property table is filled for every
            // row's assistant type; the message warns that summing by property can make queries
            // slower.
            IDataModel model = getModel();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY);
            if ((null == entryEntity) || (entryEntity.isEmpty())) {
                getView().setVisible(Boolean.valueOf(isDisplayProperty()), new String[] { DIS_PROPERTY, PROPERTIES });
                return;
            }

            Object isDisPlay = getModel().getValue(propName);
            boolean isDisplayProperty = (Objects.nonNull(isDisPlay)) && (Boolean.parseBoolean(isDisPlay.toString()));
            if (isDisplayProperty) {
                getView().setVisible(Boolean.valueOf(true), new String[] { DIS_PROPERTY, PROPERTIES });
                entryEntity.forEach(row -> initAssgrpDocumentField(row.getDynamicObject("asstacttype")));
                getView().showMessage(ResManager.loadKDString("按照属性汇总取数，查询速度可能较慢。", "AccountAndAssgrpPlugin_6", "fi-gl-formplugin", new Object[0]));
            }
            else {
                getView().setVisible(Boolean.valueOf(false), new String[] { DIS_PROPERTY, PROPERTIES });
                entryEntity.forEach(row -> {
                    // The row index is taken from seq minus one, because seq is numbered from 1.
                    // Turning the mode off clears every property field of every row.
                    int index = row.getInt("seq") - 1;
                    model.setValue(DIS_PROPERTY, null, index);
                    model.setValue(PROPERTIES, null, index);
                    model.setValue(DIS_PROPERTY_NUMBER, null, index);
                    model.setValue("documentfield", null, index);
                });
            }
            setEntryEnable(entryEntity);
        }
        else if (propName.equalsIgnoreCase(IS_FILTER)) {
            // Ticking isfilter in display-property mode enables disproperty; properties is enabled
            // only when a property is already chosen and its entity number is known. Unticking
            // disables and clears both property fields, and setEntryEnable then resets the whole
            // grid.
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);
            Object isFilter = getModel().getValue(IS_FILTER);
            if ((null != isFilter) && (Boolean.parseBoolean(isFilter.toString()))) {
                if (isDisplayProperty()) {
                    DynamicObject row = (DynamicObject)model.getEntryRowEntity(ENTRY, index);
                    if (hasPropertyValue(row)) {
                        getView().setEnable(Boolean.valueOf(true), index, new String[] { DIS_PROPERTY });
                        getView().setEnable(Boolean.valueOf(!kd.bos.dataentity.utils.StringUtils.isBlank(row.getString(DIS_PROPERTY_NUMBER))), index, new String[] { PROPERTIES });
                    }
                    else {
                        getView().setEnable(Boolean.valueOf(true), index, new String[] { DIS_PROPERTY });
                        getView().setEnable(Boolean.valueOf(false), index, new String[] { PROPERTIES });
                    }
                }
            }
            else
            {
                getView().setEnable(Boolean.valueOf(false), index, new String[] { DIS_PROPERTY, PROPERTIES });
                getModel().setValue(DIS_PROPERTY, null, index);
                getModel().setValue(PROPERTIES, null, index);
            }
            setEntryEnable(model.getEntryEntity(ENTRY));
        }

        else if (propName.equalsIgnoreCase(DIS_PROPERTY))
        {
            // The combo value has the form "entity&displayName#propertyName", built in
            // entryRowClick. Example: "E&D#P" stores E in dispropertynumber and P in
            // documentfield, clears properties and enables it for a fresh pick.
            ChangeData[] changeSet = e.getChangeSet();
            IDataModel model = getModel();
            int index = model.getEntryCurrentRowIndex(ENTRY);

            if ((null != changeSet[0].getNewValue()) && (kd.bos.dataentity.utils.StringUtils.isNotBlank(changeSet[0].getNewValue()))) {
                String newValue = e.getChangeSet()[0].getNewValue().toString();
                String entiry = StringUtils.substringBefore(newValue, "&");
                String documentFiled = StringUtils.substringAfterLast(newValue, "#");
                getModel().setValue(DIS_PROPERTY_NUMBER, entiry);
                getModel().setValue(DOUCMENT_FIELD, documentFiled);
                getModel().setValue(PROPERTIES, null);
                getView().setEnable(Boolean.valueOf(true), index, new String[] { "properties" });

                if (isDisplayProperty()) {
                    // In display-property mode a row filters either by members or by a property,
                    // so choosing a property clears the member fields.
                    model.setValue(ASSTMEMBER, null, index);
                    model.setValue(SASSTMEMBER, null, index);
                    model.setValue(EASSTMEMBER, null, index);
                }
            }
            else {
                getModel().setValue(PROPERTIES, null);
                getModel().setValue(DIS_PROPERTY_NUMBER, null);
                getModel().setValue(DOUCMENT_FIELD, null);
                getView().setEnable(Boolean.valueOf(false), index, new String[] { "properties" });

                if (isDisplayProperty()) {
                    setEntryEnable(model.getEntryEntity(ENTRY));
                }
            }
        }
        else if (propName.equalsIgnoreCase("properties")) {
            ChangeData[] changeSet = e.getChangeSet();
            if (null != changeSet[0].getNewValue()) {
                String newValue = e.getChangeSet()[0].getNewValue().toString();
                getModel().setValue(PROPERTIES, newValue);
            }
        }
        else if ((("asstmember".equals(propName)) || (SASSTMEMBER.equals(propName)) || (EASSTMEMBER.equals(propName))) &&

                (isDisplayProperty())) {
            // The reverse of the disproperty rule: entering a non-blank member value in
            // display-property mode clears the row's property fields.
            ChangeData[] changeSet = e.getChangeSet();
            if ((changeSet.length > 0) && (changeSet[0].getNewValue() != null) && (kd.bos.dataentity.utils.StringUtils.isNotBlank(changeSet[0].getNewValue().toString()))) {
                IDataModel model = getModel();
                int index = model.getEntryCurrentRowIndex(ENTRY);
                model.setValue(DIS_PROPERTY, null, index);
                model.setValue(PROPERTIES, null, index);
                model.setValue(DIS_PROPERTY_NUMBER, null, index);
                model.setValue(DOUCMENT_FIELD, null, index);
            }
        }
    }

    /**
     * Parses an expression built by the confirm path back into the form. Segment 0 holds the
     * accounts; after that come pairs of assistant-type number and member value. Example:
     * "[1001,1003]|001|[A,B]" gives range mode from 1001 to 1003 and a type "1" row 001 with
     * members A to B. Nothing happens unless org, account table and expression are all present.
     */
    private void resetAccountAndAssgrp(long orgId, long accounttableId, String accountStr) {
        IDataModel model = getModel();
        if ((orgId == 0L) || (accounttableId == 0L) || (kd.bos.dataentity.utils.StringUtils.isEmpty(accountStr))) {
            return;
        }

        // String.split drops trailing empty strings, so "1001|001|" yields ["1001","001"]. The
        // type 001 is still added to asstNums and its row gets isfilter ticked, but it has no info
        // entry and no members.
        String[] memberStrs = accountStr.split("\\|");
        String accountAndAssStr = accountStr;

        accountStr = memberStrs[0];
        int oldLen = accountStr.length();
        // Brackets mark range mode; comparing the lengths before and after removing them records
        // whether any were there.
        accountStr = accountStr.replace("[", "").replace("]", "");
        int newLen = accountStr.length();
        String[] accts = accountStr.split(",");
        Map<String,Long> numIdsMap = new HashMap();

        List otherFilters = new ArrayList();
        otherFilters.add(new QFilter("number", "in", accts));
        DataSet dt = AccountUtils.queryAccountDataSet(orgId, accounttableId, "id,number", otherFilters);
        // Maps each account number found under the org and table to its id; numbers that are not
        // found are simply absent, and the dataset is closed on every path.
        Throwable localThrowable3 = null; try { while (dt.hasNext()) {
                Row row = dt.next();
                String number = row.getString("number");
                long id = row.getLong("id");
                numIdsMap.put(number, Long.valueOf(id));
            } } catch (Throwable localThrowable2) { localThrowable3 = localThrowable2;
            throw localThrowable2; }
        finally {
            if (dt != null) if (localThrowable3 != null) try { dt.close(); } catch (Throwable localThrowable4) { localThrowable3.addSuppressed(localThrowable4); }  else dt.close();
        }
        List<String> asstNums = new ArrayList(memberStrs.length - 1);
        Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap(memberStrs.length - 1);

        // Odd positions are type numbers and the following even position is that type's value, so
        // the loop steps by two.
        for (int i = 1; i < memberStrs.length; i += 2) {
            String member = memberStrs[i];
            asstNums.add(member);
            if (i + 1 < memberStrs.length) {
                AssgrpEntryRowInfo info = null;
                String assgrpValueStr = memberStrs[(i + 1)];
                // A ':' marks a property filter "documentField:properties". The part before the
                // first ':' serves both as disproperty and as documentField, because
                // setDisplayProperty looks it up as the property-name column of the page-cache
                // table.
                if (assgrpValueStr.contains(":")) {
                    getModel().setValue("displayproperty", Boolean.valueOf(true));
                    String disproperty = kd.bos.dataentity.utils.StringUtils.substringBefore(assgrpValueStr, ":");
                    String properties = kd.bos.dataentity.utils.StringUtils.substringAfterLast(assgrpValueStr, ":");
                    info = new AssgrpEntryRowInfo(null, null, null, null, disproperty, properties, disproperty);
                }
                else {
                    int oldAssgrpValueLen = assgrpValueStr.length();
                    assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
                    int newAssgrpValueLen = assgrpValueStr.length();
                    // Brackets make a type "1" range whose start is the first value and end the
                    // last; "[A,B]" gives A and B. Without brackets the whole string becomes a
                    // type "2" member list.
                    if (oldAssgrpValueLen != newAssgrpValueLen) {
                        String[] assgrpValues = assgrpValueStr.split(",");
                        if (assgrpValues.length > 0) {
                            info = new AssgrpEntryRowInfo("1", null, assgrpValues[0], assgrpValues[(assgrpValues.length - 1)], null, null, null);
                        }

                    }
                    else
                    {
                        info = new AssgrpEntryRowInfo("2", assgrpValueStr, null, null, null, null, null);
                    }
                }
                if (info != null) {
                    asstNumAndInfoMap.put(member, info);
                }
            }
        }
        // In range mode the start and end are the first and last account numbers; if either cannot
        // be resolved the fields are set but the grid is not rebuilt.
        if (oldLen != newLen) {
            model.setValue(ISMULTIACCOUNT, "1");
            model.setValue(ACCOUNT, numIdsMap.get(accts[0]));
            model.setValue(ENDACCOUNT, numIdsMap.get(accts[(accts.length - 1)]));
            if ((numIdsMap.get(accts[0]) == null) || (numIdsMap.get(accts[(accts.length - 1)]) == null)) return;
            initAsstEntry((DynamicObject)model.getValue(ACCOUNT), (DynamicObject)model.getValue(ENDACCOUNT), asstNums, asstNumAndInfoMap);
        }
        else {
            // Multi mode sets the multi-account field to every resolved id; when no number
            // resolved nothing more is done.
            model.setValue(ISMULTIACCOUNT, "2");
            Object[] ids = numIdsMap.values().toArray();
            if (numIdsMap.values().isEmpty()) return;
            model.setValue(MULTIACCOUNT, ids);
            List<DynamicObject> dys = DynamicObjectCollectionUtil.getMultiDynamicObjects((DynamicObjectCollection)model.getValue(MULTIACCOUNT));
            initMultiAsstEntry(dys, asstNums, asstNumAndInfoMap);
        }
    }

    /**
     * Clears the account table, all account fields and the grid inside an init block, then refills
     * the account table from the first account book of the org. A given book type id restricts the
     * books to that type; otherwise books whose type has accounttype "1" are used. A null or zero
     * org leaves everything cleared.
     */
    private void modifyByOrgChange(Long orgId, String booktypeId)
    {
        getModel().beginInit();
        getModel().setValue("accounttable", null);
        getModel().setValue(ENDACCOUNT, null);
        getModel().setValue(MULTIACCOUNT, null);
        getModel().setValue(ACCOUNT, null);
        getModel().deleteEntryData(ENTRY);
        getModel().endInit();
        if ((orgId == null) || (orgId.longValue() == 0.0D)) {
            return;
        }
         QFBuilder bookBuilder = new QFBuilder();
        bookBuilder.add("org.id", "=", orgId);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(booktypeId))
            bookBuilder.add("bookstype.id", "=", Long.valueOf(Long.parseLong(booktypeId)));
        else {
            bookBuilder.add("bookstype.accounttype", "=", "1");
        }
        // Only the first matching book supplies the account table; with no matching book the table
        // stays empty.
        DynamicObject[] dcs = BusinessDataServiceHelper.load(getAccountBookMetadataNumber(), "accounttable,accounttable.name,accounttable.number", bookBuilder.toArray());
        if ((dcs != null) && (dcs.length > 0)) {
            getModel().setValue("accounttable", dcs[0].getDynamicObject("accounttable"));
        }
        getView().updateView();
    }

    /**
     * Writes the numbers picked in a member or properties list back into the first selected entry
     * row. The action id is the field key given in click() or dealAcctProperty, so asstmember,
     * sasstmember, easstmember and properties all match the suffix test, and it is used directly
     * as the field name.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        if ((returnData != null) && (
                actionId.endsWith("asstmember") || actionId.endsWith("properties"))) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection)returnData;
            if (coll.size() > 0) {
                EntryGrid entryGrid = (EntryGrid)getControl("assgrpentity");

                int[] selectRows = entryGrid.getSelectRows();
                StringBuilder sb = new StringBuilder();
                // Rows without a number are skipped and the rest are joined by commas; picks with
                // numbers A, empty and B store "A,B".
                for (ListSelectedRow row : coll) {
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(row.getNumber())) {
                        continue;
                    }
                    if (sb.length() != 0) {
                        sb.append(',');
                    }
                    sb.append(row.getNumber());
                }
                getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }
    }

    /**
     * One parsed assistant segment of an incoming expression. type is "1" for a range
     * (sasstmember/easstmember), "2" for a list (asstmember) and null for a property filter
     * (disproperty, properties, documentField).
     */
    static class AssgrpEntryRowInfo
    {
        private String type;
        private String asstmember;
        private String sasstmember;
        private String easstmember;
        private String disproperty;
        private String properties;
        private String documentField;

        AssgrpEntryRowInfo(String type, String asstmember, String sasstmember, String easstmember, String disproperty, String properties, String documentField)
        {
            this.type = type;
            this.asstmember = asstmember;
            this.sasstmember = sasstmember;
            this.easstmember = easstmember;
            this.disproperty = disproperty;
            this.properties = properties;
            this.documentField = documentField;
        }
    }

    /**
     * Rebuilds the grid for all accounts whose number lies between the start and end numbers,
     * limited to the form's org and table and to the current end date. Only the assistant types
     * every such account carries become rows. Types listed in asstNums get isfilter ticked, and
     * their parsed info restores type, members and properties. Model writes happen in an init
     * block, and enable states are set after updateView.
     */
    private void initAsstEntry(DynamicObject startAcct, DynamicObject endAcct, List<String> asstNums, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap) {
        getModel().beginInit();
        // Builds the field list passed to the loader; the last element already contains two
        // comma-separated fields.
        String selector = genUniqueKey(new String[] { "id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number", "checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield", "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype" });

        DynamicObject org = (DynamicObject)getModel().getValue("org");
        List qfs = new ArrayList(3);
        if (org != null) {
            QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(org.getLong("id")));
            qfs.add(qids);
        }
        DynamicObject table = (DynamicObject)getModel().getValue("accounttable");
        if (table != null) {
            qfs.add(new QFilter("accounttable", "=", Long.valueOf(table.getLong("id"))));
        }

        // The range is compared on the number strings, so it follows string order of account
        // numbers.
        QFilter idFilter = new QFilter("number", ">=", startAcct.getString("number")).and(new QFilter("number", "<=", endAcct.getString("number")));
        qfs.add(idFilter);

        qfs.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, (QFilter[])qfs.toArray(new QFilter[0]));
        // getRetainCollection keeps only the check items present on every loaded account, so a
        // filter row is offered only if all accounts can be filtered by it.
        DynamicObjectCollection checkitemEntry = getRetainCollection(accounts);
        if (CollectionUtils.isNotEmpty(checkitemEntry)) {
            getModel().deleteEntryData(ENTRY);
            getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
            int i = 0;
            boolean isDisplayProperty = isDisplayProperty();
            for (DynamicObject checkitem : checkitemEntry) {
                DynamicObject asst = checkitem.getDynamicObject("asstactitem");
                if (asst == null)
                {
                    continue;
                }
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = (DynamicObject)getModel().getEntryRowEntity(ENTRY, i);
                // A type counts as preset only when the parsed expression named it; the other rows
                // keep isfilter off and are disabled by setEntryEnable.
                int index = asstNums.indexOf(asstNumber);
                if (index >= 0) {
                    rowObj.set("isfilter", Boolean.valueOf(true));
                    AssgrpEntryRowInfo info = (AssgrpEntryRowInfo)asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set(TYPE, info.type);
                        if ("1".equals(info.type)) {
                            rowObj.set(SASSTMEMBER, info.sasstmember);
                            rowObj.set(EASSTMEMBER, info.easstmember);
                        }
                        else {
                            rowObj.set(ASSTMEMBER, info.asstmember);
                        }
                    }
                }
                rowObj.set("asstacttype", asst);
                rowObj.set("asstnum", asstNumber);
                // In display-property mode this also refreshes the page-cache property table for
                // the row's type and restores a parsed property filter.
                setDisplayProperty(isDisplayProperty, asstNumAndInfoMap, asst, asstNumber, rowObj);
                i++;
            }
        } else {
            getModel().deleteEntryData(ENTRY);
        }

        getModel().endInit();
        getView().updateView();

        setEntryEnable(getModel().getEntryEntity(ENTRY));
    }

    /**
     * Only acts in display-property mode. It first records the type's value-source properties in
     * the page cache, then, for a parsed property filter, restores disproperty from the table cell
     * keyed by the type number and property name.
     */
    private void setDisplayProperty(boolean isDisplayProperty, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap, DynamicObject asst, String asstNumber, DynamicObject rowObj)
    {
        if (isDisplayProperty) {
            AssgrpEntryRowInfo info = (AssgrpEntryRowInfo)asstNumAndInfoMap.get(asstNumber);
            initAssgrpDocumentField(asst);
            if (info != null) {
                Table<String, String, Map<String, String>> assistValueSourceFieldTable = getAssistValueSourceFieldTable();
                // The cell maps base-entity id to display name; an empty or missing cell means the
                // property is not on the value source, and the row keeps no property filter.
                Map<String, String> dispropertyMap = (Map)assistValueSourceFieldTable.get(asstNumber, info.disproperty);
                if (MapUtils.isNotEmpty(dispropertyMap)) {
                    Map.Entry<String, String> firstEntry = dispropertyMap.entrySet().iterator().next();
                    rowObj.set("disproperty", firstEntry.getKey() + "&" + firstEntry.getValue() + "#" + info.disproperty);
                    rowObj.set("properties", info.properties);
                    Set<String> entitySet = dispropertyMap.keySet();
                    // dispropertynumber takes the first key of the cell, the base-entity id that
                    // dealAcctProperty later opens as a list.
                    rowObj.set("dispropertynumber", new ArrayList(entitySet).get(0));
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(info.documentField))
                        rowObj.set("documentfield", info.documentField);
                }
            }
        }
    }

    /**
     * Scans the metadata of the type's value-source entity and records every aliased base-data
     * property, both top level and inside entry collections, in the page-cache property table. A
     * type without a value source adds nothing.
     */
    private void initAssgrpDocumentField(DynamicObject asstacttype)
    {
        if (null != asstacttype) {
            DynamicObject valueSource = (DynamicObject)asstacttype.get("valuesource");
            if (valueSource == null) {
                return;
            }
            DynamicObjectType valueSourceMeta = null;

            valueSourceMeta = EntityMetadataCache.getDataEntityType(valueSource.getString("number"));
            for (IDataEntityProperty property : valueSourceMeta.getProperties()) {
                // Top-level properties are recorded only when aliased and base-data; inside
                // entries every aliased property is passed on, and getBaseDataProperty ignores
                // those that are not base-data.
                if ((kd.bos.dataentity.utils.StringUtils.isNotBlank(property.getAlias())) && ((property instanceof BasedataProp))) {
                    getBaseDataProperty(asstacttype, property);
                }
                if ((property instanceof EntryProp)) {
                    DynamicObjectType dynamicCollectionProperty = ((EntryProp)property)._collectionItemPropertyType;
                    DataEntityPropertyCollection properties = dynamicCollectionProperty.getProperties();
                    for (IDataEntityProperty iDataEntityProperty : properties)
                        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(iDataEntityProperty.getAlias()))
                            getBaseDataProperty(asstacttype, iDataEntityProperty);
                }
            }
        }
    }

    /**
     * Stores a cell keyed by type number and property name whose value maps the property's
     * base-entity id to its localized display name. The table is read from and written back to the
     * page cache on every call, so the entries survive between requests.
     */
    private void getBaseDataProperty(DynamicObject asstacttype, IDataEntityProperty property)
    {
        if ((property instanceof BasedataProp)) {
            Map<String, String> proNameToDisplayName = new HashMap(8);
            proNameToDisplayName.put(((BasedataProp)property).getBaseEntityId(), property.getDisplayName().getLocaleValue());

            Table<String, String, Map<String, String>> assistValueSourceFieldTable = getAssistValueSourceFieldTable();
            assistValueSourceFieldTable.put(asstacttype.getString("number"), property.getName(), proNameToDisplayName);
            getPageCache().put("assistValueSourceFieldTable", GLUtil.toSerializedString(assistValueSourceFieldTable));
        }
    }

    /**
     * Returns the property table from the page cache, or a new empty table when nothing has been
     * cached yet.
     */
    private Table<String, String, Map<String, String>> getAssistValueSourceFieldTable()
    {
        String json = (String)getPageCache().get("assistValueSourceFieldTable");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(json)) {
            return (Table)GLUtil.fromSerializedString(json);
        }
        return HashBasedTable.create();
    }


    /**
     * Same rebuild as initAsstEntry, except that the accounts are loaded by the listed ids instead
     * of by a number range, and no org, table or end-date filters are added.
     */
    private void initMultiAsstEntry(List<DynamicObject> newDys, List<String> asstNums, Map<String, AssgrpEntryRowInfo> asstNumAndInfoMap)
    {
        getModel().beginInit();
        String selector = genUniqueKey(new String[] { "id", "checkitementry", "checkitementry.asstactitem", "checkitementry.asstactitem.number", "checkitementry.asstactitem.name", "checkitementry.asstactitem.flexfield", "checkitementry.asstactitem.valuesource, checkitementry.asstactitem.valuetype" });

        List ids = new ArrayList(10);
        for (DynamicObject newDy : newDys) {
            ids.add(Long.valueOf(newDy.getLong("id")));
        }
        // With an empty account list the id filter is "in" an empty list.
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = { idFilter };
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview", selector, filters);
        DynamicObjectCollection checkitemEntry = getRetainCollection(accounts);
        if (CollectionUtils.isNotEmpty(checkitemEntry)) {
            getModel().deleteEntryData(ENTRY);
            getModel().batchCreateNewEntryRow(ENTRY, checkitemEntry.size());
            boolean isDisplayProperty = isDisplayProperty();
            int i = 0;
            for (DynamicObject checkitem : checkitemEntry) {
                DynamicObject asst = checkitem.getDynamicObject("asstactitem");
                if (asst == null) {
                    continue;
                }
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = (DynamicObject)getModel().getEntryRowEntity(ENTRY, i);
                int index = asstNums.indexOf(asstNumber);
                if (index >= 0) {
                    rowObj.set("isfilter", Boolean.valueOf(true));
                    AssgrpEntryRowInfo info = (AssgrpEntryRowInfo)asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set(TYPE, info.type);
                        if ("1".equals(info.type)) {
                            rowObj.set(SASSTMEMBER, info.sasstmember);
                            rowObj.set(EASSTMEMBER, info.easstmember);
                        }
                        else {
                            rowObj.set(ASSTMEMBER, info.asstmember);
                        }
                    }
                }
                rowObj.set("asstacttype", asst);
                rowObj.set("asstnum", asstNumber);
                setDisplayProperty(isDisplayProperty, asstNumAndInfoMap, asst, asstNumber, rowObj);
                i++;
            }
        } else {
            getModel().deleteEntryData(ENTRY);
        }

        getModel().endInit();
        getView().updateView();

        setEntryEnable(getModel().getEntryEntity(ENTRY));
    }

    /**
     * Sets per-row enable states from isfilter, type and display-property mode. It runs after each
     * grid rebuild and after changes to the mode and filter flags.
     */
    private void setEntryEnable(DynamicObjectCollection entry)
    {
        IFormView view = getView();
        boolean displayProperty = isDisplayProperty();
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject)entry.get(i);
            boolean isFilter = row.getBoolean(IS_FILTER);
            // Unfiltered rows lock their type and member fields, and in display-property mode
            // their property fields too.
            if (!isFilter) {
                view.setEnable(Boolean.valueOf(false), i, new String[] { TYPE, ASSTMEMBER, SASSTMEMBER, EASSTMEMBER });
                if (displayProperty) {
                    view.setEnable(Boolean.valueOf(false), i, new String[] { DIS_PROPERTY, PROPERTIES });
                }

            }
            else if (displayProperty) {
                resolveRowEnableWithDisplayProperty(view, row, i);
            }
            else {
                resolveRowEnableWithoutDisplayProperty(view, row, i);
            }
        }
    }

    /**
     * Filtered row in display-property mode: disproperty is open; properties is open only once
     * dispropertynumber is known. Members follow the type: "2" opens the list field, any other
     * value including empty opens the range fields.
     */
    private void resolveRowEnableWithDisplayProperty(IFormView view, DynamicObject row, int i)
    {
        view.setEnable(Boolean.valueOf(true), i, new String[] { DIS_PROPERTY });
        view.setEnable(Boolean.valueOf(!kd.bos.dataentity.utils.StringUtils.isBlank(row.getString(DIS_PROPERTY_NUMBER))), i, new String[] { PROPERTIES });

        view.setEnable(Boolean.valueOf(true), i, new String[] { TYPE });
        String typeVal = row.getString(TYPE);
        if ("2".equals(typeVal)) {
            view.setEnable(Boolean.valueOf(true), i, new String[] { ASSTMEMBER });
            view.setEnable(Boolean.valueOf(false), i, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
        else {
            view.setEnable(Boolean.valueOf(false), i, new String[] { ASSTMEMBER });
            view.setEnable(Boolean.valueOf(true), i, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
    }

    /**
     * Filtered row without display properties: the type field is open, and members follow the type
     * as in the display-property case.
     */
    private void resolveRowEnableWithoutDisplayProperty(IFormView view, DynamicObject row, int i)
    {
        String typeVal = row.getString(TYPE);
        view.setEnable(Boolean.valueOf(true), i, new String[] { TYPE });
        if ("2".equals(typeVal)) {
            view.setEnable(Boolean.valueOf(true), i, new String[] { ASSTMEMBER });
            view.setEnable(Boolean.valueOf(false), i, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
        else {
            view.setEnable(Boolean.valueOf(false), i, new String[] { ASSTMEMBER });
            view.setEnable(Boolean.valueOf(true), i, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
    }

    private void isEnable(IFormView view, int i) {
        if (Boolean.parseBoolean(getModel().getValue(IS_FILTER, i).toString())) {
            view.setEnable(Boolean.valueOf(true), i, new String[] { DIS_PROPERTY });
            view.setEnable(Boolean.valueOf(false), i, new String[] { SASSTMEMBER, EASSTMEMBER });
        }
        else {
            view.setEnable(Boolean.valueOf(false), i, new String[] { TYPE, ASSTMEMBER, EASSTMEMBER, SASSTMEMBER, DIS_PROPERTY, PROPERTIES });
        }
    }

    /**
     * True only when the flag's string form parses as "true" (ignoring case); null counts as off.
     */
    private boolean isDisplayProperty()
    {
        Object value = getModel().getValue(DISPLAY_PROPERTY);
        return (Objects.nonNull(value)) && (Boolean.parseBoolean(value.toString()));
    }

    /**
     * A row has a property filter when disproperty is not blank.
     */
    private boolean hasPropertyValue(DynamicObject row)
    {
        return kd.bos.dataentity.utils.StringUtils.isNotBlank(row.getString(DIS_PROPERTY));
    }

    private boolean hasMemberValue(DynamicObject row)
    {
        return (kd.bos.dataentity.utils.StringUtils.isNotBlank(row.getString(ASSTMEMBER))) || (kd.bos.dataentity.utils.StringUtils.isNotBlank(row.getString(SASSTMEMBER))) || (kd.bos.dataentity.utils.StringUtils.isNotBlank(row.getString(EASSTMEMBER)));
    }

    /**
     * Intersects the assistant-type ids of the accounts' check-item entries. Example: types
     * {1,2,3} and {2,3,4} give {2,3}. For an id that several accounts share, the entry row of the
     * last account carrying it is kept. Null or empty input gives an empty collection, and the
     * result order follows the hash set, not the account order.
     */
    private DynamicObjectCollection getRetainCollection(DynamicObject[] accounts)
    {
        Set<Long> idSets = Sets.newHashSet();
        Map<Long, DynamicObject> idMaps = Maps.newHashMap();
        if (accounts != null) {
            for (int i = 0; i < accounts.length; i++) {
                Set<Long> curSets = Sets.newHashSet();
                DynamicObject account = accounts[i];
                for (DynamicObject dynamicObject : account.getDynamicObjectCollection("checkitementry")) {
                    idMaps.put(dynamicObject.getLong("asstactitem_id"), dynamicObject);
                    curSets.add(dynamicObject.getLong("asstactitem_id"));
                }
                // The first account's set seeds the intersection; later accounts can only shrink
                // it.
                if (i == 0) {
                    idSets = curSets;
                }
                else {
                    idSets.retainAll(curSets);
                }
            }
        }
        DynamicObjectCollection checkitemEntry = new DynamicObjectCollection();
        for (Long id : idSets) {
            DynamicObject dyo = (DynamicObject)idMaps.get(id);
            if (dyo != null) {
                checkitemEntry.add(dyo);
            }
        }
        return checkitemEntry;
    }

    /**
     * Joins the strings with commas; at least one argument is required, since strings[0] is read
     * unconditionally.
     */
    public static String genUniqueKey(String... strings)
    {
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }

    /**
     * Fills the disproperty combo for the clicked row from the page-cache table row of its
     * assistant-type number. Each item shows the property's display name, and its value packs the
     * base-entity id, display name and property name as "E&D#P", which propertyChanged splits
     * apart again.
     */
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        kd.bos.form.control.Control source = (kd.bos.form.control.Control)evt.getSource();
        ((kd.bos.form.control.Control)evt.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase(ENTRY, source.getKey())) {
            DynamicObject entity = ((FormDataModel)model).getEntryEntity(ENTRY, evt.getRow());
            DynamicObject asstacttype = entity.getDynamicObject(ASSTACT_TYPE);
            List<ComboItem> comboItems = new ArrayList(8);
            ComboEdit editor = (ComboEdit)getControl(DIS_PROPERTY);
            if (null != asstacttype) {
                String valueSourceNumber = asstacttype.getString(NUMBER);
                Table<String, String, Map<String, String>> assistValueSourceFieldTable = getAssistValueSourceFieldTable();
                // A type never scanned by initAssgrpDocumentField has no table row, so the combo
                // is set to an empty item list.
                if (assistValueSourceFieldTable.containsRow(valueSourceNumber)) {
                    Map<String, Map<String, Map<String, String>>> assgrpEntityMap = assistValueSourceFieldTable.rowMap();
                    Map<String, Map<String, String>> documentFieldMap = (Map)assgrpEntityMap.get(valueSourceNumber);
                    for (Map.Entry<String, Map<String, String>> documentField : documentFieldMap.entrySet()) {
                        Map<String, String> nameToDisplayName = documentField.getValue();
                        for (Map.Entry<String, String> documentFiledName : nameToDisplayName.entrySet()) {
                            StringBuilder disproperty = new StringBuilder();
                            // Example: a cell with property name P mapping entity E to display
                            // name D gives the value "E&D#P" with caption D.
                            disproperty.append(documentFiledName.getKey()).append("&").append((String)documentFiledName.getValue()).append("#").append(documentField.getKey());
                            comboItems.add(new ComboItem(new LocaleString((String)documentFiledName.getValue()), disproperty.toString()));
                        }
                    }
                }
                editor.setComboItems(comboItems);
            }
        }
    }

}
