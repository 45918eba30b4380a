/*
 * Runs a trip request bill form with a trip entry ("tripentry"), and each trip row holds an
 * expense entry ("entryentity"). At registration it wires row clicks, F7 selection filters and
 * button clicks. On creation and binding it fills defaults and builds the trip cards, abstract and
 * city list. Edits go through propertyChanged, which derives trip days, converts each expense
 * amount with the exchange rate and recalculates the header "amount" from all expense amounts.
 * Cancelling all trips takes two passes: the first is cancelled behind a confirm box, and a Yes
 * answer invokes the operation again with an option that skips the box.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;
import kd.fi.er.business.businessutil.CardFlexUtil;
import kd.fi.er.business.businessutil.GrayReleaseUtil;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin for the trip request bill that also listens to entry row clicks and hyperlink
 * clicks; helpers such as setFlexAbstract, setTripEntryTravelers and tripCancel are reached
 * through the implemented interfaces or the base class.
 */
public final class TripReqInterCommonFormPlugin extends AbstractBillPlugIn
        implements HyperLinkClickListener, RowClickEventListener, ITripReqBillService, IUserInfoService, INewTripReimburseBillStdandService {

    /**
     * Hooks up listeners before the form is shown: trip row clicks, the applier display, F7
     * filters for travelers, cost department, company, cost center, expense item and project, the
     * cancel/recover/edit-trip clicks, and the from/to region F7 filters. The trip grid listener
     * is only added when that control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        AbstractGrid abstractGrid = (AbstractGrid) this.getControl("tripentry");
        if (abstractGrid != null) {
            abstractGrid.addRowClickListener(this);
        }
        //设置申请人
        beforeShowApplier(view, this);
        //费用项目F7选择监听
        BasedataEdit tripExpenseItemF7 = (BasedataEdit) this.getControl("tripexpenseitem");
        // The expense item filter gets the form entity id and the row field "entrycostdept". This
        // control is cast and used with no null check, so the layout must contain
        // "tripexpenseitem".
        tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(view, view.getEntityId(), "entrycostdept"));
        //差旅人员过滤
        getF7FilterInfo(view, "multitravelers");
        getF7FilterInfo(view, "travelers");
        // 成本归属部门过滤
        costDeptF7Filter(view);
        // 公司过滤
        costCompanyF7Filter(view);
        //成本中心过滤
        costCenterF7Filter(view);
        //费用项目过滤
        expenseitemF7Filter(view);
        //项目过滤（根据申请人、公司过滤）
        projectItemF7Filter(view);

        //订阅事件
        addClickListeners("canceltrip", "recovertrip", "tripeditlabelap");

        //出发地和目的地行政区划F7过滤
        TripReimburseUtil.registerFromAndToadmBeforeF7(this.getView());
    }

    /**
     * Sets defaults for a new bill. Trip rows are initialised first and the header travelers are
     * set next. Only then are travelers copied into the trip rows, so the rows can take what
     * setMultiTravelers just filled. The business item is chosen from the current trip type, and
     * initTripReq runs last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        //初始化行程信息
        initTripEntryInfo(view);
        //多出差人员
        setMultiTravelers(view);
        //出差人员行程默认取出差人员
        setTripEntryTravelers(view);
        //根据出差类型设置业务项目
        setBizItem(view, view.getModel().getValue("triptype"));
        initTripReq(getView());
    }

    /**
     * Rebuilds view state after data is bound, in a fixed order: credit level, abstract, trip
     * labels, vehicle visibility, whether trip rows are mandatory, the earliest allowed start
     * date, abstract display, then the date/place summary, trip cards and city list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        //设置用户信用等级
        setUserCreditLevel(view);
        //设置摘要
        setFlexAbstract(view);
        //设置行程标签
        setTripLabel(view);
        //设置交通工具是否可见
        setVehiclesVisible(view);
        //设置行程分录是否必填
        setTripEntryMustInput(view);
        //出差日期开始日期最低限制
        setTripDateRangeMin(view);
        //设置显示摘要信息
        CardFlexUtil.setShowAbstract(getView());
        //构建出差日期和地点
        buildTripDateAndPlace(getView());
        //设置出差卡片可见
        setTripCardVisible(getView());
        //构建出差城市列表数据
        buildTripCityListData(getView());
    }

    /**
     * A click on a trip row refreshes the abstract for that clicked row only. Clicks from any
     * other entry key fall through the switch and change nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        AbstractGrid abstractGrid = (EntryGrid) evt.getSource();
        String key = abstractGrid.getEntryKey();
        switch (key) {
            case "tripentry":
                this.setFlexAbstract(this.getView(), evt.getRow());
                break;
        }
    }

    /**
     * Fills defaults on new rows. A new trip row copies the header cost department, cost center
     * and company, gets a generated primary key, trip and expense defaults, and the header
     * travelers. A new expense row gets defaults under the trip row that is current at that
     * moment.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = getModel();
        IFormView view = getView();
        switch (entryName) {
            case "tripentry":
                DynamicObjectCollection multitravelers = (DynamicObjectCollection) model.getValue("multitravelers");
                Object[] pks = null;
                // pks holds the base data ids of the header travelers, or stays null when there
                // are none. It is computed once and reused for every added trip row.
                if (multitravelers != null && multitravelers.size() > 0)
                    pks = multitravelers.stream().map(traveler -> traveler.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[0]);
                for (RowDataEntity r :
                        e.getRowDataEntities()) {
                    // The header values are copied inside beginInit/endInit so the copies do not
                    // raise change events; otherwise the entrycostdept and entrycostcompany cases
                    // of propertyChanged would run for each new row. updateView then refreshes the
                    // three cells on the view.
                    model.beginInit();
                    model.setValue("entrycostdept", model.getValue("costdept"), r.getRowIndex());
                    model.setValue("std_entrycostcenter", model.getValue("std_costcenter"), r.getRowIndex());
                    model.setValue("entrycostcompany", model.getValue("costcompany"), r.getRowIndex());
                    model.endInit();
                    view.updateView("entrycostdept", r.getRowIndex());
                    view.updateView("std_entrycostcenter", r.getRowIndex());
                    view.updateView("entrycostcompany", r.getRowIndex());

                    // One id is drawn for the entry table's alias so the new trip row has a
                    // primary key at once. The edit-trip click below treats a null or zero key as
                    // missing and fills it.
                    long[] ids = DBServiceHelper.genLongIds(r.getDataEntity().getDataEntityType().getAlias(), 1);
                    r.getDataEntity().set("id", ids[0]);
                    this.setTripEntryDefaultValue(view, r.getRowIndex());
                    DynamicObjectCollection entrys = r.getDataEntity().getDynamicObjectCollection("entryentity");
                    // Expense defaults are applied to each expense row already inside the new trip
                    // row, passing that trip row as the parent index.
                    for (int i = 0; i < entrys.size(); i++) {
                        this.setExpenseEntryDefaultValue(view, i, r.getRowIndex());
                    }
                    //出差人员行程默认取出差人员
                    setTripEntryTravelers(model, pks, r.getRowIndex());
                }
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                break;
            case "entryentity":
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {

                    // The parent index is the trip row currently focused, so a new expense row
                    // gets defaults for the selected trip.
                    this.setExpenseEntryDefaultValue(view, rowDataEntity.getRowIndex(), model.getEntryCurrentRowIndex("tripentry"));
                }
                break;
        }
    }

    /**
     * After rows are deleted, the header amount is recomputed from the expense amounts of all
     * trips, so it never keeps the deleted rows' values. Deleting the last trip row creates an
     * empty one straight away, so the bill always keeps at least one trip row.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        BigDecimal amount;
        switch (entryName) {
            case "tripentry":
                if (model.getEntryRowCount(entryName) == 0) {
                    model.batchCreateNewEntryRow(entryName, 1);
                }
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;

            case "entryentity":
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;

        }
    }

    /**
     * Same handling as afterDeleteRow for a whole-entry deletion: at least one trip row is kept
     * and the header amount is recomputed. The budget display is not refreshed here.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String entryName = e.getEntryProp().getName();
        BigDecimal amount;
        switch (entryName) {
            case "tripentry":
                if (model.getEntryRowCount(entryName) == 0) {
                    model.batchCreateNewEntryRow(entryName, 1);
                }
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;

            case "entryentity":
                amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Every change in the set is handled, each with its own row index.
        for (ChangeData changeData : changeSet) {
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        int parentIndex = changeData.getParentRowIndex();
        BigDecimal entryamount;
        switch (propName) {
            // Trip days come from calcDays over the same row's start and end dates. The startdate
            // and enddate cases mirror each other, so editing either end recomputes the days and
            // the row abstract.
            case "startdate":
                Date startDate = (Date) newValue;
                Date endDate = (Date) model.getValue("enddate", rowIndex);
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                setFlexAbstract(view, rowIndex);
                break;
            case "enddate":
                endDate = (Date) newValue;
                startDate = (Date) model.getValue("startdate", rowIndex);
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                setFlexAbstract(view, rowIndex);
                break;
            // The from/fromadm and to/toadm pairs mirror each other: setting one writes the same
            // value into the other, and that field's own case writes it back. Changing "to" also
            // runs tripToChange for the new destination.
            case "from":
                setFlexAbstract(view, rowIndex);
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                setFlexAbstract(this.getView(), rowIndex);
                this.getModel().setValue("toadm", newValue, rowIndex);
                tripToChange(view, (DynamicObject) newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            case "multitravelers":
                setTripEntryTravelers(view);
                break;

            // quoteType is "0" when the form has no detailquotetype field or the row value is
            // null. The header exchange rate falls back to 1, and precision comes from the header
            // currency. So with a null rate, an original amount of 100 converts at rate 1 to 100
            // at that precision.
            case "orientryamount":
                String quoteType = model.getProperty("detailquotetype") == null ? "0" :
                        ObjectUtils.defaultIfNull((String) model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                BigDecimal orientryamount = (BigDecimal) newValue;
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("exchangerate"), BigDecimal.ONE);
                int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                // Writing entryamount raises its own change, and the entryamount case below then
                // recomputes the header amount.
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;

            // A row currency cannot be cleared: a null value puts back the old currency's pk.
            // After the rate is refreshed, orientryamount is set to zero and then back to its old
            // value. The second write is therefore a real change, so the orientryamount case
            // converts the amount again with the new rate.
            case "entrycurrency":
                if (newValue == null) {
                    model.setValue("entrycurrency", ErCommonUtils.getPk(oldValue), rowIndex, parentIndex);
                }
                setExchangeRate(view, rowIndex, parentIndex);
                BigDecimal orientryamount1 = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                model.setValue("orientryamount", orientryamount1, rowIndex, parentIndex);
                break;
            // Converts the row's original amount again with the new rate, using 1 when the rate
            // was cleared, and the same quote type and precision rules as the orientryamount case.
            case "exchangerate":
                quoteType = model.getProperty("detailquotetype") == null ? "0" :
                        ObjectUtils.defaultIfNull((String) model.getValue("detailquotetype", rowIndex, parentIndex), "0");
                exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) newValue, BigDecimal.ONE);
                orientryamount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
                currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
                entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangeRate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, rowIndex, parentIndex);
                break;
            // Only an explicit false turns multi-currency off; true or null leaves it as it is.
            case "iscurrency":
                Boolean isCurrency = (Boolean) newValue;
                if (Boolean.FALSE.equals(isCurrency))
                    closeMultiCurrency(view);
                break;
            case "applier":
                setMultiTravelers(view);
                break;
            // The chosen vehicle is copied into "vehicles" only when getVihicleFromStdConfig
            // returns true.
            case "vehicle":
                if (getVihicleFromStdConfig())
                    model.setValue("vehicles", newValue, rowIndex);
                break;
            // A row cost department cannot be cleared: null puts back the old department's pk.
            // Otherwise the row follows the new department through entryCostDeptChange. The
            // expense item check runs in both branches.
            case "entrycostdept":
                if (newValue == null) {
                    model.setValue("entrycostdept", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                } else {
                    entryCostDeptChange(view, (DynamicObject) newValue, rowIndex);
                }
                TempCheckExpenseItemUtils.checkExpenseItemTrip((DynamicObject) newValue, model, view, rowIndex);
                break;
            // A row company cannot be cleared: null puts back the old company and stops. Otherwise
            // the row is updated and then ErCostCenterUtil adjusts the cost center.
            case "entrycostcompany":
                if (newValue == null) {
                    model.setValue("entrycostcompany", ((DynamicObject) oldValue).getPkValue(), rowIndex);
                    break;
                }
                entryCostCompanyChange(view, rowIndex, (DynamicObject) newValue);
                ErCostCenterUtil.entryCostCompanyChange(view);
                break;
            // A new business item clears the expense item on every expense row of every trip. The
            // expense row is passed as the row index and the trip row as the parent. For example,
            // two trips holding three and one expense rows lead to four clears.
            case "bizitem":
                DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
                if (tripentrys != null && tripentrys.size() > 0) {
                    for (int i = 0; i < tripentrys.size(); i++) {
                        DynamicObject tripentry = tripentrys.get(i);
                        DynamicObjectCollection expenseEntrys = tripentry.getDynamicObjectCollection("entryentity");
                        if (expenseEntrys != null && expenseEntrys.size() > 0) {
                            for (int j = 0; j < expenseEntrys.size(); j++) {
                                this.clearExpenseItem(view, j, i);
                            }
                        }
                    }
                }
                break;
            case "triptype":
                setBizItem(view, newValue);
                break;
            case "entryamount":
                BigDecimal amount = AmountUtils.getEntryAmount(model, "tripentry", "entryentity", "entryamount");
                model.setValue("amount", amount);
                break;
        }
        }
    }

    /**
     * The applier chooser result is handled by chooseApplierCloseCallBack. The trip edit form
     * returns the edited trips as a collection, which simTripCallback applies. The date/place
     * summary, city list, trip cards and vehicle visibility are then rebuilt from the new trips.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        switch (actionId) {
            case "er_changeapplier":
                chooseApplierCloseCallBack(this.getView(), this, event);
                break;
            case "er_intertripreq_trip":
                DynamicObjectCollection curTrips = (DynamicObjectCollection) event.getReturnData();
                simTripCallback(this.getView(), curTrips);
                buildTripDateAndPlace(this.getView());
                buildTripCityListData(this.getView());
                setTripCardVisible(this.getView());
                setVehiclesVisible(this.getView());
                break;
        }
    }

    /**
     * Hyperlink clicks are received but change nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        Object source = args.getSource();
        Push push;
        if (source instanceof Push) {
            push = (Push) source;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the all-trip cancel operation is checked here; every other operation passes through
        // unchanged.
        switch (operateKey) {
            case "alltripcancel":
                Object pk = view.getModel().getDataEntity().getPkValue();
                // A pk that is not a Long is passed as 0. Any non-empty message returned by
                // existDownBill aborts the operation with that message as a business exception.
                String validateDown = TripReqInterUtil.existDownBill(view.getModel().getDataEntityType().getName(),
                        pk instanceof Long ? (Long) pk : 0L);
                if (StringUtils.isNotEmpty(validateDown)) {
                    throw new KDBizException(validateDown);
                }
                // First pass: with no firstSubmit variable, the confirm box is shown and the
                // operation is cancelled. confirmCallBack invokes it again with the variable set.
                // Since only the variable's presence is tested, its value "false" still lets the
                // second pass through.
                if (!operate.getOption().containsVariable("firstSubmit")) {
                    this.getView().showConfirm(ResManager.loadKDString("整单行程将全部取消，确定取消吗？",
                                    "EM-C-784852", "fi-er-formplugin"),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("alltripcancel", this));
                    args.setCancel(true);
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Submit returns before any refresh, and collapsetrip only collapses the trip cards. Every
        // other operation refreshes the abstract and vehicle visibility, and save also rebuilds
        // the city list.
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = operate.getOperateKey();
        if ("submit".equals(key)) {
            return;
        }
        if ("collapsetrip".equals(key)) {
            CardFlexUtil.setCollapse(getView(), true);
            return;
        }
        setFlexAbstract(getView());
        setVehiclesVisible(getView());
        if (Arrays.asList("save", "submit").contains(key))
            buildTripCityListData(getView());
    }

    /**
     * 设置成本中心F7行级过滤
     */
    protected void costCenterF7Filter(IFormView view) {
        // Adds the trip cost center filter to the row cost center F7, only when that control
        // exists.
        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(view);
        BasedataEdit entryCostCenterF7 = (BasedataEdit) view.getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * 设置成本部门F7行级过滤
     */
    protected void costDeptF7Filter(IFormView view) {
        // Adds the department filter to the row cost department F7, only when that control exists.
        BasedataEdit entrycostDeptF7 = (BasedataEdit) view.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(view);
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * 设置成本归属公司F7行级过滤
     */
    protected void costCompanyF7Filter(IFormView view) {
        // The department and company ids are read once, when listeners are registered, and stored
        // in the listener. If no cost department is set at that time, no company filter is added
        // at all.
        IDataModel dataModel = view.getModel();
        BasedataEdit costCompanyF7 = (BasedataEdit) view.getControl("entrycostcompany");
        Object costDept = dataModel.getValue("entrycostdept");
        Object company = dataModel.getValue("company");
        if (costCompanyF7 != null && costDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    /**
     * 项目F7过滤
     */
    protected void projectItemF7Filter(IFormView view) {
        BasedataEdit projectEdit = (BasedataEdit) view.getControl("std_project");
        if (projectEdit != null) {
            // Unlike the company filter, the project filter reads the applier and company when the
            // F7 opens, so it follows later changes to either field.
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }
    }

    /**
     * Toolbar items collapse the trip cards or show all of them again.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key){
            case "collapsetrip":
                CardFlexUtil.setCollapse(getView(),true);
                break;
            case "showalltrip":
                CardFlexUtil.setCollapse(getView(),false);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "canceltrip":
                tripCancel(getView(), true);
                break;
            case "recovertrip":
                tripCancel(getView(), false);
                break;
            // Before the trip edit form opens, every trip row gets a primary key. The edited trips
            // are applied back in closedCallBack under "er_intertripreq_trip".
            case "tripeditlabelap":
                // 为尚无主键的行程生成id
                DynamicObjectCollection sourceTrips = getModel().getEntryEntity("tripentry");
                if (sourceTrips.size() > 0) {
                    // The rows lacking a key (null or 0) are counted first, and exactly that many
                    // ids are generated. The loop below uses the same test, so idIndex never
                    // passes the end of ids. For example, with three trips where only the last two
                    // lack keys, two ids are drawn: trip 1 gets ids[0] and trip 2 gets ids[1].
                    List nullIds = sourceTrips.stream().filter(trip -> trip.getPkValue() == null || Long.valueOf(0).equals(trip.getPkValue())).collect(Collectors.toList());
                    long[] ids = DBServiceHelper.genLongIds(sourceTrips.get(0).getDataEntityType().getAlias(), nullIds.size());
                    int idIndex = 0;
                    for (int i = 0; i < sourceTrips.size(); i++) {
                        DynamicObject trip = sourceTrips.get(i);
                        if (trip.getPkValue() == null || Long.valueOf(0).equals(trip.getPkValue())) {
                            trip.set("id", ids[idIndex++]);
                        }
                    }
                }
                // Opens the trip edit form with the arguments ShowPageUtils expects; this plugin
                // is passed as the owner.
                FormModel formModel = new FormModel(
                        "er_intertripreq_trip",//行程变更表单
                        null,
                        "14",
                        true
                );

                ShowPageUtils.showPage(formModel, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        IDataModel model = getModel();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "tripentry":
                // Every trip row being deleted is checked.
                for (int rowIndex : e.getRowIndexs()) {
                    Long sourceEntryId = (Long) getModel().getValue("sourcetripid", rowIndex);
                    if (TripReqInterUtil.matchTripReqBiztype(getModel().getDataEntity(), "2")
                            && (sourceEntryId != null && sourceEntryId > 0L)) {
                        e.setCancel(true);
                        getView().showMessage(ResManager.loadKDString("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。",
                                "EM-W-414761", "fi-er-formplugin"));
                        // The loop stops at the first blocked row, so the message is shown once
                        // however many rows are blocked.
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("alltripcancel".equals(messageBoxClosedEvent.getCallBackId())) {//整单行程取消操作
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("firstSubmit", Boolean.toString(false));
                getView().invokeOperation("alltripcancel", operateOption);
            }
        }
    }

    /**
     * On copy, writebillmode is looked up again from the system parameter for the copied company,
     * so the copied bill does not keep the source bill's value.
     */
    @Override
    public void afterCopyData(EventObject e) {
        //复制单据时按公司重新获取写单方式
        getModel().setValue("writebillmode", SystemParamterUtil.getTripReqbillInterMode(ErCommonUtils.getPk(getModel().getValue("company"))));
    }

    /**
     * 预打开功能
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The open event is handed to GrayReleaseUtil.checkGray before the form is built.
        GrayReleaseUtil.checkGray(e);
    }
}
