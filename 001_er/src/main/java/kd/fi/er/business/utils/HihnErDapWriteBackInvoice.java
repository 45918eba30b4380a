/*
 * Logs a voucher write-back, runs the inherited write-back inside a transaction, then sends
 * voucher messages for the affected bills. Messages are sent only after the transaction block
 * finishes without throwing, so a failed write-back is rolled back and no messages go out.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.er.business.invoicecloud.dap.SendVoucherMsgUtil;
import kd.fi.er.business.log.InvoiceLogUtils;

public class HihnErDapWriteBackInvoice extends AbstractErDAPWriteBackUtils{
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK, billEntityNumber,
                InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK.getDesc(),
                String.format("%s ： %s", operation.getName(), SerializationUtils.toJsonString(billToVch)));

        // Joins or opens a transaction. An inner failure marks it for rollback before rethrowing,
        // and the outer catch wraps it again, so callers receive a RuntimeException whose cause is
        // the inner wrapper.
        try (TXHandle txHandle = TX.required()) {
            try {
                super.writeBack(operation, billEntityNumber, billToVch);
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The message sender takes a list per bill, so each single voucher is wrapped in a
        // one-element list under the same bill id.
        Map<Long, List<Voucher>> billToVchList = new HashMap<>(billToVch.size());
        billToVch.forEach((k, v) -> {
            List<Voucher> voucherLst = new ArrayList<>();
            voucherLst.add(v);
            billToVchList.put(k, voucherLst);
        });
        SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), billEntityNumber, billToVchList);
    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {}

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {}
}
