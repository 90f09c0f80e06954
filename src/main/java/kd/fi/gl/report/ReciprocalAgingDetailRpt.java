/*
 * Runs the aging detail report. Before each query it copies the parameters passed by the opening
 * form into the filter and writes a readable summary of the selected accounting dimensions into
 * assgrptxt. A query runs only if a booked date and an expiry date are set. For each page of rows,
 * processRowData fills in the voucher number and the period. Voucher rows are looked up in
 * gl_voucher, and initial rows (voucherid 0) are looked up by their own id, first in gl_acccurrent
 * and then in UnAcccurrent. All period ids are loaded from bd_period in one batch. Clicking a
 * hyperlink on a row opens that row's voucher, and organizations are chosen in the multi-select
 * field orgs.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.util.VoucherUtil;

/**
 * 账龄明细表
 */
public class ReciprocalAgingDetailRpt extends GLRptTemplatePlugin {

    /**
     * Key of both the custom parameter and the filter item that carry an organization passed in by
     * the caller; unlike the other parameters, it is added to the filter only when present.
     */
    private static final String AGINGDETAILORG = "agingdetailorg";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList list = this.getControl("reportlistap");
        // A click reads voucherid from the current report row; rows whose voucherid is blank or
        // "0" (initial data with no voucher) open nothing.
        list.addHyperClickListener(clickEvent -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            String voucherId = rowData.getString("voucherid");
            if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
                this.viewVoucher(voucherId);
            }
        });
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        IDataModel model = getModel();
        // These values come from the show parameter set by the form that opened this report. Each
        // is copied into the filter under the same key, and apart from the organization they are
        // added even when null.
        Object agingRangeMap = this.getView().getFormShowParameter().getCustomParam("agingrange");
        Object agingDetailOrg = this.getView().getFormShowParameter().getCustomParam(AGINGDETAILORG);
        if (null != agingDetailOrg) {
            queryParam.getFilter().addFilterItem(AGINGDETAILORG,agingDetailOrg);
        }
        queryParam.getFilter().addFilterItem("agingrange", agingRangeMap);

        Object accountFilter = this.getView().getFormShowParameter().getCustomParam("accountFilter");
        queryParam.getFilter().addFilterItem("accountFilter", accountFilter);
        Object currencylocal = this.getView().getFormShowParameter().getCustomParam("currencylocal");
        queryParam.getFilter().addFilterItem("currencylocal", currencylocal);
        Object agingUnit = this.getView().getFormShowParameter().getCustomParam("agingunit");
        queryParam.getFilter().addFilterItem("agingunit", agingUnit);
        Boolean isSubtotal = (Boolean) this.getView().getFormShowParameter().getCustomParam("issubtotal");
        queryParam.getFilter().addFilterItem("issubtotal", isSubtotal);


        // Builds the summary as "type:name,name;type:name". For example, a Customer row with
        // values A and B and a Project row with value C give "Customer:A,B;Project:C". Rows
        // without a fieldname are skipped.
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        List<String> assgrpNameList = new ArrayList<>();
        for (DynamicObject row : entryentity) {
            DynamicObject fieldname = row.getDynamicObject("fieldname");
            if (fieldname == null) {
                continue;
            }
            // valuesource.number names the base data entity behind the row's multi-value field.
            // Its name property is taken from metadata, so the query returns display names
            // whatever that entity calls its name field.
            String valueSource = fieldname.getString("valuesource.number");
            DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
            Set<Long> valIdSet = new HashSet<>();
            List<String> nameList = new ArrayList<>();
            for (DynamicObject val : valNameColl) {
                Long id = val.getLong("fbasedataid_id");
                valIdSet.add(id);
            }
            // One query per dimension row fetches all selected names at once; the ids sit in a
            // HashSet, so the names follow the query result order.
            QFilter idFilter = new QFilter("id", QCP.in, valIdSet);
            BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
            String nameProp = entity.getNameProperty();
            DynamicObjectCollection doc = QueryServiceHelper.query(valueSource,
                nameProp + " name", idFilter.toArray());
            for (DynamicObject val : doc) {
                nameList.add(val.getString("name"));
            }

            String typeName = fieldname.getString("name");
            // A null type name becomes empty, which gives an entry such as ":A,B".
            typeName = null == typeName ? "" : typeName;
            String valName = String.join(",", nameList);
            String name = typeName + ":" + valName;
            assgrpNameList.add(name);
        }
        String assgrpName = String.join(";", assgrpNameList);
        model.setValue("assgrptxt", assgrpName);

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Both dates must be set before the parent's checks run; if either is missing, a tip is
        // shown and the query stops.
        FilterInfo filterInfo = queryParam.getFilter();
        Date bookeddate = filterInfo.getDate("bookeddate");
        if (bookeddate == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入记账日期。", "ReciprocalAgingDetailRpt_0", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        Date expiredate = filterInfo.getDate("expiredate");
        if (expiredate == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请输入截止日期。", "ReciprocalAgingDetailRpt_1", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (Objects.isNull(rowData) || rowData.size() == 0) {
            return;
        }

        // vchIdMap存储凭证ID与凭证号、期间的对应关系，供后续设置凭证号、期间之用
        Map<Long, VoucherVo> vchIdMap = new HashMap<>(rowData.size());
        // Ids of initial rows are collected so their period can come from the current-account
        // entities. vchIdMap starts each voucher id with a null value, which the voucher query
        // replaces.
        Set<Long> initAcccurrentIds = new HashSet<>(8);
        rowData.forEach(entry -> {
            long voucherId = entry.getLong("voucherid");
            if (voucherId == 0L){
                // 初始数据
                initAcccurrentIds.add(entry.getLong("id"));
            }else {
                vchIdMap.put(entry.getLong("voucherid"), null);
            }
        });
        // periodIdMap gathers every period id needed as keys with null values, so bd_period is
        // loaded once for the whole page. acccIdToPeriodMap maps an initial row's id to its period
        // id.
        Map<Long,DynamicObject> periodIdMap = new HashMap<>(rowData.size());
        Map<Long,Long> acccIdToPeriodMap = new HashMap<>(rowData.size());
        if (!initAcccurrentIds.isEmpty()){
            try (DataSet initAcccDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent","id, period",new QFilter[]{new QFilter("id","in",initAcccurrentIds)},null)){
                initAcccDt.forEach(row ->{
                    Long acccurrentId = row.getLong("id");
                    Long periodId1 = row.getLong("period");
                    periodIdMap.put(periodId1,null);
                    acccIdToPeriodMap.put(acccurrentId,periodId1);
                });
            }

            // 移除已找到期间的id，剩下的到UnAcccurrent中查询期间
            Set<Long> missingIds = new HashSet<>(initAcccurrentIds);
            // Only ids not found in gl_acccurrent are queried in UnAcccurrent.ENTITY, so an id
            // present in both keeps the gl_acccurrent period.
            missingIds.removeAll(acccIdToPeriodMap.keySet());
            if(!missingIds.isEmpty()){
                try (DataSet unAccDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), UnAcccurrent.ENTITY,"id, period",new QFilter[]{new QFilter("id","in",missingIds)},null)){
                    unAccDt.forEach(row ->{
                        Long unAccId = row.getLong("id");
                        Long periodId1 = row.getLong("period");
                        periodIdMap.put(periodId1,null);
                        acccIdToPeriodMap.put(unAccId,periodId1);
                    });
                }
            }
        }


        // A single voucher query covers every voucher id on the page; each result stores the
        // display number and the period id.
        QFilter vchIdfilter = new QFilter("id", QCP.in, vchIdMap.keySet());
        try (DataSet dataSet = queryVoucher(vchIdfilter.toArray())) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long periodId = next.getLong("period");
                periodIdMap.put(periodId, null);
                vchIdMap.put(next.getLong("id"), new VoucherVo(next.getString("vouchernumber"), periodId));
            }
        }
        QFilter periodfilter = new QFilter("id", QCP.in, periodIdMap.keySet());
        // A period id that bd_period does not return keeps its null value, so rows pointing to it
        // get a null period.
        DynamicObject[] periodDynColl = BusinessDataServiceHelper.load("bd_period", "id,name", periodfilter.toArray());
        for (DynamicObject dyn : periodDynColl) {
            periodIdMap.put(dyn.getLong("id"), dyn);
        }

        rowData.forEach(rowItem -> {

            long voucherId = rowItem.getLong("voucherid");
            // vchVo is null for initial rows and for vouchers the query did not return; those rows
            // keep their voucher number, and their period changes only through the initial-data
            // branch below.
            VoucherVo vchVo = vchIdMap.get(voucherId);

            if (Objects.nonNull(vchVo)) { // 实际发生
                rowItem.set("vouchernumber", vchVo.getVouchernumber());
                rowItem.set("period", periodIdMap.get(vchVo.getPeriodId()));
            }

            // An initial row's period is found through its own id; if no period was found in
            // either entity, the row is left unchanged.
            if (voucherId == 0L){
                // 初始数据查找期间
                Long periodId1 = acccIdToPeriodMap.get(rowItem.getLong("id"));
                if (periodId1!=null){
                    rowItem.set("period", periodIdMap.get(periodId1));
                }
            }

            // rowtype为5的行，辅助核算1、2清空
            if ("5".equals(rowItem.getString("rowtype"))) {
                // Each column is cleared only if the row has that property.
                if (rowItem.containsProperty("comassist1id")) {
                    rowItem.set("comassist1id", null);
                }

                if (rowItem.containsProperty("comassist2id")) {
                    rowItem.set("comassist2id", null);
                }
            }

        });

    }

    /**
     * Returns columns id, vouchernumber and period, where vouchernumber is typename + ' ' +
     * billno; for example, type name "T" and bill no "0001" give "T 0001". The caller closes the
     * DataSet.
     */
    private DataSet queryVoucher(QFilter[] filters) {
        String selectField = "id,vouchertype.name typename,billno,period";
        DataSet dt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", selectField, filters, null);
        dt = dt.select(new String[]{"id", "typename+' '+billno vouchernumber", "period"});
        return dt;
    }


    @Override
    protected BasedataEdit getOrgEdit() {
        return this.getControl("orgs");
    }

    @Override
    protected List<Long> getOrgValue() {
        // Returns the ids of the organizations selected in the multi-select field, read from
        // fbasedataid_id.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
        return orgs.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }


    @Override
    protected void setDefaultOrg(Long orgId) {
        // Null or zero clears the organization field; any other id selects that single
        // organization.
        if (orgId == null || orgId == 0) {
            getModel().setValue("orgs", null);
        } else {
            getModel().setValue("orgs", new Long[]{orgId});
        }
    }

    @Override
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        // Takes the id of each DynamicObject in the orgs filter item; a missing item or a null
        // value gives an empty list.
        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if (itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                // 从界面上获取到的都是多组织
                for (DynamicObject dyn : value) {
                    result.add(dyn.getLong("id"));
                }
            }
        }
        return result;
    }


    public void viewVoucher(String id) {
        // The id must be numeric text, because Long.parseLong throws otherwise; the click listener
        // passes only non-blank ids other than "0".
        VoucherUtil.hyperVoucher(Long.parseLong(id), this.getView());
    }

    /**
     * Carries one voucher's display number and period id from the voucher query to the row-filling
     * pass.
     */
    static class VoucherVo {
        private String vouchernumber;
        private Long periodId;

        public VoucherVo(String vouchernumber, Long period) {
            this.vouchernumber = vouchernumber;
            this.periodId = period;
        }

        public String getVouchernumber() {
            return vouchernumber;
        }

        public Long getPeriodId() {
            return periodId;
        }
    }


}
