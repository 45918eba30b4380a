/*
 * Adds two entry-toolbar actions to a checking pay bill form: copying the invoice images of
 * selected detail rows into the attachment panel, and sending selected ticket rows to an invoice
 * cloud for identification. beforeItemClick validates the click and opens er_progressbar modally.
 * itemClick then does the work on a ThreadService task and reports through this form's page cache
 * keys type, success, remind, error and task_percent. The invoice path sorts rows into buckets
 * (getSelectedDatas, siftData) and retries identification in invoiceFunction. The Xh or AWS
 * routine, as KingdeeInvoiceCloudConfig selects, then runs, serial numbers are queried, and
 * isuploadinvoicecloud and invoice numbers are written back by grid row index. The upload listener
 * methods keep annexnum equal to the panel's attachment count.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin;
import kd.fi.er.formplugin.trip.util.InvoiceByTripUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 结算单开票
 */
public class CheckingPayBillInvoiceEntryEditPlugin extends ImportInvoiceForCheckingPayBillPlugin implements IBillPlugin,
        RowClickEventListener, UploadListener {

    private static final Log logger = LogFactory.getLog(CheckingPayBillInvoiceEntryEditPlugin.class);

    /**
     * Item key of the toolbar button that copies invoice images of the selected rows into the
     * attachment panel; both click handlers branch on it.
     */
    private static final String UPLOAD_INVOICE_ATTACHMENT = "uploadinvoiceattachment";

    /**
     * Item key of the toolbar button that sends the selected ticket rows to the invoice cloud;
     * both click handlers branch on it.
     */
    private static final String ONC_CLICK_UPLOAD_INVOICE = "oneclickuploadinvoice";

    /**
     * Hooks item clicks of the advcontoolbarap toolbar and the attachment panel's upload events,
     * after the inherited registration has run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //针对分录定制工具条
        this.addItemClickListeners("advcontoolbarap");
        //监听附件上传和删除事件
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        // Registering this plugin as upload listener is what makes afterUpload and afterRemove
        // below fire, keeping annexnum in step with the panel.
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Checks the click before itemClick runs; a cancelled event shows a message and opens no
     * progress form. The invoice button needs an invoice cloud config for the cost company, a
     * selection, and at least one selected row whose isuploadinvoicecloud is false. The attachment
     * button only needs a selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        int[] rowIndexs = entryGrid.getSelectRows();
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票影像附件”操作项。", "CheckingPayBillEditPlugin_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
            // The config check comes before the selection check, so an organization without
            // invoice cloud gets only the tip, even when no row is selected.
            DynamicObject costCompanyDO = this.getCostCompanyDO();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                view.showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "CheckingPayBillEditPlugin_7", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (rowIndexs == null || rowIndexs.length == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择结算单明细，再点击“一键上传发票”操作项。", "CheckingPayBillEditPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<DynamicObject> validateList = Lists.newArrayListWithExpectedSize(16);
            for (int rowIndex : rowIndexs) {
                DynamicObject dynamicObject = entryEntity.get(rowIndex);
                validateList.add(dynamicObject);
            }
            // Example: three selected rows that all have isuploadinvoicecloud true leave
            // resultList empty, so the click is cancelled with the already-uploaded message.
            List<DynamicObject> resultList = validateList.stream().filter(dynamicObject -> !dynamicObject.getBoolean("isuploadinvoicecloud")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(resultList)) {
                view.showErrorNotification(ResManager.loadKDString("所选数据均已上传发票云，请选择未上传发票的结算单明细（“上传发票云”为“否”）。", "CheckingPayBillEditPlugin_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
        // Either button opens er_progressbar as a modal with needCallBack only when no check above
        // cancelled the event; itemClick's worker then reports through this form's page cache.
        if (!evt.isCancel() && StringUtils.equalsAny(itemKey, "oneclickuploadinvoice", "uploadinvoiceattachment")) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_progressbar");
            paramMap.put("showType", ShowType.Modal);
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebForm(paramMap, this);
        }
    }

    /**
     * Starts the chosen action as a ThreadService task of type ER_LOWFREQUENCYTASK_TASK, handing
     * it the current RequestContext. The view, page cache, item key and client context path are
     * captured here on the calling thread and used inside run.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        RequestContext rc = RequestContext.get();
        // Read before the thread starts and set again on the worker's RequestContext at the start
        // of the attachment task.
        String clientFullContextPath = rc.getClientFullContextPath();
        if (StringUtils.equals(UPLOAD_INVOICE_ATTACHMENT, itemKey)) {
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        RequestContext context = RequestContext.get();
                        context.setClientFullContextPath(clientFullContextPath);
                        // type is attach for this task and invoice for the other one, so whoever
                        // reads the cache can tell which action finished.
                        pageCache.put("type", "attach");
                        // count is the number of attachments newly added. A count of 0 means no
                        // image rows were found, or every image was already on the panel or failed
                        // to download, and it gives the retry hint.
                        int count = uploadImageInfoToAttr();
                        if (count == 0) {
                            pageCache.put("remind", ResManager.loadKDString("暂无相应发票影像文件，请重试或手动上传附件。", "CheckingPayBillEditPlugin_9", "fi-er-formplugin", new Object[0]));
                        } else if (count > 0) {
                            pageCache.put("success", ResManager.loadKDString("一键上传发票影像附件成功。", "CheckingPayBillEditPlugin_8", "fi-er-formplugin", new Object[0]));
                        }

                    } catch (Exception e) {
                        logger.error("一键上传发票附件失败:", e);
                        String msg = String.format(ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7", "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId());
                        pageCache.put("error", msg);
                    } finally {
                        //终止进度条,通知前端已完成
                        pageCache.put("task_percent", "100");
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        } else {
            // For any other item key a task is still submitted, but run does nothing unless the
            // key is the one-click invoice upload.
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.equals(ONC_CLICK_UPLOAD_INVOICE, itemKey)) {
                        try {
                            logger.info("当前线程的traceId  {}", RequestContext.get().getTraceId());
                            pageCache.put("type", "invoice");
                            // Decides once per run whether the Xh or the AWS identification
                            // routine handles the buckets.
                            boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
                            Map<Integer, DynamicObject> indexAndData = Maps.newHashMapWithExpectedSize(16);
                            // getSelectedDatas also fills indexAndData with grid row index to row,
                            // which the two write-back steps below use to set values at the right
                            // index.
                            List<DynamicObject> waitSiftData = getSelectedDatas(indexAndData);
                            Map<String, Set<DynamicObject>> resultMap = siftData(waitSiftData);
                            // size is counted before invoiceFunction moves rows between buckets;
                            // sift buckets of 2, 3 and 4 rows give 9.
                            int size = getTotal(resultMap);
                            Map<String, Integer> resultCountMap;
                            Map<String, Set<DynamicObject>> waitUpdateEntryMap = Maps.newHashMapWithExpectedSize(16);
                            // Its returned counts are not read here. What matters is that it
                            // rewrites identifyFail and identifySuccess in resultMap and adds to
                            // waitUpdateEntryMap before the Xh or AWS routine reads them.
                            invoiceFunction(resultMap, waitUpdateEntryMap);
                            if (enableXhInvoiceCloud) {
                                resultCountMap = XhInvoiceFunction(resultMap, waitUpdateEntryMap);
                            } else {
                                resultCountMap = AwsInvoiceFunction(resultMap, waitUpdateEntryMap);
                            }
                            // Upload flags are written first from waitUpdateEntryMap, then invoice
                            // numbers are copied onto rows from the form's invoice entry.
                            updateEntryDatas(waitUpdateEntryMap, indexAndData);
                            updateEntryInvoiceNos(indexAndData);
                            // Only success from the chosen routine is read, and failures are size
                            // minus that. Example: size 9 and success 6 report 6 succeeded and 3
                            // failed, while size 9 and success 9 switch to the plain success
                            // message.
                            String errorMsg = String.format(ResManager.loadKDString("一键上传发票成功%1$s条，失败%2$s条；请到【机票/火车结算单】列表页筛选出未识别成功的发票进行手动识别（通过“发票识别成功”字段进行筛选）后再次一键上传发票，或手动导入发票。", "CheckingPayBillEditPlugin_4", "fi-er-formplugin", new Object[0]), resultCountMap.get("success"), size - resultCountMap.get("success"));
                            if (size == resultCountMap.get("success")) {
                                errorMsg = ResManager.loadKDString("一键上传发票成功。", "CheckingPayBillEditPlugin_5", "fi-er-formplugin", new Object[0]);
                                pageCache.put("success", errorMsg);
                            } else {
                                pageCache.put("remind", errorMsg);
                            }
                        } catch (Exception e) {
                            logger.error("一键上传发票失败:", e);
                            String msg = String.format(ResManager.loadKDString("一键上传失败，请查询日志。TraceId：%1$s。", "CheckingBillEdit_7", "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId());
                            pageCache.put("error", msg);
                        } finally {
                            //终止进度条,通知前端已完成
                            pageCache.put("task_percent", "100");
                            view.getActionResult();
                        }
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
    }

    /**
     * @description: 收集识别发票结果
     * @param resultMap 每种类型的数据
     * @param waitUpdateEntryMap 聚合的结果
     * @return 成功与失败的数量
     */
    private Map<String, Integer> invoiceFunction(Map<String, Set<DynamicObject>> resultMap,
                                                 Map<String, Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        Map<String, Integer> resultCountMap = Maps.newHashMapWithExpectedSize(2);
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        // Only the identifyFail bucket is retried here; when it is absent, zero counts come back
        // and both maps stay untouched.
        if (null != resultMap.get("identifyFail")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            // Of the returned tuple only item2, the rows now identified, and item3, the rows still
            // failing, are used; item1 is ignored.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = InvoiceByTripUtils.callInvoiceBool(identifyFail);
            int successCount = resultTuple.item2.size();
            //覆盖
            resultMap.put("identifyFail",resultTuple.item3);
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            // Rows that succeeded join any existing identifySuccess set, which the Xh routine
            // counts as already done without calling the cloud.
            if (null != resultMap.get("identifySuccess")) {
                Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
                identifySuccess.addAll(resultTuple.item2);
                resultMap.put("identifySuccess", identifySuccess);
            } else {
                resultMap.put("identifySuccess", resultTuple.item2);
            }
        }
        resultCountMap.put("success", totalSuccessCount);
        resultCountMap.put("fail", totalFailCount);
        return resultCountMap;
    }

    /**
     * Sums the sizes of all buckets, e.g. 2, 3 and 4 rows give 9; the caller uses it as the total
     * for the success and fail message.
     */
    private int getTotal(Map<String, Set<DynamicObject>> resultMap) {
        int count = 0;
        for (Set<DynamicObject> value : resultMap.values()) {
            count = Integer.sum(count, value.size());
        }
        logger.info("当前识别总数:{}", count);
        return count;
    }

    /**
     * @description: 识别AWS聚合方法
     * @return java.util.Map<java.lang.String,java.lang.Integer>
     */

    private Map<String, Integer> AwsInvoiceFunction(Map<String, Set<DynamicObject>> resultMap, Map<String,
            Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // Sends rows to the AWS invoice cloud in two groups. identifyFail_checking rows go through
        // the flag overload and become monthbill entries. Every other bucket, identifySuccess
        // included, is sent again through the other overload. All serial numbers gathered are then
        // queried in one call.
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        int totalCount = 0;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> waitCallInvoiceCloudApiData = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData = Sets.newHashSetWithExpectedSize(16);
        Set<Map.Entry<String, Set<DynamicObject>>> entries = resultMap.entrySet();
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, Set<DynamicObject>> entry : entries) {
            String key = entry.getKey();
            if ("identifyFail_checking".equalsIgnoreCase(key)) {
                waitCallInvoiceCloudApiByCheckingData.addAll(entry.getValue());
                continue;
            }
            waitCallInvoiceCloudApiData.addAll(entry.getValue());
        }
        // Three arguments of types Map, Set, Set pick the overload that passes results to
        // InvoiceByTripUtils.dealResult, filling totalIdentifySuccess.
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, totalIdentifySuccess, waitCallInvoiceCloudApiData));
        // Boolean.FALSE picks the overload whose body runs only for a false flag; it stores the
        // successes under monthbill.
        serialNos.addAll(dealAwsInvoiceCloud(waitUpdateEntryMap, waitCallInvoiceCloudApiByCheckingData, Boolean.FALSE));
        // Month bill successes count toward the total; 2 monthbill rows and 5 in
        // totalIdentifySuccess give success 7.
        if (null != waitUpdateEntryMap.get("monthbill")) {
            Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
            if (CollectionUtils.isNotEmpty(monthbill)) {
                totalSuccessCount = Integer.sum(monthbill.size(), totalSuccessCount);
            }
        }
        // totalCount is the number of keys in resultMap, at most three, and only feeds the fail
        // figure, which is logged and returned but not read by the caller.
        totalCount = entries.size();
        int successSize = totalIdentifySuccess.size();
        totalSuccessCount = Integer.sum(totalSuccessCount, successSize);
        //方便排查问题 打印输出各个数量
        totalFailCount = Integer.sum(totalFailCount ,Math.abs(totalCount - totalSuccessCount));
        logger.info("AWS总数量:{} 成功数量:{} 失败数量:{}", totalCount, totalSuccessCount, totalFailCount);
        // false routes the query to the AWS branch of getInvoiceVOS.
        callInvoiceCloudQueryApi(serialNos, Boolean.FALSE);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * With flag false, every row is identified through the AWS branch of callInvoiceCloudApi and
     * the successes replace whatever set is under monthbill. With flag true nothing is called and
     * an empty serial number set is returned.
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap,
                                            Set<DynamicObject> waitCallInvoiceCloudApiByCheckingData,Boolean flag) {
        if (!flag){
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(waitCallInvoiceCloudApiByCheckingData,Boolean.TRUE,Boolean.FALSE);
            Set<DynamicObject> successDatas = resultTuple.item2;
            waitUpdateEntryMap.put("monthbill", Sets.newHashSet(successDatas));
            return resultTuple.item1;
        }
        return new HashSet<>();
    }


    /**
     * Identifies rows through the AWS branch and lets dealResult record the outcome in
     * waitUpdateEntryMap and totalIdentifySuccess, returning the serial numbers collected.
     */
    private Set<String> dealAwsInvoiceCloud(Map<String, Set<DynamicObject>> waitUpdateEntryMap,
                                            Set<DynamicObject> totalIdentifySuccess, Set<DynamicObject> waitCallInvoiceCloudApiData) {
        ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(waitCallInvoiceCloudApiData, Boolean.TRUE,Boolean.FALSE);
        InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
        return resultTuple.item1;
    }


    /**
     * @description: Xh发票云识别统计
     * @return 成功与失败的数量
     */
    private Map<String, Integer> XhInvoiceFunction(Map<String, Set<DynamicObject>> resultMap, Map<String,
            Set<DynamicObject>> waitUpdateEntryMap) throws Exception {
        // Counts identifySuccess rows as successful without calling the cloud, retries
        // identifyFail and identifyFail_checking through the Xh branch of callInvoiceCloudApi,
        // then queries every serial number once. Example: 2 identified, 3 retried with 1 success
        // and 4 checking rows all succeeding give success 7 and fail 2.
        int totalSuccessCount = 0;
        int totalFailCount = 0;
        Set<DynamicObject> totalIdentifySuccess = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        if (resultMap.containsKey("identifySuccess")) {
            Set<DynamicObject> identifySuccess = resultMap.get("identifySuccess");
            logger.info("identifySuccess size{}", identifySuccess.size());
            totalSuccessCount = Integer.sum(totalSuccessCount, identifySuccess.size());
            // Map.put replaces any set already stored under checkingbill; updateEntryDatas later
            // flags travel rows whose checkingbillnum matches an ordernum in this set.
            waitUpdateEntryMap.put("checkingbill", identifySuccess);
            // Only non-empty serialno values are kept, so rows without one are counted as
            // successful but not queried.
            serialNos.addAll(identifySuccess.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("serialno"))).map(dynamicObject -> dynamicObject.getString("serialno")).collect(Collectors.toSet()));
            totalIdentifySuccess.addAll(identifySuccess);
        }
        if (null != resultMap.get("identifyFail")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail");
            logger.info("identifyFail size{}", identifyFail.size());
            // setProp is true here, unlike for the checking rows below; it is passed through to
            // TripInvoiceUtils.checkingInvoiceIdentify.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.TRUE,Boolean.TRUE);
            int successCount = resultTuple.item2.size();
            totalSuccessCount = Integer.sum(totalSuccessCount, successCount);
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            InvoiceByTripUtils.dealResult(waitUpdateEntryMap, totalIdentifySuccess, resultTuple);
            serialNos.addAll(resultTuple.item1);
        }
        if (null != resultMap.get("identifyFail_checking")) {
            Set<DynamicObject> identifyFail = resultMap.get("identifyFail_checking");
            logger.info("identifyFail_checking size{}", identifyFail.size());
            // setProp is false for the er_checkingbill invoice rows; the successes become the
            // monthbill set that updateEntryDatas matches by billnum.
            ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = callInvoiceCloudApi(identifyFail, Boolean.FALSE,Boolean.TRUE);
            Set<DynamicObject> successDatas = resultTuple.item2;
            //放入到月结单数据里面
            waitUpdateEntryMap.put("monthbill", successDatas);
            totalSuccessCount = Integer.sum(totalSuccessCount, successDatas.size());
            totalFailCount = Integer.sum(totalFailCount, resultTuple.item3.size());
            //串号统一在最后查询一次
            serialNos.addAll(resultTuple.item1);
        }
        // true routes the query to InvoiceService; an empty set makes callInvoiceCloudQueryApi
        // return at once.
        callInvoiceCloudQueryApi(serialNos, Boolean.TRUE);
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(2);
        countMap.put("success", totalSuccessCount);
        countMap.put("fail", totalFailCount);
        return countMap;
    }

    /**
     * Copies invoice numbers from the form's invoiceentry onto entry rows in two passes. Travel
     * rows take their own ticketnum when it is an invoice number, and selected non-travel rows
     * take the remaining numbers their checking bill lists in er_checkingbill. Example: numbers A,
     * B, C and a travel row with ticket A leave B and C; if bill X lists B and D, a row with
     * checkingbillno X gets B.
     */
    private void updateEntryInvoiceNos(Map<Integer, DynamicObject> indexAndData) {
        IDataModel model = this.getModel();
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // Nothing is done when either entry is empty.
        if (CollectionUtils.isEmpty(invoiceentry) || CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        // This pass covers every travel row in entryentity, not just the selected ones, and
        // changes only the row objects, not model values.
        Set<DynamicObject> travelbill = entryentity.stream().filter(row -> row.getBoolean("travelbill")).collect(Collectors.toSet());
        Set<String> invoiceNos = invoiceentry.stream().filter(invoice -> StringUtils.isNotEmpty(invoice.getString("invoiceno"))).map(invoice -> invoice.getString("invoiceno")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = travelbill.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String ticketnum = dynamicObject.getString("ticketnum");
            if (!invoiceNos.contains(ticketnum)) {
                continue;
            }
            dynamicObject.set("invoicenum", ticketnum);
            dynamicObject.set("invoicenum_tag", ticketnum);
            // Removing the matched number means it goes to at most one travel row and is left out
            // of the second pass.
            invoiceNos.remove(ticketnum);
        }
        // Loads only checking bills having at least one of the numbers left after the travel pass.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_checkingbill", "id,billno,invoiceentry.invoiceno",
                new QFilter[]{new QFilter("invoiceentry.invoiceno", "in", invoiceNos)});
        if (load == null || load.length == 0) {
            return;
        }
        Map<String, Set<String>> invoiceNoMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : load) {
            String billno = dynamicObject.getString("billno");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("invoiceentry");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            // Empty invoice numbers are dropped, and bills left with none are not mapped.
            Set<String> invoiceNoSet = dynamicObjectCollection.stream().filter(object -> StringUtils.isNotEmpty(object.getString("invoiceno"))).map(object -> object.getString("invoiceno")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(invoiceNoSet)) {
                continue;
            }
            invoiceNoMap.put(billno, invoiceNoSet);
        }
        Set<Map.Entry<Integer, DynamicObject>> entries = indexAndData.entrySet();
        for (Map.Entry<Integer, DynamicObject> entry : entries) {
            DynamicObject dynamicObject = entry.getValue();
            // Only selected rows are visited here, and travel rows are skipped since the first
            // pass handled them.
            if (dynamicObject.getBoolean("travelbill")) {
                continue;
            }
            String checkingBillno = dynamicObject.getString("checkingbillno");
            if (!invoiceNoMap.containsKey(checkingBillno)) {
                continue;
            }
            Set<String> entryInvoiceNos = invoiceNoMap.get(checkingBillno);
            if (CollectionUtils.isEmpty(entryInvoiceNos)) {
                continue;
            }
            // retainAll narrows the bill's numbers, in place, to those in this form's invoice
            // entry that no travel row took. invoicenum then gets the first in set order and
            // invoicenum_tag gets all of them joined by commas.
            entryInvoiceNos.retainAll(invoiceNos);
            dynamicObject.set("invoicenum", entryInvoiceNos.stream().findFirst().get());
            dynamicObject.set("invoicenum_tag", String.join(",", entryInvoiceNos));
            model.setValue("invoicenum", entryInvoiceNos.stream().findFirst().get(), entry.getKey());
            model.setValue("invoicenum_tag", String.join(",", entryInvoiceNos), entry.getKey());
        }
    }


    /**
     * Sets isuploadinvoicecloud to 1 on selected rows whose identification succeeded, on the row
     * object and through model.setValue at the row index. Non-travel rows match on checkingbillno
     * against billnum of monthbill rows; travel rows match on checkingbillnum against ordernum of
     * checkingbill rows. The travelbill test keeps each set from flagging rows of the other kind.
     */
    private void updateEntryDatas(Map<String, Set<DynamicObject>> waitUpdateEntryMap, Map<Integer, DynamicObject> waitSiftData) {
        IDataModel model = this.getModel();
        Set<DynamicObject> monthbill = waitUpdateEntryMap.get("monthbill");
        Set<DynamicObject> checkingbill = waitUpdateEntryMap.get("checkingbill");
        if (CollectionUtils.isNotEmpty(monthbill)) {
            // Example: monthbill rows with billnum X and Y flag the selected non-travel rows whose
            // checkingbillno is X or Y.
            Set<String> monthBillNums = monthbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).map(dynamicObject -> dynamicObject.getString("billnum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillno");
                if (!monthBillNums.contains(checkingBillNo) || waitSiftDatum.getBoolean("travelbill")) {
                    continue;
                }
                waitSiftDatum.set("isuploadinvoicecloud", 1);
                model.setValue("isuploadinvoicecloud", 1, rowIndex);
            }
        }
        if (CollectionUtils.isNotEmpty(checkingbill)) {
            Set<String> checkingBillNums = checkingbill.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum"))).map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toSet());
            Set<Map.Entry<Integer, DynamicObject>> entries = waitSiftData.entrySet();
            for (Map.Entry<Integer, DynamicObject> entry : entries) {
                Integer rowIndex = entry.getKey();
                DynamicObject waitSiftDatum = entry.getValue();
                String checkingBillNo = waitSiftDatum.getString("checkingbillnum");
                if (!checkingBillNums.contains(checkingBillNo) || !waitSiftDatum.getBoolean("travelbill")) {
                    continue;
                }
                waitSiftDatum.set("isuploadinvoicecloud", 1);
                model.setValue("isuploadinvoicecloud", 1, rowIndex);
            }
        }
    }


    /**
     * @description: 调用识别接口逐条验真，返回串号、成功数据和失败数据，并更新进度条
     */
    private ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> callInvoiceCloudApi(
            Set<DynamicObject> identifyData, boolean setProp,boolean xhEnable) {
        // Each row lands in exactly one of the success and fail sets, decided by the
        // TripInvoiceUtils check; serialNos is handed to every check and returned as item1.
        Set<DynamicObject> successDatas = Sets.newHashSetWithExpectedSize(16);
        Set<DynamicObject> failDatas = Sets.newHashSetWithExpectedSize(16);
        Set<String> serialNos = Sets.newHashSetWithExpectedSize(16);
        Iterator<DynamicObject> iterator = identifyData.iterator();
        IPageCache pageCache = this.getPageCache();
        int size = identifyData.size();
        // The Xh branch uses one InvoiceService instance and passes setProp through; the AWS
        // branch ignores setProp and fetches a user key once before its loop.
        if (xhEnable) {
            InvoiceService instanceService = InvoiceService.getInstanceService();
            int index = 0;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkingInvoiceIdentify(dynamicObject, instanceService, setProp,serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                index++;
                // Progress is written after rows 1, 4, 7 and so on, as the share of rows done
                // before the current one, with the decimal part cut off. Example: 10 rows at index
                // 4 give about 30.0, written as 30.
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf((index - 1.00f)/size * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        } else {
            int index = 0;
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            String billNo = dataEntity.getString("billno");
            Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject("company"));
            // The key joins er_checkingpaybill with the bill's primary key and is sent with the
            // company id and bill number to get the user key.
            String bxdKey = "er_checkingpaybill" + pkValue;
            String userKey = "";
            try {
                userKey = APIHelper.getCommonUserKey(costCompany, bxdKey, billNo);
            } catch (InvoiceCloudException e) {
                logger.error("aws invoicecloud 获取userkey error", e);
                // A failure to get the user key stops the whole call; the unchecked exception
                // reaches the error branch of the worker in itemClick.
                throw new RuntimeException(e);
            }
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (TripInvoiceUtils.checkInvoiceIdentifyByAws(dynamicObject, userKey,serialNos)) {
                    successDatas.add(dynamicObject);
                } else {
                    failDatas.add(dynamicObject);
                }
                index++;
                if (index % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf((index - 1.00f) / size * 100).replaceAll("\\.[0-9]*", ""));
                }
            }
        }
        return new ThreeTuple<>(serialNos, successDatas, failDatas);
    }


    /**
     * @description: 识别结果需要根据串号进行查验
     */

    private void callInvoiceCloudQueryApi(Set<String> serialNos, boolean xhEnable) throws Exception {
        // Queries the collected serial numbers in one request and hands any invoices found to the
        // inherited executeProcess; empty input or an empty result ends here without that call.
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        List<InvoiceVO> invoiceVOs = getInvoiceVOS(xhEnable, new ArrayList<>(serialNos));
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return;
        }
        executeProcess(invoiceVOs);
    }

    /**
     * The Xh query passes this plugin, the serial number list and the cost company to
     * InvoiceService. The AWS query sends all numbers as one comma-joined string, with the bill
     * key from APIHelper.getBillNoCachedInCloud and the current view set on the request.
     */
    private List<InvoiceVO> getInvoiceVOS(boolean xhEnable, List<String> serialNosStr) throws Exception {
        DynamicObject costCompanyDO = this.getCostCompanyDO();
        List<InvoiceVO> invoiceVOs;
        if (xhEnable) {
            invoiceVOs = InvoiceService.getInstanceService().queryInvoicesBySerialNos(this, serialNosStr, costCompanyDO);
        } else {
            QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, String.join(",", serialNosStr));
            queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(this.getExtView().getModel().getDataEntity()));
            queryInvoiceDetailBO.setView(this.getView());
            invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
        }
        return invoiceVOs;
    }

    /**
     * Collects image rows for the selected entries and returns finalUploadImage's count. Travel
     * rows are looked up by checkingbillnum in er_planecheckingbill when entry_operationtype is 2
     * and in er_traincheckingbill when it is 4; other travel rows are not looked up. Non-travel
     * rows are looked up in er_checkingbill by checkingbillno.
     */
    private int uploadImageInfoToAttr() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        // Runs on the worker thread; beforeItemClick has already refused an empty selection.
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        List<DynamicObject> travelBillList = Lists.newArrayListWithCapacity(16);
        List<DynamicObject> notTravelBillList = Lists.newArrayListWithExpectedSize(16);
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryentity.get(rowIndex);
            boolean travelbill = dynamicObject.getBoolean("travelbill");
            if (travelbill) {
                travelBillList.add(dynamicObject);
            } else {
                notTravelBillList.add(dynamicObject);
            }
        }
        Set<String> planeBillNos = travelBillList.stream().filter(row -> StringUtils.equals(row.getString("entry_operationtype"), "2")).map(row -> row.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> trainBillNos = travelBillList.stream().filter(row -> StringUtils.equals(row.getString("entry_operationtype"), "4")).map(row -> row.getString("checkingbillnum")).collect(Collectors.toSet());
        Set<String> checkingBillNos = notTravelBillList.stream().map(row -> row.getString("checkingbillno")).collect(Collectors.toSet());
        DynamicObjectCollection planeDynamicObjectCollection = getBillDatas("er_planecheckingbill", planeBillNos);
        DynamicObjectCollection trainDynamicObjectCollection = getBillDatas("er_traincheckingbill", trainBillNos);
        // Aliases give these rows the same field names as getBillDatas, so finalUploadImage reads
        // all three sources alike; invoice entries whose flightitineraryandtrain is 1 are left
        // out.
        DynamicObjectCollection checkingBillDynamicObjectCollection = QueryServiceHelper.query("er_checkingbill", "invoiceentry.id id,billnum ordernum," +
                "invoiceentry.downloadurl downloadlink,invoiceentry.innerdownloadurl kddownloadlink",
                new QFilter[]{new QFilter("billnum", "in", checkingBillNos), new QFilter("invoiceentry.flightitineraryandtrain", "!=", '1')});
        DynamicObjectCollection allDatas = new DynamicObjectCollection();
        allDatas.addAll(planeDynamicObjectCollection);
        allDatas.addAll(trainDynamicObjectCollection);
        allDatas.addAll(checkingBillDynamicObjectCollection);
        // 0 here means no image rows were found, and the worker shows the retry hint.
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        } else {
            return finalUploadImage(allDatas, view, model);
        }
    }

    /**
     * Downloads each row's image and saves it to the file service. All new entries are attached to
     * the panel in one upload call at the end. Exceptions are logged here and rethrown, so they
     * reach the caller's error branch. The count returned is the number of entries attached.
     */
    private int finalUploadImage(DynamicObjectCollection allDatas, IFormView view, IDataModel model) {
        // Empty input or a missing attachment panel gives 0 before any download.
        if (CollectionUtils.isEmpty(allDatas)) {
            return 0;
        }
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            return 0;
        }
        // 获取附件中已存在的
        Object pkValue = model.getDataEntity().getPkValue();
        // The panel's current data goes through a JSON round trip into AttachmentData so the uid
        // values can be read.
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        List<AttachmentData> attachmentDataList = JSON.parseArray(JSONArray.toJSONString(attachmentData), AttachmentData.class);
        // uids of earlier uploads are the row id plus a suffix, so rerunning the action does not
        // attach the same image twice.
        Set<String> existsNames = attachmentDataList.stream().map(AttachmentData::getUid).collect(Collectors.toSet());
        // 上传附件
        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(16);
        IPageCache pageCache = this.getPageCache();
        try {
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            int i = 0;
            int size = allDatas.size();
            for (DynamicObject dynamicObject : allDatas) {
                // i grows only for rows that reach a download, not for rows already on the panel.
                // Example: 9 rows at i 4 give about 33.3, written as 33.
                if (i % 3 == 1) {
                    pageCache.put("task_percent", String.valueOf((i - 1.00F) / size * 100).replaceAll("\\.[0-9]*", ""));
                }
                // 每一行
                String downLoadLink = dynamicObject.getString("downloadlink");
                AttachmentData attachmentDataForUpload = new AttachmentData();
                attachmentDataForUpload.setBillPkId(String.valueOf(pkValue));
                // The id is the invoice entry id for er_checkingbill rows and the record id for
                // plane and train rows.
                String attachmentName = dynamicObject.get("id").toString();
                // A row is skipped when an attachment whose uid equals the row id, bare or with the
                // link's suffix, is already on the panel.
                if (existsNames.contains(attachmentName)
                        || existsNames.contains(attachmentName + "." + TripInvoiceUtils.getSuffix(downLoadLink))) {
                    continue;
                }
                // A null response or a missing in stream skips the row but still advances i.
                Map<String, Object> data = HttpServiceHelper.doGetInputStream(downLoadLink);
                if (data == null) {
                    i++;
                    continue;
                }
                InputStream inputStream = (InputStream) data.get("in");
                if (inputStream == null) {
                    i++;
                    continue;
                }
                String suffix = TripInvoiceUtils.getSuffix(downLoadLink);
                logger.info("影像后缀{}", suffix);
                // The suffix is added only when the name lacks it, so the name becomes id.suffix,
                // the second form the duplicate check looks for.
                if (!attachmentName.endsWith("." + suffix)) {
                    attachmentName = attachmentName + "." + suffix;
                }
                attachmentDataForUpload.setType(suffix);
                attachmentDataForUpload.setName(attachmentName);
                byte[] bytes;
                try {
                    // The stream is read fully into memory and closed in finally, so the byte
                    // length can be recorded as the size.
                    bytes = ByteStreams.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }
                // The bytes are first saved to the temp file cache, then moved to the file service
                // under em, the form's entity id and the bill id; the returned path becomes the
                // attachment url.
                String filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                logger.info("影像地址{}", filePath);
                filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(),
                        model.getDataEntity(true).getLong("id"), attachmentName);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
                attachmentDataForUpload.setClient("web");
                // uid is set to the final name so a later run finds it in existsNames.
                attachmentDataForUpload.setUid(attachmentName);
                attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                attachmentDataForUpload.setStatus("success");
                attachmentDataForUpload.setLastModified(System.currentTimeMillis());
                attachmentDataForUpload.setCreatedate(System.currentTimeMillis());
                newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
                i++;
            }
            // Since this runs after the loop, files already saved to the file service for earlier
            // rows are not attached when a later row throws.
            AttachmentServiceHelper.upload(view.getEntityId(), pkValue.toString(), "attachmentpanel",
                    newAttachmentDatas);
        } catch (Exception e) {
            logger.error("商旅付款申请单 上传附件 error", e);
            throw new RuntimeException(e);
        }
        // Rows skipped as duplicates or without a stream are not counted.
        return newAttachmentDatas.size();
    }

    /**
     * Queries a plane or train checking entity by ordernum, returning id, ordernum and both
     * download links.
     */
    private DynamicObjectCollection getBillDatas(String entityId, Set<String> billNos) {
        return QueryServiceHelper.query(entityId, "id,ordernum,kddownloadlink,downloadlink",
                new QFilter[]{new QFilter("ordernum", "in", billNos)});
    }

    /**
     * @description: 结果数据分类
     * @return java.util.Map<java.lang.String,java.util.Set<kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<String, Set<DynamicObject>> siftData(List<DynamicObject> waitSiftData) {
        // Travel rows are split into identifySuccess and identifyFail from their loaded checking
        // records, and non-travel er_checkingbill invoice rows go under identifyFail_checking.
        // Each key exists only when its set is non-empty, which the null checks in the
        // identification routines rely on.
        Map<String, Set<DynamicObject>> resultMap = travelBillSift(waitSiftData);
        Set<DynamicObject> dynamicObjects = notTravelBillSift(waitSiftData);
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            resultMap.put("identifyFail_checking", dynamicObjects);
        }
        return resultMap;
    }

    /**
     * @description: 获取选中的数据
     */
    private List<DynamicObject> getSelectedDatas(Map<Integer, DynamicObject> indexAndDataMap) {
        // Also records each kept row under its grid row index in indexAndDataMap for the
        // write-back steps.
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<DynamicObject> waitSiftData = Lists.newArrayListWithExpectedSize(16);
        int[] rowIndexs = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int rowIndex : rowIndexs) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            //过滤掉已经上传成功的数据 以及不是机票的数据
            if (!dynamicObject.getBoolean("isuploadinvoicecloud") && "TICKET".equals(dynamicObject.getString("serviceitem"))) {
                waitSiftData.add(dynamicObject);
                indexAndDataMap.put(rowIndex, dynamicObject);
            }
        }
        return waitSiftData;
    }

    /**
     * @description: 月结单识别
     * @notice 包括 飞机票/火车票
     */

    private Map<String, Set<DynamicObject>> travelBillSift(List<DynamicObject> waitSiftData) {
        // A row is taken when it has a checkingbillid and is marked travelbill or has
        // entry_operationtype 4; notTravelBillSift takes only rows failing both tests, so no row
        // lands in both.
        Set<String> checkingBillId = waitSiftData.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("checkingbillid"))
                && ("4".equals(dynamicObject.getString("entry_operationtype")) || dynamicObject.getBoolean("travelbill")))
                .map(dynamicObject -> dynamicObject.getString("checkingbillid")).collect(Collectors.toSet());
        // Loaded by checkingid, matched against the rows' checkingbillid values.
        DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_allcheckingbill",
                "id,checkingid,checkingformid", new QFilter[]{new QFilter("checkingid", "in", checkingBillId)});
        Map<String, Set<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(2);
        if (checkingBills != null && checkingBills.length > 0) {
            // Each er_allcheckingbill record gives the form id of its own checking id, and ids are
            // loaded per form type.
            Map<String, Set<Long>> idsByFormId = Maps.newHashMapWithExpectedSize(2);
            for (DynamicObject checkingBill : checkingBills) {
                String formId = checkingBill.getString("checkingformid");
                Long id = checkingBill.getLong("checkingid");
                idsByFormId.computeIfAbsent(formId, key -> new HashSet<>()).add(id);
            }
            List<DynamicObject> loadedCheckings = new ArrayList<>();
            // Example: ids 10 and 11 under one form id and 12 under another need two loads, one
            // per entity type.
            for (Map.Entry<String, Set<Long>> formEntry : idsByFormId.entrySet()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(formEntry.getKey());
                loadedCheckings.addAll(Arrays.asList(BusinessDataServiceHelper.load(formEntry.getValue().toArray(), type)));
            }
            DynamicObject[] checkings = loadedCheckings.toArray(new DynamicObject[0]);
            // The sets hold checking form records, not grid rows, which is why updateEntryDatas
            // matches them back by ordernum.
            Set<DynamicObject> identifySuccessData = Arrays.stream(checkings).filter(dynamicObject -> dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
            Set<DynamicObject> identifyFailData = Arrays.stream(checkings).filter(dynamicObject -> !dynamicObject.getBoolean("invoiceidentityflag")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(identifySuccessData)) {
                resultMap.put("identifySuccess", identifySuccessData);
            }
            if (CollectionUtils.isNotEmpty(identifyFailData)) {
                resultMap.put("identifyFail", identifyFailData);
            }
        }
        return resultMap;
    }

    /**
     *  @description: 非月结单识别,返回识别失败的数据
     *  这种情况实时识别失败,需要查验
     */
    private Set<DynamicObject> notTravelBillSift(List<DynamicObject> waitSiftData) {
        // Rows that are not travel, not operation type 4 and have a checkingbillno are looked up
        // in er_checkingbill by billnum. Invoice entries flagged flightitineraryandtrain are
        // dropped, and the kept rows carry billnum for updateEntryDatas to match.
        Set<String> checkingbillnos = waitSiftData.stream().filter(dynamicObject -> !"4".equals(dynamicObject.getString("entry_operationtype"))
                && !dynamicObject.getBoolean("travelbill") && StringUtils.isNotEmpty(dynamicObject.getString("checkingbillno")))
                .map(dynamicObject -> dynamicObject.getString("checkingbillno")).collect(Collectors.toSet());
        DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "settlemain,invoiceentry.downloadurl downloadlink," +
                        "invoiceentry.flightitineraryandtrain,billnum"
                , new QFilter[]{new QFilter("billnum", "in", checkingbillnos)});
        return   checkingBills.stream().filter(dynamicObject -> !dynamicObject.getBoolean("invoiceentry.flightitineraryandtrain")).collect(Collectors.toSet());
    }


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    /**
     * 获取成本归属组织的字段ID
     */
    @Override
    protected String getCostCompanyKey() {
        // Key of the cost company field; callInvoiceCloudApi reads the same company field from the
        // data entity directly.
        return "company";
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Resets annexnum to the number of attachments left on the panel after a removal and
        // refreshes that field.
        IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        this.getModel().setValue("annexnum",filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }

    public void afterUpload(UploadEvent evt) {
        // Same as afterRemove but after an upload, so annexnum follows the panel both ways.
        IFormView view = this.getView();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl("attachmentpanel");
        this.getModel().setValue("annexnum",filePanel.getAttachmentData().size());
        view.updateView("annexnum");
    }


}
