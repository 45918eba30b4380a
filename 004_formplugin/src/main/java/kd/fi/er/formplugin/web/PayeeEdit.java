/*
 * Edits a payee (receiving account) record and keeps its fields consistent. afterCreateNewData
 * fills the creator and the creating organisation, and for employee payees also the payer and the
 * names derived from it. afterBindData adjusts the form for full-app or view mode, warns when the
 * user has no company, and locks the payer fields when the personal-account parameter applies.
 * propertyChanged keeps payer, outpayer and payeraccountname in step and strips whitespace from
 * the account number. beforeDoOperation runs the save checks, collecting failures into a single
 * cancel flag.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改收款信息表单form plugin
 *
 */
public class PayeeEdit extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog("PayeeEdit");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appid = getView().getFormShowParameter().getAppId();
        if (CommonServiceHelper.isFullApp(appid)) {
            // Resetting the dirty flag keeps this programmatic value from counting as a user edit.
            this.getModel().setValue("fullapp", true);// 设置是直接启动完整版
            this.getModel().setDataChanged(false);
        } else if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // 查看状态下隐藏“保存”按钮
            this.getView().setVisible(Boolean.FALSE, "btnsave");
        }

        Long currentUserID = CommonServiceHelper.getCurrentUserID();

        // A null or zero company shows a permission message and returns, so the payer-lock check
        // below is skipped.
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        if (createOrgId == null || createOrgId.equals(0L)) {
            this.getView().showMessage(ResManager.loadKDString("收款信息无对应创建组织（行政组织），请联系管理员设置。",
                    "EM-E-255705", "fi-er-formplugin"),
                    MessageTypes.Permission, new ConfirmCallBackListener("ok", this));
            return;
        }

        // Payer fields are locked only when the parameter is "1", the app is one of the four
        // listed (ignoring case), and the record is an employee payee.
        String ispersonalaccount = SystemParamterUtil.getIspersonalaccount(createOrgId);
        if (StringUtils.equals(ispersonalaccount, "1")
                && StringUtils.equalsAnyIgnoreCase(appid, "tra", "exp", "cexp", "dhc")
                && (Boolean) getModel().getValue("isemployee")) {
            getView().setEnable(Boolean.valueOf(false), new String[]{"payer", "outpayer"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        // 设置创建人为当前用户
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        dataModel.setValue("creator_id", currentUserID);
        RequestContext requestContext = RequestContext.get();
        // Falls back from the user's company to the user's main org, and then to the request's org
        // when that id is 0.
        Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
        if (createOrgId == null) {
            createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
            if (createOrgId.floatValue() == 0) {
                createOrgId = RequestContext.get().getOrgId();
            }

        }
        DynamicObject payer = (DynamicObject) dataModel.getValue("payer");
        boolean isemployee = (Boolean) dataModel.getValue("isemployee");
        // An employee payee with no payer gets the current user, and both name fields are copied
        // from the loaded payer object.
        if (payer == null && isemployee) {
            dataModel.setValue("payer", requestContext.getUserId());
            dataModel.setValue("outpayer", ((DynamicObject) dataModel.getValue("payer")).get("name"));
            dataModel.setValue("payeraccountname", ((DynamicObject) dataModel.getValue("payer")).get("name"));
        } else if (payer != null && isemployee) {
            // 员工收款人同步到外部收款人
            dataModel.setValue("outpayer", ((DynamicObject) dataModel.getValue("payer")).get("name"));
        }

        // A blank app id is treated as "em".
        String appNum = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appNum)) {
            appNum = "em";
        }
        String createOrg = null;
        // This is a substring check, so any app id containing "em", such as "kdem", qualifies.
        if (StringUtils.containsAny(appNum, "em", "kdem")) {
            IFormView payeerListView = getView().getParentView();
            if (payeerListView != null) {
                // A createorg value cached by the parent list page overrides the one worked out
                // above.
                createOrg = payeerListView.getPageCache().get("payeecreateorg");
            }
            if (!StringUtils.isEmpty(createOrg)) {
                createOrgId = Long.valueOf(createOrg);
            }
        }
        this.getModel().setValue("createorg", createOrgId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read.
        Object propValue = valueSet[0].getNewValue();

        IDataModel dataModel = this.getModel();
        switch (propName) {
            case "isemployee":
                // 是否为员工
                boolean isEmpoloyee = false;
                // A null value counts as not an employee.
                if (propValue != null) {
                    isEmpoloyee = (Boolean) propValue;
                }
                if (isEmpoloyee) {
                    RequestContext requestContext = RequestContext.get();
                    dataModel.setValue("payer", requestContext.getUserId());
                    dataModel.setValue("outpayer", ((DynamicObject) dataModel.getValue("payer")).get("name"));
                    this.getView().setEnable(Boolean.valueOf(false), "payer", "outpayer");
                } else {
                    this.getModel().setValue("outpayer", "");
                    // Switching to an external payee clears both payer fields and unlocks them for
                    // manual entry.
                    this.getModel().setValue("payer", null);
                    this.getView().setEnable(Boolean.valueOf(true), "payer", "outpayer");
                }
                // The account name is cleared in both branches.
                this.getModel().setValue("payeraccountname", "");
                break;
            case "payeraccount":
                // 收款账号：去掉空白字符
                if (propValue != null) {
                    // Removes every whitespace character, so "6222 0000" becomes "62220000".
                    this.getModel().setValue("payeraccount", propValue.toString().replaceAll("\\s", ""));
                }
                break;
            case "payer":
                // 员工收款人同步到外部收款人和账户名
                DynamicObject payer = (DynamicObject) propValue;
                boolean isemployee = (Boolean) this.getModel().getValue("isemployee");
                if (payer != null && isemployee) {
                    dataModel.setValue("outpayer", payer.get("name"));
                    dataModel.setValue("payeraccountname", payer.get("name"));
                }

                break;
            case "outpayer":
                // 收款人
                boolean oIsemployee = (Boolean) this.getModel().getValue("isemployee");
                if (!oIsemployee) {
                    // For external payees the account name mirrors the typed payee name.
                    this.getModel().setValue("payeraccountname", propValue);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Each check below sets cancel instead of returning, so several messages can show on one
        // save.
        boolean cancel = false;
        switch (operateKey) {
            case "save":
                IDataModel model = this.getModel();
                DynamicObject createorg = (DynamicObject) model.getValue("createorg");
                String isgetaccountcurrency = "0";
                // Without a createorg the currency requirement stays off ("0").
                if (createorg != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) createorg.getPkValue());
                }
                if ("1".equals(isgetaccountcurrency) && model.getValue("currency") == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("收款分录是否取账户币种值为是，请输入“币种”。", "PayeeEdit_5", "fi-er-formplugin"));
                    cancel = true;
                }

                DynamicObject payer = (DynamicObject) model.getValue("payer");
                String outpayer = (String) model.getValue("outpayer");
                boolean isemployee = (Boolean) model.getValue("isemployee");

                // The payer is filled in only after the local payer variable has been read, so the
                // ownership check below still sees null and is skipped.
                if (isemployee && payer == null) {
                    model.setValue("payer", CommonServiceHelper.getCurrentUserID());
                }

                // 验证使用人是否填写
                boolean isshare = (Boolean) model.getValue("isshare");
                DynamicObjectCollection userid = (DynamicObjectCollection) model.getValue("userid");
                // A null userid collection passes this check; only an empty one is rejected.
                if (isshare && userid != null && userid.isEmpty()) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("收款信息若打开“授权使用”开关，则需指定使用人。",
                                    "PayeeEdit_0", "fi-er-formplugin"));
                    cancel = true;
                }
                if (!isemployee && StringUtils.isEmpty(outpayer)) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请填写收款人。", "PayeeEdit_1", "fi-er-formplugin"));
                    cancel = true;
                }

                String appId = this.getView().getFormShowParameter().getAppId();
                if (CommonServiceHelper.isFullApp(appId) && payer != null) {
                    Long payerId = (Long) payer.getPkValue();
                    Long creatorId = (Long) model.getValue("creator_id");
                    Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
                    boolean isdefault = (Boolean) model.getValue("isdefault");
                    // 直接启动：只有本人或本人维护的账号能修改 收款人和默认账号
                    if (!creatorId.equals(currentUserId) && !payerId.equals(currentUserId)) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("只有本人或本人维护的账号才能进行修改。",
                                        "PayeeEdit_3", "fi-er-formplugin"));
                        cancel = true;
                        break;
                    } else {
                        // Setting a default for someone else is rejected when that payer already
                        // has another default account; the current record's key is passed so it is
                        // not counted.
                        if (isdefault && !payerId.equals(currentUserId)) {
                            List<DynamicObject> defaultAccts =
                                    PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId,
                                            model.getDataEntity().getPkValue(), false);
                            if (!defaultAccts.isEmpty()) {
                                this.getView()
                                        .showErrorNotification(ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。",
                                                "PayeeEdit_2", "fi-er-formplugin"));
                                cancel = true;
                                // break leaves the switch, so the remaining save checks are
                                // skipped.
                                break;
                            }
                        }
                    }
                }
                break;
        }
        args.setCancel(cancel);
    }

}
