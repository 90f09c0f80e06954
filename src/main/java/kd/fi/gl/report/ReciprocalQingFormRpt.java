/*
 * Drives a reciprocal report whose results are shown in an embedded Qing analysis frame. At
 * initialization, a voucher filter grid is bound to gl_voucher with a fixed set of fields. The
 * account selector offers only leaf accounts with assist accounting that have end-period initial
 * data in the chosen book, and changing the end period resets the account through ReciprocalUtils.
 * The frame stays hidden until the first query. beforeQuery then shows it and caches the
 * serialized query parameters, and afterQuery posts a "reExtractData" message so the frame
 * reloads.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class ReciprocalQingFormRpt extends GLRptTemplatePlugin {

  private static final String CACHE_RECIPROCAL_QUERY_PARAM = "reciprocalqueryparam";
  private static final String QINGANALYSIS = "qinganalysisap";
  protected static final String ACCOUNTTABLE = "accounttable";

  /**
   * Service used by the account selector to query end-period initial data.
   */
  private final IReciprocalService reciprocalService = (IReciprocalService)GLServiceFactory.getService(IReciprocalService.class);

  @Override
  public void initialize() {
    super.initialize();

    // The grid filters gl_voucher, and its selectable fields are limited to the list built in
    // setVoucherFilterFields.
    FilterGrid filterGrid = this.getControl("voucherfiltergridap");
    filterGrid.setEntityNumber("gl_voucher");
    this.setVoucherFilterFields(filterGrid);
  }

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    BasedataEdit account = this.getControl("account");
    // The account selector opens only if an end period is chosen and an account book can be
    // resolved from the organization and book type; otherwise it shows a tip and cancels.
    account.addBeforeF7SelectListener(evt -> {
      ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
      IDataModel model = this.getModel();
      List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

      Long orgId = (Long)model.getValue("org_id");
      Long bookTypeId = (Long)model.getValue("booktype_id");

      DynamicObject endPeriodDyn = (DynamicObject)model.getValue("endperiod");
      if (endPeriodDyn == null) {
        this.getView().showTipNotification(
            ResManager.loadKDString("结束期间不能为空。", "ReciprocalAutoWriteOffPlugin_14", "fi-gl-formplugin", new Object[0]));
        evt.setCancel(true);
        return;
      }
      Long accountTableId = (Long)this.getModel().getValue(GLField.id_(ACCOUNTTABLE));
      AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
      if (accountBookInfo == null) {
        this.getView().showTipNotification(
            ResManager.loadKDString("账簿不能为空。", "ReciprocalQingFormRpt_1", "fi-gl-formplugin", new Object[0]));
        evt.setCancel(true);
        return;
      }
      // 科目下拉需要增加期末期初数据校验
      Set<Long> endInitAcctMasterIds = new HashSet<>(8);
      // Master ids are collected and matched on masterid, so every account version that shares a
      // master id with an account holding end-period data passes the filter.
      String selectFields = "account.masterid masterid";
      try (DataSet endInitDataSet = reciprocalService.queryCurEndInitDataSet(this.getClass().getName(), accountBookInfo.getOrgId(),
          accountBookInfo.getBookTypeId(),
          accountTableId, endPeriodDyn.getLong("id"), null, selectFields, null)){
        for (Row row : endInitDataSet) {
          endInitAcctMasterIds.add(row.getLong("masterid"));
        }
      }
      // 返回符合条件的科目
      qFilters.add(new QFilter("masterid", QCP.in, endInitAcctMasterIds));
      // 科目需为末级且开启辅助核算
      QFilter qf = new QFilter("isleaf", QCP.equals, true).and(new QFilter("accheck", QCP.equals, true));
      qFilters.add(qf);
    });
    this.getModel().setValue("showcomassist", true);
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // A new form hides the analysis frame; beforeQuery makes it visible.
    this.getView().setVisible(false, QINGANALYSIS);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();
    ChangeData data = e.getChangeSet()[0];
    // Only endperiod is handled here; the first entry of the change set supplies the old and new
    // values.
    switch (key) {
      case "endperiod":
        DynamicObject oldValue = (DynamicObject)data.getOldValue();
        DynamicObject periodDyn = (DynamicObject)data.getNewValue();
        // The account is reset only when the new period is not null and its id differs from the
        // old one, so re-selecting the same period keeps the account.
        if (periodDyn != null && (oldValue == null || oldValue.getLong("id") != periodDyn.getLong("id"))) {
          Long orgId = (Long)this.getModel().getValue("org_id");
          Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
          Long periodId = (Long)periodDyn.getPkValue();
          Long accountTableId = (Long)this.getModel().getValue(GLField.id_(ACCOUNTTABLE));
          ReciprocalUtils.setAccount(this.getModel(), Collections.singleton(orgId), accountTableId, bookTypeId, periodId);
        }
    }
  }

  @Override
  protected List<ComboItem> getCurrencyItems() {
    return ReportUtils.getCurrencyItems(false, true);
  }

  @Override
  public void beforeQuery(ReportQueryParam queryParam) {
    super.beforeQuery(queryParam);
    this.getView().setVisible(true, QINGANALYSIS);
    // The query parameters are stored as a Base64 string under CACHE_RECIPROCAL_QUERY_PARAM
    // because the page cache holds string values.
    this.getPageCache().put(CACHE_RECIPROCAL_QUERY_PARAM,
        SerializationUtils.serializeToBase64(queryParam));
  }

  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    // After every query the frame is told to re-extract its data, so it reflects the latest
    // filter.
    refetchQingData();
  }

  private void refetchQingData() {
    IFrameMessage message = new IFrameMessage();
    message.setType("reExtractData");
    IFrame frame = this.getView().getControl("qinganalysisap");
    frame.postMessage(message);
  }

  private void setVoucherFilterFields(FilterGrid filterGrid) {
    // The order of this list is the order the grid offers the fields; the capacity of 19 matches
    // the number of entries.
    List<String> filterFileds = new ArrayList<String>(19);
    filterFileds.add("billno"); // 凭证字号
    filterFileds.add("edescription"); // 摘要
    filterFileds.add("vouchertype.number"); // 凭证字
    filterFileds.add("bizdate"); // 业务日期
    filterFileds.add("bookeddate"); // 记账日期
    filterFileds.add("description"); // 分录摘要
    filterFileds.add("billstatus"); // 凭证状态
    filterFileds.add("ispost"); // 是否过账
    filterFileds.add("creator.number"); // 制单人
    filterFileds.add("auditor.number"); // 审核人
    filterFileds.add("cashier.number"); // 出纳
    filterFileds.add("poster.number"); // 过账人
    filterFileds.add("debitori");
    filterFileds.add("creditori");
    filterFileds.add("debitlocal"); // 借本币
    filterFileds.add("creditlocal"); // 贷本币
    filterFileds.add("debitrpt");
    filterFileds.add("creditrpt");
    filterFileds.add("businessnum"); // 业务单号
    filterGrid.setFilterFieldKeys(filterFileds);
  }
}
