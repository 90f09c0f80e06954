// Stand-in for the finance thread service: runs each task at once on the caller's thread (synchronously), so a run's result is deterministic.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadService {
    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    public static void execute(Runnable task, TaskType type) {
        task.run();
    }
}
