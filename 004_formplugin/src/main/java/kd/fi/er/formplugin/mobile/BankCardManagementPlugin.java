/*
 * Controls the mobile bank account form. It sets the payer field's F7 style and passes a custom
 * parameter to the payee bank F7. New records are prefilled with the current user as payer, plus
 * the user's name and creating organisation. For personal employee accounts, the payer fields are
 * locked when a system parameter is on and the app id is in a fixed list. Operations are cancelled
 * for users who are neither creator nor payer, or when someone else marks the account as default
 * while the payer already has another default. propertyChanged keeps both name fields in step with
 * the payer.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractMobBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端银行账号界面控制
 */
public class BankCardManagementPlugin extends AbstractMobBasePlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Runs when listeners are registered, so the style is set before the payer control is
		// used.
		this.payerControl();
	}

	private void payerControl() {
		// 人员控件相关
		IDataEntityProperty payerProp = this.getModel().getProperty("payer");
		// Only a UserProp gets F7 style 2; any other property type is left unchanged.
		if (payerProp instanceof UserProp)
			((UserProp) payerProp).setF7Style(2);
	}

	@Override
	public void initialize() {
		BasedataEdit basedataEdit = (BasedataEdit)this.getControl("payerbank");
		// Every F7 selection opened from payerbank receives the custom parameter isMultiKeySearch
		// = "true".
		basedataEdit.addBeforeF7SelectListener(evt -> {
			FormShowParameter formShowParameter = evt.getFormShowParameter();
			formShowParameter.setCustomParam("isMultiKeySearch","true");
		});
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		Long currentUserID = CommonServiceHelper.getCurrentUserID();
		// The payer is the current user id, and both outpayer and payeraccountname start as the
		// current user's name.
		model.setValue("payer", currentUserID);
		model.setValue("outpayer", CommonServiceHelper.getCurrentUserName());
		model.setValue("payeraccountname", CommonServiceHelper.getCurrentUserName());
		Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
		if(createOrgId == null){
			 createOrgId = RequestContext.get().getOrgId();
		}
		//创建组织取当前用户所属公司，其次是当前组织
		model.setValue("createorg", createOrgId);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Long currentUserID = CommonServiceHelper.getCurrentUserID();
		Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
		// If the user has no company (null or 0), the lock check is skipped and the payer fields
		// stay editable.
		if (createOrgId == null || createOrgId == 0) {
			return;
		}
		//是否开启个人银行账号
		String ispersonalaccount = SystemParamterUtil.getIspersonalaccount(createOrgId);
		String appid = this.getView().getFormShowParameter().getAppId();
		// The lock needs the parameter value to be exactly "1" and the app id to match one of the
		// six listed values, ignoring case. The isemployee flag then decides.
		if (StringUtils.equals(ispersonalaccount, "1") && StringUtils.equalsAnyIgnoreCase(appid, "exp", "18X6P1ZSXS44",
				"tra", "18XD+/5EDN8X", "cexp", "1GARA29DA8+R")) {
			Boolean isEmployee = (Boolean)this.getModel().getValue("isemployee");
			//个人银行账号不允许修改收款人
			if (isEmployee) {
				this.getView().setEnable(false, "payer", "outpayer");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		DynamicObject payer = (DynamicObject)model.getValue("payer");
		// The operation key is not examined, so these checks run for every operation. With no
		// payer set, nothing is cancelled.
		boolean cancel = false;
		if (payer != null) {
			Long payerId = (Long)payer.getPkValue();
			Long creatorId = (Long)model.getValue("creator_id");
			Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
			boolean isdefault = (boolean)model.getValue("isdefault");
			// 只有本人或创建人可以修改收款信息
			if (!creatorId.equals(currentUserId) && !payerId.equals(currentUserId)) {
				cancel = true;
				this.getView().showErrorNotification(
						ResManager.loadKDString("非本人或非本人维护的账号不能修改。",
								"BankCardManagementPlugin_1", "fi-er-formplugin", new Object[0]));
			} else if (isdefault == true && !payerId.equals(currentUserId)) {
				// 他人新建银行账号单且设置为默认情况下，判断收款人是否已经存在默认账号信息
				List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId,
						model.getDataEntity().getPkValue(), false);
				if (defaultAccts.size() > 0) {
					cancel = true;
					this.getView().showErrorNotification(
							ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。",
									"BankCardManagementPlugin_0", "fi-er-formplugin", new Object[0]));
				}
			}
		}

		// The combined result is applied once, after all checks.
		args.setCancel(cancel);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first entry of the change set is read.
		Object propValue = valueSet[0].getNewValue();
		IDataModel dataModel = this.getModel();
		switch (propName) {
		case "payer":
			DynamicObject payer = (DynamicObject) propValue;
			// Clearing the payer clears both name fields as well.
			Object name = payer == null ? null : payer.get("name");
			dataModel.setValue("outpayer", name);
			dataModel.setValue("payeraccountname", name);
			break;
		}
	}
}
