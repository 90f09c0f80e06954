/*
 * Supplies the voucher list with rows, counts and summary totals. Each public call builds a fresh
 * VoucherListContext from the current QueryBuilder and lets VoucherListContextEnhancer adjust it
 * for that kind of request. It then hands the context to a query object or a count or summary
 * helper, and falls back to the inherited behaviour when a helper declines. getQueryBuilder adds
 * entry filters from common-assist data permissions, so every path sees them. getData stores the
 * chosen query in iQuery, which getQueryResult reads afterwards. Each call records its elapsed
 * time as a metric, even when it throws.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.TimeoutService;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.formplugin.voucher.list.VoucherListSummaryHelper;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enhancer.VoucherListContextEnhancer;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.query.VoucherQueryFactory;
import kd.fi.gl.formplugin.voucher.list.utils.PageUtil;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;
import kd.fi.gl.schedule.metrics.GLBizMetricsServiceHelper;
import kd.fi.gl.util.BudgetPropExtender;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.sdk.annotation.SdkDeprecated;

public class VoucherListDataProvider extends ComAssistListDataProvider {
    private static final Log LOG = ExtLogFactory.getLog(VoucherListDataProvider.class, "VOUCHER_LIST_QUERY_");
    private final IFormView view;
    /**
     * Starts as a VoucherIdQuery and is replaced on every getData call, so getQueryResult answers
     * for the most recent getData, or for this default before any.
     */
    private IQuery iQuery = new VoucherIdQuery();


    @SdkDeprecated
    public VoucherListDataProvider(IFormView view) {
        super(view);
        this.view = view;
    }

    /**
     * 指定全部数据时，是否只返回主键
     */
    protected boolean isOnlyPK4SelectedAllRows() {
        // Read from a bill parameter, with true passed as the default value.
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.query.isOnlyPK4SelectedAllRows", true);
    }

    /**
     * Holds builders that already carry the data-permission filters, compared by QueryBuilder's
     * own equals and hashCode. Entries are never removed, so a builder returned again is not
     * filtered a second time.
     */
    private final Set<QueryBuilder> processedQueryBuilderSet = new HashSet<>(4);

    /**
     * Overwritten by every initCtx call; checkAllowBillNoOrder and packageResults read this field,
     * so they always work on the context of the latest request.
     */
    private VoucherListContext ctx;

    @Override
    public QueryBuilder getQueryBuilder() {
        QueryBuilder queryBuilder = super.getQueryBuilder();
        // 按通用辅助核算的数据权限追加分录过滤条件，每个QueryBuilder只处理一次
        if (processedQueryBuilderSet.add(queryBuilder) && view != null) {
            // The page cache entry is parsed as a JSON array of org ids. The first id picks the
            // ComAssistTable, while the whole list scopes the permission lookup. When no ids come
            // back, no filter is added.
            List<Long> orgIds = JSON.parseArray(view.getPageCache().get("alluseorg"), Long.class);
            if (!CollectionUtils.isEmpty(orgIds)) {
                ComAssistTable.get(orgIds.get(0), getBookTypeID(this.getEntityType().getName())).ifPresent(comAssistTable -> {
                    comAssistTable.getCommonAssists().forEach(commonAssist -> {
                        // Filters are re-read from the builder on each pass, so each common assist
                        // adds its in-filter on top of those added before it. When getDataPermIds
                        // yields nothing, the same filters are set back unchanged.
                        List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
                        ComAssistService.getDataPermIds(commonAssist, orgIds, "id")
                                .ifPresent(ids -> filters.add(new QFilter(ENTRIES_PREFIX + commonAssist.key, "in", ids)));
                        queryBuilder.setFilters(filters.toArray(new QFilter[]{}));
                    });
                });
            }
        }
        return queryBuilder;
    }


    protected boolean isRegisterProperty() {
        return true;
    }



    protected VoucherListContext getCtx() {
        return ctx;
    }

    /**
     * 初始化查询上下文
     */
    protected VoucherListContext initCtx() {

        ctx = new VoucherListContext();
        // Going through getQueryBuilder here is what applies the data-permission filters before
        // any enhancer, query or count helper sees the builder.
        ctx.setQueryBuilder(getQueryBuilder());
        ctx.setEntityType(getEntityType());
        ctx.setDataEntityTypes(getDataEntityTypes());
        ctx.setForceSqlQuery(isForceSqlQuery());
        ctx.setSelectEntry(existsEntrySelect(getVisibleSelectFieldList()));
        // The page number is derived from the builder's start offset and page size.
        ctx.setPageNumber(PageUtil.getPageNumber(ctx.getQueryBuilder().getStart(), ctx.getQueryBuilder().getLimit()));
        return ctx;
    }



    /**
     * The calling form decides first: the REST list form and the list export task win over the
     * select-all flag, and anything else is a plain search.
     */
    private QueryType getQueryTypeOnGetData() {
        boolean isRestfullList = OperationContext.get() != null && "kd.fi.gl.voucher.list.RestfullList".equals(OperationContext.get().getFormName());
        if (isRestfullList) {
            return QueryType.RESTFULL_API_LIST;
        }

        boolean isExportList = OperationContext.get() != null && "kd.bos.mvc.export.ExportListTask".equals(OperationContext.get().getFormName());
        if (isExportList) {
            return QueryType.EXPORT;
        }

        boolean selectedAllRows = this.getQueryBuilder().isSelectedAllRows();

        if (selectedAllRows) {
            return QueryType.SELECT_ALL;
        }
        return QueryType.SEARCH;
    }
    private static final String ENTRIES_PREFIX = "entries.";

    @Override
    @SdkDeprecated
    public DynamicObjectCollection getData(int start, int limit) {
        PerformanceWatch watch = new PerformanceWatch(this.getClass(), "VoucherListDataProvider#getData", true);
        watch.start("VoucherListDataProvider#getData");
        long startTime = System.currentTimeMillis();
        try {
            try (TraceSpan ignored = Tracer.create("VoucherListDataProvider", "getData")) {
                // The context is built outside the timeout wrapper, so the builder's timeout is
                // known before the timed work starts.
                VoucherListContext ctx = initCtx();
                return (DynamicObjectCollection) TimeoutService.query(() -> {
                    ctx.setQueryType(getQueryTypeOnGetData());
                    LOG.info("ctx init {}", ctx);
                    VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
                    // Runs after enhance, so the sort-limit check sees the context as enhanced for
                    // this query type, and may throw before any query is chosen.
                    checkAllowBillNoOrder();
                    iQuery = VoucherQueryFactory.getVoucherQuery(ctx);
                    LOG.info("used query {}", iQuery.getClass().getSimpleName());
                    LOG.info("ctx final {}", ctx);
                    // An Algo context stays open while the query runs and is closed once the
                    // result has been returned from this block.
                    try (AlgoContext ignored2 = Algo.newContext()) {
                        DynamicObjectCollection result = iQuery.getData(ctx.getQueryBuilder());
                        // Extends the rows with budget properties, using the current context's
                        // entity type, before they are returned.
                        packageResults(result);
                        // The watch is stopped only on the success path; a thrown exception leaves
                        // it running.
                        watch.stop();
                        return result;
                    }
                }, ctx.getQueryBuilder().getTimeOutSecends());
            }
        } finally {
            // 本次查询耗时
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_voucher_list_getData", startTime);
        }
    }

    protected void packageResults(DynamicObjectCollection result) {
        // Reads the context through getCtx, so it relies on initCtx having run earlier in the same
        // getData call.
        new BudgetPropExtender(result, (MainEntityType) getCtx().getQueryBuilder().getEntityType()).extend();
    }

    private boolean existsEntrySelect(List<ListField> visibleSelectField) {
        // True when any visible column name starts with the entry prefix. getRealCount then counts
        // entry rows instead of vouchers.
        return visibleSelectField.stream().anyMatch(x -> x.getFieldName() != null && x.getFieldName().startsWith("entries."));
    }


    @Override
    public QueryResult getQueryResult() {
        return iQuery.getQueryResult();
    }


    /**
     * 选择了分录字段时按分录计数，否则按凭证计数
     */
    @Override
    public int getRealCount() {
        long startTime = System.currentTimeMillis();
        try (TraceSpan ignored = Tracer.create("VoucherListDataProvider", "getRealCount")) {
            VoucherListContext ctx = initCtx();
            ctx.setQueryType(QueryType.GET_REAL_COUNT);
            VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
            // The optimized count is used only when the helper accepts these filters; otherwise
            // the inherited count runs on the enhanced builder. For example, with an entry column
            // visible, three vouchers of four entries each count as 12 rather than 3.
            if (VoucherCountHelper.checkFilterOptEnable(ctx.getQueryBuilder().getFilters())) {
                List<QFilter> qFilters = VoucherCountHelper.optimizeVoucherFilters(ctx.getQueryBuilder().getFilters());
                // 分录计数
                if (ctx.isSelectEntry()) {
                    return VoucherCountHelper.queryEntryCount(qFilters);
                }
                return VoucherCountHelper.queryVoucherCount(qFilters);
            }
            return super.getRealCount();

        } finally {
            // 本次查询耗时
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_voucher_list_realCount", startTime);
        }
    }

    @Override
    public int getBillDataCount() {
        long startTime = System.currentTimeMillis();
        try (TraceSpan ignored = Tracer.create("VoucherListDataProvider", "getBillDataCount")) {
            VoucherListContext ctx = initCtx();
            ctx.setQueryType(QueryType.GET_BILL_DATA_COUNT);
            VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
            // Unlike getRealCount, this always counts vouchers, whether or not entry columns are
            // shown.
            if (VoucherCountHelper.checkFilterOptEnable(ctx.getQueryBuilder().getFilters())) {
                List<QFilter> qFilters = VoucherCountHelper.optimizeVoucherFilters(ctx.getQueryBuilder().getFilters());
                // 凭证计数
                return VoucherCountHelper.queryVoucherCount(qFilters);
            }
            return super.getBillDataCount();
        } finally {
            // 本次查询耗时
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_voucher_list_dataCount", startTime);
        }
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        long startTime = System.currentTimeMillis();
        try (TraceSpan ignored = Tracer.create("VoucherListDataProvider", "getSummaryResults")) {
            VoucherListContext ctx = initCtx();
            ctx.setQueryType(QueryType.GET_SUMMARY_RESULTS);
            VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
            String entity = ctx.getEntityType().getName();
            // Passes null when no common-assist table exists for the entity's org and book type.
            // An empty result from the helper falls back to the inherited summary.
            Optional<List<SummaryResult>> summaryResult = VoucherListSummaryHelper.getSummaryResult(ctx.getQueryBuilder(), ComAssistTable.get(getOrgID(entity), getBookTypeID(entity)).orElse(null));
            return summaryResult.orElseGet(super::getSummaryResults);
        } finally {
            // 本次查询耗时
            GLBizMetricsServiceHelper.recordQueryTimeMetrics("gl_voucher_list_summaryResults", startTime);
        }
    }

    /**
     * 按凭证排序时限制过滤的组织数和期间数
     */
    protected void checkAllowBillNoOrder() {
        VoucherOrderbyEnhancer.OrderEnhancerEnum orderByType = ctx.getOrderByType();
        // The limits apply only when enhanced ordering is enabled, the list is ordered by bill
        // number, and the order type is number, period or booked date. Any other ordering skips
        // both checks.
        if (VoucherOrderbyEnhancer.isEnhanceOrderEnable()
                && ctx.isBillNoOrder()
                && (orderByType == VoucherOrderbyEnhancer.OrderEnhancerEnum.NUMBER_ORDER
                || orderByType == VoucherOrderbyEnhancer.OrderEnhancerEnum.PERIOD_ORDER
                || orderByType == VoucherOrderbyEnhancer.OrderEnhancerEnum.BOOKEDDATE_ORDER)) {
            // Index 0 holds the organization limit and index 1 the period limit.
            int[] orgAndPeriodLimitSize = BillParamService.getVoucherSortLimitParam();
            int orgLimitSize = orgAndPeriodLimitSize[0];
            int periodLimitSize = orgAndPeriodLimitSize[1];
            // check 组织数
            Set<Long> orgIdSet = ctx.getFilterOrgIds();
            // The message reports both limits, whichever of the two checks failed.
            if (orgIdSet.size() > orgLimitSize) {
                // 凭证排序的组织数量不能超过%1$s个，期间数量不能超过%2$s个。
                throw new KDBizException(ResManager.loadKDString("凭证排序的组织数量不能超过%1$s个，期间数量不能超过%2$s个。", "VoucherListDataProvider_0",
                        "fi-gl-formplugin", orgLimitSize, periodLimitSize));
            }
            // 获取组织和账簿类型对应账簿的期间类型id
            Set<Long> effectivePeriodTypeIdSet = getEffectivePeriodType(orgIdSet, getBookTypeIds("gl_voucher"));
            // 过滤参数期间
            QFilter[] filters = ctx.getQueryBuilder().getFilters();
            // Period ids are taken from the builder's filters as they stand after enhancement and
            // the permission filters.
            Set<Long> periodIdSet = QFilterUtil.getFilterPeriodIds(Arrays.asList(filters));
            // check 期间数
            if (!checkPeriodLimitSize(periodIdSet, effectivePeriodTypeIdSet, periodLimitSize)) {
                // 凭证排序的组织数量不能超过%1$s个，期间数量不能超过%2$s个。
                throw new KDBizException(ResManager.loadKDString("凭证排序的组织数量不能超过%1$s个，期间数量不能超过%2$s个。", "VoucherListDataProvider_0", "fi-gl-formplugin", orgLimitSize, periodLimitSize));
            }
        }
    }

    /**
     * Collects the period type of every account book whose org is among the filtered orgs and
     * whose book type is among the given ids. Books sharing a type collapse into one set entry.
     */
    private Set<Long> getEffectivePeriodType(Set<Long> orgIdSet, List<Long> bookTypeIds) {
        Set<Long> periodTypeIdSet = new HashSet<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "periodtype", new QFilter[]{
                new QFilter("org", "in", orgIdSet),
                new QFilter("bookstype", "in", bookTypeIds)
        }, null)) {
            while (dataSet.hasNext()) {
                periodTypeIdSet.add(dataSet.next().getLong("periodtype"));
            }
        }
        return periodTypeIdSet;
    }

    /**
     * Counts filtered periods per period type, ignoring types outside periodTypeIdSet, and fails
     * as soon as one type passes limitSize. With a limit of 2, three periods of one effective type
     * count 1, 2, 3 and return false. Three periods split across two types pass.
     */
    private boolean checkPeriodLimitSize(Set<Long> periodIdSet, Set<Long> periodTypeIdSet, int limitSize) {
        Map<Long, Integer> periodTypeIdRecordMap = new HashMap<>(periodIdSet.size());
        for (Long periodId : periodIdSet) {
            long periodTypeId = PeriodUtil.getTypeid(periodId);
            if (periodTypeIdSet.contains(periodTypeId)) {
                int count = periodTypeIdRecordMap.getOrDefault(periodTypeId, 0) + 1;
                if (count > limitSize) {
                    return false;
                }
                periodTypeIdRecordMap.put(periodTypeId, count);
            }
        }
        return true;
    }
}
