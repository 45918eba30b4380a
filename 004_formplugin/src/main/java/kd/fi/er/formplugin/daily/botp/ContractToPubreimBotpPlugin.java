/*
 * Conversion plugin that, when contract bills become reimbursement bills, adds write-off rows for
 * prepayment bills that already follow from those contracts. beforeBuildRowCondition reads the
 * selected contracts and caches their partb counterparty, project numbers and framework flag in
 * fields. It then loads the downstream prepayment bills paid to that counterparty and keeps
 * expense rows with a positive original balance; on push it rejects prepayments whose whtaxbear
 * values differ. afterCreateLink fills project numbers and net amounts on the target expense rows.
 * It then uses business-flow tracking to match each kept prepayment row to a generated
 * reimbursement bill and appends one writeoffmoney row per prepayment row not yet written off, so
 * the first event's fields must be set before the second runs.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance fields carry state from beforeBuildRowCondition into afterCreateLink, so one plugin
 * instance must see both events in that order.
 */
public class ContractToPubreimBotpPlugin extends AbstractToReimburseBotpPlugin {
    /**
     * Row type of the target writeoffmoney entry; it is set in afterCreateLink before
     * createWriteOffLoanRow instantiates rows from it.
     */
    private EntryType preEntryType;
    /**
     * Prepayment expense rows whose orgiexpebalanceamount is above zero; it is only appended to,
     * so rows from earlier calls on the same instance remain.
     */
    private List<DynamicObject> prepayBillExpenses = new ArrayList<>();
    /**
     * Maps a contract's contractcode to its single projectentryentity projectbillno; contracts
     * with zero or several project rows get no entry.
     */
    private Map<String, String> projectNos = new HashMap<>(5);
        /**
         * partb of the last contract loaded in getProjectNo; with several selected contracts only
         * the final one decides the prepayment payer filter.
         */
        private DynamicObject unitId;
        /**
         * Defaults to true and is overwritten by each loaded prepayment bill that has whtaxbear,
         * so the last one wins; it is later copied onto reimbursement bills.
         */
        private boolean whTaxBear = true;
        /**
         * Framework flag of the last contract loaded; it picks which target entry and link table
         * afterCreateLink reads.
         */
        boolean frameworkcontract;
    private static final Log logger = LogFactory.getLog(ContractToPubreimBotpPlugin.class);

    /**
     * Collects the prepayment expense rows that later become write-off rows, and on push blocks a
     * selection whose prepayments disagree on whtaxbear.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Each primary key is later cast to Long, so contract keys are expected to be Long values.
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        // Must run before createPreQFilter, because it sets unitId, which that filter reads.
        this.getProjectNo(pkLists);
        Set<Long> prepayBillIds = new HashSet<>();
        // With no selected rows the tracker is not queried and prepayBillIds stays empty.
        if (pkLists != null && pkLists.size() > 0) {
            Long[] pkArray = new Long[pkLists.size()];
            int index = 0;
            for (Object pk : pkLists) {
                pkArray[index] = (Long)pk;
                index++;
            }
            // Despite the variable name, this returns bills downstream of the contracts, keyed by
            // entity name with their ids as values.
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findTargetBills("er_contractbill", pkArray);
            for (Map.Entry<String, HashSet<Long>> entry : sourceBillMap.entrySet()) {
                // Keeps only ids of entity types that ErEntityTypeUtils reports as prepayment
                // bills; other downstream bills are ignored.
                if (ErEntityTypeUtils.isPrePayBill(entry.getKey())) {
                    Set<Long> ids = entry.getValue();
                    prepayBillIds.addAll(ids);
                }
            }
        }

        DynamicObject[] prepayBills = null;

        // If no downstream prepayment exists, prepayBills stays null and both the balance
        // collection and the push check are skipped.
        if ((prepayBillIds != null && prepayBillIds.size() > 0)) {

            String selectProperties = "id, billno, billstatus, applier, bizdate, description,billpayertype,billpayerid, "
                    + "expenseentryentity.entrycurrency, "
                    + "expenseentryentity.exchangerate, "
                    + "expenseentryentity.expenseamount, "
                    + "expenseentryentity.currexpenseamount,"
                    + "expenseentryentity.entrycostcompany,"
                    + "expenseentryentity.entrycostdept, "
                    + "expenseentryentity.happendate, "
                    + "expenseentryentity.expenseitem,"
                    + "expenseentryentity.expquotetype,"
                    + "expenseentryentity.expeapproveamount,"
                    + "expenseentryentity.expeapprovecurramount,"
                    + "expenseentryentity.orgiexpebalanceamount,"
                    + "expenseentryentity.expebalanceamount,"
                    + "expenseentryentity.entryprojectno,"
                    + "expenseentryentity.entrycontractno,"
                    + "whtaxbear,"
                    + "expenseentryentity.withholdingtaxrate,"
                    + "expenseentryentity.withholdingtaxamount,"// 费用明细：代扣代缴税额(原币)
                    + "expenseentryentity.curwithholdingtaxamount,"// 费用明细：代扣代缴税额(本位币)
                    + "expenseentryentity.whtaxusedamount,"// 费用明细：冲预提代扣代缴税额(原币)
                    + "expenseentryentity.curwhtaxusedamount"; // 费用明细：冲预提代扣代缴税额(本位币)
            // The filter restricts the ids to bills with billstatus G whose billpayerid equals the
            // contract's partb; with no partb it matches nothing.
            QFilter preQf = this.createPreQFilter(prepayBillIds);
            prepayBills = BusinessDataServiceHelper.load("er_prepaybill",
                    selectProperties,
                    new QFilter[] { preQf });
            if (prepayBills != null && prepayBills.length > 0) {
                for (DynamicObject applyBill : prepayBills) {
                    // ！！ 目前的逻辑是预付款单的“付款关系”一致 ！！
                    if (applyBill.containsProperty("whtaxbear")){
                        // Each bill overwrites whTaxBear, so with several bills the field holds
                        // the last one's value; the push check below rejects mixed values.
                        this.whTaxBear = applyBill.getBoolean("whtaxbear");
                    }
                    DynamicObjectCollection applyBillExpenses = applyBill.getDynamicObjectCollection("expenseentryentity");
                    for (DynamicObject applyBillExpense : applyBillExpenses) {
                        // Only rows with a positive original-currency balance are kept; zero or
                        // negative balances leave nothing to write off.
                        BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                        if (balanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            prepayBillExpenses.add(applyBillExpense);
                        }
                    }
                }
            }
        }

        // Non-push conversions keep the collected rows but skip the consistency check, so mixed
        // whtaxbear values are not rejected there.
        if (this.getOpType() != ConvertOpType.Push){
            return;
        }

        // A set of Boolean holds at most two values; size 2 means at least one bill is true and
        // another false.
        if (prepayBills != null && prepayBills.length > 0) {
            Set<Boolean> taxBearSet = new HashSet<>(1);
            for (DynamicObject prepayBill : prepayBills){
                if (prepayBill.containsProperty("whtaxbear")){
                    boolean taxBear = prepayBill.getBoolean("whtaxbear");
                    taxBearSet.add(taxBear);
                }
            }
            // For example, two prepayments with whtaxbear true and false give {true, false}, size
            // 2, and the push fails.
            if (taxBearSet.size() > 1){
                String msg = ResManager.loadKDString("所选%1$s关联的%2$s中存在“%3$s”不一致，不允许多选下推。",
                        "EM-D-634132", "fi-er-formplugin");
                // The message is filled with the source entity name, the prepayment entity name
                // and the whtaxbear display name, falling back to the raw key when the property is
                // absent.
                String entityLocaleName = this.getSrcMainType().getDisplayName().getLocaleValue();
                DynamicObject prepayBill = prepayBills[0];
                String prepayEntityLocaleName = prepayBill.getDataEntityType().getDisplayName().getLocaleValue();
                String taxBearLocaleName = "whtaxbear";
                if (prepayBill.containsProperty("whtaxbear")) {
                    taxBearLocaleName = prepayBill.getDynamicObjectType().getProperty("whtaxbear").getDisplayName()
                            .getLocaleValue();
                }
                throw new KDBizException(String.format(msg, entityLocaleName, prepayEntityLocaleName, taxBearLocaleName));
            }
        }
    }

    /**
     * Builds the prepayment query used in beforeBuildRowCondition.
     */
    private QFilter createPreQFilter(Set<Long> prepayBillIds) {
        //获取合同里收款单位和预付款里面付款单位一样的

        if (unitId == null){
            // The always-false condition 1 <> 1 makes the load return no bills when no
            // counterparty is known.
            return new QFilter("1", "<>", 1);
        }

        QFilter q = new QFilter("1", "=", 1);
        q.and("billstatus", "=", "G");
        q.and("id", "in", prepayBillIds);
        // Only prepayments paid by the contract's partb are eligible for write-off on this
        // contract.
        q.and("billpayerid", "=", unitId.getPkValue());
        return q;
    }

    /**
     * Loads each selected contract one at a time and records its project number, partb and
     * framework flag.
     */
    private void getProjectNo(List<Object> pkLists){
        /* 项目编号 存入map{key:合同编号，value:分录项目编号} */
        for (Object pk : pkLists) {
            // One load per selected key, so the database is queried once per contract.
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,contractcode,partb,projectentryentity.projectbillno,frameworkcontract",
                    new QFilter[] { new QFilter("id", "=", pk) });
            // Assumes the key still exists; an empty result would fail on this index.
            DynamicObject bill = bills[0];
            // Overwritten on each loop pass, leaving the last contract's partb.
            unitId = (DynamicObject)bill.get("partb");
            DynamicObjectCollection pros = bill.getDynamicObjectCollection("projectentryentity");
            // Contracts with exactly one project row give that row's number; with more or none the
            // map has no entry, so later lookups yield null.
            if (pros.size() == 1) {
                this.projectNos.put(bill.getString("contractcode"), (String)pros.get(0).get("projectbillno"));
            }
            // Overwritten per contract, like unitId.
            this.frameworkcontract = bill.getBoolean("frameworkcontract");
        }
    }

    /**
     * Runs after target bills and their link rows exist; it enriches expense rows and then appends
     * prepayment write-off rows to each bill.
     */
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);

        // These two calls touch only target expense rows and do not depend on prepayment data.
        setExpenseProjectNos(e);
        setExpenseNotaxAmount(e);
        // Cached before any createWriteOffLoanRow call, which builds rows from this type.
        this.preEntryType = (EntryType)getTgtMainType().getAllEntities().get("writeoffmoney");
        List<Long> sourceIds = new ArrayList<>();
        Map<Long, DynamicObject> mapSourceIdToReimburseBills = new HashMap<>();
        // Framework contracts link through the target expense entry; other contracts link through
        // contractentry.
        String key = this.frameworkcontract ? "expenseentryentity" : "contractentry";
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey(key);
        // A framework push that produced no expense rows falls back to contractentry rows and
        // their link table.
        if ((this.frameworkcontract) && (expenseRows == null || expenseRows.length == 0)) {
            expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("contractentry");
        }
        for (ExtendedDataEntity expenseRow : expenseRows) {
            // Every processed target row gets sourcesign 1, whether or not it leads to a
            // write-off.
            expenseRow.setValue("sourcesign", Integer.valueOf(1));

            DynamicObject bill = (DynamicObject)expenseRow.getDataEntity().getParent();
            String ispush = bill.getString("ispush");
            // ispush is compared as the string "true"; any other value leaves detailtype
            // unchanged.
            if ("true".equals(ispush)) {
                bill.set("detailtype", "biztype_contract");
            }
            // Only framework contracts that were pushed read expenseentryentity_lk; every other
            // row reads contractentry_lk, including fallback contractentry rows.
            if ((this.frameworkcontract) && ("true".equals(ispush))) {
                DynamicObjectCollection linkRows = expenseRow.getDataEntity()
                        .getDynamicObjectCollection("expenseentryentity_lk");
                for (DynamicObject linkRow : linkRows) {
                    Long sourceId = Long.valueOf(linkRow.getLong("expenseentryentity_lk_sid"));
                    // A zero source id means no source row was recorded and is skipped; several
                    // target rows mapping to one source id keep the last bill.
                    if ((sourceId != null) && (sourceId.compareTo(Long.valueOf("0")) != 0)) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            } else {
                DynamicObjectCollection linkRows = expenseRow.getDataEntity().getDynamicObjectCollection("contractentry_lk");
                for (DynamicObject linkRow : linkRows) {
                    Long sourceId = Long.valueOf(linkRow.getLong("contractentry_lk_sid"));
                    if ((sourceId != null) && (sourceId.compareTo(Long.valueOf("0")) != 0)) {
                        sourceIds.add(sourceId);
                        mapSourceIdToReimburseBills.put(sourceId, bill);
                    }
                }
            }
        }
        // Write-off rows are built only when there are both prepayment rows with balance and
        // target rows to attach them to.
        if ((this.prepayBillExpenses != null) && (this.prepayBillExpenses.size() >= 1) &&
                (expenseRows != null) && (expenseRows.length >= 1)) {
            List<BFRow> sourceRows = null;
            // For non-framework contracts the downstream rows are looked up per expense entry;
            // framework contracts use the variant taking an OperateOption.
            if (!this.frameworkcontract) {
                sourceRows = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill", "expenseentryentity",
                        sourceIds.toArray(new Long[sourceIds.size()]));
            } else {
                sourceRows = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill",
                        sourceIds.toArray(new Long[sourceIds.size()]), OperateOption.create());
            }
            // Table id of the prepayment expense entry, written into every write-off link row.
            Long sourceTableId = EntityMetadataCache.loadTableDefine("er_prepaybill", "expenseentryentity").getTableId();

            // key: 预付款分录ID  value: 报销单单据
            Map<Long, DynamicObject> reimburseBillEntryRows = new TreeMap();

            // key是reimburseBill id  value: Map<whTaxTotalKey，whTaxTotal>
            Map<Long, Map<String, BigDecimal>> billRemainWhTax = new HashMap<>();

            // Maps each downstream prepayment row to the reimbursement bill built from the same
            // contract row, and seeds that bill's withholding-tax remainder.
            for (BFRow sourceRow : sourceRows) {
                // getSId is the contract-side row, matching the keys of
                // mapSourceIdToReimburseBills; rows from contracts not in this conversion are
                // skipped.
                Long entryId = sourceRow.getSId().getEntryId();
                DynamicObject reimburseBill = mapSourceIdToReimburseBills.get(entryId);
                if (reimburseBill == null) {
                    continue;
                }
                // getId is the downstream row id, which is what the prepayment expense rows'
                // primary keys are matched against later.
                Long sourceEntryId = sourceRow.getId().getEntryId();
                reimburseBillEntryRows.put(sourceEntryId, reimburseBill);

                // Without costcompany, or without an enabled withholding-tax configuration for
                // that company, the bill gets no remainder entry and takeRemainWhTax yields zero.
                if (!reimburseBill.containsProperty("costcompany")){
                    continue;
                }

                Object costCompany = reimburseBill.get("costcompany");
                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                if (!ErWorldConfig.hasConfig(costCompanyId)){
                    continue;
                }
                WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                if (!configBO.enableWithholdingTax()){
                    continue;
                }


                // The header total fields depend on the withholding-tax type the configuration
                // picks for this bill; a missing field is left out of the map.
                WhDetailType whTaxType = configBO.getCalWithholdingTaxType(reimburseBill);
                WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                Map<String, BigDecimal> remainWhTax = new HashMap<>();
                if (reimburseBill.containsProperty(whTaxField.headTotalTaxAmount)){
                    remainWhTax.put(whTaxField.headTotalTaxAmount,
                            reimburseBill.getBigDecimal(whTaxField.headTotalTaxAmount));
                }
                if (reimburseBill.containsProperty(whTaxField.headCurTotalTaxAmount)){
                    remainWhTax.put(whTaxField.headCurTotalTaxAmount,
                            reimburseBill.getBigDecimal(whTaxField.headCurTotalTaxAmount));
                }
                // A bill reached by several rows is reseeded each time; since no write-off rows
                // exist yet, the totals are unchanged.
                billRemainWhTax.put((Long)reimburseBill.getPkValue(), remainWhTax);
            }
            // These two lookups feed the fallback below and use the same source ids as sourceRows.
            List<BFRow> sourceRowList = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill",
                    sourceIds.toArray(new Long[sourceIds.size()]), OperateOption.create());
            List<BFRow> sourceEntryRowList = BFTrackerServiceHelper.loadTargetRowIds("er_contractbill","expenseentryentity",
                    sourceIds.toArray(new Long[sourceIds.size()]));
            long starttime = System.currentTimeMillis();
            // Runs in prepayBillExpenses order; tax remainders are consumed in that order, so
            // earlier rows get their full balance first.
            for (DynamicObject applyBillExpense : this.prepayBillExpenses) {
                Long applyBillExpenseId = (Long)applyBillExpense.getPkValue();
                DynamicObject reimburseBill = reimburseBillEntryRows.get(applyBillExpenseId);
                String entrycontractno = applyBillExpense.getString("entrycontractno");
                // Fallback for prepayment rows whose contract number names a contract loaded here
                // by contractcode.
                if (reimburseBill == null && !StringUtils.isEmpty(entrycontractno)){
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle("er_contractbill", "id,contractcode,expenseentryentity.expenseitem,frameworkcontract",
                            new QFilter[] { new QFilter("contractcode", "=", entrycontractno) });
                    if (bill != null){
                        // The fallback takes the reimbursement bill mapped to the first tracked
                        // downstream row, whichever prepayment row that is.
                        if (bill.getBoolean("frameworkcontract")){
                            if (sourceRowList != null && sourceRowList.size() > 0){
                                reimburseBill = reimburseBillEntryRows.get(sourceRowList.get(0).getId().getEntryId());
                            }
                        }else {
                            // Non-framework contracts use the fallback only if the contract has
                            // expense rows and the per-entry lookup found something.
                            DynamicObjectCollection pros = bill.getDynamicObjectCollection("expenseentryentity");
                            if (pros != null && pros.size() > 0){
                                if (sourceEntryRowList !=null &&sourceEntryRowList.size() > 0){
                                    reimburseBill = reimburseBillEntryRows.get(sourceEntryRowList.get(0).getId().getEntryId());
                                }
                            }
                        }
                    }
                }
                // Prepayment rows still without a bill are not written off anywhere.
                if (reimburseBill == null) {
                    continue;
                }

                BigDecimal balanceAmount = applyBillExpense.getBigDecimal("orgiexpebalanceamount");
                // For framework contracts the balance must be positive; for other contracts every
                // matched row qualifies, although only rows above zero were collected.
                if (((balanceAmount != null) && (balanceAmount.compareTo(BigDecimal.ZERO) > 0)) || (!this.frameworkcontract))
                {
                    DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");

                    // Stops at the first write-off row with the same sourceentryid, so a
                    // prepayment row is written off at most once per bill.
                    boolean isExist = false;
                    for (DynamicObject row : offRows) {
                        Long sourceentryid = Long.valueOf(row.getLong("sourceentryid"));
                        Long applyBillExpensePk = (Long)applyBillExpense.getPkValue();
                        // Bitwise & of two 0/1 flags is non-zero only when both ids are non-null.
                        if (((sourceentryid != null ? 1 : 0) & (applyBillExpensePk != null ? 1 : 0)) != 0) {
                            isExist = (sourceentryid.compareTo(applyBillExpensePk) == 0);
                        }
                        if (isExist) {
                            break;
                        }
                    }
                    // Prevents duplicates when one bill is reached from several contract rows or
                    // by this pass running again on the same bill.
                    if (isExist) {
                        continue;
                    }

                    // seq continues after the existing rows, so with three rows the new one gets
                    // 4.
                    DynamicObject offRow = createWriteOffLoanRow(reimburseBill, applyBillExpense, sourceTableId, billRemainWhTax);
                    offRow.set("seq", Integer.valueOf(offRows.size() + 1));
                    offRows.add(offRow);
                }
            }
            // The elapsed milliseconds are divided by 1000 with long division, so the logged value
            // is whole seconds rounded down.
            logger.info("----对公报销带出关联合同预付遍历预付分录过程花费时间----"+(System.currentTimeMillis()-starttime)/1000);
        }
    }

    /**
     * Derives each expense row's amount excluding tax from its approved amount, treating taxrate
     * as a percentage already included.
     */
    private void setExpenseNotaxAmount(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        for (ExtendedDataEntity row : expenseRows) {
            DynamicObject expense = row.getDataEntity();
            // 不含税金额 = 审批金额 - 税额
            BigDecimal approveAmt = expense.getBigDecimal("expeapproveamount");
            BigDecimal rate = expense.getBigDecimal("taxrate");
            // The ratio is rounded to 8 places, the product is not; with 113 at rate 13, 13/113 is
            // 0.11504425, tax is 13.00000025 and orientryamount is 99.99999975.
            BigDecimal tax = approveAmt.multiply(rate
                    .divide(rate.add(BigDecimal.valueOf(100L)),
                            8, RoundingMode.HALF_UP));
            BigDecimal noTaxAmt = approveAmt.subtract(tax);
            expense.set("orientryamount",noTaxAmt);
        }
    }

    /**
     * Copies the contract's single project number onto each target expense row by its
     * entrycontractno.
     */
    private void setExpenseProjectNos(AfterCreateLinkEventArgs e) {
        ExtendedDataEntity[] expenseRows = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        for (ExtendedDataEntity row : expenseRows) {
            DynamicObject expense = row.getDataEntity();
            // A contract with no single project row, or a number absent from the map, sets
            // entryprojectno to null.
            expense.set("entryprojectno", this.projectNos.get(expense.getString("entrycontractno")));
        }
    }

    /**
     * Builds one writeoffmoney row from a prepayment expense row and its parent bill, with a link
     * row back to that prepayment row.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject reimburseBill, DynamicObject applyExpense, Long sTableId, Map<Long, Map<String, BigDecimal>> billRemainWhTax) {
        DynamicObject prepayBill = (DynamicObject)applyExpense.getParent();

        DynamicObject offRow = new DynamicObject(this.preEntryType);

        String prepaybillno = prepayBill.getString("billno");
        String prepayperson = prepayBill.getDynamicObject("applier").getString("name");
        Date prepaybilldate = prepayBill.getDate("bizdate");
        String prepaydescription = prepayBill.getString("description");
        DynamicObject prepaycurrency = applyExpense.getDynamicObject("entrycurrency");
        BigDecimal prepayexchangerate = applyExpense.getBigDecimal("exchangerate");
        BigDecimal orgiexpebalanceamount = applyExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal expebalanceamount = applyExpense.getBigDecimal("expebalanceamount");
        String expquotetype = applyExpense.getString("expquotetype");
        Object expCostCompany = applyExpense.get("entrycostcompany");

        offRow.set("loanbillnov1", prepaybillno);
        offRow.set("loanperson", prepayperson);
        offRow.set("loanapplydatev1", prepaybilldate);
        offRow.set("loandescriptionv1", prepaydescription);
        offRow.set("loancurrency", prepaycurrency);
        offRow.set("loanexchangerate", prepayexchangerate);
        // Both loanamount and accloanamount start at the full original-currency balance, and the
        // two local-currency fields at expebalanceamount.
        offRow.set("loanamount", orgiexpebalanceamount);
        offRow.set("currloanamount", expebalanceamount);
        offRow.set("accloanamount", orgiexpebalanceamount);
        offRow.set("curraccloanamount", expebalanceamount);
        offRow.set("sourcebillid", prepayBill.getPkValue());
        offRow.set("srcofsrcentryid", applyExpense.getPkValue());
        offRow.set("sourceentrycostdept", applyExpense.get("entrycostdept"));
        offRow.set("sourceexpenseitem", applyExpense.get("expenseitem"));
        offRow.set("writeoffquotetype", expquotetype);
        offRow.set("srcbilltype", "er_prepaybill");

        offRow.set("sourceentrycostcompany", expCostCompany);
        // sourceentryid is what the duplicate check in afterCreateLink compares against.
        offRow.set("sourceentryid", applyExpense.getPkValue());
        offRow.set("srcentrywltype", prepayBill.get("billpayertype"));
        offRow.set("srcentrywlunit", prepayBill.get("billpayerid"));
        offRow.set("loanprojectno", applyExpense.get("entryprojectno"));
        offRow.set("loancontractno", applyExpense.get("entrycontractno"));

        // Runs before the link row is added and may also set whtaxbear on the reimbursement bill.
        this.calWithholdingTax(reimburseBill, offRow, applyExpense, billRemainWhTax);

        // A single link row with seq 1 ties this write-off row to the prepayment table, bill and
        // row.
        DynamicObjectCollection offLinkRows = offRow.getDynamicObjectCollection("writeoffmoney_lk");
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", Integer.valueOf(1));
        offLinkRow.set("writeoffmoney_lk_stableid", sTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", prepayBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", applyExpense.getPkValue());
        offLinkRows.add(offLinkRow);
        return offRow;
    }

    /**
     * Fills the withholding-tax fields on a write-off row, taking the usable part from the bill's
     * remaining header totals.
     */
    private void calWithholdingTax(DynamicObject reimburseBill, DynamicObject offRow,
                                   DynamicObject applyExpense, Map<Long, Map<String, BigDecimal>> billRemainWhTax){
        if (!reimburseBill.containsProperty("costcompany")){
            return;
        }

        // Returns without change unless the prepayment row has all four tax fields and the
        // write-off row has all four target fields.
        if (!ErCommonUtils.hasProperties(applyExpense, new String[]{
                "withholdingtaxamount", "curwithholdingtaxamount", "whtaxusedamount", "curwhtaxusedamount"
        }) || !ErCommonUtils.hasProperties(offRow, new String[]{
                "balancewhtaxamount", "curbalancewhtaxamount", "accwhtaxamount", "curaccwhtaxamount"
        })){
            return;
        }

        DynamicObject costCompany = reimburseBill.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        if (!ErWorldConfig.hasConfig(costCompanyId)){
            return;
        }
        WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
        if (!configBO.enableWithholdingTax()){
            return;
        }


        // Copies the whtaxbear value taken from the prepayments, so the bill follows the
        // prepayment side.
        if (reimburseBill.containsProperty("whtaxbear")){
            reimburseBill.set("whtaxbear", this.whTaxBear);
        }



        // Unused tax is withheld minus used; for example 50 withheld with 20 used gives 30.
        BigDecimal balanceTax = applyExpense.getBigDecimal("withholdingtaxamount")
                .subtract(applyExpense.getBigDecimal("whtaxusedamount"));
        BigDecimal curBalanceTax = applyExpense.getBigDecimal("curwithholdingtaxamount")
                .subtract(applyExpense.getBigDecimal("curwhtaxusedamount"));

        offRow.set("balancewhtaxamount", balanceTax);
        offRow.set("curbalancewhtaxamount", curBalanceTax);

        // The tax type is resolved again from the bill; billRemainWhTax is shared, so amounts
        // taken here lower what later rows of the same bill can take.
        WithholdingTaxField whTaxField = configBO.getCalWithholdingTaxType(reimburseBill).getWhTaxField();
        Map<String, BigDecimal> remainWhTax = billRemainWhTax.get((Long)reimburseBill.getPkValue());
        offRow.set("accwhtaxamount", takeRemainWhTax(remainWhTax, whTaxField.headTotalTaxAmount, balanceTax));
        offRow.set("curaccwhtaxamount", takeRemainWhTax(remainWhTax, whTaxField.headCurTotalTaxAmount, curBalanceTax));
    }

    /**
     * Takes up to amount from the remainder under key, updates the remainder, and returns the part
     * taken.
     */
    private static BigDecimal takeRemainWhTax(Map<String, BigDecimal> remainWhTax, String key, BigDecimal amount) {
        BigDecimal remain = remainWhTax == null ? null : remainWhTax.get(key);
        if (remain == null) {
            return BigDecimal.ZERO;
        }
        // A negative remainder counts as zero; with remain 100 and balances 60 then 70, the
        // results are 60 and 40, and later rows get 0.
        BigDecimal used = amount.min(remain.max(BigDecimal.ZERO));
        remainWhTax.put(key, remain.subtract(used));
        return used;
    }
}
