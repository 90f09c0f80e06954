// Host part: a workbook the client downloads (an .xlsx file address) is opened as the user would: each sheet's rows are printed.
package host;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class Downloads {
    private Downloads() {
    }

    public static void open(String url) {
        if (!url.startsWith("file:") || !url.endsWith(".xlsx")) {
            return;
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(new URI(url)))) {
            for (Sheet sheet : workbook) {
                FormView.print("  sheet " + sheet.getSheetName());
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        cells.add(cell.getStringCellValue());
                    }
                    FormView.print("    " + String.join(" | ", cells));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
