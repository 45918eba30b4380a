/*
 * Base for supplier handlers that fetch checking-bill invoice images, under the function key
 * imageInvoke. With no caller parameters, getCheckingBillDatas loads this month's checking bills
 * and groups their normalised bill numbers into plane, train and all lists. Otherwise it returns
 * the parameters unchanged. Subclasses must implement handleFieldValue, which turns field values
 * into entities through an ErOrm. They may also override handleSpecialFieldValue, which does
 * nothing by default.
 */
package kd.fi.er.business.trip.service.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.model.AbstractCheckingBillInvoiceModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCheckingBillImageInvoke<T> extends InPutFunctionTemp {
    private static Log logger = LogFactory.getLog(AbstractCheckingBillImageInvoke.class);


    /**
     * Public and not assigned in this class; it has to be set by a subclass or caller before use.
     */
    public ErOrm dao;

    @Override
    protected String function() {
        return "imageInvoke";
    }

    public abstract List<DynamicObject> handleFieldValue(List<Object> fieldValues, ErOrm orm);

    protected void handleSpecialFieldValue(List<? extends AbstractCheckingBillInvoiceModel> models){};

    /**
     * 获取当月结算单的单据编号，按机票、火车票及全部分组；有传入参数时直接使用参数
     */
    public Map<String,List<String>> getCheckingBillDatas(){
        // Expected size 16 only presizes the map; the query path adds at most three keys.
        Map<String,List<String>> typeAndBillNumsMap = Maps.newHashMapWithExpectedSize(16);

        try{
            // Given params (beyond the supplier's "server") are copied as-is and replace the
            // plane/train/all grouping, so callers must supply those keys themselves.
            if  (this.params.isEmpty() || (this.params.size() == 1 && this.params.containsKey("server"))){
                // 未传入参数时查询数据库中本月的结算数据
                String monthOfDay = TripCheckingInvoiceImageInfoUtil.getMonthOfDay();
                // getMonthOfDay must return a yyyy-MM-dd date; a parse failure goes to the catch
                // and yields an empty map.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(monthOfDay);
                // Selects checking bills whose period range contains that day, with both ends
                // inclusive.
                QFilter qFilter = new QFilter("periodstartdate", "<=", date).and(new QFilter("periodenddate",">=",date));
                DynamicObject[] datas = BusinessDataServiceHelper.load("er_checkingbill", "billnum,operationtype", new QFilter[]{qFilter});

                List<String> planeBillNumsList = Lists.newArrayListWithCapacity(16);
                List<String> trainBillNumsList = Lists.newArrayListWithCapacity(16);
                for (DynamicObject data : datas) {
                    String operationtype = data.getString("operationtype");
                    String billnum = data.getString("billnum");
                    // Bill numbers are normalised with dealBillNum before grouping, and the all
                    // set below applies the same call.
                    billnum = TripCheckingInvoiceImageInfoUtil.dealBillNum(billnum);
                    // 业务类型 2、4 归为机票，6 归为火车票
                    if (StringUtils.equalsAny(operationtype,"2","4")){
                        planeBillNumsList.add(billnum);
                    }else if (StringUtils.equals(operationtype,"6")){
                        trainBillNumsList.add(billnum);
                    }
                }

                // Unlike the typed lists, this set drops empty bill numbers and duplicates and
                // takes every operation type; e.g. types 2, 6 and 3 land in plane, train and only
                // all respectively.
                Set<String> allOrderBillNums = Arrays.stream(datas).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                        .map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum"))).collect(Collectors.toSet());

                typeAndBillNumsMap.put("plane",planeBillNumsList);
                typeAndBillNumsMap.put("train",trainBillNumsList);
                typeAndBillNumsMap.put("all",new ArrayList<>(allOrderBillNums));
            }else {
                // Example: params {server, plane} return a map holding both keys, server included.
                typeAndBillNumsMap.putAll(this.params);
            }
        }catch (Exception e){
            // Errors are only logged. On the query path the puts come last, so a failure there
            // returns an empty map.
            logger.error("获取月结数据错误",e);
        }
        return typeAndBillNumsMap;
    }
}
