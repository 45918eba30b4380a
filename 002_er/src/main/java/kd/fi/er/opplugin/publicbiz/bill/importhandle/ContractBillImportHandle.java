/*
 * Validates and fills the header and signing-party entry maps of one imported contract ledger row.
 * The header step checks the imported status and then forces it to F. It then runs the
 * project-type check and lets ContractUtil fill contract fields before setting fixed import
 * markers. The entry step hands the map to ContractUtil. Each method returns a message text for
 * its caller.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 合同台账导入单据处理
 */
public class ContractBillImportHandle extends ErPubBillInitImportBaseHandle {
	private static Log logger = LogFactory.getLog(ContractBillImportHandle.class);

	/**
	 * Only these two status codes are accepted on import; a row with no status skips the check
	 * entirely.
	 */
	private static final List<Object> billstatuslist = Arrays.asList("F", "G");

	/**
	 * 处理单据的单头自定义字段
	 */
	@Override
	protected String handleCustomHeadData(Map<String, Object> dataMap) {
		logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单开始导入单头数据>>>>>>>>>>");
		//检查导入状态，已付款状态须有付款日期，最终按执行中导入
		if (dataMap.get("billstatus") != null) {
			if (!billstatuslist.contains(dataMap.get("billstatus"))) {
				return ResManager.loadKDString("单据状态只能为执行中。", "ContractBillImportHandle_0",
						"fi-er-opplugin");
			}
			// Status G also needs head_paydate; for example, G with a pay date passes here but is
			// still stored as F below.
			if (ErBillStatusEnum.G.toString().equals(dataMap.get("billstatus"))
					&& dataMap.get("head_paydate") == null) {
				return ResManager.loadKDString("合同单为已付款状态，付款日期不能为空。",
						"ContractBillImportHandle_1", "fi-er-opplugin");
			}
		}
		dataMap.put("billstatus", "F");
		//检查项目类型
		String msg = PublicBillUtil.checkProjecttype(dataMap);
		if (StringUtils.isNotEmpty(msg)) {
			return msg;
		}
		// Any message from the project-type check has already returned, so msg now comes only from
		// ContractUtil; the fixed fields below are set whatever it returns.
		msg = ContractUtil.handleHeadDataForContractBill(dataMap);
		dataMap.put("detailtype", "biztype_applybill");
		dataMap.put("changetype", "A");
		dataMap.put("isimport","1");
		logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单初始化单头数据结束>>>>>>>>>>");
		return msg;
	}

	/**
	 * 处理单据分录自定义字段
	 */
	@Override
	protected String handleCustomEntryData(Map<String, Object> dataMap) {
		logger.info("handleCustomEntryData>>>>>>>>>>>>>>>合同台账单初始化签约方分录>>>>>>>>>>>>>>>>");
		//签约方分录信息处理
		return ContractUtil.handleExpEntryDataForContractBill(dataMap);
	}
}
