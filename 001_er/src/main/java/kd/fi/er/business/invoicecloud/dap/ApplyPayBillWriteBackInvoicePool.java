/*
 * Writes pay application vouchers back to the invoice pool. The inherited write-back runs first,
 * in its own transaction. Then, if the downstream-voucher setting is on, each pay application is
 * traced to its upstream bill. Pay applications sourced from a public reimbursement have their
 * vouchers grouped under that reimbursement id. These groups are sent through SendVoucherMsgUtil
 * together with a map from reimbursement id to pay application id.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.AbstractErDAPWriteBackUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class ApplyPayBillWriteBackInvoicePool extends AbstractErDAPWriteBackUtils {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // The inherited write-back runs inside a TX.requiresNew handle, and try-with-resources
        // closes that handle before any message work starts.
        try (TXHandle h = TX.requiresNew()) {
            super.writeBack(operation, billEntityNumber, billToVch);
        }

        // With the setting off, only the inherited write-back has happened.
        if (!ErStdConfig.isSaveDownstreamVoucher()){
            return;
        }

        //维护发票和公共报销单的关系
        Map<Long,Long> erBillToEndNodeBill = new HashMap(billToVch.size());

        // 维护付款申请，发票和公共报销单的关系
        Long publicReimTableId = EntityMetadataCache.loadTableDefine("er_publicreimbursebill", "er_publicreimbursebill").getTableId();
        // Link-up nodes are loaded for the pay application ids in billToVch, giving each pay
        // application's upstream rows.
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("er_applypaybill", billToVch.keySet().toArray(new Long[0]), null);
        Map<String, Map<Long, List<Voucher>>> entity_erBillToVch = new HashMap(linkUpNodes.size());
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            // Only the first upstream row is read, so a pay application with several sources is
            // grouped by whichever row the map yields first.
            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            // Only pay applications sourced from a public reimbursement are grouped, keyed by that
            // reimbursement id. In erBillToEndNodeBill that id maps to the pay application id.
            if (Long.compare(publicReimTableId,srcMainTableId) == 0) {
                List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, "er_publicreimbursebill", srcBillId);
                Long applyPayBillId = linkUpNode.getRowId().getBillId();
                voucherLst.add(billToVch.get(applyPayBillId));
                // If pay applications 7 and 8 both come from reimbursement 5, the list for 5 holds
                // both vouchers, but this map keeps only 5 -> 8, the last one seen.
                erBillToEndNodeBill.put(srcBillId, applyPayBillId);
            }
        }

        // Only the public reimbursement entity can appear as a key here, so at most one message
        // call is made.
        for (Map.Entry<String, Map<Long, List<Voucher>>> mapEntry : entity_erBillToVch.entrySet()) {
            String _billEntityNumber = mapEntry.getKey();
            Map<Long, List<Voucher>> _billToVch = mapEntry.getValue();
            SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), _billEntityNumber, _billToVch, billEntityNumber, erBillToEndNodeBill);
        }
    }

    private List<Voucher> getVoucherLst(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, String entityName, Long billId) {
        Map<Long, List<Voucher>> erBillToVch = entity_erBillToVch.get(entityName);
        if (erBillToVch == null) {
            erBillToVch = new HashMap<>();
            entity_erBillToVch.put(entityName, erBillToVch);
        }
        List<Voucher> voucherLst = erBillToVch.get(billId);
        if (voucherLst == null) {
            voucherLst = new ArrayList<>();
            erBillToVch.put(billId, voucherLst);
        }
        return voucherLst;
    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {

    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {

    }
}
