/*
 * Blocks submission of a trip reimbursement bill when a trip ends later than the current moment,
 * unless the company's date-range parameter is "1". validate hands each entity to checkTripDate,
 * and checkTripDate records its own error messages. Card-grid bills are checked on each trip's own
 * end date. Other bills are checked on the end dates of each trip's detail rows.
 */
package kd.fi.er.validator.trip.checking;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 行程结束日期不得晚于当前日期的提交校验器
 */
public class TripDateSubmitValidator extends AbstractValidator {

	public void validate() {
		ExtendedDataEntity[] dataEntitys = this.getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntitys) {
			// checkTripDate adds its messages to the entity itself, so this loop has nothing
			// further to do with the result.
			if(!checkTripDate(dataEntity)) {
			}
		}
	}
	
	/**
	 * 校验单据下行程结束日期是否超过当前日期
	 * @param dataEntity
	 */
	private boolean checkTripDate(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		// The range parameter is read per bill, using the primary key of the bill's company.
		String dateSelectRange = SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(bill.get("company")));
		//选择不限制行程日期，校验通过
		if(StringUtils.equals("1", dateSelectRange)) {
			return true;
		}
		DynamicObjectCollection trips = (DynamicObjectCollection) bill.get("tripentry");
		if(trips == null || trips.isEmpty()) {
			//无行程
			return true;
		}
		Boolean isValid = true;
		// The bill type name decides the layout: card-grid bills keep the end date on the trip
		// row, and all other bills keep it on the nested detail rows.
		if(ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntity.getDataEntity().getDynamicObjectType().getName())) {
			for(int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
				Date now = new Date();
				Date endDate = trips.get(tripIndex).getDate("enddate");
				if(endDate != null && endDate.after(now)) {
					// Trip positions are shown 1-based, so the trip at index 0 is reported as trip
					// 1.
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s个行程结束日期超过当前日期。", "TripDateSubmitValidator_3", "fi-er-opplugin"), tripIndex + 1));
					isValid = false;
				}
			}
		} else {
			for(int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
				DynamicObject trip = trips.get(tripIndex);
				DynamicObjectCollection entries = (DynamicObjectCollection) trip.get("entryentity");
				if(entries == null || entries.isEmpty()){
					continue;
				}
				for(int index = 0; index < entries.size(); index++) {
					DynamicObject entry = entries.get(index);
					Date endDate = entry.getDate("trip2enddate");
					// Rows whose original amount is exactly zero are ignored, whatever their
					// dates.
					if(entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) == 0){
						continue;
					}
					String settlmentType = entry.getString("settlementtype");
					//结算方式不为2且结束日期晚于当前日期时报错
					if(endDate == null || "2".equals(settlmentType)){
						continue;
					}
					Date now = new Date();
					// after is strict, so an end date equal to now passes. For tripIndex 0 and
					// index 2, the message names trip 1, detail row 3.
					if(endDate.after(now)) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s个行程，差旅明细第%2$s行程结束日期超过当前日期。", "TripDateSubmitValidator_2", "fi-er-opplugin"), tripIndex + 1, index + 1));
						isValid = false;
					}
				}
			}
		}
		// The flag is false if any checked row failed, and every failing row gets its own message.
		return isValid;
	}

}
