/*
 * Turns a display header, a field-id line and row strings into an Excel file through
 * ExportPOIUtils and returns its address. openUrl then hands that address to a form view so the
 * file is downloaded.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 表单数据按引入模板的格式引出：表头一行显示名，第二行对应的字段标识，其下一行一条数据，写成 Excel 并给出下载地址
 */
public class FormExportUtil {

    /**
     * @param header      表头显示名
     * @param fieldHeader 与表头一一对应的字段标识（同一字段可出现多次）
     * @param rows        各行数据，与表头一一对应
     * @param fileName    文件名（不含扩展名），也是工作表名
     * @param comassist   公共维度的值来源（其编码列已在表头、数据中）
     * @return 文件的下载地址
     */
    public String export(List<String> header, List<String> fieldHeader, List<List<String>> rows, String fileName, List<String> comassist) {
        // 字段标识可重复（如八组核算维度），按列位置取值
        List<String> columns = new ArrayList<>(header.size());
        for (int i = 0; i < header.size(); i++) {
            columns.add(String.valueOf(i));
        }
        List<Map<String, Object>> data = new ArrayList<>(rows.size() + 1);
        List<List<String>> lines = new ArrayList<>(rows.size() + 1);
        // The field-id line becomes the first data row, placed directly under the display header
        // and before the real rows.
        lines.add(fieldHeader);
        lines.addAll(rows);
        for (List<String> row : lines) {
            Map<String, Object> values = new LinkedHashMap<>();
            // Cells beyond the header width are dropped, and short rows leave their trailing
            // columns absent. For example, a 3-column header with a 4-cell row keeps cells 0 to 2.
            for (int i = 0; i < row.size() && i < columns.size(); i++) {
                values.put(columns.get(i), row.get(i));
            }
            data.add(values);
        }
        // A null or empty file name falls back to "export", used for both the file and the sheet
        // name.
        String name = fileName == null || fileName.isEmpty() ? "export" : fileName;
        return ExportPOIUtils.getExcelUrl(header, columns, data, name, name);
    }

    /** 在页面打开文件地址（下载） */
    public void openUrl(String url, IFormView view) {
        view.openUrl(url);
    }
}
