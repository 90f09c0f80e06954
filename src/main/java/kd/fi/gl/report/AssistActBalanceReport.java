/*
 * Rewrites and links the rows of an assist-dimension balance report. Before the query runs,
 * beforeQuery stores the name and number property names in the page cache for each selected
 * base-data dimension. processRowData reads that cache, fetches the base-data version that was
 * valid at each period's end date by masterid, and replaces each row's assid, number and name.
 * afterCreateColumn hides the currency, foreign-amount and quantity columns according to the
 * filter. A click on an account number copies the current filter, narrows it to the clicked row
 * and opens the subsidiary ledger in a new tab.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.sdk.fi.gl.extpoint.report.IReportSumByYear;
import kd.sdk.fi.gl.extpoint.report.SumByYearInfo;

public class AssistActBalanceReport extends AbstractReportFormPlugin {

    /**
     * Property key of the entry row field that holds the selected assist dimension; it is used
     * both to react to changes and to read entry rows.
     */
    private static final String FIELD_NAME = "fieldname";
    /**
     * Column keys that may be hidden when quantities are off; setColumnVisible hides a column only
     * if it also ends with "qty" or is "measureunit".
     */
    private static final String[] Qty_List = new String[]{"measureunit", "yearbeginqty", "periodbeginqty", "debitqty", "creditqty", "yeardebitqty", "yearcreditqty", "endqty"};

    @Override
    public void initialize() {
        super.initialize();
        // The hyperlink listener is registered at initialization so it is in place before the grid
        // can be clicked.
        addGridClickListners();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a change of the dimension field can change whether any row is manual text, so only
        // that field triggers the textinput refresh.
        if (FIELD_NAME.equals(propName)) {
            setVisibleAssistEntry();
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // When this parameter is off, rows are returned exactly as queried and none of the lookup
        // below runs.
        if (BillParamService.flexPersonalEnable()) {
            // The innermost map starts with null values as placeholders; the lookup loop fills
            // them, and an entry left null makes its row be skipped in the rewrite pass.
            Map<String, Map<Long, Map<Long, DynamicObject>>> flexfields = new HashMap<>(16);//key-flexfield，key-periodid，key-assid
            Map<Long, Date> periodMap = new HashMap<>(16);//key:periodid,value:enddate
            Map<String, String> flexFieldToValueSource = new HashMap<>(16);//key:flexfield,value:valuesource
            //收集辅助核算维度值
            for (DynamicObject dyn : rowData) {
                long assid = dyn.getLong("assid");
                // Rows without an assist value, a period or a flex field cannot be matched to base
                // data, so they are left untouched.
                if (assid == 0) {
                    continue;
                }
                DynamicObject period = dyn.getDynamicObject("period");
                if (period == null) {
                    continue;
                }
                boolean isBaseData = false;
                String flexfield = dyn.getString("flexfield");
                if (flexfield == null) {
                    continue;
                }
                // The value source is cached per flex field, so FlexUtils is asked only once per
                // field; a field enters the maps only when it is base data with a masterid
                // property.
                if (flexFieldToValueSource.containsKey(flexfield)) {
                    isBaseData = true;
                } else if (FlexUtils.isBaseDataAndMasteridProperty(flexfield)) {
                    isBaseData = true;
                    flexFieldToValueSource.put(flexfield, FlexUtils.getFlexProperty(flexfield).getValueSource());
                }
                if (isBaseData) {
                    java.util.Date enddate = period.getDate("enddate");
                    // The row's assid is used as the key, because the lookup below filters on
                    // masterid in these keys.
                    flexfields.computeIfAbsent(flexfield, k -> new HashMap<>(16)).computeIfAbsent(dyn.getLong("period_id"), k -> new HashMap<>(16)).put(assid, null);
                    // All rows of one period share its end date, so overwriting this entry for the
                    // same period id keeps a single value.
                    periodMap.put(dyn.getLong("period_id"), enddate);
                }
            }
            if (flexfields.isEmpty()) {
                return;
            }
            // The org comes from the form model, not from the row, and is used for every lookup.
            long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            //查找辅助核算维度值，key-flexfield,key-periodid
            for (Map.Entry<String, Map<Long, Map<Long, DynamicObject>>> entry : flexfields.entrySet()) {
                String flexfield = entry.getKey();
                Map<Long, Map<Long, DynamicObject>> periodEntryMap = flexfields.get(flexfield);
                for (Map.Entry<Long, Map<Long, DynamicObject>> periodEntry : periodEntryMap.entrySet()) {
                    Long periodId = periodEntry.getKey();
                    Date enddate = periodMap.get(periodId);
                    Map<Long, DynamicObject> assistMap = periodEntry.getValue();
                    QFilter qFilter = new QFilter("masterid", "in", assistMap.keySet());
                    String valueSource = flexFieldToValueSource.get(flexfield);
                    String nameNumberField = "number,name";
                    // beforeQuery writes "name,number" under this key. When both properties are
                    // the same, for example "number,number", only "number" is selected so the
                    // select list has no repeated column.
                    String nameFieldCache = this.getPageCache().get(valueSource);
                    if (StringUtils.isNotEmpty(nameFieldCache)) {
                        //动态获取名称和编码属性
                        nameNumberField = nameFieldCache;
                        String[] fieldArr = nameFieldCache.split(",");
                        if (Objects.equals(fieldArr[0], fieldArr[1])) {
                            nameNumberField = fieldArr[0];
                        }
                    }
                    // One query per flex field and period returns the base-data version valid at
                    // that period's end date. Each result is matched back to its placeholder by
                    // masterid.
                    DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valueSource, orgid, qFilter, "id,masterid," + nameNumberField, enddate);
                    for (DynamicObject assistObj : assistObjs) {
                        long masterid = assistObj.getLong("masterid");
                        if (assistMap.containsKey(masterid)) {
                            assistMap.put(masterid, assistObj);
                        }
                    }
                }
            }
            // The second pass writes the looked-up values into the rows; it uses the same flex
            // field, period and assid keys that the first pass collected.
            for (DynamicObject dyn : rowData) {
                long assid = dyn.getLong("assid");
                if (assid == 0) {
                    continue;
                }
                long periodId = dyn.getLong("period_id");
                // A zero period_id cannot be found in the period maps, so such rows are skipped.
                if (periodId == 0) {
                    continue;
                }
                String flexfield = dyn.getString("flexfield");
                if (flexfields.containsKey(flexfield)) {
                    Map<Long, Map<Long, DynamicObject>> periodidAssidAssistObj = flexfields.get(dyn.getString("flexfield"));
                    Map<Long, DynamicObject> assistMap = periodidAssidAssistObj.get(periodId);
                    if (assistMap == null || assistMap.isEmpty()) {
                        continue;
                    }
                    DynamicObject dynamicObject = assistMap.get(assid);
                    if (dynamicObject == null) {
                        continue;
                    }
                    String nameField = "name";
                    String numberField = "number";
                    // This cache entry is keyed by flex field, not by value source; fields[0] is
                    // the name property and fields[1] the number property, matching the order
                    // written in beforeQuery. Without a cache entry the defaults "name" and
                    // "number" are used.
                    String nameFieldCache = this.getPageCache().get(flexfield);
                    if (StringUtils.isNotEmpty(nameFieldCache)) {
                        String[] fields = nameFieldCache.split(",");
                        nameField = fields[0];
                        numberField = fields[1];
                    }
                    // assid is replaced by the base-data id as a String; getSubsiDiaryQueryParam
                    // later casts assid to String and parses it as a Long.
                    dyn.set("assid", dynamicObject.getString("id"));
                    dyn.set("assvalnumber", dynamicObject.getString(numberField));
                    dyn.set("assvalname", dynamicObject.getString(nameField));
                }
            }
        }
    }

    private void addGridClickListners() {
        ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(e -> {
            String name = e.getFieldName();
            // The row index is read from the model when the click happens, so the row data matches
            // the clicked line.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowDyn = (DynamicObject) control.getReportModel().getRowData(rowIndex);
            if ("accountnumber".equals(name)) {
                String number = rowDyn.getString("accountnumber");
                // Rows with a null or blank account number do not open the ledger.
                if (number == null || "".equals(number.trim())) {
                    return;
                }
                this.showSubsiDiaryRpt(rowDyn);
            }
        });
    }

    /**
     * 联查明细帐表.
     *
     * @param rowDyn 行数据.
     */
    private void showSubsiDiaryRpt(DynamicObject rowDyn) {
        // 先构造明细帐表报表跳转参数
        ReportShowParameter parameter = new ReportShowParameter();
        // Target report form; it opens in a new main tab.
        parameter.setFormId("gl_rpt_subsidiaryledger");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 构造报表查询参数
        ReportQueryParam queryParam = this.getSubsiDiaryQueryParam(rowDyn);
        // A null query param means getSubsiDiaryQueryParam has already shown a notification, so no
        // form is opened.
        if (queryParam != null) {
            parameter.setQueryParam(queryParam);
            // The account table and common assist type are passed along as custom parameters, next
            // to the filter.
            parameter.setCustomParam("accounttable", ((DynamicObject) this.getModel().getValue("accounttable")).getString("id"));
            parameter.setCustomParam("commonassisttype", this.getModel().getValue("commonassisttype"));

            // 跳转到联查明细帐表
            this.getView().showForm(parameter);
        }
    }

    /**
     * 修改部分过滤条件参数用于联查报表.
     *
     * @param rowDyn 行数据.
     * @return 新过滤条件的报表取数参数.
     */
    public ReportQueryParam getSubsiDiaryQueryParam(DynamicObject rowDyn) {
        // A new FilterInfo is built from copies of the original items, so the report's own filter
        // is left unchanged.
        FilterInfo filter = new FilterInfo();
        FilterInfo oriFilter = this.getQueryParam().getFilter();
        List<FilterItemInfo> items = oriFilter.getFilterItems();

        // 联查明细帐表的取数条件中,开始期间和截止期间都设置成与当前行期末期间一致的
        Long startPeriod = rowDyn.getLong("period_id");
        Long endPeriod = startPeriod;
        // Extension point: callReplace collects the plugin results, and only the first result is
        // used.
        PluginProxy<IReportSumByYear> pluginProxy = PluginProxy.create(null, IReportSumByYear.class,
                "kd.sdk.fi.gl.extpoint.report.IReportSumByYear", null);
        // 调用扩展实现插件接口
        List<SumByYearInfo> sumByYearInfos = pluginProxy.callReplace(plugin -> plugin.getSumByYearInfo(oriFilter, rowDyn));
        if (CollectionUtils.isNotEmpty(sumByYearInfos)) {
            SumByYearInfo sumByYearInfo = sumByYearInfos.get(0);
            if (sumByYearInfo.isSumByYear()) {
                int periodyear = sumByYearInfo.getPeriodYear();
                // 根据获取的年份获取开始期间和截止期间
                List<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> periodTuples = ReportUtils.generatePeriodTupleByYear(startPeriod, endPeriod);
                Optional<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> periodTupleOp = periodTuples.stream()
                        .filter(tuple -> Objects.equals(tuple.item1.getPeriodyear(), periodyear)).findFirst();
                if (periodTupleOp.isPresent()) {
                    Tuple<SubsidiaryPeriod, SubsidiaryPeriod> periodTuple = periodTupleOp.get();
                    startPeriod = periodTuple.item1.getPeriod();
                    endPeriod = periodTuple.item2.getPeriod();
                }
            }
        }

        // Every original item is copied with its compare type; only the two period bounds get new
        // values.
        for (FilterItemInfo item : items) {
            if (Objects.equals("startperiod", item.getPropName())) {
                filter.addFilterItem(item.getPropName(), startPeriod, item.getCompareType());
            } else if (Objects.equals("endperiod", item.getPropName())) {
                filter.addFilterItem(item.getPropName(), endPeriod, item.getCompareType());
            } else {
                filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
            }
        }

        // 修改辅助核算维度的过滤条件
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
        if (rowDyn.get("assvalname") != null) {
            String flexField = rowDyn.getString("flexfield");
            DynamicObject fieldDyn = getDynByFlex(flexField);
            // The row's flex field must match a dimension chosen in the entry; otherwise the user
            // is notified and null stops the drill-through.
            if (fieldDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行维度与过滤条件维度不匹配，无法进行联查。", "AssistActBalanceReport_0", "fi-gl-formplugin", new Object[0]));
                return null;
            } else if ("3".equals(fieldDyn.getString("valuetype"))) {
                // 文本类型按维度值名称过滤
                String ass = (String) rowDyn.get("assvalname");
                Set<Object> vals = new HashSet<>();
                vals.add(ass);
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
            } else {
                // 非文本是assid
                String ass = (String) rowDyn.get("assid");
                Set<Long> vals = new HashSet<>();
                // An empty assid gives a null value set instead of an empty one.
                if (ass == null || ass.isEmpty()) {
                    vals = null;
                } else {
                    vals.add(Long.parseLong(ass));
                }
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
            }
        }
        filter.setFlexFilterItems(flexFilter);
        // 修改科目
        if (rowDyn.get("accountid") != null) {
            // The account is found again by its number within the form's org and the filter's
            // account table, and the first id returned is used.
            QFilter faccountNumber = new QFilter("number", "=", rowDyn.getString("accountnumber"));
            long orgId = (long) this.getModel().getValue("org_id");
            DynamicObject accountTableDyn = (DynamicObject) filter.getValue("accounttable");
            if (accountTableDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("科目表不能为空。", "AssistActBalanceReport_1", "fi-gl-formplugin", new Object[0]));
                return null;
            }
            List<QFilter> otherFilters = new ArrayList<>(10);
            otherFilters.add(faccountNumber);
            Set<Long> id = AccountUtils.queryAccountIds(orgId, accountTableDyn.getLong("id"), otherFilters);
            filter.addFilterItem("account", id.iterator().next());
        }
        // 修改币别
        if (rowDyn.get("currencyid") != null) {
            // currencyid holds a currency object, so its id is what the filter receives.
            DynamicObject currencyDyn = (DynamicObject) rowDyn.get("currencyid");
            filter.addFilterItem("currency", currencyDyn.getLong("id"));
        }

        // 修改计量单位
        Set<Long> measureunits = new HashSet<>(2);
        if (Objects.nonNull(oriFilter.getDynamicObjectCollection("measureunits"))) {
            DynamicObjectCollection unitsDynColl = oriFilter.getDynamicObjectCollection("measureunits");
            for (DynamicObject dyn : unitsDynColl) {
                measureunits.add(dyn.getLong("id"));
            }
        }
        if (oriFilter.getBoolean("showqty")) {
            long measureunitId = rowDyn.getLong("measureunit_id");
            if (Objects.nonNull(measureunitId) && measureunitId != 0) {
                measureunits.clear();
                measureunits.add(measureunitId);
            }
        }
        filter.addFilterItem("measureunits", measureunits);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        // Common assist hyperlink conditions from the current query param and the row are added to
        // the new filter before it is returned.
        CommonAssistUtil.addComassitHyperParam(this.getQueryParam(), rowDyn, filter);
        return queryParam;
    }

    /**
     * Searches the entry rows in order and returns the dimension object of the first row whose
     * flex field matches, or null when none matches.
     */
    private DynamicObject getDynByFlex(String flexField) {
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        for (DynamicObject row : coll) {
            DynamicObject fieldDyn = (DynamicObject)row.getDynamicObject("fieldname");
            if (Objects.isNull(fieldDyn)) {
                continue;
            }
            String rowFlex = fieldDyn.getString("flexfield");
            if (flexField.equals(rowFlex)) {
                return fieldDyn;
            }
        }
        return null;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // The account book is found from the filter's org and book type and supplies the base
        // currency id.
        FilterInfo filter = event.getQueryParam().getFilter();
        String currency = filter.getString("currency");
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
        Long baseCurrency = book.getBaseCurrencyId();
        boolean isBaseCurrency = false;
        if (currency != null) {
            // The currency counts as base when the filter holds "basecurrency" or the base
            // currency id as text; for example, base id 1 and filter "1" give true.
            isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
        }
        // isBaseCurrency is passed both as the currency-column flag and as the base flag, so in
        // base currency the currency column and the "for" columns are hidden together.
        setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisibleAssistEntry();
    }

    /**
     * The textinput column is shown only if at least one entry row has value type "3", and it is
     * enabled on each such row and disabled on the other rows.
     */
    private void setVisibleAssistEntry() {
        IDataModel model = getModel();
        IFormView view = getView();
        int size = model.getEntryRowCount("entryentity");
        boolean isManualAssist = false;
        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
            if (fieldNameDyn != null &&  "3".equals(fieldNameDyn.getString("valuetype"))){
                isManualAssist = true;
                view.setEnable(true, i, "textinput");
            } else {
                view.setEnable(false, i, "textinput");
            }
        }
        view.setVisible(isManualAssist, "textinput");

    }

    /**
     * Walks column groups recursively. For each plain column only the first matching rule applies:
     * currency column, then columns ending in "for" when in base currency, then quantity columns
     * when quantities are off.
     */
    private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency, boolean showQty) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (key.equals("currencyid")) {
                    col.setHide(showCurrencyColumn);
                } else if (isBaseCurrency && key.endsWith("for")) {
                    col.setHide(isBaseCurrency);
                } else if (!showQty && (key.endsWith("qty") || key.equals("measureunit")) && Arrays.asList(Qty_List).contains(key)) {
                    col.setHide(!showQty);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        for (int idx = 0; idx < selectRows.length; idx++) {
            int i = selectRows[idx];
            DynamicObject assisType = (DynamicObject) this.getModel().getValue(FIELD_NAME, i);
            if (Objects.isNull(assisType)) {
                continue;
            }
            String valueType = assisType.getString("valuetype");
            if (AssistValueType.isManualTxt(valueType)) {
                continue;
            }
            // 辅助属性分录行,辅助核算维度字段同时选择多个选项时,需要根据选中字段的基础数据值类型设置名称的字段
            String valueSource = assisType.getString("valuesource_id");
            String flexField = assisType.getString("flexfield");
            BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
            // The same "name,number" string is stored under both the value source and the flex
            // field, because processRowData reads the cache by value source in the lookup and by
            // flex field in the rewrite; the order name-then-number must be kept.
            this.getPageCache().put(valueSource, String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
            this.getPageCache().put(flexField, String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
        }
    }

}
