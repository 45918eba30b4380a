/*
 * Fork-join worker thread whose start() does not call Thread.start; it hands the thread itself to
 * ThreadService.execute as an invoice task, along with the current RequestContext.
 */
package kd.fi.er.business.invoicecloud.concurrency;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public class KdForkJoinWorkerThread extends ForkJoinWorkerThread {

    protected KdForkJoinWorkerThread(ForkJoinPool pool) {
        super(pool);
    }

    @Override
    public synchronized void start() {
        ThreadService.execute(this, TaskType.ER_INVOICE_TASK, RequestContext.get());
    }
}
