/*
 * Drives a mobile sub-form where one trip section of a travel request is added or edited before
 * being merged into the parent form's trip entry. afterCreateNewData either copies an existing
 * parent row, when the "entryedit" custom parameter is present, or creates a new row seeded from
 * the parent header. afterBindData then sets which expense item, budget and vehicle fields are
 * visible. propertyChanged keeps the converted amount, the exchange rate and the day count in step
 * as fields change. The save button validates each row, may first ask for confirmation, and
 * clickOk writes the rows back into the parent trip entry and closes this form. Nearly every
 * handler reads the parent view's model, so the form is meant to be opened as a child of a bill.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.web.CoreBaseBillEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 行程申请段移动端插件
 */
public class TripReqSection extends AbstractMobBillPlugIn implements ClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for the save and add-section buttons; click dispatches on exactly
        // these two keys.
        this.addClickListeners(new String[]{"btn_save", "btn_addsection"});
        IFormView view = this.getView();
        // Restricts the travelers picker by the parent bill's company and org, so the parent view
        // must already exist when listeners are registered.
        MulBasedataEdit travelersF7 = (MulBasedataEdit) this.getControl("travelers");
        DynamicObject company = (DynamicObject)view.getParentView().getModel().getValue("company");
        DynamicObject org = (DynamicObject)view.getParentView().getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company,org,travelersF7);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameters on the show parameter decide between editing an existing parent
        // row and creating a new section.
        FormShowParameter param = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        // 带出申请单币别
        model.setValue("currency", ErCommonUtils.getPk(parentModel.getValue("currency")));
        // Copies the parent's status and flags into this header; click and setTripExpenseItemShow
        // later read isloan and istravelers from this model rather than from the parent.
        model.setValue("billstatus",parentModel.getValue("billstatus"));
        CoreBaseBillEdit coreBaseBillEdit = new CoreBaseBillEdit();
        // The currency flag is computed from the parent model by a separate CoreBaseBillEdit
        // instance, not by this plugin.
        Boolean isCurrency = coreBaseBillEdit.refreshIsCurrency(parentModel);
        model.setValue("iscurrency",isCurrency);
        model.setValue("istravelers",parentModel.getValue("istravelers"));
        model.setValue("isloan",parentModel.getValue("isloan"));
        model.setValue("ismulwayto",parentModel.getValue("ismulwayto"));
        model.setValue("bizdate",parentModel.getValue("bizdate"));
        // 设置多目的地可见性
        CommonServiceHelper.setMulWayToVisible(parentModel, this.getView());
        // Edit mode: the caller passes "entryedit" plus "index", the zero-based position of the
        // parent trip row being edited, and adding further sections is hidden.
        if (param.getCustomParam("entryedit") != null) {
            this.getView().setVisible(false, new String[]{"btn_addsection"});
            int index = (Integer) param.getCustomParam("index");
            DynamicObject dobject = parentModel.getEntryRowEntity("tripentry", index);
            DynamicObjectCollection dc = model.getEntryEntity("tripentry");
            // The parent's row at that position is added to this form's trip entry so it can be
            // edited here.
            dc.add(dobject);
            // Section numbers are one-based, so editing parent row 0 shows section 1.
            model.setValue("index", Integer.valueOf(index + 1), 0);
        } else {
            // New mode: a fresh row is created and numbered after the parent's existing rows, e.g.
            // a parent with 2 trip rows makes this section 3.
            int rowIndex = model.createNewEntryRow("tripentry");
            //初始化行程信息中的开始日期
            Object date = param.getCustomParam("enddate");
            // The start date is preset only when the caller supplies "enddate", so a new section
            // can begin on the date the caller passes.
            if (null != date) {
                model.setValue("startdate", date, 0);
            }
            int count = parentModel.getEntryRowCount("tripentry");
            model.setValue("index", Integer.valueOf(count + 1), rowIndex);
            // 初始化默认行程分录
            initTripEntryDefaultData(model, rowIndex);
            //设置默认币别
            Object currencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
            model.setValue("rcurrency", currencyId, rowIndex);
            model.setValue("tripcurrency", currencyId, rowIndex);
            // 设置出差人默认值，默认申请人
            Long[] applierIds = new Long[] { ErCommonUtils.getPk(parentModel.getValue("applier")) };
            model.setValue("travelers", applierIds, rowIndex);
            // 设置承担部门
            model.setValue("entrycostdept", parentModel.getValue("costdept"), rowIndex);
            // 设置承担公司
            model.setValue("entrycostcompany", parentModel.getValue("costcompany"), rowIndex);
            // 设置成本中心
            model.setValue("std_entrycostcenter", parentModel.getValue("std_costcenter"), rowIndex);
            // 设置公司
            model.setValue("company", parentModel.getValue("company"), rowIndex);
            // 自动带出出发地信息
            Object to = param.getCustomParam("to");
            // Origin comes from the "to" parameter, which must parse as a long, and falls back to
            // the device's current city from the mobile view when none is given.
            model.setValue("from", Long.valueOf(
                    (null != to) ? Long.parseLong(to.toString()) : ((IMobileView) this.getView()).getCurrentCityId()), 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //查询预算标识
        boolean isQueryBudget = (boolean) customParams.get("isquerybudget");
        BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(), isQueryBudget);
        // Visibility here is applied to row 0 only; the add-section button applies the same rules
        // to the current row later.
        Long companyId = ErCommonUtils.getPk(this.getView().getParentView().getModel().getValue("company"));
        // 设置费用项目可见性
        setTripExpenseItemShow(companyId,0);
        // 设置预算是否可见
        setBudgetShow(0);
        //设置交通工具可见
        setVehicleVisible();
        // costorgusemode is copied from the parent only when this form's entity type defines that
        // property.
        if (Objects.nonNull(getModel().getDataEntityType().getProperty("costorgusemode"))) {
            this.getModel().setValue("costorgusemode",this.getView().getParentView().getModel().getValue("costorgusemode"));
        }
        // 不同的状态设置不同的form状态
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        // When the company's trip date range setting equals "1", both date pickers are limited to
        // today or later.
        if (StringUtils.equals("1",ErCommonUtils.getTripDateSelectRange(companyId))) {
            DateTimeEdit tripDate = (DateTimeEdit) this.getControl("startdate");
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
            tripDate = (DateTimeEdit) this.getControl("enddate");
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
        }
    }

    /**
     * Chooses which vehicle field to hide in every trip row: when editable, the config picks
     * between the multi-select "vehicles" and the single "vehicle"; when read-only, "vehicle" is
     * the one hidden. Example: an editable bill with notMultiVehicles "true" hides "vehicles" and
     * leaves "vehicle" shown.
     */
    private void setVehicleVisible(){
        // 是否显示交通工具单选
        String vihicleKey = null;
        if (!readOnly()) {
            if (getVihicleFromStdConfig()){
                vihicleKey = "vehicles";
            }else{
                vihicleKey = "vehicle";
            }
        }else{
            vihicleKey = "vehicle";
        }
        CardEntry tripentry = this.getControl("tripentry");
        int tripentryLen = this.getModel().getEntryRowCount("tripentry");
        // Walks every row currently in the entry, so calling this after a row is added also covers
        // the new row.
        for (int i = 0; i < tripentryLen; i++) {
            tripentry.setChildVisible(false, i, new String[]{vihicleKey});
        }
    }

    /**
     * 是否只读模式下
     * @return
     */
    protected boolean readOnly() {
        // Read-only when a parent view exists and its billstatus is neither "A" nor "D"; with no
        // parent view the result is false.
        IFormView parentView = this.getView().getParentView();
        return parentView != null
            && !"A".equals(parentView.getModel().getValue("billstatus"))
            && !"D".equals(parentView.getModel().getValue("billstatus"));
    }

    /**
     * 读取标准配置中交通工具是否允许选择多类型
     * @return
     */
    protected boolean getVihicleFromStdConfig() {
        // Needs an exact match on "true"; a missing or differently cased value gives false.
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the set is used, so row index, parent row index and new value
        // all come from valueSet[0].
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();
        Object propValue = valueSet[0].getNewValue();
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject company = (DynamicObject) parentModel.getValue("company");
        switch (propName) {
            case "triporiamount":
                // 原币金额变化时，按汇率重算金额
                BigDecimal tripOriAmount = (BigDecimal) propValue;
                // A missing rate defaults to 1 and a missing quote type to "0" before AmountUtils
                // converts the amount at the header currency's precision.
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull(
                        (BigDecimal) model.getValue("tripexchangerate", rowIndex), BigDecimal.ONE);
                String tripQuoteType =
                    ObjectUtils.defaultIfNull((String) model.getValue("tripquotetype", rowIndex), "0");
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate,
                    AmountUtils.getCurrencyPrecision(model, "currency"), tripQuoteType);
                model.setValue("tripamount", tripAmount, rowIndex);
                break;
            case "tripcurrency":
                DynamicObject tripCurrency = (DynamicObject) propValue;
                DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
                // A new trip currency fetches a fresh rate against the parent's currency; both
                // must be set.
                if (tripCurrency != null && currency != null) {
                    setExchangeRate(model, parentModel, tripCurrency, currency, rowIndex);
                }
                // Clearing a trip currency that had a value writes the old value's primary key
                // back, so the row keeps its previous currency.
                if (tripCurrency == null && valueSet[0].getOldValue() != null) {
                    DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
                    model.setValue("tripcurrency", ErCommonUtils.getPk(oldValue), rowIndex);
                }
                break;
            case "tripexchangerate":
                // 汇率变化
                exchangeRate =
                    ObjectUtils.defaultIfNull((BigDecimal) propValue, BigDecimal.ONE);
                tripOriAmount = (BigDecimal) model.getValue("triporiamount");
                // Conversion runs only for a non-zero original amount; a zero amount leaves
                // tripamount as it was.
                if (tripOriAmount.compareTo(BigDecimal.ZERO) != 0) {
                    tripQuoteType = ObjectUtils
                        .defaultIfNull((String) model.getValue("tripquotetype", rowIndex), "0");
                    tripAmount =
                        AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate,
                                AmountUtils.getCurrencyPrecision(model, "currency"), tripQuoteType);
                    model.setValue("tripamount", tripAmount, rowIndex);
                }
                break;
            case "startdate":
                Date startDate = (Date) propValue;
                Date endDate = (Date) model.getValue("enddate");
                // Both dates feed calcDays and the result goes to tripday on the changed row.
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                tripCurrency = (DynamicObject) model.getValue("tripcurrency", rowIndex);
                currency = (DynamicObject) parentModel.getValue("currency");
                if (tripCurrency != null && currency != null && company != null) {
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    // On a start date change the rate is refetched only when the company's
                    // exchange-rate source setting is 2; the enddate branch does the same for 3.
                    if (exchangeRateFrom == 2) {
                        setExchangeRate(model, parentModel, tripCurrency, currency, rowIndex);
                    }
                }
                break;
            case "enddate":
                endDate = (Date) propValue;
                startDate = (Date) model.getValue("startdate");
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                tripCurrency = (DynamicObject) model.getValue("tripcurrency", rowIndex);
                currency = (DynamicObject) parentModel.getValue("currency");
                if (tripCurrency != null && currency != null && company != null) {
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    if (exchangeRateFrom == 3) {
                        setExchangeRate(model, parentModel, tripCurrency, currency, rowIndex);
                    }
                }
                break;
            case "tripexpenseitem":
                // Budget amount fields are rebuilt only when the budget query flag is set, and for
                // the expense item only when the new item is non-null.
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex, parentIndex);
                }
                break;
            case "std_project":
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex, parentIndex);
                }
                break;
            case "vehicle":
                // With the single-select vehicle in use, its value is mirrored into "vehicles",
                // the field the save check requires.
                if (getVihicleFromStdConfig()) {
                    this.getModel().setValue("vehicles",propValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up a rate from the trip currency to the parent's currency through the system
     * parameters, passing company, cost company, this row's entry object and the parent's business
     * date. A missing quote type defaults to "0" and a missing rate to 1; the quote type is
     * written only if the model has that property, then the rate is written to the row.
     */
    private void setExchangeRate(IDataModel model, IDataModel parentModel, DynamicObject tripCurrency,
        DynamicObject currency, int rowIndex) {
        long sourceCurrencyId = tripCurrency.getLong("id");
        long targetCurrencyId = currency.getLong("id");
        long companyId = (long) parentModel.getValue("company_Id");
        Object costCompany = parentModel.getValue("costcompany");
        Object bizdate = parentModel.getValue("bizdate");
        Map<String, Object> exchangeMap =
            CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, sourceCurrencyId,
                targetCurrencyId, this.getModel().getEntryEntity("tripentry").get(rowIndex), bizdate,
                1);
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils
            .defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        if (this.getModel().getProperty("tripquotetype") != null) {
            this.getModel().setValue("tripquotetype", quoteType, rowIndex);
        }
        this.getModel().setValue("tripexchangerate", exchangeRate, rowIndex);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
        switch (key) {
            case "btn_save":
                // Fields every row must fill; tripexpenseitem is appended under the same six
                // conditions setTripExpenseItemShow uses to show it.
                StringBuilder requireds = new StringBuilder();
                requireds.append("from,to,startdate,enddate,vehicles");
                //非借款单 未开启预算参数开关，费用项目不是必录
                Boolean isLoan = (Boolean) model.getValue("isloan");
                if (isLoan || BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(this.getPageCache()) || this.getModel().getDataEntity(true).getBoolean("istravelers") || SystemParamterUtil.getTripexpenseitemMustInput(companyId)) {
                    requireds.append(",tripexpenseitem");
                }
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
                // Becomes true when any row has the same origin and destination, which moves the
                // save behind a confirmation dialog.
                Boolean confirm = Boolean.FALSE;
                Boolean istravelers = (Boolean) this.getModel().getValue("istravelers");
                for (DynamicObject dobjet : tripentry) {
                    // 交通工具必填
                    String vehicles = (String) model.getValue("vehicles");
                    if(vehicles == null){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“交通工具”。",
                                "CommonServiceHelper_1", "fi-er-business")));
                        return;
                    }
                    String[] split = vehicles.split(",");
                    if(split == null || split.length == 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“交通工具”。",
                                "CommonServiceHelper_1", "fi-er-business")));
                        return;
                    }
                    // 出差人选择
                    DynamicObjectCollection travelers = dobjet.getDynamicObjectCollection("travelers");
                    // When the travelers flag is on, every row needs at least one traveler or the
                    // save stops.
                    if(istravelers && (travelers == null || travelers.size() == 0)){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“出差人”。",
                                "TripReqSection_7", "fi-er-formplugin")));
                        return;
                    }
                    // requireValidate checks the listed fields on this row and returns false to
                    // stop the save; it also receives this plugin.
                    if (!CommonServiceHelper.requireValidate(dobjet, requireds.toString().split(","), this)) {
                        return;
                    }
                    Object from = dobjet.get("from");
                    Object to = dobjet.get("to");
                    if (from.equals(to)) {
                        confirm = Boolean.TRUE;
                    }
                    // 设置金额，核销需要的字段
                    dobjet.set("triporiaccappamount", dobjet.get("triporiamount"));
                    dobjet.set("tripaccappamount", dobjet.get("tripamount"));
                    dobjet.set("oriaccbalanceamount", dobjet.get("triporiamount"));
                    dobjet.set("accbalanceamount", dobjet.get("tripamount"));
                }
                // Date conflicts with neighbouring sections are checked only when the parent's
                // istravelers value is present and false.
                if (parentModel.getValue("istravelers") != null && !(boolean)parentModel.getValue("istravelers")) {
                    String error = validateTripDate(parentModel);
                    if (StringUtils.isNotBlank(error)) {
                        this.getView().showErrorNotification(error);
                        return;
                    }
                }
                // With a same-city row the save continues in confirmCallBack; otherwise clickOk
                // runs at once.
                if(confirm){
                    this.getView().showConfirm(
                            ResManager.loadKDString("出发地与目的地相同，是否继续？", "TripReqSection_0", "fi-er-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", this));
                } else {
                    clickOk(model, parentModel, dataEntity, tripentry);
                }
                break;
            case "btn_addsection":
                // Defaults and visibility are applied to the current trip row only, while the
                // vehicle rule is reapplied to every row.
                int tripentryCurIndex = model.getEntryCurrentRowIndex("tripentry");
                model.setValue("tripcurrency", ErCommonUtils.getPk(parentModel.getValue("currency")),
                    tripentryCurIndex);
                // 设置出差人默认为申请人
                Long[] applierIds = new Long[] { ErCommonUtils.getPk(parentModel.getValue("applier")) };
                model.setValue("travelers", applierIds, tripentryCurIndex);
                // 设置费用项目是否可见
                setTripExpenseItemShow(companyId,tripentryCurIndex);
                // 设置预算是否可见
                setBudgetShow(tripentryCurIndex);
                // 设置交通工具可见
                setVehicleVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Merges this form's rows into the parent trip entry and closes. With no rows a tip is shown.
     * When the parent has no trip rows yet and the two header currencies differ, the parent is
     * refreshed and this form closes without copying anything. In edit mode the parent row at
     * "index" is removed and this form's rows are inserted at that position, so one edited row
     * replaces exactly the row it came from; otherwise the rows are appended at the end.
     */
    private void clickOk(IDataModel model, IDataModel parentModel, DynamicObject dataEntity, DynamicObjectCollection tripentry) {
        if (tripentry == null || tripentry.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写行程信息。", "TripReqSection_5", "fi-er-formplugin"));
            return;
        }
        long firstPageCurrencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
        long secondPageCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        IFormView parentView = this.getView().getParentView();
        DynamicObject parentDataEntity = parentModel.getDataEntity(true);
        DynamicObjectCollection partripentry = parentDataEntity.getDynamicObjectCollection("tripentry");
        if (partripentry.isEmpty() && firstPageCurrencyId != secondPageCurrencyId) {
            parentView.updateView();
            // sendFormAction pushes the parent's refreshed view to the client before this form
            // closes.
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = parentView.getPageId();
        if (param.getCustomParam("entryedit") != null) {
            int index = (Integer) param.getCustomParam("index");
            partripentry.remove(index);
            partripentry.addAll(index, tripentry);
        } else {
            partripentry.addAll(tripentry);
        }
        // This form's data entity is stored in a model cache keyed by the parent's page id and
        // this form's entity type before the parent view is refreshed.
        RedisModelCache redisModelCache = new RedisModelCache(null, model.getDataEntityType(), pageId);
        redisModelCache.storeAll(dataEntity);
        parentView.updateView();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * @Description 行程日期验证
     * @Return 存在日期冲突时返回提示信息，否则返回null
     */
    private String validateTripDate(IDataModel parentModel) {
        DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");
        int parentSize = parentTripEntry.size();
        DynamicObjectCollection curEntryEntity = this.getModel().getEntryEntity("tripentry");
        int curSize = curEntryEntity.size();
        Map<Integer, Object> sortMap = new TreeMap();
        if (curSize > 0) {
            curEntryEntity.forEach(entity -> sortMap.put(entity.getInt("index"), entity));
        }
        if (parentSize > 0) {
            parentTripEntry.forEach(entity -> {
                if (!sortMap.containsKey(entity.getInt("seq"))) {
                    sortMap.put(entity.getInt("seq"), entity);
                }
            });
        }
        Date startDate = null;
        Date endDate = null;
        String tip = null;
        for (int i = 0; i < curEntryEntity.size(); i++) {
            DynamicObject curTripEntry = curEntryEntity.get(i);
            int index = curTripEntry.getInt("index");
            //与上一节行程冲突校验
            DynamicObject lastTripEntry = (DynamicObject) sortMap.get(index - 1);
            if (lastTripEntry != null) {
                startDate = curTripEntry.getDate("startdate");
                endDate = lastTripEntry.getDate("enddate");
                // Equal timestamps pass, since before is strictly earlier.
                if (startDate.before(endDate)) {
                    tip = ResManager.loadKDString("行程%1$d：存在开始日期早于上一段行程的结束日期，请修改。",
                            "TripReqSection_2", "fi-er-formplugin");
                    return String.format(tip, index, index - 1);
                }
            }
            //与下一节行程冲突校验
            DynamicObject nextTripEntry = (DynamicObject) sortMap.get(index + 1);
            if (nextTripEntry != null) {
                endDate = curTripEntry.getDate("enddate");
                startDate = nextTripEntry.getDate("startdate");
                if (startDate.before(endDate)) {
                    tip = ResManager.loadKDString("行程期间%1$s不能晚于行程期间%2$s。", "TripReqSection_4", "fi-er-formplugin");
                    return String.format(tip, index, index + 1);
                }
            }
        }
        return null;
    }

    /**
     * @Description 设置费用项目是否可见，申请人需要，必填
     */
    private void setTripExpenseItemShow(Long companyId,int rowIndex){
        //非借款单未开启查询预算标识或是否显示费用项目标识是不显示费用项目字段
        Boolean isLoan = (Boolean) this.getModel().getValue("isloan");
        CardEntry tripCardEntry = (CardEntry) this.getControl("tripentry");
        if (isLoan || BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(this.getPageCache()) || this.getModel().getDataEntity(true).getBoolean("istravelers") || SystemParamterUtil.getTripexpenseitemMustInput(companyId)) {
            tripCardEntry.setChildVisible(true, rowIndex, new String[]{"cardtripexpenseitem", "tripexpenseitem"});
            FieldEdit editor = this.getView().getControl("tripexpenseitem");
            // The required mark is set on the field editor obtained from the view, not on a single
            // row.
            editor.setMustInput(true);
        } else {
            tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardtripexpenseitem", "tripexpenseitem"});
        }
    }

    /**
     * @Description 设置预算是否可见
     */
    private void setBudgetShow(int rowIndex) {
        // Shows at most one of the two budget cards for a row. Both stay hidden unless a budget
        // flag is set, a parent view exists and budgeMsgControl is non-empty; "0" shows the
        // budgetamount card, "1" shows the budgetmsg card, and any other non-empty value leaves
        // visibility unchanged.
        CardEntry tripCardEntry = (CardEntry) this.getControl("tripentry");
        if (tripCardEntry != null) {
            // 未开启预算参数 申请人 都不显示预算信息列
            if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    String budgeMsgValue = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(parentView.getModel().getValue("company")), "budgeMsgControl");
                    if (StringUtils.isNotEmpty(budgeMsgValue)) {
                        if ("0".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(true, rowIndex, new String[]{"cardbudget", "budgetamount"});
                            tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget1", "budgetmsg"});
                        } else if ("1".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget", "budgetamount"});
                            tripCardEntry.setChildVisible(true, rowIndex, new String[]{"cardbudget1", "budgetmsg"});
                        }
                    } else {
                        tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget", "budgetamount"});
                        tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget1", "budgetmsg"});
                    }
                } else {
                    tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget", "budgetamount"});
                    tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget1", "budgetmsg"});
                }
            } else {
                tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget", "budgetamount"});
                tripCardEntry.setChildVisible(false, rowIndex, new String[]{"cardbudget1", "budgetmsg"});
            }
        }
    }

    /**
     * Seeds a rate of 1 so a new row has a rate before any currency lookup.
     */
    private void initTripEntryDefaultData(IDataModel model, int rowIndex) {
        // 给默认值
        model.setValue("tripexchangerate", BigDecimal.ONE, rowIndex);
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only the first deleted row index is used; every later row's section number drops by one.
        // Example: rows numbered 3, 4, 5 with the first deleted leave the remaining rows as 3 and
        // 4.
        int[] rowIndexs = e.getRowIndexs();
        int rowIndex = rowIndexs[0];
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        switch (entryName) {
            case "tripentry":
                int tripEntrySize = dataModel.getEntryRowCount("tripentry");
                int index;
                for (; rowIndex < tripEntrySize; ++rowIndex) {
                    index = (int) dataModel.getValue("index", rowIndex);
                    dataModel.setValue("index", index - 1, rowIndex);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel model = this.getModel();
        IDataModel paremodel = this.getView().getParentView().getModel();
        // thisCount and tripenytryCount both count this form's rows; nothing happens when there
        // are none.
        int rowIndex = model.getEntryCurrentRowIndex("tripentry");
        int thisCount = model.getEntryRowCount("tripentry");
        DynamicObjectCollection tripentryCol = model.getEntryEntity("tripentry");
        int tripenytryCount = tripentryCol.size();
        if(thisCount == 0){
            return;
        }
        //新增一条空的行程段
        if ("newtripentry".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            // 带出开始地
            if(tripenytryCount > 1) {
                Object lastCity = tripentryCol.get(tripenytryCount - 2).get("to_Id");
                Object nextStartDate = tripentryCol.get(tripenytryCount - 2).get("enddate");
                if ( lastCity != null) {
                    model.setValue("from", lastCity, tripenytryCount - 1);
                }
                if (nextStartDate != null){
                    model.setValue("startdate", nextStartDate,tripenytryCount - 1);
                }
            }
            // 自动带出序号
            int totalEntryCount = model.getEntryRowCount("tripentry") + paremodel.getEntryRowCount("tripentry");
            // Numbered as parent rows plus this form's rows, e.g. 2 parent rows and 2 rows here
            // give the new last row the number 4.
            model.setValue("index", totalEntryCount, model.getEntryRowCount("tripentry") - 1);
            //设置默认币别
            Object currencyId = ErCommonUtils.getPk(paremodel.getValue("currency"));
            // Currency and the default rate are applied to the current row index.
            model.setValue("rcurrency", currencyId, rowIndex);
            model.setValue("tripcurrency", currencyId, rowIndex);
            initTripEntryDefaultData(model, rowIndex);
        }
        // 删除行后更新序号
        int tripEntryRowCount = model.getEntryRowCount("tripentry");
        int parentTripEntryRowCount = paremodel.getEntryRowCount("tripentry");
        // After a delete every row is renumbered after the parent's rows, e.g. a parent with 3
        // rows gives 4, 5 and so on in order.
        if (Objects.equals(afterDoOperationEventArgs.getOperateKey(), "deletetripentry")) {
            for (int i = 0; i < tripEntryRowCount; i++) {
                model.setValue("index", parentTripEntryRowCount + i + 1, i);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Carries on the save held back in click only for a Yes result, rereading the rows from
        // this model.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
            //确定时直接进行保存
            clickOk(this.getModel(), parentModel, dataEntity, tripentry);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        // Travelers picked in the people selector replace the current row's travelers by primary
        // key; a null return sets an empty array.
        if ("people_choose".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int index = this.getModel().getEntryCurrentRowIndex("tripentry");
            Object[] users = null;
            if (rowCollection != null) {
                users = rowCollection.stream().map(v -> v.getPrimaryKeyValue()).toArray();
            }else{
                users= new Object[0];
            }
            this.getModel().setValue("travelers",users,index);
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Data-change checking is turned off so closing never prompts about unsaved edits; rows
        // reach the parent only through clickOk.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }
}
