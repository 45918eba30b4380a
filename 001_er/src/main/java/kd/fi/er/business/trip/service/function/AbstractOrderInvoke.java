/*
 * Saves orders pulled from travel suppliers in batches, as the input side of the trip sync
 * template. saveInfos splits the list into batches and hands a copy of each to saveOrders.
 * saveOrders can validate the batch, then takes a distributed lock keyed on the batch's first
 * order number. Under a tenant-wide cache lock it drops order numbers already held in the tenant's
 * cached list of in-flight orders. The remaining orders add their filters to one shared
 * OrderExistDataModel, which is queried once; each order then generates its data, handleBeforeSave
 * sees the mapping and the model is saved. A finally step removes the batch's numbers from the
 * cached list whether or not the save worked, and handleAfterSave runs only after a successful
 * save.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.OrderExistDataModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存订单数据
 */
public abstract class AbstractOrderInvoke <T> extends InPutFunctionTemp {
    private static final Log logger = LogFactory.getLog(AbstractOrderInvoke.class);

    @SdkDeprecated
    public AbstractOrderInvoke() {
    }

    @SdkDeprecated
    public AbstractOrderInvoke(Map params) {
        super(params);
    }

    @Override
    protected String supplier() {
        // No supplier is fixed at this level; null is returned unless a subclass overrides it.
        return null;
    }

    @Override
    protected String function() {
        return "orderInvoke";
    }

    @Override
    @SdkDeprecated
    protected void saveInfos(Object infos) {
        logger.info("商旅集成,订单保存,start");
        List<? extends AbstractOrderModel> orders = (List<? extends AbstractOrderModel>) infos;
        // Null or empty input ends the call before any counting, partitioning or lock work.
        if (orders == null || orders.size() == 0) {
            return;
        }
        AtomicInteger i = new AtomicInteger(0);
        logger.info("商旅集成,订单保订单数量：{}", orders.size());
        // Batch size comes from the sync config key and defaults to 100, so 250 orders give
        // batches of 100, 100 and 50, saved one after another; a batch that throws stops the later
        // ones, while earlier batches stay saved.
        int intValue = TripSyncConfigUtil.getIntValue("trip_sync_order_size", 100);
        List<? extends List<? extends AbstractOrderModel>> partition = Lists.partition(orders, intValue);
        for (List<? extends AbstractOrderModel> abstractOrderModels : partition) {
            i.getAndAdd(1);
            // Each partition view is copied into a new ArrayList, so the removals made in
            // judgeIfContinue act on the copy and not on the caller's list.
            saveOrders(new ArrayList<AbstractOrderModel>(abstractOrderModels));
            logger.info("分批次保存：第+" + i.get() + "批次保存结束");
        }
        logger.info("商旅集成,订单保存,end");
    }


    private void saveOrders(Object infos){
        List<? extends AbstractOrderModel> orders = (List<? extends AbstractOrderModel>) infos;
        if (orders == null || orders.size() == 0) {
            return;
        }
        //保存前数据校验，通过配置开启
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
            StringBuilder message = new StringBuilder();
            for (AbstractOrderModel order : orders) {
                //携程机票不校验
                if (Supplier.XIECHENG.name().equalsIgnoreCase(order.getServer()) && "er_planebill".equalsIgnoreCase(order.getBillFormId())) {
                    continue;
                }
                Validate result = order.validate();
                if (!result.result.success) {
                    // Failures are joined as orderNumber:message with no separator between orders,
                    // and a single failure rejects the whole batch before any lock is taken.
                    message.append(order.getOrderNum()).append(':').append(result.result.message.toString());
                }
            }
            if (StringUtils.isNotBlank(message.toString())) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验出错:%s", "AbstractOrderInvoke_0", "fi-er-business", new Object[0]), message));
            }
        }
        // Subclass hook that runs whether or not the configured check is on; it can throw to
        // reject the batch before locking.
        validateBeforeSave(orders);
        OrderExistDataModel model = new OrderExistDataModel();
        // The lock key is built from the first order's number only, so other orders in the batch
        // do not get locks of their own; the tenant's cache list below keeps them from being saved
        // twice at once, read and rewritten under its own lock.
        String lockKey = "fi.er.trip.order" + orders.get(0).getOrderNum();
        //基于分布式锁，避免同一订单并发保存
        try (DLock dLock = DLock.create(lockKey)) {
            // Waits with a 30000 timeout for the order lock; if the lock is not obtained, the
            // exception still passes through the finally step, which removes this batch's numbers
            // from the cached list.
            boolean isLock = dLock.tryLock(30000L);
            if (!isLock) {
                logger.info(String.format("尝试获取锁失败%s。", lockKey));
                throw new KDBizException(ResManager.loadKDString("尝试获取锁失败。", "AbstractOrderInvoke_1", "fi-er-business", new Object[0]));
            }
            //缓存中已有的订单本次不处理；没有的进行处理，处理完之后，去除缓存中的订单；
            try (DLock cacheLock = DLock.create("existOrderNums" + RequestContext.get().getTenantId())) {
                // clearCachOrdersByError takes the same tenant lock, so the two read-and-rewrite
                // steps on the cached list do not interleave.
                cacheLock.lock();
                // May shrink orders in place; if every number was already cached, the list becomes
                // empty and the query and save below still run with nothing added.
                judgeIfContinue(orders);
            }
            //1、查询订单是否存在
            for (AbstractOrderModel orderModel : orders) {
                orderModel.addExistDataFilter(model);
            }
            // Runs once, only after every order has added its filter and before any order
            // generates data.
            model.query();
            //2、生成数据
            for (AbstractOrderModel orderModel : orders) {
                orderModel.generateData();
            }
            //3、保存前处理
            handleBeforeSave(model.getOrderMapping());
            model.save();
        } catch (Exception e) {
            logger.error("商旅集成,订单保存,失败:", e);
            // Logged, then rethrown unchanged, so the batch loop in saveInfos stops.
            throw e;
        } finally {
            // Runs on success and failure alike, so an order number does not stay in the cached
            // list until its expiry after this batch ends.
            clearCachOrdersByError(orders);
        }
        //4、保存后处理
        handleAfterSave(model.getOrderMapping());
    }


    /**
     * Empty hook that subclasses can override to check or adjust the batch before any lock is
     * taken.
     */
    protected void validateBeforeSave(List<? extends AbstractOrderModel> orders) {
    }

    protected void handleBeforeSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }

    @SdkDeprecated
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
    }


    /**
     * 处理机票订单扩展字段
     */
    public void handlePlaneOrderExtCovert(PlaneOrderModel planeOrderModel, JSONObject planeOrderJsonInfo) {
    }

    /**
     * 处理机票订单扩展字段
     */
    @SdkDeprecated
    public void handlePlaneOrderExtCovert(List<AbstractOrderModel> planeOrderModels, JSONObject planeOrderJsonInfo) {
    }


    /**
     * 处理酒店订单扩展字段
     *
     */
    public void handleHotelOrderExtCovert(HotelOrderModel hotelOrderModel, JSONObject hotelOrderJsonInfo) {
    }

    /**
     * 处理酒店订单扩展字段
     *
     */
    @SdkDeprecated
    public void handleHotelOrderExtCovert(List<AbstractOrderModel> hotelOrderModels, JSONObject hotelOrderJsonInfo) {
    }



    /**
     * 处理用车单扩展字段
     */
    @SdkDeprecated
    public void handleCarOrderExtCovert(VehicleOrderModel carOrderModel, JSONObject carOrderJsonInfo) {
    }

    /**
     * 处理用车单扩展字段
     */
    public void handleCarOrderExtCovert(List<AbstractOrderModel> carOrderModels, JSONObject carOrderJsonInfo) {
    }

    /**
     * 处理火车单扩展字段
     *
     */
    public void handleTrainOrderExtCovert(TrainOrderModel trainOrderModel, JSONObject trainOrderJsonInfo) {
    }


    /**
     * 处理用餐单扩展字段
     *
     */
    public void handleMealOrderExtCovert(MealOrderModel mealOrderModel, JSONObject mealOrderJsonInfo) {
    }


    /**
     * 根据供应商对请求参数进行扩展处理
     */
    protected void handleQueryParamsExt(String url, JSONObject jsonObject, Map<String, Object> map) {
    }

    /**
     * 用缓存记录订单号，判定订单是否继续处理：
     * 缓存中已有的订单从本批次中剔除并从缓存移除；缓存中没有的订单号加入缓存
     *
     * @param orders：订单
     */
    private void judgeIfContinue(List<? extends AbstractOrderModel> orders) {
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // The cache key carries the tenant id, so each tenant keeps its own list of in-flight
        // order numbers.
        String[] existOrderNums = distributeSessionlessCache.getList("existOrderNums" + RequestContext.get().getTenantId());
        List<String> existOrderNumsList = new ArrayList<>(Arrays.asList(existOrderNums));
        //1、获取订单数据的numbers
        Set<String> orderNumSet = orders.stream().map(AbstractOrderModel::getOrderNum).collect(Collectors.toSet());
        //2、与缓存中的订单号比对，找出重复的订单号
        try {
            Set<String> existOrderNumsSet = new HashSet<>(existOrderNumsList);
            Iterator<String> iterator = orderNumSet.iterator();
            Set<String> needRemoveOrderNums = Sets.newHashSetWithExpectedSize(16);
            logger.info("进入判断{}", existOrderNumsSet.size());
            while (iterator.hasNext()) {
                String orderNum = iterator.next();
                //缓存中已存在：从缓存移除，并记为需剔除的订单
                if (existOrderNumsSet.remove(orderNum)) {
                    needRemoveOrderNums.add(orderNum);
                } else {
                    //缓存中不存在：加入缓存
                    existOrderNumsSet.add(orderNum);
                }
            }
            if (CollectionUtils.isNotEmpty(needRemoveOrderNums)) {
                //从本批次中剔除重复的订单
                Set<String> needRemoveOrders = orders.stream().map(AbstractOrderModel::getOrderNum).filter(needRemoveOrderNums::contains).collect(Collectors.toSet());
                Iterator<? extends AbstractOrderModel> newIterator = orders.iterator();
                while (newIterator.hasNext()) {
                    AbstractOrderModel next = newIterator.next();
                    String orderNum = next.getOrderNum();
                    if (needRemoveOrders.contains(orderNum)) {
                        // Removal goes through the list's own iterator, which needs a mutable list
                        // such as the copy made in saveInfos.
                        newIterator.remove();
                    }
                }
            }
            // The whole cached list is replaced rather than merged, with an expiry of 60 * 60 *
            // 1000 = 3,600,000; an empty set deletes the key instead.
            if (CollectionUtils.isNotEmpty(existOrderNumsSet)) {
                distributeSessionlessCache.remove("existOrderNums" + RequestContext.get().getTenantId());
                distributeSessionlessCache.addList("existOrderNums" + RequestContext.get().getTenantId(), existOrderNumsSet.toArray(new String[existOrderNumsSet.size()]), 60 * 60 * 1000);
            } else {
                distributeSessionlessCache.remove("existOrderNums" + RequestContext.get().getTenantId());
            }
        } catch (Exception ex) {
            // Errors are only logged, so a cache failure lets the batch go on with whatever
            // removals had already happened.
            logger.error("判断订单是否继续处理失败:", ex);
        }
    }

    /**
     * 业务逻辑执行完数据后清理掉在业务逻辑中放入缓存的数据并重新put入缓存中
     */
    private void clearCachOrdersByError(List<? extends AbstractOrderModel> orders) {
        try (DLock cacheLock = DLock.create("existOrderNums" + RequestContext.get().getTenantId())) {
            cacheLock.lock();
            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            String[] existOrderNums = distributeSessionlessCache.getList("existOrderNums" + RequestContext.get().getTenantId());
            List<String> existOrderNumsList = new ArrayList<>(Arrays.asList(existOrderNums));
            Set<String> orderNumSet = orders.stream().map(AbstractOrderModel::getOrderNum).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(existOrderNumsList)) {
                // Removes every number of the batch as it now stands, after judgeIfContinue has
                // dropped the duplicates; with cache {B, C} and batch [B], the cache is rewritten
                // as [C].
                existOrderNumsList.removeAll(orderNumSet);
            }
            if (CollectionUtils.isNotEmpty(existOrderNumsList)) {
                distributeSessionlessCache.remove("existOrderNums" + RequestContext.get().getTenantId());
                distributeSessionlessCache.addList("existOrderNums" + RequestContext.get().getTenantId(), existOrderNumsList.toArray(new String[existOrderNumsList.size()]), 60 * 60 * 1000);
            } else {
                distributeSessionlessCache.remove("existOrderNums" + RequestContext.get().getTenantId());
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so this finally step cannot replace an exception
            // from the save itself.
            logger.error("业务逻辑执行完后清缓存报错:", ex);
        }
    }

}
