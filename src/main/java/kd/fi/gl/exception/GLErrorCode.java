package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * 总账错误码
 */
public class GLErrorCode {

    /** 通用错误：信息即提示 */
    public static final ErrorCode common = new ErrorCode("gl.common", "%s");

    /** 系统错误, 参数为原始异常 */
    public static final ErrorCode SYS_ERR = new ErrorCode("gl.sys_err", "%s");
}
