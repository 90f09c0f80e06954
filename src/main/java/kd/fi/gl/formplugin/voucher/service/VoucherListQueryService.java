/*
 * Answers voucher list queries outside a form. Each public call validates the parameter object,
 * builds a VoucherListQueryDTO that puts together the entity type, list fields, data provider and
 * query builder, resets the per-request page row cache, and then asks the provider for a count or
 * for one page of rows. getRealCount keeps its result in a distributed cache, keyed by the SHA-256
 * hex of param.toString(). getData turns each returned row into nested maps shaped like the
 * selectFields map. Assist group values are looked up once for the whole page and put into those
 * maps.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.HashUtils;
import kd.fi.gl.util.voucher.VoucherListQueryParam;

public class VoucherListQueryService {

    /**
     * Each instance shares the RestFull_Voucher_List module cache, which stores values as strings.
     * Nothing in this class removes entries from it.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.RestFull_Voucher_List);

    /**
     * The cache key depends only on param.toString(), so two params with the same text share one
     * count. On a miss the count is computed through the provider and stored as a decimal string.
     * On a hit that string is parsed back with Integer.parseInt.
     */
    public int getRealCount(VoucherListQueryParam param) {
        String cacheKey = HashUtils.computeStringHashAsHex(param.toString(), "SHA-256");
        String cached = cache.get(cacheKey);
        if (cached == null) {
            VoucherListQueryDTO dto = getQueryDTO(param);
            // The page row cache is cleared and bound to this request after the DTO is built and
            // before the provider runs, so every provider call starts from a reset cache slot.
            initPageCache();
            int realCount = dto.getProvider().getRealCount();
            cache.put(cacheKey, realCount + "");
            return realCount;
        } else {
            return Integer.parseInt(cached);
        }
    }

    /**
     * Unlike getRealCount, this count is computed again on every call.
     */
    public int getBillDataCount(VoucherListQueryParam param) {
        VoucherListQueryDTO dto = getQueryDTO(param);
        initPageCache();
        return dto.getProvider().getBillDataCount();
    }

    /**
     * The same start and limit are given to the QueryBuilder inside the DTO and to the provider
     * here.
     */
    public List<Map<String, Object>> getData(VoucherListQueryParam param) {
        VoucherListQueryDTO dto = getQueryDTO(param);
        initPageCache();
        DynamicObjectCollection objectColl = dto.getProvider().getData(param.getStart(), param.getLimit());
        return fetchBatch(dto, objectColl);
    }

    /**
     * Collects the distinct assist group ids of the page and resolves them with one
     * FlexUtils.assgrpIdsToValue call, so object2Map only does map lookups. Only the first row is
     * checked for the entries.assgrp property, and that check stands for the whole collection.
     */
    private List<Map<String, Object>> fetchBatch(VoucherListQueryDTO dto, DynamicObjectCollection objectColl) {
        List<Map<String, Object>> list = new ArrayList<>();

        Set<Long> assgrpIds = new HashSet<>(16);
        // Stays empty when the page is empty or has no assist groups, so any assgrp key in the
        // result then maps to null.
        Map<Long, Map<String, Object>> assgrpIds2Value = new HashMap<>(0);

        if (!objectColl.isEmpty()) {
            DynamicObject firstObject = objectColl.get(0);
            if (firstObject.containsProperty("entries.assgrp")) {
                assgrpIds = objectColl.stream()
                        .filter(object1 -> object1.get("entries.assgrp") != null)
                        .map(object1 -> ((DynamicObject) object1.get("entries.assgrp")).getLong("id"))
                        .collect(Collectors.toSet());
            }


            if (!assgrpIds.isEmpty()) {
                assgrpIds2Value = FlexUtils.assgrpIdsToValue(assgrpIds);
            }
        }


        // Builds one output map per row, in the provider's row order, all shaped by the same
        // selectFields map.
        for (DynamicObject object : objectColl) {
            // 将 DynamicObject 转换为 Map<String, Object> 并添加到列表
            list.add(object2Map(object, dto.getParam().getSelectFields(), assgrpIds2Value, null));
        }

        return list;
    }

    /**
     * Walks the requires map recursively. A plain value of a property the row holds is copied as
     * it is, including null. A nested DynamicObject gives entries.assgrp its resolved group map,
     * and recursion is used only when the require value is itself a Map. A missing key whose
     * require value is a Map recurses on the same row with its full path as prefix. For example,
     * {"entries": {"debitlocal": x}} on a row without an entries property looks up
     * "entries.debitlocal" and gives {"entries": {"debitlocal": v}}. Missing keys that are not
     * Maps are left out.
     */
    private static Map<String, Object> object2Map(DynamicObject object, Map<String, Object> requires, Map<Long, Map<String, Object>> assgrpIds2Value, String parentName) {
        Map<String, Object> map = new HashMap<>(requires.size());

        for (Map.Entry<String, Object> require : requires.entrySet()) {
            String name = parentName == null ? require.getKey() : parentName + "." + require.getKey();
            if (object.containsProperty(name)) {
                Object vaule = object.get(name);
                if (vaule instanceof DynamicObject) {
                    DynamicObject dynObj = (DynamicObject) vaule;
                    if (Objects.equals("entries.assgrp", name)) {
                        map.put(require.getKey(), assgrpIds2Value.get(dynObj.getLong("id")));
                    } else {
                        if (require.getValue() instanceof Map) {
                            map.put(require.getKey(), object2Map(dynObj, (Map<String, Object>) require.getValue(), assgrpIds2Value, null));
                        }
                    }
                } else {
                    map.put(require.getKey(), vaule);
                }
            } else {
                if (require.getValue() instanceof Map) {
                    map.put(require.getKey(), object2Map(object, (Map<String, Object>) require.getValue(), assgrpIds2Value, name));
                }
            }
        }

        return map;
    }

    /**
     * Validation runs first, so the DTO's metadata and service lookups never run on a parameter
     * object without orgs, book types, periods or select fields.
     */
    VoucherListQueryDTO getQueryDTO(VoucherListQueryParam param) {
        validate(param);
        return new VoucherListQueryDTO(param);
    }


    /**
     * The control key is this class name and the page id is the current request id, so each
     * request clears and uses its own row cache slot before the static PageRowCacheUtils state is
     * set.
     */
    void initPageCache() {
        String controlKey = getClass().getName();
        String pageId = RequestContext.get().getRequestId();
        PageRowCacheUtils.clearPageRowcache(pageId, controlKey);
        PageRowCacheUtils.initTouch();
        PageRowCacheUtils.setPageId(pageId);
        PageRowCacheUtils.setControlKey(controlKey);
    }

    /**
     * The checks run in order and the first one that fails throws. selectFields is only checked
     * for null, so an empty map passes. The last check requires the selected orgs and book types
     * to share common assist dimensions, because buildEntityType builds one entity type for all of
     * them.
     */
    void validate(VoucherListQueryParam param) {
        if (CollectionUtils.isEmpty(param.getOrgIds())) {
            throw new KDBizException(new ErrorCode("VOUCHER_LIST_ERR_001", "Org cannot be empty. "));
        }

        if (CollectionUtils.isEmpty(param.getBookTypeIds())) {
            throw new KDBizException(new ErrorCode("VOUCHER_LIST_ERR_002", "Book type cannot be empty. "));
        }

        if (CollectionUtils.isEmpty(param.getPeriodIds())) {
            throw new KDBizException(new ErrorCode("VOUCHER_LIST_ERR_003", "Period cannot be empty. "));
        }

        if (param.getSelectFields() == null) {
            throw new KDBizException(new ErrorCode("VOUCHER_LIST_ERR_004", "Select fields cannot be empty. "));
        }

        if (!CommonAssistUtil.isSameCommonAssist(param.getOrgIds(), param.getBookTypeIds())) {
            throw new KDBizException(new ErrorCode("VOUCHER_LIST_ERR_005", "The common dimensions of the chart of accounts corresponding to the selected organization and ledger are inconsistent. Please re-filter."));
        }
    }


    /**
     * Holds every object one query needs; each is built once in the constructor, and the fields
     * are final.
     */
    static class VoucherListQueryDTO {
        private final VoucherListQueryParam param;
        private final FlexDynamicOrmVO flexDynamicOrmVO;
        private final EntityType entityType;
        private final VoucherListDataProvider provider;
        private final List<ListField> listFields;
        private final QueryBuilder queryBuilder;


        /**
         * The order is fixed: the ORM VO feeds the entity type, the list fields are resolved
         * against that entity type, and the provider takes both. buildQueryBuilder reads the
         * flexDynamicOrmVO field, so that field has to be assigned before it.
         */
        public VoucherListQueryDTO(VoucherListQueryParam param) {
            this.param = param;
            this.flexDynamicOrmVO = buildFlexDynamicOrmVO(param);
            this.entityType = buildEntityType(flexDynamicOrmVO);
            this.listFields = buildListFields(param, entityType);
            this.provider = buildDataProvider(entityType, listFields);
            this.queryBuilder = buildQueryBuilder(param, provider);
        }

        public VoucherListQueryParam getParam() {
            return param;
        }

        public EntityType getEntityType() {
            return entityType;
        }

        public VoucherListDataProvider getProvider() {
            return provider;
        }

        public List<ListField> getListFields() {
            return listFields;
        }

        public QueryBuilder getQueryBuilder() {
            return queryBuilder;
        }


        FlexDynamicOrmVO buildFlexDynamicOrmVO(VoucherListQueryParam param) {
            // 解析辅助核算维度过滤参数
            List<QFilter> filters = param.getFlexFilters().stream().flatMap(x -> Arrays.stream(x.recombine())).collect(Collectors.toList());
            // Only filters whose property starts with entries.assgrp_, with all nested filters
            // matching too, are treated as assist dimension filters.
            List<QFilter> flexFilterList = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(filters, x -> x.getProperty().startsWith("entries.assgrp_"));
            List<VoucherQueryUtils.FlexFilter> flexFilters = VoucherQueryUtils.transFlexFilterList(flexFilterList);

            Map<String, Set<Object>> flexPropMap = VoucherQueryUtils.buildFlexIds(flexFilters);

            // Builds a dynamic ORM over gl_voucher with a forced inner join on the requested flex
            // values. Its filters are added to the query later in buildQueryBuilder.
            return FlexDynamicOrmBuildHelper.build("gl_voucher", flexPropMap, OrmJoinType.FORCE_INNER, true);
        }


        /**
         * Uses the entity type changed for the common assist group when one is found, and the
         * plain voucher main entity type otherwise.
         */
        EntityType buildEntityType(FlexDynamicOrmVO flexDynamicOrmVO) {
            MainEntityType voucherEntity = flexDynamicOrmVO.getMainEntityType();
            return getCommonAssistGroup(this.param).map(group ->
                    ComAssistTableService.modifyEntityType(group, voucherEntity)
            ).orElse(voucherEntity);
        }


        List<ListField> buildListFields(VoucherListQueryParam param, EntityType entityType) {
            // Map fieldKey - ListField
            Map<String, ListField> fieldMap = new LinkedHashMap<>(8);

            // toPlainRequires flattens the nested select map into a comma-separated list of field
            // paths.
            String[] selectFields = SQLUtil.toPlainRequires("gl_voucher", null, param.getSelectFields()).split(",");
            for (String field : selectFields) {
                String fieldFullName = field.toLowerCase().trim();
                // 去掉开头的 entries
                String fieldKey = getFieldKey(fieldFullName);
                // The LinkedHashMap keeps the order in which fields first appear and drops
                // duplicates, so "entries.debitlocal" and "debitlocal" end up as one field.
                // buildListField may add a base data control field to this same map, and later
                // fields skip it through this check.
                if (!fieldMap.containsKey(fieldKey)) {
                    // The cast requires the entity type to be a MainEntityType.
                    FilterField filterField = FilterField.create(((MainEntityType) entityType), fieldKey);
                    IDataEntityProperty fieldProp = filterField.getSrcFieldProp();

                    fieldMap.put(fieldKey, buildListField(fieldMap, fieldKey, fieldFullName, fieldProp, entityType));
                }

            }

            return new ArrayList<>(fieldMap.values());
        }

        /**
         * The main org list field is added to the valid and key field lists when it is not already
         * there, so the org column is always queried. The primary key fields come from the
         * requested list fields. The provider is set up as a custom provider that always uses SQL
         * queries.
         */
        VoucherListDataProvider buildDataProvider(EntityType entityType, List<ListField> listFields) {
            List<ListField> validListFields = EntityTypeUtil.getAllListField(entityType, listFields, false);
            List<ListField> listFieldsWithKeyFields = new ArrayList<>(listFields.size());
            listFieldsWithKeyFields.addAll(listFields);
            List<ListField> validKeyListFields = new ArrayList<>(listFields.size());
            ListField mainOrgListField = EntityTypeUtil.getMainOrgListField((MainEntityType) entityType);
            if (mainOrgListField != null && !validListFields.contains(mainOrgListField)) {
                validKeyListFields.add(mainOrgListField);
                validListFields.add(mainOrgListField);
            }

            List<ListField> validPkListFields = EntityTypeUtil.getValidPkFields(entityType, listFieldsWithKeyFields);

            VoucherListDataProvider provider = new VoucherListDataProvider(null);
            provider.setCustomListDataProvider(true);
            provider.setEntityType(entityType);
            provider.setListFields(validListFields);
            provider.setPKFields(validPkListFields);
            provider.setKeyFields(validKeyListFields);
            provider.setForceSqlQuery(true);

            return provider;
        }


        QueryBuilder buildQueryBuilder(VoucherListQueryParam param, VoucherListDataProvider provider) {
            // The last three flags are given as false, false and true, and sorting comes only from
            // param.getOrderBy().
            QueryBuilder queryBuilder = QueryBuilderFactory.createQueryBuilder(provider, param.getStart(), param.getLimit(), false, false, true);
            queryBuilder.setOrderBys(param.getOrderBy());

            QFilterBuilder filterBuilder = new QFilterBuilder();
            // Org, book type and period always limit the query. validate guarantees that these
            // three sets are not empty.
            filterBuilder.add("org", "in", param.getOrgIds());
            filterBuilder.add("booktype", "in", param.getBookTypeIds());
            filterBuilder.add("period", "in", param.getPeriodIds());
            if (CollectionUtils.isNotEmpty(param.getFilters())) {
                filterBuilder.add(param.getFilters());
            }

            // Adds the assist value filters produced by the dynamic ORM build, when there are any.
            if (CollectionUtils.isNotEmpty(flexDynamicOrmVO.getFilters())) {
                filterBuilder.add(flexDynamicOrmVO.getFilters());
            }

            queryBuilder.setFilters(filterBuilder.toArray(new QFilter[0]));
            // Linking the builder to the provider lets the provider's counts and getData apply
            // these filters and this paging.
            provider.setQueryBuilder(queryBuilder);
            return queryBuilder;
        }

        /**
         * Builds a visible, unsorted, client-side list field headed by the property's display
         * name. For a flex property with a base property key, it also adds or reuses a control
         * field for that base data's primary key in the shared fieldMap. For example, base key "k"
         * with primary key "id" gives "k.id".
         */
        ListField buildListField(Map<String, ListField> fieldMap, String fieldKey, String fieldFullName, IDataEntityProperty fieldProp, EntityType entityType) {
            ListField listField = new ListField(fieldKey);
            listField.setVisible(true);
            listField.setEntityName(fieldProp.getParent().getName());
            listField.setClient(true);
            listField.setSeq(false);
            listField.setFieldName(fieldFullName);
            listField.setSrcFieldProp(fieldProp);
            listField.setSortType(SortType.NotOrder);    // 不排序
            listField.setHeader(fieldProp.getDisplayName());

            // 辅助核算字段， 绑定基础字段
            if (fieldProp instanceof FlexProp) {
                FlexProp flexProp = (FlexProp) fieldProp;
                if (StringUtils.isNotEmpty(flexProp.getBasePropertyKey())) {
                    BasedataProp basedataProp = (BasedataProp) entityType.findProperty(flexProp.getBasePropertyKey());
                    // Builds the control field key as the base property key, a dot, and the
                    // primary key name of the base data type.
                    String baseDataFieldId = String.format("%s.%s", flexProp.getBasePropertyKey(), basedataProp.getComplexType().getPrimaryKey().getName());

                    FilterField filterField = FilterField.create(((MainEntityType) entityType), flexProp.getBasePropertyKey());
                    // Without a filter field for the base property, the flex field is returned
                    // with no control field.
                    if (filterField != null) {
                        ListField baseDataListField = fieldMap.get(baseDataFieldId);
                        if (baseDataListField == null) {
                            baseDataListField = new ListField(baseDataFieldId);
                            baseDataListField.setFieldName(filterField.getFullFieldName());
                            baseDataListField.setEntityName(filterField.getEntityKey());
                            baseDataListField.setSrcFieldProp(filterField.getSrcFieldProp());
                            fieldMap.put(baseDataFieldId, baseDataListField);
                        }

                        listField.setControlField(baseDataListField);
                    }
                }
            }
            return listField;
        }


        /**
         * Returns empty when common assist is turned off. Otherwise the maximal COMMON group for
         * the selected orgs and book types is computed once and kept in ThreadCache under a key
         * made from the class name.
         */
        Optional<CommonAssistGroup> getCommonAssistGroup(VoucherListQueryParam param) {
            if (!CommonAssistUtil.isCommonAssistEnabled()) {
                return Optional.empty();
            }
            return ThreadCache.get(this.getClass().getName() + ".getCommonAssistGroup_", () -> {
                Set<Long> orgIdList = param.getOrgIds();
                Set<Long> bookTypeIdList = param.getBookTypeIds();
                return BDGLServiceFactory.getService(ICommonAssistService.class).getMaximalGroup(orgIdList, bookTypeIdList, GroupOption.COMMON);
            }, true);
        }

        /**
         * Strips a leading "entries." so entry fields use their short key. For example,
         * "entries.debitlocal" becomes "debitlocal", and other names stay as they are.
         */
        String getFieldKey(String fieldFullName) {
            String fieldKey;
            if (fieldFullName.startsWith("entries.")) {
                fieldKey = fieldFullName.substring("entries.".length());
            } else {
                fieldKey = fieldFullName;
            }
            return fieldKey;
        }
    }


}
