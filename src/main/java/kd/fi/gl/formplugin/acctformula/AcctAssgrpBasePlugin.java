/*
 * Edits an account's or cash flow item's assist-type filter rows and converts them to and from a
 * pipe-delimited string. resetEntityAndAssgrp parses that string and, through
 * resolveCashFlowItemId and initAsstEntry, rebuilds the entry with one row per assist type of the
 * chosen item. click opens a list picker for a member or group field, and closedCallBack writes
 * the picked numbers back into the selected row. appendAssgrps turns the rows flagged isfilter
 * back into the same string format. Static grpEntity decides which value-source entities get the
 * group standard and group columns.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.flex.FlexValueReader;

public class AcctAssgrpBasePlugin extends AbstractFormPlugin {
    /**
     * Entry key read by loadPrimaryKyesByGridNumbers, initAsstEntry and getEntityType; click and
     * closedCallBack use the literal "assgrpentity" instead, so both must keep naming the same
     * entry.
     */
    protected static String ENTRY = "assgrpentity";
    public static final String ACCOUNT = "account";
    public static final String CASHFLOWITEM = "cashflowitem";
    private static final String ASSTACT_TYPE = "asstacttype";
    private static final String ASSTMEMBER = "asstmember";
    private static final String SASSTMEMBER = "sasstmember";
    private static final String EASSTMEMBER = "easstmember";
    /**
     * "1" marks a range row written as [start,end] and "2" a plain member list; the code compares
     * against the literals, so these constants must keep the same values.
     */
    private static final String TYPE_CONSIST = "1";
    private static final String TYPE_MULT = "2";
    /**
     * Comma-joined field list that initAsstEntry passes to loadSingle so the item's assist entries
     * arrive with each type's number, name, flex field, value source and value type.
     */
    private static final String SELECTORS = genUniqueKey("id", "assistentry", "assistentry.asstypeid", "assistentry.asstypeid.number", "assistentry.asstypeid.name", "assistentry.asstypeid.flexfield", "assistentry.asstypeid.valuesource", "assistentry.asstypeid.valuetype");
    private static final String GROUP = "group";
    private static final String GROUPSTANDARD = "groupstandard";
    private static final String GROUPSTANDARD_NUMBER = "groupstandardnumber";
    /**
     * Value-source entities whose members are organised by group standard; filled once in the
     * static block below and checked in initAsstEntry and getEntityType.
     */
    private static final List<String> grpEntity = new ArrayList(3);

    @Override
    public void initialize() {
        super.initialize();
        // Routes toolbar clicks to itemClick, which only handles the cancel button.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The org arrives as a string custom parameter; empty or "0" means no org, and then
        // neither the page cache nor the org field is touched.
        String orgid = (String)this.getView().getFormShowParameter().getCustomParam("org");
        if (StringUtils.isNotEmpty(orgid) && !"0".equals(orgid)) {
            this.getPageCache().put("orgid", orgid);
            this.getModel().setValue("org", Long.valueOf(orgid));
        }

    }

    protected void resetEntityAndAssgrp(long orgId, long accountOrCFItemId, String acctAssistListStr, String entityKey) {
        IDataModel model = this.getModel();

        // Parsing runs only with a non-zero org and a non-empty string, and, for accounts, only
        // when an account id is given; cash flow items are resolved from the string itself.
        if (orgId != 0L && (accountOrCFItemId != 0L || !"bd_accountview".equals(entityKey)) && !StringUtils.isEmpty(acctAssistListStr)) {
            // layout: number|asstType|value|asstType|value...
            String[] arr = acctAssistListStr.split("\\|");
            // Odd indexes hold assist-type numbers and the following even index holds that type's
            // value, so "1001|A01|[C1,C9]|A02|M1,M2" yields asstNums [A01, A02].
            List<String> asstNums = new ArrayList(arr.length - 1);
            Map<String, AcctAssgrpBasePlugin.AssgrpEntryRowInfo> asstNumAndInfoMap = new HashMap(arr.length - 1);

            for(int i = 1; i < arr.length; i += 2) {
                String member = arr[i];
                asstNums.add(member);
                String type = null;
                String asstmember = null;
                String sasstmember = null;
                String easstmember = null;
                String groupStandard = null;
                String group = null;
                // A trailing type with no value still gets a row-info object whose fields are all
                // null, so initAsstEntry flags it but fills no members.
                if (i + 1 < arr.length) {
                    // A value such as "GS#G#" is a group pair: group standard GS and group G, the
                    // form appendAssgrps writes back.
                    boolean isNoCategory = isCollectionNumber(arr[i + 1]);
                    if (isNoCategory) {
                        String[] values = arr[i + 1].split("#");
                        groupStandard = values[0];
                        group = values[1];
                    } else {
                        String assgrpValueStr = arr[i + 1];
                        int oldAssgrpValueLen = assgrpValueStr.length();
                        assgrpValueStr = assgrpValueStr.replace("[", "").replace("]", "");
                        int newAssgrpValueLen = assgrpValueStr.length();
                        // Brackets are detected by the change in length after removing them;
                        // "[C1,C5,C9]" becomes a range from C1 to C9, and any middle values are
                        // dropped.
                        if (oldAssgrpValueLen != newAssgrpValueLen) {
                            String[] assgrpValues = assgrpValueStr.split(",");
                            if (assgrpValues.length > 0) {
                                type = "1";
                                sasstmember = assgrpValues[0];
                                easstmember = assgrpValues[assgrpValues.length - 1];
                            }
                        } else {
                            // Without brackets the whole value, for example "M1,M2", is kept as
                            // one comma-separated member list.
                            type = "2";
                            asstmember = assgrpValueStr;
                        }
                    }
                }

                AcctAssgrpBasePlugin.AssgrpEntryRowInfo info = new AcctAssgrpBasePlugin.AssgrpEntryRowInfo(type, asstmember, sasstmember, easstmember, groupStandard, group);
                // A repeated type number overwrites the earlier map entry, while asstNums keeps
                // both occurrences.
                asstNumAndInfoMap.put(member, info);
            }

            // For accounts the leading number is not used; the account already on the model is
            // taken. For other entities the leading number is looked up and set as the cash flow
            // item.
            if (arr.length > 0 && !"bd_accountview".equals(entityKey)) {
                Object cfItemId = this.resolveCashFlowItemId(entityKey, orgId, arr[0], asstNums);
                if (cfItemId != null) {
                    model.setValue("cashflowitem", cfItemId);
                }
            }

            // The item whose assist entries seed the rows is read back from the model, so it
            // reflects the value just set above.
            DynamicObject dyo = (DynamicObject)model.getValue("bd_accountview".equals(entityKey) ? "account" : "cashflowitem");
            if (dyo != null) {
                this.initAsstEntry(dyo.getLong("id"), entityKey, SELECTORS, "assistentry", "asstypeid", asstNums, asstNumAndInfoMap);
            }

        }
    }

    /**
     * Returns the first id, in query order, with the given number under the org's base-data filter
     * whose assist-type numbers include every number in asstNums, or null when none qualifies.
     * Example: candidates 5 {A01} and 7 {A01, A02} with asstNums [A01, A02] return 7.
     */
    protected Object resolveCashFlowItemId(String entityKey, long orgId, String itemNumber, List<String> asstNums) {
        QFilter qbase = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
        QFilter qnum = new QFilter("number", "=", itemNumber);
        // The query returns one row per assist entry, so an item with several types appears
        // several times with the same id.
        DynamicObjectCollection candidates = QueryServiceHelper.query(entityKey, "id,assistentry.asstypeid.number", new QFilter[]{qbase, qnum}, (String)null);
        // LinkedHashMap keeps the query order, so "first match" means first in the result set.
        Map<Object, Set<String>> idToAsstNumsMap = new LinkedHashMap();
        Iterator rowIterator = candidates.iterator();

        Object matchedId;
        while(rowIterator.hasNext()) {
            DynamicObject row = (DynamicObject)rowIterator.next();
            Object id = row.getLong("id");
            String asstNum = row.getString("assistentry.asstypeid.number");
            // The id is registered before the empty check, so an item without assist entries is
            // still a candidate, with an empty set.
            idToAsstNumsMap.computeIfAbsent(id, (k) -> {
                return new HashSet();
            });
            if (StringUtils.isNotEmpty(asstNum)) {
                ((Set)idToAsstNumsMap.get(id)).add(asstNum);
            }
        }

        Iterator entryIterator;
        // With no required types, any candidate will do; the primary-key query is only a fallback
        // for when the detail query produced nothing.
        if (asstNums.isEmpty()) {
            if (!idToAsstNumsMap.isEmpty()) {
                return idToAsstNumsMap.keySet().iterator().next();
            } else {
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityKey, new QFilter[]{qbase, qnum}, (String)null, -1);
                return ids.isEmpty() ? null : ids.get(0);
            }
        } else {
            entryIterator = idToAsstNumsMap.entrySet().iterator();

            Map.Entry entry;
            do {
                if (!entryIterator.hasNext()) {
                    // The fallback runs only when no candidate rows came back at all; if
                    // candidates exist but none covers asstNums, the result is null.
                    if (idToAsstNumsMap.isEmpty()) {
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityKey, new QFilter[]{qbase, qnum}, (String)null, -1);
                        if (!ids.isEmpty()) {
                            return ids.get(0);
                        }
                    }

                    return null;
                }

                entry = (Map.Entry)entryIterator.next();
            } while(!((Set)entry.getValue()).containsAll(asstNums));

            matchedId = entry.getKey();
        }

        return matchedId;
    }

    /**
     * True for "GS#G#" ("GS#G#".split("#") gives two parts because the trailing empty part is
     * dropped), false for "GS#" or for values without a trailing '#'.
     */
    public static boolean isCollectionNumber(String acctAssistListStr) {
        return !StringUtils.isBlank(acctAssistListStr) && acctAssistListStr.endsWith("#") && acctAssistListStr.split("#").length == 2;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Member fields open pickers through click rather than being typed in.
        this.addClickListeners("asstmember", "sasstmember", "easstmember");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only text-edit sources are handled, and the first selected entry row is the one being
        // edited, so at least one row must be selected.
        if (evt.getSource() instanceof TextEdit) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("assgrpentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject asstacttype = ((DynamicObject)this.getModel().getEntryEntity("assgrpentity").get(selectRows[0])).getDynamicObject("asstacttype");
            String valuetype = asstacttype.getString("valuetype");
            DynamicObject valuesource = asstacttype.getDynamicObject("valuesource");
            // Without a value source there is no entity to list, so nothing opens.
            if (Objects.isNull(valuesource)) {
                return;
            }

            String entityName = valuesource.getString("id");
            ListShowParameter lsp = null;

            CloseCallBack closeCallBack;
            switch(key) {
                case "sasstmember":
                case "easstmember":
                case "asstmember":
                    // Value type "3" opens no picker for the member field.
                    if ("3".equals(valuetype)) {
                        return;
                    }

                    // Value type "2" lists assistant-data details limited to the group that the
                    // assist type's assistanttype points to, and returns early with its own close
                    // callback.
                    if ("2".equals(valuetype)) {
                        lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                        long groupId = BusinessDataServiceHelper.loadSingle(asstacttype.get("id"), "bd_asstacttype").getDynamicObject("assistanttype").getLong("id");
                        lsp.getListFilterParameter().setFilter(new QFilter("group", "=", groupId));
                        closeCallBack = new CloseCallBack(this, key);
                        lsp.setCloseCallBack(closeCallBack);
                        if ("asstmember".equals(key)) {
                            lsp.setMultiSelect(true);
                        }

                        // The org is stored as a custom parameter on this form's show parameter,
                        // or removed when absent or zero; cacheFormShowParameter below saves the
                        // change before the list opens.
                        Object orgId = this.getModel().getValue("org_id");
                        if (Objects.nonNull(orgId) && Long.parseLong(orgId.toString()) != 0L) {
                            this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
                        } else {
                            this.getView().getFormShowParameter().getCustomParams().remove("orgId");
                        }

                        List<Object> selectedIds = this.loadPrimaryKyesByGridNumbers(key);
                        if (!selectedIds.isEmpty()) {
                            lsp.setSelectedRows(selectedIds.toArray());
                        }

                        this.getView().cacheFormShowParameter();
                        this.getView().showForm(lsp);
                        return;
                    } else {
                        // Other value types list the value-source entity itself, with current
                        // members preselected, limited to status "C" when the entity has a status
                        // field, and to the org's base data.
                        lsp = ShowFormHelper.createShowListForm(entityName, "asstmember".equals(key));
                        List<Object> selectedIds = this.loadPrimaryKyesByGridNumbers(key);
                        if (!selectedIds.isEmpty()) {
                            lsp.setSelectedRows(selectedIds.toArray());
                        }

                        ListFilterParameter filterParam = lsp.getListFilterParameter();
                        List<QFilter> qFilters = filterParam.getQFilters();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                        DynamicProperty statusProp = entityType.getProperty("status");
                        if (statusProp != null) {
                            qFilters.add(new QFilter("status", "=", "C"));
                        }

                        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(this.getModel().getValue("org_id"))));
                        if (orgFilter != null) {
                            qFilters.add(orgFilter);
                        }

                        lsp.setUseOrgId((Long)this.getModel().getValue("org_id"));
                        break;
                    }
                // Group picker lists the entity's "group" form, limited to the standard chosen in
                // the selected row when there is one.
                case "group":
                    entityName = entityName.concat("group");
                    lsp = ShowFormHelper.createShowListForm(entityName, true);
                    ListFilterParameter filterParam = lsp.getListFilterParameter();
                    List<QFilter> qFilters = filterParam.getQFilters();
                    DynamicObject groupStandard = ((DynamicObject)this.getModel().getEntryEntity("assgrpentity").get(selectRows[0])).getDynamicObject("groupstandard");
                    if (groupStandard != null) {
                        qFilters.add(new QFilter("standard", "=", groupStandard.get("id")));
                    }
            }

            // Keys with no case here leave lsp null and open nothing.
            if (lsp == null) {
                return;
            }

            closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * Turns the comma-separated numbers stored in a member field into primary keys for
     * preselecting the picker; an empty field gives an empty list, so nothing is preselected.
     */
    protected List<Object> loadPrimaryKyesByGridNumbers(String gridKey) {
        String value = (String)this.getModel().getValue(gridKey);
        if (StringUtils.isEmpty(value)) {
            return new ArrayList(0);
        } else {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
            String flexField = this.getModel().getEntryRowEntity(ENTRY, currentRowIndex).getString("asstacttype.flexfield");
            // Numbers are resolved by number match through the current row's assist-type flex
            // field, in the context of the model's org.
            return (new FlexValueReader((Long)this.getModel().getValue("org_id"), FlexValueReader.MatchMode.NUMBER, false, true)).batchGetFlexValue(flexField, value.split(","));
        }
    }

    /**
     * Appends "|typeNumber|value" for each row flagged isfilter; the caller supplies the leading
     * item number. A range row gives "|A01|[C1,C9]", a member row "|A02|M1,M2", and a group row
     * "|A03|GS#G#".
     */
    protected void appendAssgrps(DynamicObjectCollection assgrpentity, StringBuilder returnData) {
        Iterator rows = assgrpentity.iterator();

        while(true) {
            while(rows.hasNext()) {
                DynamicObject row = (DynamicObject)rows.next();
                boolean isfilter = row.getBoolean("isfilter");
                if (isfilter) {
                    DynamicObject asstacttype = row.getDynamicObject("asstacttype");
                    String type = row.getString("type");
                    String sasstmember = row.getString("sasstmember");
                    String easstmember = row.getString("easstmember");
                    String asstmember = row.getString("asstmember");
                    returnData.append('|');
                    String asstacttypeNum = asstacttype.getString("number");
                    returnData.append(asstacttypeNum).append('|');
                    // Member values take precedence; the group standard and group are written only
                    // when all three member fields are empty. A row with nothing set gives "|A04|"
                    // with an empty value.
                    if (!StringUtils.isEmpty(sasstmember) || !StringUtils.isEmpty(easstmember) || !StringUtils.isEmpty(asstmember)) {
                        if ("1".equals(type)) {
                            returnData.append('[');
                            returnData.append(sasstmember).append(',');
                            returnData.append(easstmember);
                            returnData.append(']');
                        } else {
                            returnData.append(asstmember);
                        }
                    } else {
                        String groupStandardNum = row.getString("groupstandardnumber");
                        String groupNum = row.getString("group");
                        if (StringUtils.isNotEmpty(groupStandardNum)) {
                            returnData.append(groupStandardNum);
                        }

                        if (StringUtils.isNotEmpty(groupNum)) {
                            returnData.append("#").append(groupNum).append("#");
                        }
                    }
                }
            }

            // The inner loop consumes every row, so the outer loop always ends after one pass.
            return;
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();

        // The action id is the field key given to CloseCallBack, so it is also the field written
        // below; sasstmember and easstmember pass this check too, because they end with
        // "asstmember".
        if (returnData != null && (actionId.endsWith("asstmember") || actionId.endsWith("group"))) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection)returnData;
            // An empty selection leaves the field unchanged.
            if (coll.size() > 0) {
                EntryGrid entryGrid = (EntryGrid)this.getControl("assgrpentity");
                int[] selectRows = entryGrid.getSelectRows();

                StringBuilder sb = new StringBuilder();
                // Picked rows become a comma-separated number list, for example M1 and M2 give
                // "M1,M2", the format loadPrimaryKyesByGridNumbers splits again.
                for (ListSelectedRow row : coll) {
                    if (sb.length() != 0) {
                        sb.append(',');
                    }

                    sb.append(row.getNumber());
                }

                this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }

        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("cancel".equals(key)) {
            this.getView().close();
        }

    }

    /**
     * Joins its arguments with commas, for example ("id", "number") gives "id,number"; at least
     * one argument is required because strings[0] is read unconditionally.
     */
    public static String genUniqueKey(String... strings) {
        StringBuilder key = new StringBuilder();
        key.append(strings[0]);

        for(int i = 1; i < strings.length; ++i) {
            key.append(',');
            key.append(strings[i]);
        }

        return key.toString();
    }

    /**
     * Rebuilds the entry from scratch: old rows are deleted, then one row is created per assist
     * entry of the loaded item, in the same order, so row i always matches entry item i.
     */
    public void initAsstEntry(Long newOneId, String entity, String selector, String entryid, String asstacttype, List<String> asstNums, Map<String, AcctAssgrpBasePlugin.AssgrpEntryRowInfo> asstNumAndInfoMap) {
        this.getModel().deleteEntryData(ENTRY);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(newOneId, entity, selector);
        DynamicObjectCollection entry = dy.getDynamicObjectCollection(entryid);
        if (entry != null && entry.size() > 0) {
            this.getModel().batchCreateNewEntryRow(ENTRY, entry.size());
            int i = 0;

            for(Iterator itemIterator = entry.iterator(); itemIterator.hasNext(); ++i) {
                DynamicObject item = (DynamicObject)itemIterator.next();
                DynamicObject asst = item.getDynamicObject(asstacttype);
                DynamicObject valueSource = asst.getDynamicObject("valuesource");
                // An assist type without a value source gets an empty entity name, so it never
                // counts as a grouping entity.
                String entityName = Objects.nonNull(valueSource) ? valueSource.getString("id") : "";
                String asstNumber = asst.getString("number");
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY, i);
                int index = asstNums.indexOf(asstNumber);
                // Only types named in the parsed string are flagged isfilter and filled in; other
                // rows stay present but unflagged, so appendAssgrps skips them.
                if (index >= 0) {
                    rowObj.set("isfilter", Boolean.TRUE);
                    AcctAssgrpBasePlugin.AssgrpEntryRowInfo info = (AcctAssgrpBasePlugin.AssgrpEntryRowInfo)asstNumAndInfoMap.get(asstNumber);
                    if (info != null) {
                        rowObj.set("type", info.type);
                        if ("1".equals(info.type)) {
                            rowObj.set("sasstmember", info.sasstmember);
                            rowObj.set("easstmember", info.easstmember);
                        } else {
                            rowObj.set("asstmember", info.asstmember);
                        }

                        // For grouping entities the group standard is loaded from the cache by
                        // number from the entity's "groupstandard" form, and its number and the
                        // group are kept as plain text as well.
                        if (grpEntity.contains(entityName)) {
                            DynamicObject groupStandard = BusinessDataServiceHelper.loadSingleFromCache(entityName + "groupstandard", new QFilter[]{new QFilter("number", "=", info.groupStandard)});
                            rowObj.set("groupstandard", groupStandard);
                            rowObj.set("groupstandardnumber", info.groupStandard);
                            rowObj.set("group", info.group);
                        }
                    }
                }

                // The assist type is set on every row, flagged or not.
                rowObj.set("asstacttype", asst);
                // A row with a group standard cannot also take members, so the member field is
                // locked for that row.
                if (StringUtils.isNotEmpty(rowObj.getString("groupstandard"))) {
                    this.getView().setEnable(false, i, new String[]{"asstmember"});
                }

                // The group standard can only be chosen for grouping entities and only while no
                // member list is set.
                if (!grpEntity.contains(entityName) || StringUtils.isNotEmpty(rowObj.getString("asstmember"))) {
                    this.getView().setEnable(false, i, new String[]{"groupstandard"});
                }

                // The group stays locked until a group standard is chosen.
                if (StringUtils.isEmpty(rowObj.getString("groupstandard"))) {
                    this.getView().setEnable(false, i, new String[]{"group"});
                }
            }
        }

        this.getView().updateView();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(ENTRY);
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY);
        DynamicObject fieldNameDyn = (DynamicObject)model.getValue("asstacttype", rowIndex);
        // Without a current assist type there is nothing to retarget.
        if (fieldNameDyn == null) {
            return;
        }

        String valuetype = fieldNameDyn.getString("valuetype");
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            String entityNumber = valuesource.getString("id");
            if (grpEntity.contains(entityNumber)) {
                String formId = entityNumber + "groupstandard";
                BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
            }
        }

    }

    static {
        grpEntity.add("bd_customer");
        grpEntity.add("bd_supplier");
        grpEntity.add("bd_material");
    }

    /**
     * Holds the parsed value of one assist type from the pipe string: either a range (start and
     * end), a member list, or a group standard with group. initAsstEntry reads its fields
     * directly.
     */
    static class AssgrpEntryRowInfo {
        private String type;
        private String asstmember;
        private String sasstmember;
        private String easstmember;
        private String groupStandard;
        private String group;

        AssgrpEntryRowInfo(String type, String asstmember, String sasstmember, String easstmember, String groupStandard, String group) {
            this.type = type;
            this.asstmember = asstmember;
            this.sasstmember = sasstmember;
            this.easstmember = easstmember;
            this.groupStandard = groupStandard;
            this.group = group;
        }
    }
}
