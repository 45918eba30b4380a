/*
 * Replaces the default result message of the save, submit, audit and delete operations with a
 * custom invoice-cloud error tip whenever the current thread's cache holds the key
 * "invoiceCloudCustomTip". On a mobile view the tip and the operation message appear together in a
 * confirm box. On other views an error notification carries a single link whose value is the
 * operation message. The "tipDetail" callback id then routes a click on that link to
 * confirmCallBack, which shows the stored message as its own notification.
 */
package kd.fi.er.formplugin.web.tips;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudTipPlugin extends AbstractFormPlugin {

    private final Set<String> operationTypes = Sets.newHashSet("save", "submit", "audit", "delete");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Other operation keys keep their normal result message, because the cache check is
        // reached only for the four keys in operationTypes.
        if (operationTypes.contains(afterDoOperationEventArgs.getOperateKey())) {
            if (ThreadCache.exists("invoiceCloudCustomTip")) {
                String showDetail = ResManager.loadKDString("展开详情", "invoiceCloudCustomTip_0", "fi-er-formplugin");
                String tip = ResManager.loadKDString("发票云返回异常，请重试或联系管理员。#{0}", "invoiceCloudCustomTip_1", "fi-er-formplugin");
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // The default message is hidden so that the operation's own message is shown only
                // through the custom tip or its detail link.
                operationResult.setShowMessage(false);
                String message = operationResult.getMessage();
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("tipDetail", this);
                List<MessageBoxLink> msglinks = new ArrayList<>();
                MessageBoxLink link = new MessageBoxLink();
                link.setText(showDetail);
                // The link value holds the full operation message, so the detail text stays hidden
                // until the link is clicked.
                link.setValue(message);
                link.setIndex(0);
                msglinks.add(link);
                // Mobile views get a plain confirm box with a shorter title, and the link list and
                // callback built above go unused on that path.
                if (getView() instanceof IMobileView) {
                    tip = ResManager.loadKDString("发票云返回异常", "invoiceCloudCustomTip_2", "fi-er-formplugin");
                    getView().showConfirm(tip, message, MessageBoxOptions.OK);
                } else {
                    getView().showErrorNotification(tip, msglinks, callBack);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String customValue = evt.getCustomVaule();
        // A null or blank custom value shows nothing more, so closing the box without a detail
        // value only runs the inherited callback.
        if (null != customValue && StringUtils.isNotBlank(customValue)) {
            getView().showErrorNotification(customValue);
        }
        super.confirmCallBack(evt);
    }
}
