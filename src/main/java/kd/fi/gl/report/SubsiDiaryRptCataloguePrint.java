/*
 * Fills the catalogue print template for the subsidiary ledger. The reporthead data source gets
 * one header row built from the report filter: base data, currency name and the assist fields
 * shown. The reportlist data source gets one row per account and assist pair, read from the
 * start-page map that SubsiDiaryCataloguePlugin cached during the ledger export. reporthead must
 * load first, because it sets the org and booktype that form part of the cache key. If the ledger
 * was not printed first, the list load fails with a business exception.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class SubsiDiaryRptCataloguePrint extends AbstractPrintPlugin {
    private static final Log LOGGER = LogFactory.getLog(SubsiDiaryRptCataloguePrint.class);

    /**
     * headBaseDataFieldKeys : 账簿类型、组织、会计期间的基础数据字段名
     */
    private static final String[] headBaseDataFieldKeys = {"org", "booktype", "startperiod", "endperiod"};

    /**
     * 币别
     */
    private static final String CURRENCY_HEAD = "currency";

    //只有辅助项查询条件的多选基础资料字段
    private static final String FLEX_FIELD = "flexfield";

    /**
     * reportListFieldKeys : 辅助账目录中科目、辅助账户信息、起始页号的字段名
     */
    private static final String[] reportListFieldKeys = {"account", "assistvalue", "dot", "page"};

    /**
     * headDataFields : 组织、账簿类型的基础数据字段名
     */
    private static final String[] headDataFields = {"org", "booktype"};

    /**
     * org : ""
     */
    private String org = "";

    /**
     * booktype : ""
     */
    private String booktype = "";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // With no list model, neither the header nor the list gets rows.
        if (null == model) {
            LOGGER.warn("SubsiDiaryRptCataloguePrint model is null");
            return;
        }
        //------------ 输出报表抬头数据部分(抬头的数据从过滤条件中取) ---------------
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> field = dataSource.getQueryField();
            /** 在List中取基础数据headBaseDataField */
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            // Fills the printed header row; this call also handles the period fields, which the
            // catalogue plugin does not read.
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);

            /** 在List中取币别currencyField */
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);

            /** 在List中取flexField */
            String resultString = ReportPrintHelper.getFlexField(filter);
            // Shows the assist fields from the filter, joined into one text by getFlexField.
            dsRow.add("showassist", new TextField(resultString));

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Only this row is output; the second row built below is used only to read org and
            // booktype.
            customDataRows.add(dsRow);

            /** head */
            String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field, headDataFields);
            DataRowSet dataRowSet = new DataRowSet();
            // Uses the same helper as SubsiDiaryCataloguePlugin, so org and booktype render the
            // same way on both sides and the cache keys match.
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
            // String.valueOf yields "null" for a missing field, matching the writer's key in the
            // same case.
            org = String.valueOf(dataRowSet.getField("org"));
            booktype = String.valueOf(dataRowSet.getField("booktype"));
        }

        //------------ 输出报表列表数据部分(列表的数据从缓存中取) ---------------
        if ("reportlist".equals(dataSource.getDsName())) {
            String entity = dataSource.getFormId();
            // This gives a hit only when this data source's form id equals the print attachment
            // form id seen at export.
            String cacheKey = ReportPrintHelper.getCatalogueKey(entity, pageId, org, booktype);
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
            String paramStr = cache.get(cacheKey);

            /** 当paramStr为空时，提示用户先打印辅助明细账，再来打目录 */
            if (StringUtils.isEmpty(paramStr)) {
                LOGGER.warn("Cache paramStr is null or empty !");
                throw new KDBizException(ResManager.loadKDString("请先打印辅助明细账数据，再来打印目录。",
                        "SubsiDiaryRptCataloguePrint_0", "fi-gl-formplugin", new Object[0]));
            }

            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);
            List<DataRowSet> custDataRows = evt.getCustomDataRows();
            // Filler text printed between the entry text and its page number.
            String dot = "..........................";
            /** Parse String to LinkedHashMap of pluginDatas (<科目+辅助页,起始页>) */
            LinkedHashMap<String, Integer> mapTypes = (LinkedHashMap) JSON.parseObject(paramStr, LinkedHashMap.class);
            for (Map.Entry<String, Integer> entry : mapTypes.entrySet()) {
                // Splits at the first semicolon. For example, "1001 Cash;Dept A" gives account
                // "1001 Cash" and assistValue "Dept A"; any later semicolons stay in the assist
                // text.
                String account = entry.getKey().substring(0, entry.getKey().indexOf(";"));
                String assistValue = entry.getKey().substring(account.length() + 1);
                String page = entry.getValue().toString();
                DataRowSet dataRowSet = new DataRowSet();
                String[] headListField = {account, assistValue, dot, page};
                // Values are passed in the same order as reportListFieldKeys.
                ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);
                custDataRows.add(dataRowSet);
            }
        }
    }
}
