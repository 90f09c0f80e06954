/*
 * Business exception built from an ErrorCode plus format arguments handed straight to
 * KDBizException.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 总账业务异常
 */
public class GLException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public GLException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
