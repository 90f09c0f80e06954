/*
 * Maps each sending timing to the single voucher operation key that triggers a notice.
 */
package kd.fi.gl.notice;

import java.util.Collections;
import java.util.Set;

/**
 * 往来通知单的发送时机：触发发送的凭证操作
 */
public enum NoticeTriggerTiming {

    /** 提交时 */
    SUBMIT("submit"),
    /** 审核时 */
    AUDIT("audit");

    private final String operationKey;

    NoticeTriggerTiming(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * Wraps the key in an immutable one-element set; for example, AUDIT gives {"audit"}.
     */
    public Set<String> getTriggerOperationKeys() {
        return Collections.singleton(operationKey);
    }
}
