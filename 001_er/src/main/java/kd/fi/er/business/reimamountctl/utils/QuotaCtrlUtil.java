/*
 * Copies an expense item's reimbursement-limit settings and currency field keys onto a quota
 * object, works out which department a quota is checked against, computes the selectable range for
 * expense happen dates, and totals already-reimbursed amounts per quota row from a query result.
 * genQuotaExpItem and genQuotaCurrency fill a QuotaAmountBO; buildReimedAmount later reads its
 * currency, amount keys and control method to decide which dataset rows count toward it.
 * getHappenDateSelectedRange supplies the bounds that setHappenDateSelectedRange applies to date
 * fields. The only shared state is the logger.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodFactory;
import kd.fi.er.business.reimamountctl.method.QuotaCtlMethodService;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.model.ReimAmountQuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.model.WrappedObject;
import kd.sdk.annotation.SdkDeprecated;

public class QuotaCtrlUtil {
    private static final Log log = LogFactory.getLog(QuotaCtrlUtil.class);

    @SdkDeprecated
    public static void genQuotaExpItem(QuotaAmountBO quotaAmountBO, Long expItemId) {
        // Copies the control mode, type, method and count from the cached expense item onto the
        // BO, together with the id it was loaded by.
        DynamicObject expItem = BusinessDataServiceHelper.loadSingleFromCache(expItemId, "er_expenseitemedit", "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount");
        quotaAmountBO.setExpenseItemId(expItemId);
        quotaAmountBO.setCtrlMode(expItem.getString("isreimburseamountctl"));
        quotaAmountBO.setCtrlType(expItem.getString("reimctltype"));
        quotaAmountBO.setCtrlMethod(expItem.getString("reimburseamountctlmethod"));
        quotaAmountBO.setCtrlCount(expItem.getInt("reimburseamountctlcount"));
    }

    @SdkDeprecated
    public static void genQuotaCurrency(QuotaAmountBO quotaAmountBO, String ctrlCurrency, Long oriCurrencyId, Long baseCurrencyId) {
        // Only "0" selects the original currency, with per-entry currency keys and original
        // approved amounts. Any other value, including null, selects the base currency with the
        // header "currency" key and base-currency amounts.
        if ("0".equals(ctrlCurrency)) {
            quotaAmountBO.setCurrencyId(oriCurrencyId);
            quotaAmountBO.setExpenseCurrencyKey("expenseentryentity.entrycurrency");
            quotaAmountBO.setExpenseAmountKey("expenseentryentity.expeapproveamount");
            quotaAmountBO.setTripCurrencyKey("tripentry.entryentity.entrycurrency");
            quotaAmountBO.setTripAmountKey("tripentry.entryentity.orientryappamount");
        } else {
            quotaAmountBO.setCurrencyId(baseCurrencyId);
            quotaAmountBO.setExpenseCurrencyKey("currency");
            quotaAmountBO.setExpenseAmountKey("expenseentryentity.expeapprovecurramount");
            quotaAmountBO.setTripCurrencyKey("currency");
            quotaAmountBO.setTripAmountKey("tripentry.entryentity.entryappamount");
        }

    }

    @SdkDeprecated
    public static Long getQuotaCtrlDeptId(DynamicObject expItem, DynamicObject entryCostOrg, IDataModel model) {
        // Takes the bill's company and department from the model and defers to the four-argument
        // overload.
        return getQuotaCtrlDeptId(expItem, (DynamicObject)model.getValue("company"), (DynamicObject)model.getValue("org"), entryCostOrg);
    }

    @SdkDeprecated
    public static Long getQuotaCtrlDeptId(DynamicObject expItem, DynamicObject company, DynamicObject dept, DynamicObject entryCostOrg) {
        // Returns 0 when either the expense item or the company is missing. A missing department
        // or cost org only defaults that id to 0.
        if (expItem == null) {
            return 0L;
        } else if (company == null) {
            return 0L;
        } else {
            Long companyId = (Long)company.getPkValue();
            Long deptId = 0L;
            if (dept != null) {
                deptId = (Long)dept.getPkValue();
            }

            Long costorgId = 0L;
            if (entryCostOrg != null) {
                costorgId = (Long)entryCostOrg.getPkValue();
            }

            String amountCtrlField = "isreimburseamountctl";
            String isreimburseamountctl = null;
            // If the given object was loaded without the control field, the value is fetched again
            // by primary key. A missing record yields "", which counts as no control.
            if (expItem.getDynamicObjectType().getProperty(amountCtrlField) == null) {
                DynamicObject queryOne = BusinessDataServiceHelper.loadSingleFromCache(expItem.getDataEntityType().getName(), amountCtrlField, new QFilter[]{new QFilter("id", "=", expItem.getPkValue())});
                isreimburseamountctl = queryOne == null ? "" : queryOne.getString(amountCtrlField);
            } else {
                isreimburseamountctl = expItem.getString(amountCtrlField);
            }

            // Stays null unless the control mode is "2", so callers get null for other modes but 0
            // when the item or company is missing.
            Long quotaCtrlDeptId = null;
            if ("2".equals(isreimburseamountctl)) {
                // The company parameter "1" picks the bill's department. Any other value picks the
                // entry's cost org.
                String reimcontrolorgname = (String) ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname");
                if ("1".equals(reimcontrolorgname)) {
                    quotaCtrlDeptId = deptId;
                } else {
                    quotaCtrlDeptId = costorgId;
                }

                // Map the department to its configured reimbursement control department, if any
                QFilter quotaCtrlRelationFilter = (new QFilter("expenseitems.fbasedataId", "=", expItem.getPkValue())).and(new QFilter("deptrelation.dept", "=", quotaCtrlDeptId)).and(new QFilter("enable", "=", "1"));
                DynamicObject quotaCtrlRelation = 
                        BusinessDataServiceHelper.loadSingleFromCache("er_reimctldept_relation",
                                "id,deptrelation,deptrelation.dept,deptrelation.reimdept,dept,reimdept",
                                new QFilter[]{quotaCtrlRelationFilter});
                // The first relation row whose department equals the chosen id replaces it with
                // that row's reimbursement department. For example, department 100 mapped to 200
                // returns 200. With no matching row the chosen id is returned unchanged.
                if (quotaCtrlRelation != null) {
                    DynamicObjectCollection deptrelation = 
                            quotaCtrlRelation.getDynamicObjectCollection("deptrelation");
                    Iterator iterator = deptrelation.iterator();

                    while (iterator.hasNext()) {
                        DynamicObject deptRelation = (DynamicObject) iterator.next();
                        if (quotaCtrlDeptId.equals(deptRelation.getDynamicObject("dept").getPkValue())) {
                            quotaCtrlDeptId = (Long) deptRelation.getDynamicObject("reimdept").getPkValue();
                            break;
                        }
                    }
                }
            }

            return quotaCtrlDeptId;
        }
    }

    @SdkDeprecated
    public static void setHappenDateSelectedRange(IDataModel model, DateEdit... dateEdits) {
        Map<String, LocalDate> datePeriod = getHappenDateSelectedRange(model);
        // An empty map, returned when no control company is found, leaves the date fields
        // untouched.
        if (datePeriod != null && datePeriod.size() >= 1) {
            LocalDate currentLocalDate = datePeriod.get("start");
            LocalDate minLocalDate = datePeriod.get("end");

            for (DateEdit dateEdit : dateEdits) {
                // The maximum date is capped at today unless the future-date flag is on and the
                // bill is a daily or public reimbursement bill. The minimum is always set.
                boolean isFuture = ErStdConfig.getBoolean("happendate_future_permission");
                if (!isFuture || !ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName()) && !ErEntityTypeUtils.isPublicReimburseBill(model.getDataEntityType().getName())) {
                    dateEdit.setMaxDate(ErCommonUtils.getDateFromLocalDate(currentLocalDate));
                }

                dateEdit.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
            }

            log.info(String.format("设置费用发生日期的区间为:%s~%s", minLocalDate.toString(), currentLocalDate.toString()));
        }
    }

    public static Map<String, LocalDate> getHappenDateSelectedRange(IDataModel model) {
        // The control company is resolved from the bill's data entity. Without one there is no
        // range to compute.
        DynamicObject paramSettingCompanyDO = ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity(true));
        if (paramSettingCompanyDO == null) {
            return new HashMap<>();
        }
        Long paramSettingCompanyId = ErCommonUtils.getPk(paramSettingCompanyDO.getPkValue());
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        // The earliest date is January 1 of the current year. When earlier years are allowed and
        // the current month is at or before the deadline month, it moves back one year. For
        // example, with a deadline month of 4, month 3 moves it back, while month 5 keeps it.
        LocalDate minLocalDate = LocalDate.of(currentLocalDate.getYear(), 1, 1);
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(paramSettingCompanyId);
        if (allowPreviousYear) {
            Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(paramSettingCompanyId);
            if (currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
                minLocalDate = LocalDate.of(currentLocalDate.getYear() - 1, 1, 1);
            }
        }
        // "start" holds the current date, used as the upper bound, and "end" holds the earliest
        // selectable date. setHappenDateSelectedRange reads them in that sense.
        Map<String, LocalDate> datePeriod = new HashMap(2);
        datePeriod.put("start", currentLocalDate);
        datePeriod.put("end", minLocalDate);
        return datePeriod;
    }

    /**
     * Scans the dataset once. Each row's amount is added to every quota in its
     * employee/item/company group whose currency matches and whose happen-date period contains the
     * row date. Only quota rows that received at least one amount appear in the result.
     */
    public static List<ReimAmountQuotaAmountBO> buildReimedAmount(DataSet dataSet, List<QuotaAmountBO> reimAmountBOList, String billFormId, String companyField, String employeeKey, String expenseitem, String quotaDateField) {
        long start = System.currentTimeMillis();
        // Both trip reimbursement form ids switch the lookups to the trip currency and amount
        // keys.
        boolean isTripReimsBill = "er_tripreimbursebill".equals(billFormId) || "er_tripreimburse_cardgrid".equals(billFormId);
        List<ReimAmountQuotaAmountBO> resultList = new ArrayList();
        // Quotas are grouped by employee, expense item and company id, joined as strings with a
        // separator and null ids as 0; dataset rows are matched with a key built the same way.
        Map<String, List<QuotaAmountBO>> quotaMap = new HashMap(reimAmountBOList.size());
        // Keyed by row id. BOs sharing an id keep the last one here, while their amounts
        // accumulate under that one id.
        Map<Long, QuotaAmountBO> quotaIdMap = new HashMap(reimAmountBOList.size());
        reimAmountBOList.forEach((quotaAmountBO) -> {
            quotaIdMap.put(quotaAmountBO.getReimburseamountrowID(), quotaAmountBO);
            Long employee = quotaAmountBO.getUserOrDeptId() == null ? 0L : quotaAmountBO.getUserOrDeptId();
            Long expenseItemId = quotaAmountBO.getExpenseItemId() == null ? 0L : quotaAmountBO.getExpenseItemId();
            Long companyId = quotaAmountBO.getCompanyId() == null ? 0L : quotaAmountBO.getCompanyId();
            String key = employee + "_" + expenseItemId + "_" + companyId;
            // getOrDefault followed by put appends to an existing group or starts a new one.
            List<QuotaAmountBO> boList = quotaMap.getOrDefault(key, new ArrayList());
            boList.add(quotaAmountBO);
            quotaMap.put(key, boList);
        });
        Map<Long, BigDecimal> amountMap = new HashMap(16);
        // Wrapped because a lambda cannot reassign a local. The count is used only for the log
        // line.
        WrappedObject<Integer> dataSize = new WrappedObject(0);
        dataSet.forEach((data) -> {
            dataSize.setValue(dataSize.getValue() + 1);
            // Null ids become 0, as on the quota side. For example, a row with employee 5, item 7
            // and no company builds "5_7_0" and matches quotas that have no company.
            Long dataEmployee = data.getLong(employeeKey) == null ? 0L : data.getLong(employeeKey);
            Long dataExpenseitemId = data.getLong(expenseitem) == null ? 0L : data.getLong(expenseitem);
            Long dataCompanyId = data.getLong(companyField) == null ? 0L : data.getLong(companyField);
            String matchKey = dataEmployee + "_" + dataExpenseitemId + "_" + dataCompanyId;
            List<QuotaAmountBO> quotaAmountBOList = (List)quotaMap.get(matchKey);
            if (quotaAmountBOList != null) {
                // A row without a date is treated as dated now.
                Date dataSetDate = data.getDate(quotaDateField) == null ? new Date() : data.getDate(quotaDateField);
                quotaAmountBOList.forEach((quotaAmountBO) -> {
                    String currencyKey = isTripReimsBill ? quotaAmountBO.getTripCurrencyKey() : quotaAmountBO.getExpenseCurrencyKey();
                    Long dataCurrency = data.getLong(currencyKey) == null ? 0L : data.getLong(currencyKey);
                    Long currency = quotaAmountBO.getCurrencyId() == null ? 0L : quotaAmountBO.getCurrencyId();
                    // The happen-date period comes from the quota's control method and is computed
                    // again for every matching row.
                    QuotaCtlMethodService quotaCtlMethodService = QuotaCtlMethodFactory.get(quotaAmountBO.getCtrlMethod());
                    Map<String, LocalDate> happenDatePeriod = quotaCtlMethodService.genHappenDatePeriod(quotaAmountBO);
                    // A missing period start becomes the latest possible date and a missing end
                    // the earliest, so nothing falls inside and the quota collects no amount. No
                    // period at all means no date bound, as in the single-request filters.
                    Date startDate = happenDatePeriod == null ? new Date(-9223372036854775808L) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start")) == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("start"));
                    Date endDate = happenDatePeriod == null ? new Date(Long.MAX_VALUE) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end")) == null ? new Date(-9223372036854775808L) : ErCommonUtils.getDateFromLocalDate(happenDatePeriod.get("end"));
                    String expenseAmountKey = isTripReimsBill ? quotaAmountBO.getTripAmountKey() : quotaAmountBO.getExpenseAmountKey();
                    BigDecimal amount = data.getBigDecimal(expenseAmountKey);
                    // Rows in another currency are skipped. A null currency on either side counts
                    // as 0, so two nulls match.
                    if (currency.compareTo(dataCurrency) == 0) {
                        // Both bounds are inclusive, so a row dated exactly at the start or end is
                        // counted.
                        if (startDate.compareTo(dataSetDate) <= 0 && endDate.compareTo(dataSetDate) >= 0) {
                            BigDecimal decimal = amountMap.getOrDefault(quotaAmountBO.getReimburseamountrowID(), BigDecimal.ZERO);
                            amountMap.put(quotaAmountBO.getReimburseamountrowID(), decimal.add(amount));
                        }
                    }
                });
            }
        });
        // Results follow HashMap iteration order, not the order of the input list.
        amountMap.forEach((k, v) -> {
            resultList.add(new ReimAmountQuotaAmountBO(quotaIdMap.get(k), v));
        });
        // The elapsed time covers grouping, scanning and building the result, and is logged with
        // the form id and row count.
        long cost = System.currentTimeMillis() - start;
        log.info(String.format("kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil.buildReimedAmount: billFormId:%s dataSize:%s cost:%s", billFormId, dataSize.getValue(), cost));
        return resultList;
    }
}
