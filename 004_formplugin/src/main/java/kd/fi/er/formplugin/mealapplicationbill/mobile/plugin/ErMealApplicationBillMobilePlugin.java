/*
 * Runs the mobile meal application bill. It fills a new bill for the current user and shows the
 * applier's photo. It lets the user swap the applier through a picker whose callback rewrites the
 * applier and org fields. propertyChanged is the hub for header edits. A cost department change
 * refreshes the cost company. A company or cost company change sets the currency to the derived
 * base currency. A currency change fetches the exchange rate and quote type again. An exchange
 * rate or dinner amount change recomputes the trip amount.
 */
package kd.fi.er.formplugin.mealapplicationbill.mobile.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 餐券申请单移动端
 */
public class ErMealApplicationBillMobilePlugin extends AbstractMobBillPlugIn {
	/**
	 * 添加监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_change");
		IDataModel model = this.getView().getModel();
		String number = model.getDataEntityType().getName();
		// The expense item picker is filtered by a listener that is given the view, the entity
		// name and the "costdept" field key.
		final BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("headexpenseitem");
		expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "costdept"));
	}

	/**
	 * 如果是新建，初始化行data数据
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new bill is prefilled from a map built for the current user id, and initObjByMap
		// writes that map into the model.
		Map<String, Object> map = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getCurrUserId()));
		CoreBaseBillServiceHelper.initObjByMap(getModel(), map);
	}

	/**
	 * 绑定数据后设置头像
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = this.getModel();
		DynamicObject applier = (DynamicObject) model.getValue("applier");
		String applierPicUrl = "";
		// Without an applier, the photo URL stays empty and the image is cleared.
		if (applier != null) {
			applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
		}

		Image imageap_photo = (Image) getControl("imageap_photo");
		imageap_photo.setUrl(applierPicUrl);
		// 分录币别为空时默认取表头币别
		Object entryCurrency = model.getValue("entrycurrency");
		// entrycurrency takes the header currency only when it is empty, so a stored entry
		// currency is kept.
		if (entryCurrency == null) {
			model.setValue("entrycurrency", model.getValue("currency"));

		}
	}
	@Override
	public void afterLoadData(EventObject e) {
		CoreBaseBillServiceHelper.setFromStatus(this);
	}
	/**
	 * 点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// The key is lower-cased before matching, so each case label must be written in lower
		// case.
		String key = source.getKey().toLowerCase();
		switch (key) {
			case "btn_change":
				String entityName = getModel().getDataEntity().getDataEntityType().getName();
				CommonViewControlUtil.changeApplier(entityName, this, this.getView());
				break;
		}
	}

	/**
	 * 选人回调
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 申请人调用接口
		if ("er_daily_applier_mb".equalsIgnoreCase(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			setApplierInfo(this.getModel(), map);
			setDeptInfo(this.getModel(), map);
		}
	}

	/**
	 * 设置申请人相关信息
	 * @param model
	 * @param paraMap
	 */
	private void setApplierInfo(IDataModel model, Map paraMap) {
		DynamicObject applier = (DynamicObject) paraMap.get("applier");
		// A null applier is written as null and leaves the photo URL empty.
		model.setValue("applier", applier == null ? null : applier.getPkValue());
		model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
		model.setValue("tel", paraMap.get("tel"));
		String applierStr = "";
		String applierPicUrl = "";
		if (applier != null) {
			applierStr = applier.getLocaleString("name").getLocaleValue();
			applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applier.getPkValue());
		}
		Image imageap_photo = (Image) getControl("imageap_photo");
		imageap_photo.setUrl(applierPicUrl);
	}

	protected void setDeptInfo(IDataModel model, Map<String, Object> map) {
		DynamicObject org = (DynamicObject) map.get("org");
		DynamicObject company = (DynamicObject) map.get("company");
		// A missing org or company falls back to id 0L, which is written as is. The org id also
		// becomes the cost department, and through getAccountOrgId it gives the cost company. For
		// example, an org with pk 100 gives org=100, costdept=100 and
		// costcompany=getAccountOrgId(100).
		Long orgId = 0L;
		if (org != null) {
			orgId = (Long) org.getPkValue();
		}

		Long companyId = 0L;
		if (company != null) {
			companyId = (Long) company.getPkValue();
		}
		model.setValue("org", orgId);
		model.setValue("costcompany", CoreBaseBillServiceHelper.getAccountOrgId(orgId));
		model.setValue("company", companyId);
		model.setValue("costdept", orgId);
	}

	/**
	 *
	 * 如果费用承担公司或者所属公司改变，要处理科目设置币别
	 * @param e 属性变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = getModel();
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propValue = valueSet[0].getNewValue();
		// Company, cost company and currency are read once, before the switch, so each branch sees
		// the values as they stood when this change fired.
		DynamicObject company = (DynamicObject) model.getValue("company");
		DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		switch (propName) {
			case "costdept":
				costDeptChange(model, propValue);
				break;
			case "currency": {
				DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency");
				// The rate lookup runs only when the entry currency, header currency and company
				// all exist. A missing rate defaults to 1 and a missing quote type defaults to
				// "0".
				if (entryCurrency != null && currency != null && company != null) {
					// The source is the entry currency and the target is the header currency. The
					// lookup is dated by bizdate.
					Long srcCurrencyId = (Long) entryCurrency.getPkValue();
					Long targetCurrencyId = (Long) currency.getPkValue();
					Map<String, Object> exchangerateMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany,
							srcCurrencyId, targetCurrencyId, model, model.getValue("bizdate"), 1);
					BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangerateMap.get("exchangeRate"), BigDecimal.ONE);
					String quoteType = ObjectUtils.defaultIfNull((String) exchangerateMap.get("quoteType"), "0");
					model.setValue("exchangerate", exchangeRate);
					model.setValue("stdexpquotetype", quoteType);
				}
				break;
			}
			case "exchangerate":
			case "dinneramount":{
				DynamicObject tripCurrency = (DynamicObject) model.getValue("entrycurrency");
				Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany,
						tripCurrency.getLong("id"), currency.getLong("id"), model, model.getValue("bizdate"), 1);
				// 获取币种精度
				int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
				Object dinneramount = model.getValue("dinneramount");
				// The dinner amount is converted with the current exchangerate field value and
				// rounded to the header currency precision. Only the quote type from the fresh
				// lookup is used. A null dinner amount counts as zero. Otherwise it goes through
				// Double.parseDouble of its string form, so 25 becomes BigDecimal 25.0.
				BigDecimal tripAmount = AmountUtils.getCurrencyAmount(dinneramount==null? BigDecimal.ZERO:BigDecimal.valueOf(Double.parseDouble(String.valueOf(dinneramount))),
						(BigDecimal) model.getValue("exchangerate"), currencyPrecision,
						(String) exchangeRateAndQuoteType.get("quoteType"));
				model.setValue("tripamount",tripAmount);
				model.setValue("stdexpquotetype", exchangeRateAndQuoteType.get("quoteType"));
				break;
			}
			case "costcompany":
			case "company":
				// 设置币别
				if (propValue == null) {
					this.getModel().setValue(propName, valueSet[0].getOldValue());
					break;
				}
				String billtype = (String) model.getValue("formid");
				// Daily vehicle bills keep their currency when the company changes.
				if (ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
					return;
				}
				// 将原来的币别值传递
				Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
				// The base currency is derived from the company and cost company. It replaces the
				// currency only when it differs from the current one. A null or zero id raises a
				// business exception asking for the base currency to be set.
				if (company != null && company.getPkValue() != null) {
					Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
					if (baseCurrencyId != null && baseCurrencyId.compareTo(0L) != 0) {
						// 如果原来的币别跟公司跟部门带出来的币别值一致，那么就不做处理
						if (!(oldCurrency != null && oldCurrency.equals(baseCurrencyId))) {
							model.setValue("currency", baseCurrencyId);
						}
					} else {
						throw new KDBizException(
							ResManager.loadKDString("请联系管理员设置本位币。", "DailyBillServiceHelper_0", "fi-er-formplugin", new Object[0]));
					}

				}
				break;
		}

	}
	protected void costDeptChange(IDataModel model, Object propValue) {
		DynamicObject company = (DynamicObject) this.getModel().getValue("company");
		// Without a company, neither the show type nor the cost company is touched.
		if (company == null) {
			return;
		}
		int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
		model.setValue("expensesassumeshowtypes", String.valueOf(showType));
		// The cost company is left alone only when "Costcompany Unbinding" is "2" and the show
		// type is 1. For example, config "2" with showType 1 skips the update, while showType 2
		// still derives it.
		boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
		DynamicObject costDept = (DynamicObject) propValue;
		DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
		if (!isNotRelated) {
			// The cost company is derived from the new cost department, the current cost company
			// and the company, with the flag set to TRUE.
			CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
			// 设置费用承担公司
			Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
			model.setValue("costcompany", costCompanyId);
		}
	}
}
