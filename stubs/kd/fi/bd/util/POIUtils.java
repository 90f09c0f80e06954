// Stand-in for the base module's POI utilities: writes a workbook to the download folder of this machine
// (system property gl.download.dir, else the temp folder) and returns its address.
package kd.fi.bd.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class POIUtils {
    public static String getDownloadUrl(SXSSFWorkbook wb, String fileName) {
        File dir = new File(System.getProperty("gl.download.dir", System.getProperty("java.io.tmpdir")), UUID.randomUUID().toString());
        File file = new File(dir, fileName);
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
            wb.dispose();
            wb.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.toURI().toString();
    }
}
