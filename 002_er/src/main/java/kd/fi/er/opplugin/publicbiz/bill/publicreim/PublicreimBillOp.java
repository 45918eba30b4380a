/*
 * Validates public reimbursement bills during an operation and computes each bill's unpaid amount
 * before the operation transaction starts. onPreparePropertys adds field keys to load,
 * onAddValidators registers PublicReimValidator, and beforeExecuteOperationTransaction calls
 * PublicBillUtil.calNonpayAmount on every bill. The validator runs its checks on one bill at a
 * time in a fixed order: contract receipt matching, write-off contract numbers, currency
 * consistency, asset rows, applicant company, and counterparty against invoice issuer names. Most
 * failed checks record one error or warning and then skip the rest of that bill's checks, while
 * the final invoice check can report several rows.
 */
package kd.fi.er.opplugin.publicbiz.bill.publicreim;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Operation plugin that links field preparation, validator registration and the unpaid-amount
 * calculation for the public reimbursement operation.
 */
public class PublicreimBillOp extends AbstractOperationServicePlugIn {

    /**
     * The field key list is fetched before the helper call and "invoiceentry.seq" is then appended
     * to it, so that key is among the requested fields whatever the helper adds.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        fieldKeys.add("invoiceentry.seq");
    }

    /**
     * Registers a fresh validator instance per operation, so the validator's local sets and maps
     * start empty for each run.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublicReimValidator());
    }

    /**
     * 对公报销单据校验器
     */
    static class PublicReimValidator extends AbstractValidator {

        /**
         * Checks every bill independently; the label on the outer loop lets nested loops abandon
         * the current bill with "continue bills" after the first blocking error, and later bills
         * are still checked.
         */
        @Override
        public void validate() {
            ExtendedDataEntity[] billsExtendedDataEntity = getDataEntities();
            bills: for (ExtendedDataEntity billExtendedDataEntity : billsExtendedDataEntity) {
                DynamicObject bill = billExtendedDataEntity.getDataEntity();
                DynamicObjectCollection expEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection accEntrys = bill.getDynamicObjectCollection("accountentry");
                Object detailtype = bill.get("detailtype");
                // The receipt matching applies only to the contract detail type; the comparison
                // ignores case.
                if (StringUtils.equalsIgnoreCase(detailtype.toString(), "biztype_contract")) {
                    DynamicObjectCollection writeOffEntrys = bill.getDynamicObjectCollection("writeoffmoney");
                    // Source entry ids from write-off rows and receipt rows are gathered into sets
                    // so each expense row is matched with a set lookup instead of a scan.
                    Set<Long> writeSrcEntryIds = writeOffEntrys.stream().map(v -> v.getLong("srcofsrcentryid")).collect(Collectors.toSet());
                    Set<Long> accSrcEntryIds = accEntrys.stream().map(v -> v.getLong("recsrcentryid")).collect(Collectors.toSet());
                    // With no receipt rows the whole matching block is skipped, so a contract bill
                    // without receipt info passes this check.
                    if (accEntrys.size() > 0) {
                        // 存在收款信息
                        for (DynamicObject expEntry : expEntrys) {
                            Long expEntrySrcEntryId = expEntry.getLong("wbsrcentryid");
                            // An expense row passes if its source entry id appears among the
                            // receipt ids or the write-off ids; a row found in neither stops the
                            // bill with an error naming that row's seq.
                            if (!accSrcEntryIds.contains(expEntrySrcEntryId) && !writeSrcEntryIds.contains(expEntrySrcEntryId)) {
                                addErrorMessage(billExtendedDataEntity, String.format(
                                        ResManager.loadKDString("费用明细分录第%s行：没有找到对应的收款信息。",
                                                "PublicreimBillOp_11", //
                                                "fi-er-opplugin", //
                                                new Object[0]), expEntry.getInt("seq")));
                                continue bills;
                            }
                            // When several receipt rows share the expense row's source id, only
                            // the first is compared; a row covered only by write-off gives an
                            // empty list and skips the amount check.
                            List<DynamicObject> accEntrySet = accEntrys.stream().filter(v -> expEntrySrcEntryId.compareTo(Long.valueOf(v.getLong("recsrcentryid"))) == 0)
                                    .collect(Collectors.toList());
                            if (accEntrySet != null && accEntrySet.size() > 0) {
                                BigDecimal expAmount = expEntry.getBigDecimal("expeapproveamount");
                                DynamicObject accEntry = accEntrySet.get(0);
                                BigDecimal accAmount = accEntry.getBigDecimal("orireceiveamount");
                                DynamicObject company = bill.getDynamicObject("company");
                                // The contract parameter is read per company and only when the
                                // company is set. When it returns "0", a receipt amount above the
                                // approved expense amount blocks the bill, e.g. approved 100 with
                                // receipt 120 gives compare < 0 and an error on the receipt row.
                                String contractType = company == null ? null : SystemParamterUtil.getRelationContract((Long) company.getPkValue());
                                if ("0".equals(contractType) && expAmount.compareTo(accAmount) < 0) {
                                    addErrorMessage(billExtendedDataEntity, String.format(
                                            ResManager.loadKDString("收款信息第%s行的“付款金额”大于“报销金额”，不能进行付款。",
                                                    "PublicreimBillOp_8", //
                                                    "fi-er-opplugin", //
                                                    new Object[0]), accEntry.getInt("seq")));
                                    continue bills;
                                }
                            }
                        }
                    }
                }

                String writeofftype = (String) bill.get("writeofftype");
                DynamicObjectCollection contractentryEntrys = bill.getDynamicObjectCollection("contractentry");
                DynamicObjectCollection writeoffEntrys = bill.getDynamicObjectCollection("writeoffmoney");
                // The sets start empty so the later unions and size checks work when an entry
                // collection is null or empty.
                Set<Long> concurrency = Sets.newHashSet();
                Set<Long> expcurrency = Sets.newHashSet();
                Set<Long> acccurrency = Sets.newHashSet();
                Set<Long> totalIds = Sets.newHashSet();
                Set<String> expcontractnoList = Sets.newHashSet();
                if (expEntrys != null && expEntrys.size() > 0) {
                    // Rows without a currency are filtered out before reading the primary key, and
                    // the key is cast to Long, so duplicate currencies collapse to one id.
                    expcurrency = expEntrys.stream().filter(e -> e.get("entrycurrency") != null)
                            .map(p -> ((DynamicObject) p.get("entrycurrency")).getPkValue())
                            .map(v -> (Long) v).collect(Collectors.toSet());
                    expcontractnoList = expEntrys.stream().map(p -> p.getString("entrycontractno")).collect(Collectors.toSet());
                }
                if (accEntrys != null && accEntrys.size() > 0) {
                    acccurrency = accEntrys.stream().filter(e -> e.get("accountcurrency") != null)
                            .map(p -> ((DynamicObject) p.get("accountcurrency")).getPkValue())
                            .map(v -> (Long) v).collect(Collectors.toSet());
                }
                if (contractentryEntrys != null && contractentryEntrys.size() > 0) {
                    concurrency = contractentryEntrys.stream().filter(e -> e.get("contractexpcurrency") != null)
                            .map(v -> ((DynamicObject) v.get("contractexpcurrency")).getPkValue())
                            .map(v -> (Long) v).collect(Collectors.toSet());
                }
                // For pushed framework-contract bills, every write-off contract number must
                // already be an expense contract number. Merging both sets shows this: expense {A,
                // B} and write-off {B, C} merge to {A, B, C}, size 3 > 2, so the bill gets an
                // error.
                if ("true".equals(bill.getString("ispush")) && bill.getBoolean("frameworkcontract")) {
                    //校验冲预付/冲借款的“合同号/立项号”不能超出费用明细的合同号或立项号
                    if (writeoffEntrys != null && writeoffEntrys.size() > 0) {
                        Set<String> loancontractnoList = writeoffEntrys.stream().map(p -> p.getString("loancontractno")).collect(Collectors.toSet());
                        Set<String> totalcontractnoIds = Sets.newHashSet();
                        totalcontractnoIds.addAll(loancontractnoList);
                        totalcontractnoIds.addAll(expcontractnoList);
                        if (totalcontractnoIds.size() > expcontractnoList.size()) {
                            addErrorMessage(billExtendedDataEntity,
                                    ResManager.loadKDString("冲预付/冲借款明细的合同号/立项号不允许超出费用明细的合同号/立项号范围，请修改。",
                                            "EM-P-484387", //
                                            "fi-er-opplugin", //
                                            new Object[0]));
                            continue;
                        }
                    }
                }
                // The currency check runs only when contract rows exist and the write-off type
                // equals ORGI_WO's value.
                if (contractentryEntrys != null && contractentryEntrys.size() > 0 && WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
                    totalIds.addAll(concurrency);
                    totalIds.addAll(expcurrency);
                    totalIds.addAll(acccurrency);
                    // Pushed framework-contract bills only need one expense currency. All other
                    // bills need a single currency across the expense, contract and receipt rows
                    // together, e.g. expense {X} with contract {Y} merges to size 2 and fails.
                    if ("true".equals(bill.getString("ispush")) && bill.getBoolean("frameworkcontract")) {
                        if (expcurrency.size() > 1) {
                            addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("所有费用明细分录“币种”必须一致。", "EM-P-666355", //
                                    "fi-er-opplugin", //
                                    new Object[0]));
                            continue;
                        }
                    } else if (totalIds.size() > 1) {
                        addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("所有费用明细分录币种、关联合同分录币种、收款信息分录币种必须一致。", "RelationContractAmountValidator_13" //
                                , "fi-er-opplugin", new Object[0]));
                        // 直接返回，不再继续校验
                        continue;
                    }
                }

                Object reimburseType = bill.get("reimbursetype");
                // Reimburse type is matched against "asset" ignoring case; other types skip the
                // whole asset block.
                if (reimburseType != null && StringUtils.equalsIgnoreCase("asset", reimburseType.toString())) {
                    // 资产报销
                    DynamicObject assetOrg = bill.getDynamicObject("assetorg");
                    if (assetOrg == null) {
                        addErrorMessage(billExtendedDataEntity, //
                                ResManager.loadKDString("资产组织不能为空。",
                                        "PublicreimBillOp_10", //
                                        "fi-er-opplugin", //
                                        new Object[0]));
                        continue;
                    }
                    DynamicObjectCollection assetEntry = bill.getDynamicObjectCollection("assetentry");
                    // An asset bill with no asset rows skips every remaining check, including the
                    // company and invoice checks.
                    if (assetEntry == null || assetEntry.size() < 1) {
                        continue;
                    }
                    // Remembers the first non-zero exchange rate seen per asset currency; a stored
                    // zero is treated as unset and overwritten by the next row's rate.
                    HashMap<DynamicObject, BigDecimal> currencyAndExchangedRateRecorder = new HashMap<>();
                    // Sums expense approved amounts with reduce; an empty expense list yields 0.
                    BigDecimal sumOfExpeApproveCurAmount = expEntrys.stream()
                            .map(e -> e.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal::add)
                            .orElseGet(() -> BigDecimal.valueOf(0L));
                    BigDecimal sumOfAssetCurrAmount = BigDecimal.ZERO;
                    BigDecimal sumOfAssettaxamount = BigDecimal.ZERO;
                    // The loop starts at the collection's start row index, and messages report i +
                    // 1 as the row number.
                    for (int i = assetEntry.getStartRowIndex(); i < assetEntry.size(); i++) {
                        DynamicObject row = assetEntry.get(i);
                        String assetName = row.getString("asset_name");
                        DynamicObject assetUnit = row.getDynamicObject("asset_unit");
                        if (StringUtils.isBlank(assetName) || assetUnit == null) {
                            addErrorMessage(billExtendedDataEntity, //
                                    String.format(ResManager.loadKDString("请填写第%s行“资产明细”中的“资产名称”和“计量单位”。",
                                            "PublicreimBillOp_13", //
                                            "fi-er-opplugin", //
                                            new Object[0]), i + 1));
                            continue bills;
                        }
                        sumOfAssetCurrAmount = sumOfAssetCurrAmount
                                .add(row.getBigDecimal("assetcurrexpenseamount"));
                        sumOfAssettaxamount = sumOfAssettaxamount
                                .add(row.getBigDecimal("assettaxamount"));
                        DynamicObject assetCurrency = row.getDynamicObject("assetcurrency");
                        BigDecimal assetExchangedRate = row.getBigDecimal("assetexchangerate");
                        BigDecimal oldExchangedRate = currencyAndExchangedRateRecorder.get(assetCurrency);
                        if (oldExchangedRate == null || BigDecimal.ZERO.compareTo(oldExchangedRate) == 0) {
                            currencyAndExchangedRateRecorder.put(assetCurrency, assetExchangedRate);
                        } else if (oldExchangedRate.compareTo(assetExchangedRate) != 0) {
                            addErrorMessage(billExtendedDataEntity, ResManager.loadKDString("资产信息同一种币种请录入相同汇率。", "PublicreimBillOp_15", //
                                    "fi-er-opplugin", //
                                    new Object[0]));
                            continue bills;
                        }
                    }
                    // 报账总金额与资产总金额相差超过0.05时只弹警告不阻断（仅暂存或已退回状态）；配置为“2”时跳过后续校验
                    if (!"2".equals(ErStdConfig.get("TassetsCheck"))) {
                        String billStatus = bill.getString("billstatus");
                        // Absolute gap between the approved expense total and the asset total,
                        // compared against 0.05: 100.00 against 99.90 gives 0.10, so compare is 1.
                        int compare = sumOfExpeApproveCurAmount.subtract(sumOfAssetCurrAmount).abs().compareTo(new BigDecimal("0.05"));
                        // A gap above 0.05 warns only for status A or D and ends checks for the
                        // bill. In any other status the gap gives no message and checking
                        // continues to the tax totals.
                        if (compare > 0
                                && (ErBillStatusEnum.A.toString().equals(billStatus)
                                || ErBillStatusEnum.D.toString().equals(billStatus))) {
                            addWarningMessage(billExtendedDataEntity,
                                    ResManager.loadKDString("报账总金额不等于资产总金额。",
                                            "PublicreimBillOp_16", //
                                            "fi-er-opplugin", //
                                            new Object[0]));
                            continue;
                        }
                        BigDecimal sumOfExpeTaxamount = expEntrys.stream()
                                .map(e -> e.getBigDecimal("taxamount")).reduce(BigDecimal::add)
                                .orElseGet(() -> BigDecimal.valueOf(0L));
                        // Tax totals must match exactly, with no tolerance; a mismatch warns and
                        // ends checks for the bill, while equal totals fall through to the company
                        // check.
                        if (sumOfExpeTaxamount.compareTo(sumOfAssettaxamount) != 0) {
                            addWarningMessage(billExtendedDataEntity, ResManager
                                    .loadKDString("费用明细中税额不等于资产信息中税额。", "PublicreimBillOp_17", //
                                            "fi-er-opplugin", //
                                            new Object[0]));
                            continue;
                        }
                    } else {
                        // With the config set to "2", asset bills skip both total comparisons and
                        // all later checks, including the company check.
                        continue;
                    }
                }
                // The company message is loaded from the form plugin's resource project, not this
                // plugin's.
                if (bill.getDynamicObject("company") == null) {
                    addErrorMessage(billExtendedDataEntity,
                            ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                                    "ErReimburseBaseBillEdit_0",
                                    "fi-er-formplugin",
                                    new Object[]{}));
                    continue;
                }

                //「往来单位」与发票信息第N行「开票公司」不一致，是否提交
                DynamicObject wlunit = bill.getDynamicObject("billpayerid");
                // A null or "0" setting disables the issuer comparison. "1" turns mismatches into
                // warnings, and any other value makes them errors.
                String isSameWLUnitInvoice = KingdeeInvoiceCloudConfig.getIsSameWLUnitInvoice(bill);
                if (!(isSameWLUnitInvoice == null) && !"0".equals(isSameWLUnitInvoice)) {
                    // Without a counterparty or its name there is nothing to compare, so the
                    // invoice rows are not read.
                    if (!(wlunit == null) && !(StringUtils.isEmpty(wlunit.getString("name")))) {
                        DynamicObjectCollection invoiceentry = bill.getDynamicObjectCollection("invoiceentry");
                        if (!(invoiceentry == null) && !(invoiceentry.size() == 0)) {
                            // Every invoice row is checked, so one bill can receive a message for
                            // each mismatching row.
                            for (int i = 0; i < invoiceentry.size(); i++) {
                                if (!StringUtils.isEmpty(invoiceentry.get(i).getString("makeoutcompname"))) {
                                    // Only the issuer name is normalized: ASCII parentheses become
                                    // full-width ones and all spaces are removed, so "AB (C)"
                                    // compares as "AB（C）". The counterparty name is compared as
                                    // stored.
                                    String makeoutcompname = invoiceentry.get(i)
                                            .getString("makeoutcompname").replaceAll("\\(", "（")
                                            .replaceAll("\\)", "）").replaceAll(" ", "");
                                    if (!(StringUtils.isEmpty(makeoutcompname)) && !makeoutcompname.equals(wlunit.getString("name"))) {
                                        if ("1".equals(isSameWLUnitInvoice)) {
                                            buildWarnMessage(billExtendedDataEntity, i + 1);
                                        } else {
                                            buildErrorMessage(billExtendedDataEntity, i + 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        /**
         * Formats the blocking issuer-mismatch message with the 1-based invoice row number given
         * by the caller.
         */
        public void buildErrorMessage(ExtendedDataEntity dataEntity, int rowIndex) {
            String fmt = ResManager.loadKDString("“往来单位”与发票信息第%s行“开票公司”不一致，请修改后提交。",
                    "PublicReimOpValidator_0", "fi-er-opplugin", new Object[0]);
            addErrorMessage(dataEntity, String.format(fmt, rowIndex));
        }

        /**
         * Same message shape as the error variant but recorded as a warning, so the caller uses it
         * when the setting is "1".
         */
        public void buildWarnMessage(ExtendedDataEntity dataEntity, int rowIndex) {
            String fmt = ResManager.loadKDString("“往来单位”与发票信息第%s行“开票公司”不一致，是否提交？",
                    "PublicReimOpValidator_1", "fi-er-opplugin", new Object[0]);
            addWarningMessage(dataEntity, String.format(fmt, rowIndex));
        }
    }

    /**
     * Runs before the operation's transaction, after validation, so the unpaid amount is computed
     * on each bill that reaches this step.
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // The parent handler runs first, and the unpaid-amount calculation then runs for every
        // data entity in the arguments.
        super.beforeExecuteOperationTransaction(e);
        final DynamicObject[] objects = e.getDataEntities();
        for (final DynamicObject bill : objects) {
            // 计算未付款金额
            PublicBillUtil.calNonpayAmount(bill);
        }
    }
}
