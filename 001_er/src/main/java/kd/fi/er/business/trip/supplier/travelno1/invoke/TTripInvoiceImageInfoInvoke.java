/*
 * Fetches invoice image data from the supplier for the checking bills the base class supplies,
 * turns it into image models and appends them as invoice entry rows to the matching checking
 * bills. process collects the bill numbers and calls the invoice image query, convert flattens
 * each returned JSON object into models, and saveInfos writes them under a distributed lock
 * through handleFieldValue. The steps share tripSyncLogParam for the request URL, status and
 * message, and the dao field, which saveInfos sets just before handleFieldValue uses it. A null or
 * empty result at any step ends the chain without saving.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.model.TTripCheckingBillImageModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号 获取对账单的发票影像，追加到对账单影像分录
 */
public class TTripInvoiceImageInfoInvoke extends AbstractCheckingBillImageInvoke {

    private static Log logger = LogFactory.getLog(TTripInvoiceImageInfoInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * 没有对账数据或对账单号时返回 null，否则返回发票影像查询的响应
     */
    @Override
    protected Object process(Map params) {
        Map<String, List<String>> checkingBillDatas = getCheckingBillDatas();
        if (checkingBillDatas.isEmpty()) {
            return null;
        }
        // Only the list under the "all" key is queried; any other keys in the map are ignored
        // here.
        List<String> allBillNums = checkingBillDatas.get("all");
        if (CollectionUtils.isEmpty(allBillNums)) {
            return null;
        }
        logger.info("发票类型,账单编号{}", allBillNums);
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryInvoiceImageInfoByBillNo");
        // The URL and status are set on the sync log before the query runs, so they are already in
        // place whatever the call returns.
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setStatus("A");
        return TripCheckingInvoiceImageInfoUtil.getTripResponseData(allBillNums, url, "invoiceInfo");
    }

    @Override
    protected Object convert(Object o) {
        if (o == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取发票影像数据为空。", "TTripInvoiceImageInfoInvoke_0",
                    "fi-er-business", new Object[]{}));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // The cast relies on process returning a HashSet of JSONObject; any other non-null type
        // fails here with a ClassCastException.
        HashSet<JSONObject> convertResult = (HashSet<JSONObject>) o;
        if (convertResult.isEmpty()) {
            return null;
        }
        List<TTripCheckingBillImageModel> models = Lists.newArrayListWithCapacity(16);
        Iterator<JSONObject> iterator = convertResult.iterator();
        while (iterator.hasNext()) {
            JSONObject next = iterator.next();
            if (next == null) {
                continue;
            }
            // One JSON object can yield several models, and handleSpecialFieldValue adjusts them
            // before they join the combined list.
            List<TTripCheckingBillImageModel> imageModels = TripCheckingInvoiceImageInfoUtil.dealInvoiceJSON(next, "invoiceInfo");
            handleSpecialFieldValue(imageModels);
            models.addAll(imageModels);
        }
        return models;
    }

    @Override
    protected void saveInfos(Object infos) {
        if (infos == null) {
            return;
        }
        List<TTripCheckingBillImageModel> models = (List<TTripCheckingBillImageModel>) infos;
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        // The dao is pointed at the checking bill entity here because handleFieldValue queries the
        // bills through it.
        dao = new ErOrm("er_checkingbill");
        String lockKey = "kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceImageInfoInvoke";
        // One fixed lock key serializes every save of this invoke. If tryLock does not succeed
        // within its 30000 timeout, the batch is only logged and dropped, not retried. Exceptions
        // are logged and swallowed, so the caller never sees a save failure.
        try (DLock dLock = DLock.create(lockKey)) {
            if (dLock.tryLock(30000)) {
                List<DynamicObject> dynamicObjects = handleFieldValue(new ArrayList<>(models), dao);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } else {
                logger.info("尝试获取锁失败:{}", lockKey);
            }
        } catch (Exception e) {
            logger.error("TTripInvoiceImageInfoInvoke saveinfos error", e);
        }
    }

    /**
     * 按“单号-产品类型”找到对账单，已有同一发票号码的影像分录不再追加
     */
    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm erDao) {
        List<TTripCheckingBillImageModel> imageModels = (List<TTripCheckingBillImageModel>) models;
        // Models without a bill number are dropped, and the rest are grouped by bill number plus
        // product type. For example, bill "B001" with product type "1" gives the key "B001-1", and
        // that key must equal a checking bill's billnum to match.
        Map<String, List<TTripCheckingBillImageModel>> billNoMap = imageModels.stream()
                .filter(model -> StringUtils.isNotEmpty(model.getBillNo()))
                .collect(Collectors.groupingBy(model -> model.getBillNo() + "-" + model.getProductType()));
        if (billNoMap.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] checkingBills = erDao.query(TripCheckingInvoiceImageInfoUtil.SELECT_FIELDS,
                new QFilter[]{new QFilter("billnum", "in", billNoMap.keySet())});
        // If several bills share one billnum, the first one returned is kept.
        Map<String, DynamicObject> checkingBillMap = Arrays.stream(checkingBills)
                .collect(Collectors.toMap(bill -> bill.getString("billnum"), bill -> bill, (v1, v2) -> v1));
        // The model's fields are read once here and reused by dealFieldValue for every new row.
        Field[] declaredFields = TTripCheckingBillImageModel.class.getDeclaredFields();
        List<DynamicObject> result = new ArrayList<>(checkingBillMap.size());
        for (Map.Entry<String, List<TTripCheckingBillImageModel>> entry : billNoMap.entrySet()) {
            // Groups with no matching checking bill are skipped without any log.
            DynamicObject checkingBill = checkingBillMap.get(entry.getKey());
            if (checkingBill == null) {
                continue;
            }
            DynamicObjectCollection invoiceentry = checkingBill.getDynamicObjectCollection("invoiceentry");
            // The HashSet drops models that are equal under the model's own equals, so duplicates
            // within one group add only one row.
            for (TTripCheckingBillImageModel model : new HashSet<>(entry.getValue())) {
                // A model counts as already present when its invoice number is non-empty and
                // equals a row's number, and its invoice code equals that row's code, where two
                // nulls also match. A model with an empty invoice number therefore always gets a
                // new row.
                boolean exist = invoiceentry.stream().anyMatch(row -> StringUtils.isNotEmpty(model.getInvoiceNo())
                        && model.getInvoiceNo().equals(row.getString("invoiceno"))
                        && StringUtils.equals(model.getInvoiceCode(), row.getString("invoicecode")));
                if (exist) {
                    continue;
                }
                // The supplier is stamped on the model before the copy into the new row.
                model.setServer(supplier());
                DynamicObject newEntry = invoiceentry.addNew();
                TripCheckingInvoiceImageInfoUtil.dealFieldValue(declaredFields, model, newEntry);
                // This is set after the copy, so it overrides any value dealFieldValue wrote to
                // this field.
                newEntry.set("flightitineraryandtrain", 0);
            }
            // The bill is returned for saving even when every model already existed and no row was
            // added.
            result.add(checkingBill);
        }
        return result;
    }
}
