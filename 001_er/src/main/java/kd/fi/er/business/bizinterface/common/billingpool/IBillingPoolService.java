/*
 * Opens a billing pool selection list and controls the billing pool UI, both based on the pool
 * configurations of the bill's costcompany. showSelectBillingPool stops with a tip when the
 * company has no configuration. Otherwise it opens the er_select_billingpool list modally in the
 * bos_listf7 form, passing the cost company, the bill payer and the pools already used by invoice
 * rows as custom parameters. The caller's plugin receives the close result under the action id
 * "selectBillingPool". setBillingPoolBtnVisble reads only the first configuration to decide
 * whether the import button shows and whether the invoice container expands.
 */
package kd.fi.er.business.bizinterface.common.billingpool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface IBillingPoolService {

	default void showSelectBillingPool(IFormView view, IFormPlugin callBackFormPlugin) {
		IDataModel model = view.getModel();
		Object costCompany = model.getValue("costcompany");
		List<BillingPoolConfigModel> configModels =
				BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
		// CollectionUtils.isEmpty treats a null list as empty too, so both cases show the tip.
		if (CollectionUtils.isEmpty(configModels)) {
			view.showTipNotification(ResManager.loadKDString("当前组织未启用账单池配置，请先启用。",
					"ImportInvoiceForDailyReimPCWithoutExpenseItem_1", "fi-er-formplugin"));
			return;
		}
		ListShowParameter showParameter = new ListShowParameter();
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960");
		styleCss.setHeight("580");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.setLookUp(true);
		showParameter.setShowTitle(false);
		showParameter.setBillFormId("er_select_billingpool");
		showParameter.setFormId("bos_listf7");
        Map<String, Object> customParam = new HashMap<>(2);
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // 承担组织
        if (null != costCompany) {
            Long pk = ErCommonUtils.getPk(costCompany);
            customParam.put("costcompany", pk);
        }
        // billpayerid is passed only when the entity declares it; its value may still be null.
        if (properties.containsKey("billpayerid")) {
            Long pk = ErCommonUtils.getPk(model.getValue("billpayerid"));
            customParam.put("billpayerid", pk);
        }
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        if (CollectionUtils.isNotEmpty(invoiceEntryDOs)) {
            // Rows with a blank billingpoolid are dropped. For example, rows holding "", "101" and
            // "205" give [101, 205], which the list can use to identify pools already on the bill.
            List<Long> ids
                = invoiceEntryDOs.stream()
                .filter(item -> StringUtils.isNotBlank(item.getString("billingpoolid")))
                .map(item -> item.getLong("billingpoolid"))
                .collect(Collectors.toList());
            customParam.put("billingpoolIds", ids);
        }
		showParameter.setCustomParams(customParam);
		// The selection returns to callBackFormPlugin, whose close handler must match the key
		// "selectBillingPool".
		showParameter.setCloseCallBack(new CloseCallBack(callBackFormPlugin, "selectBillingPool"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	default void setBillingPoolBtnVisble(IFormView view) {
		IDataModel model = view.getModel();
		Object company = model.getValue("costcompany");
		// Both flags start false, so with no cost company the import button is hidden and the
		// container is left untouched.
		Boolean canImport = false;
		Boolean canManualAdd = false;
		if (null != company) {
			BillingPoolConfigModel config = null;
			List<BillingPoolConfigModel> poolConfigs =
					BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(company));
			// Only the first returned configuration is consulted, even if the company has several.
			if (!poolConfigs.isEmpty()) {
				config = poolConfigs.get(0);
			}
			if(null!=config){
				canImport = config.canImport();
                canManualAdd = config.canManualAdd();
			}
		}
		view.setVisible(canImport, "importbilling");
		// The container is expanded when either import or manual add is allowed; it is never
		// collapsed here.
		if(canImport || canManualAdd){
			// 开票信息展开
			AdvContainer invoiceAdvContainer =  (AdvContainer)view.getControl("invoice_entry_container");
			invoiceAdvContainer.setCollapse(false);
		}
	}

}
