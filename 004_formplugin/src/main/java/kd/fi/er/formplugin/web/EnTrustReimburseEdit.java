/*
 * Form plugin that maintains reimbursement delegation records, each pairing a consignor user with
 * a trustee user over a set of bill types and a date range. A new form shows multi-select
 * consignor and trustee fields and is filled with defaults: every bill type whose number starts
 * with "er", today as the start date, and the last day of 2099 as the end date. A loaded record
 * shows the single-value fields instead, and it becomes read-only for anyone but its consignor
 * when the app is a full app. On save of a new form, each consignor × trustee pair becomes its own
 * er_entrustreimburse object, and the whole batch is saved through the operation service in place
 * of the form's own save. On save of an existing record, the org and display-text fields are
 * recomputed and the normal save then runs.
 */
package kd.fi.er.formplugin.web;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class EnTrustReimburseEdit extends AbstractBasePlugIn {

	/**
	 * Only used to log a failure to parse the default end date.
	 */
	private static Log logger = LogFactory.getLog(EnTrustReimburseEdit.class);
	
    /**
     * Multi-select fields, used only while the form is in add-new mode.
     */
    private static final String MULTRUSTEE = "multrustee";

    private static final String MULCONSIGNOR = "mulconsignor";

    /**
     * Single-value fields, shown on loaded records and written onto each generated record.
     */
    private static final String TRUSTEE = "trustee";

    private static final String CONSIGNOR = "consignor";

	@Override
	public void afterCreateNewData(EventObject e) {
		fillDefaultValue();
        String appId = getView().getFormShowParameter().getAppId();
        // A null appId never matches here. When it does match, the consignor is fixed to the
        // current user and locked, and only trustees can be chosen.
        if (StringUtils.equalsAnyIgnoreCase(appId, "tra", "exp", "cexp", "dhc")) {
            //如果是单据发起的委托报销
            getModel().setValue(MULCONSIGNOR, new Object[]{RequestContext.get().getUserId()});
            getView().setEnable(false, MULCONSIGNOR);
        }
        // afterLoadData reverses this visibility, so new and loaded records never show the same
        // pair of fields.
        getView().setVisible(true, MULTRUSTEE, MULCONSIGNOR);
        getView().setVisible(false, TRUSTEE, CONSIGNOR);
	}

	/**
	 * 表单初始化默认值
	 */
    @SdkDeprecated
	protected IDataModel fillDefaultValue() {
		IDataModel model = this.getModel();

		// Produces an Object[] of Long ids, which is the form the multi-select base-data field
		// "entrustedscope" accepts.
		Object[] pks = QueryServiceHelper
				.query("er_billtype", "id",
						new QFilter[] { new QFilter("number", "like", "er%") })
				.stream().map(id -> id.getLong("id"))
				.collect(Collectors.toList()).toArray();

		model.setValue("entrustedscope", pks);// 默认值

		Date currendate = TimeServiceHelper.getCurrentSystemTime();
		String language = ResManager.getLanguage();
		SimpleDateFormat sdf;
		// The string and the pattern are chosen together so that both parse to December 31, 2099:
		// "12-31-2099" with "MM-dd-yyyy" for zh_CN and zh_TW, and "31.12.2099" with "dd.MM.yyyy"
		// for every other language.
		String dateStr = "12-31-2099";
		if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
			sdf = new SimpleDateFormat("MM-dd-yyyy");
		} else {
			sdf = new SimpleDateFormat("dd.MM.yyyy");
			dateStr = "31.12.2099";
		}
		try {
			// The start date is set before the parse, so a parse failure leaves the start date in
			// place, leaves the end date unset, and is only logged.
			model.setValue("startdate", currendate);
			Date endDate = sdf.parse(dateStr);
			model.setValue("enddate", endDate);
		} catch (ParseException e1) {
			logger.error(e1);
		}

		return model;
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
        getView().setVisible(false, MULTRUSTEE, MULCONSIGNOR);
        getView().setVisible(true, TRUSTEE, CONSIGNOR);
        String appId = getView().getFormShowParameter().getAppId();
        // The consignor-only restriction applies only when CommonServiceHelper.isFullApp accepts
        // this app id.
        if (CommonServiceHelper.isFullApp(appId)) {
            setViewStatus();
        }
		//setting dataChanged to false, 也就是数据未变动状态，这样就不用保存也能关闭
		getModel().setDataChanged(false);
	}

    /**
     * Does nothing when there is no consignor. Otherwise it compares the current user id with the
     * consignor's primary key as strings: a non-consignor gets VIEW status with the operate panel
     * and save button hidden, and the consignor may edit everything but the consignor field.
     */
    protected void setViewStatus() {
        DynamicObject consigor = (DynamicObject) getModel().getValue(CONSIGNOR);
        if (consigor != null) {
            if (!RequestContext.get().getUserId().equals(consigor.getPkValue().toString())) {
                getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                getView().setVisible(false, "operatepanel", "bar_save");
            } else {
                getView().setEnable(false, CONSIGNOR);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the "save" operation is intercepted. A failed check() cancels it before any data is
        // touched.
        if ("save".equals(operateKey)) {
            if(!check()) {
                args.setCancel(true);
                return;
            }
            OperationStatus status = getView().getFormShowParameter().getStatus();
            IDataModel model = getModel();
            // In add-new mode, a record is generated per pair. Otherwise the loaded record is
            // edited in place.
            if (OperationStatus.ADDNEW.equals(status)) {
                DynamicObjectCollection mulconsignor = (DynamicObjectCollection) model.getValue(MULCONSIGNOR);
                DynamicObjectCollection multrustee = (DynamicObjectCollection) model.getValue(MULTRUSTEE);
                // If either list is empty, nothing below runs and the save is not cancelled, so
                // the form's own save proceeds.
                if (!mulconsignor.isEmpty() && !multrustee.isEmpty()) {
                    List<DynamicObject> addNewList = new ArrayList<>();
                    DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("entrustedscope");
                    int i = 0;
                    // Ids are reserved for every scope entry of every pair up front. For example,
                    // 2 consignors × 3 trustees × 4 bill types reserves 24 ids, and i keeps
                    // counting across all pairs to hand them out in order.
                    long[] PKids = DBServiceHelper.genLongIds("t_er_entrustreimbursescop", mulconsignor.size() * multrustee.size() * value.size());
                    // Builds up an OR of every consignor/trustee pair, which is used later for the
                    // duplicate check.
                    QFilter qFilter = null;
                    for (int m = 0; m < mulconsignor.size(); m++) {
                        DynamicObject consignor = mulconsignor.get(m);
                        for (int t = 0; t < multrustee.size(); t++) {
                            DynamicObject trustee = multrustee.get(t);
                            // Reads the value at property index 2 of each multi-select row as the
                            // user id.
                            Long consignorid = (Long) consignor.get(2);
                            Long trusteeid = (Long) trustee.get(2);
                            // A missing id or a self-delegation throws and aborts the whole batch.
                            // Nothing is saved, because saving happens only after both loops
                            // finish.
                            if (consignorid == null || trusteeid == null || trusteeid.equals(consignorid)) {
                                //委托人和受托人相同，无法保存。
                                throw new KDBizException(ResManager.loadKDString("委托人和受托人相同，无法保存。", "EnTrustReimburseEdit_9", "fi-er-formplugin", new Object[0]));
                            }
                            QFilter filter = QFilter.of("consignor=? and trustee = ?", new Object[]{consignorid, trusteeid});
                            if (qFilter == null) {
                                qFilter = filter;
                            } else {
                                qFilter = qFilter.or(filter);
                            }
                            // The form model serves as a scratch area: each pair's values are
                            // written into it and then copied onto the new object. After the
                            // loops, the model holds the last pair's values.
                            model.setValue(CONSIGNOR, consignorid);
                            model.setValue(TRUSTEE, trusteeid);
                            Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                            // When the user map has no "org", consignororg is left unchanged. The
                            // same applies to trusteeorg below.
                            DynamicObject consignordpt = (DynamicObject) consignorMap.get("org");
                            if (consignordpt != null) {
                                model.setValue("consignororg", consignordpt.getLong("id"));
                            }
                            Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                            DynamicObject trusteedpt = (DynamicObject) trusteerMap.get("org");
                            if (trusteedpt != null) {
                                model.setValue("trusteeorg", trusteedpt.getLong("id"));
                            }
                            Date startDate = (Date) model.getValue("startdate");
                            SimpleDateFormat sdf;
                            String language = ResManager.getLanguage();
                            // Non-Chinese languages show dates as "dd.MM.yyyy" and Chinese as
                            // "yyyy-MM-dd", and rentrustdate stores "start~end" in that form.
                            if (!"zh_CN".equals(language) && !"zh_TW".equals(language)) {
                                sdf = new SimpleDateFormat("dd.MM.yyyy");
                            } else {
                                sdf = new SimpleDateFormat("yyyy-MM-dd");
                            }
                            String startDateStr = sdf.format(startDate);
                            Date endDate = (Date) model.getValue("enddate");
                            String endDateStr = sdf.format(endDate);
                            model.setValue("rentrustdate", startDateStr + "~" + endDateStr);
                            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("er_entrustreimburse");
                            DynamicObjectCollection packagetEntrys = newDynamicObject.getDynamicObjectCollection("entrustedscope");
                            StringBuilder rentrustedscopeBuilder = new StringBuilder();
                            // For each selected bill type, its zh_CN name plus ";" is appended to
                            // the scope text. A scope entry carrying a pre-reserved pkid is also
                            // added to the new object.
                            for (DynamicObject ob : value) {
                                DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                                rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");
                                DynamicObject newscope = packagetEntrys.addNew();
                                newscope.set("fbasedataid", billTypeObject);
                                newscope.set("fbasedataid_id", billTypeObject.getPkValue());
                                newscope.set("pkid", PKids[i]);
                                i++;
                            }
                            model.setValue("rentrustedscope", rentrustedscopeBuilder.toString());
                            // Copies every other model property onto the new object. id is skipped
                            // so the save assigns one, and entrustedscope is skipped because its
                            // entries were built above with their own ids.
                            DataEntityPropertyCollection props = model.getDataEntityType().getProperties();
                            for (IDataEntityProperty property : props) {
                                String propertyName = property.getName();
                                if ("id".equals(propertyName) || "entrustedscope".equals(propertyName)) {
                                    continue;
                                } else {
                                    newDynamicObject.set(propertyName, model.getValue(propertyName));
                                }
                            }
                            addNewList.add(newDynamicObject);
                        }
                    }
                    // The form's own save is always cancelled in this branch, because the
                    // generated records are saved separately below.
                    args.setCancel(true);
                    if (addNewList.size() > 0) {
                        // If any pair already exists as a record, the whole batch is refused with
                        // a tip and the form stays open.
                        DynamicObject object = QueryServiceHelper.queryOne("er_entrustreimburse", "id", new QFilter[]{qFilter});
                        if (object != null) {
                            getView().showTipNotification(ResManager.loadKDString("该委托关系已存在，不可重复。", "EnTrustReimburseEdit_10", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        // All generated records are saved in one operation. On failure the result
                        // is shown and the form stays open; on success the changed flag is cleared
                        // and the form closes.
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "er_entrustreimburse", addNewList.toArray(new DynamicObject[0]), OperateOption.create());
                        if (!saveResult.isSuccess()) {
                            getView().showOperationResult(saveResult);
                            return;
                        }
                    }
                    getModel().setDataChanged(false);
                    getView().close();
                }
            } else {
                // Edit mode recomputes the same derived fields for the single consignor/trustee
                // pair. This path always formats dates as "yyyy-MM-dd", whatever the language, and
                // the save continues normally afterwards.
                DynamicObject consignor = (DynamicObject) model.getValue(CONSIGNOR);
                DynamicObject trustee = (DynamicObject) model.getValue(TRUSTEE);
                if (Objects.nonNull(consignor) && Objects.nonNull(trustee)) {
                    Long consignorid = (Long) consignor.getPkValue();
                    Long trusteeid = (Long) trustee.getPkValue();
                    Map<String, Object> consignorMap = CommonServiceHelper.getUserMap(consignorid);
                    DynamicObject consignordpt = (DynamicObject) consignorMap.get("org");
                    if (consignordpt != null) {
                        model.setValue("consignororg", consignordpt.getLong("id"));
                    }
                    Map<String, Object> trusteerMap = CommonServiceHelper.getUserMap(trusteeid);
                    DynamicObject trusteedpt = (DynamicObject) trusteerMap.get("org");
                    if (trusteedpt != null) {
                        model.setValue("trusteeorg", trusteedpt.getLong("id"));
                    }
                    Date startDate = (Date) model.getValue("startdate");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String startDateStr = sdf.format(startDate);
                    Date endDate = (Date) model.getValue("enddate");
                    String endDateStr = sdf.format(endDate);
                    model.setValue("rentrustdate", startDateStr + "~" + endDateStr);
                    DynamicObjectCollection value = (DynamicObjectCollection) model.getValue("entrustedscope");
                    StringBuilder rentrustedscopeBuilder = new StringBuilder();
                    for (DynamicObject ob : value) {
                        DynamicObject billTypeObject = ob.getDynamicObject("FBaseDataId");
                        rentrustedscopeBuilder.append(billTypeObject.getLocaleString("name").getLocaleValue_zh_CN()).append(";");
                    }
                    model.setValue("rentrustedscope", rentrustedscopeBuilder.toString());
                }
            }
        }
    }

    /**
     * Either the single-value field or a non-empty multi-select satisfies each side. Both errors
     * can show at once, and the method returns false if either side is missing.
     */
    private Boolean check() {
        boolean result = true;
        Object trustee = getModel().getValue(TRUSTEE);
        Object consignor = getModel().getValue(CONSIGNOR);
        Object mulconsignor = getModel().getValue(MULCONSIGNOR);
        Object multrustee = getModel().getValue(MULTRUSTEE);
        if (consignor == null && (mulconsignor == null ||((Collection) mulconsignor).isEmpty()) ) {
            getView().showErrorNotification(ResManager.loadKDString("委托人不能为空。", "EnTrustReimburseEdit_7", "fi-er-formplugin", new Object[0]));
            result = false;
        }
        if (trustee == null && (multrustee == null||((Collection) multrustee).isEmpty())) {
            getView().showErrorNotification(ResManager.loadKDString("受托人不能为空。", "EnTrustReimburseEdit_8", "fi-er-formplugin", new Object[0]));
            result = false;
        }
        return result;
    }

}
