package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 自动转账方案的字段
 */
public class AutoTransConstant {

    /** 转账分录 */
    public static final String ENTRY_KEY = "autotransentry";

    /** 分录上的科目 */
    public static final PropertyKey Entry_Key_Account = new PropertyKey("account", ENTRY_KEY);
}
