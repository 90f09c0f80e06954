/*
 * Adapts a bill list to common assist dimensions. It works out which group of common dimensions
 * applies to the chosen organisations and book types, then reshapes the entity metadata, filter
 * columns and list columns to match, and narrows the query by that group. A FilterValueMode
 * decides where org and book type ids come from: cached common-search values, the defaults when
 * the filter mode is switched, or the current filter values. Shared state lives in the page cache:
 * the chosen group id, cached org and book type ids, the default org and book type, and a
 * firstComing flag that setFilter sets. ThreadCache keeps one entity type per mode within a
 * thread.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.formplugin.comassist.cache.ICommonAssistListCache;
import kd.fi.gl.formplugin.comassist.cache.impl.CommonAssistListPageCache;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class CommonAssistListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CommonAssistListPlugin.class);

    /**
     * Page-cache key that is absent until the first setFilter and "false" afterwards. getOrgID and
     * getBookTypeID fall back to every permitted id only when it is "false". getDefaultBookTypeID
     * computes a default only while it is absent.
     */
    private static final String FIRST_COMING = "firstComing";

    /**
     * Common-filter field names whose change clears the comassist filter values in
     * filterContainerSearchClick; getFilterFieldNames adds the book type field to these.
     */
    private static final List<String> FILTER_FIELD_NAMES =
            Arrays.asList("org.id", "commonassisttype");

    /**
     * A single service instance, fetched once when the class loads. Every group, combo and scope
     * lookup in this class goes through it.
     */
    protected static final ICommonAssistService COMMON_ASSIST_SERVICE =
            (ICommonAssistService) BDGLServiceFactory.getService(ICommonAssistService.class);

    /**
     * Created lazily by getListCache on top of the page cache; never read directly elsewhere in
     * this class.
     */
    private ICommonAssistListCache listCache;

    /**
     * 获取新实体类型: 按 filterMode 对应的公共维度分组修改单据实体, 结果按 filterMode 放入线程缓存. FilterMode说明: <br>
     * a.COMMON_SEARCH_CACHE 使用了普通查询, 使用缓存的公共维度分组 <br>
     * b.SWITCH_MODEL 切换了过滤模式, 使用默认组织 账簿获取Minimal Group <br>
     * c.DEFAULT 如果条件查询过滤了公共维度(即有公共维度下拉框)则使用下拉框值; 否则按组织 账簿获取Minimal Group
     */
    private MainEntityType getNewBillEntityType(FilterValueMode filterMode, GroupOption groupOption) {
        // The key joins the runtime class name and the mode, so each subclass and each mode has
        // its own entry. The supplier runs only when that key has no value yet in the thread
        // cache.
        return (MainEntityType) ThreadCache.get(
                this.getClass().getName() + ".getNewBillEntityType" + filterMode,
                () -> {
                    // Starts from the metadata of the list's bill entity. When the group is empty,
                    // this type is returned unmodified.
                    MainEntityType newBillEntityType =
                            MetadataServiceHelper.getDataEntityType(getBillEntity());
                    CommonAssistGroup group = getCommonAssistGroup(filterMode, groupOption);
                    if (group.isNotEmpty()) {
                        // 按分组修改实体元数据
                        newBillEntityType =
                                (MainEntityType) ComAssistTableService.modifyEntityType(group,
                                        newBillEntityType);
                    }
                    return newBillEntityType;
                });
    }

    /**
     * Builds the wrapper on first use. Values it stores are kept in the page cache rather than in
     * this object.
     */
    protected ICommonAssistListCache getListCache() {
        if (listCache == null) {
            listCache = new CommonAssistListPageCache(getPageCache());
        }
        return listCache;
    }

    /**
     * {@link FilterContainer#isCommonSearch} 是否进行了普通查询
     */
    private boolean isCommonSearch(FilterContainer filterContainer) {
        // Reads the container's isCommonSearch field by reflection on every call; makeAccessible
        // allows a non-public field to be read.
        Field isCommonSearchField = ReflectionUtils.findField(FilterContainer.class, "isCommonSearch");
        ReflectionUtils.makeAccessible(isCommonSearchField);
        return (boolean) ReflectionUtils.getField(isCommonSearchField, filterContainer);
    }

    @Override
    public void initialize() {
        super.initialize();

        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        // Runs when the filter container initialises. First it records the org and book type ids
        // chosen in the common filter, then it picks a mode. In COMMON_SEARCH_CACHE mode it adds
        // the group combo, swaps the entity type and appends the comassist filter columns of the
        // group.
        filterContainer.addFilterContainerInitListener(evt -> {
            FilterKeyValueCollections allFilterValues = filterContainer.getCachedFilterValues().getOtherFilterValues();
            // A scheme filter is detected only by the other-filter key "schemefilter"; null other
            // values count as not a scheme filter.
            boolean isSchemeFilter = allFilterValues != null && "schemefilter".equals(allFilterValues.getFilterKey());

            Map<String, ControlFilter> controlFiltersMap = filterContainer.getContext().getControlFiltersMap();
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            // Ids are taken from the control filter of each org or book type column. Empty
            // selections are widened by getAvailableOrgIds or getAvailableBookTypeIds.
            // getAvailableBookTypeIds reads org ids through COMMON_SEARCH_CACHE, so it sees the
            // org ids stored here only when the org column comes before the book type column.
            if (!isSchemeFilter && !commonFilterColumns.isEmpty() && !controlFiltersMap.isEmpty()) {
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    String filterFieldName = commonFilterColumn.getFilterFieldName();
                    if (filterFieldName.startsWith(this.getOrgKey()) && controlFiltersMap.containsKey(filterFieldName)) {
                        this.getListCache().setCommonSearchOrgIds(this.getAvailableOrgIds(CommonAssistUtil.getIdsInControlFilter(getView(), this.getOrgKey(), "bos_org", controlFiltersMap.get(filterFieldName))));
                    }
                    if (filterFieldName.startsWith(this.getBookTypeKey()) && controlFiltersMap.containsKey(filterFieldName)) {
                        this.getListCache().setCommonSearchBookTypeIds(this.getAvailableBookTypeIds(CommonAssistUtil.getIdsInControlFilter(getView(), this.getBookTypeKey(), "bd_accountbookstype", controlFiltersMap.get(filterFieldName))));
                    }
                }
            }

            FilterValueMode filterMode;

            // A scheme filter gives COMMON_SEARCH_CACHE only when a common search was run,
            // otherwise DEFAULT. Any other filter always gives COMMON_SEARCH_CACHE. In DEFAULT
            // mode this listener only resets the group id.
            if(isSchemeFilter)
                filterMode = isCommonSearch(filterContainer) ? FilterValueMode.COMMON_SEARCH_CACHE : FilterValueMode.DEFAULT;
            else
                filterMode = FilterValueMode.COMMON_SEARCH_CACHE;

            // 重置公共维度分组
            this.getListCache().setCommonSearchGroupId("empty");
            // The group id was just reset to "empty". getGroupFilterColumn may set it again when
            // exactly one group is available, and the combo handling below may override it.
            if (filterMode == FilterValueMode.COMMON_SEARCH_CACHE) {
                Optional<CommonFilterColumn> groupFilterColumn = getGroupFilterColumn(filterMode);
                groupFilterColumn.ifPresent(filterColumn -> {
                    // 放置公共维度分组下拉框
                    evt.getCommonFilterColumns().add(filterColumn);

                    // Keeps the group id from the control filter only if it matches a combo item;
                    // otherwise it takes the first default value. Example: items A and B with
                    // filter value B gives B; filter value C gives A, the default set by
                    // getGroupFilterColumn.
                    String groupId = CommonAssistUtil.getGroupIdInControlFilter(filterColumn, controlFiltersMap);
                    boolean isContains = false;
                    for (ComboItem comboItem : filterColumn.getComboItems()) {
                        if (comboItem.getValue().equals(groupId)) {
                            this.getListCache().setCommonSearchGroupId(groupId);
                            isContains = true;
                            break;
                        }
                    }
                    if (!isContains) {
                        List<Object> defaultValues = filterColumn.getDefaultValues();
                        if (CollectionUtils.isNotEmpty(defaultValues)) {
                            this.getListCache().setCommonSearchGroupId(defaultValues.get(0).toString());
                        }
                    }
                });
                // Must follow the group id handling above, because in this mode the entity type is
                // built from the cached group id. Otherwise it would read "empty" or a stale id.
                filterContainer.setEntityType(getNewBillEntityType(filterMode, this.getGroupOption()));
                // Uses the same cached group id as the entity type, so the added filter columns
                // match the modified metadata.
                CommonAssistGroup group = getCommonAssistGroup(filterMode, this.getGroupOption());
                if (group.isNotEmpty()) {
                    evt.getCommonFilterColumns().addAll(ComAssistTableService.getCommonFilterColumns(group, (ListView) this.getView()));
                }
            }
        });

        // On a filter mode switch, the entity type is rebuilt from the default org and book type.
        // Every filter column whose field name contains "comassist" is removed from each
        // FilterGridView, then the columns of the new group are added back, so no columns of an
        // earlier group remain.
        filterContainer.addSwitchModeListener(evt -> {
            filterContainer.setEntityType(this.getNewBillEntityType(FilterValueMode.SWITCH_MODEL, this.getGroupOption()));
            filterContainer.getItems().stream()
                    .filter(FilterGridView.class::isInstance)
                    .map(FilterGridView.class::cast)
                    .forEach(filterGrid -> {
                        List<FilterColumn> filterColumns = filterGrid.getFilterColumns();
                        filterColumns.removeIf(filterColumn -> filterColumn.getFieldName().contains("comassist"));
                    });
            CommonAssistGroup group = this.getCommonAssistGroup(FilterValueMode.SWITCH_MODEL, this.getGroupOption());
            if (group.isNotEmpty()) {
                filterContainer.getItems().stream()
                        .filter(FilterGridView.class::isInstance)
                        .map(FilterGridView.class::cast)
                        .forEach(filterGrid -> {
                            List<FilterColumn> filterColumns = filterGrid.getFilterColumns();
                            filterColumns.addAll(ComAssistTableService.getCommonFilterColumns(group, (ListView) this.getView()));
                        });
            }
        });
    }

    // region 通用的添加公共维度下拉框字段
    protected Optional<CommonFilterColumn> getGroupFilterColumn(FilterValueMode filterMode) {
        // Book type ids are derived from the org ids under the same mode, so orgs must be resolved
        // first.
        List<Long> orgIdList = this.getOrgID(filterMode);
        List<Long> bookTypeIdList = this.getBookTypeID(orgIdList, filterMode);
        // 获取所有 可选的分组
        List<ComboItem> comboItems = COMMON_ASSIST_SERVICE.batchGetGroupComboItem(orgIdList, bookTypeIdList,
                this.getGroupOption());
        // No options returns empty and leaves the group id unchanged. Exactly one option is stored
        // as the group id with no combo shown. Two or more options give a required single-select
        // combo whose default is the first item.
        if (CollectionUtils.isEmpty(comboItems)) {
            return Optional.empty();
        } else if (comboItems.size() == 1) {
            // 唯一的选项
            this.getListCache().setCommonSearchGroupId(comboItems.get(0).getValue());
            // 不显示下拉框
            return Optional.empty();
        }
        IFormView view = this.getView();
        FilterContainer filterContainer = (FilterContainer) view.getControl("filtercontainerap");
        // The column takes whatever entity type the container holds at this moment; in the init
        // listener that is before setEntityType replaces it.
        MainEntityType entityType = filterContainer.getEntityType();
        ControlContext controlContext = filterContainer.getContext();
        // 添加过滤字段
        CommonFilterColumn filterColumn = new CommonFilterColumn();
        filterColumn.setCaption(new LocaleString(ResManager.loadKDString("公共维度", "CommonAssistListPlugin_0", "fi-gl-formplugin", new Object[0])));
        filterColumn.setEntityType(entityType);
        filterColumn.setFieldName("commonassisttype");
        filterColumn.setView(view);
        filterColumn.setContext(controlContext);
        filterColumn.setMulti(false);
        filterColumn.initProperties();
        filterColumn.setComboItems(comboItems);
        // 默认选中第一个
        ComboItem item = comboItems.get(0);
        filterColumn.setDefaultValue(item.getValue());
        filterColumn.setMustInput(true);
        return Optional.of(filterColumn);
    }

    // region 获取普通查询或组合查询公共维度字段
    protected List<CommonFilterColumn> getCommonFilterColumns(ComAssistTable comAssistTable, ListView view) {
        // The predicate accepts every value, so no column is dropped for visibility.
        return ComAssistTableService.getCommonFilterColumns(comAssistTable, view, isVisible -> true);
    }
    // endregion

    // endregion

    @Override
    public void beforeBindData(final EventObject e) {
        // Visibility is decided with the DEFAULT-mode group. Shown list columns whose key contains
        // "comassist" are matched on the part before the first dot against the group's field
        // index. Example: "comassist3.name" is checked as "comassist3".
        super.beforeBindData(e);
        CommonAssistGroup group = getCommonAssistGroup(FilterValueMode.DEFAULT, this.getGroupOption());
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) (e.getSource());
            billList.getShowListColumns().forEach(column -> {
                String columnKey = column.getListFieldKey();
                if (columnKey.contains("comassist")) {
                    int visible = group.getFieldIndex().containsKey(columnKey.split("\\.")[0])
                            ? ControlVisible.show.value
                            : ControlVisible.hide.value;
                    Optional<Map<String, Object>> userConfigColumnSettings = Optional
                            .ofNullable((Map<String, Object>) column.getUserConfigColumnSettings());
                    // A column in the group becomes visible only if the user has no visible
                    // setting, so a user's own choice is kept. A column outside the group is
                    // always forced hidden.
                    if (visible == ControlVisible.show.value) {
                        userConfigColumnSettings.ifPresent(config -> config.putIfAbsent("visible", ControlVisible.show.value));
                    } else {
                        userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
                    }
                }
            });
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Installs ComAssistListDataProvider only when no provider has been set yet, so an
        // existing provider is kept.
        if (Objects.isNull(args.getListDataProvider())) {
            args.setListDataProvider(new ComAssistListDataProvider(this.getView()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The incoming columns are logged only while DebugTrace is enabled.
        if (DebugTrace.enable()) {
            logger.info("CommonAssistListPlugin beforeCreateListColumns args : " + args.getListColumns().toString());
        }
        // List columns are reshaped with the DEFAULT-mode group, which prefers the combo value in
        // the view over the cached group id.
        ComAssistTableService.modifyListColumn(this.getCommonAssistGroup(FilterValueMode.DEFAULT, this.getGroupOption()), args.getListColumns());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs only when a commonassisttype value is present. It adds a book type or org scope for
        // that group, then rebuilds the list without any commonassisttype condition. FIRST_COMING
        // is set to "false" in every case, so later id lookups fall back to every permitted org
        // and book type.
        super.setFilter(e);
        Optional<String> groupIdInFilters = this.getGroupIdInFilters(e);
        groupIdInFilters.ifPresent(groupId -> {
            List<Long> orgIds = getOrgID();
            List<Long> bookTypeIds = getBookTypeID(orgIds);
            List<QFilter> qFilters = e.getQFilters();

            // With several book types, the book types are narrowed for the first org only.
            // Example: orgs [1] and book types [10, 20] keep those of 10 and 20 that fit the
            // group. Otherwise orgs are narrowed against the single book type, using the property
            // "org".
            if (bookTypeIds.size() > 1) {
                // 多选账簿, 取公共部分
                Set<Long> finalBookTypeIds = COMMON_ASSIST_SERVICE.filterBookTypeWithGroup(orgIds.get(0), bookTypeIds, groupId, this.getGroupOption());
                qFilters.add(new QFilter(this.getBookTypeKey(), "in", finalBookTypeIds));
            } else {
                // 单个账簿时按分组过滤组织
                Set<Long> finalOrgIds = COMMON_ASSIST_SERVICE.filterOrgWithGroup(orgIds, bookTypeIds.get(0), groupId, this.getGroupOption());
                qFilters.add(new QFilter("org", "in", finalOrgIds));
            }
            // The scope filter is added before the rebuild, so it survives it. The event's list is
            // cleared and refilled in place rather than replaced.
            List<QFilter> noIncludeComAssistTypeFilterList = this.removeCommonAssistTypeFilter(qFilters);
            qFilters.clear();
            qFilters.addAll(noIncludeComAssistTypeFilterList);
        });
        this.getPageCache().put(FIRST_COMING, "false");
    }

    /**
     * 从过滤条件中取公共维度分组id
     */
    protected Optional<String> getGroupIdInFilters(SetFilterEvent e) {
        // Null or empty filters give empty. Otherwise each QFilter is split with recombine and the
        // first commonassisttype condition wins, its value turned into a string.
        List<QFilter> filters = e.getQFilters();
        if (CollectionUtils.isEmpty(filters)) {
            return Optional.empty();
        }
        for (QFilter qFilter : filters) {
            for (QFilter filter : qFilter.recombine()) {
                if ("commonassisttype".equals(filter.getProperty())) {
                    return Optional.ofNullable(filter.getValue().toString());
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Adjusts custom filter values before the search runs. A commonassisttype entry with a
        // value is checked against the groups of the selected orgs and book types, but only when
        // both id lists are non-empty. The continue skips the clearing rule below for that entry.
        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues : customFilterValuesList) {
            if (filterValues.getFieldName().equalsIgnoreCase("commonassisttype") && !filterValues.unlimitedValue()) {
                List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
                List<Long> bookTypeIds = GLUtil.getCustomFilterIds(this.getView(), this.getBookTypeFieldName());
                if (orgIds != null && !orgIds.isEmpty() && bookTypeIds != null && !bookTypeIds.isEmpty()) {
                    List<ComboItem> comboItems = COMMON_ASSIST_SERVICE.batchGetGroupComboItem(orgIds, bookTypeIds,
                            this.getGroupOption());
                    // No available group replaces the values with a single empty string. Otherwise
                    // values not among the options are dropped, and the first option is used if
                    // none remain. Example: value X with options A and B becomes A.
                    if (comboItems.isEmpty()) {
                        // 无可选分组, 清空公共维度值
                        filterValues.getValues().clear();
                        filterValues.getValues().add("");
                        continue;
                    }
                    // 只保留可选分组中的值, 都不在时取第一个分组
                    Set<String> commonAssistTypeSet = comboItems.stream()
                            .map(ComboItem::getValue)
                            .collect(Collectors.toSet());
                    filterValues.getValues().removeIf(value -> !commonAssistTypeSet.contains(value.toString()));
                    if (filterValues.getValues().isEmpty()) {
                        filterValues.getValues().add(comboItems.get(0).getValue());
                    }
                }
                continue;
            }
            // 常用过滤改了组织、账簿或公共维度类型时, 清空公共维度字段的值
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            if (currentCommonFilter != null && !currentCommonFilter.isEmpty()
                    && CollectionUtils.isNotEmpty(currentCommonFilter.get("FieldName"))
                    && this.getFilterFieldNames().stream().anyMatch(currentCommonFilter.get("FieldName")::contains)
                    && filterValues.getFieldName().startsWith("comassist") && !filterValues.unlimitedValue()) {
                filterValues.getValues().clear();
                filterValues.getValues().add("");
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Checks run after the search click and stop it with a KDBizException. With common assist
        // enabled, orgs and book types may not both be multi-selected. Outside the common filter,
        // the selected orgs and book types must share the same common assist setup.
        List<Long> orgIds = this.getOrgID();
        List<Long> bookTypeIds = this.getBookTypeID(orgIds);
        boolean commonAssistEnabled = CommonAssistUtil.isCommonAssistEnabled();
        if (commonAssistEnabled && orgIds.size() > 1 && bookTypeIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("启用公共维度时，不允许“组织”和“账簿”均多选查询。",
                    "CommonAssistListPlugin_1", "fi-gl-formplugin", new Object[0]));
        }
        boolean isCommonFilter = args.getCurrentCommonFilter() != null && !args.getCurrentCommonFilter().isEmpty();
        if (!isCommonFilter && commonAssistEnabled
                && !CommonAssistUtil.isSameCommonAssist(new HashSet<>(orgIds), new HashSet<>(bookTypeIds))) {
            throw new KDBizException(ResManager.loadKDString("所选组织及账簿对应公共维度不一致，请重新筛选。",
                    "CommonAssistListPlugin_2", "fi-gl-formplugin", new Object[0]));
        }
    }

    protected enum FilterValueMode {
        COMMON_SEARCH_CACHE, SWITCH_MODEL, DEFAULT
    }

    /**
     * 获取公共维度表: 按 filterValueMode 取组织、账簿, 返回其最大公共维度表, 结果按 filterValueMode 放入线程缓存;
     * 未启用公共维度时返回空.
     *
     * @param filterValueMode 过滤值模式
     * @return 公共维度表
     */
    @Deprecated
    protected Optional<ComAssistTable> getCommonAssistTable(FilterValueMode filterValueMode) {
        // Returns empty without touching the thread cache when common assist is disabled.
        // Otherwise the largest common assist table of the mode's orgs and book types is cached
        // per mode.
        if (!CommonAssistUtil.isCommonAssistEnabled()) {
            return Optional.empty();
        }
        return  (Optional<ComAssistTable>) ThreadCache.get(
                this.getClass().getName() + ".getCommonAssistTable_" + filterValueMode,
                () -> {
                    List<Long> orgIdList = this.getOrgID(filterValueMode);
                    List<Long> bookTypeIdList = this.getBookTypeID(orgIdList, filterValueMode);
                    return ComAssistTable.tryGetMaxComAssist(
                            new HashSet<>(orgIdList), new HashSet<>(bookTypeIdList));
                },
                true
            );
    }

    @Deprecated
    protected Optional<ComAssistTable> getCommonAssistTable() {
        // Same as the mode variant with DEFAULT, so org and book type ids come from the current
        // filters.
        return this.getCommonAssistTable(FilterValueMode.DEFAULT);
    }

    protected String getBillEntity() {
        // The entity id of the list model; it keys FieldConfig lookups and the permission queries
        // below.
        return ((ListView) this.getView()).getListModel().getEntityId();
    }

    /**
     * 功能}{NSECTI<br>
     * 说明: 获取实体中组织字段 key 获取法使用静态方法 {@link FieldConfig#getOrgAndBookTypeFieldKey} {/NSECTI}
     *
     * @return the org key
     */
    public String getOrgKey() {
        // item1 of the org and book type key pair for this entity.
        return (String) FieldConfig.getOrgAndBookTypeFieldKey(this.getBillEntity()).item1;
    }

    /**
     * 功能}{NSECTI<br>
     * 说明: 获取实体中账簿字段 key 获取法使用静态方法 {@link FieldConfig#getOrgAndBookTypeFieldKey} {/NSECTI}
     *
     * @return the book type key
     */
    public String getBookTypeKey() {
        // item2 of the same pair.
        return (String) FieldConfig.getOrgAndBookTypeFieldKey(this.getBillEntity()).item2;
    }

    // region 获取默认的组织或者账簿

    /**
     * 获取默认的组织id. 先从页面缓存获取, 若缓存未命中则取当前实体有查看权限的组织中的默认核算组织并写入缓存
     *
     * @return default org id
     */
    protected Long getDefaultOrgID() {
        // "initorg" holds the cached default, with 0 meaning unset. If no default org is found, 0
        // is stored, so the lookup runs again on the next call.
        long defaultOrg = Long.parseLong(Optional.ofNullable((String) this.getPageCache().get("initorg")).orElse("0"));
        if (defaultOrg == 0L) {
            List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getBillEntity(), false, PermissonType.VIEW);
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            this.getPageCache().put("initorg", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }

    /**
     * 获取默认的账簿id. 先从页面缓存获取, 首次进入且缓存未命中时取默认组织的第一个账簿并写入缓存
     *
     * @return default book type id
     */
    protected Long getDefaultBookTypeID() {
        // "initbt" holds the cached default book type. It is computed only before the first
        // setFilter, as the first book type of the default org, or 0 if there is none. After that,
        // the cached value or 0 is returned.
        long defaultOrg = Long.parseLong(Optional.ofNullable((String) this.getPageCache().get("initbt")).orElse("0"));
        if (this.getPageCache().get(FIRST_COMING) == null && defaultOrg == 0L) {
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(this.getDefaultOrgID()).stream()
                    .mapToLong(item -> Long.parseLong(item.getValue())).findFirst().orElse(0L);
            this.getPageCache().put("initbt", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }
    // endregion

    // region 获取组织或者账簿Id
    protected List<Long> getOrgID() {
        // Selected org ids come first. If none are selected and setFilter has run, every permitted
        // org is used. If still none, a single default org is used. Example: before any setFilter
        // with nothing selected, the result is [defaultOrg]. The result is always written to
        // "alluseorg".
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(getView(), getOrgKey());
        if (CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))) {
            filterValues = AccSysUtil.getAcctOrgPkList(getBillEntity(), Boolean.FALSE, PermissonType.VIEW);
        }
        List<Long> orgIds = CollectionUtils.isEmpty(filterValues) ? Collections.singletonList(
                this.getDefaultOrgID()) : filterValues;
        this.getView().getPageCache().put("alluseorg", JSONObject.toJSONString(orgIds));
        return orgIds;
    }

    /**
     * 获取组织列表. FilterValueMode说明: <br>
     * a.COMMON_SEARCH_CACHE 执行普通查询, 使用缓存的组织列表, 缓存为空时按过滤条件获取并写入缓存 <br>
     * b.SWITCH_MODEL 切换了过滤模式, 使用默认组织 <br>
     * c.DEFAULT 按过滤条件获取组织
     *
     * @param filterValueMode 过滤值模式
     * @return the org id
     */
    protected List<Long> getOrgID(FilterValueMode filterValueMode) {
        List<Long> orgIds;
        // A cached list is reused and "alluseorg" is refreshed. Only null, not an empty list,
        // triggers computing the ids and caching them.
        if (filterValueMode == FilterValueMode.COMMON_SEARCH_CACHE) {
            orgIds = this.getListCache().getCommonSearchOrgIds();
            if (orgIds != null) {
                this.getView().getPageCache().put("alluseorg", JSONObject.toJSONString(orgIds));
            } else {
                orgIds = this.getOrgID();
                this.getListCache().setCommonSearchOrgIds(orgIds);
            }
        } else if (filterValueMode == FilterValueMode.SWITCH_MODEL) {
            // A mutable one-element list holding the default org; "alluseorg" is updated to match.
            orgIds = Lists.newArrayList(this.getDefaultOrgID());
            this.getView().getPageCache().put("alluseorg", JSONObject.toJSONString(orgIds));
        } else {
            orgIds = this.getOrgID();
        }
        return orgIds;
    }

    protected List<Long> getBookTypeID(List<Long> orgIdList) {
        // For gl_voucher_ref the main book type is always returned, ignoring the filters and
        // orgIdList.
        if ("gl_voucher_ref".equals(getBillEntity())) {
            return Collections.singletonList(AccSysUtil.getMainBookTypeId());
        }
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(getView(),
                getBookTypeKey());
        // With nothing selected after setFilter, book types come from the data permission of the
        // given orgs; if still empty, the single default book type is used.
        if (CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))) {
            filterValues = AccSysUtil.getBookTypeDataPermission(orgIdList);
        }
        return CollectionUtils.isEmpty(filterValues) ? Collections.singletonList(
                this.getDefaultBookTypeID()) : filterValues;
    }

    /**
     * 获取账簿列表. FilterValueMode说明: <br>
     * a.COMMON_SEARCH_CACHE 执行普通查询, 使用缓存的账簿列表, 缓存为空时按过滤条件获取并写入缓存 <br>
     * b.SWITCH_MODEL 切换了过滤模式, 使用默认账簿 <br>
     * c.DEFAULT 按过滤条件获取账簿
     */
    protected List<Long> getBookTypeID(List<Long> orgIdList, FilterValueMode filterValueMode) {
        List<Long> bookTypeIds;
        // Same cache rule as the org variant: only a null cache entry is filled. No
        // "alluseorg"-like key is written for book types.
        if (filterValueMode == FilterValueMode.COMMON_SEARCH_CACHE) {
            bookTypeIds = this.getListCache().getCommonSearchBookTypeIds();
            if (bookTypeIds == null) {
                bookTypeIds = this.getBookTypeID(orgIdList);
                this.getListCache().setCommonSearchBookTypeIds(bookTypeIds);
            }
        } else if (filterValueMode == FilterValueMode.SWITCH_MODEL) {
            bookTypeIds = Lists.newArrayList(this.getDefaultBookTypeID());
        } else {
            bookTypeIds = this.getBookTypeID(orgIdList);
        }
        return bookTypeIds;
    }
    // endregion

    // region 获取公共维度分组
    CommonAssistGroup getCommonAssistGroup(FilterValueMode filterValueMode, GroupOption groupOption) {
        // 普通查询
        if (FilterValueMode.COMMON_SEARCH_CACHE == filterValueMode) {
            // The cached group id is used as is, and groupOption is ignored. After the init reset
            // the id may be "empty".
            return (CommonAssistGroup) COMMON_ASSIST_SERVICE.getGroup(this.getListCache().getCommonSearchGroupId());
        }
        // 切换模式时不使用下拉框选择的公共维度分组
        if (FilterValueMode.SWITCH_MODEL == filterValueMode) {
            // Uses the default org and book type, ignoring both the combo and the cached group id.
            List<Long> orgID = this.getOrgID(filterValueMode);
            List<Long> bookTypeID = this.getBookTypeID(orgID, filterValueMode);
            return (CommonAssistGroup) COMMON_ASSIST_SERVICE.getMinimalGroup(orgID, bookTypeID,
                    groupOption);
        }
        // DEFAULT mode: the combo value in the view wins, then the cached group id. If no group is
        // found for that id, the minimal group of the current orgs and book types is used.
        Optional<String> filterValue = CommonAssistUtil.getCommonAssistGroupFilterColumnValue(this.getView(),
                "commonassisttype");
        CommonAssistGroup group = (CommonAssistGroup) COMMON_ASSIST_SERVICE.getGroup(filterValue.orElseGet(() -> this.getListCache().getCommonSearchGroupId()));
        if (Objects.nonNull(group)) {
            return group;
        }
        List<Long> orgID = this.getOrgID(filterValueMode);
        List<Long> bookTypeID = this.getBookTypeID(orgID, filterValueMode);
        return (CommonAssistGroup) COMMON_ASSIST_SERVICE.getMinimalGroup(orgID, bookTypeID, groupOption);
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // 导出时加载公共维度引用字段
        if (CommonAssistUtil.isCommonAssistEnabled()) {
            // The exported rows are wrapped in a list for loadReference, and only while common
            // assist is enabled.
            CommonAssistUtil.loadReference(Arrays.asList(e.getQueryValues()));
        }
    }

    GroupOption getGroupOption() {
        // Every group lookup and combo query in this class passes this option.
        return GroupOption.COMMON;
    }
    // endregion

    String getBookTypeFieldName() {
        // A book type key k gives "k.id", the form used for custom filter ids and field names.
        return this.getBookTypeKey() + ".id";
    }

    List<String> getFilterFieldNames() {
        // Copies the constant, since Arrays.asList is fixed-size and cannot take the extra name.
        List<String> allFilterFieldNameList = new ArrayList(FILTER_FIELD_NAMES);
        allFilterFieldNameList.add(this.getBookTypeFieldName());
        return allFilterFieldNameList;
    }

    /**
     * 未选组织时取当前实体所有有查看权限的组织, 否则原样返回
     */
    List<Long> getAvailableOrgIds(List<Long> checkOrgIds) {
        // An empty selection becomes a new list of every org with view permission for the entity.
        // A non-empty selection is returned as the same list.
        if (checkOrgIds.isEmpty()) {
            return new ArrayList(AccSysUtil.getAcctOrgPkList2(this.getBillEntity(), false, PermissonType.VIEW));
        }
        return checkOrgIds;
    }

    List<Long> getAvailableBookTypeIds(List<Long> checkBookTypeIds) {
        // 获取根据组织过滤的账簿
        List<Long> orgIds = this.getOrgID(FilterValueMode.COMMON_SEARCH_CACHE);
        List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
        if (bookTypeComboList.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> bookTypeSet = bookTypeComboList.stream()
                .map(ComboItem::getValue)
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        // 若未选账簿则取组织包含的所有账簿
        if (checkBookTypeIds.isEmpty()) {
            return new ArrayList(bookTypeSet);
        }
        // 去掉不属于这些组织的账簿
        checkBookTypeIds.removeIf(bookTypeId -> !bookTypeSet.contains(bookTypeId));
        // 若选中的账簿都不属于这些组织, 取第一个账簿
        if (checkBookTypeIds.isEmpty()) {
            checkBookTypeIds.add(Long.parseLong(bookTypeComboList.get(0).getValue()));
        }
        return checkBookTypeIds;
    }

    List<QFilter> removeCommonAssistTypeFilter(List<QFilter> qFilters) {
        // Each QFilter is split with recombine, and every part that is not a commonassisttype
        // condition is kept as its own entry; the capacity 8 is only an initial size.
        List<QFilter> filterList = new ArrayList<>(8);
        for (QFilter qFilter : qFilters) {
            Arrays.stream(qFilter.recombine())
                    .filter(filter -> !"commonassisttype".equals(filter.getProperty()))
                    .forEach(filterList::add);
        }
        return filterList;
    }
}
