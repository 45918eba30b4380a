/*
 * Brings invoice-cloud data into an expense bill form: it parses invoice JSON from several
 * sources, hands it to the import plugin's executeProcess, and keeps the bill's invoice
 * attachments in step. updateAttachments is the core of the attachment work. It first resolves the
 * view, model and attachment panel through getAttachmentPanel, which walks up to the parent and
 * grandparent pages. It then trims the invoiceattachinfo entry and the panel to the imported set
 * when asked to replace, adds rows for new attachment numbers, and uploads the new files to the
 * panel when syncing to the bill is configured. The page cache carries state between calls, such
 * as deleted attachment numbers and the mobile click key.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoicePluginServiceFactory;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云发票导入工具类
 */
public class InvoicePluginUtils {

    /**
     * Shared logger; every method here logs under the 【发票云】 tag.
     */
    private static final Log log = LogFactory.getLog(InvoicePluginUtils.class);

    /**
     * Entry point for attachments that arrive as AttachData; they are only added, never used to
     * replace what is already on the bill (replaceAll is false).
     */
    public static void saveAttachment(AbstractImportInvoicePlugin plugin, IFormView view, List<AttachData> attachData) {
        // A null or empty list returns before the invoke-cloud flag is set, so the bill is left
        // untouched.
        if (null == attachData || attachData.size() <= 0) {
            log.info("【发票云】同步附件-->结束,没有附件数据");
            return;
        }
        // 设置需要调用发票云
        setNeedInvokeInvoiceCloud(view.getModel());
        // 附件计数类型不为0时不同步附件
        List<AttachVo> attachVos;
        // Only count type 0 converts the data. Any other type passes an empty list, so
        // updateAttachments adds nothing, though it still runs its upload step with no items.
        if (ErStdConfig.getInvoiceAttachmentCountType() == 0) {
            attachVos = attachData.stream()
                    .map(AttachData::toAttachVO)
                    .collect(Collectors.toList());
        } else {
            attachVos = new ArrayList<>(0);
        }
        updateAttachments(plugin, view, false, attachVos);
    }

    /**
     * 设置需要发票云
     *
     * @param model
     */
    public static void setNeedInvokeInvoiceCloud(IDataModel model) {
        // 设置标记为需要调用发票云，供插件判断
        if (model.getProperty("invokeinvoicecloud") != null) {
            // The flag is written only when the bill model declares the invokeinvoicecloud field,
            // so forms without it are skipped silently.
            model.setValue("invokeinvoicecloud", Boolean.TRUE);
        }
    }

    /**
     * Convenience overload that passes an empty message.
     */
    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin) {
        getInvoiceAttachments(plugin, StringUtils.EMPTY);
    }

    /**
     * Pulls the attachments saved in the cloud for the current bill and merges them in. The bill
     * and its cost company select which attachments come back.
     */
    public static void getInvoiceAttachments(AbstractImportInvoicePlugin plugin, String msg) {
        IFormView view = plugin.getView();
        try {
            // 获取单据附件面板
            Map<String, Object> attachmentAndModel = getAttachmentPanel(plugin);
            IDataModel model = (IDataModel) attachmentAndModel.get("model");
            AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");
            // Without a panel or an invoiceattachinfo entry there is nowhere to put attachments,
            // so the method stops early.
            if (filePanel == null || model.getProperty("invoiceattachinfo") == null) {
                log.info("【发票云】同步附件-->结束,没有附件面板或发票云附件分录");
                return;
            }
            DynamicObject dataEntity = model.getDataEntity();
            if (dataEntity == null) {
                return;
            }
            // 优先取插件的费用承担公司，取不到时取单据上的
            DynamicObject costCompany = plugin.getCostCompanyDO();
            // A null cost company from the plugin falls back to the bill's costcompany field. If
            // both are null the method returns, because the cloud query needs the company key.
            if (costCompany == null) {
                costCompany = (DynamicObject) model.getValue("costcompany");
            }
            if (costCompany == null) {
                return;
            }
            List<InvoiceAttachmentVo> invoiceAttachments;
            // 附件计数类型不为0时不拉取附件
            if (ErStdConfig.getInvoiceAttachmentCountType() == 0) {
                // The attachment list is fetched from the cloud using the bill entity and the
                // company primary key. For other count types the list stays empty and the method
                // returns at the next check.
                invoiceAttachments = APIHelper.getTempInvoiceAttachments(dataEntity, ErCommonUtils.getPk(costCompany));
            } else {
                invoiceAttachments = new ArrayList<>();
            }

            if (CollectionUtils.isEmpty(invoiceAttachments)) {
                log.info("【发票云】同步附件-->结束,没有附件数据");
                return;
            }
            // 设置需要调用发票云
            setNeedInvokeInvoiceCloud(model);
            List<AttachVo> attachVos = invoiceAttachments.stream()
                    .map(e -> {
                        // The upload-control prefix is stripped from each serial number before
                        // conversion, e.g. "rc-upload-ia-123" becomes "123".
                        e.setSerialNo(e.getSerialNo().replace("rc-upload-ia-", ""));
                        return e.toAttachVO();
                    })
                    .collect(Collectors.toList());
            // replaceAll follows isPc(). On PC, rows and panel items missing from the fetched list
            // are removed; on mobile only new ones are added.
            updateAttachments(plugin, view, plugin.isPc(), attachVos);
        } catch (Exception e) {
            // Any failure is shown to the user as a tip and logged; nothing is rethrown.
            view.showTipNotification(e.getMessage());
            log.error("【发票云】AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
    }

    /**
     * Overload that uses the direct-removal path (tempDetelteAttachment false).
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos) {
        updateAttachments(plugin, view, replaceAll, attachVos, false);

    }

    /**
     * Reconciles the imported attachments with the invoiceattachinfo entry and, optionally, with
     * the bill's attachment panel. Steps run in order: optional removal, entry rows for new
     * numbers, then file upload to the panel.
     */
    public static void updateAttachments(AbstractFormPlugin plugin, IFormView view, boolean replaceAll, List<AttachVo> attachVos, boolean tempDetelteAttachment) {
        log.info("【发票云】同步附件-->开始" + SerializationUtils.toJsonString(attachVos));
        try {
            // syncToBill controls only the panel side. The invoiceattachinfo rows are updated
            // whether or not it is set.
            boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
            // 上一页面
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            // 验证并获取附件面板
            Map<String, Object> attachmentAndModel = getAttachmentPanel((AbstractImportInvoicePlugin) plugin);
            // 保存附件的VIEW、MODEL 、PANEL
            IFormView viewWithPanel = (IFormView) attachmentAndModel.get("view");
            // The view, model and panel come from the level where getAttachmentPanel found the
            // panel. That can be a parent or grandparent page, not the calling view.
            IDataModel model = (IDataModel) attachmentAndModel.get("model");
            AttachmentPanel filePanel = (AttachmentPanel) attachmentAndModel.get("panel");
            // 验证并获取单据的附件面板ID
            String attachPanelId = "attachmentpanel";
            // The panel id defaults to attachmentpanel unless the plugin supplies its own; the id
            // is used later to refresh that control.
            if (plugin instanceof AbstractImportInvoicePlugin) {
                attachPanelId = ((AbstractImportInvoicePlugin) plugin).getAttachmentPanelId();
            }
            // No panel at any level means nothing is changed.
            if (filePanel == null) {
                return;
            }
            // 过滤为空的附件编号
            List<AttachVo> attachments = attachVos.stream().filter(e -> StringUtils.isNotBlank(e.getAttachNo())).collect(Collectors.toList());
            Set<String> importAttachNos = attachments.stream().map(e -> e.getAttachNo()).collect(Collectors.toSet());
            // 删除
            if (replaceAll) {
                // 删除单据中附件中的分录
                if (model.getProperty("invoiceattachinfo") != null) {
                    DynamicObjectCollection attachEntries = model.getEntryEntity("invoiceattachinfo");
                    // For example, entry rows {A, B, C} and an import of {B, D} leave {A, C} to
                    // remove. D is added later by the assignment step.
                    Set<String> attachNosToRemove = attachEntries.stream().map(m -> m.getString("attachno")).collect(Collectors.toSet());
                    // attachNosToRemove存放所有分录的attachNo, 移除在importAttachNos中存在的attachNo后，剩下的是要删除的attachNo
                    attachNosToRemove.removeAll(importAttachNos);
                    // 正常情况下indexesToRemove集合的size等于attachNosToRemove
                    Set<Integer> indexesToRemove = new HashSet<>(attachNosToRemove.size());
                    // deleteEntryRows takes row indexes, so every row whose number is in the
                    // removal set is located by position. Repeated rows with the same number are
                    // all collected.
                    for (int i = 0; i < attachEntries.size(); i++) {
                        if (attachNosToRemove.contains(attachEntries.get(i).getString("attachno"))) {
                            indexesToRemove.add(i);
                        }
                    }
                    log.info("【发票云】对比后要删除的附件序列号:{}, 要删除的附件分录行号:{}", attachNosToRemove, indexesToRemove);
                    if (indexesToRemove.size() > 0) {
                        // 记录从附件面板删除的附件，这部分数据的发票云上的数据也应该删除
                        model.deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
                        // With the Xh cloud enabled, the removed numbers are merged with any
                        // already stored under cache_attachno_bydelete_invoice. The stored list
                        // therefore grows across calls rather than being overwritten.
                        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                            IPageCache pageCache = viewWithPanel.getPageCache();
                            String attachnos = pageCache.get("cache_attachno_bydelete_invoice");
                            Set oldAttachnos = new HashSet<>(0);
                            if (StringUtils.isNotBlank(attachnos)) {
                                oldAttachnos = JSON.parseObject(attachnos, Set.class);
                            }
                            // The previously cached numbers are added into the current set, and
                            // the union is written back as JSON.
                            attachNosToRemove.addAll(oldAttachnos);
                            pageCache.put("cache_attachno_bydelete_invoice", SerializationUtils.toJsonString(attachNosToRemove));
                        }

                    }
                }
                // 删除单据面板中的附件数据
                if (syncToBill) {
                    // Panel items are checked one by one against the imported numbers.
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    // 记录移除的发票附件序列号列表
                    List<Map<String, Object>> removeResults = Lists.newArrayListWithExpectedSize(billAttachmentData.size());
                    for (Map<String, Object> billAttach : billAttachmentData) {
                        String uid = (String) billAttach.get("uid");
                        // Only panel items whose uid marks them as invoice attachments are
                        // considered; other files on the panel are left alone.
                        if (!AttachmentCountUtils.isInvoiceAttach(uid)) {
                            continue;
                        }
                        // The attachment number is recovered from the uid so it can be compared
                        // with importAttachNos.
                        String attachNo = AttachmentCountUtils.getRealAttachNo(uid);
                        // 开启新发票云且为同步删除（tempDetelteAttachment为true）时，附件面板中存在但导入的附件中未包含的附件
                        // 不直接从附件面板中删除，先收集起来统一删除
                        if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && tempDetelteAttachment && !importAttachNos.contains(attachNo)) {
                            // With the Xh cloud on and tempDetelteAttachment set, missing items
                            // are gathered for one batch removal instead of being removed here.
                            removeResults.add(billAttach);
                        } else {
                            // In every other case an item that is not in the import is removed
                            // from the panel immediately; imported items stay.
                            if (!importAttachNos.contains(attachNo)) {
                                filePanel.remove(billAttach);
                            }
                        }
                    }
                    // 删除发票附件
                    if (removeResults.size() > 0) {
                        // The gathered items are handed over together, along with the view and
                        // panel that hold them.
                        DeleteAttachmentByDeleteInvoiceUtil.removeAttachmentByInvoice(viewWithPanel, filePanel, removeResults);
                    }
                }
            }
            // 附件赋值
            if (model.getProperty("invoiceattachinfo") != null) {
                DynamicObjectCollection attachEntries = model.getEntryEntity("invoiceattachinfo");
                // Numbers are read after any deletion above, so only attachments without a row yet
                // get a new one.
                Set<String> attachNoLeft = attachEntries.stream().map(e -> e.getString("attachno")).collect(Collectors.toSet());
                List<AttachVo> attachmentsToAdd = attachments.stream()
                        .filter(e -> !attachNoLeft.contains(e.getAttachNo()))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(attachmentsToAdd)) {
                    // The new row indexes are returned in creation order and are matched by
                    // position with attachmentsToAdd.
                    int[] addedIndexes = model.batchCreateNewEntryRow("invoiceattachinfo", attachmentsToAdd.size());
                    // 判断附件分录中是否存在 【发票序列号】 字段
                    DataEntityPropertyCollection properties =
                            model.getDataEntity().getDynamicObjectCollection("invoiceattachinfo").getDynamicObjectType().getProperties();
                    // attachserialno is optional in the entry type; it is filled only when the
                    // field exists, so forms without it do not fail on setValue.
                    boolean existAttachSerialno = properties.containsKey("attachserialno");
                    for (int i = 0; i < attachmentsToAdd.size(); i++) {
                        AttachVo attachData = attachmentsToAdd.get(i);
                        int index = addedIndexes[i];
                        model.setValue("attachno", attachData.getAttachNo(), index);
                        model.setValue("attachname", attachData.getAttachName(), index);
                        model.setValue("originalname", attachData.getOriginalName(), index);
                        model.setValue("attachremark", attachData.getRemark(), index);
                        model.setValue("gathertime", attachData.getGatherTime(), index);
                        model.setValue("attachtype", attachData.getAttachType(), index);
                        model.setValue("attachurl", attachData.getAttachUrl(), index);
                        if (existAttachSerialno) {
                            model.setValue("attachserialno", attachData.getSerialNo(), index);
                        }
                    }
                }
            }
            // 附件添加到单据上
            if (syncToBill) {
                // Panel-side duplicate check: attachments whose number is already in the set read
                // from the panel are not uploaded again.
                Set<String> attachNoLeft = AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(filePanel);
                List<AttachVo> attachmentsToAdd = attachments.stream().filter(e -> !attachNoLeft.contains(e.getAttachNo())).collect(Collectors.toList());
                log.info("【发票云】同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(attachmentsToAdd));
                List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(attachmentsToAdd.size());
                // One timestamp is shared as the modified and created time of every file in this
                // batch.
                long currentTimeMillis = System.currentTimeMillis();
                for (AttachVo attachDataFromInvoiceCloud : attachmentsToAdd) {
                    // Without an attachment type no extension can be worked out, so the item is
                    // skipped.
                    if (StringUtils.isEmpty(attachDataFromInvoiceCloud.getAttachType())) {
                        continue;
                    }
                    AttachmentData attachmentDataForUpload = new AttachmentData();
                    attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
                    // 处理附件名称，如果没有后缀在此给他加上后缀
                    String attachmentName = attachDataFromInvoiceCloud.getAttachName();
                    // The extension comes from the type lookup and falls back to the raw type text
                    // when the lookup is empty.
                    String type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                    if (StringUtils.isEmpty(type)) {
                        type = attachDataFromInvoiceCloud.getAttachType();
                    }
                    attachmentDataForUpload.setType(type);
                    // 如果没有后缀在此给他加上后缀
                    if (!attachmentName.endsWith("." + type)) {
                        // For example, with an extension of pdf, "invoice" becomes "invoice.pdf",
                        // while "invoice.pdf" is left as it is.
                        attachmentName = attachmentName + "." + type;
                    }
                    attachmentDataForUpload.setName(attachmentName);
                    // 获取流文件
                    InputStream inputStream;
                    // With the Xh cloud enabled, the URL is read through the platform attachment
                    // file service; otherwise it is fetched over HTTP and the stream is taken from
                    // the "in" entry of the result.
                    if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                        // 发票云附件数据
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl());
                    } else {
                        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachDataFromInvoiceCloud.getAttachUrl());
                        inputStream = (InputStream) urlData.get("in");
                    }
                    try (InputStream attachInputStream = inputStream) {
                        byte[] bytes = ByteStreams.toByteArray(attachInputStream);
                        // The file is read fully into memory, then stored in the temporary file
                        // cache. The returned full URL and the byte count become the upload url
                        // and size.
                        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                        attachmentDataForUpload.setUrl(filePath);
                        attachmentDataForUpload.setSize(bytes.length);
                    } catch (IOException e) {
                        log.error("发票集成,", e);
                        view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败。", "AbstractImportInvoicePlugin_7", "fi-er-formplugin", new Object[0]));
                        // An IOException on any file ends the whole method. Nothing from this
                        // batch is uploaded, and the closing log line is skipped.
                        return;
                    }
                    attachmentDataForUpload.setClient("web");
                    // The panel uid is the shared invoice-attachment prefix followed by the
                    // attachment number.
                    attachmentDataForUpload.setUid(AttachmentCountUtils.getAttachmentUidPrefix() + attachDataFromInvoiceCloud.getAttachNo());
                    attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                    attachmentDataForUpload.setStatus("success");
                    attachmentDataForUpload.setLastModified(currentTimeMillis);
                    attachmentDataForUpload.setCreatedate(currentTimeMillis);
                    // fastjson turns the bean into a JSON object, which serves as the map form the
                    // panel expects.
                    newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
                }
                // beforeUpload is called before upload with the same list, which may be empty.
                filePanel.beforeUpload(newAttachmentDatas);
                filePanel.upload(newAttachmentDatas);
                // When the form was opened from a parent page, the panel control is refreshed and
                // the form actions are sent to that parent so its client shows the change.
                if (parentView != null) {
                    viewWithPanel.updateView(attachPanelId);
                    view.sendFormAction(parentView);
                }
            }
        } catch (Exception e) {
            // Failures here are only logged. Unlike getInvoiceAttachments, no message is shown to
            // the user.
            log.error("【发票云】AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        }
        log.info("【发票云】同步附件-->结束");
    }

    /**
     * Finds the attachment panel by the plugin's panel id. It checks the current view first, then
     * the parent page, then the grandparent page. The result map holds "view", "model" and "panel"
     * from the last level tried. "panel" may be null, in which case view and model belong to the
     * highest level reached.
     */
    public static Map<String, Object> getAttachmentPanel(AbstractImportInvoicePlugin plugin) {
        Map<String, Object> result = new HashMap<>();
        IFormView view = plugin.getView();
        // 获取单据视图
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel model = view.getModel();
        String attachmentPanelId = plugin.getAttachmentPanelId();
        AttachmentPanel filePanel = (AttachmentPanel) view.getControl(attachmentPanelId);
        // The parent is checked only when the current view has no such control; this covers
        // importing from a detail page.
        if (filePanel == null && parentView != null) {
            log.info("发票集成,同步附件-->当前为明细界面导入发票");
            view = parentView;
            model = parentView.getModel();
            filePanel = parentView.getControl(attachmentPanelId);
            // 获取单据父节点视图
            IFormView grandParentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
            // The grandparent is checked only when the parent also lacks the panel, which covers a
            // three-level detail page.
            if (filePanel == null && grandParentView != null) {
                log.info("发票集成,同步附件-->当前为三级明细界面导入发票");
                view = grandParentView;
                model = grandParentView.getModel();
                filePanel = grandParentView.getControl(attachmentPanelId);
            }
        }
        result.put("view", view);
        result.put("model", model);
        result.put("panel", filePanel);
        return result;
    }

    /**
     * 发票云发票导入处理删除附件返回结果
     *
     * @param plugin 发票导入插件
     * @param event  前端事件参数
     */
    public static void handleDeleteAttachment(AbstractImportInvoicePlugin plugin, InvoiceEvent event) {
        IFormView view = plugin.getView();
        IPageCache pageCache = view.getPageCache();
        // 移动端事件获取方式
        String actionId;
        // On mobile the action id is read from the page cache key invoice.ClickKey; on PC it comes
        // from the event.
        if (!plugin.isPc()) {
            actionId = pageCache.get("invoice.ClickKey");
        } else {
            actionId = event.getActionId();
        }
        log.info("删除附件返回 actionId: " + actionId + ", data:" + event.getReturnData());
        InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();
        // 电脑端删除附件之后事件的监听比较特殊，只能保存附件面板的附件ID，在此处判断
        if (StringUtils.equals(actionId, "delete_attach_callback_key") || "deleteerattachmentoperate".equals(pageCache.get("deleteerattachmentoperate"))) {
            // Both markers are cleared before the service runs, so a later event does not trigger
            // the after-delete handling again.
            pageCache.remove("invoice.ClickKey");
            pageCache.remove("deleteerattachmentoperate");
            invoiceFormPluginService.afterDeleteAttachmentPC(plugin, event);
        }
    }

    /**
     * Reads invoice serial numbers from an external message in one of two shapes. When a "version"
     * key is present, the top-level serialNo is returned. Otherwise the data.extraData string is
     * parsed again and the serialNos of its "data" object are returned. This can be null when that
     * key is absent.
     */
    public static String getOutSideInvoiceSerialNos(String msg) {
        JSONObject jsonObject = JSON.parseObject(msg);
        String serialNosStr;
        if (jsonObject.containsKey("version")) {
            serialNosStr = jsonObject.getString("serialNo");
        } else {
            JSONObject data = jsonObject.getJSONObject("data");
            String extraDataStr = null;
            if (data != null) {
                extraDataStr = data.getString("extraData");
            }
            log.info("【发票云】外部数据:" + msg);
            // A missing or blank extraData yields an empty string.
            if (StringUtils.isBlank(extraDataStr)) {
                return StringUtils.EMPTY;
            }
            Object invoiceDataObj = JSON.parseObject(extraDataStr).get("data");
            // When the nested data is an array instead of an object there are no serial numbers to
            // read, so an empty string is returned.
            if (invoiceDataObj instanceof JSONArray) {
                return StringUtils.EMPTY;
            }
            JSONObject invoiceDataJO = (JSONObject) invoiceDataObj;
            serialNosStr = invoiceDataJO.getString("serialNos");
        }
        return serialNosStr;
    }

    /**
     * 二开缓存发票云返回的发票json后导入发票
     */
    public static void executeDevInvoice(Map<String, String> msgMap, AbstractImportInvoicePlugin plugin) {
        // The raw cloud JSON is read from the "msg" entry of the map.
        String apiReturnJson = msgMap.get("msg");
        IFormView view = plugin.getView();
        try {
            // 单据界面导入发票流程
            List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
            log.info("二开缓存发票云返回的发票json");
            // The raw JSON reaches every extension registered for AfterSelectInvoice before
            // import, so they can cache it. The parsed invoices are then processed.
            plugin.getAfterSelectInvoicePluginProxy().callReplace(afterSelectInvoice -> {
                afterSelectInvoice.cacheJsonFromInvoiceCloud(apiReturnJson);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");
            plugin.executeProcess(invoiceVOs);
        } catch (InvoiceCloudException e) {
            // Cloud errors are shown to the user as an error notification and logged.
            log.error(e);
            view.showErrorNotification(e.getMessage());
        } catch (Exception e) {
            // Any other error is rethrown as a KDException carrying the full stack text.
            throw new KDException(ThrowableHelper.toString(e));
        }
    }

    /**
     * build解析发票的对象
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(AbstractImportInvoicePlugin plugin, String serialNosStr) {
        // The query is built from the plugin's cost company and the serial numbers. The bill key
        // comes from the extended view's data entity, not the current view.
        IFormView view = plugin.getView();
        DynamicObject costCompanyDO = plugin.getCostCompanyDO();
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO,
                serialNosStr);
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(plugin.getExtView().getModel().getDataEntity()));
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * 从预置发票数据中导入所选发票
     */
    public static void mobTest(AbstractImportInvoicePlugin plugin, Object returnData) {
        // Only a list-selection result is handled, and only its first selected row is loaded from
        // er_invoicedata_pre.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            if (lsrc != null && !lsrc.isEmpty()) {
                DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(lsrc.get(0).getPrimaryKeyValue(),
                        "er_invoicedata_pre");
                String invoiceJson = invoiceData.getString("invoicejson_tag");
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(invoiceJson);
                    // If the stored JSON parses to no invoices, its "invoiceData" array is mapped
                    // straight onto InvoiceVO. Without that array the empty result is still passed
                    // on.
                    if (CollectionUtils.isEmpty(invoiceVOs)) {
                        JSONObject jsonObject = JSONObject.parseObject(invoiceJson);
                        JSONArray invoiceDataJsonArray = jsonObject.getJSONArray("invoiceData");
                        if (invoiceDataJsonArray != null) {
                            invoiceVOs = invoiceDataJsonArray.toJavaList(InvoiceVO.class);
                        }
                    }
                    // Parse or import failures are reported with the message inserted into the
                    // localized text.
                    plugin.executeProcess(invoiceVOs);
                } catch (Exception e1) {
                    log.error(e1);
                    plugin.getView()
                            .showErrorNotification(
                                    String.format(ResManager.loadKDString("【发票云】从外部导入发票异常：%1$s。",
                                            "AbstractImportInvoicePlugin_9", "fi-er-formplugin", new Object[0]),
                                            e1.getMessage()));
                }
            }
        }
    }

    /**
     * 一键报销导入发票及附件
     */
    public static void importInvoiceForQuickReim(AbstractImportInvoicePlugin plugin) {
        // Quick reimbursement: imports the invoices and attachments passed in the form's
        // selectedInvoiceInfoBo parameter. It runs only while the package sign check passes.
        IFormView view = plugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        if (!InvoicePackageUtil.checkPackageSign(plugin)) {
            return;
        }
        try {
            // The parameter holds a JSON-serialized SelectedInvoiceInfoBO; a blank value skips all
            // import work, though the finally block still runs.
            String selectInvoiceStr = (String) showParameter.getCustomParam("selectedInvoiceInfoBo");
            if (StringUtils.isNotBlank(selectInvoiceStr)) {
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(selectInvoiceStr,
                        SelectedInvoiceInfoBO.class);
                // 发票信息
                List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
                // The package form data and user info are set up before invoices are processed,
                // and only when there are invoices.
                if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
                    InvoicePackageUtil.initPackageFormData(plugin);
                    CommonViewControlUtil.initViewUserInfo(view.getModel(), view);
                    plugin.executeProcess(invoiceVOs);
                }
                // 附件信息
                List<InvoiceAttachmentVo> attachmentVOs = selectedInvoiceInfoBO.getAttachmentVOs();
                List<AttachData> attachData = selectedInvoiceInfoBO.getAttachData();
                // attachmentVOs take precedence over attachData; the second is used only when the
                // first is empty.
                if (!CollectionUtils.isEmpty(attachmentVOs)) {
                    List<Map<String, Object>> newAttachment = new ArrayList<>(attachmentVOs.size());
                    for (InvoiceAttachmentVo attachment : attachmentVOs) {
                        Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                        if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                            newAttachment.add(invoiceAttachmentMap);
                        }
                    }
                    Map<String, Object> attachmentPanel = getAttachmentPanel(plugin);
                    AttachmentPanel filePanel = (AttachmentPanel) attachmentPanel.get("panel");
                    // These maps go straight to the panel, with no invoiceattachinfo rows and no
                    // syncToBill check, unlike updateAttachments.
                    filePanel.upload(newAttachment);
                    String attachmentPanelId = plugin.getAttachmentPanelId();
                    view.updateView(attachmentPanelId);
                    // The parent page, if any, is refreshed as well and receives the form actions.
                    IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                    if (parentView != null) {
                        parentView.updateView(attachmentPanelId);
                        view.sendFormAction(parentView);
                    }
                } else if (!CollectionUtils.isEmpty(attachData)) {
                    // Falls back to the AttachData path, which adds attachments without replacing
                    // existing ones.
                    saveAttachment(plugin, view, attachData);
                }
            }
        } catch (Exception ept) {
            log.error("【一键报销】异常：", ept);
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("一键报销异常：%s。", "QuickReimUtil_0", "fi-er-business", new Object[0]),
                            ept));
        } finally {
            // Runs even on failure: hides lb_change and clears the package sign, so the quick
            // import does not run twice.
            view.setVisible(Boolean.FALSE, new String[]{"lb_change"});
            InvoicePackageUtil.clearPackageSign(plugin);
        }
    }

    /**
    * 统计发票数量
    */
   public static void updateInvoiceLabel(IFormView view) {
       IDataModel model = view.getModel();
       // Refreshes the invoice count and total labels from the invoiceentry rows of the bill.
       DynamicObject dataEntity = model.getDataEntity(true);
       DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

       // 更新标签的发票数量
       int count = invoiceEntryDOs.stream().mapToInt(head -> head.getInt("count")).sum();

       // 更新标签的总金额
       BigDecimal totalAmount = invoiceEntryDOs.stream()
               .map(dy -> dy.getBigDecimal("totalamount"))
               .reduce(BigDecimal::add)
               .orElse(BigDecimal.ZERO);
       // The count is the sum of each row's count field, not the number of rows; e.g. rows with
       // counts 1 and 3 show 4. An empty entry gives 0 and a total of zero.
       Label countLab = view.getControl("lbl_invoicecount");
       Label amountLab = view.getControl("lbl_totalamount");
       countLab.setText(String.valueOf(count));
       // 取币种替换
       DynamicObject currency = (DynamicObject) model.getValue("currency");
       // 将币种改为发票上的币种
       Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
       // When the invoices' currency differs from the bill currency, iscurrency is set and that
       // currency is loaded. The total is then formatted in it; if loading fails, the bill
       // currency is kept.
       if (invoiceEntryCurrency != null && (!currency.getPkValue().equals(invoiceEntryCurrency))) {
           model.setValue("iscurrency", true);
           String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
           DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
           if (invoiceCurrency != null) {
               currency = invoiceCurrency;
           }
       }
       // The total is formatted with the current user's money settings and the chosen currency.
       String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, totalAmount);
       amountLab.setText(formatMoneyByUser);

   }


}
