/*
 * Holds an ordered, unmodifiable list of common dimensions, plus the subset marked reciprocal. The
 * list can come from an org book, an account table, a group id, or the maximal group over several
 * orgs and book types. Static factories fetch the dimensions from ICommonAssistService, and
 * instance methods return the list, its field keys, or the part used for grouping. Only load, and
 * get(long, long) which calls it, fill the reciprocal list; every other factory leaves it empty.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import java.util.stream.Collectors;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.business.vo.comassist.CommonAssistEntry;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.CommonAssistHelper;

/**
 * 公共维度表: 组织账簿(或科目表)的公共维度, 按栏位 comassist1, comassist2 ... 排列
 */
public class ComAssistTable {

    private final List<CommonAssist> commonAssists;

    /** 往来核算的公共维度(账簿的公共维度中标记为往来的) */
    private List<CommonAssist> rcpCommonAssists = Collections.emptyList();

    private ComAssistTable(List<CommonAssist> commonAssists) {
        // The constructor copies and then wraps the list, so later changes to the source list
        // don't show here and callers cannot modify the table.
        this.commonAssists = Collections.unmodifiableList(new ArrayList<>(commonAssists));
    }

    /**
     * The service is fetched again on every call rather than held in a field.
     */
    private static ICommonAssistService service() {
        return BDGLServiceFactory.getService(ICommonAssistService.class);
    }

    /**
     * 组织账簿的公共维度表; 没有账簿或没有公共维度时为空表
     */
    public static ComAssistTable load(long orgId, long bookTypeId) {
        // Dimensions and book come from two separate service calls. With no book, the table keeps
        // whatever dimensions the first call returned, and the reciprocal list stays empty.
        ComAssistTable table = new ComAssistTable(service().getCommonAssists(orgId, bookTypeId));
        CommonAssistBook book = service().getBook(orgId, bookTypeId);
        if (book != null) {
            // Keeps only entries flagged as reciprocal, in the book's entry order.
            table.rcpCommonAssists = book.getEntries().stream().filter(CommonAssistEntry::isReciprocal)
                    .map(CommonAssistEntry::getCommonAssist).collect(Collectors.toList());
        }
        return table;
    }

    /**
     * 科目表的公共维度表
     */
    public static ComAssistTable get(Long accountTableId) {
        return new ComAssistTable(service().getAccountTableCommonAssists(accountTableId));
    }

    /**
     * 多个组织、账簿类型的最大公共维度表; 各账簿同一栏位的维度不一致时为空
     */
    public static Optional<ComAssistTable> tryGetMaxComAssist(Set<Long> orgIds, Set<Long> bookTypeIds) {
        // An empty result from the service stays Optional.empty; otherwise the group's fields
        // become the table.
        return service().getMaximalGroup(orgIds, bookTypeIds, GroupOption.COMMON)
                .map(group -> new ComAssistTable(CommonAssistHelper.getCommonAssists(group)));
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }

    /**
     * 是否有公共维度
     */
    public boolean existCommonAssists() {
        return !commonAssists.isEmpty();
    }

    /**
     * 组织账簿的公共维度表(可无公共维度); 没有该账簿时为空
     */
    public static Optional<ComAssistTable> get(long orgId, long bookTypeId) {
        // load already calls getBook, so the book is fetched twice here. The table is returned
        // only if the second call finds the book.
        ComAssistTable table = load(orgId, bookTypeId);
        return service().getBook(orgId, bookTypeId) != null ? Optional.of(table) : Optional.empty();
    }

    /**
     * 往来核算的公共维度; 只有按组织账簿加载(load)的表有
     */
    public List<CommonAssist> getRcpCommonAssists() {
        return rcpCommonAssists;
    }

    /** 公共维度的栏位数 */
    private static final int MAX_COMMON_ASSIST_COUNT = 3;

    /**
     * 全部公共维度栏位的字段标识：comassist1 ... comassist3
     */
    public static List<String> getMaxCommonAssistKeys() {
        // With a count of 3 this yields comassist1, comassist2 and comassist3, whatever any table
        // holds.
        List<String> keys = new ArrayList<>(MAX_COMMON_ASSIST_COUNT);
        for (int i = 1; i <= MAX_COMMON_ASSIST_COUNT; i++) {
            keys.add("comassist" + i);
        }
        return keys;
    }

    /**
     * 表中各公共维度的字段标识（comassist1 ...）
     */
    public List<String> getAllCommonAssistKeys() {
        // Keys follow table order and can be fewer than the three from getMaxCommonAssistKeys.
        return commonAssists.stream().map(CommonAssist::getKey).collect(Collectors.toList());
    }

    /**
     * 公共维度组（组标识：各栏位的维度类型）的公共维度表；没有组标识时为空表
     */
    public static ComAssistTable getComAssistTable(String groupId) {
        // A null or empty id gives an empty table without calling the service.
        if (groupId == null || groupId.isEmpty()) {
            return new ComAssistTable(Collections.emptyList());
        }
        // If the service finds no group for the id, getCommonAssists turns the null into an empty
        // list, so the table is empty.
        return new ComAssistTable(CommonAssistHelper.getCommonAssists(service().getGroup(groupId)));
    }

    /**
     * 分组（分页）所用的公共维度：按公共维度汇总显示时为表中的公共维度，否则没有
     */
    public List<CommonAssist> getComAssistForGroup(boolean showSumComAssist) {
        // Returns the table's own unmodifiable list, not a copy.
        return showSumComAssist ? commonAssists : Collections.emptyList();
    }
}
