/*
 * Singleton holding the subledger report entity key; the private constructor leaves INSTANCE as
 * the only object.
 */
package kd.fi.gl.model.schema.report;

/**
 * 明细账报表的模式：报表实体
 */
public class SubLedgerSchema {

    public static final SubLedgerSchema INSTANCE = new SubLedgerSchema();

    /** 明细账报表实体 */
    public final String entity = "gl_rpt_subledger";

    private SubLedgerSchema() {
    }
}
