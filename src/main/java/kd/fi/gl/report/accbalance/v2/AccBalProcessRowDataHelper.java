/*
 * Rewrites each row of an account balance report just before display or export, filling display
 * columns and clearing or indenting them according to each row's RowType, the org-tree option and
 * whether an Excel export is running. The main loop makes one pass over the rows. It fills names,
 * org names and unit prices, and it collects measure-unit ids and row references. A second phase
 * then uses those collected ids to load measure-unit objects in bulk and write unit names back
 * onto the gathered rows. A TOTAL row also triggers a check that may warn the user that the
 * displayed rows were truncated.
 */
package kd.fi.gl.report.accbalance.v2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MeasureUnitPrecisionHelper;

/**
 * AccBalRptPlugin2 的 processRowData 辅助类：
 * 1. getTreeOrgPrefix（树形组织缩进）
 * 2. setIfContains（containsProperty 守卫）
 * 3. setPrice（单价计算）
 * 4. checkIsOutOfLimit（合计行的行数限制检查）
 * 5. 第2轮批量数量处理（#measureunitname / #measureunit）
 */
public class AccBalProcessRowDataHelper {

    private static final Log logger = LogFactory.getLog(AccBalProcessRowDataHelper.class);

    /**
     * AccBalRptPlugin2 的 processRowData 入口
     */
    public static void processRowData(DynamicObjectCollection rowData, IReportView view, ReportQueryParam rptQueryParam) {
        // The query parameter is built from this query's filter, not taken from the thread cache,
        // so every flag below reflects the query the report was run with.
        MulOrgQPRpt param = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(rptQueryParam, "gl_rpt_accountbalance", false);
        String accountNameField = GLUtil.getAcctNameBySysParam(param.getPorg());
        // Unit prices only make sense alongside quantities, so prices are computed only when both
        // options are on.
        boolean isShowPrice = param.isShowQty() && param.isShowPrice();
        boolean isMultiCurrency = param.isQueryCurrency();
        boolean isShowOrgTree = param.isShowOrgTree();
        boolean isExport = isExport(view);
        boolean isShowQty = param.isShowQty();

        // #measureunitname 动态属性注册（在 DynamicObjectType 上注册）
        if (isShowQty && !rowData.isEmpty()) {
            DynamicObject firstRow = rowData.get(0);
            // The property is added to the first row's DynamicObjectType, so rows sharing that
            // type also gain it; the later containsProperty checks for measureunitname depend on
            // this having run.
            if (firstRow != null && !firstRow.containsProperty("measureunitname")) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dt = firstRow.getDynamicObjectType();
                if (dt != null) {
                    dt.registerSimpleProperty(new DynamicSimpleProperty(
                            "measureunitname", String.class, null));
                    logger.debug("AccBal#measureunitname(v2): registered measureunitname property on DynamicObjectType");
                }
            }
        }

        // 收集所有行的 #measureunit 值，用于批量加载
        Set<String> batchMuIds = isShowQty ? new HashSet<>() : null;
        // 收集需要设置 #measureunit 对象的汇总行（不包括 DEFAULT 和 DETAIL_SUMMARY）
        List<DynamicObject> summaryRowsNeedingMu = isShowQty ? new ArrayList<>() : null;
        // 收集需要设置 #measureunitname 的明细行与明细汇总行引用（避免 Round 2 再遍历一次）
        List<DynamicObject> detailRowsNeedingMuName = isShowQty ? new ArrayList<>() : null;

        for (DynamicObject row : rowData) {
            String orgName = row.getString("orgid.name");
            // These copies only happen where the row type actually declares the display column;
            // rows lacking it are left alone.
            setIfContains(row, "org", row.get("orgid"));
            setIfContains(row, "curfor", row.get("currencyid"));
            setIfContains(row, "accountnumber", row.get("number"));

            // Enum valueOf throws if the rowtype string does not exactly match a constant name,
            // which aborts processing of the whole collection.
            RowType rowType = RowType.valueOf(row.getString("rowtype"));
            switch (rowType) {
                case ACCT_SUMMARY:
                    setIfContains(row, "name", row.getLocaleString("number." + accountNameField).getLocaleValue());
                    if (isShowOrgTree) {
                        setIfContains(row, "orgname", orgName);
                    }
                    break;
                case CURR_SUMMARY:
                    // On screen, a currency subtotal hides its account number and org; an export
                    // keeps the number and keeps the org only when the org tree is shown.
                    if (!isExport) {
                        setIfContains(row, "number", null);
                        setIfContains(row, "orgid", null);
                    } else if (!isShowOrgTree) {
                        setIfContains(row, "orgid", null);
                    }
                    break;
                case DETAIL_SUMMARY:
                    // Without the org tree, a detail subtotal blanks number, currency and org on
                    // screen only; with the tree, it shows the account name and its own org name
                    // instead.
                    if (!isShowOrgTree) {
                        if (!isExport) {
                            setIfContains(row, "number", null);
                            setIfContains(row, "currencyid", null);
                            setIfContains(row, "orgid", null);
                        }
                    } else {
                        setIfContains(row, "name", row.getLocaleString("number." + accountNameField).getLocaleValue());
                        setIfContains(row, "orgname", orgName);
                    }
                    break;
                case ORG_SUMMARY:
                    if (!isShowOrgTree) {
                        if (!isExport) {
                            setIfContains(row, "number", null);
                            setIfContains(row, "currencyid", null);
                        }
                    } else {
                        setIfContains(row, "name", row.getLocaleString("number." + accountNameField).getLocaleValue());
                    }
                    // Every org subtotal shows its org name whatever the other options are.
                    setIfContains(row, "orgname", orgName);
                    break;
                case TOTAL:
                    setIfContains(row, "name", ReportMulLang.getHeJi());
                    // This runs once per TOTAL row, so more than one TOTAL row would show the
                    // truncation tip more than once.
                    checkIsOutOfLimit(view);
                    break;
                default:
                    break;
            }
            // 维度列展示名称（export + !TOTAL）
            boolean isNotTotal = rowType != RowType.TOTAL;
            if (isExport && isNotTotal) {
                // For export, every non-total row, including DEFAULT rows, gets the localized
                // account name, overwriting any name set in the switch above.
                setIfContains(row, "name", row.getLocaleString("number." + accountNameField).getLocaleValue());
            }
            if (isExport && isShowOrgTree && isNotTotal) {
                int level = row.getInt("orglevel");
                // Detail subtotals are indented one level deeper than their orglevel; for example,
                // orglevel 2 becomes 3, giving a six-space prefix.
                if (rowType == RowType.DETAIL_SUMMARY) {
                    level += 1;
                }
                String exportOrgName = getTreeOrgPrefix(level) + orgName;
                setIfContains(row, "orgname", exportOrgName);
            }

            // This reads orgname after the switch may have rewritten it, so the marker is prefixed
            // to the final on-screen name of rows that must not be links.
            if (isShowOrgTree && !row.getBoolean("islink") && !isExport) {
                setIfContains(row, "orgname", "<nolink>" + row.getString("orgname"));
            }
            if (isShowPrice) {
                // Each entry is a column stem in which # is replaced by qty, price, for or local
                // to form the real property names.
                String field = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#";
                setPrice(isMultiCurrency, row, field);
            }
            // Round 1 合并：收集批量 MU 数据（价格处理完成后立即执行，复用 row 引用）
            if (batchMuIds != null) {
                // Ids are stored as strings so that numeric and string forms of the same id
                // collapse into one set entry.
                Object muId = MeasureUnitPrecisionHelper.getMeasureUnitId(row);
                if (muId != null) {
                    batchMuIds.add(muId.toString());
                }
            }
            // 收集需要 Round 2 设置 #measureunitname 的明细行与明细汇总行
            if (detailRowsNeedingMuName != null
                    && (rowType == RowType.DETAIL_SUMMARY || rowType == RowType.DEFAULT)
                    && row.containsProperty("measureunitname")) {
                // Only DEFAULT and DETAIL_SUMMARY rows that have the measureunitname property are
                // kept, so the second phase does not need to scan all rows again.
                detailRowsNeedingMuName.add(row);
            }
            // 收集汇总行引用用于 Round 2 批量 #measureunit 对象设置
            if (summaryRowsNeedingMu != null && rowType != RowType.DEFAULT && rowType != RowType.DETAIL_SUMMARY
                    && row.containsProperty("measureunit")) {
                // Summary rows other than detail subtotals are only filled with a measure unit
                // when the whole result set resolves to a single unit.
                summaryRowsNeedingMu.add(row);
                Object muVal = row.get("measureunit");
                logger.debug("AccBal#summaryRowMu(v2): rowType={}, measureunit type={}, value={}",
                        rowType, muVal != null ? muVal.getClass().getSimpleName() : "null", muVal);
            }
        }

        // Round 2: 批量加载 #measureunit 对象 + 设置 #measureunitname 名称
        if (isShowQty) {
            logger.debug("AccBal#processRowData(v2): start qty processing, batchSize={}, batchMuIds={}, summaryRowsNeedingMu={}",
                    rowData.size(), batchMuIds != null ? batchMuIds.size() : 0,
                    summaryRowsNeedingMu != null ? summaryRowsNeedingMu.size() : 0);
            MeasureUnitPrecisionHelper.SingleMeasureUnitResult muResult = MeasureUnitPrecisionHelper.resolveSingleMeasureUnitId(
                    batchMuIds, view.getPageCache(), "accbal_v2_muIdsCache", "accbal_v2_singleMuId");
            DynamicObject singleMuObj = null;
            // A measure-unit object is loaded only when exactly one unit id was resolved; a
            // non-numeric id or a load error is caught and logged, and the rows are then left
            // unchanged.
            if (muResult.getSingleMuId() != null && !muResult.getSingleMuId().isEmpty()) {
                try {
                    singleMuObj = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.valueOf(muResult.getSingleMuId()),
                            "bd_measureunits", "id,precision,name");
                } catch (Exception e) {
                    logger.warn("AccBal#measureunit(v2): load measureunit failed, id={}: {}", muResult.getSingleMuId(), e.getMessage());
                }
                if (singleMuObj != null) {
                    int muSet = 0;
                    // Every collected summary row receives the same loaded object, since with a
                    // single unit there is no ambiguity.
                    for (DynamicObject row : summaryRowsNeedingMu) {
                        row.set("measureunit", singleMuObj);
                        muSet++;
                    }
                    logger.debug("AccBal#measureunit(v2): singleMuId={}, muSet={}, batchSize={}",
                            muResult.getSingleMuId(), muSet, rowData.size());
                }
            } else if (muResult.getMeasureUnitCount() > 1) {
                logger.debug("AccBal#measureunit(v2): measureUnits.size={}, not single, skip. batchSize={}",
                        muResult.getMeasureUnitCount(), rowData.size());
            }

            // #measureunitname 设置（复用 Round 1 收集的行引用，批量构建名称 Map）
            logger.debug("AccBal#measureunitname(v2): detailRowsNeedingMuName={}, batchMuIds={}",
                    detailRowsNeedingMuName != null ? detailRowsNeedingMuName.size() : 0,
                    batchMuIds != null ? batchMuIds.size() : 0);
            // The name map is built only when some detail row can take a name; the single loaded
            // object is passed in, presumably so that it can be reused.
            if (detailRowsNeedingMuName != null && !detailRowsNeedingMuName.isEmpty()) {
                // 构建 muId → {name, obj} 映射
                MeasureUnitPrecisionHelper.MuNameMapResult muNameResult = MeasureUnitPrecisionHelper.buildMuNameMap(singleMuObj, batchMuIds);
                Map<String, String> muIdToName = muNameResult.getMuIdToName();
                Map<String, DynamicObject> muIdToObj = muNameResult.getMuIdToObj();
                int nameSetCount = 0;
                int muObjSetCount = 0;
                for (DynamicObject row : detailRowsNeedingMuName) {
                    // 若 name 为空，跳过但仍检查 measureunit 对象
                    Object muIdObj = MeasureUnitPrecisionHelper.getMeasureUnitId(row);
                    // Rows without a unit id get neither a name nor an object, and a missing map
                    // entry skips only that one field.
                    if (muIdObj != null) {
                        String muIdStr = muIdObj.toString();
                        // 设置 #measureunitname（名称字符串）
                        String muName = muIdToName.get(muIdStr);
                        if (muName != null) {
                            row.set("measureunitname", muName);
                            nameSetCount++;
                        }
                        // 设置 measureunit（基础资料对象）
                        DynamicObject muObj = muIdToObj.get(muIdStr);
                        if (muObj != null) {
                            row.set("measureunit", muObj);
                            muObjSetCount++;
                        }
                    }
                }
                logger.debug("AccBal#measureunitname(v2): muIdToName={}, nameSetCount={}, muObjSetCount={}",
                        muIdToName.size(), nameSetCount, muObjSetCount);
            }
        }
    }

    /**
     * 获取树形组织缩进前缀
     */
    private static String getTreeOrgPrefix(int orgLevel) {
        StringBuilder sb = new StringBuilder();
        // Two spaces are added per level; a level of zero or less yields an empty prefix.
        while (orgLevel-- > 0) {
            sb.append("  ");
        }
        return sb.toString();
    }

    /**
     * 判断是否在导出环境中
     */
    private static boolean isExport(IFormView view) {
        // Export mode is recognised only by the presence of the exportexcel key in the page cache;
        // its value is never examined.
        return Objects.nonNull(view.getPageCache().get("exportexcel"));
    }

    /**
     * 设置值（若属性存在）
     */
    private static void setIfContains(DynamicObject row, String key, Object val) {
        // Row types expose different column sets, so writing a column the row lacks is silently
        // skipped rather than raising an error.
        if (row.containsProperty(key)) {
            row.set(key, val);
        }
    }

    /**
     * 设置单价字段
     * 对汇总行（ORG_SUMMARY, CURR_SUMMARY, ACCT_SUMMARY, TOTAL）将价格设为 ZERO，
     * 对其他行按 field 列表计算 金额/数量 = 单价。
     */
    protected static void setPrice(boolean isForeCurrency, DynamicObject fromObj, String field) {
        // The row type is read again here, so callers only need to pass the row itself.
        RowType rowType = RowType.valueOf(fromObj.getString("rowtype"));
        // 汇总行，价格为0
        if (rowType == RowType.ORG_SUMMARY || rowType == RowType.CURR_SUMMARY
                || rowType == RowType.ACCT_SUMMARY || rowType == RowType.TOTAL) {
            // Summary rows always get a price of zero, even when their quantity is non-zero,
            // because averaging prices across units or accounts is meaningless.
            for (String str : field.split(",")) {
                String price = str.replace("#", "price");
                if (fromObj.containsProperty(price)) {
                    fromObj.set(price, BigDecimal.ZERO);
                }
            }
            return;
        }
        // The amount columns come from foreign currency for multi-currency queries and from local
        // currency otherwise.
        String cur = isForeCurrency ? "for" : "local";
        for (String str : field.split(",")) {
            // As a worked example, the stem debit# maps to debitqty, debitlocal and debitprice;
            // debitlocal 100 with debitqty 3 gives a debitprice of 33.3333333333.
            String qty = str.replace("#", "qty");
            BigDecimal fqty = fromObj.getBigDecimal(qty);
            // A zero quantity leaves the price column untouched, which avoids division by zero and
            // keeps whatever value was there before.
            if (fqty.compareTo(BigDecimal.ZERO) != 0) {
                String org = str.replace("#", cur);
                String price = str.replace("#", "price");
                if (fromObj.containsProperty(price)) {
                    BigDecimal fprice = fromObj.getBigDecimal(org);
                    // The result is fixed at ten decimal places with HALF_UP rounding.
                    BigDecimal priceV = fprice.divide(fqty, 10, RoundingMode.HALF_UP);
                    fromObj.set(price, priceV);
                }
            }
        }
    }

    /**
     * 检查是否超出行数限制（用于合计行场景）
     */
    static void checkIsOutOfLimit(IReportView view) {
        // The flag is looked up through the report list control's cached query parameter, using
        // the current page id.
        ReportList rptList = (ReportList) view.getControl("reportlistap");
        ReportQueryParam queryParam = rptList.getReportCache().getReportQueryParam(view.getPageId());
        IReportBatchQueryInfo batchInfo = queryParam.byBatchInfo();
        // Non-batched queries have no batch info and so can never be flagged as over the limit.
        if (batchInfo != null) {
            String queryId = batchInfo.getBatchBy().getCacheId();
            if (queryId != null) {
                DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
                // A missing cache entry parses as false, so the tip appears only when the cache
                // explicitly holds true under the query id with the #outoflimit suffix.
                if (Boolean.parseBoolean(cache.get(queryId + "#outoflimit"))) {
                    // The message inserts the configured display limit as the number of rows that
                    // are shown.
                    view.showTipNotification(ResManager.loadKDString("查询范围的显示行数超出限制，仅展示前%s行数据。如需显示全部数据，请使用引出功能。",
                            "SubsiDiaryTreeFormRpt_100", GLApp.instance.formpluginModule(), ReportConfiguration.ACCBAL_DISPLAY_LIMIT.getInt()));
                }
            }
        }
    }

}
