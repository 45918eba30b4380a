// Stand-in for the host platform: runs tasks on a pool thread under the caller's request context.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fi-thread-service");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        POOL.execute(withContext(task, ctx));
    }

    public static void execute(Runnable task, TaskType type) {
        execute(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        final RequestContext copy = ctx == null ? null : RequestContext.copy(ctx);
        return POOL.submit(() -> {
            kd.bos.cache.ThreadCache.clear();
            if (copy != null) {
                RequestContext.set(copy);
            }
            return task.call();
        });
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return submit(task, type, RequestContext.get());
    }

    /** Each task runs under the caller's context with a fresh thread cache, as a new request would. */
    private static Runnable withContext(Runnable task, RequestContext ctx) {
        final RequestContext copy = ctx == null ? null : RequestContext.copy(ctx);
        return () -> {
            kd.bos.cache.ThreadCache.clear();
            if (copy != null) {
                RequestContext.set(copy);
            }
            task.run();
        };
    }
}
