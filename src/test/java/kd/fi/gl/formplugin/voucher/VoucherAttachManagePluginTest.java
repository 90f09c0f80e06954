/*
 * Runs one scripted session through Runner and checks its printed output. The script opens the
 * attachment dialog from the first voucher in the list, uploads two files and confirms. It then
 * queries the voucher, attachment and operation-log tables, and reopens the dialog on its own.
 * Each assertion passes the whole output as its message, so a failure shows the full transcript.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The attachment dialog (gl_manageattach, VoucherAttachManagePlugin) the voucher list opens for an audited voucher. */
class VoucherAttachManagePluginTest {

    /**
     * Used twice: once after the list operation, and once alone at the end, where the dialog gets
     * no parameters.
     */
    private static final String OPEN = "open gl_manageattach\n";

    @Test
    void listsAttachmentsNewestFirstAndAddsUploadedOnes() {
        // The sql queries come after click btnok, so they read what the confirmation stored.
        String out = Runner.run("data data/voucherlist.json\nsql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'addattachtovoucher', 'true')\n"
            + "list gl_voucherlist\nselect 0\nop manageattach\n" + OPEN + "show\n"
            + "upload attachmentpanelap 回单.pdf 附表.xlsx\nclick btnok\nsql SELECT fattachments FROM t_gl_voucher WHERE fid = 9001\n"
            + "sql SELECT ffattachmentname, ffextname, ffcreatemen FROM t_bos_attachment WHERE ffinterid = '9001'\n"
            + "sql SELECT fopname, fopdescription FROM t_log_operation\n" + OPEN);
        // The dates show the two stored attachments listed newest first, 2024-01-12 before
        // 2024-01-11.
        assertTrue(out.contains("  entryentity: 2 rows\n    [0] id=0, seq=1, textfield=1, filename=发票.jpg, fileformat=jpg, uploaddate=2024-01-12, creator=管理员\n"
            + "    [1] id=0, seq=2, textfield=2, filename=合同.pdf, fileformat=pdf, uploaddate=2024-01-11, creator=王会计\n"), out);
        assertTrue(out.contains("> click btnok\nreturned to parent: success\nclosed: gl_manageattach\nsuccess: 保存成功。\n"), out);
        assertTrue(out.contains("fattachments=2\n"), out);
        assertTrue(out.contains("ffattachmentname=回单.pdf, ffextname=pdf, ffcreatemen=1\nffattachmentname=附表.xlsx, ffextname=xlsx, ffcreatemen=1\n"), out);
        // The log line gives the added count and the file names joined by ';'.
        assertTrue(out.contains("凭证记-0001补充附件数量：2(回单.pdf;附表.xlsx)。"), out);
        // opened without its parameters
        assertTrue(out.endsWith("> " + OPEN + "exception: IllegalArgumentException: null\n"), out);
    }
}
