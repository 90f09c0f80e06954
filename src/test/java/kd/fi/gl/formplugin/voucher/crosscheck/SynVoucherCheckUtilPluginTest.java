/*
 * Runs the org-wide sync check for orgs 1 and 2 across the default tenant and seg. It matches the
 * downloaded workbook's path and printed sheet with a regex, then opens the file with POI to read
 * its header style.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Runner;

class SynVoucherCheckUtilPluginTest {

    /**
     * Every test starts from the same two tenants and the same org selection.
     */
    private static final String OPEN = "data data/crosstenant.json\ntenant seg data data/crosstenant-seg.json\n"
        + "open gl_synvouchercheck kd.fi.gl.formplugin.voucher.crosscheck.SynVoucherCheckUtilPlugin\nset orgs 1,2\n";

    @Test
    void differingPairsOfTheOrgsAreExportedToAWorkbook() throws Exception {
        String out = Runner.run(OPEN + "show\nitem checkvoucher\nanswer Yes\n");
        // both orgs keep books of the one book type 01: no choice to offer
        assertTrue(out.contains("  period = 202402 #2402\n  booktype hidden\n"), out);
        // in step: the same number with one side made where it is (101/901, 103/903, 201/911)
        Matcher url = Pattern.compile("client action: download (\\S+/凭证同步检查0.xlsx)\n  sheet sheet0\n"
            + "    所属租户 \\| 核算组织 \\| 共享-凭证号 \\| 共享-是否本租户 \\| 板块-凭证号 \\| 板块-是否本租户\n"
            + "    seg \\| East \\| 0002 \\| true \\| 0005 \\| false\n    seg \\| East \\| 0004 \\| true \\|  \\| \n"
            + "    seg \\| East \\| 0006 \\| false \\|  \\| \n    seg \\| East \\|  \\|  \\| 0009 \\| true\n"
            + "    seg \\| South \\| 0002 \\| true \\| 0002 \\| true\nsuccess: 差异凭证导出完毕。\n").matcher(out);
        // The regex's first group holds the download location, which URI turns into a file for
        // XSSFWorkbook.
        assertTrue(url.find(), out);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(new URI(url.group(1))))) {
            Cell header = workbook.getSheet("sheet0").getRow(0).getCell(0);
            assertTrue(workbook.getFontAt(header.getCellStyle().getFontIndex()).getBold());
        }
    }

    @Test
    void aSecondRunWhileTheLockIsHeldAndAnEmptyPeriodAreRefused() {
        // A row for the lock key in t_bos_mutex_node makes the confirmed run report that a task is
        // already running. Clearing the period then refuses the check before any confirmation.
        String out = Runner.run(OPEN + "sql INSERT INTO t_bos_mutex_node VALUES ('/dlock/locktestkeyclf', 'another run')\n"
            + "item checkvoucher\nanswer Yes\nset period null\nitem checkvoucher\n");
        assertTrue(out.contains("> answer Yes\ntip: 已有检查凭证同步任务，请等上一检查任务完成！\n"), out);
        assertTrue(out.contains("> item checkvoucher\ntip: 期间不能为空！\n"), out);
    }
}
