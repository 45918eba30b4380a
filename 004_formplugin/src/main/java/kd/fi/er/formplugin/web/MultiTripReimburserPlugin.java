/*
 * When the toolbar item "multravelersrecipt" is clicked on a trip reimbursement bill, the
 * accountentry rows are cleared and rebuilt, one per payer. groupAmountByTravels walks tripentry
 * and its detail rows, skipping month-settlement rows. addValueToMap gives each trip's approved
 * amount to its single traveler, or to the applier when there is none, and gives travelers on
 * shared trips zero. buildMultiAccountEntry then appends one account row per payer from that
 * payer's first default account and converts the amount into the row currency. Payers without such
 * an account are named in a confirm box, and each account row's acccostcompany is copied from the
 * first detail row listing that payer.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.SettlementTypeEnum;

/**
 * @description: 添加多出差报销人，生成多套多币种收款信息form plugin
 */
public class MultiTripReimburserPlugin extends AbstractBillPlugIn {

    /**
     * Key of the toolbar whose item clicks reach itemClick; see registerListener.
     */
    private static final String T_MAIN = "advcontoolbarap2";
    /**
     * Item key that triggers the regeneration of the receiving rows.
     */
    private static final String MULTRAVELERSRECIPT = "multravelersrecipt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick never fires for items on this toolbar.
        this.addItemClickListeners(T_MAIN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CommonServiceHelper.setIsMulTravelers(getModel(), getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals(MULTRAVELERSRECIPT, evt.getItemKey())) {
            // Clearing first matters because buildMultiAccountEntry only appends rows, so a second
            // click would otherwise duplicate every payer's row.
            deleteOldReciptInformation();
            queryAlltripInformationAndAddReciptInformation();
        }
    }

    /**
     * 按出差人生成收款信息并填充成本公司
     */
    private void queryAlltripInformationAndAddReciptInformation() {
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");

        // Payer id to summed amount, taken from trips with at most one traveler.
        Map<Long, BigDecimal> reimburserAmountMaps = new HashMap<>(2);
        // Payer id to zero, for every traveler found on a trip with several travelers.
        Map<Long, BigDecimal> noAmountMaps = new HashMap<>(2);
        this.groupAmountByTravels(applier, reimburserAmountMaps, noAmountMaps);
        // putAll lets the zero entries replace summed ones: a traveler with 300 on a solo trip who
        // also appears on a shared trip ends up with 0.
        reimburserAmountMaps.putAll(noAmountMaps);

        // Collects payers for whom no account row could be built, for the message in showConfirm.
        List<Long> reimburseIds = new ArrayList<>(2);
        // HashMap iteration order is unspecified, so the new rows do not follow the order of the
        // trips.
        reimburserAmountMaps.forEach((reimburserId, approveCurrAmount) -> {
            if (!buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
                reimburseIds.add(reimburserId);
            }
        });
        //为收款信息里填充成本公司
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        Map<Long, DynamicObject> payerIdMapAccCostCompany = new HashMap<>(reimburserAmountMaps.size());
        tripEntry.stream().forEach(card -> {
            DynamicObjectCollection detailEntry = card.getDynamicObjectCollection("entryentity");
            detailEntry.stream().forEach(row -> {
                DynamicObject accCostCompany = row.getDynamicObject("travelcostcompany");
                // Maps every traveler on this detail row to the row's travel cost company; the
                // merge function absorbs a traveler listed twice on the same row.
                Map<Long, DynamicObject> map =
                        row.getDynamicObjectCollection("trip2travelers").stream()
                                .filter(Objects::nonNull)
                                .collect(
                                        Collectors.toMap(traver -> traver.getLong("fbasedataid_id"), traver -> accCostCompany,
                                                (v1, v2) -> accCostCompany));
                // The first company found for a payer wins, in trip-card then detail-row order,
                // because payers already in the map are filtered out.
                map.entrySet().stream()
                        .filter(entry -> payerIdMapAccCostCompany.get(entry.getKey()) == null)
                        .forEach(entry -> {
                            DynamicObject object = payerIdMapAccCostCompany.put(entry.getKey(), entry.getValue());
                        });
            });
        });
        DynamicObjectCollection accEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
        IntStream.range(0, accEntry.size()).forEach(idx -> {
            // The user id is reached through the row's payer record and then that record's own
            // payer field.
            Long payerId =
                    accEntry.get(idx).getDynamicObject("payer").getDynamicObject("payer").getLong("id");
            if (payerIdMapAccCostCompany.get(payerId) != null) {
                // set writes straight into the data object, so the view is refreshed for this row
                // explicitly.
                accEntry.get(idx).set("acccostcompany", payerIdMapAccCostCompany.get(payerId));
                this.getView().updateView("acccostcompany", idx);
            }
        });
        // Runs after all rows exist, so a payer whose row was not built appears only in the
        // message.
        showConfirm(reimburseIds);
    }

    /**
     * 分组统计
     *
     * @param applier               申请人
     * @param reimburserAmountMaps  收款人ID与分配金额Map
     * @param noAmountMaps          收款人ID与分配金额Map
     */
    protected void groupAmountByTravels(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps,
                                        Map<Long, BigDecimal> noAmountMaps) {
        // New-style and card-grid bills hold travelers and amounts per detail row; older bills
        // hold travelers per trip card and their amounts on the card's detail rows.
        if (DailyBillServiceHelper.isNewTripReim(this.getModel())
                || ErEntityTypeUtils.isCardGridTripReimburseBill(this.getModel().getDataEntityType().getName())) {
            DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry : tripEntryDOs) {
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    // Month-settlement rows add no amount and no travelers.
                    if (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
                        continue;
                    }
                    DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
                    BigDecimal tripApproveAmount = entry.getBigDecimal("entryappamount");
                    addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount);
                }
            }
        } else {
            DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry : tripEntryDOs) {
                DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                // Single-element array because the lambda below cannot reassign a local variable.
                final BigDecimal[] tripApproveAmount = {BigDecimal.ZERO};
                // Sums entryappamount over the non-month-settlement rows; for example, rows of 100
                // and 50 give 150 for the card.
                entries.stream()
                        .filter(e -> !SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(e.getString("settlementtype")))
                        .forEach(e -> tripApproveAmount[0] = tripApproveAmount[0].add(e.getBigDecimal("entryappamount")));

                addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount[0]);
            }
        }
    }

    protected void addValueToMap(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps,
                                 Map<Long, BigDecimal> noAmountMaps, DynamicObjectCollection travelers,
                                 BigDecimal tripApproveAmount) {
        // With several travelers the amount is not split: each distinct traveler id is only
        // recorded with zero.
        if (travelers.size() > 1) {
            Map<Long, BigDecimal> tripNoAmountMap = travelers.stream()
                    .filter(Objects::nonNull)
                    .map(e -> e.getLong("fbasedataid_id"))
                    .collect(Collectors.toMap(e -> e, e -> BigDecimal.ZERO, (e1, e2) -> e1));
            noAmountMaps.putAll(tripNoAmountMap);
        } else {
            Long reveiverId;
            if (travelers.isEmpty()) {
                // No travelers means the applier receives the trip amount; the primary key is cast
                // to Long.
                reveiverId = (Long) applier.getPkValue();
            } else {
                reveiverId = travelers.get(0).getLong("fbasedataid_id");
            }
            // Amounts for the same payer add up; for example, 200 and then 150 give 350.
            if (reimburserAmountMaps.get(reveiverId) != null) {
                reimburserAmountMaps.put(reveiverId, reimburserAmountMaps.get(reveiverId).add(tripApproveAmount));
            } else {
                reimburserAmountMaps.put(reveiverId, tripApproveAmount);
            }
        }
    }

    /**
     * 提醒未成功收款账户的出差人手工补收款信息 Tip
     */
    protected void showConfirm(List<Long> reimburseIds) {
        if (!reimburseIds.isEmpty()) {
            // Looks up the names of the payers with no account row by their ids.
            Map<Object, DynamicObject> userArray =
                    BusinessDataServiceHelper.loadFromCache("bos_user", "id,name",
                            new QFilter[]{
                                    new QFilter("id", "in", reimburseIds)
                            });
            if (userArray != null && userArray.size() > 0) {
                List<String> userNameList = new ArrayList<>(userArray.size());
                for (Map.Entry<Object, DynamicObject> entry : userArray.entrySet()) {
                    DynamicObject dynamicObject = entry.getValue();
                    userNameList.add(dynamicObject.getLocaleString("name").getLocaleValue());
                }

                // The name list is formatted through List.toString, so two names show as "[A, B]".
                this.getView().showConfirm(String.format(
                        ResManager.loadKDString("%s未自动产生收款信息，请手工添加。", "MultiTripReimburserPlugin_0",
                                "fi-er-formplugin"), userNameList), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * 根据报销卡片获取出差人集合
     *
     * @param tripEntry 报销卡片
     */
    protected DynamicObjectCollection getTravels(DynamicObject tripEntry) {
        DynamicObjectCollection travels = null;
        // For new-style bills the detail rows' trip2travelers collections are merged; for an empty
        // entryentity the method returns null.
        if (DailyBillServiceHelper.isNewTripReim(this.getModel())) {
            //新差旅，读取多B
            DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection trip2travelers = entry.getDynamicObjectCollection("trip2travelers");
                if (travels == null) {
                    travels = trip2travelers;
                } else {
                    // addAll appends into the first detail row's own trip2travelers collection,
                    // which then serves as the result.
                    travels.addAll(trip2travelers);
                }
            }
        } else {
            //老差旅，读取出差人字段
            travels = tripEntry.getDynamicObjectCollection("travelers");
        }

        return travels;
    }

    /**
     * @description: 生成多套多币种收款信息
     */
    private boolean buildMultiAccountEntry(Long reimburserId, BigDecimal approveCurrAmount) {
        IDataModel model = this.getModel();
        // Looks up this payer's default accounts; only the first one is used.
        List<DynamicObject> defaultAccounts =
                PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
        if (defaultAccounts == null || defaultAccounts.isEmpty()) {
            //未找到有效收款信息
            return false;
        }

        DynamicObject defaultAccount = defaultAccounts.get(0);
        if (null == defaultAccount) {
            return false;
        }
        // The new row is filled from the account before currency is read, because
        // getCurrencyPayerAndParam and accquotetype read from that row.
        int rowIndex = model.createNewEntryRow("accountentry");
        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        Map<String, Object> currencyMap =
                AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
        // Converts the bill-currency amount to the account's original currency using the row's
        // exchange rate and quote type.
        BigDecimal approveOriAmount = AmountChangeUtil
                .getOriAmount(approveCurrAmount, currencyMap, (String) model.getValue("accquotetype", rowIndex));
        model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
        model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);

        // Receive amount and unpaid amount start equal, in both bill and original currency.
        model.setValue("receiveamount", approveCurrAmount, rowIndex);
        model.setValue("orireceiveamount", approveOriAmount, rowIndex);
        model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
        model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
        return true;
    }

    /**
     * @description: 删除原有收款信息
     */
    private void deleteOldReciptInformation() {
        // Removes every receiving row, including any the user added by hand.
        this.getModel().deleteEntryData("accountentry");
    }

}
