/*
 * List plugin for a bill list over difference records, each pointing at one voucher. It sets up
 * the list's filter panel and query conditions and links each row to its voucher. The org filter
 * drives which book types are offered and kept, in the panel's setup, on search, and in the F7
 * picker. Two list operations work on the vouchers behind the selected rows. "itemset" opens a
 * modal design form for exactly one voucher and refreshes the list when it closes. "preset" caches
 * the selected voucher ids and asks for confirmation; confirmCallBack then runs the preset service
 * on them.
 */
package kd.fi.gl.govt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.common.CustomCompare;
import kd.fi.gl.enums.ColumnCompareType;
import kd.fi.gl.govt.business.service.IDiffDealService;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.VoucherUtil;

public class DiffDealList extends AbstractListPlugin {

    /**
     * 移除的过滤相关比较符
     */
    private static final ColumnCompareType[] REMOVE_COLUMN_COMPARE_TYPES = new ColumnCompareType[] { ColumnCompareType.INCLUDE, ColumnCompareType.NOT_INCLUDE, ColumnCompareType.IS_EMPTY, ColumnCompareType.NOT_EMPTY, ColumnCompareType.START_WITH, ColumnCompareType.END_WITH };

    /**
     * Set to true by setFilter and handlFilter when any condition on a period property is seen.
     * While it is false, a booked-date condition is turned into an extra period condition.
     */
    boolean hasPeriod = false;

    private static final String IS_FIRST = "isFirst";

    /**
     * Any org field's selection list is limited to accounting orgs the user may view, using the
     * entity type of the column that raised the event.
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        if (args.getFieldName().startsWith("org.")) {
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();
            QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues : customFilterValuesList) {
            // Only a book type filter with actual values is adjusted; the loop breaks after the
            // first such filter.
            if (!filterValues.getFieldName().equalsIgnoreCase("booktype.id") || filterValues.unlimitedValue())
                continue;
            // The book types kept are those returned for the currently chosen orgs. With no org
            // chosen the values are left as they are.
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            if (orgIds != null && !orgIds.isEmpty()){
                List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
                if (bookTypeComboList.isEmpty()) {
                    // When the orgs have no book types, the values are replaced by a single empty
                    // string, so the old selections are not kept.
                    filterValues.getValues().clear();
                    filterValues.getValues().add("");
                } else {
                    Set<String> bookTypeSet = bookTypeComboList.stream().map((ComboItem::getValue)).collect(Collectors.toSet());
                    filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
                    if (filterValues.getValues().isEmpty())
                        filterValues.getValues().add(bookTypeComboList.get(0).getValue());
                }
            }
            break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Org ids are read from the view first. The org.id case may replace them with its default
        // values, and the booktype.name case uses whatever orgIds holds when it is reached.
        List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterColumns = listFilterColumns.iterator();
        FormShowParameter formShow = this.getView().getFormShowParameter();
        while (filterColumns.hasNext()) {
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumns.next();
            String fieldName = commFilter.getFieldName();

            switch (fieldName) {
                case "org.id":
                    String defaultOrg = null;

                    // The default org is chosen in order: the "org" custom parameter, then the
                    // default viewable org for gl_voucher if the combo offers it, then the value
                    // cached by an earlier init. The result, possibly null, is written back to the
                    // cache.
                    Object org = formShow.getCustomParam("org");
                    if (org != null) {
                        commFilter.setDefaultValue(org.toString());
                        defaultOrg = org.toString();
                    } else {
                        long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                        if ((AccSysUtil.getAllOrgIdByComboItems(commFilter.getComboItems())).contains(defaultOrgId)) {
                            defaultOrg = String.valueOf(defaultOrgId);
                            commFilter.setDefaultValue(defaultOrg);
                        } else {
                            defaultOrg = this.getPageCache().get("defaultOrg");
                            if (defaultOrg != null)
                                commFilter.setDefaultValue(defaultOrg);
                        }
                    }
                    this.getPageCache().put("defaultOrg", defaultOrg);
                    // After the first init (isFirst is cached) and with orgs already on the view,
                    // the view's orgs are kept. Otherwise the orgs are taken from this column's
                    // default values so the book type list matches the default org.
                    if ((!StringUtils.isBlank(this.getPageCache().get("isFirst")) && orgIds != null))
                        continue;
                    List<Object> defaultValue = commFilter.getDefaultValues();
                    orgIds = (List<Long>)defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                    continue;
                case "booktype.name":
                    // The book type combo is rebuilt from the orgs. The default is the "booktype"
                    // custom parameter if it is one of the offered values, otherwise the first
                    // item. With no items, no default is set.
                    List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    commFilter.setComboItems(comboItems);
                    if (!comboItems.isEmpty()){
                        List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                        String cusBookType = (String)formShow.getCustomParam("booktype");
                        if (cusBookType != null && values.contains(cusBookType)){
                            commFilter.setDefaultValue(cusBookType);
                            continue;
                        }
                        commFilter.setDefaultValue(comboItems.get(0).getValue());
                    }
                    continue;
                case "bookeddate":
                    // A "bookeddate" custom parameter list overrides the fixed default value.
                    List<Object> bookedDate = (List<Object>)formShow.getCustomParam("bookeddate");
                    if(bookedDate != null){
                        commFilter.setDefaultValues(bookedDate);
                    } else {
                        commFilter.setDefaultValue("865760366578131968");
                    }
                    continue;
                default:
                    continue;
            }
        }
        if (this.getPageCache().get("isFirst") == null)
            this.getPageCache().put("isFirst", "false");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // The org picker shows only accounting orgs the user may view for this list's entity. The
        // book type picker is limited to ids of book types belonging to the chosen orgs.
        if (field.startsWith("org.")) {
            String entityId = ((ListView) this.getView()).getListModel().getEntityId();
            args.addCustomQFilter(AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW));
        } else if (field.startsWith("booktype")) {
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operateKey = evt.getOperateKey();
        // Each branch runs only if the operation itself succeeded.
        if ("itemset".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            if (listSelect.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DiffDealList_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            if (listSelect.size() > 0) {
                Object[] primaryKeys = listSelect.getPrimaryKeyValues();
                // Several selected rows can share one voucher, so the ids are collected as a set.
                // Only the number of distinct vouchers is checked against one.
                Set<Long> vchIds = getSelRowVchIds(primaryKeys);
                if (vchIds.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("差异明细数据已不存在，请刷新后重试。", "DiffDealList_2", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                if (vchIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一张凭证进行操作。", "DiffDealList_3", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                IDiffDealService service = GLServiceFactory.getService(IDiffDealService.class);
                // The design form opens only if the service says this voucher can be designed.
                if (!service.isCanDesign(vchIds.iterator().next())) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选凭证无需“设置差异项”。", "DiffDealList_6", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                openDesignForm((vchIds.iterator().next()));
            }
        } else if ("preset".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            if (listSelect.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DiffDealList_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            if (listSelect.size() > 0) {
                Object[] primaryKeys = listSelect.getPrimaryKeyValues();
                Set<Long> vchIds = getSelRowVchIds(primaryKeys);
                if (vchIds.isEmpty()) {
                    this.getView().showMessage(ResManager.loadKDString("差异明细数据已不存在，请刷新后重试。", "DiffDealList_2", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The voucher ids are kept in the page cache as JSON because the confirm answer
                // arrives in a later event, confirmCallBack.
                String selectedVchIdsJson = SerializationUtils.toJsonString(vchIds);
                this.getPageCache().put("diffPreset.selectedVchIds", selectedVchIdsJson);
                // The answer is handled in confirmCallBack under this id. Yes, No and Cancel each
                // lead to a different result there.
                this.getView().showConfirm(ResManager.loadKDString("是否覆盖已指定的差异项？", "DiffDealList_4", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("callBackId_preset"));
            }
        } else if ("dataup".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("gl_govdiffrecord_up");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Maps difference record ids to the ids of their vouchers by querying gl_govdiffrecord, with
     * duplicates removed. It returns an empty set when none of the records exist any more, which
     * callers report as stale data.
     */
    private Set<Long> getSelRowVchIds(Object[] primaryKeys) {
        QFilter pkFilter = new QFilter("id", "in", primaryKeys);
        DynamicObjectCollection diffDeals = QueryServiceHelper.query("gl_govdiffrecord", "voucher", pkFilter.toArray());
        if (diffDeals == null || diffDeals.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> vchIds = diffDeals.stream().map(x->x.getLong("voucher")).collect(Collectors.toSet());
        return vchIds;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("callBackId_preset".equals(callBackId)) {

            if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }

            // Yes means already designated difference items are overwritten. No runs the preset
            // without overwriting. Cancel returned above.
            boolean coverDesigned = false;
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                coverDesigned = true;
            }

            // 执行预设差异项
            String selectedVchIdsJson = getPageCache().get("diffPreset.selectedVchIds");
            // The ids are read back from the JSON stored by afterDoOperation under the same cache
            // key.
            Set<Long> selectedVchIds = SerializationUtils.fromJsonString(selectedVchIdsJson, Set.class);
            IDiffDealService service = GLServiceFactory.getService(IDiffDealService.class);
            int succCount = service.preset(selectedVchIds, coverDesigned);
            // The message shows the number of vouchers sent and the count the service reports as
            // succeeded. The list is then refreshed to show the new items.
            this.getView().showMessage(ResManager.loadKDString("共预设凭证%1$s笔，成功%2$s笔。", "DiffDealList_5", "fi-gl-formplugin", new Object[]{selectedVchIds.size(),succCount}));
            this.getView().invokeOperation("refresh", OperateOption.create());
        }
    }

    private void openDesignForm(long voucherId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("gl_govdiff_design");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("voucherId", voucherId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "gl_govdiff_design"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The list refreshes whenever the design form opened by openDesignForm closes, whatever
        // its result.
        if ("gl_govdiff_design".equals(key)) {
            this.getView().invokeOperation("refresh", OperateOption.create());
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        String fieldName = hyperEvt.getFieldName();
        switch (fieldName) {
            // 联查凭证
            case "billno":
                // processId returns 0 when the clicked row is not among the selected rows. That
                // case is reported as a failure.
                long pkId = processId(args);
                if (pkId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("联查失败，请刷新后重试。", "DiffDealList_7", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The default hyperlink action is cancelled. The record's voucher is looked up and
                // opened instead.
                args.setCancel(true);
                Set<Long> selRowVchIds = getSelRowVchIds(new Object[]{pkId});
                if (selRowVchIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("联查失败，请刷新后重试。", "DiffDealList_7", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                VoucherUtil.hyperVoucher(selRowVchIds.iterator().next(), this.getView());
                break;
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("bookeddate".equals(args.getListFieldKey())){
            // Custom compare types are removed from the booked date column.
            args.getListColumnCompareTypes().removeIf(type -> CustomCompare.isCustomCompare(type.getId()));
        }
        if ("billno".equals(args.getListFieldKey()) && BillParamService.isEnableLimitComPareType()) {
            BusinessLimitService.removeColumnCompareType(args.getListColumnCompareTypes(), REMOVE_COLUMN_COMPARE_TYPES);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        Object sourceForm = getView().getFormShowParameter().getCustomParam("sourceform");
        // When opened from the difference summary report, the report's parameters become the only
        // added conditions, and the booked-date-to-period step below is skipped.
        if (Objects.equals("gl_rpt_govdiff_sum", String.valueOf(sourceForm))) {
            setFilterFromDiffItemRpt(e);
            return;
        }

        List<QFilter> qFilters = e.getQFilters();

        List<QFilter> dateFilters = new ArrayList<>();
        if (qFilters != null && !qFilters.isEmpty()) {
            // Only the first filter and, through handlFilter, its nested filters at any depth are
            // scanned. Each booked date condition is copied with its operator and value.
            QFilter f = qFilters.get(0);

            String property = f.getProperty();
            if (property != null) {
                if (property.startsWith("period")) {
                    hasPeriod = true;
                } else if ("bookeddate".equals(f.getProperty())) {
                    dateFilters.add(new QFilter("bookeddate", f.getCP(), f.getValue()));
                }
            }

            List<QFilter.QFilterNest> nests = f.getNests(false);
            handlFilter(dateFilters, nests);
        }
        // With booked date conditions but no period condition, a "period in" condition is added
        // for the periods that match those dates.
        if (!hasPeriod && !dateFilters.isEmpty() && qFilters != null){
            qFilters.add(new QFilter("period", "in", getPeriodIdSet(dateFilters)));
        }
    }

    /**
     * Recursive walk over nested filters. It applies the same period and booked date checks as
     * setFilter, adds to the same list, and sets the same flag.
     */
    private void handlFilter(List<QFilter> dateFilters, List<QFilter.QFilterNest> nests) {
        if (nests == null){
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            QFilter f = nest.getFilter();
            String property = f.getProperty();
            if (property != null) {
                if (property.startsWith("period")) {
                    hasPeriod = true;
                } else if ("bookeddate".equals(f.getProperty())) {
                    dateFilters.add(new QFilter("bookeddate", f.getCP(), f.getValue()));
                }
            }
            List<QFilter.QFilterNest> nests2 = f.getNests(false);
            if(nests2 != null && !nests2.isEmpty()){
                handlFilter(dateFilters, nests2);
            }
        }
    }

    private Set<Long> getPeriodIdSet(List<QFilter> dateFilters) {
        // Each booked date condition becomes a condition on bd_period. An operator starting with
        // ">" is applied to enddate, and any other operator to begindate. For example, bookeddate
        // >= D becomes enddate >= D, which keeps periods ending on or after D. Bookeddate <= D
        // becomes begindate <= D.
        List<QFilter> periodDateFilterList = VoucherQueryUtils.transFilterList(dateFilters, x -> new QFilter(x.getCP().startsWith(">") ? "enddate" : "begindate", x.getCP(), x.getValue()));
        // The primary keys of the matching bd_period rows are returned as Long values in a set.
        return QueryServiceHelper.queryPrimaryKeys("bd_period", periodDateFilterList.toArray(new QFilter[0]), null, -1).stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
    }

    /**
     * 从差异项汇总表传递的参数设置过滤项
     * @param e
     */
    void setFilterFromDiffItemRpt(SetFilterEvent e) {
        // Each parameter present adds an equality or "in" condition. Org, book type and difference
        // item are parsed from their string form to Long, so a non-numeric value would fail here.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<QFilter> filters = e.getQFilters();
        Object org = customParams.get("org");
        if (org != null) {
            filters.add(new QFilter("org", "=", Long.valueOf(String.valueOf(org))));
        }

        Object bookType = customParams.get("booktype");
        if (bookType != null) {
            filters.add(new QFilter("booktype", "=", Long.valueOf(String.valueOf(bookType))));
        }

        List<Object> periods = (List<Object>)customParams.get("periods");
        if (periods != null) {
            filters.add(new QFilter("period", "in", periods));
        }

        Object diffItemId = customParams.get("diffitemid");
        if (diffItemId != null) {
            filters.add(new QFilter("entryentity.diffitem", "=", Long.valueOf(String.valueOf(diffItemId))));
        }

        // This status condition is always added, whichever parameters are present.
        filters.add(new QFilter("diffstatus", "in", Arrays.asList("1", "2")));
    }
    /**
     * Finds the primary key of the clicked row by matching the event's row index against the row
     * keys of the selected rows. It returns 0 when no selected row matches.
     */
    private long processId(HyperLinkClickArgs args) {
        long id = 0;
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList) hyperEvt.getSource();
        int rowIndex = args.getRowIndex();
        ListSelectedRowCollection col = list.getSelectedRows();
        for (ListSelectedRow r : col) {
            if (r.getRowKey() == rowIndex) {
                id = (Long) r.getPrimaryKeyValue();
                break;
            }
        }
        return id;
    }
}
