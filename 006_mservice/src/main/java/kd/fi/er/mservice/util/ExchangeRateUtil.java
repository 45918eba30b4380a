/*
 * Looks up an exchange rate and quote type between two currencies for an expense bill, using the
 * rate table tied to the company or the cost-bearing company. getExchangeRateFromSysParams reads
 * the company's exchange-rate-date parameter to pick the rate date: today, the bill's business
 * date, or a date taken from a bill, entry row or request map through the getRateDate overloads.
 * The chosen date then flows through getExchangeRateAndQuoteType, which falls back to a rate of 1,
 * into the no-default lookup. Both the rate table id and the rate map are memoised in the same
 * ActionLocalCache region under different key shapes.
 */
package kd.fi.er.mservice.util;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ExchangeRateUtil {

	private static Log logger = LogFactory.getLog(ExchangeRateUtil.class);

	/**
	 * Cache region name shared by the rate-map cache and the rate-table-id cache; the two are kept
	 * apart only by their key formats.
	 */
	private static final String EXRATETABLEID_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.servicehelper.ExchangeRateUtil.EXRATETABLEID_DYNAMIC_OBJECT_MAP";

	/**
	 * 根据传入的原币、目标币、报账单据、和单据日期符号，获取符合系统参数配置的汇率和报价类型
	 * @param company
	 * @param costCompany
	 * @param sourceCurrencyId
	 * @param targetCurrencyId
	 * @param bill
	 * @param type 单据日期符号，决定从单据的哪个日期字段取汇率日期
	 * @return
	 */
	public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany, Long sourceCurrencyId,
																	  Long targetCurrencyId, Object bill, Object tbizDate, int type){
		// Company must be a DynamicObject or a Long, since any other type fails the cast below;
		// costCompany may also be a numeric String.
		Long companyId = 0L;
		Long costCompanyId = 0L;
		if(company instanceof DynamicObject) {
			companyId = ErCommonUtils.getPk(company);
		} else {
			companyId = (Long) company;
		}
		if(costCompany instanceof DynamicObject) {
			costCompanyId = ErCommonUtils.getPk(costCompany);
		} else if(costCompany instanceof String) {
			costCompanyId = Long.parseLong((String) costCompany);
		} else {
			costCompanyId = (Long) costCompany;
		}

		// 0 means the current date and 1 means the bill's business date; any other value derives
		// the date from the bill by type, where 3 also switches trip rows to their end date.
		int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);

		if(0 == exchangeRateFrom){//当前日期
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
		}else if(1 == exchangeRateFrom){//报销日期
				// An explicit business date wins over anything on the bill; without one, an
				// unrecognised bill type or a missing bizdate falls back to now.
				if(tbizDate instanceof Date){//有单据日期的给个单据日期。
					return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, (Date)tbizDate);
				}else{
					DynamicObject dynamicObject;
					if(bill instanceof IDataModel) {
						dynamicObject = ((IDataModel) bill).getDataEntity();
					} else if(bill instanceof IFormView) {
						dynamicObject =  ((IFormView) bill).getModel().getDataEntity();
					} else if(bill instanceof DynamicObject) {
						dynamicObject = (DynamicObject) bill;
					} else {
						return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
					}
					Date bizDate = null;
					if((bizDate = dynamicObject.getDate("bizdate")) == null) {
						bizDate = new Date();
					}
					return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, bizDate);
				}
		}else{
			// Map input is handled separately because request data from mobile or API callers
			// carries entries as fastjson JSONArrays rather than DynamicObjectCollections.
			DynamicObject dynamicObject;
			if(bill instanceof IDataModel) {
				dynamicObject = ((IDataModel) bill).getDataEntity(true);
			} else if(bill instanceof IFormView) {
				dynamicObject =  ((IFormView) bill).getModel().getDataEntity(true);
			} else if(bill instanceof DynamicObject) {
				dynamicObject = (DynamicObject) bill;
			} else if(bill instanceof Map) {
				Date date = getRateDate((Map) bill, type, exchangeRateFrom);
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, date);
			} else {
				return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, new Date());
			}
			Date date = getRateDate(dynamicObject, type, exchangeRateFrom);
			return getExchangeRateAndQuoteType(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, date);
		}
	}

	/**
	 * 获取汇率和报价类型
	 * @param companyId
	 * @param costCompany
	 * @param sourceCurrencyId
	 * @param targetCurrencyId
	 * @param date 用作获取汇率的时间
	 * @return
	 */
	public static Map<String, Object> getExchangeRateAndQuoteType(Object companyId, Object costCompany,
																  Long sourceCurrencyId, Long targetCurrencyId, Date date){
		Map<String, Object> exchangeRateMap = getExchangeRateAndQuoteTypeNoDefault(companyId, costCompany, sourceCurrencyId, targetCurrencyId, date);
		// Only a missing rate is replaced; when no rate table is configured the map comes back
		// with a rate of 1 and no quoteType entry.
		if(exchangeRateMap.get("exchangeRate") == null){//获取不到，给个1
			exchangeRateMap.put("exchangeRate", BigDecimal.ONE);
		}
		return exchangeRateMap;
	}

	/**
	 * 获取报价类型和汇率，
	 * 如果配置文件参数，取不到汇率，不给默认值
	 * @param companyId 公司
	 * @param costCompany 成本公司
	 * @param sourceCurrencyId 原币
	 * @param targetCurrencyId 目标币
	 * @param date 汇率日期
	 * @return
	 */
	public static Map<String, Object> getExchangeRateAndQuoteTypeNoDefault(Object companyId, Object costCompany,
																			  Long sourceCurrencyId, Long targetCurrencyId, Date date) {

		//从本地缓存拿值，减少对基础服务的访问
		Long companyid = ErCommonUtils.getPk(companyId);
		Long costCompanyid = ErCommonUtils.getPk(costCompany);
		// For example, company 100, cost company 200 and currencies 1 to 2 give "100-200-1-2",
		// followed by the date to the second when a date is given.
		String key = companyid + "-" + costCompanyid + "-" + sourceCurrencyId + "-" + targetCurrencyId;

		if(null!=date){
			String format =  "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			key = key+ sdf.format(date);
		}
		// The loader runs only on a cache miss, so repeated calls within the same cache scope
		// reuse one map instance.
		return  (Map<String, Object>) ActionLocalCache.get().get(EXRATETABLEID_DYNAMIC_OBJECT_MAP, key, ()->{
			Long exrateTableId = getExrateTableId(companyId, costCompany);
			if (exrateTableId == null) {
				logger.info(String.format("CommonServiceHelper>>> exrateTableId not configured, companydId = %s, costCompanyId = %s", companyId, costCompany));
				// An empty map is cached as the result, so a missing table is logged once per key
				// rather than once per call.
				return new HashMap<>(2);
			}
			// Formatting and re-parsing with a day pattern truncates the time of day. If parsing
			// fails, the error is only logged at debug level and the lookup is passed a null date.
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateformat = dayFormat.format(date);
			Date ndate = null;
			try {
				ndate = dayFormat.parse(dateformat);
			}catch (ParseException e){
				logger.debug("date parse error", e);
			}
			Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId, targetCurrencyId, exrateTableId, ndate);
			logger.info(String.format("CommonServiceHelper>>> quoteType = %s, exchangeRate = %s", exchangeRateMap.get("quoteType"), exchangeRateMap.get("exchangeRate")));
			// The base service reports quoteType as a Boolean; it is normalised to the string "1"
			// for true and "0" for false or absent.
			if(exchangeRateMap.get("quoteType")!=null&&(boolean)exchangeRateMap.get("quoteType")){
				exchangeRateMap.put("quoteType", "1");
			}else{
				exchangeRateMap.put("quoteType", "0");
			}
			return exchangeRateMap;
		});
	}

	/**
	 * 获取汇率表id
	 *
	 * @return
	 */
	public static Long getExrateTableId(Object company, Object costCompany) {
		// A null company yields null before any cache access; costCompany may be null and then
		// only matters when the source parameter is "costcompany".
		if (company == null) {
			return null;
		}
		Long companyid = ErCommonUtils.getPk(company);
		Long costCompanyid = ErCommonUtils.getPk(costCompany);
		//从本地缓存拿值，减少对基础服务的访问
		return ActionLocalCache.get().get(EXRATETABLEID_DYNAMIC_OBJECT_MAP, companyid + "" + costCompanyid+ RequestContext.get().getTraceId(), ()->{
			Map<String, Long> exchangeRateTableMap = new HashMap<>();
			String currencySource = SystemParamterUtil.getCurrencySource(company);
			// "company" resolves the rate table through the company's accounting organisation,
			// while "costcompany" reads the cost company's accounting info directly. Any other
			// value leaves the map empty and yields null.
			if (StringUtils.equals("company", currencySource)) {
				//取公司对应核算组织的汇率表
				exchangeRateTableMap = getBaseCurrencyAndExrateTable(ErCommonUtils.getPk(company));
			} else if (StringUtils.equals("costcompany", currencySource) && costCompany != null) {
				//取费用承担公司对应的汇率表
				exchangeRateTableMap = BaseDataServiceHelper.getBaseAccountingInfo(ErCommonUtils.getPk(costCompany));
			}
			if (exchangeRateTableMap == null || exchangeRateTableMap.isEmpty()) {
				return null;
			}
			return exchangeRateTableMap.get("exchangeRateTableID");
		});
	}

	/**
	 * 获取本位币和汇率表id
	 *
	 * @param companyId
	 * @return
	 */
	public static Map<String, Long> getBaseCurrencyAndExrateTable(Long companyId) {
		if (companyId == null) {
			return null;
		}
		//获取当前组织对应的核算组织
		Long accOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId,Boolean.FALSE);
		// An accounting org id of 0 is treated the same as none, so no accounting info is fetched
		// for it.
		if (accOrgId == null || accOrgId.compareTo(Long.valueOf("0")) == 0) {
			return null;
		}
		//取核算组织对应的本位币和汇率表
		Map<String, Long> currencyAndExrateTable = BaseDataServiceHelper.getBaseAccountingInfo(accOrgId);
		logger.info(" 获取的行政组织对应的本位币、汇率表" + SerializationUtils.toJsonString(currencyAndExrateTable));
		// An empty result is turned into null so callers only need a null check.
		if (currencyAndExrateTable == null || currencyAndExrateTable.size() < 1) {
			return null;
		}
		return currencyAndExrateTable;
	}

	/**
	 * Dates are resolved from the request map by type: 0 uses happendate, 1 uses startdate, 2 uses
	 * trip2startdate, and 3 uses the first asset, trip or expense row, checked in that order.
	 * Other types keep the current time.
	 */
	private static Date getRateDate(Map bill, int type, int exchangeRateFrom) {
		Date date = new Date();
		if(type==0){
			date = getRateDate(bill,"happendate");
		}else if(type==1){
			date = getRateDate(bill,"startdate");

			// With setting 3 the end date replaces the start date, whether or not the end date is
			// present; the helper then substitutes now for a missing value.
			if(exchangeRateFrom == 3){
				date = getRateDate(bill,"enddate");
			}
		} else if(type==2){
			date = getRateDate(bill,"trip2startdate");

			if(exchangeRateFrom == 3){
				date = getRateDate(bill,"trip2enddate");
			}
		}else if(type==3){
			if(bill.containsKey("assetentry")){
				date = getRateDate(bill,"asset_happendate");
			}else if(bill.containsKey("tripentry")){
				JSONArray tripEntry = (JSONArray) bill.get("tripentry");
				// Only the first row is consulted; an empty array leaves the date as now.
				if(tripEntry.size() > 0){
					Map<String, Object> row = (Map) tripEntry.get(0);
					date = getRateDate(row,"startdate");

					if(exchangeRateFrom == 3){
						date = getRateDate(row,"enddate");
					}
				}
			}else if(bill.containsKey("expenseentryentity")){
				JSONArray expenseEntry = (JSONArray) bill.get("expenseentryentity");
				if(expenseEntry.size() > 0){
					Map<String, Object> row = (Map) expenseEntry.get(0);
					date = getRateDate(row,"happendate");
				}
			}
		}
		return date;
	}

	/**
	 * Accepts a Date as is or parses a String as yyyy-MM-dd. Any other value, a missing key or an
	 * unparseable string all give the current time, so the result is never null.
	 */
	private static Date getRateDate(Map dataMap, String dateSign) {
		Date date  = new Date();
		if(dataMap.get(dateSign) instanceof Date){
			date = (Date) dataMap.get(dateSign);
		}else if(dataMap.get(dateSign)!=null&&dataMap.get(dateSign) instanceof String){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				date = sdf.parse(String.valueOf(dataMap.get(dateSign)));
			} catch (ParseException e) {
				date = new Date();
			}
		}
		return date;
	}

	/**
	 * Mirrors the map-based version but also checks the entity type name, so a date field is read
	 * only for entity types known to carry it. Type 5 applies only to trip entry rows, and
	 * unmatched types or names keep the current time.
	 */
	private static Date getRateDate(DynamicObject dynamicObject, int type, int exchangeRateFrom) {
		Date date = new Date();
		if(type==0){
			//非费用报销单，没有费用报销行单据头没有happendate
			if (dynamicObject.getDataEntityType().getName().equals("expenseentryentity")) {
				date = dynamicObject.getDate("happendate");
			}
		}else if(type==1){
			if(dynamicObject.getDataEntityType().getName().equals("tripentry")
					||dynamicObject.getDataEntityType().getName().equals("er_tripentryedit")
					||dynamicObject.getDataEntityType().getName().equals("er_contractbill")
					||dynamicObject.getDataEntityType().getName().equals("er_mealapplication_bill")){
				date = dynamicObject.getDate("startdate");

				// The end-date switch applies only to trip rows, not to contract or meal
				// application bills, even though those also use startdate.
				if((dynamicObject.getDataEntityType().getName().equals("tripentry")||dynamicObject.getDataEntityType().getName().equals("er_tripentryedit"))
						&&exchangeRateFrom == 3){
					date = dynamicObject.getDate("enddate");
				}
			}
		}else if(type==2){
			if((dynamicObject.getDataEntityType().getName().equals("entryentity")||
					dynamicObject.getDataEntityType().getName().equals("er_tripitem_edit_mb")) ) {
				date = dynamicObject.getDate("trip2startdate");
				if(exchangeRateFrom == 3){
					date = dynamicObject.getDate("trip2enddate");
				}
			}
		}else if(type == 3){
			if(dynamicObject.getDataEntityType().getName().equals("assetentry")){
				date = dynamicObject.getDate("asset_happendate");
			}else if(dynamicObject.containsProperty("tripentry")){
				DynamicObjectCollection tripEntry = dynamicObject.getDynamicObjectCollection("tripentry");
				if(tripEntry.size() > 0){
					DynamicObject row = tripEntry.get(0);
					date = row.getDate("startdate");

					if(exchangeRateFrom == 3){
						date = row.getDate("enddate");
					}
				}
			}else if(dynamicObject.containsProperty("expenseentryentity")){
				DynamicObjectCollection expenseEntry = dynamicObject.getDynamicObjectCollection("expenseentryentity");
				if(expenseEntry.size() > 0){
					DynamicObject row = expenseEntry.get(0);
					date = row.getDate("happendate");
				}
			}
		} else if(type == 5){
			if(dynamicObject.getDataEntityType().getName().equals("tripentry")){
				date = dynamicObject.getDate("startdate");

				if(dynamicObject.getDataEntityType().getName().equals("tripentry")
						&&exchangeRateFrom == 3){
					date = dynamicObject.getDate("enddate");
				}
			}
		}

		// getDate may return null for an empty field, so a null here falls back to the current
		// time.
		if(date == null){
			return new Date();
		}
		return date;
	}

}
