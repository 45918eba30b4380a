/*
 * Checks the invoice dates on expense bills against the billing-pool configuration of each
 * invoice's accounting organisation. The caller supplies a function that turns each bill into a
 * list of invoice arguments, and validate applies it bill by bill. validateOver looks up the first
 * pool configuration for each invoice's organisation and, when the invoice falls within the
 * configured scope, has checkOver test whether it is overdue, from an earlier year, or past the
 * cross-year deadline month. Findings become errors under strict control and warnings under tip
 * control, and a run option can switch the date checks off for the whole batch.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import com.google.common.collect.ArrayListMultimap;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.PoolSyncRange;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

public class BillingPoolControlValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BillingPoolControlValidator.class);

    /**
     * The caller supplies this function, and it is applied once per bill. It decides which
     * invoices are checked and which organisation, date, number and flags go with each.
     */
    private Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function;

    public BillingPoolControlValidator(
            Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function) {
        this.function = function;
    }

    /**
     * validateOver treats a null or 0 billingId as an invoice with no billing-pool record.
     */
    public static class BillingPoolControlValidatorArgs {

        private Long accountOrg;

        private Date invoiceDate;

        private String invoiceNo;

        private Long billingId;

        private boolean ismutilreimburse;

        private String invoiceFrom;

        public BillingPoolControlValidatorArgs(Long accountOrg, Date invoiceDate, String invoiceNo, Long billingId, boolean ismutilreimburse, String invoiceFrom) {
            this.accountOrg = accountOrg;
            this.invoiceDate = invoiceDate;
            this.invoiceNo = invoiceNo;
            this.billingId = billingId;
            this.ismutilreimburse = ismutilreimburse;
            this.invoiceFrom = invoiceFrom;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public Date getInvoiceDate() {
            return invoiceDate;
        }

        public Long getAccountOrg() {
            return accountOrg;
        }

        public Long getBillingId() {
            return billingId;
        }

        public String getInvoiceFrom() {
            return invoiceFrom;
        }

        public boolean isIsmutilreimburse() {
            return ismutilreimburse;
        }

        public void setIsmutilreimburse(boolean ismutilreimburse) {
            this.ismutilreimburse = ismutilreimburse;
        }
    }

    private boolean hadCheckOverValidator = false;

    @Override
    public void validate() {
        ExtendedDataEntity[] billEntitys = this.getDataEntities();
        // This is read once per run. When the option holds the text true, checkOver is skipped for
        // every invoice, though the configurations are still looked up.
        hadCheckOverValidator = String.valueOf(true).equals(getOption().getVariableValue("hadCheckOverValidator", ""));
        for (int i = 0; i < billEntitys.length; i++) {
            ExtendedDataEntity billEntity = billEntitys[i];
            validateOver(billEntity, function);
        }
    }

    private ArrayListMultimap<Long, String> billingRelationMap = null;
    private List<Long> billingIds = null;

    private List<Long> getBillingIds(List<BillingPoolControlValidatorArgs> invoiceDateList) {
        if (billingIds == null) {
            billingIds = invoiceDateList.stream().filter(v -> v.getBillingId() != null && !v.getBillingId().equals(0L) && !v.ismutilreimburse).map(v -> v.getBillingId()).collect(Collectors.toList());
        }
        return billingIds;
    }

    private ArrayListMultimap<Long, String> queryBillingRelation(List<Long> billingIds) {
        if (billingRelationMap == null) {
            billingRelationMap = ArrayListMultimap.create();
            if (!billingIds.isEmpty()) {
                DynamicObjectCollection query = QueryServiceHelper.query("er_billingpool",
                        "id,voucherentity.relbills,voucherentity.relbillid",
                        new QFilter[] {new QFilter("id", "in", billingIds)});
                if (!query.isEmpty()) {
                    for (DynamicObject billingpool : query) {
                        billingRelationMap.put(billingpool.getLong("id"), billingpool.getString("voucherentity.relbills"));
                    }
                }
            }
        }
        return billingRelationMap;
    }

    private void validateOver(ExtendedDataEntity billEntity,
                              Function<ExtendedDataEntity, List<BillingPoolControlValidatorArgs>> function) {
        List<BillingPoolControlValidatorArgs> invoiceDateList = function.apply(billEntity);
        for (int i = 0; i < invoiceDateList.size(); i++) {
            BillingPoolControlValidatorArgs args = invoiceDateList.get(i);
            // Configurations are queried for each invoice rather than cached, and only the first
            // one returned is used; an organisation with none is skipped.
            List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(args.getAccountOrg());
            if (!billingPoolConfigModels.isEmpty()) {
                BillingPoolConfigModel config = billingPoolConfigModels.get(0);
                String range = config.getRangOfSync();
                // The check needs manual add or import to be enabled. Under the MutilAndManual
                // sync range, only invoices with a non-zero billing id, a manual-add source or the
                // multi-reimburse flag are checked; under any other range every invoice is.
                if ((config.canManualAdd() || config.canImport())
                        && (!PoolSyncRange.MutilAndManual.equalRange(range)
                        ||(args.getBillingId() != null && args.getBillingId().longValue() != 0L)
                        || InvoiceFrom.ManualAdd.equalsFrom(args.getInvoiceFrom())
                        || args.isIsmutilreimburse())  ) {
                    if (!hadCheckOverValidator) {
                        checkOver(billEntity, invoiceDateList, i, config);
                    }
                }
            }
        }
    }

    private void checkOver(ExtendedDataEntity billEntity, List<BillingPoolControlValidatorArgs> invoiceDateList, int i,
            BillingPoolConfigModel config) {
        Date invoiceDate = invoiceDateList.get(i).getInvoiceDate();
        // An invoice without a date is skipped entirely.
        if (invoiceDate == null) {
            return;
        }
        String ctltype = config.getCtlType();
        int periodDay = config.getPeriod();
        LocalDateTime now = LocalDateTime.now();
        // The window is counted back from now: with a period of 30, the invoice date is compared
        // with the date 30 days before today, and an earlier invoice is overdue.
        LocalDateTime start = now.minusDays(periodDay);
        // Any other control type produces no messages at all.
        if ("STRICT_CONTROL".equals(ctltype) ||
                "TIP_CONTROL".equals(ctltype)) {
            Date startDate = ErCommonUtils.getDateFromLocalDate(start.toLocalDate());
            if (invoiceDate.compareTo(startDate) < 0) {
                // The overdue tip does not stop the year checks, so one invoice can get two
                // messages.
                addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overDue", ctltype);
            }
            int currentYear = now.getYear();
            Calendar calendar = DateUtils.toCalendar(invoiceDate);
            int invoiceYear = calendar.get(Calendar.YEAR);
            // Only calendar years are compared, so any earlier year enters this branch, including
            // invoices two or more years old.
            if (invoiceYear < currentYear) {
                if (config.isCrossYear()) {
                    int month = config.getUpToMonth();
                    // A deadline month of 12 wraps to January of the next year, because month 13
                    // would be invalid for LocalDateTime.of.
                    if (month == 12) {
                        month = 0;
                        currentYear ++;
                    }
                    // The limit is midnight on the first day of the month after the deadline
                    // month. With a deadline of 3, that is the start of April this year, and
                    // claims made after it get the overMonth tip.
                    LocalDateTime end = LocalDateTime.of(currentYear, month + 1, 1, 0, 0);
                    if (now.isAfter(end)) {
                        addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overMonth", ctltype);
                    }
                } else {
                    addTip(billEntity, invoiceDateList.get(i).getInvoiceNo(), "overYear", ctltype);
                }
            }
        }
    }

    private void addTip(ExtendedDataEntity billEntity, String ctltype, String message) {
        if ("STRICT_CONTROL".equals(ctltype)) {
            addErrorMessage(billEntity, message);
        }
        if ("TIP_CONTROL".equals(ctltype)) {
            addWarningMessage(billEntity, message);
        }
    }

    /**
     * Builds the localised text for the given type and fills in the invoice number; an unknown
     * type leaves the text blank, and no message is added.
     */
    private void addTip(ExtendedDataEntity billEntity, String invoiceNo, String type, String level) {
        String tip = "";
        switch (type) {
            case "overYear":
                tip = ResManager.loadKDString("发票(%s)跨年报销。", "BillingPoolSubmitValidator_4", "fi-er-opplugin",
                        new Object[] {});
                tip = String.format(tip, invoiceNo);
                break;
            case "overMonth":
                tip = ResManager.loadKDString("发票(%s)超截止月份报销。", "BillingPoolSubmitValidator_5", "fi-er-opplugin",
                        new Object[] {});
                tip = String.format(tip, invoiceNo);
                break;
            case "overDue":
                tip = ResManager.loadKDString("发票(%s)超期报销。", "BillingPoolSubmitValidator_3", "fi-er-opplugin",
                        new Object[] {});
                tip = String.format(tip, invoiceNo);
                break;
            default:
                break;
        }
        if (StringUtils.isNotBlank(tip)) {
            if ("STRICT_CONTROL".equals(level)) {
                addErrorMessage(billEntity, tip);
            }
            if ("TIP_CONTROL".equals(level)) {
                // Warnings drop trailing full stops, in either the Chinese or the ASCII form,
                // while error texts keep them.
                tip = tip.replaceAll("[。.]+$", "");
                addWarningMessage(billEntity, tip);
            }
        }
    }
}
