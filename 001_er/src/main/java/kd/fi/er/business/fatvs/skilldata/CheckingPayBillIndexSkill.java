/*
 * Computes invoice-upload metrics from checking payment bills for the skill whose number equals
 * INVOICE_FULL_PROCESS_INDEX. pullData builds half-open month windows on bizdate, loads bills
 * through executeSql, and passes them to dealData for the current month's plane, train and overall
 * invoice counts and upload rate. identifyData gives the previous month's count, and
 * dealReturnData turns the five values into result rows. The bill count for the context's own date
 * range is stored separately as the total count. The only shared state is the static logger.
 */
package kd.fi.er.business.fatvs.skilldata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.fatvs.skilldata.model.FiveTuple;
import kd.fi.er.business.fatvs.skilldata.util.SkillCommonUtil;

/**
 * @Description 核销支付单数据拉取
 */
public class CheckingPayBillIndexSkill implements ISkillRunnable {
    /**
     * Records the exception that pullData catches and does not rethrow.
     */
    private static final Log logger = LogFactory.getLog(CheckingPayBillIndexSkill.class);

    /**
     * 返回数据的指标编码
     **/
    //发票上传健全率
    private static final String INVOICE_FULL_PROCESS_INDEX = "slfpqlcxshcl";
    //当月一键上传飞机发票总数
    private static final String CURRENT_MONTH_PLANE_INVOICE_TOTAL = "dyyjscfjfpzs";
    // 当月一键上传火车发票总数
    private static final String CURRENT_MONTH_TRAIN_INVOICE_TOTAL = "dyyjschcfpzs";
    // 当月一键上传发票总数
    private static final String CURRENT_MONTH_UPLOAD_INVOICE_TOTAL = "dyyjscfpzs";
    // 当月一键上传发票比例
    private static final String CURRENT_MONTH_UPLOAD_INVOICE_RATE = "dyyjscfpbl";
    // 上月一键上传发票总数
    private static final String PRE_MONTH_UPLOAD_INVOICE_TOTAL = "syyjscfpzs";

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        //指标定义编码
        String skillNum = skillRunContext.getSkillNum();
        SkillRunResult skillresult = skillRunContext.getSkillResult();
        //日期
        Date begindate = skillRunContext.getStartTime();
        Date enddate = skillRunContext.getEndTime();
        skillresult.setDate(skillRunContext.getStartTime());
        skillresult.setSkillNum(skillNum);
        // Any exception, such as a date parse failure or a load error, is logged and swallowed.
        // The caller then receives the result with only the fields set before the failure.
        try {
            if (INVOICE_FULL_PROCESS_INDEX.equals(skillNum)) {
                //1.当月一键上传商旅发票比例
                //本月1号
                SimpleDateFormat yearMonth = new SimpleDateFormat("yyyy-MM-dd");
                // The range runs from the first of this month up to, but not including, the first
                // of next month. A bill dated late on the last day is kept, and nothing from next
                // month is counted.
                QFilter qFilterStartMonth = new QFilter("bizdate", ">=", yearMonth.parse(SkillCommonUtil.getTime(0)));
                // 下月1号
                QFilter qFilterEndMonth = new QFilter("bizdate", "<", yearMonth.parse(SkillCommonUtil.getTime(1)));
                QFilter[] qFilters = {qFilterStartMonth, qFilterEndMonth};
                //1.当月
                FourTuple<String, Integer, Integer, Integer> returnData = dealData(executeSql(qFilters));
                // 上月1号
                QFilter preQFilterStartMonth = new QFilter("bizdate", ">=", yearMonth.parse(SkillCommonUtil.getTime(-1)));
                // 本月1号
                QFilter preQFilterEndMonth = new QFilter("bizdate", "<", yearMonth.parse(SkillCommonUtil.getTime(0)));
                // The filter array is replaced with the previous month's half-open range, which
                // ends where the current month starts. A bill therefore never falls in both
                // months.
                qFilters = new QFilter[]{preQFilterStartMonth, preQFilterEndMonth};
                // 2.上月一键上传发票总数
                Integer preMonthTotalCount = identifyData(executeSql(qFilters));
                // Merges the current-month results with the previous-month count in the order
                // dealReturnData reads them.
                FiveTuple<String, Integer, Integer, Integer, Integer> fiveTuple = new FiveTuple<>(returnData.item1, returnData.item2,
                        returnData.item3, returnData.item4, preMonthTotalCount);
                skillresult.setData(dealReturnData(fiveTuple));
                // Both ends of this range are inclusive and come from the run context, not the
                // month windows. The total count is the number of bills, not invoices.
                QFilter qFilterStartDate = new QFilter("bizdate", ">=", begindate);
                QFilter qFilterEndDate = new QFilter("bizdate", "<=", enddate);
                DynamicObjectCollection dynamicObjects = executeSql(new QFilter[]{qFilterStartDate, qFilterEndDate});
                skillresult.setTotalCount(dynamicObjects.size());
            }
        } catch (Exception e) {
            logger.error("指标报错", e);
        }
        return skillresult;
    }

    /**
     * Builds five rows in a fixed order: rate, plane, train, current total, previous total. Each
     * row carries number, name, value and valueType. valueType "1" marks the preformatted
     * percentage string and "0" marks integer counts.
     */
    private List<Map<String, String>> dealReturnData(FiveTuple<String, Integer, Integer, Integer, Integer> fiveTuple) {
        List<Map<String, String>> resList = Lists.newArrayListWithCapacity(4);
        Map<String, String> resMap = new HashMap<>(4);
        // 1.当月一键上传发票比例
        resMap.put("number", CURRENT_MONTH_UPLOAD_INVOICE_RATE);
        resMap.put("name", ResManager.loadKDString("当月一键上传发票比例", "CheckingPayBillIndexSkill_1", "fi-er-formplugin"));
        // item1 is already a formatted string such as "37.50%", so it is not converted.
        resMap.put("value", fiveTuple.item1);
        resMap.put("valueType", "1");
        resList.add(resMap);
        // 2.当月一键上传飞机发票总数
        resMap = new HashMap<>(4);
        resMap.put("number", CURRENT_MONTH_PLANE_INVOICE_TOTAL);
        resMap.put("name", ResManager.loadKDString("当月一键上传飞机发票总数", "CheckingPayBillIndexSkill_2", "fi-er-formplugin"));
        resMap.put("value", String.valueOf(fiveTuple.item2));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 3.当月一键上传火车发票总数
        resMap = new HashMap<>(4);
        resMap.put("number", CURRENT_MONTH_TRAIN_INVOICE_TOTAL);
        resMap.put("name", ResManager.loadKDString("当月一键上传火车发票总数", "CheckingPayBillIndexSkill_3", "fi-er-formplugin"));
        resMap.put("value", String.valueOf(fiveTuple.item3));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 4.当月一键上传发票总数
        resMap = new HashMap<>(4);
        resMap.put("number", CURRENT_MONTH_UPLOAD_INVOICE_TOTAL);
        resMap.put("name", ResManager.loadKDString("当月一键上传发票总数", "CheckingPayBillIndexSkill_4", "fi-er-formplugin"));
        resMap.put("value", String.valueOf(fiveTuple.item4));
        resMap.put("valueType", "0");
        resList.add(resMap);
        // 5.上月一键上传发票总数
        resMap = new HashMap<>(4);
        resMap.put("number", PRE_MONTH_UPLOAD_INVOICE_TOTAL);
        resMap.put("name", ResManager.loadKDString("上月一键上传发票总数", "CheckingPayBillIndexSkill_5", "fi-er-formplugin"));
        resMap.put("value", String.valueOf(fiveTuple.item5));
        resMap.put("valueType", "0");
        resList.add(resMap);
        return resList;
    }

    /**
     * Splits bills by operationtype: "2" or "4" go to the plane count and "6" to the train count.
     * Each group, and the whole set, is counted with identifyData. A bill with any other
     * operationtype is counted only in the overall total.
     */
    private FourTuple<String, Integer, Integer, Integer> dealData(DynamicObjectCollection currentMonthTotalData) {
        List<String> planeOperationTypeList = Arrays.asList("2","4");
        List<String> trainOperationTypeList = Collections.singletonList("6");
        List<DynamicObject> planeData = currentMonthTotalData.stream().filter(bill -> planeOperationTypeList.contains(bill.getString("operationtype"))).collect(Collectors.toList());
        Integer planeTotalCount = identifyData(planeData);
        List<DynamicObject> trainData = currentMonthTotalData.stream().filter(bill -> trainOperationTypeList.contains(bill.getString("operationtype"))).collect(Collectors.toList());
        Integer trainCount = identifyData(trainData);
        Integer currentMonthTotalCount = identifyData(currentMonthTotalData);
        // The denominator is the number of invoiceentry rows across all bills. Bills without rows
        // add nothing.
        int invoiceTotal = 0;
        for (DynamicObject dynamicObject : currentMonthTotalData) {
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if(invoiceentry.isEmpty()){
                continue;
            }
            invoiceTotal = Integer.sum(invoiceTotal, invoiceentry.size());
        }
        // Kept when there are no invoice rows, so the division below never divides by zero.
        String rate = "0.00%";
        if (invoiceTotal != 0) {
            // Example: a count of 3 over 8 rows gives 0.3750 at four places. Times 100 this is
            // 37.5000, and rescaled to two places it becomes "37.50%".
            rate = new BigDecimal(currentMonthTotalCount).divide(new BigDecimal(invoiceTotal), 4, RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
        }
        return new FourTuple<>(rate, planeTotalCount, trainCount, currentMonthTotalCount);
    }

    /**
     * Returns 0 for a null or empty list, or when no bill has entryentity rows. Otherwise it adds
     * two numbers. The first is the rows flagged isuploadinvoicecloud that have an empty
     * invoicenum, each counted once. The second is the distinct comma-separated values from
     * invoicenum_tag on rows that have an invoicenum. Example: tags "A,B" and "B,C" plus two
     * flagged rows without a number give 3 + 2 = 5.
     */
    private Integer identifyData(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return 0;
        }
        // Entry rows from every bill are pooled, so duplicate invoice numbers are removed across
        // bills, not just within one bill.
        DynamicObjectCollection totalList = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                continue;
            }
            totalList.addAll(entryentity);
        }
        if (CollectionUtils.isEmpty(totalList)) {
            return 0;
        }
        Integer totalCount = 0;
        // 1.上传云端发票，未上传电子发票
        Long count = totalList.stream().filter(bill -> bill.getBoolean("isuploadinvoicecloud") && StringUtils.isEmpty(bill.getString("invoicenum"))).count();

        // 2.解析发票号码
        List<String> invoiceNums = totalList.stream().filter(bill -> bill.get("invoicenum") != null && StringUtils.isNotEmpty(bill.getString("invoicenum"))).map(bill -> bill.getString("invoicenum_tag")).collect(Collectors.toList());
        // The set collapses an invoice number that repeats in several rows or bills to a single
        // count.
        Set<String> set = Sets.newHashSetWithExpectedSize(16);
        for (String invoiceNum : invoiceNums) {
            set.addAll(Arrays.asList(invoiceNum.split(",")));
        }
        totalCount = Integer.sum(totalCount, set.size());
        totalCount = Integer.sum(totalCount, count.intValue());
        return totalCount;
    }

    /**
     * Always returns a non-null collection, empty when nothing matches. This lets dealData and
     * identifyData iterate without null checks.
     */
    private DynamicObjectCollection executeSql(QFilter[] qFilters) {
        // Only the listed fields are loaded. Any new field read in dealData or identifyData must
        // be added to this selector.
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_checkingpaybill", "id,operationtype,entryentity.isuploadinvoicecloud,entryentity.invoicenum,entryentity.invoicenum_tag,invoiceentry", qFilters);
        if (checkingBills == null || checkingBills.length == 0) {
            return new DynamicObjectCollection();
        } else {
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            dynamicObjects.addAll(Arrays.asList(checkingBills));
            return dynamicObjects;
        }

    }
}
