/*
 * Runs the select query of every report table in parallel on a thread pool and gathers each
 * table's rows into a map keyed by the table. doExecute submits one task per TableDO from the
 * context, and each task reads its DataSet into a list of Object arrays. It then waits on the
 * futures in submission order and fills the result map. A failure in any query ends the whole call
 * with an exception.
 */
package kd.fi.er.business.reportmb.query;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.TableDO;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class MultiThreadQueryExecute implements IRptQueryExecute {

    /**
     * Supplies the tables to query; the same context is returned by getContext.
     */
    private AbstractReportContext context;

    public MultiThreadQueryExecute(AbstractReportContext context) {
        this.context = context;
    }

    @Override
    public AbstractReportContext getContext() {
        return context;
    }

    @Override
    public Map<TableDO, List<Object[]>> doExecute() {

        List<TableDO> tables = context.getTables();
        // A concurrent map, although only this thread writes to it after each future completes; a
        // TableDO that occurs twice keeps the rows of the later future.
        Map<TableDO, List<Object[]>> map = Maps.newConcurrentMap();
        // Captured on the calling thread and passed with each task to ThreadService.submit under
        // the ER_REPORT_QUERY task type.
        RequestContext requestCxt = RequestContext.get();
        List<Future<Tuple<TableDO, List<Object[]>>>> tasks = Lists.newArrayListWithExpectedSize(tables.size());
        tables.stream().forEach(table -> {
            tasks.add(ThreadService.submit(new Callable<Tuple<TableDO, List<Object[]>>>() {
                @Override
                public Tuple<TableDO, List<Object[]>> call() throws Exception {
                    // Raw list holding one Object array per row, in dataset order.
                    List list = Lists.newLinkedList();
                    // try-with-resources closes the DataSet whether reading ends normally or
                    // fails.
                    try (DataSet dataSet =
                        QueryServiceHelper.queryDataSet(getClass().getName(), table.getTableName(), table.getSelectSQL(),
                            table.getQFilters().toArray(new QFilter[] {}), null);) {

                        RowMeta rowMeta = dataSet.getRowMeta();
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            // Values are copied by column position, so array index i matches
                            // column i of the dataset's row meta.
                            Object[] result = new Object[rowMeta.getFieldCount()];
                            Field[] fields = rowMeta.getFields();
                            for (int i = 0; i < fields.length; i++) {
                                result[i] = row.get(i);
                            }
                            list.add(result);
                        }

                        return new Tuple<>(table, list);
                    }catch(Exception e) {
                        // Any query or read failure is wrapped in a KDException whose error code
                        // carries the table name. It then surfaces from future.get as an
                        // ExecutionException.
                        throw new KDException(e, new ErrorCode(table.getTableName(), e.getMessage()));
                    }
                }
            }, TaskType.ER_REPORT_QUERY, requestCxt));
        });

        // Blocks on each future in turn; the first failing task ends the loop, and later futures
        // are not awaited.
        for (Future<Tuple<TableDO, List<Object[]>>> future : tasks) {
            try {
                Tuple<TableDO, List<Object[]>> tuple = future.get();
                map.put(tuple.item1, tuple.item2);
            } catch (InterruptedException e) {
                // This restores the interrupt flag and ends the whole query with a
                // KDBizException.
                Thread.currentThread().interrupt();
                throw new KDBizException(e, new ErrorCode(String.valueOf(e.getMessage()), e.getMessage()));
            } catch (ExecutionException e) {
                // The task's exception is rethrown as a KDBizException, with the wrapped message
                // used as both code and text.
                throw new KDBizException(e, new ErrorCode(e.getMessage(), e.getMessage()));
            }
        }

        return map;
    }
}
