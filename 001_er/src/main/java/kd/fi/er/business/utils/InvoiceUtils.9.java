package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Vector;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for reimbursement bill forms that link invoice rows to expense rows, control the invoice
 * entry's delete mode, and sync invoice serial numbers with vouchers in the invoice cloud.
 */
public class InvoiceUtils {
    private static final Log log;

    /**
     * Returns the expense rows whose primary key appears in the ids found for the given invoice
     * headers, in entry order. Trip bills nest expense rows under trip rows and record the trip
     * index as parent. Flat bills record -1 as parent. Any other bill type gives an empty list.
     */
    public static List<DetailExpenseModel> getExpenseItemByInvoiceHeadIds(IFormView view, Set<Long> invoiceIdsSet) {
        IDataModel model = view.getModel();
        boolean autoInvoice = false;
        // Bills without the automapinvoice field are treated as not auto-mapped.
        if (model.getProperty("automapinvoice")!=null) {
            autoInvoice = (boolean) model.getValue("automapinvoice");
        }
        List<DetailExpenseModel> detailModels = new ArrayList<>();
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < expenseEntry.size(); index++) {
                    DynamicObject dynamicObject = expenseEntry.get(index);
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "expenseentryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, rowIndex, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if(ErEntityTypeUtils.isCheckingpayBill(entityId)){
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection expenseEntry = model.getEntryEntity("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, rowIndex, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            // Card-grid trip bills always take the non-auto path, whatever automapinvoice holds.
            List<Long> expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < expenseEntry.size(); index++) {
                    DynamicObject dynamicObject = expenseEntry.get(index);
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        }
        return detailModels;
    }

    /**
     * 控制发票信息分录的删除图标显示与否
     */
    public static void invoiceDeletePageRule(IFormView view, boolean delete) {
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        log.info("控制发票信息分录的删除图标显示与否:{}", delete);
        // Bills without an invoiceentry property are left untouched, and the deleting flag in the
        // page cache is not written either.
        boolean flag  =  model.getDataEntity(true).getDataEntityType().getProperties().containsKey("invoiceentry");
        if(!flag){
            return;
        }
        // In delete mode the "done" label is shown and the "delete" label hidden; outside it, the
        // reverse.
        if (delete) {
            view.setVisible(Boolean.TRUE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.TRUE, new String[]{"lab_delete_invoice"});
        }
        // A daily or public reimbursement bill with withholding rows hides both labels and forces
        // delete mode off. The forced value is also what gets cached below.
        if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            if (model.getEntryRowCount("withholdingentry") > 0) {
                view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
                view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
                delete = false;
            }
        }
        // Stored before the empty-entry and control checks, so isDeleting reflects this call even
        // when the method returns early below.
        changeDeleteInvoiceStatus(pageCache, delete);
        int invoiceEntrySize = model.getEntryRowCount("invoiceentry");
        log.info("控制发票信息分录的删除图标 invoiceEntrySize {}", invoiceEntrySize);
        if (0 == invoiceEntrySize) {
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
        }
        // Per-row icons and the expand state apply only when invoiceentry is shown as a card
        // entry.
        if (null == view.getControl("invoiceentry") || !((view.getControl("invoiceentry")) instanceof CardEntry)) {
            return;
        }
        CardEntry invoiceCard = (CardEntry) view.getControl("invoiceentry");
        log.info("控制发票信息分录的删除图标 invoiceCard {}", invoiceCard);
        if(null == invoiceCard){
            return;
        }
        for (int rowInvoiceEntryIndex = 0; rowInvoiceEntryIndex < invoiceEntrySize; rowInvoiceEntryIndex++) {
            invoiceCard.setChildVisible(delete, rowInvoiceEntryIndex, new String[]{"delinvoiceheadentry"});
        }
        Vector vector = view.getControl("vectorap111");
        log.info("控制发票信息分录的删除图标 SHOW_INVOICE_ENTRY {}",pageCache.get("show_invoice_entry") );
        // Any value under show_invoice_entry means expanded. The same test drives the icon and the
        // entry's visibility.
        if(null != pageCache.get("show_invoice_entry")){
            vector.setFontClass("kdfont kdfont-zhankai4");
        }else {
            vector.setFontClass("kdfont kdfont-shouqi7");
        }
        log.info("控制发票信息分录的删除图标 null != this.getPageCache().get(SHOW_INVOICE_ENTRY) {}",null != pageCache.get("show_invoice_entry"));
        view.setVisible(null != pageCache.get("show_invoice_entry"), new String[]{"invoiceentry"});
    }

    private static void changeDeleteInvoiceStatus(IPageCache pageCache, boolean status) {
        pageCache.put("is_deleting_invoice", String.valueOf(status));
    }

    /**
     * The flag is stored as "true" or "false". A missing key parses as false.
     */
    public static boolean isDeleting(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String status = pageCache.get("is_deleting_invoice");
        return Boolean.parseBoolean(status);
    }

    /**
     * 解绑 发票
     */
    public static void unbindInvoices(IDataModel dataModel, IFormView view, int rowInvoiceEntryIndexs) {
        try {
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObject selectedInvoiceEntry = null;

            DynamicObjectCollection expenseList = dataEntity.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry");
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");

            if (dataModel.getProperty("automapinvoice") != null && (boolean) dataModel.getValue("automapinvoice")
                    ) {
                //获取单据上的发票、支出明细映射关系
                Map<Long, List<PropBo>> invoiceItemMap = getAutoMapInvoiceMappingInfoCache(dataEntity, "getAutoMapInvoiceMappingInfoCache");
                // Cleared right after reading, because the links below are reset. A later call in
                // this thread must rebuild the map from current data.
                ThreadCache.remove("getAutoMapInvoiceMappingInfoCache");
                // With no mapping, nothing is unbound. The invoice row is kept and automapinvoice
                // stays on.
                if (invoiceItemMap.isEmpty()) {
                    return;
                }
                for (Iterator iterator = invoiceItemMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    //构建映射关系 非平均
                    buildNonAutoInvoice(dataModel, (Long) entry.getKey(), (List) entry.getValue());
                }

                if (invoiceItemList != null && invoiceItemList.size() > 0) {
                    for (DynamicObject invoiceItem : invoiceItemList) {
                        // An itementryid of 0 is what the mapping builder treats as "not linked to
                        // an expense".
                        invoiceItem.set("itementryid", 0);
                    }
                }

                if (expenseList != null && expenseList.size() > 0) {
                    for (DynamicObject expense : expenseList) {
                        // Clearing these stops split lines from inheriting their parent row's
                        // invoices.
                        expense.set("splitline", "");
                        expense.set("invoicefromparent", false);
                    }
                }
                dataModel.setValue("automapinvoice", false);
            }

            // An index past the last row deletes nothing.
            if (invoiceEntry != null && invoiceEntry.size() - 1 >= rowInvoiceEntryIndexs) {
                selectedInvoiceEntry = invoiceEntry.get(rowInvoiceEntryIndexs);
            }

            if (selectedInvoiceEntry != null) {
                dataModel.deleteEntryRow("invoiceentry", rowInvoiceEntryIndexs);
            }
        } catch (Exception e) {
            view.showTipNotification(ResManager.loadKDString("解绑过程发生异常，异常原因：代码报错。", "ErLoanBaseBillList_16"
                    , "fi-er-formplugin", new Object[0]
            ));
            log.error("解绑过程发生异常", e);
        }
    }

    //根据发票流水号获取发票和支出明细映射关系
    private static Map<Long, List<PropBo>> getAutoMapInvoiceMappingInfoCache(DynamicObject bill, String cacheKey) {

        // The first row wins for a repeated primary key.
        Map<Long, String> invoiceIdAndSerialno = new HashMap<>();
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject dynamicObject : invoiceEntrys) {
            if (!invoiceIdAndSerialno.containsKey(dynamicObject.getPkValue())) {
                invoiceIdAndSerialno.put((Long) dynamicObject.getPkValue(), dynamicObject.getString("serialno"));
            }

        }
        Map<Long, List<PropBo>> invoiceItemMap =
                getChangeInvoiceItemCollCache(bill, invoiceIdAndSerialno, cacheKey);
        return invoiceItemMap;
    }

    /**
     * Builds expense entry id to invoice items from invoiceitementry. A map found under cacheKey
     * in ThreadCache is returned as is, whatever bill is passed. Only non-empty results are
     * cached.
     */
    public static Map<Long, List<PropBo>> getChangeInvoiceItemCollCache(DynamicObject bill, Map<Long, String> invoiceIdAndSerialno,String cacheKey) {

        Map<Long, List<PropBo>> invoiceItemMap = (Map) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        } else {
            invoiceItemMap = Maps.newHashMap();
            if (bill.containsProperty("invoiceitementry")) {
                DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceitementry");
                Iterator invoiceItemIterator = invoiceItemColl.iterator();

                // The labelled nested loops walk the items once. The inner do/while skips items
                // with itementryid 0. Running out of items breaks out of both loops.
                invoiceItemLoop:
                while (true) {
                    while (true) {
                        DynamicObject entry;
                        Long keyId;
                        List valueIds;
                        // 跳过未关联支出明细的发票明细
                        do {
                            if (!invoiceItemIterator.hasNext()) {
                                break invoiceItemLoop;
                            }

                            entry = (DynamicObject) invoiceItemIterator.next();
                            keyId = entry.getLong("itementryid");
                        } while (keyId == 0L);

                        valueIds = (List) ((List) invoiceItemMap.get(keyId));
                        if (valueIds == null || valueIds.size() == 0) {
                            valueIds = Lists.newArrayList();
                            invoiceItemMap.put(keyId, valueIds);
                        }

                        PropBo propBo = new PropBo();
                        Long invoiceheadentryid = entry.getLong("invoiceheadentryid");
                        // invoiceEntryId stays unset when the header id is null or 0.
                        if (invoiceheadentryid != null && invoiceheadentryid != 0L) {
                            propBo.setInvoiceEntryId(invoiceheadentryid);
                        }

                        // The item's own serial number comes first. Otherwise the header's serial
                        // is used: an item with an empty serial and header id 101 gets the serial
                        // of invoiceentry row 101.
                        String invoiceitemserialno = entry.getString("invoiceitemserialno");
                        if (!StringUtils.isEmpty(invoiceitemserialno)) {
                            propBo.setSerialNo(invoiceitemserialno);
                        } else if (invoiceIdAndSerialno != null && !invoiceIdAndSerialno.isEmpty()) {
                            if (!StringUtils.isEmpty((CharSequence) invoiceIdAndSerialno.get(invoiceheadentryid))) {
                                propBo.setSerialNo((String) invoiceIdAndSerialno.get(invoiceheadentryid));
                            }
                        }

                        valueIds.add(propBo);
                    }
                }
            }

            if (bill.containsProperty("expenseentryentity")) {
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                Iterator expenseIterator = expenseEntrys.iterator();

                while (expenseIterator.hasNext()) {
                    DynamicObject expenseEntry = (DynamicObject) expenseIterator.next();
                    Long keyId = (Long) expenseEntry.getPkValue();
                    // A split line (invoicefromparent true, numeric splitline naming an expense id
                    // already in the map) is mapped to the very same list object as that expense.
                    // Example: splitline "5001" shares the list of key 5001.
                    if (Boolean.TRUE.equals(expenseEntry.getBoolean("invoicefromparent")) && !StringUtils.isBlank(expenseEntry.getString("splitline")) && StringUtils.isNumeric(expenseEntry.getString("splitline")) && invoiceItemMap.containsKey(expenseEntry.getLong("splitline"))) {
                        invoiceItemMap.put(keyId, invoiceItemMap.get(expenseEntry.getLong("splitline")));
                    }
                }
            }

            // Empty results are not cached, so they are rebuilt on every call.
            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            } else {
                ThreadCache.put(cacheKey, invoiceItemMap);
                return invoiceItemMap;
            }

        }
    }

    /**
     * 创建发票和支出明细的映射关系
     */
    public static void buildMapinfo(IDataModel model, Set<Long> itemIds, List<PropBo> invoiceItemInfo) {
        // Creates one row for every expense and invoice item pair. For example, 2 expense ids and
        // 3 items give 6 rows. The serial column is filled only if the model has it.
        for (Long expenseEntryId : itemIds) {
            for (PropBo propBo : invoiceItemInfo) {
                int newRowIndex = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, newRowIndex);
                model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), newRowIndex);
                if (model.getProperty("invoiceexpserialno") != null) {
                    model.setValue("invoiceexpserialno", propBo.getSerialNo(), newRowIndex);
                }
            }
        }

    }

    /**
     * 创建发票和支出明细的映射关系[非平均分摊]
     */
    public static void buildNonAutoInvoice(IDataModel model, Long expenseEntryId, List<PropBo> invoiceItemInfo) {
        // Exactly one new row per item. indexArr holds their row indexes in item order. An empty
        // list creates no rows.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceItemInfo.size());
        int index = 0;
        for (PropBo propBo : invoiceItemInfo) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), indexArr[index]);
            if (model.getProperty("invoiceexpserialno") != null) {
                model.setValue("invoiceexpserialno", propBo.getSerialNo(), indexArr[index]);
            }
            index++;
        }
    }

    /**
     * 解绑 发票AEF票务
     */
    public static String unbindInvoiceAefTicket(DynamicObject dataEntity) {
        String res = "ok";
        List<String> serialNoArray = Lists.newArrayList();
        // 获取发票信息 分录
        DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<String> serialNoList = Lists.newArrayList();
        for (DynamicObject invoice : invoiceentry) {
            // 没有流水号的发票信息，不包含在内
            if (StringUtils.isEmpty(invoice.getString("serialno"))) {
                continue;
            }
            if (serialNoList.contains(invoice.getString("serialno"))) {
                continue;
            }
            serialNoList.add(invoice.getString("serialno"));
        }
        // Reloads the persisted bill. If none is found, no serials count as removed.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName(), "id,billno,costcompany,company,noinvoice,invoiceentry.id,invoiceentry.serialno");
        if (bill != null && bill.getDynamicObjectCollection("invoiceentry") != null && bill.getDynamicObjectCollection("invoiceentry").size() > 0) {
            // 获取数据库中单据的发票信息 分录
            DynamicObjectCollection invoiceentryHistory = bill.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceentryObject : invoiceentryHistory) {
                // 没有流水号的发票信息，不包含在内
                if (StringUtils.isEmpty(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                if (serialNoList.contains(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                if (serialNoArray.contains(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                serialNoArray.add(invoiceentryObject.getString("serialno"));
            }
        }
        // 得到歸屬公司id
        Long costCompanyId = 0L;
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        if (costCompany != null) {
            costCompanyId = (Long) costCompany.getPkValue();
        }
        // 单据id列表
        List<String> expemseIds = Lists.newArrayList();
        expemseIds.add(dataEntity.getPkValue().toString());
        // 查询单据关联的凭证
        QFilter idFilter = new QFilter("sourcebillid", "=", dataEntity.getPkValue());
        // Vouchers linked to this bill are found through ai_daptracker rows whose sourcebillid is
        // the bill's primary key.
        DynamicObjectCollection  voucherDaps = QueryServiceHelper.query("ai_daptracker", "billtype, sourcebillid, voucherid", new QFilter[]{idFilter});
        if (!serialNoList.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {

            SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
            saveRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
            saveRequestParam.setExpenseIdArray(expemseIds);
            saveRequestParam.setSerialNoArray(serialNoList);
            saveRequestParam.setInvoiceOrgId(costCompanyId);
            for (DynamicObject voucherDap : voucherDaps) {
                // 获取凭证
                QFilter voucherIdFilter = new QFilter("id", "=", voucherDap.getLong("voucherid"));
                DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});
                // Tracker rows whose voucher is not found in gl_voucher are skipped.
                if (voucher == null) {
                    continue;
                }
                // 调用生成凭证接口
                SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
                voucherInfo.setVouchId(voucherDap.getString("voucherid"));
                voucherInfo.setVouchNo(voucher.getString("billno"));
                voucherInfo.setBusinessDate(voucher.getDate("bizdate"));
                voucherInfo.setPeriod(voucher.getString("period.number"));
                voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
                // One request object is reused. Only its voucher info changes per voucher.
                saveRequestParam.setVoucherInfo(voucherInfo);

                SaveVoucherResp saveVoucherResp = InvoiceService.getInstanceService().saveVoucherToInvoiceCloud(saveRequestParam, null);
                log.info("----调用生成凭证接口结果----{}", saveVoucherResp != null ? saveVoucherResp.getErrcode() : "null");
                // "0000" means success, and a null response is treated as success. The first
                // failing save returns at once, so deletions are not sent.
                if (saveVoucherResp != null && !"0000".equals(saveVoucherResp.getErrcode())) {
                    res = saveVoucherResp.getErrcode();
                    return res;
                }
            }

        }

        // 对已从单据移除的发票调用删除凭证接口
        if (!serialNoArray.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {
            DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
            deleteRequestParam.setSerialNoArray(serialNoArray);
            deleteRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
            deleteRequestParam.setExpenseIdArray(expemseIds);
            deleteRequestParam.setInvoiceOrgId(costCompanyId);
            for (DynamicObject voucher : voucherDaps) {
                // Deletion is sent for every linked voucher without stopping on errors. The last
                // failing code is what gets returned.
                deleteRequestParam.setVouchId(voucher.getString("voucherid"));
                DeleteVoucherResp deleteVoucherResp = InvoiceService.getInstanceService().deleteVoucherInInvoiceCloud(deleteRequestParam, null);
                log.info("----调用删除凭证接口结果----{}", deleteVoucherResp != null ? deleteVoucherResp.getErrcode() : "null");
                if (deleteVoucherResp != null && !"0000".equals(deleteVoucherResp.getErrcode())) {
                    res = deleteVoucherResp.getErrcode();
                }
            }
        }
        return res;
    }

}
