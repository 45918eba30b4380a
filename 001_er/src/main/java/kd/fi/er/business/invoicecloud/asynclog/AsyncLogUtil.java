/*
 * Records one log row per bill for asynchronous invoice-cloud calls, then replays the calls that
 * have not yet succeeded. writeAsyncLog replaces any earlier row for the same bill id inside a
 * required transaction. It keeps a short preview of the request in param and the full request in
 * param_tag, which the replay reads back. updateAsyncLog() gathers ids of pending rows and hands
 * them to updateAsyncLog(Set). That method first prunes old successful rows, runs an AsyncAction
 * per row, and batch-writes the results with plain SQL. Across all methods, reqstatus "0" means
 * pending and "1" means succeeded.
 */
package kd.fi.er.business.invoicecloud.asynclog;

import com.alibaba.fastjson.JSON;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.action.AsyncAction;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class AsyncLogUtil {
    /**
     * Class name passed as the algo key to every queryDataSet call here.
     */
    private static final String ALGO = AsyncLogUtil.class.getName();
    private static final String asyncLogMetadataNumber = "er_invoiceasynclog";

    public AsyncLogUtil() {
    }

    /**
     * A null billOperationInfo writes nothing; reqStatus is stored as the string "1" or "0", which
     * the replay filters on.
     */
    public static void writeAsyncLog(BillOperationInfo billOperationInfo, Date reqTime, InvoiceCloudOperEnum invoiceCloudOperEnum, String stdReqParamStr, String respStr, boolean reqStatus) {
        if (billOperationInfo != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("er_invoiceasynclog");
            DynamicObject logObj = (DynamicObject)dataEntityType.createInstance();
            logObj.set("reqtime", reqTime);
            logObj.set("reqstatus", reqStatus ? "1" : "0");
            logObj.set("xhtraceid", RequestContext.get().getTraceId());
            logObj.set("bizobj", billOperationInfo.getBillMetadataNumber());
            logObj.set("billno", billOperationInfo.getBillNumber());
            logObj.set("billid", billOperationInfo.getBillId());
            logObj.set("billoper", billOperationInfo.getOperationId());
            logObj.set("invoiceCloudOper", invoiceCloudOperEnum.getValue());
            logObj.set("isworkflow", billOperationInfo.isWorkflow());
            // Keeps param within 50 characters: a 100-character request becomes its first 47
            // characters plus "...", while param_tag keeps the whole text for replay.
            String stdReqParamStr_short = stdReqParamStr;
            if (stdReqParamStr.length() > 47) {
                stdReqParamStr_short = stdReqParamStr.substring(0, 47) + "...";
            }

            logObj.set("param", stdReqParamStr_short);
            logObj.set("param_tag", stdReqParamStr);
            // Caps the response at 255 characters: 252 characters plus "...".
            if (respStr.length() > 255) {
                respStr = respStr.substring(0, 252) + "...";
            }

            logObj.set("response", respStr);
            logObj.set("org", billOperationInfo.getOrgId());
            logObj.set("icp", billOperationInfo.getIcpId());
            // Delete and save share one transaction, so the bill's previous row is removed only if
            // the new one is stored.
            TXHandle h = TX.required();
            Throwable error = null;

            try {
                try {
                    DeleteServiceHelper.delete("er_invoiceasynclog", (new QFilter("billid", "=", Long.valueOf(billOperationInfo.getBillId()))).toArray());
                    SaveServiceHelper.save(new DynamicObject[]{logObj});
                } catch (Exception ex) {
                    // Marks rollback so a failed save also undoes the delete, then rethrows to the
                    // caller.
                    h.markRollback();
                    throw ex;
                }
            } catch (Throwable throwable) {
                error = throwable;
                throw throwable;
            } finally {
                // Closes the transaction handle on both paths; a failure while closing is attached
                // to the original error rather than hiding it.
                if (h != null) {
                    if (error != null) {
                        try {
                            h.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        h.close();
                    }
                }

            }

        }
    }

    /**
     * Runs only on the first day of the month. It deletes successful rows older than the start of
     * the same day one month earlier, in the system time zone. For example, a run on March 1
     * removes rows dated before February 1 00:00, while pending rows are kept.
     */
    private static void clearOldLog() {
        LocalDate localDate = LocalDate.now();
        int dayOfMonth = localDate.getDayOfMonth();
        if (dayOfMonth == 1) {
            localDate = localDate.minusMonths(1L);
            ZoneId zone = ZoneId.systemDefault();
            Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
            Date date = Date.from(instant);
            QFilter[] filters = new QFilter[]{new QFilter("reqtime", "<", date), new QFilter("reqstatus", "=", "1")};
            DeleteServiceHelper.delete("er_invoiceasynclog", filters);
        }
    }

    /**
     * Scans the whole log for pending rows and replays them, without a caller-supplied id set.
     */
    public static void updateAsyncLog() {
        String selectFields = "id";
        Set<Long> logIds = new HashSet();
        // Pending means reqstatus "0" and either a non-sync bill operation or a workflow call.
        QFilter[] qFilters = new QFilter[]{new QFilter("reqstatus", "=", "0"), (new QFilter("billoper.sync", "=", false)).or("isworkflow", "=", true)};
        DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_invoiceasynclog", selectFields, qFilters, (String)null);
        Throwable error = null;

        try {
            Iterator iterator = ds.iterator();

            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                logIds.add(row.getLong("id"));
            }
        } catch (Throwable throwable) {
            error = throwable;
            throw throwable;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        updateAsyncLog(logIds);
    }

    /**
     * Returns null when no row matches; otherwise returns {successCount, failCount}. Old rows are
     * pruned before the query, even when the id set turns out empty.
     */
    public static int[] updateAsyncLog(Set<Long> logIds) {
        clearOldLog();
        String selectFields = "id,org,invoicecloudoper,param_tag";
        // Re-applies the pending filter, so ids that already succeeded, or that belong to sync
        // non-workflow operations, are skipped even if passed in.
        QFilter[] filters = new QFilter[]{new QFilter("reqstatus", "=", "0"), (new QFilter("billoper.sync", "=", false)).or("isworkflow", "=", true), new QFilter("id", "in", logIds)};
        List<Object[]> allLogLst = new ArrayList();
        DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_invoiceasynclog", selectFields, filters, (String)null);
        Throwable error = null;

        try {
            Iterator iterator = ds.iterator();

            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                // Row layout id, org, invoicecloudoper, param_tag is what AsyncAction receives for
                // each log entry.
                Object[] logObj = new Object[]{row.get("id"), row.get("org"), row.get("invoicecloudoper"), row.get("param_tag")};
                allLogLst.add(logObj);
            }
        } catch (Throwable throwable) {
            error = throwable;
            throw throwable;
        } finally {
            if (ds != null) {
                if (error != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        if (allLogLst.isEmpty()) {
            return null;
        } else {
            // One trace id is shared by the whole batch and written into every updated row.
            String traceId = RequestContext.get().getTraceId();
            List<Object[]> successes = new ArrayList();
            List<Object[]> fails = new ArrayList();
            Iterator logIterator = allLogLst.iterator();

            while(logIterator.hasNext()) {
                Object[] logObj = (Object[])logIterator.next();
                // Request time is taken per row, before its call runs.
                Date reqTime = new Date();
                Object logId = logObj[0];

                try {
                    // The shared fails list is handed to the action along with the row.
                    AsyncAction asyncAction = new AsyncAction(traceId, logObj, fails);
                    String respStr = asyncAction.execute();
                    UpdateInvoiceStatusStdResqParam stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
                    String errCode = stdResp.getErrcode();
                    // Success only when errcode equals "0000"; a null errcode counts as failure.
                    boolean success = StringUtils.equals(errCode, "0000");
                    if (respStr.length() > 255) {
                        respStr = respStr.substring(0, 252) + "...";
                    }

                    if (success) {
                        // Array order matches the SQL placeholders: freqtime, fxhtraceid,
                        // fresponse, fid.
                        successes.add(new Object[]{reqTime, traceId, respStr, logId});
                    } else {
                        fails.add(new Object[]{reqTime, traceId, respStr, logId});
                    }
                } catch (Exception ex) {
                    String respStr = ThrowableHelper.toString(ex);
                    if (respStr.length() > 255) {
                        respStr = respStr.substring(0, 252) + "...";
                    }

                    fails.add(new Object[]{reqTime, traceId, respStr, logId});
                }
            }

            String sql;
            if (!successes.isEmpty()) {
                // Setting freqstatus to '1' takes the row out of later replays and makes it
                // eligible for monthly pruning.
                sql = "update t_er_invoiceasynclog set freqstatus='1',freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
                DB.executeBatch(DBRoute.of("fi"), sql, successes);
            }

            if (!fails.isEmpty()) {
                // Failures keep their status, so the next replay retries them.
                sql = "update t_er_invoiceasynclog set freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
                DB.executeBatch(DBRoute.of("fi"), sql, fails);
            }

            return new int[]{successes.size(), fails.size()};
        }
    }
}
