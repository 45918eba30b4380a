/*
 * Fills the vehicle-specific fields of a checking detail record: the order sort, the booker and
 * passenger user references, the vehicle type and the form id of the linked OA bill. Ids and bill
 * numbers are resolved through the mapping tables of the inherited existData, so those mappings
 * must be loaded before handleIndividrualData runs. This subclass adds no tax or rate calculation.
 */
package kd.fi.er.business.trip.dao;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

public class VehicleCheckingDetailDao extends AbstractCheckingDetailDao {

	private static final Log logger = LogFactory.getLog(VehicleCheckingDetailDao.class);
	
	/**
	 * The body is empty, so this step sets no tax or rate fields on vehicle records.
	 */
	@Override
	protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
	}

	/**
	 * The model must be a VehicleCheckingBillDetailModel, or the cast below throws
	 * ClassCastException.
	 */
	@Override
	protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
		checkingDynamic.set("ordersort", AbstractOrderModel.OrderSort.A.getKey());
		VehicleCheckingBillDetailModel model= (VehicleCheckingBillDetailModel) checkingModel;
		DynamicObject sourceUser=existData.getUserMapping().get(model.getSourceBookedId());
		if(sourceUser!=null){
			checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		// Looks in the traveler mapping first and falls back to the user mapping. An unresolved
		// passenger is stored as 0L, and handleAccountOrg is then skipped.
		DynamicObject passegerUser=existData.getTravelerMapping().get(model.getPasseger());
		if(passegerUser ==null){
			passegerUser=existData.getUserMapping().get(model.getPasseger());
		}
		if(passegerUser !=null){
			checkingDynamic.set("passeger", passegerUser.getPkValue());
			handleAccountOrg(passegerUser, checkingDynamic);
		}else {
			checkingDynamic.set("passeger", 0L);
		}
		// Product type "2" sets the travel type directly. Any other value starts as overtime and
		// may be overridden by a linked OA bill or by the supplier's vehicle setting.
		if (null!=model.getVehicleProductType()&&model.getVehicleProductType().equals("2")){
			checkingDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
		}else {
			String oaBillNum = checkingModel.getOaBillNum();
			checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
			if (!StringUtils.isBlank(oaBillNum)) {
				DynamicObject dailyApplyBill = existData.getDailyApplybillMapping()
						.get(oaBillNum);
				DynamicObject reqBill = existData.getReqbillMapping()
						.get(oaBillNum);
				DynamicObject dailyvehiclebill = existData.getDailyVehicleBillMapping()
						.get(oaBillNum);
				// A trip request bill takes priority and returns at once. Otherwise the daily
				// vehicle bill and then the daily apply bill are applied in that order, so when
				// both exist the daily apply bill's type and form id overwrite the others.
				if(reqBill!=null){
					checkingDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
					checkingDynamic.set("oabillformid", "er_tripreqbill");
					return;
				}
				if(dailyvehiclebill !=null){
					checkingDynamic.set("vehicletype", dailyvehiclebill.getString("vehicletype"));
					checkingDynamic.set("oabillformid", "er_dailyvehiclebill");
				}
				if(dailyApplyBill !=null){
					String vehicletype = TripCommonUtil.getReimburseType(dailyApplyBill.getString("reimbursetype"));
					checkingDynamic.set("vehicletype", vehicletype);
					checkingDynamic.set("oabillformid", "er_dailyapplybill");
				}
			} else {
				// Without an OA bill number the type depends on the supplier. server must not be
				// null, because a switch on a null String throws NullPointerException. The enabled
				// vehicle settings are queried before the switch, whatever the server value.
				String server = checkingModel.getServer();
				QFilter enableFilter = new QFilter("enable", "=", "1");
				DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting",
						"number,name,vehicletype", new QFilter[]{enableFilter});
				switch (server) {
					case "CHAILVYIHAO":
						String travelWays = model.getTravelWays();
						// Matches settings by name equal to travelWays and takes the first match's
						// vehicletype. With no match the type stays overtime.
						List<DynamicObject> data = dynamices.stream().filter(vehicleSetting -> vehicleSetting.get("name").equals(travelWays)).collect(Collectors.toList());
						if (CollectionUtils.isNotEmpty(data)) {
							checkingDynamic.set("vehicletype", data.get(0).get("vehicletype"));
						} else {
							checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
						}
						break;
					case "XIECHENG":
					case "DIDI":
						checkingDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
						break;
					// Other servers keep the overtime type set earlier.
					default:
						break;
				}
			}
		}
	}
}
