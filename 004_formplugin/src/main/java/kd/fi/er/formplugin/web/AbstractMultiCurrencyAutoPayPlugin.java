/*
 * Fills the bill's receipt account entry rows automatically when the multi-currency auto-pay
 * toolbar item is clicked. itemClick first refuses the action if the write-off loan entry named by
 * the subclass has rows, though trip request bills always pass. It then asks the subclass for a
 * map from currency key to an amount list and hands it to fillAcctEntry. fillAcctEntry clears
 * accountentry and groups the applier's own payee accounts by currency. It then gives each
 * currency that has an account its own row, but merges the bill's currency and every currency
 * without an account into one shared row.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 多币种自动收款
 */
abstract class AbstractMultiCurrencyAutoPayPlugin extends AbstractFormPlugin {
    /**
     * Compared case-insensitively with the clicked item key; any other item is left to the
     * superclass alone.
     */
    private static final String MULTICURRENCYPAY_BTN = "multicurrencyautopay";

    /**
     * 多币种自动收款按钮点击处理
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(MULTICURRENCYPAY_BTN, itemKey)) {
            IDataModel model = getModel();
            // 核销冲借款单不支持多币种收款
            if (this.isAllowMultiCurrencyAutoPay(model)) {
                DynamicObject billObj = model.getDataEntity(true);
                // 获得多币种支付币种相关金额等信息，map结构(币种,[金额列表])
                Map<Object, List<BigDecimal>> accAmountInfoColl = this.getMuiltCurrencyAccAmountInfoOApplier(billObj);
                // 根据取回的信息创建多个收款信息
                this.fillAcctEntry(accAmountInfoColl, model);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("存在冲借款，不支持多币种收款自动收款。",
                        "AbstractMultiCurrencyPayPlugin_0", "fi-er-formplugin"));
            }
        }
    }

    /**
     * 获得多币种支付币种相关金额等信息
     */
    protected abstract Map<Object, List<BigDecimal>> getMuiltCurrencyAccAmountInfoOApplier(DynamicObject billObj);

    /**
     * 根据币种信息，自动生成多个收款信息分录
     */
    private void fillAcctEntry(Map<Object, List<BigDecimal>> accAmountInfoColl, IDataModel model) {
        // A null or empty map does nothing, so the existing account rows stay untouched.
        if (accAmountInfoColl != null && accAmountInfoColl.size() > 0) {
            // 获得申请人的收款信息
            Long applierId = (Long) ((DynamicObject) model.getValue("applier")).getPkValue();
            // 清除收款信息
            model.deleteEntryData("accountentry");

            // 获得申请人可用的收款信息，只保留属于申请人的收款信息，并按币种进行分组
            List<DynamicObject> payerAccInfo = PayeeServiceHelper.getPayerAccountByPayerID(applierId, false);
            // Accounts without a currency or owned by someone other than the applier are dropped.
            // groupingBy keeps the service's list order within each currency, so the first account
            // in a group is the fallback default.
            Map<Object, List<DynamicObject>> payerInfoGroupByCurcy =
                    payerAccInfo.stream().filter(payerInfo -> payerInfo.getDynamicObject("CURRENCY") != null
                            && payerInfo.getDynamicObject("payer").getPkValue().equals(applierId)).collect(Collectors
                            .groupingBy(payerInfo -> payerInfo.getDynamicObject("CURRENCY").getPkValue()));

            Iterator<Map.Entry<Object, List<BigDecimal>>> iterator = accAmountInfoColl.entrySet().iterator();
            List<String> missCurrency = new ArrayList<>();
            // currencyIndex stays -1 until a row exists for the bill currency. Bill-currency
            // entries and entries with no matching account both write into that one row.
            Object currencyID = ((DynamicObject) model.getValue("currency")).getPkValue();
            int currencyIndex = -1;
            while (iterator.hasNext()) {
                Map.Entry<Object, List<BigDecimal>> entry = iterator.next();
                Object entryCurrencyID = entry.getKey();
                List<BigDecimal> amtList = entry.getValue();
                // 在收款信息中获得对应币种的收款信息
                List<DynamicObject> accInfoList = payerInfoGroupByCurcy.get(entryCurrencyID);
                BigDecimal oriReceiveAmount;
                int rowIndex;
                // 若能找到对应币种的收款信息
                if (accInfoList != null && accInfoList.size() > 0) {
                    // With a matching account, element 0 of the amount list is used as the receive
                    // amount.
                    oriReceiveAmount = amtList.get(0);
                    // 收款币种与原币币种相等时，合并到同一笔收款信息
                    if (currencyID.equals(entryCurrencyID)) {
                        // 第一次需要新创建一个收款信息
                        if (currencyIndex == -1) {
                            currencyIndex = model.createNewEntryRow("accountentry");
                            model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);
                            // 为收款信息赋值。
                            CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex, this.getDefaultPayerFromMuiltCurrrency(accInfoList));
                        } else {
                            // Merging adds to the amount already on the row. For example, 100 from
                            // one entry plus 50 from a later one leaves 150 after the write below.
                            oriReceiveAmount = oriReceiveAmount.add((BigDecimal) model.getValue("orireceiveamount", currencyIndex));
                        }
                        rowIndex = currencyIndex;
                    } else {
                        // 收款币种与原币币种不一致时，按照该币种的收款信息新增一行
                        rowIndex = model.createNewEntryRow("accountentry");
                        model.setValue("payertype", PayerTypeEnum.PAYER.getType(), rowIndex);
                        // 为收款信息赋值
                        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, this.getDefaultPayerFromMuiltCurrrency(accInfoList));
                    }
                } else {
                    // 如果收款信息中没有对应的币种
                    amtList.set(2, BigDecimal.ONE);
                    // 原收款金额
                    oriReceiveAmount = amtList.get(1);
                    if (currencyIndex == -1) {
                        currencyIndex = model.createNewEntryRow("accountentry");
                        model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);
                        // 获取原币币种相关收款信息
                        List<DynamicObject> currencyAcctInfoList = payerInfoGroupByCurcy.get(currencyID);
                        // Neither the entry's currency nor the bill currency has an applier
                        // account, so the row is left without a payer.
                        if (currencyAcctInfoList == null || currencyAcctInfoList.size() == 0) {
                            // 若没有维护原币币种的收款信息
                            model.setValue("payer", null, currencyIndex);
                            // 差旅单据清除收款银行相关信息
                            if ("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType()
                                    .toString()) || "er_tripreimbursebill".equalsIgnoreCase(model.getDataEntityType()
                                    .toString())) {
                                // The payer name is cleared inside beginInit/endInit, so
                                // updateView then refreshes that control on screen explicitly.
                                model.beginInit();
                                model.setValue("payername", null, currencyIndex);
                                model.endInit();
                                getView().updateView("payername", currencyIndex);
                                DynamicObject paymode = (DynamicObject) model.getValue("paymode", currencyIndex);
                                String settlementtype = null;
                                if (paymode != null) {
                                    settlementtype = paymode.getString("settlementtype");
                                }
                                // 结算类型为0时直接结束
                                if ("0".equals(settlementtype)) {
                                    // This return leaves fillAcctEntry entirely. The current row
                                    // gets no amount or rate, later currencies are not processed,
                                    // and no summary message is shown.
                                    return;
                                }
                                // 清除收款账户相关信息
                                model.setValue("payeraccount02", null, currencyIndex);
                                model.setValue("payeraccount", null, currencyIndex);
                                model.setValue("payeraccount01", null, currencyIndex);
                                model.setValue("payerbank", null, currencyIndex);
                            }
                            // 原币币种
                            model.setValue("accountcurrency", currencyID, currencyIndex);
                            String currencyName = ((DynamicObject) model.getValue("accountcurrency", currencyIndex)).getLocaleString("name").getLocaleValue();
                            this.getView().showConfirm(String.format(ResManager.loadKDString("%s币种没有自动产生收款信息，请手工添加。", "AbstractMultiCurrencyPayPlugin_1",
                                    "fi-er-formplugin"), currencyName), MessageBoxOptions.OK);
                        } else {
                            // 根据原币币种维护的收款信息进行填充
                            CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex, this.getDefaultPayerFromMuiltCurrrency(currencyAcctInfoList));
                        }
                    } else {
                        // 原收款金额叠加
                        oriReceiveAmount = oriReceiveAmount.add((BigDecimal) model.getValue("orireceiveamount", currencyIndex));
                    }
                    // The merged row is the target for the amount and rate written after this
                    // branch.
                    rowIndex = currencyIndex;
                    // 收集其他币种，按单据本位币提示
                    DynamicObject entryCurrency = BusinessDataServiceHelper.loadSingleFromCache(entryCurrencyID, "bd_currency");
                    if (entryCurrency != null) {
                        missCurrency.add(entryCurrency.getLocaleString("name").getLocaleValue());
                    }
                }
                // Written on every pass, so the merged row always ends up holding the running
                // total.
                model.setValue("orireceiveamount", oriReceiveAmount, rowIndex);
                // 设置原币与收款币种汇率
                model.beginInit();
                // Element 2 is the rate, either as supplied or the ONE forced above. It is set in
                // init mode like the payer name.
                model.setValue("accexchangerate", amtList.get(2), rowIndex);
                model.endInit();
            }
            // 提示其他币种没有收款信息
            if (!missCurrency.isEmpty()) {
                // The list is formatted with List.toString, so two currency names show inside one
                // pair of square brackets.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s币种没有自动产生收款信息，已按单据本位币换算收款。", "AbstractMultiCurrencyPayPlugin_2",
                        "fi-er-formplugin"), missCurrency), MessageBoxOptions.OK);
            }
        }
    }

    /**
     * 核销冲借款单不支持多币种收款自动收款
     */
    private boolean isAllowMultiCurrencyAutoPay(IDataModel model) {
        // Trip request bills skip the write-off check and are always allowed.
        if ("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType().getName())) {
            return true;
        }

        String writeLoanNumber = this.getWriteOffLoanEntryNumber();
        // If the subclass gives a null or empty entry number, no write-off check is done.
        if (StringUtils.isEmpty(writeLoanNumber)) {
            return true;
        }
        DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity(writeLoanNumber);
        // Any row at all in the write-off entry blocks the action; a null or empty collection
        // allows it.
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 核销冲借款分录实体编号
     *
     * @return 返回核销冲借款分录的实体编号
     */
    protected abstract String getWriteOffLoanEntryNumber();

    /**
     * 获取默认收款信息。
     * 
     * @param accInfoList
     *            收款信息
     * @return 默认收款信息
     */
    private DynamicObject getDefaultPayerFromMuiltCurrrency(List<DynamicObject> accInfoList) {
        // The list must be non-empty; both callers check this first. The search starts at index 1
        // because index 0 is already the fallback. For example, [A, B(default), C(default)]
        // returns B, and a list with no default returns A.
        DynamicObject defaultAcct = accInfoList.get(0);
        // 如果有默认收款信息，则取当前币种下默认的收款信息进行填单
        for (int i = 1; i < accInfoList.size(); i++) {
            DynamicObject accInfo = accInfoList.get(i);
            if (accInfo.getBoolean("isdefault")) {
                defaultAcct = accInfo;
                break;
            }
        }
        return defaultAcct;
    }
}
