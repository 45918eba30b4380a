/*
 * Blocks submission when a receipt row's bank account is unusable. needVerify first drops bills
 * without an accountentry, repayment and checking-pay bills, and trip requests not marked as
 * loans. validate then collects the payee or settlement-org ids chosen in rows of each type in
 * validaRange. It loads their accounts and gathers the account numbers that are not normal or not
 * enabled. Finally it reports the 1-based rows whose payeraccount equals one of those numbers,
 * adding at most one message per payer type to a bill.
 */
package kd.fi.er.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 收款账号校验器
 *
 *    收款账号存在不可用账户时将不允许提交
 *
 */
public class PayeraccountSubmitValidator extends AbstractValidator {
    // 校验范围内的收款账号区分
    public static final Set<PayerTypeEnum> validaRange;
    static{
        // Only PAYER and CASORG rows cause accounts to be loaded; other payer types never trigger
        // a check of their own.
        validaRange = new HashSet<>(2);
        validaRange.add(PayerTypeEnum.PAYER);
        validaRange.add(PayerTypeEnum.CASORG);
    }

    /**
     * 判断单据在特定逻辑中是否需要进行收款账号校验
     */
    private boolean needVerify(ExtendedDataEntity dataEntity) {

        DynamicObject bill = dataEntity.getDataEntity();

        IDataEntityProperty dtp = bill.getDataEntityType().getProperties().get("accountentry");

        if (dtp == null) {// 当单据信息中没有此属性时 -> 不进行校验
            return false;
        }
        String entityId = bill.getDataEntityType().getName();
        if (ErEntityTypeUtils.isRepaymentBill(entityId) || ErEntityTypeUtils.isCheckingpayBill(entityId)){ // 还款单等提交时不进行校验
            return false;
        }else if(ErEntityTypeUtils.isTripReqBill(entityId)){// 差旅申请单-> boolean isloan = true是借款
            return bill.getBoolean("isloan");
        }
        return true;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            if(!needVerify(dataEntity)){
                continue;
            }

            DynamicObjectCollection accountEntry = bill.getDynamicObjectCollection("accountentry");
            // 按收款人类型记录收款对象ID
            Map<PayerTypeEnum, Set<Long>> record = new HashMap<>(accountEntry.size());
            Map<Integer, String> indexAndPayAcc = new HashMap<>(accountEntry.size());

            for (int i = 0; i < accountEntry.size(); i++) {
                DynamicObject row = accountEntry.get(i);
                PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(row.getString("payertype"));
                if(payerTypeEnum != null){
                    if(validaRange.contains(payerTypeEnum)){
                        Set<Long> pks = record.get(payerTypeEnum);
                        // The set is put back after each add, so the first row of a type creates
                        // the map entry.
                        if (pks == null) {
                            pks = new HashSet<>();
                        }
                        // pk starts at 0L; the two branches below cover both types in validaRange.
                        Long pk = 0L;
                        if(payerTypeEnum.compareTo(PayerTypeEnum.CASORG) == 0){
                            pk = ErCommonUtils.getPk(row.getDynamicObject("casorg"));
                        }else if(payerTypeEnum.compareTo(PayerTypeEnum.PAYER) == 0){
                            pk = ErCommonUtils.getPk(row.getDynamicObject("payer"));
                        }
                        pks.add(pk);
                        record.put(payerTypeEnum, pks);
                    }
                }
                // Recorded for every row whatever its type, so the later match by account string
                // can flag any row whose account equals an unusable number.
                indexAndPayAcc.put(i + 1, row.getString("payeraccount"));
            }

            // With no PAYER or CASORG rows, no data is loaded.
            if(!record.isEmpty()){
                // validaRange is a HashSet, so the order of the two types, and so of their
                // messages, is not fixed.
                for(PayerTypeEnum payerTypeEnum : validaRange){
                    Set<Long> pks = record.get(payerTypeEnum);
                    if(pks == null || pks.isEmpty()){
                        continue;
                    }
                    Set<String> uncorrectNumbers = null;
                    if(payerTypeEnum.compareTo(PayerTypeEnum.CASORG) == 0){
                        DynamicObject[] load = null;
                        // isXkModeType chooses which bank-account entity is loaded. Both entities
                        // are filtered by company within the collected settlement-org ids.
                        if(ErCommonUtils.isXkModeType()){
                            load = BusinessDataServiceHelper.load("bd_accountbanks", "bankaccountnumber,acctstatus", new QFilter[]{
                                    new QFilter("company", "in", pks)
                            });
                        }else{
                            load = BusinessDataServiceHelper.load("am_accountbank", "bankaccountnumber,acctstatus", new QFilter[]{
                                    new QFilter("company", "in", pks)
                            });
                        }
                        // Any account whose acctstatus is not exactly "normal" counts as unusable,
                        // including one with a null status.
                        uncorrectNumbers = Arrays.stream(load)
                                .filter(e ->!"normal".equals(e.getString("acctstatus")))
                                .map(e ->e.getString("bankaccountnumber"))
                                .collect(Collectors.toSet());
                    }

                    if(payerTypeEnum.compareTo(PayerTypeEnum.PAYER) == 0){
                        // Payee records are loaded by id, and those with enable false supply the
                        // unusable account numbers.
                        DynamicObject[] load = BusinessDataServiceHelper.load("er_payeer", "payeraccount,enable", new QFilter[]{
                                new QFilter("id", "in", pks)
                        });
                        uncorrectNumbers = Arrays.stream(load)
                                .filter(e -> !e.getBoolean("enable"))
                                .map(e->e.getString("payeraccount"))
                                .collect(Collectors.toSet());
                    }

                    if(uncorrectNumbers != null && !uncorrectNumbers.isEmpty()){
                        // Copied to a local that is never reassigned so the lambda below can
                        // capture it.
                        Set<String> finalUncorrectNumbers = uncorrectNumbers;
                        // Example: rows {1:"A", 2:"B", 3:"A"} with unusable {"A"} yield rows 1 and
                        // 3.
                        List<Integer> indexs = indexAndPayAcc.entrySet().stream()
                                .filter(entrySet -> finalUncorrectNumbers.contains(entrySet.getValue()))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());
                        if(!indexs.isEmpty()){
                            String msg = null;
                            // A single row prints as its number, such as 2; several rows print as
                            // the list's text, such as [1, 3].
                            if(indexs.size() == 1){
                                msg = String.format(ResManager.loadKDString("收款信息第%1$s行收款银行账号不可用，请修改后再提交。",
                                        "PayeraccountSubmitValidator_0",
                                        "fi-er-opplugin", new Object[0]),
                                        indexs.get(0));
                            }else{
                                msg = String.format(ResManager.loadKDString("收款信息第%1$s行收款银行账号不可用，请修改后再提交。",
                                        "PayeraccountSubmitValidator_0",
                                        "fi-er-opplugin", new Object[0]),
                                        indexs);
                            }
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }

            }
        }
    }
}
