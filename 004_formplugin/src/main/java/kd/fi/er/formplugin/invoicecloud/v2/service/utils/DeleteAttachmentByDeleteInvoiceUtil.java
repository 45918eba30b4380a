/*
 * Tracks invoice attachments removed along with deleted invoices until a bill operation carries
 * them. removeAttachmentByInvoice takes them off the panel and merges their attachment numbers
 * into a JSON array in the page cache. setCacheNeedAttachment then copies that array into the
 * operation's variables before the operation runs. afterOperationDeleteAttachment clears the cache
 * once the operation succeeds, so the three are called in that order on one page.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.AttachmentCountUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除发票时一并删除的发票附件：从附件面板移除后，其附件编号记入页面缓存；
 * 单据操作时随操作参数带给操作插件（回传发票云时剔除这些附件），操作成功后清除缓存。
 */
public class DeleteAttachmentByDeleteInvoiceUtil {

    /**
     * 页面缓存与操作参数中已删除附件编号（JSON数组）的键
     */
    public static final String CACHE_KEY = "cache_attachno_bydelete_invoice";

    /**
     * Static access only.
     */
    private DeleteAttachmentByDeleteInvoiceUtil() {
    }

    /**
     * 从附件面板移除发票附件，并把其附件编号并入页面缓存
     */
    public static void removeAttachmentByInvoice(IFormView viewWithPanel, AttachmentPanel filePanel, List<Map<String, Object>> removeResults) {
        IPageCache pageCache = viewWithPanel.getPageCache();
        // Numbers already cached are loaded first so successive deletions accumulate, and the set
        // drops duplicates: a cache holding A1 plus removals that map to A1 and B2 becomes A1 and
        // B2.
        Set<String> attachNos = getCachedAttachNos(pageCache);
        for (Map<String, Object> attachment : removeResults) {
            filePanel.remove(attachment);
            Object uid = attachment.get("uid");
            // An attachment without a uid is still removed from the panel but is not recorded.
            if (uid != null) {
                attachNos.add(AttachmentCountUtils.getRealAttachNo(uid.toString()));
            }
        }
        pageCache.put(CACHE_KEY, SerializationUtils.toJsonString(attachNos));
    }

    /**
     * 操作前把已删除附件编号放入操作参数
     */
    public static void setCacheNeedAttachment(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
        String attachNos = plugin.getView().getPageCache().get(CACHE_KEY);
        // The cached JSON text is passed unchanged, and only when the event comes from a form
        // operation.
        if (StringUtils.isNotBlank(attachNos) && evt.getSource() instanceof FormOperate) {
            ((FormOperate) evt.getSource()).getOption().setVariableValue(CACHE_KEY, attachNos);
        }
    }

    /**
     * 操作成功后已删除附件已随操作处理，清除缓存
     */
    public static void afterOperationDeleteAttachment(AfterDoOperationEventArgs eventArgs, AbstractFormPlugin plugin) {
        // After a failed operation the cache is kept, so the next attempt sends the same numbers
        // again.
        if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            plugin.getView().getPageCache().remove(CACHE_KEY);
        }
    }

    private static Set<String> getCachedAttachNos(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        Set<String> attachNos = new HashSet<>();
        if (StringUtils.isNotBlank(cached)) {
            // Each element is stored in its string form, whatever JSON type it was cached as.
            for (Object attachNo : JSON.parseArray(cached)) {
                attachNos.add(String.valueOf(attachNo));
            }
        }
        return attachNos;
    }
}
