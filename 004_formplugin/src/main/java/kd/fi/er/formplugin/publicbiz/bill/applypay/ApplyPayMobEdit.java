/*
 * Plugin for the mobile edit form of this bill; it switches the expense card list between a normal
 * mode and a delete mode and opens the linked public reimbursement bill. The two header buttons
 * call accountDeletePageRule, which swaps the button visibility, stores the mode in the page cache
 * and shows or hides each card's delete image. afterBindData reads that cached mode back, so the
 * mode survives a rebind. The expense count label is refreshed after binding and after each mode
 * switch.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 公务卡还款申请单-手机
 */
public class ApplyPayMobEdit extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    /**
     * Page-cache key for the delete-mode flag, which is stored as the text "true" or "false".
     */
    private static final String IS_DELETING = "is_deleting";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The delete and done buttons toggle delete mode; only one of them is visible at a time.
        this.addClickListeners("applypay_expense_delete", "applypay_expense_done");
        AbstractGrid accountGrid = this.getView().getControl("accountentry");
        accountGrid.addRowClickListener(this);
        // 公务卡还款信息跳转过来的片段
        this.addClickListeners("flexpublicreimbillno_mob");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "applypay_expense_delete":
                accountDeletePageRule(true);
                updateExpLabel();
                break;
            case "applypay_expense_done":
                accountDeletePageRule(false);
                updateExpLabel();
                break;
            case "flexpublicreimbillno_mob":
                // 跳转报销详情片段
                String publicreimbillno = (String) this.getModel().getValue("publicreimbillno");
                QFilter[] filters = new QFilter[]{new QFilter("billno", "=", publicreimbillno)};
                DynamicObject publicreimBill = QueryServiceHelper.queryOne("er_publicreimbursebill", "id", filters);
                if (publicreimBill == null) {
                    break;
                }
                // The bill is previewed inside the host form er_dlbill_tabap_inh, which receives
                // the target mobile form, view status, bill id and a flag hiding its toolbar
                // through these custom parameters.
                Map<String, Object> customParam = new HashMap<>(10);
                customParam.put("FormId", "er_publicreimbursebill_mob");
                customParam.put("Status", BillOperationStatus.VIEW.getValue());
                customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
                customParam.put("isDrawPreViewBill", Boolean.TRUE);
                customParam.put("billId", publicreimBill.getLong("id"));
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setCustomParams(customParam);
                formShowParameter.setFormId("er_dlbill_tabap_inh");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                // The caption is taken from the metadata of the mobile public reimbursement form,
                // not from the host form.
                formShowParameter.setCaption(FormMetadataCache.getFormConfig("er_publicreimbursebill_mob").getCaption().getLocaleValue());
                this.getView().showForm(formShowParameter);
                break;
        }

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies the cached delete mode after binding; with no cached value the page starts in
        // normal mode.
        accountDeletePageRule(isDeleting());
        CommonViewControlUtil.initViewUserInfo(getModel(), getView());
        updateExpLabel();
        Container invoiceAdvContainer = this.getControl("flexpanelap2");
        // The panel flexpanelap2 is collapsed each time data is bound.
        invoiceAdvContainer.setCollapse(true);
    }

    private boolean isDeleting() {
        IPageCache pageCache = this.getPageCache();
        String status = pageCache.get("is_deleting");
        // Boolean.parseBoolean returns false for null or any text other than "true" (ignoring
        // case), so a missing cache entry means not deleting.
        return Boolean.parseBoolean(status);
    }

    private void updateExpLabel() {
        IFormView formView = this.getView();
        Label expenseAmount = formView.getControl("label_exp_count");
        // 更新汇总行的值
        expenseAmount.setText(String.valueOf(this.getModel().getEntryEntity("expenseentryentity").size()));
        formView.updateView("label_exp_count");
    }

    /**
     * True shows the done button and each card's delete image, and false shows the delete button
     * and hides the images. The mode is also written to the page cache.
     */
    private void accountDeletePageRule(boolean delete) {
        if (delete) {
            this.getView().setVisible(true, "applypay_expense_done");
            this.getView().setVisible(false, "applypay_expense_delete");
        } else {
            this.getView().setVisible(false, "applypay_expense_done");
            this.getView().setVisible(true, "applypay_expense_delete");
        }
        changeDeteleAcctStatus(delete);
        CardEntry accountCard = this.getControl("expenseentryentity");
        int accountEntrySize = this.getModel().getEntryRowCount("expenseentryentity");
        // Only rows that exist at the time of the call are updated; cards added later keep their
        // default visibility until the next call.
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(delete, rowIndex, new String[]{"image_expense_delete1"});
        }
    }

    private void changeDeteleAcctStatus(boolean status) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put("is_deleting", String.valueOf(status));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        this.getModel();
        String actionId = event.getActionId();
        if (StringUtils.equals(actionId, "er_applypayrecentry_mb")) {

            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData.size() > 0) {
            }

        }
    }


}
