/*
 * Supplies a ForkJoinPool with KdForkJoinWorkerThread workers.
 */
package kd.fi.er.business.invoicecloud.concurrency;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * 为发票云的并行查询创建工作线程：工作线程由平台线程池（ER_INVOICE_TASK）在调用方的请求上下文中运行
 */
public class KdForkJoinWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        // Each call creates a new worker bound to the pool that requests it.
        return new KdForkJoinWorkerThread(pool);
    }
}
