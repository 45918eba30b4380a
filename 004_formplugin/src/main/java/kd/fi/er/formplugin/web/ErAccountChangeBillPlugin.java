/*
 * Drives the form of a bill that changes the payee and bank account on rows drawn from other
 * expense bills. The draw operation opens a modal picker; its result is converted into this bill
 * through conversion rules and pushed into the model. Clicking the payee name opens the F7 of the
 * basedata field that matches the row's payee type. A chosen payee then fills the row's name and
 * default bank account, and the account source depends on cost-company parameters. Clicking the
 * account field opens an account picker whose close callback writes the bank info. Page-cache
 * entries carry state between paired events: deleted original rows go from beforeDeleteRow to
 * afterDeleteRow, and the "isrevert" flag marks a reverted payee type.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.common.AccountChangeUtil;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 收款账户变更单界面插件
 */
public class ErAccountChangeBillPlugin extends AbstractBillPlugIn implements RowClickEventListener
        , HyperLinkClickListener {

    /**
     * 各来源单据选单使用的转换规则id
     */
    public static final Map<String, String> RULEID_MAP;
    /**
     * Maps each payee type code stored in changepayertype to the key of the basedata field used
     * for that type; selectPayer uses it to pick which F7 to open, and its keys match the payee
     * action ids handled in closedCallBack.
     */
    public static final Map<String, String> PAYERTYPE_MAP;
    /**
     * Every after-change field of a change row; clearRowData nulls each of them when a row's payee
     * type is reset.
     */
    public static final String[] CHANGE_PROP;

    static {
        // 差旅报销单，日常报销单，对公报销单，日常借款单，预付单，出差申请单
        Map<String, String> tamp
                = Arrays.stream(new String[][]{{"er_tripreimbursebill", "1579015114017753088"},
                {"er_dailyreimbursebill", "1578985910614116352"},
                {"er_publicreimbursebill", "1579005024963414016"},
                {"er_dailyloanbill", "1574516860853275648"},
                {"er_prepaybill", "1579046137849989120"},
                {"er_tripreqbill", "1583935055494167552"}})
                .collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        // The merge function keeps the first value if a key repeats. Wrapping the map as
        // unmodifiable keeps the shared static lookup read-only for getRuleId, which returns null
        // for any source bill type not listed here.
        RULEID_MAP = Collections.unmodifiableMap(tamp);

        // The same local variable is reused to build the second map.
        tamp
                = Arrays.stream(new String[][]{{"bd_supplier", "changesupplier"},
                {"bd_customer", "changecustomer"},
                {"bos_org", "changecasorg"},
                {"er_payeer", "changepayeer"}})
                .collect(Collectors.toMap(item -> item[0], item -> item[1], (v1, v2) -> v1));
        // Keys are the same values as the action ids in closedCallBack, so one code identifies
        // both the F7 field and the callback branch.
        PAYERTYPE_MAP = Collections.unmodifiableMap(tamp);

        // The order matters only for clearRowData, which sets each of these fields to null in
        // turn.
        CHANGE_PROP = new String[] { "changepayername", "changesupplier", "changecustomer", "changecasorg", "changepayeer",
                "changepayeraccount", "changepayeraccountname", "changepayerbank" };
    }

    @Override
    public void registerListener(EventObject e) {
        // The click listeners on the two text fields route to click(), and the hyperlink listeners
        // on both grids route to hyperLinkClick.
        super.registerListener(e);
        // 收款人或变更后银行账号单击
        TextEdit payerName = (TextEdit) this.getControl("changepayername");
        payerName.addClickListener(this);

        TextEdit changepayeraccount = (TextEdit) this.getControl("changepayeraccount");
        changepayeraccount.addClickListener(this);

        // 变更单据编号,字段超链接
        EntryGrid changeEntry = (EntryGrid) this.getControl("changeentry");
        changeEntry.addHyperClickListener(this);
        EntryGrid originEntry = (EntryGrid) this.getControl("originalentry");
        originEntry.addHyperClickListener(this);

        // 禁用多行选择
        Arrays.stream(new String[]{"changesupplier", "changecustomer", "changecasorg", "changepayeer"})
                .forEach(fieldName -> {
                    BasedataEdit control = (BasedataEdit) this.getControl(fieldName);
                    // Turning off batch fill keeps each F7 pick to a single record, which matches
                    // propertyChanged treating the new value as one DynamicObject.
                    control.setF7BatchFill(false);
                });

        // 当前选中行
        EntryGrid entryGrid = (EntryGrid) this.getControl("changeentry");
        // The focus row is read once, when the listeners are registered; each F7 listener below
        // filters by the original payee stored on this row index.
        int focusRow = entryGrid.getEntryState().getFocusRow();

        //entryGrid无数据或无焦点行不设置过滤
        if (getModel().getEntryRowCount("changeentry") == 0 || focusRow == -1) {
            // With an empty change entry or no focused row, no F7 filters are installed, so the
            // lists below open with their default filters.
            return;
        }

        // 变更后收款人
        BasedataEdit changesupplierCardF7 = (BasedataEdit) this.getControl("changesupplier");
        BasedataEdit changecustomerCardF7 = (BasedataEdit) this.getControl("changecustomer");
        BasedataEdit changecasorgCardF7 = (BasedataEdit) this.getControl("changecasorg");
        BasedataEdit changepayeerCardF7 = (BasedataEdit) this.getControl("changepayeer");

        // 供应商
        changesupplierCardF7.addBeforeF7SelectListener(event -> {
            // The supplier list is narrowed to the row's original supplier only.
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();

            DynamicObject supplier = (DynamicObject) getModel().getValue("supplier", focusRow);
            if (supplier != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {

                // Existing filters are cleared first, then the list is restricted to the original
                // supplier id and to the basedata sharing filter of that supplier's creating
                // organization.
                listShowParameter.getListFilterParameter().getQFilters().clear();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "=", supplier.getPkValue()));

                // 查询原供应商的创建组织
                DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle(PayerTypeEnum.SUPPLIER.getType(), "createorg.id",
                        new QFilter[] { new QFilter("id", "=", supplier.getPkValue()) });
                // 获取原基础资料的过滤添加进去
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.SUPPLIER.getType(),
                        supplierObj.getLong("createorg.id"));
                // Both filters apply together, so the original supplier shows only when it is also
                // visible under its creating organization's sharing rules.
                listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });

        // 客户
        changecustomerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();

            DynamicObject customer = (DynamicObject) getModel().getValue("customer", focusRow);
            if (customer != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                // Unlike the supplier branch, the existing filters are kept and the id filter is
                // appended to them.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "=", customer.getPkValue()));
            }
        });

        // 往来组织
        changecasorgCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();

            DynamicObject casorg = (DynamicObject) getModel().getValue("casorg", focusRow);
            if (casorg != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                // The same pattern as the customer listener: the list is limited to the row's
                // original trade organization.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "=", casorg.getPkValue()));
            }
        });

        // 收款方
        changepayeerCardF7.addBeforeF7SelectListener(event -> {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject payeer = (DynamicObject) getModel().getValue("payeer", focusRow);
            // The list is filtered by the payer that the original payee record points to, so every
            // payee record sharing that payer is offered, not only the original one.
            if (payeer != null && payeer.get("payer") != null && listShowParameter != null
                    && listShowParameter.getListFilterParameter().getQFilters() != null) {
                // 按收款方对应的payer做条件过滤
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("payer.id", "=", ((DynamicObject) payeer.get("payer")).getPkValue()));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the applicant header fields on a new bill.
        ShowUserInfoUtils.initUserInfo(getModel(), getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Copies header values into display labels: applicant name, department, phone, position,
        // avatar and credit level.
        IDataModel model = getModel();
        String applierStr = null;
        String deptStr = null;
        String applierPicUrl = null;
        String positionStr = null;

        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject dept = (DynamicObject) model.getValue("org");

        // toString is called directly, so applierpositionstr is expected to hold a value whenever
        // the form binds.
        positionStr = model.getValue("applierpositionstr").toString();

        // 申请人
        if (applier != null) {
            applierStr = applier.getLocaleString("name").getLocaleValue();

            // The avatar URL is built from the applicant's primary key, which is cast to Long.
            applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
        }

        // 申请人部门
        if (dept != null) {
            deptStr = dept.getLocaleString("name").getLocaleValue();
        }
        ((Label) this.getControl("applierv")).setText(applierStr);
        ((Label) this.getControl("orgv")).setText(deptStr);

        String telStr = (String) model.getValue("tel");

        // 申请人电话
        model.setValue("tel", telStr);
        ((Label) this.getControl("telv")).setText(telStr);

        // 申请人岗位
        ((Label) this.getControl("applierpositionv")).setText(positionStr);

        // 头像
        Image applierPic = (Image) this.getControl("applierpic");
        applierPic.setUrl(applierPicUrl);

        if (applier != null) {
            String appilerIdStr = String.valueOf(applier.getPkValue());
            // An empty credit level hides the credit-level label; otherwise the label shows the
            // returned text.
            String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(appilerIdStr, this.getView());

            if (StringUtils.isEmpty(creditlevelStr)) {
                this.getView().setVisible(false, new String[]{"creditlevel"});
            } else {
                ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to edits on the change entry and keeps the payee name, the basedata payee and the
        // bank fields consistent on the changed row.
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();

        // Only the first change in the set is examined, and its row index selects the change-entry
        // row to update.
        ChangeData changeData = e.getChangeSet()[0];
        // 发生改变的分录行
        int rowIndex = changeData.getRowIndex();

        IDataModel model = getModel();
        Object newValue = changeData.getNewValue();
        // A cleared value triggers no follow-up, so nulling a payee field leaves the name and
        // account as they are.
        if (newValue == null) {
            return;
        }
        switch (fieldKey) {
            case "changepayername":// 收款人名称
                // A name typed by hand is checked against the selected basedata payee.
                changePayerNameDataConsistent(newValue, rowIndex);
                break;
            case "changesupplier":// 变更后收款人：供应商
            case "changecustomer":// 变更后收款人：客户
            case "changecasorg":// 变更后收款人：往来组织
                // For supplier, customer and trade organization, the name is copied from the
                // selected record and then the default bank account is looked up by payee type.
                String payerName = ((DynamicObject) newValue).getLocaleString("name").getLocaleValue();
                model.setValue("changepayername", payerName, rowIndex);

                // 设置收款人银行账号信息
                String payerType = (String) model.getValue("changepayertype", rowIndex);
                setAccountInfoByPayer(payerType, rowIndex, ErCommonUtils.getPk(newValue));
                break;
            case "changepayeer":// 变更后收款方：收款方
                // 收款人填入名称，银行账户信息填入
                DynamicObject payer = (DynamicObject) newValue;
                // A payee record carries its own name, account, account name and bank, so these
                // are copied directly without a lookup; the bank is set by its id through
                // payerbank_Id.
                model.setValue("changepayername", payer.get("outpayer"), rowIndex);
                getModel().setValue("changepayeraccount", payer.get("payeraccount"), rowIndex);
                getModel().setValue("changepayeraccountname", payer.get("payeraccountname"), rowIndex);
                getModel().setValue("changepayerbank", payer.getLong("payerbank_Id"), rowIndex);
                break;
            case "changepayertype": // 变更后收款人类型
                /*
                 * 借款单、对公报销单、预付单清空变更后收款人信息，后续直接重新挑选
                 * 其他单据不允许修改
                 */
                String billType = (String) this.getModel().getValue("changebilltype", rowIndex);
                // For loan, public reimbursement and prepayment bills, changing the payee type
                // nulls every after-change field so a payee of the new type must be picked again.
                if (org.apache.commons.lang3.StringUtils.equalsAny(billType,
                        "er_dailyloanbill",
                        "er_publicreimbursebill",
                        "er_prepaybill")) {
                    clearRowData(rowIndex);
                } else {
                    // 回退旧值引起的本次值改变直接忽略
                    if (getPageCache().get("isrevert") != null) {
                        getPageCache().remove("isrevert");
                        return;
                    }
                    // The tip names the source bill through getBillTypeName, which falls back to
                    // the raw entity number for types it does not know.
                    String tips = String.format(ResManager.loadKDString("%1$s不支持变更收款人类型。",
                            "ErAccountChangeBillPlugin_01", "fi-er-formplugin"),
                            getBillTypeName(billType));
                    getView().showTipNotification(tips);
                    // The flag has to be stored before the old value is written, because the write
                    // re-enters this method at once.
                    getPageCache().put("isrevert", "true");
                    getModel().setValue(fieldKey, changeData.getOldValue(), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置默认的账户信息
     */
    protected void setAccountInfoByPayer(String payerType, Integer rowIndex, Long payerId) {
        // Reads the source bill type and id from the row, loads that bill's cost company, and
        // dispatches by payee type. Long.valueOf requires changebillid to hold a numeric string.
        String billType = (String) this.getModel().getValue("changebilltype", rowIndex);
        String billID = (String) this.getModel().getValue("changebillid", rowIndex);

        // 获取成本公司
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billType, "id,costcompany.id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(billID))});
        // costCompanyId stays null when the source bill is not found or has no cost company, and
        // it is passed on as null to the parameter lookups.
        Long costCompanyId = null;
        if (dynamicObject != null && dynamicObject.getDynamicObject("costcompany") != null) {
            costCompanyId = dynamicObject.getDynamicObject("costcompany").getLong("id");
        }
        // Supplier and customer go through the internal-company rules and trade organizations
        // through the bank-account control rules; any other type, such as a payee record that
        // propertyChanged fills directly, changes nothing here.
        switch (payerType) {
            case "bd_supplier":// 供应商
                setDefaultInfo(payerType, payerId, rowIndex, costCompanyId);
                break;
            case "bd_customer":// 客户
                setDefaultInfo(payerType, payerId, rowIndex, costCompanyId);
                break;
            case "bos_org":// 往来组织代付
                setDefaultCasOrgBankInfo(payerType, payerId, rowIndex, costCompanyId);
                break;
            default:
                break;
        }
    }

    /**
     * In XK mode the trade organization's default account is always filled. Otherwise the
     * bank-account value control decides: 1 or 3 fill only when the cost company's internal
     * account source is "1" or "3", 2 or 4 always fill, and any other value leaves the account
     * fields alone. For example, control 3 with source "2" fills nothing.
     */
    private void setDefaultCasOrgBankInfo(String payerType, Long payerId, Integer rowIndex, Long costCompanyId) {
        // XK模式
        if (ErCommonUtils.isXkModeType()) {
            setDefaultInfo(payerType, payerId, rowIndex);
            return;
        }
        // The control value is read once and shared by both case groups below.
        int bankAccountValueControl = ListConstructorHelper.bankAccountValueControl();
        switch (bankAccountValueControl) {
            case 1:
            case 3:
                if (ListConstructorHelper.getInternalaccsource(costCompanyId).equals("1")
                        || ListConstructorHelper.getInternalaccsource(costCompanyId).equals("3")) {
                    setDefaultInfo(payerType, payerId, rowIndex);
                    break;
                }
                break;
            case 2:
            case 4:
                setDefaultInfo(payerType, payerId, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the internal company linked to the supplier or customer. Without one, or in XK
     * mode, the payee's own default account is used. Otherwise control 1 or 2 defers to the cost
     * company's account source, 3 or 4 use the payee's own account, and any other value fills
     * nothing.
     */
    private void setDefaultInfo(String payerType, Long payerId, Integer rowIndex, Long costCompanyId) {
        Long internalcompanyid = ListConstructorHelper.queryInternalCompanyId(payerId, payerType);

        if (internalcompanyid == null || ErCommonUtils.isXkModeType()) {
            setDefaultInfo(payerType, payerId, rowIndex);
            return;
        }
        int bankAccountValueControl = ListConstructorHelper.bankAccountValueControl();
        switch(bankAccountValueControl){
            case 1:
            case 2: setDefaultInfoByCasParam(payerType,payerId,rowIndex,costCompanyId,internalcompanyid);break;
            case 3:
            case 4: setDefaultInfo(payerType,payerId,rowIndex);break;
            default:break;
        }
    }

    /**
     * Chooses whose account to fill from the cost company's internal account source. Source "1"
     * uses the default account of the internal company, looked up as a trade organization; "2" or
     * "3" use the payee's own account; other values fill nothing. For example, a supplier linked
     * to internal company 100 with source "1" gets the default account of organization 100.
     */
    private void setDefaultInfoByCasParam(String payerType, Long payerId, Integer rowIndex, Long costCompanyId, Long internalcompanyid) {
        switch(ListConstructorHelper.getInternalaccsource(costCompanyId)) {
            case "1":
                setDefaultInfo ("bos_org", internalcompanyid, rowIndex);break;
            case "2":
            case "3":
                setDefaultInfo(payerType, payerId, rowIndex);break;
            default:
                break;
        }
    }

    /**
     * Fetches the default account for the given payee type and id and writes it to the row; a null
     * result leaves the row unchanged inside fillRowData.
     */
    private void setDefaultInfo(String payerType, Long payerId, Integer rowIndex) {
        // 获得默认银行信息
        AccountInfo accInfo =  PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType,payerId);
        fillRowData(accInfo, rowIndex);
    }

    /**
     * When the payee name is edited by hand and the row's payee type names a basedata payee, the
     * name is reset to that record's localized name, so the text field cannot drift from the
     * selected payee.
     */
    private void changePayerNameDataConsistent(Object newValue, int rowIndex) {
        IDataModel model = getModel();
        String changepayertype = (String) model.getValue("changepayertype", rowIndex);
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(changepayertype);
        // An unknown type or the "other" type keeps whatever name was typed.
        if(payerTypeEnum ==null || PayerTypeEnum.OTHER.compareTo(payerTypeEnum) == 0) {
            return;
        }
        DynamicObject payer = null;
        switch (payerTypeEnum) {
            case SUPPLIER:// 供应商
                payer = (DynamicObject) model.getValue("changesupplier",rowIndex);
                break;
            case CUSTOMER:// 客户
                payer = (DynamicObject) model.getValue("changecustomer",rowIndex);
                break;
            case CASORG:// 往来组织代付
                payer = (DynamicObject) model.getValue("changecasorg", rowIndex);
                break;
            case PAYER:// 收款方
                payer = (DynamicObject)model.getValue("changepayeer", rowIndex);
                break;
            default:
                break;
        }
        // With no payee selected for the type, there is nothing to compare against, so the typed
        // name stays.
        if(payer==null) {
            return;
        }
        String stdChangePayerName = payer.getLocaleString("name").getLocaleValue();
        if(!org.apache.commons.lang3.StringUtils.equals(stdChangePayerName, (String)newValue)) {
            // Writing in init mode keeps this reset from firing propertyChanged again, and
            // updateView then refreshes the single cell on the client.
            model.beginInit();
            model.setValue("changepayername", stdChangePayerName, rowIndex);
            model.endInit();

            this.getView().updateView("changepayername",rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The control key tells which of the two registered text fields was clicked.
        Control control = (Control) evt.getSource();
        String keyName = control.getKey();
        switch (keyName) {
            case "changepayername":
                selectPayer();//收款人smartCombo
                break;
            case "changepayeraccount":
                EntryGrid entry = (EntryGrid) this.getControl("changeentry");
                // The account is chosen for the focused row of the change grid.
                int rowIndex = entry.getEntryState().getFocusRow();
                // 获取当前成本公司，根据成本公司取参数
                String billType = (String) this.getModel().getValue("changebilltype", rowIndex);
                String billID = (String) this.getModel().getValue("changebillid", rowIndex);
                // The source bill's cost company is loaded here, as in setAccountInfoByPayer, and
                // passed to the account picker.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(billType, "id,costcompany.id",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(billID))});
                Long costcompanyid = null;
                if (dynamicObject != null && dynamicObject.getDynamicObject("costcompany") != null) {
                    costcompanyid = dynamicObject.getDynamicObject("costcompany").getLong("id");
                }
                // 变更后银行账号挑选
                FormShowParameter lsp = AccountChangeUtil.selectAccountByChangePayer(this.getView(), this.getModel(), costcompanyid);
                // A null show parameter means no picker is opened.
                if (lsp != null) {
                    // A callBackType set by the utility becomes the callback action id; otherwise
                    // the id is the entity type of the current payee type. closedCallBack
                    // dispatches on this value.
                    String callBackType = (String) lsp.getCustomParam("callBackType");
                    if (callBackType == null) {
                        // 当前选择类型
                        String payerType = AccountChangeUtil.getPayerType(this.getView(), this.getModel());
                        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
                        callBackType = payerTypeEnum.getType();
                    }
                    CloseCallBack closeCallBack = new CloseCallBack(this, callBackType);

                    lsp.setCloseCallBack(closeCallBack);
                    this.getView().showForm(lsp);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the draw operation is handled; it opens the modal picker whose result returns to
        // closedCallBack under the same action id.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("draw")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("er_accchange_drawview");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_accchange_drawview"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            // 变更来源(原始)分录来源单信息
            Map<String, List<Long>> existRecordMap = getModel().getDataEntity(true).getDynamicObjectCollection("originalentry").stream()
                    .filter(m -> m.getLong("sourceentryid") > 0)
                    .collect(Collectors.groupingBy(row -> row.getString("sourcebilltype"),
                            Collectors.mapping(row -> Long.valueOf(row.getString("sourceentryid")),
                                    Collectors.toList())));
            for (Map.Entry<String, List<Long>> entry : existRecordMap.entrySet()) {
                if (entry.getValue().isEmpty()) continue;
                // Each group is passed to the picker under its bill type key.
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue()); // 启动界面解析使用
            }
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // A null return value, as when the picked form is closed without a result, ends the
        // callback here.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        // 获取变更分录当前行
        int rowIndex;

        // The focused row of the change grid receives any bank info; -1 is used when the grid
        // control is absent.
        EntryGrid entry = (EntryGrid) this.getControl("changeentry");
        if (entry != null) {
            rowIndex = entry.getEntryState().getFocusRow();
        } else {
            rowIndex = -1;
        }
        switch (actionId) {
            case "er_accchange_drawview":
                // The draw result maps each source bill type to its selected rows. Each type is
                // converted separately with its own rule id from RULEID_MAP.
                Map<String, ListSelectedRowCollection> resultMap = (Map<String, ListSelectedRowCollection>) returnData;
                if (resultMap == null || resultMap.size() == 0) {
                    return;
                }
                Iterator<Map.Entry<String, ListSelectedRowCollection>> iterator = resultMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ListSelectedRowCollection> next = iterator.next();
                    String srcBillType = next.getKey();
                    ListSelectedRowCollection row = next.getValue();
                    DrawArgs drawArgs = buildDrawArgs(srcBillType, "er_accountchangebill", getView(), row, getRuleId(srcBillType));
                    ConvertOperationResult result = ConvertServiceHelper.draw(drawArgs);
                    if (result.isSuccess()) {
                        // The provider loads referenced basedata into the converted objects so
                        // that they can be pushed as complete rows.
                        IRefrencedataProvider refProvider = new IRefrencedataProvider() {
                            @Override
                            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                                BusinessDataReader.loadRefence(dataEntitys, type);
                            }
                        };
                        // Only a successful conversion is loaded, only its first target object is
                        // pushed into this bill's model, and the result is then released with the
                        // same provider and entity type.
                        List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) this.getModel().getDataEntityType());
                        if (!dataEntitys.isEmpty()) {
                            ((IBillModel) this.getModel()).push(dataEntitys.get(0)); // 将第一条目标数据推送到前端页面
                        }
                        result.release(refProvider, (BillEntityType) getModel().getDataEntityType());
                    }
                }
                // The whole view is refreshed once, after every source type has been pushed.
                this.getView().updateView();
                break;
            case "bd_supplier":// 供应商
            case "bd_customer":// 客户
            case "bos_org":// 往来组织代付
            case "er_payeer":// 收款方
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey;
                // Trade organizations and payee records are keyed by their primary key, while
                // suppliers and customers are keyed by the entry primary key of the selected bank
                // row; only the first selected row is used.
                if (PayerTypeEnum.CASORG.getType().equals(actionId)
                        || PayerTypeEnum.PAYER.getType().equals(actionId)) {
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                } else {
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                fillBankInfo(actionId, entryKey, rowIndex);
                break;
            case "bd_freechoice":
            case "er_freechoice":
                // A free-choice result is a map of entity and id. A bd_accountbanks entity is read
                // as trade-organization bank info, supplier and customer map to themselves, and
                // any other entity is ignored.
                Map returnMap = (Map) returnData;
                String entity = (String) returnMap.get("entity");
                if (entity.equals("bd_accountbanks")) {//bos_org
                    fillBankInfo("bos_org", returnMap.get("id"), rowIndex);
                } else if (entity.equals("bd_supplier")) {
                    fillBankInfo("bd_supplier", returnMap.get("id"), rowIndex);
                } else if (entity.equals("bd_customer")) {
                    fillBankInfo("bd_customer", returnMap.get("id"), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up account info by payee type and key, which is cast to Long, writes it to the row
     * through AccountChangeUtil, and then calls the fillbankInfoPC extension service with the same
     * type, key, model and row.
     */
    private void fillBankInfo(String actionId, Object entryKey, Integer rowIndex) {
        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(actionId,(Long) entryKey);
        AccountChangeUtil.fillBankInfo(getModel(), accountInfo, rowIndex);
        // 调用扩展补充界面信息 预置
        ErExpandServiceFacade.get().invokeExtService("ext.service.er.fillbankInfoPC", "fillbankInfoPC"
                , new Object[]{actionId, (Long) entryKey, getModel(), rowIndex}, new Class[]{String.class, Long.class, IDataModel.class, Integer.class});

    }

    /**
     * Protected so a subclass can supply other rule ids; unmapped bill types return null.
     */
    protected String getRuleId(String billType) {
        return RULEID_MAP.get(billType);
    }
    /**
     * 收款人smartCombo弹收款人类型对应的form
     */
    private void selectPayer() {
        // The payee name's smart combo opens the F7 of the basedata field that matches the focused
        // row's payee type. The F7 filters installed in registerListener apply, and the pick flows
        // into propertyChanged.
        EntryGrid entryGrid = (EntryGrid) this.getControl("changeentry");
        int focusRow = entryGrid.getEntryState().getFocusRow();
        // 收款人类型
        String payerType = (String)this.getModel().getValue("changepayertype",focusRow);
        DynamicObject payeer = (DynamicObject)getModel().getValue("payeer", focusRow);
        // Nothing opens for the "other" type, or when the row's original payee record has no
        // payer.
        if(org.apache.commons.lang3.StringUtils.equals(payerType, "other")
                || ( payeer!=null && payeer.get("payer")==null)) {
            return;
        }
        // 根据收款类型，判断弹出哪个选择列表的form;
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(PAYERTYPE_MAP.get(payerType));

        // 弹出收款人选择列表
        basedataEdit.click();
    }

    /**
     * A null account info leaves the row as it is. The three bank fields are written in init mode
     * and then the row is refreshed.
     */
    private void fillRowData(AccountInfo accInfo, int rowIndex) {
        if (accInfo == null) {
            return;
        }

        this.getModel().beginInit();

        this.getModel().setValue("changepayeraccount", accInfo.getAccount(), rowIndex);
        this.getModel().setValue("changepayeraccountname", accInfo.getAccountName(), rowIndex);
        this.getModel().setValue("changepayerbank", accInfo.getBeBank(), rowIndex);

        this.getModel().endInit();
        this.getView().updateView("changeentry", rowIndex);
    }

    /**
     * Nulls each after-change field in init mode, so no per-field change events follow, and then
     * refreshes the row.
     */
    private void clearRowData(int rowIndex) {
        IDataModel model = this.getModel();
        model.beginInit();
        for(String propName: CHANGE_PROP) {
            model.setValue(propName, null, rowIndex);
        }
        model.endInit();
        this.getView().updateView("changeentry", rowIndex);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Before rows of the original entry are removed, the source bill id and source entry ids
        // of each doomed row are saved to the page cache under the entry name. This must run
        // first, because the row indexes refer to the collection before deletion. For example,
        // deleting rows (bill 5, entry 7) and (bill 5, entry 8) stores {"5": ["7", "8"]}.
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if(!org.apache.commons.lang3.StringUtils.equals(entryName, "originalentry")) {
            return;
        }
        // The map is sized by the number of deleted rows, and each source bill gets a set of its
        // entry ids.
        Map<String, Set<String>> delRowMap = new HashMap<String, Set<String>>(e.getRowIndexs().length);
        DynamicObjectCollection delEntry = getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        for(int index: e.getRowIndexs()) {
            DynamicObject row = delEntry.get(index);
            String srcBillId = row.getString("sourcebillid");
            String srcEntryId = row.getString("sourceentryid");
            if(delRowMap.containsKey(srcBillId)) {
                delRowMap.get(srcBillId).add(srcEntryId);
            }else {
                delRowMap.put(srcBillId, new HashSet<String>(1));
                delRowMap.get(srcBillId).add(srcEntryId);
            }
        }
        getView().getPageCache().put(entryName, JSON.toJSONString(delRowMap));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removes every change row linked to an original row that was just deleted, using the map
        // saved by beforeDeleteRow.
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if(!org.apache.commons.lang3.StringUtils.equals(entryName, "originalentry")) {
            return;
        }
        // fastjson returns the stored sets as JSON arrays, so each value comes back as a list and
        // is turned into a HashSet.
        Map<String, Object> tamp = (Map<String, Object>)JSON.parse(getPageCache().get(entryName));
        Map<String, Set<String>> delRow = tamp.entrySet().stream()
                .collect(Collectors.toMap(entry->entry.getKey(), entry-> new HashSet<String>((List)entry.getValue())));

        DynamicObjectCollection changeEntry = getModel().getDataEntity(true).getDynamicObjectCollection("changeentry");

        // A change row matches when its changebillid is a saved bill id and its changeentryid is
        // in that bill's set. Continuing the example, change rows (5, 7) and (5, 9) give only the
        // index of (5, 7).
        int[] indexs = IntStream.range(0, changeEntry.size())
                .filter(idx -> {
                    Set<String> entrySet = delRow.get(changeEntry.get(idx).getString("changebillid"));
                    return entrySet!=null && entrySet.contains(changeEntry.get(idx).getString("changeentryid"));
                })
                .toArray();

        // All matching rows are deleted in one call, and the call is skipped when no row matches.
        if(indexs.length != 0) {
            getModel().deleteEntryRows("changeentry", indexs);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // sourcebillno on original rows and changebillno on change rows open the referenced bill;
        // clicks on any other field are ignored.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        String billType;
        String billID;
        if(org.apache.commons.lang3.StringUtils.equals(fieldName, "sourcebillno")) {
            billType = (String) this.getModel().getValue("sourcebilltype", rowIndex);
            billID = (String) this.getModel().getValue("sourcebillid", rowIndex);
        }else if(org.apache.commons.lang3.StringUtils.equals(fieldName, "changebillno")) {
            billType = (String) this.getModel().getValue("changebilltype", rowIndex);
            billID = (String) this.getModel().getValue("changebillid", rowIndex);
        }else {
            return;
        }
        // The bill id read from the row must be a numeric string for Long.valueOf.
        this.openLinkedForm(Long.valueOf(billID), billType);
    }

    private void openLinkedForm(Object pkValue, String formId) {
        IFormView view = this.getView();
        // Opens the bill read-only in a new main tab, with the parent form id copied from this
        // view's show parameter.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        this.getView().showForm(parameter);
    }

    private String getBillTypeName(String billType) {
        // Only three bill types have localized names here; any other type returns its entity
        // number as is.
        switch (billType) {
            case "er_tripreimbursebill":
                return ResManager.loadKDString("差旅报销单", "ErAccountChangeBillPlugin_02",
                        "fi-er-formplugin");
            case "er_dailyreimbursebill":
                return ResManager.loadKDString("费用报销单", "ErAccountChangeBillPlugin_03",
                        "fi-er-formplugin");
            case "er_tripreqbill":
                return ResManager.loadKDString("出差申请单", "ErAccountChangeBillPlugin_04",
                        "fi-er-formplugin");
            default:
                return billType;
        }
    }

    /**
     * Builds the draw request from the source bill type, the selected rows and the rule id. The
     * target page id ties the conversion to this open page, and a conversion report is requested.
     */
    private DrawArgs buildDrawArgs(String srcEntity, String tarEntity, IFormView tarView, ListSelectedRowCollection rows, String ruleId) {
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(srcEntity);
        args.setTargetEntityNumber(tarEntity);
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(tarView.getPageId());
        args.setRuleId(ruleId);
        args.setBuildConvReport(true);
        return args;
    }
}
