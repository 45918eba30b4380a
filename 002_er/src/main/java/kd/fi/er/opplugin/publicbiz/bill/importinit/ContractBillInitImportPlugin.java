/*
 * Contract ledger import plugin that runs each row through header, expense-entry and signing-party
 * processing before saving. Rows that fail the party step are removed, so the parent save sees
 * only the rest. getHandle supplies the handle for the first two steps.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.publicbiz.bill.importhandle.ContractBillImportHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同台账单导入插件
 */
public class ContractBillInitImportPlugin extends ErPubBillInitImportPlugin {

	private static Log logger = LogFactory.getLog(ContractBillInitImportPlugin.class);

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		//校验并处理单头、费用分录和签约方分录字段
		ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>)rowdatas).listIterator();
		ErBillImportDataHandle handle = this.getHandle();
		while (iterator.hasNext()){
			ImportBillData curr = iterator.next();
			// Because of the short-circuit, party entries are handled only when the header and
			// expense steps both returned true.
			if (handle.handleHeadData(curr, iterator,logger) && handle.handleExpenseEntry(curr, iterator,logger)){
				this.handlePartyEntry(curr, iterator,logger);
			}
		}
		return super.save(rowdatas,logger);
	}

	protected ErBillImportDataHandle getHandle() {
		return new ContractBillImportHandle();
	}

	/**
	 * Must follow the iterator.next() that returned data, because remove() drops the last element
	 * returned; on a non-blank message the row is logged at its start index, counted as failed and
	 * removed.
	 */
	public boolean handlePartyEntry(ImportBillData data, Iterator<ImportBillData> iterator,ImportLogger logger) {
		Map<String, Object> dataMap = data.getData();
		//签约方分录字段处理
		String errMsg = this.handlePartyEntryData(dataMap);
		if (StringUtils.isNotBlank(errMsg)){
			logger.log(data.getStartIndex(),errMsg);
			logger.fail();
			iterator.remove();
			return false;
		}
		return true;
	}

	protected String handlePartyEntryData(Map<String, Object> dataMap) {
		logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单导入单头数据结束>>>>>>>>>>");
		return ContractUtil.handlepartyEntryDataForContractBill(dataMap);
	}

}
