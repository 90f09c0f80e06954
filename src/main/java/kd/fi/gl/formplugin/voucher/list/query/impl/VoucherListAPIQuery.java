/*
 * Loads the API voucher list in two passes. The first pass pages over entry ids only, ordered by
 * voucher then entry sequence, and collects the entry ids on the page. The second pass clears
 * paging on the caller's queryBuilder, filters by those entry ids and lets VoucherSqlQuery load
 * full rows ordered by voucher id descending and entry seq ascending.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;

/**
 * 凭证单据API查询类（凭证分录行作为一条数据返回，保证一个凭证不被分割查询）.
 */
public class VoucherListAPIQuery extends VoucherSqlQuery {
    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        // The first pass sets select fields, order and entity type on copy, not on queryBuilder.
        QueryBuilder copy = getQueryBuilder(queryBuilder);
        List<QFilter> enhanceQFilters = Arrays.stream(copy.getFilters()).collect(Collectors.toList());

        // 获取满足条件的凭证分录id
        if (VoucherQueryUtils.isEntryRedundantFilterEnable()) {
            // 过滤条件中不包含分录条件时，将基础过滤对应的分录条件也传递
            if (!VoucherQueryUtils.existsEntriesFilter(enhanceQFilters.toArray(new QFilter[] {}))) {
                // Runs only when the redundancy switch is on and no entry filter is present, and
                // it works on the list that the first query then uses.
                VoucherQueryUtils.enhanceOrgPeriodFilterToEntry(enhanceQFilters);
            }
        }

        // Initial capacity follows the page limit, floored at 0 because a limit of -1 means no
        // paging.
        Set<Long> entriesIds = new HashSet<>(Math.max(copy.getLimit(), 0));
        ORM orm = ORM.create();
        // Binds copy's entity type, which carries the added voucherid entry property, for
        // gl_voucher queries.
        orm.setDataEntityType("gl_voucher", copy.getEntityType());
        try (DataSet dataSet = orm.queryDataSet(getClass().getName(), copy.getEntityName(), copy.getSelectFields(),
            enhanceQFilters.toArray(new QFilter[] {}), copy.getOrderBys(), copy.getStart(), copy.getLimit(),
            WithEntityEntryDistinctable.get())) {
            // Only each row's entry id is kept; the set loses order, which the second query's
            // order by restores.
            dataSet.forEach(row -> entriesIds.add(row.getLong("entries.id")));
        }

        // 以entries.id作为过滤条件，不分页查询主表数据
        queryBuilder.setStart(0);
        // From here the caller's queryBuilder is modified directly: paging is reset to all rows
        // because the entry id filter already restricts the result to this page.
        queryBuilder.setLimit(-1);

        List<QFilter> filters = Arrays.stream(queryBuilder.getFilters()).collect(Collectors.toList());
        filters.add(new QFilter("entries.id", "in", entriesIds));

        queryBuilder.setFilters(filters.toArray(new QFilter[] {}));
        queryBuilder.setOrderBys("id desc,entries.seq asc");

        return super.getData(queryBuilder);
    }

    /**
     * 构造只查询分录id的查询条件，按entries.voucherid desc, entries.seq asc排序，
     * 并给分录注册映射到主表fid的voucherid属性。
     *
     * @param queryBuilder
     * @return
     */
    private static QueryBuilder getQueryBuilder(QueryBuilder queryBuilder) {
        QueryBuilder copy = new QueryBuilder(queryBuilder);
        copy.setSelectFields("entries.id");
        copy.setOrderBys("entries.voucherid desc,entries.seq asc");

        MainEntityType voucherEntityType = (MainEntityType)queryBuilder.getEntityType();
        try {
            // voucherid is registered on the entry type reached from the clone, not from
            // queryBuilder's own entity type.
            voucherEntityType = (MainEntityType)voucherEntityType.clone();
            if (voucherEntityType != null) {
                LongProp entriesIdProp = new LongProp();
                // Adds an entry-level long property on column fid with default 0, which is what
                // lets the first pass order by entries.voucherid.
                entriesIdProp.setAlias("fid");
                entriesIdProp.setName("voucherid");
                entriesIdProp.setDefValue(0L);
                EntryProp entryProp = (EntryProp)voucherEntityType.getProperty("entries");
                EntryType entryType = (EntryType)entryProp.getItemType();
                entryType.registerSimpleProperty(entriesIdProp);
            }
        } catch (CloneNotSupportedException e) {
            // Rethrown unchecked, so getData fails instead of querying without the voucherid
            // property.
            throw new RuntimeException(e);
        }
        copy.setEntityType(voucherEntityType);

        return copy;
    }
}
