/*
 * Drives the notice-scheme edit form through Runner scripts and checks the printed output. Each
 * script opens the same form with ACNoticeSchemePlugin on the same data file. The checks cover the
 * rule rows listed in check order, row moves that renumber checkorder, locked checkenable cells,
 * the stored table rows after a save, and the operation log's before and after lists.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ACNoticeSchemePluginTest {

    /**
     * Every script starts with these two commands, so the ids, orders and flags expected below all
     * come from the one data file.
     */
    private static final String OPEN = "data data/acnoticescheme.json\n"
        + "open gl_acnotice_schemeedit kd.fi.gl.report.notice.ACNoticeSchemePlugin\n";

    @Test
    void showsTheRulesInCheckOrderAndSavesTheNewOrderWithALog() {
        // After row 2 moves up, the rows are ids 12, 13 and 11. So set checkenable true 1 turns on
        // the DAP rule, whose stored flag was false, and the save stores orders 1, 2 and 3 in that
        // sequence.
        String out = Runner.run(OPEN + "show\nmoveup entryentity 2\nset checkenable true 1\nop saveitem\n"
            + "sql select fid, fcheckorder, fcheckenable from t_gl_acnotice_scheme order by fid\n"
            + "sql select fopkey, fopdescription from t_log_operation\n");
        assertTrue(out.contains("[0] id=12, seq=1, checkitem=SAMEVCHANDRORGCHECK, checkorder=1, checkitemdesc=同凭证"), out);
        assertTrue(out.contains("[1] id=11, seq=2, checkitem=TIMESEQUENCECHECK, checkorder=2"), out);
        assertTrue(out.contains("[2] id=13, seq=3, checkitem=DAPCHECK, checkorder=3, checkitemdesc=DAP关系"), out);
        assertTrue(out.contains("checkenable=false\n  checkenable[1] disabled\n"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        assertTrue(out.contains("fid=11, fcheckorder=3, fcheckenable=1\nfid=12, fcheckorder=1, fcheckenable=1\nfid=13, fcheckorder=2, fcheckenable=1\n"), out);
        // The log lists each rule's description and flag in check order: first as stored, then as
        // saved.
        assertTrue(out.contains("fopkey=updateScheme, fopdescription=更新前：[[\"同凭证\",\"true\"],[\"双方勾稽\",\"true\"],[\"DAP关系\",\"false\"]]，"
            + "更新后：[[\"同凭证\",\"true\"],[\"DAP关系\",\"true\"],[\"双方勾稽\",\"true\"]]。"), out);
    }

    @Test
    void movingARowDownRenumbersTheCheckOrderAndExitCloses() {
        // Moving row 0 down puts id 11 first, so its two-sided check lock now sits on row 0 and
        // the set on row 0 is refused. The set on row 1 clears the same-voucher rule's flag
        // instead.
        String out = Runner.run(OPEN + "movedown entryentity 0\nset checkenable false 0\nset checkenable false 1\nshow\nitem exititem\n");
        assertTrue(out.contains("[0] id=11, seq=1, checkitem=TIMESEQUENCECHECK, checkorder=1"), out);
        // the two-sided check's cell is locked where it now stands, the row it left is free
        assertTrue(out.contains("checkenable[0] disabled") && out.contains("> set checkenable false 0\ncheckenable[0] is locked: not changed\n"), out);
        assertTrue(out.contains("checkorder=1, checkitemdesc=双方勾稽, checkdesc=发送与接收双方勾稽。, checkenable=true\n")
            && out.contains("[1] id=12, seq=2, checkitem=SAMEVCHANDRORGCHECK, checkorder=2, checkitemdesc=同凭证, checkdesc=发送与接收通知单来自同一张凭证。, checkenable=false\n"), out);
        assertTrue(out.contains("closed: gl_acnotice_schemeedit"), out);
    }

    @Test
    void aSecondSaveLogsTheFirstSavesStateAsBefore() {
        // The second save's before list is the first save's after list, with DAP true, so the last
        // log line shows DAP going from true to false.
        String out = Runner.run(OPEN + "set checkenable true 2\nop saveitem\nset checkenable false 2\nop saveitem\n"
            + "sql select fopdescription from t_log_operation\n");
        assertTrue(out.endsWith("fopdescription=更新前：[[\"同凭证\",\"true\"],[\"双方勾稽\",\"true\"],[\"DAP关系\",\"true\"]]，"
            + "更新后：[[\"同凭证\",\"true\"],[\"双方勾稽\",\"true\"],[\"DAP关系\",\"false\"]]。\n"), out);
    }
}
