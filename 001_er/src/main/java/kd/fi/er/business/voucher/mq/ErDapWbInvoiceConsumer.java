/*
 * Consumes voucher write-back messages and mirrors each voucher onto the invoice cloud and the
 * billing-pool voucher tables. onMessage normalises the message's bill-to-voucher map and builds
 * one Voucher per voucher id through getVoucherInfoList, which also resolves the downstream
 * end-node bill each expense bill was vouchered through. fillBillInfos then attaches the invoice
 * serial numbers and cost company of each bill and drops bills and vouchers that have no
 * qualifying invoice. Finally every voucher is either saved or deleted: the billing-pool relation
 * rows and pool headers are updated first, then the invoice cloud is called in batches of bill
 * ids.
 */
package kd.fi.er.business.voucher.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.voucher.BillInfo;
import kd.fi.er.business.voucher.Voucher;
import kd.fi.er.business.voucher.VoucherNodeBillModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Message consumer for voucher create/delete events; holds no per-message state, so each onMessage
 * call rebuilds everything from the message and the database.
 */
public class ErDapWbInvoiceConsumer implements MessageConsumer {

    /**
     * Maximum number of bill ids sent to the invoice cloud in one save or delete request.
     */
    private static final int OFFSET = 100;

    private static Log logger = LogFactory.getLog(ErDapWbInvoiceConsumer.class);

    /**
     * Shared parser for voucher period numbers such as "202403"; SimpleDateFormat keeps internal
     * state, so every use is wrapped in synchronized(dateFormat).
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Any exception below is only logged, and the finally block acks the message anyway, so a
        // failed message is not redelivered.
        try {
            if (message instanceof Map) {
                logger.info("同步凭证数据到发票云，接收到mq消息：{}", JSON.toJSON(message));
                Map<String, Object> param = (Map<String, Object>) message;
                String voucherOpValue = (String) param.get("voucherOpValue");
                String billEntityNumber = (String) param.get("billEntityNumber");
                String endNodeBillEntityNumber = (String) param.get("endNodeBillEntityNumber");
                // When the message names no separate end-node entity, the voucher is treated as
                // generated directly from the expense bill's own entity.
                if (StringUtils.isEmpty(endNodeBillEntityNumber)){
                    endNodeBillEntityNumber = billEntityNumber;
                }
                Map<Long, Long> erBillToEndNodeBill = (Map<Long, Long>) param.get("erBillToEndNodeBill");
                // An empty map makes buildDeleteVoucherNodeBillModel fall back to using the
                // expense bill itself as the end node.
                if (MapUtils.isEmpty(erBillToEndNodeBill)){
                    erBillToEndNodeBill = new HashMap<>();
                }
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK, billEntityNumber, InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK.getDesc(), message.toString());

                Map<Long, List<Long>> billPkMap = null;
                //兼容billPkMap的值为单个凭证id的老调用方式
                Map<Long, Object> rawBillPkMap = (Map<Long, Object>) param.get("billPkMap");
                // An empty bill map means there is nothing to sync; the finally block still acks
                // the message.
                if (rawBillPkMap.isEmpty()){
                    return;
                }
                // The old message shape is detected from the first entry only: if its value is a
                // single Long, every value is wrapped into a one-element list so the rest of the
                // code always sees bill id -> list of voucher ids. For example {10: 100} becomes
                // {10: [100]}.
                Object firstValue = rawBillPkMap.entrySet().iterator().next().getValue();
                if (firstValue instanceof Long){
                    logger.info("这是二开的老代码调用");
                    billPkMap = new HashMap<>(rawBillPkMap.size());
                    for (Map.Entry<Long, Object> mapEntry : rawBillPkMap.entrySet()) {
                        Long billId = mapEntry.getKey();
                        Long voucherId = (Long) mapEntry.getValue();
                        List<Long> voucherIds = new ArrayList<>(1);
                        voucherIds.add(voucherId);
                        billPkMap.put(billId, voucherIds);
                    }
                }else {
                    billPkMap = (Map<Long, List<Long>>) param.get("billPkMap");
                }

                // Optional map of voucher id -> voucher number that overrides the billno read from
                // gl_voucher in getVoucherInfoList.
                Map<Long, String> vchMap = (Map<Long, String>) param.get("vchMap");

                // The order matters: fillBillInfos reads the bill pks set here and removes bills
                // without invoices, so saveVoucher and deleteVoucher only see vouchers that still
                // have bills.
                List<Voucher> voucherInfoList = getVoucherInfoList(billEntityNumber, billPkMap, vchMap, endNodeBillEntityNumber, erBillToEndNodeBill);
                logger.info("getVoucherInfoList后的数据: {}", JSON.toJSONString(voucherInfoList));
                // 填充voucher中的bill信息。
                this.fillBillInfos(billEntityNumber, voucherInfoList);
                logger.info("fillBillInfos后的数据: {}", JSON.toJSONString(voucherInfoList));

                for (int i=0; i<voucherInfoList.size(); i++) {
                    Voucher voucher = voucherInfoList.get(i);
                    // Operation value "2" deletes the voucher from the invoice cloud; any other
                    // value, including null, saves it.
                    if ("2".equals(voucherOpValue)) {
                        deleteVoucher(billEntityNumber,voucher);
                    } else {
                        saveVoucher(billEntityNumber,voucher);
                    }
                }
            } else {
                logger.error("凭证反写发票云consumer执行,失败:参数不正确");
            }
        } catch (Exception e) {
            logger.error("凭证反写发票云consumer执行,失败:", e);
        } finally {
            acker.ack(messageId);
        }

    }

    /**
     * 填充单据信息
     * @param entityName
     * @param voucherInfoList
     */
    private void fillBillInfos(String entityName, List<Voucher> voucherInfoList) {
        // 查询所有的相关单据信息
        Set<Long> billIds = voucherInfoList.stream().flatMap(v -> v.getBillPks().stream()).collect(Collectors.toSet());
        // Only bills that are linked to one of the vouchers are loaded; the three filters together
        // keep invoice entries that have a non-blank serial number and come from either the
        // invoice cloud or manual entry.
        QFilter idQfilter = new QFilter("id", "in", billIds);
        QFilter serialNoQFilter = QFilter.of("invoiceentry.serialno != null and invoiceentry.serialno != '' and invoiceentry.serialno != ' '");
        QFilter invoiceFromQFilter = QFilter.of("invoiceentry.invoicefrom = ?",InvoiceFrom.InvoiceCloud.getValue());
        invoiceFromQFilter = invoiceFromQFilter.or(QFilter.of("invoiceentry.invoicefrom = ?",InvoiceFrom.ManualAdd.getValue()));

        // The check-payment bill stores its company in "company"; every other entity uses
        // "costcompany". Both are aliased to costcompanyid in the query.
        String costCompanyField = "costcompany";
        if("er_checkingpaybill".equalsIgnoreCase(entityName)){
            costCompanyField = "company";
        }
        // Only billing-pool bill types have invoiceentry.billingpoolid, so the field is added to
        // the select list just for them; otherwise the format argument is an empty string.
        final boolean isRelateBillPool = isBillingPoolBill(entityName);
        String entryBillingIdField = "invoiceentry.billingpoolid billingpoolid,";
        Map<Long, BillInfo> billInfoByPkId = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                ErDapWbInvoiceConsumer.class.getCanonicalName(),
                entityName,
                String.format("id, billno, invoiceentry.id entryid, invoiceentry.serialno serialno, %s %s.id costcompanyid",isRelateBillPool?entryBillingIdField:"",costCompanyField),
                new QFilter[]{idQfilter,serialNoQFilter,invoiceFromQFilter},
                null
                )
        ) {
            for (Row row : dataSet) {
                Long billId = row.getLong("id");
                Long costCompanyId = row.getLong("costcompanyid");
                String serialNo = row.getString("serialno");
                // The query returns one row per invoice entry, so a bill with three qualifying
                // invoices yields three rows that accumulate into the same BillInfo; bill number,
                // entity and cost company are simply rewritten with the same values.
                BillInfo billInfo = billInfoByPkId.getOrDefault(billId, new BillInfo());
                if(isRelateBillPool){
                    Long billingPoolId = row.getLong("billingpoolid");
                    if(billingPoolId != null && billingPoolId != 0){
                        billInfo.getBillingIds().add(billingPoolId);
                    }
                }
                billInfo.setBillId(billId);
                billInfo.setBillNo(row.getString("billno"));
                billInfo.setEntityName(entityName);
                billInfo.setInvoiceOrgId(costCompanyId);
                // Collects every serial number of the bill; saveVoucher later flattens and
                // de-duplicates these across all bills of the voucher.
                billInfo.getSerialNos().add(serialNo);
                billInfoByPkId.put(billId, billInfo);
            }
        }
        // 过滤掉没有发票号的单据
        Set<Long> pkIdsHasInvoice = billInfoByPkId.keySet();
        for (Voucher voucher: voucherInfoList) {
            // A bill that produced no row above has no qualifying invoice, so it is removed from
            // the voucher and is never sent to the invoice cloud.
            voucher.getBillPks().removeIf(pkid -> !pkIdsHasInvoice.contains(pkid));
        }
        // 过滤掉不含单据id的光凭证
        voucherInfoList.removeIf(voucherItem -> voucherItem.getBillPks().isEmpty());

        // Every remaining pk has an entry in billInfoByPkId, so getBillInfos ends up parallel to
        // getBillPks.
        voucherInfoList.forEach(voucherItem -> voucherItem.getBillInfos()
                .addAll(voucherItem.getBillPks().stream()
                        .map(pkid -> billInfoByPkId.get(pkid))
                        .collect(Collectors.toList())));
    }

    /**
     * 更新汇总单表头的凭证信息
     * @param billingIds
     * @param voucher
     */
    private void updateBillHeadVoucherInfo(Set<Long> billingIds,Voucher voucher) {
        // Empty or null pool ids mean no billing-pool header to refresh.
        if (CollectionUtils.isEmpty(billingIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", billingIds);
        // Per pool id, two sets are built: key "voucherNo" holds voucher numbers and key
        // "relBillNo" holds related bill numbers from the pool's voucher entries.
        Map<Long, Map<String,Set<String>>> voucherMap = new HashMap<>(1);
        /**
         * 查询所有的汇总单
         */
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(ErDapWbInvoiceConsumer.class.getCanonicalName(), "er_billingpool", "id, voucherentity.vouchernum vouchernum, voucherentity.relbills relbills", new QFilter[] { filter }, null)) {
            for (Row row : dataSet) {
                Long billId = row.getLong("id");
                Map<String,Set<String>> vouchers = voucherMap.computeIfAbsent(billId, k -> new HashMap<>(2));
                Set<String> voucherNo = vouchers.computeIfAbsent("voucherNo", k-> new HashSet<>());
                String num = row.getString("vouchernum");
                // Null or empty voucher numbers and related bills are skipped, so a pool whose
                // entries were all cleared ends with empty sets.
                if(num != null && num.length() > 0){
                    voucherNo.add(num);
                }
                Set<String> relBillNo = vouchers.computeIfAbsent("relBillNo", k-> new HashSet<>());
                String relBills = row.getString("relbills");
                if(relBills != null && relBills.length() > 0){
                    relBillNo.add(relBills);
                }
            }
        }
        /**
         * 组织汇总单更新生成凭证的参数
         */
        List<Object[]> headVoucherUpdateParams = new ArrayList<>(0);
        List<Object[]> headExtendTableParams = new ArrayList<>(0);
        logger.info("updateBillHeadVoucherInfo voucherMap:{}, billingIds:{}", voucherMap, billingIds);
        for(Map.Entry<Long, Map<String, Set<String>>> entry: voucherMap.entrySet()){
            Long billId = entry.getKey();
            Map<String,Set<String>> vouchers = entry.getValue();
            Set<String> voucherNo = vouchers.get("voucherNo");
            Set<String> relBillNo = vouchers.get("relBillNo");
            // The header flag is '1' when at least one voucher number remains on the pool and '0'
            // otherwise, which is how clearing the last voucher resets the flag.
            boolean isGenVoucher =  voucherNo.size() > 0;
            headVoucherUpdateParams.add(new Object[] { (isGenVoucher?'1':'0'), billId });
            //保存时需要考虑超过 解决  Data too long for column 'Fvoucherno'
            String voucherNums = InvoiceUtils.getLimitedLenStr(StringUtils.join(voucherNo, ","),500);
            String relBillNums = InvoiceUtils.getLimitedLenStr(StringUtils.join(relBillNo, ","),200);
            headExtendTableParams.add(new Object[] {voucherNums,relBillNums, billId});
        }
        // Both parameter lists gain one row per pool in the same loop, so checking one size covers
        // both batches.
        if(headVoucherUpdateParams.size() > 0){
            DB.executeBatch(DBRoute.of("er"), "update t_er_billingpool set fisgenvoucher = ? where fid =?" , headVoucherUpdateParams);
            DB.executeBatch(DBRoute.of("er"), "update t_er_billingpool_E set fvoucherno = ? ,frelbill = ? where fid =?" , headExtendTableParams);
        }
    }

    /**
     * 保存汇总单和凭证的关系
     * @param voucher
     */
    private void saveBillingPoolVoucherInfo(Voucher voucher) {
        try{
            // Maps each expense bill id to the end-node bill its voucher was generated from; when
            // a bill has several nodes the first one is kept.
            Map<Long, VoucherNodeBillModel> nodeRelation = voucher.getEndNodeBillModel().stream()
                    .collect(Collectors.toMap(VoucherNodeBillModel::getRelErBillId, node -> node, (a, b) -> a));
            //获取所有相关的汇总单id
            Set<Long> billingIds = voucher.getBillInfos().stream().flatMap(v -> v.getBillingIds().stream()).collect(Collectors.toSet());
            if(billingIds.size() > 0){
                QFilter idFilter = new QFilter("id", "in", billingIds);
                //查询所有的关联关系
                Set<Long> existIds = new HashSet<>(0);
                List<Object[]> updateParams = new ArrayList<>(billingIds.size());
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(ErDapWbInvoiceConsumer.class.getCanonicalName(), "er_billingpool", "voucherentity.relbillid relbillid", new QFilter[] { idFilter }, null)) {
                    for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext();) {
                        Row row = iterator.next();
                        Long id = row.getLong("relbillid");
                        if(id != null && id != 0){
                             existIds.add(id);
                        }
                    }
                }
                //组织关联关系
                List<Object[]> insertParams = new ArrayList<>(billingIds.size());

                boolean isSaveDownVoucher = ErStdConfig.isSaveDownstreamVoucher();
                for (BillInfo billInfo: voucher.getBillInfos()){
                    // Defaults to the current time; if the period string is missing (as for a
                    // voucher no longer in gl_voucher) or not in yyyyMM form, the parse exception
                    // is logged and this default is stored.
                    Date period = new Date();
                    try{
                        synchronized (dateFormat) {
                            period = dateFormat.parse(voucher.getVoucherPeriod());
                        }
                    }catch (Exception e1){
                        logger.error(e1);
                    }
                    for(Long billingId : billInfo.getBillingIds()){
                        Long erBillId = billInfo.getBillId();
                        VoucherNodeBillModel nodeBillModel = nodeRelation.get(erBillId);
                        // With an end-node model the relation row is keyed by the downstream bill
                        // (its id, entity and number); without one it is keyed by the expense bill
                        // itself.
                        if (nodeBillModel != null){
                            Long endNodeBillId = nodeBillModel.getBillId();
                            // The update parameters follow the SQL order: voucher id, creator,
                            // period, type, number, and the related bill id in the where clause.
                            if (existIds.contains(endNodeBillId)) {
                                Object[] param = { voucher.getVoucherId(), voucher.getSubmitter(), period, voucher.getVouchertype(),
                                        voucher.getVoucherNo(), endNodeBillId };
                                updateParams.add(param);
                            } else {
                                // Insert parameters follow the insert column order; the 0 in slot
                                // 1 is a placeholder that insertNewRecords overwrites with a
                                // generated entry id.
                                Object[] param = { billingId, 0, period, voucher.getVouchertype(), voucher.getVoucherNo(), voucher.getSubmitter(),
                                        endNodeBillId, nodeBillModel.getEntityName(), nodeBillModel.getBillNo(), voucher.getVoucherId() };
                                insertParams.add(param);
                            }
                        }else {
                            if (existIds.contains(erBillId)) {
                                Object[] param = { voucher.getVoucherId(), voucher.getSubmitter(), period, voucher.getVouchertype(),
                                        voucher.getVoucherNo(), erBillId };
                                updateParams.add(param);
                            } else {
                                // Same layout as the end-node insert above, but the related bill
                                // is the expense bill itself, with its own entity name and bill
                                // number.
                                Object[] param = { billingId, 0, period, voucher.getVouchertype(), voucher.getVoucherNo(), voucher.getSubmitter(),
                                        erBillId, billInfo.getEntityName(), billInfo.getBillNo(), voucher.getVoucherId() };
                                insertParams.add(param);
                            }
                        }
                    }
                }
                // Updates run before inserts, and the header refresh comes last so it reads the
                // relation rows just written.
                if(updateParams.size() > 0){
                    DB.executeBatch(DBRoute.of("er"), "update t_er_billingpool_voucher set fvoucherid = ?, fvouchercreator = ?, fperiod = ?, fvouchertype = ?, fvouchernum = ? where frelbillid =?" , updateParams);
                }
                if(insertParams.size() > 0){
                    insertNewRecords(insertParams);
                }
                //更新单据相关的凭证信息
                this.updateBillHeadVoucherInfo(billingIds, voucher);
            }
        }catch (Exception e){
            // Failures here are logged and swallowed, so the invoice cloud save in saveVoucher
            // still runs.
            logger.error("saveBillingPoolVoucherInfo error :",e);
        }
    }


    /**
     * 保存凭证信息
     * @param voucher
     */
    private void saveVoucher(String entityName, Voucher voucher) {
        //保存汇总单和凭证的关系
        this.saveBillingPoolVoucherInfo(voucher);
        // String ids are de-duplicated before batching, so the invoice cloud receives each bill
        // only once per voucher.
        List<String> billPkIds = voucher.getBillPks().stream().map(id -> String.valueOf(id)).distinct().collect(Collectors.toList());
        int total = billPkIds.size();
        // A single enabled invoice organisation is chosen for the whole voucher and sent with
        // every batch.
        Long invoiceOrgId = getAnyEnabledInvoiceOrgId(voucher);
        if (invoiceOrgId == null) {
            // 没有一个承担公司启用发票云。
            logger.info("单据：{}, id: {}，没有一个承担公司启用发票云", entityName, JSONArray.toJSONString(billPkIds));
            return;
        }
        // Batches are cut with subList: for 250 ids, i = 0 takes 0..100, i = 100 takes 100..200
        // because 100 < 150, and i = 200 takes the last 50.
        for(int i=0; i < total; i += OFFSET){
            if(i%OFFSET == 0){
                List<String> batchIds = null;
                if(i < total - OFFSET){
                    //截取
                    batchIds = billPkIds.subList(i,i+OFFSET);
                }else{
                    batchIds = billPkIds.subList(i,total);
                }
                SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
                saveRequestParam.setEntityName(entityName);
                saveRequestParam.setExpenseIdArray(new ArrayList<>(batchIds));
                // Every batch carries all serial numbers of the voucher, not only those of the
                // bills in that batch.
                List<String> serialNos = voucher.getBillInfos().stream().flatMap(bill -> bill.getSerialNos().stream()).distinct().collect(Collectors.toList());
                saveRequestParam.setSerialNoArray(serialNos);
                saveRequestParam.setInvoiceOrgId(invoiceOrgId);
                SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
                voucherInfo.setPeriod(voucher.getVoucherPeriod());
                voucherInfo.setAccountDate(voucher.getBookedDate());
                voucherInfo.setBusinessDate(voucher.getBizDate());
                voucherInfo.setVouchId(String.valueOf(voucher.getVoucherId()));
                voucherInfo.setVouchNo(voucher.getVoucherNo());
                saveRequestParam.setVoucherInfo(voucherInfo);
                // One invoice cloud call per batch, each with the same voucher number, id, period,
                // booked date and business date.
                InvoiceService.getInstanceService().saveVoucherToInvoiceCloud(saveRequestParam, null);
            }
        }
    }

    /**
     * 插入新增的汇总单关系信息
     * @param newRecords 参数
     */
    private void insertNewRecords(List<Object[]> newRecords){
        String tableName = "t_er_billingpool_voucher";
        // One new id per insert row, taken from the generator for t_er_billingpool_voucher.
        long[] ids = DB.genLongIds(tableName, newRecords.size());
        for (int j=0; j<ids.length; j++){
            // Slot 1 is fentryid in the insert column list; slot 0 already holds the billing pool
            // id used as fid.
            newRecords.get(j)[1] = ids[j];
        }
        String insertSql = "insert into t_er_billingpool_voucher(fid, fentryid, fperiod, fvouchertype, fvouchernum, fvouchercreator, frelbillid, fentityid, frelbills, fvoucherid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        DB.executeBatch(DBRoute.of("er"), insertSql,newRecords);
        // The caller's list is emptied after the batch has executed.
        newRecords.clear();
    }

    /**
     * 删除汇总单相关凭证数据
     * @param voucher
     */
    private void clearBillingPoolVoucher(Voucher voucher){
        try {
            Long voucherId = voucher.getVoucherId();
            // With downstream vouchers enabled, end nodes of billing-pool types keep their
            // relation row with the voucher fields reset, while rows for other end nodes are
            // deleted; every statement is keyed only by voucher id.
            if(ErStdConfig.isSaveDownstreamVoucher()){
                String updateSql = "update t_er_billingpool_voucher set fvoucherid = 0, fvouchernum = '', fvouchercreator = '', fperiod = null, fvouchertype = '' where fvoucherid = ?";
                List<Object[]> updateVoucherIds = new ArrayList<>();
                String deleteSql = "delete t_er_billingpool_voucher where fvoucherid = ?";
                List<Object[]> deleteVoucherIds = new ArrayList<>();
                List<VoucherNodeBillModel> endNodeBillModel = voucher.getEndNodeBillModel();
                // One parameter row per end-node model, so a voucher without end-node models
                // changes nothing in this branch.
                for (VoucherNodeBillModel nodeBillModel: endNodeBillModel){
                    String entityName = nodeBillModel.getEntityName();
                    if(isBillingPoolBill(entityName)){
                        updateVoucherIds.add(new Object[]{voucherId});
                    }else {
                        deleteVoucherIds.add(new Object[]{voucherId});
                    }
                }
                if(updateVoucherIds.size() > 0){
                    DB.executeBatch(DBRoute.of("er"), updateSql,updateVoucherIds);
                }
                if(deleteVoucherIds.size() > 0){
                    DB.executeBatch(DBRoute.of("er"), deleteSql,deleteVoucherIds);
                }
            }else {
                // Without downstream vouchers, every relation row of this voucher is kept and only
                // its voucher fields are reset.
                DB.execute(DBRoute.of("er"), String.format("update t_er_billingpool_voucher set fvoucherid = 0, fvouchernum = '', fvouchercreator = '', fperiod = null, fvouchertype = '' where fvoucherid = '%s'",voucherId.toString()));
            }
            //获取所有相关的汇总单id
            Set<Long> billingIds = voucher.getBillInfos().stream().flatMap(v -> v.getBillingIds().stream()).collect(Collectors.toSet());
            // Pool headers are recomputed after the relation rows change, so the generated-voucher
            // flag and number lists drop this voucher.
            if(billingIds.size() > 0){
                updateBillHeadVoucherInfo(billingIds, voucher);
            }
        }catch (Exception e){
            logger.error("deleteBillingPoolVoucher error :",e);
        }

    }
    /**
     * 删除凭证信息
     * @param voucher
     */
    private void deleteVoucher( String entityName, Voucher voucher) {
        // 删除汇总单和凭证的对象关系
        this.clearBillingPoolVoucher(voucher);
        // Same batching and organisation choice as saveVoucher, but each delete request carries
        // only the voucher id and number, with no serial numbers.
        List<String> billPkIds = voucher.getBillPks().stream().map(id -> String.valueOf(id)).distinct().collect(Collectors.toList());
        int total = billPkIds.size();
        Long invoiceOrgId = getAnyEnabledInvoiceOrgId(voucher);
        if (invoiceOrgId == null) {
            // 没有一个承担公司启用发票云。
            logger.info("单据：{}, id: {}，没有一个承担公司启用发票云", entityName, JSONArray.toJSONString(billPkIds));
            return;
        }
        for(int i=0; i < total; i += OFFSET){
            if(i%OFFSET == 0){
                List<String> batchIds = null;
                if(i < total - OFFSET){
                    //截取
                    batchIds = billPkIds.subList(i,i+OFFSET);
                }else{
                    batchIds = billPkIds.subList(i,total);
                }
                DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
                deleteRequestParam.setEntityName(entityName);
                deleteRequestParam.setExpenseIdArray(new ArrayList<>(batchIds));
                deleteRequestParam.setInvoiceOrgId(invoiceOrgId);
                deleteRequestParam.setVouchId(String.valueOf(voucher.getVoucherId()));
                deleteRequestParam.setVoucherNo(voucher.getVoucherNo());
                // One delete call per batch of at most OFFSET bill ids.
                InvoiceService.getInstanceService().deleteVoucherInInvoiceCloud(deleteRequestParam, null);
            }
        }
    }

    private List<Voucher> getVoucherInfoList(String billEntityNumber, Map<Long, List<Long>> billPkMap, Map<Long, String> vchMap, String endNodeBillEntityNumber, Map<Long, Long> erBillToEndNodeBill) {

        Set<Long> billIds = billPkMap.keySet();
        logger.info("单据id:"+billIds);

        // Inverts bill -> vouchers into voucher -> bills: {10: [100, 101], 11: [100]} becomes
        // {100: [10, 11], 101: [10]}.
        Map<Long, List<Long>> voucherBillIdMap = new HashMap<>(billPkMap.size());
        // 获取凭证ID集合
        Set<Long> voucherPks = new HashSet<>();
        for(Map.Entry<Long, List<Long>> e: billPkMap.entrySet()){
            Long billPk = e.getKey();
            List<Long> voucherPkLst = e.getValue();
            for(Long voucherPk: voucherPkLst){
                List<Long> billPks = voucherBillIdMap.get(voucherPk);
                if(billPks == null){
                    billPks = new ArrayList<>();
                }
                billPks.add(billPk);
                voucherBillIdMap.put(voucherPk, billPks);
            }
            voucherPks.addAll(voucherPkLst);
        }
        // 查询凭证需要数据
        QFilter qFilter = new QFilter("id", "in", voucherPks);
        // Vouchers that still exist are read from gl_voucher; ids that are no longer there are
        // handled in the second pass below.
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, billno, period.number, bizdate, bookeddate, submitter.name submitter, vouchertype.name vouchertype ", new QFilter[] { qFilter });

        List<Voucher> voucherInfoList = new ArrayList<>();
        // 第一次转换。
        for(DynamicObject voucherDO: vouchers){
            Long voucherId = voucherDO.getLong("id");
            List<Long> billPks = voucherBillIdMap.get(voucherId);
            String voucherNo = voucherDO.getString("billno");
            // A number supplied in the message's vchMap takes priority over the stored billno.
            String voucherNewNo = vchMap.get(voucherId);
            if (voucherNewNo != null) {
                voucherNo = voucherNewNo;
            }
            String voucherPeriod = voucherDO.getString("period.number");

            Voucher voucher = new Voucher(voucherId, voucherNo, voucherPeriod, billPks);
            voucher.setBizDate(voucherDO.getDate("bizdate"));
            voucher.setBookedDate(voucherDO.getDate("bookeddate"));
            voucher.setSubmitter(voucherDO.getString("submitter"));
            voucher.setVouchertype(voucherDO.getString("vouchertype"));
            voucherInfoList.add(voucher);
        }
        // 第二次转换，是处理已删除的凭证。
        HashSet<Long> voucherPksCopy = new HashSet<>(voucherPks);
        Set<Long> voucherPksFromDB = voucherInfoList.stream().map(v -> v.getVoucherId()).collect(Collectors.toSet());
        voucherPksCopy.removeAll(voucherPksFromDB);
        // Vouchers missing from gl_voucher still get a Voucher with only their id and bills, so a
        // delete can clear their relation rows and the invoice cloud; number, period and dates
        // stay unset.
        for(Long voucherId: voucherPksCopy){
            List<Long> billPks = voucherBillIdMap.get(voucherId);
            Voucher voucher = new Voucher();
            voucher.setBillPks(billPks);
            voucher.setVoucherId(voucherId);
            voucherInfoList.add(voucher);
        }

        //通过tracker表数据查询所有凭证关联的billtype、sourcebillid
        QFilter voucherIdFilter = new QFilter("voucherid", "in", voucherPks);
        // Tracker rows record which source bill each voucher was generated from; none means the
        // vouchers were not generated through tracked downstream bills.
        DynamicObjectCollection voucherTrackerList = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid", new QFilter[] { voucherIdFilter });
        logger.info("直接生成凭证的单据信息:"+voucherTrackerList);
        // In that case the end node comes from the message's erBillToEndNodeBill map, or is the
        // expense bill itself.
        if(CollectionUtils.isEmpty(voucherTrackerList)) {
            //凭证是；既是末端节点单据、末端节点单据
            for (Voucher voucher: voucherInfoList){
                List<Long> billPks = voucher.getBillPks();
                List<VoucherNodeBillModel> voucherNodeBillModels = buildDeleteVoucherNodeBillModel(billEntityNumber, voucher.getVoucherId(), billPks, endNodeBillEntityNumber, erBillToEndNodeBill);
                voucher.getEndNodeBillModel().addAll(voucherNodeBillModels);
            }
            return voucherInfoList;
        }
        //按凭证id、voucherid分组
        Map<Long, List<DynamicObject>> tracker_byVoucherId = voucherTrackerList.stream().collect(Collectors.groupingBy(tracker -> tracker.getLong("voucherid")));

        Long[] billIdArray = billIds.toArray(new Long[0]);
        // Downstream link trees are loaded once for all bills of the message and reused for each
        // voucher below.
        Map<Long, BFRowLinkDownNode> erBillLinkDownNode = BFTrackerServiceHelper.loadBillLinkDownNodes(billEntityNumber, billIdArray, false);
        boolean saveDownstreamVoucher = ErStdConfig.isSaveDownstreamVoucher();
        for (Voucher voucher: voucherInfoList){
            Long voucherId = voucher.getVoucherId();
            List<Long> billPks = voucherBillIdMap.get(voucherId);
            // With downstream vouchers disabled, no end-node models are built here, so
            // saveBillingPoolVoucherInfo keys relation rows by the expense bill.
            if(saveDownstreamVoucher){
                //有凭证；获取每个凭证对应的对应的末端节点单据
                List<DynamicObject> dapTrackers = tracker_byVoucherId.getOrDefault(voucherId, new ArrayList<>());
                //sourcebillid、track
                Map<Long, DynamicObject> sourceBillMap =
                        dapTrackers.stream().collect(Collectors.toMap(tracker -> tracker.getLong("sourcebillid"), tracker -> tracker, (a,b)->a));
                // Bills with no downstream link node get no end-node model and are later treated
                // as their own end node.
                for (Long billPk: billPks){
                    BFRowLinkDownNode erLinkDownNode = erBillLinkDownNode.get(billPk);
                    if(erLinkDownNode!=null){
                        List<BFRowLinkDownNode> allChildNodes = erLinkDownNode.findAllChildNodes();
                        logger.info("单据"+billPk+"下游"+JSON.toJSONString(allChildNodes));
                        // The end node is the first downstream bill, in findAllChildNodes order,
                        // whose id is a tracker source bill of this same voucher.
                        Optional<BFRowLinkDownNode> first = allChildNodes.stream().filter(node -> sourceBillMap.containsKey(node.getRowId().getBillId())).findFirst();
                        if(first.isPresent()){
                            BFRowLinkDownNode bfRowLinkDownNode = first.get();
                            Long endNodeBillId = bfRowLinkDownNode.getRowId().getBillId();
                            DynamicObject billInfo = sourceBillMap.get(endNodeBillId);
                            VoucherNodeBillModel voucherNodeBillModel = buildVoucherEndNodeBillModel(billEntityNumber, billPk, voucherId, billInfo);
                            voucher.getEndNodeBillModel().add(voucherNodeBillModel);
                        }else {
                            logger.info("未找到单据"+billEntityNumber+billPk+"下游节点进行生成凭证.");
                        }
                    }
                }
            }
        }
        return voucherInfoList;
    }

    /**
     * 查询任意一个启用了发票云的承担公司id
     * @param voucher
     * @return
     */
    private Long getAnyEnabledInvoiceOrgId(Voucher voucher){
        // Bills are tried in order and the first cost company with an invoice cloud configuration
        // wins; null means none is enabled, and the callers then skip the cloud call.
        for(BillInfo billInfo: voucher.getBillInfos()){
            Long costCompanyId = billInfo.getInvoiceOrgId();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            if (config != null) {
                return costCompanyId;
            }
        }
        return null;
    }

    /**
     * 创建非末端节点单据模型
     * @param erEntityName
     * @param erBillId
     * @param voucherId
     * @param endBillInfo
     * @return
     */
    private VoucherNodeBillModel buildVoucherEndNodeBillModel(String erEntityName, Long erBillId, Long voucherId, DynamicObject endBillInfo){
        // The tracker's billtype gives the end-node entity, and its sourcebillid gives the
        // end-node bill id.
        String entityName = endBillInfo.getString("billtype");
        long sourceBillId = endBillInfo.getLong("sourcebillid");
        // Loads the end-node bill only to read its bill number for the relation row.
        DynamicObject dyObj = QueryServiceHelper.queryOne(entityName, "id,billno", new QFilter[] { new QFilter("id", "=", sourceBillId) });
        VoucherNodeBillModel voucherNodeBillModel = new VoucherNodeBillModel(erEntityName, erBillId, entityName, sourceBillId, dyObj.getString("billno"), voucherId);

        return voucherNodeBillModel;
    }

    /**
     * 创建末端节点单据
     * @param erEntityName
     * @param voucherId
     * @param erBillIds
     * @return
     */
    private List<VoucherNodeBillModel> buildDeleteVoucherNodeBillModel(String erEntityName, Long voucherId, List<Long> erBillIds, String endNodeBillEntityNumber, Map<Long, Long> erBillToEndNodeBill){
        List<VoucherNodeBillModel> models = new ArrayList<>(erBillIds.size());
        // The branch is chosen from the first bill only: if the message maps it to an end-node
        // bill, all bills are resolved through the map.
        boolean fromEndNodeBill = erBillToEndNodeBill.containsKey(erBillIds.get(0));
        if(fromEndNodeBill){
            // Queries every end-node id in the message map, not only those of this voucher's
            // bills; lookups below then pick the ones needed.
            Set<Long> endNodeIds = new HashSet<>(erBillToEndNodeBill.values());
            DynamicObjectCollection endNodeBills = QueryServiceHelper.query(endNodeBillEntityNumber, "id,billno", new QFilter[] { new QFilter("id", "in", endNodeIds) });
            Map<Long, DynamicObject> endNodeBill_byId = endNodeBills.stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (a, b) -> a));
            for(Long erBillId: erBillIds){
                Long endNodeBillId = erBillToEndNodeBill.get(erBillId);
                DynamicObject dyObj = endNodeBill_byId.get(endNodeBillId);
                // A bill whose end node is not found, or which has no mapping, still gets a model,
                // with an empty bill number.
                String billNo = StringUtils.EMPTY;
                if(dyObj != null){
                    billNo = dyObj.getString("billno");
                }
                VoucherNodeBillModel voucherNodeBillModel = new VoucherNodeBillModel(erEntityName, erBillId, endNodeBillEntityNumber, endNodeBillId, billNo, voucherId);
                models.add(voucherNodeBillModel);
            }
        }else {
            // Without a mapping, each expense bill is its own end node, so its own entity and id
            // fill both halves of the model.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(erEntityName, "id,billno", new QFilter[] { new QFilter("id", "in", erBillIds) });
            Map<Long, DynamicObject> erBill_byId = dynamicObjects.stream().collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (a, b) -> a));
            for(Long erBillId: erBillIds){
                DynamicObject dyObj = erBill_byId.get(erBillId);
                String billNo = StringUtils.EMPTY;
                if(dyObj != null){
                    billNo = dyObj.getString("billno");
                }
                VoucherNodeBillModel voucherNodeBillModel = new VoucherNodeBillModel(erEntityName, erBillId, erEntityName, erBillId, billNo, voucherId);
                models.add(voucherNodeBillModel);
            }
        }

        return models;
    }

    /**
     * 校验单据是否关联汇总单
     * @param entityName
     * @return
     */
    private boolean isBillingPoolBill(String entityName) {
        // Only these two reimbursement types are linked to billing pools; the result decides
        // whether fillBillInfos reads pool ids and whether clearBillingPoolVoucher resets or
        // deletes relation rows.
        return ErEntityTypeUtils.isPublicReimburseBill(entityName) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName);
    }

}
