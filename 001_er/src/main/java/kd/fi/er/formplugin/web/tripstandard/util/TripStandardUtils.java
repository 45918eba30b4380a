/*
 * Helpers that travel-expense form plugins use to read, cache and summarise trip standards:
 * per-company switches and control levels, per-traveler accommodation or subsidy amounts, vehicle
 * seat-grade standards, and the text shown in an entry's stddetail field. Several lookups build a
 * string key into the form's page cache. On a miss they call ErTripStdServiceImp, or an
 * ErTripStdServiceProxy over it built from the bill and extMap, and store the result as JSON for
 * later calls. Multi-traveler lookups run the single-traveler lookup once per user. They then
 * merge amounts by taking the highest or the sum, and build a ' | '-joined description capped at
 * 255 characters. The static threadLocal marker and the ThreadCache entry 'stdPreCalContext' carry
 * per-thread state into those lookups, and findStandardOverExpenseItem walks every trip and
 * expense row to compose over-standard tip text.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceProxy;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TripStandardUtils {

    /**
     * Per-thread marker string. When it contains 'AbstractTripStdCtrlPlugin-submit', the
     * multi-traveler lookup passes a null form plugin, so no page cache is read or written and the
     * company comes from extMap or the traveler. The single-traveler lookup also writes the marker
     * to its log line.
     */
    public static ThreadLocal<String> threadLocal = new ThreadLocal<String>();

    /**
     * Attribute code that sets the isaccommodation flag in setTripExpenseInfoValue and selects the
     * per-day amount display in getTripStdShowInfoByDetailEntry.
     */
    public static final String EXPENSE_ITEM_ACCOMMODATION = "5";

    /**
     * Attribute code that sets issubsidy, may trigger amount prefill, and always makes
     * multi-traveler merging add amounts instead of taking the highest.
     */
    public static final String EXPENSE_ITEM_SUBSIDY = "1";

    /**
     * Codes whose display text is an amount per day in getTripStdShowInfoByDetailEntry.
     */
    private static final String[] ACCD_ALLOWANCE_ATTRIBUTE = new String[] {EXPENSE_ITEM_ACCOMMODATION, EXPENSE_ITEM_SUBSIDY};
    /**
     * Codes whose display text is the joined standard seat-grade names;
     * findStandardOverExpenseItem checks the same three codes for seat-grade overruns.
     */
    private static final String[] VEHIC_ATTRIBUTE = new String[] {"2", "4", "7"};

    /**
     * Separators of per-user descriptions, giving text shaped like 'Name:symbol300/天 | Other:未设置'.
     */
    private static final String STANDARD_DETAIL_USER_STD_SPLIT = ":";
    private static final String STANDARD_DETAIL_USER_USER_SPLIT = " | ";
    /**
     * Cap applied by subStr to every joined description before it is stored.
     */
    private static final Integer STANDARD_DETAIL_LENGTH_LIMIT = 255;

    private static Log logger = LogFactory.getLog(TripStandardUtils.class);

    /**
     * Resolves the company of the logged-in user through getComanyIdByUserId; the request's user
     * id string must parse as a long, and a user without an org yields 0 rather than null.
     */
    @SdkDeprecated
    public static Long getCurrentUserCompanyId() {
        Long companyId = 0L;
        String userId = RequestContext.getOrCreate().getUserId();
        companyId = getComanyIdByUserId(Long.valueOf(userId));
        return companyId;
    }

    /**
     * @Description 根据用户id获取公司id
     * @param userId
     * @return java.lang.Long
     * @throws
     */
    @SdkDeprecated
    public static Long getComanyIdByUserId(Long userId) {
        // Reads the user's 'org' object from the user map; when it is absent the method returns
        // 0L, so callers get 0 instead of null for a user with no department.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId, null, true);
        DynamicObject dept = (DynamicObject)userMap.get("org");
        Long companyId = 0L;
        if (dept != null) {
            // The org's owning company is looked up and its 'id' entry is cast, so that entry must
            // hold a Long.
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getLong("id"));
            companyId = (Long)companyfromOrg.get("id");
        }
        return companyId;
    }


    /**
     * @Description 设置费用明细的相关信息
     * @param dataModel
     * @param cityName
     * @param expenseitem
     * @param expanseItemEntryIdx
     * @param tripEntryIdx
     * @param formPlugin
     * @return void
     * @throws
     */
    @SdkDeprecated
    public static void setTripExpenseInfoValue(IDataModel dataModel, String cityName, DynamicObject expenseitem, int expanseItemEntryIdx,
                                            int tripEntryIdx, AbstractFormPlugin formPlugin) {
        // Null items and item types without an 'attribute' property leave the row untouched,
        // including tirpcitystr.
        if (expenseitem == null) {
            return;
        }
        if(!expenseitem.getDynamicObjectType().getProperties().containsKey("attribute")) return;
        // Items that are neither accommodation nor subsidy get -1 in tripstandardamount and both
        // flags cleared, then return early, so tirpcitystr is not written for them.
        if (!StringUtils.equals(expenseitem.getString("attribute"), EXPENSE_ITEM_ACCOMMODATION) && !StringUtils.equals(expenseitem.getString("attribute"), EXPENSE_ITEM_SUBSIDY)) {
            dataModel.setValue("tripstandardamount", BigDecimal.valueOf(-1l), expanseItemEntryIdx, tripEntryIdx);//只取补助内容
            dataModel.setValue("isaccommodation", Boolean.FALSE, expanseItemEntryIdx, tripEntryIdx);
            dataModel.setValue("issubsidy", Boolean.FALSE, expanseItemEntryIdx, tripEntryIdx);
            return;
        } else {
            BigDecimal zero = new BigDecimal(0);
            // The trip row is read first so its entryentity can be inspected on the subsidy path.
            DynamicObject trip = dataModel.getEntryRowEntity("tripentry", tripEntryIdx);
            if (StringUtils.equals(expenseitem.getString("attribute"), EXPENSE_ITEM_ACCOMMODATION)) {
                dataModel.setValue("isaccommodation", Boolean.TRUE, expanseItemEntryIdx, tripEntryIdx);

            } else if (StringUtils.equals(expenseitem.getString("attribute"), EXPENSE_ITEM_SUBSIDY)) {
                dataModel.setValue("issubsidy", Boolean.TRUE, expanseItemEntryIdx, tripEntryIdx);
                // Subsidy path: computes billable days from the trip's tripday under the company's
                // rules, then may prefill orientryamount.
                IErTripStdControlService controlService = new ErTripStdControlServiceImpl();
                String companyId = ((DynamicObject) dataModel.getValue("company")).getPkValue().toString();
                // 计算补助天数
                int tripday = trip.getInt("tripday");
                BigDecimal calDaycount = controlService.calDaycount(tripday, Long.parseLong(companyId));
                // Prefill only happens when trip standards are enabled for the company (value
                // cached in the page cache) and the item's ctrltype is '1'.
                boolean tripStandardOpen = getTripStandardOpenFromPageCache(dataModel, formPlugin);
                if (tripStandardOpen) {
                    if (StringUtils.equals(expenseitem.getString("ctrltype"), "1")) {
                        DynamicObjectCollection expEntry = trip.getDynamicObjectCollection("entryentity");
                        if (expEntry != null && expEntry.size() > 0) {
                            // expanseItemEntryIdx indexes this trip's own entryentity, the same
                            // row that dataModel.setValue targets below.
                            DynamicObject expItem = expEntry.get(expanseItemEntryIdx);
                            BigDecimal stdAmount = null;
                            // 出差标准非用户外控制标准，才自动填充补助金额
                            if (expItem.getBoolean("useroutstdctrl")) {
                            } else {
                                // Requires a standard amount and a settlementtype other than '2'.
                                // The amount is standard × days, e.g. 200 × 3 = 600; if the row
                                // already holds a positive orientryamount, that value is written
                                // back instead, so an entered amount survives recalculation.
                                if ((expItem != null && (stdAmount =expItem.getBigDecimal("tripstandardamount")) != null && !StringUtils.equals(expItem.getString("settlementtype"), "2"))) {
                                    BigDecimal oriEntryAmount = stdAmount.multiply(calDaycount);
                                    if (trip.getDynamicObjectCollection("entryentity").get(expanseItemEntryIdx)
                                            .getBigDecimal("orientryamount").compareTo(zero) > 0) {
                                        oriEntryAmount = trip.getDynamicObjectCollection("entryentity")
                                                .get(expanseItemEntryIdx).getBigDecimal("orientryamount");
                                    }
                                    dataModel.setValue("orientryamount", oriEntryAmount, expanseItemEntryIdx, tripEntryIdx);
                                }
                            }

                        }
                    }
                }
            }
        }
        // Reached for both accommodation and subsidy items; records the city name on the expense
        // row.
        dataModel.setValue("tirpcitystr", cityName, expanseItemEntryIdx, tripEntryIdx);

    }

    /**
     * @Description 根据出差地标准币别等查找具体一行的标准
     * @param tripArea
     * @param tripStandardDetails
     * @param tripStdService
     * @param entry
     * @param tripEntryCurrencyId
     * @return java.math.BigDecimal
     * @throws
     */
    public static BigDecimal getTripStandardAmount(DynamicObject tripArea,
                                                   List<TripStandardDetail> tripStandardDetails, IErTripStdService tripStdService, DynamicObject entry, String tripEntryCurrencyId) {
        // A missing match yields BigDecimal.ZERO rather than null.
        TripStandardDetail tripStd = getTripStandard(tripArea, tripStandardDetails, tripStdService, entry, tripEntryCurrencyId);
        return tripStd == null ? BigDecimal.ZERO: tripStd.getStandardamount();
    }

    /**
     * @Description  根据出差地标准币别等查找具体一行的标准
     * @param tripArea
     * @param tripStandardDetails
     * @param tripStdService
     * @param entry
     * @param tripEntryCurrencyId
     * @return kd.fi.er.business.tripstd.model.TripStandardDetail
     * @throws
     */
    @SdkDeprecated
    public static TripStandardDetail getTripStandard(DynamicObject tripArea,
                                                           List<TripStandardDetail> tripStandardDetails, IErTripStdService tripStdService, DynamicObject entry, String tripEntryCurrencyId) {
        // entry must be non-null; a null trip area or expense item is passed on as a null id,
        // leaving the matching to the service.
        DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
        String tripAreaId = null;
        if(tripArea != null) {
            tripAreaId = tripArea.getPkValue().toString();
        }
        String expenseitemId = null;
        if(expenseitem != null) {
            expenseitemId = expenseitem.getPkValue().toString();
        }
        return tripStdService.getTripStandardByTripArea(tripAreaId,
                expenseitemId, tripEntryCurrencyId, tripStandardDetails);
    }


    /**
     * @Description 获取用户交通工具标准
     * @param dataModel
     * @param formPlugin
     * @return java.util.Map<java.lang.String,java.lang.String>
     * @throws
     */
    public static Map<String, String> getVehicleStdFromPageCache(IDataModel dataModel, AbstractFormPlugin formPlugin) {
        // Map from vehicle kind ('air', 'train', 'ship') to comma-joined seat names; a kind with
        // no standard is left out of the map.
        Map<String, String> cacheMap = Maps.newHashMap();
        IPageCache pageCache = formPlugin.getPageCache();
        // The 'vehicleStd' value is JSON. This method only reads that key and returns the freshly
        // queried map without storing it, so each call with an empty entry queries the service
        // three times.
        String vehicleStd = pageCache.get("vehicleStd");
        // applier and company must both be set on the model, and their primary keys must parse as
        // longs.
        String applierId = ((DynamicObject) dataModel.getValue("applier")).getPkValue().toString();
        String companyId = ((DynamicObject) dataModel.getValue("company")).getPkValue().toString();
        if (StringUtils.isEmpty(vehicleStd)) {

            IErTripStdService tripStdService = new ErTripStdServiceImp();
            /*
             * 机票标准
             */
            DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId), "air",
                    Long.valueOf(companyId));
            if (airVehicle != null) {
                // Keeps only rows with a seat whose name is present, then joins the names with
                // ',', e.g. two seats give 'A,B'.
                cacheMap.put("air", airVehicle.getDynamicObjectCollection("entry").stream().filter(o -> (o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getString("seat.name") != null)).map(x -> {
                    return x.getString("seat.name");
                }).collect(Collectors.joining(",")));
            }
            /*
             * 火车标准
             */
            DynamicObject trainVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId), "train",
                    Long.valueOf(companyId));
            if (trainVehicle != null) {
                cacheMap.put("train", trainVehicle.getDynamicObjectCollection("entry").stream().filter(o -> (o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getString("seat.name") != null)).map(x -> {
                    return x.getString("seat.name");
                }).collect(Collectors.joining(",")));
            }
            /*
             * 船票标准
             */
            DynamicObject shipVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(Long.valueOf(applierId), "ship",
                    Long.valueOf(companyId));
            if (shipVehicle != null) {
                cacheMap.put("ship", shipVehicle.getDynamicObjectCollection("entry").stream().filter(o -> (o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getString("seat.name") != null)).map(x -> {
                    return x.getString("seat.name");
                }).collect(Collectors.joining(",")));
            }
        } else {
            // Cached branch: the JSON object is parsed back into a map of strings.
            cacheMap = JSONObject.parseObject(vehicleStd, Map.class);
        }
        logger.info("报销人id为：" + applierId + ",公司：" + companyId + "的交通工具标准为：" + JSONObject.toJSONString(cacheMap));
        return cacheMap;
    }


    /**
     * @Description 获取差旅标准控制级别
     * @param dataModel
     * @param formPlugin
     * @return java.lang.String
     * @throws
     */
    @SdkDeprecated
    public static String getTripStandardControlFromPageCache(IDataModel dataModel, AbstractFormPlugin formPlugin) {
        // The control level is stored under 'tripstandcontype' on first use, so later calls on the
        // same page skip the system parameter lookup.
        IPageCache pageCache = formPlugin.getPageCache();
        String tripstandcontype = pageCache.get("tripstandcontype");
        String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
        if(StringUtils.isEmpty(tripstandcontype)) {
            tripstandcontype = SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(companyId)).getValue();
            pageCache.put("tripstandcontype", tripstandcontype);
        }
        return tripstandcontype;
    }

    /**
     * @Description 是否启用差旅标准
     * @param dataModel
     * @param formPlugin
     * @return boolean
     * @throws
     */
    @SdkDeprecated
    public static boolean getTripStandardOpenFromPageCache(IDataModel dataModel, AbstractFormPlugin formPlugin) {
        // company must be set on the model even on a cache hit, since its id is read before the
        // cache is checked.
        String companyId = ((DynamicObject)dataModel.getValue("company")).getPkValue().toString();
        boolean openFlag = false;
        IPageCache pageCache = formPlugin.getPageCache();
        String tripstandconOpen = pageCache.get("tripstandconOpen");
        if(StringUtils.isEmpty(tripstandconOpen)) {
            openFlag = SystemParamterUtil.isEnableTripStandard(Long.parseLong(companyId));
            // Stored as 'true' or 'false', never empty, so the parameter is fetched only once per
            // page cache.
            pageCache.put("tripstandconOpen", Boolean.toString(openFlag));
        } else {
            openFlag = Boolean.parseBoolean(tripstandconOpen);
        }
        return openFlag;
    }

    /**
     * @Description 获取用户外标准
     * @param userIds
     * @param formPlugin
     * @param trippartneraccstdtype
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItem
     * @return java.util.List<kd.fi.er.business.tripstd.model.TripStandardDetail>
     * @throws
     */
    @Deprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds,
            AbstractFormPlugin formPlugin, String trippartneraccstdtype, Object currencyId, Object tripAreaId, DynamicObject tripExpenseItem) {
        // Delegates with a null extMap; the chain ends in the eight-argument overload.
        return  getAccmodationStdFromPageCache(userIds, formPlugin, trippartneraccstdtype, currencyId, tripAreaId, tripExpenseItem, null);

    }


    /**
     * @Description 获取用户外标准
     * @param userIds
     * @param formPlugin
     * @param trippartneraccstdtype
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItem
     * @param extMap 扩展出差标准控制插件时传递的数据
     * @return java.util.List<kd.fi.er.business.tripstd.model.TripStandardDetail>
     * @throws
     */
    @SdkDeprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds,
            AbstractFormPlugin formPlugin, String trippartneraccstdtype, Object currencyId, Object tripAreaId,
            DynamicObject tripExpenseItem, Map<String, Object> extMap){
        // Delegates with a null pre-calculation context.
        return  getAccmodationStdFromPageCache(userIds, formPlugin, trippartneraccstdtype, currencyId, tripAreaId, tripExpenseItem, extMap, null);

    }


    /**
     * @Description 获取用户外标准
     * @param userIds
     * @param formPlugin
     * @param trippartneraccstdtype
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItem
     * @param extMap 扩展出差标准控制插件时传递的数据
     * @param stdPreCalContext 费用类型标准预计算上下文
     * @return java.util.List<kd.fi.er.business.tripstd.model.TripStandardDetail>
     * @throws
     */
    @SdkDeprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds,
                                                                          AbstractFormPlugin formPlugin, String trippartneraccstdtype, Object currencyId, Object tripAreaId,
                                                                          DynamicObject tripExpenseItem, Map<String, Object> extMap, StdPreCalContext stdPreCalContext) {
        // Holds one description per user, in userIds order: plain text and text including the
        // high-season amount.
        List<String> stdList = new ArrayList<>(userIds.size());
        List<String> includeHighStdList = new ArrayList<>(userIds.size());
        // Names for all users are fetched in one query; buildStdDetail matches them by id.
        DynamicObjectCollection userCollection = QueryServiceHelper.query("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", userIds)});
        // currencyId must be a Long, as the cast requires; its precision and symbol drive
        // formatting.
        CurrencyBO currencyBO = new CurrencyBO((Long)currencyId);
        List<TripStandardDetail> detailList = new ArrayList<TripStandardDetail>();
        for (Long userId : userIds) {
            // Re-read on each iteration; a submit marker switches off page-cache use for this
            // user's lookup.
            String parame = threadLocal.get();
            AbstractFormPlugin formPluginDe = formPlugin;
            if (parame != null && parame.contains("AbstractTripStdCtrlPlugin-submit")) {
                formPluginDe = null;
            }
            // tripExpenseItem must be non-null. Users with no standard still get a description
            // line ('未设置') through a placeholder detail, but they are left out of detailList and
            // so out of the amounts below.
            TripStandardDetail userAccmodationStd = getAccmodationStdFromPageCache(userId, formPluginDe, currencyId, tripAreaId, tripExpenseItem.getPkValue(), extMap, stdPreCalContext);
            if(userAccmodationStd != null) {
                detailList.add(userAccmodationStd);
            }else{
                userAccmodationStd = new  TripStandardDetail();
                userAccmodationStd.setUserId(userId);
            }
            buildStdDetail(userCollection, stdList, includeHighStdList, userAccmodationStd, currencyBO);
        }

        // Merged amounts start at zero, so when no user has a standard the result is a zero-amount
        // detail.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal highSeasonAmount = BigDecimal.ZERO;
        Boolean userOutStdCtrl = false;
        //补助是否最大，住宿是否最大取法
        StringBuilder stdParam = new StringBuilder();
        stdParam.append("EXPENSE_ITEM_SUBSIDY:").append(EXPENSE_ITEM_SUBSIDY + ";")
                .append("tripExpenseItem.getString(attribute):").append(tripExpenseItem.getString("attribute") + ";")
                .append("StringUtils.equals(sum, trippartneraccstdtype):").append(StringUtils.equals("sum", trippartneraccstdtype) + ";");


        logger.debug(stdParam.toString());

        // Merging rule: for items whose attribute is not the subsidy code and when
        // trippartneraccstdtype isn't 'sum', take the highest standard; otherwise add them up.
        // E.g. standards 300 and 450 give 450 under max and 750 under sum; high-season amounts
        // follow the same rule.
        if (!StringUtils.equals(EXPENSE_ITEM_SUBSIDY, tripExpenseItem.getString("attribute")) && !StringUtils.equals("sum", trippartneraccstdtype)) {
            //住宿处理方式为取人标准最高
            StringBuilder expenseItemSubSidyBuilderStart = new StringBuilder("max ^^^^^^ ");
            expenseItemSubSidyBuilderStart.append("detailList.size() : ").append(detailList.size() + ";");
            logger.debug(expenseItemSubSidyBuilderStart.toString());

            for (TripStandardDetail detail : detailList) {
                // userOutStdCtrl turns true once any traveler is under out-of-standard control and
                // then stays true.
                if (!userOutStdCtrl) {
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                //非补助非住宿情况下，默认取最大标准
                if (amount.compareTo(detail.getStandardamount()) < 0) {
                    amount = detail.getStandardamount();
                }
                if (highSeasonAmount.compareTo(detail.getHighSeasonStandardamount()) < 0) {
                    highSeasonAmount = detail.getHighSeasonStandardamount();
                }
                StringBuilder expenseItemSubSidyBuilder = new StringBuilder("detail : ");
                expenseItemSubSidyBuilder.append("amount:").append(amount + ";")
                        .append("detail.getStandardamount():").append(detail.getStandardamount() + ";")
                        .append("highSeasonAmount:").append(highSeasonAmount + ";")
                        .append("detail.getHighSeasonStandardamount():").append(detail.getHighSeasonStandardamount() + ";");

                logger.debug(expenseItemSubSidyBuilder.toString());
            }
        }else{
            StringBuilder expenseItemSubSidyBuilderStart = new StringBuilder("sum ^^^^^^ ");
            expenseItemSubSidyBuilderStart.append("detailList.size() : ").append(detailList.size() + ";");
            logger.debug(expenseItemSubSidyBuilderStart.toString());

            // Sum path: every found detail contributes, including those with a zero amount.
            for (TripStandardDetail detail : detailList) {
                if (!userOutStdCtrl) {
                    userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                }
                amount = amount.add(detail.getStandardamount());
                highSeasonAmount = highSeasonAmount.add(detail.getHighSeasonStandardamount());
                StringBuilder expenseItemSubSidyBuilder = new StringBuilder("detail : ");
                expenseItemSubSidyBuilder.append("amount:").append(amount + ";")
                        .append("detail.getStandardamount():").append(detail.getStandardamount() + ";")
                        .append("highSeasonAmount:").append(highSeasonAmount + ";")
                        .append("detail.getHighSeasonStandardamount():").append(detail.getHighSeasonStandardamount() + ";");

                logger.debug(expenseItemSubSidyBuilder.toString());
            }
        }
        // A single combined detail is returned in a one-element list; currency, item and area go
        // through String.valueOf, so a null becomes the text 'null'.
        TripStandardDetail stdItem = new TripStandardDetail();
        stdItem.setCurrency(String.valueOf(currencyId));
        stdItem.setTripstandardtype(String.valueOf(tripExpenseItem.getPkValue()));
        stdItem.setTripArea(String.valueOf(tripAreaId));
        stdItem.setUserOutStdCtrl(userOutStdCtrl);
        stdItem.setStandardamount(amount);
        stdItem.setHighSeasonStandardamount(highSeasonAmount);
        // Both descriptions are joined with ' | ' and cut to 255 characters.
        stdItem.setStdAndHighSeasonDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, includeHighStdList)));
        stdItem.setStdDetailDes(subStr(String.join(STANDARD_DETAIL_USER_USER_SPLIT, stdList)));
        List<TripStandardDetail> resultList = new ArrayList<>();
        resultList.add(stdItem);
        return resultList;
    }

    private static void buildStdDetail(DynamicObjectCollection userCollection, List<String> stdList,
            List<String> includeHighStdList, TripStandardDetail detail, CurrencyBO currencyBO) {
        // A missing currency precision defaults to 0 decimal places.
        Integer precision =
                currencyBO.getPrecision() == null ? Integer.valueOf(0) : currencyBO.getPrecision();
        String symbol = currencyBO.getSymbol();

        Long userId = detail.getUserId();
        // Name lookup by id; a user missing from the query gets an empty name, so the line starts
        // with ':'.
        DynamicObject user = userCollection.stream().filter(e -> userId.equals(e.getLong("id")))
                .findFirst().orElse(null);
        String userName = "";
        if (user != null) {
            userName = user.getString("name");
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder includeHighStd = new StringBuilder();
        sb.append(userName).append(STANDARD_DETAIL_USER_STD_SPLIT);
        // Null or zero amounts print '未设置'. Otherwise the line is symbol + amount rounded HALF_UP
        // to the currency precision + '/天'; e.g. precision 2 turns 199.995 into 200.00.
        if (detail.getStandardamount() == null
                || detail.getStandardamount().compareTo(BigDecimal.ZERO) == 0) {
            sb.append(ResManager.loadKDString("未设置", "TripStandardUtils_7", "fi-er-business",
                    new Object[0]));
        } else {
            sb.append(symbol).append(detail.getStandardamount()
                    .setScale(precision, RoundingMode.HALF_UP)).append(ResManager
                            .loadKDString("/天", "TripStandardUtils_8", "fi-er-business", new Object[0]));
        }
        // The high-season text repeats the normal text, then adds '，旺季' and the high-season amount
        // under the same rules.
        includeHighStd.append(sb);
        includeHighStd.append("，");
        includeHighStd.append(ResManager.loadKDString("旺季", "TripStandardUtils_9", "fi-er-business", new Object[0]));
        if (detail.getHighSeasonStandardamount() == null || detail
                .getHighSeasonStandardamount().compareTo(BigDecimal.ZERO) == 0) {
            includeHighStd.append(
                    ResManager.loadKDString("未设置", "TripStandardUtils_7", "fi-er-business", new Object[0]));
        } else {
            includeHighStd.append(symbol).append(detail.getHighSeasonStandardamount()
                    .setScale(precision, RoundingMode.HALF_UP))
                    .append(ResManager.loadKDString("/天",
                            "TripStandardUtils_8", "fi-er-business", new Object[0]));
        }
        stdList.add(sb.toString());
        includeHighStdList.add(includeHighStd.toString());
    }

    private static String subStr(String stdDetail) {
        // null and empty inputs are returned unchanged.
        if (StringUtils.isEmpty(stdDetail)) {
            return stdDetail;
        }
        // E.g. a 300-character join keeps only its first 255 characters.
        if (stdDetail.length() > STANDARD_DETAIL_LENGTH_LIMIT) {
            return stdDetail.substring(0, STANDARD_DETAIL_LENGTH_LIMIT);
        } else {
            return stdDetail;
        }
    }

    @Deprecated
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId,
            AbstractFormPlugin formPlugin, Object currencyId, Object tripAreaId,
            Object tripExpenseItemId) {
        // Delegates with a null extMap.
        return getAccmodationStdFromPageCache(userId, formPlugin, currencyId, tripAreaId, tripExpenseItemId, null);
    }
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId,
                                                                          AbstractFormPlugin formPlugin, Object currencyId, Object tripAreaId, Object tripExpenseItemId, Map<String,Object> extMap) {
        // Delegates with a null pre-calculation context.
        return getAccmodationStdFromPageCache(userId, formPlugin, currencyId, tripAreaId, tripExpenseItemId, extMap, null);
    }

    /**
     * @Description 获取某个用户的某个币别、出差地和费用类型的场景下的住宿标准
     * @param userId
     * @param formPlugin
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItemId
     * @param extMap 扩展出差标准控制插件时传递的数据
     * @param stdPreCalContext 费用类型标准预计算上下文
     * @return kd.fi.er.business.tripstd.model.TripStandardDetail
     * @throws
     */
    public static TripStandardDetail getAccmodationStdFromPageCache(Long userId,
            AbstractFormPlugin formPlugin, Object currencyId, Object tripAreaId,
                                                                          Object tripExpenseItemId, Map<String,Object> extMap, StdPreCalContext stdPreCalContext) {
        TripStandardDetail result = null;
        IPageCache pageCache = null;
        Long companyId = null;
        Long userCompanyId = null;
        // Company resolution order: the form's own company field; else the parent view's company;
        // else, when there is no parent view, the traveler's company. Without a form, extMap
        // 'applyCompany' is used, else the traveler's company. A parent view without a company
        // field leaves companyId null, which skips the service call and returns null.
        if (formPlugin != null) {
            pageCache = formPlugin.getPageCache();
            IDataModel model = formPlugin.getView().getModel();
            if (model.getProperty("company") != null) {
                userCompanyId =
                        (Long)((DynamicObject)model.getValue("company")).getPkValue();
            } else {
                IFormView parentView = formPlugin.getView().getParentView();
                if (parentView != null) {
                    IDataModel pModel = parentView.getModel();
                    if (pModel.getProperty("company") != null) {
                        userCompanyId = (Long)((DynamicObject)pModel.getValue("company")).getPkValue();
                    }
                } else {
                    logger.info("company not found,get mainOrg ……");
                    userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
                }
            }
        } else if (extMap != null && extMap.get("applyCompany") != null) {
            userCompanyId = (Long)((DynamicObject)extMap.get("applyCompany")).getPkValue();
        } else {
            userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
        }

        if (userCompanyId != null) {
            companyId = userCompanyId;
        }

        // The key covers user, company, currency, area and item, so each combination is cached
        // separately within a page.
        String cachekey = "accStdCacheKye__" + userId + "_" + companyId + "_" + currencyId + "_"
                + tripAreaId + "_" + tripExpenseItemId;

        // billNo is used only in the log line.
        String billNo = "";
        if (formPlugin != null) {
            IDataModel model = formPlugin.getView().getModel();
            if (model.getDataEntity().getDataEntityType().getProperties().containsKey("billno")) {
                billNo = String.valueOf(model.getValue("billno"));
            }
        }

        String submit = threadLocal.get();
        if (submit == null)
            submit = "";

        logger.info(
                String.format("billno : %s, std-begin-query-key: %s----%s", billNo,
                        cachekey, submit));

        String accStd = null;
        if (pageCache != null) {
            accStd = pageCache.get(cachekey);
        }
        // An empty value or '[]' counts as a miss.
        if (StringUtils.isEmpty(accStd) || "[]".equals(accStd)) {
            if (companyId != null) {
                IErTripStdService tripStdService = new ErTripStdServiceImp();
                if (formPlugin != null) {
                    // With a form, the service is wrapped in ErTripStdServiceProxy built from the
                    // bill's data entity and extMap. Without a form, extMap 'bill' serves as the
                    // bill; otherwise the plain implementation is used.
                    tripStdService =
                            new ErTripStdServiceProxy(new ErTripStdServiceImp(),
                                    formPlugin.getView().getModel().getDataEntity(),extMap).getInstance();
                } else if (extMap != null && extMap.get("bill") != null) {
                    tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), (DynamicObject) extMap.get("bill"),extMap).getInstance();
                }
                if(stdPreCalContext != null) {
                    // The pre-calculation context reaches the service through ThreadCache, so it
                    // must be put before getAccmodationStd; a null context leaves any earlier
                    // entry in place.
                    ThreadCache.put("stdPreCalContext", stdPreCalContext);
                }
                DynamicObject accStdObject =
                        tripStdService.getAccmodationStd(userId, companyId, currencyId,
                                tripAreaId, tripExpenseItemId);
                if (accStdObject != null) {
                    // Only a found standard object leads to a cache write; when the service
                    // returns null the key stays empty, so the next call queries again.
                    result = getAccStandardFromAlldetail(accStdObject, userId, currencyId, tripAreaId, tripExpenseItemId);
                    if (pageCache != null) {
                        pageCache.put(cachekey, JSONObject.toJSONString(result));
                    }
                }
            }
        } else {
            // Cache hit: the JSON is parsed back into a TripStandardDetail.
            result = JSONObject.parseObject(accStd, TripStandardDetail.class);
        }

        logger.info(String.format("result: get std- %s", JSONObject.toJSONString(result)));

        return result;
    }

    /**
     * 从全部数据取出当前币别 地点 费用类型的数据
     * @param accStdObject
     * @param userId
     * @param currencyId
     * @param tripAreaId
     * @param tripExpenseItemId
     * @return
     */
    private static TripStandardDetail getAccStandardFromAlldetail(DynamicObject accStdObject, Long userId, Object currencyId,
                                                                  Object tripAreaId, Object tripExpenseItemId) {
        // Returns the first row whose currency, trip area and item ids all match. equals compares
        // the passed objects with Long values, so ids passed as strings or Integers never match
        // and the method returns null.
        DynamicObjectCollection details = accStdObject.getDynamicObjectCollection("entryentity");
        for (int i=0;i<details.size();i++) {
            DynamicObject detail = details.get(i);
            if (currencyId.equals(detail.getLong("currency_id"))
            && tripAreaId.equals(detail.getLong("triparea_id"))
            && tripExpenseItemId.equals(detail.getLong("tripstandardtype_id"))) {

                TripStandardDetail result = new TripStandardDetail();
                result.setCurrency(String.valueOf(currencyId));
                result.setTripstandardtype(String.valueOf(tripExpenseItemId));
                result.setStandardamount(detail.getBigDecimal("standardamount"));
                result.setHighSeasonStandardamount(detail.getBigDecimal("highseasonstandardamount"));
                result.setUserId(userId);

                // Collects the ids of users listed in the row's outtripstdctrluser field; the
                // traveler's membership sets userOutStdCtrl.
                Set<Long> userSet = detail.getDynamicObjectCollection("outtripstdctrluser")
                        .stream().filter(traveler -> {
                    return traveler.get("fbasedataid") != null;
                }).map(traveler -> {
                    return traveler.getLong("fbasedataid_id");
                }).collect( Collectors.toSet());
                if (userSet.contains(userId)) {
                    result.setUserOutStdCtrl(Boolean.TRUE);
                } else {
                    result.setUserOutStdCtrl(Boolean.FALSE);
                }
                return result;
            }

        }
        return null;
    }

    @Deprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(Long userId, AbstractFormPlugin formPlugin) {

        // Older lookup that caches every standard detail of a user and company, not a single
        // combination; formPlugin must be non-null.
        List<TripStandardDetail> cacheList = Lists.newArrayList();
        IPageCache pageCache = formPlugin.getPageCache();
        Long companyId = null;
        Long userCompanyId = null;
        IDataModel model = formPlugin.getView().getModel();
        // Same company resolution as the single-combination lookup, without the extMap branch.
        if (model.getProperty("company") != null) {
            userCompanyId = (Long)((DynamicObject)model.getValue("company")).getPkValue();
        } else {
            IFormView parentView = formPlugin.getView().getParentView();
            if (parentView != null) {
                IDataModel pModel = parentView.getModel();
                if (pModel.getProperty("company") != null) {
                    userCompanyId = (Long)((DynamicObject)pModel.getValue("company")).getPkValue();
                }
            } else {
                logger.info("company not found,get mainOrg ……");
                userCompanyId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }
        }

        if (userCompanyId != null) {
            companyId = userCompanyId;
        }

        // The key joins user and company ids with no separator.
        String cacheKey = "accmodationstd" + userId + companyId;
        String accmodationStd = pageCache.get(cacheKey);
        if (StringUtils.isEmpty(accmodationStd) || "[]".equals(accmodationStd)) {
            if (companyId != null) {
                IErTripStdService tripStdService = new ErTripStdServiceProxy(new ErTripStdServiceImp(), formPlugin.getView().getModel().getDataEntity()).getInstance();
                // The whole list is cached even when empty, and the stored '[]' still counts as a
                // miss on the next call.
                cacheList = tripStdService.getTripStandardDetailList(userId, companyId);
                pageCache.put(cacheKey, JSONObject.toJSONString(cacheList));
            }
        } else {
            List<TripStandardDetail> list = JSONObject.parseArray(accmodationStd, TripStandardDetail.class);
            cacheList.addAll(list);
        }

        logger.info( "出差人id为：%s,公司：%s,住宿补助标准为：%s", userId, companyId,JSONObject.toJSONString(cacheList));
        return cacheList;
    }


    @Deprecated
    @SdkDeprecated
    public static List<TripStandardDetail> getAccmodationStdFromPageCache(List<Long> userIds,
            AbstractFormPlugin formPlugin, String trippartneraccstdtype) {
        List<TripStandardDetail> tripStandardDetails= new ArrayList<>(2);
        List<TripStandardDetail> detailList = new ArrayList<TripStandardDetail>(2);
        // Collects every detail of every user, then groups them by currency, trip area and item
        // type. Collectors.groupingBy throws NullPointerException if any detail has a null
        // currency, trip area or item type.
        for (Long userId : userIds) {
            List<TripStandardDetail> userAccmodationStd = getAccmodationStdFromPageCache(userId, formPlugin);
            detailList.addAll(userAccmodationStd);
        }
        logger.info("多出差人住宿标准明细>>>" + JSON.toJSONString(detailList));
        //按币别分组
        Map<String,List<TripStandardDetail>> currencyMappedStdDetail = detailList.stream().collect(Collectors.groupingBy(TripStandardDetail::getCurrency));
        //按出差地分组
        currencyMappedStdDetail.forEach((currency, currencyDetails)->{
            Map<String,List<TripStandardDetail>> tripAreaMappedDetails = currencyDetails.stream().collect(Collectors.groupingBy(TripStandardDetail::getTripArea));
            tripAreaMappedDetails.forEach((tripArea,tripAreaDetails)->{
                //按照费用类型分组
                Map<String,List<TripStandardDetail>> typeMappedStdDetail = tripAreaDetails.stream().collect(Collectors.groupingBy(TripStandardDetail::getTripstandardtype));
                // Blank item type ids are dropped before the attributes of the remaining types are
                // loaded from cache.
                Set<Long> tripExpItemIdSet = typeMappedStdDetail.keySet().stream().filter(e->!StringUtils.isEmpty(e)).map(e->Long.valueOf(e)).collect(Collectors.toSet());
                Map<Object, DynamicObject> tripTypeDyms = BusinessDataServiceHelper.loadFromCache(tripExpItemIdSet.toArray(),"er_tripexpenseitem");
                Map<String,String> mappedTripTypeAttribute = new HashMap<>(2);
                tripTypeDyms.values().forEach(tripTypeDym -> {
                    mappedTripTypeAttribute.put(tripTypeDym.getPkValue().toString(), tripTypeDym.getString("attribute"));
                });
                typeMappedStdDetail.forEach((tripType,tripTypeDetails)->{
                    /*
                     * 共乘外标准一起结算时，出差标准（金额）的处理
                     * 如果按人之和，则按人标准之和获取标准。
                     * 补助（出差补助）按人标准之和计算，其它默认按照标准最高计算。
                     */
                    if(StringUtils.equals(EXPENSE_ITEM_SUBSIDY, mappedTripTypeAttribute.get(tripType))
                    || StringUtils.equals("sum", trippartneraccstdtype)){
                        BigDecimal sum = BigDecimal.ZERO;
                        TripStandardDetail stdItem = new TripStandardDetail();
                        Boolean userOutStdCtrl = false;
                        for (TripStandardDetail detail : tripTypeDetails) {
                            if(!userOutStdCtrl)
                            userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                            sum = sum.add(detail.getStandardamount());
                            stdItem.setCityIds(detail.getCityIds());
                        }
                        stdItem.setUserOutStdCtrl(userOutStdCtrl);
                        stdItem.setCurrency(currency);
                        stdItem.setTripstandardtype(tripType);
                        stdItem.setStandardamount(sum);
                        stdItem.setTripArea(tripArea);
                        tripStandardDetails.add(stdItem);
                    }else{
                        //住宿处理方式为取人标准最高
                        BigDecimal max = BigDecimal.ZERO;
                        TripStandardDetail stdItem = new TripStandardDetail();
                        Boolean userOutStdCtrl = false;
                        for (TripStandardDetail detail : tripTypeDetails) {
                            if(!userOutStdCtrl)
                            userOutStdCtrl = userOutStdCtrl || detail.getUserOutStdCtrl();
                            if(max.compareTo(detail.getStandardamount()) < 0){
                                max = detail.getStandardamount();
                            }
                            stdItem.setCityIds(detail.getCityIds());
                        }
                        stdItem.setUserOutStdCtrl(userOutStdCtrl);
                        stdItem.setCurrency(currency);
                        stdItem.setTripstandardtype(tripType);
                        stdItem.setStandardamount(max);
                        stdItem.setTripArea(tripArea);
                        tripStandardDetails.add(stdItem);
                    }
                });
            });
        });
        return tripStandardDetails;
    }

    /**
     * @Description  检查当前的费用项目中那些超过了差旅标准或者交通工具标准
     * @param model
     * @return java.util.String
     * @throws
     */
    public static String findStandardOverExpenseItem(IDataModel model) {
        // company must be set on the bill.
        DynamicObject tripStandard = model.getDataEntity(true);
        Long companyId = Long.valueOf(tripStandard.getDynamicObject("company").getPkValue().toString());
        Boolean isControl = SystemParamterUtil.isEnableTripStandard(companyId);
        String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
        String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
        logger.info(String.format("是否开启控制：%s,交通工具控制方式：%s,差旅标准控制方式：%s",
                isControl, vehicleConType, tripStandardControlMethod));
        // 如果没有开启控制或者即不是交通工具提示，差旅标准也不是提示的话不需要做后续的判断
        if (!isControl || (!vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue())
                && !tripStandardControlMethod.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()))) {
            return null;
        }

        StringBuilder overExpenseItem = new StringBuilder();
        DynamicObjectCollection tripEntrys = tripStandard.getDynamicObjectCollection("tripentry");
        IErTripStdControlService conService = new ErTripStdControlServiceImpl();
        // tripIdx is 1-based and counts every trip row, so messages name trips in display order.
        int tripIdx = 0;
        String tip = null;
        for (DynamicObject tripEntry : tripEntrys) {
            tripIdx++;

            // The traveler on the trip row overrides the applier as the user whose standards are
            // checked.
            Long userId = Long.valueOf(tripStandard.getDynamicObject("applier").getPkValue().toString());
            DynamicObject traveler = tripEntry.getDynamicObject("traveler");
            if (traveler != null) {
                userId = (Long)traveler.getPkValue();
            }

            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // Rows whose type has no expenseitem property, or whose item is empty, are
                // skipped.
                if(!entry.getDynamicObjectType().getProperties().containsKey("expenseitem")) continue;
                DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                if (expenseItem == null){
                    logger.info("这个差旅项目为空>>>" + entry);
                    continue;
                }

                String attribute = entry.getDynamicObject("expenseitem").getString("attribute");
                String expenseName = expenseItem.getLocaleString("name").getLocaleValue();

                // 判断当前费用项目是否超过了交通工具标准
                if (vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue()) && conService.checkCabinIsOver(entry, userId, companyId)) {
                    overExpenseItem
                            .append(String.format(ResManager.loadKDString("行程%1$s的%2$s的舱位。", "TripStandardUtils_6", "fi-er-business", new Object[0]),
                                    String.valueOf(tripIdx), expenseName));
                }

                // 判断当前费用项目是否超过了交通工具舱位标准
                if (vehicleConType.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue())
                        && (StringUtils.equals(attribute, "2")
                            || StringUtils.equals(attribute, "4")
                            || StringUtils.equals(attribute, "7"))) {
                    String tips = findVhcStdOverExpItem(entry, tripIdx, userId);

                    if (StringUtils.contains(tips, ResManager.loadKDString("座位等级未填写。","TripStandardUtils_3",
                            "fi-er-business", new Object[0]))) {
                        return tips.substring(0, tips.length() - 1);
                    }
                    overExpenseItem.append(tips);
                }

                // 判断当前费用项目是否超过了差旅标准
                if ((StringUtils.equals(attribute, EXPENSE_ITEM_ACCOMMODATION) || StringUtils.equals(attribute, EXPENSE_ITEM_SUBSIDY))
                        && tripStandardControlMethod.equalsIgnoreCase(ControlMethodEnum.TIP_CONTROL.getValue())) {
                    // Amount check for accommodation and subsidy items; a newline separates it
                    // from earlier text, and it ends with '，'.
                    if (conService.checkTripStandardAmountIsOver(tripEntry, entry, companyId, userId)) {
                        if (!StringUtils.isBlank(overExpenseItem)) {
                            //拼接换行符
                            overExpenseItem.append("\n");
                        }
                        tip = ResManager.loadKDString("第%1$s段行程的%2$s的报销金额超标。", "TripStandardUtils_4", "fi-er-business", new Object[0]);
                        //住宿补助校验标准
                        overExpenseItem.append(String.format(tip, tripIdx,expenseName)).
                                append("，");
                    }
                }
            }
        }
        // Blank text gives null; otherwise the last character, normally the trailing '，', is
        // removed.
        return StringUtils.isBlank(overExpenseItem) ? null : overExpenseItem.substring(0, overExpenseItem.length() - 1);
    }

    private static String findVhcStdOverExpItem(DynamicObject entryItem, int tripItemIndex, long userId) {
        StringBuilder overExpenseItem = new StringBuilder();
        DynamicObject tripExpenseItem = entryItem.getDynamicObject("expenseitem");
        // The expense item must be present; the caller only reaches here with a non-null item.
        String expenseName = tripExpenseItem.getLocaleString("name").getLocaleValue();
        String attribute = tripExpenseItem.getString("attribute");
        // Standard seat names come from TripVhcStdChangeUtils; the row's chosen grades are read
        // from mulseatgrade by name.
        List<String> vhcStd = TripVhcStdChangeUtils.getVhcStd(entryItem);
        DynamicObjectCollection expItemSeatGrade = entryItem.getDynamicObjectCollection("mulseatgrade");
        List<String> seat = expItemSeatGrade.stream().map(seatGrade -> {
            return seatGrade.getDynamicObject("fbasedataid").getString("name");
        }).collect(Collectors.toList());
        BigDecimal orientryamount = entryItem.getBigDecimal("orientryamount");
        // Rows with a zero amount are never reported; orientryamount must be non-null.
        if (orientryamount.compareTo(BigDecimal.ZERO) != 0) {
            if (seat != null && !seat.isEmpty()) {
                // Chosen grades must all lie within the standard, else a '座位等级超标' line is added.
                // With no grade chosen, a '座位等级未填写' line is added, which stops the caller. Each
                // line starts with a newline and ends with '，'.
                if (!TripVhcStdChangeUtils.vhcStdContainAllSeatGrade(vhcStd, seat, attribute)) {
                    String tip = ResManager.loadKDString("第%1$s段行程的%2$s的座位等级超标。",
                            "TripStandardUtils_5", "fi-er-business", new Object[0]);
                    overExpenseItem.append('\n').append(String.format(tip, tripItemIndex, expenseName))
                            .append("，");
                }
            } else {
                overExpenseItem.append('\n').append(ResManager.loadKDString("第", "TripStandardUtils_0",
                        "fi-er-business", new Object[0])).append(String.valueOf(tripItemIndex))
                        .append(ResManager.loadKDString("段行程的", "TripStandardUtils_1", "fi-er-business", new Object[0]))
                        .append(expenseName).append(ResManager
                        .loadKDString("座位等级未填写。","TripStandardUtils_3",
                        "fi-er-business", new Object[0])).append("，");
            }
        }
        return overExpenseItem.toString();
    }

    @SdkDeprecated
    public static String getTripStdShowInfoByDetailEntry(DynamicObject entry, String attribute) {
        // Delegates with no prefix, reading tripstandardamount.
        return getTripStdShowInfoByDetailEntry(null, entry, attribute, "tripstandardamount");
    }
    
    /**
     * @Description 获取差旅标准明细展示信息
     * @param prefix
     * @param entry
     * @param attribute
     * @param propertyName
     * @return java.lang.String
     * @throws
     */
    @SdkDeprecated
    public static String getTripStdShowInfoByDetailEntry(String prefix, DynamicObject entry, String attribute, String propertyName) {
        StringBuilder stdShow = new StringBuilder();
        // For accommodation and subsidy codes, a positive amount gives prefix + money formatted
        // for the current user + '/天'. With no currency only the prefix and '/天' remain, and zero
        // or negative amounts add nothing.
        if(Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) {
            BigDecimal detailStdAmount = entry.getBigDecimal(propertyName);
            if (BigDecimal.ZERO.compareTo(detailStdAmount) < 0) {
                DynamicObject currency = entry.getDynamicObject("entrycurrency") ;
                if(StringUtils.isNotBlank(prefix)) {
                    stdShow.append(prefix);
                }
                if(currency != null) {
                    stdShow.append(AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()), currency, detailStdAmount));
                }
                stdShow.append(ResManager.loadKDString("/天", "TripStandardUtils_8", "fi-er-business", new Object[0]));
            }

        } else if(Arrays.asList(VEHIC_ATTRIBUTE).contains(attribute)){
            // For vehicle codes, the standard seat-grade names with non-empty localized text are
            // joined with '，'.
            DynamicObjectCollection stdSeatGradeColl = entry.getDynamicObjectCollection("stdseatgrade");
            if(stdSeatGradeColl.size() > 0) {
                List<String> seatList = stdSeatGradeColl.stream().filter(
                        seat -> StringUtils.isNotEmpty(
                                seat.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue()))
                        .map(seat -> seat.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue())
                        .collect(Collectors.toList());
                stdShow.append(StringUtils.join(seatList, "，"));
            }
        }
        // Anything that produced no text, including other attribute codes, shows '未设置'.
        if(stdShow.length() <= 0) {
            stdShow.append(ResManager.loadKDString("未设置", "TripStandardUtils_7", "fi-er-business", new Object[0]));
        }

        return stdShow.toString();
    }

    @Deprecated
    @SdkDeprecated
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute) {
        // Copies the ids into a List<Object> for the vehicle standard utility.
        List<Object> userIds = userList.stream().collect(Collectors.toList());
        List<String> vhcStdNameList = TripVehicleStandardUtils.getTripVhcStd(userIds, attribute, companyId);
        Set<String> seatGradeNumber = new HashSet<>();
        for (String vhcName : vhcStdNameList) {
            // Each standard name is split by TripVhcStdChangeUtils, and element 1 of a non-null
            // result is taken as the seat-grade number.
            String[] seatGradeInfo = TripVhcStdChangeUtils.getVhcSeatGrade(vhcName, attribute);
            if (seatGradeInfo != null)
                seatGradeNumber.add(seatGradeInfo[1]);
        }
        // Loads seat grades whose number is among those collected and whose attribute matches,
        // keyed by id.
        QFilter filter = new QFilter("number", "in", seatGradeNumber);
        filter.and(new QFilter("attribute", "=", attribute));
        Map<Object, DynamicObject> seatGradeResult =
                BusinessDataServiceHelper.loadFromCache("er_seatgradestd",
                        "id,attribute,number,name", new QFilter[] {filter});
        return seatGradeResult;
    }

    @Deprecated
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute, IPageCache pageCache) {
        // Delegates with no plugin.
        return getVhcSeatGradeStd(userList, companyId, attribute, pageCache, null);
    }

    @Deprecated
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                IPageCache pageCache , AbstractFormPlugin plugin) {
        // Delegates with no extMap.
        return getVhcSeatGradeStd(userList, companyId, attribute, pageCache, plugin, null);
    }
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                IPageCache pageCache , AbstractFormPlugin plugin, Map<String,Object> extMap) {
        // Delegates with no pre-calculation context.
        return getVhcSeatGradeStd(userList, companyId, attribute, pageCache, plugin, extMap, null);
    }


    /**
     * @Description 获取交通工具等级标准对象信息
     * @param userList
     * @param companyId
     * @param attribute
     * @param pageCache
     * @param plugin
     * @param extMap
     * @param stdPreCalContext 费用类型标准预计算上下文
     * @return java.util.Map<java.lang.Object,kd.bos.dataentity.entity.DynamicObject>
     * @throws
     */
    @SdkDeprecated
    public static Map<Object, DynamicObject> getVhcSeatGradeStd(List<Long> userList, Long companyId, String attribute,
                                                                IPageCache pageCache , AbstractFormPlugin plugin, Map<String,Object> extMap, StdPreCalContext stdPreCalContext) {
        List<Object> userIds = userList.stream().collect(Collectors.toList());
        // Fetches the users' standard seat-grade objects, passing the page cache, plugin, extMap
        // and pre-calculation context through.
        List<DynamicObject> tripVhcStd = TripVehicleStandardUtils.getTripVhcStdNew(userIds, attribute,
                companyId, pageCache, plugin, extMap, stdPreCalContext);
        // Map from seat name to number; Collectors.toMap throws IllegalStateException on a
        // repeated name and NullPointerException on a null number.
        Map<String,String> seatGradeNumber = tripVhcStd.stream().collect(Collectors.toMap(v->{
            return v.getString("name");
        },v->{
            return v.getString("number");
        }));
        QFilter filter = new QFilter("number", "in", seatGradeNumber.values());
        filter.and(new QFilter("attribute", "=", attribute));
        Map<Object, DynamicObject> seatGradeResult =
                BusinessDataServiceHelper.loadFromCache("er_seatgradestd",
                        "id,attribute,number,name", new QFilter[] {filter});
        // When extMap is given, also writes a per-user description under extMap 'stddetail'; the
        // returned builder is not used here.
        buildSeatStdDetail(userList,extMap, userIds,seatGradeNumber, seatGradeResult);


        return seatGradeResult;
    }

    private static StringBuilder buildSeatStdDetail(List<Long> userList, Map<String, Object> extMap,
            List<Object> userIds, Map<String, String> seatGradeNumber, Map<Object, DynamicObject> seatGradeResult) {
        // Without extMap there is nowhere to store the description, so nothing is built.
        if(extMap == null) {
            return new StringBuilder();
        }
        // Reuses the per-action user map cache. Users missing from it are fetched and added to
        // that shared map, so later readers in the same action see them.
        Map<Object,DynamicObject> userMap = (Map<Object, DynamicObject>) ActionLocalCache.get().get("kd.fi.er.business.servicehelper.CommonServiceHelper.USER_DYNAMIC_OBJECT_MAP");
        if(userMap != null) {
            Set<Object> oldList = userMap.keySet();
            Set<Object> newList = Sets.newHashSetWithExpectedSize(userIds.size());
            for(Object user : userIds){
                if(oldList.contains(user)){
                    continue;
                }
                newList.add(user);
            }
            if(newList.size() > 0) {
                Set set = new HashSet(4);
                set.addAll(newList);
                Map<Object, DynamicObject> userMapNew = CommonServiceHelper.getUsers(set);
                userMap.putAll(userMapNew);
            }
        }
        if(userMap == null) {
            // Without the action cache, names are loaded from cache for all ids.
            userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", userIds)});
        }
        StringBuilder sb = new StringBuilder();
        int userSize = userList.size();
        int i = 0;
        for (Long userId : userList) {
            i++;
            String userName = "";
            DynamicObject user = userMap.get(userId);
            if (user != null) {
                userName = user.getString("name");
            }
            // extMap maps each user id string to that user's standard seat names. Those names
            // select numbers in seatGradeNumber, and the numbers select grade names joined with
            // '、', e.g. 'Name:X、Y | Other:未设置'. A user whose names match no grade gets an empty
            // value rather than '未设置'.
            List userStdList = (List)extMap.get(String.valueOf(userId));
            String value = ResManager.loadKDString("未设置", "TripStandardUtils_7", "fi-er-business", new Object[0]);
            if(CollectionUtils.isNotEmpty(userStdList) && seatGradeNumber != null && seatGradeNumber.size() > 0) {
                List userStd = seatGradeNumber.entrySet().stream().filter(e ->{
                        return userStdList.contains(e.getKey());
                    }).map(e ->{
                        return e.getValue();
                    }).collect(Collectors.toList());
                value = String.join("、",
                        seatGradeResult.values().stream().filter(e -> userStd.contains(e.getString("number"))).map(e -> {
                            return e.getString("name");
                        }).collect(Collectors.toList()));
            }

            sb.append(userName).append(STANDARD_DETAIL_USER_STD_SPLIT).append(value);
            // The separator is added after every user except the last.
            if (i != userSize) {
                sb.append(STANDARD_DETAIL_USER_USER_SPLIT);
            }
        }
        // Stored cut to 255 characters; setStdDetail(Map) copies it into the row.
        extMap.put("stddetail", subStr(sb.toString()));
        return sb;
    }

    @SdkDeprecated
    public static boolean isOverVhcStd(DynamicObjectCollection entrySeatGrade,
            DynamicObjectCollection seatGradeStd) {
        // Null or empty entry grades count as within standard.
        boolean isOverStd = false;
        if (entrySeatGrade == null || entrySeatGrade.isEmpty()) {
            return isOverStd;
        }
        // seatGradeStd must be non-null; its ids form the allowed set.
        Set<Object> seatGradeStdKeySet = (Set)seatGradeStd.stream().map(seatGrade -> {
            return seatGrade.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toSet());
        // Entry grades with no base data or no id are ignored.
        Set<Object> entrySeat = (Set)entrySeatGrade.stream().filter(seatGrade -> {
            return (seatGrade.getDynamicObject("fbasedataid") != null);
        }).filter(seatGrade -> {
            return (seatGrade.getDynamicObject("fbasedataid").getPkValue() != null);
        }).map(seatGrade -> {
            return seatGrade.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toSet());
        if (entrySeat == null || entrySeat.isEmpty()) {
            isOverStd = false;
        } else {
            // Over when any chosen id is outside the allowed set; e.g. allowed {1, 2} and chosen
            // {2, 3} give true.
            isOverStd = !seatGradeStdKeySet.containsAll(entrySeat);
        }
        return isOverStd;
    }

    /**
     * @Description 根据明细获取费用类型和币别组合字符串，属于出差标准中内部使用的方法
     * @param entryObject
     * @param groupPrppertyName
     * @return java.lang.String
     * @throws
     */
    @SdkDeprecated
    public static String fetchGroupKey(DynamicObject entryObject, String... groupPrppertyName) {
        // Concatenates, in argument order, the primary key of each DynamicObject value or else the
        // value itself. Null values add nothing and no separator is inserted, e.g. currency pk 1
        // and item pk 23 give '123'; no names gives ''.
        StringBuilder sb = new StringBuilder("");
        if(groupPrppertyName != null && groupPrppertyName.length > 0) {
            for(String s : groupPrppertyName) {
                Object property = entryObject.get(s);
                if(property instanceof DynamicObject) {
                    sb.append(((DynamicObject)property).getPkValue());
                } else if(property != null) {
                    sb.append(property);
                }
            }
        }
        return sb.toString();
    }


    /**
     * @Description 给标准详情赋值
     * @param dataModel
     * @param tripStdDetail
     * @param curIndex
     * @param parentIndex
     * @return void
     * @throws
     */
    @SdkDeprecated
    public static void setStdDetail(IDataModel dataModel, TripStandardDetail tripStdDetail, int curIndex, int parentIndex) {
        // Picks the high-season text when the bill's isopenhighseasontripstd flag is on; a null
        // detail clears the field.
        if(dataModel.getDataEntity().getBoolean("isopenhighseasontripstd")) {
            dataModel.setValue("stddetail", tripStdDetail == null ? null : tripStdDetail.getStdAndHighSeasonDetailDes(), curIndex, parentIndex);
        } else {
            dataModel.setValue("stddetail", tripStdDetail == null ? null : tripStdDetail.getStdDetailDes(), curIndex, parentIndex);
        }
    }


    /**
     * @Description 根据map值赋值
     * @param dataModel
     * @param map
     * @param curIndex
     * @param parentIndex
     * @return void
     * @throws
     */
    @SdkDeprecated
    public static void setStdDetail(IDataModel dataModel, Map<String,Object> map, int curIndex, int parentIndex) {
        // Copies extMap 'stddetail' as written by buildSeatStdDetail; a null map clears the field.
        dataModel.setValue("stddetail", map == null ? null :  map.get("stddetail"), curIndex, parentIndex);
    }

    /**
     * @Description 重置标准详细，没有详细的情况下赋值为null
     * @param dataModel
     * @param curIndex
     * @param parentIndex
     * @return void
     * @throws
     */
    @SdkDeprecated
    public static void resetStdDetail(IDataModel dataModel,  int curIndex, int parentIndex) {
        dataModel.setValue("stddetail", null, curIndex, parentIndex);
    }

    /**
     * 是否配置了住宿标准查询的扩展服务
     * @return
     */
    public static boolean overrideGetAccmodationStd() {
        // True when ErStdConfig holds a non-blank service name for the accommodation query.
        String extServiceName = ErStdConfig.get("IErTripStdService.getAccmodationStd");
        return StringUtils.isNotBlank(extServiceName);
    }

    @SdkDeprecated
    public static Map buildExtMap(IFormView view,DynamicObject entry, int parentEntryIndex, int curEntryIndex) {
        Map map = new HashMap<>(8);
        // The map stays empty unless that override is configured. When filled, its 'bill' entry is
        // what the single-user accommodation lookup uses to build its service proxy when no form
        // plugin is given.
        if(TripStandardUtils.overrideGetAccmodationStd()) {
            map.put("view", view);
            map.put("bill", view.getModel().getDataEntity(true));
            map.put("parentIndex", parentEntryIndex);
            map.put("index", curEntryIndex);
            map.put("entry", entry);
        }
        return map;
    }

}
