// Stand-in for the base module's task result: status, message code, failure message, schedule order and the data the task ran on.
package kd.fi.bd.util;

public class TaskExecutionResult<T> {
    public enum Status {
        init, success, failed, fast_failed, skip
    }

    private final T data;
    private Status status = Status.init;
    private String msgCode;
    private String failedMsg;
    private int scheduleSeq;

    public TaskExecutionResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    public void setFailedMsg(String failedMsg) {
        this.failedMsg = failedMsg;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    @Override
    public String toString() {
        return scheduleSeq + " " + data + " " + status + (msgCode == null ? "" : " " + msgCode) + (failedMsg == null ? "" : " " + failedMsg);
    }
}
