/*
 * Builds the rows of an invoice-confirmation form from the checking bills passed in by the opening
 * form, and sends the confirmation when OK is clicked. When new data is created, each bill is
 * filled in with its currency, a company code from er_biz_info, the invoice details of its
 * settlement org and the current user's contact data. On OK, the rows go to the processor chosen
 * by the "server" parameter. Bills the processor reports as "success" then get status "3", and the
 * result is handed back to the parent, which closes this form.
 */
package kd.fi.er.formplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

public class InvoiceConfirmEdit extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(InvoiceConfirmEdit.class);
	/**
	 * Key of the OK button; registerListener and click both rely on it matching.
	 */
	private static final String BTN_OK = "btnok";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Every input comes from the custom parameters of the form's show parameter: checkingBills
		// (a JSON array of bills), server (supplier) and, in dealResultMap, billnums.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams == null || customParams.isEmpty()) {
			return;
		}
		Object checkingBillsObj = customParams.get("checkingBills");
		if (checkingBillsObj == null) {
			return;
		}
		// Any value that is not a JSONArray leaves this array empty, so no rows are added.
		JSONArray checkingBills = new JSONArray();
		if (checkingBillsObj instanceof  JSONArray){
			checkingBills = (JSONArray) checkingBillsObj;
		}

		// Ids are gathered into sets first so that orgs and currencies are each fetched with one
		// "in" query rather than one query per bill.
		Set<Long> settlemainIds = new HashSet<>();
		Set<Long> currencyIds = new HashSet<>();
		for (Object checkingBill : checkingBills) {
			if (checkingBill instanceof JSONObject) {
				JSONObject checkingBillJson = (JSONObject) checkingBill;
				Long settleMainId = checkingBillJson.getLong("settlemain");
				Long currencyId = checkingBillJson.getLong("currency");
				currencyIds.add(currencyId);
				settlemainIds.add(settleMainId);
			}
		}
		DynamicObjectCollection companyInfos = QueryServiceHelper.query("bos_org", "id,ffirmname,uniformsocialcreditcode,phone,bankaccount,depositbank,faddress",
				new QFilter[]{new QFilter("id", "in", settlemainIds)});
		Map<Long, List<DynamicObject>> companyMap = companyInfos.stream().collect(Collectors.groupingBy(info -> info.getLong("id")));
		String selectProperties = "id,number,name,amtprecision,priceprecision,sign,isshowsign";
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", selectProperties,
				new QFilter[]{new QFilter("id", "in", currencyIds)});
		String server = (String) customParams.get("server");
		// Compared case-insensitively with the enum constant's name, not its value.
		boolean isMeiYa = Supplier.MEIYA.name().equalsIgnoreCase(server);
		boolean isMultiCompanyId = false;
		Map<Long, String> settlemainAndCompanyCodeMap = null;
		String companyCode = null;
		if (isMeiYa) {
			// The query includes companyinfoentity fields, so it returns a row for each company
			// entry. Header fields such as multicompanyid are read from the first row.
			DynamicObjectCollection bizInfos = QueryServiceHelper.query("er_biz_info",
					"id,multicompanyid,orationid,companyinfoentity.accountorg,companyinfoentity.companyid,companyinfoentity.id",
					new QFilter[]{new QFilter("number", "=", server)});
			DynamicObject bizInfo = bizInfos.get(0);
			isMultiCompanyId = bizInfo.getBoolean("multicompanyid");
			if (isMultiCompanyId) {
				// Maps accounting org to company id. Entries without an org are dropped, and for a
				// repeated org the first company id wins.
				settlemainAndCompanyCodeMap = bizInfos.stream()
						.filter(dynamicObject -> dynamicObject.get("companyinfoentity.accountorg") != null)
						.collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("companyinfoentity.accountorg"),
								dynamicObject -> dynamicObject.getString("companyinfoentity.companyid"), (v1, v2) -> v1));
			} else {
				// Without the multi-company flag, one orationid is used for every row.
				companyCode = bizInfo.getString("orationid");
			}

		} else {
			DynamicObject bizInfo = QueryServiceHelper.queryOne("er_biz_info", "orationid",
					new QFilter[]{new QFilter("number", "=", server)});
			companyCode = bizInfo.getString("orationid");
		}
		Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(UserServiceHelper.getCurrentUserId());
		// Rows are appended to the form's existing entryentity collection.
		DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (Object checkingBill : checkingBills) {
			if (checkingBill instanceof JSONObject) {
				JSONObject checkingBillJson = (JSONObject) checkingBill;
				DynamicObject entry = entryEntity.addNew();
				Long currencyId = checkingBillJson.getLong("currency");
				if (currencyMap.get(currencyId) != null) {
					entry.set("entrycurrency", currencyMap.get(currencyId));
				}
				entry.set("billnum", checkingBillJson.getString("billnum"));
				entry.set("settlementamount", checkingBillJson.getBigDecimal("settlementamount"));
				Long settlemainId = checkingBillJson.getLong("settlemain");
				// In multi-company mode the code is looked up again for each row, so a settlement
				// org missing from the map gives that row a null code.
				if (isMeiYa && isMultiCompanyId) {
					companyCode = settlemainAndCompanyCodeMap.get(settlemainId);
				}
				entry.set("companycode", companyCode);
				entry.set("operationtype", checkingBillJson.getString("operationtype"));
				entry.set("formid", checkingBillJson.getString("formid"));
				// When the settlement org was not found, the invoice fields stay unset.
				List<DynamicObject> companies = companyMap.get(settlemainId);
				if (companies != null) {
					DynamicObject company = companies.get(0);
					entry.set("invoicetitle", company.getString("ffirmname"));
					entry.set("taxpayeridentifynum", company.getString("uniformsocialcreditcode"));
					entry.set("telephone", company.getString("phone"));
					entry.set("bankaccount", company.getString("bankaccount"));
					entry.set("depositbank", company.getString("depositbank"));
					entry.set("registeredaddress", company.getString("faddress"));
				}
				// Contact name, phone and email come from the current user for every row.
				entry.set("contact", userInfoByID.get("name"));
				entry.set("phone", userInfoByID.get("phone"));
				entry.set("email", userInfoByID.get("email"));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[]{BTN_OK});
	}

	@Override
	public void click(EventObject evt) {
		IFormView view = getView();
		// Only the OK button is handled; other clicks do nothing.
		if (BTN_OK.equals(((Control)evt.getSource()).getKey())) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			// The "type" entry tells the processor which confirmation this is. It is removed
			// before the map goes back to the parent.
			Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
			resultMap.put("type", "confirmWithInvoice");
			Map<String, Object> needParamMap = new HashMap<>(16);
			needParamMap.put("entryData", entryEntity);
			needParamMap.put("type", "confirmWithInvoice");
			CheckingBillConfirmProcessor processor = CheckingBillConfirmProcessorFactory.getProcessor(customParams.get("server").toString());
			JSONArray requestArray = new JSONArray();
			// The request body must be built into requestArray before process sends it. Process
			// then writes its outcome into resultMap, which dealResultMap reads by bill number.
			processor.buildConfirmedBodyParam(needParamMap, requestArray, resultMap);
			processor.process(requestArray, resultMap, new ArrayList<>());
			// Statuses are saved before the parent is answered, so a failed save throws and the
			// form stays open.
			dealResultMap(resultMap);
			Map<String, Object> map = new HashMap<>(4);
			resultMap.remove("type");
			map.put("resultmap", resultMap);
			map.put("invoicemap", needParamMap.get("invoiceMap"));
			view.returnDataToParent(map);
			view.close();
		}

	}

	/**
	 * Sets status "3" on each loaded bill whose entry in resultMap is "success" (in any case),
	 * then saves every loaded bill in one transaction. If the map is empty or there is no billnums
	 * parameter, nothing is changed.
	 */
	private void dealResultMap(Map<String, String> resultMap) {
		if (resultMap == null || resultMap.isEmpty()) {
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object billnumsObj = customParams.get("billnums");
		if (billnumsObj == null) {
			return;
		}
		String billnums = (String) billnumsObj;
		// billnums is split on single spaces, then trimmed, and blanks are dropped. For example,
		// "B1  B2 " becomes [B1, B2].
		String[] split = billnums.split(" ");
		List<String> billnumList = Arrays.stream(split).map(String::trim).filter(billnum -> !billnum.isEmpty()).collect(Collectors.toList());

		QFilter qFilter = new QFilter("billnum", "in", billnumList);
		DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_checkingbill", "billnum,server,"
						+ "billstatusname,settlemain,settlementamount,operationtype,formid,currency", new QFilter[]{qFilter});
		for (DynamicObject checkingBill : checkingBills) {
			String billnum = checkingBill.getString("billnum");
			String result = resultMap.get(billnum);
			if (StringUtils.isNotEmpty(result) && "success".equalsIgnoreCase(result)) {
				checkingBill.set("billstatusname", "3");
			}
		}
		// A failed save marks the transaction for rollback and is rethrown as a KDException. The
		// outer catch wraps anything that escapes, including that exception, once more.
		try (TXHandle txHandle = TX.required()) {
			try {
				SaveServiceHelper.save(checkingBills);
			} catch (Exception e) {
				txHandle.markRollback();
				throw new KDException(new ErrorCode("TXException", e.getMessage()));
			}
		} catch (Exception e) {
			throw new KDException(new ErrorCode("TXException", e.getMessage()));
		}

	}

}
