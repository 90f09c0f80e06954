/*
 * Writes tabular data to a streamed XLSX workbook and turns it into a download URL through
 * POIUtils. It puts a bold header row on row 0 and one row per data map below it, reading the
 * cells in dataFieldKeys order. getExcelUrl does build, fill and upload in one call. Callers can
 * also build a workbook, call createSheet once per distinct sheet name, then pass the workbook to
 * the second getExcelUrl.
 */
package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import kd.fi.bd.util.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportPOIUtils {

    public static String getExcelUrl(List<String> headerList, List<String> dataFieldKeys,
                                     List<Map<String, Object>> dataList, String fileName, String sheetName) {
        // Keeps up to 50000 rows in memory; older rows are flushed to temporary files.
        SXSSFWorkbook wb = buildWorkbook(50000);
        createSheet(wb, headerList, dataFieldKeys, dataList, sheetName);
        String url = POIUtils.getDownloadUrl(wb, fileName + ".xlsx");
        return url;
    }

    /**
     *
     * @param wb    SXSSFWorkbook
     * @return  返回url
     */
    public static String getExcelUrl(SXSSFWorkbook wb, String fileName) {
        // ".xlsx" is appended to fileName, so callers pass the name without an extension.
        String url = POIUtils.getDownloadUrl(wb, fileName + ".xlsx");
        return url;
    }

    public static SXSSFWorkbook buildWorkbook(final int rowSize) {
        SXSSFWorkbook wb = createSXSSFWorkbook(rowSize);
        return wb;
    }

    public static void createSheet(SXSSFWorkbook wb, List<String> headerList, List<String> dataFieldKeys, List<Map<String, Object>> dataList, String sheetName) {
        writeHeadLine(wb, headerList, sheetName);
        // writeHeadLine has just created this sheet, so a name already used in the workbook is
        // rejected by POI.
        Sheet sh =  wb.getSheet(sheetName);

        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> data = dataList.get(i);
            // Data starts on row 1 because row 0 holds the header.
            Row row = sh.createRow(i + 1);
            for (int j = 0; j < dataFieldKeys.size(); j++) {
                Cell cell = row.createCell(j);
                Object value = data.get(dataFieldKeys.get(j));
                // Every value is written as text, and a missing or null key gives an empty cell.
                cell.setCellValue(value == null ? "" : value.toString());
            }
        }
    }

    private static SXSSFWorkbook createSXSSFWorkbook(final int rowSize) {
        SXSSFWorkbook wb = new SXSSFWorkbook(rowSize);
        // Compresses the flushed temporary files to save disk space.
        wb.setCompressTempFiles(true);

        return wb;
    }

    static void writeHeadLine(SXSSFWorkbook wb, List<String> headerList, String sheetName) {
        Sheet sh = wb.createSheet(sheetName);
        Row row = sh.createRow(0);
        // One bold style is shared by all header cells, instead of a new style per cell.
        CellStyle headerCellStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerCellStyle.setFont(headerFont);
        int size = headerList.size();
        for (int i = 0; i < size; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(headerCellStyle);
        }
    }

}
