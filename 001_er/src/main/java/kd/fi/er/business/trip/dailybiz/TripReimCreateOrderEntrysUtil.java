/*
 * Builds the expense-detail rows of a travel reimbursement bill from travel booking orders
 * (flight, train, hotel, car and meal order forms) and keeps their tax, currency and traveler
 * figures consistent. initOrderEntrys is the entry point: it filters orders by company parameters
 * and traveler, fills or replaces one row per order through fillTripOrderMonthEntry, optionally
 * adds invoice rows, then calls fillservicefee to move service fees into merged service-fee rows,
 * sorts the rows and fills trip data from the request bill. Tax amounts come from
 * getInvoiceInfoByOperation and calculateInvoiceSet, which read the provider's invoice settings
 * and compute included tax as amount × rate / (1 + rate), rounded to two places. Expense items and
 * invoice-setting maps are cached in ActionLocalCache under keys that end with the request trace
 * id, so cached values are reused only within one trace.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.seatstd.TripVhcStdChangeUtils;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdControlServiceImpl;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.business.utils.TripOrderUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.trip.ITripOrderUpdateReimService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description botp插件，生成差旅报销单自动填入订单信息
 */
public class TripReimCreateOrderEntrysUtil {
    /**
     * Expense-item attribute codes for which fillTripOrderMonthEntry takes the control method from
     * the trip-standard control level and computes high-season days through caculHighDayByOrder.
     */
    private static final String[] ACCD_ALLOWANCE_ATTRIBUTE = new String[]{"5", "1"};
    /**
     * Expense-item attribute codes for which fillTripOrderMonthEntry takes the control method from
     * the vehicle-standard control level instead of the trip-standard one.
     */
    private static final String[] VEHIC_ATTRIBUTE = new String[]{"2", "4","7"};
    /**
     * Cache region for expense items loaded by id; every lookup key is the item id followed by the
     * trace id, so an item loaded once is reused by later rows of the same request.
     */
    private static final String TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil.TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP";
    /**
     * Cache region for invoice-setting maps. The key holds only the order number and trace id, so
     * the serviceitem and targetBill arguments of getInvoiceInfoByOperation are not part of it.
     */
    private static final String INVOICESETTING_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil.INVOICESETTING_DYNAMIC_OBJECT_MAP";
    private static final Log logger = LogFactory.getLog(TripReimCreateOrderEntrysUtil.class);

    /**
     * 初始化差旅报销单 订单明细行
     *
     * @param targetBill         报销单
     * @param targetTripEntry    行程明细行
     * @param travelerIdSet      出差人
     * @param tripOrders         订单
     * @param isShowInvoiceEntry 是否显示差旅发票分录
     */
    @Deprecated
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
                                                      Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
                                                      boolean isShowInvoiceEntry, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill) {
        // Delegates with pullTravelOrders false and no context, so exchange rates, trip items and
        // travel areas are fetched through the service helpers instead of a prepared context.
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, false, existMontrhEntryMap, reqBill, null);
    }

    @SdkDeprecated
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
                                                      Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
                                                      boolean isShowInvoiceEntry, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill,
                                                      OrderExpenseDetailContext orderExpenseDetailContext) {
        // Same as the overload above but keeps the caller's context, so rates and trip items are
        // read from it where the code supports that.
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, false, existMontrhEntryMap, reqBill, orderExpenseDetailContext);
    }

    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
                                                      Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
                                                      boolean isShowInvoiceEntry, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap, DynamicObject reqBill,
                                                      OrderExpenseDetailContext orderExpenseDetailContext) {
        // Passes an empty form id. With an empty form id dealOrderBillDetailMsg returns at once,
        // because "" is not one of the two grid form ids, so aboutOrder copies no order dates or
        // cities into the rows.
        return initOrderEntrys(targetBill, targetTripEntry, travelerIdSet, tripOrders, isShowInvoiceEntry, pullTravelOrders, existMontrhEntryMap, reqBill, "" , orderExpenseDetailContext);
    }
    
    
    /**
     * Splits service fees out of order rows into service-fee rows. It only works when the
     * company's ticketservicesplit parameter is 1 and a service-fee expense item exists. Orders
     * are grouped by provider, cost company name and service tax rate; each group becomes one new
     * row, merged into a compatible existing service row by updateServiceOrderEntrys or appended.
     * When isadd is true the fee and its tax are also taken out of the source rows.
     */
    public static void fillservicefee(DynamicObject targetBill, DynamicObject targetTripEntry,  List<DynamicObject> orderbills, Boolean pulltravelorder, Boolean isadd, 
    		OrderExpenseDetailContext orderExpenseDetailContext) {

        DynamicObject company = targetBill.getDynamicObject("company");
        // A bill without a company is treated as company id 0 for every parameter lookup below.
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        // 加个拆分条件判断
        if (1 != SystemParamterUtil.getcheckparamDefaute(companyId.longValue(), "ticketservicesplit")) {
        	logger.info("商旅集成，服务费未拆分 {}", companyId);
            return;
        }

      //判断关联费用类型是否是服务费类型
        DynamicObject tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
        
        if (tripItem == null) {
        	logger.info("商旅集成，无服务费类型差旅项目 {}", companyId);
        	return;
        }
        
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        Map<String, Map<String, Object>> servicefeeMap = Maps.newHashMapWithExpectedSize(0);
        // Shared across all groups; it becomes true only when some order's settings are deductible
        // and the monthly-offset parameter is 1, and is never reset to false during the call.
        Boolean isdeductible = Boolean.FALSE;
        
        // Order numbers already carried by service-fee rows; orders in this list are skipped later
        // so that running the split again does not count the same fee twice.
        List<String> sordernums = new ArrayList<>();
        
        // Read once per call and used both for the shared deductible flag and for the offset of
        // each new service row.
        int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
        
        //判断现有订单是否已存在这个服务费订单
        for (DynamicObject entry : entrys) {
        	// Rows without an order number were not created from an order and take no part in the
        	// split.
        	if (entry.get("ordernum") == null || StringUtils.isEmpty(entry.get("ordernum").toString())) {
        		continue;
        	}
        	
        	Long id = entry.getDynamicObject("expenseitem") == null ? 0L : entry.getDynamicObject("expenseitem").getLong("id");
            // Loads the row's expense item through the per-trace cache; an item id of 0 is used
            // when the row has no item.
            DynamicObject tripexpenseitem = kd.fi.er.business.utils.ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,
                    id + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem"));
            if (tripexpenseitem == null) {
                continue;
            }
            
            // A row whose expense item's operation type contains the G code past its first
            // character is a service row; each of its comma-joined order numbers is recorded.
            if (tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0) {        
            	String[] ordernums = entry.getString("ordernum").split(",");
            	
            	for(String ordernum : ordernums) {
            		sordernums.add(ordernum);
            	}
            }
        }
        
        // 按订单号分组
        Map<String, List<DynamicObject>> orderListMap = orderbills.stream().collect(Collectors.groupingBy(v -> v.getString("ordernum")));
        // 循环出差明细，合并服务费
        for (DynamicObject entry : entrys) {
        	if (entry.get("ordernum") == null || StringUtils.isEmpty(entry.get("ordernum").toString())) {
        		continue;
        	}
        	
            // Matches orders by the row's whole order-number text, so a row holding several
            // comma-joined numbers finds no group and is skipped.
            final List<DynamicObject> orderList = orderListMap.get(entry.getString("ordernum"));
            if (null == orderList || orderList.isEmpty()) {
                continue;
            }
            
            //判断关联费用类型是否是服务费类型
            Long id = entry.getDynamicObject("expenseitem") == null ? 0L : entry.getDynamicObject("expenseitem").getLong("id");
            DynamicObject tripexpenseitem = kd.fi.er.business.utils.ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,
                    id + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem"));
            // Service rows themselves are never split again; only ordinary order rows feed the
            // groups.
            if (tripexpenseitem != null && tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0) {        
            	continue;
            }
            
            for (DynamicObject orderbill : orderList) {
            	
            	//存在的订单，不处理
            	if (sordernums.contains(orderbill.getString("ordernum"))) {
            		continue;
            	}

                final String server = orderbill.getString("server");
                String orderFormId = orderbill.getDynamicObjectType().getName();
                String expcommitcomnum = "";
                if (orderbill.getDynamicObject("expcommitcomnum") != null) {
                	expcommitcomnum =  orderbill.getDynamicObject("expcommitcomnum").getString("name");
                }
                // 获取开票设置
                Map<String, Object> invoiceSetMap = null;
                // Only the five known order form types get invoice settings; any other form leaves
                // the map null and the order adds nothing to any group.
                if (StringUtils.equals("er_planebill", orderFormId)
                        || StringUtils.equals("er_hotelbill", orderFormId)
                        || StringUtils.equals("er_vehiclebill", orderFormId)
                        || StringUtils.equals("er_trainbill", orderFormId)
                        || StringUtils.equals("er_mealbill", orderFormId)) {
                    // Passes the bill so company parameters apply; the result is cached per order
                    // number and trace, so a map computed earlier for this order in the same trace
                    // may be returned.
                    invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, null, targetBill);
                }
                
                if (invoiceSetMap != null) {
                	BigDecimal servicefee = orderbill.getBigDecimal("servicefee");
                    // calculateInvoiceSet always puts both keys, so for maps it builds these
                    // defaults are not reached and both values are BigDecimal.
                    BigDecimal serviceDeductrate = (BigDecimal) invoiceSetMap.getOrDefault("serviceDeductrate", "0");
                    BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");
                    
                    // The shared flag flips only when both this order's settings are deductible
                    // and the monthly-offset parameter is 1.
                    if ((Boolean) invoiceSetMap.get("isdeductible") && getReimburseMonthlyOffsetValue == 1) {
                    	isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
                    }

                    // Precision comes from the source row's entryamount field and is stored with
                    // the group for converting the service row.
                    int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");
                    Object currencyObj = orderbill.get("currency");
                    Long currencyId = currencyObj == null ? Long.valueOf(-1L) : ErCommonUtils.getPk(currencyObj);

                    DynamicObject targetCurrencyObj = targetBill.getDynamicObject("currency");
                    Long targetCurrencyId = targetCurrencyObj == null ? Long.valueOf(-1L) : ErCommonUtils.getPk(targetCurrencyObj);

                    Map<String, Object> exchangeMap = new HashMap<>();
                    // With a context the rate comes from its prepared exchange-rate table keyed by
                    // company, order cost company, order currency, bill currency and business
                    // date; if the key is absent the map stays empty and the defaults below apply.
                    if (null != orderExpenseDetailContext) {
                        ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
                        Object orderCosCompany = orderbill.get("expcommitcomnum");
                        Long cosCompanyId = orderCosCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(orderCosCompany);

                        ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId.longValue(), cosCompanyId.longValue(),
                                currencyId.longValue(), targetCurrencyId.longValue(), (Date) targetBill.get("bizdate"));
                        if (exchangeRates.exist(exchangeRateDataKey)) {
                            exchangeMap = exchangeRates.get(exchangeRateDataKey).getExchangeRateMap();
                        }
                    } else {
                        exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderbill.get("expcommitcomnum"),
                                currencyId, ErCommonUtils.getPk(targetBill.getDynamicObject("currency")),
                                entry, targetBill.get("bizdate"), 2);
                    }

                    // Missing values fall back to quote type "0" and rate 1, so an order in the
                    // bill currency converts one to one.
                    String quoteType = ObjectUtils
                            .defaultIfNull((String) exchangeMap.get("quoteType"),
                                    "0");
                    BigDecimal exchangeRate = ObjectUtils
                            .defaultIfNull((BigDecimal) exchangeMap
                                            .get("exchangeRate"),
                                    BigDecimal.ONE);
                    // Group key, for example provider P, cost company name C and rate 0.06 give
                    // "P,C,0.06". The second loop splits this key on commas and reads parts 0 and
                    // 2 back as provider and rate.
                    String key = server + "," + expcommitcomnum + "," + serviceDeductrate;
                    // Merge into an existing group: fee and tax are summed, and order numbers and
                    // form ids are appended in the same order so the two comma lists stay
                    // index-aligned, which deleteServiceOrderEntrys relies on. Currency, rate,
                    // precision and cost company stay those of the group's first order.
                    if (servicefeeMap.containsKey(key)) {
                    	Map<String, Object> map = servicefeeMap.get(key);
                    	map.put("servicefee", ((BigDecimal) map.get("servicefee")).add(servicefee));
                    	map.put("serviceamounttax", ((BigDecimal) map.get("serviceamounttax")).add(serviceamounttax));
                    	map.put("ordernum", map.get("ordernum") + "," + orderbill.get("ordernum"));
                    	map.put("formid", map.get("formid") + "," + orderFormId);
                    	
                    	DynamicObject orderTravelerDynamicObject = TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderbill);
                    	if (null != orderTravelerDynamicObject) {
                    		// Travelers are kept in the group map under the key plus
                    		// ",sourcetravelerSets" and become the service row's traveler list.
                    		Set<DynamicObject> sourcetravelerSets =  (Set<DynamicObject>) map.get(key + ",sourcetravelerSets");
                    		if (null == sourcetravelerSets) {
                    			sourcetravelerSets = new HashSet<DynamicObject>(8);
                    		}
                    		
                    		sourcetravelerSets.add(orderTravelerDynamicObject);
                    		map.put(key + ",sourcetravelerSets", sourcetravelerSets);
                    	}
                    	// The stored order and the SERVICE deductible flag are overwritten by the
                    	// latest order of the group, so the last order decides the service row's
                    	// offset when the monthly-offset parameter is 1.
                    	map.put("orderBill", orderbill);
                    	
                    	//是否可抵扣
                    	map.put("serviceDeductible", invoiceSetMap.get("SERVICE"));
                    	
                    	servicefeeMap.put(key, map);
                    } else {
                    	// First order of a group: stores its fee, tax, currency, rate, quote type,
                    	// precision, cost company and department, and for hotels the stay dates
                    	// used later as the service row's dates.
                    	Map<String, Object> map = Maps.newHashMapWithExpectedSize(0);
                    	Set<DynamicObject> sourcetravelerSets = new HashSet<DynamicObject>(8);
                    	map.put("servicefee", servicefee);
                    	map.put("serviceamounttax", serviceamounttax);
                    	map.put("ordernum", orderbill.get("ordernum"));
                    	map.put("currencyId", currencyId);
                    	map.put("quoteType", quoteType);
                    	map.put("exchangeRate", exchangeRate);
                    	map.put("precision", precision);
                    	map.put("expcommitcomnum", orderbill.getDynamicObject("expcommitcomnum"));
                    	map.put("expcommitdepnum", orderbill.getDynamicObject("expcommitdepnum"));
                    	if (orderFormId.equals("er_hotelbill")) {
                    		map.put("checkindate", orderbill.getDate("checkindate"));
                            map.put("checkoutdate", orderbill.getDate("checkoutdate"));
                    	}
                    	map.put("formid", orderFormId);
                    	
                    	DynamicObject orderTravelerDynamicObject = TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderbill);
                    	if (null != orderTravelerDynamicObject) {
                    		sourcetravelerSets.add(orderTravelerDynamicObject);
                    		map.put(key + ",sourcetravelerSets", sourcetravelerSets);
                    	}
                    	map.put("orderBill", orderbill);
                    	
                    	//是否可抵扣
                    	map.put("serviceDeductible", invoiceSetMap.get("SERVICE"));
                    	
                    	servicefeeMap.put(key, map);	
                    }
                	
            		// Adjusts the source row for each matching order. With isadd the fee and its
            		// tax are subtracted: a row of 530 with tax 30, fee 10.6 and fee tax 0.6
            		// becomes 519.4 with tax 29.4, and notaxamount and price become 490.0. Without
            		// isadd the row is recomputed from its current values.
            		BigDecimal taxamount = entry.getBigDecimal("taxamount");
            		
            		BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            		
            		if(isadd) {
	            		taxamount = taxamount.subtract(serviceamounttax);
	            		
	            		totalamount = totalamount.subtract(servicefee);
            		}
            		
            		entry.set("taxamount", taxamount);
                    entry.set("approvetax", taxamount);
                    // Deductible tax follows the row's offset flag: the full tax when offset is
                    // set, otherwise zero.
                    entry.set("deductibletax", entry.getBoolean("offset") ? taxamount : BigDecimal.ZERO);
            		entry.set("orientryamount", totalamount);

            		// Converts to the bill currency with the row's own exchange rate and quote
            		// type, not the group's.
            		BigDecimal curTotalAmount = AmountUtils.getCurrencyAmount(totalamount, entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
            		entry.set("entryamount", curTotalAmount);
            		
            		entry.set("orientryappamount", totalamount);
                    entry.set("entryappamount", curTotalAmount);
                    
                    // Both the untaxed amount and the price of the source row are total minus full
                    // tax.
                    entry.set("notaxamount", totalamount.subtract(taxamount));
                    entry.set("price", totalamount.subtract(taxamount));
                    BigDecimal curprice = AmountUtils.getCurrencyAmount(totalamount.subtract(taxamount), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                    entry.set("curprice", curprice);
                    // Tax rate choice: flight refund orders (order type T) use the refund rate,
                    // other flights with a non-zero itinerary rate use that rate, everything else
                    // uses the ticket rate, and a train order with a non-zero refund amount gets
                    // 0. The rate is stored as a percentage, so 0.09 becomes 9.
                    BigDecimal deductrate = BigDecimal.ZERO;
                    if ("er_planebill".equals(orderFormId)
                            && AbstractOrderModel.OrderType.T.getKey().equals(orderbill.getString("ordertype"))) {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryRefundDeductrate", "0");
                    } else if ("er_planebill".equals(orderFormId) && !"0".equals(invoiceSetMap.getOrDefault("itineraryDeductrate", "0").toString())) {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryDeductrate", "0");
                    } else {
                        deductrate = (BigDecimal) invoiceSetMap.getOrDefault("ticketDeductrate", "0");
                    }
                    if ("er_trainbill".equals(orderFormId) &&
                            BigDecimal.ZERO.compareTo(orderbill.getBigDecimal("refundamount")) != 0) {
                        deductrate = BigDecimal.ZERO;
                    }
                    entry.set("taxrate", deductrate.multiply(new BigDecimal(100)));
                    // The fee's tax now lives on the service row, so the source row keeps no
                    // service tax.
                    entry.set("serviceamounttax", BigDecimal.ZERO);
                }
            }
        }
        
        //serviceamounttax 相同供应商、相同费用承担公司 相加
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = servicefeeMap.entrySet().iterator();
        
        Set<Long> travlerids = new HashSet<Long>(8);
        // Each remaining group becomes one candidate service row.
        while (iterator.hasNext()) {
        	Map.Entry<String, Map<String, Object>> mapEntry = iterator.next();
        	travlerids.clear();
        	Map<String, Object> map = mapEntry.getValue();
        	
        	String key = mapEntry.getKey();
        	String server = key.split(",")[0];
        	String serviceDeductrate = key.split(",")[2];

        	BigDecimal servicefee = (BigDecimal) map.get("servicefee");
        	
            int precision = (int) map.get("precision");
        	// Groups whose summed fee is exactly zero produce no row.
        	if (servicefee.compareTo(BigDecimal.ZERO) == 0) {
        		continue;
        	}
        	
        	BigDecimal serviceamounttax = (BigDecimal) map.get("serviceamounttax");
        	DynamicObject expcommitcomnum = (DynamicObject) map.get("expcommitcomnum");
        	DynamicObject expcommitdepnum = (DynamicObject) map.get("expcommitdepnum");
        	String ordernum = (String) map.get("ordernum");
        	String formid = (String) map.get("formid");
        	
        	final Long currencyId = (Long) map.get("currencyId");
            final BigDecimal exchangeRate = (BigDecimal) map.get("exchangeRate");
        	final String quoteType = (String) map.get("quoteType");
        	
        	Set<DynamicObject> sourcetravelerSets = (Set<DynamicObject>) map.get(key + ",sourcetravelerSets");
        	//增加新的行程明细
        	DynamicObject dynamicObject = new DynamicObject(entrys.get(0).getDynamicObjectType());
        	
        	// The rate is parsed back from part 2 of the key and stored as a percentage, for
        	// example "0.06" gives 6.
        	dynamicObject.set("taxrate", new BigDecimal(serviceDeductrate).multiply(new BigDecimal(100)));
        	dynamicObject.set("expenseitem", tripItem);
        	dynamicObject.set("pic", tripItem.getString("expenseitemicon"));
        	// With the monthly-offset parameter at 1 the row takes the last order's SERVICE
        	// deductible flag; otherwise it takes the shared flag.
        	dynamicObject.set("offset", getReimburseMonthlyOffsetValue == 1 ? map.get("serviceDeductible") : isdeductible);

            dynamicObject.set("entrycurrency_id", currencyId);
            dynamicObject.set("exchangerate", exchangeRate);
        	dynamicObject.set("detailquotetype", quoteType);
        	BigDecimal totalAmount = servicefee;
            BigDecimal curTotalAmount =  AmountUtils.getCurrencyAmount(totalAmount, exchangeRate, precision, quoteType);
            
            dynamicObject.set("taxamount", serviceamounttax);
            dynamicObject.set("approvetax", serviceamounttax);
            dynamicObject.set("deductibletax", dynamicObject.getBoolean("offset") ? serviceamounttax : BigDecimal.ZERO);
            
            dynamicObject.set("orientryamount", totalAmount);
            dynamicObject.set("entryamount", curTotalAmount);
            dynamicObject.set("orientryappamount", totalAmount);
            dynamicObject.set("entryappamount", curTotalAmount);
            
            dynamicObject.set("serviceamounttax", serviceamounttax);
            dynamicObject.set("notaxamount", totalAmount.subtract(serviceamounttax));
            // Unlike source rows, price subtracts only the deductible tax: a fee of 10.6 with tax
            // 0.6 gives price 10.0 when offset is set and 10.6 when it is not, while notaxamount
            // is 10.0 either way.
            dynamicObject.set("price", totalAmount.subtract(dynamicObject.getBigDecimal("deductibletax") == null ? BigDecimal.ZERO :  dynamicObject.getBigDecimal("deductibletax")));
            BigDecimal curPrice = AmountUtils.getCurrencyAmount(dynamicObject.getBigDecimal("price"), exchangeRate, precision, quoteType);
            dynamicObject.set("curprice", curPrice);
            
            // Bills of kind "0" take the trip entry's dates; hotel groups then overwrite them with
            // the stored stay dates.
            if (StringUtils.equals("0", targetBill.getString("billkind"))) {
            	dynamicObject.set("trip2startdate", targetTripEntry.getDate("startdate"));
            	dynamicObject.set("trip2enddate", targetTripEntry.getDate("enddate"));
            }
            // aboutOrder with no order writes empty strings into provider, order number, form id,
            // cities and dates and clears travelers, so provider, order number and form id must be
            // set after this call or they would be blanked.
            aboutOrder(companyId,null, dynamicObject, "");
            
            if (formid.equals("er_hotelbill")) {
            	dynamicObject.set("trip2startdate", map.get("checkindate"));
            	dynamicObject.set("trip2enddate", map.get("checkoutdate"));
            }
        	dynamicObject.set("pulltravelorder", pulltravelorder);
        	dynamicObject.set("provider", server);
            dynamicObject.set("ordernum", ordernum);
            dynamicObject.set("orderformid", formid);
            
            // Rebuilds the traveler list from the group's travelers, skipping null entries and
            // repeated ids.
            if (null != sourcetravelerSets) {
        		DynamicObjectCollection tripTravlerColl = dynamicObject.getDynamicObjectCollection("trip2travelers");
    			if (tripTravlerColl.size() > 0) {
    			    tripTravlerColl.clear();
    			}
    			
            	// travlerids is reset for each group, so each service row lists its own travelers
            	// once. The count set below is the number of travelers on this row.
            	for (DynamicObject travel : sourcetravelerSets) {
                	//去重，不生成已存在
                	if (travel == null || travlerids.contains(travel.getLong("id"))) {
                		continue;
                	}
                	
                	DynamicObject tripTravler = tripTravlerColl.addNew();
                    tripTravler.set("fbasedataid_id", travel.getLong("id"));
                    tripTravler.set("fbasedataid", travel);
                    
                    travlerids.add(travel.getLong("id"));
            	}
        	}
        	
            //出差人数
        	dynamicObject.set("trip2travelerscount", travlerids.size());
        	
        	//费用承担公司
        	dynamicObject.set("travelcostcompany_id", ErCommonUtils.getPk(expcommitcomnum));
            dynamicObject.set("travelcostdept_id", ErCommonUtils.getPk(expcommitdepnum));
            
            // Quota-control fields are filled before merging so they travel with the row whether
            // it is appended or merged.
            setExpenseItemLqouotactl(targetBill, targetTripEntry, dynamicObject);
            // Either adds the amounts to a compatible service row or appends this row.
            updateServiceOrderEntrys(targetTripEntry, dynamicObject);
            
        }
    }
    
    /**
     * 删除服务费订单
     * @param targetBill
     * @param targetTripEntry
     * @param dynamicObject
     * @param ordernumList
     * @param type move-直接删除服务费行，其他-记录服务费行订单号
     */
    public static List<String> deleteServiceOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, 
    		DynamicObject dynamicObject, List<String> ordernumList, String type) {
    	
    	// Takes one order's share out of the service-fee rows when its detail row (dynamicObject)
    	// is removed. A service row holding only that order number is removed for type "move" or
    	// has its number added to ordernumList otherwise; a row holding several numbers has the
    	// order's fee and fee tax subtracted, its number and form id dropped from the aligned
    	// lists and its traveler removed. The same list passed in is returned.
    	DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
    	// Logged before the parameter check, so the order number appears in the log even when
    	// nothing is split.
    	logger.info("删除订单，对应订单信息：{}", dynamicObject.getString("ordernum"));
    	//加个拆分条件判断
        if (1 != SystemParamterUtil.getcheckparamDefaute(
        		ErCommonUtils.getPk(targetBill.getDynamicObject("company")).longValue(), "ticketservicesplit")) {
            return ordernumList;
        }

        // Nothing to search when the trip entry has no rows.
        if (entrys.size() == 0) {
        	return ordernumList;
        }

    	//判断关联费用类型是否是服务费类型
    	for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext();) {
    		// The empty check on dynamicObject's order number does not depend on the row, so an
    		// order without a number skips every row.
    		DynamicObject entry = iterator.next();
    		//存在的订单,明细行才存在订单号
	    	if(null == dynamicObject.getString("ordernum") || dynamicObject.getString("ordernum").isEmpty()) {
	    		continue;
	    	}
	    	// Splitting into a list matches whole numbers only, so order "A1" does not match a row
	    	// holding "A12".
	    	List<String> list =Arrays.asList(entry.getString("ordernum").split(","));
	        if (!list.contains(dynamicObject.getString("ordernum"))) {
	        	continue;
	        }
	        
	        logger.info("删除订单，同步删除服务费订单，订单号满足条件：{}", entry.getString("ordernum"));
	        
        	if(null == entry.getDynamicObject("expenseitem")) {
        		continue;
        	}
        	
        	Long id = entry.getDynamicObject("expenseitem").getLong("id");
            DynamicObject tripexpenseitem = kd.fi.er.business.utils.ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,
                    id + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem"));
            // Only rows whose expense item's operation type contains the G code are treated as
            // service rows here.
            if (null == tripexpenseitem || tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) == -1) {
            	continue;
            }
            
        	logger.info("删除订单，同步删除服务费订单，服务费满足条件：{}", dynamicObject.getString("ordernum"));
        	
        	// An exact match means the service row belongs to this order alone; removing it
        	// through the iterator keeps the loop valid while the collection shrinks.
        	if (entry.getString("ordernum").equals(dynamicObject.getString("ordernum"))) {
        		logger.info("删除订单，同步删除服务费订单，iterator.remove();：{}", entry.getString("ordernum"));
        		
        		// Type "move" deletes the row at once; any other value only records the number so
        		// the caller can remove it later.
        		if ("move".equals(type)) {
        			iterator.remove();
        		} else {
        			ordernumList.add(entry.getString("ordernum"));
        		}
        		continue;
        	}
	
        	
	    	String orderformid = dynamicObject.getString("orderformid");
	
	        // First finds the order's id by order number, then loads the full order by id so all
	        // fields are present for the tax calculation.
	        DynamicObject orderbill =
	                BusinessDataServiceHelper.loadSingle(orderformid, "id", new QFilter[]{new QFilter("ordernum", "=", dynamicObject.getString("ordernum"))});
	        if (null == orderbill) {
	        	continue;
	        }
	
	        orderbill = BusinessDataServiceHelper.loadSingle(Long.valueOf(orderbill.getLong("id")), orderformid);
	        if (null == orderbill) {
	            continue;
	        }
	
	        String server = orderbill.getString("server");
	        Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderbill);
	        
	        Map<String, Object> invoiceSetMap = null;
	        
	        // Flights that were used or changed, hotels, cars, trains and meals get their full
	        // invoice settings; refunded flights get only the service item; flights in any other
	        // status leave the map null and the service row is not changed.
	        if ((StringUtils.equals("er_planebill", orderformid)
	                && (StringUtils.equals(orderbill.getString("ticketstatus"), "USED")
	                || StringUtils.equals(orderbill.getString("ticketstatus"), "CHANGED")))   //机票需要正向开票
	                || (StringUtils.equals("er_hotelbill", orderformid))
	                || (StringUtils.equals("er_vehiclebill", orderformid))
	                || (StringUtils.equals("er_trainbill", orderformid))
	                || (StringUtils.equals("er_mealbill", orderformid))
	        ) {
	    		//正常开票
	        	invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, null);
            } else if (StringUtils.equals("er_planebill", orderformid) && StringUtils.equals(orderbill.getString("ticketstatus"), "REFOUND")) {
	    		//仅取服务费
                invoiceSetMap = getInvoiceInfoByOperation(orderbill, server, Serviceitem.SERVICE);
            }
            
            if (invoiceSetMap != null) {
            	
                BigDecimal servicefee = orderbill.getBigDecimal("servicefee");
                BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");
                
                // Subtracts the order's fee tax from the service row; approvetax follows the new
                // tax.
                entry.set("taxamount", entry.getBigDecimal("taxamount").subtract(serviceamounttax));
                entry.set("approvetax", entry.getBigDecimal("taxamount"));
                entry.set("orientryamount", entry.getBigDecimal("orientryamount").subtract(servicefee));
                int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");
                // The fee is converted with the service row's rate and quote type so the local
                // amounts drop by the same converted value.
                BigDecimal curServicefee = AmountUtils.getCurrencyAmount(servicefee, entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
                entry.set("entryamount", entry.getBigDecimal("entryamount").subtract(curServicefee));
                entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").subtract(servicefee));
                entry.set("entryappamount", entry.getBigDecimal("entryappamount").subtract(curServicefee));
                entry.set("notaxamount", entry.getBigDecimal("orientryappamount").subtract(
                        entry.getBigDecimal("taxamount")) == null ? BigDecimal.ZERO :
                        entry.getBigDecimal("orientryappamount").subtract(entry.getBigDecimal("taxamount")));
                entry.set("price", entry.getBigDecimal("orientryappamount").subtract(entry.getBigDecimal("taxamount")));
                entry.set("curprice", AmountUtils.getCurrencyAmount(entry.getBigDecimal("price"), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype")));
                // Deductible tax is reduced only when the row has offset set; otherwise it is
                // forced to zero.
                entry.set("deductibletax", entry.getBoolean("offset") ? entry.getBigDecimal("deductibletax").subtract(serviceamounttax) : BigDecimal.ZERO);
                
                String ordernum = entry.getString("ordernum");
                String formid = entry.getString("orderformid");
                StringBuilder sbnum = new StringBuilder();
                StringBuilder sbid = new StringBuilder();
                // Rebuilds the aligned lists without this order: "A,B,C" with forms "F1,F2,F3"
                // minus B gives "A,C" and "F1,F3". Removing the last number C leaves "A,B," which
                // the trimming below turns into "A,B".
                String[] nums = ordernum.split(",");
                String[] ids = formid.split(",");
                
                for(int i = 0; i < nums.length; i++) {
                	String num = nums[i];
                	
                	if (!num.equals(dynamicObject.getString("ordernum"))) {
                		sbnum.append(num);
                    	sbid.append(ids[i]);

                    	if(i != (nums.length - 1)) {
                    		sbnum.append(",");
                    		sbid.append(",");
                    	}
                	}
                }
                
                entry.set("ordernum", sbnum.toString().endsWith(",") ? sbnum.substring(0, sbnum.length() - 1) : sbnum.toString());
                entry.set("orderformid", sbid.toString().endsWith(",") ? sbid.substring(0, sbid.length() - 1) : sbid.toString());
                
                // Removes the first traveler row whose id equals the order's traveler; the count
                // is lowered by one whether or not such a traveler was found.
                DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
                
                DynamicObject tripTravler = null;
                for (DynamicObject object : tripTravlerColl) {
                    if (null != sourcetravelerId && sourcetravelerId.longValue() == object.getLong("fbasedataid_id")) {
                        tripTravler = object;
                        break;
                    }
                }
                if (null != tripTravler) {
                    tripTravlerColl.remove(tripTravler);
                }
                entry.set("trip2travelerscount", entry.getLong("trip2travelerscount") - 1L);
                
            }
        }
    	
    	return ordernumList;
    }
	
	/**
	 * Merges a new service row into every existing service row that isServicefee accepts, adding
	 * its amounts, order numbers, form ids and travelers; the new row is appended only when no
	 * such row exists.
	 */
	private static void updateServiceOrderEntrys(DynamicObject targetTripEntry, DynamicObject dynamicObject) {
		
    	DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
    	
    	//找出服务费行
    	List<DynamicObject> serviceEntity = entrys.stream().filter(v -> null != v.get("expenseitem") 
    			&& v.getDynamicObject("expenseitem").getDynamicObjectType().getProperties().contains("operationtype")
    			&& null != v.getDynamicObject("expenseitem").getString("operationtype")
    			&& v.getDynamicObject("expenseitem").getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) > 0).collect(Collectors.toList());
    	
    	// Set when any compatible row already covers the order numbers or absorbs the new row;
    	// only a false value lets the new row be appended.
    	Boolean isUpdate = Boolean.FALSE;
    	//判断是否是同一个服务费行,同一订单号则重复，不刷新
    	for (DynamicObject entry : serviceEntity) {
    		if (!isServicefee(dynamicObject, entry)) {
    			continue;
    		}
    		
			// A row whose order numbers already contain these numbers, compared number by number,
			// counts as done and is not added to.
			if (Arrays.asList(entry.getString("ordernum").split(",")).containsAll(Arrays.asList(dynamicObject.getString("ordernum").split(",")))) {
				isUpdate = Boolean.TRUE;
    		} else {
	    		// Every amount field of the new row is added to the existing one, and approvetax
	    		// is then aligned with the summed tax.
	    		entry.set("orientryamount", entry.getBigDecimal("orientryamount").add(dynamicObject.getBigDecimal("orientryamount")));
	    		entry.set("entryamount", entry.getBigDecimal("entryamount").add(dynamicObject.getBigDecimal("entryamount")));
	    		entry.set("orientryappamount", entry.getBigDecimal("orientryappamount").add(dynamicObject.getBigDecimal("orientryappamount")));
	    		entry.set("entryappamount", entry.getBigDecimal("entryappamount").add(dynamicObject.getBigDecimal("entryappamount")));
	    		entry.set("notaxamount", entry.getBigDecimal("notaxamount").add(dynamicObject.getBigDecimal("notaxamount")));
	    		entry.set("price", entry.getBigDecimal("price").add(dynamicObject.getBigDecimal("price")));
	    		entry.set("curprice", entry.getBigDecimal("curprice").add(dynamicObject.getBigDecimal("curprice")));
	    		entry.set("taxamount", entry.getBigDecimal("taxamount").add(dynamicObject.getBigDecimal("taxamount")));
	    		entry.set("approvetax", entry.getBigDecimal("taxamount"));
	    		entry.set("deductibletax", entry.getBoolean("offset") ? entry.getBigDecimal("deductibletax").add(dynamicObject.getBigDecimal("deductibletax")) : BigDecimal.ZERO);
	    		
	    		// Order numbers and form ids are appended in the same order so the lists stay
	    		// index-aligned.
	    		entry.set("ordernum", entry.getString("ordernum") + "," + dynamicObject.getString("ordernum"));
	    		entry.set("orderformid", entry.getString("orderformid") + "," + dynamicObject.getString("orderformid"));
	    		
	    		
	    		DynamicObjectCollection tripTravlerCollNew = dynamicObject.getDynamicObjectCollection("trip2travelers");
	            DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
	            
	            // Collects the existing traveler ids so a traveler already on the row is not added
	            // again.
	            List<Long> travlerids = new ArrayList<Long>(8);
	            if (null != tripTravlerColl && !tripTravlerColl.isEmpty()) {
        			for (DynamicObject object : tripTravlerColl) {
        				if (null == object.get("fbasedataid_id")) {
        					continue;
        				}
        				travlerids.add(object.getLong("fbasedataid_id"));
        			}
	            }
	            
	            if (null != tripTravlerColl && null != tripTravlerCollNew && !tripTravlerCollNew.isEmpty()) {
		            for (DynamicObject travler : tripTravlerCollNew) {
		            	if (null == travler.get("fbasedataid_id")) {
        					continue;
        				}
		            	Long id = travler.getLong("fbasedataid_id");
		            	
		            	if (!travlerids.contains(id)) {
		            		// Adds the new row's traveler objects that are not yet present on the
		            		// existing row.
		            		tripTravlerColl.add(travler);
		            		travlerids.add(id);
		            	}
		            }
		            	
	            }
	            
	            // The count is the sum of both rows' counts, independent of de-duplication: 2
	            // existing plus 1 new gives 3 even if that traveler was already listed.
	            entry.set("trip2travelerscount", entry.getLong("trip2travelerscount") + dynamicObject.getLong("trip2travelerscount"));
	            isUpdate = Boolean.TRUE;
    		}
    	}
    	
    	if (!isUpdate) {
    		entrys.add(dynamicObject);
    	}
    	
	}
	
	/**
	 * 是否是可合并的同一服务费行
	 */
	private static boolean isServicefee(DynamicObject dynamicObject, DynamicObject entry) {
		// A row can absorb a new service row only when it has a G-type expense item, the same
		// provider, the same cost company if it has one, and the same tax rate.
		if(null == entry.getDynamicObject("expenseitem")) {
			logger.info("未匹配差旅项目");
    		return false;
    	}
    	
    	DynamicObject tripexpenseitem = entry.getDynamicObject("expenseitem");
    	if (null == tripexpenseitem || null == tripexpenseitem.getString("operationtype") 
    			|| tripexpenseitem.getString("operationtype").indexOf(AbstractOrderModel.OperationType.G.getKey()) == -1) {
    		return false;
    	}
    	
    	if (!entry.getString("provider").equals(dynamicObject.getString("provider"))) {
    		logger.info("非 相同服务商");
    		return false;
    	}
    	
    	// A row without a cost company matches a new row of any cost company.
    	if (null != entry.get("travelcostcompany_id") && !entry.get("travelcostcompany_id").equals(dynamicObject.get("travelcostcompany_id"))) {
    		logger.info("非 相同费用承担公司");
    		return false;
    	}
    	
    	// compareTo ignores scale, so a rate of 6.00 equals 6.
    	if (entry.getBigDecimal("taxrate").compareTo(dynamicObject.getBigDecimal("taxrate")) != 0) {
    		logger.info("非 相同税率");
    		return false;
    	}
    	
		return true;
		
	}
	
	 /**
	  * Fills happen date, trip expense item and quota-control department on a row only where they
	  * are empty, taking them from the trip entry; values already set are kept. The department is
	  * worked out by QuotaCtrlUtil from the trip entry's expense item, the bill's company and org,
	  * and the trip entry's cost department.
	  */
	 private static void setExpenseItemLqouotactl(DynamicObject targetBill, DynamicObject targetTripEntry,
             DynamicObject entry) {
		 	DynamicObject company = targetBill.getDynamicObject("company");
	        DynamicObject dept = targetBill.getDynamicObject("org");
	        DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");
	        Date tripEntryHappendate = targetTripEntry.getDate("triphappendate");
	        if (entry.getDate("travelhappendate") == null) {
	            entry.set("travelhappendate", tripEntryHappendate);
	        }
	        DynamicObject tripEntryExpenseitem = targetTripEntry.getDynamicObject("tripexpenseitem");
	        if (entry.getDynamicObject("travelexpenseitem") == null) {
	            entry.set("travelexpenseitem", tripEntryExpenseitem);
	        }
	        if (entry.getDynamicObject("travelquotactldept") == null) {
	            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, company, dept, tripEntryCostdept);
	            entry.set("travelquotactldept_id", quotaCtrlDeptId);
	        }
		 
	 }

    /**
     * 删除已经存在月结发票的差旅发票明细分录
     *
     * @param orderType 订单类型
     */
    private static void deleteExistMonthInvoiceEntry(DynamicObject targetBill, DynamicObject orderBill, String orderType) {
        // Removes invoice rows from invoice source "3" whose order number and order type match the
        // given order, so regenerating a flight order's invoice row does not leave a duplicate.
        String ticketNum = orderBill.getString("ticketnum");
        String orderNum = orderBill.getString("ordernum");
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");

        Iterator<DynamicObject> invoiceEntrys = invoiceHeadEntrys.iterator();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        while (invoiceEntrys.hasNext()) {
            DynamicObject invoiceEntry = invoiceEntrys.next();
            String invoiceFrom = invoiceEntry.getString("invoicefrom");// 发票来源
            String invoiceno = invoiceEntry.getString("invoiceno");
            String invoiceOrderType = invoiceEntry.getString("orderType");
            String invoiceOrderNum = invoiceEntry.getString("invoiceordernum");
            // An invoice row without an order type never matches.
            if ("3".equals(invoiceFrom)
                    //匹配订单号
                    && StringUtils.equals(invoiceOrderNum, orderNum)
                    // 类型=订单类型
                    && (invoiceOrderType != null && invoiceOrderType.equals(orderType))) {
                collection.add(invoiceEntry);
            }
        }

        // Matching rows are collected first and removed together, so the invoice collection is not
        // changed while it is being iterated.
        if (collection.size() > 0) {
            invoiceHeadEntrys.removeAll(collection);
        }
    }

    /**
     * 生成月结差旅行程明细行（非开发票分录）
     */
    private static void fillTripOrderMonthEntry(DynamicObject orderBill, DynamicObject targetBill, final DynamicObject targetTripEntry,
                                               Map<String, Object> montrhEntryMap, boolean pullTravelOrdrs,String formId,
                                               OrderExpenseDetailContext orderExpenseDetailContext) {
        // Fills one detail row from one order. It sets the trip entry's currency and rate, takes
        // an existing row for this order number from montrhEntryMap (after removing its share from
        // service rows) or creates a new row with a generated id, then fills expense item, control
        // method, seat grade, taxes, currency amounts, day counts and order details, and adds the
        // row back at the end of the collection.
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        // 设置行程明细 页签里的月结单行数据
        targetTripEntry.set("isexistmonthly", true);
        //设置币别
        Object tripCurrency = orderBill.get("currency");
        // The trip-level rate converts the order currency to the bill currency; when the context
        // has no entry for the key the defaults of quote type "0" and rate 1 apply.
        if (tripCurrency != null) {
            Map<String, Object> exchangeMap = new HashMap<>();
            if (null != orderExpenseDetailContext) {
                Object costCompany = orderBill.get("expcommitcomnum");
                Long costCompanyId = costCompany == null ? Long.valueOf(0L) : ErCommonUtils.getPk(costCompany);

                Long tripCurrencyId = ErCommonUtils.getPk(tripCurrency);
                DynamicObject targetBillCurrentcy = targetBill.getDynamicObject("currency");
                Long targetBillCurrentcyId = targetBillCurrentcy == null ? Long.valueOf(0L) : ErCommonUtils.getPk(targetBillCurrentcy);

                ExchangeRates exchangeRates = orderExpenseDetailContext.getExchangeRates();
                ExchangeRateDataKey exchangeRateDataKey = new ExchangeRateDataKey(companyId.longValue(), costCompanyId.longValue(), tripCurrencyId.longValue(),
                        targetBillCurrentcyId.longValue(), (Date) targetBill.get("bizdate"));
                if (exchangeRates.exist(exchangeRateDataKey)){
                    exchangeMap = exchangeRates.get(exchangeRateDataKey).getExchangeRateMap();
                }
            } else {
                exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderBill.get("expcommitcomnum"),
                        ErCommonUtils.getPk(tripCurrency), ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), targetTripEntry,
                        targetBill.get("bizdate"), 1);

            }
            targetTripEntry.set("tripcurrency", tripCurrency);
            String quoteType = ObjectUtils
                    .defaultIfNull((String) exchangeMap.get("quoteType"),
                            "0");
            BigDecimal exchangeRate = ObjectUtils
                    .defaultIfNull((BigDecimal) exchangeMap
                                    .get("exchangeRate"),
                            BigDecimal.ONE);
            targetTripEntry.set("tripexchangerate", exchangeRate);
            targetTripEntry.set("tripquotetype", quoteType);
        }
        logger.info("差旅报销单新增订单,ordernum匹配：{}",orderBill.getString("ordernum"));
        
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        // Reusing a row: deleteServiceOrderEntrys with "move" first takes this order's fee out of
        // the service rows so fillservicefee can add it back; the row is then detached and
        // re-added with fresh values at the end of this method.
        if (montrhEntryMap != null && montrhEntryMap.get(orderBill.getString("ordernum")) != null) {
            entry = (DynamicObject) montrhEntryMap.get(orderBill.getString("ordernum"));
            deleteServiceOrderEntrys(targetBill, targetTripEntry, entry, new ArrayList<>(), "move");
            entrys.remove(entry);
            logger.info("差旅报销单新增订单,montrhEntryMap匹配：{}",JSON.toJSONString(montrhEntryMap.keySet()));
        } else {
            // A new row is created with addNew and detached again at once, which gives a row of
            // the right type carrying an id from genLongIds until it is added back at the end.
            entry = entrys.addNew();
            long[] longs = DBServiceHelper.genLongIds(entry.getDataEntityType().getAlias(), 1);
            entry.set("id", longs[0]);
            entrys.remove(entry);
        }
        
        String operationType = orderBill.getString("operationtype");
        DynamicObject tripItem = null;
        // The trip item is looked up by operation type and company, from the context when present,
        // otherwise through the service helper.
        if (null != orderExpenseDetailContext) {
            TripItemDataKey tripItemDataKey = new TripItemDataKey(operationType, companyId.longValue());
            tripItem = orderExpenseDetailContext.getTripItems().get(tripItemDataKey);
        } else {
            // 获取差旅项目
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(operationType, companyId);
 
        }
        if (tripItem != null) {
            entry.set("expenseitem", tripItem);
            entry.set("pic", tripItem.getString("expenseitemicon"));
        }

        // 设置超标控制类型
        if (tripItem != null) {
            // Rows for the allowance attribute codes take the trip-standard control level; rows
            // for vehicle attribute codes take the vehicle-standard level; other attributes leave
            // the control method unset.
            if (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
                entry.set("controlmethod", tripStandardControlMethod);
            } else if (Arrays.asList(VEHIC_ATTRIBUTE).contains(tripItem.getString("attribute"))) {
                String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();
                entry.set("controlmethod", vehicleConType);
            }
        }

        // 同步辅助资料多选字段值
        DynamicObjectCollection mulseatgradeCol = getTripOrderBillMulSeatGrage(targetTripEntry, orderBill, entry);
        // The seat-grade multi-select is replaced, not merged: existing values are cleared before
        // the matched grade is added.
        if (mulseatgradeCol != null) {
            DynamicObjectCollection mulseatgrades = entry.getDynamicObjectCollection("mulseatgrade");
            if (mulseatgrades.size() > 0) {
                mulseatgrades.clear();
            }
            for (DynamicObject dynamicObject : mulseatgradeCol) {
                DynamicObject mulseatgrade = mulseatgrades.addNew();
                mulseatgrade.set("fbasedataid_id", dynamicObject.get("fbasedataid_id"));
            }
        }

        String server = orderBill.getString("server");
        String orderFormId = orderBill.getDynamicObjectType().getName();
        // Stays zero when the order has no invoice settings, so notaxamount then equals the full
        // order amount.
        BigDecimal totalTax = BigDecimal.ZERO;

        Map<String, Object> invoiceSetMap = null;
        if (StringUtils.equals("er_planebill", orderFormId)
                || StringUtils.equals("er_hotelbill", orderFormId)
                || StringUtils.equals("er_vehiclebill", orderFormId)
                || StringUtils.equals("er_trainbill", orderFormId)
                || StringUtils.equals("er_mealbill", orderFormId)) {
            invoiceSetMap = getInvoiceInfoByOperation(orderBill, server, null, targetBill);
        }

        if (invoiceSetMap != null) {
            // 获取税额
            totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
            // Copies the per-item taxes from the invoice map onto the row; refund tax only applies
            // to flights and trains.
            entry.set("orderamounttax", invoiceSetMap.get("orderamounttax"));
            if (StringUtils.equals("er_planebill", orderFormId)  //机票、火车票填入退款税额
                    ||StringUtils.equals("er_trainbill", orderFormId)) {
                entry.set("refundamounttax", invoiceSetMap.get("refundamounttax"));
            }
            entry.set("serviceamounttax", invoiceSetMap.get("serviceamounttax"));
            entry.set("taxamount", totalTax);
            entry.set("approvetax", entry.getBigDecimal("taxamount"));
            entry.set("approvetax", totalTax);

            // Offset is taken from the invoice settings only when the monthly-offset parameter is
            // 1; deductible tax is then the order's total tax, otherwise zero.
            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
            Boolean isdeductible = Boolean.FALSE;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible") ;
            }
            entry.set("offset", isdeductible);
            entry.set("deductibletax", entry.getBoolean("offset") ? totalTax : BigDecimal.ZERO);
        }
        // 行程明细行-币别=订单明细币别
        DynamicObject orderCurrency = orderBill.getDynamicObject("currency");
        // An order without a currency gives the row currency id 1.
        Long entryCurrencyId = ErCommonUtils.getPk(orderCurrency);
        entry.set("entrycurrency_id", entryCurrencyId == null ? Long.valueOf(1L) : entryCurrencyId);
        // The row's rate always comes from the system parameters through the service helper, even
        // when a context is present.
        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderBill.get("expcommitcomnum"),
                entryCurrencyId, ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), entry,
                targetBill.get("bizdate"), 2);
        String quoteType = ObjectUtils
                .defaultIfNull((String) exchangeMap.get("quoteType"),
                        "0");
        BigDecimal exchangeRate = ObjectUtils
                .defaultIfNull((BigDecimal) exchangeMap
                                .get("exchangeRate"),
                        BigDecimal.ONE);
        entry.set("exchangerate", exchangeRate);
        entry.set("detailquotetype", quoteType);

        BigDecimal oriTotalAmount = orderBill.getBigDecimal("totalamount");
        // 通过订单币别取精度amtprecision
        int precision = orderCurrency == null ? 4 : orderCurrency.getInt("amtprecision");

        // Precision comes from the order currency's amtprecision, or 4 when the order has no
        // currency.
        BigDecimal totalAmount = AmountUtils.getCurrencyAmount(oriTotalAmount, exchangeRate, precision, quoteType);
        entry.set("orientryamount", oriTotalAmount);
        entry.set("entryamount", totalAmount);
        entry.set("orientryappamount", oriTotalAmount);
        entry.set("entryappamount", totalAmount);
        entry.set("notaxamount", oriTotalAmount.subtract(totalTax));
        // Price subtracts only deductible tax: an order of 530 with tax 30 gives price 500 when
        // offset is set and 530 when it is not, while notaxamount is 500 in both cases.
        BigDecimal price = oriTotalAmount.subtract(entry.getBigDecimal("deductibletax") == null ? BigDecimal.ZERO : entry.getBigDecimal("deductibletax"));
        entry.set("price", price);
        BigDecimal curPrice = AmountUtils.getCurrencyAmount(price, exchangeRate, precision, quoteType);
        entry.set("curprice", curPrice);

        if (StringUtils.equals("0", targetBill.getString("billkind"))) {
            entry.set("trip2startdate", targetTripEntry.getDate("startdate"));
            entry.set("trip2enddate", targetTripEntry.getDate("enddate"));
        }
        // Day count comes from the trip entry; for hotel orders aboutOrder later overwrites
        // caldaycount with the number of nights.
        int dayCount = targetTripEntry.getInt("tripday");
        entry.set("daycount", dayCount);
        BigDecimal calDaycount = BigDecimal.valueOf(dayCount);
        // High-season days are worked out before aboutOrder, which relies on the highseason flag
        // and trip area set here for hotel rows.
        if (tripItem != null && Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(tripItem.getString("attribute")) ) {
            caculHighDayByOrder(targetTripEntry, entry, companyId, tripItem, orderExpenseDetailContext);
        }
        // For attribute "1" the calculated day count comes from the trip-standard control service
        // instead of the raw day count.
        if(tripItem!=null && tripItem.getString("attribute").equals("1")){
            IErTripStdControlService erTripStdControlService = new ErTripStdControlServiceImpl();
            calDaycount = erTripStdControlService.calDaycount(dayCount, companyId);
        }
        entry.set("caldaycount", calDaycount);

        //取行程关联订单的相关信息(订单上有自定义表单)
        aboutOrder(companyId,orderBill, entry, formId);
        // When orders were pulled directly, cost company and department come from the order and
        // quota-control fields are filled at once.
        entry.set("pulltravelorder", pullTravelOrdrs);
        if (pullTravelOrdrs) {
            entry.set("travelcostcompany_id", ErCommonUtils.getPk(orderBill.get("expcommitcomnum")));
            entry.set("travelcostdept_id", ErCommonUtils.getPk(orderBill.get("expcommitdepnum")));

            setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
        }

        // The row is always appended, so a reused row moves to the end; adjuestExpenseDetailOrder
        // reorders the rows afterwards.
        entrys.add(entry);
    }
    
    /**
     * Finds the trip area from the trip entry, or when empty from the trip entry's destination
     * city, and counts high-season days over the trip dates. A positive count marks the row as
     * high season and writes the area back to the trip entry; the row's trip area is set in every
     * case, possibly to null.
     */
    private static void caculHighDayByOrder(DynamicObject targetTripEntry, DynamicObject entry, Long companyId, DynamicObject tripItem,
                                            OrderExpenseDetailContext orderExpenseDetailContext) {
        Date begin = targetTripEntry.getDate("startdate");//行程开始时间
        Date end = targetTripEntry.getDate("enddate");//行程结束时间
        DynamicObject area = targetTripEntry.getDynamicObject("tripentryarea");//差旅范围

        if (area == null) {
            // 按到达城市查询差旅区域
            if (null != orderExpenseDetailContext) {
                Long cityId = ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to"));
                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(companyId));
                area = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(cityId, tripareaOrgCtrlFilter);
            } else {
                IErTripStdService stdService = new ErTripStdServiceImp();
                area = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(targetTripEntry.getDynamicObject("to")),
                        ErCommonUtils.getPk(companyId));
            }
        }

        BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, begin,
                end, area, tripItem);
        if (originHighDay != null && originHighDay.compareTo(BigDecimal.ZERO) > 0) {
            entry.set("highseason", "1");
            entry.set("originhighseasondays", originHighDay);
            targetTripEntry.set("tripentryarea",area);
        }
        entry.set("triparea",area);
    }
    /**
     * 取行程关联订单的相关信息(订单上有自定义表单)
     */
    private static void aboutOrder(Long companyId, DynamicObject orderBill, DynamicObject entry,String formId) {
        // All values default to empty strings so that a call with no order writes blanks instead
        // of stale values. Dates are cut to characters 5 to 9 of the order's date text, which in
        // year-month-day form is the month and day part.
        String fromCity = "";
        String toCity = "";
        String checkinDate = "";
        String checkoutDate = "";
        String orderFormId = "";
        String server = "";
        String ordernum = "";
        String iscancel = "";
        Long sourcetravelerId = 0L;

        Map<String,String> paramMap = new HashMap<>(8);
        // The form id is always put, so dealOrderBillDetailMsg only copies dates and cities when
        // it is one of the two grid form ids.
        paramMap.put("formId",formId);
        if (null != orderBill) {
            logger.info("处理订单相关信息:{},{}",companyId,orderBill.getString("ordernum"));
            orderFormId = orderBill.getDynamicObjectType().getName();
            server = orderBill.getString("server");
            ordernum = orderBill.getString("ordernum");
            iscancel = orderBill.getString("ordertype");
            sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill);
            paramMap.put("orderFormId",orderFormId);
            //设置出发到达城市
            if (orderFormId.equals("er_planebill")) {
                fromCity = orderBill.getString("fromcityname");
                toCity = orderBill.getString("tocityname");
                checkinDate = orderBill.getString("takeofftime");
                // A flight uses its take-off day for both check-in and check-out.
                checkinDate = (checkinDate != null) ? checkinDate.substring(5, 10) : checkinDate;
                checkoutDate = checkinDate;

                //设置机建费
                BigDecimal airportprice = orderBill.getBigDecimal("airportprice");
                entry.set("airportconstructionfee", airportprice);

                // Only flights with sort "1" in status USED carry their ticket number as the row's
                // invoice number.
                if(StringUtils.equals(orderBill.getString("ordersort"),"1")&&
                        StringUtils.equals(orderBill.getString("ticketstatus"),"USED")){
                    entry.set("invoiceno_entry",orderBill.getString("ticketnum"));
                }

                paramMap.put("startDate",orderBill.getString("takeofftime"));
                paramMap.put("endDate",orderBill.getString("landingtime"));
                paramMap.put("sourceCity",fromCity );
                paramMap.put("targetCity", toCity);
                dealOrderBillDetailMsg(paramMap, entry);

            } else if (orderFormId.equals("er_hotelbill")) {

                Date sDate = orderBill.getDate("checkindate");
                Date eDate = orderBill.getDate("checkoutdate");

                // For hotels the calculated day count is the number of nights between check-in and
                // check-out, replacing the value set from the trip entry.
                Long hotelNightDays = CommonServiceHelper.calcHotelNightDays(sDate, eDate);
                entry.set("caldaycount",hotelNightDays );


                fromCity = orderBill.getString("cityname");
                toCity = fromCity;
                checkinDate = orderBill.getString("checkindate").substring(5, 10);
                checkoutDate = orderBill.getString("checkoutdate").substring(5, 10);
                entry.set("overdesc", orderBill.getString("overdesc"));
                entry.set("trip2startdate", sDate);
                entry.set("trip2enddate", eDate);
                
                // The highseason flag is set earlier by caculHighDayByOrder; here the high-season
                // days are recounted over the hotel stay rather than the whole trip.
                if (entry.getBoolean("highseason")) {
                	//旺季天数
                	DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
                	DynamicObject area = entry.getDynamicObject("triparea");
                	
                	BigDecimal originHighDay = TripHighSeasonStandardUtil.getHighSeasonDays(companyId, sDate, eDate, area, expenseItem);
                	entry.set("highseasondaycount", originHighDay);
                }
                
                paramMap.put("targetCity",fromCity);
                dealOrderBillDetailMsg(paramMap, entry);
            } else if (orderFormId.equals("er_vehiclebill")) {
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // Car orders get cities and use date but are never passed to
                // dealOrderBillDetailMsg.
                checkinDate = orderBill.getString("usetime") == null ? "" : orderBill.getString("usetime")
                        .substring(5, 10);
                checkoutDate = checkinDate;
            } else if (orderFormId.equals("er_trainbill")) {
                fromCity = orderBill.getString("departaddress");
                toCity = orderBill.getString("arriveaddress");
                // Blank departure or arrival times leave the dates as empty strings.
                if (StringUtils.isNotBlank(orderBill.getString("departtime")) ) {
                    checkinDate = orderBill.getString("departtime") == null ? "" : orderBill.getString("departtime").substring(5, 10);
                }
                if (StringUtils.isNotBlank(orderBill.getString("arrivetime")) ) {
                    checkoutDate = orderBill.getString("arrivetime") == null ? "" : orderBill.getString("arrivetime").substring(5, 10);
                }

                paramMap.put("sourceCity", orderBill.getString("departcity"));
                paramMap.put("targetCity", orderBill.getString("arrivecity"));
                paramMap.put("startDate", orderBill.getString("departtime"));
                paramMap.put("endDate", orderBill.getString("arrivetime"));
                dealOrderBillDetailMsg(paramMap, entry);
            } else if(orderFormId.equals("er_mealbill")){
                toCity = orderBill.getString("mealcityname");
                paramMap.put("targetCity", orderBill.getString("mealcityname"));
                paramMap.put("startDate", orderBill.getString("mealtime"));
                paramMap.put("endDate", orderBill.getString("mealtime"));
                dealOrderBillDetailMsg(paramMap, entry);
            }

        }

        entry.set("orderformid", orderFormId);
        entry.set("fromcity", fromCity);
        entry.set("tocity", toCity);
        entry.set("checkindate", checkinDate);
        entry.set("checkoutdate", checkoutDate);
        // Marks the row as coming from trip business and fixes the settlement type, which
        // adjuestExpenseDetailOrder uses to put these rows first.
        entry.set("itemfrom", ItemFrom.TripBusiness.getValue());
        entry.set("provider", server);
        entry.set("orderformid", orderFormId);
        entry.set("ordernum", ordernum);
        //默认都是独立结算
        entry.set("settlementtype", "2");

        //取消订单标记
        if ("T".equalsIgnoreCase(iscancel)) {
            // Order type T, in any letter case, marks the row as a cancelled order; no branch sets
            // the flag back to false.
            entry.set("iscancelorder", true);
        }

        // The traveler list is replaced by the order's single traveler with a count of 1; with no
        // order it is only cleared and the count is left as it was.
        DynamicObjectCollection tripTravlerColl = entry.getDynamicObjectCollection("trip2travelers");
        if (tripTravlerColl.size() > 0) {
            tripTravlerColl.clear();
        }
        if (null != orderBill) {
            DynamicObject tripTravler = tripTravlerColl.addNew();
            tripTravler.set("fbasedataid_id", sourcetravelerId);
            tripTravler.set("fbasedataid", TripBusinessRelatDailyBusinessUtil.getOrderTravelerDynamicObject(orderBill));
            entry.set("trip2travelerscount", 1);
        }
    }

    /**
     * 获取订单明细特定的辅助资料值
     */
    private static DynamicObjectCollection getTripOrderBillMulSeatGrage(DynamicObject targetTripEntry, DynamicObject orderBill, DynamicObject entry) {
        // Flights match their cabin class text with attribute "2"; trains turn the trainseat combo
        // value into its display name and match with attribute "4"; other orders pass nulls. The
        // first two parts of the match select the seat-grade basedata, and the multi-select value
        // is built with BillRelateUtils.
        String orderFormId = orderBill.getDynamicObjectType().getName();
        String attribute = null;
        String vhcName = null;
        DynamicObjectCollection mulseatgradeCol = null;
        if (StringUtils.equals(orderFormId, "er_planebill")) {
            vhcName = orderBill.getString("cabinclass");
            attribute = "2";
        }
        if (StringUtils.equals(orderFormId, "er_trainbill")) {
            String vhcNumber = orderBill.getString("trainseat");
            ComboProp property = (ComboProp) MetadataServiceHelper.getDataEntityType("er_trainbill")
                    .getProperty("trainseat");
            Map<String, LocaleString> trainSeatMap = new HashMap<>(property.getComboItems().size());
            for (ValueMapItem comboItem : property.getComboItems()) {
                String key = comboItem.getValue();
                LocaleString value = comboItem.getName();
                trainSeatMap.put(key, value);
            }
            // String.valueOf turns a seat code missing from the combo items into the text "null".
            vhcName = String.valueOf(trainSeatMap.get(vhcNumber));
            attribute = "4";
        }
        String[] vhcSeatGradeArr = TripVhcStdChangeUtils.getFuzzyMatchingVhcSeatGrade(vhcName, attribute);
        if (vhcSeatGradeArr != null && vhcSeatGradeArr.length > 0) {
            DynamicObject mulseatgrade = TripVhcStdChangeUtils.getMulSeatGradeBasedataId(vhcSeatGradeArr[0], vhcSeatGradeArr[1]);
            if (mulseatgrade != null) {
                mulseatgradeCol = BillRelateUtils.generateMultiPropValue(targetTripEntry, entry, "mulseatgrade", mulseatgrade);
            }
        }
        return mulseatgradeCol;
    }

    /**
     * 显示差旅发票分录时，按机票订单生成差旅发票分录
     */
    private static void fillInvoiceHeadEntry(DynamicObject targetBill, DynamicObject orderBill, boolean isShowInvoiceEntry) {
        // Adds an invoice row only when invoice rows are shown and the order is a flight with sort
        // "1" in status USED or CHANGED.
        if (!isShowInvoiceEntry) {
            return;
        }
        DynamicObjectCollection invoiceHeadEntrys = targetBill.getDynamicObjectCollection("invoiceentry");
        DynamicObject invoiceHeadEntry = new DynamicObject(invoiceHeadEntrys.getDynamicObjectType());
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if (StringUtils.equals("er_planebill", orderFormId)
                && StringUtils.equals(orderBill.getString("ordersort"), "1")
                && StringUtils.equalsAny(orderBill.getString("ticketstatus"), "USED", "CHANGED")) {

            invoiceHeadEntry.set("invoicetype", "10");
            Date itinerarydate = orderBill.getDate("itinerarydate");
            invoiceHeadEntry.set("invoicedate", itinerarydate);

            if (itinerarydate == null) {
                // The invoice code is the itinerary date converted with the yyyyMMdd pattern, or
                // "-" when the order has no itinerary date.
                invoiceHeadEntry.set("invoicecode", "-");
            } else {
                invoiceHeadEntry.set("invoicecode", TripCommonUtil
                        .date2TimeStamp(itinerarydate, "yyyyMMdd"));
            }

            String ticketnum = orderBill.getString("ticketnum");
            if (StringUtils.isBlank(ticketnum)) {
                ticketnum = "-";
            }

            // 发票号码
            invoiceHeadEntry.set("invoiceno", ticketnum);

            invoiceHeadEntry.set("invoiceordernum", orderBill.getString("ordernum"));
            BigDecimal servicefee = orderBill.getBigDecimal("servicefee");

            BigDecimal totalamount = orderBill.getBigDecimal("totalamount");
            
            // 发票金额不含服务费
            totalamount = totalamount.subtract(servicefee);

            // Returns before the row is added, so an order whose amount after the service fee is
            // zero or less produces no invoice row.
            if (totalamount.compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }

            invoiceHeadEntry.set("totalamount", totalamount);
            invoiceHeadEntry.set("passengername", orderBill.getString("travelername"));

            // Called without the bill; a map cached earlier for this order in the same trace, for
            // example by fillTripOrderMonthEntry, is returned as it is.
            Map<String, Object> invoiceSetMap = getInvoiceInfoByOperation(orderBill, orderBill.getString("server"), null);
            // The rate is stored as a whole percentage; intValue drops any fraction, so 0.09 gives
            // 9 and 0.065 gives 6.
            int itineraryDeductrate = ((BigDecimal) invoiceSetMap.get("itineraryDeductrate"))
                    .multiply(new BigDecimal(100)).intValue();
            invoiceHeadEntry.set("alltaxrate", itineraryDeductrate);
            BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
            BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");
            // (票价+燃油费)* 税率 / (1+税率)
            BigDecimal totalTax = ticketprice.add(fuelprice)
                    .multiply((BigDecimal) invoiceSetMap.get("itineraryDeductrate"))
                    .divide(BigDecimal.ONE.add((BigDecimal) invoiceSetMap.get("itineraryDeductrate")), 2,
                            RoundingMode.HALF_UP);
            // Included tax of ticket plus fuel: 1000 + 90 = 1090 at rate 0.09 gives 1090 × 0.09 /
            // 1.09 = 90.00.
            invoiceHeadEntry.set("taxamount_invoice", totalTax);

            int getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(
                    ErCommonUtils.getPk(targetBill.getDynamicObject("company")), "getreimbursemonthlyoffset");
            Boolean isdeductible = Boolean.FALSE;
            if (getReimburseMonthlyOffsetValue == 1) {
                isdeductible = (Boolean) invoiceSetMap.get("isdeductible");
            }
            invoiceHeadEntry.set("offset_invoice", isdeductible);
            // Offset amount equals the computed tax only when the settings are deductible and the
            // monthly-offset parameter is 1.
            if (isdeductible) {
                invoiceHeadEntry.set("offsetamount", totalTax);
            } else {
                invoiceHeadEntry.set("offsetamount", BigDecimal.ZERO);
            }
            invoiceHeadEntry.set("count", 1);
            invoiceHeadEntry.set("frominvoicecloud", false);
            invoiceHeadEntry.set("invoicefrom", "3");
            invoiceHeadEntry.set("orderType", orderBill.get("orderType"));
            // 机场建设费
            invoiceHeadEntry.set("invoiceairportconstfee", orderBill.getBigDecimal("airportprice"));

            // 发票币别
            invoiceHeadEntry.set("invoicecurrency", orderBill.get("currency"));
            invoiceHeadEntry.set("invoicecurrency_id", ErCommonUtils.getPk(orderBill.get("currency")));
            invoiceHeadEntrys.add(invoiceHeadEntry);
        }
    }


    /**
     * 根据订单的开票设置获取抵扣税种明细信息
     *
     * @param orderBill   订单
     * @param server      服务商
     * @param serviceitem 指定的服务项，为空时取全部
     * @param targetBill  目标单据
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem, DynamicObject targetBill) {
        // Computes and caches the tax map for one order. Settings are fetched for the provider,
        // grouped by operation type and narrowed to the order's operation type; each order form
        // then chooses a base amount and calls calculateInvoiceSet, with extra handling for flight
        // pricing types, special train cities and hotel, car and meal deductibility. Any other
        // form type throws KDBizException.
        return ActionLocalCache.get().get(INVOICESETTING_DYNAMIC_OBJECT_MAP,
                orderBill.getString("ordernum") + RequestContext.get().getTraceId(), () -> {
                    //是否开启费控按月抵扣
                    int getReimburseMonthlyOffsetValue = 0;
                    // 是否拆分服务费
                    int isSplitServiceFee = 0;
                    // Without a bill both the monthly-offset and split parameters stay 0; a bill
                    // that is not a travel reimbursement bill is handled as if monthly offset were
                    // on.
                    if(targetBill != null){
                        DynamicObject company = targetBill.getDynamicObject("company");
                        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
                        getReimburseMonthlyOffsetValue = SystemParamterUtil.getloancheckparam(companyId, "getreimbursemonthlyoffset");
                        isSplitServiceFee = SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit");
                        boolean tripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(targetBill.getDataEntityType().getName());
                        if(!tripReimburseBill){
                            //非差旅报销单按开启处理
                            getReimburseMonthlyOffsetValue = 1;
                        }
                    }
                    List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server, null);
                    // When the provider has no setting for the order's operation type the list is
                    // null and calculateInvoiceSet returns all taxes as zero.
                    final Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
                    List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));

                    // 根据开票项目获取可抵扣税额
                    BigDecimal totalTax = BigDecimal.ZERO;
                    BigDecimal ticketAmount = BigDecimal.ZERO;
                    String orderFormId = orderBill.getDynamicObjectType().getName();
                    Map<String, Object> invoiceSetMap;
                    switch (orderFormId) {
                        case "er_planebill":
                            BigDecimal ticketprice = orderBill.getBigDecimal("ticketprice");
                            BigDecimal fuelprice = orderBill.getBigDecimal("fuelprice");

                            String planeProducttype = orderBill.getString("producttype");
                            //定价计费方式
                            String pricebillingtype = orderBill.getString("pricebillingtype");

                            BigDecimal endorsementamount = orderBill.getBigDecimal("endorsementamount");
                            int defaultInvoiceTypeSetting = 0;
                            // A blank or "9999" pricing type is treated as "28" only when the sync
                            // config value is 1.
                            defaultInvoiceTypeSetting = TripSyncConfigUtil.getIntValue("defaultvalue_for_invoicetype", 0);
                            if ((null == pricebillingtype || pricebillingtype.trim().isEmpty() || "9999".equals(pricebillingtype))
                                    && defaultInvoiceTypeSetting == 1) {//定价计费方式为空，或者9999时，默认为28
                                pricebillingtype = "28";
                            }
                            // Only product type "1" gets a ticket base of ticket price plus fuel;
                            // other product types keep a base of zero, so their ticket tax is
                            // zero.
                            if (planeProducttype.equals("1")) {
                                ticketAmount = ticketprice.add(fuelprice);
                            }
                            BigDecimal orderamounttax = BigDecimal.ZERO;
                            // Pricing type "28" taxes fuel separately and bases ticket tax on
                            // ticket price plus endorsement. Fuel 50 at 0.09 gives 4.13, ticket
                            // 1000 gives 82.57, so orderamounttax and totalTax both gain 4.13 for
                            // a sum of 86.70 on the order part. For refund orders the endorsement
                            // amounts of G orders with the same parent order number are subtracted
                            // first.
                            if(null != pricebillingtype && pricebillingtype.equals("28")){
                            	// 按燃油费计算税额
                                Map<String, Object> fuelInvoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, fuelprice, totalTax, serviceitem);
                                orderamounttax = (BigDecimal)fuelInvoiceSetMap.getOrDefault("orderamounttax", "0");
                                //退单时扣减同一父订单下G类订单的改签金额
                                if("T".equals(orderBill.getString("ordertype"))) {
                                	QFilter gOrderFilter = new QFilter("parentordernum", "=", orderBill.getString("parentordernum"));
                                    gOrderFilter.and("ordertype", "=", "G");
                                	DynamicObjectCollection gorder = QueryServiceHelper.query("er_planebill", "id,ordernum,endorsementamount", new QFilter[] {gOrderFilter});
                                	if(!gorder.isEmpty()) {
	                                	endorsementamount = endorsementamount.subtract(gorder.stream().filter(v -> null != v.get("endorsementamount")).map(v -> {
	                                		return v.getBigDecimal("endorsementamount");
	                                	}).reduce(BigDecimal.ZERO, BigDecimal::add));
                                	}
                                }
                                ticketAmount = ticketprice.add(endorsementamount);
                            }
                            invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation,
                                    ticketAmount, totalTax, serviceitem);
                            
                            invoiceSetMap.put("orderamounttax", ((BigDecimal)invoiceSetMap.getOrDefault("orderamounttax", "0")).add(orderamounttax));
                            invoiceSetMap.put("totalTax", ((BigDecimal)invoiceSetMap.getOrDefault("totalTax", "0")).add(orderamounttax));
                            break;
                        case "er_trainbill":
                            String tproducttype = orderBill.getString("producttype");
                            // Train tax base is the ticket price for product type "1"; when the
                            // departure or arrival city matches the special-city check, only the
                            // service tax remains in the total.
                            if (tproducttype.equals("1")) {
                                ticketAmount = orderBill.getBigDecimal("ticketprice");
                            }
                            invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount,
                                    totalTax, serviceitem);
                            boolean containsCity = TripOrderUtil.judgeIsContainsSpecialCityName(orderBill.getString("departcity"), orderBill.getString("arrivecity"));
                            if(containsCity){
                                invoiceSetMap.put("refundamounttax", BigDecimal.ZERO);
                                invoiceSetMap.put("orderamounttax", BigDecimal.ZERO);
                                invoiceSetMap.put("totalTax", invoiceSetMap.get("serviceamounttax"));
                            }

                            break;
                        case "er_mealbill":
                        case "er_vehiclebill":
                        case "er_hotelbill":
                            // Hotel, car and meal base is total minus service fee for product type
                            // "1". The split parameter is stored for refreshInvoiceSetMap, and
                            // deductibility is recomputed by judgeIsDeductible only when
                            // judgeIfContinue allows it.
                            String producttype = orderBill.getString("producttype");
                            if (producttype.equals("1")) {
                                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(orderBill.getBigDecimal("servicefee"));
                            }
                            invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation, ticketAmount, totalTax, serviceitem);
                            invoiceSetMap.put("isSplitServiceFee", isSplitServiceFee);

                            if (judgeIfContinue(orderBill, getReimburseMonthlyOffsetValue)) {
                                judgeIsDeductible(invoiceSetMap, orderBill, ticketAmount);
                            }
                            break;
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("不存在的订单类型Key: %1$s", "TripReimCreateOrderEntrysUtil_0", "fi-er-business", new Object[0]), orderFormId));
                    }
                    logger.info("根据 {} 订单类型获取开票设置信息invoiceSetMap:{}", orderBill.getString("ordernum"), JSON.toJSONString(invoiceSetMap));
                    return invoiceSetMap;
                });
    }

    /**
     * Same calculation without a bill, so company parameters do not apply when this call fills the
     * cache.
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server, Serviceitem serviceitem) {
        return getInvoiceInfoByOperation(orderBill, server, serviceitem, null);
    }

    /**
     * Walks the order's settings, keeping only the given service item when one is passed. Each
     * item's tax is amount × rate / (1 + rate), two places, half up: a service fee of 10.6 at 0.06
     * gives 0.60. Itinerary and ticket items both write orderamounttax, so the later one wins;
     * refund tax needs a refundamount field. The totalTax argument is replaced by order + service
     * + refund tax, and isdeductible is true if any processed setting is deductible.
     */
    public static Map<String, Object> calculateInvoiceSet(DynamicObject orderBill, List<Map<String, String>> invoiceSetByOperation,
                                                          BigDecimal ticketAmount, BigDecimal totalTax, Serviceitem item) {
        Map<String, Object> invoiceSetMap = new HashMap<>(16);
        // 将发票税种对应的税额记录到发票分录
        BigDecimal orderamounttax = BigDecimal.ZERO;
        BigDecimal itineraryRefundamounttax = BigDecimal.ZERO;
        BigDecimal serviceamounttax = BigDecimal.ZERO;
        BigDecimal itineraryDeductrate = BigDecimal.ZERO;
        BigDecimal serviceDeductrate = BigDecimal.ZERO;
        BigDecimal ticketDeductrate = BigDecimal.ZERO;

        BigDecimal itineraryRefundDeductrate = BigDecimal.ZERO;
        List<String> invoiceTypeTotal = Lists.newArrayListWithCapacity(8);
        boolean isdeductible = false;
        if (invoiceSetByOperation != null) {

            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                // 指定了服务项时只处理该服务项
                if (item != null && !serviceItem.equals(item)) {
                    continue;
                }

                // 任一设置可抵扣，即为可抵扣
                if (!isdeductible) isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));

                // 行程发票可抵扣的税额计算
                if (Serviceitem.ITINERARY.equals(serviceItem)) {
                    itineraryDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    orderamounttax = ticketAmount.multiply(itineraryDeductrate)
                            .divide(BigDecimal.ONE.add(itineraryDeductrate), 2, RoundingMode.HALF_UP);
                    invoiceSetMap.put("orderamount", ticketAmount);
                    continue;
                }

                // 服务费可抵扣税额计算
                if (Serviceitem.SERVICE.equals(serviceItem)) {
                    serviceDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    BigDecimal servicefee = orderBill.getBigDecimal("servicefee");
                    serviceamounttax = servicefee.multiply(serviceDeductrate)
                            .divide(BigDecimal.ONE.add(serviceDeductrate), 2, RoundingMode.HALF_UP);
                    invoiceSetMap.put(serviceItem.getValue(), Boolean.parseBoolean(invoiceSet.get("isdeductible")));
                    invoiceSetMap.put("serviceamount", servicefee);
                    continue;
                }

                //  TICKET 税额计算
                if (Serviceitem.TICKET.equals(serviceItem)) {
                    ticketDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    orderamounttax = ticketAmount.multiply(ticketDeductrate)
                            .divide(BigDecimal.ONE.add(ticketDeductrate), 2, RoundingMode.HALF_UP);
                    invoiceTypeTotal.add(invoiceSet.get("invoicetype"));
                    // 值为：是否抵扣,税率
                    invoiceSetMap.put(invoiceSet.get("invoicetype"), invoiceSet.get("isdeductible") + "," + ticketDeductrate.toString());
                    invoiceSetMap.put("orderamount", ticketAmount);
                    continue;
                }

                // 退票税额计算
                if (Serviceitem.TICKREFUND.equals(serviceItem) && orderBill.getDataEntityType().getProperties().containsKey("refundamount")) {
                    itineraryRefundDeductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                    BigDecimal refundamount = orderBill.getBigDecimal("refundamount");
                    itineraryRefundamounttax = refundamount.multiply(itineraryRefundDeductrate)
                            .divide(BigDecimal.ONE.add(itineraryRefundDeductrate), 2, RoundingMode.HALF_UP);
                    invoiceSetMap.put("refundamount", refundamount);
                }
            }
        }

        totalTax = orderamounttax.add(serviceamounttax).add(itineraryRefundamounttax);
        // 退款税额+服务费税额
        BigDecimal totalItineraryRefundTax = itineraryRefundamounttax.add(serviceamounttax);
        invoiceSetMap.put("totalTax", totalTax);
        invoiceSetMap.put("orderamounttax", orderamounttax);
        invoiceSetMap.put("totalItineraryRefundTax", totalItineraryRefundTax);
        invoiceSetMap.put("isdeductible", isdeductible);
        invoiceSetMap.put("itineraryDeductrate", itineraryDeductrate);
        invoiceSetMap.put("ticketDeductrate", ticketDeductrate);
        invoiceSetMap.put("serviceDeductrate", serviceDeductrate);
        invoiceSetMap.put("serviceamounttax", serviceamounttax);
        invoiceSetMap.put("itineraryRefundDeductrate", itineraryRefundDeductrate);
        invoiceSetMap.put("invoiceTypeTotal", invoiceTypeTotal);
        invoiceSetMap.put("refundamounttax", itineraryRefundamounttax);
        return invoiceSetMap;
    }


    /**
     * 明细排序：独立结算行在前并按订单类型排序，再重排序号
     */
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys) {
        // Rows with settlement type "2" come first, ordered by form id text; all others follow
        // ordered by settlement text, with blank treated as "1". Seq is then renumbered from 1:
        // rows "2/er_trainbill", "1", "2/er_hotelbill" end up as hotel 1, train 2, then the "1"
        // row 3.
        entrys.sort((a, b) -> {
            String aSettlement = StringUtils.defaultIfBlank(a.getString("settlementtype"), "1");
            String bSettlement = StringUtils.defaultIfBlank(b.getString("settlementtype"), "1");

            if (StringUtils.equalsIgnoreCase(aSettlement, bSettlement) && StringUtils.equalsIgnoreCase(aSettlement, "2")) {
                String aOrderFormId = StringUtils.defaultIfBlank(a.getString("orderformid"), "");
                String bOrderFormId = StringUtils.defaultIfBlank(b.getString("orderformid"), "");
                return aOrderFormId.compareTo(bOrderFormId);
            } else if (aSettlement.equalsIgnoreCase("2")) {
                return -1;
            } else if (bSettlement.equalsIgnoreCase("2")) {
                return 1;
            } else {
                return aSettlement.compareTo(bSettlement);
            }
        });

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
    }

    /**
     * 初始化差旅报销单 订单明细行
     *
     * @param targetBill         报销单
     * @param targetTripEntry    行程明细行
     * @param travelerIdSet      出差人
     * @param tripOrders         订单
     * @param isShowInvoiceEntry 是否显示差旅发票分录
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
                                                      Set<Long> travelerIdSet, List<DynamicObject> tripOrders,
                                                      boolean isShowInvoiceEntry, boolean pullTravelOrders, Map<String, Object> existMontrhEntryMap,
                                                      DynamicObject reqBill, String formId, OrderExpenseDetailContext orderExpenseDetailContext) {
        // Returns the orders that produced rows. Order of steps matters: rows are filled per order
        // first, then service fees are split, trip amounts updated, rows sorted, request-bill data
        // applied, and extensions called last with the finished bill.
        List<DynamicObject> successInitOrderBills = new ArrayList<>();
        if (tripOrders == null || tripOrders.isEmpty()) {
            return successInitOrderBills;
        }
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        // When orders are not pulled directly, this may keep only orders whose traveler is the
        // applicant.
        tripOrders = filterApplicantOwnOrder(tripOrders, companyId, pullTravelOrders, targetBill);
        // 飞机、火车、酒店订单参数
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId,
                "ordertripreimburse");
        // 汽车订单参数
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId,
                "carordertripreimburse");
	    	// 餐食订单参数
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(companyId,
                "mealordertripreimburse");
        for (DynamicObject orderBill : tripOrders) {
            String orderFormId = orderBill.getDynamicObjectType().getName();
            // Flight, train and hotel orders pass only when ordertripreimburse is non-zero; other
            // forms pass this test, after which car orders need carordertripreimburse and meal
            // orders need mealordertripreimburse to be non-zero.
            if ((!StringUtils.equalsIgnoreCase(orderFormId, "er_planebill")
                    && !StringUtils.equalsIgnoreCase(orderFormId, "er_trainbill")
                    && !StringUtils.equalsIgnoreCase(orderFormId, "er_hotelbill")) || ordertripreimburse != 0) {
                if (StringUtils.equalsIgnoreCase(orderFormId, "er_vehiclebill") &&
                        carordertripreimburse == 0) {
                    logger.info("商旅集成,botp配置插件中,过滤" + carordertripreimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
                    continue;
                }

	        	if (StringUtils.equalsIgnoreCase(orderFormId, "er_mealbill") &&
	                    mealOrderTripReimburse == 0) {
	                logger.info("商旅集成,botp配置插件中,过滤" + mealOrderTripReimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
	                continue;
	            }

                logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill" + orderBill.getString("ordernum"));
                // 删除该机票订单已有的差旅发票分录
                if (isShowInvoiceEntry && StringUtils.equalsIgnoreCase(orderFormId, "er_planebill")) {
                    deleteExistMonthInvoiceEntry(targetBill, orderBill, orderBill.getString("ordertype"));
                }

                //报销未使用过的订单
                if (TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                    Long sourcetravelerId = TripBusinessRelatDailyBusinessUtil.getOrderTravelerId(orderBill);
                    logger.info("差旅报销单新增订单,出行人匹配：{},{}",travelerIdSet, sourcetravelerId);
                    // An order is used when its traveler is in the traveler set, or when it has no
                    // traveler id (null or 0); a real traveler with an empty or null set skips the
                    // order.
                    if ((travelerIdSet != null && !travelerIdSet.isEmpty() && travelerIdSet.contains(sourcetravelerId))
                            || sourcetravelerId == null || sourcetravelerId.compareTo(0L) == 0) {
                        // 逐条生成差旅报销单 月结订单、发票
                        fillTripOrderMonthEntry(orderBill, targetBill, targetTripEntry, existMontrhEntryMap, pullTravelOrders, formId
                                                ,orderExpenseDetailContext);
                        fillInvoiceHeadEntry(targetBill, orderBill, isShowInvoiceEntry);

                        successInitOrderBills.add(orderBill);
                    }
                }
            } else {
                logger.info("商旅集成,botp配置插件中,过滤" + ordertripreimburse + "订单信息 orderBill" + orderBill.getString("ordernum"));
            }
        }

        // The bill's offset total is recomputed as the sum of all invoice rows' offset amounts,
        // zero when there are none.
        if (targetBill.containsProperty("invoiceoffsetamount")) {
            BigDecimal invoiceOffsetAmount = targetBill.getDynamicObjectCollection("invoiceentry").stream()
                    .map(v -> v.getBigDecimal("offsetamount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            targetBill.set("invoiceoffsetamount", invoiceOffsetAmount);
        }
        
        // Service fees are split over all filtered orders, not only the ones returned as
        // successful, with isadd true so fees leave the order rows.
        fillservicefee(targetBill, targetTripEntry, tripOrders, pullTravelOrders, true, orderExpenseDetailContext);
        
        // Runs after the service rows exist so the trip entry sees the final set of rows.
        TripReimburseServiceHelper.updateTripEntryAmount(targetTripEntry);

        
        // 最后对订单排序
        adjuestExpenseDetailOrder(targetTripEntry.getDynamicObjectCollection("entryentity"));

        // 按申请单行程信息补充明细
        if (reqBill != null) {
            // For each row, the first of its order numbers finds the order; the request trip entry
            // whose key text equals the order's tripid supplies from and to cities, days and a
            // trip area found from the destination city.
            String orgType = ErCommonUtils.getTripAreaOrgType();
            DynamicObject areaUseOrg = targetBill.getDynamicObject(orgType);
            DynamicObjectCollection reqBillTripEntrys = reqBill.getDynamicObjectCollection("tripentry");
            Map<String, DynamicObject> newOrderMap = tripOrders.stream().collect(Collectors.toMap(v -> v.getString("ordernum"), v -> v));
            
	    	//提出来，只需要取一次
	    	Object value = targetBill.get("billkind");
	        for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
	            String ordernum = entry.getString("ordernum");
	            if (StringUtils.isNotEmpty(ordernum)) {
	                ordernum = ordernum.split(",")[0];
	                //订单不存在，过滤掉
	                DynamicObject order = newOrderMap.get(ordernum);
	                if (null == order) {
	                    continue;
	                }
	
	                String tripId = order.getString("tripid");
                    for (DynamicObject srcEntry : reqBillTripEntrys) {
                        String reqTripEntryid = String.valueOf(srcEntry.getPkValue());
                        if (!StringUtils.equals(tripId, reqTripEntryid)) {
                            continue;
                        }

                        Object from = srcEntry.get("from");
                        Object to = srcEntry.get("to");
                        int tripDay = (int) srcEntry.get("tripday");
                        entry.set("trip2from_id", ErCommonUtils.getPk(from));
                        entry.set("trip2to_id", ErCommonUtils.getPk(to));
                        entry.set("daycount", tripDay);

                        //按到达城市更新差旅区域
                        DynamicObject tripArea = null;
                        if (null != orderExpenseDetailContext) {
                            QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                            tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), tripareaOrgCtrlFilter);
                        } else {
                            IErTripStdService stdService = new ErTripStdServiceImp();
                            tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(to), ErCommonUtils.getPk(areaUseOrg));
                        }
                        entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        break;
                    }
	                
	                //billkind为1时按订单信息填充行程城市、日期和差旅区域
	                if (null != value && "1".equals(value.toString())) {
	                	// Bills of kind "1" copy dates and cities from the order; the form id is
	                	// set to a grid form so dealOrderBillDetailMsg does not return early.
	                	Map<String, String> paramMap = constructParamMap(order, entry);
	 	                paramMap.put("formId", "er_tripreimbill_grid");
                        Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                        if (expenseitemId != null) {
                            DynamicObject dynamicObject = kd.fi.er.business.utils.ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,
                                    expenseitemId + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(expenseitemId, "er_tripexpenseitem"));
                            // A row whose expense item's operation type contains "7" has its trip
                            // dates, cities and area cleared, and continue skips the cost-company
                            // defaults and quota fields below for that row.
                            String operationtype = dynamicObject.getString("operationtype");
                            //操作类型包含7时清空行程信息
                            if (operationtype.contains("7")) {
                                entry.set("trip2startdate", "");
                                entry.set("trip2enddate", "");
                                entry.set("trip2to_id", 0L);
                                entry.set("trip2from_id", 0L);
                                entry.set("triparea_id", 0L);
                                continue;
                            }
                        }
	                	
                        //汽车订单不按订单填充城市、日期
                        if (!"er_vehiclebill".equals(entry.getString("orderformid"))) {
                        	// Car rows keep their cities and dates; others take them from the
                        	// order and then get a trip area from the destination city.
                        	dealOrderBillDetailMsg(paramMap, entry);
                        	
                            DynamicObject tripArea = null;
                            if (null != orderExpenseDetailContext) {
                                QFilter tripareaOrgCtrlFilter = orderExpenseDetailContext.getTripAreaOrgCtrlFilterMap().get(ErCommonUtils.getPk(areaUseOrg));
                                tripArea = TripVhcStdChangeUtils.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), tripareaOrgCtrlFilter);
                            } else {
                                IErTripStdService stdService = new ErTripStdServiceImp();
                                tripArea = stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                            }
                            entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                        }
                        
                    }


	                // Cost company and department fall back to the trip entry's values when the
	                // row has none, then quota-control fields are filled.
	                DynamicObject tripEntryCostcompany = targetTripEntry.getDynamicObject("entrycostcompany");
	                if (entry.getDynamicObject("travelcostcompany") == null) {
	                    entry.set("travelcostcompany", tripEntryCostcompany);
	                }
	
	                DynamicObject tripEntryCostdept = targetTripEntry.getDynamicObject("entrycostdept");
	                if (entry.getDynamicObject("travelcostdept") == null) {
	                    entry.set("travelcostdept", tripEntryCostdept);
	                }
	
	                setExpenseItemLqouotactl(targetBill, targetTripEntry, entry);
	                
	            }
	        }
        } else {
        	// Without a request bill, kind "1" bills still clear trip data for operation type "7"
        	// and set the trip area from each non-car row's destination, always through the
        	// standard service rather than the context.
        	Object value = targetBill.get("billkind");
        	if (null != value && "1".equals(value.toString())) {
        		DynamicObject areaUseOrg = targetBill.getDynamicObject(ErCommonUtils.getTripAreaOrgType());
        		for (DynamicObject entry : targetTripEntry.getDynamicObjectCollection("entryentity")) {
        			 Long expenseitemId = ErCommonUtils.getPk(entry.get("expenseitem"));
                     if (expenseitemId != null) {
                         DynamicObject dynamicObject = kd.fi.er.business.utils.ActionLocalCache.get().get(TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP,
                                 expenseitemId + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(expenseitemId, "er_tripexpenseitem"));
                         String operationtype = dynamicObject.getString("operationtype");
                         //操作类型包含7时清空行程信息
                         if (operationtype.contains("7")) {
                             entry.set("trip2startdate", "");
                             entry.set("trip2enddate", "");
                             entry.set("trip2to_id", 0L);
                             entry.set("trip2from_id", 0L);
                             entry.set("triparea_id", 0L);
                             continue;
                         }
                         
                         
                         //汽车订单不按到达城市取差旅区域
                         if (!"er_vehiclebill".equals(entry.getString("orderformid"))) {
                        	 IErTripStdService stdService = new ErTripStdServiceImp();
                             DynamicObject tripArea =  stdService.getTripAreaByCityIdAndCompanyId(ErCommonUtils.getPk(entry.get("trip2to")), ErCommonUtils.getPk(areaUseOrg));
                             
                             entry.set("triparea_id", ErCommonUtils.getPk(tripArea));
                         }
                     }
        		}
                
        	}
        }
        // 最后触发扩展插件更新报销单
        PluginProxy<ITripOrderUpdateReimService> tripOrderUpdateReimServicePluginProxy = PluginProxy.create(null, ITripOrderUpdateReimService.class,
                "FI_ER_TRIP_ORDERUPDATEREIM", null);
        // The extension point runs last so extensions receive the bill with all rows, amounts and
        // sorting already applied.
        tripOrderUpdateReimServicePluginProxy.callReplace(service -> {
            service.orderUpdateReim(targetBill);
            return null;
        });
        return successInitOrderBills;
    }

    /**
     * 过滤行程申请单日期内的订单中，不属于申请人自己的订单
     */
    private static List<DynamicObject> filterApplicantOwnOrder(List<DynamicObject> tripOrders, Long companyId, boolean pullTravelOrders, DynamicObject targetBill) {
        // Directly pulled orders are never filtered; otherwise, when both parameters are non-zero,
        // only orders whose real traveler equals the bill's applier are kept.
        if (pullTravelOrders) {
            return tripOrders;
        }
        // 行程日期只拉申请人自己的订单
        int ownOrderParam = SystemParamterUtil.getcheckparamDefaute(companyId, "applicantownorder");
        int reimburseCount = SystemParamterUtil.getloancheckparam(companyId, "reqbilltoreimbursecount");
        if (ownOrderParam != 0 && reimburseCount != 0) {
            // 申请人
            Long applier = targetBill.getLong("applier_id");
            return tripOrders.stream().filter(object -> applier.equals(TripBusinessRelatDailyBusinessUtil.getRealUseOrderTravelerId(object))).collect(Collectors.toList());
        }
        return tripOrders;
    }

    /**
     * 按订单信息填充明细行的行程日期和城市
     */
    @SdkDeprecated
    public static void dealOrderBillDetailMsg(Map<String, String> paramMap, DynamicObject entry) {
        // Returns when a form id is given and is not one of the two grid forms, or when the order
        // is a car order; a map without a form id key goes on to set dates and cities.
        if (paramMap.containsKey("formId") && !Arrays.asList(new String[]{"er_tripreimbill_grid", "er_tripreim_grid_mb"})
                .contains(paramMap.get("formId"))) {
            return;
        }
        if (paramMap.containsKey("orderFormId") && "er_vehiclebill".equals(paramMap.get("orderFormId"))) {
            return;
        }
        setDate(paramMap, entry);
        setCity(paramMap, entry);
    }

    private static void setCity(Map<String, String> paramMap, DynamicObject entry) {
        // Names are normalised by judgeCityName and used as prefix filters joined with OR, limited
        // to enabled city records. A city is set only when its normalised name equals the
        // normalised source or target exactly; if several records match, the last one iterated
        // wins.
        String sourceCity = StringUtils.isEmpty(paramMap.get("sourceCity")) ? "" : paramMap.get("sourceCity");
        String targetCity = StringUtils.isEmpty(paramMap.get("targetCity")) ? "" : paramMap.get("targetCity");
        sourceCity = TripCityUtil.judgeCityName(sourceCity);
        targetCity = TripCityUtil.judgeCityName(targetCity);
        QFilter sourceCityfilter = null;
        QFilter targetCityfilter = null;
        QFilter cityfilter = null;
        if (sourceCity != null && !sourceCity.trim().isEmpty()) {
            sourceCityfilter = new QFilter("name", "like", sourceCity + "%");
        }
        if (targetCity != null && !targetCity.trim().isEmpty()) {
            targetCityfilter = new QFilter("name", "like", targetCity + "%");
        }
        if (null != sourceCityfilter) {
            cityfilter = sourceCityfilter;
            if (null != targetCityfilter) {
                cityfilter.or(targetCityfilter);
            }
        } else if (null != targetCityfilter) {
            cityfilter = targetCityfilter;
        }
        if (null == cityfilter) {
            return;
        }
        // 只查启用的城市
        QFilter filter = new QFilter("iscity", "=", "1");
        filter.and(cityfilter);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> bdAdmindivision = BusinessDataServiceHelper.loadFromCache("bd_admindivision",
                String.join(",", "id,name"), new QFilter[]{filter, enableFilter});
        if (null != bdAdmindivision && !bdAdmindivision.isEmpty()) {
            DynamicObject[] allCityList = bdAdmindivision.values().toArray(new DynamicObject[0]);
            for (int i = 0; i < allCityList.length; i++) {
                DynamicObject dynamicObject = allCityList[i];
                String cityName = dynamicObject.getString("name");
                if (!StringUtils.isEmpty(cityName)) {
                    cityName = TripCityUtil.judgeCityName(cityName);
                    if (cityName.equals(sourceCity)) {
                        entry.set("trip2from", dynamicObject);
                    }
                    if (cityName.equals(targetCity)) {
                        entry.set("trip2to", dynamicObject);
                    }
                }
            }
        }
    }

    private static void setDate(Map<String, String> paramMap, DynamicObject entry) {
        // 酒店订单日期已单独设置
        if ("er_hotelbill".equals(paramMap.get("orderFormId"))) {
            return;
        }
        Date startDate = parseDate(paramMap.get("startDate"));
        Date endDate = parseDate(paramMap.get("endDate"));
        // An empty or unparsable date keeps the row's existing value.
        entry.set("trip2startdate", startDate == null ? entry.get("trip2startdate") : startDate);
        entry.set("trip2enddate", endDate == null ? entry.get("trip2enddate") : endDate);
    }

    private static Date parseDate(String dateText) {
        Date returnDate = null;
        if (StringUtils.isEmpty(dateText)) {
            return returnDate;
        }
        // The pattern reads only the leading year-month-day part; parse(String) ignores trailing
        // text, so a value with a time part gives midnight of that day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            returnDate = format.parse(dateText);
            return returnDate;
        } catch (ParseException e) {
            logger.info("日期转换失败" + dateText);
            return returnDate;
        }
    }

    /**
     * Builds the parameters from the row's form id. A form id not listed, such as a comma-joined
     * list on a service row, yields only the form id, so setDate keeps the row's dates and setCity
     * finds no city to look up.
     */
    private static Map<String, String> constructParamMap(DynamicObject order, DynamicObject entry) {
        Map<String, String> paramMap = new HashMap<>(8);
        String orderformid = entry.getString("orderformid");
        paramMap.put("orderFormId", orderformid);
        switch (orderformid) {
            case "er_planebill":
                paramMap.put("startDate", order.getString("takeofftime"));
                paramMap.put("endDate", order.getString("landingtime"));
                paramMap.put("sourceCity", order.getString("fromcityname"));
                paramMap.put("targetCity", order.getString("tocityname"));
                break;
            case "er_hotelbill":
                paramMap.put("targetCity", order.getString("cityname"));
                paramMap.put("startDate", order.getString("checkindate").substring(5, 10));
                paramMap.put("endDate", order.getString("checkoutdate").substring(5, 10));
                break;
            case "er_trainbill":
                paramMap.put("sourceCity", order.getString("departcity"));
                paramMap.put("targetCity", order.getString("arrivecity"));
                paramMap.put("startDate", order.getString("departtime"));
                paramMap.put("endDate", order.getString("arrivetime"));
                break;
            default:
                break;
        }
        return paramMap;
    }

    private static void judgeIsVehicleOrder(DynamicObject targetTripEntry, DynamicObject targetBill, OrderExpenseDetailContext orderExpenseDetailContext) {
        DynamicObjectCollection entrys = targetTripEntry.getDynamicObjectCollection("entryentity");
        Set<String> orderNumsSet = new HashSet<>(entrys.size());
        //获取服务费的关联费用类型，如果是则不需要处理该行费用明细行，直接跳过不处理
        DynamicObject company = targetBill.getDynamicObject("company");
        Long companyId = company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
        DynamicObject tripItem = null;
        if (null != orderExpenseDetailContext) {
            TripItemDataKey tripItemDataKey = new TripItemDataKey(AbstractOrderModel.OperationType.G.getKey(), companyId.longValue());
            tripItem = orderExpenseDetailContext.getTripItems().get(tripItemDataKey);
        } else {
            tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(AbstractOrderModel.OperationType.G.getKey(), companyId);
        }
        Long feeId = null;
        if (tripItem != null) {
            feeId = ErCommonUtils.getPk(tripItem);
        }

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dynamicObject = entrys.get(i);
            String orderFormId = dynamicObject.getString("orderformid");
            //只判断订单类型为汽车类型的
            if (StringUtils.equals("er_vehiclebill", orderFormId)) {
                //如果是服务费的关联费用类型，就跳过，不处理该费用明细行
                Long pk = ErCommonUtils.getPk(dynamicObject.get("expenseitem"));
                if (pk != null && pk.equals(feeId)) {
                    logger.info("fee entry tax" + dynamicObject.get("taxamount"));
                    continue;
                }
                String orderNum = dynamicObject.getString("ordernum");
                logger.info("Line 1374 orderNum" + orderNum);
                orderNumsSet.add(orderNum);
            }

        }
        DynamicObjectCollection vehicleBills = QueryServiceHelper.query("er_vehiclebill", "id,orderstatus,ordernum,servicefee,server,producttype,totalamount,operationtype", new QFilter[]{new QFilter("ordernum", "in", orderNumsSet)});
        if (!CollectionUtils.isNotEmpty(vehicleBills)) {
            return;
        }
        //筛选出订单状态为取消的订单
        List<String> vehicleOrderNums = vehicleBills.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("orderstatus")) && "Canceled".equalsIgnoreCase(dynamicObject.getString("orderstatus"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toList());
        //订单状态为取消的，重新计算税额
        for (DynamicObject entry : entrys) {
            String entryOrderNum = entry.getString("ordernum");
            if (!vehicleOrderNums.contains(entryOrderNum)) {
                continue;
            }


            //如果是服务费的关联费用类型，就跳过，不处理该费用明细行
            Long pk = ErCommonUtils.getPk(entry.get("expenseitem"));
            if (pk != null && pk.equals(feeId)) {
                logger.info("fee entry tax" + entry.get("taxamount"));
                continue;
            }


            int ticketservicesplit = SystemParamterUtil.getcheckparamDefaute(companyId,
                    "ticketservicesplit");
            if (ticketservicesplit == 0) {
                calcServiceFee(vehicleBills, entryOrderNum, entry);
            } else {
                entry.set("deductibletax", BigDecimal.ZERO);
                entry.set("taxamount", BigDecimal.ZERO);
                entry.set("approvetax", entry.getBigDecimal("taxamount"));
                //不含税金额 = 原币金额 - 税额
                entry.set("notaxamount", entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount")));
            }
            int precision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");

            BigDecimal curprice = AmountUtils.getCurrencyAmount(entry.getBigDecimal("orientryamount").subtract(entry.getBigDecimal("taxamount")), entry.getBigDecimal("exchangerate"), precision, entry.getString("detailquotetype"));
            entry.set("curprice", curprice);

        }
    }
    private static void calcServiceFee(DynamicObjectCollection vehicleBills, String entryOrderNum, DynamicObject entry) {
        List<DynamicObject> vehicleBill = vehicleBills.stream().filter(dynamicObject -> (dynamicObject != null && dynamicObject.getString("ordernum").equals(entryOrderNum))).collect(Collectors.toList());
        for (DynamicObject orderBill : vehicleBill) {
            List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(orderBill.getString("server"), null);
            final Map<Object, List<Map<String, String>>> invoiceSetGroup = invoiceSetting.stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
            List<Map<String, String>> invoiceSetByOperation = invoiceSetGroup.get(orderBill.getString("operationtype"));
            BigDecimal totalTax = BigDecimal.ZERO;
            //订单总额-其他费用
            BigDecimal ticketAmount = BigDecimal.ZERO;
            String producttype = orderBill.getString("producttype");
            if (producttype.equals("1")) {
                ticketAmount = orderBill.getBigDecimal("totalamount").subtract(
                        orderBill.getBigDecimal("servicefee"));
            }
            Map<String, Object> invoiceSetMap = calculateInvoiceSet(orderBill, invoiceSetByOperation,
                    ticketAmount, totalTax, Serviceitem.SERVICE);
            //金额
            BigDecimal taxamount = BigDecimal.ZERO;
            BigDecimal totalamount = entry.getBigDecimal("orientryamount");
            // 取服务费税额存入明细
            BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.getOrDefault("serviceamounttax", "0");
            taxamount = serviceamounttax;
            entry.set("taxamount", taxamount);
            entry.set("approvetax", taxamount);
            entry.set("deductibletax", entry.getBoolean("offset") ? taxamount : BigDecimal.ZERO);
            //不含税金额 = 原币金额 - 税额
            entry.set("notaxamount", totalamount.subtract(taxamount));
            entry.set("price", totalamount.subtract(taxamount));
        }
    }

    // 针对汽车、酒店订单
    private static boolean judgeIfContinue(DynamicObject orderBill, int getReimburseMonthlyOffsetValue){
        // Recomputation is skipped when monthly offset is off; otherwise it goes ahead when the
        // form and provider check below returns false.
        if(getReimburseMonthlyOffsetValue == 0) return false;
       String orderFormId = orderBill.getDynamicObjectType().getName();
       String server = orderBill.getString("server");
       return !judgeIfContinue(orderFormId, server);
    }
    
    /**
     * Returns true, meaning no recomputation, for forms other than hotel and car, for providers
     * outside the fixed list of eight codes and for car orders of four of them; otherwise the
     * provider's billingandtax value decides, where empty or "0" also means true.
     */
    private static boolean judgeIfContinue(String orderFormId, String server){
        // 如果不是 酒店&用车，直接返回true
        if(!StringUtils.equals("er_hotelbill", orderFormId) && !StringUtils.equals("er_vehiclebill", orderFormId)) return true;
        if(!StringUtils.equalsAny(server, new String[]{"XIECHENG", "CHAILVYIHAO", "TONGCHENG", "ALI", "MEIYA", "QICHENG" , "FANJIA", "DIDI"})) return true;

        List<String> servers = Arrays.asList("XIECHENG", "TONGCHENG", "ALI", "DIDI");
        if(StringUtils.equals("er_vehiclebill", orderFormId) && servers.contains(server)) return true;

        // 按服务商的 billingandtax 判断
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", server)});
        String billingAndTax = dynamicObject.getString("billingandtax");
        return StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax);
    }

    /**
     *
     * @param invoiceSetMap 发票开票设置Map
     * @param orderBill 订单
     * @param ticketAmount 订单含税金额-其他费用
     */
    private static void judgeIsDeductible(Map<String, Object> invoiceSetMap, DynamicObject orderBill, BigDecimal ticketAmount){
        // Pricing type 1 looks at invoice types "0" and "2", type 2 at "1" and "6". Each setting
        // present recomputes ticket tax, and the deductible flag of the last one processed
        // decides; if false, the ticket tax is removed again. Any other pricing type always
        // removes it.
        int priceBillingType = orderBill.getInt("pricebillingtype");
        Object invoiceType = invoiceSetMap.getOrDefault("invoiceTypeTotal", 0);
        List<String> invoiceTypeList = Lists.newArrayListWithCapacity(16);
        // The default of 0 is not a list, so a map without invoice types leaves the list empty.
        if(invoiceType instanceof List) invoiceTypeList = (List<String>) invoiceType;

        switch (priceBillingType){
            case 1:
                Boolean deductible2 = Boolean.FALSE;
                if(invoiceTypeList.contains("0") || invoiceTypeList.contains("2")){
                    Object o = invoiceSetMap.get("0");
                    boolean totalTmp = Boolean.FALSE;
                    if(o!= null) totalTmp = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);

                    Object o1 = invoiceSetMap.get("2");
                    if(o1 != null) totalTmp = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount) ;
                    deductible2 = totalTmp;
                }
                if(!deductible2){
                    // 移除掉之前计算出的抵扣税额
                    refreshInvoiceSetMap(invoiceSetMap, deductible2);
                }
                break;
            case 2:
                Boolean deductible = Boolean.FALSE;
                if(invoiceTypeList.contains("1") || invoiceTypeList.contains("6")){
                    Object o = invoiceSetMap.get("1");
                    boolean totalTmp = Boolean.FALSE;
                    if(o!= null) totalTmp = setTitcketDeductrate(invoiceSetMap, o, ticketAmount);

                    Object o1 = invoiceSetMap.get("6");
                    if(o1 != null) totalTmp = setTitcketDeductrate(invoiceSetMap, o1, ticketAmount) ;
                    deductible = totalTmp;
                }
                if(!deductible){
                    // 移除掉之前计算出的抵扣税额
                    refreshInvoiceSetMap(invoiceSetMap, deductible);
                }

                break;
            default:
                refreshInvoiceSetMap(invoiceSetMap, Boolean.FALSE);
                break;
        }
    }

    /**
     * Splits a "deductible,rate" value, stores the rate and recomputes ticket tax: "true,0.06"
     * with a base of 106 gives orderamounttax 6.00 and totalTax 6.00 plus the service tax; returns
     * the flag.
     */
    private static boolean setTitcketDeductrate(Map<String, Object> invoiceSetMap, Object o, BigDecimal ticketAmount){
        String objStr = o.toString();
        String[] split = objStr.split(",");
        boolean tmp_1 = Boolean.parseBoolean(split[0]);
        BigDecimal tmp_2 = new BigDecimal(split[1]);
        invoiceSetMap.put("ticketDeductrate", tmp_2);
        BigDecimal afterTicketAmount = ticketAmount.multiply(tmp_2)
                .divide(BigDecimal.ONE.add(tmp_2), 2, RoundingMode.HALF_UP);
        // [orderamounttax] 金额换算税额
        invoiceSetMap.put("orderamounttax", afterTicketAmount);

        BigDecimal serviceamounttax = (BigDecimal) invoiceSetMap.get("serviceamounttax");
        invoiceSetMap.put("totalTax", afterTicketAmount.add(serviceamounttax));
        return tmp_1;
    }

    /**
     * Takes the ticket tax out of the total, for example total 6.60 with ticket tax 6.00 leaves
     * 0.60. Only maps carrying isSplitServiceFee get isdeductible reset: without a split the
     * service item's deductible flag still counts, with a split only the given flag does.
     */
    private static void refreshInvoiceSetMap(Map<String, Object> invoiceSetMap, Boolean deductible){
        // 移除掉之前计算出的抵扣税额
        BigDecimal totalTax = (BigDecimal) invoiceSetMap.get("totalTax");
        BigDecimal orderamounttax = (BigDecimal) invoiceSetMap.get("orderamounttax");
        invoiceSetMap.put("totalTax", totalTax.subtract(orderamounttax));
        invoiceSetMap.put("orderamounttax", BigDecimal.ZERO);
        if(invoiceSetMap.containsKey("isSplitServiceFee")){
            int isSplitServiceFee = (int) invoiceSetMap.get("isSplitServiceFee");
            if(isSplitServiceFee == 0){
                invoiceSetMap.put("isdeductible", deductible
                                ||(invoiceSetMap.containsKey("SERVICE")
                                && (boolean) invoiceSetMap.get("SERVICE")));
            } else {
                invoiceSetMap.put("isdeductible", deductible);
            }
        }
        invoiceSetMap.put("ticketDeductrate", BigDecimal.ZERO);
    }

}
