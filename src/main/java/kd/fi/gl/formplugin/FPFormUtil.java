/*
 * Helpers for end-of-period processing forms. Voucher generation never runs in the caller: each
 * public doGenerate variant funnels into doGenerateVoucherAsync, which opens the modal progress
 * form with the scheme ids, merge flag and option variables, and the result returns to the
 * operation class through the createvoucher close callback; queryVcouherAfterDoGenVchOp then lists
 * the generated vouchers. getGeneratePeriodByFinalProcessScheme and
 * showOpenedPeriodListOnFinalProcessView let the user choose a reopened period first. The
 * assist-dimension helpers translate between a scheme entry's dimension rows and their text
 * description: getDesc builds the text, and createAssistSetupAfterImport parses it back into rows.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;

/**
 * 期末处理表单工具：异步生成凭证、方案账簿的历史打开期间、生成后查询凭证，方案分录的核算维度
 */
public class FPFormUtil {

    /**
     * 生成凭证的进度界面：在后台按方案生成凭证，结束时以 success、message、ismerge、FinalProcessingVouchers
     * 返回给发起操作的 "createvoucher" 回调
     */
    static final String GEN_VOUCHER_PROGRESS = "gl_genvoucher_progress";

    /**
     * 按方案生成凭证（异步），选项随生成一起传递
     */
    public static void doGenerateVoucherWithOptionAsync(DefaultEntityOperate operate, Object[] schemeIds, OperateOption option) {
        // Not merged; the caller's option variables travel to the progress form unchanged.
        doGenerateVoucherAsync(operate, schemeIds, false, option);
    }

    /**
     * 按方案合并生成凭证（异步）
     */
    public static void doGenerateVoucherWithMergeVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds) {
        // Uses a fresh option, so no extra variables reach the progress form.
        doGenerateVoucherAsync(operate, schemeIds, true, OperateOption.create());
    }

    /**
     * 按方案合并生成凭证（异步），选项随生成一起传递
     */
    public static void doGenerateVoucherWithMergeVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds, OperateOption option) {
        doGenerateVoucherAsync(operate, schemeIds, true, option);
    }

    /**
     * 按方案在指定的（历史打开）期间生成凭证（异步）
     */
    public static void doGenerateVoucherWithSpecifiedPeriodAsync(DefaultEntityOperate operate, Object[] schemeIds, Long periodId) {
        OperateOption option = OperateOption.create();
        // The period id goes as the string option variable specifiedperiod, e.g. 1001 becomes
        // "1001", for the generation step to read back.
        option.setVariableValue("specifiedperiod", String.valueOf(periodId));
        doGenerateVoucherAsync(operate, schemeIds, false, option);
    }

    private static void doGenerateVoucherAsync(DefaultEntityOperate operate, Object[] schemeIds, boolean merge, OperateOption option) {
        IFormView view = operate.getView();
        FormShowParameter show = new FormShowParameter();
        show.setFormId(GEN_VOUCHER_PROGRESS);
        show.getOpenStyle().setShowType(ShowType.Modal);
        // A list view reports its bill form id and a bill view its own entity id, so the progress
        // form learns which scheme entity to load either way.
        show.setCustomParam("entity", view instanceof IListView ? ((IListView) view).getBillFormId() : view.getEntityId());
        // The ids travel as a list, the merge flag as the text true or false, and the option
        // variables as a copied map, so later changes to option do not reach the form.
        show.setCustomParam("schemeids", Arrays.asList(schemeIds));
        show.setCustomParam("ismerge", String.valueOf(merge));
        show.setCustomParam("option", new LinkedHashMap<>(option.getVariables()));
        // 生成结果回到操作类的 closedCallBack
        show.setCloseCallBack(new CloseCallBack(operate.getClass().getName(), "createvoucher"));
        view.showForm(show);
    }

    /**
     * 方案所属账簿（核算组织 + 账簿类型）的历史打开期间（gl_openedperiod）
     */
    public static Set<Long> getGeneratePeriodByFinalProcessScheme(String entityId, Object[] schemeIds) {
        // The scheme's book-type field differs by entity (bookstype or booktype), so it is
        // resolved from metadata before querying.
        String bookTypeKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityId);
        Set<Long> periodIds = new LinkedHashSet<>();
        // Loads the org and book type of each selected scheme and adds the opened periods of that
        // org and book type, ordered by period; the LinkedHashSet drops duplicates when several
        // schemes share a book and keeps first-seen order.
        for (DynamicObject scheme : QueryServiceHelper.query(entityId, "org," + bookTypeKey,
            new QFilter("id", "in", schemeIds).toArray())) {
            // gl_openedperiod is always filtered on its own booktype field, whatever the scheme's
            // field is called.
            QFilter filter = new QFilter("org", "=", scheme.getLong("org")).and("booktype", "=", scheme.getLong(bookTypeKey));
            for (DynamicObject opened : QueryServiceHelper.query("gl_openedperiod", "period", filter.toArray(), "period")) {
                periodIds.add(opened.getLong("period"));
            }
        }
        return periodIds;
    }

    /**
     * 列出可选的历史打开期间，选中的期间返回给回调
     */
    public static void showOpenedPeriodListOnFinalProcessView(IFormView view, Set<Long> periodIds, CloseCallBack closeCallBack) {
        // Shows bd_period in the F7 picker restricted to the given ids; the chosen period reaches
        // the caller through closeCallBack.
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_listf7");
        show.setBillFormId("bd_period");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.getListFilterParameter().getQFilters().add(new QFilter("id", "in", periodIds));
        show.setCloseCallBack(closeCallBack);
        view.showForm(show);
    }

    /**
     * 生成凭证后打开凭证列表，只列出生成的凭证（选项 FinalProcessingVouchers：凭证 id 的 JSON 数组）
     */
    public static void queryVcouherAfterDoGenVchOp(IFormView view, OperateOption option) {
        // Missing or blank variable means nothing was generated, and no list opens.
        String vouchers = option.getVariableValue("FinalProcessingVouchers");
        if (StringUtils.isBlank(vouchers)) {
            return;
        }
        // The value must be a JSON array of numbers such as [101,102]; an empty array also opens
        // nothing.
        List<Long> voucherIds = JSON.parseArray(vouchers, Long.class);
        if (voucherIds.isEmpty()) {
            return;
        }
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("gl_voucher");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.getListFilterParameter().getQFilters().add(new QFilter("id", "in", voucherIds));
        view.showForm(show);
    }

    /**
     * 核算维度编辑界面：编辑方案分录行的核算维度（参数 json 为已有维度行的 Base64 序列化），结果返回给回调
     */
    static final String ASSGRP_EDIT = "gl_fpassgrpedit";

    /** 维度值类型：文本 */
    private static final String VALUE_TYPE_TEXT = "3";

    /** 维度值类型：辅助资料 */
    private static final String VALUE_TYPE_ASSISTANT = "2";

    /**
     * 核算维度行的描述：“维度名称:值名称,值名称;维度名称:文本”，超长时按设置截取
     */
    public static String getDesc(DynamicObjectCollection assgrpEntry, FPAssgrpDescLengthConfig config) {
        // Builds one part per dimension row, skipping rows without a dimension type, joins the
        // parts with semicolons and only then cuts. Example: a department dimension with two
        // values and a text dimension give department:Sales,Finance;Note:abc before cutting.
        List<String> parts = new ArrayList<>();
        for (DynamicObject row : assgrpEntry) {
            DynamicObject type = row.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            String text;
            // Text dimensions keep their value directly in txtval; other kinds hold selected ids
            // in the value collection.
            if (VALUE_TYPE_TEXT.equals(type.getString("valuetype"))) {
                text = row.getString("txtval");
            } else {
                String entity = valueEntity(type);
                List<String> names = new ArrayList<>();
                for (DynamicObject value : row.getDynamicObjectCollection("value")) {
                    long id = value.getLong("fbasedataid_id");
                    // One query per selected value looks up its name in the dimension's value
                    // entity; a missing record falls back to the id as text, so the description
                    // still shows the value.
                    DynamicObject data = QueryServiceHelper.queryOne(entity, "name", new QFilter("id", "=", id).toArray());
                    names.add(data == null ? String.valueOf(id) : data.getString("name"));
                }
                text = String.join(",", names);
            }
            parts.add(type.getString("name") + ":" + text);
        }
        // The length limit from config is applied once to the whole joined string, not to each
        // part.
        return config.cut(String.join(";", parts));
    }

    /**
     * 打开核算维度编辑界面
     */
    public static void showFinalProcessAssgrpEdit(IFormView view, CloseCallBack closeCallBack, Map<String, Object> customParams) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(ASSGRP_EDIT);
        show.getOpenStyle().setShowType(ShowType.Modal);
        // Caller params are copied into the form's custom params unchanged.
        show.getCustomParams().putAll(customParams);
        show.setCloseCallBack(closeCallBack);
        view.showForm(show);
    }

    /**
     * 查询方案生成的凭证：凭证列表只列出来源为该方案的凭证
     */
    public static void queryVcouher(IFormView view) {
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_list");
        show.setBillFormId("gl_voucher");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Matches vouchers whose source bill type is this form's entity and whose source bill is
        // the scheme currently open.
        show.getListFilterParameter().getQFilters().add(new QFilter("sourcebilltype", "=", view.getEntityId())
                .and("sourcebill", "=", view.getModel().getDataEntity().getPkValue()));
        view.showForm(show);
    }

    /**
     * 引入的分录行：按核算维度描述（“维度名称:值编码或名称,...;维度名称:文本”）生成核算维度行，维度取行上科目的核算维度，
     * 找不到的维度或值略过
     */
    public static void createAssistSetupAfterImport(DynamicObject accountRow) {
        // Imported rows carry only the text description; this rebuilds the assgrpentry rows from
        // it against the row's account.
        DynamicObjectCollection assgrpEntry = accountRow.getDynamicObjectCollection("assgrpentry");
        DynamicObject account = accountRow.getDynamicObject("accountid");
        String desc = accountRow.getString("assgrpdesc");
        // Without an account or description the existing rows stay untouched; otherwise they are
        // cleared first, so a part that matches nothing leaves no row at all.
        if (account == null || StringUtils.isBlank(desc)) {
            return;
        }
        assgrpEntry.clear();
        // Parts split on semicolons and each on its first colon only, so a text value may itself
        // contain colons; a part without a colon still looks up its type but is then skipped.
        for (String part : desc.split(";")) {
            String[] nameAndValues = part.split(":", 2);
            // Dimensions are matched by name or number among the account's own check items, so a
            // dimension the account does not use is dropped.
            DynamicObject type = accountAssistType(account, nameAndValues[0].trim());
            if (type == null || nameAndValues.length < 2) {
                continue;
            }
            DynamicObject row = assgrpEntry.addNew();
            row.set("fieldname", type);
            if (VALUE_TYPE_TEXT.equals(type.getString("valuetype"))) {
                // A text dimension takes the whole trimmed remainder, commas included.
                row.set("txtval", nameAndValues[1].trim());
                continue;
            }
            String entity = valueEntity(type);
            // Each comma-separated value is looked up by number or name; for assistant data a
            // condition on the dimension's assistant group is added. A value with no match is
            // skipped, so a row can end up with no values.
            for (String value : nameAndValues[1].split(",")) {
                QFilter filter = new QFilter("number", "=", value.trim()).or("name", "=", value.trim());
                if (VALUE_TYPE_ASSISTANT.equals(type.getString("valuetype"))) {
                    filter = filter.and("group", "=", type.getLong("assistanttype_id"));
                }
                // queryOne yields a single record, so only one id is added per value text even if
                // several records share that number or name.
                DynamicObject data = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
                if (data != null) {
                    row.getDynamicObjectCollection("value").addNew().set("fbasedataid_id", data.getLong("id"));
                }
            }
        }
    }

    /**
     * 科目的核算维度中名称或编码为该值的维度
     */
    private static DynamicObject accountAssistType(DynamicObject account, String name) {
        // The first check item whose dimension name or number equals the text wins; null when none
        // does.
        for (DynamicObject check : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject type = check.getDynamicObject("asstactitem");
            if (type != null && (name.equals(type.getString("name")) || name.equals(type.getString("number")))) {
                return type;
            }
        }
        return null;
    }

    /**
     * 维度值所在的实体：辅助资料类型为辅助资料，其它为维度的值来源
     */
    private static String valueEntity(DynamicObject type) {
        // Assistant-data dimensions keep their values in bos_assistantdata_detail, narrowed by
        // group at lookup; other non-text kinds name their value entity in valuesource_id.
        return VALUE_TYPE_ASSISTANT.equals(type.getString("valuetype")) ? "bos_assistantdata_detail" : type.getString("valuesource_id");
    }
}
