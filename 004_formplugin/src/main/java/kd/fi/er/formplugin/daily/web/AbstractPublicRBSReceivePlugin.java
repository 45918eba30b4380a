/*
 * Fills in and keeps consistent the payee rows of a reimbursement bill, where each row holds a
 * payee type, a payee record of that type, a payee name and the bank account fields. Field changes
 * arrive through propertyChanged, and the payee name and account buttons arrive through click.
 * Choosing a payee record sets the row's type, clears the other payee fields and fills a default
 * bank account according to company and system parameters. Typing a name that no longer matches
 * the bound record switches the row to the OTHER type. The account picker's result comes back
 * through closedCallBack, keyed by the action id set in showBankInfo, and is written to the
 * focused row.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * kd.fi.er.formplugin.daily.web.AbstractPublicRBSReceivePlugin
 * 对公报销单收款信息处理插件
 * </p>
 **/
public abstract class AbstractPublicRBSReceivePlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * The four payee types that can be bound to a record, in a fixed order; clearOtherPayer walks
     * this array, so OTHER is never a target of that clearing.
     */
    private static String[] payerTypeArray = new String[]{PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(), PayerTypeEnum.CUSTOMER.getType(), PayerTypeEnum.SUPPLIER.getType()};

    @Override
    public void registerListener(EventObject e) {
        // The button listeners registered here are what route presses on the payee name and payee
        // account buttons into click below.
        super.registerListener(e);
        TextEdit payerName = this.getControl("payername");
        TextEdit payerAccount = this.getControl("payeraccount");
        payerName.addButtonClickListener(this);
        payerAccount.addButtonClickListener(this);
    }

    /**
     * 取收款人类型
     *
     * @return
     */
    protected String getPayerType() {
        // The type is taken from the grid's focused row, so the pickers always act on the row the
        // user is on, not on a row passed in.
        EntryGrid entry = this.getControl("accountentry");
        int rowIndex = entry.getEntryState().getFocusRow();
        return (String) this.getModel().getValue("payertype", rowIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index and new value come from
        // that single change.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        switch (fieldKey) {
            case "supplier":
            case "customer":
            case "casorg":
            case "payer": {
                // Each of the four payee record fields goes through the same handler; the field
                // key tells setAccountInfoByPayer which type the row now has.
                this.setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            }
            //收款人类型变化
            case "payertype": {
                PublicReimbursePayerAcctUtils.clearOldPayer(view, rowIndex, (String) newValue);
                break;
            }
            //收款人名称变化
            case "payername": {
                String payerName = (String) newValue;
                this.payerNameChangeAction(payerName, rowIndex);
                break;
            }
            case "payeraccount": {
                String payeraccount = (String) newValue;
                // Whitespace is stripped and the result written back, e.g. "6222 0000 1111"
                // becomes "622200001111"; a null value is left alone.
                if (payeraccount != null) {
                    model.setValue("payeraccount", payeraccount.replaceAll("\\s", ""), rowIndex);
                }
                break;
            }
            case "paymode": {
                // A cleared payment mode changes nothing on the row.
                if (newValue == null) {
                    return;
                }
                String settlementtype = ((DynamicObject) newValue).getString("settlementtype");
                // When the chosen mode's settlementtype is "0", all account fields of the row are
                // emptied: both numbered account fields, the account, the bank and the account
                // name.
                if ("0".equals(settlementtype)) {
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount02", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount01", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payerbank", null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccountname", null, rowIndex);
                }
                break;
            }
        }
    }

    /**
     * Inverse of the mapping in setAccountInfoByPayer; the match ignores case, and any type not
     * among the four record types, including OTHER, yields an empty string.
     */
    public String getFieldNameByPayerType(String payerType) {
        if (StringUtils.equalsIgnoreCase(PayerTypeEnum.SUPPLIER.getType(), payerType)) {
            return "supplier";
        }
        if (StringUtils.equalsIgnoreCase(PayerTypeEnum.CUSTOMER.getType(), payerType)) {
            return "customer";
        }
        if (StringUtils.equalsIgnoreCase(PayerTypeEnum.CASORG.getType(), payerType)) {
            return "casorg";
        }
        if (StringUtils.equalsIgnoreCase(PayerTypeEnum.PAYER.getType(), payerType)) {
            return "payer";
        }
        return "";
    }

    /**
     * 判断收款人名字变化是否导致收款人类型的变化
     *
     * @param payerName
     * @param rowIndex
     */
    private void payerNameChangeAction(String payerName, int rowIndex) {
        IDataModel thisModel = this.getModel();
        // Without a payee type the method leaves the row untouched, and the entered name is not
        // shortened.
        Object payerType = PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "payertype", rowIndex);
        if (payerType == null) {
            return;
        }
        // An unrecognised type string gives a null enum and the whole method is skipped.
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType.toString());
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER: {
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "supplier", rowIndex);
                    break;
                }
                case CUSTOMER: {
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "customer", rowIndex);
                    break;
                }
                case CASORG: {
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "casorg", rowIndex);
                    break;
                }
                case PAYER: {
                    payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thisModel, "payer", rowIndex);
                    break;
                }
                case OTHER: {
                    // For OTHER there is no bound record to compare against, so the typed name
                    // becomes the account name directly and the method returns before the length
                    // limit below is applied.
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payerName, rowIndex);
                    // 清除收款人限制信息
                    PayeeServiceHelper.clearLimitInfo(this.getModel());
                    return;
                }
            }

            boolean isOther = false;
            // 收款类型是其他，或是按原收款单绑定的名字改变了，都需要修改收款类型
            DynamicObject payMode = (DynamicObject) thisModel.getValue("paymode", rowIndex);
            String settlementtype = null;
            if (payMode != null) {
                settlementtype = payMode.getString("settlementtype");
            }
            // A typed payee type with no bound record also counts as a mismatch, so the row is
            // switched to OTHER.
            if (payer == null && !payerTypeEnum.getType().equals(PayerTypeEnum.OTHER.getType())) {
                // 收款人在单据上被删除了
                isOther = true;
            }
            if (payer != null) {
                String payerStr;
                // Employee payees are compared by their outpayer value, and their stored account
                // name is copied unless settlementtype is "0"; other types compare against the
                // localized name.
                if (payerTypeEnum == PayerTypeEnum.PAYER) {
                    payerStr = payer.getString("outpayer");
                    if (settlementtype == null || !"0".equals(settlementtype)) {
                        PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payer.get("payeraccountname"), rowIndex);
                    }
                } else {
                    payerStr = payer.getLocaleString("name") == null ? null : payer.getLocaleString("name").getLocaleValue();
                }
                // The comparison trims both sides and ignores case, so " Acme " against "acme"
                // counts as a match and keeps the binding; any other difference turns the row into
                // OTHER.
                if (!StringUtils.equalsIgnoreCase(StringUtils.trim(payerStr), StringUtils.trim(payerName))) {
                    isOther = true;
                }
            }
            if (isOther) {
                boolean isClear = false;
                // Empty name: the type is kept and the account name is cleared with the other
                // fields. Non-empty name: the type becomes OTHER, and the name is copied to the
                // account name unless settlementtype is "0", in which case the account name is
                // cleared too.
                if (StringUtils.isEmpty(payerName)) {
                    // 收款人改为空的时候要把银行账户前面的信息清空
                    isClear = true;
                } else {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payertype", PayerTypeEnum.OTHER.getType(), rowIndex);
                    if (settlementtype == null || !"0".equals(settlementtype)) {
                        PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payerName, rowIndex);
                    } else {
                        isClear = true;
                    }
                }
                // The resets run in init mode and each cleared cell is then refreshed with
                // updateView. Each field except payer is cleared only if the model defines it, so
                // bills without a supplier, customer or org field still work. The account name is
                // cleared only when isClear was set.
                thisModel.beginInit();
                IDataEntityProperty property = thisModel.getProperty("supplier");
                if(property!=null){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "supplier", null, rowIndex);
                }
                property = thisModel.getProperty("customer");
                if(property!=null){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "customer", null, rowIndex);
                }
                property = thisModel.getProperty("casorg");
                if(property!=null){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "casorg", null, rowIndex);
                }
                property = thisModel.getProperty("payeraccount");
                if(property!=null){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccount", null, rowIndex);
                }
                property = thisModel.getProperty("payeraccountname");
                if(property!=null && isClear){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", null, rowIndex);
                }
                property = thisModel.getProperty("payerbank");
                if(property!=null){
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payerbank", null, rowIndex);
                }
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payer", null, rowIndex);
                thisModel.endInit();
                getView().updateView("supplier", rowIndex);
                getView().updateView("customer", rowIndex);
                getView().updateView("casorg", rowIndex);
                getView().updateView("payeraccount", rowIndex);
                getView().updateView("payeraccountname", rowIndex);
                getView().updateView("payerbank", rowIndex);
                getView().updateView("payer", rowIndex);
            }
            // The name is written back cut to at most 100 characters with StringUtils.abbreviate;
            // a 120-character name becomes its first 97 characters followed by "...". When the
            // bill has an accountentry entry, init mode is entered on that entry and the cell is
            // refreshed. Otherwise the whole model is put in init mode.
            if (thisModel.getProperty("accountentry") != null && thisModel.getEntryEntity("accountentry") != null) {
                thisModel.getEntryEntity("accountentry").beginInit();
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payername", StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.getEntryEntity("accountentry").endInit();
                getView().updateView("payername", rowIndex);
            } else {
                thisModel.beginInit();
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payername", StringUtils.abbreviate(payerName, 100), rowIndex);
                thisModel.endInit();
            }
        }
    }

    /**
     * 收款人账号 弹出可搜索下拉选择框；收款人，弹出F7，选择相应的员工或供应商
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        // Any other control key falls through without action.
        switch (keyName) {
            case "payername": {
                //选择收款人
                this.selectPayer();
                break;
            }
            case "payeraccount": {
                //收款人账号，弹出可搜索下拉选择框
                this.selectAccountByPayer();
                break;
            }
        }
    }

    /**
     * 收款人点击F7
     */
    private void selectPayer() {
        String payerType = getPayerType();
        // A blank type stops with a tip, since the picker to open depends on it.
        if (StringUtils.isBlank(payerType)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择收款人类型。",
                                    "AbstractPublicRBSReceivePlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;
            switch (payerTypeEnum) {
                case SUPPLIER: {
                    // For suppliers, the F7 picker gets the bill's entity name as the originFormId
                    // custom parameter.
                    basedataEdit = this.getControl("supplier");
                    //向F7传入来源单据标识
                    if (basedataEdit != null) {
                        basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                            formShowParameter.getCustomParams().put("originFormId", this.getModel().getDataEntityType().getName());
                        });
                    }
                    break;
                }
                case CUSTOMER: {
                    basedataEdit = this.getControl("customer");
                    break;
                }
                case CASORG: {
                    basedataEdit = this.getControl("casorg");
                    break;
                }
                case PAYER: {
                    basedataEdit = this.getControl("payer");
                    // For employees, when the company's isgetaccountcurrency parameter is "1", the
                    // picker list gets a filter excluding records whose currency equals 0. With no
                    // company the parameter defaults to "0" and no filter is added.
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        //按公司参数决定是否过滤币别
                        String isgetaccountcurrency = "0";
                        if (this.getModel().getValue("company") != null) {
                            // 取单据头的报销单位
                            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                        }
                        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if ("1".equals(isgetaccountcurrency)) {
                            int i = 0;
                            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", i));
                        }
                    });
                    break;
                }
                case OTHER: {
                    //收款人类型为其他时无选择项
                    return;
                }
            }
            // Opening the F7 of the type's basedata field lets the normal propertyChanged path for
            // that field run once a record is picked.
            if (basedataEdit != null) {
                basedataEdit.click();
            }
        }
    }

    /**
     * 收款人账号 下拉选择框
     */
    private void selectAccountByPayer() {
        String payerType = getPayerType();
        if (StringUtils.isBlank(payerType)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择收款人类型。",
                                    "AbstractPublicRBSReceivePlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
        if (payerTypeEnum != null) {
            DynamicObject payer = null;
            switch (payerTypeEnum) {
                case SUPPLIER: {
                    // The payee record of the current type must already be chosen; its primary
                    // key, taken as a Long, selects whose bank accounts are listed.
                    payer = (DynamicObject) this.getModel().getValue("supplier");
                    break;
                }
                case CUSTOMER: {
                    payer = (DynamicObject) this.getModel().getValue("customer");
                    break;
                }
                case CASORG: {
                    payer = (DynamicObject) this.getModel().getValue("casorg");
                    break;
                }
                case PAYER: {
                    payer = (DynamicObject) this.getModel().getValue("payer");
                    break;
                }
                case OTHER: {
                    return;
                }
            }
            if (payer == null) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("请先选择收款人。",
                                        "AbstractPublicRBSReceivePlugin_1", "fi-er-formplugin", new Object[0]));
                return;
            }
            if (payer != null) {
                showBankInfo(payerType, (Long) payer.getPkValue());
            }
        }
    }

    /**
     * 收款人变化时自动带出银行账号信息，收款人更换时则置空。
     *
     * @param payerKindName
     */
    protected void setAccountInfoByPayer(String payerKindName, Integer rowIndex) {
        IDataModel thismodel = this.getModel();
        // Unknown field keys leave payerType null, and the error reports the row as one-based,
        // e.g. index 0 is shown as row 1.
        String payerType = null;
        switch (payerKindName) {
            case "supplier":
                payerType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case "customer":
                payerType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case "casorg":
                payerType = PayerTypeEnum.CASORG.getType();
                break;
            case "payer":
                payerType = PayerTypeEnum.PAYER.getType();
                break;
        }
        if (payerType == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("收款信息第%s行收款人类型为空。", "AbstractPublicRBSReceivePlugin_2", "fi-er-formplugin", new Object[0]), ++rowIndex));
            return;
        }
        IPageCache thisPageCache = this.getPageCache();
        // The chosen type is kept in the page cache under "payertype". It is then written to the
        // row, and the other three payee fields are cleared inside one init block.
        thisPageCache.put("payertype", payerType);
        thismodel.beginInit();
        PublicReimbursePayerAcctUtils.setValueDIY(thismodel, "payertype", payerType, rowIndex);
        PublicReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype", rowIndex);
        this.clearOtherPayer(payerType, rowIndex);
        thismodel.endInit();

        // For employee payees the method stops here, so no name or default account is filled
        // through this path.
        if (payerKindName.equalsIgnoreCase("payer")) {
            return;
        }

        DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex);
        // With no record selected, or one without a primary key, the payee name is cleared and no
        // bank data is loaded.
        if (payer == null) {
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        Object payerId = payer.getPkValue();
        String payerName = ((DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName, rowIndex)).getLocaleString("name").getLocaleValue();
        if (payerId == null) {
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", null, rowIndex);
            return;
        }
        // A record with a blank name raises an error, and the payee name is stored as null.
        if (StringUtils.isBlank(payerName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员检查该收款人信息是否正确维护。", "AbstractPublicRBSReceivePlugin_4", "fi-er-formplugin", new Object[0]));
            payerName = null;
        }
        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName, rowIndex);
        // The cost company's id, when present, is passed to the parameter lookups that decide
        // which default account is filled.
        Long costCompanyId = null;
        if (this.getModel().getValue("costcompany") != null) {
            costCompanyId = (Long) ((DynamicObject) this.getModel().getValue("costcompany")).getPkValue();
        }
        //按收款人类型自动带出银行信息
        switch (payerType) {
            case "bd_supplier": //供应商
                setDefaultInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "bd_customer": //客户
                setDefaultInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "bos_org": //收款单位
                setDefaultCasOrgBankInfo(payerType, payerId, thismodel, rowIndex, costCompanyId);
                break;
            case "er_payeer": //员工，此处带出的是默认收款账户
                setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                break;
        }

    }

    /**
     * Outside the mode tested by isXkModeType, the bank account parameter decides. With values 1
     * or 3, the default is filled only if the cost company's internal account source is "1" or
     * "3". With values 2 or 4, it is always filled. Any other value leaves the account fields as
     * they are.
     */
    private void setDefaultCasOrgBankInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId) {
        if (ErCommonUtils.isXkModeType()) { //该模式下直接带出默认账户
            setDefaultInfo(payerType, payerId, thismodel, rowIndex);
        } else {
            final Integer bankAccountValue = ListConstructorHelper.bankAccountValueControl();
            switch (bankAccountValue) {
                case 1:
                case 3:
                    if (ListConstructorHelper.getInternalaccsource(costCompanyId).equals("1") ||
                            ListConstructorHelper.getInternalaccsource(costCompanyId).equals("3")) {
                        setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    }
                    break;
                case 2:
                case 4:
                    setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    break;
            }
        }
    }

    private void setDefaultInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId) {
        // The lookup finds the internal company linked to this supplier or customer. Without one,
        // or in the mode tested by isXkModeType, the payee's own default account is used. With
        // one, bank account values 1 and 2 defer to the internal account source, and 3 and 4 take
        // the payee's default. Other values fill nothing.
        Long internalcompanyid = ListConstructorHelper.queryInternalCompanyId(payerId, payerType);
        if (internalcompanyid == null || ErCommonUtils.isXkModeType()) {//没有对应内部公司则带出默认账户
            setDefaultInfo(payerType, payerId, thismodel, rowIndex);
        } else {//有对应内部公司时按银行账户参数带出
            final Integer bankAccountValue = ListConstructorHelper.bankAccountValueControl();
            switch (bankAccountValue) {
                case 1:
                case 2://按内部账户来源参数带出
                    setDefaultInfoByCasParam(payerType, payerId, thismodel, rowIndex, costCompanyId, internalcompanyid);
                    break;
                case 3:
                case 4://带出收款人默认账户
                    setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                    break;
            }
        }
    }

    private void setDefaultInfoByCasParam(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex, Long costCompanyId, Long internalcompanyid) {
        // With source "1" the internal company's default account is filled by treating it as a
        // bos_org payee. With "2" or "3" the payee's own default is used. Other source values
        // leave the row unchanged.
        final String internalaccsource = ListConstructorHelper.getInternalaccsource(costCompanyId);
        switch (internalaccsource) {
            case "1": //取内部公司默认账户
                setDefaultInfo("bos_org", internalcompanyid, thismodel, rowIndex);
                break;
            case "2":
            case "3"://取收款人默认账户
                setDefaultInfo(payerType, payerId, thismodel, rowIndex);
                break;
        }
    }

    private void setDefaultInfo(String payerType, Object payerId, IDataModel thismodel, Integer rowIndex) {
        // All default-account paths end here: the payee's default AccountInfo is fetched by type
        // and id and written into the given row.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, (Long) payerId);
        PublicReimbursePayerAcctUtils.fillBankInfo(thismodel, accountInfo, rowIndex);
    }

    /**
     * 收款人账号 下拉选择框 根据选择收款人类型不同，呈现不同内容
     *
     * @param payerEntityType
     * @param payerId
     */
    private void showBankInfo(String payerEntityType, Long payerId) {
        Long costCompanyId = null;
        if (this.getModel().getValue("costcompany") != null) {
            costCompanyId = (Long) ((DynamicObject) this.getModel().getValue("costcompany")).getPkValue();
        }
        // Each type gets its own account list parameter; suppliers, customers and orgs are scoped
        // by the cost company, while employees are not.
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        FormShowParameter lsp = null;
        switch (payerTypeEnum) {
            case SUPPLIER: //供应商
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CUSTOMER: //客户
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId, costCompanyId);
                break;
            case CASORG: //收款单位
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId, costCompanyId);
                break;
            case PAYER: //员工
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payerId);
                break;
        }

        // An extension service may supply its own list parameter. A null result or the string "-1"
        // keeps the standard one built above.
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.receiveBankInfoF7",
                "receiveBankInfoF7", new Object[]{payerEntityType, payerId, this.getModel()},
                new Class[]{String.class, Long.class, BillModel.class});
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            lsp = (ListShowParameter) invokeExtService;
        }

        if (lsp != null) {
            // The callback action id is the list's callBackType custom parameter when set,
            // otherwise the payee type string, and closedCallBack switches on that id.
            String callBackType = (String) lsp.getCustomParam("callBackType");
            if (callBackType == null) {
                callBackType = payerTypeEnum.getType();
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackType);
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the picker closed without a selection, and nothing is changed.
        if (returnData != null) {
            EntryGrid entry = (EntryGrid) this.getControl("accountentry");
            int rowIndex;
            // The result goes to the grid's focused row, or to row -1 when the form has no
            // accountentry grid.
            if(entry != null){
                rowIndex = entry.getEntryState().getFocusRow();
            }else {
                rowIndex = -1;
            }
            ListSelectedRowCollection rowInfo;
            switch (actionId) {
                case "bd_supplier":
                case "bd_customer":
                case "bos_org":
                case "er_payeer":
                    rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey;
                    // For orgs and employees the first selected row's primary key identifies the
                    // account. For suppliers and customers the entry primary key is used, i.e. the
                    // selected bank entry row of that record.
                    if (PayerTypeEnum.CASORG.getType().equals(actionId) || PayerTypeEnum.PAYER.getType().equals(actionId)) { // 收款单位
                        entryKey = rowInfo.getPrimaryKeyValues()[0];
                    } else {
                        entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    }
                    this.fillBankInfo(actionId, entryKey, rowIndex);
                    break;
                case "bd_freechoice":
                case "er_freechoice":
                    // Free-choice pickers return a map with the entity key and id. bd_accountbanks
                    // is loaded as an org account, suppliers and customers by their own keys, and
                    // any other entity is ignored.
                    Map returnMap = (Map) returnData;
                    String entity = (String) returnMap.get("entity");
                    if (entity.equals("bd_accountbanks")) { // 选择了内部账号
                        this.fillBankInfo("bos_org", returnMap.get("id"), rowIndex);
                    } else if (entity.equals("bd_supplier")) {
                        this.fillBankInfo("bd_supplier", returnMap.get("id"), rowIndex);
                    } else if (entity.equals("bd_customer")) {
                        this.fillBankInfo("bd_customer", returnMap.get("id"), rowIndex);
                    }
                    break;
            }
        }
    }

    private void fillBankInfo(String actionId, Object entryKey, Integer rowIndex) {
        // The entry key is cast to Long. The extension service is called after the row is filled,
        // so it sees the model with the new bank data.
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(actionId, (Long) entryKey);
        PublicReimbursePayerAcctUtils.fillBankInfo(getModel(), accountInfo, rowIndex);
        //填充银行信息后调用扩展服务
        ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC",
                "fillbankInfoPC", new Object[]{actionId, (Long) entryKey, getModel(), rowIndex},
                new Class[]{String.class, Long.class, IDataModel.class, Integer.class});
    }

    private void clearOtherPayer(String payerType, int rowIndex) {
        // Keeps every bound type except the given one; for a supplier, the customer, org and
        // employee fields are cleared. The supplier, customer and org fields are cleared only if
        // the model defines them, while the employee field is always cleared.
        List<String> payerTypeList = new ArrayList<>();
        for (String payerTypeTemp : payerTypeArray) {
            if (!StringUtils.equalsIgnoreCase(payerType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }
        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER: {
                    property = this.getModel().getProperty("supplier");
                    if(property!=null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "supplier", null, rowIndex);
                    }
                    break;
                }
                case CUSTOMER: {
                    property = this.getModel().getProperty("customer");
                    if(property!=null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "customer", null, rowIndex);
                    }
                    break;
                }
                case CASORG: {
                    property = this.getModel().getProperty("casorg");
                    if(property!=null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "casorg", null, rowIndex);
                    }
                    break;
                }
                case PAYER: {
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payer", null, rowIndex);
                    break;
                }
                case OTHER: {
                    return;
                }
            }
        }
    }
}
