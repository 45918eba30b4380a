/*
 * Adapts the multi-currency auto write-off plugin to application bills: it totals the approved
 * amounts of the expense entries per currency and names writeoffmoney as the write-off entry key.
 * It also adds an item click listener on the receive entry toolbar.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/* @Description: 申请单自动冲借款/还款
 */
public class DailyBillMultiCurrencyAutoPayPlugin extends AbstractMultiCurrencyAutoPayPlugin {
	/**
	 * 注册监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[]{"receiveentrytoolbar"});
	}
	
	/**
	 * 获取原币下，分组后的费用明细
	 * @param billObj
	 * @return
	 */
	@Override
	protected Map<Object, List<BigDecimal>> getMuiltCurrencyAccAmountInfoOApplier(DynamicObject billObj){
		// Groups entries by currency primary key, skipping rows with no currency; an empty entry
		// collection yields an empty map.
		DynamicObjectCollection entryColl = billObj.getDynamicObjectCollection("expenseentryentity");
		Map<Object, List<BigDecimal>> accAmtSumGroupByCurcy = new HashMap<>();
		// 申请单的分录行不为空
		if (entryColl.size() > 0) {
			Map<Object, List<DynamicObject>> detailGroupByCurcy = entryColl.stream().filter(entry -> {
				return (entry.get("entrycurrency") != null);
			}).collect(Collectors.groupingBy(entry -> {
				return entry.getDynamicObject("entrycurrency").getPkValue();
			}));
			Iterator iter = detailGroupByCurcy.entrySet().iterator();
			while (iter.hasNext()){
				Map.Entry<Object, List<DynamicObject>> entry = (Map.Entry<Object, List<DynamicObject>>) iter.next();
				List<DynamicObject> tempDetailList = entry.getValue();
				Object currencyID = entry.getKey();
				// 汇总相同币种的申请金额
				tempDetailList.stream().filter(detail -> {
					return (detail.getBigDecimal("expeapproveamount")).compareTo(BigDecimal.ZERO) > 0;
				}).forEach(detail -> {
					List<BigDecimal> amtList = accAmtSumGroupByCurcy.get(currencyID);
					BigDecimal approveAmt = detail.getBigDecimal("expeapproveamount");
					BigDecimal approveCurrAmt = detail.getBigDecimal("expeapprovecurramount");
					// When the model has a curproxyamt field and proxytax is on, each row's proxy
					// amounts are subtracted before it is added.
					if (getModel().getProperty("curproxyamt") != null && ((Boolean)getModel().getValue("proxytax")).booleanValue()) {
						approveAmt = approveAmt.subtract(detail.getBigDecimal("proxyamt"));
						approveCurrAmt = approveCurrAmt.subtract(detail.getBigDecimal("curproxyamt"));
					}
					// Each list holds the approved sum, the approved currency-amount sum and the
					// exchange rate of the first counted row. For example, rows 100/700 at rate 7
					// and 50/345 at rate 6.9 give [150, 1045, 7].
					if (amtList != null){
						amtList.set(0, amtList.get(0).add(approveAmt));
						amtList.set(1, amtList.get(1).add(approveCurrAmt));
					}
					else {
						amtList = new ArrayList<>(3);
						amtList.add(approveAmt);
						amtList.add(approveCurrAmt);
						amtList.add(detail.getBigDecimal("exchangerate"));
					}
					accAmtSumGroupByCurcy.put(currencyID, amtList);
				});
			}
		}
		return accAmtSumGroupByCurcy;
	}
	
	/**
	 * 获取核销明细标识
	 * @return
	 */
	@Override
	protected String getWriteOffLoanEntryNumber(){
		return "writeoffmoney";
	}
}
