/*
 * Turns one supplier trip order model into an order row and keeps a matching row in the all-order
 * summary table. The order number is the key in the shared OrderExistDataModel cache: a cached row
 * is reused, otherwise an empty one is created and added to the cache. generateData is the entry
 * point. It copies model fields onto the row, sets currency, runs the subclass hook, then links
 * the order to a matching application bill to fill department, company, cost centre and project.
 * Last, it mirrors the row into the summary record. setExistDataModel must be called first,
 * because every step reads or extends its maps.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.OrderExistDataModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply only handleIndividrualData. The DAO fields are created lazily and kept for the
 * life of the instance.
 */
public abstract class AbstractOrderDao implements IDataHandleDao {

    private static final Log logger = LogFactory.getLog(AbstractOrderDao.class);

    /**
     * Resolved from the entity annotation on the first generateData call and reused for every
     * later call on this instance.
     */
    private IErDao erDao = null;

    /**
     * DAO for er_allorderbill, created on the first handleAllOrder call.
     */
    private IErDao allOrderdao = null;

    /**
     * Shared cache of existing orders, application bills and summary rows. New orders and summary
     * rows are put into its maps, so later calls in the same batch find and reuse them.
     */
    protected OrderExistDataModel existData;

    @Override
    public void setExistDataModel(ExistDataModel existData) {
        // Any ExistDataModel that is not an OrderExistDataModel fails here with a
        // ClassCastException.
        this.existData = (OrderExistDataModel) existData;
    }

    @Override
    public void generateData(IDataModel dataModel) throws TripException {
        // A null model writes nothing and creates no cache entry.
        if (dataModel == null) {
            return;
        }
        AbstractOrderModel orderModel = (AbstractOrderModel) dataModel;
        Class<?> orderModelClass = orderModel.getClass();
        // The model class must carry @KDTripEntity; without it entityName is null and
        // entityName.name() below throws.
        KDTripEntity entityName = orderModelClass.getAnnotation(KDTripEntity.class);
        String orderNum = orderModel.getOrderNum();
        if (erDao == null) {
            erDao = ErDaoFactory.getInstance(entityName.name());
        }
        // 携程对账数据对应的对账单状态为C时不再处理
        if (Supplier.XIECHENG.getValue().equals(orderModel.getServer())
                && orderModel.getChecking() && null != existData.getAllCheckingMapping() && !existData.getAllCheckingMapping().isEmpty()
                && null != existData.getAllCheckingMapping().get(orderNum)
                && "C".equals(existData.getAllCheckingMapping().get(orderNum).getString("billstatus"))) {
            // Skipped only when the server is XIECHENG, the model is reconciliation data and the
            // cached reconciliation row for this order has billstatus "C". Any other status falls
            // through and updates the order.
            return;
        }
        // Per-entity map from order number to order row, looked up by the annotation's entity
        // name.
        Map<String, DynamicObject> existOrderMapping = (Map) existData.getOrderMapping().get(entityName.name());
        DynamicObject orderDynamic = null;
        // The three amounts start at zero. For a cached order they are read back before field
        // copying, so that XIECHENG non-reconciliation data can restore them later.
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal servicefee = BigDecimal.ZERO;
        BigDecimal dealamount = BigDecimal.ZERO;
        if (existOrderMapping != null) {
            orderDynamic = existOrderMapping.get(orderNum);
            if (null != orderDynamic) {
                orderModel.setExistOrder(Boolean.TRUE);
                totalamount = orderDynamic.getBigDecimal("totalamount");
                if (orderDynamic.containsProperty("servicefee")) {
                    servicefee = orderDynamic.getBigDecimal("servicefee");
                }
                if (orderDynamic.containsProperty("dealamount")) {
                    dealamount = orderDynamic.getBigDecimal("dealamount");
                }
            }else {
                // 新订单初始化订单金额
                totalamount = ConvertUtil.getOrderAmountInit();
            }
        } else {
            // 新订单初始化订单金额
            totalamount = ConvertUtil.getOrderAmountInit();
            // Creates the entity map and registers it in the shared cache, so the new row put
            // below is found again by later calls with the same order number.
            existOrderMapping = new HashMap();
            existData.getOrderMapping().put(entityName.name(), existOrderMapping);
        }
        Date now = new Date();
        String userId = RequestContext.get().getUserId();
        // Creator and create time are set only when no cached row exists. A reused row keeps the
        // values it already has.
        if (orderDynamic == null) {
            orderDynamic = erDao.getEmptyDynamicObject();
            orderModel.setCreator(userId);
            orderModel.setCreateTime(now);
            existOrderMapping.put(orderNum, orderDynamic);
            //初次同步时设置默认报销状态
            if (orderDynamic.containsProperty("reimbursestatus")) {
                // New orders start with reimbursement status "A" when the entity has that field.
                orderDynamic.set("reimbursestatus", "A");
            }
        } else {
            if (orderDynamic.containsProperty("reimbursestatus")
                    && StringUtils.isBlank(orderDynamic.getString("reimbursestatus"))) {
                // Existing rows get "A" only when the status is blank. A non-blank status is kept.
                orderDynamic.set("reimbursestatus", "A");
            }
        }

        orderModel.setModifier(userId);
        orderModel.setModifyTime(now);
        // The model's field values are applied to the row here. Every explicit set after this line
        // overrides what it wrote for the same field.
        TripFieldSetValueUtil.getInstance().HandleAllClassField(orderDynamic, orderModel, orderModelClass);
        // 第一次费用承担部门是订单自带的，同步下来都会带有费用承担部门，这时要根据出差申请单重新设置下
        logger.info("商旅集成，订单费用承担部门2：{}", orderDynamic.getString("expcommitdepnum"));
        // 出差性质
        if (null != orderModel.getOrderNatrue()) {
            orderDynamic.set("isbusiness", orderModel.getOrderNatrue().getKey());
        }
        // 产品类型
        if (null != orderModel.getProductType()) {
            orderDynamic.set("producttype", orderModel.getProductType().getKey());
        }
        // 操作类型
        if (null != orderModel.getOperationType() && null != orderModel.getOperationType().getKey()) {
            orderDynamic.set("operationtype", orderModel.getOperationType().getKey());
        }

        // 订单类型
        if (null != orderModel.getOrderType() && null != orderModel.getOrderType().getKey()) {
            orderDynamic.set("ordertype", orderModel.getOrderType().getKey());
        }
        if (orderDynamic.containsProperty("isdeductible") && null != orderModel.getOperationType()) {
            //是否抵扣增值税
            Map<String, String> invoiceSetMap = TripCommonUtil.getInvoiceInfoByOperation(orderModel.getServer(), orderModel.getOperationType().getKey());
            // The flag comes from the invoice settings for this server and operation type. A
            // missing "isdeductible" entry gives Boolean.valueOf(null), which is false.
            orderDynamic.set("isdeductible", Boolean.valueOf(invoiceSetMap.get("isdeductible")));
        }
        if(orderDynamic.containsProperty("needbilling")){
            // 需要开票
            String producttype_value = orderDynamic.getString("producttype");
            // Reads back the producttype just written: "1" sets needbilling true, "2" sets it
            // false, and any other value leaves it as it was.
            if("1".equals(producttype_value)){
                orderDynamic.set("needbilling", true);
            }
            else if("2".equals(producttype_value)){
                orderDynamic.set("needbilling", false);
            }
        }
        // XIECHENG non-reconciliation data must not change amounts. For example, a cached order
        // holding totalamount 500 keeps 500 even if this push carried 520. A new order gets
        // ConvertUtil's initial amount, with servicefee and dealamount left at zero.
        if (Supplier.XIECHENG.getValue().equals(orderModel.getServer()) && !orderModel.getChecking()) {
            // 携程非对账数据保留之前的订单金额
            orderDynamic.set("totalamount", totalamount);
            if (orderDynamic.containsProperty("servicefee")) {
                orderDynamic.set("servicefee", servicefee);
            }
            if (orderDynamic.containsProperty("dealamount")) {
                orderDynamic.set("dealamount", dealamount);
            }
        }


        // 设置币别信息
        handleOrderCurrency(orderDynamic);

        // 处理订单实体的一些自定义数据设值
        handleIndividrualData(orderModel, orderDynamic);
        // 处理出差单和行程
        handleReqbillRelectedField(orderDynamic, orderModel, entityName);
        // 同步订单总表数据
        handleAllOrder(orderDynamic, orderModel, orderNum);
    }

    //子类处理独特数据设置
    protected abstract void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic);

    /**
     * 处理订单与行程相关字段
     *
     * @param orderDynamic
     * @param orderModel
     * @param entityName
     * @throws TripException
     */
    private void handleReqbillRelectedField(DynamicObject orderDynamic, AbstractOrderModel orderModel,
                                            KDTripEntity entityName) throws TripException {
        // 出差申请单的预订人(司机身份证)、预订部门(机构)、项目
        String oabillnum = orderModel.getOaBillNum();
        // Application lookup order: travel application, then daily application, then daily vehicle
        // or meal application for those two entities, then the mandatory-match config check, then
        // the booker.
        DynamicObject reqObject = null;
        if (null != oabillnum && !oabillnum.trim().isEmpty()) {
            reqObject = existData.getReqbillMapping().get(oabillnum);
            if (reqObject != null) {
                // A matched travel application sets the department and companies before the trip
                // and project are resolved.
                firstSetDept(orderDynamic, orderModel, reqObject);
                // 设置行程及行程上的项目
                Object tripPK = TripGetOrderTripIdUtil.getOrderTripId(entityName.name(), orderDynamic,
                        reqObject.getDynamicObjectCollection("tripentry"));
                // Set even when no trip entry matches, so a null result clears any trip id left
                // from an earlier sync.
                orderDynamic.set("tripid", tripPK);
                if (null != tripPK) {
                    String tripPKStr = String.valueOf(tripPK);
                    DynamicObjectCollection tripEntry = reqObject.getDynamicObjectCollection("tripentry");
                    for (DynamicObject entry : tripEntry) {
                        // Entry and trip keys are compared as strings so that different numeric
                        // key types still match. Only the first matching entry's project is
                        // copied.
                        String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
                        if (StringUtils.equals(entryPk, tripPKStr) && entry.containsProperty("std_project")) {
                            orderDynamic.set("std_project", entry.get("std_project"));
                            break;
                        }
                    }
                }
                // A matched travel application ends the lookup; the later application types are
                // not consulted.
                return;
            }
        }
        DynamicObject dailyObject = null;
        if(null != oabillnum && !oabillnum.trim().isEmpty() && null == reqObject){
            dailyObject = existData.getDailyApplybillMapping().get(oabillnum);
            // Runs even when no daily application is found. firstSetDept then takes its
            // no-application branch, and the code continues to the vehicle, meal and config checks
            // below.
            firstSetDept(orderDynamic, orderModel, dailyObject);
            if (null != dailyObject) {
                return;
            }
        }
        //租车订单的关联申请单- 日租车申请单
        DynamicObject vehicleObject = null;
        // Daily vehicle applications are consulted only for er_vehiclebill orders.
        if(entityName.name().equals("er_vehiclebill") && null != oabillnum && !oabillnum.trim().isEmpty()){
            vehicleObject = existData.getDailyVehicleBillMapping().get(oabillnum);
            if(null != vehicleObject){
                firstSetDept(orderDynamic, orderModel, vehicleObject);
                if(vehicleObject.containsProperty("headproject")){
                    // The application's header project becomes the order project.
                    orderDynamic.set("std_project", vehicleObject.get("headproject"));
                }
                return;
            }
        }else if(entityName.name().equals("er_mealbill") && null != oabillnum && !oabillnum.trim().isEmpty()){
            // Meal applications are consulted only for er_mealbill orders, by the same bill
            // number.
            DynamicObject mealapplication = existData.getMealApplyBillMapping().get(oabillnum);
            if(null != mealapplication){
                firstSetDept(orderDynamic, orderModel, mealapplication);
                if(mealapplication.containsProperty("headproject")){
                    orderDynamic.set("std_project", mealapplication.get("headproject"));
                }
                return;
            }
        }
        // When the config flag requires a matched application, unmatched orders of other entity
        // types fail. The message is the localized text followed by oabillnum, which may be null
        // or blank.
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && !entityName.name().equals("er_vehiclebill") && !entityName.name().equals("er_mealbill")) {
            if(TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")){
                throw new TripException(String.format("%1$s%2$s", ResManager.loadKDString("没有匹配的申请单。", "AbstractOrderDao_0", "fi-er-business", new Object[0]), oabillnum));
            }
            return;
        }
        // 没有匹配的申请单时，按预订人设置部门
        if (orderDynamic.get("sourcebookedid") == null) {
            // Without a booker no department can be derived, so the department fields stay as the
            // field copy left them.
            logger.info("商旅集成,订单没有出差申请单时,预订人为空.");
            return;
        }
        // No application matched, so the department and companies come from the model or the
        // booker's department.
        firstSetDept(orderDynamic, orderModel, null);
    }

    /**
     * With an application, its org and company fill the booking fields. Without one, the model's
     * cost values and then the booker's department are used.
     */
    private void firstSetDept(DynamicObject orderDynamic, AbstractOrderModel orderModel, DynamicObject dynamicObject) {
        String server = orderModel.getServer();
        if (null != dynamicObject) {//有申请单，则首次以申请单为准
            //设置预订部门为机构
            orderDynamic.set("bookeddept", dynamicObject.getDynamicObject("org"));
            if (orderDynamic.containsProperty("company")) {
                orderDynamic.set("company", dynamicObject.getDynamicObject("company"));
            }
            if (orderDynamic.getDynamicObjectType().getProperties().containsKey("bookedcompany")) {
                orderDynamic.set("bookedcompany", dynamicObject.getDynamicObject("company"));
            }
            //设置费用承担公司
            if (!Supplier.CHAILVYIHAO.name().equals(server) || orderDynamic.get("expcommitcomnum") == null) {
                orderDynamic.set("expcommitcomnum", dynamicObject.get("costcompany"));
            }
            //设置费用承担部门
            if (!Supplier.CHAILVYIHAO.name().equals(server) || orderDynamic.get("expcommitdepnum") == null) {
                orderDynamic.set("expcommitdepnum", dynamicObject.get("costdept"));
            }
            //设置成本中心
            if (orderDynamic.containsProperty("std_costcenter")) {
                // Cost centre is filled from the application only when empty, so an existing value
                // survives re-sync.
                if (orderDynamic.get("std_costcenter") == null) {
                    orderDynamic.set("std_costcenter", dynamicObject.get("std_costcenter"));
                }
            }

            // 差旅壹号以订单模型中的费用承担部门和公司为准
            if (Supplier.CHAILVYIHAO.name().equals(server) && orderModel.getExpcommitdepnumDym() != null) {
                orderDynamic.set("expcommitdepnum", orderModel.getExpcommitdepnumDym());
            }
            if (Supplier.CHAILVYIHAO.name().equals(server) && orderModel.getExpcommitcomnumDym() != null) {
                orderDynamic.set("expcommitcomnum", orderModel.getExpcommitcomnumDym());
            }
        } else {//没有申请单时，以订单模型传入的值为准
            // 订单模型中的费用承担部门
            if (orderModel.getExpcommitdepnumDym() != null) {
                orderDynamic.set("expcommitdepnum", orderModel.getExpcommitdepnumDym());
            }
            // 订单模型中的费用承担公司
            if (orderModel.getExpcommitcomnumDym() != null) {
                orderDynamic.set("expcommitcomnum", orderModel.getExpcommitcomnumDym());
            }
            //申请单中没有，优先取预订人的部门
            Long bookerId = null;
            DynamicProperty bookerProp = orderDynamic.getDynamicObjectType().getProperty("sourcebookedid");
            // sourcebookedid may be a basedata property holding either a Long or a DynamicObject,
            // or a plain long property. Each shape is read into one Long id.
            if ((Object) bookerProp instanceof BasedataProp) {
                if (orderDynamic.get("sourcebookedid") instanceof Long) {
                    bookerId = orderDynamic.getLong("sourcebookedid");
                } else {
                    bookerId = ErCommonUtils.getPk(orderDynamic.getDynamicObject("sourcebookedid"));
                }
            } else {
                bookerId = orderDynamic.getLong("sourcebookedid");
            }
            DynamicObject dept = getDept(bookerId);
            logger.info(String.format("商旅集成，订单费用承担公司.部门 IS_MUST_SIGN sourcebookedid:%1$s dept:%2$s", bookerId, dept));
            if (null == dept) {
                // If the booker has no department, booking department, companies, cost company and
                // cost centre are left untouched.
                return;
            }
            //申请单中没有，优先取预订人的部门
            orderDynamic.set("bookeddept", dept);
            // The department's owning company fills company only when empty, but always overwrites
            // bookedcompany.
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue());
            logger.info("商旅集成,部门所属公司数据:{}", companyfromOrg);
            if (null != companyfromOrg) {
                if (orderDynamic.containsProperty("company") && null == orderDynamic.get("company")) {
                    orderDynamic.set("company", companyfromOrg.get("id"));
                }
                if (orderDynamic.getDynamicObjectType().getProperties().containsKey("bookedcompany")) {
                    orderDynamic.set("bookedcompany", companyfromOrg.get("id"));
                }
            }
            if (orderDynamic.get("expcommitdepnum") == null) {
                orderDynamic.set("expcommitdepnum", dept);
            }
            //默认为部门中的核算主体
            if (orderDynamic.get("expcommitcomnum") == null) {
                // The default cost company is the accounting org found for the booker's
                // department. Nothing is set when none is found.
                Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long) dept.getPkValue(), true);
                if (null != accountId) {
                    DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bos_org");
                    orderDynamic.set("expcommitcomnum", account);
                }
            }
            //设置成本中心
            if (orderDynamic.get("std_costcenter") == null) {
                //根据部门取成本中心
                DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long) dept.getPkValue());
                if (null != std_costcenter) {
                    orderDynamic.set("std_costcenter", std_costcenter);
                }
            }
        }
    }

    /**
     * 设置订单币别字段的信息
     *
     * @param orderDynamic
     */
    private void handleOrderCurrency(DynamicObject orderDynamic) {
        // The lambda runs only when the cache has no value under these two keys. When a value is
        // already cached it is reused without reading this order's server.
        Object o = ActionLocalCache.get().get("AbstractOrderDao.currency", "currency", () -> {
            String server = orderDynamic.getString("server");
            DynamicObject erBizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "id, checkingcurrency", new QFilter("number", "=", server).toArray());
            if(erBizInfo == null) {
                // With no er_biz_info record for the server, the bd_currency record with id 1 is
                // used.
                return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1L)});
            }
            return erBizInfo.getDynamicObject("checkingcurrency");
        });
        // A null cached or resolved currency also falls back to the bd_currency record with id 1.
        orderDynamic.set("currency", o == null ? BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1L)}) : o);
    }


    private void handleAllOrder(DynamicObject orderDynamic, AbstractOrderModel orderModel, String orderNum) {
        if (allOrderdao == null) {
            allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
        }
        // Summary rows share the order-number key. A new row is registered in the cache so a
        // repeated order number updates the same summary row.
        DynamicObject allOrderDynamic = existData.getAllOrderMapping().get(orderNum);
        if (allOrderDynamic == null) {
            allOrderDynamic = allOrderdao.getEmptyDynamicObject();
            existData.getAllOrderMapping().put(orderNum, allOrderDynamic);
        }
        DynamicObjectType dynamicObjectType = orderDynamic.getDynamicObjectType();
        String tableName = dynamicObjectType.getAlias();
        //设置订单id字段
        Long orderId = (Long) orderDynamic.getPkValue();
        // New orders get a primary key here from the entity's table alias, so the summary row can
        // point to the order before either is saved.
        if (orderId == null || orderId.longValue() == 0) {//新增的就生成主键
            Long id = DBServiceHelper.genLongIds(tableName, 1)[0];
            orderDynamic.set("id", id);
            orderId = id;
        }
        //设置单据类型
        String formID = dynamicObjectType.getName();
        //设置数据
        DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
        DataEntityPropertyCollection allOrderProperties = allOrderDynamic.getDynamicObjectType().getProperties();
        // Every summary property except id is copied from the order row when the order has a
        // property of the same name. Order-only properties are ignored.
        for (IDataEntityProperty orderProperty : allOrderProperties) {
            //除了id
            String orderPropName = orderProperty.getName();
            if ("id".equals(orderPropName)) {
                continue;
            }
            //订单有该字段就赋值
            if (orderProperties.get(orderPropName) != null) {
                allOrderDynamic.set(orderPropName, orderDynamic.get(orderPropName));
            }
        }
        // These fields link the summary row to its source entity, order id and the model's unique
        // id.
        allOrderDynamic.set("orderformid", formID);
        allOrderDynamic.set("orderid", orderId);
        allOrderDynamic.set("uniqueid", orderModel.getUniqueId());
        logger.info("当前订单总表数据ID:" + allOrderDynamic.getPkValue());

        //审核状态，设置是否源于日租车申请单
        String oabillnum = orderModel.getOaBillNum();
        // Queries the database on every call. When a daily vehicle application has this bill
        // number, billauditstatus reads approved for status "E" and not approved for any other
        // status.
        DynamicObject[] vehicleBill = BusinessDataServiceHelper.load("er_dailyvehiclebill", "id,billstatus", new QFilter[] { new QFilter("billno", "=", oabillnum) });
        if (null != vehicleBill && vehicleBill.length > 0) {
            DynamicObject dynamicObject = vehicleBill[0];
            allOrderDynamic.set("billauditstatus", "E".equals(dynamicObject.get("billstatus"))
                    ? ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business", new Object[0])
                    : ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business", new Object[0]));
        }

        //设置预订人的部门
        DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);
        if(reqObject != null){
            // A matched travel application's org becomes the summary department, and the booker's
            // department is not consulted.
            allOrderDynamic.set("dept", reqObject.get("org"));
            return;
        }
        // When the mandatory-match flag is on, an unmatched summary row keeps whatever department
        // it already had.
        if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
            return;
        }
        if(reqObject == null){
            // Otherwise the summary department is the booker's department, which may be null.
            DynamicObject dept = getDept(ErCommonUtils.getPk(orderDynamic.get("sourcebookedid")));
            allOrderDynamic.set("dept", dept);
        }

    }

    /**
     * 获取预订人的部门
     *
     * @param travelUserPkValue
     * @return
     */
    protected DynamicObject getDept(Long travelUserPkValue) {
        // The department is the "org" entry of the user's map. A null or empty map gives null.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(travelUserPkValue);
        if (userMap != null && userMap.size() > 0) {
            return (DynamicObject) userMap.get("org");
        }
        return null;
    }

    /**
     * 获取预订人的部门和公司
     *
     * @param travelUser,orderDynamic
     */
    protected void handleAccountOrg(DynamicObject travelUser, DynamicObject orderDynamic) {
        // Reads oabillnum from the row, not from the model. Each default below applies only when
        // no travel application matches this number, the target field is still empty and the user
        // has a department.
        String oabillnum = orderDynamic.getString("oabillnum");
        DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dept = getDept((Long) travelUser.getPkValue());
        logger.info(String.format("商旅集成费用承担部门.公司：%1$s %2$s", orderDynamic.get("expcommitdepnum"), orderDynamic.get("expcommitcomnum")));
        if (reqObject == null && orderDynamic.get("expcommitdepnum") == null && dept != null) {
            logger.info("商旅集成，没有出差申请单，且费用承担部门为空，则优先取乘机人所在部门 {}", orderDynamic.get("expcommitdepnum"));
            orderDynamic.set("expcommitdepnum", dept);
        }

        if (reqObject == null && orderDynamic.get("expcommitcomnum") == null && dept != null) {
            // Cost company defaults to the department's accounting org loaded from bos_org.
            // Nothing is set when no accounting org is found.
            Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long) dept.getPkValue(), true);
            logger.info("商旅集成，没有出差申请单，且费用承担公司为空，则优先取乘机人所在部门核算主体 {}", orderDynamic.get("expcommitcomnum"));
            if (null != accountId) {
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bos_org");
                orderDynamic.set("expcommitcomnum", account);
            }
        }
        if (reqObject == null && orderDynamic.get("std_costcenter") == null && dept != null) {
            //根据部门取成本中心
            DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long) dept.getPkValue());
            logger.info("商旅集成，没有出差申请单，且成本中心为空，则优先取乘机人所在部门核算主体 {}", orderDynamic.get("std_costcenter"));
            if (null != std_costcenter) {
                orderDynamic.set("std_costcenter", std_costcenter);
            }
        }
    }

}
