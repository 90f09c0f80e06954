/*
 * Static helpers that print plugins call to fill a DataRowSet from a report's filter or row data.
 * Each handle method adds TextField values under field keys and writes an empty string when a
 * value is absent. getListModel reaches the live report page through the current session.
 * getCatalogueKey builds a cache key from form, page, org and book type. The currency and
 * local-currency-config lookups query the database on every call.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.TextField;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表打印工具：打印插件从报表页面取查询参数，把过滤条件写入打印行，并生成目录页码缓存的键。
 */
public class ReportPrintHelper {

    /** 页面对应报表的列表模型；页面已关闭时为 null */
    public static ReportListModel getListModel(String pageId) {
        // The cast assumes the page belongs to a ReportView. A null view from the session is
        // returned as null below.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        return (ReportListModel) list.getReportModel();
    }

    /** 数据源查询字段中存在的字段（按 keys 的顺序） */
    public static String[] getExistFileds(List<String> fields, String[] keys) {
        List<String> exist = new ArrayList<>();
        for (String key : keys) {
            // A null fields list yields an empty array rather than an exception.
            if (fields != null && fields.contains(key)) {
                exist.add(key);
            }
        }
        return exist.toArray(new String[0]);
    }

    /** 列表数据源查询字段中存在的字段（按 keys 的顺序） */
    public static String[] getExistListFileds(List<String> fields, String[] keys) {
        // Delegates unchanged to getExistFileds.
        return getExistFileds(fields, keys);
    }

    /** 过滤条件中的基础数据写入打印行：名称 */
    public static void handleBaseDataFilterInfo(FilterInfo filter, DataRowSet row, String[] fields) {
        for (String field : fields) {
            DynamicObject value = filter.getDynamicObject(field);
            // Missing base data prints as an empty name, so the row still gets every field.
            row.add(field, new TextField(value == null ? "" : value.getString("name")));
        }
    }

    /** 过滤条件中的基础数据写入打印行：内码（目录缓存的键由它组成，写、读两边一致） */
    public static void handleAccountBaseDataFilterInfo(FilterInfo filter, DataRowSet row, String[] fields) {
        for (String field : fields) {
            DynamicObject value = filter.getDynamicObject(field);
            // Prints the primary key as text instead of the name, so both sides building the
            // catalogue key see the same value.
            row.add(field, new TextField(value == null ? "" : String.valueOf(value.getPkValue())));
        }
    }

    /** 过滤条件的币别（内码）写入打印行：币别名称；非内码的取值（如综合本位币）原样写入 */
    public static void handleCurrencyNameById(FilterInfo filter, DataRowSet row, String key) {
        String currency = filter.getString("currency");
        String name = currency == null ? "" : currency;
        // Only all-digit values are treated as ids and looked up. A non-numeric value such as
        // basecurrency is printed as it is.
        if (currency != null && currency.matches("\\d+")) {
            DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "name",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(currency)) });
            // An id with no matching currency prints empty rather than the raw id.
            name = obj == null ? "" : obj.getString("name");
        }
        row.add(key, new TextField(name));
    }

    /** 目录行：values 与 fields 按位置对应 */
    public static void handleCatalogary(String[] values, DataRowSet row, String[] fields) {
        // Stops at the shorter array, so extra fields or values are ignored.
        for (int i = 0; i < fields.length && i < values.length; i++) {
            row.add(fields[i], new TextField(values[i]));
        }
    }

    /** 目录页码缓存的键 */
    public static String getCatalogueKey(String formId, String pageId, String org, String booktype) {
        // Parts are joined with underscores. For example, form gl_rpt_x, page p1, org 10 and book
        // type 2 give catalogue_gl_rpt_x_p1_10_2.
        return "catalogue_" + formId + "_" + pageId + "_" + org + "_" + booktype;
    }

    /** 过滤条件中选中的核算维度：维度名:值名,值名;维度名:值名 */
    public static String getFlexField(FilterInfo filter) {
        // Each entryentity row pairs a dimension in fieldname with its selected values. Anything
        // that is not a DynamicObjectCollection yields an empty string.
        Object rows = filter.getValue("entryentity");
        StringBuilder text = new StringBuilder();
        if (rows instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) rows) {
                DynamicObject type = row.getDynamicObject("fieldname");
                // Rows without a dimension are skipped and add no separator.
                if (type == null) {
                    continue;
                }
                List<String> names = new ArrayList<>();
                Object values = row.get("value");
                if (values instanceof DynamicObjectCollection) {
                    for (DynamicObject value : (DynamicObjectCollection) values) {
                        DynamicObject obj = value.getDynamicObject("fbasedataid");
                        if (obj != null) {
                            names.add(obj.getString("name"));
                        }
                    }
                }
                // Semicolons go only between dimensions. For example, rows Dept with A, B and
                // Project with P give Dept:A,B;Project:P. A dimension with no named values still
                // prints as Dept: with nothing after the colon.
                text.append(text.length() == 0 ? "" : ";").append(type.getString("name")).append(':')
                    .append(String.join(",", names));
            }
        }
        return text.toString();
    }

    /** 查询字段有多本位币（mulcur）时写入所选本位币配置的名称 */
    public static void handleMulCur(FilterInfo filter, DataRowSet row, List<String> fields) {
        if (fields == null || !fields.contains("mulcur")) {
            return;
        }
        // Finds the config whose number equals the mulcur filter value. If no config matches, an
        // empty name is printed.
        DynamicObject config = QueryServiceHelper.queryOne("bd_localcurrencyconfig", "name",
            new QFilter[] { new QFilter("number", "=", filter.getString("mulcur")) });
        row.add("mulcur", new TextField(config == null ? "" : config.getString("name")));
    }

    /** 过滤条件中的日期按格式写入打印行（没有日期时为空） */
    public static void handleDateFilterInfo(FilterInfo filter, DataRowSet row, java.text.Format format, String[] fields) {
        for (String field : fields) {
            java.util.Date date = filter.getDate(field);
            row.add(field, new TextField(date == null ? "" : format.format(date)));
        }
    }

    /** 行的几个字段以分隔符连接，写入打印行的一个字段 */
    public static void handleStringJointField(DynamicObject rowData, DataRowSet row, String key, String separator, String[] fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            Object value = rowData.get(field);
            values.add(value == null ? "" : value.toString());
        }
        // Null row values become empty strings. For example, fields a and b holding x and null,
        // joined by -, give x-.
        row.put(key, new TextField(String.join(separator, values)));
    }
}
