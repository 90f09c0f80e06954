// Stand-in for the platform's thread pools: a one-shot task runs at once on the caller's thread (the runner is one user).
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
