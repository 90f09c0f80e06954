/*
 * Shows up to fifteen financial KPI ratios as labelled progress bars, each optionally compared
 * with an industry standard value. setData runs when the form is created and again when the setup
 * dialog closes. It reads org, period, book and precision parameters from the show parameters and
 * caches the ones the setup button needs later. getKpiResult then chains several steps: pick KPI
 * definitions, extract seven-digit item numbers from their expressions, find the report units
 * owning those items, fetch item values per unit in parallel, and evaluate each substituted
 * expression with the formula engine. The setup button opens the indicator form modally, either
 * editing the stored record for org and type or seeding it with default KPIs.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.FinancialKpiGetValueHelp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * Financial Main Index
 */
public class FinancialMainIndex extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(FinancialMainIndex.class);

    private static final String GL_FINANCIAL_INDICATORS = "gl_financial_indicators";
    /**
     * Aliases the entry fields to name, desp and tradestandard, so rows read from this form have
     * the same keys as rows from the default KPI fallback in getKpiDyns, which selects those plain
     * names.
     */
    private static final String SELECT_FIELDS = "entryentity.kpiname.name name,entryentity.kpiname.desp desp,entryentity.kpiname.tradestandard tradestandard";
    /**
     * These report unit codes are compared with the rptunit values in getItemValues to choose
     * which helper computes the item values for that unit.
     */
    private static final String GL_BALANCESHEET = "gl_balancesheet";
    private static final String GL_SHOWINCOME = "gl_showincome";
    private static final String GL_CASHFLOWSTAT = "gl_cashflowstat";
    private static final String GL_TAXSHOW = "gl_taxshow";

    /**
     * Prefixes of the arrow controls; setBar appends the row index 1 to 15 to them.
     */
    private static final String UP = "up";
    private static final String DOWN = "down";
    private static final String EQUAL = "equal";

    /**
     * Used both as page cache keys and as filter field names on the indicator form.
     */
    private static final String ORG = "org";
    private static final String TYPE = "type";

    private static final String SETBTN = "setbtn";
    private static final String BARAP = "advcontoolbarap";
    private static final String GL_MANAGE_RPTITEM = "gl_manage_rptitem";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick would never receive the setbtn key.
        this.addItemClickListeners(BARAP);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String key = evt.getItemKey();
        if (SETBTN.equals(key)) {
            this.showFinaceKpi();
        }
    }

    private void showFinaceKpi() {
        // These values are cached by setData; ORG is cached only when exactly one org was passed,
        // so an empty value here covers both no org and several orgs.
        final String orgStr = this.getPageCache().get(ORG);
        final String type = this.getPageCache().get(TYPE);
        final String orgView = this.getPageCache().get("orgView");
        final String bookType = this.getPageCache().get("bookType");
        final String accTable = this.getPageCache().get("accTable");
        if (StringUtils.isEmpty(orgStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织为空或多选组织时，不能设置", "FinancialMainIndex_0", "fi-gl-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("报表类型不能为空。", "FinancialMainIndex_1", "fi-gl-formplugin"));
            return;
        }
        final BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GL_FINANCIAL_INDICATORS);
        parameter.setCustomParam(ORG, orgStr);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam("orgView", orgView);
        parameter.setCustomParam("bookType", bookType);
        parameter.setCustomParam("accTable", accTable);
        // The SETBTN action id lets closedCallBack recognise this dialog and recompute the bars.
        parameter.setCloseCallBack(new CloseCallBack(this, SETBTN));
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ORG, "=", Long.valueOf(orgStr)));
        qFilters.add(new QFilter(TYPE, "=", type));
        // If a record for this org and report type exists, the dialog opens it for editing by
        // primary key.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(GL_FINANCIAL_INDICATORS, "id", qFilters.toArray(new QFilter[0]));
        if (dynamicObject != null) {
            parameter.setPkId(dynamicObject.getLong("id"));
        } else {
            qFilters.clear();
            // With no stored record, default KPIs whose reporttype fuzzy-matches the type and
            // whose kpitype is 1 are serialized into the "dyn" parameter for the dialog to start
            // from.
            qFilters.add(new QFilter("reporttype", "ftlike", type));
            qFilters.add(new QFilter("kpitype", "=", '1'));
            DynamicObjectCollection kpis = QueryServiceHelper.query("gl_business_analskpi",
                    "id,expression", qFilters.toArray(new QFilter[0]));
            parameter.setCustomParam("dyn", GLUtil.toSerializedString(kpis));
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // The bars are recomputed whenever this dialog closes; no return data is checked.
        if (SETBTN.equalsIgnoreCase(actionId)) {
            this.setData();
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        this.setData();
    }

    private void setData() {
        final IFormView view = this.getView();
        // The tag is the report type; it selects the KPI set and is cached as TYPE for the setup
        // button.
        String tag = (String) this.getView().getFormShowParameter().getCustomParam("tag");
        String orgStr = (String) view.getFormShowParameter().getCustomParam("orgs");
        List<Long> orgIds = (List<Long>) GLUtil.fromSerializedString(orgStr);
        // A single org enables the setup button; several orgs leave ORG uncached.
        if (orgIds.size() == 1) {
            this.getPageCache().put(ORG, orgIds.get(0).toString());
        }
        this.getPageCache().put(TYPE, (String) view.getFormShowParameter().getCustomParam("tag"));
        // These parameters must be numeric strings; Long.valueOf throws if one is missing or
        // malformed, which stops the whole load.
        Long orgViewId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("orgView"));
        Long bookTypeId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("bookType"));
        Long accTableId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("accTable"));
        this.getPageCache().put("orgView", (String) view.getFormShowParameter().getCustomParam("orgView"));
        this.getPageCache().put("bookType", (String) view.getFormShowParameter().getCustomParam("bookType"));
        this.getPageCache().put("accTable", (String) view.getFormShowParameter().getCustomParam("accTable"));
        Long periodTypeId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("periodType"));
        Long periodId = Long.valueOf((String) view.getFormShowParameter().getCustomParam("period"));
        // Precision is passed on to every item value helper.
        int amtprecision = Integer.parseInt((String) view.getFormShowParameter().getCustomParam("amtprecision"));
        String childOrgStr = (String) view.getFormShowParameter().getCustomParam("childOrgSet");
        Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgStr);
        List<Map<String, Object>> resultList = this.getKpiResult(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, tag, amtprecision);
        this.setBar(resultList);
    }

    private void setBar(final List<Map<String, Object>> resultList) {
        // The form has fixed slots flexkpi1 to flexkpi15, so results beyond fifteen are not shown.
        // Example: 4 results show slots 1 to 4 and hide 5 to 15; 18 results show all fifteen.
        int size = (resultList.size() > 15) ? 15 : resultList.size();
        for (int j = 1; j <= size; ++j) {
            this.getView().setVisible(true, new String[]{"flexkpi" + j});
        }
        int hidesize = size + 1;
        for (int j = hidesize; j <= 15; ++j) {
            this.getView().setVisible(false, new String[]{"flexkpi" + j});
        }
        for (int i = 1; i <= size; ++i) {
            Map<String, Object> map = resultList.get(i - 1);
            Label label = (Label) this.getControl("label" + i);
            label.setText(String.valueOf(map.get("name")));
            final ProgressBar bar = (ProgressBar) this.getControl("probar" + i);
            // percent is the ratio times 100 at two decimals. intValue truncates for the bar, so
            // 37.58 fills 37 while the title reads 37.58%.
            BigDecimal result = this.getPerShow(String.valueOf(map.get("percent")));
            int v = result.intValue();
            // Rows whose formula failed keep a 0 bar but show N/A as the title.
            String title = (map.get("isNA") != null) ? "N/A" : (result.toString() + "%");
            bar.setPercent(v, title);
            // tradestandard is put into the map only when non-zero, so a zero standard hides the
            // comparison row.
            if (map.get("tradestandard") != null) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexstand" + i});
                Double tradestandard = Double.parseDouble((String) map.get("tradestandard"));
                // The comparison uses the raw ratio, not the percent. Example: value 0.45 against
                // standard 0.5 gives retval < 0 and shows only the down arrow.
                Double value = Double.parseDouble(map.get("value") + "");
                int retval = value.compareTo(tradestandard);
                if (retval > 0) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{UP + i});
                    this.getView().setVisible(Boolean.FALSE, new String[]{DOWN + i});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EQUAL + i});
                } else if (retval < 0) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{UP + i});
                    this.getView().setVisible(Boolean.TRUE, new String[]{DOWN + i});
                    this.getView().setVisible(Boolean.FALSE, new String[]{EQUAL + i});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{UP + i});
                    this.getView().setVisible(Boolean.FALSE, new String[]{DOWN + i});
                    this.getView().setVisible(Boolean.TRUE, new String[]{EQUAL + i});
                }
                ((Label) this.getControl("standlabel" + i)).setText(String.format(ResManager.loadKDString("行业标准值:%s", "FinancialMainIndex_2", "fi-gl-formplugin"), tradestandard));
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexstand" + i});
            }
        }
    }

    private List<Map<String, Object>> getKpiResult(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, String tag, int amtprecision) {
        // KPI definitions are read for the parent org of the selection, while values are still
        // computed over all selected orgs.
        Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
        DynamicObjectCollection kpis = getKpiDyns(orgId, tag);
        List<String> desps = new ArrayList<>(kpis.size());
        for (final DynamicObject kpi : kpis) {
            desps.add(kpi.getString("desp"));
        }
        Set<String> itemSet = this.getAllItems(desps);
        Set<String> items = new HashSet<>(itemSet.size());
        for (final String item : itemSet) {
            // Drops the last character of each seven-digit number before the lookup. Example:
            // 1001001 becomes 100100, which is then matched against report item numbers.
            items.add(item.substring(0, item.length() - 1));
        }
        // Only the report units owning the referenced items are queried, so untouched statements
        // are never computed.
        DynamicObjectCollection dyns = QueryServiceHelper.query(GL_MANAGE_RPTITEM, "id,rptunit", new QFilter("number", "in", items).toArray());
        Set<String> reportTypes = new HashSet<>();
        for (final DynamicObject item : dyns) {
            reportTypes.add(item.getString("rptunit"));
        }
        Map<String, BigDecimal> itemValue = this.getItemValues(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, reportTypes, amtprecision);
        List<Map<String, Object>> resultList = this.getKpiResultByItemValue(itemValue, kpis);
        return resultList;
    }

    /**
     * Uses the org's stored indicator entries with a non-null KPI name first. If there are none,
     * it falls back to default KPIs matched by report type and kpitype 1.
     */
    private DynamicObjectCollection getKpiDyns(Long orgId, String tag) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ORG, "=", orgId));
        qFilters.add(new QFilter(TYPE, "=", tag));
        qFilters.add(new QFilter("entryentity.kpiname.name", "is not null", null));
        DynamicObjectCollection kpis = QueryServiceHelper.query(GL_FINANCIAL_INDICATORS, SELECT_FIELDS, qFilters.toArray(new QFilter[0]));
        if (kpis.isEmpty()) {
            qFilters.clear();
            qFilters.add(new QFilter("reporttype", "ftlike", tag));
            qFilters.add(new QFilter("kpitype", "=", "1"));
            kpis = QueryServiceHelper.query("gl_business_analskpi", "name,desp,tradestandard",
                    qFilters.toArray(new QFilter[0]));
        }
        return kpis;
    }

    private List<Map<String, Object>> getKpiResultByItemValue(Map<String, BigDecimal> itemValue, DynamicObjectCollection kpis) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        // One result map per KPI, in query order, which setBar maps to slot order.
        for (final DynamicObject kpi : kpis) {
            String desp = kpi.getString("desp");
            // After substitution the expression holds only numbers and operators, ready for the
            // Excel formula engine.
            desp = this.translateDesc(desp, itemValue);
            Map<String, Object> map = new HashMap<>();
            double value = 0.0;
            try {
                // A NaN or infinite result, or any exception from evaluation or parsing, yields
                // value 0 and marks the row isNA.
                value = Double.parseDouble(FormulaEngine.execExcelFormula(desp) + "");
                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    value = 0.0;
                    map.put("isNA", true);
                }
            } catch (Exception e) {
                value = 0.0;
                map.put("isNA", true);
            }
            double finalValue = 0.0;
            try {
                // Rounding mode 4 is half-up. Example: value 0.123456 gives 12.3456, which rounds
                // to 12.35.
                finalValue = BigDecimal.valueOf(value * 100.0).setScale(2, 4).doubleValue();
            } catch (Exception e2) {
                finalValue = 0.0;
            }
            map.put("name", kpi.getString("name"));
            map.put("percent", finalValue);
            BigDecimal tradestandard = kpi.getBigDecimal("tradestandard");
            // A zero standard counts as no standard, so no comparison is shown for it.
            if (tradestandard.compareTo(BigDecimal.ZERO) != 0) {
                map.put("tradestandard", tradestandard.toString());
            }
            // The unscaled ratio is kept for setBar's comparison with the standard.
            map.put("value", value);
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * An expression made only of digits and not exactly seven long evaluates to "0". Otherwise
     * each distinct seven-digit run is replaced everywhere by its value, or by "0" when unknown.
     * Example: "1001001/1002001" with values 50 and 200 becomes "50/200".
     */
    public String translateDesc(String desp, Map<String, BigDecimal> itemValue) {
        if (FinancialKpiGetValueHelp.isDigit(desp) && desp.length() != 7) {
            return "0";
        }
        // A set keeps each number once; String.replace already replaces every occurrence.
        Set<String> desps = new HashSet<>();
        Pattern p = Pattern.compile("\\d{7}");
        Matcher m = p.matcher(desp);
        while (m.find()) {
            desps.add(m.group());
        }
        for (String des : desps) {
            if (itemValue.get(des) != null) {
                desp = desp.replace(des, itemValue.get(des) + "");
            } else {
                desp = desp.replace(des, "0");
            }
        }
        return desp;
    }

    private Map<String, BigDecimal> getItemValues(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, Set<String> reportTypes, int amtprecision) {
        Map<String, BigDecimal> resultMap = new HashMap<>();
        // Submits one task per report unit to the finance thread pool so the statements are
        // computed concurrently.
        List<Future<Map<String, BigDecimal>>> taskResultList = new ArrayList<>(reportTypes.size());
        for (final String reportType : reportTypes) {
            Future<Map<String, BigDecimal>> future = ThreadService.submit(new Callable<Map<String, BigDecimal>>() {
                @Override
                public Map<String, BigDecimal> call() throws Exception {
                    Map<String, BigDecimal> map = new HashMap<>();
                    // Each task opens its own read-write context named kd.fi.gl.finmainindex,
                    // closed by try-with-resources. A report type outside the four known codes
                    // returns an empty map.
                    try(RWContext context = DB.rw().create("kd.fi.gl.finmainindex")) {
                        if (reportType.equals(FinancialMainIndex.GL_BALANCESHEET)) {
                            map = FinancialKpiGetValueHelp.getBalanceValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                        } else if (reportType.equals(FinancialMainIndex.GL_SHOWINCOME)) {
                            map = FinancialKpiGetValueHelp.getIncomeValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision, true);
                        } else if (reportType.equals(FinancialMainIndex.GL_CASHFLOWSTAT)) {
                            map = FinancialKpiGetValueHelp.getCashFlowStatValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                        } else if (reportType.equals(FinancialMainIndex.GL_TAXSHOW)) {
                            map = FinancialKpiGetValueHelp.getTaxShowValue(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, amtprecision);
                        }
                    }
                    return map;
                }
            }, TaskType.GL_FINANCIAL_MAIN_INDEX_COLLECTOR);
            taskResultList.add(future);
        }
        // Waits for the tasks in submission order; putAll lets a later unit overwrite a duplicate
        // item key. Any task failure is logged and rethrown as a system error, so no partial
        // result is used.
        for (Future<Map<String, BigDecimal>> task : taskResultList) {
            try {
                Map<String, BigDecimal> taskResult = task.get();
                if (!CollectionUtils.isEmpty(taskResult)) {
                    resultMap.putAll(taskResult);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e, BosErrorCode.systemError);
            }
        }
        return resultMap;
    }

    /**
     * Collects every seven-digit number across all expressions, merging duplicates.
     */
    private Set<String> getAllItems(List<String> desps) {
        Set<String> itemSet = new HashSet<>();
        for (String desp : desps) {
            Pattern p = Pattern.compile("\\d{7}");
            Matcher m = p.matcher(desp);
            while (m.find()) {
                itemSet.add(m.group());
            }
        }
        return itemSet;
    }

    /**
     * A non-numeric string such as "null" becomes 0.00; numbers are rounded half-up to two
     * decimals.
     */
    private BigDecimal getPerShow(final String s) {
        BigDecimal value = BigDecimal.valueOf(0L);
        try {
            value = new BigDecimal(s);
        } catch (Exception ex) {
            // not a number: show zero
        }
        value = value.setScale(2, 4);
        return value;
    }

}
