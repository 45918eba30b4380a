/*
 * Checks a bill's expense rows against their fee standards during an operation and marks bills
 * whose rows go over. onPreparePropertys loads every field plus the row seq, and onAddValidators
 * registers the inner validator. The validator works bill by bill: required dimensions, per-row
 * limits, other-standard and combined limits, usage counts, then summary groups and, if enabled,
 * rows sharing a dimension key. The summary and same-dimension checks write the plug-in's overStd
 * flag and overStdBills set, and beginOperationTransaction, which runs after validation, reads
 * them to set stdover. Per-row overruns only set the row's isover and add a message; they never
 * reach that set.
 */
package kd.fi.er.opplugin.amount.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准控制：提交时按费用标准校验费用明细（FeeStandControlValidate），超标的单据表头记为超标（stdover）。
 */
public class FeeStandControlOp extends AbstractOperationServicePlugIn {

    /**
     * 校验中合并控制或同维度汇总超标时置为 true，开始事务时本次操作中超标的单据表头记为超标
     */
    private Boolean overStd = Boolean.FALSE;

    /**
     * Bills whose summary or same-dimension totals went over. Membership is by object reference,
     * not equals, so a bill is marked later only if the transaction hands over the same instance
     * the validator saw.
     */
    private final Set<DynamicObject> overStdBills = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Loads every field of the bill and operation, plus the expense row seq. The validator uses
     * seq as the row number in messages, as the key of its per-row maps, and as a 1-based index
     * into the row collection.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        e.getFieldKeys().add("expenseentryentity.seq");
    }

    /**
     * The validator is an inner class, so the checks it runs can write overStd and overStdBills on
     * this plug-in instance.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FeeStandControlValidate());
    }

    /**
     * Runs after the validators. The overStd gate skips the loop when no summary or same-dimension
     * check went over; otherwise only bills recorded in overStdBills get stdover = true.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (overStd) {
            for (DynamicObject bill : e.getDataEntities()) {
                if (overStdBills.contains(bill)) {
                    bill.set("stdover", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * In this file, only the summary and same-dimension checks call this, and always with TRUE.
     */
    void setOverStd(Boolean overStd) {
        this.overStd = overStd;
    }

    /**
     * 字段的显示名称：明细行上的字段取行的，否则取单据头的
     */
    static String formatEntryAmount(DynamicObject entry, String key) {
        // Resolves a label for a message. It looks on the row's type first, then on the parent
        // bill's type, and returns the key itself when neither has the property. For example,
        // "controlamt" on a row gives the row field's localized display name.
        IDataEntityProperty property = entry.getDynamicObjectType().getProperty(key);
        if (property == null) {
            property = ((DynamicObject) entry.getParent()).getDynamicObjectType().getProperty(key);
        }
        return property == null ? key : property.getDisplayName().getLocaleValue();
    }

    /**
     * 维度取值：明细行上的字段取行的值，否则取单据头的值
     */
    static Object getEntryField(DynamicObject entry, String field) {
        // Row fields win over header fields of the same name. The result is null when neither the
        // row nor the bill has the field, and checkMustInput treats that as not filled.
        if (entry.getDynamicObjectType().getProperty(field) != null) {
            return entry.get(field);
        }
        DynamicObject bill = (DynamicObject) entry.getParent();
        return bill.getDynamicObjectType().getProperty(field) == null ? null : bill.get(field);
    }

    /**
     * 单据-费用标准控制校验。
     * <br/><br/>
     * 维度：
     * <br/>
     * 1. 费用细项
     * <br/>
     * 2. 细项币别
     * <br/>
     * 3. 单据公司
     * <br/>
     * 4. 自定义维度
     *
     * @see FeeStandardHelper#collectDimension(DynamicObject)
     *
     */
    class FeeStandControlValidate extends AbstractValidator {
        /**
         * Checks each bill separately. Messages go to that bill's ExtendedDataEntity, and a
         * missing dimension ends the checks for that bill only.
         */
        @Override
        public void validate() {
            // Ids of every bill in this batch. The count check drops these from its database query
            // and counts the in-memory versions instead, so a bill being submitted is neither
            // missed nor counted twice.
            Set<Object> pks = Stream.of(getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());

            for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();

                // 校验单据公司
                if (bill.getDynamicObject("company") == null) {
                    // Every later step uses the company's pk, both for the fee standard switch and
                    // for the warning-or-error parameter, so a bill without a company is skipped
                    // after this error.
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                                    "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                    continue;
                }

                // The checks below run only when fee standards are turned on for this business
                // item and company.
                boolean openFeeStand = FeeStandardHelper.isOpenFeeStand(bill.getDynamicObject("bizitem"), (Long) bill.getDynamicObject("company").getPkValue());
                if (openFeeStand) {
                    DynamicObject company = bill.getDynamicObject("company");
                    Date bizdate = bill.getDate("bizdate");
                    DynamicObject bizItem = bill.getDynamicObject("bizitem");
                    List<String> dimensions = FeeStandardHelper.collectDimension(bizItem);

                    // Only rows whose expense item has isreimburseamountctl "3" are checked. A row
                    // with no expense item maps to the string "null" and is dropped, so every
                    // index into this list refers to the filtered rows, not the bill's full
                    // collection.
                    List<DynamicObject> expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity")
                            .stream()
                            .filter(v -> "3".equals(
                                    v.getDynamicObject("expenseitem") == null ? "null" : v.getDynamicObject("expenseitem").getString("isreimburseamountctl")))
                            .collect(Collectors.toList());

                    // 维度逻辑-是否必录
                    if (checkMustInput(extendedDataEntity, dimensions, expenseentryentity)) {
                        // One unfilled dimension value stops all amount checks for this bill,
                        // since rows cannot be matched to a standard without it.
                        continue;
                    }

                    // 按照维度对明细分组
                    ArrayListMultimap<String, Integer> dimensionKeyMap = ArrayListMultimap.create();
                    // Both maps are keyed by seq. The multimap collects the seqs of rows that
                    // share a total dimension key, and checkDupEntryByNotSumControl reads it
                    // later.
                    Map<Integer, DimensionMonster> dimensionMonsterMap = Maps.newHashMapWithExpectedSize(expenseentryentity.size());
                    for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                        DynamicObject entry = expenseentryentity.get(rowIndex);
                        int seq = entry.getInt("seq");
                        DimensionMonster dimensionMonster = new DimensionMonster(entry, dimensions,
                                company, bizItem, entry.getDynamicObject("feestandid"), bill.getDynamicObject("applier"), bizdate);
                        dimensionMonsterMap.put(seq, dimensionMonster);
                        dimensionKeyMap.put(dimensionMonster.getTotolDimensionKey(), seq);
                    }

                    for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                        DynamicObject entry = expenseentryentity.get(rowIndex);
                        int seq = entry.getInt("seq");

                        // 校验费用是否超标（合并控制、实报实销的标准不在此处校验）
                        if (FeeStandardHelper.overFeeAmount(entry.getBigDecimal(FeeStandardHelper.getReimburseAmtKey()),
                                entry.getBigDecimal(FeeStandardHelper.getControlAmtKey()))
                                && (entry.getDynamicObject("feestandid") == null || !entry.getDynamicObject("feestandid").getBoolean("summarycontrol") && !entry.getDynamicObject("feestandid").getBoolean("actualreimexpense"))) {
                            // This branch covers rows with no fee standard and rows whose standard
                            // is neither summary-controlled nor actual-expense. Summary rows are
                            // checked as a group in checkSummaryControl, and actual-expense rows
                            // are never checked.
                            entry.set("isover", true);
                            String tips = String.format(ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                                    formatEntryAmount(entry, getTipAmtKey()), formatEntryAmount(entry, "controlamt"));
                            addOverStdTips(extendedDataEntity, tips);
                        } else {
                            // Reached when the row is not over on its own, or when its standard is
                            // summary or actual-expense. Only a non-actual standard with
                            // otherstand gets the other-fee checks.
                            if (entry.getDynamicObject("feestandid") != null && entry.getDynamicObject("feestandid").getBoolean("otherstand") && !entry.getDynamicObject("feestandid").getBoolean("actualreimexpense")) {
                                // 校验其他标准
                                if (entry.getBigDecimal(FeeStandardHelper.getOtherFeeAmtKey())
                                        .compareTo(entry.getBigDecimal(FeeStandardHelper.getOtherControlAmtKey())) > 0) {
                                    // compareTo needs both the other fee and the other control
                                    // amount to be non-null.
                                    entry.set("isover", true);
                                    String tips = String.format(ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                                            formatEntryAmount(entry, "otherfeeamount"), formatEntryAmount(entry, "othercontrolamt"));
                                    addOverStdTips(extendedDataEntity, tips);
                                }

                                // With wineway "1", the other fee and the reimbursed amount
                                // together must fit the control amount. For example, 300 + 150 =
                                // 450 against a control of 400 is over. Summary-controlled rows
                                // are excluded because the group check adds their other fees
                                // itself.
                                if ("1".equals(entry.get("wineway")) && !entry.getDynamicObject("feestandid").getBoolean("summarycontrol")) {
                                    BigDecimal totalAmt = entry.getBigDecimal(FeeStandardHelper.getOtherFeeAmtKey()).add(entry.getBigDecimal(FeeStandardHelper.getReimburseAmtKey()));
                                    // 报销金额与其他标准之和大于控制金额
                                    if (totalAmt.compareTo(entry.getBigDecimal(FeeStandardHelper.getControlAmtKey())) > 0) {
                                        entry.set("isover", true);
                                        String tips = String.format(ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq,
                                                formatEntryAmount(entry, "otherfeeamount").concat("+").concat(formatEntryAmount(entry, getTipAmtKey()))
                                                , formatEntryAmount(entry, "controlamt"));
                                        addOverStdTips(extendedDataEntity, tips);
                                    }
                                }
                            }
                            // 校验费用次数
                            DimensionMonster dimensionMonster = dimensionMonsterMap.get(seq);
                            DynamicObject feeStand = dimensionMonster.getFeeStand();
                            if (feeStand != null && !feeStand.getBoolean("actualreimexpense")) {
                                int ctlNum = feeStand.getInt("ctlnumber");
                                // A ctlnumber of 0 or less means no limit on how often the
                                // standard can be used.
                                if (ctlNum > 0) {
                                    // 数据库单据
                                    DynamicObjectCollection query = QueryServiceHelper.query(getEntityKey(),
                                            "id",
                                            dimensionMonster.getBillFilter());
                                    // Database matches by the filter, minus this batch's bills,
                                    // are loaded in full so their rows can be compared dimension
                                    // by dimension.
                                    Object[] pkArr = query.stream()
                                            .filter( v -> !pks.contains(v.get("id")))
                                            .map( v -> v.get("id"))
                                            .collect(Collectors.toList()).toArray();
                                    List<DynamicObject> sameDeminsionBillsFromDB = matchSameDeminsionBill(entry, bill, dimensions, BusinessDataServiceHelper.load(pkArr, bill.getDynamicObjectType()));
                                    List<DynamicObject> sameDeminsionBillsFromCurSubmit = matchSameDeminsionBill(entry, bill, dimensions, getDataEntities());

                                    // Counts bills other than this one that already used the same
                                    // standard. For example, with ctlnumber 2, one matching saved
                                    // bill and one matching bill in this batch give 2 >= 2, so
                                    // this bill would be the third use and is flagged, listing
                                    // both bill numbers.
                                    if (sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size() >= ctlNum) {
                                        String tips = String.format(ResManager.loadKDString("第[%1s]行已超费用控制次数，已使用单据：[%2s]", "FeeStandardControlOp_overstdtip_1", "fi-er-opplugin"),
                                                seq, getBillNos(sameDeminsionBillsFromDB, sameDeminsionBillsFromCurSubmit));
                                        addOverStdTips(extendedDataEntity, tips);
                                    }
                                }
                            }
                        }
                    }

                    // Summary control works on the filtered rows, after and independent of the
                    // per-row checks.
                    checkSummaryControl(extendedDataEntity, expenseentryentity);

                    // The feestand.checkDup setting turns on this same-dimension total check and
                    // also changes how sumControlamt adds control amounts.
                    if (checkDup()) {
                        checkDupEntryByNotSumControl(extendedDataEntity, dimensionKeyMap);
                    }
                }
            }
        }

        /**
         * 校验必填
         */
        private boolean checkMustInput(ExtendedDataEntity extendedDataEntity, List<String> dimensions, List<DynamicObject> expenseentryentity) {
            // Checks every row against every dimension and adds one error per gap before
            // returning, so the user sees all missing values at once. An empty string counts as
            // missing.
            boolean mustInput = false;
            for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
                DynamicObject entry = expenseentryentity.get(rowIndex);
                for (String field : dimensions) {
                    Object value = getEntryField(entry, field);
                    if (value == null || StringUtils.isEmpty(value.toString())) {
                        mustInput = true;
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%1s行，请填写“%2s”。", "FeeStandardControlOp_mustinputtips", "fi-er-opplugin"),
                                entry.get("seq"), formatEntryAmount(entry, field)));
                    }
                }
            }
            return mustInput;
        }

        private String getBillNos(List<DynamicObject> sameDeminsionBillsFromDB, List<DynamicObject> sameDeminsionBillsFromCurSubmit) {
            // Saved bills come first, then bills from this batch, joined with commas for the count
            // message.
            List<String> list = Lists.newArrayListWithExpectedSize(sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size());
            sameDeminsionBillsFromDB.stream().forEach(v -> {
                list.add(v.getString("billno"));
            });
            sameDeminsionBillsFromCurSubmit.stream().forEach(v -> {
                list.add(v.getString("billno"));
            });
            return StringUtils.join(list, ",");
        }

        /**
         * 查询满足条件的单据
         */
        private List<DynamicObject> matchSameDeminsionBill(DynamicObject entry, DynamicObject curBill, List<String> dimensions, Object[] bills) {
            // Takes either ExtendedDataEntity items (this batch) or plain DynamicObjects (loaded
            // from the database), so one loop serves both sources. The current bill is always
            // skipped by pk.
            List<DynamicObject> sameDeminsionBills = Lists.newArrayListWithExpectedSize(4);
            for (Object obj : bills) {
                DynamicObject bill = null;
                if (obj instanceof ExtendedDataEntity) {
                    bill = ((ExtendedDataEntity) obj).getDataEntity();
                } else {
                    bill = (DynamicObject) obj;
                }
                if (!bill.getPkValue().equals(curBill.getPkValue())) {
                    if (matchDeminsion(entry, curBill, bill, dimensions)) {
                        sameDeminsionBills.add(bill);
                    }
                }
            }
            return sameDeminsionBills;
        }

        /**
         * 是否满足维度
         */
        private boolean matchDeminsion(DynamicObject entry, DynamicObject curBill, DynamicObject bill, List<String> dimensions) {
            // Another bill matches when it has the same company and business item and at least one
            // of its rows matches the current row.
            return FeeStandardHelper.equals(curBill.get("company"), bill.get("company"))
                    && FeeStandardHelper.equals(curBill.get("bizitem"), bill.get("bizitem"))
                    && existSameEntry(entry, bill.getDynamicObjectCollection("expenseentryentity"), dimensions);
        }

        /**
         * 存在相同费用明细行
         */
        private boolean existSameEntry(DynamicObject curEntry, DynamicObjectCollection entrys, List<String> dimensions) {
            // Scans all of the other bill's rows without the isreimburseamountctl filter. A match
            // needs the same expense item, the same currency and equal values on every dimension.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // The currency compared is feestandcurrency under head-currency control and
                // entrycurrency otherwise, the same choice getTipAmtKey makes for the amount
                // label.
                boolean dimensionEq = FeeStandardHelper.equals(entry.get("expenseitem"), curEntry.get("expenseitem"))
                        && FeeStandardHelper.equals(entry.get(FeeStandardHelper.headCurrencyControl() ? "feestandcurrency" : "entrycurrency"),
                        curEntry.get(FeeStandardHelper.headCurrencyControl() ? "feestandcurrency" : "entrycurrency"))
                        && dimensionEq(curEntry, entry, dimensions);
                if (dimensionEq) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 维度值相等
         */
        private boolean dimensionEq(DynamicObject curEntry, DynamicObject entry, List<String> dimensions) {
            // Header-level dimensions compare the two bills' header values through getEntryField.
            // An empty dimension list matches every pair.
            boolean dimensionEq = true;
            for (String field : dimensions) {
                if (!FeeStandardHelper.equals(getEntryField(entry, field), getEntryField(curEntry, field))) {
                    dimensionEq = false;
                    break;
                }
            }
            return dimensionEq;
        }

        private void addOverStdTips(ExtendedDataEntity extendedDataEntity, String tips) {
            // When the company's feestandardcontroltype parameter is "3", overruns are only
            // warnings, with the "。" full stop removed. Otherwise they are errors that block the
            // operation.
            if (justWarning((Long) extendedDataEntity.getDataEntity().getDynamicObject("company").getPkValue())) {
                addWarningMessage(extendedDataEntity, tips.replace("。", ""));
            } else {
                addErrorMessage(extendedDataEntity, tips);
            }
        }

        private boolean justWarning(Long companyId) {
            return "3".equals(ErCommonUtils.getEMParameter(companyId, "feestandardcontroltype"));
        }

        /**
         * 校验合并控制
         */
        private void checkSummaryControl(ExtendedDataEntity extendedDataEntity, List<DynamicObject> expenseentryList) {
            // Both guards return before any state is written, so a bill with no summary-controlled
            // rows can't be added to overStdBills here.
            if (expenseentryList == null || expenseentryList.isEmpty()) {
                return;
            }
            // 过滤合并控制且非实报实销的明细
            List<DynamicObject> expenseentrys = expenseentryList.stream()
                    .filter(v -> v.getDynamicObject("feestandid") != null &&
                            v.getDynamicObject("feestandid").getBoolean("summarycontrol") && !v.getDynamicObject("feestandid").getBoolean("actualreimexpense"))
                    .collect(Collectors.toList());
            if (expenseentrys == null || expenseentrys.isEmpty()) {
                return;
            }
            Map<String, List<DynamicObject>> summaryControlMap = new HashMap<>();
            for (DynamicObject expense : expenseentrys) {
                List<Long> ids;
                // Rows are grouped by their standard's related standards. The ids are sorted and
                // joined, so {9,4} and {4,9} both give the key "4,9". A row whose standard has no
                // related standards forms its own group, keyed by the row's pk.
                DynamicObjectCollection relatedstandards = expense.getDynamicObject("feestandid").getDynamicObjectCollection("relatedstandard");
                if (relatedstandards != null && !relatedstandards.isEmpty()) {
                    ids = Lists.newArrayListWithExpectedSize(relatedstandards.size());
                    for (DynamicObject relatedstandard : relatedstandards) {
                        ids.add(relatedstandard.getLong("FBASEDATAID_id"));
                    }
                    Collections.sort(ids);
                    String key = StringUtils.join(ids,",");
                    List<DynamicObject> value = summaryControlMap.get(key);
                    if (value == null) {
                        value = Lists.newArrayListWithExpectedSize(2);
                    }
                    value.add(expense);
                    summaryControlMap.put(key, value);
                } else {
                    List<DynamicObject> value = summaryControlMap.get(expense.getPkValue().toString());
                    if (value == null) {
                        value = Lists.newArrayListWithExpectedSize(2);
                    }
                    value.add(expense);
                    summaryControlMap.put(expense.getPkValue().toString(), value);
                }
            }

            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = summaryControlMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> summaryExpenseEntryList = entry.getValue();
                // The group total is the sum of reimbursed amounts, plus other fees only from rows
                // with wineway "1". reduce returns an empty Optional only for an empty list, and
                // orElse turns that into zero.
                BigDecimal expeapproveamount = summaryExpenseEntryList.stream()
                        .map(e -> ((BigDecimal) e.get(FeeStandardHelper.getReimburseAmtKey())))
                        .reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
                BigDecimal otheramount = summaryExpenseEntryList.stream()
                        .filter( l -> "1".equals(l.get("wineway")))
                        .map(e -> ((BigDecimal) e.get(FeeStandardHelper.getOtherFeeAmtKey())))
                        .reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
                BigDecimal controlamt = sumControlamt(summaryExpenseEntryList);
                // When FeeStandardHelper.overFeeAmount reports the total over the group's control
                // sum, the bill is flagged for stdover as well as given a message.
                if (FeeStandardHelper.overFeeAmount(expeapproveamount.add(otheramount), controlamt)) {
                    setOverStd(Boolean.TRUE);
                    overStdBills.add(extendedDataEntity.getDataEntity());
                    List<Integer> seqList = summaryExpenseEntryList.stream().map(v -> v.getInt("seq")).collect(Collectors.toList());
                    // A one-row group uses the per-row message. A larger group lists its seqs and
                    // shows both totals without trailing zeros, e.g. "550" and "400". The label
                    // includes the other fee only when that total is above zero.
                    if (seqList.size() == 1) {
                        addOverStdTips(extendedDataEntity, String.format(ResManager.loadKDString("第%1s行，“%2s”超出“%3s”。", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), summaryExpenseEntryList.get(0).getInt("seq"),
                                BigDecimal.ZERO.compareTo(otheramount) < 0 ?
                                        formatEntryAmount(summaryExpenseEntryList.get(0), FeeStandardHelper.getOtherFeeAmtKey()).concat("+").concat(formatEntryAmount(summaryExpenseEntryList.get(0), getTipAmtKey())) :
                                        formatEntryAmount(summaryExpenseEntryList.get(0), getTipAmtKey()),
                                formatEntryAmount(summaryExpenseEntryList.get(0), "controlamt")));
                    } else {
                        addOverStdTips(extendedDataEntity, String.format(ResManager.loadKDString("第%1$s行，“%2$s”合计（%3$s）超出“%4$s”合计（%5$s）。", "FeeStandardControlOp_overstdtip1", "fi-er-opplugin"), StringUtils.join(seqList, ","),
                                BigDecimal.ZERO.compareTo(otheramount) < 0 ?
                                        formatEntryAmount(summaryExpenseEntryList.get(0), FeeStandardHelper.getOtherFeeAmtKey()).concat("+").concat(formatEntryAmount(summaryExpenseEntryList.get(0), getTipAmtKey())) :
                                        formatEntryAmount(summaryExpenseEntryList.get(0), getTipAmtKey()), expeapproveamount.add(otheramount).stripTrailingZeros().toPlainString(),
                                formatEntryAmount(summaryExpenseEntryList.get(0), "controlamt"), controlamt.stripTrailingZeros().toPlainString()));
                    }
                }
            }
        }

        /**
         * 标准额度累加逻辑
         */
        private BigDecimal sumControlamt(List<DynamicObject> summaryExpenseEntryList) {
            // With checkDup on, each distinct fee standard's control amount counts once, taken
            // from the first row that uses it, and rows without a standard add nothing. For
            // example, two rows on one standard with control 400 give 400 instead of 800.
            if (checkDup()) {
                // 去除控制标准重复项
                Set<Object> dupSet = Sets.newHashSetWithExpectedSize(summaryExpenseEntryList.size());
                BigDecimal controlamt = BigDecimal.ZERO;
                for (int i = 0; i < summaryExpenseEntryList.size(); i++) {
                    DynamicObject feeStand = summaryExpenseEntryList.get(i).getDynamicObject("feestandid");
                    if (feeStand != null && dupSet.add(feeStand.getPkValue())) {
                        controlamt = controlamt.add(summaryExpenseEntryList.get(i).getBigDecimal(FeeStandardHelper.getControlAmtKey()));
                    }
                }
                return controlamt;
            } else {
                return summaryExpenseEntryList.stream()
                        .map(e -> ((BigDecimal) e.get(FeeStandardHelper.getControlAmtKey())))
                        .reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            }
        }

        /**
         * 非合并控制时，同维度的多行明细汇总后校验
         */
        private void checkDupEntryByNotSumControl(ExtendedDataEntity extendedDataEntity,
                                                  ArrayListMultimap<String, Integer> dimensionKeyMap) {
            // Runs only when checkDup is on. Each dimension key shared by two or more rows is
            // checked as one total, and keys with a single row are skipped.
            Set<String> keySet = dimensionKeyMap.keySet();
            for (String totolDimensionKey : keySet) {
                List<Integer> seqList = dimensionKeyMap.get(totolDimensionKey);
                if (seqList.size() > 1) {
                    DynamicObjectCollection entrys = extendedDataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
                    // Indexes the bill's full row collection with seq - 1, so it assumes seq is
                    // the row's 1-based position there. The first row's standard decides whether
                    // the group is checked at all.
                    DynamicObject feestand = entrys.get(seqList.get(0) - 1).getDynamicObject("feestandid");
                    boolean isNotSummaryControl = feestand != null && !feestand.getBoolean("summarycontrol") && !feestand.getBoolean("actualreimexpense");
                    if (isNotSummaryControl) {
                        BigDecimal expeapproveamount = BigDecimal.ZERO;
                        BigDecimal otheramount = BigDecimal.ZERO;
                        for (Integer seq : seqList) {
                            expeapproveamount = expeapproveamount.add(entrys.get(seq - 1).getBigDecimal(FeeStandardHelper.getReimburseAmtKey()));
                            if ("1".equals(entrys.get(seq - 1).get("wineway"))) {
                                otheramount = otheramount.add(entrys.get(seq - 1).getBigDecimal(FeeStandardHelper.getOtherFeeAmtKey()));
                            }
                        }
                        // The group total is compared with the first row's control amount alone,
                        // not a sum. For example, rows 2 and 3 with 200 and 250 against 400 give
                        // 450 > 400, so it is over, and the seqs show as "[2, 3]".
                        BigDecimal controlamt = entrys.get(seqList.get(0) - 1).getBigDecimal(FeeStandardHelper.getControlAmtKey());
                        if (FeeStandardHelper.overFeeAmount(expeapproveamount.add(otheramount), controlamt)) {
                            setOverStd(Boolean.TRUE);
                            overStdBills.add(extendedDataEntity.getDataEntity());
                            addOverStdTips(extendedDataEntity, String.format(ResManager.loadKDString("第%1s行维度重复，%2s的汇总金额（%3s）超过%4s的金额（%s）。", "FeeStandardControlOp_dupentrytips", "fi-er-opplugin"),
                                    seqList, formatEntryAmount(entrys.get(0), getTipAmtKey()),
                                    expeapproveamount.add(otheramount).stripTrailingZeros().toPlainString(),
                                    formatEntryAmount(entrys.get(0), "controlamt"),
                                    controlamt.stripTrailingZeros().toPlainString()));
                        }
                    }

                }
            }
        }

        /**
         * Only the message label for the reimbursed amount depends on this. The value being
         * compared always comes from FeeStandardHelper.getReimburseAmtKey().
         */
        private String getTipAmtKey() {
            if (FeeStandardHelper.headCurrencyControl()) {
                // 本位币
                return "currexpenseamount";
            } else {
                return "expenseamount";
            }
        }

        /**
         * Read from the standard config on each call. It gates the same-dimension check and the
         * de-duplicated control sum.
         */
        private boolean checkDup() {
            return ErStdConfig.getBoolean("feestand.checkDup");
        }
    }
}
