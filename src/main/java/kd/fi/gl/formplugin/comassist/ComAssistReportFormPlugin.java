/*
 * Drives a report form whose filter panel carries assist-accounting fields that change with the
 * chosen organisation(s) and book type. While the form loads, it swaps in a copied entity type
 * that has been extended with the fields of the current assist group. It then finds the accounting
 * books for the selected orgs and their child orgs, builds the assist-type dropdown from the
 * groups of those books, and reshapes the fields for the default type. The page cache carries the
 * current type and the discovered field keys from one request to the next. An init context records
 * whether the form was opened normally, by a hyperlink with a type, by a hyperlink with an empty
 * type, or from a saved scheme, and that state decides whether a default type is written. Changes
 * to org, book type or assist type clear the old field values and rebuild the dropdown, and
 * subclasses change only the group option.
 */
package kd.fi.gl.formplugin.comassist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistControlMode;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.business.vo.comassist.CommonAssistEntry;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistCacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.CommonAssistHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.ReportUtils;

/**
 * 辅助核算报表表单插件
 * <p>
 * 先取会计簿，再按会计簿初始化辅助核算类型，多个会计簿可对应多个辅助核算组。
 */
public class ComAssistReportFormPlugin extends AbstractReportFormPlugin {
    private static final String ACCOUNT_TABLE_CACHE_KEY = "cache_accounttableid";
    /**
     * Page-cache key holding the current assist type id; it is written on every type change and on
     * default selection, and read when the entity type is rebuilt and when a scheme has no type
     * property of its own.
     */
    private static final String ASSISTTYPE_CACHE_KEY = "cache_commonassisttype";
    private static final ICommonAssistService SERVICE = BDGLServiceFactory.getService(ICommonAssistService.class);
    /**
     * Copy of the entity type built once per plugin instance and kept, so later getEntityType
     * calls modify the same object instead of cloning again.
     */
    private MainEntityType newType;

    /**
     * 用于保存列表及其关联的其他单据过来的初始化状态，二者互斥
     */
    private ComAssistInitContext initContext;

    /**
     * Creates the context lazily over the page cache so its state carries across requests, and
     * fills in the opening mode from the custom parameters whenever it is read while still
     * uninitialized.
     */
    private ComAssistInitContext getInitContext() {
        if (initContext == null) {
            initContext = new ComAssistInitContext(this.getPageCache());
        }
        if (!initContext.isInitialized()) {
            initStrategyFromCustomParam();
        }
        return initContext;
    }

    /**
     * Derives the opening mode only from the commonassisttype custom parameter: the key present
     * with text means hyperlink, the key present but empty means keep the type empty, and the key
     * absent means normal.
     */
    private void initStrategyFromCustomParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        boolean hasCustomParamKey = formShowParameter.getCustomParams().containsKey("commonassisttype");
        if(hasCustomParamKey){
            String hyperComAssistType = (String) formShowParameter.getCustomParam("commonassisttype");
            if (StringUtils.isNotEmpty(hyperComAssistType)) {
                initContext.markHyperlink();
            }else{
                initContext.markHyperlinkEmpty();
            }
        }else{
            initContext.markNormal();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // 仅首次创建新的实体类型，避免重复修改
        if (newType == null) {
            try {
                // 重用缓存类型引用
                newType = e.getNewEntityType() == null ? (MainEntityType) e.getOriginalEntityType().clone() : e.getNewEntityType();
                // 替换模型中的主实体类型
                Field mainEntityType = AbstractFormDataModel.class.getDeclaredField("mainEntityType");
                mainEntityType.setAccessible(true);
                mainEntityType.set(this.getModel(), newType);
            } catch (CloneNotSupportedException ex) {
                throw new KDException(ex, BosErrorCode.systemError, new Object[]{});
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                throw new KDException(GLErrorCode.SYS_ERR, new Object[]{ex});
            }
            newType.clearRefEntityTypeVer();
            newType.clearSubEntityTypecache();
        }
        // The type comes from the page cache first, so a type the user picked in the dropdown wins
        // over the one passed in when the form opened.
        String commmonAssistType = getPageCache().get(ASSISTTYPE_CACHE_KEY);
        if (Objects.isNull(commmonAssistType)) {
            FormShowParameter form = this.getView().getFormShowParameter();
            commmonAssistType = (String) form.getCustomParam("commonassisttype");
        }
        CommonAssistGroup commonAssistGroup = BDGLServiceFactory.getService(ICommonAssistService.class)
            .getGroup(commmonAssistType);
        final MainEntityType newEntityType = (MainEntityType) ComAssistTableService.simpleModifyEntityType(commonAssistGroup, newType);
        setUseOrgProp(newEntityType, commonAssistGroup);
        // 增加辅助核算字段 过滤查询当前共用辅助核算类型数据
        e.setNewEntityType(newEntityType);
    }


    /**
     * 存在useorg字段时，为辅助核算基础资料字段设置组织属性useorg
     */
    public void setUseOrgProp(MainEntityType newEntityType, CommonAssistGroup commonAssistGroup) {
        Map<String, IDataEntityProperty> allFields = newEntityType.getAllFields();
        if (allFields.containsKey("useorg")) {
            // For every assist field of the group, each model field whose key starts with that
            // field's key is bound to the useorg org property; for multi-select fields the inner
            // fbasedataid item gets the same binding as its container.
            commonAssistGroup.getFields().forEach(commonAssist -> allFields.keySet()
                .stream()
                .filter(k -> k.startsWith(commonAssist.getKey()))
                .forEach(comAssistKey -> Optional.ofNullable(newEntityType.findProperty(comAssistKey)).ifPresent(prop -> {
                    if (prop instanceof BasedataProp) {
                        ((BasedataProp) prop).setOrgProp("useorg");
                    } else if (prop instanceof MulBasedataProp) {
                        ((MulBasedataProp) prop).setOrgProp("useorg");
                        ((BasedataProp) ((MulBasedataProp) prop).getItemType().getProperties().get("fbasedataid")).setOrgProp("useorg");
                    }
                })));
        }
    }

    /**
     * 获取科目表对应的辅助核算表
     */
    @Deprecated
    private Optional<ComAssistTable> getCommonAssistTable() {
        String accttableId = getPageCache().get(ACCOUNT_TABLE_CACHE_KEY) == null ?
                (String) getView().getFormShowParameter().getCustomParam("accounttable")
                : getPageCache().get(ACCOUNT_TABLE_CACHE_KEY);
        BDGLServiceFactory.getService(ICommonAssistService.class).requireControlMode(CommonAssistControlMode.ACCOUNT_TABLE);
        return Optional.ofNullable(accttableId).map(Long::parseLong).map(ComAssistTable::get);

    }

    /**
     * Returns empty when no org is chosen; otherwise it reads org ids from the multi-org field
     * orgs if the model has one, else from the single org field, and delegates to
     * doGetCommonAssistBooks through a thread cache.
     */
    private Optional<List<CommonAssistBook>> getCommonAssistBooks() {
        List<Long> orgIds;
        if (getModel().getProperty("orgs") != null) {
            DynamicObjectCollection orgDyns = (DynamicObjectCollection) getModel().getValue("orgs");
            if (Objects.isNull(orgDyns)) {
                return Optional.empty();
            }
            orgIds = orgDyns.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
        }else {
            DynamicObject orgDyn = (DynamicObject) getModel().getValue("org");
            if (Objects.isNull(orgDyn)) {
                return Optional.empty();
            }
            orgIds = new ArrayList<>(Collections.singletonList(orgDyn.getLong("id")));
        }
        Long bookTypeId = (Long) getModel().getValue("booktype_id");

        // 同样组织和账簿类型下做线程缓存
        final String cacheKey = "ComAssistBooks#" + orgIds.hashCode() + "#" + bookTypeId;
        return ThreadCache.get(cacheKey, () -> doGetCommonAssistBooks(orgIds, bookTypeId));
    }


    /**
     * An empty result means neither the single org nor any child org has a book with entries for
     * the book type.
     */
    private Optional<List<CommonAssistBook>> doGetCommonAssistBooks(List<Long> orgIds, Long bookTypeId){

        List<CommonAssistBook> commonAssistBooks = new ArrayList<>(8);

        // 单个组织时先取该组织自身的会计簿
        if (orgIds.size() == 1) {
            CommonAssistBook singleOrgBook = SERVICE.getBook(orgIds.get(0), bookTypeId);
            // 业务单元的会计簿直接返回
            if (Objects.nonNull(singleOrgBook) && CollectionUtils.isNotEmpty(singleOrgBook.getEntries())) {
                if (singleOrgBook.isBizUnit()) {
                    return Optional.of(Collections.singletonList(singleOrgBook));
                }
                commonAssistBooks.add(singleOrgBook);
            }
        }

        Set<Long> childOrgSet = ReportUtils.getChildOrg(new ArrayList<>(orgIds),
                this.getView().getEntityId(), true);

        // 只存在一个组织的时候，需要从下级组织集合中移除该组织，避免重复
        if (orgIds.size() == 1) {
            childOrgSet.remove(orgIds.get(0));
        }

        // Books for all child orgs come from one batch call and are appended after the parent's
        // own book, so the parent's book stays at index 0 and becomes the source of the default
        // type.
        List<CommonAssistBook> childCommonAssistBooks = SERVICE.batchGetBook(childOrgSet, Collections.singletonList(bookTypeId));
        commonAssistBooks.addAll(childCommonAssistBooks);
        if(CollectionUtils.isNotEmpty(commonAssistBooks)){
            return Optional.of(commonAssistBooks);
        }else {
            return Optional.empty();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        boolean hasCustomParamKey = formShowParameter.getCustomParams().containsKey("commonassisttype");
        // 有自定义参数时优先取自定义参数
        String hyperComAssistType = (String) formShowParameter.getCustomParam("commonassisttype");
        if (hasCustomParamKey) {
            if(StringUtils.isNotEmpty(hyperComAssistType)){
                // With a type passed in and more than one book, that type becomes the dropdown
                // value; with exactly one book, that book's own group is used instead.
                initCommonAssistType(hyperComAssistType);
                getInitContext().markHyperlink();
            }else{
                // Keep-empty is marked before initCommonAssistType runs, because that method reads
                // the flag to fill the dropdown without writing a default type.
                getInitContext().markHyperlinkEmpty();
                // 参数值为空时重置下拉
                initCommonAssistType(null);
            }
        }else{
            initCommonAssistType(null);
            getInitContext().markNormal();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String commonAssistType = (String) getModel().getValue("commonassisttype");
        ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
        // Fills the dropdown only when account-table assist data exists, the model has no type yet
        // and the opening mode is still undetermined; the chosen default is then read back from
        // the page cache.
        if (isExistActTableComAssist() && Objects.isNull(commonAssistType) && !getInitContext().isInitialized()) {
            this.initCommonAssistType(null);
            commonAssistType = getPageCache().get(ASSISTTYPE_CACHE_KEY);
            getInitContext().markNormal();
        }
        // 根据当前类型修改辅助核算字段
        CommonAssistGroup commonAssistGroup = commonAssistService.getGroup(commonAssistType);
        CommonAssistHelper.modifyCommonAssistGroupFields(commonAssistGroup, getView());

        // 绑定F7事件
        commonAssistGroup.getFields().forEach(commonAssistField -> {
            BasedataEdit comAssistEdit = getView().getControl(commonAssistField.getKey());
            comAssistEdit.addBeforeF7SelectListener(ComAssistService.F7Listener);
        });
       if(getInitContext().isKeepEmpty()){
           //将初始化状态修正为-参数状态
           getInitContext().markHyperlink();
       }
    }

    protected void setShowComAssistVisible(ComAssistTable comAssistTable) {
        // Shows the showcomassist toggle only when the given table has any assist entries.
        this.getView().setVisible(comAssistTable.existCommonAssists(), new String[]{"showcomassist"});
    }

    /**
     * Overridable hook: initCommonAssistType reshapes the fields through it, while the type-change
     * path calls the helper directly.
     */
    protected void modifyCommonAssistFields(CommonAssistGroup commonAssistGroup, IFormView view) {
        CommonAssistHelper.modifyCommonAssistGroupFields(commonAssistGroup, view);
    }

    /**
     * 根据方案回填辅助核算类型及辅助核算字段值
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);

        // The scheme's own type is the starting value; the branch below replaces it with null in
        // keep-empty mode, or with the cached type when the scheme type has no commonassisttype
        // property.
        String commonAssistType = scheme.getString("commonassisttype");
        ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
        // 存在辅助核算表，用生效值覆盖以上值
        if (isExistActTableComAssist()) {
            boolean schemeHasProp = scheme.getDynamicObjectType().getProperties().containsKey("commonassisttype");
            if (getInitContext().isKeepEmpty()) {
                //参数为空时保持为空
                commonAssistType = null;
            } else if (!schemeHasProp) {
                commonAssistType = getPageCache().get(ASSISTTYPE_CACHE_KEY);
            }
            if (!getInitContext().isHyperlink()) {
                //非平行查询，标记为方案状态
                getInitContext().markScheme();
            }
        }
        // 没有辅助核算类型时清空
        if (Objects.isNull(commonAssistType) || commonAssistType.isEmpty()) {
            this.getModel().setValue("commonassisttype", null);
        }
        CommonAssistGroup commonAssistGroup = commonAssistService.getGroup(commonAssistType);
        // Built only to check which assist keys exist on the model type; values are restored just
        // for those keys, so entries saved for fields the type lacks are skipped.
        MainEntityType mainEntityType = (MainEntityType) ComAssistTableService.simpleModifyEntityType(commonAssistGroup, this.getModel().getDataEntityType());
        List<CommonAssist> commonAssists = CommonAssistHelper.getCommonAssists(commonAssistGroup);
        // showcomassist and the type are copied back only when the group has assist items; with an
        // empty group, the earlier clearing to null is the only change made to the type.
        if(!commonAssists.isEmpty()){
            // 手动设置 showcomassist commonassisttype字段值
            if (Objects.nonNull(getModel().getProperty("showcomassist"))) {
                this.getModel().setValue("showcomassist", scheme.get("showcomassist"));
            }
            if (Objects.nonNull(getModel().getProperty("commonassisttype"))) {
                this.getModel().setValue("commonassisttype", commonAssistType);
            }
        }
        // 复值辅助核算;
        commonAssists.forEach(commonAssist -> {
            DynamicObjectCollection comAssistDyos = scheme.getDynamicObjectCollection(commonAssist.key);
            if (CollectionUtils.isNotEmpty(comAssistDyos)) {
                // Each row is a multi-select entry, and its fbasedataid object's primary key is
                // what setValue takes; for example, two rows give an array of two ids.
                Object[] comAssistIDs = comAssistDyos.stream().map(dyo -> ((DynamicObject) dyo.get("fbasedataid")).getPkValue()).toArray();
                if (mainEntityType.getProperty(commonAssist.key) != null) {
                    this.getModel().setValue(commonAssist.key, comAssistIDs);
                }
            }
        });
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        if (Objects.nonNull(this.getModel().getProperty("showcomassist"))) {
            // Reads the toggle from the query filter rather than from the model, so the columns
            // follow the filter that was actually submitted.
            boolean showComAssist = this.getQueryParam().getFilter().getBoolean("showcomassist");

            if (!showComAssist) {
                // 隐藏辅助核算字段列
                event.getColumns().stream()
                    .filter(c -> c instanceof ReportColumn && ((ReportColumn) c).getFieldKey().startsWith("comassist"))
                    .forEach(c -> ((ReportColumn) c).setHide(true));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        // 值一致则不触发
        if (newValue == oldValue) {
            return;
        }

        switch (propertyName) {
            case "orgs":
                //多组织属性改变导致辅助核算字段值清空
                this.propertyOrgsChange();
                //修改orgs，所属会计簿改变，相应修改辅助核算
                this.initCommonAssistType(null);

                break;
            case "org":
                this.propertyOrgsChange();
                //修改org，所属会计簿改变，相应修改辅助核算
                //过滤条件包含orgs时不重置
                if (!getQueryParam().getFilter().containProp("orgs")) {
                    this.initCommonAssistType(null);
                }

                break;
            case "booktype":
                //修改booktype，会计簿改变，相应修改辅助核算
                this.initCommonAssistType(null);
                break;
            case "commonassisttype":
                //参数为空的状态下，旧值为空时不处理
                if (getInitContext().isKeepEmpty() && oldValue ==null) {
                    break;
                }
                //旧值非空时清除参数为空的状态
                if(oldValue != null){
                    getInitContext().clearKeepEmpty();
                }
                //清空原辅助核算字段，修改成新辅助核算类型的辅助核算
                this.propertyCommonAssisttypeChange(newValue);
                //辅助核算类型缓存变更
                if(newValue!=null){
                    this.getPageCache().put(ASSISTTYPE_CACHE_KEY, String.valueOf(newValue));
                }else{
                    this.getPageCache().put(ASSISTTYPE_CACHE_KEY, null);
                }
                break;
            default:
        }
    }

    /**
     * Clears every assist field whose key is listed in the page cache, because the values chosen
     * belong to the books of the old orgs.
     */
    private void propertyOrgsChange(){
        List<String> comassistList = getComassistFieldByPageCache();
        //清空对应的辅助核算字段
        clearComAssist(comassistList);

    }

    /**
     * Rebuilds the type dropdown and the assist fields from the books of the selected orgs and
     * book type. keepEmpty comes from the init context and stops a default type from being written
     * into the model or the cache, though the dropdown items and the field layout are still
     * rebuilt.
     */
    private void initCommonAssistType(String commonAssistType) {
        boolean keepEmpty = getInitContext().isKeepEmpty();
        Optional<List<CommonAssistBook>> comAssistBookOptional = getCommonAssistBooks();
        List<CommonAssistBook> commonAssistBooks = Collections.emptyList();
        boolean isShowComAssist = false;
        if (comAssistBookOptional.isPresent()) {
            List<CommonAssistBook> oriCommonAssistBooks = comAssistBookOptional.get();
            commonAssistBooks = oriCommonAssistBooks.stream()
                    .filter(this::filterReciprocalCommonAssistBook)
                    .filter(book -> CollectionUtils.isNotEmpty(book.getEntries()))
                    .collect(Collectors.toList());
            // Keeps the dropdown visible even with a single item when some books were dropped for
            // lacking entries; for example, 3 books with one empty leave 2 and set this true.
            // Under the reciprocal option it is always false.
            isShowComAssist = !(getGroupOption().equals(GroupOption.RECIPROCAL) || oriCommonAssistBooks.size() == commonAssistBooks.size());
        }
        // 存在会计簿时，取默认辅助核算类型或传入的辅助核算类型
        if (!commonAssistBooks.isEmpty()) {
            CommonAssistBook defaultComnonAssistBook = commonAssistBooks.get(0);
            // 如果是多业务单元 需要按照编码排序后 取第一个作为默认辅助核算
            if (defaultComnonAssistBook.isBizUnit() && commonAssistBooks.size() > 1) {
                // Sorting replaces the list, so the dropdown built below also follows number
                // order.
                commonAssistBooks = commonAssistBooks.stream().sorted(Comparator.comparing(CommonAssistBook::getNumber))
                        .collect(Collectors.toList());
                defaultComnonAssistBook = commonAssistBooks.get(0);
            }

            // 根据当前类型修改辅助核算字段
            CommonAssistGroup commonAssistGroup = SERVICE.getGroup(SERVICE.getGroupId(defaultComnonAssistBook, getGroupOption()));
            modifyCommonAssistFields(commonAssistGroup, this.getView());
            if (Objects.nonNull(getModel().getProperty("commonassisttype"))) {
                ComboEdit commonAssistTypeEdit = getControl("commonassisttype");
                // 去重后作为下拉项
                List<CommonAssistGroup> commonAssistGroups = commonAssistBooks.stream().map(commonAssistBook -> {
                    String groupId = SERVICE.getGroupId(commonAssistBook, getGroupOption());
                    return SERVICE.getGroup(groupId);
                }).collect(Collectors.toList());
                // Books that share a group yield a single item, because distinct collapses equal
                // CommonAssistGroup objects.
                List<ComboItem> comboItems = commonAssistGroups.stream().distinct()
                        .map((x) -> new ComboItem(x.getCaption(), x.getId())).collect(Collectors.toList());
                commonAssistTypeEdit.setComboItems(comboItems);
                if (keepEmpty) {
                    // In keep-empty mode the items are offered, but nothing is selected or cached.
                    this.getView().setVisible(comboItems.size() > 1 || isShowComAssist, new String[]{"commonassisttype"});
                } else {
                    // 多个会计簿时优先使用传入的辅助核算类型，否则取默认组
                    String defaultCommonAssistType = (Objects.isNull(commonAssistType) || commonAssistBooks.size() == 1)
                            ? commonAssistGroup.getId() : commonAssistType;
                    getModel().setValue("commonassisttype", defaultCommonAssistType);
                    getPageCache().put(ASSISTTYPE_CACHE_KEY, defaultCommonAssistType);
                    this.getView().setVisible(comboItems.size() > 1 || isShowComAssist, new String[]{"commonassisttype"});
                }
            }
        } else {
            // 会计簿为空 清空pagecache里的辅助核算类型 并隐藏辅助核算类型字段
            getPageCache().put(ASSISTTYPE_CACHE_KEY, null);
            modifyCommonAssistFields(null, this.getView());
            if (Objects.nonNull(getModel().getProperty("commonassisttype"))) {
                getModel().setValue("commonassisttype", null);
                this.getView().setVisible(false, new String[]{"commonassisttype"});
            }
        }
    }

    /**
     * Old values are cleared before reshaping, so no value chosen under the previous type carries
     * over into the new field layout.
     */
    private void propertyCommonAssisttypeChange(Object newValue) {
        List<String> comassistList = getComassistFieldByPageCache();
        //清空对应的辅助核算字段
        clearComAssist(comassistList);
        CommonAssistGroup commonAssistGroup = SERVICE.getGroup((String) newValue);
        CommonAssistHelper.modifyCommonAssistGroupFields(commonAssistGroup, this.getView());
    }

    /**
     * 获取辅助核算字段key列表
     */
    private List<String> getComassistFieldByPageCache() {
        // Field keys are found once by probing the controls comassist1, comassist2 and so on until
        // one is missing, then stored as JSON in the page cache for later calls. When no such
        // control exists, an empty list is returned and nothing is cached, so the probing repeats
        // on the next call.
        List<String> comassistList = new ArrayList<>(8);
        String comassistStr = getPageCache().get("comassist");
        if (!StringUtils.isBlank(comassistStr)) {
            comassistList = (List<String>) SerializationUtils.fromJsonString(comassistStr, List.class);
        } else {
            for (int index = 1; this.getControl("comassist" + index) != null; index++) {
                comassistList.add("comassist" + index);
            }
            if (!comassistList.isEmpty()) {
                getPageCache().put("comassist", SerializationUtils.toJsonString(comassistList));
            }
        }
        return comassistList;
    }

    private void clearComAssist(List<String> comassistList) {
        for (String comassistField : comassistList) {
            getModel().setValue(comassistField, null);
        }
    }

    /**
     * Package-private hook: subclasses return RECIPROCAL, which filters the books, changes the
     * group ids and keeps the isShowComAssist flag false.
     */
    GroupOption getGroupOption() {
        return GroupOption.COMMON;
    }

    /**
     * Under the reciprocal option, keeps only books with at least one reciprocal entry; under any
     * other option, every book passes.
     */
    private boolean filterReciprocalCommonAssistBook(CommonAssistBook commonAssistBook) {
        if (this.getGroupOption().equals(GroupOption.RECIPROCAL)) {
            return commonAssistBook.getEntries().stream()
                    .anyMatch(CommonAssistEntry::isReciprocal);
        }
        return true;
    }

    /**
     * Answers whether any assist entry row exists at all, using one top-1 query on the gl route.
     * The answer is cached under a fixed key, and a failed query counts as false.
     */
    public boolean isExistActTableComAssist() {
        CacheService<String, Boolean> cache = BDGLServiceFactory.getService(ICommonAssistCacheService.class)
                .getAccountTableCacheService();
        return cache.getOrLoadSync("fi.bd.comassist.isExistActTableComAssist", () -> {
            String sql = "select top 1 fid from t_bd_comassistentry;";
            try (DataSet dataSet = DB.queryDataSet("isExistActTableComAssist", DBRoute.of("gl"), sql)) {
                return dataSet.hasNext();
            } catch (Exception e) {
                return false;
            }
        }, -1);
    }
}
