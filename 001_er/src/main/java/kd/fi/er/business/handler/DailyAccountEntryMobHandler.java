/*
 * Rebuilds the mobile account entry from the expense lines. Lines are grouped by the payee's
 * primary key, and each payee's approved local amounts are summed. The totals go to the inherited
 * buildAccountEntryView, and the ids it returns are passed to showConfirm.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.CollectorsUtil;

/**
 * 移动端日常报销单、借款单：按费用明细的收款人（reimburser）汇总核定金额（本位币），每个收款人生成一行收款信息。
 * 开启代垫税额时扣除代垫税额；没有收款人的明细不计。
 */
public class DailyAccountEntryMobHandler extends MultiAccountEntryHandler {

    @Override
    public void generateAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        // The inherited ACC_ENTRY_NAME and applier fields are assigned on this instance before any
        // inherited helper runs.
        ACC_ENTRY_NAME = "accountentry";
        applier = (DynamicObject) model.getValue("applier");
        clearAccountEntry(model);
        // Tax is deducted only when the bill has a curproxyamt property and proxytax is
        // Boolean.TRUE. A null proxytax counts as off.
        boolean proxyTax = model.getProperty("curproxyamt") != null && Boolean.TRUE.equals(model.getValue("proxytax"));
        DynamicObjectCollection expenseEntries = model.getEntryEntity("expenseentryentity");
        // Example: lines of 100 and 50 for one payee and 30 for another give two map entries, 150
        // and 30.
        Map<Long, BigDecimal> applierAmountMap = expenseEntries.stream()
                .filter(entry -> entry.getDynamicObject("reimburser") != null)
                .collect(Collectors.groupingBy(entry -> (Long) entry.getDynamicObject("reimburser").getPkValue(),
                        CollectorsUtil.summingBigDecimal(entry -> {
                            BigDecimal amount = entry.getBigDecimal("expeapprovecurramount");
                            // With proxy tax on, each line contributes its approved amount minus
                            // its own advanced tax, for example 100 − 6 = 94.
                            return proxyTax ? amount.subtract(entry.getBigDecimal("curproxyamt")) : amount;
                        })));
        // The ids that buildAccountEntryView returns go unchanged to showConfirm.
        Set<Long> failedIds = buildAccountEntryView(applierAmountMap, view);
        showConfirm(failedIds, view);
    }
}
