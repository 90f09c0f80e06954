/*
 * Mutable holder of the inputs for the voucher list query. It only stores values, exposes them
 * through getter and setter pairs, and prints every field in toString.
 */
package kd.fi.gl.util.voucher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 凭证列表查询参数（开放接口）：组织、账簿类型、期间、查询字段（嵌套）、过滤、核算维度过滤（entries.assgrp_维度）、排序、分页
 */
public class VoucherListQueryParam {

    /**
     * The id sets start as empty insertion-ordered sets, so callers can add to a getter's result
     * directly. The setters replace the whole set and store the one passed in.
     */
    private Set<Long> orgIds = new LinkedHashSet<>();
    private Set<Long> bookTypeIds = new LinkedHashSet<>();
    private Set<Long> periodIds = new LinkedHashSet<>();
    /**
     * Null until set, unlike the collection fields.
     */
    private Map<String, Object> selectFields;
    /**
     * Both filter lists start empty and mutable; the setters replace the list object itself.
     */
    private List<QFilter> filters = new ArrayList<>();
    private List<QFilter> flexFilters = new ArrayList<>();
    /**
     * Null when no sort order has been given.
     */
    private String orderBy;
    /**
     * 0 unless set.
     */
    private int start;
    /**
     * -1 is the default when no limit has been set.
     */
    private int limit = -1;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(Set<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Map<String, Object> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Map<String, Object> selectFields) {
        this.selectFields = selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getFlexFilters() {
        return flexFilters;
    }

    public void setFlexFilters(List<QFilter> flexFilters) {
        this.flexFilters = flexFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        return "VoucherListQueryParam{orgIds=" + orgIds + ", bookTypeIds=" + bookTypeIds + ", periodIds=" + periodIds
                + ", selectFields=" + selectFields + ", filters=" + filters + ", flexFilters=" + flexFilters
                + ", orderBy=" + orderBy + ", start=" + start + ", limit=" + limit + "}";
    }
}
