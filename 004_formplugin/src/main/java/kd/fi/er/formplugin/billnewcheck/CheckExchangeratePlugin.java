/*
 * Warns when a currency chosen in any of several currency fields has no exchange rate set up.
 * registerListener finds the bill's data model, using the parent view's model for the trip entry
 * edit form and for mobile views. It reads currency, company, costcompany and possibly bizdate
 * once, then attaches one shared AfterF7SelectListener to each listed field that is a
 * BasedataEdit. When a value is picked, the listener passes the picked currency id and the
 * captured header values to CheckExchangerateUtil.checkExchangerate. A true result shows the
 * warning: a tip on mobile, a message dialog on desktop.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.CheckExchangerateUtil;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 校验汇率插件
 */
public class CheckExchangeratePlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(CheckExchangeratePlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		IFormView view = this.getView();
		/**
		 * 在列表打开时，不注册单据事件
		 */
		if(view.getFormShowParameter() instanceof ListShowParameter){
			// A list view has no bill data to check, so no listeners are added.
			return;
		}

		IDataModel dataModel = null;

		// For these views the form's own model is not the bill, so the bill header is read from
		// the parent view.
		if("er_tripentryedit".equals(view.getFormShowParameter().getFormId())  //trip_entry
				|| (view instanceof IMobileView)){  //trip_mb,移动端的行程分录，model为空指针
			if(getView() != null && getView().getParentView() != null){
				dataModel = getView().getParentView().getModel();
			}

		}else{
			dataModel = this.getModel();
		}

		// With no parent view or model, nothing is registered.
		if(dataModel == null){
			return;
		}

		// A final copy of the view so the anonymous listener can use it.
		final IFormView vw = view;
		DataEntityPropertyCollection dataEntityProperties = dataModel.getDataEntity().getDataEntityType().getProperties();

		// Listeners are added only for bills that have all three header fields.
		if(dataEntityProperties.containsKey("currency") && dataEntityProperties.containsKey("company")
				&& dataEntityProperties.containsKey("costcompany")){

			// These values are captured at registration, so later header edits are not seen by the
			// listener.
			final DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
			final DynamicObject company = (DynamicObject) dataModel.getValue("company");
			final DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
			Date bizDate = new Date();
			int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom((Long) company.getPkValue());
			// The rate date is now by default. bizdate is used only when the field exists and the
			// company's rate-source parameter is 1; an empty bizdate falls back to now.
			if(dataEntityProperties.containsKey("bizdate") && exchangeRateFrom == 1){
				bizDate = (Date) dataModel.getValue("bizdate");
				if(bizDate == null){
					bizDate = new Date();
				}
			}
			final Date finalBizDate = bizDate;
			AfterF7SelectListener listener = new AfterF7SelectListener() {
				@Override
				public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
					// A row picked from the list gives its primary key. Otherwise the first typed
					// input value is parsed as a Long.
					ListSelectedRow selectedRow = afterF7SelectEvent.getListSelectedRow();
					Object entryCurrency = null;

					if(selectedRow != null){
						entryCurrency = selectedRow.getPrimaryKeyValue();
					}
					else {
						if(afterF7SelectEvent.getInputValues() != null && afterF7SelectEvent.getInputValues().size() > 0){
							Object id = afterF7SelectEvent.getInputValues().get(0);
							if(id != null) {
								entryCurrency = Long.valueOf(id.toString());
							}
						}
					}
					if(entryCurrency != null) {
						// A true result means no rate was found for the chosen currency.
						boolean check = CheckExchangerateUtil.checkExchangerate(company, costCompany, currency, entryCurrency, finalBizDate);
						if(check){
							if(vw instanceof IMobileView){
								vw.showTipNotification(ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。", "CheckExchangeratePlugin_1", "fi-er-formplugin"));
							} else {
								vw.showMessage(ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工修改汇率。", "CheckExchangeratePlugin_1", "fi-er-formplugin"), "", MessageTypes.Default);
							}
						}
					}
					}
			};
			// 多列加监听的方法
			List<String> currencyList = Arrays.asList("accountcurrency", "entrycurrency", "reccurrency",
					"tripcurrency", "assetcurrency", "feestandcurrency");
			// The same listener instance is added to every listed field that exists as a
			// BasedataEdit; other fields are skipped.
			for(String c : currencyList) {
				Control accountcurrency = this.getView().getControl(c);
				if(accountcurrency instanceof BasedataEdit){
					((BasedataEdit)accountcurrency).addAfterF7SelectListener(listener);
				}
			}
		}
	}

}
