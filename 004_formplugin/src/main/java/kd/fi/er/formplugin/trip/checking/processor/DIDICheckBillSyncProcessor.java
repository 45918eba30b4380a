/*
 * Syncs DiDi checking bills for the calendar month of the form's period date. The bill list is
 * fetched once through er_checkingbill. It is then walked for each TripType that checkTripType
 * does not exclude for the selected product type, and the detail form of each bill is invoked.
 * Product types "0" and "6" go on to a settlement sync through DiDiTripService. Every outcome is
 * returned to the parent form as isSuccess/detail.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

import org.apache.commons.lang3.StringUtils;

public class DIDICheckBillSyncProcessor implements ICheckBillSyncProcessor {
	private static final Log logger = LogFactory.getLog(DIDICheckBillSyncProcessor.class);
	@Override
	public String getProvider() {
		return Supplier.DIDI.getValue();
	}
	@Override
	public void syncBill(CheckBillSyncRequest request) {
		request.setServiceName("DiDiTripService");
		IDataModel model = request.getModel();
		IFormView formView = request.getFormView();
		Map<String,Object> returnMap = new HashMap<>(16);
		String producttype = (String)model.getValue("producttype");
		Map<String, Object> extraParams = request.getExtraParams();
		Date perioddate = (Date)model.getValue("perioddate");
		Calendar cal = Calendar.getInstance();
		// Only the day field is changed, so both bounds keep the period date's time of day.
		cal.setTime(perioddate);
		cal.set(Calendar.DATE,1);
		Date beginDate = cal.getTime();
		extraParams.put("beginDate",beginDate);
		// The maximum is taken after day 1 is set, so it is the length of that month; a 30-day
		// month gives day 30 as the end date.
		int days = cal.getActualMaximum(Calendar.DATE);
		cal.set(Calendar.DATE,days);
		extraParams.put("endDate",cal.getTime());
		extraParams.put("needCreateCheckingBill","0");
		JSONArray jsona = null;
		String errormsg = "";
		Long pk = null;
		DynamicObject org = null;
		// The org's key is read only when the data entity has an org. A non-null pk makes
		// getCheckingDetail keep only orders from that budget org.
		if(null != model.getDataEntity(true)
				.getDynamicObject("org")){
			org = (DynamicObject)model.getValue("org");
		}
		if(org != null){
			pk = ErCommonUtils.getPk(org);
		}
		for(TripType value:TripType.values()){
			// Product type "6" skips all detail fetching and goes straight to the settlement sync
			// below.
			if("6".equals(producttype)){
				break;
			}
			String formid = value.getChecking();
			if(checkTripType(producttype,value,formid)){
				continue;
			}
			if(!"0".equals(producttype)){
				extraParams.put("operationtype",value.getOperationtype());
			}
			// The list is fetched on the first trip type that passes the filter and is reused for
			// the remaining types.
			if(null == jsona){
				try{
					Object list = TripCommonUtil.invoke(request.getProvider(),"er_checkingbill",
							null,null,extraParams);
					Map<String, Object> res = dealCheckFieldMappingResult(list);
					if(res.containsKey("msg")){
						errormsg = res.get("msg").toString();
						break;
					}
					// The data is serialized and parsed again to get a JSONArray of response
					// pages.
					jsona = JSON.parseArray(JSON.toJSONString(res.get("data")));
				}
				catch (Exception e){
					returnMap.put("isSuccess", false);
					returnMap.put("detail", e.getMessage());
					formView.returnDataToParent(returnMap);
					return;
				}
			}
			// The seen-id set is new for each trip type, so one bill id is invoked again for each
			// detail form.
			Set<String> ids = new HashSet<>(8);
			extraParams.put("operationtype", value.getOperationtype());
			// A true result means the failure was already reported and the view closed, so nothing
			// more runs.
			if (getCheckingDetail(request, jsona, pk, ids, extraParams, beginDate, formid, returnMap, formView)) return;
			returnMap.put("isSuccess", true);
		}
		if(StringUtils.isNotEmpty(errormsg)){
			returnMap.put("isSuccess", false);
			returnMap.put("detail", errormsg);
			formView.returnDataToParent(returnMap);
			return;
		}
		// Only product types "0" and "6" continue to the settlement sync; the others return the
		// detail result here.
		if(!StringUtils.equalsAny(producttype,"0","6")){
			formView.returnDataToParent(returnMap);
			return;
		}


		// The settlement sync also gets the raw period date, in addition to the begin and end
		// dates.
		extraParams.put("perioddate",perioddate);

		String serviceName = "DiDiTripService";
		ITripService tripService = TripServiceFactory.getTripService(serviceName);
		if (tripService == null) {
			throw new KDBizException(ResManager.loadKDString("未找到对应服务。", "GetCheckingBillPlugin_0", "fi-er-formplugin", new Object[0]));
		} else {
			try {
				tripService.synSettlementsFromTrip(request.getExtraParams());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}



		returnMap.put("isSuccess", true);
		formView.returnDataToParent(returnMap);
	}

	/**
	 * Walks each response page's data.list. For every order that passes the filters, it invokes
	 * the formid detail sync with the order's bill_id. It returns true after reporting the first
	 * failure, and false otherwise.
	 */
	private static boolean getCheckingDetail(CheckBillSyncRequest request, JSONArray jsona, Long pk, Set<String> ids, Map<String, Object> extraParams, Date beginDate, String formid, Map<String, Object> returnMap, IFormView formView) {
		for(Object o :jsona){
			// A null page or a page without a list ends the whole walk, not just that page.
			if(null == o){
				break;
			}

			JSONObject jsonData = (JSONObject)o;
			JSONObject data = jsonData.getJSONObject("data");
			if(null == data || null == data.getJSONArray("list")){
				logger.info("list 为空");
				break;
			}

			JSONArray orderArray = data.getJSONArray("list");
			for(Object orderItem :orderArray){
				JSONObject orderData = (JSONObject)orderItem;
				String pid = orderData.getString("pid");
				// The setting allows values 0 or 1 and defaults to 0. With 0, orders whose pid is
				// "0" are skipped.
				int intValue = TripSyncConfigUtil.getIntValue("Obtain_the_root_bill", 0, Arrays.asList(0, 1));
				if("0".equals(pid) && intValue == 0){
					continue;
				}
				// Orders with no out_budget_id are kept even when an org filter is set.
				if(pk != null){
					Long outPk = orderData.getLong("out_budget_id");
					if(outPk != null && !outPk.equals(pk)){
						continue;
					}
				}
				if (null == orderData.get("bill_id")){
					continue;
				}
				String bill_id = String.valueOf(orderData.get("bill_id"));
				if(ids.contains(bill_id)){
					continue;
				}
				ids.add(bill_id);
				// bill_id and happenddate overwrite keys in the shared parameter map for each
				// call.
				extraParams.put("bill_id",bill_id);
				extraParams.put("happenddate",beginDate);
				try{
					TripCommonUtil.invoke(request.getProvider(), formid, null, null, extraParams);
				}
				catch (Exception e){
					returnMap.put("isSuccess", false);
					returnMap.put("detail", e.getMessage());
					formView.returnDataToParent(returnMap);
					// After a failure the view is also closed, which the other failure paths do
					// not do.
					formView.close();
					return true;
				}
			}
		}
		return false;
	}

	// Returns true when the trip type is to be skipped for the selected product type.
	private boolean checkTripType(String producttype,TripType value,String formid){
		if("6".equals(producttype) ||
				"8".equals(producttype) ||
				(
						"0".equals(producttype) &&
								formid.equals("er_vehiclecheckingbill")
				)){
			return true;
		}
		// Product types "1" and "2" keep only plane bills, "3" and "4" only hotel bills, and "5"
		// only train bills. Type "0" keeps every form except vehicle bills.
		if(("2".equals(producttype) ||
				"1".equals(producttype)) && !formid.equals("er_planecheckingbill")){
			return true;
		}
		if(("3".equals(producttype) || "4".equals(producttype))
				&& !formid.equals("er_hotelcheckingbill")){
			return true;
		}
		if("5".equals(producttype) && !formid.equals("er_traincheckingbill")){
			return true;
		}
		if("2".equals(producttype) && "2".equals(value.getOperationtype())){
			return true;
		}
		if("1".equals(producttype) && "4".equals(value.getOperationtype())){
			return true;
		}
		if("3".equals(producttype) && "5".equals(value.getOperationtype())){
			return true;
		}
		if("4".equals(producttype) && "1".equals(value.getOperationtype())){
			return true;
		}
		return false;
	}
}
