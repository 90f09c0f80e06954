package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ComAssistImportPluginTest {

    private static final String IMPORT = "import gl_voucheramortacheme data/comassist-import.json#%s\n";

    @Test
    void savesABatchWhoseBooksShareTheirDimensionsAndRefusesAMixedOne() {
        String out = Runner.run("data data/comassist.json\n" + String.format(IMPORT, "same") + String.format(IMPORT, "mixed")
            + "sql SELECT fbillno, forgid, fcomassist1id, fcomassist2id FROM t_gl_voucheramortacheme\n");
        assertTrue(out.contains("import batch 1: saved ["), out);
        // BJ (found by name) and SH keep different dimensions in the second slot
        assertTrue(out.contains("import log: row 0: 本批次导入数据的公共维度不一致。"), out);
        // the dimension values are found in the sources of the batch's dimensions (customer, supplier)
        assertTrue(out.contains("FROM t_gl_voucheramortacheme\nfbillno=I-1, forgid=101, fcomassist1id=501, fcomassist2id=601\n"
            + "fbillno=I-2, forgid=102, fcomassist1id=0, fcomassist2id=0\n"), out);
    }
}
