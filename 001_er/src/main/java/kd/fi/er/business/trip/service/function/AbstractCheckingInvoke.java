/*
 * Template for saving supplier checking (settlement) bills, under the function key checkingInvoke
 * and with no supplier code of its own. saveInfos splits each bill's details into batches sized by
 * configuration and passes each batch to saveCheckingBill, optionally serialised on this instance.
 * For each batch, saveCheckingBill may first validate required fields, then runs the
 * validateBeforeSave hook and renames conflicting XIECHENG order numbers. It then collects filters
 * into one CheckingBillExistDataModel, queries the rows that already exist, has each model
 * generate its data, and calls handleBeforeSave, save and handleAfterSave in that order. The other
 * protected methods are empty hooks for subclasses.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成 abstract 结算单保存 使用模板方法模式
 */
public abstract class AbstractCheckingInvoke<T> extends InPutFunctionTemp {
    private static final Log logger = LogFactory.getLog(AbstractCheckingInvoke.class);

    public AbstractCheckingInvoke() {
    }

    /**
     * Hands the parameter map to the InPutFunctionTemp parent.
     */
    public AbstractCheckingInvoke(Map params) {
        super(params);
    }

    @Override
    protected String supplier() {
        return null;
    }

    @Override
    protected String function() {
        return "checkingInvoke";
    }

    /**
     * 校验后保存结算单
     *
     * @param infos 结算单集合
     */
    @Override
    protected void saveInfos(Object infos) {
        // Unchecked cast: a list of another element type fails only later, when an element is read
        // as CheckingBillModel.
        List<? extends CheckingBillModel> checkingModels = (List<? extends CheckingBillModel>) infos;
        if (checkingModels == null || checkingModels.isEmpty()) {
            return ;
        }
        // Counts batches across every bill in this call, so batch numbers in the log continue from
        // one bill to the next.
        AtomicInteger i = new AtomicInteger(0);
        // 获取批量分批大小
        int intValue = TripSyncConfigUtil.getIntValue("trip_sync_order_size", 100);
        // 按配置决定是否串行保存
        boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
        for (CheckingBillModel abstractCheckingModel : checkingModels) {
            // A bill with a null detail list is skipped completely, header included.
            if(null == abstractCheckingModel.getCheckingBillDetailModels()){
                continue;
            }
            // One save model per bill: all its batches share the header, and only the detail list
            // is swapped for each batch.
            CheckingBillModel checkingBillModelSave = new CheckingBillModel();
            List<AbstractCheckingBillDetailModel> checkingBillDetailModels = abstractCheckingModel.getCheckingBillDetailModels();
            // Example: 250 details with a size of 100 give batches of 100, 100 and 50. An empty
            // detail list gives no batch, so that bill is not saved. A size of zero or less makes
            // Lists.partition throw IllegalArgumentException.
            List<? extends List<? extends AbstractCheckingBillDetailModel>> partitiondetail = Lists.partition(checkingBillDetailModels, intValue);
            checkingBillModelSave.setCheckingBillHeaderModel(abstractCheckingModel.getCheckingBillHeaderModel());
            // 单据分批
            for (List abstractCheckingBillDetailModels : partitiondetail) {
                // A new one-element list is built for each batch because saveCheckingBill takes a
                // list.
                List<CheckingBillModel> checkingModelsSaves = new ArrayList<>(1);
                i.getAndAdd(1);
                checkingBillModelSave.setCheckingBillDetailModels(abstractCheckingBillDetailModels);
                checkingModelsSaves.add(checkingBillModelSave);
                // Locks on this instance, so concurrent calls into the same handler save one batch
                // at a time; other handler instances are not blocked.
                if (checkingDataByBillNo){
                    synchronized (this){
                        this.saveCheckingBill(checkingModelsSaves);
                    }
                } else {
                    this.saveCheckingBill(checkingModelsSaves);
                }
                logger.info("分批次保存：第+" + i.get() + "批次保存结束");
            }
        }
        logger.info("商旅集成,结算单保存,end");
    }

    /**
     * 保存结算单
     *
     * @param infos 结算单集合
     */
    private void saveCheckingBill(Object infos) {

        List<? extends CheckingBillModel> checkingModels = (List<? extends CheckingBillModel>) infos;

        // Also guards direct calls, although saveInfos always passes a one-element list.
        if (checkingModels == null || checkingModels.isEmpty()) {
            return;
        }

        // With required-field checking switched on, every model is validated first, and all
        // failures are reported together in one exception.
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
            StringBuilder message = new StringBuilder();
            for (CheckingBillModel checkingBillModel : checkingModels) {
                Validate result = checkingBillModel.validate();
                if (!result.result.success) {
                    // Entries are joined as billNo:message with no separator between bills.
                    message.append(checkingBillModel.getCheckingBillHeaderModel().getBillNo()).append(':').append(result.result.message.toString());
                }
            }
            if (StringUtils.isNotBlank(message.toString())) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验出错:%s", "AbstractCheckingInvoke_0", "fi-er-business", new Object[0]), message));
            }
        }
        // 保存前校验
        validateBeforeSave(checkingModels);

        // Collects existence filters from every model so that existing rows are read with a single
        // query.
        CheckingBillExistDataModel model = new CheckingBillExistDataModel();
        try {

            // Order numbers are adjusted first, so the filters, the generated data and the save
            // all see the renamed details.
            this.changeBatchOrdernum(checkingModels);

            for (CheckingBillModel checkingModel : checkingModels) {
                checkingModel.addExistDataFilter(model);
            }
            // 查询已存在的数据
            model.query();

            for (CheckingBillModel checkingModel : checkingModels) {
                // Each model builds its entity data after the existing rows have been loaded into
                // the shared model.
                checkingModel.generateData();
            }

            //保存前处理
            handleBeforeSave(model.getCheckingbillDetailMapping());

            //保存
            model.save();

        }catch (Exception e){
            // The exception is logged and rethrown, so handleAfterSave runs only after a save that
            // raised no exception.
            logger.error("商旅集成,结算单保存,失败:", e);
            throw e;
        }

        //保存后处理
        handleAfterSave(model.getCheckingbillDetailMapping());
    }

    /**
     * 保存前校验结算单
     *
     * @param checkingModels 保存的结算单
     */
    protected void validateBeforeSave(List<? extends CheckingBillModel> checkingModels) {

    }

    /**
     * 分批保存之前的处理
     * @param checkingbillDetailMapping 明细实体的单据编号
     */
    protected void handleBeforeSave(Map<String, DynamicObject> checkingbillDetailMapping) {

    }

    /**
     * 分批保存之后的处理
     * @param checkingbillDetailMapping 明细实体的单据编号
     */
    protected void handleAfterSave(Map<String, DynamicObject> checkingbillDetailMapping) {

    }

    /**
     * 结算单头数据扩展信息处理(基础信息除外)
     *
     * @param headerCheckingModel 结算单头数据模型(扩展部分)
     * @param headerCheckingJsonInfo 结算单头数据原始报文
     * @see CheckingBillHeaderModel 结算单数据模型 具体结构参考该类
     */
    protected void handleHeadCheckingExtCovert(CheckingBillHeaderModel headerCheckingModel, JSONObject headerCheckingJsonInfo) {
        // do nothing
    }

    /**
     * 机票结算单数据扩展信息处理(基础信息除外)
     *
     * @param planeCheckingModel 机票结算单数据模型(扩展部分)
     * @param planeCheckingJsonInfo 机票结算单原始报文
     * @see PlaneCheckingBillDetailModel 机票结算单数据模型 具体结构参考该类
     */
    @SdkDeprecated
    protected void handlePlaneCheckingExtCovert(PlaneCheckingBillDetailModel planeCheckingModel, JSONObject planeCheckingJsonInfo) {
        // do nothing
    }

    /**
     * 酒店结算单数据扩展信息处理(基础信息除外)
     *
     * @param hotelCheckingModel 酒店结算单数据模型(扩展部分)
     * @param hotelCheckingJsonInfo 酒店结算单原始报文
     * @see HotelCheckingBillDetailModel 酒店结算单数据模型 具体结构参考该类
     */
    @SdkDeprecated
    protected void handleHotelCheckingExtCovert(HotelCheckingBillDetailModel hotelCheckingModel, JSONObject hotelCheckingJsonInfo) {
        // do nothing
    }

    /**
     * 用车结算单数据扩展信息处理(基础信息除外)
     *
     * @param carCheckingModel 用车结算单数据模型(扩展部分)
     * @param carCheckingJsonInfo 用车结算单原始报文
     * @see VehicleCheckingBillDetailModel 用车结算单数据模型 具体结构参考该类
     */
    @SdkDeprecated
    protected void handleCarCheckingExtCovert(VehicleCheckingBillDetailModel carCheckingModel, JSONObject carCheckingJsonInfo) {
        // do nothing
    }

    /**
     * 火车票结算单数据扩展信息处理(基础信息除外)
     *
     * @param trainCheckingModel 火车票结算单数据模型(扩展部分)
     * @param trainCheckingJsonInfo 火车票结算单原始报文
     * @see TrainCheckingBillDetailModel 火车票结算单数据模型 具体结构参考该类
     */
    @SdkDeprecated
    protected void handleTrainCheckingExtCovert(TrainCheckingBillDetailModel trainCheckingModel, JSONObject trainCheckingJsonInfo) {
        // do nothing
    }


    /**
     * 用餐结算单数据扩展信息处理(基础信息除外)
     *
     * @param MealCheckingModel 用餐结算单数据模型(扩展部分)
     * @param mealCheckingJsonInfo 用餐结算单原始报文
     * @see MealCheckingBillDetailModel 用餐结算单模型 具体结构参考该类
     */
    protected void handleMealCheckingExtCovert(MealCheckingBillDetailModel MealCheckingModel, JSONObject mealCheckingJsonInfo) {
        // do nothing
    }

    /**
     * 查询参数扩展处理
     *
     * @param url        请求地址
     * @param params     第三方接口参数
     * @param tripParams 商旅请求类型参数
     */
    protected void handleQueryParamsExt(String url, JSONObject params, Map<String, Object> tripParams) {
        // do nothing
    }

    /**
     * 携程结算明细：已存在同订单号的数据且批次号的期数编号不同时，
     * 在订单号后追加批次号后四位，保证订单号唯一
     */
    private void changeBatchOrdernum(List<? extends CheckingBillModel> checkingModels) {
        // Renaming applies only when the first model's header carries the XIECHENG supplier value;
        // a null first model or header returns early, and later models are not checked.
        if (null == checkingModels || null == checkingModels.get(0) || null == checkingModels.get(0).getCheckingBillHeaderModel() || !Supplier.XIECHENG.getValue().equals(checkingModels.get(0).getCheckingBillHeaderModel().getServer())) {
            return;
        }
        // 按明细实体收集带批次号的订单号
        Map<String, Set<String>> orderNumMap = new HashMap<>(8);
        for (CheckingBillModel checkingModel : checkingModels) {
            for (AbstractCheckingBillDetailModel checkingBillDetailModel : checkingModel.getCheckingBillDetailModels()) {
                // Details without a batch number are left out here and skipped again below, so
                // this step never renames them.
                if (null == checkingBillDetailModel.getBatchno() || checkingBillDetailModel.getBatchno().trim().isEmpty()) {
                    continue;
                }

                // Groups order numbers by bill form id, because each form is queried separately
                // below.
                if (null == orderNumMap.get(checkingBillDetailModel.getBillFormId())) {
                    Set<String> orderNums = new HashSet<>(8);
                    orderNums.add(checkingBillDetailModel.getOrderNum());
                    orderNumMap.put(checkingBillDetailModel.getBillFormId(), orderNums);
                } else {
                    orderNumMap.get(checkingBillDetailModel.getBillFormId()).add(checkingBillDetailModel.getOrderNum());
                }
            }
        }
        if (orderNumMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Set<String>>> iterator = orderNumMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> next = iterator.next();
            String formid = next.getKey();
            Set<String> setvalue = next.getValue();

            // 查询已保存的结算单
            DynamicObjectCollection allchecking = QueryServiceHelper.query(formid, "ordernum,batchno", new QFilter[]{new QFilter("ordernum", "in", setvalue)});
            if (null == allchecking || allchecking.isEmpty()) {
                continue;
            }
            // When several stored rows share an order number, the first one read is kept.
            Map<String, DynamicObject> checkingnumMap = allchecking.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), Function.identity(), (v1, v2) -> v1));
            for (CheckingBillModel checkingModel : checkingModels) {
                for (AbstractCheckingBillDetailModel checkingBillDetailModel : checkingModel.getCheckingBillDetailModels()) {
                    DynamicObject checking = checkingnumMap.get(checkingBillDetailModel.getOrderNum());

                    // Only details of the form being processed are compared, since the same order
                    // number can exist under another form.
                    if (null == checking || !StringUtils.equals(formid, checkingBillDetailModel.getBillFormId())) {
                        continue;
                    }
                    String existBatchNo = StringUtils.trimToEmpty(checking.getString("batchno"));
                    String newBatchNo = StringUtils.trimToEmpty(checkingBillDetailModel.getBatchno());
                    // Neither side may be empty: if the stored or the incoming batch number is
                    // blank, the order number stays as it is.
                    if (StringUtils.isEmpty(existBatchNo) || StringUtils.isEmpty(newBatchNo)) {
                        continue;
                    }
                    // getBatchPeriod returns the text after the last underscore, or the whole
                    // batch number when it has no underscore.
                    String existingBatchDate = getBatchPeriod(existBatchNo);
                    String newBatchDate = getBatchPeriod(newBatchNo);
                    // 批次号与期数编号均不同时，订单号后面追加 -xxxx，保证单号的唯一性
                    if (!existBatchNo.trim().equals(newBatchNo.trim()) && !existingBatchDate.equals(newBatchDate)) {
                        String batchno = checkingBillDetailModel.getBatchno().replaceAll("-", "");
                        // Hyphens are stripped before the last four characters are taken; a batch
                        // number shorter than four characters is used whole.
                        String fix = batchno.length() >= 4 ? batchno.substring(batchno.length() - 4) : batchno;
                        checkingBillDetailModel.setOrderNum(checkingBillDetailModel.getOrderNum() + "-" + fix);
                    }
                }
            }
        }
    }

    /**
     * 获取期数编号
     */
    private String getBatchPeriod(String batchNo) {
        // 拆分字符串
        String[] parts = batchNo.split("_");
        // 提取最后一部分
        return parts.length > 0 ? parts[parts.length - 1] : "";
    }
}
