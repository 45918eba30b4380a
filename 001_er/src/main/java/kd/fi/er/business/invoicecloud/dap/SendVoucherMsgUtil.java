/*
 * Publishes a voucher write-back message to the "fi" message queue for bills that have generated
 * vouchers. Both overloads walk the bill-to-voucher map once, build a map from bill id to voucher
 * ids plus a map from voucher id to voucher number, and add the bill entity, operation value and
 * current trace id to one message body. The second overload also carries the end-node bill entity
 * and the bill-to-end-node mapping. Any failure is logged and thrown again to the caller.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 推送凭证mq消息
 */
public class SendVoucherMsgUtil {

    private static Log logger = LogFactory.getLog(SendVoucherMsgUtil.class);

    /**
     * 推送凭证mq消息公共方法
     * @param voucherOpValue 单据操作状态
     * @param billEntityNumber 凭证源单实体
     * @param billToVch 源单-->凭证集合
     */
    @SdkDeprecated
    public static void sendVoucherMsg(String voucherOpValue, String billEntityNumber, Map<Long, List<Voucher>> billToVch) {
        try {
            // Presized to the bill count because it gets exactly one entry per bill key.
            Map<Long,List<Long>> billPkMap = new HashMap<>(billToVch.size());
            Map<Long,String> vchMap = new HashMap<>();
            for(Map.Entry<Long, List<Voucher>> entry : billToVch.entrySet()){
                Long billId = entry.getKey();
                List<Voucher> voucherLst = entry.getValue();
                List<Long> voucherIds = new ArrayList<>(voucherLst.size());
                //获取凭证id,凭证-->凭证号
                for(Voucher voucher : voucherLst){
                    // A voucher with no number still has its id listed under its bill, but gets no
                    // entry in vchMap, so consumers must allow ids that are missing from vchMap.
                    if(voucher.getVoucherNo() != null){
                        vchMap.put(voucher.getId(),voucher.getVoucherNo());
                    }
                    voucherIds.add(voucher.getId());
                }
                billPkMap.put(billId,voucherIds);
            }
            Map<String,Object> params = new HashMap<>();//消息体
            params.put("billEntityNumber",billEntityNumber);
            params.put("voucherOpValue",voucherOpValue);
            // keySet() is a view backed by billToVch, not a separate copy of the bill ids.
            params.put("billPks",billToVch.keySet());
            params.put("billPkMap",billPkMap);
            params.put("vchMap",vchMap);
            // Lets the consumer of the message be tied back to this request's trace.
            params.put("traceId", RequestContext.get().getTraceId());//链路追踪
            ErMessagePublisher.publishMessageToMq("fi", "hihn.fi.er.ext.dapwritebackinvoice", params);
        }catch (Exception e) {
            logger.error("星河费控扩展,凭证反写发票云mq推送失败:", e);
            // Rethrown after logging so the calling operation fails instead of silently losing the
            // message.
            throw e;
        }
    }
    /**
     * 推送凭证mq消息公共方法
     * @param voucherOpValue 单据操作状态
     * @param billEntityNumber 凭证源单实体
     * @param billToVch 源单-->凭证集合
     * @param endNodeBillEntityNumber  终端单据实体
     * @param erBillToEndNodeBill 源单-->终端单据
     */
    public static void sendVoucherMsg(String voucherOpValue, String billEntityNumber, Map<Long, List<Voucher>> billToVch, String endNodeBillEntityNumber,Map<Long,Long> erBillToEndNodeBill) {
        try {
            // Same collection pass as the first overload; only the message body below differs.
            Map<Long,List<Long>> billPkMap = new HashMap<>(billToVch.size());
            Map<Long,String> vchMap = new HashMap<>();
            for(Map.Entry<Long, List<Voucher>> entry : billToVch.entrySet()){
                Long billId = entry.getKey();
                List<Voucher> voucherLst = entry.getValue();
                List<Long> voucherIds = new ArrayList<>(voucherLst.size());
                //获取凭证id,凭证-->凭证号
                for(Voucher voucher : voucherLst){
                    if(voucher.getVoucherNo() != null){
                        vchMap.put(voucher.getId(),voucher.getVoucherNo());
                    }
                    voucherIds.add(voucher.getId());
                }
                billPkMap.put(billId,voucherIds);
            }
            Map<String,Object> params = new HashMap<>();//消息体
            params.put("billEntityNumber",billEntityNumber);//源单
            // Extra keys, unlike the first overload, that let the consumer map each source bill to
            // its end-node bill.
            params.put("endNodeBillEntityNumber",endNodeBillEntityNumber);
            params.put("voucherOpValue",voucherOpValue);
            params.put("billPks",billToVch.keySet());
            params.put("billPkMap",billPkMap);
            params.put("vchMap",vchMap);
            params.put("erBillToEndNodeBill",erBillToEndNodeBill);
            params.put("traceId", RequestContext.get().getTraceId());//链路追踪
            ErMessagePublisher.publishMessageToMq("fi", "hihn.fi.er.ext.dapwritebackinvoice", params);
        }catch (Exception e) {
            logger.error("星河费控扩展,凭证反写发票云mq推送失败:", e);
            throw e;
        }
    }
}
