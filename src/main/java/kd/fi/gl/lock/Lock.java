/*
 * Non-blocking lock keyed by purpose, organization and book type: tryLock runs the task only when
 * that key is free and frees it in finally. The held keys live in a static set, so the lock
 * applies only within one JVM.
 */
package kd.fi.gl.lock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 账簿级互斥锁：同一组织、账簿类型和用途同时只有一个任务在执行
 */
public class Lock {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    /**
     * 取得锁时执行任务并在结束后释放，返回 true；锁已被占用时不执行，返回 false
     */
    public static boolean tryLock(long orgId, long bookTypeId, LockKey lockKey, Runnable task) {
        // For example, BalanceCal with org 100 and book type 5 gives "BalanceCal_100_5".
        String name = lockKey.name() + "_" + orgId + "_" + bookTypeId;
        // add returns false when the key is already held, so a second caller returns immediately
        // instead of waiting.
        if (!HELD.add(name)) {
            return false;
        }
        try {
            task.run();
            return true;
        } finally {
            // Runs even when the task throws, so the key is always freed and the exception still
            // reaches the caller.
            HELD.remove(name);
        }
    }
}
