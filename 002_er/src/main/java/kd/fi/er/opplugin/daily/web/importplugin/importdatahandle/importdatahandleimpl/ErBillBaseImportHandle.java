/*
 * Validates one imported reimbursement bill and fills in its header and receipt-account rows,
 * writing resolved ids and derived values back into the bill's data map. handleHeadData resolves
 * the applicant, department, company, cost department, cost company and base currency in that
 * order. handleAccountEntry reads the "currency" object, with its amtprecision, that
 * handleHeadData stores, so it has to run after it. Each failed check calls fail with the bill's
 * start index, the iterator and the logger, then returns false. Expense-entry handling is left to
 * subclasses.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>报销单上的相关字段，比较多，因此将差旅费用明细与普通费用明细的共性部分放到父类中。
 */
public abstract class ErBillBaseImportHandle implements ErBillImportDataHandle {
  /**
   * Each step reads map keys written by an earlier step. The "companyid" set while resolving the
   * department feeds the cost-company, cost-department range and currency checks. The costOrg
   * resolved for the cost department feeds the cost-company default and the range check. A true
   * result means every check passed and "billstatus" has been set to "E".
   */
  @Override
  @SdkDeprecated
  public boolean handleHeadData(ImportBillData objData, Iterator<ImportBillData> data, ImportLogger iLogger) {
    Map<String, Object> map = objData.getData();
    // 校验申请人信息
    JSONObject applierJson = (JSONObject) map.get("applier");
    // The applicant column object is required, because everything below is derived from or checked
    // against this user.
    if (applierJson == null) {
      fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("导入模板未找到申请人。", "ErBillBaseImportHandle_26", "fi-er-opplugin", new Object[0]));
      return false;
    }
    String applierNumber = applierJson.getString("number");
    DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
    if (user == null) {
      fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("申请人未找到", "ErBillBaseImportHandle_0", "fi-er-opplugin", new Object[0]));
      return false;
    }
    if (!user.getBoolean("enable")) {
      fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("申请人被禁用", "ErBillBaseImportHandle_1", "fi-er-opplugin", new Object[0]));
      return false;
    }
    Map<String, Object> userMap = ImportUtils.getUserMap(user);
    // Writes the user's primary key back into the imported applier object, so the applicant is
    // carried by id as well as by number.
    applierJson.put("id", ErCommonUtils.getPk(user));
    // A missing or empty phone number is stored as "-" rather than left blank.
    map.put("tel", (userMap.get("tel") == null) || ("".equals(userMap.get("tel"))) ? "-" : userMap.get("tel"));
    map.put("applierpositionstr", userMap.get("applierpositionstr"));
    // 申请人部门
    JSONObject jsonOrg = (JSONObject) map.get("org");
    // With no imported department number, the department and company default from the user map.
    // Otherwise the imported department must belong to the user.
    if ((jsonOrg == null) || (jsonOrg.getString("number") == null)) {
      DynamicObject dyOrg = (DynamicObject) userMap.get("org");
      JSONObject orgJson = ImportUtils.packageJsonObject(dyOrg);
      map.put("org", orgJson);
      // 申请人公司
      Long companyID = (Long) userMap.get("company");
      if (companyID == null) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("找不到申请人公司。", "ErBillBaseImportHandle_4", "fi-er-opplugin", new Object[0]));
        return false;
      }
      // Only "number" is selected here; the id is added from the primary key on the next lines.
      DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new
        QFilter[]{new QFilter("id", "=", companyID)});
      JSONObject companyJson = ImportUtils.packageJsonObject(company);
      companyJson.put("id", company.getPkValue());
      map.put("company", companyJson);
      map.put("companyid", companyID);
    } else {
      // Gathers the dpt numbers from the user's entryentity rows. For example, a user posted to
      // D01 and D02 who imports D03 fails with "department not found".
      Set< String > orgNumbers = (Set) user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getDynamicObject("dpt").getString("number")).collect(Collectors.toSet());
      String orgNumber = jsonOrg.getString("number");
      if (!orgNumbers.contains(orgNumber)) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("申请人部门不存在。", "ErBillBaseImportHandle_27", "fi-er-opplugin", new Object[0]));
        return false;
      }
      DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
      if (ImportUtils.orgFreeze(ErCommonUtils.getPk(org))) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("申请人部门已封存。", "ErBillBaseImportHandle_3", "fi-er-opplugin", new Object[0]));
        return false;
      }
      // The company is derived from the department number; the returned map supplies the id,
      // number and name used below.
      Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgNumber);
      JSONObject companyJson = ImportUtils.packageJsonObject(company.get("number"), company.get("name"));
      companyJson.put("id", company.get("id"));
      map.put("company", companyJson);
      map.put("companyid", company.get("id"));
    }
    // 费用承担部门
    JSONObject costDept = (JSONObject) map.get("costdept");
    DynamicObject costOrg;
    // An imported cost department must exist and must not be frozen. Without one, it defaults to
    // the user's cost department, which is also written back into the map.
    if (costDept != null) {
      String orgNumber = costDept.getString("number");
      costOrg = ImportUtils.getOrgByNumber(orgNumber);
      if (costOrg == null) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("费用承担部门不存在。", "ErBillBaseImportHandle_5", "fi-er-opplugin", new Object[0]));
        return false;
      }
      if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("费用承担部门已封存。", "ErBillBaseImportHandle_6", "fi-er-opplugin", new Object[0]));
        return false;
      }
    } else {
      costOrg = (DynamicObject) userMap.get("costdept");
      JSONObject orgJson = ImportUtils.packageJsonObject(costOrg);
      map.put("costdept", orgJson);
    }
    //费用承担公司
    JSONObject costCompany = (JSONObject) map.get("costcompany");
    if (costCompany == null) {
      // The default cost company is the accounting organisation of the cost department; the bill
      // fails if no org row matches that id.
      Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costOrg));
      DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number", new
        QFilter[]{new QFilter("id", "=", companyID)});
      if (company == null) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("单头的“费用承担部门”找不到对应的费用承担公司。", "ErBillBaseImportHandle_24", "fi-er-opplugin", new Object[0]));
        return false;
      }
      JSONObject jsonObject = ImportUtils.packageJsonObject(company);
      jsonObject.put("id", company.getPkValue());
      map.put("costcompany", jsonObject);
    } else {
      String costCompanyNumber = costCompany.getString("number");
      DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
      if (costCompanyObject == null) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("单头的“费用承担公司”不存在，或已封存，或非叶子节点。", "ErBillBaseImportHandle_15", "fi-er-opplugin", new Object[0]));
        return false;
      }
      // Only a non-empty selectable list restricts the choice; an empty list lets any existing
      // cost company through.
      List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(costOrg), (Long) map.get("companyid"));
      if ((costcompanyNumbers.size() > 0) && (!costcompanyNumbers.contains(costCompanyNumber))) {
        fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("单头费用承担公司不在选择权限范围内。", "ErBillBaseImportHandle_17", "fi-er-opplugin", new Object[0]));
        return false;
      }
      costCompany.put("id", costCompanyObject.getPkValue());
    }
    // 校验费用承担部门在可选费用承担部门范围内。
    String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(user), (Long) map.get("companyid"), ErCommonUtils.getPk(costOrg));
    if (!StringUtils.isEmpty(msg)) {
      fail(objData.getStartIndex(), data, iLogger, msg);
      return false;
    }
    // currency
    JSONObject costcompany = (JSONObject) map.get("costcompany");
    DynamicObject costcompanyDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new
      QFilter[]{new QFilter("number", "=", costcompany.getString("number"))});
    Long costCompanyId = (Long) costcompanyDyn.get("id");
    DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(map.get("companyid"), costCompanyId);
    if (currency == null) {
      fail(objData.getStartIndex(), data, iLogger, ResManager.loadKDString("请联系管理员设置本位币。", "DataCopyUtils_16", "fi-er-business", new Object[0]));
      return false;
    }
    JSONObject jsonObject = ImportUtils.packageJsonObject(currency);
    jsonObject.put("id", currency.getPkValue());
    // amtprecision is kept on the currency object; handleAccountEntry later uses it to round each
    // converted receipt amount.
    jsonObject.put("amtprecision", Integer.valueOf(currency.getInt("amtprecision")));
    map.put("currency", jsonObject);
    map.put("billstatus", "E");
    return true;
  }
  @Override
  public abstract boolean handleExpenseEntry(ImportBillData objData, Iterator<ImportBillData> data, ImportLogger iLogger);
  /**
   * Converts each receipt row's original amount into the bill currency and keeps a running total.
   * The gap between the bill total and that running total is then placed on the last row, but only
   * when it falls within the configured accentryDiffRange. It also defaults the pay mode and payer
   * type, and fills in exchange rates.
   */
  @Override
  public boolean handleAccountEntry(ImportBillData objData, Iterator<ImportBillData> data, ImportLogger iLogger){
	  //处理收款精度问题
	    Map<String, Object> dataMap = objData.getData();
	    // When "iscurrency" is absent or false, every row is forced to the bill currency at rate
	    // 1, whatever currency was imported.
	    boolean isCurrency = false;
	    if (dataMap.get("iscurrency") != null) {
	      isCurrency = ((Boolean) dataMap.get("iscurrency")).booleanValue();
	    }
	    BigDecimal diff = ErStdConfig.getAccentryDiffRange();
	    JSONArray accountEntry = (JSONArray) dataMap.get("accountentry");
	    // The distinct currency numbers on the account rows and on the expense rows decide below
	    // whether a row simply takes the whole bill total.
	    Set<String> accCurrencyIdSet = new HashSet();
	    for (int i = 0; i < accountEntry.size(); i++) {
	      Map<String, Object> row = (Map) accountEntry.get(i);
	      if (row.get("accountcurrency") != null) {
	        accCurrencyIdSet.add(((JSONObject) row.get("accountcurrency")).getString("number"));
	      }
	    }
	    // Expense rows come from "expenseentryentity" or, failing that, from "tripentry".
	    JSONArray expenseEntry = dataMap.get("expenseentryentity") == null ? (JSONArray)dataMap.get("tripentry") : (JSONArray) dataMap.get("expenseentryentity");
	    Set<String> expeCurrencyIdSet = new HashSet();
	    for (int i = 0; i < expenseEntry.size(); i++) {
	      Map<String, Object> row = (Map) expenseEntry.get(i);
	      if (row.get("entrycurrency") != null) {
	        expeCurrencyIdSet.add(((JSONObject) row.get("entrycurrency")).getString("number"));
	      }
	    }
	    BigDecimal exchangeRate = null;
	    BigDecimal reimburseAmountSum = null;
	    // The total is taken from "amount", or else from "reimburseamount". If both are null, the
	    // BigDecimal constructor throws, and the catch turns that into the format failure.
	    String amountStr = (String) dataMap.get("amount");
	    if (amountStr == null) {
	      amountStr = (String) dataMap.get("reimburseamount");
	    }
	    try {
	      reimburseAmountSum = new BigDecimal(amountStr);
	    } catch (Exception e) {
	      fail(objData.getStartIndex(), data, iLogger,
	    		  ResManager.loadKDString("报销金额格式不正确。", "ErBillBaseImportHandle_7", "fi-er-opplugin", new Object[0]));
	      return false;
	    }
		// Running sum of the converted receipt amounts; the last row compares it with the bill
		// total.
		BigDecimal receiveAmountSum = new BigDecimal(0L);
	    int amountPrecision = ((JSONObject) dataMap.get("currency")).getInteger("amtprecision").intValue();
	    for (int i = 0; i < accountEntry.size(); i++) {
	      Map<String, Object> row = (Map) accountEntry.get(i);
	      // A row without a pay mode gets the default enabled settlement type, or stays empty if
	      // there is none. An imported pay mode fails only if it is found and disabled, so an
	      // unknown number passes.
	      if (row.get("paymode") == null) {
	        QFilter qFilter = new QFilter("isdefault", "=", Boolean.valueOf(true));
	        qFilter.and(new QFilter("enable", "=", Boolean.valueOf(true)));
	        DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable", new QFilter[]{qFilter});
	        if (payMode != null) {
	          row.put("paymode", ImportUtils.packageJsonObject(payMode));
	        }
	      } else {
	        JSONObject jsonPaymode = (JSONObject) row.get("paymode");
	        QFilter qFilter = new QFilter("number", "=", jsonPaymode.getString("number"));
	        DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "number,name,enable", new QFilter[]{qFilter});
	        if ((payMode != null) && (!payMode.getBoolean("enable"))) {
	          fail(objData.getStartIndex(), data, iLogger,
	        		  ResManager.loadKDString("结算方式已禁用。", "ErBillBaseImportHandle_8", "fi-er-opplugin", new Object[0]));
	          return false;
	        }
	      }
	      row.putIfAbsent("payertype", "other");
	      if (!isCurrency) {
	        row.put("accountcurrency", dataMap.get("currency"));
	        row.put("accexchangerate", "1");
	        exchangeRate = new BigDecimal(1);
	      } else if ((row.get("accexchangerate") == null) && (row.get("accountcurrency") != null)) {
	        JSONObject currency = (JSONObject) dataMap.get("currency");
	        JSONObject company = (JSONObject) dataMap.get("company");
	        JSONObject accountcurrency = (JSONObject) row.get("accountcurrency");
	        Date bizdate = new Date();
	        if ((dataMap.get("bizdate") instanceof Date)) {
	          bizdate = (Date) dataMap.get("bizdate");
	        }
	        if ((dataMap.get("bizdate") != null) && ((dataMap.get("bizdate") instanceof String))) {
	          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	          try {
	            bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
	          } catch (ParseException e) {
	            fail(objData.getStartIndex(), data, iLogger,
	            		ResManager.loadKDString("申请日期格式有误。", "TripReimburseBillImportHandle_13", "fi-er-opplugin", new Object[0]));
	            return false;
	          }
	        }
	        // The looked-up rate from the account currency to the bill currency is stored back on
	        // the row as a string.
	        exchangeRate = ImportUtils.getExchangeRate(accountcurrency.getString("number"), currency.getString("number"), company.getString("number"), bizdate, dataMap, 3);
	        row.put("accexchangerate", exchangeRate.toString());
	      } else {
	        // Reached when a rate was imported, or when both the rate and the currency are
	        // missing. A currency is required either way, and the rate text must parse.
	        if (row.get("accountcurrency") == null) {
	          fail(objData.getStartIndex(), data, iLogger,
	        		  ResManager.loadKDString("导入汇率但未指定币种。", "ErBillBaseImportHandle_9", "fi-er-opplugin", new Object[0]));
	          return false;
	        }
	        try {
	          exchangeRate = new BigDecimal((String) row.get("accexchangerate"));
	        } catch (NumberFormatException e) {
	          fail(objData.getStartIndex(), data, iLogger,
	        		  ResManager.loadKDString("请输入正确格式的汇率。", "ErBillBaseImportHandle_25", "fi-er-opplugin", new Object[0]));
	          return false;
	        }
	      }
	      BigDecimal orireceiveAmount;
	      // A missing or non-numeric "orireceiveamount" fails the bill, because the constructor
	      // throws on both.
	      String orireceiveAmountStr = (String) row.get("orireceiveamount");
	      try {
	        orireceiveAmount = new BigDecimal(orireceiveAmountStr);
	      } catch (Exception e) {
	          fail(objData.getStartIndex(), data, iLogger,
	        		  ResManager.loadKDString("请输入正确格式的收款金额。", "ErBillBaseImportHandle_11", "fi-er-opplugin", new Object[0]));
	          return false;
	      }
	      String accQuoteType = (String) row.get("accquotetype");
	      BigDecimal receiveAmount;
	      // With exactly one account row, one account currency and one expense currency, the row
	      // takes the whole bill total and the conversion is skipped. The sum then equals the
	      // total, so no tail difference arises.
	      if ((expeCurrencyIdSet.size() == 1) && (accCurrencyIdSet.size() == 1)&&(accountEntry.size() == 1)) {
	        receiveAmount = reimburseAmountSum;
	        receiveAmountSum = reimburseAmountSum;
	      } else {
	        // Quote type "1" divides by the rate, and any other value multiplies; both round
	        // HALF_UP to amtprecision. For example, 100 at rate 6.5 with precision 2 gives 650.00
	        // when multiplied and 15.38 when divided.
	        receiveAmount = StringUtils.equals("1", accQuoteType) ? orireceiveAmount.divide(exchangeRate, amountPrecision, RoundingMode.HALF_UP) : orireceiveAmount.multiply(exchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
	        receiveAmountSum = receiveAmountSum.add(receiveAmount);
	      }
	      // On the last row, the remaining difference is checked against the plus-or-minus
	      // accentryDiffRange, where a difference exactly equal to the bound passes. It is then
	      // added to that row. For example, a total of 100.00 split over three rows of 33.33
	      // leaves 0.01, so the last row becomes 33.34 when the range is at least 0.01.
	      if (i == accountEntry.size() - 1) {

			  BigDecimal tailDiff = reimburseAmountSum.subtract(receiveAmountSum);
	          if(reimburseAmountSum.compareTo(receiveAmountSum) != 0) {
				  if (tailDiff.compareTo(diff) > 0 || tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1L))) < 0) {
					  String msg = String.format(ResManager.loadKDString("收款金额合计和报销金额差异为%s，超过全局参数accentryDiffRange设置的范围，若继续导入请修改参数accentryDiffRange范围。", "ErBillBaseImportHandle_28", "fi-er-opplugin", new Object[0]), tailDiff);
					  fail(objData.getStartIndex(), data, iLogger, msg);
					  return false;
				  }
			  receiveAmount = receiveAmount.add(tailDiff);
			  }
	      }
	      // The payable amounts start equal to the receipt amounts: the converted amount,
	      // including any tail adjustment, and the original amount as imported.
	      row.put("receiveamount", receiveAmount);
	      row.put("oriaccnotpayamount", orireceiveAmount);
	      row.put("accnotpayamount", receiveAmount);
	    }
	    dataMap.put("isimport", Boolean.TRUE);
	    return true;
}

}
