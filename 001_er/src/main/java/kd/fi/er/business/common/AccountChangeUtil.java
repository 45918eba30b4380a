/*
 * Lets the user pick a payee bank account for the focused row of the change entry.
 * selectAccountByChangePayer reads the row's payer type through getPayerType and takes the payee
 * from the matching change field. It then asks showBankInfo for the bank list parameter to open.
 * That parameter can be replaced by the "receiveBankInfoF7" extension service. fillBankInfo writes
 * the chosen account number, bank and account name back into a row. Missing input produces a view
 * notification and a null result, so callers must handle null.
 */
package kd.fi.er.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 说明：收款账户变更工具类，根据变更分录的收款人选择并填充收款账户信息
 */
public class AccountChangeUtil {

    public static FormShowParameter selectAccountByChangePayer(IFormView view, IDataModel model, Long costCompanyId) {
        String payerType = getPayerType(view, model);  // 返回EntityType
        FormShowParameter lsp;
        if (StringUtils.isNotBlank(payerType)) {
            // An unrecognised type string gives null here, and the method then returns null
            // without any notification.
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
            if (payerTypeEnum != null){
                DynamicObject payer = null;
                // 获取当前的收款人
                switch (payerTypeEnum) {
                    case SUPPLIER:
                        payer = (DynamicObject) model.getValue("changesupplier");
                        break;
                    case CUSTOMER:
                        payer = (DynamicObject) model.getValue("changecustomer");
                        break;
                    case CASORG:
                        payer = (DynamicObject) model.getValue("changecasorg");
                        break;
                    case PAYER:
                        payer = (DynamicObject) model.getValue("changepayeer");
                        break;
                    // OTHER payees have no bank list, so this returns before the payee check.
                    case OTHER:
                        return null;
                    default:
                        break;
                }
                // A PAYER row with no payee returns null silently. Every other type shows an error
                // asking the user to choose a payee first.
                if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
                    view.showErrorNotification(
                            ResManager.loadKDString("请先选择收款人。", "AbstractPublicRBSReceivePlugin_1",
                                    "fi-er-formplugin", new Object[0]));
                    return null;
                }
                if (payer != null) {
                    // The payee's primary key is cast to Long, which is the type showBankInfo
                    // expects.
                    lsp = showBankInfo(payerType, (Long) payer.getPkValue(), view, model, costCompanyId);
                    if (lsp != null) {
                        return lsp;
                    }
                }
            }
        }else{
            view.showTipNotification(
                    ResManager.loadKDString("请选择收款人类型。", "AbstractPublicRBSReceivePlugin_0",
                            "fi-er-formplugin", new Object[0]));
        }
        return null;
    }

    // 获取侧收款人类型
    public static String getPayerType(IFormView view, IDataModel model) {
        EntryGrid entry = view.getControl("changeentry");
        // Reads from the row that currently has focus in the grid, not from a passed-in index.
        int rowIndex = entry.getEntryState().getFocusRow();
        return (String) model.getValue("changepayertype", rowIndex);
    }

    /**
     * 告诉收款人类型和收款人ID能返回确定的对象
     */
    private static FormShowParameter showBankInfo(String payerEntityType,Long payerId, IFormView view, IDataModel model, Long costCompanyId) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        FormShowParameter lsp = null;
        // Only called with a payee that is not null and a type that getValue recognised. OTHER
        // reaches the default branch and leaves lsp null.
        switch (payerTypeEnum) {
            case SUPPLIER:
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId, costCompanyId);
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payerId);
                break;
            default:
                break;
        }

        // The extension receives the payer type, the payee ID and the model, and is looked up by
        // the BillModel parameter signature.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.receiveBankInfoF7","receiveBankInfoF7",
                new Object[]{payerEntityType,payerId,model},new Class[]{String.class,Long.class,BillModel.class});

        // A result of "-1" or null keeps the built-in parameter. Any other result replaces it and
        // must be a ListShowParameter.
        if (invokeExtService != null && !"-1".equals(invokeExtService)){
            lsp = (ListShowParameter)invokeExtService;
        }

        return lsp;
    }

    public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, Integer rowIndex){
        // A null account leaves the row unchanged.
        if (accountInfo != null) {
            String payerAccount = accountInfo.getAccount();
            //支持多人收款
            PublicReimbursePayerAcctUtils.setValueDIY(model, "changepayeraccount", payerAccount, rowIndex);
            PublicReimbursePayerAcctUtils.setValueDIY(model, "changepayerbank", accountInfo.getBeBank(), rowIndex);
            PublicReimbursePayerAcctUtils
                    .setValueDIY(model, "changepayeraccountname", accountInfo.getAccountName(), rowIndex);

        }
    }
}
