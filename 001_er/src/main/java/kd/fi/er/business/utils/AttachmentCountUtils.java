/*
 * Counts attachments on expense bills and derives invoice-cloud serial numbers from attachment
 * uids. Invoice-cloud files carry a uid prefix, either the one chosen by configuration (one of two
 * constants) or the history prefix, and stripping it yields the serial number. The form-side path
 * has setAttachmentCount calling getInvoiceAttachmentCount with a view, which combines the
 * attachment panel, the invoiceattachinfo entry and the invoiceentry rows. The data-package path
 * loads the bill's stored attachments through AttachmentServiceHelper and merges them with the
 * invoiceattachinfo entry. Every prefix check calls getAttachmentUidPrefix again, so a
 * configuration change takes effect on the next call.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AttachmentCountUtils {
    private static Log logger = LogFactory.getLog(AttachmentCountUtils.class);

    public final static String UID_PREFIX_XH = "rc-upload-ix-";
    public final static String UID_PREFIX_AWS = "rc-upload-ia-";
    public final static String HISTORY_PREFIX = "rc-invoice-";

    /**
     * Only the currently configured prefix is checked, so uids starting with HISTORY_PREFIX return
     * false here. A null uid throws a NullPointerException.
     */
    public static boolean isInvoiceAttach(String prefixUid) {
        return prefixUid.startsWith(getAttachmentUidPrefix());
    }

    /**
     * String.replace removes every occurrence of the prefix, not just the leading one. A uid
     * without the prefix comes back unchanged.
     */
    public static String getRealAttachNo(String prefixUid) {
        return prefixUid.replace(getAttachmentUidPrefix(), "");
    }

    public static String getAttachmentUidPrefix() {
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? UID_PREFIX_XH : UID_PREFIX_AWS;
    }

    /**
     * Throws so that even reflective instantiation fails; every member of the class is static.
     */
    private AttachmentCountUtils() {
        throw new IllegalStateException("Utility class");
    }


    /**
     * setAttachmentcount: 设置附件数
     *
     * @param operate 操作
     * @param model   数据模型
     * @param view    单据界面
     */
    @SdkDeprecated
    public static void setAttachmentCount(FormOperate operate, IDataModel model, IFormView view) {
        Assert.isTrue(model != null, "model can't be null");
        Assert.isTrue(view != null, "view can't be null");

        // Nothing is counted when the form has neither an attachment panel nor an
        // invoiceattachinfo entry, or when it has no attachmentcount field to write into.
        AttachmentPanel filePanel = getAttachmentPanel(view);
        if (filePanel == null && model.getProperty("invoiceattachinfo") == null) {
            return;
        }
        if (model.getProperty("attachmentcount") == null) {
            return;
        }
        String operateKey = operate.getOperateKey();
        String operateType = operate.getType();

        logger.info(String.format("设置附件数 operateKey: %s, operateType： %s", operateKey, operateType));

        Set<String> operations = Sets.newHashSet("save", "submit", "saveinvoice");

        // Runs for the save, submit and saveinvoice operation keys, or for any operation whose
        // type is submit (compared case-insensitively). Other operations leave the field
        // untouched.
        if (operations.contains(operateKey) || ("submit".equalsIgnoreCase(operateType))) {
            // The previous value is read only for the log line; it is overwritten below rather
            // than added to.
            Integer attachmentCount = (Integer) ObjectUtils.defaultIfNull(model.getValue("attachmentcount"), 0);
            Long invoiceCount = 0L;
            if (model.getProperty("invoiceentry") != null) {
                DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
                // Invoice rows whose invoicefrom equals the TripBusiness value are left out of the
                // count.
                invoiceCount = collection.stream()
                        .filter(m -> !InvoiceFrom.TripBusiness.getValue().equals(m.get("invoicefrom"))).count();
            }
            long attachCount = getInvoiceAttachmentCount(view);

            logger.info("原有附件数 attachmentcount ： " + attachmentCount + ", 发票数： " + invoiceCount + ", 附件数： " + attachCount);
            // Example: 3 invoice rows, one of them from TripBusiness, plus 4 from
            // getInvoiceAttachmentCount gives 2 + 4 = 6.
            attachmentCount = invoiceCount.intValue() + (int) attachCount;
            model.setValue("attachmentcount", attachmentCount);
            logger.info("更新后附件数 attachmentcount ： " + attachmentCount);
        }
    }

    /**
     * getInvoiceAttachmentCount: 从单据界面获取发票云附件数
     *
     * @param view 单据界面
     * @return 发票云附件数
     */
    public static long getInvoiceAttachmentCount(IFormView view) {
        IDataModel model = view.getModel();
        boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();

        // 附件分录和附件面板同时存在, 确保不会重复计数

        AttachmentPanel filePanel = getAttachmentPanel(view);
        // Without a panel the result is 0, even when invoiceattachinfo rows exist.
        if (filePanel == null) {
            return 0L;
        }

        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();

        long attachPanelCount = attachmentData.size();
        if (model.getProperty("invoiceattachinfo") == null) {
            return attachPanelCount;
        }
        DynamicObjectCollection invoiceAttachInfoEntry = model.getEntryEntity("invoiceattachinfo");

        // When attachments are synced to the bill, invoice files already sit in the panel, so
        // invoices matched to an attachinfo row are subtracted. Otherwise the attachinfo rows are
        // added to the panel count.
        if (syncToBill) {
            // The invoiceattachinfo test always passes here because of the earlier return, so only
            // a missing invoiceentry takes this branch.
            if (model.getProperty("invoiceattachinfo") == null || model.getProperty("invoiceentry") == null) {
                return attachPanelCount;
            }
            // 开启了'同步附件至单据',需要处理发票的附件数
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // 去除发票的附件数
            Set<String> invoiceSerialNos = invoiceAttachInfoEntry.stream().map(attach -> attach.getString("attachserialno")).collect(Collectors.toSet());
            // Invoices are matched by serialno against attachserialno. Example: 5 panel files and
            // 3 invoices, 2 of them matching, give 5 - 2 = 3. Without sync, 5 panel files and 2
            // attachinfo rows give 7.
            long dupCount = invoiceEntry.stream().filter(invoice -> invoiceSerialNos.contains(invoice.getString("serialno"))).count();
            return attachPanelCount - dupCount;
        }
        return attachPanelCount + invoiceAttachInfoEntry.size();
    }

    private static AttachmentPanel getAttachmentPanel(IFormView view) {
        return view.getControl("attachmentpanel");
    }

    /**
     * getInvoiceAttachmentCount: 从单据数据包获取发票云附件数
     *
     * @param dataEntity 单据更新后的数据包
     * @return 发票云附件数量
     */
    public static long getInvoiceAttachmentCount(DynamicObject dataEntity) {
        // Counts distinct serial numbers, so a file present in both the stored panel and the entry
        // is counted once.
        return getInvoiceAttachmentSerialNos(dataEntity).size();
    }

    public static String getInvoiceAttachmentSerialNoString(DynamicObject dataEntity) {
        Set<String> serialNos = getInvoiceAttachmentSerialNos(dataEntity);
        // The order follows HashSet iteration and is not stable; an empty set yields an empty
        // string.
        return serialNos.stream().collect(Collectors.joining(","));
    }

    /**
     * getInvoiceAttachmentSerialNos: 从单据数据包获取发票云附件流水号集合
     *
     * @param dataEntity 单据更新后的数据包
     * @return 发票云附件流水号
     */
    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject dataEntity) {
        return getInvoiceAttachmentSerialNos(dataEntity, new HashSet());
    }

    public static Set<String> getInvoiceAttachmentSerialNos(DynamicObject dataEntity, Set tempDeleteAttachNo) {
        // Reads the sync switch from ErStdConfig, unlike the form-side count, which asks
        // KingdeeInvoiceCloudConfig.
        boolean syncAttachmentToBill = ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
        Set<String> serialNos = new HashSet<>(0);
        if (syncAttachmentToBill) {
            String formId = dataEntity.getDynamicObjectType().getName();
            // The primary key must be a Long, or the cast throws ClassCastException.
            Long billId = (Long) dataEntity.getPkValue();
            List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(formId, billId, "attachmentpanel");
            // 根据发票云附件前缀过滤, 并去掉前缀得到流水号
            Set<String> serialNosFromPanel = getInvoiceAttachments(attachmentData)
                    .map(e -> ((String) e.get("uid")).replace(getAttachmentUidPrefix(), "").replace(HISTORY_PREFIX, ""))
                    .collect(Collectors.toSet());
            logger.info("附件面板来自发票云附件流水号：" + serialNosFromPanel);
            serialNos.addAll(serialNosFromPanel);
        }
        // Checks the entity type's declared properties, so bill types that lack the entry skip
        // this block.
        if (dataEntity.getDataEntityType().getProperties().containsKey("invoiceattachinfo")) {
            DynamicObjectCollection attachEntries = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
            Set<String> serialNosFromEntry = attachEntries.stream().map(e -> e.getString("attachno")).collect(Collectors.toSet());
            logger.info("附件分录来自发票云附件流水号：" + serialNosFromEntry);
            // The caller's set is modified: serial numbers still present in the entry are taken
            // out of tempDeleteAttachNo, so only panel-only files can be dropped. Example: panel
            // {A, B}, entry {C} and tempDeleteAttachNo {B, C} leave tempDeleteAttachNo as {B} and
            // return {A, C}.
            tempDeleteAttachNo.removeAll(serialNosFromEntry);
            serialNos.addAll(serialNosFromEntry);
        }
        serialNos.removeAll(tempDeleteAttachNo);
        return serialNos;
    }

    /**
     * Unlike the data-package variant, every panel uid is returned, not only invoice-cloud ones,
     * and only the configured prefix is stripped. A null uid throws a NullPointerException.
     */
    public static Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel filePanel) {
        if (filePanel == null) {
            return new HashSet<>(0);
        }
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        return attachmentData.stream()
                .map(e -> ((String) e.get("uid")).replace(getAttachmentUidPrefix(), ""))
                .collect(Collectors.toSet());
    }

    /**
     * 只过滤来自发票云的附件
     */
    private static Stream<Map<String, Object>> getInvoiceAttachments(List<Map<String, Object>> data) {
        // Null rows are skipped. StringUtils.startsWith returns false for a null uid, so rows
        // without a uid are excluded too.
        Stream<Map<String, Object>> stream = data.stream()
                .filter(e -> e != null && (
                        StringUtils.startsWith((String) e.get("uid"), getAttachmentUidPrefix())
                                || StringUtils.startsWith((String) e.get("uid"), HISTORY_PREFIX)));
        return stream;
    }

    /**
     * 过滤掉来自发票云的附件
     */
    private static Stream<Map<String, Object>> getLabelUploadAttachments(List<Map<String, Object>> data) {
        // The exact complement of getInvoiceAttachments for non-null rows, so rows with a null uid
        // are kept here.
        Stream<Map<String, Object>> stream = data.stream()
                .filter(e -> e != null && !(
                        StringUtils.startsWith((String) e.get("uid"), getAttachmentUidPrefix())
                                || StringUtils.startsWith((String) e.get("uid"), HISTORY_PREFIX)));
        return stream;
    }
}
