package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ExportPOIUtilsTest {

    @Test
    void writesBoldHeaderAndTextRowsToADownloadableWorkbook() throws Exception {
        Map<String, Object> first = new HashMap<>();
        first.put("number", "V-001");
        first.put("amount", 12.5);
        Map<String, Object> second = new HashMap<>();
        second.put("number", "V-002");
        List<Map<String, Object>> rows = Arrays.asList(first, second);

        String url = ExportPOIUtils.getExcelUrl(Arrays.asList("Number", "Amount"), Arrays.asList("number", "amount"),
            rows, "vouchers", "diff");

        File file = new File(URI.create(url));
        assertEquals("vouchers.xlsx", file.getName());
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheet("diff");
            assertEquals("Number", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(book.getFontAt(sheet.getRow(0).getCell(1).getCellStyle().getFontIndex()).getBold());
            assertEquals("12.5", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("V-002", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }
}
