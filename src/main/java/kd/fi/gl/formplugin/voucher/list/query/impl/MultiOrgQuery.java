/*
 * Pages voucher list results across many accounting organisations by querying a bounded batch of
 * org ids at a time instead of one large IN list. getData first forces booked date and period
 * ordering, and hands any page after 5 to the parent query. Otherwise it sorts the filtered org
 * ids, resumes from the org that ended the previous page (read from VoucherListCache) and feeds
 * org batches into BatchPageQuery. Each batch goes through WithoutEntryOrderQuery, which tries a
 * range lookup and otherwise queries the sharded gl_voucher table. The last org of the page and
 * its row count are cached for the next page.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.OrderEnhanceParam;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;
import kd.fi.gl.formplugin.voucher.list.cache.VoucherListCache;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.SortType;
import kd.fi.gl.formplugin.voucher.list.query.BatchPageQuery;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRange;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesHelper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesParam;
import kd.fi.gl.formplugin.voucher.list.result.VoucherRowsResultBuilder;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;
import kd.fi.gl.formplugin.voucher.list.utils.SortUtil;

/**
 * 核算组织分批查询类.
 */
public class MultiOrgQuery extends VoucherSqlQuery{
	private VoucherListContext context;
	
	public MultiOrgQuery(VoucherListContext context) {
		this.context = context;
	}
	
	public VoucherListContext getContext() {
		return context;
	}

	public void setContext(VoucherListContext context) {
		this.context = context;
	}

	/**
	 * 分批查询的最大分页数.
	 */
	private int getMaximumApplicablePageIndex() {
		// Pages numbered above this skip batching entirely, so the resume point chain in
		// VoucherListCache is only written for pages up to 5.
		return 5;
	}

	public static int getBatchSize() {
		// Bounded by the platform huge-IN threshold, so one batch's org IN list never exceeds it;
		// a parameter of 1000 with a threshold of 500 gives batches of 500.
		return Math.min(GLBillParamEnum.VOUCHER_MULTI_ORG_QUERY_BATCH_SIZE.getIntegerValue(), HugeInConfig.inThreshold());
	}

	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
		// 根据条件(核算主体、期间等)给order by补充维度
		OrderEnhanceParam enhanceParam = new OrderEnhanceParam(queryBuilder.getFilters(), queryBuilder.getOrderBys(),getContext().isSelectEntry());
		// Booked date and period enhancers are applied regardless of the filters, and the result
		// is written back into queryBuilder, so both the super fallback and every batch query use
		// the enhanced order.
		enhanceParam.setForceEnhancers(new VoucherOrderbyEnhancer.OrderEnhancerEnum[] {
				VoucherOrderbyEnhancer.OrderEnhancerEnum.BOOKEDDATE_ORDER,
				VoucherOrderbyEnhancer.OrderEnhancerEnum.PERIOD_ORDER
		});
		queryBuilder.setOrderBys(VoucherOrderbyEnhancer.enhanceOrderby(enhanceParam));
		
		// The fallback still receives the enhanced order by set just above.
		if (getContext().getPageNumber() > getMaximumApplicablePageIndex()) {
			return super.getData(queryBuilder);
		}
		// Org filters are removed here because queryVoucher adds an org IN filter per batch.
		QFilterBuilder filters = QFilterUtil.removeOrgIdFilters(Arrays.asList(queryBuilder.getFilters()));
		// 核算组织
		Set<Long> filterOrgIds = context.getFilterOrgIds();
		// 根据排序方式排列
		Comparator<Long> comparator = SortUtil.tryGetSortType(queryBuilder.getOrderBys(), "org").orElse(SortType.DESC).getComparator();
		
		// 尝试获取上一页最后的核算组织id和其出现次数，以核算组织作为开始分批查询的因子
		Optional<PageLastOrg> lastPageLastOrg = tryGetLastPageLastOrg();
		int start;
		List<Long> sortedOrgIdList;
		// With a cached resume point, the cached org id is passed to SortUtil.sort as the starting
		// org, and start becomes its cached row count. For example, if page 2 ended with 3 rows of
		// org 42, page 3 starts at org 42 with start 3.
		if (lastPageLastOrg.isPresent()) {
			sortedOrgIdList = SortUtil.sort(filterOrgIds, comparator, lastPageLastOrg.get().getOrgId());
			start = lastPageLastOrg.get().count;
		}
		else {
			sortedOrgIdList = SortUtil.sort(filterOrgIds, comparator, null);
			// Without a cached point the original start offset is used. Page 1, for instance,
			// looks up page_last_org_0.
			start = queryBuilder.getStart();
		}
		
		// The buffer never exceeds the number of orgs, so 3 orgs with a batch size of 500 allocate
		// a 3-element array.
		int batchSize = Math.min(sortedOrgIdList.size(), getBatchSize());
		BaseBufferedIterator<Long> bufferedIterator = new BaseBufferedIterator<>(sortedOrgIdList.iterator(), new ArrayBufferContextWrapper<>(new Long[batchSize], true));
		
		QueryBuilderWrapper queryBuilderWrapper = new QueryBuilderWrapper(queryBuilder);
		VoucherRowsResultBuilder resultBuilder = new VoucherRowsResultBuilder(queryBuilder);
		// Both row callbacks feed this single counter. The first only counts a row; the second
		// also adds it to the result.
		PageLastOrg currentPageLastOrg = new PageLastOrg();
		
		// 执行分批查询
		BatchPageQuery<Long[]> batchPageQuery = new BatchPageQuery<>(
				bufferedIterator, 
				row -> currentPageLastOrg.count(row.getLong("org")),
				row -> {
					Row persist = RowUtil.persist(row);
					currentPageLastOrg.count(persist.getLong("org"));
					resultBuilder.addRow(persist);
				},
				param -> {
					// Per-batch start and limit go into the wrapper's temporary fields, leaving
					// queryBuilder's own start and limit for the max limit computed in
					// queryVoucher.
					queryBuilderWrapper.setTempStart(param.getStart());
					queryBuilderWrapper.setTempLimit(param.getLimit());
					DataSet dataSet = WithoutEntryOrderQuery.query(queryBuilderWrapper, q -> queryVoucher(q, filters, param.getParam()));
					// Row meta is taken from the first batch's DataSet, and later batches reuse
					// it.
					if (resultBuilder.getRowMeta() == null) {
						resultBuilder.setRowMeta(dataSet.getRowMeta());
					}
					return dataSet;
				});
		// Here start is the offset into the starting org when resuming, and the page offset
		// otherwise; limit is the page size.
		batchPageQuery.query(start, queryBuilder.getLimit());
		
		// 缓存本次分页的最后核算组织.
		cacheCurrentPageLastOrg(currentPageLastOrg);
		// 根据order by做二次排序
		return buildResult(resultBuilder.build(), resultBuilder.getRowMeta(), queryBuilder);
	}

	/**
	 * Runs one batch with the non-org filters plus an org IN filter for ids. It first tries a
	 * range lookup with the list cache off and a max limit of the caller's start plus limit (start
	 * 40 and limit 20 give 60). If no ranges come back, it queries gl_voucher through the sharding
	 * helper using the temporary filters, order, start and limit.
	 */
	private DataSet queryVoucher(QueryBuilderWrapper wrapper, QFilterBuilder filterBuilder,  Long[] ids) {
		wrapper.setTempFilters(filterBuilder.toArray(new QFilter("org", "in", ids)));
		
		VoucherRangesParam param = new VoucherRangesParam(wrapper.getTempStart(), wrapper.getTempLimit());
		param.setFilters(wrapper.getTempFilters());
		param.setOrderBy(wrapper.getTempOrderBys());
		param.setEntryCounted(getContext().isSelectEntry());
		param.setUsingListCache(false);
		param.setMaxLimit(wrapper.getQueryBuilder().getStart() + wrapper.getQueryBuilder().getLimit());

		// 优先尝试通过范围查询获取凭证
		Optional<List<VoucherRange>> pageRanges = VoucherRangesHelper.tryGetPageRanges(param);
		if (pageRanges.isPresent()) {
			return VoucherRangesHelper.queryDataSet(pageRanges.get(), wrapper);
		}
		// 通过普通方式获取凭证
		return (DataSet)FIXDBShardingHelper.doSharingTableOperation("gl_voucher", new QFilterBuilder(wrapper.getTempFilters()), (ctx, hints) ->
				wrapper.getOrm().queryDataSet(getClass().getName(), wrapper.getQueryBuilder().getEntityName(), wrapper.getSelect(), wrapper.getTempFilters(), wrapper.getTempOrderBys(), wrapper.getTempStart(), wrapper.getTempLimit(), WithEntityEntryDistinctable.get()));
	}

	private Optional<PageLastOrg> tryGetLastPageLastOrg() {
		// Key suffix is the previous page number; a missing or empty cached value yields
		// Optional.empty().
		return VoucherListCache.get("page_last_org_" + (getContext().getPageNumber() - 1), value -> {
			if (StringUtils.isEmpty(value)) {
				return Optional.empty();
			}
			return Optional.ofNullable(SerializationUtils.fromJsonString(value, PageLastOrg.class));
		});
	}
	
	private void cacheCurrentPageLastOrg(PageLastOrg pageLastOrg) {
		// Written on every batched page under the current page number so the next page can read
		// it; with no rows counted, orgId and count stay 0.
		VoucherListCache.put("page_last_org_" + (getContext().getPageNumber()), SerializationUtils.toJsonString(pageLastOrg));
	}


	/**
	 * JSON-serialised resume point: the org id of the last counted row and how many consecutive
	 * rows of that org ended the page.
	 */
	public static class PageLastOrg {
		private long orgId;
		private int count;

		public long getOrgId() {
			return orgId;
		}

		public void setOrgId(long orgId) {
			this.orgId = orgId;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
		
		private void refresh(long orgId) {
			setOrgId(orgId);
			setCount(0);
		}
		
		/**
		 * A change of org restarts the run at 1, otherwise the count grows; orgs 7, 7, 9, 9, 9 end
		 * as orgId 9 with count 3.
		 */
		public void count(long orgId) {
			if (getOrgId() != orgId) {
				refresh(orgId);
			}
			setCount(getCount() + 1);
		}
	}
}
