/*
 * Drives a trip reimbursement bill form by reacting to platform events and handing each one to
 * methods inherited from the bill and cost-organisation service interfaces or to shared utility
 * classes. Trips live in "tripentry" rows, and each trip row holds nested "entryentity" expense
 * rows, so nested calls pass both an expense row index and its parent trip row index. Listeners
 * are attached first, in initialize and registerListener. After that, binding, new data, row
 * add/delete, field changes and operations each run their own chain of updates. The plugin keeps
 * no fields of its own, and all state is read from and written to the model and view.
 */
package kd.fi.er.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.bizinterface.common.costorgusemode.ITripCostOrgService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.businessutil.GrayReleaseUtil;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeProjectF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.TripBeforeCostCenterF7SelectListener;

/**
 * TripReimburseBillUnique 插件子类。
 *
 */
public final class NewTripReimburseBillUniqueFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener, INewTripReimburseBillService ,
        ITripCostOrgService, EntryGridBindDataListener {

    /**
     * Registers this plugin as the data-bind listener of the "entryentity" grid, so
     * entryGridBindData runs whenever that grid binds; the null check lets forms without this grid
     * open normally.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null)
            entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(final EventObject e) {

        // Row clicks on the trip grid are routed to entryRowClick, which uses them to limit the
        // start date of the clicked trip.
        AbstractGrid abstractGrid = getControl("tripentry");

        abstractGrid.addRowClickListener(this);

        // Both the loan-clearing and write-off-application grids send hyperlink clicks to
        // hyperLinkClick; each is wired only when the form contains that control.
        AbstractGrid clearLoanEntry = (AbstractGrid) this.getControl("clearloanentry");
        AbstractGrid writeOffApplyEntry = (AbstractGrid) this.getControl("writeoffapply");

        if (clearLoanEntry != null) {
            clearLoanEntry.addHyperClickListener(this);
        }
        if (writeOffApplyEntry != null) {
            writeOffApplyEntry.addHyperClickListener(this);
        }

        // 费用分摊人员过滤
        getF7FilterInfo(this.getView(), "travelers");
        // The same filter setup is applied to the trip-level traveler field and to its nested
        // expense-row counterpart.
        getF7FilterInfo(this.getView(), "trip2travelers");

        BasedataEdit tripExpenseItemF7 = (BasedataEdit) this.getControl("tripexpenseitem");

        if (tripExpenseItemF7 != null) {
            // Two listeners are stacked on the same control: this shared one filters expense items
            // by the trip row's cost department, and the lambda below may narrow the list further.
            tripExpenseItemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(),
                    this.getModel().getDataEntityType().getName(), "entrycostdept"));

            // The lambda runs each time the selector opens, so it reads the company parameter and
            // the travelers at that moment, not at registration.
            tripExpenseItemF7.addBeforeF7SelectListener(event -> {

                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();

                // 配额按报销单金额控制，不能选择报销金额管控的费用项目
                String empCltBill = (String) ErCommonUtils
                        .getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")),
                                "empquotaapplicablebill");
                // The parameter is a comma-separated list of codes, e.g. "1,4" becomes ["1","4"];
                // only an exact token "4" counts, so "14" does not match.
                List list = Arrays.asList(empCltBill.split(","));
                // 行程单上分摊人多于1个且控制方式为单据时不能选择报销金额管控的费用项目
                DynamicObjectCollection travers =
                        (DynamicObjectCollection) this.getModel().getValue("travelers");
                // The extra filter applies only with more than one traveler: with code "4" and two
                // travelers, items whose isreimburseamountctl is "1" are hidden, while one
                // traveler or a null collection adds no filter.
                if (list.contains("4") && travers != null && travers.size() > 1) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("isreimburseamountctl", "!=", "1"));
                }

            });

        }

        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        if (costDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

        // Unlike the project lambda further down, this cost company filter captures cost
        // department and company once, at registration, and is added only when the control and
        // both values are present.
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");

        if (company != null && costDept != null && costCompanyF7 != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
                    ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }

        // The header expense item filter is keyed by the view's entity id, whereas the trip
        // expense item filter above uses the data entity type name.
        String number = this.getView().getEntityId();

        // 表头费用项目过滤
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("headexpenseitem");
        if (expenseitemF7 != null) {
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(),
                    number, "costdept"));
        }

        // 表头项目按申请人和公司过滤
        BasedataEdit projectF7 = (BasedataEdit) this.getControl("headproject");
        // The project filter needs both applier and company; their primary keys are cast straight
        // to Long.
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        if (projectF7 != null && applier != null && company != null) {
            projectF7.addBeforeF7SelectListener(
                    new BeforeProjectF7SelectListener((Long) applier.getPkValue(), (Long) company.getPkValue()));
        }


        // 费用承担部门 过滤
        costDeptF7Filter();
        // 费用承担公司 过滤
        costCompanyF7Filter();
        // Adds the cost-center filter for the trip-level "std_entrycostcenter" selector.
        costCenterF7Filter();
        // 项目F7按申请人和公司过滤
        BasedataEdit projectEdit = (BasedataEdit) this.getView().getControl("std_project");
        if (null != projectEdit) {
            // Applier and company are read again on every selector open, so edits made after the
            // form loads still affect which projects can be chosen.
            projectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                BeforeProjectF7SelectListener.beforeProjectF7Select(beforeF7SelectEvent, companyId, userId);
            });
        }

        // 设置费用项目F7可录入的范围
        this.setExpenseItemRange(getView());

        // 设置行程类型范围
        this.setTripTypeRange(getView());
        //来源于和到达国家/地区
        TripReimburseUtil.registerFromAndToadmBeforeF7(this.getView());
    }


    /**
     * Adds nothing to the platform's default behaviour before binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * The order matters: header display, status-based defaults and the abstract are all written
     * before the data-changed flag is cleared, so those automatic writes are not counted as user
     * edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置头部显示区域
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        // 暂存或被打回状态时，设置费用字段默认值
        String billStatus = (String) this.getModel().getValue("billStatus");
        // Defaults are filled only for the two statuses named by the enum constants A and D,
        // compared by their string form; other statuses keep their stored values.
        if (ErBillStatusEnum.A.toString().equals(billStatus) || ErBillStatusEnum.D.toString().equals(billStatus)) {
            this.handleExpenseFieldDefaultValue(this.getModel());
        }
        // 设置摘要
        this.setFlexAbstract(getView());
        // Clears the dirty flag raised by the writes above, so simply opening a bill does not mark
        // it as changed.
        this.getModel().setDataChanged(false);

        // 控制出差开始时间
        setTripDateRangeMax(this.getView());

        // 核销申请单费用分录为空，折叠
        Container advconapoffapply = this.getView().getControl("advconapoffapply");
        // Both branches set the collapse state explicitly, so on each rebind the panel matches the
        // current row count: zero write-off rows collapse it, and one or more expand it.
        if (advconapoffapply != null) {
            int entryRowCount = getModel().getEntryRowCount("writeoffapply");

            if (entryRowCount <= 0) {
                advconapoffapply.setCollapse(true);
            } else {
                advconapoffapply.setCollapse(false);
            }
        }
    }

    /**
     * For each trip row, defaults are set first and the default expense entry is added next. Only
     * then is the nested collection read, so any rows added by that call also receive expense
     * defaults with the trip index as parent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //设置出差行程默认值 和表头申请人带出行费用默认值
        DynamicObjectCollection trips = this.getModel().getEntryEntity("tripentry");

        for (
                int i = 0; i < trips.size(); i++) {

            this.setTripEntryDefaultValue(getView(), i);

            // 新建出差明细时，如果有配置默认的费用项目，则自动将费用类别填入
            CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(this.getModel(), i);

            // 设置费用明细默认值
            DynamicObjectCollection entrys = trips.get(i).getDynamicObjectCollection("entryentity");

            for (
                    int j = 0; j < entrys.size(); j++) {
                // The expense row index j and the trip index i are passed together, because
                // expense rows are addressed within their parent trip row.
                this.setExpenseEntryDefaultValue(this.getModel(), j, i);
            }
        }

        // 国际差旅时启用外币
        String bizitemNum = (String) this.getView().getFormShowParameter().getCustomParam("bizitem");
        // Only the exact custom parameter value "InternationalTravel" turns on foreign currency; a
        // missing or different value leaves the field as it is.
        if ("InternationalTravel".equals(bizitemNum)) {
            this.getModel().setValue("iscurrency", true);
        }

        DynamicObject costcompany = (DynamicObject)this.getModel().getValue("costcompany");
        // Copies the id of the header cost company's country into "bdcountry"; nothing is set when
        // no cost company is chosen.
        if(costcompany != null){
            this.getModel().setValue("bdcountry",costcompany.getLong("country.id"));
        }

    }


    /**
     * Dispatches on the entry that received rows. Trip rows get trip defaults, nested expense
     * defaults and a default expense entry. Expense rows get their own defaults, followed by the
     * trip-copy handling.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");

        switch (entryName) {

            case "tripentry":
                // 设置摘要
                this.setFlexAbstract(getView());
                // Each added trip row is handled on its own, with its row index serving as the
                // parent index for its nested expense rows.
                for (RowDataEntity r : e.getRowDataEntities()) {
                    // 设置出差申请默认值
                    this.setTripEntryDefaultValue(getView(), r.getRowIndex());
                    // 设置费用明细默认值
                    DynamicObjectCollection entrys = r.getDataEntity().getDynamicObjectCollection("entryentity");
                    for (int j = 0; j < entrys.size(); j++) {
                        this.setExpenseEntryDefaultValue(this.getModel(), j, r.getRowIndex());
                    }

                    // 新建出差明细时，如果有配置默认的费用项目，则自动将费用类别填入
                    CoreBaseBillServiceHelper.addDefaultTripExpenseEntry(this.getModel(), r.getRowIndex());
                }
                //控制预算信息展示按钮可见性
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                break;
            // For expense rows, getRowIndex is the position inside the parent trip and
            // getParentRowIndex is the trip row; both are needed to address the row.
            case "entryentity":
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    // 设置费用明细默认值
                    this.setExpenseEntryDefaultValue(this.getModel(), rowDataEntity.getRowIndex(), rowDataEntity.getParentRowIndex());
                }
                // 复制差旅
                this.copyTripAfter(getView(), e);
                break;
            default:
                break;
        }
    }

    /**
     * Deleting a trip row recomputes the abstract, the linked header cost, the title total, the
     * amount summary and the budget button. Deleting expense or invoice rows only recomputes
     * amounts.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        String entryName = e.getEntryProp().getName();

        switch (entryName) {

            case "tripentry":

                // 重新设置摘要
                this.setFlexAbstract(getView());
                // 关联带出表头金额的删除
                this.setHeadCost(this.getView(), e);

                //修改标题栏金额合计
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());

                // 金额汇总
                this.sumAmountInfo(this.getView());
                //控制预算信息展示按钮可见性
                BudgetCommonUtil.setBudgetShow(this.getView(), this.getPageCache());
                break;
            case "entryentity":
                // 更新出差明细金额
                this.updateTripEntryAmount(this.getModel(), this.getModel().getEntryCurrentRowIndex("tripentry"));

                this.sumAmountInfo(getView());
                break;
            case "invoiceentry":
                this.sumAmountInfo(getView());
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entry of the change set is used. For trip-level fields rowIndex is the trip
     * row; for nested expense fields rowIndex is the expense row and parentIndex is its trip row.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        ChangeData changeData = e.getChangeSet()[0];


        int parentIndex = e.getChangeSet()[0].getParentRowIndex();

        int rowIndex = e.getChangeSet()[0].getRowIndex();

        Object newValue = e.getChangeSet()[0].getNewValue();

        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (name) {

            case "startdate":
                // 重新设置摘要
                this.setFlexAbstract(getView(), rowIndex);
                break;

            case "enddate":
                // 重新设置摘要
                this.setFlexAbstract(getView(), rowIndex);
                break;

            case "from":
                // 重新设置摘要
                this.setFlexAbstract(getView(), rowIndex);
                // "from" and "fromadm" (and "to" and "toadm" below) are copied into each other, so
                // editing either field keeps the pair equal on that trip row.
                this.getModel().setValue("fromadm", newValue, rowIndex);
                break;
            case "to":
                // 重新设置摘要
                this.setFlexAbstract(getView(), rowIndex);
                this.getModel().setValue("toadm", newValue, rowIndex);
                break;
            case "fromadm":
                this.getModel().setValue("from", newValue, rowIndex);
                break;
            case "toadm":
                this.getModel().setValue("to", newValue, rowIndex);
                break;
            // Here rowIndex is the trip row, and the new value is pushed down into that trip's
            // nested expense rows under the matching detail field name.
            case "entrycostcompany":
                // 更新对应的出差明细的费用承担公司
                this.updateDetailPropertyByTripEntry(this.getModel(), "travelcostcompany", newValue, rowIndex);
                break;
            case "entrycostdept":
                // 更新对应的出差明细的费用承担部门
                this.updateDetailPropertyByTripEntry(this.getModel(), "travelcostdept", newValue, rowIndex);
                break;
            case "triphappendate":
                // 费用日期
                this.updateDetailPropertyByTripEntry(this.getModel(), "travelhappendate", newValue, rowIndex);
                break;
            case "tripexpenseitem":
                // 更新对应的出差明细费用类别 触发费用项目过滤
                this.updateDetailPropertyByTripEntry(this.getModel(), "travelexpenseitem", newValue, rowIndex);
                break;
            case "std_entrycostcenter":
                // 更新对应的行程明细的费用承担成本中心
                this.updateDetailPropertyByTripEntry(this.getModel(), "travelcostcenter", newValue, rowIndex);
                break;
            case "travelers":
                // 分摊人员赋值
                this.updateDetailPropertyByTripEntry(this.getModel(), "trip2travelers", newValue, rowIndex);
                // The traveler count is the collection size, e.g. three selected travelers give 3;
                // a null or non-collection value gives 0.
                this.getModel().setValue("travelerscount",
                        newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex);
                break;
            case "trip2travelers":
                // The nested traveler count is written to the expense row, so both rowIndex and
                // parentIndex are passed.
                this.getModel().setValue("trip2travelerscount",
                        newValue instanceof DynamicObjectCollection ? ((DynamicObjectCollection) newValue).size() : 0, rowIndex, parentIndex);
                break;
            case "travelexpenseitem":
            case "travelcostdept":
                // A change to either the expense item or the cost department of an expense row
                // recomputes that row's quota department.
                this.setQuotaDeptId(getModel(), parentIndex, rowIndex);
                break;
            case "tripamount":
                // 设置摘要
                this.setFlexAbstract(getView(), rowIndex);

                //修改标题栏金额合计
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());
                break;
            case "tripappamount":

                //修改标题栏金额合计
                AmountChangeUtil.updateTitleAmountTotal(this.getModel());
                // 更新核销明细表信息
                if (!ErStdConfig.getBoolean("loanclearamount.nochange.bytripappamount")) {
                    AmountChangeUtil.loanClearEntryChange(this.getView(), getModel(),
                            this.getLoanCheckType(this.getModel()));
                }

                // 更新付款金额
                AmountChangeUtil.refreshPayAmount(this.getView(), getModel(),
                        this.getLoanCheckType(this.getModel()));
                break;
            case "loanclearoriamount":
                // Both loan-clearing amount fields share one handler; the field name tells it
                // which side changed, and old and new values are cast to BigDecimal.
                this.loanClearAamountChange(this.getView(), name, (BigDecimal) oldValue, (BigDecimal) newValue,
                        rowIndex);
                break;
            case "loanclearamount":
                this.loanClearAamountChange(this.getView(), name, (BigDecimal) oldValue, (BigDecimal) newValue,
                        rowIndex);
                break;
            case "orientryamount":
                // The field-specific handler runs before the trip total is recomputed, so the
                // total uses the values that handler derives.
                this.orientryamountChange(this.getView(), changeData);

                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "entryamount":
                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "entryappamount":
                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "curprice":
                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "taxrate":
            // Tax rate and airport construction fee share the tax recalculation with the flag
            // true; the "taxamounttwo" case below passes false.
            case "airportconstructionfee":
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, true);
                break;
            case "orientryappamount":
                this.orientryAppAmountChange(this.getView(), name, changeData);

                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "taxamount":
                this.taxamountChange(this.getView(), name, changeData);

                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "notaxamount":

                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "expenseitem":
                this.expenseitemChange(this.getView(), changeData);
                break;
            case "deductibletax":
                this.deductibletaxChange(this.getView(), changeData);

                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "price":
                // 本币原币触发 更新本币金额
                AmountChangeUtil.setCurPrice(this.getModel(), this.getView(), (BigDecimal) newValue, rowIndex,
                        parentIndex, "entrycurrency");
                // 更新出差金额
                this.updateTripEntryAmount(this.getModel(), parentIndex);
                break;
            case "approvetax":
                // 更新申请本币原币
                AmountChangeUtil.updatePrice(getModel(), this.getView(), "entryentity", "orientryappamount",
                        rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                // After the price update, the in/out amounts of the same expense row are refreshed
                // for the approved-tax change.
                AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentIndex, ChangeField.APPROVE_TAX);
                break;

            // The order matters: the new rate is spread to all detail rows, the reimbursed amount
            // is recomputed, and then the local-currency price is recomputed from the row's
            // current price at the new rate.
            case "exchangerate":
                // 所有费用明细汇率更新
                setAllDetailEntryExchangeRate(this.getView(), changeData);
                // 费用明细汇率变化更新报销金额
                calcuReimburseAmount(this.getView(), rowIndex, parentIndex);
                // 汇率变化时 触发 本位币原币的触发
                AmountChangeUtil.setCurPrice(this.getModel(), getView(),
                        (BigDecimal) getModel().getValue("price", rowIndex, parentIndex), rowIndex, parentIndex,
                        "entrycurrency");
                break;
            case "offset":
                this.offSetChange(this.getView(), name, changeData);
                break;
            case "iteminoutamount":
                InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), rowIndex, parentIndex);
                break;
            case "invoicecurrency":
                // Currency locking runs only when a currency was chosen; clearing the field does
                // nothing here.
                if (newValue != null) {
                    // 币别辅助录入，币别锁定
                    InvoiceUtils.lockCurrency(getView(), Collections.singleton(ErCommonUtils.getPk(newValue)));
                }
                break;
            case "invoiceno_ext":
                // Copies the external invoice number into the row's "invoiceno_entry" field.
                getModel().setValue("invoiceno_entry", newValue, rowIndex, parentIndex);
                break;
            case "taxamounttwo":
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentIndex, false);
                // The tax is recalculated first, and then the new value is copied into the
                // approved second tax field of the same expense row.
                getModel().setValue("approvetaxtwo", newValue, rowIndex, parentIndex);
                break;
            case "approvetaxtwo":
                // 更新申请本币原币
                AmountChangeUtil.updatePrice(getModel(), this.getView(), "entryentity", "orientryappamount",
                        rowIndex, parentIndex, "entrycurrency", ChangeField.APPROVE_TAX);
                break;

            case "org":
                // Changing "org" recomputes the travel quota control department from the model.
                this.setTravelQuotactlDept(getModel());
                break;

            default:
                break;
        }

        // Runs after the switch for every field, handled or not, so the summary reflects values
        // written by the matching case.
        this.sumAmountInfoWhenValChange(this.getView(), name);

    }

    /**
     * The event source is cast to EntryGrid, and only clicks on the trip grid are acted on.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        AbstractGrid abstractGrid = (EntryGrid) evt.getSource();
        String key = abstractGrid.getEntryKey();

        switch (key) {
            case "tripentry":
                // 选择当前行之前的的最大结束日期 + 1 是当前行的 出差 开始日期 的最小值
                this.setTripDateRangeMin(getView(), evt.getRow());
                break;
            default:
                break;
        }
    }

    /**
     * Trip-copy preparation runs before any operation, whatever its key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 复制行程前处理
        this.copyTripBefore(this.getView(), args);

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        switch (key) {// 提交
            case "submit":
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        this.linkClick(this.getView(), event);
    }

    /**
     * Every operation key, submit or otherwise, ends in the same abstract update.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();

        switch (key) {// 提交
            case "submit":
            default:
                // 设置摘要
                this.setFlexAbstract(getView());
                break;
        }
    }

    /**
     * The cost-center listener is built from the view and attached only when the trip-level
     * cost-center selector exists.
     */
    private void costCenterF7Filter() {
        TripBeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new TripBeforeCostCenterF7SelectListener(this.getView());
        BasedataEdit entryCostCenterF7 = (BasedataEdit) this.getControl("std_entrycostcenter");
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * Gives the trip-level cost department selector the same model-based filter that the header
     * one gets.
     */
    protected void costDeptF7Filter() {
        BasedataEdit entrycostDeptF7 = (BasedataEdit) this.getControl("entrycostdept");
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * The first listener captures the trip cost department and header company when it is
     * registered. The second is added whenever the control exists and, when the selector shows a
     * list, turns off multi-select so only one company can be picked.
     */
    protected void costCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
        Object costDept = this.getModel().getValue("entrycostdept");
        Object company = this.getModel().getValue("company");

        if (costCompanyF7 != null && costDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
                    ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.setMultiSelect(false);
                }

            });
        }
    }

    /**
     * Hands the pre-open event to the gray-release check before the form opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        GrayReleaseUtil.checkGray(e);
    }

    /**
     * Called for the expense grid registered in initialize; on each bind it recomputes whether the
     * delete-entry operation is visible.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        this.setDeleteentryOperationVisible(this.getView());
    }
}
