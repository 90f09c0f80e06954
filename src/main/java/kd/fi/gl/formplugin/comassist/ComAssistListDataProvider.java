/*
 * List data provider for common-assist pages that adapts the entity type, the list fields and the
 * query filters to a common-assist group. The group is taken from the search group id cached for
 * the page, or else from the minimal group of the filtered or default orgs and book types. When
 * the filters carry a commonassisttype condition, that condition is replaced by an org or
 * book-type IN filter computed from the group by the service. Without a view, the parent's
 * behaviour is kept and an "empty" group is used.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.formplugin.comassist.cache.ICommonAssistListCache;
import kd.fi.gl.formplugin.comassist.cache.impl.CommonAssistListPageCache;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 公共辅助核算的列表服务
 */
public class ComAssistListDataProvider extends ListDataProvider {

    private static final ICommonAssistService COMMON_ASSIST_SERVICE = BDGLServiceFactory.getService(ICommonAssistService.class);

    private final IFormView view;
    /**
     * Null exactly when view is null; methods check view before reaching code that uses it.
     */
    private final ICommonAssistListCache listCache;

    /**
     * 用于初始化获取分录类型的实体对象，初始化时会获取分录类型的元数据对象，但不对数据源起作用
     */
    public ComAssistListDataProvider() {
        super();
        view = null;
        listCache = null;
    }

    /**
     * A null view gives the same behaviour as the no-argument constructor.
     */
    public ComAssistListDataProvider(IFormView view) {
        this.view = view;
        if (view == null) {
            listCache = null;
        } else {
            this.listCache = new CommonAssistListPageCache(view.getPageCache());
        }
    }

    @Override
    public EntityType getEntityType() {
        if (this.view == null) {
            return super.getEntityType();
        } else {
            // The group is looked up again on each call; a non-empty group's adapted type is also
            // stored through setEntityType.
            EntityType originalType = super.getEntityType();
            final CommonAssistGroup group = getCommonAssistGroup(originalType.getName());
            if (group.isNotEmpty()) {
                //获取实际的数据源和对应的实体类型
                EntityType newEntityType = ComAssistTableService.modifyEntityType(group, originalType);
                this.setEntityType(newEntityType);
                return newEntityType;
            } else {
                return originalType;
            }
        }
    }

    public String getEntityId() {
        // Needs a view with a billlistap list control.
        return ((BillList) this.view.getControl("billlistap")).getEntityId();
    }

    @Override
    public List<ListField> getListFields() {
        if (this.view == null) {
            return super.getListFields();
        } else {
            // With a view, the parent's fields are passed through the group's field adaptation.
            List<ListField> listFields = super.getListFields();
            String entity = getEntityId();
            CommonAssistGroup group = getCommonAssistGroup(entity);

            // 如果存在维度分组则修改列表字段配置信息
            return ComAssistTableService.modifyListFields(group, listFields);
        }
    }

    /**
     * When a commonassisttype filter is present, the org and book-type filter values are read.
     * With more than one book type, the service narrows the book types for the first org;
     * otherwise it narrows the orgs for the single book type. The result is added as an IN filter
     * and the group condition is dropped. This relies on the filters holding at least one org
     * value and at least one book-type value.
     */
    @Override
    public QueryBuilder getQueryBuilder() {

        // 从父类获取fitler
        QueryBuilder queryBuilder = super.getQueryBuilder();
        QFilter[] filters = queryBuilder.getFilters();

        // 如果分组不为空，则筛选出公共维度分组id
        getGroupIdInFilters(filters).ifPresent(groupId -> {
            String entity = getEntityId();
            //找出所有和分组相关的过滤器，组装成实际的过滤器，返回
            Collection<Long> orgValues = getFilterValue(filters, getOrgKey(entity));
            Collection<Long> bookTypeValues = getFilterValue(filters, getBookTypeKey(entity));

            // 过滤器包含维度分组，且多于1个账簿，需要过滤账簿
            List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
            if(bookTypeValues.size() > 1) {
                Set<Long> finalBookTypeIds = COMMON_ASSIST_SERVICE.filterBookTypeWithGroup(orgValues.iterator().next(), bookTypeValues, groupId, getGroupOption());
                filterList.add(new QFilter(getBookTypeKey(entity), "in", finalBookTypeIds));
            } else {
                // 过滤器包含维度分组，否则需要过滤核算组织
                Set<Long> finalOrgIds = COMMON_ASSIST_SERVICE.filterOrgWithGroup(orgValues, bookTypeValues.iterator().next(), groupId, getGroupOption());
                filterList.add(new QFilter(getOrgKey(entity), "in", finalOrgIds));
            }

            // 最后再删除过滤器中的维度分组过滤器
            filterList = removeCommonAssistTypeFilter(filterList.toArray(new QFilter[0]));
            queryBuilder.setFilters(filterList.toArray(new QFilter[0]));
        });

        return queryBuilder;
    }

    /**
     * Same rewriting as getQueryBuilder, but applied in place to the list from the parent, which
     * therefore must allow add and clear.
     */
    @Override
    public List<QFilter> getQFilters() {
        List<QFilter> filterList = super.getQFilters();
        getGroupIdInFilters(filterList.toArray(new QFilter[0])).ifPresent(groupId -> {
            String entity = getEntityId();
            Collection<Long> orgValues = getFilterValue(filterList.toArray(new QFilter[0]), getOrgKey(entity));
            Collection<Long> bookTypeValues = getFilterValue(filterList.toArray(new QFilter[0]), getBookTypeKey(entity));


            if(bookTypeValues.size() > 1) {
                // 过滤器包含维度分组，且多于1个账簿，则需要过滤账簿
                Set<Long> finalBookTypeIds = COMMON_ASSIST_SERVICE.filterBookTypeWithGroup(orgValues.iterator().next(), bookTypeValues, groupId, getGroupOption());
                filterList.add(new QFilter(getBookTypeKey(entity), "in", finalBookTypeIds));
            } else {
                // 过滤器包含维度分组，否则需要过滤核算组织
                Set<Long> finalOrgIds = COMMON_ASSIST_SERVICE.filterOrgWithGroup(orgValues, bookTypeValues.iterator().next(), groupId, getGroupOption());
                filterList.add(new QFilter(getOrgKey(entity), "in", finalOrgIds));
            }

            // 删除过滤器列表中的维度分组过滤器
            List<QFilter> newQFilterList = removeCommonAssistTypeFilter(filterList.toArray(new QFilter[0]));
            // The list is refilled rather than replaced, so the returned object stays the parent's
            // list.
            filterList.clear();
            filterList.addAll(newQFilterList);
        });

        return filterList;
    }


    protected Long getDefaultOrgID() {
        // The cached "initorg" entry; a missing entry or 0 both mean not yet resolved.
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initorg")).orElse("0"));
        if (defaultOrg == 0) {
            // Picks a default from the accounting orgs the user may view; when none is found, 0 is
            // cached and the lookup runs again next time.
            List<Long> orgList = AccSysUtil.getAcctOrgComboItem(this.getEntityId(), false, PermissonType.VIEW).stream().map(item -> Long.parseLong(item.getValue())).collect(Collectors.toList());
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            view.getPageCache().put("initorg", defaultOrg + "");
        }
        return defaultOrg;
    }

    protected Long getDefaultBookTypeID() {
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initbt")).orElse("0"));
        if (defaultOrg == 0) {
            // First book type of the default org, or 0 when it has none; it is cached in "initbt"
            // the same way.
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(this.getDefaultOrgID()).stream().mapToLong(item -> Long.parseLong(item.getValue())).findFirst().orElse(0);
            view.getPageCache().put("initbt", defaultOrg + "");
        }
        return defaultOrg;
    }

    /**
     * 获取过滤条件中的核算组织，没有则取默认核算组织
     */
    protected List<Long> getOrgIds(String entity) {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(),
                FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
        // The filter's orgs are stored as JSON in "alluseorg" before the default is applied, so an
        // empty filter stores "[]".
        view.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        return filterValues.size() == 0 ? Collections.singletonList(getDefaultOrgID()) : filterValues;
    }

    protected List<Long> getBookTypeIds(String entity) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(),
                FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
        // Falls back to a one-element list holding the default book type.
        return filterValues.size() == 0 ? Collections.singletonList(getDefaultBookTypeID()) : filterValues;
    }

    protected Long getOrgID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(),
                FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
        view.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        // Single-value form: the first filtered org, or else the default org.
        return filterValues.size() == 0 ? getDefaultOrgID() : filterValues.get(0);
    }

    protected Long getBookTypeID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(),
                FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
        return filterValues.size() == 0 ? getDefaultBookTypeID() : filterValues.get(0);
    }

    /**
     * 获取公共辅助核算分组对象。
     *
     * @param entity 实体标识
     * @return 返回分组对象
     */
    protected CommonAssistGroup getCommonAssistGroup(String entity) {
        if (this.view == null) {
            //不论传入什么，均返回空维度分组对象，不改变数据库字段
            return COMMON_ASSIST_SERVICE.getGroup("empty");
        }
        // 如果缓存中有分组，则返回缓存中的分组
        CommonAssistGroup group = COMMON_ASSIST_SERVICE.getGroup(listCache.getCommonSearchGroupId());
        if (Objects.nonNull(group)) {
            return group;
        }

        List<Long> orgID = getOrgIds(entity);
        List<Long> bookTypeID = getBookTypeIds(entity);
        // Otherwise the smallest group shared by the selected orgs and book types is used.
        return COMMON_ASSIST_SERVICE.getMinimalGroup(orgID, bookTypeID, this.getGroupOption());
    }

    /**
     * 获取过滤器中的维度分组id
     *
     * @param qFilters 过滤器
     * @return 封装的维度分组id
     */
    protected Optional<String> getGroupIdInFilters(QFilter[] qFilters) {
        //找出所有和分组相关的过滤器，组装成实际的过滤器，返回
        for (QFilter qFilter : qFilters) {
            // Compound filters are split through recombine; the first commonassisttype part
            // decides the group id.
            if (qFilter != null) {
                for (QFilter filter : qFilter.recombine()) {
                    if ("commonassisttype".equals(filter.getProperty())) {
                        return Optional.ofNullable(filter.getValue().toString());
                    }
                }
            }
        }
        return Optional.empty();
    }

    protected List<QFilter> removeCommonAssistTypeFilter(QFilter[] qFilters) {
        List<QFilter> filterList = new ArrayList<>(8);
        for (QFilter qFilter : qFilters) {
            // The output is flat: every remaining part of a compound filter is added on its own.
            Arrays.stream(qFilter.recombine()).filter(filter -> !"commonassisttype".equals(filter.getProperty())).forEach(filterList::add);
        }
        return filterList;
    }

    protected GroupOption getGroupOption() {
        // Subclasses may override this to change how groups are formed.
        return GroupOption.COMMON;
    }

    /**
     * 获取视图控制器
     *
     * @return 视图控制器
     */
    public IFormView getView() {
        return view;
    }

    Collection<Long> getFilterValue(QFilter[] filters, String propertyName) {
        for (QFilter filter : filters) {
            for (QFilter qFilter : filter.recombine()) {
                if (qFilter.getProperty().equals(propertyName)) {
                    // First match wins. A collection value is returned as is, and a single value
                    // is wrapped in a one-element list. When no filter has the property, an empty
                    // list is returned.
                    return qFilter.getValue() instanceof Collection ? (Collection<Long>) qFilter.getValue() : Collections.singletonList((Long) qFilter.getValue());
                }
            }
        }
        return Collections.emptyList();
    }

    String getOrgKey(String entity) {
        return FieldConfig.getOrgAndBookTypeFieldKey(entity).item1;
    }

    String getBookTypeKey(String entity) {
        return FieldConfig.getOrgAndBookTypeFieldKey(entity).item2;
    }
}
