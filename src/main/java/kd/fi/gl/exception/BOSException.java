/*
 * Unchecked wrapper that carries another exception as its cause.
 */
package kd.fi.gl.exception;

/**
 * 总账运行异常：包装处理过程中的异常
 */
public class BOSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BOSException(Throwable cause) {
        super(cause);
    }
}
