/*
 * Opens the export-org-setting dialog as a child of a queried subledger report, handing it the
 * form id and a serialized org list, then checks the org lookup, the OK button's checks and the
 * export form it opens. The export form receives two Base64 strings of gzipped Java serialization,
 * which decode turns back into objects so the chosen options and the parent report's query
 * parameter can be compared.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import host.Runner;

class ExportOrgSettingPluginTest {

    /** orgParam: the Base64 of a serialized list of the org ids 101 and 102. */
    private static final String DIALOG = "data data/exportorg.json\nuser 2\nopen gl_rpt_subledger\nset org 101\nquery\n"
        + "param formid gl_rpt_subledger\nparam orgParam rO0ABXNyABNqYXZhLnV0aWwuQXJyYXlMaXN0eIHSHZnHYZ0DAAFJAARzaXpleHAAAAACdwQAAAACc3IADmphdm"
        + "EubGFuZy5Mb25nO4vkkMyPI98CAAFKAAV2YWx1ZXhyABBqYXZhLmxhbmcuTnVtYmVyhqyVHQuU4IsCAAB4cAAAAAAAAABlc3EAfgACAAAAAAAAAGZ4\n"
        + "openchild gl_exportorgsetting kd.fi.gl.report.ExportOrgSettingPlugin\n";

    @Test
    void okOpensTheExportWithTheChosenOrgsAndOptions() throws Exception {
        // The order, file and sheet options set here must reappear, together with the chosen org
        // ids, in the selectobj parameter.
        String out = Runner.run(DIALOG + "show\nf7 orgs\nset orderfilter number\nset filefilter org\nset sheetlimit 2\nclick btnok\n");
        assertTrue(out.contains("  orgs = [N #101, S #102]\n"), out);
        // the lookup offers the accounting orgs the user may export from: not East
        assertTrue(out.contains("f7 orgs list bos_org filters [id in [101, 102]]\n  N #101 North\n  S #102 South\n>"), out);
        assertTrue(out.contains("form shown: gl_reportexportall_subsi (Modal) params {entitynumber=gl_exportorgsetting, "
            + "entityid=gl_rpt_subledger, entityname=明细账, selectobj="), out);
        // selectobj is taken up to the next comma and queryparam up to the closing brace, which
        // works because Base64 text holds neither character.
        Matcher selectObj = Pattern.compile("selectobj=([^,]+), queryparam=([^}]+)}").matcher(out);
        assertTrue(selectObj.find(), out);
        // A TreeMap sorts the keys, so the comparison does not depend on the order of the decoded
        // map.
        assertEquals("{filefilter=org, orderfilter=number, orgIdList=[101, 102], sheetlimit=2}",
            new java.util.TreeMap<>((java.util.Map<?, ?>) decode(selectObj.group(1))).toString());
        // The decoded query parameter still carries org 101, the org the parent report was queried
        // with.
        kd.bos.entity.report.ReportQueryParam param = (kd.bos.entity.report.ReportQueryParam) decode(selectObj.group(2));
        assertEquals(101L, param.getFilter().getDynamicObject("org").getPkValue());
    }

    @Test
    void okNeedsOrgsAndTheExportPermissionOnEach() {
        // Org 103 is not exportable by user 2, so OK stops with the permission tip; clearing the
        // orgs then stops it with the tip to choose an accounting org, which must end the output.
        String out = Runner.run(DIALOG + "set orgs 101,103\nclick btnok\nset orgs null\nclick btnok\n");
        assertTrue(out.contains("> click btnok\ntip: 请分配导出权限。\n"), out);
        assertTrue(out.endsWith("> click btnok\ntip: 请选择核算组织。\n"), out);
    }

    /**
     * Reverses the encoding in three steps: Base64 decode, gunzip, then Java deserialization;
     * try-with-resources closes the stream chain.
     */
    private static Object decode(String text) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))))) {
            return in.readObject();
        }
    }
}
