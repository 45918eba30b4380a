/*
 * Mobile picker that lists the bank accounts of a payer for a public reimbursement and returns the
 * tapped one to the parent page. afterCreateNewData reads "payerType" and "payerId" from the show
 * parameters and fills one entry row per account, unless an extension service fills the page
 * instead. A row click rebuilds an AccountInfo from that row's fields and may attach a map from a
 * row-click extension. It then returns the AccountInfo to the parent and closes the view.
 */
package kd.fi.er.formplugin.daily.mob;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;

import org.apache.commons.lang3.StringUtils;

public class PublicReimBankAccountSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static String ACCOUNTENTRYENTITY = "accountentryentity";
    private static String DEFAULTFLEXPANELAP = "defaultflexpanelap";
    private static String VIEW_BANK = "bebank";
    private static String VIEW_ACCOUNT = "account";
    private static String VIEW_BANKNAME = "accountname";
    private static String VIEW_CURRENCY = "currency";
    private static String VIEW_ISDEFAULT = "isdefault";
    private static String BANKNAME_LABEL = "bankname_label";
    private static String ACCOUNT_LABEL = "account_label";

    @Override
    public void registerListener(EventObject e) {
        AbstractGrid grid = getView().getControl(ACCOUNTENTRYENTITY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String payerType = (String) formShowParameter.getCustomParam("payerType");
        Object payerId = formShowParameter.getCustomParam("payerId");
        this.setThisViweAmountInfo(payerType, payerId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only clicks on the account entry grid are handled; other sources are ignored and the
        // view stays open.
        if (key.equals(ACCOUNTENTRYENTITY)) {
            AccountInfo accountInfo = loadAccountInfo(rowIndex);

            // ext 扩展
            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.accountInfoRowClick", "accountInfoRowClick",
                    new Object[]{rowIndex, this.getModel()},
                    new Class[]{Integer.class, IDataModel.class});
            // A null or "-1" extension result leaves the ext map unset. A negative row gives a
            // null accountInfo, which is still returned before closing.
            if (accountInfo != null && invokeExtService != null && !"-1".equals(invokeExtService)) {
                accountInfo.setExtMap((Map) invokeExtService);
            }
            // 将选中的银行信息返回给父页面
            getView().returnDataToParent(accountInfo);
            getView().close();
        }
    }

    /**
     * 设置页面的其余银行选项
     */
    private void setThisViweAmountInfo(String payerType, Object payerId) {
        // Nothing is filled unless a payer id and a non-empty payer type were both passed.
        if (payerId != null && !StringUtils.isEmpty(payerType)) {
            Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.accountSelectMob", "accountSelectMob",
                    new Object[]{getView(), payerType, Long.valueOf(String.valueOf(payerId))},
                    new Class[]{IFormView.class, String.class, Long.class});
            // Any non-null result other than "-1" is taken to mean the extension has filled the
            // page, so the standard loading is skipped.
            if (invokeExtService != null && !"-1".equals(invokeExtService)) {
                return;
            }

            List<AccountInfo> accountInfos = getAmountInfo(payerType,payerId);
            // With no accounts, the default panel stays visible and the entry has no rows.
            if (accountInfos == null || accountInfos.size() == 0) {
                return;
            }
            this.getView().setVisible(false, new String[]{DEFAULTFLEXPANELAP});
            // Rows are created in one batch first, so row i can be written from list element i in
            // the same order.
            this.getModel().batchCreateNewEntryRow(ACCOUNTENTRYENTITY, accountInfos.size());
            for (int i = 0; i < accountInfos.size(); i++) {
                this.fillAccountInfo(accountInfos.get(i), i);
            }
        }
    }

    /**
     * Protected so subclasses can change the account source. The payer id goes through String, so
     * a Long 123 or a string "123" both become 123L.
     */
    protected List<AccountInfo> getAmountInfo(String payerType, Object payerId) {
        return PublicReimbursePayerAcctUtils.getAccountInfoByPayerId(payerType, Long.valueOf(String.valueOf(payerId)));
    }

    private void fillAccountInfo(AccountInfo accountInfo, Integer rowIndex) {
        IDataModel model = this.getModel();
        String accountName = accountInfo.getAccountName();
        String account = accountInfo.getAccount();

        model.setValue(VIEW_BANK, accountInfo.getBeBank(), rowIndex);
        model.setValue(VIEW_BANKNAME, accountName, rowIndex);
        model.setValue(VIEW_ACCOUNT, account, rowIndex);
        model.setValue(VIEW_ISDEFAULT, accountInfo.isDefault(), rowIndex);

        model.setValue(VIEW_BANK, accountInfo.getBeBank(), rowIndex);
        model.setValue(VIEW_CURRENCY, accountInfo.getCurrency(), rowIndex);

        model.setValue(BANKNAME_LABEL, accountName, rowIndex);
        // The label shows the masked number from getHideMidPayerAccount. The account field keeps
        // the full number, which loadAccountInfo reads back.
        model.setValue(ACCOUNT_LABEL, PublicReimbursePayerAcctUtils.getHideMidPayerAccount(account), rowIndex);
    }

    /**
     * 根据行号获取银行信息
     */
    private AccountInfo loadAccountInfo(int rowIndex) {
        // A negative row index yields null instead of reading the model.
        if (rowIndex < 0) {
            return null;
        }
        AccountInfo accountInfo = new AccountInfo();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The payer id comes from the "payeraccount" show parameter, cast to Long, not from
        // "payerId".
        Long payerId = (Long) formShowParameter.getCustomParam("payeraccount");
        accountInfo.setPayerId(payerId);
        accountInfo.setAccount((String) model.getValue(VIEW_ACCOUNT, rowIndex));
        accountInfo.setAccountName((String) model.getValue(VIEW_BANKNAME, rowIndex));
        accountInfo.setBeBank(model.getValue(VIEW_BANK, rowIndex));
        accountInfo.setCurrency(model.getValue(VIEW_CURRENCY, rowIndex));
        accountInfo.setDefault((Boolean) model.getValue(VIEW_ISDEFAULT, rowIndex));
        return accountInfo;
    }
}
