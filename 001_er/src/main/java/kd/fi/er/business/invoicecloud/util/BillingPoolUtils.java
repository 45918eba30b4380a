/*
 * Turns incoming PoolGenerateModel objects into billing-pool bills (er_billingpool) and submits
 * them. It also reads the links between expense-form invoice rows and those pool bills.
 * createPoolDynamicOb logs the request, builds one unsaved object per model through
 * generatePoolDynamicOb, loads references, sets display flags in executeBusiness, runs a local
 * "submit" operation and maps each saved bill back to a PoolRelation. getMultReimBillIds,
 * isMultReim and getMultReimScope look at an "invoiceentry" collection whose pool-linked rows
 * carry a billingpoolid, and follow each pool bill's "voucherentity" rows to the bills it is tied
 * to. viewBillingPoolBill opens an existing pool bill read-only, and the only shared state is the
 * logger.
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.common.model.invoice.pool.PoolVehicleModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only. No method keeps data between calls, so each call reads the models, forms or
 * database afresh.
 */
public class BillingPoolUtils {

    /**
     * Written to only when a tax-rate string on the head or on an item row cannot be parsed as a
     * number.
     */
    private static final Log log = LogFactory.getLog(BillingPoolUtils.class);

    /**
     * Returns a failed result with a fixed message for a null or empty list, without building
     * anything. Otherwise the result's success flag mirrors the submit operation, and a
     * KDBizException from generatePoolDynamicOb (a model with no relation models) propagates to
     * the caller before anything is submitted. On success there is one PoolRelation per bill that
     * the submit reported as saved.
     */
    public static PoolResultModel createPoolDynamicOb(List<PoolGenerateModel> poolModels) {
        // The raw request is logged before the empty check, so a null or empty call is still
        // recorded.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", InvoiceLogUtils.InvoiceOpType.WEB_REQUEST.getDesc(),
                JSONObject.toJSONString(poolModels));
        if (CollectionUtils.isEmpty(poolModels)) {
            PoolResultModel resultModel = new PoolResultModel();
            resultModel.setSuccess(false);
            resultModel.setErrorMsg("poolModels is null.");
            return resultModel;
        }
        List<DynamicObject> dynamicObjects = generatePoolDynamicOb(poolModels);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        // The array holds the same object references as the list, so the flags that
        // executeBusiness sets on the list items are also on the objects passed to submit.
        DynamicObject[] dynamicObjectArray = dynamicObjects.stream().toArray(DynamicObject[]::new);
        // Fills the referenced base data, such as invoicetype, from the *_id values set during
        // generation. executeBusiness reads invoicetype as a loaded object with its flags, so this
        // call must come before it.
        BusinessDataReader.loadRefence(dynamicObjectArray, entityType);
        executeBusiness(dynamicObjects);
        // The submit receives three variables, each as the string "true". They are read by the
        // operation's handlers, not by anything in this class.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("hadCheckOverValidator", String.valueOf(true));
        // All bills go through one submit call, so the result lists successes and errors for the
        // whole batch.
        OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("submit", dynamicObjectArray, option);
        boolean success = operationResult.isSuccess();
        PoolResultModel resultModel = new PoolResultModel();
        resultModel.setSuccess(success);
        if (!success) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Messages are joined with no separator. For example, "A." and "B." become "A.B.".
            // When every info is blank, the operation's overall message is used instead.
            String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage()).collect(Collectors.joining());
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = operationResult.getMessage();
            }
            resultModel.setErrorMsg(errorMsg);
        } else {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Only the bills the operation reports as saved are reloaded, so the relation list can
            // be shorter than the input. Its order follows the loaded array, not the input models.
            DynamicObject[] loadPools = BusinessDataServiceHelper.load(successPkIds.toArray(), entityType);
            List<PoolRelation> poolRelations = new ArrayList<>(poolModels.size());
            for (DynamicObject poolDynamicObject : loadPools) {
                PoolRelation poolRelation = new PoolRelation();
                poolRelation.setPoolId((Long) poolDynamicObject.getPkValue());
                poolRelation.setPoolBillNo(poolDynamicObject.getString("billno"));
                poolRelation.setCostCompanyId(ErCommonUtils.getPk(poolDynamicObject));
                DynamicObjectCollection voucherEntity = poolDynamicObject.getDynamicObjectCollection("voucherentity");
                // generatePoolDynamicOb adds exactly one voucher row, so the first row holds the
                // relation of that model. relbillid is read as a string and parsed, so a
                // non-numeric value throws NumberFormatException here.
                if (!voucherEntity.isEmpty()) {
                    DynamicObject relationObject = voucherEntity.get(0);
                    poolRelation.setBillId(Long.valueOf(relationObject.getString("relbillid")));
                    poolRelation.setEntryId(relationObject.getLong("relentryid"));
                }
                poolRelations.add(poolRelation);
            }
            resultModel.setPoolRelation(poolRelations);
        }
        return resultModel;
    }

    /**
     * Sets showvehicle, showtrip and showdetail to true according to the loaded invoice type. The
     * flags are never set to false here, and bills without an invoice type are left as they are.
     */
    private static void executeBusiness(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject invoiceType = dynamicObject.getDynamicObject("invoicetype");
            if (invoiceType != null) {
                // Two fixed invoice-type ids turn on the vehicle section. The primary key is cast
                // to Long and unboxed for the comparison.
                if (1327558123443004416L == (Long) invoiceType.getPkValue() || 1327558257006475264L == (Long) invoiceType.getPkValue()) {
                    dynamicObject.set("showvehicle", true);
                }
                if (invoiceType.getBoolean("istransportinvoice")) {
                    dynamicObject.set("showtrip", true);
                }
                // 货物或应税劳务、服务名称
                if ((invoiceType.getDynamicObjectType().getProperty("isvatinvoice") != null &&
                        invoiceType.getBoolean("isvatinvoice")) ||
                        (invoiceType.getDynamicObjectType().getProperty("isproforma") != null &&
                                invoiceType.getBoolean("isproforma"))) {
                    // Each property is checked for existence before getBoolean, because the
                    // invoice-type object may lack these fields. Either flag being true is enough
                    // to show the detail section.
                    dynamicObject.set("showdetail", true);
                }
            }
        }
    }

    /**
     * Builds one new, unsaved er_billingpool object per model, in input order, and fills each
     * optional section only when the model provides it. Unset fields keep their defaults. The list
     * must not be null. If any model has no relation models, a KDBizException ends the whole call
     * and no list is returned.
     */
    public static List<DynamicObject> generatePoolDynamicOb(List<PoolGenerateModel> poolModels) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(poolModels.size());

        // All ids are reserved in one batch, and ids[i] belongs to poolModels.get(i).
        long[] ids = ORM.create().genLongIds("er_billingpool", poolModels.size());
        for (int i = 0; i < poolModels.size(); i++) {
            PoolGenerateModel poolModel = poolModels.get(i);
            long id = ids[i];
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
            // 默认类型
            QFilter poolTypeFilter = new QFilter("number", "=", "01");
            DynamicObject billPoolType = BusinessDataServiceHelper
                    .loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{poolTypeFilter});
            Long poolTypeId = 0L;
            if (billPoolType != null) {
                poolTypeId = (Long) billPoolType.getPkValue();
            }

            Long billTypeId = 0L;
            // 单据类别
            QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
            DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                    new QFilter[]{billTypeFilter});
            if (billType != null) {
                billTypeId = (Long) billType.getPkValue();
            }

            PoolHeadModel poolHeadModel = poolModel.getPoolHeadModel();

            // Maps each tax rate, with trailing zeros stripped, to its base-data rows, limited to
            // the head's cost company and tax category 1. Stripping matters because BigDecimal
            // keys compare scale: a stored 13.00 and an input "13.0" both become 1.3E+1 and match.
            // With no head model the map stays empty, so every later lookup misses.
            Map<BigDecimal, List<DynamicObject>> taxRateMap = new HashMap<>();
            if (poolHeadModel != null) {
            QFilter taxRateFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate", poolHeadModel.getCostCompanyId());
            taxRateFilter.and("taxcategoryid", "=", 1L);
            DynamicObjectCollection taxRateBaseData = QueryServiceHelper.query("bd_taxrate", "id,taxrate",
                    new QFilter[]{taxRateFilter});
            taxRateMap = taxRateBaseData.stream()
                    .collect(Collectors.groupingBy(taxRate -> taxRate.getBigDecimal("taxrate").stripTrailingZeros()));
            }

            if (poolHeadModel != null) {
                Date date = new Date();
                // The generated id is also written back into the caller's head model. It is set on
                // the object before getNumber, which receives the object.
                poolHeadModel.setId(id);
                dynamicObject.set("id", id);
                // The bill number comes from the code rule for the current request's organization,
                // not from the head's org id.
                String billNumber = CodeRuleServiceHelper
                        .getNumber("er_billingpool", dynamicObject, String.valueOf(RequestContext.get().getOrgId()));
                dynamicObject.set("billno", billNumber);
                dynamicObject.set("isexpensesync", Boolean.TRUE);
                // name stores the bill number given in the head model, while billno holds the
                // number just generated.
                dynamicObject.set("name", poolHeadModel.getBillNo());
                // The applier also becomes creator, modifier and auditor, and all three timestamps
                // share one Date instance.
                dynamicObject.set("applier_id", poolHeadModel.getApplierId());
                dynamicObject.set("creator_id", poolHeadModel.getApplierId());
                dynamicObject.set("createtime", date);
                dynamicObject.set("modifier_id", poolHeadModel.getApplierId());
                dynamicObject.set("modifytime", date);
                dynamicObject.set("auditor_id", poolHeadModel.getApplierId());
                dynamicObject.set("auditdate", date);
                // A null gather id falls back to the applier.
                dynamicObject.set("gather_id", poolHeadModel.getGatherId() == null ? poolHeadModel.getApplierId() : poolHeadModel.getGatherId());
                dynamicObject.set("company_id", poolHeadModel.getCompanyId());
                dynamicObject.set("costdept_id", poolHeadModel.getCostDeptId());
                dynamicObject.set("costcompany_id", poolHeadModel.getCostCompanyId());
                dynamicObject.set("org_id", poolHeadModel.getOrgId());
                // 使用成本归属公司
                Long validateOrgId = poolHeadModel.getValidateOrgId();
                // A null or 0 validate org falls back to the cost company. For example,
                // validateOrgId 0 with costCompanyId 100 stores 100.
                if (validateOrgId == null || validateOrgId == 0) {
                    validateOrgId = poolHeadModel.getCostCompanyId();
                }
                dynamicObject.set("validateorg_id", validateOrgId);
                dynamicObject.set("invoicetype_id", poolHeadModel.getInvoiceTypeId());
                // A null pool type or bill type in the head uses the looked-up default, which is 0
                // when the lookup missed.
                dynamicObject.set("billpooltype_id", poolHeadModel.getBillPoolTypeId() == null ? poolTypeId : poolHeadModel.getBillPoolTypeId());
                dynamicObject.set("billtype_id", poolHeadModel.getBillTypeId() == null ? billTypeId : poolHeadModel.getBillTypeId());
                dynamicObject.set("country_id", poolHeadModel.getCountryId());
                dynamicObject.set("countrystr", poolHeadModel.getCountryStr());
                // 项目负责人
                List<Long> projectower = poolHeadModel.getProjectower();
                if (CollectionUtils.isNotEmpty(projectower)) {
                    // Multi-select base-data field: each owner id becomes one row, with the id in
                    // fbasedataid_id.
                    DynamicObjectCollection projectowerCollection = dynamicObject.getDynamicObjectCollection("projectower");
                    for (Long projectowerId : projectower) {
                        DynamicObject projectowerDO = projectowerCollection.addNew();
                        projectowerDO.set("fbasedataid_id", projectowerId);
                    }
                }

                dynamicObject.set("invoiceDate", poolHeadModel.getInvoiceDate());
                dynamicObject.set("expiryPayDate", poolHeadModel.getExpiryPayDate());
                dynamicObject.set("invoiceNo", poolHeadModel.getInvoiceNo());
                dynamicObject.set("invoiceCode", poolHeadModel.getInvoiceCode());
                dynamicObject.set("projecttype_id", poolHeadModel.getProjectTypeId());
                dynamicObject.set("headexpenseitem_id", poolHeadModel.getExpenseItemId());
                dynamicObject.set("invoicecurrency_id", poolHeadModel.getInvoiceCurrencyId());
                dynamicObject.set("currency_id", poolHeadModel.getCurrencyId());
                dynamicObject.set("proxyMark", poolHeadModel.isProxyMark());
                dynamicObject.set("serialNo", poolHeadModel.getSerialNo());//校验码
                dynamicObject.set("invoiceStatus", poolHeadModel.getInvoiceStatus());
                dynamicObject.set("isRed", poolHeadModel.getIsRed());
                // The bill is built in saved status, and the submit in createPoolDynamicOb moves
                // it forward.
                dynamicObject.set("billStatus", "A");// 保存态
                dynamicObject.set("offset_invoice", poolHeadModel.isOffset_invoice());
                dynamicObject.set("offsetexpense", poolHeadModel.isOffsetExpense());
                dynamicObject.set("ismutilreimburse", poolHeadModel.isMutilReimburse());
                // 已抵扣金额
                dynamicObject.set("oriBalanceAmount", poolHeadModel.getOriBalanceAmount());
                // 关联单据类别
                dynamicObject.set("relBillType", poolHeadModel.getRelBillType());
                dynamicObject.set("relBill", poolHeadModel.getRelBill());
                dynamicObject.set("hasVoucher", poolHeadModel.isHasVoucher());
                // 票据凭证号
                dynamicObject.set("voucherNo", poolHeadModel.getVoucherNo());
                dynamicObject.set("invoiceFrom", poolHeadModel.getInvoiceFrom());
                dynamicObject.set("billCreateTime", poolHeadModel.getBillCreateTime());
                dynamicObject.set("invoicestatus", poolHeadModel.getInvoiceStatus());
            }
            PoolSellerPurchaserModel sellerPurchaserModel = poolModel.getPoolSellerPurchaserModel();
            // Seller and buyer fields are set only when this section is present. Otherwise they
            // keep the new object's defaults.
            if (sellerPurchaserModel != null) {
                dynamicObject.set("buyerorg_id", sellerPurchaserModel.getBuyerOrgId());
                dynamicObject.set("buyerOrgName", sellerPurchaserModel.getBuyerOrgName());
                dynamicObject.set("buyertaxno", sellerPurchaserModel.getBuyerTaxNo());
                dynamicObject.set("sellerOrg_id", sellerPurchaserModel.getSellerOrgId());
                dynamicObject.set("makeOutCompName", sellerPurchaserModel.getMakeOutCompName());
                dynamicObject.set("salertaxno_h", sellerPurchaserModel.getSalerTaxNo_h());
            }

            PoolTravelModel poolTravelModel = poolModel.getPoolTravelModel();
            // Trip data is copied as given, and the same applies to the vehicle section below.
            if (poolTravelModel != null) {
                dynamicObject.set("flighttrainnums", poolTravelModel.getFlightTrainNums());
                dynamicObject.set("seatgrade", poolTravelModel.getSeatGrade());
                dynamicObject.set("timegeton", poolTravelModel.getTimeGetOn());
                dynamicObject.set("timegetoff", poolTravelModel.getTimeGetOff());
                // 出发地
                dynamicObject.set("invoicefromcity", poolTravelModel.getInvoiceFromCity());
                // 目的地
                dynamicObject.set("invoicetocity", poolTravelModel.getInvoiceToCity());
                // 出发省
                dynamicObject.set("istartprovince", poolTravelModel.getiStartProvince());
                // 出发市
                dynamicObject.set("istartcity", poolTravelModel.getiStartCity());
                // 目的省
                dynamicObject.set("idestprovince", poolTravelModel.getiDestProvince());
                // 目的市
                dynamicObject.set("idestcity", poolTravelModel.getiDestCity());
                dynamicObject.set("passengername", poolTravelModel.getPassengerName());
                dynamicObject.set("customeridnumber", poolTravelModel.getCustomerIdNumber());
            }

            PoolVehicleModel poolVehicleModel = poolModel.getPoolVehicleModel();
            if (poolVehicleModel != null) {
                dynamicObject.set("vehplate", poolVehicleModel.getVehPlate());
                dynamicObject.set("vehicletype", poolVehicleModel.getVehicleType());
                dynamicObject.set("brand", poolVehicleModel.getBrand());
                dynamicObject.set("vincode", poolVehicleModel.getVinCode());
                dynamicObject.set("enginenum", poolVehicleModel.getEngineNum());
                dynamicObject.set("regnum", poolVehicleModel.getRegNum());
                dynamicObject.set("vehicleremark", poolVehicleModel.getVehicleRemark());
            }

            PoolAmountModel poolAmountModel = poolModel.getPoolAmountModel();
            // Amounts are copied without any checks or recalculation. The tax rate is then
            // resolved to a base-data id.
            if (poolAmountModel != null) {
                dynamicObject.set("totalamount", poolAmountModel.getTotalAmount());
                String allTaxRate = poolAmountModel.getAllTaxRate();
                Long baseAllTaxRateId = null;
                // A blank rate leaves baseAllTaxRateId null. A non-numeric rate logs a warning and
                // also leaves it null, but the raw string is still stored below. When several base
                // rows share a rate, the first row's id is used.
                if (StringUtils.isNotEmpty(allTaxRate)) {
                    try {
                        BigDecimal taxRateDecimal = new BigDecimal(allTaxRate).stripTrailingZeros();
                        if (taxRateMap.containsKey(taxRateDecimal)) {
                            baseAllTaxRateId = taxRateMap.get(taxRateDecimal).get(0).getLong("id");
                        }
                    } catch (NumberFormatException e) {
                        log.warn("allTaxRate is not number : " + allTaxRate);
                    }
                }

                dynamicObject.set("alltaxrate", allTaxRate);
                // An explicit base tax-rate id in the model wins over the looked-up one.
                dynamicObject.set("basealltaxrate_id", poolAmountModel.getBaseAllTaxRateId() == null ? baseAllTaxRateId :
                        poolAmountModel.getBaseAllTaxRateId());
                dynamicObject.set("taxdetails", poolAmountModel.getTaxDetails());
                dynamicObject.set("taxamount_invoice", poolAmountModel.getTaxAmount_invoice());
                dynamicObject.set("invoicenotaxamount", poolAmountModel.getInvoiceNoTaxAmount());
                dynamicObject.set("withholdingtaxrate", poolAmountModel.getWithholdingTaxrate());
                dynamicObject.set("withholdingtaxamount", poolAmountModel.getWithholdingTaxAmount());
                dynamicObject.set("curwithholdingtaxamount", poolAmountModel.getCurWithholdingTaxAmount());
                // 合计金额
                dynamicObject.set("gathertotalamount", poolAmountModel.getGatherTotalAmount());
                dynamicObject.set("gathertaxamount", poolAmountModel.getGatherTaxAmount());
                dynamicObject.set("insurancepremium", poolAmountModel.getInsurancePremium());
                dynamicObject.set("airconstfee", poolAmountModel.getAirConstFee());
                dynamicObject.set("othertotaltaxamount", poolAmountModel.getOtherTotalTaxAmount());
            }

            List<PoolExpenseModel> poolExpenseModels = poolModel.getPoolExpenseModels();
            if (CollectionUtils.isNotEmpty(poolExpenseModels)) {
                // One entry row is added per expense model, in list order.
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (PoolExpenseModel expenseModel : poolExpenseModels) {
                    DynamicObject expenseDynamicObject = entryEntity.addNew();
                    expenseDynamicObject.set("goodsname", expenseModel.getGoodsName());
                    expenseDynamicObject.set("goodscode", expenseModel.getGoodsCode());
                    expenseDynamicObject.set("specmodel", expenseModel.getSpecModel());
                    expenseDynamicObject.set("unit_id", expenseModel.getUnitId());
                    expenseDynamicObject.set("num", expenseModel.getNum());
                    expenseDynamicObject.set("unitprice", expenseModel.getUnitPrice());
                    expenseDynamicObject.set("entryamount", expenseModel.getEntryAmount());
                    String invoiceItemTaxRate = expenseModel.getInvoiceItemTaxRate();
                    Long baseAllTaxRateId = null;
                    // Each item's rate is resolved through the same map as the head rate. Unlike
                    // the head, an item has no explicit id that could override the lookup.
                    if (StringUtils.isNotEmpty(invoiceItemTaxRate)) {
                        try {
                            BigDecimal itemTaxRateDecimal = new BigDecimal(invoiceItemTaxRate).stripTrailingZeros();
                            if (taxRateMap.containsKey(itemTaxRateDecimal)) {
                                baseAllTaxRateId = taxRateMap.get(itemTaxRateDecimal).get(0).getLong("id");
                            }
                        } catch (NumberFormatException e) {
                            log.warn("allTaxRate is not number : " + invoiceItemTaxRate);
                        }
                    }
                    expenseDynamicObject.set("invoiceitemtaxrate", invoiceItemTaxRate);
                    expenseDynamicObject.set("invoiceitembasetaxrate", baseAllTaxRateId);
                    expenseDynamicObject.set("invoiceitemtaxamount", expenseModel.getInvoiceItemTaxAmount());
                    expenseDynamicObject.set("excludeamount", expenseModel.getExcludeAmount());
                }
            }

            PoolOtherModel otherModel = poolModel.getPoolOtherModel();
            if (otherModel != null) {
                dynamicObject.set("sequencenum", otherModel.getSequenceNum());
                dynamicObject.set("invoiceIsChange", otherModel.getInvoiceIsChange());
                dynamicObject.set("ie_validatest", otherModel.getIe_validaTest());
                dynamicObject.set("validatemessage", otherModel.getValidateMessage());
            }

            List<PoolRelationModel> poolRelationModels = poolModel.getPoolRelationModels();
            // At least one relation model is required for every bill. The exception discards the
            // objects already built for earlier models.
            if (poolRelationModels == null || poolRelationModels.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请维护生成账单池的记账信息模型。", "PoolUtils_0", "fi-er-business"));
            }

            // Only the first relation model becomes a voucher row, and any further ones are
            // ignored.
            PoolRelationModel relationModel = poolRelationModels.get(0);
            DynamicObjectCollection voucherEntity = dynamicObject.getDynamicObjectCollection("voucherentity");
            DynamicObject voucher = voucherEntity.addNew();
            voucher.set("relbillid", relationModel.getRelBillId());
            voucher.set("relentryid", relationModel.getRelEntryId());
            voucher.set("entityid", relationModel.getEntityId());
            voucher.set("relbills", relationModel.getRelbills());

            dynamicObjects.add(dynamicObject);
        }
        return dynamicObjects;
    }

    /**
     * 获取多报销行关联的所有单据
     *
     * @return list 单据ID
     */
    public static List<String> getMultReimBillIds(IDataModel dataModel) {
        // Returns the ids, as strings, of the pool bills linked from the form's invoice rows,
        // followed by every relbillid on those pools' voucher rows. For example, rows pointing to
        // pools 11 and 12, where pool 11 has a voucher row with relbillid 50, give
        // ["11","12","50"]. Duplicates are kept. The result is empty when the form, the rows or
        // the needed fields are missing, or when none of the pool bills is found.
        MainEntityType dataEntityType = dataModel.getDataEntityType();
        if (dataEntityType.getProperty("invoiceentry") == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection invoiceEntry = dataModel.getEntryEntity("invoiceentry");
        if (invoiceEntry == null || invoiceEntry.isEmpty()) {
            return new ArrayList<>();
        }

        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        if (invoiceEntryType.getProperty("ismutilreimburse") == null ||
                invoiceEntryType.getProperty("ispool") == null ||
                invoiceEntryType.getProperty("billingpoolid") == null) {
            return new ArrayList<>();
        }


        // A row counts when ispool is true and its billingpoolid is non-zero. ismutilreimburse
        // must exist on the row type but is not checked here.
        List<Long> billingPoolIds = invoiceEntry.stream()
                .filter(invoice -> invoice.getBoolean("ispool") && invoice.getLong("billingpoolid") != 0)
                .map(invoice -> invoice.getLong("billingpoolid"))
                .collect(Collectors.toList());
        if (billingPoolIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] dynamicObjects = BillingPoolConfigUtils.queryBillingPoolByIds(billingPoolIds);
        if (dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        List<Long> billIds = new ArrayList<>();
        // The pool ids come first, and the related bill ids follow in the order the pools were
        // returned by the query.
        billIds.addAll(billingPoolIds);
        for (DynamicObject billingPool : dynamicObjects) {
            DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
            if (!voucherEntity.isEmpty()) {
                List<Long> relBillIds = voucherEntity.stream()
                        .map(entity -> entity.getLong("relbillid"))
                        .collect(Collectors.toList());
                billIds.addAll(relBillIds);
            }
        }
        return billIds.stream().map(id -> id.toString()).collect(Collectors.toList());
    }

    /**
     * Returns false whenever the multi-dimension setting is "2", before any other check. A null
     * entity and a billing-pool bill both return true. Any other entity returns true only when at
     * least one invoice row has ismutilreimburse or ispool set.
     */
    public static boolean isMultReim(DynamicObject dataEntity) {
        String multDimension = ErStdConfig.getMultDimension();
        if ("2".equals(multDimension)) {
            return false;
        }
        if (dataEntity == null) {
            return true;
        }
        if (dataEntity.getDataEntityType().getName().equals("er_billingpool")) {
            return true;
        }
        // Forms without invoice rows, or whose row type lacks either flag field, return false
        // rather than failing in getBoolean.
        if (!dataEntity.containsProperty("invoiceentry")) {
            return false;
        }
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return false;
        }

        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        if (invoiceEntryType.getProperty("ismutilreimburse") == null ||
                invoiceEntryType.getProperty("ispool") == null) {
            return false;
        }
        return invoiceEntry.stream().anyMatch(
                invoice -> invoice.getBoolean("ismutilreimburse") || invoice.getBoolean("ispool"));
    }


    /**
     * Opens the pool bill in a new main tab in view status, with rights already granted. Nothing
     * happens when no bill with that id exists.
     */
    public static final void viewBillingPoolBill(IFormView view, Long poolId) {
        boolean exists = QueryServiceHelper.exists("er_billingpool", poolId);
        if (exists) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(poolId);
            parameter.setFormId("er_billingpool");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setHasRight(true);
            view.showForm(parameter);
        }
    }

    /**
     * Maps the serial number of each pool bill to the scope entries that a repeat check should
     * cover. On a form with invoice rows, each linked pool adds its own entry (pool id and entity
     * name) followed by one entry per voucher row. On a pool bill form, the bill's own voucher
     * rows are used. Otherwise the map is empty.
     */
    public static Map<String, List<RepeatScope>> getMultReimScope(IDataModel dataModel) {
        Map<String, List<RepeatScope>> scopeMap = new HashMap<>();
        MainEntityType dataEntityType = dataModel.getDataEntityType();
        if (dataEntityType.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = dataModel.getEntryEntity("invoiceentry");
            if (invoiceEntry == null || invoiceEntry.isEmpty()) {
                return scopeMap;
            }

            DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
            if (invoiceEntryType.getProperty("ismutilreimburse") == null ||
                    invoiceEntryType.getProperty("ispool") == null ||
                    invoiceEntryType.getProperty("billingpoolid") == null) {
                return scopeMap;
            }

            // Here a row must have both ismutilreimburse and ispool set and a non-zero pool id,
            // which is stricter than in getMultReimBillIds.
            List<Long> billingPoolIds = invoiceEntry.stream()
                    .filter(invoice -> invoice.getBoolean("ismutilreimburse") && invoice.getBoolean("ispool") &&
                            invoice.getLong("billingpoolid") != 0)
                    .map(invoice -> invoice.getLong("billingpoolid"))
                    .collect(Collectors.toList());
            if (billingPoolIds.isEmpty()) {
                return scopeMap;
            }
            DynamicObject[] dynamicObjects = BillingPoolConfigUtils.queryBillingPoolByIds(billingPoolIds);
            if (dynamicObjects.length == 0) {
                return scopeMap;
            }
            for (DynamicObject billingPool : dynamicObjects) {
                Long poolId = (Long) billingPool.getPkValue();
                String serialNo = billingPool.getString("serialno");
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // The extra slot is for the pool's own entry. Pools with the same serial number
                // share one key, so the later pool's list replaces the earlier one.
                List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size() + 1);
                // The list is put into the map before it is filled, and filling it afterwards
                // updates the same list the map holds.
                scopeMap.put(serialNo, scopes);
                RepeatScope poolScope = new RepeatScope();
                poolScope.setExpenseId(String.valueOf(poolId));
                poolScope.setEntityId(billingPool.getDataEntityType().getName());
                scopes.add(poolScope);
                for (DynamicObject relation : voucherEntity) {
                    long relBillId = relation.getLong("relbillid");
                    String entityId = relation.getString("entityid");
                    RepeatScope repeatScope = new RepeatScope();
                    repeatScope.setExpenseId(String.valueOf(relBillId));
                    repeatScope.setEntityId(entityId);
                    scopes.add(repeatScope);
                }
            }
        } else if (dataEntityType.getProperty("voucherentity") != null) {
            // On the pool bill form, only the related bills are added, not the bill's own id. The
            // map has at most this one key.
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObjectCollection voucherEntity = dataModel.getEntryEntity("voucherentity");
            String serialNo = dataEntity.getString("serialno");
            List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size());
            for (DynamicObject relation : voucherEntity) {
                long relBillId = relation.getLong("relbillid");
                String entityId = relation.getString("entityid");
                RepeatScope repeatScope = new RepeatScope();
                repeatScope.setExpenseId(String.valueOf(relBillId));
                repeatScope.setEntityId(entityId);
                scopes.add(repeatScope);
            }
            scopeMap.put(serialNo, scopes);
        }
        return scopeMap;
    }

}
