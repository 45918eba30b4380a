/*
 * Syncs XIECHENG invoices one checking bill at a time for bills of the previous month. getBillNums
 * finds er_checkingbill rows for XIECHENG whose period start or end date lies between last month's
 * first and last day. execute then calls the C_SyncInvoice action through TripCommonUtil.invoke
 * once for each distinct bill number.
 */
package kd.fi.er.business.trip.task.ctrip;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class CTripSyncInvoiceTask extends  AbstractTask{

    private static Log logger = LogFactory.getLog(CTripSyncInvoiceTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Boolean isEnable = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if (!isEnable) {
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
            return;
        }
        logger.info("商旅集成,携程发票接收,开始执行:费用-商旅集成-携程发票接收（按账单获取）");

        Set<String> billNums = getBillNums();

        // A single map is reused for every call; only its billnum value is overwritten before each
        // invoke.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
        // 按账单逐个调用接口同步携程发票
        for (String billNum : billNums) {
            params.put("billnum", billNum);
            TripCommonUtil.invoke(Supplier.XIECHENG.name(), "er_checkingbill", null, "C_SyncInvoice", params);
        }

        logger.info("商旅集成,携程发票接收,费用-商旅集成-携程发票接收（按账单获取）任务执行成功");
    }

    public Set<String> getBillNums(){

        Date date = new Date();
        String lastMonthFirstDay = TripCommonUtil.getLastMonthFirstDayInLongDateFormat(date);
        String lastMonthLastDay = TripCommonUtil.getLastMonthLastDayInLongDateFormat(date);
        // Both boundary strings come in the long date format and are parsed with millisecond
        // precision, so the last day keeps its time part.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date firstDay = null;
        Date lastDay = null;
        try {
            firstDay = format.parse(lastMonthFirstDay);
            lastDay = format.parse(lastMonthLastDay);
        } catch (ParseException e) {
            // On a parse error the message is logged and the dates stay null when the filters are
            // built.
            logger.error("字符串转换日期Date异常：",e);
        }

        // 账期开始或结束日期落在上月内的携程账单
        QFilter serverFilter = new QFilter("server", "=", Supplier.XIECHENG.name());
        QFilter endDateFilter = new QFilter("periodenddate", ">=", firstDay);
        endDateFilter.and(new QFilter("periodenddate","<=", lastDay));
        QFilter startDateFilter = new QFilter("periodstartdate", ">=", firstDay);
        startDateFilter.and(new QFilter("periodstartdate","<=", lastDay));
        // A bill matches when either date lies within the range, e.g. a period from the 20th of
        // two months ago to the 19th of last month matches by its end date. A period that starts
        // before last month and ends after it matches neither condition.
        QFilter qFilter = serverFilter.and(startDateFilter.or(endDateFilter));
        DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "billnum", new QFilter[]{qFilter});
        // Blank bill numbers are dropped and the set removes duplicates, so each number is invoked
        // at most once.
        return checkingBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                .map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
    }

}
