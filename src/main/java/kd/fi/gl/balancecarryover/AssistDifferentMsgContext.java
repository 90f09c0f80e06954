/*
 * Serializable holder with no state of its own, kept on BalanceCarryOverContext as the
 * assist-difference message.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;

/**
 * 余额结转：余额行上不同辅助项的信息（余额表行的 assistdifferentmsg，JSON 文本）
 */
public class AssistDifferentMsgContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
