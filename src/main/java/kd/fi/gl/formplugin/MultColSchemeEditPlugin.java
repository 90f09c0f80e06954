/*
 * Backs the editor for a multi-column report scheme. The user picks an org, a book type, an
 * account and a column mode, and the rows of "entryentity" become the report columns: descendant
 * accounts in mode "0", or assist-dimension values in mode "1", each with a debit/credit
 * direction. The form's entity type is rebuilt so that the "value" base-data field points at
 * whatever entity the chosen assist type draws from; the chosen type id is shared through the page
 * cache. Before-F7 listeners narrow every picker using the current model state. propertyChanged
 * cascades org → book type → currency → account → level/type/assist type, and each step clears or
 * rebuilds the entries. Auto-arrange fills the entries in bulk, and save validates the row count
 * and that every row is filled.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 多栏关联的明细插件
 */
public class MultColSchemeEditPlugin extends AbstractFormPlugin {
    /**
     * Used only by getAllLeafAccount, when the two account query paths return different id sets.
     */
    private static final Log LOG = LogFactory.getLog(MultColSchemeEditPlugin.class);

    /**
     * Field keys of the form model. The "type" field holds "0" for account columns and "1" for
     * assist-dimension columns, as the branches in autoArrange, bindAccountInfo and
     * beforeDoOperation read it.
     */
    private static final String MultCol_Type = "type";
    private static final String MultCol_AssgrpType = "fieldname";
    /**
     * Holds the selected assist type id as text. propertyAssgrpTypeChange writes it, and
     * modifyAssistProp reads it in preference to the "assgrptypeid" custom parameter.
     */
    private static final String ASSGRPTYPE_CACHE_KEY = "cache_assgrptype";
    private static final String MultCol_ActLevelType = "leveltype";
    private static final String MultCol_Entity = "entryentity";
    private static final String MultCol_Entity_Act = "accountnum";
    private static final String MultCol_Entity_DC = "dc";
    private static final String MultCol_Entity_Value = "value";
    /**
     * Save rejects more entry rows than this, and auto-arrange stops filling once it reaches this
     * count.
     */
    private static final int MaxColumnSize = 240;
    /**
     * While true, a change of leveltype or accountlevel wipes the entries. Save clears it around
     * its own default write of "0" so that write keeps the rows.
     */
    private boolean bIsDataChanged = true;

    /**
     * Hands the platform a clone of the entity type with "value" retargeted. updateCache then
     * stores the changed type so the model keeps working against it.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        e.setNewEntityType((MainEntityType) modifyEntityType(e.getOriginalEntityType()));
        // 修改后的实体类型需更新到缓存
        getModel().updateCache();
    }

    /**
     * Works on a clone, so the shared cached type is never altered; the clone's reference-version
     * and sub-type caches are cleared. The field stream only matches the key "value", so at most
     * that one property reaches modifyAssistProp.
     */
    private EntityType modifyEntityType(EntityType oldType) {
        EntityType newType;
        try {
            newType = (EntityType) oldType.clone();
            ((MainEntityType) newType).clearRefEntityTypeVer();
            ((MainEntityType) newType).clearSubEntityTypecache();
        } catch (CloneNotSupportedException ex) {
            // Cloning failure surfaces as a system-error KDException and the form cannot load.
            throw new KDException(ex, BosErrorCode.systemError);
        }

        ((MainEntityType) newType).getAllFields().keySet()
                .stream()
                .filter(k -> k.equals(MultCol_Entity_Value))
                .forEach(assistKey -> Optional
                        .ofNullable(newType.findProperty(assistKey))
                        .ifPresent(prop -> {
                            modifyAssistProp(prop);
                        }));
        return newType;
    }

    /**
     * Works out the assist type id: page cache first, then the "assgrptypeid" custom parameter,
     * else an empty string. A blank id leaves the property as declared.
     */
    private void modifyAssistProp(IDataEntityProperty property) {
        // Example: the cache holds "123" while the custom parameter holds another id → "123" wins,
        // so a type picked on the page survives an entity type rebuild.
        String assgrpTypeId = getPageCache().get(ASSGRPTYPE_CACHE_KEY) == null ? getView().getFormShowParameter().getCustomParam("assgrptypeid") == null ? "" : (String) getView().getFormShowParameter().getCustomParam("assgrptypeid") : getPageCache().get(ASSGRPTYPE_CACHE_KEY);
        if (StringUtils.isBlank(assgrpTypeId)) {
            return;
        }
        // The id must be numeric text because it goes through Long.parseLong. A missing
        // bd_asstacttype row leaves the property untouched.
        DynamicObject assisType = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,valuesource", new QFilter("id", "=", Long.parseLong(assgrpTypeId)).toArray());
        if (assisType == null) {
            return;
        }
        String entityId = null;
        // valuetype "1" takes the entity id from valuesource, and "2" uses the assistant-data
        // detail entity. Any other value leaves entityId null.
        String valuetype = assisType.getString("valuetype");//核算类型1，基础资料 2，辅助资料
        if ("1".equals(valuetype)) {
            entityId = assisType.getString("valuesource");
        } else if ("2".equals(valuetype)) {
            entityId = "bos_assistantdata_detail";
        }
        // Only a base-data property is retargeted. Its complex type and its base entity id are
        // both switched to the same entity so they stay consistent.
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
            basedataProp.setBaseEntityId(entityId);
        }
    }

    /**
     * Runs for a new record only. The account table parameter is read only when an org parameter
     * was passed. setEntityBookType is called with isInitial true, so it also writes booktype and
     * currency.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object sOrgId = getView().getFormShowParameter().getCustomParam("org");
        if (sOrgId != null) {
            // Custom parameters go through toString before Long.valueOf, so numeric and text
            // values are both accepted.
            Long orgId = Long.valueOf(sOrgId.toString());
            getModel().setValue("org", orgId);

            Object sAcctTblId = getView().getFormShowParameter().getCustomParam("accounttable");
            if (sAcctTblId != null) {
                Long acctTblId = Long.valueOf(sAcctTblId.toString());
                BasedataEdit accountTableEdit = (BasedataEdit) this.getControl("accounttable");
                // Limits the account table picker to exactly the passed id before writing it, so
                // the user cannot switch tables.
                GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "=", acctTblId));
                getModel().setValue("accounttable", acctTblId);
            }

            setEntityBookType(orgId, true);
        }
    }

    /**
     * Keeps the page cache in step with the fieldname field. A null value clears the entry, so the
     * next entity type build falls back to the custom parameter.
     */
    private void propertyAssgrpTypeChange(Object newValue) {
        if (newValue == null) {
            getView().getPageCache().put(ASSGRPTYPE_CACHE_KEY, null);
        } else {
            getView().getPageCache().put(ASSGRPTYPE_CACHE_KEY, ((DynamicObject) newValue).getPkValue().toString());
        }
    }

    /**
     * Runs for new and loaded records alike. Every helper gets isInitial false, so stored
     * booktype, level, type and entries are kept and only the combo items and enable states are
     * rebuilt.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject oOrg = (DynamicObject) getModel().getValue("org");
        if (oOrg != null) {
            setEntityBookType(oOrg.getLong("id"), false);
        }
        // The currency combo items are built here on every bind. setBook's fallback value "0"
        // relies on the last item getCurrencyItems adds.
        initCurrency();

        Object oAssgrpType = getModel().getValue(MultCol_AssgrpType);
        if (oAssgrpType != null) {
            bindAssgrpProp((DynamicObject) oAssgrpType, false);
        }

        Object oAccount = getModel().getValue("account");
        if (oAccount != null) {
            bindAccountInfo((DynamicObject) oAccount, false);
        }
    }

    /**
     * Each listener adds QFilters to the list parameter at the moment its picker opens, so it
     * always reads the current model values rather than values captured at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //组织的F7弹出前事件
        BasedataEdit orgEdit = (BasedataEdit) getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The org list is narrowed to accounting orgs the user may view for vouchers.
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            filters.add(new QFilter("id", "in", pkSet));
        });

        BasedataEdit accountEdit = (BasedataEdit) getView().getControl("account");
        accountEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Mode "1" also requires the account to appear in queryFlexAccount's set of all
            // accounts flagged isassist.
            String multColType = getMultColType();

            // 科目为核算类型时, 只加载有核算明细录入的科目
            if ("1".equals(multColType)) {
                filters.add(new QFilter("id", "in", queryFlexAccount())); //科目必须有辅助核算项
            }

            // 加载所有非末级科目，以及有辅助核算的末级科目
            QFilter actfilter = new QFilter("isleaf", "=", "1").and(new QFilter("isassist", "=", "1"));
            // Resulting rule: (isleaf = 1 AND isassist = 1) OR isleaf = 0, so leaf accounts
            // without assist items can never be picked.
            actfilter = actfilter.or(new QFilter("isleaf", "=", "0"));
            filters.add(actfilter);

            // 添加科目表过滤条件
            DynamicObject oAcctTable = (DynamicObject) getModel().getValue("accounttable");
            if (oAcctTable != null) {
                filters.add(new QFilter("accounttable", "=", oAcctTable.getLong("id")));
            }

            //加上时间过滤
            filters.add(new QFilter("enddate", ">=", GLUtil.getEndDate()));
        });

        //分录的科目
        BasedataEdit entryAccountEdit = (BasedataEdit) getView().getControl(MultCol_Entity_Act);
        // Row account picker: ids already used in other rows are gathered so each account appears
        // in at most one column. The header account is required, and the candidates are limited to
        // its descendants.
        entryAccountEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            List<Long> ffList = new ArrayList<>();
            DynamicObjectCollection dync = (DynamicObjectCollection) getModel().getEntryEntity(MultCol_Entity);
            for (DynamicObject dyn : dync) {
                DynamicObject fieldname = dyn.getDynamicObject(MultCol_Entity_Act);
                if (fieldname != null) {
                    Long id = fieldname.getLong("id");
                    ffList.add(id);
                }
            }
            //不能筛选出已选中的科目
            String actLevelType = (String) getModel().getValue(MultCol_ActLevelType);
            Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
            DynamicObject account = (DynamicObject) getModel().getValue("account");
            if (account == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择上级科目。", "MultColSchemeEditPlugin_0", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long orgId = (Long) getModel().getValue("org_id");
            // The longnumber prefix match also returns the header account itself, so it is a
            // candidate too. Only the union over all levels is used here.
            getAllChildAccount(account.getString("longnumber"), levelAndIdMap, orgId);
            Set<Long> ids = new HashSet<>();
            for (Set<Long> tmpIds : levelAndIdMap.values()) {
                ids.addAll(tmpIds);
            }
            filters.add(new QFilter("id", "in", ids));

            // leveltype "0" offers leaf descendants only. Otherwise, with accountlevel "3", any
            // descendant at level 1 to 3 qualifies; accountlevel must then hold numeric text.
            if ("0".equals(actLevelType)) {
                //选择底级次
                filters.add(new QFilter("isleaf", "=", "1"));
            } else {
                //选择栏目级次
                String level = (String) getModel().getValue("accountlevel");
                filters.add(new QFilter("level", "<=", Long.parseLong(level)));
            }

            // 添加科目表过滤条件
            DynamicObject oAcctTable = (DynamicObject) getModel().getValue("accounttable");
            if (oAcctTable != null) {
                filters.add(new QFilter("accounttable", "=", oAcctTable.getLong("id")));
            }

            // Added last, so an account already in a row is excluded whatever the other filters
            // allow.
            filters.add(new QFilter("id", "not in", ffList));
        });

        // The assist type list is limited to the types attached to the header account with
        // valuetype 1 or 2, via queryFlexField.
        BasedataEdit flexFieldEdit = (BasedataEdit) getView().getControl(MultCol_AssgrpType);
        //基础资料类型的F7弹出前事件
        flexFieldEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            //只加载选定科目,核算维度中包含的核算类型
            Long accountId = (Long) getModel().getValue("account_id");
            if (accountId.longValue() != 0L) {
                filters.add(new QFilter("id", "in", queryFlexField(accountId)));
            } else {
                // With no account, account_id reads 0 and the list gets an id = 0 filter instead
                // of the account-based list.
                filters.add(new QFilter("id", "=", 0));
            }
        });

        BasedataEdit value = (BasedataEdit) getControl("value");
        // Value picker: needs an assist type, skips values already used in rows, and applies level
        // rules only when the value source is hierarchical according to hasParent.
        value.addBeforeF7SelectListener(evt -> {
            DynamicObject assisType = (DynamicObject) getModel().getValue(MultCol_AssgrpType);
            if (assisType == null) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选择核算维度。", "MultColSchemeEditPlugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            String valuetype = assisType.getString("valuetype");
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            List<Long> ffList = new ArrayList<>();
            DynamicObjectCollection dync = (DynamicObjectCollection) getModel().getEntryEntity(MultCol_Entity);
            for (DynamicObject dyn : dync) {
                DynamicObject fieldname = dyn.getDynamicObject(MultCol_Entity_Value);
                if (fieldname != null) {
                    Long id = fieldname.getLong("id");
                    ffList.add(id);
                }
            }
            String levelType = (String) getModel().getValue(MultCol_ActLevelType);
            String entityName = assisType.getString("valuesource.number");

            boolean hasParent = hasParent(entityName);
            if ("1".equals(levelType)) {
                //选择栏目级次
                Object oLevel = getModel().getValue("accountlevel");
                if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // Example: accountlevel "2" on a hierarchical source → only values at level 2. A
                // flat source gets no level filter at all.
                if (hasParent) {
                    filters.add(new QFilter("level", "=", Integer.parseInt(oLevel.toString())));
                }
            } else {
                //选择底级次
                if (hasParent) {
                    filters.add(new QFilter("isleaf", "=", "1"));
                }
            }
            //不能筛选出已选中的资料
            filters.add(new QFilter("id", "not in", ffList));

            // Assistant-data types are narrowed to the group named by the flex field's assistant
            // type. The org-specific filter is added only when the helper returns one, and the
            // list runs in the current org.
            if (AssistValueType.isAssistData(valuetype)) {
                // 过滤出当前组织的辅助维度
                String flexField = assisType.getString("flexfield");
                FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
                long assistantTypeId = Long.parseLong(flexProperty.getAssistantType());
                filters.add(new QFilter("group", "=", assistantTypeId));
                List<Long> orgs = Collections.singletonList((Long) getModel().getValue("org_id"));
                QFilter orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgs);
                if (orgFilter != null) {
                    filters.add(orgFilter);
                }
                param.setUseOrgIds(orgs);
            }
        });

        // Routes clicks of the advcontoolbarap toolbar to itemClick.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "autoarrange":
                // true means the entries are replaced; the id set that autoArrange returns is not
                // needed here.
                autoArrange(true);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. A null new value ends the handler, so
        // clearing a field triggers none of the cascades below.
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        if (value == null) {
            return;
        }
        switch (propertyName) {
            case "org":
                Long orgId = ((DynamicObject) value).getLong("id");
                // A new org re-chooses the book type; through setBT and setBook that also resets
                // currency and clears account.
                setEntityBookType(orgId, true);
                break;
            case "booktype":
                Long bookTypeId = ((DynamicObject) value).getLong("id");
                Long curOrgId = (Long) getModel().getValue("org_id");
                // With no org yet, a book type change does nothing. Otherwise setBook refreshes
                // currency and clears account.
                if (curOrgId == null || curOrgId.equals(0L)) {
                    return;
                }
                setBook(curOrgId, bookTypeId);
                break;
            case "account":
                // Rebuilds the level choices, column mode, code/name defaults and assist type, and
                // empties the entries.
                bindAccountInfo((DynamicObject) value, true);
                break;
            case MultCol_Type:
                // 切换科目<->核算维度时，接口逻辑
                updateMultColTypeInfo(value);
                break;
            case MultCol_AssgrpType:
                DynamicObject assgrp = (DynamicObject) value;
                bindAssgrpProp(assgrp, true);
                propertyAssgrpTypeChange(assgrp);
                break;
            case MultCol_ActLevelType:
            case "accountlevel":
                // The old rows may no longer match the new level rule, so they are dropped, except
                // during save's own default write.
                if (bIsDataChanged) {
                    getModel().deleteEntryData(MultCol_Entity);
                }
                break;
            case MultCol_Entity_Act:
                int actIdx = e.getChangeSet()[0].getRowIndex();
                DynamicObject entityAct = (DynamicObject) getModel().getValue(MultCol_Entity_Act, actIdx);
                if (entityAct != null) {
                    // The row direction copies the account's dc: "1" stays "1" and every other
                    // value, null included, becomes "0".
                    String actDC = ("1".equals(entityAct.getString("dc")) ? "1" : "0");
                    getModel().setValue(MultCol_Entity_DC, actDC, actIdx);
                }
                break;
            case MultCol_Entity_Value:
                int valIdx = e.getChangeSet()[0].getRowIndex();
                // Values carry no direction of their own, so the row takes the header account's
                // direction with the same "1"/"0" mapping.
                DynamicObject acct = (DynamicObject) getModel().getValue("account");
                if (acct != null) {
                    String actDC = ("1".equals(acct.getString("dc")) ? "1" : "0");
                    getModel().setValue(MultCol_Entity_DC, actDC, valIdx);
                }
                break;
        }
    }

    /**
     * Only the "save" operation is checked. The checks run in order (default level, non-empty, row
     * limit, every row filled) and the first failure cancels the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            switch (operateKey) {
                case "save":
                    String accountLevel = (String) getModel().getValue("accountlevel");
                    // 级次为空时默认设为0
                    if (StringUtils.isEmpty(accountLevel)) {
                        // Turning the flag off stops propertyChanged from deleting the entries
                        // when accountlevel changes to "0".
                        bIsDataChanged = false;
                        getModel().setValue("accountlevel", "0");
                        bIsDataChanged = true;
                    }
                    // 明细不允许为空
                    int size = getModel().getEntryRowCount(MultCol_Entity);
                    // With zero rows the save is cancelled with a tip.
                    if (size <= 0) {
                        getView().showTipNotification(
                                ResManager.loadKDString("报表栏目不允许为空，保存失败。", "MultColSchemeEditPlugin_3", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // 栏目行数超过上限时不允许保存
                    if (size > MaxColumnSize) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("报表栏目允许上限为%s行，保存失败。", "MultColSchemeEditPlugin_4", "fi-gl-formplugin", new Object[0]), MaxColumnSize));
                        args.setCancel(true);
                        return;
                    }

                    // Mode "0" requires accountnum in every row, any other mode requires value.
                    // The first empty row is reported by its 1-based position; for example, an
                    // empty third row gives "3", and the loop stops there.
                    String field = "0".equals(getModel().getValue(MultCol_Type)) ? MultCol_Entity_Act : MultCol_Entity_Value;
                    DynamicObjectCollection col = getModel().getEntryEntity(MultCol_Entity);
                    int i = 1;
                    for (DynamicObject obj : col) {
                        if (Objects.isNull(obj.getDynamicObject(field))) {
                            getView().showTipNotification(String.format(
                                    ResManager.loadKDString("请填写第%s行栏目的编码。", "MultColSchemeEditPlugin_10",
                                            "fi-gl-formplugin", new Object[0]), i));
                            args.setCancel(true);
                            break;
                        }
                        i++;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the raw "type" text: "0" account mode, "1" assist mode, or null.
     */
    private String getMultColType() {
        return (String) getModel().getValue(MultCol_Type);
    }

    /**
     * Switching mode reruns bindAccountInfo for the current account as an initial bind. That
     * rebuilds levels, defaults and assist type and clears the entries; nothing happens without an
     * account.
     */
    private void updateMultColTypeInfo(Object value) {
        DynamicObject account = (DynamicObject) getModel().getValue("account");
        bindAccountInfo(account, true);
    }

    /**
     * isInitial true clears the entries first, even when assisType is null. Everything after the
     * null check applies only in mode "1".
     */
    private void bindAssgrpProp(DynamicObject assisType, boolean isInitial) {
        if (isInitial) {
            getModel().deleteEntryData(MultCol_Entity);
        }
        if (assisType == null) {
            return;
        }
        //核算维度模式下才需要设置级次
        String type = getMultColType();
        if (!"1".equals(type)) {
            return;
        }

        String entityName = assisType.getString("valuesource.number");
        boolean hasParent = hasParent(entityName);

        // A hierarchical source defaults leveltype to "1" and keeps it editable. A flat source
        // forces "0" and locks it, since levels mean nothing there.
        if (hasParent) {
            if (isInitial) {
                getModel().setValue(MultCol_ActLevelType, "1");
            }
            getView().setEnable(Boolean.TRUE, MultCol_ActLevelType);
            // max(level) is taken over the whole source entity with no filter. Example: max 4 →
            // bindAcctLevel(1, 4) offers "2", "3", "4".
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "max(level) level", null, null)) {
                if (dSet.hasNext()) {
                    int maxLevel = dSet.next().getInteger("level");
                    bindAcctLevel(1, maxLevel, isInitial);
                }
            }
        } else {
            getModel().setValue(MultCol_ActLevelType, "0");
            //只有上级科目可以选择级次
            getView().setEnable(Boolean.FALSE, MultCol_ActLevelType);
        }
        // On a plain bind, each row's value is written back with its own id between beginInit and
        // endInit, so the rows are reloaded against the current value property before the grid is
        // redrawn.
        if (!isInitial) {
            //按级次刷新分录数据
            int size = getModel().getEntryRowCount(MultCol_Entity);
            getModel().beginInit();
            for (int i = 0; i < size; i++) {
                Long id = (Long) getModel().getValue("value_id", i);
                getModel().setValue("value", id, i);
            }
            getModel().endInit();
            getView().updateView(MultCol_Entity);
        }
    }

    /**
     * 自动编排
     */
    private Set<Long> autoArrange(boolean isReWrite) {
        IDataModel model = getModel();
        String type = (String) model.getValue("type");
        if ("0".equals(type)) {
            return autoArrangeByAccount(isReWrite);
        } else {
            return autoArrangeByAssgrp(isReWrite);
        }
    }

    /**
     * Builds the filters from the level rule, the status/enable columns when the entity maps them,
     * the org base-data scope and, for assistant data, the group and org assistant filter. Ids are
     * then taken in query order. It returns an empty set when no assist type is chosen.
     */
    private Set<Long> autoArrangeByAssgrp(boolean isReWrite) {
        Set<Long> resultSet = null;
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        Object oAssgrpType = getModel().getValue(MultCol_AssgrpType);
        Set<Long> ids = new HashSet<>();
        if (oAssgrpType != null) {
            List<QFilter> filters = new ArrayList<>();
            DynamicObject assisType = (DynamicObject) oAssgrpType;
            String entityName = assisType.getString("valuesource.number");
            String levelType = (String) model.getValue(MultCol_ActLevelType);
            if ("1".equals(levelType)) {
                Object oLevel = model.getValue("accountlevel");
                if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin", new Object[0]));
                    return resultSet;
                }
                //选择栏目级次，仅支持级次的资料按级次过滤
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
                DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
                // The level filter is added only when the source maps an isleaf column. Example:
                // accountlevel "2" → level = 2.
                if (isleaf != null && !StringUtils.isBlank(isleaf.getAlias())) {
                    filters.add(new QFilter("level", "=", Integer.parseInt((String) oLevel)));
                }
            } else {
                //选择底级次或者无父级可选指定级次
                boolean hasParent = hasParent(entityName);
                if (hasParent) {
                    filters.add(new QFilter("isleaf", "=", "1"));
                }
            }
            //只取已审核、已启用的资料
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            DynamicProperty status = mainEntityType.getProperty("status");
            DynamicProperty enable = mainEntityType.getProperty("enable");
            if (status != null && !StringUtils.isBlank(status.getAlias())) {
                filters.add(new QFilter("status", "=", "C"));
            }

            if (enable != null && !StringUtils.isBlank(enable.getAlias())) {
                filters.add(new QFilter("enable", "=", "1"));
            }

            Long orgId = (Long) getModel().getValue("org_id");
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
            // Limits values to those the current org may use under the base-data sharing rules.
            filters.add(orgFilter);

            //核算维度的范围控制
            String valuetype = assisType.getString("valuetype");
            // Assistant data (valuetype "2") is further limited to its assistant type's group by
            // number, plus the org filter when one is returned.
            if ("2".equals(valuetype)) {
                DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
                String number = valueSource.getString("number");
                filters.add(new QFilter("group.number", "=", number));
                //辅助资料过滤
                Long id = valueSource.getLong("id");
                QFilter assistantDataFilter = AssistantDataServiceHelper.getAssistantDataFilter(id, orgId);
                if (assistantDataFilter != null) {
                    filters.add(assistantDataFilter);
                }
            }

            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(MultCol_Entity_Value, new Object[0]);
            vs.addField(MultCol_Entity_DC, new Object[0]);

            DynamicObject account = (DynamicObject) getModel().getValue("account");
            // Direction default: no account → "1"; an account with dc "1" → "1"; any other dc →
            // "0". Every row gets the same value.
            String defaultDC = "1";
            // 默认取科目的借贷方向
            if (account != null) {
                defaultDC = ("1".equals(account.getString("dc")) ? "1" : "0");
            }

            //查询所有资料按顺序放入
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id", filters.toArray(new QFilter[0]), null)) {
                int i = 0;
                for (Row row : dSet) {
                    Long id = row.getLong("id");
                    vs.addRow(new Object[]{id, defaultDC});
                    ids.add(id);
                    i++;
                    // The cap applies only when rewriting. Without it every matching id is
                    // collected.
                    if (isReWrite && i >= MaxColumnSize) {
                        break;
                    }
                }
            }
            if (isReWrite) {
                // With no match the existing entries are kept and a tip is shown. Otherwise the
                // rows are swapped in one batch under init, so no per-cell change events fire.
                if (vs.getCount() > 0) {
                    model.beginInit();
                    model.deleteEntryData(MultCol_Entity);
                    model.batchCreateNewEntryRow(MultCol_Entity, vs);
                    model.endInit();
                    getView().updateView(MultCol_Entity);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("没有符合条件的核算维度值。", "MultColSchemeEditPlugin_5", "fi-gl-formplugin", new Object[0]));
                }
            }
        }
        resultSet = ids;
        return resultSet;
    }

    /**
     * A source counts as hierarchical only when parent, isleaf and level all exist and each maps
     * to a column (non-blank alias). Missing any one gives false.
     */
    private boolean hasParent(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        if (parent == null || StringUtils.isBlank(parent.getAlias())
                || isleaf == null || StringUtils.isBlank(isleaf.getAlias())
                || level == null || StringUtils.isBlank(level.getAlias())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * leveltype "0" takes all leaf descendants. Otherwise it takes the descendants at exactly the
     * chosen level. It returns null when the account or level is missing.
     */
    private Set<Long> autoArrangeByAccount(boolean isReWrite) {
        Set<Long> resultSet = null;
        IDataModel model = getModel();
        String actLevelType = (String) model.getValue(MultCol_ActLevelType);
        DynamicObject account = (DynamicObject) model.getValue("account");
        if (account == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择科目。", "MultColSchemeEditPlugin_6", "fi-gl-formplugin", new Object[0]));
            return resultSet;
        }
        Set<Long> ids = null;
        Long orgId = (Long) getModel().getValue("org_id");
        String longNumber = account.getString("longnumber");
        // 分录带科目
        if ("0".equals(actLevelType)) {
            ids = getAllLeafAccount(longNumber, orgId);
        } else {
            Object oLevel = model.getValue("accountlevel");
            if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin", new Object[0]));
                return resultSet;
            }
            Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
            getAllChildAccount(longNumber, levelAndIdMap, orgId);
            // Example: accountlevel "3" → the set keyed 3, or null when no descendant sits at
            // level 3, which triggers the tip below.
            ids = levelAndIdMap.get(Integer.valueOf(oLevel.toString()));
        }
        resultSet = ids;
        if (isReWrite) {
            if (ids == null || ids.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("不存在当前级次下的科目下级。", "MultColSchemeEditPlugin_8", "fi-gl-formplugin", new Object[0]));
                return resultSet;
            }
            model.deleteEntryData(MultCol_Entity);
            model.beginInit();
            // One entry row is created per id, up to the row limit, before any value is written,
            // and idxs maps loop position to row index.
            int[] idxs = model.batchCreateNewEntryRow(MultCol_Entity, Math.min(ids.size(), MaxColumnSize));
            int i = 0;
            // Directions are fetched in one query rather than per row. An id with no or empty dc
            // keeps the row's default direction.
            Map<Long, String> idAndDCMap = new HashMap<>();
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id, dc",
                    new QFilter[]{new QFilter("id", "in", ids)}, null)) {
                for (Row row : dSet) {
                    idAndDCMap.put(row.getLong("id"), row.getString("dc"));
                }
            }
            for (Long id : ids) {
                model.setValue(MultCol_Entity_Act, id, idxs[i]);
                String accountDC = idAndDCMap.get(id);
                if (!StringUtils.isEmpty(accountDC)) {
                    String dc = (accountDC.equals("1") ? "1" : "0");
                    model.setValue(MultCol_Entity_DC, dc, idxs[i]);
                }
                i++;
                // After 240 rows are filled the loop stops and tells the user that only the first
                // rows were loaded.
                if (i >= MaxColumnSize) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("自动编排加载前%s行，达到报表允许上限。", "MultColSchemeEditPlugin_7", "fi-gl-formplugin", new Object[0]), MaxColumnSize));
                    break;
                }
            }
            model.endInit();
            getView().updateView(MultCol_Entity);
        }
        return resultSet;
    }

    /**
     * Book types come from the org's account books; the LinkedHashSet drops duplicates and keeps
     * query order. The default is the first type whose accounttype is "1", overridden on an
     * initial bind by a valid "booktype" custom parameter, else the first type found. With no
     * books nothing is set.
     */
    private void setEntityBookType(Long orgId, boolean isInitial) {
        Long defaultBookType = null;
        Set<Long> bookTypes = new LinkedHashSet<>();
        QFilter orgFiler = new QFilter("org", "=", orgId);
        DynamicObjectCollection btCol = QueryServiceHelper
                .query("gl_accountbook", "bookstype id, bookstype.accounttype type", new QFilter[]{orgFiler});
        for (DynamicObject bt : btCol) {
            bookTypes.add(bt.getLong("id"));
            if (defaultBookType == null) {
                if ("1".equals(bt.getString("type"))) {
                    defaultBookType = bt.getLong("id");
                }
            }
        }
        if (isInitial) {
            Object oBookTypeId = getView().getFormShowParameter().getCustomParam("booktype");
            if (oBookTypeId != null) {
                Long bookTypeId = Long.valueOf(oBookTypeId.toString());
                // The passed book type is honoured only when the org actually has a book of that
                // type.
                if (bookTypes.contains(bookTypeId)) {
                    defaultBookType = bookTypeId;
                }
            }
        }
        if (defaultBookType == null && bookTypes.size() > 0) {
            defaultBookType = bookTypes.iterator().next();
        }
        if (defaultBookType == null) {
            //不存在账簿类型
            return;
        }
        setBT(orgId, bookTypes, defaultBookType, isInitial);
    }

    /**
     * Limits the booktype picker to the org's types and hides the field when only one exists. Only
     * on an initial bind does it write booktype and refresh the currency.
     */
    private void setBT(Long orgId, Collection<Long> bookTypes, long defaultBookType, boolean isInitial) {
        BasedataEdit bookTypeEdit = (BasedataEdit) getControl("booktype");
        GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
        this.getView().setVisible(bookTypes.size() > 1, new String[]{"booktype"});
        if (isInitial) {
            getModel().setValue("booktype", Long.valueOf(defaultBookType));
            setBook(orgId, defaultBookType);
        }
    }

    /**
     * Uses the base currency of the first book the accounting system returns for this org and book
     * type, or 0 when there is none. 0 matches the last currency combo item. Every call also
     * clears the account.
     */
    private void setBook(Long orgId, Long bookTypeId) {
        IDataModel model = getModel();
        Set<Long> childOrgSet = new HashSet<>();
        childOrgSet.add(orgId);
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
        long defaultBaseCur = 0L; // 默认币别
        for (int i = 0; i < bookInfoList.size(); i++) {
            AccountBookInfo book = bookInfoList.get(i);
            long baseCurrencyId = book.getBaseCurrencyId();
            if (i == 0) {
                defaultBaseCur = baseCurrencyId;
            }
        }
        model.setValue("account", null);
        model.setValue("currency", defaultBaseCur);
    }

    /**
     * In account mode the level range runs from the account's own level to its deepest descendant.
     * For example, level 2 with descendants down to level 4 gives the choices "3" and "4".
     */
    private void bindAccountInfo(DynamicObject account, boolean isInitial) {
        if (account == null) {
            return;
        }
        String multColType = getMultColType();
        //科目模式需要编排下级
        if ("0".equals(multColType)) {
            Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
            Long orgId = (Long) getModel().getValue("org_id");
            getAllChildAccount(account.getString("longnumber"), levelAndIdMap, orgId);
            int maxLevel = account.getInt("level");
            int minLevel = maxLevel;
            for (Integer level : levelAndIdMap.keySet()) {
                if (level.compareTo(maxLevel) > 0) {
                    maxLevel = level;
                }
            }
            bindAcctLevel(minLevel, maxLevel, isInitial);
            getView().setEnable(Boolean.TRUE, MultCol_ActLevelType);
        }

        boolean isAssist = account.getBoolean("isassist");
        boolean isLeaf = account.getBoolean("isleaf");
        // Column mode follows the account: an assist leaf forces "1" and locks it, a non-assist
        // account forces "0" and locks it, and an assist non-leaf leaves it to the user.
        if (isAssist) {
            if (isLeaf) {
                getView().setEnable(Boolean.FALSE, MultCol_Type);
                getModel().setValue(MultCol_Type, "1");
            } else {
                getView().setEnable(Boolean.TRUE, MultCol_Type);
            }
        } else {
            getView().setEnable(Boolean.FALSE, MultCol_Type);
            getModel().setValue(MultCol_Type, "0");
        }

        // Only on an initial bind: code and name are filled when empty, the first assist type of
        // the account is chosen and bound, and the entries are cleared.
        if (isInitial) {
            // 编码
            if (StringUtils.isEmpty(getModel().getValue("number").toString())) {
                getModel().setValue("number", account.get("number"));
            }

            // 名称
            ILocaleString name = (ILocaleString) getModel().getValue("name");
            if (name == null || StringUtils.isEmpty(name.getLocaleValue())) {
                getModel().setValue("name", account.get("name"));
            }
            Long accountId = account.getLong("id");
            List<Long> flexIds = queryFlexField(accountId);
            if (flexIds.size() > 0) {
                // Re-reading the field after setValue passes the loaded DynamicObject that
                // bindAssgrpProp needs.
                getModel().setValue(MultCol_AssgrpType, flexIds.get(0));
                bindAssgrpProp((DynamicObject) getModel().getValue(MultCol_AssgrpType), true);
            } else {
                getModel().setValue(MultCol_AssgrpType, null);
            }
            getModel().deleteEntryData(MultCol_Entity);
        }
    }

    /**
     * Offers the levels minLevel+1 through maxLevel as text. Equal bounds give an empty list, and
     * an initial bind then falls back to "0". Otherwise it picks the first option.
     */
    private void bindAcctLevel(int minLevel, int maxLevel, boolean isInitial) {
        List<ComboItem> list = new ArrayList<>(maxLevel - minLevel);
        for (int i = minLevel + 1; i <= maxLevel; i++) {
            ComboItem item = new ComboItem();
            String viewStr = String.valueOf(i);
            item.setCaption(new LocaleString(viewStr));
            item.setValue(viewStr);
            list.add(item);
        }
        ComboEdit levelEdit = (ComboEdit) this.getControl("accountlevel");
        levelEdit.setComboItems(list);
        //设置级次为必填
        levelEdit.setMustInput(true);
        if (isInitial) {
            if (list.size() > 0) {
                getModel().setValue("accountlevel", list.get(0).getValue());
            } else {
                //最低级次，兼容0
                getModel().setValue("accountlevel", "0");
            }
        }
    }

    /**
     * Returns the assist types in the account's check item entries with valuetype "1" or "2", in
     * query order. bindAccountInfo takes the first as the default.
     */
    protected List<Long> queryFlexField(Long accountId) {
        //查询条件 指定科目
        QFilter accFilter = new QFilter("id", "=", accountId);
        String[] types = new String[]{"1", "2"};
        QFilter typeFilter = new QFilter("checkitementry.asstactitem.valuetype", "in", types);
        List<Long> result = new ArrayList<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".queryFlexField", "bd_accountview", "checkitementry.asstactitem assist", new QFilter[]{accFilter, typeFilter}, null)) {
            for (Row row : dSet) {
                result.add(row.getLong("assist"));
            }
        }
        return result;
    }

    /**
     * Collects every account flagged isassist, with no org or account table limit.
     */
    private Set<Long> queryFlexAccount() {
        Set<Long> result = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".queryFlexAccount", "bd_accountview", "id", new QFilter[]{new QFilter("isassist", "=", "1")}, null)) {
            for (Row row : dSet) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Fills levelAndIdMap in place, level → ids, for the accounts whose longnumber starts with the
     * given one (the account itself included). They must be in the current account table, visible
     * to the org, and carry the enddate from GLUtil.getEndDate.
     */
    private void getAllChildAccount(String longNumber, Map<Integer, Set<Long>> levelAndIdMap, long orgId) {
        Long accountTableId = (Long) getModel().getValue("accounttable_id");
        QFilter endDateF = new QFilter("enddate", "=", GLUtil.getEndDate());
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(orgId));

        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id,level", new QFilter[]{
                new QFilter("longnumber", "like", longNumber + "%"), new QFilter("accounttable", "=", accountTableId), // 只取本科目表数据
                orgFilter,
                endDateF}, null)) {
            for (Row row : dSet) {
                Long id = row.getLong("id");
                Integer level = row.getInteger("level");
                Set<Long> ids = levelAndIdMap.get(level);
                if (ids == null) {
                    ids = new HashSet<>();
                    levelAndIdMap.put(level, ids);
                }
                ids.add(id);
            }
        }
    }

    /**
     * The query pattern chooses the source: OLD uses the local dataset query, NEW the account
     * facade. Any other pattern runs both and throws when they disagree, returning the local
     * result otherwise.
     */
    private Set<Long> getAllLeafAccount(String longNumber, long orgId) {
        Long accountTableId = (Long) getModel().getValue("accounttable_id");
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return this.getLatestAllLeafAccountId(accountTableId, longNumber, orgId);
        } else if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
            return accFacadeService.queryAllSubordinateLatestId(
                    Collections.singletonList(orgId),
                    accountTableId,
                    Collections.singletonList(new QFilter("isleaf", "=", "1")),
                    Collections.singletonList(longNumber));
        }

        Set<Long> actIds = this.getLatestAllLeafAccountId(accountTableId, longNumber, orgId);
        IAccountQueryFacadeService accFacadeService = (IAccountQueryFacadeService) BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        Set<Long> newAcctIDS = accFacadeService.queryAllSubordinateLatestId(Collections.singletonList(orgId),
                accountTableId,
                Collections.singletonList(new QFilter("isleaf", "=", "1")),
                Collections.singletonList(longNumber));
        if (!actIds.equals(newAcctIDS)) {
            LOG.warn("OLD_DATASET:", actIds);
            LOG.warn("NEW_DATASET:", newAcctIDS);
            throw new KDBizException("account query interface check failed. ");
        }
        return actIds;
    }

    /**
     * Same prefix, table, org and enddate rules as getAllChildAccount, further limited to leaf
     * accounts, and returning ids only.
     */
    private Set<Long> getLatestAllLeafAccountId(long accountIdTableId, String longNumber, long orgId) {
        Set<Long> actIds = new HashSet<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(orgId));
        QFilter endDateF = new QFilter("enddate", "=", GLUtil.getEndDate());
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id", new QFilter[]{
                new QFilter("longnumber", "like", longNumber + "%"), new QFilter("accounttable", "=", accountIdTableId), // 只取本科目表数据
                new QFilter("isleaf", "=", "1"),// 末级科目
                orgFilter,
                endDateF}, null)) {
            for (Row row : dSet) {
                Long id = row.getLong("id");
                actIds.add(id);
            }
        }
        return actIds;
    }

    /**
     * Replaces the currency combo items with all currencies plus the final "0" entry.
     */
    private void initCurrency() {
        ComboEdit currency = (ComboEdit) this.getControl("currency");
        currency.setComboItems(this.getCurrencyItems());
    }

    /**
     * Each currency becomes an item keyed by its id as text, in query order. The "0" item is
     * appended last so setBook's fallback has a matching choice.
     */
    private List<ComboItem> getCurrencyItems() {
        List<ComboItem> currColl = new ArrayList<>();

        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", (QFilter[]) null);
        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }

        // comboedit下拉列表最后添加一项综合本位币
        ComboItem baseCur = new ComboItem();
        baseCur.setValue("0");
        baseCur.setCaption(new LocaleString(
                ResManager.loadKDString("综合本位币", "MultColSchemeEditPlugin_9", "fi-gl-formplugin", new Object[0])));
        currColl.add(baseCur);

        return currColl;
    }
}
