/*
 * Computes and shows the remaining reimbursement quota for each expense row of a trip
 * reimbursement bill, and limits traveler selection when an expense item is controlled per person.
 * On bind, and whenever a quota-relevant field changes, showExpenseBalanceAmount walks every trip
 * entry and its nested expense rows. For each valid row it builds a QuotaAmountBO and writes the
 * formatted balance, or "--", into travelbalanceamount. showHeadBalanceAmount then copies the
 * balance of the currently selected row into the header label, and row clicks repeat that step.
 * Company-level parameters (the applicable-bill lists and the control switch) are cached in the
 * page cache and dropped when the company changes.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.businessutil.PrintUtil;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Bill plugin whose balance display depends on afterBindData, propertyChanged and row clicks all
 * reading the same travelbalanceamount cells, so the cells must be filled before the header label
 * reads them.
 */
public class NewTripReimAmountControlPCFormPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(NewTripReimAmountControlPCFormPlugin.class);

    /**
     * A change to any of these fields, or to the field named by
     * ReimburseControlUtils.getPersonReimCtlCompanyField(), makes propertyChanged recompute every
     * row balance and then the header label.
     */
    protected static final String[] reimburseControlRelativeFields = {"org",
            "company",
            "applier",
            "headhappendate",
            "headexpenseitem",
            "travelexpenseitem",
            "entrycurrency",
            "travelcostdept",
            "travelhappendate",
            "travelquotactldept",
            "trip2travelers"};

    /**
     * Registers the two traveler F7 listeners and the expense-row click listener; the card-grid
     * traveler listener attaches itself only on card-grid trip bills.
     */
    @Override
    public void registerListener(EventObject e) {
        // 出差人F7过滤
        addTravelersF7BeforeFilter();
        addTripTravelersF7BeforeFilter();
        // 分录行点击监听
        addEntryRowClick();
    }

    /**
     * Clicking a row only re-reads that row's already computed travelbalanceamount into the
     * header; it does not recompute any quota.
     */
    private void addEntryRowClick() {
        EntryGrid expenseEntry = this.getControl("entryentity");
        if (expenseEntry == null)
            return;
        expenseEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                showHeadBalanceAmount();
            }
        });
    }

    private void addTravelersF7BeforeFilter() {

        MulBasedataEdit applierF7 = (MulBasedataEdit) this.getControl("trip2travelers");
        // Runs before the traveler picker opens; it needs at least one trip row and one expense
        // row, and then reads the expense item at the current expense row inside the current trip
        // row.
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int tripRowCount = this.getModel().getEntryRowCount("tripentry");
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (tripRowCount < 1 || entryRowCount < 1)
                return;

            int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // A current index below zero means no expense row is selected, so the picker keeps its
            // default selection mode.
            if (entryCurrentRowIndex < 0)
                return;

            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 根据报销标准类型，判断是否允许多选                        
            // 人员报销标准，不能多选
            DynamicObject travelexpenseitem = (DynamicObject) getModel().getValue("travelexpenseitem", entryCurrentRowIndex, tripIndex);
            if (travelexpenseitem != null) {
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // 差旅人额度控制
                if ("1".equals(isreimburseamountctl)) {
                    // Per-person control ("1") allows only one traveler, matching validTravelRow,
                    // which treats any row without exactly one traveler as having no balance.
                    listShowParameter.setMultiSelect(false);
                }

            }
        });
    }

    private void addTripTravelersF7BeforeFilter() {
        // Only card-grid trip reimbursement bills have the "travelers" picker tied to
        // tripexpenseitem, so other bill types register nothing here.
        if (!ErEntityTypeUtils.isCardGridTripReimburseBill(this.getModel().getDataEntityType().getName())) {
            return;
        }

        // 出差人F7过滤
        MulBasedataEdit applierF7 = (MulBasedataEdit) this.getControl("travelers");
        if (applierF7 == null) {
            return;
        }
        applierF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // 需要判单据是否启用了员工报销额度控制
            // 如果启用了，那么人员多项费用项目要禁用。单值
            int tripRowCount = this.getModel().getEntryRowCount("tripentry");
            if (tripRowCount < 1)
                return;

            int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 根据报销标准类型，判断是否允许多选                        
            // 人员报销标准，不能多选
            DynamicObject travelexpenseitem = (DynamicObject) getModel().getValue("tripexpenseitem", tripIndex);
            // 获取出差单据人员额度控制开关
            String empCltBill = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(this.getModel().getValue("company")), "empquotaapplicablebill");
            List<String> list = Arrays.asList(empCltBill.split(","));
            // 人员配额适用单据包含"4"，且费用项目按人控制时，出差人F7禁止多选
            if (list.contains("4") && travelexpenseitem != null) {
                if ("1".equals((travelexpenseitem.getString("isreimburseamountctl")))) {
                    listShowParameter.setMultiSelect(false);
                }
            }
        });
    }

    /**
     * Order matters: the date ranges and column visibility are set first, the row balances are
     * computed next, and the header label last, because it reads the cell values just written.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 设置可选的出差事项日期区间
        DateEdit headhappendate = this.getControl("headhappendate");
        if (headhappendate != null) {
            // When the header date control is absent, the trip-level triphappendate control takes
            // its place alongside travelhappendate.
            QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), new DateEdit[]{headhappendate, this.getControl("travelhappendate")});
        } else {
            QuotaCtrlUtil.setHappenDateSelectedRange(this.getModel(), new DateEdit[]{this.getControl("triphappendate"), this.getControl("travelhappendate")});
        }
        setExpBalanceFieldVisible();
        showExpenseBalanceAmount();
        showHeadBalanceAmount();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used; its row index is the expense row, paired
        // below with the current trip row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowindex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "travelexpenseitem":
                if (newValue == null)
                    break;
                DynamicObject travelexpenseitem = (DynamicObject) newValue;
                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                // Switching a row to per-person control while it holds several travelers replaces
                // them with the applier alone, so the row still gets a single-person balance.
                if ("1".equals(isreimburseamountctl)) {
                    int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                    DynamicObjectCollection trip2travelers = (DynamicObjectCollection) this.getModel().getValue("trip2travelers", rowindex, tripRowIndex);
                    if (trip2travelers != null && trip2travelers.size() > 1) {
                        DynamicObject applierOb = (DynamicObject) this.getModel().getValue("applier");
                        Long pkid = (Long) applierOb.getPkValue();
                        Long[] applierIds = new Long[]{pkid};
                        getModel().setValue("trip2travelers", applierIds, rowindex, tripRowIndex);
                        // The action-local flag shows the tip only once per action, even when
                        // several rows are reset in the same action; after the put the key is
                        // non-null, so later rows skip the message.
                        if (ActionLocalCache.get().get("TripReimAmountControl_travelexpenseitem_change") == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。", "NewTripReimAmountControlPCFormPlugin_1", "fi-er-formplugin", new Object[]{}));
                            ActionLocalCache.get().put("TripReimAmountControl_travelexpenseitem_change", "");
                        }

                    }
                }
                break;
            case "ismultiexpitem":
                setExpBalanceFieldVisible();
                break;
            case "company":
                // Clearing these three cache keys makes the getters re-read the parameters for the
                // new company; this must happen before setExpBalanceFieldVisible, which calls
                // those getters.
                getPageCache().remove("empCltBill");
                getPageCache().remove("deptCltBill");
                getPageCache().remove("getIsEnableContrl");
                setExpBalanceFieldVisible();
                break;
            default:
                break;
        }

        // A cleared travelexpenseitem also reaches this recompute, so its row shows the
        // placeholder.
        if (Arrays.asList(reimburseControlRelativeFields).contains(propName)
                || StringUtils.equals(ReimburseControlUtils.getPersonReimCtlCompanyField(), propName)) {
            showExpenseBalanceAmount();
            showHeadBalanceAmount();
        }
    }

    /**
     * 记录pc分录行的的可用余额
     **/
    private void showExpenseBalanceAmount() {
        // Each guard below writes "--" into every expense row and stops, in this order: no
        // company, a status outside A/B/C/D, the control switch off, no control company, or
        // neither quota list applying to this bill. A null billstatus passes the status guard.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripentries = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripentries == null || tripentries.isEmpty()) {
            return;
        }
        // 缓存数据是否修改
        boolean ischange = this.getModel().getDataChanged();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        // 还未填写必填项，设置可用余额为--
        if (company == null) {
            setBalanceAmountDefaultValue();
            return;
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (billstatus != null && !Arrays.asList("A", "D", "B", "C").contains(billstatus)) {
            setBalanceAmountDefaultValue();
            return;
        }
        // 系统参数控制，未启用则可用余额为--
        if (!getIsEnableContrl()) {
            setBalanceAmountDefaultValue();
            return;
        }

        DynamicObject amountControlCompanyDO = ReimburseControlUtils.getReimburseControlCompany(this.getModel().getDataEntity(true));
        if (amountControlCompanyDO == null) {
            setBalanceAmountDefaultValue();
            return;
        }

        Long companyId = ErCommonUtils.getPk(company);
        List<String> empCltList = getEmpCltBill();
        List<String> deptCltList = getDeptCltBill();

        // 单据未启用 人或部门费控。可用余额默认为--
        if (!ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), empCltList) &&
                !ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), deptCltList)) {
            setBalanceAmountDefaultValue();
            return;
        }
        // Both control-currency parameters are fetched once per call. genQuotaCurrency later picks
        // one of them, together with the row's original currency and the header currency, to set
        // the BO's currency.
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");

        for (int i = 0; i < tripentries.size(); i++) {
            DynamicObject entryentity = tripentries.get(i);
            DynamicObjectCollection travelEntries = entryentity.getDynamicObjectCollection("entryentity");
            if (travelEntries == null || travelEntries.isEmpty()) {
                continue;
            }
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            // A missing header currency is passed on as id 0.
            Long currencyId = currency == null ? Long.valueOf(0L) : (Long) currency.getPkValue();
            for (int j = 0; j < travelEntries.size(); j++) {
                DynamicObject travelEntry = travelEntries.get(j);
                // Setting values uses j as the expense-row index and i as the trip-row index,
                // matching the nested loops.
                if (!validTravelRow(travelEntry)) {
                    model.setValue("travelbalanceamount", "--", j, i);
                    continue;
                }
                // 反填可用余额
                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                reimAmountBO.setCompanyId((Long) amountControlCompanyDO.getPkValue());
                reimAmountBO.setEmpCtlBill(empCltList);
                reimAmountBO.setDeptCtlBill(deptCltList);
                //封装费用项目信息
                DynamicObject travelexpenseitem = travelEntry.getDynamicObject("travelexpenseitem");
                reimAmountBO.setExpenseItemId((Long) travelexpenseitem.getPkValue());
                reimAmountBO.setCtrlCount(travelexpenseitem.getInt("reimburseamountctlcount"));
                reimAmountBO.setCtrlMethod(travelexpenseitem.getString("reimburseamountctlmethod"));
                reimAmountBO.setCtrlType(travelexpenseitem.getString("reimctltype"));

                String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
                reimAmountBO.setCtrlMode(isreimburseamountctl);
                // 获取费控原币
                Long oriCurrencyId = (Long) travelEntry.getDynamicObject("entrycurrency").getPkValue();
                // validTravelRow has already limited the mode to "1" or "2", so one of these
                // branches always sets the person or department id.
                if ("1".equals(isreimburseamountctl)) {
                    // Per-person mode uses the first traveler; validTravelRow guarantees the list
                    // holds exactly one with a non-null id.
                    reimAmountBO.setUserOrDeptId((Long) travelEntry.getDynamicObjectCollection("trip2travelers").get(0).get("fbasedataid.id"));
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, oriCurrencyId, currencyId);
                } else if ("2".equals(isreimburseamountctl)) {
                    reimAmountBO.setUserOrDeptId((Long) travelEntry.getDynamicObject("travelquotactldept").getPkValue());
                    QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, oriCurrencyId, currencyId);
                }
                Date date = travelEntry.getDate("travelhappendate");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // 以发生日期所在年月作为额度周期
                reimAmountBO.setHappenDate(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
                boolean isAduit = false;
                // Statuses B and C put the bill's own primary key into the not-in list passed to
                // the quota mode.
                if (Arrays.asList("B", "C").contains(billstatus)) {
                    isAduit = true;
                }

                List<Long> excludeReimbureBillIds = new ArrayList<>();
                // 当前单据是审核状态,需要排除自己
                if (isAduit) {
                    excludeReimbureBillIds.add((Long) model.getDataEntity().getPkValue());
                    log.info("是审核状态, 排除的单据为: " + excludeReimbureBillIds);
                }
                reimAmountBO.setNotInIds(excludeReimbureBillIds);

                // The factory chooses the control mode from the BO's settings, and that mode
                // returns the remaining balance, which may be null.
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                // For control type "2" a null balance shows "--". For other types a null balance
                // is shown as zero, formatted with the currency's precision and symbol.
                if ("2".equals(reimAmountBO.getCtrlType()) && balanceAmount == null) {
                    model.setValue("travelbalanceamount", "--", j, i);
                } else {
                    if (balanceAmount == null) {
                        balanceAmount = BigDecimal.ZERO;
                    }
                    // 获取币别的精度与符号
                    String balanceAmountStr = ErCommonUtils.getMoneyStringWithSymbol(balanceAmount, new CurrencyBO(reimAmountBO.getCurrencyId()));
                    model.setValue("travelbalanceamount", balanceAmountStr, j, i);
                }
            }

        }
        // 还原状态
        this.getModel().setDataChanged(ischange);
    }


    /**
     * A row counts as valid only with an expense item, an entry currency and a happen date. In
     * mode "1" it also needs exactly one traveler with a non-null id, and in mode "2" a quota
     * department. Every other mode is invalid, and the caller dereferences these fields without
     * further checks.
     */
    private boolean validTravelRow(DynamicObject travelEntity) {
        // 判单entry是否是有效的录入行
        DynamicObject travelexpenseitem = travelEntity.getDynamicObject("travelexpenseitem");
        boolean on = travelexpenseitem != null;
        on = on && travelEntity.getDynamicObject("entrycurrency") != null;
        on = on && travelEntity.getDate("travelhappendate") != null;
        if (!on) {
            return false;
        }
        String isreimburseamountctl = travelexpenseitem.getString("isreimburseamountctl");
        if ("1".equals(isreimburseamountctl)) {
            DynamicObjectCollection travelers = travelEntity.getDynamicObjectCollection("trip2travelers");
            if (travelers == null || travelers.size() != 1) {
                return false;
            }
            Long trip2travelers = (Long) travelers.get(0).get("fbasedataid.id");
            if (trip2travelers == null) {
                return false;
            }
        } else if ("2".equals(isreimburseamountctl)) {
            DynamicObject travelquotactldept = travelEntity.getDynamicObject("travelquotactldept");
            if (travelquotactldept == null) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Writes "--" into every expense row of every trip row and restores the dirty flag, so
     * resetting the display leaves the bill unmodified.
     */
    private void setBalanceAmountDefaultValue() {
        // 缓存数据是否修改
        boolean ischange = this.getModel().getDataChanged();
        DynamicObjectCollection tripEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntrys != null && tripEntrys.size() > 0) {
            for (int i = 0; i < tripEntrys.size(); i++) {
                DynamicObject tripEntry = tripEntrys.get(i);
                DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                if (entryEntrys != null && entryEntrys.size() > 0) {
                    for (int j = 0; j < entryEntrys.size(); j++) {
                        this.getModel().setValue("travelbalanceamount", "--", j, i);
                    }
                }
            }
        }
        // 还原状态
        this.getModel().setDataChanged(ischange);
    }

    /**
     * 根据分录选中行，显示表头可用余额
     **/
    private void showHeadBalanceAmount() {
        // Uses the current expense and trip row indices to read the cell; if no expense row
        // exists, the label is left untouched.
        int entryRowCouont = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCouont > 0) {
            int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            int cardIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            String balanceamount = (String) this.getModel().getValue("travelbalanceamount", currentIndex, cardIndex);
            Label lab_headbalanceamount = this.getView().getControl("lab_headbalanceamount");
            if (lab_headbalanceamount == null) {
                return;
            }
            // 无可用余额时清空显示
            if (StringUtils.isBlank(balanceamount) || "--".equals(balanceamount)) {
                if (ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
                    PrintUtil.setTripProperty(this.getView(), cardIndex, "lab_headbalanceamount", "text", "");
                } else {
                    lab_headbalanceamount.setText("");
                }
                return;
            }
            // For example, a cell holding "¥100.00" yields the text "可用余额 ¥100.00".
            String text = String.format(ResManager.loadKDString("可用余额 %s", "NewTripReimAmountControlPCFormPlugin_2", "fi-er-formplugin", new Object[]{}), balanceamount);
            // 卡片式行程报销单特殊处理
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
                Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                // On card-grid bills the text is written only when the company is not set to show
                // balances in the expense details; otherwise the card label keeps its previous
                // text.
                if (!SystemParamterUtil.isShowBalanceAmtInExpdetail(companyId)) {
                    PrintUtil.setTripProperty(this.getView(), cardIndex, "lab_headbalanceamount", "text", text);
                }

            } else {
                lab_headbalanceamount.setText(text);
                // pc界面展示可用余额
                this.getView().setVisible(Boolean.TRUE, "lab_headbalanceamount", "flex_balanceamount");
            }
        }
    }

    /**
     * Reads the cached list first. A blank cache triggers a fresh parameter read, which is cached
     * afterwards; with no company an empty, uncached list is returned, so enableQuota sees no
     * entries.
     */
    private List<String> getEmpCltBill() {
        // 获取人员配额缓存值
        String pageEmpCltBill = getPageCache().get("empCltBill");
        if (StringUtils.isNotBlank(pageEmpCltBill)) {
            return Arrays.asList(pageEmpCltBill.split(","));
        } else {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (company == null)
                return new ArrayList<>();
            String empCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "empquotaapplicablebill");
            getPageCache().put("empCltBill", empCltBill);
            return Arrays.asList(empCltBill.split(","));
        }
    }

    /**
     * Same cache-first pattern as getEmpCltBill, using the department parameter and its own cache
     * key.
     */
    private List<String> getDeptCltBill() {
        // 获取部门配额缓存值
        String pageDeptCltBill = getPageCache().get("deptCltBill");
        if (StringUtils.isNotBlank(pageDeptCltBill)) {
            return Arrays.asList(pageDeptCltBill.split(","));
        } else {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (company == null)
                return new ArrayList<>();
            String deptCltBill = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "deptquotaapplicablebill");
            getPageCache().put("deptCltBill", deptCltBill);
            return Arrays.asList(deptCltBill.split(","));
        }
    }

    /**
     * The switch is cached as "true" or "false" and parsed back with Boolean.valueOf. When no
     * company is set it returns false without caching, so a later company value is still queried.
     */
    private Boolean getIsEnableContrl() {
        String isEnableContrl = getPageCache().get("getIsEnableContrl");
        if (StringUtils.isNotBlank(isEnableContrl)) {
            return Boolean.valueOf(isEnableContrl);
        } else {
            //判断系统参数是否启用了费控
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (company == null) {
                return Boolean.FALSE;
            }
            boolean isEnable = SystemParamterUtil.isEnableReimburseControlByCompany((Long) company.getPkValue());
            getPageCache().put("getIsEnableContrl", String.valueOf(isEnable));
            return isEnable;
        }
    }

    /**
     * Shows the balance column only when control is enabled, the bill is covered by a quota list
     * and the status is A, B, C or D. Card-grid bills never get the column made visible here.
     */
    private void setExpBalanceFieldVisible() {        
        Boolean ismulit = false;
        // ismultiexpitem is read only if the entity defines it; otherwise the default false hides
        // travelhappendate.
        if (this.getModel().getDataEntityType().getProperty("ismultiexpitem") != null) {
            ismulit = (Boolean) this.getModel().getValue("ismultiexpitem");
        }
        //判断系统参数是否启用了费控
        Boolean isEnableContrl = getIsEnableContrl();
        // 在有任何一种标准的时候，才动态显示可用余额
        boolean isContainsTripReim = ReimburseControlUtils.enableQuota(this.getModel().getDataEntityType().getName(), this.getEmpCltBill()) ||
                ReimburseControlUtils.enableQuota(this.getModel().getDataEntityType().getName(), this.getDeptCltBill());
        String billstatus = (String) this.getModel().getValue("billstatus");
        // A null billstatus is not in the list, so here it hides the columns, even though the
        // guard in showExpenseBalanceAmount lets null through.
        boolean isEnableStatus = Arrays.asList("A", "D", "B", "C").contains(billstatus);
        if (isEnableContrl && isContainsTripReim && isEnableStatus) {
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(this.getView().getEntityId())) {
                this.getView().setVisible(Boolean.TRUE, "travelbalanceamount");
            }
            // In the enabled case, the row date column is shown only for multi-expense-item bills;
            // in every other case both columns are hidden.
            if (ismulit) {
                this.getView().setVisible(Boolean.TRUE, "travelhappendate");
            } else {
                this.getView().setVisible(Boolean.FALSE, "travelhappendate");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "travelbalanceamount", "travelhappendate");
        }
    }

}
