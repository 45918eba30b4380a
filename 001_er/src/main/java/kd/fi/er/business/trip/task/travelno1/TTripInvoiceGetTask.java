/*
 * When the CHAILVYIHAO supplier is enabled, this job finds that supplier's invoice orders in
 * statuses 1, 2, 5 or 6 dated within the last 90 days. It collects their batch numbers and passes
 * them to TTripService.getInvoiceDetail under the key "batchnos". There is no try/catch, so query
 * or service exceptions reach the scheduler.
 */
package kd.fi.er.business.trip.task.travelno1;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripInvoiceGetTask extends AbstractTask {


    private static final Log logger = LogFactory.getLog(TTripInvoiceGetTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
        if (!isEnble) {
            logger.info("商旅集成,差旅一号服务商未启用,调度任务未执行");
            return;
        }
        // One Date supplies both bounds, so the window is consistent. A run at time T covers
        // invoicedate from T minus 90 days through T inclusive.
        Date date = new Date();
        // invoices of the last 90 days in the listed statuses
        QFilter[] filterArray = new QFilter[]{
                new QFilter("invoicestatus", "in", Lists.newArrayList("1", "2","5","6")).and(new QFilter("server", "=", Supplier.CHAILVYIHAO)).and(new QFilter("invoicedate", ">=", TripCommonUtil.addDayByDate(date, -90))).and(new QFilter("invoicedate", "<=", date))
        };
        DynamicObjectCollection invoiceOrders = QueryServiceHelper.query("er_invoiceorderbill", "batchno,id,billno,invoicestatus,invoicecode,trdinvoiceid,invoicenum," +
                "invoicestatustime,invoicetax,invoiceamount,invoicetaxrate,systemtaxrate", filterArray);
        // With no matching rows, the service is not called.
        if (null != invoiceOrders && invoiceOrders.size() > 0) {
            ITripService tripService = TripServiceFactory.getTripService("TTripService");
            // One batch number is taken per row without de-duplication. A batch with three
            // matching invoices is listed three times, and a row without a batch number adds a
            // null.
            List<Object> batchnos = invoiceOrders.stream().map(v -> v.getString("batchno")).collect(Collectors.toList());
            Map<String, List<Object>> params = new HashMap<>(batchnos.size());
            params.put("batchnos", batchnos);
            tripService.getInvoiceDetail(params);
        }

    }

}
