/*
 * Drives a dialog that lists the commonly used accounting dimensions for an organisation and book
 * type, lets the user pick dimensions and their values, and returns them to the opener as one
 * pipe-separated string. On creation the org and book type come from custom parameters, falling
 * back to the login org and the main book type. setComAssistEntry then fills one entry row per
 * named dimension and replays any earlier string through parseComAssistParam. Clicking a member
 * field opens a base-data or assistant-data list, and closedCallBack writes the chosen numbers
 * back into the selected row. Confirm validates, then buildReturnData serialises the selected rows
 * in the format parseComAssistParam reads, so the two must change together.
 */
package kd.fi.gl.formplugin.acctformula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.enums.AccountBooksType;

/**
 *  辅助核算
 */
public class CommonAssistF7Plugin extends AbstractFormPlugin {

    private static final String ORG = "org";//核算组织
    private static final String ACCOUNT_BOOK_TYPE = "accountbookstype";//账簿类型
    private static final String COM_ASSIST_ENTITY = "commonassistentity";//常用核算维度和取值设置分录
    private static final String COMMONASSIST = "commonassist";//常用核算维度F7参数赋值key
    private static final String IS_SELECT = "isselect";//是否选用
    private static final String COM_ASSIST = "comassist";//核算维度
    private static final String SELECT_TYPE = "selecttype";//选择方式
    private static final String COM_ASSIST_MEMBER = "comassistmember";//核算维度值
    private static final String START_ASSIST_MEMBER = "scomassistmember";//开始成员
    private static final String END_ASSIST_MEMBER = "ecomassistmember";//结束成员
    private static final String CANCEL_BUTTON = "cancel";//取消
    private static final String CONFIRM_BUTTON = "confirm";//确定
    /**
     * Value-source codes compared with CommonAssist.getValueSourceType() to choose which list
     * clickComAssist opens; they share the strings "1" and "2" with the select-type codes below
     * but belong to a different field.
     */
    private static final String BASEDATA_TYPE = "1";//取值来自基础资料
    private static final String ASSISTANT_TYPE = "2";//取值来自辅助资料
    /**
     * Codes stored in the selecttype entry field; any other value, such as empty, makes
     * propertyChanged clear and disable all three member fields of that row.
     */
    private static final String CONTINUE_TYPE = "1";//连续类型
    private static final String DISPERSED_TYPE = "2";//分散类型

    /**
     * 注册监听事件
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three member text fields are registered so click() can route them to clickComAssist;
        // the two buttons are handled in click() by key.
        this.addClickListeners(new String[]{COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER, CANCEL_BUTTON, CONFIRM_BUTTON});
    }

    /**
     * 加载后事件
     * @param e EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both custom parameters are cast to String, so the opener must pass the ids as text.
        FormShowParameter param = this.getView().getFormShowParameter();
        // 传入的核算组织
        String orgId = (String)param.getCustomParam(ORG);
        // 传入的账簿
        String accountBookType = (String)param.getCustomParam(ACCOUNT_BOOK_TYPE);
        // Without a passed org the login org is used, and its id is also copied into orgId so the
        // entry loading below has an id to work with.
        if (!StringUtils.isEmpty(orgId)) {
            // 核算组织
            this.getModel().setValue(ORG, Long.valueOf(Long.parseLong(orgId)));
        } else {
            // 登录组织
            this.getModel().setValue(ORG, RequestContext.get().getOrgId());
            orgId = String.valueOf(RequestContext.get().getOrgId());
        }

        if (StringUtils.isNotBlank(orgId)) {
            // The book type is resolved from the model value, then the passed id, then the main
            // book type; 0 comes back when none is found.
            long bookTypeId = getBookTypeId(accountBookType);
            this.getModel().setValue(ACCOUNT_BOOK_TYPE, bookTypeId);
            // 加载常用维度和取值设置分录
            setComAssistEntry(Long.parseLong(orgId), bookTypeId);
        }
    }

    /**
     * 控件点击事件
     * @param evt EventObject
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        String key = ((Control)evt.getSource()).getKey();
        // Any TextEdit click counts as a member pick; only the three member fields are registered,
        // so key is one of them.
        if (evt.getSource() instanceof TextEdit) {
            clickComAssist(key);
        } else if (CANCEL_BUTTON.equals(key)) {
            // Cancel closes without calling returnDataToParent, so the opener receives no return
            // value.
            this.getView().close();
        } else if (CONFIRM_BUTTON.equals(key)) {
            // 组织
            DynamicObject org = (DynamicObject)model.getValue(ORG);
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "CommonAssistF7Plugin_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 账簿
            DynamicObject bookTypeDyn = (DynamicObject)model.getValue(ACCOUNT_BOOK_TYPE);
            if (bookTypeDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("账簿类型不能为空。", "CommonAssistF7Plugin_2", "fi-gl-formplugin", new Object[0]));
                return;
            }
            for (DynamicObject comAssistRow : model.getEntryEntity(COM_ASSIST_ENTITY)) {
            if (!comAssistRow.getBoolean(IS_SELECT)) {
                continue;
            }
            String selectType = comAssistRow.getString(SELECT_TYPE);
            String startDimensionMember = comAssistRow.getString(START_ASSIST_MEMBER);
            String endDimensionMember = comAssistRow.getString(END_ASSIST_MEMBER);
            // In continuous mode, exactly one of start and end being filled is rejected; both
            // empty passes and yields a dimension with no value.
            if (CONTINUE_TYPE.equals(selectType) && (StringUtils.isBlank(startDimensionMember) && StringUtils.isNotBlank(endDimensionMember) || StringUtils.isBlank(endDimensionMember) && StringUtils.isNotBlank(startDimensionMember))) {
                this.getView().showTipNotification(ResManager.loadKDString("选择方式为连续时，开始成员和结束成员必须同时有值。", "CommonAssistF7Plugin_3", "fi-gl-formplugin", new Object[0]));
                return;
            }
            }
            // The string is handed to the parent before close so the opener receives it in its own
            // closed callback.
            String returnData = buildReturnData();
            // 返回数据给f7
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 点击核算维度事件处理
     * @param key String
     */
    private void clickComAssist(String key) {
        IDataModel model = this.getModel();
        EntryGrid comAssistEntity = (EntryGrid)this.getControl(COM_ASSIST_ENTITY);
        // Only the first selected row is used; nothing happens when no row is selected or the
        // entry is empty.
        int[] selectRows = comAssistEntity.getSelectRows();
        if (selectRows.length == 0 || model.getEntryEntity(COM_ASSIST_ENTITY).isEmpty()) {
            return;
        } else {
            // 核算组织
            DynamicObject orgDyn = (DynamicObject)model.getValue(ORG);
            if (orgDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CommonAssistF7Plugin_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 账簿
            long bookTypeId = getBookTypeId(null);
            if (bookTypeId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "CommonAssistF7Plugin_4", "fi-gl-formplugin", new Object[0]));
                return;
            } else {
                // The org id is stored on this form's show parameter, or removed when it is 0,
                // before a list is opened.
                long orgId = orgDyn == null ? 0L : orgDyn.getLong("id");
                if (orgId != 0L) {
                    this.getView().getFormShowParameter().setCustomParam("orgId", orgId);
                } else {
                    this.getView().getFormShowParameter().getCustomParams().remove("orgId");
                }
                // The dimension for the row is read by grid row index from a fresh service call
                // with the same org and book type used to fill the entry.
                CommonAssist comAssist = getNamedComAssists(orgId, bookTypeId).get(selectRows[0]);
                if (comAssist != null) {
                    String valueType = comAssist.getValueSourceType();
                    ListShowParameter lsp;
                    // Assistant data lists bos_assistantdata_detail rows whose group equals the
                    // dimension's assist type; base data lists the entity named by getValueSource.
                    if (ASSISTANT_TYPE.equals(valueType)) {
                        lsp = ShowFormHelper.createShowListForm("bos_assistantdata_detail", false);
                        long groupId = comAssist.getAssistType();
                        lsp.getListFilterParameter().setFilter(new QFilter("group", "=", Long.valueOf(groupId)));
                        // The clicked field key becomes the callback action id, which
                        // closedCallBack uses as the name of the field to write.
                        CloseCallBack closeCallBack = new CloseCallBack(this, key);
                        lsp.setCloseCallBack(closeCallBack);
                        // Only the discrete member field allows several picks; start and end
                        // pickers return a single row.
                        if (COM_ASSIST_MEMBER.equals(key)) {
                            lsp.setMultiSelect(true);
                        }
                        this.getView().cacheFormShowParameter();
                        this.getView().showForm(lsp);
                    } else if (BASEDATA_TYPE.equals(valueType)) {
                        String entityName = comAssist.getValueSource();
                        lsp = ShowFormHelper.createShowListForm(entityName, false);
                        ListFilterParameter filterParam = lsp.getListFilterParameter();
                        List<QFilter> qFilters = filterParam.getQFilters();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
                        // The enable filter is added only when the entity has an enable property,
                        // so entities without one are listed unfiltered.
                        DynamicProperty statusProp = entityType.getProperty("enable");
                        if (statusProp != null) {
                            qFilters.add(new QFilter("enable", "=", "1"));
                        }
                        // BaseDataServiceHelper supplies the org's base-data visibility filter; a
                        // null result adds no filter.
                        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(orgId));
                        if (orgFilter != null) {
                            qFilters.add(orgFilter);
                        }
                        CloseCallBack closeCallBack = new CloseCallBack(this, key);
                        lsp.setCloseCallBack(closeCallBack);
                        if (COM_ASSIST_MEMBER.equals(key)) {
                            lsp.setMultiSelect(true);
                        }
                        this.getView().showForm(lsp);
                    }
                }
                return;
            }
        }
    }

    /**
     * 属性值改变事件
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read; an org cleared to null leaves the entry unchanged.
        if (ORG.equals(propName) && Objects.nonNull(changeSet[0].getNewValue())) {
            // 核算经营组织
            long bookTypeId = getBookTypeId(null);
            setComAssistEntry(((DynamicObject)changeSet[0].getNewValue()).getLong("id"), bookTypeId);
        } else if (ACCOUNT_BOOK_TYPE.equals(propName)) {
            // 账簿
            DynamicObject bookTypeDyn = (DynamicObject)changeSet[0].getNewValue();
            if (bookTypeDyn != null) {
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
                long bookTypeId = ((DynamicObject)changeSet[0].getNewValue()).getLong("id");
                long orgId = (Long)this.getModel().getValue("org_id");
                setComAssistEntry(orgId, bookTypeId);
            } else {
                this.getModel().deleteEntryData(COM_ASSIST_ENTITY);
            }
        } else if (SELECT_TYPE.equals(propName)) {
            // Select type is per row, so the change's row index is used for every value and enable
            // call; switching mode clears the fields the new mode does not use, so stale values
            // cannot reach buildReturnData.
            String selectType = (String)changeSet[0].getNewValue();
            if (CONTINUE_TYPE.equals(selectType)) {// 连续
                this.getModel().setValue(COM_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), new String[] {COM_ASSIST_MEMBER});
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), new String[] {START_ASSIST_MEMBER, END_ASSIST_MEMBER});
            } else if (DISPERSED_TYPE.equals(selectType)) {// 分散
                this.getModel().setValue(START_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.TRUE, changeSet[0].getRowIndex(), new String[] {COM_ASSIST_MEMBER});
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), new String[] {START_ASSIST_MEMBER, END_ASSIST_MEMBER});
            } else {
                this.getModel().setValue(COM_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getModel().setValue(START_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getModel().setValue(END_ASSIST_MEMBER, (Object)null, changeSet[0].getRowIndex());
                this.getView().setEnable(Boolean.FALSE, changeSet[0].getRowIndex(), new String[] {COM_ASSIST_MEMBER, START_ASSIST_MEMBER, END_ASSIST_MEMBER});
            }
        }

    }

    /**
     * closedCallBack
     * @param closedCallBackEvent ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // All three member keys end with the text comassistmember (comassistmember,
        // scomassistmember, ecomassistmember), so picks from any of them land here and actionId
        // names the field to write.
        if (returnData != null && actionId.endsWith(COM_ASSIST_MEMBER)) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection)returnData;
            if (!coll.isEmpty()) {
                EntryGrid dimensionEntity = (EntryGrid)this.getControl(COM_ASSIST_ENTITY);
                int[] selectRows = dimensionEntity.getSelectRows();
                StringBuilder sb = new StringBuilder();
                // Numbers are joined with commas and empty ones are skipped; rows numbered 01,
                // empty and 03 give "01,03".
                for (ListSelectedRow row : coll) {
                    if (StringUtils.isNotEmpty(row.getNumber())) {
                        if (sb.length() != 0) {
                            sb.append(',');
                        }
                        sb.append(row.getNumber());
                    }
                }
                // The value goes to the first selected grid row, the same row clickComAssist used
                // when it opened the list.
                this.getModel().setValue(actionId, sb.toString(), selectRows[0]);
            }
        }

    }

    /**
     * 拼接返回值
     *
     * @return 返回被选中的核算维度数据
     */
    private String buildReturnData() {
        StringBuilder returnData = new StringBuilder();
        DynamicObjectCollection comAssistEntity = this.getModel().getEntryEntity(COM_ASSIST_ENTITY);
        // index counts every row, selected or not, so each dimension keeps its position in the
        // entry.
        int index = 0;
        List<CommonAssist> commonAssists = getNamedComAssists((Long)this.getModel().getValue("org_id"), getBookTypeId(null));
        for (DynamicObject comAssistRow : comAssistEntity) {
            boolean isSelect = comAssistRow.getBoolean(IS_SELECT);
            if (isSelect) {
                String selectType = comAssistRow.getString(SELECT_TYPE);
                String startAssistMember = comAssistRow.getString(START_ASSIST_MEMBER);
                String endAssistMember = comAssistRow.getString(END_ASSIST_MEMBER);
                String comAssistMember = comAssistRow.getString(COM_ASSIST_MEMBER);
                // The row's own dimension field (comassistN), the name parseComAssistParam matches.
                String comAssistTypeNumber = commonAssists.get(index).getKey();
                // Each selected row adds a separator, the field name and another separator, then
                // its value if any; writing F1 and F3 for generated names, row 1 discrete A,B and
                // row 3 continuous 01 to 09 give |F1|A,B|F3|[01,09].
                returnData.append("|").append(comAssistTypeNumber).append("|");
                // A value counts when the discrete field is filled or both range ends are; a
                // selected row without one still emits its name, leaving an empty slot such as
                // F1||F3 so names and values stay paired when split.
                boolean hasComAssistValue = StringUtils.isNotBlank(comAssistMember)
                    || StringUtils.isNotBlank(startAssistMember) && StringUtils.isNotBlank(endAssistMember);
                if (hasComAssistValue) {
                    if (CONTINUE_TYPE.equals(selectType)) {
                        returnData.append("[").append(startAssistMember).append(",").append(endAssistMember).append("]");
                    } else if (DISPERSED_TYPE.equals(selectType)) {
                        returnData.append(comAssistMember);
                    }
                }
            }
            index++;
        }

        // Only the leading pipe is removed, turning |F1|A,B|F3|[01,09] into F1|A,B|F3|[01,09];
        // with no selected row the result is an empty string.
        return returnData.length() > 0 ? returnData.deleteCharAt(0).toString() : "";
    }

    /**
     * 获取账簿类型id，未选择且未传入时取主账簿类型
     *
     * @param accountBookTypeId String
     * @return 账簿id
     */
    private long getBookTypeId(String accountBookTypeId) {
        long bookTypeId = 0L;
        // The model value wins, then a passed id, then the first book type whose accounttype is
        // the main-book value; 0 when none yields an id. Callers passing null skip the second
        // step.
        DynamicObject bookTypeDyn = (DynamicObject)this.getModel().getValue(ACCOUNT_BOOK_TYPE);
        if (bookTypeDyn != null) {
            bookTypeId = bookTypeDyn.getLong("id");
        } else if (!StringUtils.isBlank(accountBookTypeId)) {
            bookTypeId = Long.parseLong(accountBookTypeId);
        } else {
            DynamicObject mainBookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] {new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())});
            if (mainBookTypeDyn != null) {
                bookTypeId = mainBookTypeDyn.getLong("id");
            }
        }
        return bookTypeId;
    }

    /**
     * 有名称的常用核算维度，与分录行一一对应
     */
    private List<CommonAssist> getNamedComAssists(long orgId, long bookTypeId) {
        ICommonAssistService comAssistService = (ICommonAssistService)BDGLServiceFactory.getService(ICommonAssistService.class);
        List<CommonAssist> commonAssists = new ArrayList<>(comAssistService.getCommonAssists(orgId, bookTypeId));
        commonAssists.removeIf(assist -> StringUtils.isBlank(assist.getName()));
        return commonAssists;
    }

    /**
     * 根据组织和账簿类型获取常用核算维度，设置分录选择方式默认值
     *
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     */
    private void setComAssistEntry(long orgId, long bookTypeId) {
        ICommonAssistService comAssistService = (ICommonAssistService)BDGLServiceFactory.getService(ICommonAssistService.class);
        List<CommonAssist> commonAssists = comAssistService.getCommonAssists(orgId, bookTypeId);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.deleteEntryData(COM_ASSIST_ENTITY);
        List<Integer> indexList = new ArrayList<>(8);
        for (int index = 0; index < commonAssists.size(); ++index) {
            CommonAssist comAssistDyn = commonAssists.get(index);
            String comAssistName = comAssistDyn.getName();
            // Dimensions with a blank name get no row; five dimensions with the second and fourth
            // unnamed give three rows.
            if (!StringUtils.isBlank(comAssistName)) {
                indexList.add(index);
            }
        }

        if (CollectionUtils.isNotEmpty(indexList)) {
            // Rows are created in one batch, then filled by rowIndex, which counts only the kept
            // dimensions.
            model.batchCreateNewEntryRow(COM_ASSIST_ENTITY, indexList.size());
            int rowIndex = 0;
            for (Integer integer : indexList) {
                int index = integer;
                CommonAssist comAssistDyn = commonAssists.get(index);
                String comAssistName = comAssistDyn.getName();
                model.setValue(COM_ASSIST, comAssistName, rowIndex);
                // The new row's default select type decides which fields start disabled: the
                // discrete field for continuous, the range fields otherwise.
                if (CONTINUE_TYPE.equals(model.getValue(SELECT_TYPE, rowIndex))) {
                    view.setEnable(Boolean.FALSE, rowIndex, new String[] {COM_ASSIST_MEMBER});
                } else {
                    view.setEnable(Boolean.FALSE, rowIndex, new String[] {START_ASSIST_MEMBER, END_ASSIST_MEMBER});
                }

                ++rowIndex;
            }
        }

        // 解析传入的一些参数
        this.parseComAssistParam((String)this.getView().getFormShowParameter().getCustomParam(COMMONASSIST), orgId, bookTypeId);
    }

    /**
     * 判断字符串是否是连续成员格式
     * @param value 如：[0001,0010]
     */
    private boolean isContinueValue(String value) {
        // A value like [0001,0010] qualifies; [a,b,c] or a discrete list such as A,B does not.
        // value must not be null.
        if (value.startsWith("[") && value.endsWith("]") && value.split(",").length == 2) {
            return true;
        }
        return false;
    }

    /**
     * 解析传入的F7参数
     * @param comAssistParam 如「comassist1」
     */
    private void parseComAssistParam(String comAssistParam, long orgId, long bookTypeId) {
        if (StringUtils.isNotBlank(comAssistParam)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            // Splitting on the pipe gives alternating name and value parts, read two at a time;
            // split drops trailing empty parts, so a last name with no value has no partner, which
            // the i + 1 check covers.
            String[] params = comAssistParam.split("\\|");
            List<String> comAssistKeys = getNamedComAssists(orgId, bookTypeId).stream().map(CommonAssist::getKey).collect(Collectors.toList());
            for (int i = 0; i < params.length; i += 2) {
                // Only names of a dimension that has an entry row are applied, at that row.
                int index = comAssistKeys.indexOf(params[i]);
                if (index >= 0) {
                    // 1.设置是否选用
                    model.setValue(IS_SELECT, true, index);
                    if (i + 1 < params.length) {
                        // A bracketed pair sets continuous mode, with start and end taken from
                        // inside the brackets; anything else, including an empty value, is stored
                        // as the discrete member list.
                        if (isContinueValue(params[i + 1])) {// 2.1.1设置选择方式、核算维度、开始成员与结束成员
                            model.setValue(SELECT_TYPE, CONTINUE_TYPE, index);
                            String[] values = params[i + 1].substring(1, params[i + 1].length() - 1).split(",");
                            model.setValue(START_ASSIST_MEMBER, values[0], index);
                            model.setValue(END_ASSIST_MEMBER, values[1], index);
                            view.setEnable(false, index, new String[] {COM_ASSIST_MEMBER});
                            view.setEnable(true, index, new String[] {START_ASSIST_MEMBER, END_ASSIST_MEMBER});
                        } else {// 2.1.2设置取值方式、核算维度，禁用开始成员与结束成员
                            model.setValue(SELECT_TYPE, DISPERSED_TYPE, index);
                            model.setValue(COM_ASSIST_MEMBER, params[i + 1], index);
                            view.setEnable(true, index, new String[] {COM_ASSIST_MEMBER});
                            view.setEnable(false, index, new String[] {START_ASSIST_MEMBER, END_ASSIST_MEMBER});
                        }
                    }
                }
            }
        }
    }
}
