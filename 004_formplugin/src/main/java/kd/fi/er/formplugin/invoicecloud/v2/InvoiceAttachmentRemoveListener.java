/*
 * Listens on a bill's attachment panel. After any removal, it collects the invoice attachment
 * numbers still on the panel and deletes every invoiceattachinfo row whose attachno is not among
 * them. The private constructor leaves register as the only way to attach a listener, and register
 * declines when the panel, the model or the entry is missing.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.fi.er.business.utils.AttachmentCountUtils;

/**
 * 单据附件面板上删除发票附件后，同步删除发票云附件分录（invoiceattachinfo）中已不在面板上的附件行
 */
public class InvoiceAttachmentRemoveListener implements UploadListener {

    private static final String ATTACH_ENTRY = "invoiceattachinfo";

    private final AttachmentPanel panel;
    private final IDataModel model;

    private InvoiceAttachmentRemoveListener(AttachmentPanel panel, IDataModel model) {
        this.panel = panel;
        this.model = model;
    }

    /**
     * 给附件面板注册监听；没有面板或单据没有发票云附件分录时不注册
     */
    public static void register(AttachmentPanel panel, IDataModel model) {
        if (panel == null || model == null || model.getProperty(ATTACH_ENTRY) == null) {
            return;
        }
        panel.addUploadListener(new InvoiceAttachmentRemoveListener(panel, model));
    }

    @Override
    public void afterRemove(UploadEvent e) {
        Set<String> attachNosOnPanel = new HashSet<>();
        // Only uids recognised as invoice attachments count; each is reduced to the real
        // attachment number that the rows keep in attachno.
        panel.getAttachmentData().forEach(attachment -> {
            Object uid = attachment.get("uid");
            if (uid != null && AttachmentCountUtils.isInvoiceAttach(uid.toString())) {
                attachNosOnPanel.add(AttachmentCountUtils.getRealAttachNo(uid.toString()));
            }
        });
        DynamicObjectCollection rows = model.getEntryEntity(ATTACH_ENTRY);
        // Walks from the last row down because deleting a row shifts later rows up. For example,
        // with rows 0 to 2, deleting row 1 moves the old row 2 to index 1; a forward loop would
        // then skip it.
        for (int row = rows.size() - 1; row >= 0; row--) {
            // When no invoice attachment remains on the panel, the set is empty and every row is
            // removed.
            if (!attachNosOnPanel.contains(rows.get(row).getString("attachno"))) {
                model.deleteEntryRow(ATTACH_ENTRY, row);
            }
        }
    }
}
