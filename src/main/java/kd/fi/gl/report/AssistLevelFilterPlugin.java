/*
 * Drives the per-row assist filter entry of a report filter form. It adds group standard, show
 * type and start/end assist level handling to each assist row. propertyChanged reacts to edits on
 * the "entryentity" rows, resets dependent fields and calls setVisibleAssistEntry to recompute
 * which columns are enabled or visible. getEntityType and getEntityId point the groupstandard
 * base-data property at "<entity>groupstandard" when the row's source entity is in the inherited
 * grpEntity. beforeQuery serializes the first qualifying selected row into the query's custom
 * params. loadOtherEntryFilter rebuilds the rows from the report's flex filters once per page, or
 * from a saved scheme, and then selects every row.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.vo.AssistTreeStyleVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class AssistLevelFilterPlugin extends AssistTxtFilterPlugin {

    /**
     * Key under which beforeQuery stores the serialized AssistTreeStyleVO in the query's custom
     * params. The value is an empty string when no selected row qualifies.
     */
    private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";

    private static Log logger = LogFactory.getLog(AssistLevelFilterPlugin.class);
    /**
     * After the superclass sets up new data, the asstlevel column is disabled for every row.
     * setVisibleAssistEntry re-enables it only for rows whose show type is "3".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(Boolean.FALSE, new String[]{"asstlevel"});
    }

    /**
     * The superclass tree-list setup runs only when the shown form is gl_rpt_assistbalance. For
     * any other form the event is left as it arrived.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        if ("gl_rpt_assistbalance".equals(this.getView().getFormShowParameter().getFormId()))
            super.setTreeReportList(event);
    }

    /**
     * 通过索引控制辅助列组别标准等数据的初始化
     */
    @Override
    protected void setVisibleAssistEntry() {
        // The superclass pass runs first, so the per-row enable states set below are the ones left
        // in effect.
        super.setVisibleAssistEntry();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        int size = model.getEntryRowCount("entryentity");
        // These flags collect, across all rows, whether any row needs the groupstandard column or
        // the level columns. The columns are shown or hidden once after the loop, so a single
        // qualifying row makes a column visible for the whole grid.
        boolean isMulTree = false;
        boolean isLevel = false;

        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);

            // A row with no assist item has groupstandard and both level columns disabled, and
            // none of its values are reset.
            if (fieldNameDyn == null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"groupstandard", "startasstlevel", "asstlevel"});
            } else {
                // valuetype "1" is the base-data case, and its valuesource is read without a null
                // check. Here the match against grpEntity uses the source's number, while the
                // other methods use its id. A matching row gets groupstandard enabled; rows that
                // don't match are not disabled here.
                boolean isBase = "1".equals(fieldNameDyn.getString("valuetype"));
                if (isBase) {
                    DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
                    String sourceNumber = valueSource.getString("number");
                    if (grpEntity.contains(sourceNumber)) {
                        isMulTree = true;
                        view.setEnable(Boolean.TRUE, i, new String[]{"groupstandard"});
                    }
                }
                // Any other show type resets both levels to 0 and locks them, so a stale level
                // can't reach getAssistTreeStyleInfo.
                if ("3".equals(model.getValue("showtype", i))) { // 显示到指定级次
                    isLevel = true;
                    view.setEnable(Boolean.TRUE, i, new String[]{"startasstlevel", "asstlevel"});
                } else {
                    model.setValue("asstlevel", 0, i);

                    // The startasstlevel column is optional in the entity. Checking the property
                    // map first avoids writing a field the model lacks.
                    if (model.getDataEntityType().getProperties().get("startasstlevel") != null) {
                        model.setValue("startasstlevel", 0, i);
                    }

                    view.setEnable(Boolean.FALSE, i, new String[]{"startasstlevel", "asstlevel"});
                }
            }
        }

        // Column visibility is grid-wide, while the enable states above are per row.
        view.setVisible(isMulTree, new String[]{"groupstandard"});
        view.setVisible(isLevel, new String[]{"startasstlevel", "asstlevel"});
    }

    /**
     * 监听辅助项变动事件，通过辅助项类型去控制显示相应的分组标准
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        // Only the first entry of the change set is examined, so the row index and the new value
        // both come from it.
        ChangeData data = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        Object newValue = data.getNewValue();
        int seq = data.getRowIndex();
        switch (propertyName) {
            case "fieldname":
                // Any change of assist item clears the entered values, because they belong to the
                // previous item's entity.
                model.setValue("value", null, seq);
                model.setValue("textinput", null, seq);

                if (newValue == null) {
                    model.setValue("groupstandard", null, seq);
                    model.setValue("showtype", "1", seq);

                    if (model.getDataEntityType().getProperties().get("startasstlevel") != null) {
                        model.setValue("startasstlevel", 0, seq);
                    }
                    model.setValue("asstlevel", 0, seq);

                    // This setEnable is given row seq, so it disables these columns for that row
                    // only.
                    view.setEnable(Boolean.FALSE, seq, new String[]{"startasstlevel", "asstlevel", "textinput", "showtype"});
                } else {
                    // groupstandard is cleared before getEntityId runs, because for grpEntity
                    // items getEntityId then writes the default group standard into this row.
                    model.setValue("groupstandard", null, seq);
                    String entityId = this.getEntityId(seq);
                    // textinput is enabled only when getEntityId returns null, which happens when
                    // the item is neither base data nor assist data.
                    view.setEnable(Boolean.valueOf(entityId == null), seq, new String[]{"textinput"});

                    // Show type is selectable only for group or tree entities; every other entity
                    // is forced to "1" and locked.
                    if (this.isGroupOrTreeEntity(entityId)) {
                        view.setEnable(Boolean.TRUE, seq, new String[]{"showtype"});
                    } else {
                        model.setValue("showtype", "1", seq);
                        view.setEnable(Boolean.FALSE, seq, new String[]{"showtype"});
                    }
                    this.setVisibleAssistEntry();
                }
                break;
            case "showtype":
                // Choosing "2" or "3" on one row resets every other row to "1". This keeps at most
                // one row showing to the leaf or to a specified level, and getAssistTreeStyleInfo
                // returns a single row anyway.
                if ("2".equals(newValue) || "3".equals(newValue)) { // 只有选取显示到末级或指定级次才需要清理其他行
                    clearAsstLevel(seq);
                }

                this.setVisibleAssistEntry();
                break;
            case "asstlevel":
                // Keeps start level ≤ end level by pulling the start up or down to the new end. If
                // start is 0 or already ≤ the new end, nothing changes. For example, with start 3
                // and a new end of 2, start becomes 2; with start 0 and a new end of 4, start
                // becomes 4.
                if (newValue != null) { // 终止
                    DynamicProperty startLevelPros = this.getModel().getEntryEntity("entryentity").
                            getDynamicObjectType().getProperty("startasstlevel");
                    if (startLevelPros == null) {
                        break;
                    }
                    // The cast assumes startasstlevel holds an Integer for this row.
                    int startAssistLevel = (int) this.getModel().getValue("startasstlevel", seq);
                    if (startAssistLevel != 0 && startAssistLevel <= (int) newValue) {
                        break;
                    }
                    this.getModel().setValue("startasstlevel", newValue, seq);
                }
                break;
            case "startasstlevel":
                // This mirrors the asstlevel case: the end is raised to the new start unless the
                // start is nonzero and ≤ the end. For example, with start 5 and end 3, end becomes
                // 5. A new start of 0 always sets the end to 0.
                if (newValue != null) { // 开始
                    DynamicProperty startLevelPros = this.getModel().getEntryEntity("entryentity").
                            getDynamicObjectType().getProperty("startasstlevel");
                    if (startLevelPros == null) {
                        break;
                    }
                    int endAssistLevel = (int) this.getModel().getValue("asstlevel", seq);
                    if ((int) newValue != 0 && (int) newValue <= endAssistLevel) {
                        break;
                    }
                    this.getModel().setValue("asstlevel", newValue, seq);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 除指定行外，其他行的显示方式重置为1
     * @param indexRow
     */
    private void clearAsstLevel(int indexRow){

        // Called with the row just switched to "2" or "3". The value "1" written here falls
        // outside that branch of propertyChanged, so it never clears rows again.
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount("entryentity");
        for (int i = 0; i < count;i++){
            if (indexRow != i){
                model.setValue("showtype", "1", i);
            }
        }
    }

    /**
     * 加上特殊的bos_org, bos_adminorg
     */
    private static final List<String> specialEntity = new ArrayList<>(2);

    static {
        // These two organization entities count as group or tree entities even without the
        // parent/isleaf/level fields that isTreeEntity checks.
        specialEntity.add("bos_org");
        specialEntity.add("bos_adminorg");
    }

    /**
     * A null entity (no base or assist data) is never a group or tree entity. The cheap list
     * checks run before the metadata lookup in isTreeEntity.
     */
    private boolean isGroupOrTreeEntity(String entityId) {
        if (entityId == null) {
            return false;
        }
        if (grpEntity.contains(entityId)) {
            return true;
        }
        if (specialEntity.contains(entityId)) {
            return true;
        }
        return isTreeEntity(entityId);
    }

    /**
     * An entity counts as a tree only when parent, isleaf and level all exist and each has a
     * non-blank alias. A single missing or unaliased property makes it a flat entity.
     */
    private boolean isTreeEntity(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        return this.isExist(parent) && this.isExist(isleaf) && this.isExist(level);
    }

    private boolean isExist(DynamicProperty property) {
        return property != null && !StringUtils.isBlank(property.getAlias());
    }

    /**
     * Edits the entity type already chosen by an earlier handler if there is one. Otherwise it
     * works on a clone of the original, so the changes land on a copy.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        MainEntityType type;
        try {
            type = e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType();
        } catch (CloneNotSupportedException ex) {
            // A clone failure is logged and surfaced as a KDBizException carrying the systemError
            // code.
            AssistLevelFilterPlugin.logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
        }

        EntryProp entry = (EntryProp) type.getProperty("entryentity");
        IDataModel model = this.getModel();
        // Only the current row is considered, so groupstandard is retargeted for that row's item
        // alone.
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");

        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", rowIndex);

        // Returning here skips setNewEntityType, which leaves whatever type the superclass set and
        // discards the clone made above.
        if (fieldNameDyn == null) { // 没有值
            return;
        }

        String valuetype = fieldNameDyn.getString("valuetype");
        if ("1".equals(valuetype)) { // 基础资料
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            String entityNumber = valuesource.getString("id");
            if (grpEntity.contains(entityNumber)) { // 是多级树形
                // For a source entity id X, the group standard entity is "Xgroupstandard". Both
                // the base entity id and the complex type are switched so lookups resolve against
                // it.
                String formId = entityNumber + "groupstandard";
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
            }

        }

        e.setNewEntityType(type);
    }

    /**
     * 获取辅助项的实际实体Id
     *
     * @param index 分录行索引
     * @return 实际实体Id
     */
    private String getEntityId(int index) {
        // This changes the groupstandard property on the model's live entity type, not on a copy.
        // It also writes a default group standard into the row. It returns the entity the row's
        // values come from, or null for other value types.
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp) type.getProperty("entryentity");
        IDataModel model = this.getModel();

        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", index);

        if (fieldNameDyn == null) { // 没有值
            return null;
        }

        String valuetype = fieldNameDyn.getString("valuetype");
        String entityNumber = null;
        if (AssistValueType.isBaseData(valuetype)) { // 基础资料
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            entityNumber = valuesource.getString("id");

            if (grpEntity.contains(entityNumber)) { // 是多级树形
                String formId = entityNumber + "groupstandard";
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));

                // The default group standard is the record with ispreset '1' and status 'C'. If
                // none exists, 0 is written, which getAssistTreeStyleInfo treats as no group
                // standard chosen.
                QFilter fispreset = new QFilter("ispreset", "=", '1');
                QFilter fstatus = new QFilter("status", "=", 'C');
                DynamicObject defaultSet = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{fispreset, fstatus});
                long defaultId = defaultSet == null ? 0 : defaultSet.getLong("id");
                model.setValue("groupstandard", defaultId, index);
            }
        } else if (AssistValueType.isAssistData(valuetype)) {  //辅助资料
            // Every assist-data item shares this one entity, whatever its assist type.
            entityNumber = "bos_assistantdata_detail";
        }

        return entityNumber;
    }

    /*获取列表中必须的除了核算维度以外的字段*/
    @Override
    protected String[] getFields() {
        // Lists the non-dimension columns that loadOtherEntryFilter copies from a scheme.
        // startasstlevel is included only when the grid has a data index for it, so schemes for
        // grids without that column never read it.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        Map<String, Integer> dataIndexMap = entryGrid.getDataIndex();
        if (dataIndexMap.containsKey("startasstlevel")) {
            return new String[]{"groupstandard", "showtype", "startasstlevel", "asstlevel", "textinput"};
        }
        return new String[]{"groupstandard", "showtype", "asstlevel", "textinput"};
    }

    @SdkDeprecated
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Runs after the superclass has built the query. The style of the qualifying row is stored
        // as JSON, or as "" when no row qualifies.
        super.beforeQuery(queryParam);
        Optional<AssistTreeStyleVO> styleVO = this.getAssistTreeStyleInfo();
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put(CACHE_KEY, styleVO.isPresent() ? SerializationUtils.toJsonString(styleVO.get()) : "");
    }

    public Optional<AssistTreeStyleVO> getAssistTreeStyleInfo() {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        Map<String, Integer> dataIndexMap = entryGrid.getDataIndex();
        AssistShowType showType;
        int assistLevel;
        int startAssistLevel;
        // Only selected rows are scanned, in selection order, and the first qualifying row is
        // returned. This is why loadOtherEntryFilter selects every row after loading.
        int[] selectRows = entryGrid.getSelectRows();
        for (int idx = 0; idx < selectRows.length; idx++) {
            int i = selectRows[idx];
            // showtype is parsed as an integer, so it must hold a numeric string on every selected
            // row.
            showType = AssistShowType.valueOf(Integer.parseInt((String) model.getValue("showtype", i)));
            assistLevel = (int) model.getValue("asstlevel", i);
            // Without a startasstlevel column the start level defaults to 1.
            startAssistLevel = 1;
            if (dataIndexMap.containsKey("startasstlevel")) { // 存在开始级次列时才取其值
                startAssistLevel = (int) model.getValue("startasstlevel", i);
            }
            // A row qualifies with FollowLevel, or with SpecificLevel and a nonzero end level. A
            // SpecificLevel row whose end level is still 0 is skipped.
            boolean isShowUp = ((showType == AssistShowType.FollowLevel) || (showType == AssistShowType.SpecificLevel && assistLevel != 0));
            if (isShowUp) {
                DynamicObject assisType = (DynamicObject) model.getValue("fieldname", i);
                if (assisType == null) { // 没有值
                    continue;
                }
                String valuetype = assisType.getString("valuetype");
                String entityId;
                if (AssistValueType.isBaseData(valuetype)) { // 基础资料
                    DynamicObject valuesource = assisType.getDynamicObject("valuesource");
                    if (valuesource == null) {
                        continue;
                    } else {
                        entityId = valuesource.getString("id");
                    }
                } else if (AssistValueType.isAssistData(valuetype)) { // 辅助资料
                    // An assist-data item needs its assistanttype present, but the entity used is
                    // always the shared assist data detail entity.
                    DynamicObject valuesource = assisType.getDynamicObject("assistanttype");
                    if (valuesource == null) {
                        continue;
                    } else {
                        entityId = "bos_assistantdata_detail";
                    }
                } else { // 主表字段等
                    continue;
                }

                AssistTreeStyleVO styleVO = new AssistTreeStyleVO();
                if (grpEntity.contains(entityId)) { // 多级树
                    // For grpEntity sources a group standard id of 0 means none was chosen. That
                    // row is skipped and the scan moves on to later selected rows.
                    Long value = (Long) model.getValue("groupstandard_id", i);
                    if (value == 0) { // 未选分组标准时跳过
                        continue;
                    } else {
                        styleVO.setCategory(value);
                    }
                }
                // The first row that passes every check ends the scan, so any later selected rows
                // are ignored.
                styleVO.setShowType(showType.getValue());
                styleVO.setEntityId(entityId);
                styleVO.setAssistProp(assisType.getString("flexfield"));
                styleVO.setStartSpecificLevel(startAssistLevel);
                styleVO.setSpecificLevel(assistLevel);
                return Optional.of(styleVO);
            }
        }
        return Optional.empty();
    }

    /**
     * 加载快照或方案的的辅助属性，及分组标准、末级汇总的方式及其他过滤条件。
     *
     * @param scheme 过滤条件
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        IDataModel model = this.getModel();
        MainEntityType type = model.getDataEntityType();
        EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
        ReportQueryParam queryParam = ((ReportShowParameter) this.getView().getFormShowParameter()).getReportQueryParam();
        String firstHyperQuery = this.getPageCache().get("firstHyperQuery");
        if (queryParam != null && !Objects.equals(firstHyperQuery, "true")) {
            FilterInfo filter = queryParam.getFilter();
            List<FilterItemInfo> flexFilterItems = (List<FilterItemInfo>) filter.getFlexFilterItems();
            // Items with an empty prop name are dropped here and again in the loop below.
            Set<String> flexFields = new HashSet<>(flexFilterItems.size());
            for (FilterItemInfo item : flexFilterItems) {
                String flex = item.getPropName();
                if (!StringUtils.isEmpty(flex)) {
                    flexFields.add(flex);
                }
            }
            // Assist types are loaded by their flexfield values and indexed by flexfield. If two
            // types share a flexfield, the one loaded last wins.
            Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype"
                    , new QFilter[]{new QFilter("flexfield", "in", flexFields)});
            Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
            for (DynamicObject assType : asstTypeMap.values()) {
                flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
            }

            // Existing rows are removed first so the rebuilt rows follow the filter items' order
            // starting at index 0.
            model.deleteEntryData("entryentity");
            for (FilterItemInfo item : flexFilterItems) {
                String flex = item.getPropName();
                if (StringUtils.isEmpty(flex)) {
                    continue;
                }

                // Flex items with no matching assist type create no row. Base-data types that lost
                // their valuesource are skipped too.
                DynamicObject asstType = flexFieldAndAssMap.get(flex);
                if (asstType != null) {
                    String entityNumber = null;
                    String valueType = asstType.getString("valuetype");
                    if (AssistValueType.isAssistData(valueType)) { //辅助资料
                        entityNumber = "bos_assistantdata_detail";
                    } else if (AssistValueType.isBaseData(valueType)) { // 基础资料
                        DynamicObject valueSource = asstType.getDynamicObject("valuesource");
                        if (valueSource == null) { // 维度丢失，直接忽略
                            continue;
                        } else {
                            entityNumber = valueSource.getString("id");
                        }
                    }

                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("fieldname", asstType.getPkValue(), rowIndex);
                    if (entityNumber != null) {
                        // The multi-base-data value property and its fbasedataid item property are
                        // both pointed at the row's entity, so the primary keys set next resolve
                        // against it. Only Set values are copied into the row.
                        MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("value");
                        prop.setBaseEntityId(entityNumber);
                        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                        baseProp.setBaseEntityId(entityNumber);
                        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
                        if (item.getValue() instanceof Set) {
                            Set<?> pkSet = (Set<?>) item.getValue();
                            model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
                        }
                    } else {
                        // Value types that are neither assist nor base data keep their filter
                        // value as free text.
                        model.setValue("textinput", item.getValue(), rowIndex);
                    }
                }
            }

            this.getPageCache().put("firstHyperQuery", "true");
        } else {

            // Scheme rows are copied by index, and rows are added while the model has fewer than
            // the scheme. Existing model rows beyond the scheme's count are left untouched.
            DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
            int count = model.getEntryRowCount("entryentity");
            String[] fields = this.getFields();
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i >= count) {
                    model.createNewEntryRow("entryentity");
                }
                /*这里从dynamicObject取值*/
                DynamicObject dyn = (DynamicObject) entryEntity.get(i);
                for (String field : fields) {
                    if (field.equals("groupstandard")) {
                        // groupstandard is restored only when the row's current fieldname, read
                        // from the model rather than the scheme, points to a grpEntity source.
                        // Otherwise it is cleared.
                        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
                        DynamicObject valuesource;
                        if (fieldNameDyn != null && (valuesource = fieldNameDyn.getDynamicObject("valuesource")) != null
                                && grpEntity.contains(valuesource.getString("id"))) {
                            // 是多级树形
                            String formId = valuesource.getString("id") + "groupstandard";
                            BasedataProp prop = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("groupstandard");
                            prop.setBaseEntityId(formId);
                            prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                            // The scheme stores the group standard as its id under
                            // "groupstandard_id".
                            Object val = dyn.get(field + "_id");
                            // The value is set inside beginInit/endInit, and the explicit
                            // updateView then refreshes that cell for the value set in init mode.
                            model.beginInit();
                            model.setValue("groupstandard", val, i);
                            model.endInit();
                            this.getView().updateView("groupstandard", i);
                        } else {
                            model.setValue("groupstandard", null, i);
                        }
                    } else {
                        // All other columns from getFields are copied directly. startasstlevel is
                        // included only when the grid has that column.
                        Object val = dyn.get(field);
                        model.setValue(field, val, i);
                    }
                }

            }

        }

        /*加载方案之后，要把辅助项全选中*/
        int count = model.getEntryRowCount("entryentity");
        // Every row is selected after either load path. getAssistTreeStyleInfo reads only selected
        // rows, so unselected loaded rows would yield no tree style.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] rows = IntStream.range(0, count).toArray();
        entryGrid.selectRows(rows, 0);
    }
}
