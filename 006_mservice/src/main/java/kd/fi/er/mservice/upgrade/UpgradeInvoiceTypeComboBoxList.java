/*
 * Copies each invoice type's numeric id into id columns of thirteen expense tables, matching rows
 * whose text column holds that type's number. The id/number pairs are read first through the
 * basedata route. A single background task then applies one batch update per table on the er
 * route, all inside one required transaction, while the calling thread blocks on a latch until
 * that task ends. The shared result object is marked failed by the task on any exception, or by
 * the caller if its wait is interrupted, and the closing log line is set only after the wait.
 */
package kd.fi.er.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeInvoiceTypeComboBoxList implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setLog("upgrade invoice type combo box list...");
        // Each element is {fid, fnumber} in that order, because every UPDATE below binds its first
        // parameter to the SET column and its second to the WHERE column; e.g. a type with fid
        // 1001 and number "X01" becomes SET ... = 1001 WHERE ... = 'X01'.
        List<Object[]> invoiceTypeParams = DB.query(DBRoute.of("basedata"),
                "SELECT fid,fnumber FROM t_er_invoicetype",
                resultSet -> {
                    // The capacity of 8 is only a starting size; the list grows to hold every row
                    // of t_er_invoicetype.
                    List<Object[]> list = new ArrayList<>(8);
                    while (resultSet.next()){
                        Long id = resultSet.getLong("fid");
                        String number = resultSet.getString("fnumber");
                        Object[] param = new Object[]{id,number};
                        list.add(param);
                    }
                    return list;
                });
        // The updates run on a background task and this method waits for it to finish, so the
        // result reflects the outcome of the batches.
        final CountDownLatch done = new CountDownLatch(1);
        // The task is handed the caller's RequestContext; result and invoiceTypeParams are
        // captured by the anonymous class, which is why both are effectively final locals.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // All thirteen batches run in the transaction opened here, so marking it for
                // rollback below covers the batches already applied in it, not just the one that
                // failed.
                try(TXHandle txHandle = TX.required()) {
                    try {
                        // 1. t_er_invoicemergerule —— finvoicetypef7
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_invoicemergerule SET finvoicetypef7 = ? WHERE finvoicetype = ?;",
                                invoiceTypeParams);
                        // 2. t_er_rel_exp_ratetype —— finvoicetypef7
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_rel_exp_ratetype SET finvoicetypef7 = ? WHERE finvoicetype = ?;",
                                invoiceTypeParams);
                        // 3. t_er_invoiceinfocp —— finvoicetypeid
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_invoiceinfocp SET finvoicetypeid = ? WHERE finvoicetype = ?;",
                                invoiceTypeParams);

                        // 4. t_er_expensedetail —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_expensedetail SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);
                        // 5. t_er_invoiceinfo —— finvoicetypeid
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_invoiceinfo SET finvoicetypeid = ? WHERE finvoicetype = ?;",
                                invoiceTypeParams);

                        // 6. t_er_dailyresharedetail —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_dailyresharedetail SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);

                        // 7. t_er_pubreimexpdet —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_pubreimexpdet SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);
                        // 8. t_er_pubreiminvoiceinfo —— finvoicetypeid
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_pubreiminvoiceinfo SET finvoicetypeid = ? WHERE finvoicetype = ?;",
                                invoiceTypeParams);

                        // 9. t_er_publicresharedetail —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_publicresharedetail SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);

                        // 10. T_ER_ReimburseEntry —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE T_ER_ReimburseEntry SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);

                        // 11. t_er_tripresharedetail —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_tripresharedetail SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);

                        // 12. t_er_expensesharedetail —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_expensesharedetail SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);

                        // 13. t_er_expensesharewait —— finvoicetypeiditem
                        DB.executeBatch(DBRoute.of("er"),
                                "UPDATE t_er_expensesharewait SET finvoicetypeiditem = ? WHERE finvoicetypeitem = ?;",
                                invoiceTypeParams);
                    } catch (Exception e1) {
                        // Failure is recorded on result before rethrowing because the exception
                        // ends in the worker thread; the caller learns of it only through result.
                        result.setSuccess(false);
                        txHandle.markRollback();
                        throw new RuntimeException(e1);
                    }
                } catch (Exception ex) {
                    // Catches the rethrown exception from the inner block as well as failures
                    // opening or closing the transaction handle, so success is false on every
                    // failing path.
                    result.setSuccess(false);
                    throw new RuntimeException(ex);
                } finally {
                    // Counting down in finally releases the waiting caller whether the batches
                    // succeed or throw, and it makes the task's writes to result visible to the
                    // caller once await returns.
                    done.countDown();
                }
            }
        },TaskType.ER_LOWFREQUENCYTASK_TASK,RequestContext.get());
        try {
            // Blocks with no timeout until the task counts down.
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the run is reported as failed, though the task
            // may still be running and may change result afterwards.
            Thread.currentThread().interrupt();
            result.setSuccess(false);
        }
        // Written after the task has finished.
        result.setLog("upgrade invoice type combo box list...end");
        return result;
    }
}
