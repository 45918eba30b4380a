/*
 * Two static helpers for the quota query report: one turns the report's period filter into an
 * expense date, and the other opens a blank daily reimbursement bill in a new main tab. The second
 * helper passes the quota's owner, company, currency, expense item, balance and date as custom
 * parameters, taken from a mutable parameter holder. The helpers share no state. The holder's
 * formPlugin must be set before the second helper is called, because its view is what shows the
 * bill.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 额度查询后按额度余额发起日常报销。
 */
public class AmountQueryAndReimburseUtils {

    private static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";

    private AmountQueryAndReimburseUtils() {
    }

    /**
     * 额度查询报表所选期间对应的费用发生日期：今年(上月)（"年份_LM"）取上月最后一天，今年(本月)（"年份_TM"）取今天，
     * 往年（只有年份）取该年 12 月 31 日；未选期间取今天。
     */
    public static Date getHappendDateInReimCtlReport(ReportQueryParam queryParam) {
        // Read once, so every branch works from the same day.
        LocalDate today = LocalDate.now();
        // A missing query param, filter or dateyear_filter item leaves period empty, which matches
        // no branch and keeps today.
        FilterItemInfo item = queryParam == null || queryParam.getFilter() == null ? null
                : queryParam.getFilter().getFilterItem("dateyear_filter");
        String period = item == null || item.getValue() == null ? "" : String.valueOf(item.getValue());
        LocalDate date = today;
        // Only the suffix is checked, so the year before "_LM" is not read: on 2024-03-15 this
        // gives the first of March minus one day, 2024-02-29.
        if (period.endsWith("_LM")) {
            date = today.withDayOfMonth(1).minusDays(1);
        } else if (period.matches("\\d{4}") && Year.parse(period).getValue() != today.getYear()) {
            date = LocalDate.of(Integer.parseInt(period), 12, 31);
        }
        // Midnight of the chosen day in the JVM's default time zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** 打开新的日常报销单，带入额度所属人员、公司、币别、费用项目、余额与发生日期。 */
    public static void createDailyReimburseByEmployeeReim(CreateDailyReimburseByEmployeeReimParam param) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(DAILY_REIMBURSE_BILL);
        // ADDNEW status opens an empty bill rather than loading an existing one.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The key names below are what the opened bill receives as custom parameters; the values
        // go in exactly as the holder returns them.
        showParameter.setCustomParam("applier", param.getUserId());
        showParameter.setCustomParam("company", param.getCompanyId());
        showParameter.setCustomParam("currency", param.getCurrencyId());
        showParameter.setCustomParam("expenseitem", param.getExpenseItemId());
        showParameter.setCustomParam("balanceamount", param.getBalanceAmount());
        showParameter.setCustomParam("happendate", param.getHappendDate());
        // A holder without a formPlugin throws NullPointerException here, before any form opens.
        param.getFormPlugin().getView().showForm(showParameter);
    }

    /**
     * 按额度余额发起日常报销的参数。
     */
    public static class CreateDailyReimburseByEmployeeReimParam {
        /**
         * Plugin whose view is asked to show the new bill.
         */
        private IFormPlugin formPlugin;
        /**
         * Sent as balanceamount, the quota's remaining amount.
         */
        private BigDecimal balanceAmount;
        private Object companyId;
        private Object currencyId;
        private Object expenseItemId;
        private Date happendDate;
        private Object userId;

        public IFormPlugin getFormPlugin() {
            return formPlugin;
        }

        public void setFormPlugin(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        public BigDecimal getBalanceAmount() {
            return balanceAmount;
        }

        public void setBalanceAmount(BigDecimal balanceAmount) {
            this.balanceAmount = balanceAmount;
        }

        public Object getCompanyId() {
            return companyId;
        }

        public void setCompanyId(Object companyId) {
            this.companyId = companyId;
        }

        public Object getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Object currencyId) {
            this.currencyId = currencyId;
        }

        public Object getExpenseItemId() {
            return expenseItemId;
        }

        public void setExpenseItemId(Object expenseItemId) {
            this.expenseItemId = expenseItemId;
        }

        public Date getHappendDate() {
            return happendDate;
        }

        public void setHappendDate(Date happendDate) {
            this.happendDate = happendDate;
        }

        public Object getUserId() {
            return userId;
        }

        public void setUserId(Object userId) {
            this.userId = userId;
        }
    }
}
