// Stand-in for the finance thread pools' task types.
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_FINANCIAL_MAIN_INDEX_COLLECTOR, GL_BALANCE_CALCULATE, GL_PARELLEL_COMPUTE
}
