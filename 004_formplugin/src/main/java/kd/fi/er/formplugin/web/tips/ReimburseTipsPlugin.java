/*
 * Shows reimbursement tips on a bill, choosing a PC or mobile layout through isMob, which is false
 * here and can be overridden by a subclass. The tips are refreshed after data binding and again
 * whenever the company field changes. ReimburseTipsUtils takes the cached tip text and the
 * special-type check and draws the tips. Clicks on the show and close labels expand or collapse
 * the detail area, and a click on the tips panel hands off to the utility. It also applies the
 * same invoice-cloud error handling after save, submit, audit and delete when the thread cache
 * holds the custom-tip key.
 */
package kd.fi.er.formplugin.web.tips;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.daily.web.tips.ReimburseTipsUtils;

import org.apache.commons.lang3.StringUtils;

public class ReimburseTipsPlugin extends AbstractBillPlugIn {

    Log log = LogFactory.getLog(ReimburseTipsPlugin.class);

    private final Set<String> operationTypes = Sets.newHashSet("save", "submit", "audit", "delete");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below sees only these three controls, because they are the only ones
        // registered here.
        this.addClickListeners("lbl_showreimburtips","lbl_closereimburtips", "alltipsflex");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.refreshTips();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (operationTypes.contains(afterDoOperationEventArgs.getOperateKey())) {
            if (ThreadCache.exists("invoiceCloudCustomTip")) {
                String showDetail = ResManager.loadKDString("展开详情", "invoiceCloudCustomTip_0", "fi-er-formplugin");
                String tip = ResManager.loadKDString("发票云返回异常，请重试或联系管理员。#{0}", "invoiceCloudCustomTip_1", "fi-er-formplugin");
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                operationResult.setShowMessage(false);
                String message = operationResult.getMessage();
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("tipDetail", this);
                List<MessageBoxLink> msglinks = new ArrayList<>();
                MessageBoxLink link = new MessageBoxLink();
                link.setText(showDetail);
                link.setValue(message);
                link.setIndex(0);
                msglinks.add(link);
                // Unlike the sibling tip plugin, the mobile choice here follows the overridable
                // isMob rather than the view's type.
                if (this.isMob()) {
                    tip = ResManager.loadKDString("发票云返回异常", "invoiceCloudCustomTip_2", "fi-er-formplugin");
                    getView().showConfirm(tip, message, MessageBoxOptions.OK);
                } else {
                    getView().showErrorNotification(tip, msglinks, callBack);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any click source is cast to Control, and a key outside the three registered ones falls
        // through with no action.
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        if (StringUtils.equals(key, "lbl_showreimburtips")) {
            ReimburseTipsUtils.showDetailsControl(Boolean.TRUE, view);
        } else if (StringUtils.equals(key, "lbl_closereimburtips")) {
            ReimburseTipsUtils.showDetailsControl(Boolean.FALSE, view);
        } else if (StringUtils.equals(key, "alltipsflex")) {
            ReimburseTipsUtils.showSpecialOrTips(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (StringUtils.equals(propName, "company")) {
            //切换组织 需要刷新提示
            this.refreshTips();
        }
    }

    private void refreshTips() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The tip text comes from the page cache for the current layout and may be null, in which
        // case the PC branch below counts zero lines.
        String detailTips = ReimburseTipsUtils.pageCacheTips(this, isMob());
        boolean isSpecialType = ReimburseTipsUtils.isSpecialType(view, model);
        if (this.isMob()) {
            ReimburseTipsUtils.refreshMobTips(isSpecialType, detailTips, model, view);
        } else {
            long lineNumber = 0;
            if (detailTips != null) {
                // linenumber从0计，若仅有一行，则其linenumber为0
                LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(detailTips));
                try {
                    // Skipping Long.MAX_VALUE characters consumes the whole string in a single
                    // call, so getLineNumber afterwards reflects every terminator.
                    lineNumberReader.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    // If reading fails, the count reflects only what was read before the failure,
                    // and the refresh still goes on.
                    log.error("报销提示内容有问题", e);
                }
                lineNumber = lineNumberReader.getLineNumber() + 1;
            }
            // Null text keeps the count at 0, so it takes the multi-line branch along with any
            // text of two or more lines.
            if (lineNumber == 1) {
                // 如果但行提示不显示展开折叠按钮，但是需要显示标题
                view.setVisible(false, new String[]{"lbl_closereimburtips", "lbl_showreimburtips", "text_tips"});
                view.setVisible(true, new String[]{"lbl_reimbursetips_simple"});
                // A single line is always drawn as a non-special tip, whatever isSpecialType
                // returned.
                ReimburseTipsUtils.refreshPcTips(false, detailTips, model, view);
            } else {
                // For multi-line tips, whether the detail area starts expanded comes from the page
                // cache.
                ReimburseTipsUtils.showDetailsControl(ReimburseTipsUtils.pageCacheDefaultShow(this, isMob()), view);
                ReimburseTipsUtils.refreshPcTips(isSpecialType, detailTips, model, view);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String customValue = evt.getCustomVaule();
        if (null != customValue && StringUtils.isNotBlank(customValue)) {
            getView().showErrorNotification(customValue);
        }
        super.confirmCallBack(evt);
    }

    /**
     * Returns false, so this class always takes the PC paths unless a subclass overrides this
     * method.
     */
    protected boolean isMob() {
        return false;
    }
}
