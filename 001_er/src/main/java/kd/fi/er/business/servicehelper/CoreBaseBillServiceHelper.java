/*
 * Static helpers for expense and trip reimbursement bills. They build a new bill's header values
 * from the applier and resolve company, cost company and funding org through the platform's
 * org-unit services. They fill payee account rows, keep the default trip expense detail rows in
 * step with the chosen vehicles, compute expected repayment dates, and build F7 filters for
 * appliers, applier orgs and payee accounts. Two fixed maps translate vehicle codes to
 * expense-item attributes and back, and a per-thread trace cache memoizes account-org lookups
 * within one request trace. Most methods write straight into an IDataModel, and several wrap
 * writes in beginInit/endInit.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.sysparam.ApplierSelectRangeEnum;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * Every member is static. Of the script annotations, only the four initDefaultAccountEntry
 * overloads and initSupplierAccountEntry carry KSMethod.
 */
@KSObject
public class CoreBaseBillServiceHelper {

    private static Log logger = LogFactory.getLog(CoreBaseBillServiceHelper.class);
    /**
     * These fixed expense-item primary keys are read only by the legacy methods
     * filterEnableTripItem, the one-argument dataBeforeChange and chooseTripVehicle. The newer
     * vehicle path resolves item ids per company through getInitTripExpenseItem instead.
     */
    private static Long planeExpense = 100009L;// 飞机费
    private static Long trainExpense = 100010L;// 火车费
    private static Long busExpense = 100011L;// 汽车费
    private static Long othersExpense = 100013L;// 其他费用
    private static Long shipExpense = 100015L;// 轮船费

    /**
     * 交通工具 -> 费用项目类别
     */
    public static final Map<String, String> attributeRelate;

    /**
     * 费用项目类别 -> 交通工具
     */
    public static final Map<String, String> VEHICLERELATE;

    // 按请求链路缓存核算组织的查询结果
    private static ThreadLocal<TraceCache<String, Long>> accountOrgTL = ThreadLocal.withInitial(() -> new TraceCache<>());

    static {
        // Vehicle code to attribute: "1"→"2", "2"→"4", "3"→"3", "4"→"7", "5"→"6".
        // getInitTripExpenseItem only queries attributes "2", "3", "4" and "7", so vehicle "5"
        // (attribute "6") never resolves to an item id in mulTripVehicle and gets no default row
        // from it.
        Map<String, String> vehicleToAttribute = new HashMap<>();
        vehicleToAttribute.put("1", "2");
        vehicleToAttribute.put("2", "4");
        vehicleToAttribute.put("3", "3");
        vehicleToAttribute.put("4", "7");
        vehicleToAttribute.put("5", "6");
        attributeRelate = Collections.unmodifiableMap(vehicleToAttribute);

        // Exact inverse of the map above, so a round trip through both maps returns the starting
        // code for each of the five listed values; filterNotInTripItem relies on this.
        Map<String, String> attributeToVehicle = new HashMap<>();
        attributeToVehicle.put("2", "1");
        attributeToVehicle.put("4", "2");
        attributeToVehicle.put("3", "3");
        attributeToVehicle.put("7", "4");
        attributeToVehicle.put("6", "5");

        VEHICLERELATE = Collections.unmodifiableMap(attributeToVehicle);
    }


    /**
     * @param applierId 申请人id
     * @return 单据初始值
     */
    @SdkDeprecated
    public static Map<String, Object> createNewData(Long applierId) {
        // Passes a null department, so getUserMap is not given a specific org for a user who
        // belongs to several.
        return createNewData(applierId, null);
    }

    /**
     * @param applierId 申请人id
     * @param deptIdDefalut 申请人id所在组织id
     * @return Map<String, Object>
     * @description 获取当前申请人的报销单基本信息，兼容兼任情况
     *              （当前申请人存在多个兼任组织，则该deptId表示用户在表单指定的组织，若无则取默认兼任组织）
     */
    public static Map<String, Object> createNewData(Long applierId, Long deptIdDefalut) {
        // Keys are bill field names, so the map can be applied to a bill with initObjByMap.
        Map<String, Object> billMap = new HashMap<>();
        // A null applier or a user with no user data yields an empty map, and applying it through
        // initObjByMap then changes nothing.
        if (applierId == null) {
            return billMap;
        }

        Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId, deptIdDefalut, false);
        if (userMap.isEmpty()) {
            return billMap;
        }
        // The user's org fills both the applying org and the cost department.
        DynamicObject dept = (DynamicObject) userMap.get("org");
        billMap.put("applier", applierId);
        billMap.put("org", dept);
        billMap.put("costdept", dept);
        Long deptId = null;
        Long companyId = null;
        // company and costcompany are set only when the user has an org; otherwise companyId stays
        // null and the currency lookup below runs with null inputs.
        if (dept != null) {
            deptId = (Long) dept.getPkValue();
            companyId = initCompanyByDept(deptId);
            billMap.put("company", companyId);
            // The cost company comes from getAccountOrgId and can be null when no account org is
            // found.
            billMap.put("costcompany", getAccountOrgId(deptId));
        }
        billMap.put("tel", userMap.get("tel"));
        billMap.put("applierpositionstr", userMap.get("applierpositionstr"));
        // The base currency is resolved from company and cost company; the currency key is left
        // out entirely when no currency is found, so an existing value is not overwritten.
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, billMap.get("costcompany"));
        if (currencyId != null) {
            billMap.put("currency", currencyId);
        }
        // "A" is the status that setFromStatus maps to the EDIT operation status.
        billMap.put("billstatus", "A");
        // The creator is the logged-in user, which differs from applier when the bill is filled
        // for someone else.
        billMap.put("creator", CommonServiceHelper.getCurrentUserID());

        return billMap;
    }

    @SdkDeprecated
    public static Long initCompanyByDept(Long deptId) {
        // Starts at 0 rather than null, so that if the delegation lookup throws, the fallback test
        // below still fires.
        Long companyId = 0L;
        // 1-按组织委托关系获取
        try {
            String fromOrgType = "01";
            String toOrgType = "01";
            Long billTypeId = 0L;
            // First stage: the org delegation relation from deptId, using type code "01" on both
            // sides and a zero bill type.
            companyId = kd.bos.servicehelper.org.OrgServiceHelper.getToOrg(fromOrgType, toOrgType, deptId, billTypeId);
        } catch (Exception e) {
            // Failures are only logged, and the method continues to the fallback.
            logger.error("initCompanyByDept:" + ThrowableHelper.toString(e));
        }
        // 2-未获取到，走兜底逻辑
        Long companyId2 = null;
        // Fallback when the delegation lookup gave null or 0: the company above deptId, memoized
        // in ActionLocalCache under the given key string and deptId, so repeated calls in the same
        // action reuse the lookup.
        if (companyId == null || companyId == 0) {
            companyId2 = ActionLocalCache.get().get("kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY", deptId, () -> {
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                Long _companyId = null;
                if (company != null) {
                    _companyId = (Long) company.get("id");
                }
                return _companyId;
            });
        }
        logger.info("initCompanyByDept-companyId-1:{},dept:{},companyId2:{}", companyId, deptId, companyId2);

        // The fallback result wins when present; otherwise the first-stage value is returned, so
        // the result can be null or 0 when neither stage finds a company.
        return companyId2 == null ? companyId : companyId2;
    }

    /**
     * 查找到上级组织是支付单位的组织
     */
    public static DynamicObject getFundingOrg(DynamicObject company) {
        // Three stages in order: the company itself if it has org function "08", then the single
        // delegated target org, then a walk up the parent chain.
        boolean isAssetItself = OrgUnitServiceHelper.checkOrgFunction(ErCommonUtils.getPk(company), "08");
        if (isAssetItself) {
            logger.info("支付公司为自己：" + ErCommonUtils.getPk(company));
            return company;
        }
        List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "08",
                ErCommonUtils.getPk(company), false);
        // Only exactly one delegated org is accepted; zero or several fall through to the parent
        // walk.
        if (allToOrg.size() == 1) {
            DynamicObject paycompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", allToOrg.get(0))});
            logger.info("支付公司为委托，id" + ErCommonUtils.getPk(paycompany));
            return paycompany;
        }

        // Reached when neither the company nor a unique delegate qualifies.
        return parentNodeIsFundingOrg(ErCommonUtils.getPk(company));
    }

    /**
     * 上级组织为支付公司，取得上级组织
     */
    private static DynamicObject parentNodeIsFundingOrg(Long company) {
        // Stays null, and is returned as null, when the org has no direct superior in tree "10".
        DynamicObject fundingOrg = null;
        // 查询直接上级组织
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(company));
        // Recurses one level per ancestor until a parent with function "08" is found or the top of
        // the tree is reached, so depth equals the distance to the qualifying ancestor.
        if (directSuperiorOrg.size() != 0) {
            Long parent = directSuperiorOrg.get(company);
            boolean parentIsFundingOrg = OrgUnitServiceHelper.checkOrgFunction(parent, "08");
            if (parentIsFundingOrg) {
                fundingOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", parent)});
            } else {
                fundingOrg = parentNodeIsFundingOrg(parent);
            }
        }
        logger.info("上级组织id：" + ErCommonUtils.getPk(fundingOrg));
        return fundingOrg;
    }

    /**
     * 利用hashmap字段赋值
     *
     * @param billObj
     * @param billMap
     */
    @SdkDeprecated
    public static void initObjByMap(Object billObj, Map<String, Object> billMap) {
        // Null inputs and billObj types other than DynamicObject and IDataModel are ignored
        // silently.
        if (billObj == null || billMap == null) {
            return;
        }
        // On a DynamicObject every map key is set without checking that the property exists.
        if (billObj instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) billObj;
            for (Map.Entry<String, ? extends Object> entry : billMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                dynamicObject.set(key, ErCommonUtils.getObjectValue(value));
            }
        } else if (billObj instanceof IDataModel) {
            IDataModel billModel = (IDataModel) billObj;
            for (Map.Entry<String, ? extends Object> entry : billMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // On a model, keys with no matching property are skipped, so a map from
                // createNewData can be applied to bills that lack fields such as tel.
                if (billModel.getProperty(key) != null) {
                    billModel.setValue(key, ErCommonUtils.getObjectValue(value));
                }
            }
        }
    }

    /**
     * Passes the same mutable map, so anything the extension adds or changes is seen by whoever
     * applies the map afterwards.
     */
    public static void extService(IFormView view, Map<String, Object> billMap) {
        // 通过facade调用扩展组件
        ErExpandServiceFacade.get().invokeInitNewDataMap(view, billMap);
    }

    /**
     * 获取费用项目
     *
     * @param companyId
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> getTripExpenseItems(Long companyId) {
        // Always restricted to enabled items. The company's base-data filter is added only for a
        // positive id and when the service returns one, so a null or non-positive id loads enabled
        // items across all orgs.
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
        if (companyId != null && companyId > 0) {
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
            if (baseFilter != null) {
                queryFilter.and(baseFilter);
            }
        }
        return loadTripItems(new QFilter[]{queryFilter});
    }

    /**
     * Same selection as getTripExpenseItems, narrowed further to items flagged isdefault.
     */
    public static List<DynamicObject> getDefaultTripExpenseItems(Long companyId) {
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);

        if (companyId != null && companyId > 0) {
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
            if (baseFilter != null) {
                queryFilter.and(baseFilter);
            }
        }
        queryFilter.and(new QFilter("isdefault", "=", true));

        return loadTripItems(new QFilter[]{queryFilter});
    }

    /**
     * 统一加载费用项目的调用
     *
     * @param qFilters
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> loadTripItems(QFilter[] qFilters) {
        // Fixed field list shared by both item queries above. The results are sorted by number
        // ascending and copied into a mutable list of the same order.
        String selectPropties = "id,number,name,status,enable,creator,org,comment,modifier,createorg,isdefault," +
                "isvactax,attribute,longnumber,expenseitemicon,isinit,ctrltype,taxrate,isoffset";
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem", selectPropties, qFilters, "number asc");
        List<DynamicObject> resultList = new ArrayList(expenseItems.length);
        for (DynamicObject expenseItem : expenseItems) {
            resultList.add(expenseItem);
        }
        return resultList;
    }

    @SdkDeprecated
    public static void addDefaultTripExpenseEntry(IDataModel model, int tripRowIndex) {

        // The trip row index must exist in tripentry; the detail rows added here belong to that
        // trip row.
        DynamicObjectCollection detailedEntrys = ((DynamicObjectCollection) model.getValue("tripentry")).get(tripRowIndex)
                .getDynamicObjectCollection("entryentity");
        List<String> exsitExpItems = new ArrayList();
        for (DynamicObject entry : detailedEntrys) {
            exsitExpItems.add(entry.getString("expenseitem.attribute"));
        }
        // Null attributes are dropped so the not-in filter compares only real values; with no
        // existing rows the not-in list is empty.
        exsitExpItems.removeIf(m -> m == null);
        QFilter qA = new QFilter("enable", "=", Boolean.TRUE);
        qA.and("isdefault", "=", true);
        qA.and("attribute", "not in", exsitExpItems);

        // The business item narrows the choice only when the property exists, a value is set and
        // its item list is non-empty; an empty list imposes no restriction.
        if (model.getProperty("bizitem") != null && model.getValue("bizitem") != null) {
            DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
            Set<Long> tripItems = bizItem.getDynamicObjectCollection("tripexpenseitementity").stream()
                    .map(m -> ErCommonUtils.getPk(m.get("tripexpenseitem"))).filter(n -> n != null).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(tripItems)) {
                qA.and("id", "in", tripItems);
            }
        }
        DynamicObject compay = (DynamicObject) model.getValue("company");
        if (compay != null) {
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compay.getLong("id"));
            if (baseFilter != null) {
                qA.and(baseFilter);
            }
        }
        DynamicObject[] expenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem", "id,attribute,isoffset,taxrate,isvactax,expenseitemicon", new QFilter[]{qA},
                "number asc");
        List<DynamicObject> resultList = new ArrayList(expenseItems.length);
        for (DynamicObject expenseItem : expenseItems) {
            resultList.add(expenseItem);
        }
        // 排序
        List<String> sortRef = Arrays.asList("2", "3", "4", "5", "1", "6", "0");
        resultList.sort((u, v) -> sortRef.indexOf(u.getString("attribute")) - sortRef.indexOf(v.getString("attribute")));

        int count = resultList.size();
        if (count > 0) {
            // The trip row is made current first so that the batch of entryentity rows is created
            // under it.
            model.setEntryCurrentRowIndex("tripentry", tripRowIndex);
            int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", count);
            Object currencyId = null;
            BigDecimal exchangerate = null;

            // Card-grid bills skip the trip-level currency and rate, so they fall back to the
            // header currency and a rate of 1 below.
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                currencyId = ErCommonUtils.getPk(model.getValue("tripcurrency", tripRowIndex));
                exchangerate = (BigDecimal) model.getValue("tripexchangerate", tripRowIndex);
            }
            if (currencyId == null) {
                currencyId = ErCommonUtils.getPk(model.getValue("currency"));
            }
            if (exchangerate == null) {
                exchangerate = BigDecimal.ONE;
            }
            // The quote type defaults to "0" when the bill has no tripquotetype field or it is
            // empty.
            String quoteType = model.getProperty("tripquotetype") == null ? "0"
                    : ObjectUtils.defaultIfNull((String) model.getValue("tripquotetype"), "0");
            Object tripDay = model.getValue("tripday", tripRowIndex);
            int i = 0;
            for (int rowIndex : rowIndexs) {

                // resultList and rowIndexs both have count entries, and i pairs each new row with
                // its item in sorted order.
                DynamicObject expenseItem = resultList.get(i);
                model.setValue("expenseitem", expenseItem.getPkValue(), rowIndex, tripRowIndex);
                // isovercheck is set to the opposite of the item's noinvoice flag, only when the
                // bill has the field and the loaded item carries that property.
                if (model.getProperty("isovercheck") != null && expenseItem.containsProperty("noinvoice")) {
                    boolean isNoInvoice = expenseItem.getBoolean("noinvoice");
                    model.setValue("isovercheck", !isNoInvoice, rowIndex, tripRowIndex);
                }
                //  初始化币别
                model.setValue("entrycurrency", currencyId, rowIndex, tripRowIndex);
                // The standard currency column is filled only when the TravelCurrencyControl
                // config is "1".
                if (model.getProperty("stdentrycurrency") != null && "1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
                    model.setValue("stdentrycurrency", currencyId, rowIndex, tripRowIndex);
                }
                model.setValue("detailquotetype", quoteType, rowIndex, tripRowIndex);
                model.setValue("exchangerate", exchangerate, rowIndex, tripRowIndex);
                if (!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                    model.setValue("pic", expenseItem.getString("expenseitemicon"), rowIndex, tripRowIndex);
                    model.setValue("daycount", tripDay, rowIndex, tripRowIndex);
                }
                // Called last for each row, after currency, rate and quote type are set on it.
                TripReimburseServiceHelper.whenTripItemChanged(model, expenseItem, rowIndex, tripRowIndex);
                i++;
            }
        }

    }

    @KSMethod
    @SdkDeprecated
    public static int initDefaultAccountEntry(IDataModel model) {
        // When the bill has no applier, the current user's default account is used.
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        Long userId = CommonServiceHelper.getCurrentUserID();
        applierId = applierId != null ? applierId : userId;
        return initDefaultAccountEntry(model, applierId);
    }

    @KSMethod
    public static int initDefaultAccountEntry(IDataModel model, Long userId) {
        // Always appends a fresh account row; existing rows are kept.
        int rowIndex = model.createNewEntryRow("accountentry");
        return initDefaultAccountEntry(model, rowIndex, userId);
    }

    @KSMethod
    public static int initDefaultAccountEntry(IDataModel model, int rowIndex) {
        // This overload fills the given row with the current user's default account, not the
        // applier's.
        Long userId = CommonServiceHelper.getCurrentUserID();
        return initDefaultAccountEntry(model, rowIndex, userId);
    }

    @KSMethod
    public static int initDefaultAccountEntry(IDataModel model, int rowIndex, Long userId) {
        // The default account may be null; fillAccountEntry then still sets pay mode and the other
        // non-account fields.
        DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
        fillAccountEntry(model, rowIndex, defaultAccount);
        return rowIndex;
    }

    @SdkDeprecated
    public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject defaultAccount) {
        // Stays null when no pay mode is on the row and no default pay mode exists; null is then
        // treated like a non-cash settlement below.
        String settlementtype = null;
        DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
        if (payMode == null) {// 未选择支付方式时取默认支付方式
            payMode = PayeeServiceHelper.getDefaultPayMode();
            if (payMode != null) {
                settlementtype = payMode.getString("settlementtype");
            }
            model.setValue("paymode", ErCommonUtils.getPk(payMode), rowIndex);
        } else {
            settlementtype = payMode.getString("settlementtype");
        }
        Object payerType = model.getValue("payertype", rowIndex);
        // "0" when the bill has no company, so the account-currency branch below is not taken.
        String isgetaccountcurrency = "0";
        // 判断报销单据是否采用和付款账号一致的币别
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // Account fields are written only when a default account exists and the row's payer type
        // is PAYER; other payer types keep whatever the row already has.
        if (defaultAccount != null && PayerTypeEnum.PAYER.getType().equals(payerType)) {
            DynamicObject payerCurrency = (DynamicObject) defaultAccount.get("currency");
            // 参数启用时取收款账号的币别
            if ("1".equals(isgetaccountcurrency)) {
                // With the parameter on but no currency on the account, the account currency is
                // cleared and the rate is set to zero with quote type "0".
                Long tragCurrency = payerCurrency == null ? null : (Long) payerCurrency.getPkValue();
                if (tragCurrency != null) {
                    // The rate map may lack either value; missing entries become quote type "0"
                    // and rate zero, not 1.
                    Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(
                            tragCurrency, model, model.getDataEntity(), 3);
                    String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                    BigDecimal accchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
                    // 汇率处理
                    model.setValue("accexchangerate", accchangeRate, rowIndex);
                    model.setValue("accquotetype", quoteType, rowIndex);
                    model.setValue("accountcurrency", tragCurrency, rowIndex);
                } else {
                    model.setValue("accountcurrency", tragCurrency, rowIndex);
                    model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
                    model.setValue("accquotetype", "0", rowIndex);
                }

            } else {
                // With the parameter off, the account currency copies the header currency at a
                // fixed rate of 1.
                model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), rowIndex);
                model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
            }
            model.setValue("payer", defaultAccount.get("id"), rowIndex);
            model.setValue("payername", defaultAccount.get("outpayer"), rowIndex);
            // 现金结算不带出银行账号信息
            if (settlementtype == null || !"0".equals(settlementtype)) {
                model.setValue("payeraccount", defaultAccount.get("payeraccount"), rowIndex);
                model.setValue("payeraccount02", defaultAccount.get("payeraccount02"), rowIndex);
                model.setValue("payeraccount01", defaultAccount.get("payeraccount01"), rowIndex);
                PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccountname", defaultAccount.get("payeraccountname"), rowIndex);
                model.setValue("payerbank", ErCommonUtils.getPk(defaultAccount.getDynamicObject("payerbank")), rowIndex);
            }

            // When the header iscurrency flag is true, the account's own currency overrides
            // whatever account currency was set above, whatever the parameter value.
            Boolean isCurrency = (Boolean) model.getValue("iscurrency"); // 是否币别
            if (isCurrency) {
                DynamicObject currency = defaultAccount.getDynamicObject("CURRENCY"); // 账号币别
                if (currency != null) {
                    model.setValue("accountcurrency", currency.getPkValue(), rowIndex);

                }
            }
        }
        // Turning the parameter on also forces the header iscurrency flag true, even when no
        // default account exists.
        if ("1".equals(isgetaccountcurrency)) {
            model.setValue("iscurrency", Boolean.TRUE);
        }
        // 报销单据的收款行同步费用承担公司
        if (ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName())
                || ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())
                || ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
            IDataEntityProperty costCompanyProp = model.getProperty("acccostcompany");
            if (costCompanyProp != null) {
                model.setValue("acccostcompany", model.getValue("costcompany"), rowIndex);
            }
        }
        // Runs on every path, after all account fields are set.
        PayeeServiceHelper.clearLimitInfo(model);
    }

    @KSMethod
    public static void initSupplierAccountEntry(IDataModel model, IFormView view, ListSelectedRow selectedRow) {

        // The selected row's primary key is taken as a Long supplier id.
        Long supplierId = (Long) selectedRow.getPrimaryKeyValue();

        DynamicObject supplierObj = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        DynamicObjectCollection entry_banks = supplierObj.getDynamicObjectCollection("entry_bank");
        DynamicObject accountCurrency = (DynamicObject) model.getValue("currency");
        // Writes into the current account row rather than creating one, so the caller must have an
        // account row selected.
        int rowIndex = model.getEntryCurrentRowIndex("accountentry");

        model.setValue("supplier", supplierId, rowIndex);

        if (entry_banks != null && entry_banks.size() > 0) {

            // Maps each bank row id to its default flag; the map is only used to test whether any
            // row is flagged default.
            Map map = new HashMap();
            for (DynamicObject entry_bank : entry_banks) {
                long entry_bankId = (Long) entry_bank.getPkValue();
                boolean isdefault_bank = entry_bank.getBoolean("isdefault_bank");
                map.put(entry_bankId, isdefault_bank);
                // Each default row writes its fields, so with several default rows the last one
                // wins.
                if (isdefault_bank) {
                    DynamicObject bank = entry_bank.getDynamicObject("bank");
                    String bankaccount = entry_bank.getString("bankaccount");
                    DynamicObject currency = entry_bank.getDynamicObject("currency");
                    Map<String, String> ret = PayeeServiceHelper.getAllTypePayerAccount(bankaccount);
                    model.setValue("payeraccount", bankaccount, rowIndex);
                    model.setValue("payeraccount01", ret.get("payeraccount01"), rowIndex);
                    model.setValue("payeraccount02", ret.get("payeraccount02"), rowIndex);
                    model.setValue("payerbank", ErCommonUtils.getPk(bank), rowIndex);
                    model.setValue("accountcurrency", ErCommonUtils.getPk(currency), rowIndex);
                }
            }
            // 付款银行账号没带默认标识 取第一行
            if (!map.values().contains(true)) {
                DynamicObject bank = entry_banks.get(0).getDynamicObject("bank");
                String bankaccount = entry_banks.get(0).getString("bankaccount");
                DynamicObject currency = entry_banks.get(0).getDynamicObject("currency");
                Map<String, String> ret = PayeeServiceHelper.getAllTypePayerAccount(bankaccount);
                model.setValue("payeraccount", bankaccount, rowIndex);
                model.setValue("payeraccount01", ret.get("payeraccount01"), rowIndex);
                model.setValue("payeraccount02", ret.get("payeraccount02"), rowIndex);
                model.setValue("payerbank", ErCommonUtils.getPk(bank), rowIndex);
                // Without a currency on the first bank row, the account currency falls back to the
                // header currency.
                if (currency != null) {
                    model.setValue("accountcurrency", currency.getPkValue(), rowIndex);
                } else {
                    model.setValue("accountcurrency", ErCommonUtils.getPk(accountCurrency), rowIndex);
                }
            }
        } else {
            // With no bank rows the account fields are cleared and the user is told, but the
            // supplier set above stays on the row.
            view.showErrorNotification(ResManager.loadKDString("请联系管理员维护供应商收款信息。", "CoreBaseBillServiceHelper_1", "fi-er-business", new Object[0]));// 若不存在，则弹出对应的提示
            model.setValue("payeraccount", "", rowIndex);
            model.setValue("payeraccount01", "", rowIndex);
            model.setValue("payeraccount02", "", rowIndex);
            model.setValue("payerbank", null, rowIndex);
            model.setValue("accountcurrency", ErCommonUtils.getPk(accountCurrency), rowIndex);
        }
    }

    /**
     * 设置正常状态
     *
     * @param formPlugin
     */
    @SdkDeprecated
    public static void setFromStatus(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        // The cast requires the view to be a bill view opened with a BillShowParameter.
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty("billstatus");
        // Forms without a billstatus field are left untouched.
        if (property == null) {
            return;
        }
        // New and view-only bills keep the status they were opened with.
        if (BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus())
                || BillOperationStatus.VIEW.equals(showParameter.getBillStatus())) {
            return;
        }
        String billStatus = (String) model.getValue("billstatus");
        // "A" is compared ignoring case and the other statuses exactly. Mapping: A→EDIT, B→SUBMIT,
        // C/E/F/G/H/I→AUDIT, J→AUDIT only for contract bills, and any other status leaves the view
        // as it is.
        if (ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            // Each branch updates both the view and its show parameter, then re-caches the
            // parameter so the cached copy carries the new status.
            view.cacheFormShowParameter();
        } else if (ErBillStatusEnum.B.toString().equals(billStatus)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
            showParameter.setBillStatus(BillOperationStatus.SUBMIT);
            view.cacheFormShowParameter();
        } else if (ErBillStatusEnum.C.toString().equals(billStatus)
                || ErBillStatusEnum.E.toString().equals(billStatus)
                || ErBillStatusEnum.F.toString().equals(billStatus)
                || ErBillStatusEnum.G.toString().equals(billStatus)
                || ErBillStatusEnum.H.toString().equals(billStatus)
                || ErBillStatusEnum.I.toString().equals(billStatus)) {
            ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
            showParameter.setBillStatus(BillOperationStatus.AUDIT);
            view.cacheFormShowParameter();
        } else {
            if ("J".equals(billStatus) && ErEntityTypeUtils.isContractBill(view.getEntityId())) {
                // 合同单按审核状态展示
                ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                showParameter.setBillStatus(BillOperationStatus.AUDIT);
                view.cacheFormShowParameter();
            }
        }

    }

    /**
     * 赋值默认交通工具
     *
     * @param model
     */
    @SdkDeprecated
    public static void setValueVhc(IDataModel model) {
        // For each trip row, vehicle is set to the first non-blank code in the comma-separated
        // vehicles value; ",2,3" sets "2". Rows with an empty vehicles value keep their current
        // vehicle.
        DynamicObjectCollection entrys = model.getEntryEntity("tripentry");
        for (int index = 0; index < entrys.size(); index++) {
            DynamicObject entry = entrys.get(index);
            String vhStr = entry.getString("vehicles");
            if (StringUtils.isEmpty(vhStr)) {
                continue;
            }
            String[] vehicles = vhStr.split(",");
            for (int j = 0; j < vehicles.length; j++) {
                if (vehicles[j] != null && vehicles[j].trim().length() > 0) {
                    model.setValue("vehicle", vehicles[j], index);
                    break;
                }
            }
        }
    }

    /**
     * 交通工具变化时，联动刷新当前行程的默认费用明细
     *
     * @param model
     * @param vehicles  选中的交通工具
     * @param rowIndex  行程行号
     */
    @SdkDeprecated
    public static void refreshVehicleRelateEntry(IDataModel model, String vehicles, int rowIndex) {
        // Makes the trip row current so that the entryentity rows created and deleted below belong
        // to it.
        model.setEntryCurrentRowIndex("tripentry", rowIndex);
        DynamicObjectCollection currItemEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(rowIndex)
                .getDynamicObjectCollection("entryentity");

        Set<String> newvhcList = Sets.newHashSet();
        if (vehicles != null && vehicles.split(",") != null) {
            // Blank codes are dropped and duplicates collapse; "1,,2,2" becomes {"1","2"}.
            newvhcList = Arrays.stream(vehicles.split(",")).filter(vhc -> vhc != null && !vhc.isEmpty()).collect(Collectors.toSet());
        }
        logger.info("差旅明细： {}，" + " 交通工具： {}", currItemEntry.size(), newvhcList);
        //获取旧的交通工具
        Map<String, Integer> oldItemMap = dataBeforeChange(model,currItemEntry);
        Set<String> oldvhcList = oldItemMap.keySet();
        logger.info("oldItemMap： {}, {}", oldItemMap.size(), oldItemMap.keySet());

        //获取所有交通工具
        Set<String> allVhcSet = Sets.newHashSet(newvhcList);
        allVhcSet.addAll(oldvhcList);

        List<Integer> deleteList = Lists.newArrayList();
        List<String> addStr = Lists.newArrayList();

        // 遍历所有交通工具，筛选出哪些需要新增，哪些需要删除
        for (String vehicle : allVhcSet) {
            //如果新交通工具不包含该类型且旧的包含该类型，需要删除
            if (!newvhcList.contains(vehicle) && oldvhcList.contains(vehicle)) {
                deleteList.add(oldItemMap.get(vehicle));
            }
            //如果新交通工具包含该类型且旧的不包含该类型，需要添加
            if (newvhcList.contains(vehicle) && !oldvhcList.contains(vehicle)) {
                addStr.add(vehicle);
            }
        }
        logger.info(String.format("addStr：%1$s;deleteList：%2$s,newvhcList:%3$s", addStr, deleteList, newvhcList));

        // 过滤掉明细中已存在对应类别费用项目的交通工具
        filterNotInTripItem(addStr, currItemEntry);

        // One past the number of old default rows that survive. In the example above, 2 - 1 + 1 =
        // 2.
        int startIndex = oldvhcList.size() - deleteList.size() + 1;
        logger.info(String.format("addStr：%1$s;startIndex：%2$s", addStr, startIndex));

        // Creates the new default rows in one batch for the remaining codes; nothing is created
        // when addStr is empty.
        mulTripVehicle(model,  addStr.stream().map(vhc -> vhc).collect(Collectors.joining(",")), rowIndex,startIndex);

        //重新排序该行所有明细
        int count = addStr.size();
        // When nothing was added, only the removed rows are deleted, and seq and rowseq stay as
        // they were.
        if (count == 0) {
            if (!deleteList.isEmpty()) {
                model.deleteEntryRows("entryentity", deleteList.stream().mapToInt(i -> i).toArray());
            }
            return;
        }

        // 默认行排在前面，其余行顺延
        int index = startIndex;
        int tripIndex = 1;
        for (DynamicObject item : currItemEntry) {
            if (item.getBoolean("isdefault")) {
                item.set("seq", tripIndex++);
            }else {
                item.set("seq", index + count);
                index++;
            }
        }

        // Rewrites the rowseq labels for this trip row only.
        refreshEntryRowSeq(model, false,rowIndex);
        //批量删除行位于两个for循环之后，防止行的影响
        if (!deleteList.isEmpty()) {
            model.deleteEntryRows("entryentity", deleteList.stream().mapToInt(i -> i).toArray());
        }

        DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(rowIndex)
                .getDynamicObjectCollection("entryentity");
        logger.info("entryentity： {}", collection.size());
    }



    /**
     * 通过交通工具类别（飞机、火车、汽车、其他住宿等），过滤合法的费用项目
     * @param addStr
     */
    @Deprecated
    public static void filterEnableTripItem(List<String> addStr){
        // Null or empty input leaves the list as it is.
        if (addStr == null || addStr.isEmpty()){
            return;
        }
        //根据类别创建映射关系
        List<Long> filterValue = Lists.newArrayListWithExpectedSize(addStr.size());
        // Only codes "1" to "5" map to fixed item ids; other codes are dropped here.
        for (String vhc : addStr) {
            switch (vhc) {
                case "1":
                    filterValue.add(planeExpense);
                    break;
                case "2":
                    filterValue.add(trainExpense);
                    break;
                case "3":
                    filterValue.add(busExpense);
                    break;
                case "4":
                    filterValue.add(shipExpense);
                    break;
                case "5":

                    filterValue.add(othersExpense);
                    break;
                default:
                    break;
            }
        }
        // Loads only the enabled items among those ids.
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter qf = new QFilter("id", "in", filterValue);
        queryFilter.and(qf);
        List<DynamicObject> list = loadTripItems(new QFilter[]{queryFilter});

        List<String> newAddStr = Lists.newArrayListWithExpectedSize(list.size());
        // Codes are rebuilt from the loaded items, so a code whose item is disabled or absent
        // disappears. The new order follows the item number, and input duplicates collapse into
        // one entry.
        for(DynamicObject expense : list){

            long key = (long) expense.getPkValue();
            String keyNumber = "5";
            if (key == planeExpense) {
                keyNumber = "1";
            } else if (key == trainExpense) {
                keyNumber = "2";
            } else if (key == busExpense) {
                keyNumber = "3";
            } else if (key == shipExpense) {
                keyNumber = "4";
            }
            newAddStr.add(keyNumber);
        }
        // The caller's list is replaced in place.
        addStr.clear();
        addStr.addAll(newAddStr);
    }



    /**
     * 过滤逻辑，只保留明细中尚无对应类别费用项目的交通工具
     * @param addStr
     * @param currItemEntry
     */
    public static void filterNotInTripItem(List<String> addStr, DynamicObjectCollection currItemEntry){
        // Attributes of every detail row that has an expense item.
        Set<String> haveSet = currItemEntry.stream()
                .filter(item -> item.getDynamicObject("expenseitem") != null)
                .map(item -> item.getDynamicObject("expenseitem").getString("attribute"))
                .collect(Collectors.toSet());

        // Maps each code to its attribute, keeps those not yet present, and maps back. Example:
        // addStr ["1","3"] with existing attributes {"2"} becomes ["3"], because "1" maps to
        // attribute "2".
        List<String> result = addStr.stream()
                .map(item -> attributeRelate.get(item))
                .filter(value -> !haveSet.contains(value))
                .map(item -> VEHICLERELATE.get(item))
                .collect(Collectors.toList());

        // The caller's list is replaced in place.
        addStr.clear();
        addStr.addAll(result);
    }

    /**
     * 转换字段值为交通工具类别
     * @param model
     * @param itemEntry
     * @return
     */
    public static Map<String, Integer>  dataBeforeChange(IDataModel model, DynamicObjectCollection itemEntry){
        //获取费用明细中已存在费用项目的类别
        Map<String, Integer> oldItemMap = Maps.newHashMap();
        // Without a company the map is empty, so refreshVehicleRelateEntry treats every selected
        // vehicle as new and deletes no rows.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null){
            return oldItemMap;
        }
        // Attribute to item id, restricted to the company's trip items, as used for the default
        // rows.
        Map<String, Long> allEnableMap = getInitTripExpenseItem(model, company);
        for (int index = 0; index < itemEntry.size(); index++) {
            DynamicObject item = itemEntry.get(index);
            //过滤默认行程
            if (item.getBoolean("isdefault")) {
                String keyNumber = "5";
                DynamicObject expense = item.getDynamicObject("expenseitem");
                // 默认项目 但是费用明细 无数据
                if (expense != null) {
                    long key = (long) expense.getPkValue();
                    // A default row whose item is one of the company's mapped items yields its
                    // vehicle code; any other item yields "5". Example: an item with attribute "4"
                    // found in the map gives code "2".
                    boolean isUsed = allEnableMap.containsValue(key);
                    if (isUsed) {
                        String attribute = expense.getString("attribute");
                        keyNumber = VEHICLERELATE.get(attribute);
                    }
                    // When two default rows map to the same code, the later index overwrites the
                    // earlier one.
                    oldItemMap.put(keyNumber, index);
                }
            }
        }
        return oldItemMap;
    }

    /**
     * 转换字段值为交通工具类别
     * @param itemEntry
     * @return
     */
    @Deprecated
    public static Map<String, Integer>  dataBeforeChange(DynamicObjectCollection itemEntry){
        //获取费用明细中已存在费用项目的类别
        Map<String, Integer> oldItemMap = Maps.newHashMap();

        for (int index = 0; index < itemEntry.size(); index++) {
            DynamicObject item = itemEntry.get(index);
            //过滤默认行程
            if (item.getBoolean("isdefault")) {
                DynamicObject expense = item.getDynamicObject("expenseitem");

                long key = (long) expense.getPkValue();
                String keyNumber = "5";

                // Legacy variant: the code comes from the fixed item ids, and any other item
                // counts as "5".
                if (key == planeExpense) {
                    keyNumber = "1";
                } else if (key == trainExpense) {
                    keyNumber = "2";
                } else if (key == busExpense) {
                    keyNumber = "3";
                } else if (key == shipExpense) {
                    keyNumber = "4";
                }
                oldItemMap.put(keyNumber, index);
            }
        }
        return oldItemMap;
    }

    /**
     * 按交通工具新增默认费用明细
     *
     * @param model
     * @param vehicles "1,2,3,4"
     */
    @Deprecated
    @SdkDeprecated
    public static void mulTripVehicle(IDataModel model, String vehicles) {
        String[] vhcArr = vehicles.split(",");
        DynamicObject company = (DynamicObject) model.getValue("company");
        // Without a company no rows are added.
        if (company == null) {
            return;
        }
        // 获取类别对应的费用项目id
        Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(model, company);

        for (String vehicle : vhcArr) {
            if (vehicle == null || StringUtils.isBlank(vehicle)) {
                continue;
            }
            // 找到交通工具对应的费用项目id
            Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
            if (tripExpItemId != null) {
                // The row is created under the current trip row, so the caller must set it
                // beforehand.
                int index = model.createNewEntryRow("entryentity");
                // 排除填充插件逻辑
                model.beginInit();
                model.setValue("isdefault", true, index);
                model.endInit();
                // The legacy four-argument setter, which fills the row under the current trip row.
                setTripExpenseItem(model, tripExpItemId, index, false);
            }
        }
    }


    /**
     * 按交通工具在指定行程下新增默认费用明细
     *
     * @param model
     * @param vehicles "1,2,3,4"
     */
    @SdkDeprecated
    public static void mulTripVehicle(IDataModel model, String vehicles, int newTripEntryIndex ) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }

        int count = model.getEntryRowCount("tripentry");
        // Returns without changes when the bill has no trip rows or the index is beyond the row
        // count.
        if (count <= 0 || count < newTripEntryIndex){
            return;
        }

        // 获取类别对应的费用项目id
        Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(model, company);

        // 剔除空字符串
        Set<String> vehicleSet = Arrays.asList(vehicles.split(",")).stream().filter( vehicle -> StringUtils.isNotBlank(vehicle)).collect(Collectors.toSet());

        // Makes the target trip current so createNewEntryRow adds rows beneath it.
        model.setEntryCurrentRowIndex("tripentry", newTripEntryIndex);

        for (String vehicle : vehicleSet) {
            // 找到交通工具对应的费用项目id
            Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
            if (tripExpItemId != null) {
                int index = model.createNewEntryRow("entryentity");

                // 排除填充插件逻辑
                model.beginInit();
                model.setValue("isdefault", true,index,newTripEntryIndex);
                model.endInit();
                setTripExpenseItem(model, tripExpItemId, index,newTripEntryIndex, false);
            }
        }
    }

    private static void mulTripVehicle(IDataModel model, String vehicles, int newTripEntryIndex,int newItemIndex ){
        logger.info("vehicles： {}", vehicles);
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }

        int count = model.getEntryRowCount("tripentry");
        if (count <= 0 || count < newTripEntryIndex){
            return;
        }

        // 获取类别对应的费用项目id
        Map<String, Long> tripExpItemRelateVehicle = getInitTripExpenseItem(model, company);

        // 剔除空字符串
        Set<String> vehicleSet = Arrays.asList(vehicles.split(",")).stream().filter( vehicle -> StringUtils.isNotBlank(vehicle)).collect(Collectors.toSet());

        // Keeps only codes that resolve to an item id, so the batch below creates exactly one row
        // per code.
        vehicleSet = vehicleSet.stream().filter(vehicle -> tripExpItemRelateVehicle.get(attributeRelate.get(vehicle)) != null).collect(Collectors.toSet());
        if (vehicleSet.isEmpty()){
            return;
        }

        model.setEntryCurrentRowIndex("tripentry", newTripEntryIndex);

        // 批量新增明细行
        EntryProp entryProp = (EntryProp)model.getProperty("entryentity");
        DynamicObjectCollection newInsertObjectCol = new DynamicObjectCollection();
        for (int i = 0; i < vehicleSet.size(); i++) {
            DynamicObject newInsertObj = new DynamicObject(entryProp.getDynamicCollectionItemPropertyType());
            newInsertObjectCol.add(newInsertObj);
        }
        // Row indexes returned for the new detail rows, one per remaining code.
        int[] newIndex = model.batchCreateNewEntryRow("entryentity", newInsertObjectCol.size());
        DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(newTripEntryIndex)
                .getDynamicObjectCollection("entryentity");
        logger.info("entryentity： {}", collection.size());
        int i = 0;
        for (String vehicle : vehicleSet) {
            // 找到交通工具对应的费用项目id
            Long tripExpItemId = tripExpItemRelateVehicle.get(attributeRelate.get(vehicle));
            // After the filter above every remaining code resolves, so i advances once per code
            // and stays in step with newIndex.
            if (tripExpItemId != null) {

                int index = newIndex[i++];
                // 排除填充插件逻辑
                model.beginInit();
                model.setValue("isdefault", true,index,newTripEntryIndex);
                model.endInit();
                setTripExpenseItem(model, tripExpItemId, index,newTripEntryIndex, false);
            }
        }
        collection = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(newTripEntryIndex)
                .getDynamicObjectCollection("entryentity");
        logger.info("entryentity： {}", collection.size());
    }

    /**
     * 获取公司可用的交通类费用项目，按费用项目类别映射费用项目id
     *
     * @param model
     * @param company
     * @return
     */
    private static Map<String, Long> getInitTripExpenseItem(IDataModel model, DynamicObject company) {
        // 按公司与类别查询费用项目
        List<Long> tripExpItemIdList = TripExpenseItemServiceHelper.getTripExpenseItemByCompanyAndAttribute(ErCommonUtils.getPk(company),
                "2", "3", "4", "7");
        // Item ids the company can use for attributes "2", "3", "4" and "7", as returned by
        // TripExpenseItemServiceHelper.
        QFilter qFilter = new QFilter("id", "in", tripExpItemIdList);

        DynamicObject[] tripExpenseItems = BusinessDataServiceHelper.load("er_tripexpenseitem", "name, number, attribute, isinit, createorg", qFilter.toArray());

        logger.info("CoreBaseBillServiceHelper_mulTripVehicle>>> company: " + company + ", tripExpItems: " + tripExpItemIdList);

        // 存在多个同类别的费用项目，优先取初始化项，其次取当前公司创建
        Map<String, Long> tripExpItemIds = new HashMap<>();
        // The first item seen for an attribute is taken. A later item of the same attribute
        // replaces it if isinit is "1" or if its creating org is this company, so the last such
        // item wins. Example: A from another org, then B with isinit "1", then C created by the
        // company gives C.
        for (DynamicObject tripExpItem : tripExpenseItems) {

            String attribuite = tripExpItem.getString("attribute");
            // Items with a blank attribute are skipped.
            if (!StringUtils.isBlank(attribuite)){
                Long tripExpenseItemId = tripExpItemIds.get(attribuite);
                if (tripExpenseItemId != null && tripExpenseItemId != 0L) {
                    String isInit = tripExpItem.getString("isinit");
                    // 该费用项目由初始化创建
                    if (StringUtils.equals("1", isInit)) {
                        tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
                    } else {
                        // 费用项目创建组织为当前公司
                        DynamicObject createOrg = tripExpItem.getDynamicObject("createorg");
                        if (createOrg != null && company.getPkValue().equals(createOrg.getPkValue())) {
                            tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
                        }
                    }
                } else {
                    tripExpenseItemId = ErCommonUtils.getPk(tripExpItem);
                }
                tripExpItemIds.put(attribuite, tripExpenseItemId);
            }
        }
        return tripExpItemIds;
    }

    /**
     * 选择交通工具，同步当前行的费用项
     * @param model
     * @param vehicle
     * @param itemIndex
     */
    @Deprecated
    public static void chooseTripVehicle(IDataModel model, String vehicle, int itemIndex) {
        // Codes "1" to "4" set their fixed items with ispassentry false; "5" sets the
        // other-expense item with ispassentry true; unknown codes do nothing.
        switch (vehicle) {
            case "1":
                setTripExpenseItem(model, planeExpense, itemIndex, false);
                break;
            case "2":
                setTripExpenseItem(model, trainExpense, itemIndex, false);
                break;
            case "3":
                setTripExpenseItem(model, busExpense, itemIndex, false);
                break;
            case "4":
                setTripExpenseItem(model, shipExpense, itemIndex, false);
                break;
            case "5":
                setTripExpenseItem(model, othersExpense, itemIndex, true);
                break;
            default:
                break;
        }
    }

    /**
     * 设置行程项目
     *
     * @param model
     * @param expenseItem
     * @param ispassentry
     */
    @Deprecated
    @SdkDeprecated
    public static void setTripExpenseItem(IDataModel model, Long expenseItem, int itemIndex, boolean ispassentry) {
        // ispassentry is written between beginInit and endInit, like the isdefault writes above,
        // before the item itself is set.
        model.beginInit();
        model.setValue("ispassentry", ispassentry, itemIndex);
        model.endInit();
        // Loads the item by id and fills the row under the current trip row.
        DynamicObject expenseItemObj = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseItem);
        fillEntryEntityData(model, expenseItemObj, itemIndex);
    }


    public static void setTripExpenseItem(IDataModel model, Long expenseItem, int itemIndex,int tripIndex, boolean ispassentry) {
        model.beginInit();
        // ispassentry is written only when the bill's type contains that property.
        if (TripReimburseServiceHelper.containTripReimburseProp(model.getDataEntityType(), "ispassentry")) {
            model.setValue("ispassentry", ispassentry, itemIndex, tripIndex);
        }
        model.endInit();
        DynamicObject expenseItemObj = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseItem);
        fillEntryEntityData(model, expenseItemObj, itemIndex, tripIndex);
    }

    /**
     * 按费用项目填充当前行程的明细行
     *
     * @param model
     * @param selectExpenseitem
     * @param index
     */
    @Deprecated
    public static void fillEntryEntityData(IDataModel model, DynamicObject selectExpenseitem, int index) {
        // Works on the current trip row, so the caller must set it first.
        model.setValue("expenseitem", selectExpenseitem.getPkValue(), index);
        model.setValue("pic", selectExpenseitem.getString("expenseitemicon"), index);
        model.beginInit();
        int curTripIndex = model.getEntryCurrentRowIndex("tripentry");
        // Day count is copied from the trip's tripday inside an init block.
        model.setValue("daycount", model.getValue("tripday", curTripIndex), index);
        model.endInit();
        // 明细币别默认取行程币别
        DynamicObject tripCurrency = (DynamicObject)model.getValue("tripcurrency", curTripIndex);
        if (tripCurrency == null) { // 行程币别为空时取表头币别
            tripCurrency = (DynamicObject) model.getValue("currency");
        }
        model.setValue("entrycurrency", ErCommonUtils.getPk(tripCurrency), index);
        // Runs after the item and currency are set on the row.
        TripReimburseServiceHelper.whenTripItemChanged(model, selectExpenseitem, index);

    }
    public static void fillEntryEntityData(IDataModel model, DynamicObject selectExpenseitem, int index, int tripIndex) {
        model.setValue("expenseitem", selectExpenseitem.getPkValue(), index, tripIndex);
        // pic and daycount are written only when the bill type has them, so this variant also
        // serves bills without those fields.
        if (TripReimburseServiceHelper.containTripReimburseProp(model.getDataEntityType(), "pic")) {
            model.setValue("pic", selectExpenseitem.getString("expenseitemicon"), index, tripIndex);
        }
        model.beginInit();
        if (TripReimburseServiceHelper.containTripReimburseProp(model.getDataEntityType(), "daycount")) {
            model.setValue("daycount", model.getValue("tripday", tripIndex), index, tripIndex);
        }
        model.endInit();
        DynamicObject tripCurrency = null;
        // The header currency is used when the bill has no tripcurrency field or the trip row's
        // currency is empty.
        if (model.getProperty("tripcurrency") != null) {
            tripCurrency = (DynamicObject) model.getValue("tripcurrency", tripIndex);
            if (tripCurrency == null) {
                tripCurrency = (DynamicObject) model.getValue("currency");
            }
        } else {
            tripCurrency = (DynamicObject) model.getValue("currency");
        }
        model.setValue("entrycurrency", ErCommonUtils.getPk(tripCurrency), index, tripIndex);
        // Called last, after item, day count and currency are set.
        TripReimburseServiceHelper.whenTripItemChanged(model, selectExpenseitem, index, tripIndex);
    }

    /**
     * 单据上的申请人变化时，清空收款账号(这里是切换收款人)
     *
     * @param model
     * @param userId
     */
    @SdkDeprecated
    public static void changeAccountEntry(IDataModel model, Long userId) {
        // Bills without an account entry are left untouched.
        IDataEntityProperty property = model.getProperty("accountentry");
        if (property == null) {
            return;
        }

        // All existing account rows are removed and replaced with exactly one row holding the
        // user's default account.
        model.deleteEntryData("accountentry");
        DynamicObject accountDefault = PayeeServiceHelper.getDefaultAccount(userId);
        int rowIndex = model.createNewEntryRow("accountentry");
        fillAccountEntry(model, rowIndex, accountDefault);
    }

    @SdkDeprecated
    public static Long getAccountOrgId(Long orgId) {
        // Never throws, because isF7 is false.
        return getAccountOrgId(false, orgId);
    }

    @SdkDeprecated
    public static Long getAccountOrgId(boolean isF7,Long orgId) {
        Boolean isBizUnit = true;
        // Resolves with isBizUnit true, through the per-trace cache.
        Long accountOrgId = getAccountOrgId(orgId, isBizUnit);

        // F7则不允许为空，异常提示
        if (isF7 && accountOrgId == null){
            throw new KDBizException(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。","CoreBaseBillServiceHelper_2","fi-er-business"));
        }
        return accountOrgId;
    }

    /**
     * 按费用承担部门查询费用承担公司，未找到时沿用原费用承担公司
     *
     * @param costDeptF7ChangePram
     * @return
     */
    @SdkDeprecated
    public static Long getAccountOrgId(CostDeptF7ChangePram costDeptF7ChangePram) {
        // 公司
        Object company = costDeptF7ChangePram.getCompany();
        // Company id, used below only to read the enablecostcompanyedit parameter.
        Long companyId = ErCommonUtils.getPk(company);
        // 原费用承担公司
        Long costCompanyId = ErCommonUtils.getPk(costDeptF7ChangePram.getCostCompany());

        Long costDept = ErCommonUtils.getPk(costDeptF7ChangePram.getCostDept());

        Long accountOrgId = getAccountOrgId(costDept, true);

        String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");

        // Throws only when no account org is found, the company's enablecostcompanyedit parameter
        // is "0" and the change came from an F7.
        if (accountOrgId == null && StringUtils.equals("0", enableCostCompanyEdit) && costDeptF7ChangePram.getIsF7()) {
            // F7则不允许为空，异常提示
            throw new KDBizException(ResManager.loadKDString("未找到对应的费用承担公司，请重新选择或联系管理员设置。","CoreBaseBillServiceHelper_2","fi-er-business"));
        }


        // Falls back to the bill's previous cost company. Example: no account org found for the
        // new department and editing allowed, so the old cost company stays.
        return accountOrgId == null ? costCompanyId : accountOrgId;
    }


    /**
     * 获取组织架构的核算组织
     *
     * @param orgId
     * @param isBizUnit 是否实体
     * @return
     */
    public static Long getAccountOrgId(Long orgId, Boolean isBizUnit) {
        RequestContext.get().getTraceId();
        // Cache key built from both arguments, for example "1001$$true", so the same org with a
        // different flag is cached separately.
        String key = orgId + "$$" + isBizUnit;
        TraceCache<String, Long> traceCache = accountOrgTL.get();
        // When the thread's cache belongs to a different request trace it is cleared and retagged
        // before lookup; within the same trace a stored key is returned directly.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(key)) {
            return traceCache.get(key);
        }

        Map<String, Object> costCompanyAccountOrg = null;
        // XK mode, or costcompanyonlyleaf set to "2", forces a lookup with false, although the
        // cache key still uses the caller's flag.
        if (ErCommonUtils.isXkModeType() || "2".equals(ErStdConfig.get("costcompanyonlyleaf"))) {
            costCompanyAccountOrg = OrgUnitServiceHelper.getCompanyByAdminOrg(orgId,false);
        } else {
            costCompanyAccountOrg = OrgUnitServiceHelper.getCompanyByAdminOrg(orgId,isBizUnit);
        }
        logger.info(String.format("获取行政组织对应的核算组织, 行政组织:%1$s,是否实体：%2$s,核算组织为：%3$s",orgId,isBizUnit,SerializationUtils.toJsonString(costCompanyAccountOrg)));
        Long accountOrgId = 0L;
        // The id may come back as a DynamicObject or a Long; any other form leaves the result at
        // 0.
        if (costCompanyAccountOrg != null && costCompanyAccountOrg.size() > 0) {
            Object accountOrg = costCompanyAccountOrg.get("id");
            if (accountOrg instanceof DynamicObject) {
                accountOrgId = (Long) ((DynamicObject) accountOrg).getPkValue();
            } else if (accountOrg instanceof Long) {
                accountOrgId = (Long) accountOrg;
            }
        }

        // 未找到核算组织
        if (accountOrgId.compareTo(Long.valueOf("0")) == 0) {
            // 根据“费用承担公司”配置值重新获取
            Long companyId = initCompanyByDept(orgId);
            logger.info("-----companyId值-----" + (companyId != null ? companyId : "null"));
            String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(companyId, "enablecostcompanyedit");
            if (!StringUtils.equals("0", enableCostCompanyEdit)) {
                logger.info("-----走重新赋值费用承担公司的逻辑-----");
                String costCompanyNumberStr = ErStdConfig.get("Value of Costcompany");
                // An empty config or "0" skips the lookup, leaving the result at 0.
                if (!StringUtils.isEmpty(costCompanyNumberStr) && !"0".equals(costCompanyNumberStr)) {
                    // 按配置的组织编码查询核算组织
                    QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
                    QFilter orgIdFilter = new QFilter("org.number", "=", costCompanyNumberStr);
                    QFilter[] filters = new QFilter[]{treeTypeFilter, orgIdFilter};

                    String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,isbizunit";
                    DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
                    if (orgInfo != null) {
                        accountOrgId = ErCommonUtils.getPk(orgInfo.get("org"));
                    } else {
                        // A configured number with no matching org gives -1. The test below only
                        // checks for 0, so -1 is cached and returned as the id.
                        accountOrgId = -1L;//设置成负数
                    }
                }

            }
            if (accountOrgId.compareTo(Long.valueOf("0")) == 0) {
                // Not-found results are cached as null under the same key and reported as null.
                accountOrgTL.get().put(key, null);
                return null;
            }
        }
        // Found ids are cached for the rest of the current trace on this thread.
        accountOrgTL.get().put(key, accountOrgId);
        return accountOrgId;
    }

    /**
     * 为未填写行程地区的行程，按到达城市默认带出行程地区
     *
     * @param dataModel
     */
    public static void showTripArea(IDataModel dataModel) {

        DynamicObjectCollection tripEntrys = dataModel.getEntryEntity("tripentry");

        DynamicObject company = (DynamicObject) dataModel.getValue("company");

        // No trip rows means no changes.
        if (tripEntrys == null || tripEntrys.isEmpty()) {
            return;
        }
        // 获取当前行程明细所有到地，为对应地点进行赋值
        List<Long> cityIdList = new ArrayList<Long>(10);
        // First pass: distinct destination city ids of trip rows that have no area yet.
        for (int i = 0; i < tripEntrys.size(); i++) {
            // 当前行赋过值，不再重新获取 对应地点的 行程信息
            if (dataModel.getValue("tripentryarea", i) != null) {
                continue;
            }
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObject toCity = tripEntry.getDynamicObject("to");
            if (toCity != null) {
                Long cityId = (Long) toCity.getPkValue();
                if (!cityIdList.contains(cityId)) {
                    cityIdList.add(cityId);
                }
            }
        }

        // 查询所有符合条件的行程地点
        Map<Long, List<DynamicObject>> cityAndTripAreaMap = new HashMap<Long, List<DynamicObject>>();
        if (cityIdList.size() > 0) {
            // One query covers all the collected cities.
            cityAndTripAreaMap = getALlTripAreaOfTripEntry(cityIdList, (Long) company.getPkValue());
        }
        // Second pass fills the same rows: the first non-null area listed for the destination
        // city. When none is found, 0 is written, inside an init block.
        for (int i = 0; i < tripEntrys.size(); i++) {
            if (dataModel.getValue("tripentryarea", i) != null) {
                continue;
            }
            DynamicObject tripEntry = tripEntrys.get(i);
            DynamicObject toCity = tripEntry.getDynamicObject("to");
            if (toCity != null) {
                List<DynamicObject> areaList = cityAndTripAreaMap.get((Long) toCity.getPkValue());
                Long areaId = 0L;
                if (areaList != null) {
                    for (DynamicObject area : areaList) {
                        if (area != null) {
                            areaId = (Long) area.getPkValue();
                            break;
                        }
                    }
                }
                dataModel.beginInit();
                dataModel.setValue("tripentryarea", areaId, i);
                dataModel.endInit();
            }
        }

    }

    /**
     * 查询行程中表头到地包含在地点内的所有地点
     *
     * @param cityIdList
     * @param companyId
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, List<DynamicObject>> getALlTripAreaOfTripEntry(List<Long> cityIdList, Long companyId) {
        Map<Long, List<DynamicObject>> tripAreaMap = new HashMap<Long, List<DynamicObject>>(10);
        // Areas are matched through their child city rows, limited to enabled areas and the
        // company's base-data filter when one exists.
        QFilter filter = new QFilter("entryentity.city.id", "in", cityIdList);
        filter.and(new QFilter("enable", "=", true));
        QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", companyId);
        if (null != baseFilter) {
            filter.and(baseFilter);
        }
        String selectProperties = "id,createorg,entryentity.city";
        DynamicObject[] tripAreas = BusinessDataServiceHelper.load("er_triparea", selectProperties, new QFilter[]{filter});

        // An area listing several of the requested cities is added to the list of each of them.
        for (DynamicObject tripArea : tripAreas) {
            DynamicObjectCollection areaEntryentity = tripArea.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : areaEntryentity) {
                DynamicObject city = entry.getDynamicObject("city");
                Long cityId = (Long) city.getPkValue();
                if (cityIdList.contains(cityId)) { // 该地点所在行程类型,放到集合中
                    List<DynamicObject> traipAreaListTmp = tripAreaMap.get(cityId);
                    if (traipAreaListTmp != null) {
                        traipAreaListTmp.add(tripArea);
                        tripAreaMap.put(cityId, traipAreaListTmp);
                    } else {
                        List<DynamicObject> traipAreaList = new ArrayList<DynamicObject>(2);
                        traipAreaList.add(tripArea);
                        tripAreaMap.put(cityId, traipAreaList);
                    }
                }
            }
        }
        return tripAreaMap;
    }

    /**
     * 计算'（预计）还款日期'
     *
     * @param model
     * @return
     */
    @SdkDeprecated
    public static Date computeRepaymentDate(IDataModel model) {
        Date biz_date = (Date) model.getValue("bizdate");

        // Three months is used when the bill has no company; otherwise the company's configured
        // delay applies.
        int expectdeDate = 3;
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            long companyId = (long) company.getPkValue();
            expectdeDate=SystemParamterUtil.getExpectedRepaymentDate(companyId);
        }
        // Counts only from bizdate, unlike the three-argument overload, which can count from the
        // pay date; a null bizdate gives null.
        return delayByMonth(biz_date, expectdeDate);
    }

    /**
     * 计算'（预计）还款日期'
     * 
     * @param bill
     * @return
     */
    public static Date computeRepaymentDate(DynamicObject bill) {
        DynamicObject company = (DynamicObject) bill.get("company");
        // -1 marks "no company" for the overload below.
        long companyId = company != null ? (long) company.getPkValue() : -1L;
        return computeRepaymentDate((Date) bill.get("bizdate"), (Date) bill.get("head_paydate"), companyId);

    }

    /**
     * 根据取值起点计算'（预计）还款日期'
     * 
     * @param applyDate
     * @param payDate
     * @param companyId
     * @return
     */
    public static Date computeRepaymentDate(Date applyDate, Date payDate, long companyId) {
        int defaultDelay = 3;
        Date biz_date = applyDate;
        // With no company, the company parameters are skipped and the date is three months after
        // applyDate.
        if (companyId != -1L) {
            defaultDelay=SystemParamterUtil.getExpectedRepaymentDate(companyId);
            int repayDateBase=SystemParamterUtil.getRepaymentDateBase(companyId);
            // A repayment base of 1 counts from the pay date when it is set; otherwise the count
            // starts from applyDate.
            if (repayDateBase==1) {
                biz_date = (payDate != null) ? payDate : biz_date;
            }
        }
        return delayByMonth(biz_date, defaultDelay);
    }

    /**
     * 延迟月份
     * 
     * @param date
     * @param delayMonth
     * @return
     */
    public static Date delayByMonth(Date date, int delayMonth) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH);
        // Calendar.add on MONTH clamps the day of month to the last day of the target month. For
        // example, 31 January plus 1 gives 28 February (29 in a leap year). Month 11 plus 3
        // becomes March of the next year, and a negative delay moves backwards.
        cal.add(Calendar.MONTH, delayMonth);
        return cal.getTime();
    }

    /**
     * 根据报销人选择范围参数获取相应的报销人范围查询条件
     *
     * @param orgId 组织ID
     * @param billtype 单据类型
     * @return QFilter
     */
    @SdkDeprecated
    public static QFilter getApplierSelectFilterByCurOrgId(Long orgId, String billtype) {
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        // The company id stays 0 when orgId has no company above it; the selection range is then
        // read for company 0.
        Map<String, Object> company = (Map)OrgUnitServiceHelper.getCompanyfromOrg(orgId);
        logger.info("getApplierSelectFilterByCurOrgId: " + orgId + ", " + billtype + ", " + company);
        Long applierCompanyId = 0L;
        if (company != null) {
            applierCompanyId = (Long)company.get("id");
        }
        Map<String, Object> orgInfo = new HashMap<>();
        orgInfo.put("org", orgId);
        orgInfo.put("company", applierCompanyId);
        logger.info("getApplierSelectFilterByCurOrgId: SystemParamterUtil.getApplierSlectRangeType()" + applierCompanyId);
        ApplierSelectRangeEnum selectRange = SystemParamterUtil.getApplierSlectRangeType(applierCompanyId);
        // The range filter is built for the current user, with orgId as the department.
        QFilter qFilterApplierF7 = getUserFilterBySelectRange(selectRange, curUserId, billtype, orgInfo);
        // Every filter returned also excludes frozen org memberships.
        QFilter freezeFilter = new QFilter("entryentity.orgstructure.isfreeze", "=", false);
        qFilterApplierF7.and(freezeFilter);
        return qFilterApplierF7;
    }


    /**
     * 根据申请人范围参数获取相应的报销组织的范围查询条件
     *
     * @param applierId 申请人ID
     * @param deptId    部门ID
     * @param billtype  单据类型
     * @return QFilter
     */
    public static QFilter getApplierOrgSelectFilterByCurOrgId(Long applierId, Long deptId, String billtype) {
        DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(applierId, "bos_user");
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long applierCompanyId = 0L;
        if (company != null) {
            applierCompanyId = (Long) company.get("id");
        }
        ApplierSelectRangeEnum selectRange = SystemParamterUtil.getApplierSlectRangeType(applierCompanyId);
        // Starts from every department the applier belongs to.
        Set<Long> orgIds = applier.getDynamicObjectCollection("entryentity").stream().map(e -> ErCommonUtils.getPk(e.get("dpt"))).collect(Collectors.toSet());
        // COMPANY_PLUS adds the company and all its subordinate orgs under function "01";
        // CONSIGNER_PLUS and DEPARTMENT_PLUS add the given department; any other range adds
        // nothing.
        switch (selectRange) {
            case COMPANY_PLUS:
                // 所属公司的所有组织
                orgIds.add(applierCompanyId);
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", Collections.singletonList(applierCompanyId), false);
                orgIds.addAll(allSubordinateOrgs);
                break;
            case CONSIGNER_PLUS:
            case DEPARTMENT_PLUS:
                orgIds.add(deptId);
                break;
            default:
                break;
        }
        // Returns null, not an empty filter, when no org was collected; this check comes before
        // the delegators are added.
        if (orgIds.isEmpty()) {
            return null;
        }
        // Departments of the users who delegated to the applier for this bill type are added.
        Set<Long> entrustUserIds = EntrustReimburseUtils.addConsignor(applierId, billtype);
        // 根据委托人获取报销组织
        Set<Long> entrustUserDeptIds = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{new QFilter("id", "in", entrustUserIds)}).values()
                .stream().flatMap(e -> e.getDynamicObjectCollection("entryentity").stream()).map(r -> ErCommonUtils.getPk(r.get("dpt"))).collect(Collectors.toSet());
        orgIds.addAll(entrustUserDeptIds);
        return new QFilter("entryentity.dpt", "in", orgIds.toArray());
    }

    /**
     * 根据报销人选择范围参数获取相应的报销人范围查询条件
     *
     * @param selectRange 报销人范围参数
     * @param userId      用户ID
     * @param billtype    单据类型
     * @return QFilter
     * @apiNote deptId 默认取报销人首个报销组织
     */
    @Deprecated
    public static QFilter getUserFilterBySelectRange(ApplierSelectRangeEnum selectRange, Long userId, String billtype) {
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        // Uses the user's first org from getUserMap; without one the department and company ids
        // stay 0.
        DynamicObject dept = (DynamicObject) userMap.get("org");
        Long deptId = 0L;
        if (dept != null) {
            deptId = (Long) dept.getPkValue();
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long companyId = 0L;
        if (company != null) {
            companyId = (Long) company.get("id");
        }
        Map<String, Object> orgInfo = new HashMap<>();
        orgInfo.put("org", deptId);
        orgInfo.put("company", companyId);
        return getUserFilterBySelectRange(selectRange, userId, billtype, orgInfo);
    }

    private static QFilter getUserFilterBySelectRange(ApplierSelectRangeEnum selectRange, Long userId, String billtype, Map<String, Object> orgInfo) {
        QFilter resultFilter = new QFilter("enable", "=", true);
        Set<Long> userIds = EntrustReimburseUtils.addConsignor(userId, billtype);
        // Scope org id, starting as the department.
        Long userOrgID = (Long) orgInfo.getOrDefault("org", 0L);
        // 范围逐级包含：公司范围包含部门范围，部门范围包含委托人
        switch (selectRange) {
            case COMPANY_PLUS:
                userOrgID = (Long) orgInfo.getOrDefault("company", 0L);
            case DEPARTMENT_PLUS:
                if (userOrgID != null) {
                    userIds.addAll(getAllUserIdOfOrg(userOrgID));
                }
            case CONSIGNER_PLUS:
                // An empty id set adds no id condition, so every enabled user passes the filter.
                if (userIds.size() > 0) {
                    resultFilter = resultFilter.and("id", "in", userIds);
                }
                break;
            default:
                break;
        }
        return resultFilter;
    }

    private static Set<Long> getAllUserIdOfOrg(Long curCompanyId) {
        List<Long> orgIdList = new ArrayList<Long>();
        orgIdList.add(curCompanyId);
        // Union of two getAllUsersOfOrg calls that differ only in their first argument.
        Set<Long> userIDSet = kd.bos.servicehelper.user.UserServiceHelper.getAllUsersOfOrg(1, orgIdList, true, false);
        userIDSet.addAll(kd.bos.servicehelper.user.UserServiceHelper.getAllUsersOfOrg(2, orgIdList, true, false));

        return userIDSet;
    }

    public static boolean isDefaultApplierSelectRangeType(Long curCompanyId) {
        // True only for CONSIGNER_PLUS.
        ApplierSelectRangeEnum selectRange = SystemParamterUtil.getApplierSlectRangeType(curCompanyId);
        if (selectRange == ApplierSelectRangeEnum.CONSIGNER_PLUS) {
            return true;
        }
        return false;
    }

    /**
     * 限制收款账号F7的可选范围
     *
     * @param accountF7Param
     * @param applier
     * @param entryReimburserIdColl 表体所有报销人
     */
    public static void setPayeeF7Filter(ListShowParameter accountF7Param, DynamicObject applier, List<Long> entryReimburserIdColl) {
        // Always holds the applier id (0 without an applier) and the current user.
        List<Long> userIdCollection = new ArrayList<Long>(2);
        Long userId = CommonServiceHelper.getCurrentUserID();
        Long applierId = 0L;
        if (applier != null) {
            applierId = (Long) applier.getPkValue();
        }
        userIdCollection.add(applierId);
        userIdCollection.add(userId);
        if (entryReimburserIdColl == null) {
            entryReimburserIdColl = userIdCollection;
        } else {
            // The caller's list is extended in place with both ids.
            entryReimburserIdColl.addAll(userIdCollection);
        }

        // The built filter is appended to the F7's existing filters, with the applier and current
        // user passed for both of the last two arguments.
        accountF7Param.getListFilterParameter().getQFilters()
                .add(PayeeServiceHelper.getPayeeF7Filter(entryReimburserIdColl, userIdCollection, userIdCollection));
    }

    /**
     * 获取日常报销单和行程报销单中所有报销人ID
     *
     * @param view
     * @return
     */
    public static List<Long> getMultiReimburserIdCollection(IFormView view) {
        String entityId = view.getEntityId();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObject ctrlOrg = dataEntity.getDynamicObject("company");

        // Returns null when the bill has no company, when the company allows selecting other
        // accounts by permission, or when the bill is none of the three reimbursement types
        // handled below.
        if (ctrlOrg != null&&!SystemParamterUtil.isSelectOtherAcctByAuth(ErCommonUtils.getPk(ctrlOrg.getPkValue()))) {
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                // Daily bills: distinct reimbursers of the expense rows.
                DynamicObjectCollection detailColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
                return new ArrayList<>(detailColl.stream()
                        .filter(detail -> detail.get("reimburser") != null)
                        .map(detail -> (Long) detail.getDynamicObject("reimburser").getPkValue())
                        .collect(Collectors.toSet()));
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                String reimburseShowType = dataEntity.getString("billkind");
                List<Long> resultList = new ArrayList<>();
                DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
                // Trip bills with billkind "1" take travelers from each detail row, otherwise from
                // each trip row. Duplicates are removed only within one row, so the list can
                // repeat a person across rows.
                if ("1".equals(reimburseShowType)) { // 区分同行人，需从明细取人
                    for (DynamicObject tripEntry : tripEntryColl) {
                        DynamicObjectCollection detailColl = tripEntry.getDynamicObjectCollection("entryentity");
                        for (DynamicObject detail : detailColl) {
                            resultList.addAll(detail.getDynamicObjectCollection("trip2travelers").stream()
                                    .filter(traveler -> traveler.get("fbasedataid") != null)
                                    .map(traveler -> traveler.getLong("fbasedataid_id"))
                                    .collect(Collectors.toSet()));
                        }
                    }
                } else { // 不区分同行人，从行程取人
                    for (DynamicObject tripEntry : tripEntryColl) {
                        resultList.addAll(tripEntry.getDynamicObjectCollection("travelers").stream()
                                .filter(traveler -> traveler.get("fbasedataid") != null)
                                .map(traveler -> traveler.getLong("fbasedataid_id"))
                                .collect(Collectors.toSet()));
                    }
                }
                return resultList;
            } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                // 从行程取人
                List<Long> resultList = new ArrayList<>();
                // Card-grid bills always take travelers from the trip rows.
                DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripEntry : tripEntryColl) {
                    resultList.addAll(tripEntry.getDynamicObjectCollection("travelers").stream()
                            .filter(traveler -> traveler.get("fbasedataid") != null)
                            .map(traveler -> traveler.getLong("fbasedataid_id"))
                            .collect(Collectors.toSet()));
                }
                return resultList;
            }
        }
        return null;
    }

    /**
     * 是否允许按上游单据修改费用承担组织信息
     *
     * @param companyId   组织id
     * @param targetbill  当前要编辑的单据
     */
    public static boolean isEnableAlterCostOrgInfoFromSrcBill(Long companyId, DynamicObject targetbill) {

        boolean isEnable = SystemParamterUtil.isEnableAlterCostOrgInfo(companyId);
        // True without further checks when the company id is missing or non-positive, the bill is
        // null, or the company parameter allows editing.
        if ((companyId == null || companyId.compareTo(Long.valueOf(0)) <= 0) || targetbill == null || isEnable) {
            return true;
        }
        // 下推生成的单据
        if (targetbill.getDataEntityState().isPushChanged()) {
            return false;
        }
        Map<String, HashSet<Long>> srcBills;
        // Source bills are traced under the trip reimbursement entity name whatever the bill's own
        // type.
        if ((srcBills = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill",
                new Long[]{Long.valueOf(targetbill.getPkValue().toString())})).size() > 0) {
            Iterator<Map.Entry<String, HashSet<Long>>> srcIterator = srcBills.entrySet().iterator();
            Set<Long> headIds = new HashSet<>(srcBills.size());
            while (srcIterator.hasNext()) {
                Map.Entry<String, HashSet<Long>> srcBillEntry = srcIterator.next();
                // Only trip request sources are collected.
                if (ErEntityTypeUtils.isTripReqBill(srcBillEntry.getKey())) {// 存在上游单据,且为行程申请单
                    headIds.addAll(srcBillEntry.getValue()); // 获取到上游单据id
                }
            }
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", headIds), new QFilter("isloan", "=", false)};
            // Any such source that is not a loan blocks editing.
            boolean exists = QueryServiceHelper.exists("er_tripreqbill", filters);
            if (exists) return false;
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(targetbill.getDynamicObjectType().getName())) {
                // For card-grid bills editing is blocked when the same ids exist as non-loan rows
                // in er_tripreqbill_inter.
                return !QueryServiceHelper.exists("er_tripreqbill_inter", filters);
            }
        }
        // Also reached when the bill has no traced sources at all.
        return true;

    }

    /**
     * 单据后台执行操作
     *
     * @param billOpName   单据操作名称
     * @param billEntityName 单据标识
     * @param sourceBills  单据数据包
     * @param srcOpSet     当前单据可执行的单据操作名称集合
     **/
    public static void callBillOpFunction(String billOpName,String billEntityName,DynamicObject[] sourceBills , Set<String> srcOpSet) {

        // 可执行操作中不包含该操作，或单据标识、单据数据包为空时直接退出
        if (CollectionUtils.isEmpty(srcOpSet) || !srcOpSet.contains(billOpName) || kd.bos.dataentity.utils.StringUtils.isEmpty(billEntityName) || ArrayUtils.isEmpty(sourceBills)){
            return;
        }
        try {
            OperationResult result = ErOperationServiceHelper.execOperate(billOpName,
                    billEntityName, sourceBills, OperateOption.create());
            // A failed result is logged with its error details but not reported to the caller.
            if (!result.isSuccess()) {
                logger.info("单据后台执行操作->" + billEntityName + SerializationUtils.toJsonString(sourceBills) + "失败->" + JSONObject.toJSONString(result.getAllErrorOrValidateInfo()));
            }
        } catch (KDBizException e1) {
            logger.info("单据后台执行操作->" + billEntityName + SerializationUtils.toJsonString(sourceBills) + "异常->" + e1.getStackTraceMessage());
        }
    }

    /**
     * 获取 部门关联的组织 是否属于核算组织
     * @param deptID
     */
    public static List<Long> findCostCompanysByCostDept(Long deptID){


        ArrayList<Long> deptIDs = new ArrayList<Long>();

        deptIDs.add(deptID);

        // Starts the result with the admin org relation ids of the department.
        List<Long> selectIds =  OrgUnitServiceHelper.getAdminOrgRelation(deptIDs,false);


        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter isbizunitFilter = null;
        // The isbizunit condition is added only when ErCommonUtils.costcompanyonlyleaf() is true.
        if(ErCommonUtils.costcompanyonlyleaf()){
            isbizunitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
        }
        QFilter orgFilter = null;
        QFilter[] filters = null;
        DynamicObject orgInfo = null;
        Long costCompany = null;
        String orgFunction = "01";

        // 沿上级组织逐级查找
        while (costCompany == null){
            orgFilter = new QFilter("org", "=", deptID);
            filters = new QFilter[]{treeTypeFilter,isDefaultViewFilter,orgFilter,isbizunitFilter};

            orgInfo = QueryServiceHelper.queryOne("bos_org_structure", "org", filters);
            if(orgInfo != null){
                costCompany = ErCommonUtils.getPk(orgInfo.get("org"));
                selectIds.add(costCompany);
                break;
            }else {
                List<Long> parents = OrgUnitServiceHelper.getSuperiorOrgs(orgFunction, deptID);

                if(parents == null || parents.isEmpty()){
                    break;
                }
                deptID = parents.get(0);
            }
        }

        return selectIds;
    }

    /**
     *
     * 找到所有有核算角色的组织
     */
    public static List<Long> findAllCostCompany(){

        List<Long> selectIds = new ArrayList<Long>();


        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter isbizunitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);

        QFilter[] filters = null;
        DynamicObjectCollection collection = null;
        filters = new QFilter[]{treeTypeFilter,isDefaultViewFilter,isbizunitFilter};
        // Every org in the default tree-"10" view that is a business unit.
        collection = QueryServiceHelper.query("bos_org_structure", "org",
                filters);
        if (!CollectionUtils.isEmpty(collection)){
            collection.forEach(orgInfo -> {
                selectIds.add(ErCommonUtils.getPk(orgInfo.get("org")));
            });
        }

        return selectIds;
    }

    /**
     * 刷新明细行序号
     *
     * @param model
     */
    @Deprecated
    @SdkDeprecated
    public static void refreshEntryRowSeq(IDataModel model, boolean isAll) {
        // Only the current trip row is relabelled unless isAll is set.
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntry.isEmpty()) {
            return;
        }
        int currIdnex = model.getEntryCurrentRowIndex("tripentry");
        for (int i = 0; i < tripEntry.size(); i++) {
            if (!(isAll || i == currIdnex)){
                continue;
            }
            DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entry.size(); j++) {
                // Labels are 1-based with a trailing dot: "1.", "2.", "3.".
                model.setValue("rowseq", j + 1 + ".", j, i);
            }
        }
        logger.info("结束循环");
    }

    /**
     * 刷新指定行程（或全部行程）的明细行序号
     *
     * @param model
     */
    public static void refreshEntryRowSeq(IDataModel model, boolean isAll, int tripIndex) {
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntry.isEmpty()) {
            return;
        }
        for (int i = 0; i < tripEntry.size(); i++) {
            // Same labelling, with the trip row given explicitly instead of read from the current
            // row index.
            if (!(isAll || i == tripIndex)){
                continue;
            }
            DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entry.size(); j++) {
                model.setValue("rowseq", j + 1 + ".", j, i);
            }
        }
        logger.info("结束循环");
    }

    /**
     * 用表头的费用承担部门和公司刷新分录
     *
     * @param model
     */
    public static void refreshEntryCostOrgByHeadCostOrg(IDataModel model) {
        Object company = model.getValue("company");
        String costOrgShowType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "expensesassumeshowtypes");

        // The company's expensesassumeshowtypes parameter set to "1" leaves the rows untouched.
        if (StringUtils.equals("1", costOrgShowType)) {
            return;
        }

        Object costDept = model.getValue("costdept");
        Object costCompany = model.getValue("costcompany");

        String entryNumber, entryCostDeptNumber, entryCostCompanyNumber;

        // Both branches use the same field names; only the entry differs, trip rows for trip bills
        // and expense rows otherwise.
        if (model.getProperty("tripentry") != null) {
            entryNumber = "tripentry";
            entryCostDeptNumber = "entrycostdept";
            entryCostCompanyNumber = "entrycostcompany";
        } else {
            entryNumber = "expenseentryentity";
            entryCostDeptNumber = "entrycostdept";
            entryCostCompanyNumber = "entrycostcompany";
        }

        int entryRowCount = model.getEntryRowCount(entryNumber);
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue(entryCostDeptNumber, costDept, i);
            model.setValue(entryCostCompanyNumber, costCompany, i);
        }

        // Detail rows are updated only for trip reimbursement bills of the standard type
        // "er_tripreimbursebill_BT_S", and only when both travel cost fields exist.
        if (StringUtils.equals("er_tripreimbursebill", model.getDataEntityType().getName())) {
            // 刷新行程明细
            if (StringUtils.equals("er_tripreimbursebill_BT_S", ((DynamicObject) model.getValue("stdbilltype")).getString("number"))) {
                DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
                if (model.getProperty("travelcostdept") != null && model.getProperty("travelcostcompany") != null) {
                    for (int i = 0; i < tripEntry.size(); i++) {
                        DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
                        for (int j = 0; j < entry.size(); j++) {
                            model.setValue("travelcostdept", costDept, j, i);
                            model.setValue("travelcostcompany", costCompany, j, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按行程的同行人数刷新明细的同行人数
     *
     * @param model
     */
    public static void refreshTrip2TravelersCount(IDataModel model) {
        // 仅处理下推变更的数据
        if (!model.getDataEntity().getDataEntityState().isPushChanged()) {
            return;
        }
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection travlers = tripEntry.get(i).getDynamicObjectCollection("travelers");
            // Null travelers count as 0. With three travelers on a trip, every detail row under it
            // gets 3.
            int travlerCount = travlers == null ? 0 : travlers.size();
            DynamicObjectCollection entry = tripEntry.get(i).getDynamicObjectCollection("entryentity");
            for (int j = 0; j < entry.size(); j++) {
                model.setValue("trip2travelerscount", travlerCount, j, i);
            }
        }
        logger.info("结束循环");
    }

    /**
     * 设置单据的费用承担组织的使用方式
     *
     * @param model
     */
    public static void setBillCostOrgUseMode(IDataModel model) {
        Object company = model.getValue("company");
        // Written only when the bill has a company and the costorgusemode field exists.
        if (Objects.nonNull(company) && Objects.nonNull(model.getProperty("costorgusemode"))) {
            String useMode = ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(company));
            model.setValue("costorgusemode", useMode);
        }
    }
}
