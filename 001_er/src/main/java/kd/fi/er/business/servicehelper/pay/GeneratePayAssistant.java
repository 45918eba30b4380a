/*
 * Validates a batch of payment bills before payment and reports the outcome in one
 * OperationResult. Callers get an instance with getInstance, call doExecute (which runs filter)
 * and then read getOperationResult. filter checks each bill in turn for the balance flag, approved
 * status C, a company id from settlemain and, where ErCommonUtils reports pay-after-invoice
 * enabled for that company, an invoice. Failing bills are grouped into messages by cause. When
 * every bill passes, the summed totalamount must be above zero.
 */
package kd.fi.er.business.servicehelper.pay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 付款集合过滤：过滤是否对平、是否已审核、是否开票等条件
 */
public class GeneratePayAssistant {

    /**
     * Shared by filter, which records failures here, and getOperationResult, which hands it out;
     * this class only ever sets its success flag to false.
     */
    private final OperationResult operationResult = new OperationResult();
    private final DynamicObject[] payDynamics;

    private GeneratePayAssistant(final DynamicObject[] payDynamics) {
        this.payDynamics = payDynamics;
    }

    public static GeneratePayAssistant getInstance(final DynamicObject[] payDynamics) {
        return new GeneratePayAssistant(payDynamics);
    }

    /**
     * Must run before getOperationResult, otherwise the returned result carries no check outcome.
     */
    public void doExecute() {
        //过滤
        filter();
    }

    /**
     * <p> 检验筛选：
     * 1. 检验是否对平
     * 2. 单据状态是否已审核
     * 3. 检验公司是否 开票后支付 是否开票
     * 4. 待支付金额 > 0
     * </p>
     */
    private void filter() {
        // Each list gathers per-bill messages for one failed check. A bill lands in at most one
        // list because every failing check ends with continue, so the checks run in the order
        // balance, status, company, invoice.
        List<String> balanceCount = new ArrayList<>();
        List<String> statusCount = new ArrayList<>();
        List<String> varCount = new ArrayList<>();
        List<String> companyCount = new ArrayList<>();
        // 检验待支付金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : payDynamics) {
            // 检验是否对平
            if (!"1".equals(dynamicObject.getString("isbalance"))) {
                balanceCount.add(String.format(ResManager.loadKDString("%s：未对平，无法完成付款。", "GeneratePayAssistant_0", "fi-er-business"), dynamicObject.getString("orderNum")));
                operationResult.setSuccess(false);
                continue;
            }
            // 检验是否已审核
            if (!"C".equals(dynamicObject.getString("billstatus"))) {
                statusCount.add(String.format(ResManager.loadKDString("%s：未审核，无法完成付款。", "GeneratePayAssistant_1", "fi-er-business"), dynamicObject.getString("orderNum")));
                operationResult.setSuccess(false);
                continue;
            }
            // 检验公司是否 开票后支付 是否开票
            Long companyId = ErCommonUtils.getPk(dynamicObject.get("settlemain"));
            if (null == companyId) {
                companyCount.add(String.format(ResManager.loadKDString("%s：费用承担公司异常，无法完成付款。", "GeneratePayAssistant_7", "fi-er-business"), dynamicObject.getString("orderNum")));
                operationResult.setSuccess(false);
                continue;
            }
            int enablePayAfterInvoice = ErCommonUtils.getEnablePayAfterInvoice(companyId);
            if (enablePayAfterInvoice == 1) {
                //  启用开票后支付开关，但未开票
                Boolean hasInvoice = dynamicObject.getBoolean("hasInvoice");
                if (!hasInvoice) {
                    varCount.add(String.format(ResManager.loadKDString("%s：未开票，无法完成付款。", "GeneratePayAssistant_2", "fi-er-business"), dynamicObject.getString("orderNum")));
                    operationResult.setSuccess(false);
                    continue;
                }
            }
            BigDecimal checkingAmount = dynamicObject.getBigDecimal("totalamount");
            // Only bills that pass every check add to the sum, and a null totalamount is skipped;
            // for example, amounts 100 and -100 sum to 0 and fail the later check.
            totalAmount = (checkingAmount == null) ? totalAmount : totalAmount.add(checkingAmount);
        }
        // The message is each non-empty group's count sentence followed by its list's toString;
        // for example, two unbalanced bills give the count 2 and then [A..., B...]. The company
        // list is appended with no count sentence.
        if (!operationResult.isSuccess()) {
            StringBuilder errMsg = new StringBuilder();
            if (balanceCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未对平。", "GeneratePayAssistant_3", "fi-er-business"), balanceCount.size())).append(balanceCount);
            }
            if (statusCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未审核。", "GeneratePayAssistant_4", "fi-er-business"), statusCount.size())).append(statusCount);
            }
            if (varCount.size() > 0) {
                errMsg.append(String.format(ResManager.loadKDString("选中记录存在%s条未开票。", "GeneratePayAssistant_5", "fi-er-business"), varCount.size())).append(varCount);
            }
            if (companyCount.size() > 0) {
                errMsg.append(companyCount);
            }
            operationResult.setMessage(errMsg.toString());
        }
        // 待支付金额 > 0
        if (operationResult.isSuccess() && totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
            operationResult.setMessage(ResManager.loadKDString("选中记录付款总金额小于或等于0，无法完成付款。", "GeneratePayAssistant_6", "fi-er-business"));
            operationResult.setSuccess(false);
        }
    }

    public OperationResult getOperationResult() {
        String msg = "";
        // A null message is turned into an empty string before the result is returned.
        String operationMsg = operationResult.getMessage();
        if (operationMsg == null) {
            operationMsg = "";
        }
        operationResult.setMessage(msg + operationMsg);
        return operationResult;
    }
}
