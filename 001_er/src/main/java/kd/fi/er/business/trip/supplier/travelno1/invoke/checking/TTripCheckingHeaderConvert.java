/*
 * Builds the bill header model for one product type from the bill head JSON, with the settlement
 * amount as the sum of debt and advance money.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * <p>
 * 描述：查询对账单结果
 */
public class TTripCheckingHeaderConvert {

	public static CheckingBillHeaderModel convert(String productType, JSONObject headJson) {
		CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
		headerModel.setServer(Supplier.CHAILVYIHAO.name());
		// Bill "B9" for product type "3" gives "B9-3", the same value as the batch number on that
		// bill's detail lines.
		headerModel.setBillNo(headJson.getString("billNo")+"-"+productType);
		// Timestamps are used when present; otherwise both period dates come from billPeriod.
		if(null != headJson.get("billBeginDate")) {
		    headerModel.setPeriodStartDate(TripCommonUtil.timeStamp2Date(headJson.getString("billBeginDate"), null)); // 周期开始时间
		} else {
		    headerModel.setPeriodStartDate(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
		}
		
		if(null != headJson.get("billEndDate")) {
		    headerModel.setPeriodEndDate(TripCommonUtil.timeStamp2Date(headJson.getString("billEndDate"), null)); // 周期结束时间
		} else {
		    headerModel.setPeriodEndDate(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
		}
		
		headerModel.setBillstatusname("1");//先置为待确认
		// Missing amounts count as zero; for example, debt 200 and advance 50 give 250.
		BigDecimal advanceMoney = headJson.getBigDecimal("advanceMoney") == null ? BigDecimal.ZERO : headJson.getBigDecimal("advanceMoney");
		BigDecimal debtMoney = headJson.getBigDecimal("debtMoney") == null ? BigDecimal.ZERO : headJson.getBigDecimal("debtMoney");
		headerModel.setSettlementAmount(debtMoney.add(advanceMoney));// 合计支付金额
		return headerModel;
	}
}
