/*
 * Holds one process-wide semaphore with 15 permits that callers share to cap concurrency.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import java.util.concurrent.Semaphore;

/**
 * 提供全局共享的信号量，用于限制并发数
 */
public class ThreadPoolManager {
   private static final Semaphore semaphore = new Semaphore(15);

    public static synchronized Semaphore getSemaphore() {
        return semaphore;
    }
}
