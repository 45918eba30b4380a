/*
 * Sends voucher messages from a downstream bill back to the expense bills it was pushed from, but
 * only when the downstream-voucher setting is on. The static execute entry reads the operation,
 * entity number and bill-to-voucher map from params and logs them. It then loads each downstream
 * bill's upstream link-up nodes once. Three handlers walk those nodes and fill two shared maps:
 * vouchers grouped by source entity and source bill id, and source bill id to downstream bill id.
 * Reimbursement and check-pay sources are matched directly. Pay applications are followed one more
 * step up to a public reimbursement. At the end, one message is sent per source entity.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 根据上游费用单据，将下游单据的凭证回写发票
 *
 */
public class CasBillWriteBackInvoicePool {

    private static Log logger = LogFactory.getLog(CasBillWriteBackInvoicePool.class);

    /**
     * Each call works on a fresh instance, so no state is kept between calls.
     */
    public static void execute(Map<Object,Object> params) {
        new CasBillWriteBackInvoicePool()._execute(params);
    }

    private void _execute(Map<Object, Object> params) {
        // Nothing is logged or sent when downstream vouchers are not being saved.
        if (!ErStdConfig.isSaveDownstreamVoucher()){
            logger.info("crossBillDapWriteBack 保存下游凭证参数未开启。");
            return;
        }

        logger.info("CasBillDapWriteBackService params: " + SerializationUtils.toJsonString(params));

        // The params map must carry operation, billEntityNumber and billToVch under these keys; a
        // null operation would throw at the operation.getName() call below.
        VoucherOperation operation = (VoucherOperation)params.get("operation");
        String billEntityNumber = (String)params.get("billEntityNumber");
        Map<Long, Voucher> billToVch = (Map<Long, Voucher>)params.get("billToVch");

        // An invoice log row records the operation name followed by the JSON of the
        // bill-to-voucher map.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK, billEntityNumber, InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK.getDesc(),
                String.format("%s ： %s",operation.getName(), SerializationUtils.toJsonString(billToVch)));

        Set<Long> casBillIds = billToVch.keySet();
        // The keys of billToVch are the downstream bill ids; their upstream link-ups are loaded
        // once and shared by all three handlers.
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(billEntityNumber, casBillIds.toArray(new Long[0]),null);
        logger.info("上游个数：" + linkUpNodes.size());
        Map<String, Map<Long, List<Voucher>>> entity_erBillToVch = new HashMap(linkUpNodes.size());

        //维护费用单据和下游单据的关系
        Map<Long,Long> erBillToEndNodeBill = new HashMap(billToVch.size());

        // 维护费用报销，发票和单据的关系
        handleUpReimBill(entity_erBillToVch, linkUpNodes, billToVch,erBillToEndNodeBill);

        // 维护 er_checkingpaybill，发票和单据的关系
        handleUpCheckPayBill(entity_erBillToVch, linkUpNodes, billToVch,erBillToEndNodeBill);

        // 维护付款申请，发票 和 公共报销单的关系
        handleUpApplyPayBill(entity_erBillToVch, linkUpNodes, billToVch,erBillToEndNodeBill);

        // Each source entity gets one message holding its bill-to-vouchers map, the downstream
        // entity number and the full source-to-downstream map.
        for (Map.Entry<String, Map<Long, List<Voucher>>> mapEntry : entity_erBillToVch.entrySet()) {
            String _billEntityNumber = mapEntry.getKey();
            Map<Long, List<Voucher>> _billToVch = mapEntry.getValue();
            SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(),_billEntityNumber,_billToVch,billEntityNumber,erBillToEndNodeBill);
        }

    }

    /**
     * Follows downstream bill -> pay application -> public reimbursement in three passes. The
     * first pass collects pay application sources, the second loads their own upstream rows, and
     * the third groups each downstream voucher under the reimbursement found. For example,
     * downstream bill 10 from pay application 20 from reimbursement 30 yields
     * er_publicreimbursebill -> {30: [voucher of 10]} and 30 -> 10.
     */
    private void handleUpApplyPayBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch, Map<Long, Long> erBillToEndNodeBill) {
        Long applyPayTableId = EntityMetadataCache.loadTableDefine("er_applypaybill", "er_applypaybill").getTableId();
        TableDefine pubTableDefine = EntityMetadataCache.loadTableDefine("er_publicreimbursebill", "er_publicreimbursebill");

        // Ids are collected as a set, so a pay application shared by several downstream bills is
        // loaded once; the toArray into Long[] below relies on every element being a Long.
        Set<Object> applyPayBillIds = new HashSet(linkUpNodes.size());

        for (BFRowLinkUpNode linkUpNode: linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            if (Objects.equals(applyPayTableId,srcMainTableId)) {
                applyPayBillIds.add(srcBillId);
            }
        }

        List<BFRowLinkUpNode> applyPayLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("er_applypaybill", applyPayBillIds.toArray(new Long[0]), null);

        // Maps pay application id to its public reimbursement id; pay applications from any other
        // source are left out and so skipped in the last pass.
        Map<Long, Long> payBillMap = new HashMap<>();

        for (BFRowLinkUpNode linkUpNode: applyPayLinkUpNodes) {
            Long billId = linkUpNode.getRowId().getBillId();

            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            // As elsewhere, only the first upstream row of each node is read.
            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            if (Objects.equals(pubTableDefine.getTableId(), srcMainTableId)) {
                payBillMap.put(billId, srcBillId);
            }
        }

        for (BFRowLinkUpNode linkUpNode: linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            if (Objects.equals(applyPayTableId, srcMainTableId)) {
                Long publicReimBillId = payBillMap.get(srcBillId);
                // A null here means the pay application did not come from a public reimbursement,
                // so this downstream bill adds nothing.
                if (publicReimBillId != null) {
                    List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, "er_publicreimbursebill", publicReimBillId);
                    Long casBillId = linkUpNode.getRowId().getBillId();
                    voucherLst.add(billToVch.get(casBillId));
                    // When several downstream bills trace to the same reimbursement, all their
                    // vouchers join its list, but this map keeps only the last bill id.
                    erBillToEndNodeBill.put(publicReimBillId, casBillId);
                }
            }
        }
    }

    /**
     * Groups the voucher of each downstream bill pushed directly from a check-pay bill under that
     * check-pay bill id, and records check-pay id -> downstream id, with the last one winning on
     * repeats.
     */
    private void handleUpCheckPayBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch,Map<Long,Long> erBillToEndNodeBill) {
        Long erCheckTableId = EntityMetadataCache.loadTableDefine("er_checkingpaybill", "er_checkingpaybill").getTableId();

        for (BFRowLinkUpNode linkUpNode: linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            if (Objects.equals(erCheckTableId,srcMainTableId)) {
                List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, "er_checkingpaybill", srcBillId);
                Long casBillId = linkUpNode.getRowId().getBillId();
                erBillToEndNodeBill.put(srcBillId,casBillId);
                voucherLst.add(billToVch.get(casBillId));
            }
        }

    }

    // step2 维护 支付申请，发票 和 费用报销的关系
    private void handlePayUpReimBill_step2(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, Map<Long, Object[]> payReqBillMap, Long erApplyPayTableId,
                                  List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch) {
        for (BFRowLinkUpNode linkUpNode: linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            String erBillEntityName = null;

            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            if (Long.compare(erApplyPayTableId,srcMainTableId)==0) {
                Object[] checkPay = payReqBillMap.get(srcBillId);
                if (checkPay != null) {
                    Voucher voucher = (Voucher)checkPay[0];
                    erBillEntityName = (String)checkPay[1];
                    srcBillId = (Long)checkPay[2];
                    List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, erBillEntityName, srcBillId);
                    Long casBillId = linkUpNode.getRowId().getBillId();
                    voucherLst.add(billToVch.get(casBillId));
                    if(voucher!=null){
                        voucherLst.add(voucher);
                    }
                }
            }
        }
    }

    // step1 付款申请单，费用报销     往发票回调凭证待后续处理
    private Map<Long, Object[]> handlePayUpReimBill_step1(TableDefine pubTableDefine, Map<Object,Object> billIdVoucherId,
                                         List<BFRowLinkUpNode> applyPayLinkUpNodes) {
        Map<Long, Object[]> payBillMap = new HashMap<>();
        for (BFRowLinkUpNode linkUpNode: applyPayLinkUpNodes) {
            Long billId = linkUpNode.getRowId().getBillId();
            Object voucherId = billIdVoucherId.get(billId);
            if(voucherId==null){
                continue;
            }
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            if (Long.compare(pubTableDefine.getTableId(),srcMainTableId) == 0) {
                Voucher voucher = new Voucher();
                voucher.setId((Long) voucherId);
                payBillMap.put(billId,new Object[]{voucher,pubTableDefine.getEntityNumber(),srcBillId});
            }
        }

        return payBillMap;
    }

    /**
     * Handles downstream bills pushed directly from a trip, daily or public reimbursement bill;
     * the source table id picks the entity number used as the outer key. For example, a node whose
     * first upstream row is in the daily reimbursement table with bill id 4 adds the downstream
     * voucher to er_dailyreimbursebill -> {4: [...]}.
     */
    private void handleUpReimBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch,Map<Long,Long> erBillToEndNodeBill) {
        List<String> erEntityNumbers = Arrays.asList("er_tripreimbursebill", "er_dailyreimbursebill", "er_publicreimbursebill");
        // The three table definitions are loaded on every call and kept in list order for the
        // match below.
        List<TableDefine> erReimTableDefines = erEntityNumbers.stream().map(v -> EntityMetadataCache.loadTableDefine(v, v)).collect(Collectors.toList());

        for (BFRowLinkUpNode linkUpNode: linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            BFRowId next = sNodes.keySet().iterator().next();
            String erBillEntityName = null;

            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();
            for (TableDefine erTableDefine: erReimTableDefines) {
                if (Objects.equals(erTableDefine.getTableId(),srcMainTableId)) {
                    erBillEntityName = erTableDefine.getEntityNumber();
                    break;
                }
            }
            // Null means the source is none of the three reimbursement types, so the node is left
            // to the other handlers.
            if (erBillEntityName != null) {
                List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, erBillEntityName, srcBillId);
                Long casBillId = linkUpNode.getRowId().getBillId();
                erBillToEndNodeBill.put(srcBillId,casBillId);
                voucherLst.add(billToVch.get(casBillId));
            }
        }
    }

    /**
     * Returns the voucher list for an entity and bill id, creating the inner map and the list on
     * first use so callers can add without null checks; repeated calls for the same pair return
     * the same list.
     */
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
}
