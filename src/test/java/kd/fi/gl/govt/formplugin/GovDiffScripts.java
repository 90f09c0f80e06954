package kd.fi.gl.govt.formplugin;

/** Script pieces the difference tests share: the data, and the upgrade that builds the difference records. */
final class GovDiffScripts {

    /** The test data, then the records of the budget book of 总部 for January and February 2024. */
    static final String SYNCED = "data data/govdiff.json\n"
        + "open gl_govdiffrecord_up kd.fi.gl.govt.formplugin.DiffRecordDataUpFormPlugin\n"
        + "set org 101\nset booktype 11\nset bookeddate_begindate 2024-01-01\nset bookeddate_enddate 2024-02-29\nclick btnok\n";

    static final String RECORDS = "sql SELECT fbillno, fvchentry, fmatchamt, fdiffstatus, fislock FROM t_gl_govdiffrecord ORDER BY fvchentry\n";

    static final String LINES = "sql SELECT e.fid, e.fdiffitemid, e.fitemdc, e.fdiffamt FROM t_gl_govdiffrecord_e e ORDER BY e.fid\n";

    private GovDiffScripts() {
    }
}
