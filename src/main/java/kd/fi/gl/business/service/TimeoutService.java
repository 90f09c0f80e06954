/*
 * Runs a query with an optional time limit and turns a timeout into a localized business error
 * that shows the limit in seconds.
 */
package kd.fi.gl.business.service;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.util.GLApp;

/**
 * 限时查询：查询超过给定秒数时中止并提示
 */
public class TimeoutService {

    /**
     * 在限定时间内执行查询
     *
     * @param query 查询
     * @param timeoutSeconds 限定秒数，不大于 0 时不限时
     * @return 查询结果
     */
    public static <T> T query(Supplier<T> query, int timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            return query.get();
        }
        // A new single-thread executor is made for each call and shut down in finally, so no
        // worker thread outlives the call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(query::get);
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread; the query stops only if it responds to
            // interruption.
            future.cancel(true);
            throw new KDBizException(ResManager.loadKDString("查询超时（%s秒），请缩小查询范围后重试。", "TimeoutService_0",
                    GLApp.instance.formpluginModule(), timeoutSeconds));
        } catch (InterruptedException e) {
            // The caller's interrupt flag is restored before wrapping, so code higher up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // Runtime exceptions thrown by the query reach the caller unchanged; anything else,
            // such as an Error, is wrapped in IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }
}
