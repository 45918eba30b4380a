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

    /** Tasks submitted and not yet finished. */
    private static final java.util.concurrent.atomic.AtomicInteger PENDING = new java.util.concurrent.atomic.AtomicInteger();

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        Runnable run = withContext(task, ctx);
        PENDING.incrementAndGet();
        POOL.execute(() -> {
            try {
                run.run();
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /** Waits until every submitted task has finished, at most the given time; true when none is left. */
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return PENDING.get() == 0;
    }

    public static void execute(Runnable task, TaskType type) {
        execute(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        final RequestContext copy = ctx == null ? null : RequestContext.copy(ctx);
        PENDING.incrementAndGet();
        return POOL.submit(() -> {
            try {
                kd.bos.cache.ThreadCache.clear();
                if (copy != null) {
                    RequestContext.set(copy);
                }
                return task.call();
            } finally {
                PENDING.decrementAndGet();
            }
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
