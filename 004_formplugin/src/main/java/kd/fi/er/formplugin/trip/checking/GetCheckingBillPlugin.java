/*
 * Runs a dialog that asks a trip service supplier for monthly statement bills and guards each
 * fetch with a lock in the distributed cache. The server field decides which period fields are
 * required and visible. For DIDI, under one config value, it also reshapes the org picker's
 * filters. Pressing btnok first runs beforeClick, which validates the input and takes a lock keyed
 * by supplier, month and optionally a company pk; click then passes the model and view to
 * CheckBillSyncContext and removes the lock in its finally block before closing the view. Both
 * handlers derive the key the same way, so a change to one must be mirrored in the other. The
 * private helpers turn supplier JSON into er_checkingbill records, updating bill numbers that
 * already exist and creating the rest.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.CheckBillSyncContext;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class GetCheckingBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(GetCheckingBillPlugin.class);

    /**
     * Separator between the parts of a lock key: supplier value, formatted month and, when
     * present, a company pk, giving for example server$yyyy-MM$100 for pk 100.
     */
    private static final String SPLIT_STR = "$";

    /**
     * 初始化插件。
     * 一般在这里增加事件监听器。
     * 注意：该方法每次页面初始化时都会被调用，特别需要注意该方法中不能有复杂的处理逻辑，否则会对页面性能和稳定性带来很大影响。
     */
    public void initialize() {
        super.initialize();
        // Both click and item-click listeners are registered for btnok, so beforeClick and click
        // receive its events.
        this.addClickListeners("btnok");
        this.addItemClickListeners("btnok");
    }

    @Override
    public void registerListener(EventObject e) {
        // The org control may be absent from the form, so the F7 listener is attached only when
        // the control exists.
        OrgEdit orgEdit = (OrgEdit) getControl("org");
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 在F7下拉点击事件中，或F7输入联想搜索的事件中进行服务端的过滤条件的设置。
     *
     * @param evt F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String server = (String) this.getModel().getValue("server");

        // The picker is adjusted only for the DIDI supplier, and only when the budget_center_id
        // config is 3 (the default is 1).
        if (Supplier.DIDI.getValue().equals(server)) {

            int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);

            if (3 == paramValue) {
                // The picker list receives orgFuncId 10 as a custom parameter, and the cast below
                // expects its show parameter to be a ListShowParameter.
                evt.getFormShowParameter().setCustomParam("orgFuncId", "10");

                List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

                List<QFilter> nqFilters = new ArrayList<>();

                // Every existing filter that does not name the fisadministrative property is kept,
                // so only that restriction is dropped. A null or empty filter list is left as it
                // is.
                if (null != qFilters && !qFilters.isEmpty()) {
                    for (QFilter qFilter : qFilters) {
                        String[] properties = qFilter.getProperties();
                        if (!Arrays.asList(properties).contains("fisadministrative")) {
                            nqFilters.add(qFilter);
                        }
                    }
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setQFilters(nqFilters);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        //默认承担公司
        if (model.getValue("settlemain") == null) {
            Map<String, Object> mapCustomParam = getView().getFormShowParameter().getCustomParams();

            if (mapCustomParam != null && mapCustomParam.size() > 0 &&
                    mapCustomParam.get("settlemain") != null) {
                model.setValue("settlemain", mapCustomParam.get("settlemain"));
            }
        }
        if (model.getValue("settlemain") == null) {
            model.setValue("settlemain", RequestContext.get().getOrgId());
        }

        // The app number defaults to em when the show parameter carries no app id; it scopes the
        // permission lookup below.
        String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
        BasedataEdit control = (BasedataEdit) this.getControl("settlemain");
        List<QFilter> qFilters = control.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }

        // Adds the user's org permission filter for er_checkingbill, on the id field, to the
        // filter list read from the settlemain control.
        ErPermissionServiceHelper.setOrgFilterByPerm(qFilters, "id", appNum, "er_checkingbill", null);
    }

    /**
     * 插件中实现值改变事件
     *
     * @param e 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, and its new value drives the field rules
        // below.
        Object propValue = valueSet[0].getNewValue();
        if (propName.equals("server")) {//控件标识
            FieldEdit perioddate = (FieldEdit) this.getView().getControl("perioddate");
            // A null server becomes an empty string, which is not MEITUAN_NEW, so perioddate
            // becomes required in that case.
            String server = propValue == null ? "" : propValue.toString();
            // 美团则不是必填
            perioddate.setMustInput(!server.equals(Supplier.MEITUAN_NEW.getValue()));
            FieldEdit period = (FieldEdit) this.getView().getControl("period");
            // When the form has no period field, the method returns before the visibility toggles,
            // so perioddate keeps its current visibility.
            if (period == null) {
                // 表单上可能没有这个字段
                return;
            }
            // Matches only MEITUAN_NEW: that supplier uses the period field, and every other
            // supplier uses perioddate. The two lines below show exactly one of them.
            boolean serverEqAny = StringUtils.equalsAny(server, Supplier.MEITUAN_NEW.getValue());
            period.setMustInput(serverEqAny);
            this.getView().setVisible(!serverEqAny, "perioddate");
            this.getView().setVisible(serverEqAny, "period");
        }
    }

    /**
     * 绑定数据后按服务商设置期间/账期字段的必填与可见性
     *
     * @param e event
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the same required and visibility rule as propertyChanged when the form is bound,
        // so a loaded record shows the right period field before any edit.
        String server = (String) this.getModel().getValue("server");
        FieldEdit perioddate = (FieldEdit) this.getView().getControl("perioddate");
        // 美团则不是必填
        perioddate.setMustInput(!server.equals(Supplier.MEITUAN_NEW.getValue()));
        FieldEdit period = (FieldEdit) this.getView().getControl("period");
        if (period == null) {
            // 表单上可能没有这个字段
            return;
        }
        boolean serverEqAny = StringUtils.equalsAny(server, Supplier.MEITUAN_NEW.getValue());
        period.setMustInput(serverEqAny);
        this.getView().setVisible(!serverEqAny, "perioddate");
        this.getView().setVisible(serverEqAny, "period");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only btnok starts a fetch. beforeClick has already validated the input and taken the
        // cache lock by the time this runs.
        if ("btnok".equalsIgnoreCase(key)) {
            String splitStr = SPLIT_STR;
            // These values go to the sync request as extra parameters. org is sent as a primary
            // key and settlemain as its number code.
            Map<String, Object> params = new HashMap<>(16);
            IDataModel model = getModel();
            Map<String, Object> returnMap = new HashMap<>(16);
            String server = (String) model.getValue("server");
            Date perioddate = (Date) model.getValue("perioddate");
            String producttype = (String) model.getValue("producttype");
            try {
                params.put("server", server);
                params.put("perioddate", perioddate);
                //产品类型
                params.put("productType", producttype);
                if (null != model.getDataEntity(true).getDynamicObject("org")) {
                    params.put("org", model.getDataEntity(true).getDynamicObject("org").getPkValue());
                }
                DynamicObject settlemain = (DynamicObject) model.getValue("settlemain");
                if (settlemain != null) {
                    params.put("settlemain", settlemain.getString("number"));
                }
                // The request carries the supplier, the data model and the view, and
                // CheckBillSyncContext.execute performs the fetch itself.
                CheckBillSyncRequest request = new CheckBillSyncRequest();
                request.setProvider(server);
                request.setModel(model);
                request.setFormView(getView());
                request.setExtraParams(params);
                CheckBillSyncContext syncContext = new CheckBillSyncContext();
                syncContext.execute(request);
            } catch (Exception e) {
                // On failure the parent form receives isSuccess false and the exception message.
                // The success path returns nothing to the parent from this method.
                logger.info("获取月结账单失败:", e);
                returnMap.put("isSuccess", false);
                returnMap.put("detail", e.getMessage());
                getView().returnDataToParent(returnMap);
            } finally {
                //成功，或者失败，都解除缓存锁
                //解除锁
                DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                Object begindate = model.getValue("startdate");
                Object enddate = model.getValue("enddate");
                String dateStr = "";
                // The key is rebuilt here exactly as beforeClick built it. For MEITUAN_NEW the
                // start month and end month formats are concatenated, and for any other supplier
                // only the perioddate month is used.
                boolean serverEqAny = StringUtils.equalsAny(server, Supplier.MEITUAN_NEW.getValue());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                if (serverEqAny) {
                    Date beginDate = (Date) begindate;
                    Date endDate = (Date) enddate;
                    dateStr = format.format(beginDate);
                    dateStr = dateStr + format.format(endDate);
                } else {
                    Date periodDate = perioddate;
                    dateStr = format.format(periodDate);
                }
                String prop = "";
                // The company part of the key comes from org for DIDI and from settlemain for
                // CHAILVYIHAO. Both are compared against the enum constant names, not their
                // values.
                if (server.equals(Supplier.DIDI.name())) {
                    prop = "org";
                } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
                    prop = "settlemain";
                }
                Long settlemain = null;
                // The pk is appended only when the entity actually defines the chosen property;
                // otherwise the key stays supplier plus month.
                if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                    settlemain = ErCommonUtils.getPk(model.getValue(prop));
                }
                String redisKey = "";
                if (settlemain == null) {
                    redisKey = server + splitStr + dateStr;
                    distributeSessionlessCache.remove(redisKey);
                } else {
                    //全部产品类型使用统一的缓存锁
                    if ("0".equals(producttype)) {
                        String cacheKey = "month_all";
                        distributeSessionlessCache.remove(cacheKey);
                    } else {
                        redisKey = server + splitStr + dateStr + splitStr + settlemain;
                    }
                    distributeSessionlessCache.remove(redisKey);
                }
            }
            // The view closes whether the fetch succeeded or failed, after the lock removal in
            // finally.
            getView().close();

        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Any other button passes through without checks or locking.
        if (!StringUtils.equals("btnok", key)) {
            return;
        }

        IDataModel model = this.getModel();
        String server = (String) model.getValue("server");

        // A supplier that is switched off cancels the click before any lock is taken.
        Boolean isEnble = TripCommonUtil.isEnbleServer(server);
        if (!isEnble) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("服务商已被禁用。", "GetCheckingBillPlugin_2", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        String productType = (String) model.getValue("producttype");

        // Product type 8 is rejected for DIDI, and types 8 and 6 are rejected for QICHENG, each
        // with a tip and a cancelled click.
        if (Supplier.DIDI.getValue().equals(server) && productType.equals("8")) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("滴滴暂不支持用餐业务。", "GetCheckingBillPlugin_5", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        if (Supplier.QICHENG.getValue().equals(server)) {

            if (productType.equals("8") || productType.equals("6")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("暂不支持当前产品类型。", "GetCheckingBillPlugin_6", "fi-er-formplugin")));
                evt.setCancel(true);
                return;
            }
        }
        boolean serverEqAny = StringUtils.equalsAny(server, Supplier.MEITUAN_NEW .getValue());

        Object begindate = model.getValue("startdate");
        Object enddate = model.getValue("enddate");

        //期间/账期不能为空
        Object perioddate = model.getValue("perioddate");
        // perioddate must be set for every supplier. For MEITUAN_NEW the click is also refused
        // when both start and end dates are empty, so having only one of them still passes this
        // check.
        if (perioddate == null || (serverEqAny && (begindate == null && enddate == null))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("期间/账期不能为空。", "GetCheckingBillPlugin_9", "fi-er-formplugin")));
            evt.setCancel(true);
            return;
        }

        String splitStr = SPLIT_STR;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String prop = "";
        // The company property is chosen by the same enum-name comparison that click uses when it
        // removes the lock.
        if (server.equals(Supplier.DIDI.name())) {
            prop = "org";
        } else if (server.equals(Supplier.CHAILVYIHAO.name())) {
            prop = "settlemain";
        }
        // 控制并发
        synchronized (GetCheckingBillPlugin.class) {

            DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            if (perioddate == null || (serverEqAny && (begindate == null && enddate == null))) {
                evt.setCancel(Boolean.TRUE);
                this.getView().showTipNotification(ResManager.loadKDString("请选择账期。", "GetCheckingBillPlugin_7", "fi-er-formplugin"));
                return;
            }
            String dateStr = "";
            // For MEITUAN_NEW, dateStr is two yyyy-MM values joined without a separator, one for
            // the start month and one for the end month.
            if (serverEqAny) {
                Date beginDate = (Date) begindate;
                Date endDate = (Date) enddate;
                dateStr = format.format(beginDate);
                dateStr = dateStr + format.format(endDate);
            } else {
                Date periodDate = (Date) perioddate;
                dateStr = format.format(periodDate);
            }
            Long settleMain = null;
            if (StringUtils.isNotEmpty(prop) && model.getDataEntity().getDataEntityType().getProperties().containsKey(prop)) {
                settleMain = ErCommonUtils.getPk(model.getValue(prop));
            }
            //根据服务商$账期判断是否已经有人获取过月结账单了
            String redisKey = "";
            // Without a company pk the key is supplier$month. If it already holds a value, that
            // value is the holding user's name, which is shown before the click is cancelled;
            // otherwise the current user's name is stored with a timeout of 60 * 30 = 1800.
            if (settleMain == null) {
                redisKey = server + splitStr + dateStr;
                String redisValue = (String) distributeSessionlessCache.get(redisKey);
                if (StringUtils.isNotEmpty(redisValue)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期的月结账单，请稍后获取。", "GetCheckingBillPlugin_4", "fi-er-formplugin"), redisValue));
                    evt.setCancel(true);
                } else {
                    distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 60 * 30);
                }
            } else {
                // With a company pk the per-company key is checked first. When it is free, product
                // type 0 instead tests and takes the shared month_all key, so an all-types fetch
                // blocks another all-types fetch regardless of company.
                redisKey = server + splitStr + dateStr + splitStr + settleMain;
                String redisValue = (String) distributeSessionlessCache.get(redisKey);
                if (org.apache.commons.lang.StringUtils.isEmpty(redisValue)) {
                    //全部产品类型使用统一的缓存锁
                    if ("0".equals(productType)) {
                        String cacheKey = "month_all";
                        String oldUsername = (String) distributeSessionlessCache.get(cacheKey);
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(oldUsername)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin"), oldUsername));
                            evt.setCancel(true);
                        } else {
                            // 加锁
                            distributeSessionlessCache.put(cacheKey, RequestContext.get().getUserName(), 60 * 30);
                        }
                    } else {
                        // 加锁
                        distributeSessionlessCache.put(redisKey, RequestContext.get().getUserName(), 60 * 30);
                    }
                } else {
                    // The per-company key is already held, so the holder's name is shown and the
                    // click is cancelled.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("用户“%s”正在获取相同账期、相同费用承担公司的月结账单，请稍后再获取。", "GetCheckingBillPlugin_1", "fi-er-formplugin"), redisValue));
                    evt.setCancel(true);
                }
            }
            // For product type 0 the logged key is the per-company key, even though month_all is
            // the one that was stored.
            logger.info("月结账单缓存锁：{}", redisKey);
        }
    }

    /**
     * 先去掉未提交确认的账单，然后将新的账单生成或更新对应的月结账单
     *
     * @param createCheckingBillParamMap 包含resultJson、beginDate、endDate、billIdSet
     */
    private void createCheckingBill(Map<String, Object> createCheckingBillParamMap) {
        // Any exception in parsing or saving is logged and swallowed, so the caller sees no
        // failure and no partial-state signal.
        try {
            JSONArray resultJson = (JSONArray) createCheckingBillParamMap.get("resultJson");
            Date beginDate = (Date) createCheckingBillParamMap.get("beginDate");
            Date endDate = (Date) createCheckingBillParamMap.get("endDate");
            Set<String> billIdSet = (Set<String>) createCheckingBillParamMap.get("billIdSet");
            int size = resultJson.size();
            Map<String, Map<String, String>> checkingBillNeedParamMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < size; i++) {
                JSONObject jsonData = resultJson.getJSONObject(i);//结果集数组中的一个json对象
                JSONObject data = jsonData.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                // An element with no list ends the whole outer loop through break, so any later
                // result elements are not read.
                if (list == null || list.size() == 0) {
                    // 未查询到月结账单数据
                    break;
                }
                int listSize = list.size();
                for (int index = 0; index < listSize; index++) {
                    //这里是账单数据
                    JSONObject innerDataJson = list.getJSONObject(index);
                    String bill_id = innerDataJson.getString("bill_id");
                    //排除未提交确认的账单
                    if (billIdSet.contains(bill_id)) {
                        String out_budget_id = innerDataJson.getString("out_budget_id");//承担公司
                        JSONArray sub_bill_summary = innerDataJson.getJSONArray("sub_bill_summary");

                        int subBillSummarySize = sub_bill_summary.size();
                        for (int subIndex = 0; subIndex < subBillSummarySize; subIndex++) {
                            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
                            paramMap.put("settleMain", out_budget_id);
                            JSONObject jsonObject = sub_bill_summary.getJSONObject(subIndex);
                            String business_type = jsonObject.getString("business_type");
                            // The amount is read from the outer result element, not from the bill
                            // or its sub summary, so every sub summary of that element gets the
                            // same amount.
                            String amountMoney = jsonData.getString("amountMoney");
                            paramMap.put("amountMoney", amountMoney);
                            TripType tripType = TripType.getTripType(business_type);
                            String operationtype = tripType.getOperationtype();
                            paramMap.put("", operationtype);
                            // Each sub summary yields key bill_id-operationtype, for example B1
                            // and 2 give B1-2. A repeated key overwrites the earlier parameter
                            // map.
                            String checkingBillNum = bill_id + "-" + operationtype;
                            checkingBillNeedParamMap.put(checkingBillNum, paramMap);
                        }
                    }
                }
            }
            // The key set is copied, so removing existing bill numbers below leaves the parameter
            // map untouched for the update step.
            Set<String> billNumSet = new HashSet<>(checkingBillNeedParamMap.keySet());
            //查询已存在的月结账单
            DynamicObject[] billnums = BusinessDataServiceHelper.load(
                    "er_checkingbill",
                    "billnum,settlemain,settlementamount,billstatusname",
                    new QFilter[]{new QFilter("billnum", "in", billNumSet)});
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            if (billnums != null && billnums.length > 0) {
                //把已经存在不需要新增的数据移除
                Set<String> alreadyExistBillNumSet = Arrays.stream(billnums).filter(dynamicObject -> StringUtils.isNotBlank(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
                // Existing bill numbers are removed from the creation set and updated instead.
                // What remains in the set is new.
                billNumSet.removeAll(alreadyExistBillNumSet);
                // 更新已经存在的月结账单
                updateAlreadyExistCheckingBills(checkingBillNeedParamMap, billnums, userId, now);
            }
            // When every bill number already existed, nothing is created.
            if (CollectionUtils.isEmpty(billNumSet)) {
                return;
            }
            newAddData(beginDate, endDate, checkingBillNeedParamMap, billNumSet, userId, now);
        } catch (Exception ex) {
            logger.error("月结账单生成error", ex);
        }
    }

    private void newAddData(Date beginDate, Date endDate, Map<String, Map<String, String>> checkingBillNeedParamMap, Set<String> billNumSet, Long userId, Date now) {
        // Creates one er_checkingbill per remaining bill number with status 1, billno and billnum
        // both set to that number, and creator and modifier set to the same user and time.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_checkingbill");
        List<DynamicObject> newAddData = Lists.newArrayListWithCapacity(16);
        for (String billNum : billNumSet) {
            DynamicObject check = new DynamicObject(type);
            String amountMoney = checkingBillNeedParamMap.get(billNum).get("amountMoney");
            String settleMain = checkingBillNeedParamMap.get(billNum).get("settleMain");
            check.set("creator", userId);
            check.set("createtime", now);
            check.set("modifier", userId);
            check.set("modifytime", now);
            check.set("billstatusname", "1");
            check.set("billno", billNum);
            check.set("billnum", billNum);
            // An empty amount becomes zero. A non-numeric amount throws, which the caller's catch
            // logs, so nothing in this batch is saved.
            check.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
            //承担公司
            if (StringUtils.isNotBlank(settleMain)) {
                // A blank company id is stored as 0 in both settlemain and settlemain_id.
                check.set("settlemain", Long.parseLong(settleMain));
                check.set("settlemain_id", Long.parseLong(settleMain));
            } else {
                check.set("settlemain", 0L);
                check.set("settlemain_id", 0L);
            }
            //账期开始日期取开始月首日，结束日期取结束月末日
            check.set("periodstartdate", TripCommonUtil.strToDate(TripCommonUtil.getMonthFirstDay(beginDate), "yyyy-MM-dd"));
            check.set("periodenddate", TripCommonUtil.strToDate(TripCommonUtil.getMonthLastDay(endDate), "yyyy-MM-dd"));
            newAddData.add(check);

        }
        // All new bills are written in a single save call, and only when at least one was built.
        if (CollectionUtils.isNotEmpty(newAddData)) {
            SaveServiceHelper.save(newAddData.toArray(new DynamicObject[0]));
        }
    }

    private void updateAlreadyExistCheckingBills(Map<String, Map<String, String>> checkingBillNeedParamMap, DynamicObject[] billnums, Long userId, Date now) {
        //是否允许修改已审核或已确认的月结账单
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        for (int i = 0; i < billnums.length; i++) {
            DynamicObject checkingBill = billnums[i];
            if (!confirmed_data_modified) {
                //已审核或已确认的月结账单不修改
                if ("2".equalsIgnoreCase(checkingBill.getString("billstatusname"))
                        || "3".equalsIgnoreCase(checkingBill.getString("billstatusname"))) {
                    //跳过修改步骤
                    logger.info("商旅集成,结算单保存,已审核或已确认的月结账单,不再重新接收,月结账单编号:{}", checkingBill.getString("billnum"));
                    continue;
                }
            }
            String billnum = checkingBill.getString("billnum");
            // A bill with parameters gets the new amount (empty becomes zero) and gets a new
            // company only when one was supplied.
            if (null != checkingBillNeedParamMap.get(billnum)) {
                String amountMoney = checkingBillNeedParamMap.get(billnum).get("amountMoney");
                checkingBill.set("settlementamount", StringUtils.isNotEmpty(amountMoney) ? new BigDecimal(amountMoney) : BigDecimal.ZERO);
                String settleMain = checkingBillNeedParamMap.get(billnum).get("settleMain");// 收到的response中有一些需要插入的字段，封装在这个paramMap中
                if (StringUtils.isNotEmpty(settleMain)) {
                    checkingBill.set("settlemain", Long.parseLong(settleMain));
                    checkingBill.set("settlemain_id", Long.parseLong(settleMain));
                }
            } else {
                // A loaded bill with no matching parameters has its company and amount reset to
                // zero.
                checkingBill.set("settlemain", 0L);
                checkingBill.set("settlemain_id", 0L);
                checkingBill.set("settlementamount", BigDecimal.ZERO);
            }
            checkingBill.set("modifytime", now);
            checkingBill.set("modifier", userId);

        }
        // Every loaded bill, changed or skipped, is written back in one save call.
        SaveServiceHelper.save(billnums);
    }

}
