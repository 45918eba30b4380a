/*
 * Checks trip reimbursement bills at submit time and records error messages on each bill that
 * fails. validate runs each bill in turn through header checks (trip area when trip-standard
 * control applies, positive approved amount), then per-trip checks on dates, exchange rates,
 * transport tax, zero trip amounts and amount sums, then payee rows against the cash amount,
 * disabled banks, order reimbursement and write-off applications. Company-level system parameters
 * decide which of these checks run. Every check written inline in validate moves on to the next
 * bill after its first message, while the helpers called near the end can add several messages
 * without stopping the rest.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.Recorder;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 *  提交校验器
 */
public class TripReimburseSubmitValidator extends AbstractValidator {

    /**
     * The bills label lets the nested loops jump straight to the next bill, so the checks written
     * inline here add at most one message per bill; helper methods called afterwards may add more.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        bills: for (ExtendedDataEntity dataEntity : dataEntities) {
            // 行程报销单头部DO
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 公司ID
            Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
            // 行程信息分录DO
            DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
            //校验标准行程标准专用
            if ((StringUtils.equals((dynamicObject.getString("billkind")), "0") || ErEntityTypeUtils.isCardGridTripReimburseBill(dynamicObject.getDynamicObjectType().getName()))
                    && SystemParamterUtil.isEnableTripStandard(companyId) && SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL) {
                // Runs only for bill kind "0" or card-grid trip bills when trip standards are
                // enabled with a control level other than NO_CONTROL. Builds 1-based row numbers
                // of trips with no area, e.g. rows 0 and 2 missing gives "1,3".
                String msg = IntStream.range(0, tripEntrys.size()).filter(idx -> tripEntrys.get(idx).getDynamicObject("tripentryarea") == null).mapToObj(idx -> String.valueOf(idx + 1)).collect(Collectors.joining(","));
                if (!StringUtils.isBlank(msg)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程卡片分录第%s行出差地域不能为空，请修改。", "TripReimburseSubmitValidator_22", "fi-er-opplugin"), msg));
                    continue;
                }
            }
            // When the company requires a positive reimbursement, a null or non-positive
            // approveamount fails; 0.00 fails as well, because compareTo ignores scale.
            boolean isFlag = SystemParamterUtil.isReimburseAmountLargerZero(companyId);
            BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
            if (isFlag && (approveAmount == null || approveAmount.compareTo(BigDecimal.ZERO) <= 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于0，请修改。", "TripReimburseSubmitValidator_20", "fi-er-opplugin"));
                continue;
            }
            // Loops over trip entries; each trip's detail rows are summed and flagged for month
            // settlement separately, and the first failing trip ends the bill's checks.
            int tripEntrySize = tripEntrys.size();
            for (int index = 0; index < tripEntrySize; index++) {
                // 单据形式
                String billKind = dynamicObject.getString("billkind");

                //出差开始时间 结束时间 必录
                if (ErEntityTypeUtils.isTripReimburseBill(dataEntity.getDataEntity().getDynamicObjectType().getName())
                        && "0".equals(billKind)
                        && (tripEntrys.get(index).getDate("enddate") == null
                        || null == tripEntrys.get(index).getDate("startdate"))) {
                    // Start and end dates are required only on the trip reimbursement bill type
                    // with bill kind "0"; the message uses the 1-based trip number.
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%s段行程开始时间，结束时间不能为空。", "TripReimburseSubmitValidator_19", "fi-er-opplugin"),index+1));
                    continue bills;
                }
                // 标记是否月结费用
                Boolean isMonthSettlement = Boolean.FALSE;
                // 明细总报销本位币金额
                BigDecimal totalEntryAmount = BigDecimal.ZERO;
                //获取分录数据行
                DynamicObjectCollection entrys = tripEntrys.get(index).getDynamicObjectCollection("entryentity");
                // For each detail row: require an exchange rate, check tax on item "002", mark
                // month settlement and add entryamount to the trip's total.
                for (DynamicObject entry : entrys) {
                    BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
                    //汇率不能为空
                    if(exchangeRate == null){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("汇率不能为空","TripReimburseSubmitValidator_1","fi-er-opplugin"));
                        continue bills;
                    }
                    //校验交通费的税额
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    //行程月结结算类型
                    String monthType = entry.getString("settlementtype");
                    //非行程月结时 交通费校验
                    if (expenseitem != null && !"2".equalsIgnoreCase(monthType)
                            && "002".equalsIgnoreCase(expenseitem.getString("number"))) {
                        // 原币
                        BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
                        // Null amounts count as zero so that the tax comparison below can run.
                        if(oriEntryAmount == null){
                            oriEntryAmount = BigDecimal.ZERO;
                        }
                        // 明细分录增值税金额
                        BigDecimal taxAmount = entry.getBigDecimal("taxamount");
                        if(taxAmount == null){
                            taxAmount = BigDecimal.ZERO;
                        }
                        // Tax is compared with the absolute original amount, so an amount of -50
                        // with tax 10 passes and with tax 60 fails. This applies only when the
                        // item number is "002" and the settlement type is not "2"
                        // (case-insensitive).
                        if (taxAmount.compareTo(oriEntryAmount.abs()) > 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于税额。", "TripReimburseSubmitValidator_2", "fi-er-opplugin"));
                            continue bills;
                        }
                    }
                    // 获取是否月结费用过滤条件
                    if ("2".equals(entry.getString("settlementtype"))) {
                        // One row with settlement type "2" is enough to exempt the whole trip from
                        // the zero-amount check below, but not from the sum check.
                        isMonthSettlement = Boolean.TRUE;
                    }
                    // 获取本位币合计
                    BigDecimal entryAmount = entry.getBigDecimal("entryamount");
                    // Every row is summed, including settlement type "2" rows, so the sum check
                    // compares the trip amount against all of its rows.
                    totalEntryAmount = totalEntryAmount.add(entryAmount);
                }
                // 行程金额 = 明细费用总金额,排除月结费用的校验
                BigDecimal tripAmount  = BigDecimal.ZERO;
                //获取当前行程的金额值
                if(null != tripEntrys.get(index)){
                    // getBigDecimal may return null here; the zero check below and the sum check
                    // after it both allow for that.
                    tripAmount = tripEntrys.get(index).getBigDecimal("tripamount");
                }
                // A null or zero trip amount fails unless isInvoiceAmoutZero holds. The wording
                // depends on whether the bill is a new-style trip reimbursement, and setting
                // validate.cancel.amountlargezero to true suppresses the error.
                if (!isMonthSettlement && (tripAmount == null || tripAmount.compareTo(BigDecimal.ZERO) == 0)) {
                    // 行程金额为0，除非明细全部来自发票云且发票总金额为0，否则报错
                    String tripInfo = null;
                    if(!isInvoiceAmoutZero(dynamicObject, tripEntrys, index)) {
                        if (DailyBillServiceHelper.isNewTripReim(dynamicObject)) {
                            tripInfo = String.format(ResManager.loadKDString("全部差旅明细金额均为0，需至少一项不为0，请进行修改。", "TripReimburseSubmitValidator_14", "fi-er-opplugin"), index + 1);
                        } else {
                            tripInfo = String.format(ResManager.loadKDString("第%s段行程金额为0，请修改或删除后再提交。", "TripReimburseSubmitValidator_12", "fi-er-opplugin"), index + 1);
                        }
                        //配置可跳过行程金额为0的报错
                        if (!ErStdConfig.getBoolean("validate.cancel.amountlargezero")) {
                            this.addErrorMessage(dataEntity, tripInfo);
                            continue bills;
                        }
                    }
                }

                //行程金额应等于明细金额之和
                if(null != tripAmount) {
                    // A null tripAmount that passed the zero-amount check above skips the sum
                    // check. compareTo ignores scale, so 100 and 100.00 are equal.
                    if (tripAmount.compareTo(totalEntryAmount) != 0) {
                        // For example, a trip amount of 300 against rows of 100 and 150 (sum 250)
                        // fails.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("行程金额应等于明细金额之和。", "TripReimburseSubmitValidator_4", "fi-er-opplugin"));
                        continue bills;
                    }
                }
            }
            //校验付款信息累计金额与单头付现金额
            BigDecimal accAmounts = BigDecimal.ZERO;
            // The header cash amount must equal the sum of receiveamount over all payee rows; the
            // checks below compare it with accAmounts.
            BigDecimal encashAmount = dynamicObject.getBigDecimal("encashamount");

            //检查收款信息是否被禁用
            List<Integer> indexs = new ArrayList<>();
            DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            if (null != accountEntrys && !accountEntrys.isEmpty()) {

                //校验付款信息里面是否填写收款币别
                int index = 1;
                // Each payee row needs a currency. The loop also sums receive amounts and records
                // the 1-based positions of rows whose bank is disabled; those positions are
                // reported only after the amount check passes.
                for (DynamicObject accountEntry : accountEntrys) {
                    DynamicObject payCurrency = accountEntry.getDynamicObject("accountcurrency");
                    if (payCurrency == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息币种。", "TripReimburseSubmitValidator_8", "fi-er-opplugin"));
                        continue bills;
                    }
                    accAmounts = accAmounts.add(accountEntry.getBigDecimal("receiveamount"));

                    //检查收款信息是否被禁用
                    DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                    if (payerbank != null && !payerbank.getBoolean("enable")) {
                        indexs.add(index);
                    }
                    index++;
                }

            } else {
                // With no payee rows accAmounts stays zero, so only a non-zero cash amount fails;
                // an encash amount of 0 passes.
                if (encashAmount.compareTo(accAmounts) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息。", "TripReimburseSubmitValidator_5", "fi-er-opplugin"));
                    continue;
                }
            }

            // compareTo ignores scale, so 100 and 100.00 count as equal.
            if (encashAmount.compareTo(accAmounts) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额本位币之和应等于付现金额。", "TripReimburseSubmitValidator_9", "fi-er-opplugin"));
                continue;
            }

            if (!indexs.isEmpty()) {
                // indexs.toString() gives e.g. "[1, 3]". The first regex keeps only digits, '|'
                // and commas, giving "1,3", and the second swaps in a full-width comma, giving
                // "1，3".
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "TripReimburseSubmitValidator_21", "fi-er-opplugin", new Object[]{indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")}));
                continue;
            }
            // New-style trip reimbursements get per-row required-field checks. Those messages do
            // not stop the remaining checks for this bill.
            if (DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
                this.newTripReimMustInputValidator(dataEntity);
            }
            //校验订单报销情况
            String message = TripNotReimbursedOrderUtil.getOrderExistReim(dynamicObject);
            // A non-null message from the order utility means some orders on this bill fail its
            // reimbursement check.
            if (null != message) {
                this.addErrorMessage(dataEntity, message);
                continue;
            }
            // A parameter value of 0 turns on the unreimbursed-order check here and the
            // downstream-bill check in validatWriteOffApply.
            int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId,"reqbilltoreimbursecount");
            if(reqbilltoreimbursecount == 0){
                // 已分录申请单，存在订单属当前报销单出差明细表不存在的明细出差订单
                DynamicObjectCollection writeOffApplys = dynamicObject.getDynamicObjectCollection("writeoffapply");
                if(!writeOffApplys.isEmpty()){
                    // Collects the non-blank application bill numbers; orders linked to these
                    // through oabillnum are the candidates.
                    Set<String> reqBillNos =  writeOffApplys.stream().filter(e -> StringUtils.isNotBlank(e.getString("applybillno")))
                            .map(e -> e.getString("applybillno")).collect(Collectors.toSet());
                    QFilter orderFilter = new QFilter("oabillnum", "in", reqBillNos);
                    DynamicObjectCollection tripentrys = dynamicObject.getDynamicObjectCollection("tripentry");
                    Set<String> ordernums = new HashSet<>(16);
                    // Order numbers already on this bill's detail rows are excluded through a "not
                    // in" filter, so only orders missing from the bill remain.
                    for(DynamicObject tripentry : tripentrys){
                        DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
                        ordernums.addAll(entryentities.stream().filter(e -> StringUtils.isNotBlank(e.getString("ordernum")))
                                .map(e -> e.getString("ordernum")).collect(Collectors.toSet()));
                    }
                    if(!ordernums.isEmpty()){
                        orderFilter.and(new QFilter("ordernum", "not in", ordernums));
                    }
                    // Adds the order-status and product-type conditions, then combines them with
                    // the application and exclusion filter.
                    QFilter planeFilter = new QFilter("orderstatus", "!=", "30000")
                            .and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
                    planeFilter.and(orderFilter);
                    // Any order returned counts as not reimbursed; the message lists their order
                    // numbers joined with "、".
                    List<DynamicObject> dynamicObjects = TripNotReimbursedOrderUtil.queryNotReimbursedOrders(planeFilter,orderFilter,orderFilter,orderFilter,orderFilter,companyId,true);
                    if (!dynamicObjects.isEmpty()) {
                        List<String> orders = dynamicObjects.stream().filter(e -> StringUtils.isNotBlank(e.getString("ordernum")))
                                .map(e -> e.getString("ordernum")).collect(Collectors.toList());
                        String errorMsg = String.format(ResManager.loadKDString("存在商旅订单没有报销，请选择订单后重新提交：%1$s。", "TripReimburseSubmitValidator_10", "fi-er-opplugin"), StringUtils.join(orders.toArray(), "、"));
                        this.addErrorMessage(dataEntity,errorMsg);
                        continue;
                    }
                }
            }

            // The return value is not used; failures show up only as messages added inside the
            // method.
            validatWriteOffApply(dataEntity);
            // 出差人与上游申请单校验
            validateTravelersRelationTripReq(dataEntity);
        }
    }

    /**
     * When the company parameter travelersrelationtripreq is on and the bill has write-off
     * applications, every traveler on every detail row must appear among the travelers of those
     * applications. Travelers are compared by primary key. Each unmatched traveler adds its own
     * message with 1-based trip and row numbers, so one row can produce several messages.
     */
    private void validateTravelersRelationTripReq(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject company = bill.getDynamicObject("company");
        boolean travelersRelationTripReq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(company), "travelersrelationtripreq");
        DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
        if (travelersRelationTripReq && CollectionUtils.isNotEmpty(writeOffApply)) {
            Set<Object> travelerIds = writeOffApply.stream().flatMap(w -> w.getDynamicObjectCollection("applytravelers").stream().map(a -> a.getDynamicObject("fbasedataid").getPkValue())).collect(Collectors.toSet());
            DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
            // Recorder holds the counters because lambdas cannot reassign local variables, which
            // must be effectively final.
            Recorder<Integer> tripIndex = new Recorder<>(1);
            tripentries.forEach(tripentry -> {
                Recorder<Integer> entryIndex = new Recorder<>(1);
                tripentry.getDynamicObjectCollection("entryentity").forEach(entryentity -> {
                    entryentity.getDynamicObjectCollection("trip2travelers").forEach(traveler -> {
                        if (!travelerIds.contains(traveler.getDynamicObject("fbasedataid").getPkValue())) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程%1$s：第%2$s行明细有出差人不在上游出差申请单中，请修改。", "TripReimburseSubmitValidator_25", "fi-er-opplugin"),
                                    tripIndex.getRecord(), entryIndex.getRecord()));
                        }
                    });
                    // The row counter advances for every detail row whether or not it matched, and
                    // it restarts at 1 for each trip.
                    entryIndex.setRecord(entryIndex.getRecord() + 1);
                });
                tripIndex.setRecord(tripIndex.getRecord() + 1);
            });
        }
    }

    /**
     * 新差旅报销必录字段校验
     */
    private void newTripReimMustInputValidator(ExtendedDataEntity dataEntity) {
        // Checks only rows that have an expense item and an original amount above zero. A
        // transport-attribute item needs a departure place. Items that are not other-attribute
        // need a destination and both period dates. Each missing field adds its own message with
        // the row's 1-based position within its trip.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        if (!tripEntrys.isEmpty()) {
            for (DynamicObject tripEntry : tripEntrys) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                for(int i = 0; i < entrys.size(); i++){
                    DynamicObject entry = entrys.get(i);
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    // ZERO.compareTo(x) < 0 means x > 0, so rows with zero or negative amounts are
                    // skipped.
                    if (expenseitem != null && BigDecimal.ZERO.compareTo(entry.getBigDecimal("orientryamount")) < 0) {
                        boolean isVehicle = vehicleAttibute(expenseitem);
                        boolean isOther = otherAttibute(expenseitem);
                        // 交通属性费用必填出发地
                        if((entry.get("trip2from") == null) && isVehicle){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请在第%s行录入“出发地”。", "TripReimburseSubmitValidator_16", "fi-er-opplugin"), i + 1));
                        }
                        if ((entry.get("trip2to") == null)) {
                            //如果是所选费用是其它属性，目的地不必录
                            if (!isOther) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“目的地”。", "TripReimburseSubmitValidator_17", "fi-er-opplugin"), i + 1));
                            }
                        }
                        if((entry.get("trip2startdate") == null) || (entry.get("trip2enddate") == null)){
                            if (!isOther) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“行程期间”。", "TripReimburseSubmitValidator_18", "fi-er-opplugin"), i + 1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *  判断费用属性是否是交通属性
     */
    private boolean vehicleAttibute(DynamicObject expenseitem) {
        // True when the item's attribute value is in the transport attribute list.
        return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
    }

    /**
     *  判断费用属性是否是杂费属性
     */
    protected boolean otherAttibute(DynamicObject expenseitem) {
        // True when the item's attribute value is in the other-fee attribute list; such items need
        // no destination or trip period.
        return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
    }

    /**
     * 判断费用属性是否是补助属性
     */
    protected boolean subsidyAttribute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
    }

    /**
     * Returns true only when the trip has detail rows, every row comes from the invoice cloud, and
     * the linked invoices total zero. Row ids map through invoiceitementry to invoice head ids,
     * and matching invoiceentry rows supply totalamount. If no invoice matches, the total is zero
     * and the result is true; one invoice of 100 makes it false.
     */
    private boolean isInvoiceAmoutZero(DynamicObject dataEntity, DynamicObjectCollection tripEntry, int index) {
        DynamicObjectCollection items = tripEntry.get(index).getDynamicObjectCollection("entryentity");
        if(items == null || items.size() == 0){
            return false;
        }

        boolean invoiceCloud = items.stream().allMatch(v -> StringUtils.equals(v.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()));
        if(invoiceCloud){
            // Null and 0 row ids are dropped before matching against invoice item links.
            Set<Long> itemIdSet = items.stream().map(v -> (Long) v.getPkValue()).filter(v -> v !=null && v != 0).collect(Collectors.toSet());
            Set<Long> invoiceIdSet = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> itemIdSet.contains(v.get("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            BigDecimal invoiceTotal = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(v -> invoiceIdSet.contains(v.getPkValue())).map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            return invoiceTotal.compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    /**
     * Skipped, returning true, when reqbilltoreimbursecount is above 0. Otherwise the applications
     * are grouped by source bill type, and each group is checked for other active downstream trip
     * reimbursements. It returns false after the first group that reports an error. A group with
     * no bill numbers makes it return true at once, without checking the groups after it.
     */
    private Boolean validatWriteOffApply(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(bill.get("company")),"reqbilltoreimbursecount");
        if(reqbilltoreimbursecount > 0){
            return true;
        }
        DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
        if (writeOffApply != null && !writeOffApply.isEmpty()) {
            Map<Object, List<DynamicObject>> map = writeOffApply.stream().collect(Collectors.groupingBy(v -> {
                // A missing srcapplybilltype property or an empty value falls back to
                // er_tripreqbill as the source entity.
                String applyBillType =
                        (v.getDynamicObjectType().getProperty("srcapplybilltype") == null || StringUtils
                                .isEmpty(v.getString("srcapplybilltype"))) ? "er_tripreqbill"
                                : v.getString("srcapplybilltype");
                return applyBillType;
            }));
            for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
                Set<String> applyBillNo = entry.getValue().stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
                if (applyBillNo.isEmpty()) {
                    return true;
                }
                if (checkTripReqReimbursed(dataEntity, bill, (String) entry.getKey(), applyBillNo))
                    return false;
            }
        } else {
            return true;
        }
        return true;
    }

    private boolean checkTripReqReimbursed(ExtendedDataEntity dataEntity, DynamicObject bill, String sourceEntity, Set<String> applyBillNo) {
        // Finds the ids of the source applications by bill number, then asks the BOTP tracker for
        // their downstream bills.
        DynamicObjectCollection bills = QueryServiceHelper.query(sourceEntity, "id", new QFilter[]{new QFilter("billno", "in", applyBillNo)});
        Set<Long> applyBillId = bills.stream().map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Map<String, HashSet<Long>> targetBills =
                BFTrackerServiceHelper.findTargetBills(sourceEntity, applyBillId.stream().toArray(Long[]::new));
        if (targetBills != null && targetBills.containsKey("er_tripreimbursebill")) {
            Set<Long> targetBillId = targetBills.get("er_tripreimbursebill");
            // 排除当前单据
            Object id = bill.get("id");
            if (id != null) {
                // Removes the current bill's own id so that resubmitting this reimbursement does
                // not count as an existing downstream bill.
                targetBillId.remove(ErCommonUtils.getPk(id));
            }
            QFilter qFilter = new QFilter("id", "in", targetBillId);
            // Downstream reimbursements with status 'H' are not counted; any other remaining bill
            // raises the error and returns true.
            qFilter.and("billstatus", "!=", Character.valueOf('H'));
            DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[]{qFilter});
            if (targetBill.size() > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。", "TripReimburseSubmitValidator_24", "fi-er-opplugin"));
                return true;
            }
        }
        return false;
    }

}
