package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;

/**
 * 总账错误码
 */
public class GLErrorCode {

    /** 系统错误, 参数为原始异常 */
    public static final ErrorCode SYS_ERR = new ErrorCode("gl.sys_err", "%s");
}
