/*
 * Builds or refreshes checking-bill detail records from supplier checking models and mirrors each
 * one into a combined all-checking-bill record. generateData is the entry point. It finds the
 * detail by order number in the shared CheckingBillExistDataModel and maps the common fields. It
 * then works out deduction tax and rates from the invoice settings and sets the currency, and
 * subclasses add their own fields and tax logic through two abstract hooks. Finally it links the
 * detail to a matching application bill for org and settlement data, and copies shared properties
 * into the all-checking-bill entry. Every record lives in the maps of the exist-data model, so
 * setExistDataModel must run before any generateData call; nothing is saved here.
 */
package kd.fi.er.business.trip.dao;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply the per-entity tax calculation and extra fields, while the shared flow stays
 * in generateData. The DAO handles and the exist-data model are instance state that persists
 * across generateData calls.
 */
public abstract class AbstractCheckingDetailDao implements IDataHandleDao {
    private static final Log logger = LogFactory.getLog(AbstractCheckingDetailDao.class);
    /**
     * Created on the first generateData call from the model's KDTripEntity name, then reused by
     * later calls even if a later model names another entity.
     */
    private IErDao checingDetailDao = null;
    /**
     * DAO for er_allcheckingbill, created on first use in handleAllCheckingBill.
     */
    private IErDao allCheckDao = null;
    /**
     * Shared lookup maps keyed by order number; generateData both reads and writes them, so this
     * must be set first.
     */
    protected CheckingBillExistDataModel existData;

    @Override
    public void setExistDataModel(ExistDataModel existData) {
        // The cast throws ClassCastException for any other ExistDataModel type.
        this.existData = (CheckingBillExistDataModel)existData;
    }

    @Override
    public void generateData(IDataModel dataModel) throws TripException {
        AbstractCheckingBillDetailModel checkingBillModel;
        // Only checking-bill detail models are accepted; anything else, null included, raises
        // TripException.
        if(dataModel instanceof AbstractCheckingBillDetailModel) {
            checkingBillModel = (AbstractCheckingBillDetailModel)dataModel;
        }else {
            throw new TripException(ResManager.loadKDString("对账单类型错误。", "AbstractCheckingDetailDao_0", "fi-er-business", new Object[0]));
        }
        Class<?> checkingModelClass = checkingBillModel.getClass();
        // The annotation name is the entity form id used for the DAO, for the formid field and for
        // the entity-specific branches below.
        KDTripEntity entityName = checkingModelClass.getAnnotation(KDTripEntity.class);
        String orderNum = checkingBillModel.getOrderNum();
        if(checingDetailDao == null) {
            checingDetailDao = ErDaoFactory.getInstance(entityName.name());
        }

        // An existing detail for this order number is updated in place; otherwise a new empty
        // object is created and registered under that number.
        DynamicObject checkingDynamic = existData.checkingbillDetailMapping.get(orderNum);
        Date now = new Date();
        String userId = RequestContext.get().getUserId();
        if(checkingDynamic == null) {
            checkingDynamic = checingDetailDao.getEmptyDynamicObject();
            // Creator fields and the initial statuses are written only for new details, so an
            // update keeps its original values.
            checkingDynamic.set("creator", userId);
            checkingDynamic.set("createtime", now);
            checkingDynamic.set("billstatus", "A");
            checkingDynamic.set("hasinvoice", "0");
            // Registered before any further step, so the later removal in
            // handleReqbillRelectedField and the check before mirroring both see it in the map.
            existData.checkingbillDetailMapping.put(orderNum, checkingDynamic);

            // 添加预订单明细中的报销状态
            DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
            // The reimbursement status is inherited from the order detail when it has a non-blank
            // one; otherwise it defaults to A.
            if(orderDetail != null && !StringUtils.isBlank(orderDetail.getString("reimbursestatus"))) {
                checkingDynamic.set("reimbursestatus", orderDetail.getString("reimbursestatus"));
            } else {
                checkingDynamic.set("reimbursestatus", "A");
            }

            // Each link field is copied only when the order detail's type declares it. std_project
            // also needs the checking detail to declare it, and it is set only on creation.
            if(orderDetail != null){
                if(orderDetail.containsProperty("downloadlink")) {
                    String downloadlink = orderDetail.getString("downloadlink");
                    checkingDynamic.set("downloadlink", downloadlink);
                }
                if(orderDetail.containsProperty("kddownloadlink")){
                    String downloadlink = orderDetail.getString("kddownloadlink");
                    checkingDynamic.set("kddownloadlink", downloadlink);
                }
                if(orderDetail.containsProperty("trainticketnum")){
                    String trainticketnum = orderDetail.getString("trainticketnum");
                    checkingDynamic.set("trainticketnum",trainticketnum);
                }
                if(orderDetail.containsProperty("std_project") && checkingDynamic.containsProperty("std_project")){
                    checkingDynamic.set("std_project", orderDetail.get("std_project"));
                }

            }
        }else {
            //增量更新URL和车票号
            DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
            // For an existing detail only the two download links and the ticket number are
            // refreshed; reimbursestatus and std_project keep their earlier values.
            if(orderDetail != null){
                if(orderDetail.containsProperty("downloadlink")) {
                    String downloadlink = orderDetail.getString("downloadlink");
                    checkingDynamic.set("downloadlink", downloadlink);
                }
                if(orderDetail.containsProperty("kddownloadlink")){
                    String kddownloadlink = orderDetail.getString("kddownloadlink");
                    checkingDynamic.set("kddownloadlink", kddownloadlink);
                }
                if(orderDetail.containsProperty("trainticketnum")){
                    String trainticketnum = orderDetail.getString("trainticketnum");
                    checkingDynamic.set("trainticketnum",trainticketnum);
                }
            }


        }

        // With this flag off, a detail whose billstatus is C stops here: no modifier, field
        // mapping, tax or mirror update happens. A newly created detail has status A, so it never
        // stops here.
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        if(!confirmed_data_modified && "C".equalsIgnoreCase(checkingDynamic.getString("billstatus"))) {
            logger.info("商旅集成,结算单保存,已审核的结算单,不再重新接收,结算单编号:" + checkingDynamic.getString("ordernum"));
            return;
        }

        checkingDynamic.set("modifier", userId);
        checkingDynamic.set("modifytime", now);

        //通用字段赋值
        TripFieldSetValueUtil.getInstance().HandleAllClassField(checkingDynamic, checkingBillModel, checkingModelClass);

        //结算单特有字段赋值
        AbstractOrderModel.ProductType productType = checkingBillModel.getProductType();
        // Enum-typed model fields are stored by their key and only when present, so a null leaves
        // any earlier value in the detail.
        if(productType != null) {
            checkingDynamic.set("producttype", productType.getKey());
        }
        AbstractOrderModel.OperationType operationType = checkingBillModel.getOperationType();
        if(operationType != null){
            checkingDynamic.set("operationtype", operationType.getKey());
        }
        if(checkingBillModel.getOrderType() != null) {
            checkingDynamic.set("ordertype", checkingBillModel.getOrderType().getKey());
        }
        if(checkingBillModel.getOrderNatrue() != null) {
            checkingDynamic.set("isbusiness", checkingBillModel.getOrderNatrue().getKey());
        }

        // formid records which checking entity the detail belongs to, taken from the annotation
        // rather than from the object's type.
        checkingDynamic.set("formid", entityName.name());
        checkingDynamic.set("checkingbillnum", checkingBillModel.getCheckingbillnum());
        checkingDynamic.set("settlementamount", checkingBillModel.getTotalAmount());
        // period is the happen date formatted as year, a dot and a two-digit month; for
        // CHAILVYIHAO it may be replaced further down.
        if (checkingBillModel.getHappendDate()!=null){
            checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getHappendDate()));
        }

        //处理订单是否抵扣
        Map<String, String> invoiceSetMap = Maps.newHashMapWithExpectedSize(16);
        // Without an operation type the map stays empty and isdeductible is not set here;
        // calcCheckingTaxAndRate or the separated CHAILVYIHAO branch may still set it later.
        if(operationType != null){
            invoiceSetMap = TripCommonUtil.getInvoiceInfoByOperation(checkingBillModel.getServer(), operationType.getKey());
        }
        if (!invoiceSetMap.isEmpty()) {
            checkingDynamic.set("isdeductible", Boolean.valueOf(invoiceSetMap.get("isdeductible")));
        }

        //处理分录明细的抵扣信息
        if(existData.getInvoiceSetting() != null && existData.getInvoiceSetting().size() > 0) {

            // Settings are grouped by operationtype so only rows for this order's operation key
            // apply; collect stays null without an operation type or a matching group.
            Map<Object, List<Map<String, String>>> invoiceSetting = existData.getInvoiceSetting().stream()
                    .collect(Collectors.groupingBy(v -> v.get("operationtype")));
            List<Map<String, String>> collect = null;
            if (operationType != null) {
                collect = invoiceSetting.get(operationType.getKey());
            }
            // Standard path: it needs a matching setting list, and CHAILVYIHAO takes it only when
            // price and tax separation is turned off.
            if (collect != null && (
                    !Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer()) || //除了柴旅易号那就直接处理
                    //柴旅易号只有在未开启价税分离的情况下才走标准的抵扣处理流程
                    Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())
                            && !TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")
            )) {
                // Rows with a zero or negative deductrate are skipped. When several rows name the
                // same service item, the last one wins, because each writes the same fields.
                for (Map<String, String> invoiceSet : collect) {
                BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                    Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                    if (Serviceitem.TICKET.equals(serviceItem) || Serviceitem.ITINERARY.equals(serviceItem)) {
                        // getAmount picks the tax-inclusive base for this operation type before
                        // the tax is split out of it.
                        BigDecimal amount = getAmount(checkingDynamic);

                        // Tax is taken out of a tax-inclusive amount as amount × rate / (1 +
                        // rate), rounded half-up to 2 places. For 106 at rate 0.06 this gives 6.36
                        // / 1.06 = 6.00. CHAILVYIHAO skips this step and leaves orderamounttax to
                        // calcCheckingTaxAndRate.
                        if (!Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())) {
                            //柴旅易号使用价税分离,这里在新逻辑的下面再处理税额.
                            checkingDynamic.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                            // For XIECHENG orders of product type B on train or plane checking
                            // bills, the order tax just computed is reset to zero.
                            if(Supplier.XIECHENG.name().equals(checkingBillModel.getServer())){

                                if(AbstractOrderModel.ProductType.B == checkingBillModel.getProductType()){
                                    if("er_traincheckingbill".equals(entityName.name()) || "er_planecheckingbill".equals(entityName.name())){
                                        checkingDynamic.set("orderamounttax",BigDecimal.ZERO);
                                    }
                                }
                            }
                        }

                            //用车订单,如果税额为0,税率为0
                            if((entityName.name()).equals("er_vehiclecheckingbill") && checkingDynamic.getBigDecimal("orderamounttax").compareTo(BigDecimal.ZERO)==0){
                                // A vehicle bill whose order tax is zero gets rate 0. Every other
                                // case stores the rate as a percent, so 0.06 becomes 6.00.
                                checkingDynamic.set("orderdeductrate",BigDecimal.ZERO);
                            }else{
                                checkingDynamic.set("orderdeductrate",deductrate.multiply(new BigDecimal(100)));
                            }


                    } else if (Serviceitem.SERVICE.equals(serviceItem)) {
                        // Service tax uses the same split on servicefee, and refund tax uses it on
                        // refundamount; each also stores its rate as a percent.
                        BigDecimal amount = checkingDynamic.getBigDecimal("servicefee");
                        checkingDynamic.set("serviceamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                            checkingDynamic.set("servicedeductrate", deductrate.multiply(new BigDecimal(100)));

                    } else if (Serviceitem.TICKREFUND.equals(serviceItem)) {
                        BigDecimal amount = checkingDynamic.getBigDecimal("refundamount");
                            checkingDynamic.set("refundamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                        checkingDynamic.set("refunddeductrate", deductrate.multiply(new BigDecimal(100)));
                    }
                }
            }
                //这里提供给柴旅易号或者其他用新价税分离逻辑的供应商去计算税额，税率，总税额和是否可抵扣
                calcCheckingTaxAndRate(checkingDynamic, checkingBillModel, collect);
                //将税额累加 赋值 总税额
                Object totalTax = getTotalTax(checkingDynamic);
                // totaltax is the sum of order, service and refund tax, taken after the subclass
                // hook so that any values it writes are included; missing parts count as zero.
                checkingDynamic.set("totaltax", totalTax);
            } else if (
                //供应商是柴旅易号,并且开启了价税分离,就直接走这里
                    Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer()) && TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")
            ) {
                // Separated CHAILVYIHAO branch, reached even when collect is null. Order and
                // service tax come straight from the model, and each rate is a model value × 100
                // truncated to a whole number, so 0.065 gives 6.
                checkingDynamic.set("orderamounttax", checkingBillModel.getServeOughtPayMoney());
                checkingDynamic.set("orderdeductrate",
                        checkingBillModel.getReceiptMoneyTotal().multiply(new BigDecimal(100))
                                .setScale(0, RoundingMode.DOWN)
                );

                checkingDynamic.set("serviceamounttax", checkingBillModel.getServeReceiptMoney());

                checkingDynamic.set("servicedeductrate",
                        checkingBillModel.getServeActualPayMoney().multiply(new BigDecimal(100))
                                .setScale(0, RoundingMode.DOWN)
                );
                // Refund tax is still derived from the settings here, using the same split formula
                // as the standard path.
                if(collect != null){
                    for (Map<String, String> invoiceSet : collect) {
                        BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                        if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                            Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                            if (Serviceitem.TICKREFUND.equals(serviceItem)) {
                                BigDecimal amount = checkingDynamic.getBigDecimal("refundamount");
                                checkingDynamic.set("refundamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                                checkingDynamic.set("refunddeductrate", deductrate.multiply(new BigDecimal(100)));
                            }
                        }
                    }
                }
                // 累加税额到总税额
                Object totalTax = getTotalTax(checkingDynamic);
                checkingDynamic.set("totaltax", totalTax);
                // Here isdeductible depends only on totaltax being above zero, and it overrides
                // any value set earlier from invoiceSetMap.
                if(totalTax instanceof BigDecimal && ((BigDecimal) totalTax).compareTo(BigDecimal.ZERO) > 0){
                    checkingDynamic.set("isdeductible", true);
                } else {
                    checkingDynamic.set("isdeductible", false);
                }
            }
        }
        //增加结算单的期间
        if (Supplier.CHAILVYIHAO.name().equalsIgnoreCase(checkingBillModel.getServer())) {
            // For CHAILVYIHAO the period comes from the bill period instead, unless the config
            // turns this off; the config defaults to on.
            if (TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE.booleanValue())) {
                checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getBillPeriod()));
            }
        }


        //处理公务卡2.0订单币别
        handleOrderCurrency(checkingDynamic);

        //个性化字段
        handleIndividrualData(checkingBillModel, checkingDynamic);

        //单据的字段
        handleReqbillRelectedField(checkingDynamic, checkingBillModel);
        // handleReqbillRelectedField may drop the detail from the map when no application bill
        // matches; a dropped detail gets no all-checking-bill entry.
        if(existData.checkingbillDetailMapping.get(orderNum) == null) {
            return;
        }

        //所有对账单
        handleAllCheckingBill(checkingDynamic, checkingBillModel, orderNum);
    }

    /**
     * Subclass hook for the standard tax path. It is called only with a non-null setting list, and
     * always before totaltax is summed.
     */
    protected abstract void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> collect);

    /**关联单据id*/
    private void handleReqbillRelectedField(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel) {
        // Looks up an application bill by oabillnum in four maps in turn: travel request, daily
        // application, vehicle (vehicle bills only) and meal (meal bills only). The first hit goes
        // to firstSetDept and ends the method.
        String oabillnum = checkingDynamic.getString("oabillnum");
        DynamicObject reqObject = null;
        // 处理出差申请单（国内机票、国内机票改签、国内高铁）
        if(null != oabillnum && !oabillnum.trim().isEmpty()) {
            reqObject = existData.getReqbillMapping().get(oabillnum);
            if(reqObject != null) {
                firstSetDept(checkingDynamic, checkingBillModel, reqObject);
                return;
            }
        }
        // 处理国内酒店和国内用车日常申请
        DynamicObject dailyObject = null;
        if(null != oabillnum && !oabillnum.trim().isEmpty()) {
            dailyObject = existData.getDailyApplybillMapping().get(oabillnum);
            if(dailyObject != null) {
                firstSetDept(checkingDynamic, checkingBillModel, dailyObject);
                return;
            }
        }
        // 国内用车申请
        DynamicObject vehicleObject = null;
        if(checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
            vehicleObject = existData.getDailyVehicleBillMapping().get(oabillnum);
            if(vehicleObject != null) {
                firstSetDept(checkingDynamic, checkingBillModel, vehicleObject);
                return;
            }
        }
        // 餐费申请
        DynamicObject mealObject = null;
        if(checkingDynamic.getDataEntityType().getName().equals("er_mealcheckingbill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
            mealObject = existData.getMealApplyBillMapping().get(oabillnum);
            if(mealObject != null) {
                firstSetDept(checkingDynamic, checkingBillModel, mealObject);
                return;
            }
        }

        //预定人单独处理
        if (!TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
            // With no match and the must-input flag off, the booker decides org and settlement
            // data. Without a sourcebookedid nothing is set, and the detail is kept.
            if ( checkingDynamic.get("sourcebookedid")==null) {
                logger.info("商旅集成,结算单没有出差申请单时,预订人为空.");
                return;
            }
            logger.info("sourcebookedid = {}", checkingDynamic.get("sourcebookedid"));
            firstSetDept(checkingDynamic, checkingBillModel, null);
        } else if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")
                //处理用车那里用oa对账之后,中间表就已经对接上oa的东西了,由于不一定有oa 用车申请单即使按照必填逻辑也剔除,就不应该删除掉这个单子
                && !checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill")
        ) {
            // With the flag on, an unmatched non-vehicle detail is removed from both maps, so
            // generateData returns before mirroring it. An unmatched vehicle detail is kept
            // unchanged.
            String orderNum = checkingBillModel.getOrderNum();
            existData.checkingbillDetailMapping.remove(orderNum);
            existData.allCheckingBillDynamicMapping.remove(orderNum);
        }
    }

    /**
     * 优先使用申请单上面的部门信息
     */
    private void firstSetDept(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, DynamicObject dynamicObject) {
        // With an application bill, org and company come from it, and settlement main and dept
        // come from its costcompany and costdept. CHAILVYIHAO keeps values it already has, then
        // overrides them with any non-null model values.
        String server = checkingBillModel.getServer();
        if(null != dynamicObject) {
            checkingDynamic.set("org", dynamicObject.getDynamicObject("org"));
            checkingDynamic.set("company", dynamicObject.getDynamicObject("company"));
            //对于柴旅易号,默认不会传所属公司 所属部门 那就使用申请单上的 所属公司 和所属部门

            if (!Supplier.CHAILVYIHAO.name().equals(server) || checkingDynamic.get("settlemain")==null) {
                checkingDynamic.set("settlemain", dynamicObject.get("costcompany"));
            }

            if (!Supplier.CHAILVYIHAO.name().equals(server) || checkingDynamic.get("settledept")==null) {
                //如果供应商不是柴旅易号,或者传过来的所属部门为空,设置
                checkingDynamic.set("settledept", dynamicObject.get("costdept"));
            }

            // 成本中心 读关联的申请单的
            if (checkingDynamic.containsProperty("std_costcenter")) {
                // The cost center is copied only when the detail declares the field and it is
                // still empty.
                if(checkingDynamic.get("std_costcenter") == null && null != dynamicObject) {
                    checkingDynamic.set("std_costcenter", dynamicObject.get("std_costcenter"));
                }
            }
            //柴旅易号的单独处理
            if (Supplier.CHAILVYIHAO.name().equals(server)) {
                if (checkingBillModel.getSettledept()!=null){
                    checkingDynamic.set("settledept", checkingBillModel.getSettledept());
                }

            }
            if (Supplier.CHAILVYIHAO.name().equals(server)) {
                if (checkingBillModel.getSettlemain()!=null){
                    checkingDynamic.set("settlemain", checkingBillModel.getSettlemain());
                }
            }
        }else {
            // No application bill: the model's settlement values are used first, and any gaps are
            // then filled from the booker's department.
            if (checkingBillModel.getSettledept()!=null){
                checkingDynamic.set("settledept", checkingBillModel.getSettledept());
            }
            if (checkingBillModel.getSettlemain()!=null){
                checkingDynamic.set("settlemain", checkingBillModel.getSettlemain());
            }

            Long bookerId = null;
            // sourcebookedid may be a basedata reference holding either a Long or a loaded object,
            // or a plain id field; each form is turned into a Long id.
            DynamicProperty bookerProp = checkingDynamic.getDynamicObjectType().getProperty("sourcebookedid");
            if(bookerProp instanceof BasedataProp) {
                if(checkingDynamic.get("sourcebookedid") instanceof Long) {
                    bookerId = checkingDynamic.getLong("sourcebookedid");
                }else {
                    bookerId = ErCommonUtils.getPk(checkingDynamic.getDynamicObject("sourcebookedid"));
                }
            }else {
                bookerId = checkingDynamic.getLong("sourcebookedid");
            }

            // 根据预订人获取部门信息
            DynamicObject dept = getDept(bookerId);
            logger.info("商旅集成，订单费用承担部门 IS_MUST_SIGN dept：{}",dept);
            // Without a department, the remaining org, company, settlement and cost center fields
            // stay as they are.
            if(null == dept) {
                return;
            }
            checkingDynamic.set("org", dept);
            // company is filled from the org unit only when it is empty, while org itself is
            // always replaced by the booker's department.
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue());
            if (null != companyfromOrg && null == checkingDynamic.get("company")) {
                checkingDynamic.set("company", companyfromOrg.get("id"));
            }
            if(checkingDynamic.get("settledept") == null) {
                checkingDynamic.set("settledept", dept.getPkValue());
            }
            // settlemain is read before any default is written, so the XIECHENG step below sees
            // only a value that existed earlier, such as one set from the model.
            Object settlemain = checkingDynamic.get("settlemain");
            if(settlemain == null) {
                // The default settlement main is the accounting org found for the department.
                Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long)dept.getPkValue(), Boolean.valueOf(true));
                checkingDynamic.set("settlemain", accountId);
            }
            // 成本中心 读预订人的
            if(checkingDynamic.get("std_costcenter") == null) {
                DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long)dept.getPkValue());
                if(null != std_costcenter) {
                    checkingDynamic.set("std_costcenter", std_costcenter);
                }
            }

            //XC特殊处理
            if(Supplier.XIECHENG.name().equalsIgnoreCase(checkingBillModel.getServer()) && settlemain!=null){
                // The earlier value is written back to the model as a string id, either from a
                // Long or from the primary key of a loaded object.
                if (settlemain instanceof Long) {
                    checkingBillModel.setSettlemain(String.valueOf(settlemain));
                } else if (settlemain instanceof DynamicObject) {
                    Long pk = ErCommonUtils.getPk(settlemain);
                    if (pk != null) checkingBillModel.setSettlemain(pk.toString());
                }
            }
        }
    }

    /**
     * Returns the taxable base by operationtype. For 4 it is totalamount less service fee,
     * insurance and airport fee. For 2 it is ticket price plus fuel, plus endorsement for
     * difference invoicing. For 6 it is the ticket price. Any other type gives totalamount less
     * service fee and insurance, so 1000 − 20 − 30 = 950.
     */
    private BigDecimal getAmount(DynamicObject checkingDynamic) {
        // 结算总额, 根据申程规则，用结算总额-服务费-保险
        BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("totalamount");
        BigDecimal servicefee = checkingDynamic.getBigDecimal("servicefee") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("servicefee");
        BigDecimal assuranceamount = BigDecimal.ZERO;
        // Insurance counts only on entities whose type declares assuranceamount.
        if(checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
            assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
        }
        // 机场建设年费. 申程规则：收款金额-服务费-保险费-机场建设年费
        if(checkingDynamic.get("operationtype").equals("4")){
            BigDecimal airportprice = checkingDynamic.getBigDecimal("airportprice") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("airportprice");
            return totalAmount.subtract(servicefee).subtract(assuranceamount).subtract(airportprice);
        }
        // 燃油费. 票价+燃油费
        else if(checkingDynamic.get("operationtype").equals("2")){
            BigDecimal ticketAmount = BigDecimal.ZERO;
            BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("ticketprice");
            BigDecimal fuelprice =  checkingDynamic.getBigDecimal("fuelprice") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("fuelprice");

            String pricebillingtype = checkingDynamic.getString("pricebillingtype");
            checkingDynamic.getString("producttype");
            BigDecimal endorsementamount = checkingDynamic.getBigDecimal("endorsementamount");
            //从2.0的su里面取一个参数
            int defaultInvoiceTypeSetting = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype", 0);
            if((null==pricebillingtype || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype))&&defaultInvoiceTypeSetting==1){
                //还是使用销售用品
                pricebillingtype = "28";
            }
            // Type 28 adds endorsementamount to the ticket price. For a T order, the endorsement
            // of every G order under the same parentordernum in er_planecheckingbill is subtracted
            // first. Example: ticket 500, fuel 50, endorsement 100 and G orders totalling 30 give
            // 570 + 50 = 620.
            if(null != pricebillingtype && pricebillingtype.equals("28")) {// 差额开票
                //差额开票要减去他的g类型订单
                if ("T".equals(checkingDynamic.getString("ordertype"))) {
                    QFilter gOrderFilter=new QFilter("parentordernum","=",checkingDynamic.getString("parentordernum"));
                    gOrderFilter.and("ordertype","=","G");
                    //根据那个参数去查找
                    DynamicObjectCollection gorder = QueryServiceHelper.query("er_planecheckingbill", "id,ordernum,endorsementamount", new QFilter[]{gOrderFilter});
                    if(!gorder.isEmpty()){
                        endorsementamount = endorsementamount.subtract(
                                gorder.stream().filter(v -> null != v.get("endorsementamount"))
                                        .map(v -> v.getBigDecimal("endorsementamount"))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add)
                        );
                    }
                }
                ticketprice = ticketprice.add(endorsementamount);
            }
            return ticketprice.add(fuelprice);
        }// 升舱费. 取票价。
        else if(checkingDynamic.get("operationtype").equals("6")) {
            return checkingDynamic.getBigDecimal("ticketprice") == null? BigDecimal.ZERO:checkingDynamic.getBigDecimal("ticketprice");
        }
        return totalAmount.subtract(servicefee).subtract(assuranceamount);
    }

    /**
     * Null tax parts count as zero; the sum is returned as Object for direct use with set.
     */
    private Object getTotalTax(DynamicObject orderDynamic) {
        BigDecimal orderamounttax = orderDynamic.getBigDecimal("orderamounttax");
        BigDecimal serviceamounttax = orderDynamic.getBigDecimal("serviceamounttax");
        BigDecimal refundamounttax = orderDynamic.getBigDecimal("refundamounttax");

        if(orderamounttax == null) {
            orderamounttax = BigDecimal.ZERO;
        }
        if(serviceamounttax == null) {
            serviceamounttax = BigDecimal.ZERO;
        }
        if(refundamounttax == null) {
            refundamounttax = BigDecimal.ZERO;
        }

        return orderamounttax.add(serviceamounttax).add(refundamounttax);
    }

    /**
     * Subclass hook for entity-specific fields. It runs after the currency step and before
     * application-bill linking, so linking sees its values.
     */
    protected abstract void handleIndividrualData(AbstractCheckingBillDetailModel checkingBillModel, DynamicObject checkingDynamic);

    /**
     * Mirrors a detail into its all-checking-bill record, keyed by the same order number and
     * created the first time it is needed.
     */
    private void handleAllCheckingBill(DynamicObject checkingDetailDynamic, AbstractCheckingBillDetailModel checkingBillModel, String orderNum) throws TripException {
        if(allCheckDao == null) {
            allCheckDao = ErDaoFactory.getInstance("er_allcheckingbill");
        }
        DynamicObject allCheckingbillDynamic = existData.allCheckingBillDynamicMapping.get(orderNum);
        if(allCheckingbillDynamic == null) {
            // 新的对账单
            allCheckingbillDynamic = allCheckDao.getEmptyDynamicObject();
            existData.allCheckingBillDynamicMapping.put(orderNum, allCheckingbillDynamic);
        }

        DynamicObjectType dynamicObjectType = checkingDetailDynamic.getDynamicObjectType();
        String formID = dynamicObjectType.getName();
        Long checkingDetailId = (Long) checkingDetailDynamic.getPkValue();
        // A detail without a primary key takes the next preallocated id for its form, and the
        // per-form index moves on by one, so ids are not handed out twice within the shared model.
        if(checkingDetailId == null || checkingDetailId == 0l) {
            // 新的结算单，新增ID
            int index = existData.idIndexMap.get(formID);
            Long id = existData.idsMap.get(formID)[index];
            existData.idIndexMap.put(formID, index+1);
            checkingDetailDynamic.set("id", id);
            checkingDetailId = id;
        }

        DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
        DataEntityPropertyCollection allOrderProperties = allCheckingbillDynamic.getDynamicObjectType().getProperties();
        // Every property present on both types is copied except id, so the mirror keeps its own
        // key.
        for(IDataEntityProperty orderProperty : orderProperties) {
            String orderPropName = orderProperty.getName();
            if("id".equals(orderPropName) || allOrderProperties.get(orderPropName) == null) {
                continue;
            }
            Object tempValue = checkingDetailDynamic.get(orderPropName);
            allCheckingbillDynamic.set(orderPropName, tempValue);
        }

        // checkingformid and checkingid let the mirror point back to the detail and its entity;
        // uniqueid comes from the model.
        allCheckingbillDynamic.set("checkingformid", formID);
        allCheckingbillDynamic.set("checkingid", checkingDetailId);
        allCheckingbillDynamic.set("uniqueid", checkingBillModel.getUniqueId());
    }

    /**
     * Sets currency from the checking currency of the er_biz_info record whose number is the
     * order's server. When there is no such record, bd_currency id 1 is used.
     */
    private void handleOrderCurrency(DynamicObject orderDynamic) {
        // The cache key does not include the server, so a value already stored under it is reused
        // for later orders whatever their server.
        Object o = ActionLocalCache.get().get("AbstractCheckingDetailDao.currency", "currency", () -> {
            String server = orderDynamic.getString("server");
            DynamicObject erBizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "id, checkingcurrency", new QFilter("number", "=", server).toArray());
            if(erBizInfo == null) {
                // 企业货币只会有一个
                return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1l)});
            }
            return erBizInfo.getDynamicObject("checkingcurrency");
        });
        // A null cached value also falls back to bd_currency id 1.
        orderDynamic.set("currency", o == null? BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", 1l)}) : o);
    }

    /**
     * Returns the org entry of the user's map, or null when the map is null or empty.
     */
    protected DynamicObject getDept(Long travelUserId){
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(travelUserId);
        if(userMap != null && userMap.size() > 0) {
            return (DynamicObject) userMap.get("org");
        }
        return null;
    }
    // 如果存在出差申请单，结算主体、结算部门、成本中心应该从出差申请单中获取
    protected void handleAccountOrg(DynamicObject travelUser, DynamicObject orderDynamic) {
        // Fills settledept, settlemain and std_costcenter from the travel user's department, but
        // only when no travel request matches oabillnum and the field is still empty.
        String oabillnum = orderDynamic.getString("oabillnum");
        DynamicObject reqObject = this.existData.getReqbillMapping().get(oabillnum);
        //  根据出行人获取所在部门
        DynamicObject dept = this.getDept((Long) travelUser.getPkValue());
        if( null != dept && reqObject == null && orderDynamic.get("settledept") == null) {
            orderDynamic.set("settledept", dept.getPkValue());
        }

        if (null != dept && reqObject == null && orderDynamic.get("settlemain") == null) {
            //根据部门获取默认结算主体
            Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long)dept.getPkValue(), Boolean.valueOf(true));
            orderDynamic.set("settlemain", accountId);
        }

        if (reqObject == null && orderDynamic.get("std_costcenter") == null) {
            if (dept != null) {
                DynamicObject std_costcenter = ErCostCenterUtil.getCostCenterByCostDept((Long)dept.getPkValue());
                logger.info("商旅集成，没有出差申请单，且成本中心为空，则优先取乘机人所在部门核算主体 {}", orderDynamic.get("std_costcenter"));
                if (null != std_costcenter) {
                    orderDynamic.set("std_costcenter", std_costcenter);
                }
            }
        }
    }

    /**
     * 评估订单状态
     *  收到订单消息，但是如果本分表已经处理成自制单，那他是无法规避的 --可能是出差或者超标
     *  但是处理用车的抵扣关闭的情况，如果已经翻单那么这一条记录就不需要记录根据产品需求
     * @param checkingDynamic
     * @return
     */
    private boolean judgeOrder(DynamicObject checkingDynamic) {
        DynamicObjectType dynamicObjectType = checkingDynamic.getDynamicObjectType();
        String formID = dynamicObjectType.getName();
        //非用车直接放行
        if (StringUtils.isNotEmpty(formID) && !"er_vehiclecheckingbill".equalsIgnoreCase(formID)) {
            return true;
        }
        //判断是否已经翻单了,是否是自制单
        Map<String, DynamicObject> allOrders = existData.allOrderBillMapping;
        DynamicObject allOrder = allOrders.get(checkingDynamic.getString("ordernum"));
        //找不到对应订单的可能是数据之前没维护到中间表,不影响订单接下来业务的进行,先放行
        if (allOrder == null) {
            return true;
        }
        //用车的分录id和ordernum 可以拿出all表
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allorderbill", "orderid,ordernum", new QFilter[]{new QFilter("id", "=", allOrder.getPkValue())});
        if(dynamicObject==null){
            return true;
        }
        DynamicObject vehicleBill = QueryServiceHelper.queryOne("er_vehiclebill", "orderstatus,id", new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("orderid"))});
        if(vehicleBill==null){
            return true;
        }
        //处于变更中 不处理后续根据新订单重新生成新的用车结算单
        String orderStatus = vehicleBill.getString("orderstatus");
        if (VehicleOrderModel.OrderStatus.F.getKey().equalsIgnoreCase(orderStatus)){
            return false;
        }
        return true;
    }
}
