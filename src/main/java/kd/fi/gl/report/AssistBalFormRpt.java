/*
 * Backs the assist balance report form: beforeQuery seeds the page cache and query parameters,
 * processRowData reshapes each batch of returned rows, and a hyperlink click on a row opens a
 * subsidiary ledger built from that row. processRowData keeps the previous row's grouping and
 * dimension values in the page cache, so account, org and currency cells that repeat can be
 * blanked even across batches; beforeQuery resets that state for every new query. The page id,
 * passed to the query as a custom parameter, keys distributed-cache flags that afterQuery and
 * processRowData read to warn when the query range exceeds its limits. The remaining overrides
 * bind the org filter to the multi-select "orgs" field and show or hide the sum-by-year option
 * depending on whether extension plugins are registered.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.auxi.AuxReportExporter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GlFormUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.gl.extpoint.report.IReportSumByYear;

/**
 * 辅助余额表
 */
@SdkDeprecated
public class AssistBalFormRpt extends GLRptTemplatePlugin {

	private final static Log LOG = LogFactory.getLog(AssistBalFormRpt.class);

	/**
	 * Balance column keys, registered in debit/credit pairs with ShowByAccountDCParam in
	 * processRowData and matching the column names the price formatting uses.
	 */
	private final static String YEAR_BEGIN_DEBIT = "yearbegindebit";

	private final static String YEAR_BEGIN_CREDIT = "yearbegincredit";

	private final static String BEGIN_DEBIT = "begindebit";

	private final static String BEGIN_CREIT = "begincredit";

	private final static String END_DEBIT = "enddebit";

	private final static String END_CREIT = "endcredit";

	/**
	 * Page-cache key for a JSON list holding, per row, the values of every dimension column in
	 * processRowData's column order; the hyperlink listener reads it back to fill the linked
	 * ledger's flex filters.
	 */
	public static final String PC_ASSIST_VALUE = "assvals";

	/**
	 * Shared initial capacity for the small maps and lists built per batch.
	 */
	private static final int INITIALSIZE = 10;

	/**
	 * Page-cache keys for the previous row's grouping values and dimension values; beforeQuery
	 * sets both to empty so the first batch of a query rebuilds them from defaults.
	 */
	public static final String PRE_GROUP_MAP = "preGroupMap";
	public static final String PRE_ASSISTVALUE_LIST = "preAssistList";

	/**
	 * Registers the report-list hyperlink handler and the toolbar listener; the handler gathers
	 * the clicked row's account, org, currency and measure units before delegating to
	 * showSubsiDiaryRpt.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList control = this.getControl("reportlistap");
		control.addHyperClickListener((evt) -> {
			String name = evt.getFieldName();
			// Only clicks on the number, org or currency columns link; any other hyperlink column
			// is ignored.
			if ("number".equals(name) || "orgid".equals(name) || "currencyid".equals(name)) {
				// The row index comes from the model's current row in the report list, so it
				// reflects the row under the click.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
				DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
				if (rowData != null) {
					String number = rowData.getString("account");
					Long orgId = null;
					Set<Long> measureunits = new HashSet<>(2);
					Long currencyId = null;
					boolean isLinkMulSub = false;
					FilterInfo filterInfo = this.getQueryParam().getFilter();
					// Clicking the account number while the filter's org type is not ENTITY
					// targets the multi-org aux subledger instead of the single-org ledger.
					if ("number".equals(name) && !OrgType.ENTITY.getValue().equals(filterInfo.getString("orgtype"))) {
						isLinkMulSub = true;
					}
					// Org and currency are passed only when their own column was clicked;
					// otherwise they stay null and getSubsiDiaryQueryParam falls back to the
					// parent org and the filter's currency setting.
					if ("orgid".equals(name)) {
						orgId = rowData.getLong("org_id");
					}
					if ("currencyid".equals(name)) {
						currencyId = rowData.getLong("curfor_id");
					}
					if (Objects.nonNull(filterInfo.getDynamicObjectCollection("measureunits"))) {
						DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
						for (DynamicObject dyn : unitsDynColl) {
							measureunits.add(dyn.getLong("id"));
						}
					}

					// With quantities shown, a row carrying a nonzero measure unit replaces the
					// filter's units, e.g. filter units {5, 7} and row unit 7 give {7}; a zero
					// unit keeps the filter's set.
					if (filterInfo.getBoolean("showqty")) {
						long measureunitId = rowData.getLong("measureunit_id");
						if (Objects.nonNull(measureunitId) && measureunitId != 0L) {
							measureunits.clear();
							measureunits.add(measureunitId);
						}
					}

					// Rows whose account string is blank after trimming do not link.
					if (!"".equals(number.trim())) {
						// Reads the list stored by the last processRowData call; only its first
						// entry is passed on as the dimension values of the link.
						List<List<Object>> assvals = SerializationUtils.fromJsonString(getPageCache().get(PC_ASSIST_VALUE), List.class);
						if (assvals.size() > 0) {
							List<Object> assvalist = assvals.get(0);
							this.showSubsiDiaryRpt(rowData, rowData.getLong("accountnumber_id"), assvalist, orgId, measureunits, currencyId, isLinkMulSub);
						}
					}
				}
			}
		});
		// Needed so itemClick receives the toolbar's export button.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * Handles the "syncexportall" toolbar item by exporting the whole report synchronously through
	 * AuxReportExporter, bypassing the shown row limit.
	 */
	@Override
	@SdkDeprecated
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (Objects.equals(key, "syncexportall")) {
			AuxReportExporter.unlimitedSyncexportall(this.getView(), false);
		}
	}

	/**
	 * Resets the blanking state and puts the page id, a fresh random batch id, a cleared total and
	 * the configured row limit (100000 when the parameter is absent) into the custom parameters
	 * the query side reads.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		this.getPageCache().put(PRE_GROUP_MAP, "");
		this.getPageCache().put(PRE_ASSISTVALUE_LIST, "");
		queryParam.getCustomParam().put("pageId", this.getView().getPageId());
		queryParam.getCustomParam().put("batchId", UUID.randomUUID().toString());

		queryParam.getCustomParam().put("totalAmount", null);
		int maxRowLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assistbalance.showsize", 100000);
		queryParam.getCustomParam().put("maxRowLimit", maxRowLimit);
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
        // 非“人工填写值”时, 将核算项目的名称和编码字段缓存
		for (int idx = 0; idx < selectRows.length; idx++) {
			int i = selectRows[idx];
			DynamicObject assisType = (DynamicObject) this.getModel().getValue("fieldname", i);
			if (!Objects.isNull(assisType)) {
				String valuetype = assisType.getString("valuetype");
				if (!AssistValueType.isManualTxt(valuetype)) {
					String valuesource = assisType.getString("valuesource_id");
					BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valuesource);
					this.getPageCache().put(valuesource, String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
				}
			}
		}
	}

	/**
	 * After the query, warns if the distributed-cache flag "pageId:overlimit" is "true", using the
	 * configured batch limit in the message, and drops the cached account ids for this page when
	 * account caching is enabled.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		String cacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"),
				"overlimit");
		String overLimit = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
		if (Objects.equals(overLimit, "true")) {
			int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
			this.getView().showTipNotification(ResManager.loadKDString("抱歉，“查询范围”超出限制，仅支持展示“%s”个核算维度数据。如需全部数据，请使用“引出所有”功能。", "AssistBalFormRpt_9", GLApp.instance.formpluginModule(), assistBalBatchLimit));
		}
		boolean cacheAccount = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.assistbal.cacheaccount.enable", false);
		if (cacheAccount) {
			DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
			String accountCacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"), "cacheAccountIds");
			distributeCache.remove(accountCacheKey);
		}
	}

	/**
	 * Post-processes one batch of rows in place: names the dimension columns, applies
	 * account-direction display of balances, blanks repeated cells, formats prices, optionally
	 * maps master ids to org-specific base data and stores the dimension values for linking.
	 */
	@Override
	@SdkDeprecated
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Export is detected from the call stack; during export the cross-row blanking and tree
		// styling are skipped so exported rows keep full values.
		boolean isExportExcel = this.isExportExcel();
		if (rowData.isEmpty()) {
			return;
		}
		long start = System.currentTimeMillis();
		List<String> assistValCols = new ArrayList<>();
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
		// Dimension columns are named assval, assval1, assval2 and so on in filter order;
		// base-data columns are read through their _id field. For types (base, txt, base) this
		// gives [assval_id, assval1, assval2_id] and base columns [assval, assval2].
		List<Tuple2<String, String>> tupleList = this.getAssistCols(flexFilterItems);
		int no = 0;
		List<String> assistBaseCols = new ArrayList<>(INITIALSIZE);

		for (Tuple2<String, String> tuple2 : tupleList) {
			String name = no == 0 ? "assval" : "assval" + no;
			if ("txt".equals(tuple2.t1)) {
				assistValCols.add(name);
			} else {
				assistValCols.add(name + "_id");
				assistBaseCols.add(name);
			}
			no++;
		}

		Map<String, Object> customParam = queryParam.getCustomParam();
		// 树形展示时追加树编码和树名称列
		String paramStr = (String) customParam.get("AssistRptTxtFilterPlugin_param");
		// A non-empty parameter from AssistRptTxtFilterPlugin means tree display, so the tree
		// number and name also take part in the repeat comparison.
		boolean treeUp = StringUtils.isNotEmpty(paramStr);
		if (treeUp) {
			assistValCols.add("treenumber");
			assistValCols.add("treename");
		}

		List<List<Object>> assvalList = new ArrayList<>();
		int size = assistValCols.size();
		List<Object> preAssistValueList;
		// Restores the previous row's dimension values saved by the prior batch, or starts with a
		// list of nulls of the same length so the first row never counts as repeated.
		if (StringUtils.isNotEmpty(this.getPageCache().get(PRE_ASSISTVALUE_LIST))) {
			preAssistValueList = SerializationUtils.fromJsonString(this.getPageCache().get(PRE_ASSISTVALUE_LIST),
					List.class);
		} else {
			preAssistValueList = new ArrayList<>(size);
			IntStream.range(0, size).forEach(i -> preAssistValueList.add(null));
		}
		Map<String, String> preGroupMap;
		// Without saved state, the grouping keys are account, org and, only when the currency
		// filter is "allcurrency", currency; the empty-string values never equal a real row value,
		// so the first row is never blanked.
		if (StringUtils.isNotEmpty(this.getPageCache().get(PRE_GROUP_MAP))) {
			preGroupMap = SerializationUtils.fromJsonString(this.getPageCache().get(PRE_GROUP_MAP), Map.class);
		} else {
			preGroupMap = new HashMap<>(INITIALSIZE);
			preGroupMap.put("acct_id", "");
			if (queryParam.getFilter().getFilterItem("currency").getString().equalsIgnoreCase("allcurrency")) {
				preGroupMap.put("currencyid_id", "");
			}
			preGroupMap.put("orgid_id", "");
		}
		// The parent org, account table, amount columns and three balance pairs are handed to
		// ReportUtils.showRowDataByActDC, which adjusts the rows by account debit/credit direction
		// before any blanking.
		Long defaultOrg = this.getParentOrg();
		List<String> amountTypes = GLRptTemplatePlugin.getAmountTypes(rowData.getDynamicObjectType().getProperties());
		ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg, queryParam.getFilter().getLong("accounttable"));

		param.setAccountField("acct");
		param.setAmountTypes(amountTypes);
		param.addBalField(BEGIN_DEBIT, BEGIN_CREIT);
		param.addBalField(END_DEBIT, END_CREIT);
		param.addBalField(YEAR_BEGIN_DEBIT, YEAR_BEGIN_CREDIT);
		ReportUtils.showRowDataByActDC(param, rowData);

		boolean baseCurrency = this.isBaseCurrency(queryParam.getFilter());
		boolean isShowPrice = super.isShowPrice();
		for (DynamicObject dyn : rowData) {
			String name = dyn.getString("name");
			// On the total row, the distributed-cache flags keyed by page id decide the warning:
			// if the group over-limit flag is not set, a set show-size flag is cleared and a tip
			// shown; otherwise the group flag itself is cleared.
			if (name.equals(ResManager.loadKDString("合计", "AccBalanceFormRpt_0", "fi-gl-formplugin"))) {
				String groupCacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"),
						"overlimit");
				String groupOverLimit = CacheHelper.getDistributeCache(CacheModule.report).get(groupCacheKey);
				if (!Objects.equals(groupOverLimit, "true")) {
					String cacheKey = String.format("%s:%s", queryParam.getCustomParam().get("pageId"),
							"overlimitshowsize");
					String overLimit = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey);
					if (Objects.equals(overLimit, "true")) {
						CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, null);
						this.getView().showTipNotification(ResManager.loadKDString("抱歉，“查询范围”超出限制，仅支持展示“%s”个核算维度数据。如需全部数据，请使用“引出所有”功能。", "AssistBalFormRpt_10", GLApp.instance.formpluginModule(), queryParam.getCustomParam().get("maxRowLimit")));
					}
				} else {
					CacheHelper.getDistributeCache(CacheModule.report).put(groupCacheKey, null);
				}
			}
			// org_id and accountnumber are the fields the hyperlink listener reads, so they are
			// filled from the org and account objects before any blanking clears those objects.
			DynamicObject orgDyn = dyn.getDynamicObject("orgid");
			if (Objects.nonNull(orgDyn)) {
				dyn.set("org_id", orgDyn.getLong("id"));
			}

			DynamicObject actDyn = dyn.getDynamicObject("acct");
			if (Objects.nonNull(actDyn)) {
				dyn.set("accountnumber", actDyn);
			}

			// Captured for every row, exported or not, before the master-id remapping, so the
			// stored values hold the ids the query returned.
			List<Object> vaList = new ArrayList<>(assistValCols.size());
			for (String key : assistValCols) {
				vaList.add(dyn.get(key));
			}
			assvalList.add(vaList);
			if (!isExportExcel) {
				// The flag stays true only if every non-null dimension value equals the previous
				// row's (null values count as matching); the saved list is then overwritten with
				// this row's values, nulls included.
				boolean flag = true;
				for (int i = 0; i < size; i++) {
					Object ass = dyn.get(assistValCols.get(i));
					if (ass != null && !String.valueOf(ass).equals(String.valueOf(preAssistValueList.get(i)))) {
						flag = false;
					}
					preAssistValueList.set(i, ass);
				}

				if (treeUp) {
					this.setStyle(dyn);
				}

				// Unless the fill parameter is on, each grouping key equal to the previous row's
				// value is blanked: for _id keys the object field is set to null. A repeated
				// account also loses its name and number only when all dimensions repeat too, e.g.
				// same account with new dimension values keeps its name.
				if (!BillParamService.isBalReportFillAcctOrgCur()) {
					for (Map.Entry<String, String> key2Val : preGroupMap.entrySet()) {
						String key = key2Val.getKey();
						// Values are compared as strings, so a null is stored and matched as
						// "null".
						String newValue = String.valueOf(dyn.get(key));
						if (key2Val.getValue().equals(newValue)) {
							if (key.endsWith("_id")) {
								dyn.set(key.replace("_id", ""), null);
								if (key.equals("acct_id") && flag) {
									dyn.set("name", "");
									dyn.set("number", "");
								}
							} else {
								dyn.set(key, "");
							}
						}
						preGroupMap.put(key, newValue);
					}
				}
			}

			// Price display covers every debit/credit amount column, marked with "#", and depends
			// on whether the report is in base currency.
			if (isShowPrice) {
				String field = "begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#,yearbegindebit#,yearbegincredit#";
				setPrice(baseCurrency, dyn, field);

			}
		}

		// Saves the last row's state so the next batch of this query continues the blanking
		// seamlessly.
		this.getPageCache().put(PRE_GROUP_MAP, SerializationUtils.toJsonString(preGroupMap));
		this.getPageCache().put(PRE_ASSISTVALUE_LIST, SerializationUtils.toJsonString(preAssistValueList));


		// 核算维度按组织将masterid转换为对应的基础资料id
		if (BillParamService.flexPersonalEnable()) {
			// 1.1 分组, 核算维度中基础资料分组, asstype->masterid->id
			// 缓存 org -> asstype -> master -> id
			Map<Long, Map<String, Map<Long, Long>>> assistDataMasterIdToId = new HashMap<>(INITIALSIZE);
			// Maps each base-data dimension from its master id to the record valid for the row's
			// org at the end period's end date. Rows are grouped as org, entity type, master id to
			// id; the org is the row's own when orgs are shown (rows without one are skipped),
			// otherwise the parent org.
			Map<String, Set<Long>> assistTypeIdMap = new HashMap<>(64);
			Date endDate = queryParam.getFilter().getDynamicObject("endperiod").getDate("enddate");
			boolean isShowOrg = queryParam.getFilter().getBoolean("showorg");
			long orgid = 0L;

			for (DynamicObject dyn : rowData) {
				if (isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgid");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}

				for (String assistBaseCol : assistBaseCols) {
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj != null && assistObj.containsProperty("masterid")) {
						long masterid = assistObj.getLong("masterid");
						long id = assistObj.getLong("id");
						String assistTypeName = assistObj.getDynamicObjectType().getName();
						assistDataMasterIdToId.computeIfAbsent(orgid, k -> new HashMap<>())
								.computeIfAbsent(assistTypeName, k -> new HashMap<>(INITIALSIZE))
								.put(masterid, id);
						assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64)).add(id);
					}
				}

			}

			// 1.2 遍历, 所有核算维度mastid->id转换

			for (Map.Entry<Long, Map<String, Map<Long, Long>>> assistDataEntry : assistDataMasterIdToId.entrySet()) {
				// For each org and type, base data is queried by date for the collected master ids
				// and the found ids replace the row ids; every id seen is also gathered for
				// loading.
				orgid = assistDataEntry.getKey();
				Map<String, Map<Long, Long>> assistMasteridAndIds = assistDataEntry.getValue();
				for (Map.Entry<String, Map<Long, Long>> assistMasteridAndIdsEntry : assistMasteridAndIds.entrySet()) {
					String assistTypeName = assistMasteridAndIdsEntry.getKey();
					if (StringUtils.isEmpty(assistTypeName)) {
						continue;
					}
					// Defaults to "number,name" unless beforeQuery cached the entity's own
					// properties; identical name and number properties collapse to one field, e.g.
					// "number,number" becomes "number".
					String nameNumberField = "number,name";
					String nameFieldCache = this.getPageCache().get(assistTypeName);
					if (StringUtils.isNotEmpty(nameFieldCache)) {
						nameNumberField = nameFieldCache;
						// 名称字段与编码字段相同时只查询一次
						String[] fieldArr = nameFieldCache.split(",");
						if (Objects.equals(fieldArr[0], fieldArr[1])) {
							nameNumberField = fieldArr[0];
						}
					}
					Map<Long, Long> masterIdToId = assistMasteridAndIdsEntry.getValue();

					// 2.1 查数据
					Set<Long> masterids = masterIdToId.keySet();
					QFilter qFilter = new QFilter("masterid", "in", masterids);
					DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(assistTypeName, orgid, qFilter, "id,masterid," + nameNumberField, endDate);

					// 2.2 设值 mastid->id

					for (DynamicObject assistObj : assistObjs) {
						// computeIfPresent only overwrites master ids already collected; a master
						// id the query does not return keeps the id taken from the row.
						masterIdToId.computeIfPresent(assistObj.getLong("masterid"), (k, v) -> assistObj.getLong("id"));
						assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64)).add(assistObj.getLong("id"));
					}
				}
			}

			// 3.1 加载基础资料动态对象缓存
			Map<String, Map<Long, DynamicObject>> assistDynMap = new HashMap<>(INITIALSIZE);
			// Loads all gathered ids per entity type in one cache call, keyed by id, for the final
			// assignment.
			for (Map.Entry<String, Set<Long>> assistTypeIdEntry : assistTypeIdMap.entrySet()) {
				String assistTypeName = assistTypeIdEntry.getKey();
				Set<Long> idSet = assistTypeIdEntry.getValue();
				if (CollectionUtils.isNotEmpty(idSet)) {
					Map<Object, DynamicObject> assistObjsMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), assistTypeName);
					for (Map.Entry<Object, DynamicObject> assistEntry : assistObjsMap.entrySet()) {
						assistDynMap.computeIfAbsent(assistTypeName, k -> new HashMap<>(INITIALSIZE))
								.put((Long) assistEntry.getKey(), assistEntry.getValue());
					}
				}
			}

			// 3.2 设值核算维度
			for (DynamicObject dyn : rowData) {
				// Writes the mapped object and its id back into each base-data column, resolving
				// the org exactly as in the grouping pass; types without a mapping or without
				// loaded objects are left unchanged.
				if (isShowOrg) {
					DynamicObject orgObj = dyn.getDynamicObject("orgid");
					if (orgObj == null) {
						continue;
					}
					orgid = orgObj.getLong("id");
				} else {
					orgid = defaultOrg;
				}
				Map<String, Map<Long, Long>> assistNumberValues = assistDataMasterIdToId.get(orgid);
				if (assistNumberValues == null || assistNumberValues.isEmpty()) {
					continue;
				}
				for (String assistBaseCol : assistBaseCols) {
					DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
					if (assistObj == null) {
						continue;
					}
					String assistTypeName = assistObj.getDynamicObjectType().getName();
					if (!assistNumberValues.containsKey(assistTypeName)) {
						continue;
					}
					Map<Long, Long> masterIdToId = assistNumberValues.get(assistTypeName);
					Long id = masterIdToId.get(assistObj.getLong("masterid"));
					if (Objects.isNull(assistDynMap.get(assistTypeName))) {
						continue;
					}
					dyn.set(assistBaseCol, assistDynMap.get(assistTypeName).get(id));
					dyn.set(assistBaseCol + "_id", id);
				}
			}
		}


		// Overwrites the link data with this batch's rows, so the hyperlink always sees the most
		// recently processed batch.
		this.getPageCache().put(PC_ASSIST_VALUE, SerializationUtils.toJsonString(assvalList));
		LOG.info("processrowdata cost: {}ms", System.currentTimeMillis() - start);

	}

	/**
	 * Prefixes the tree number with one tab per level above the first and a "-" marker for leaves
	 * or "+" for branches, e.g. level 3 leaf "01" becomes "\t\t-\t01"; total rows are left as they
	 * are.
	 */
	private void setStyle(DynamicObject obj) {
		String accountname = obj.getString("name");
		if (ResManager.loadKDString("合计", "AssistBalFormRpt_0", "fi-gl-formplugin").equals(accountname)) {
			return;
		}
		int level = obj.getInt("treelevel");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < level; i++) {
			sb.append("\t");
		}
		int leaf = obj.getInt("treeleaf");
		if (leaf == 1) {
			sb.append("-\t");
		} else {
			sb.append("+\t");
		}
		sb.append(obj.getString("treenumber"));
		obj.set("treenumber", sb.toString());
	}

	// 第一个参数  文本或者基础资料    
	// 第二个参数  核算项目编码
	private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {
		// Queries the dimension types for the filter's flex fields; value type "3" is marked "txt"
		// and every other type "base". A flex field missing from the result gets a null type,
		// which processRowData treats like base data. Output order follows the filter items, not
		// the query.
		List<String> flexList = flexFilterItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
		QFilter qFilter = new QFilter("flexfield", "in", flexList);
		DynamicObjectCollection queryOne = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter[] { qFilter });

		Map<String, String> map = new HashMap<>();
		for (DynamicObject dyn : queryOne) {
			String valType = dyn.getString("valuetype");
			String flexField = dyn.getString("flexfield");
			if ("3".equals(valType)) {
				map.put(flexField, "txt");
			} else {
				map.put(flexField, "base");
			}
		}
		List<Tuple2<String, String>> result = new ArrayList<>(flexList.size());
		for (String s : flexList) {
			String type = map.get(s);
			result.add(new Tuple2(type, s));
		}
		return result;
	}

	/**
	 * 是否是导出操作
	 *
	 * @return true/false
	 */
	private boolean isExportExcel() {
		// True when any frame of the current thread's stack is a method named exportExcel or
		// exportAssistBal.
		boolean isExportExcel = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stackTrace) {
			String methodName = element.getMethodName();
			if (methodName.equals("exportExcel") || methodName.equals("exportAssistBal")) {
				isExportExcel = true;
				break;
			}
		}
		return isExportExcel;
	}

	/**
	 * Opens the linked ledger in a new main tab. If pruning leaves no flex items, the account has
	 * none of the current dimension types and only a tip is shown. Multi-org links reject
	 * multi-currency modes other than LocalCurrency and carry the orgs and org view; single-org
	 * links get the common assist parameters for the one org and book type.
	 */
	private void showSubsiDiaryRpt(DynamicObject rowData, Long account, List<Object> assvals, Long orgId, Set<Long> measureunits, Long currencyId, boolean isLinkMulSub) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = this.getSubsiDiaryQueryParam(rowData, account, assvals, orgId, measureunits, currencyId, isLinkMulSub);
		List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
		if (flexFilterItems.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("该科目无当前核算维度类型，无法联查。", "AssistBalFormRpt_4", "fi-gl-formplugin"));
			return;
		}
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		String formId = "gl_rpt_subsidiaryledger";
		if (isLinkMulSub) {
			String mulcur = filterInfo.getString("mulcur");
			if (!Objects.isNull(mulcur) && !Objects.equals(mulcur, "LocalCurrency")) {
				this.getView().showTipNotification(ResManager.loadKDString("暂不支持多本位币联查多组织辅助明细账。", "AssistBalFormRpt_6", "fi-gl-formplugin"));
				return;
			}
			formId = "t_rpt_aux_subledger";

			queryParam.getFilter().addFilterItem("orgs", filterInfo.getValue("orgs"));
			queryParam.getFilter().addFilterItem("orgview", filterInfo.getValue("orgview"));
			parameter.setCustomParam("openType", "HyperClick");
		} else {
			CommonAssistUtil.enhanceAddComassitHyperParam(this.getQueryParam(), rowData, queryParam.getFilter(),
					Collections.singletonList(orgId), filterInfo.getLong("booktype"));
		}

		parameter.setFormId(formId);
		parameter.setQueryParam(queryParam);
		parameter.setCustomParam("accounttable", queryParam.getFilter().getString("accounttable"));
		parameter.setCustomParam("commonassisttype", queryParam.getFilter().getString("commonassisttype"));
		this.getView().showForm(parameter);
	}

	/**
	 * Builds the linked ledger's query from the current report's filter and the clicked row; a
	 * null org falls back to the parent org.
	 */
	private ReportQueryParam getSubsiDiaryQueryParam(DynamicObject rowData, Long accountId, List<Object> assvals, Long orgId, Set<Long> measureunits, Long currencyId, boolean isLinkMulSub) {
		ReportQueryParam param = this.getQueryParam();
		FilterInfo info = param.getFilter();
		if (orgId == null) {
			orgId = this.getParentOrg();
		}
		Long bookType = this.getQueryParam().getFilter().getLong("booktype");
		// 核算维度需要带上
		List<FilterItemInfo> flexItem = info.getFlexFilterItems();
		// Each flex item at position i gets a one-element set holding the i-th stored dimension
		// value, so the stored list must follow the filter's flex item order.
		for (int i = 0; i < flexItem.size(); i++) {
			FilterItemInfo filterItemInfo = flexItem.get(i);
			Set<Object> vals = new HashSet<>();
			vals.add(assvals.get(i));
			filterItemInfo.setValue(vals);
		}

		long startPeriod = info.getLong("startperiod");
		long endPeriod = info.getLong("endperiod");

		DynamicObject period = info.getDynamicObject("endperiod");
		Date endDate = period.getDate("enddate");
		boolean sumbyyear = info.getBoolean("sumbyyear");
		// With sum by year on, the period range narrows to the year tuple whose start year equals
		// the row's year; a row of the second year in a multi-year range links only that year's
		// periods.
		if (sumbyyear) {
			int periodyear = rowData.getInt("periodyear");
			List<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> periodTuples = ReportUtils.generatePeriodTupleByYear(startPeriod, endPeriod);
			Optional<Tuple<SubsidiaryPeriod, SubsidiaryPeriod>> periodTupleOp = periodTuples.stream().filter(tuple -> Objects.equals(tuple.item1.getPeriodyear(), periodyear)).findFirst();
			if (periodTupleOp.isPresent()) {
				Tuple<SubsidiaryPeriod, SubsidiaryPeriod> periodTuple = periodTupleOp.get();
				startPeriod = periodTuple.item1.getPeriod();
				endPeriod = periodTuple.item2.getPeriod();
				endDate = periodTuple.item2.getEnddate();
			}
		}
		// For a single org, a start period earlier than the book's start period is raised to it,
		// and the end follows if it would fall before the start, e.g. start 10, book start 15, end
		// 12 gives 15 to 15.
		if (!isLinkMulSub) {
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookType);
			long startPeriodOnBook = book.getStartPeriodId();
			if (startPeriodOnBook > startPeriod) {
				startPeriod = startPeriodOnBook;
				if (startPeriod > endPeriod) {
					endPeriod = startPeriod;
				}
			}
		}


		// Accounts must be valid at the end date and enabled for assist accounting to count as
		// leaf accounts.
		List<QFilter> accountFilterList = new ArrayList<>(8);
		accountFilterList.add(new QFilter("startdate", "<=", endDate));
		accountFilterList.add(new QFilter("enddate", ">=", endDate));
		accountFilterList.add(new QFilter("isassist", "=", "1"));

		Set<Long> detailAccountIdSet = new HashSet<>(8);
		detailAccountIdSet.add(accountId);

		Map<Long, Set<Long>> leafAcctIdMap = AccountUtils
				.getLeafAcctIdById(orgId, info.getLong("accounttable"), Collections.singleton(accountId), accountFilterList);

		// When leaf accounts are found, the first entry's leaf ids replace the clicked account,
		// and only flex fields shared by all of those leaves are kept, e.g. leaves with {f1, f2}
		// and {f2, f3} keep only f2.
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(leafAcctIdMap)) {
			detailAccountIdSet = leafAcctIdMap.entrySet().iterator().next().getValue();

			Map<Long, Set<String>> asstActItemMap = new HashMap<>(leafAcctIdMap.size());

			try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryFlexField", "bd_accountview",
					"id,checkitementry.asstactitem.flexfield flexfield", new QFilter[] { new QFilter("id", "in", detailAccountIdSet) }, null)) {
				for (Row row : accountDataSet) {
					Set<String> flexFieldSet = asstActItemMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8));
					flexFieldSet.add(row.getString("flexfield"));
				}
			}

			List<Long> asstItemList = new ArrayList<>(asstActItemMap.keySet());
			Set<String> flexfields = asstActItemMap.get(asstItemList.get(0));
			if (asstActItemMap.size() > 1) {
				for (int i = 1; i < asstItemList.size(); i++) {
					flexfields.retainAll(asstActItemMap.get(asstItemList.get(i)));
				}
			}

			Iterator<FilterItemInfo> iterator = flexItem.iterator();
			while (iterator.hasNext()) {
				if (!flexfields.contains(iterator.next().getPropName())) {
					iterator.remove();
				}
			}
		}

		// The new filter copies the report's settings but uses the adjusted periods, the detail
		// account set, the clicked currency when given (otherwise the filter's currency setting)
		// and the row's measure units; the org item is set only for single-org links.
		FlexUtils.preInitFlexItem(info, true);
		FilterInfo filter = new FilterInfo();
		if (!isLinkMulSub) {
			filter.addFilterItem("org", orgId);
		}
		filter.addFilterItem("booktype", info.getLong("booktype"));
		filter.addFilterItem("periodtype", info.getLong("periodtype"));
		filter.addFilterItem("startperiod", startPeriod);
		filter.addFilterItem("endperiod", endPeriod);
		filter.addFilterItem("accounttable", info.getLong("accounttable"));
		filter.addFilterItem("accountlevel", info.getString("accountlevel"));
		filter.addFilterItem("account", detailAccountIdSet);
		if (currencyId != null) {
			filter.addFilterItem("currency", currencyId);
		} else {
			filter.addFilterItem("currency", info.getString("currency"));
		}
		if (info.containProp("issubstractpl")) {
			filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
		}
		filter.addFilterItem("showqty", info.getBoolean("showqty"));
		filter.addFilterItem("showsumqty", info.getBoolean("showsumqty"));
		filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
		filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
		filter.addFilterItem("measureunits", measureunits);
		filter.addFilterItem("mulcur", info.getString("mulcur"));
		filter.setFlexFilterItems(flexItem);
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);
		return queryParam;
	}

	/**
	 * The org filter here is the multi-select "orgs" field rather than a single org field.
	 */
	@Override
	protected BasedataEdit getOrgEdit() {
		return (BasedataEdit) this.getControl("orgs");
	}

	@Override
	protected List<Long> getOrgValue() {
		// Reads the selected org ids from the multi-select entries' fbasedataid_id.
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
		return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// A null or zero org clears the selection; otherwise it becomes the only selected org.
		if (orgId == null || orgId == 0) {
			this.getModel().setValue("orgs", null);
		} else {
			this.getModel().setValue("orgs", new Long[]{orgId});
		}
	}

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		// Returns an empty list when the filter has no "orgs" item or no value.
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}

	/**
	 * Rewrites the shown filter text for multi-currency when the page cache flag "enableMulCur" is
	 * "true", then, outside single-org mode, prefixes the parent org's name; a null or zero parent
	 * org gives an empty name.
	 */
	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		String formatedFilterString = evt.getFormatedFilterString();
		FilterInfo filter = evt.getFilter();
		if (Objects.equals(this.getPageCache().get("enableMulCur"), "true")) {
			formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"), formatedFilterString);
			evt.setFormatedFilterString(formatedFilterString);
		}
		// 单组织模式下屏蔽前缀“核算组织：xxx”
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			return;
		}
		Long parentOrg = this.getParentOrg();
		String name = "";
		if (parentOrg != null && parentOrg != 0) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org");
			name = org.getString("name");
		}

		// [组织]; xxxx
		String result = String.format(ResManager.loadKDString("核算组织：%s", "AssistBalFormRpt_1", "fi-gl-formplugin"), name + "; " + formatedFilterString);
		evt.setFormatedFilterString(result);
	}

	/**
	 * Both a new form and an applied scheme pass through clearAndHideSumByYear, so a stored scheme
	 * cannot leave sum by year on when no extension supports it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.clearAndHideSumByYear();
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		this.clearAndHideSumByYear();
	}

	/**
	 * With no IReportSumByYear extension plugins registered, sum by year is forced off and hidden;
	 * otherwise the option is shown.
	 */
	private void clearAndHideSumByYear() {
		PluginProxy<IReportSumByYear> pluginProxy = PluginProxy.create(null, IReportSumByYear.class, "kd.sdk.fi.gl.extpoint.report.IReportSumByYear", null);
		if (kd.bos.orm.util.CollectionUtils.isEmpty(pluginProxy.getPlugins())) {
			this.getModel().setValue("sumbyyear", false);
			this.getView().setVisible(false, "sumbyyear");
		} else {
			this.getView().setVisible(true, "sumbyyear");
		}
	}
}
