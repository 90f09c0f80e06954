/*
 * Reads the current user's id from the request context of the running call.
 */
package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * 请求上下文
 */
public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
