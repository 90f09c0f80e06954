/*
 * Runs background work for the general ledger: ayncCallBalance logs the task name and hands the
 * task to ThreadService under the balance calculation task type.
 */
package kd.fi.gl.service;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 总账后台任务
 */
public class GLThreadService {

    private static final Log LOG = LogFactory.getLog(GLThreadService.class);

    /**
     * 在余额计算线程池中执行任务
     */
    public static void ayncCallBalance(String taskName, Runnable task) {
        LOG.info("balance task " + taskName);
        ThreadService.execute(task, TaskType.GL_BALANCE_CALCULATE);
    }
}
