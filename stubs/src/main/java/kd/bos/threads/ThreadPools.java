// Stand-in for the host platform: runs work on a new thread that carries the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(RequestContext.copy(ctx));
            task.run();
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
