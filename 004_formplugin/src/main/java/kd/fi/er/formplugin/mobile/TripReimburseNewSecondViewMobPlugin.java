/*
 * Drives a mobile sub-form in which one trip expense row of a parent reimbursement bill is created
 * or edited. The "index" custom parameter chooses the mode. When it is null or -1, a fresh row is
 * seeded; any other value copies that row of the parent's first tripentry entryentity into this
 * form's entryentity. After creation, header values are pulled from the parent and empty trip
 * fields are borrowed from an earlier complete parent row. propertyChanged then keeps day count,
 * exchange rate, amounts and tax figures consistent. Clicking the save bar validates the row,
 * writes it into the parent, refreshes the parent and closes this form.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.enums.CreateAssignOtherNoEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Almost every method reads the parent view, and parent row lookups always go through row 0 of the
 * parent's tripentry, so the form is meant to be shown from the bill it edits.
 */
public class TripReimburseNewSecondViewMobPlugin extends AbstractMobFormPlugin {
    private static Log logger = LogFactory.getLog(TripReimburseNewSecondViewMobPlugin.class);

    private static final String BAR_SAVE = "bar_save";

    /**
     * Trip route fields handled as one group: fillTripValue copies all seven together from a
     * parent row, and only into a row where bothnull finds every one of them empty.
     */
    private static String[] fields = new String[]{"trip2from", "trip2to", "trip2startdate", "trip2enddate", "triparea", "daycount", "caldaycount"};

    /**
     * Registers the save bar click and the F7 filters for travelers, cost company and cost center,
     * each of which is configured from model values at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BAR_SAVE);
        setTravelsF7Filter();
        setCostCompanyF7Filter();
        setCostCentorF7Filter();
    }

    /**
     * The cost center selection filter is built from this view; nothing is registered when the
     * layout has no travelcostcenter control.
     */
    private void setCostCentorF7Filter() {
        BasedataEdit costCenterF7 = (BasedataEdit) this.getControl("travelcostcenter");
        if (costCenterF7 != null) {
            BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(getView());
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    /**
     * The filter is added only when the control exists and travelcostdept already has a value; the
     * listener gets the primary keys of the cost department and of company, the latter read from
     * this form's model.
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("travelcostcompany");
        Object costDept = this.getModel().getValue("travelcostdept");
        Object company = this.getModel().getValue("company");
        if (costCompanyF7 != null && costDept != null) {
            BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(
                    ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
            costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
        }
    }

    /**
     * Company and org come from the parent bill, and the helper configures the trip2travelers
     * selection filter from them.
     */
    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = (MulBasedataEdit) this.getControl("trip2travelers");
        DynamicObject company = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header values must be copied before the entry is built, because initEntryRow and
        // initEntryData read currency, costcompany, costdept, headhappendate and headexpenseitem
        // from this form's own model.
        this.initHeadFieldValue();
        this.initEntryData();

        //设置移动领域显示状态
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        // In view status, rows whose comment is blank get that field hidden instead of shown
        // empty.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.hideField("comment");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // index is the parent row being edited, or -1 or null when a new row is being added.
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        Object objStatus = getView().getParentView().getModel().getValue("billstatus");
        String billStatus = (String) objStatus;
        DynamicObject tripExpenseItem = (DynamicObject) this.getModel().getValue("expenseitem", 0, 0);
        // Recalculation runs only if every test holds: parent billstatus is "A" or "D"; the row-0
        // expense item has attribute "1" and ctrltype "1"; index is given and is either -1 or
        // points at a parent row with no trip2to; and orientryamount is non-null.
        if (StringUtils.equalsAny(billStatus, "A", "D")
                && (tripExpenseItem != null
                && StringUtils.equals("1", tripExpenseItem.getString("attribute"))
                && StringUtils.equals("1", tripExpenseItem.getString("ctrltype")))
                && index != null && (index == -1
                || this.getView().getParentView().getModel().getValue("trip2to", index, 0) == null)
                && this.getModel().getValue("orientryamount") != null) {
            this.getModel().beginInit();
            Boolean isOpenHighSeasonStd;
            // The high-season standard is used only when all three flags isopentripstd,
            // tripstandcon and isopenhighseasontripstd are true on this form's data.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            isOpenHighSeasonStd = dataEntity.getBoolean("isopentripstd")
                    && dataEntity.getBoolean("tripstandcon")
                    && dataEntity.getBoolean("isopenhighseasontripstd");
            // The standard amount total of row 0 replaces the original-currency amount, so the row
            // starts at the maximum allowed by the standard.
            BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd,
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0));
            this.getModel().setValue("orientryamount", oriMaxStdAmount, 0);

            // Same chain as the orientryamount branch of propertyChanged: local amount from the
            // exchange rate, then tax amount, then deductible tax, whose flag is a nonzero tax
            // rate. Because all of it runs between beginInit and endInit, the entry view is
            // refreshed explicitly afterwards.
            this.refreshEntryAmount(this.getModel(), "orientryamount", "entryamount", "exchangerate",
                    0);
            AmountChangeUtil.updateTaxAmount(this.getView(), 0, -1, false);
            BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", 0, -1);
            if (null == taxRate) {
                taxRate = BigDecimal.ZERO;
            }
            OffsetUtils.updateDeductibleTax(this.getView(), 0, -1, BigDecimal.ZERO.compareTo(taxRate) != 0,
                    "orientryappamount");
            this.getModel().endInit();
            getView().updateView("entryentity");
        }
        Object company = this.getView().getParentView().getModel().getValue("company");
        // The cost company field's editability is set only while the parent bill status is "A";
        // otherwise it keeps its default state.
        if (billStatus != null && StringUtils.equals(billStatus, "A")) {
            setCostCompanyEnable(company, 0);
        }
        // When the parent company's trip reimbursement date range parameter is "0", both trip
        // dates are capped at today's date.
        if (StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(this.getView()
                .getParentView().getModel().getValue("company"))), "0")) {
            DateEdit tripStartDate = (DateEdit) this.getControl("trip2startdate");
            DateEdit tripEndDate = (DateEdit) this.getControl("trip2enddate");
            LocalDate now = LocalDate.now();
            tripStartDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
            tripEndDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }

        Object costorgusemodeObj = this.getModel().getValue("costorgusemode");
        // Only a String costorgusemode is considered; any other type, including null, leaves the
        // cost center visible.
        if (costorgusemodeObj instanceof String) {
            String costOrgUseMode = (String) costorgusemodeObj;
            int costCompanyshowType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
            // Row 0's travelcostcenter is hidden when the company's expense assume show type is 1
            // or 3 and costorgusemode is "1" or "2", for example type 3 with mode "2".
            if ((costCompanyshowType == 1 || costCompanyshowType == 3)
                    && (StringUtils.equals(costOrgUseMode, "1")
                    || StringUtils.equals(costOrgUseMode, "2"))) {
                CardEntry entry = (CardEntry) this.getControl("entryentity");
                if (entry != null) {
                    entry.setChildVisible(false, 0, new String[]{"travelcostcenter"});
                }
            }
        }
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        IDataModel iDataModel = getModel();
        // Applies the workflow editability rules from the show parameters to this model, passing 3
        // as the helper's mode argument.
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(getView(),mapCustomParam,iDataModel, 3);
    }

    /**
     * Only the value "0" disables travelcostcompany on row i; any other value, including null,
     * enables it. For example, "1" enables the field and "0" locks it.
     */
    private void setCostCompanyEnable(Object company, int i) {
        String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "enablecostcompanyedit");
        if (!StringUtils.equals("0", enableCostCompanyEdit)) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{"travelcostcompany"});
        } else {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"travelcostcompany"});
        }
    }

    /**
     * Walks every entry row and hides fieldName where its value is a blank String. The cast
     * assumes the field holds text.
     */
    private void hideField(String fieldName) {
        CardEntry accountCard = (CardEntry) this.getControl("entryentity");
        int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            if (StringUtils.isBlank((String) this.getModel().getValue(fieldName, rowIndex))) {
                accountCard.setChildVisible(false, rowIndex, new String[]{fieldName});
            }
        }
    }

    /**
     * Copies the listed header fields from the parent bill; with no parent view, the header is
     * left at its defaults.
     */
    protected void initHeadFieldValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            this.setValue(pModel, "currency", "iscurrency", "company", "org", "billstatus", "isopentripstd",
                    "isopenhighseasontripstd", "tripstandcon", "isnoctrltripvhcctrlv", "istravelers",
                    "ismulwayto", "travelerssamestd", "ismultiexpitem", "costdept", "costcompany",
                    "headhappendate", "headexpenseitem", "itemamountedit", "bizdate", "costorgusemode","automapinvoice");
        }
    }

    /**
     * A field is copied only when the parent model defines a property of that name, so header
     * fields the parent lacks are skipped silently rather than failing.
     */
    private void setValue(IDataModel pModel, String... fields) {
        for (String field : fields) {
            if (pModel.getProperty(field) != null) {
                this.getModel().setValue(field, pModel.getValue(field));
            }
        }
    }

    protected void initEntryData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");

        // New row mode: row 0, which already exists in a freshly created model, is seeded rather
        // than copied.
        if (index == null || index == -1) {
            this.initEntryRow(0);
        } else {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                this.getModel().beginInit();
                // Edit mode: the parent row at index is added to this model, and its position here
                // is used for every later write.
                DynamicObjectCollection entryColl = parentView.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                int newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), "entryentity", entryColl.get(index), true);
                // A missing display string for the trip standard falls back to the parent row's
                // tripstdshow value.
                if (StringUtils.isEmpty((String) this.getModel().getValue("tripstdshowstr", newRowIndex))) {
                    this.getModel().setValue("tripstdshowstr", entryColl.get(index).get("tripstdshow"), newRowIndex);
                }
                // Cost company, cost department and happen date that are still empty fall back to
                // the header values copied by initHeadFieldValue.
                if (getModel().getValue("travelcostcompany") == null) {
                    this.getModel().setValue("travelcostcompany", getModel().getValue("costcompany"), newRowIndex);
                }
                if (getModel().getValue("travelcostdept") == null) {
                    this.getModel().setValue("travelcostdept", getModel().getValue("costdept"), newRowIndex);
                }
                if (getModel().getValue("travelhappendate") == null) {
                    this.getModel().setValue("travelhappendate", getModel().getValue("headhappendate"), newRowIndex);
                }
                if (getModel().getValue("travelexpenseitem") == null) {
                    // With multiple expense items allowed, the head expense item is not pushed
                    // into the row. The quota control department is still derived from the head
                    // item and cost department whenever travelexpenseitem was empty.
                    Boolean ismultiexpite = false;
                    if (getModel().getProperty("ismultiexpitem") != null) {
                        ismultiexpite = (Boolean) getModel().getValue("ismultiexpitem");
                    }
                    if (!ismultiexpite) {
                        this.getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"),
                                newRowIndex);
                    }
                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)getModel().getValue("headexpenseitem"),(DynamicObject)getModel().getValue("costdept"),getModel());
                    getModel().setValue("travelquotactldept",quotaCtrlDeptId,newRowIndex);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity", newRowIndex);
            }
        }

        // Borrowing trip values is skipped in view status, so opening a row read-only never
        // changes its data.
        if (!OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.fillTripValue();
        }
    }

    /**
     * Only rows whose seven trip fields are all empty are filled, and rows whose expense item has
     * an "other" attribute are left alone, since those need no route. The source is the nearest
     * complete parent row found by getHadValueEntry.
     */
    private void fillTripValue() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                if (this.bothnull(entry, fields)) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    if (expenseitem != null && ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"))) {
                        continue;
                    }
                    DynamicObject hadValueEntry = getHadValueEntry(parentView);
                    if (hadValueEntry != null) {
                        copyvalue(entry, hadValueEntry, fields);
                    }
                }

            }
        }
    }

    /**
     * Returns true only when every listed field is null, a numeric zero (Integer, Long or
     * BigDecimal) or an empty String. For example, trip2from null with daycount 0 gives true, but
     * daycount 3 gives false. An empty field list gives true.
     */
    private boolean bothnull(DynamicObject entry, String... fields) {
        boolean bothnull = true;
        for (String field : fields) {
            boolean isnull = false;
            Object value = entry.get(field);
            if (value == null) {
                isnull = true;
            } else if (value instanceof Integer && ((Integer) value) == 0) {
                isnull = true;
            } else if (value instanceof Long && ((Long) value).compareTo(0L) == 0) {
                isnull = true;
            } else if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                isnull = true;
            } else if (value instanceof String && StringUtils.isEmpty((String) value)) {
                isnull = true;
            }
            bothnull = bothnull && isnull;
        }
        return bothnull;
    }

    /**
     * Values are set directly on the data entity rather than through the model's setValue, so this
     * plugin's propertyChanged handlers do not run for the copied fields.
     */
    private void copyvalue(DynamicObject entry, DynamicObject hadValueEntry, String... fields) {
        for (String field : fields) {
            entry.set(field, hadValueEntry.get(field));
        }
    }

    /**
     * Scans the parent's rows backwards, starting at index itself or at the last row in new row
     * mode, and returns the first row with a positive orientryamount, an end date and a
     * destination. For example, with 3 parent rows and index -1, the scan starts at row 2; if row
     * 2 has amount 0 and row 1 has 500 with both fields set, row 1 is returned. With no parent
     * rows, the loop is skipped and null is returned.
     */
    protected DynamicObject getHadValueEntry(IFormView parentView) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        DynamicObjectCollection parentColl = parentView.getModel().getDataEntity(true)
                .getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        if (index == null || index == -1) {
            index = parentColl.size() - 1;
        }
        for (int i = index; i >= 0; i--) {
            DynamicObject entry = parentColl.get(i);
            if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0
                    && entry.get("trip2enddate") != null
                    && entry.get("trip2to") != null) {
                return entry;
            }
        }
        return null;
    }

    private void initEntryRow(int i) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Each new row starts in the header currency at exchange rate 1 with the expense item
        // passed in the tripexpenseitem custom parameter; cost, date and quota department defaults
        // come from the header.
        this.getModel().setValue("entrycurrency", (currency == null ? null : currency.getPkValue()), i);
        this.getModel().setValue("exchangerate", BigDecimal.ONE, i);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("expenseitem", formShowParameter.getCustomParam("tripexpenseitem"), i);

        this.getModel().setValue("travelcostcompany", getModel().getValue("costcompany"), i);
        this.getModel().setValue("travelcostdept", getModel().getValue("costdept"), i);
        this.getModel().setValue("travelhappendate", getModel().getValue("headhappendate"), i);
        this.getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"), i);
        Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("headexpenseitem"), (DynamicObject) getModel().getValue("costdept"), getModel());
        this.getModel().setValue("travelquotactldept", quotaCtrlDeptId, i);

        DynamicObject expenseItem = (DynamicObject) getModel().getValue("expenseitem", i);
        // Applies the item's tax rate and offset default to the new row. itemfrom is marked Manual
        // so that later expense item changes in propertyChanged take the manual tax branch.
        this.refreshTaxOfItem(i, expenseItem);
        this.getModel().setValue("itemfrom", ItemFrom.Manual.getValue());

        this.initTravels(i);
    }

    /**
     * The new row's travelers default to the parent bill's applier alone, passed as a one-element
     * primary key array.
     */
    protected void initTravels(int rowIndex) {
        Object applier = this.getView().getParentView().getModel().getValue("applier");
        this.getModel().setValue("trip2travelers", new Long[]{ErCommonUtils.getPk(applier)}, rowIndex);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //按钮点击事件
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BAR_SAVE.equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // requiredProps has already shown a tip for the first missing field; nothing is
            // written back and the form stays open.
            if (this.requiredProps(entryEntity)) {
                // 必填项未填写，不回写
                return;
            }
            IFormView parentView = this.getView().getParentView();
            DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
            DynamicObjectCollection parentEntry = parentDataEntity.getDynamicObjectCollection("tripentry").get(0)
                    .getDynamicObjectCollection("entryentity");
            FormShowParameter param = this.getView().getFormShowParameter();
            Integer rowIndex = (Integer) param.getCustomParam("index");
            int rowNum = 0;
            // New row mode: the entry is copied into the parent collection, and the last parent
            // row is taken as the new one. Its seq becomes the row count; for example, with 2
            // parent rows before the copy, rowIndex becomes 2 and seq becomes 3.
            if (rowIndex == null || rowIndex == -1) {
                EntryCopyUtil.copyColl2TargetColl(parentEntry, entryEntity);
                rowIndex = parentEntry.size() - 1;
                parentEntry.get(rowIndex).set("seq", parentEntry.size());
                // expenseitem and highseasondaycount are written through the parent model, so the
                // parent's own change handling sees them, unlike the plain data copy.
                parentView.getModel().setValue("expenseitem", this.getModel().getValue("expenseitem", 0), rowIndex, 0);
                parentView.getModel().setValue("highseasondaycount",
                        this.getModel().getValue("highseasondaycount", 0), rowIndex, 0);
                // The parent's first row also sets the bill's head expense item, written inside
                // the parent's init bracket.
                if (rowIndex == 0) {
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem",
                            this.getModel().getValue("travelexpenseitem", 0), (int) rowIndex, 0);
                    parentView.getModel().endInit();
                }
                rowNum = rowIndex;
            } else {
                // Edit mode: the key trip fields are written through the parent model; every other
                // field is copied directly, with those keys and seq excluded so they are not
                // overwritten.
                int index = (int) this.getView().getFormShowParameter().getCustomParam("index");
                rowNum = index;
                parentView.getModel().setValue("expenseitem", this.getModel().getValue("expenseitem", 0), index, 0);
                parentView.getModel().setValue("trip2startdate", this.getModel().getValue("trip2startdate", 0), index, 0);
                parentView.getModel().setValue("trip2enddate", this.getModel().getValue("trip2enddate", 0), index, 0);
                parentView.getModel().setValue("caldaycount", this.getModel().getValue("caldaycount", 0), index, 0);
                parentView.getModel().setValue("highseasondaycount",
                        this.getModel().getValue("highseasondaycount", 0), index, 0);
                if (index == 0) {
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem",
                            this.getModel().getValue("travelexpenseitem", 0), index, 0);
                    parentView.getModel().endInit();

                }
                EntryCopyUtil.copyDynamicObject(entryEntity.get(0), parentEntry.get(index),
                        Sets.newHashSet(new String[]{"seq", "expenseitem", "trip2startdate", "trip2enddate",
                                "highseasondaycount", "caldaycount"}));
            }
            // 触发行程金额其他字段计算
            BigDecimal val = (BigDecimal) getModel().getValue("exchangerate", 0);
            // The parent reacts to exchangerate changes, so setting the rate to a different value
            // and then back forces its amount fields to recompute. For example, 1 becomes 1.01 and
            // then 1 again, leaving the stored rate unchanged.
            parentView.getModel().setValue("exchangerate", val.add(new BigDecimal("0.01")), rowNum, 0);
            // 重置正确的值
            parentView.getModel().setValue("exchangerate", val, rowNum, 0);

            // The parent receives the row position actually written, so in new row mode it gets
            // the appended index instead of -1.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("index", rowIndex);
            this.getView().returnDataToParent(map);
            this.getView().sendFormAction(parentView);
            // Sets the TRIPSTD_GRID_MOB flag in the action-local cache before the parent view is
            // refreshed and this form closes.
            ActionLocalCache.get().put(CreateAssignOtherNoEnum.TRIPSTD_GRID_MOB.getVal(), true);
            parentView.updateView();
            this.getView().close();
        }
    }


    /**
     * Checks rows in order and stops at the first problem, showing one tip and returning true. The
     * order of checks is expense item, departure place for vehicle items, destination unless
     * "other", trip period unless "other", then travelers unless "other".
     */
    private boolean requiredProps(DynamicObjectCollection entrys) {
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
            if (expenseitem == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请填写“差旅项目”。",
                                "TripReimburseNewSecondViewMobPlugin_0", "fi-er-formplugin", new Object[0]));
                return true;
            } else {
                DynamicObject bill = this.getModel().getDataEntity();
                Long companyId = (Long) bill.getDynamicObject("company").getPkValue();
                SystemParamterUtil.isEnableTripStandard(companyId);
                // An item can be vehicle and "other" at once only if both attribute lists share a
                // value; the departure check uses the vehicle list alone.
                boolean isVehicle = this.vehicleAttibute(expenseitem);
                boolean isOther = this.otherAttibute(expenseitem);

                if (entry.get("trip2from") == null && isVehicle) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写“出发地”。", "TripReimburseNewSecondViewMobPlugin_1", "fi-er-formplugin",
                                    new Object[0]));
                    return true;
                } else if (entry.get("trip2to") == null && !isOther) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写“目的地”。", "TripReimburseNewSecondViewMobPlugin_2", "fi-er-formplugin",
                                    new Object[0]));
                    return true;
                } else {
                    // An "other" item passes the period check without dates, and an empty traveler
                    // list is then tolerated through continue.
                    if (entry.get("trip2startdate") != null && entry.get("trip2enddate") != null || isOther) {
                        if (entry.get("trip2travelers") == null || entry.get("trip2travelers") instanceof MulBasedataDynamicObjectCollection
                                && ((MulBasedataDynamicObjectCollection) entry.get("trip2travelers")).size() == 0) {
                            if (isOther) {
                                continue;
                            }
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("请填写“出差人”。", "TripReimburseNewSecondViewMobPlugin_4",
                                            "fi-er-formplugin", new Object[0]));
                            return true;
                        }
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请填写“行程期间”。", "TripReimburseNewSecondViewMobPlugin_3",
                                        "fi-er-formplugin", new Object[0]));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first ChangeData is handled, so its row index and parent row index drive every
        // branch below.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) getView().getParentView().getModel().getValue("company");
        switch (propName) {
            case "trip2travelers":
                DynamicObjectCollection travelers = (DynamicObjectCollection) valueSet[0].getNewValue();
                // The traveler count follows the selection; a cleared selection gives 0.
                model.setValue("trip2travelerscount", travelers == null ? 0 : travelers.size(), rowIndex);
                break;
            case "trip2startdate":
                // The day count is recomputed from the new start date and the row's current end
                // date. The exchange rate is refetched only when the company's exchange rate
                // source parameter is 2 and the row has a currency.
                Date startDate = (Date) valueSet[0].getNewValue();
                Date endDate = (Date) this.getModel().getValue("trip2enddate", rowIndex);
                this.setTripDays(startDate, endDate, rowIndex);
                if(company!=null) {
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    DynamicObject currency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
                    if (currency != null && exchangeRateFrom == 2) {
                        this.setExchangeRate(model, currency, rowIndex);
                    }
                }
                break;
            case "trip2enddate":
                // Mirror of the start date branch: days from the stored start and the new end. The
                // rate is refetched only when the source parameter is 3.
                Date endDate1 = (Date) valueSet[0].getNewValue();
                Date startDate1 = (Date) this.getModel().getValue("trip2startdate", rowIndex);
                this.setTripDays(startDate1, endDate1, rowIndex);
                if(company!=null) {
                    int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
                    DynamicObject currency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
                    if (currency != null && exchangeRateFrom == 3) {
                        this.setExchangeRate(model, currency, rowIndex);
                    }
                }
                break;
            case "airportconstructionfee":
            case "taxrate":
                // A new fee or tax rate recalculates the tax amount for the changed row, with the
                // flag argument true.
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentRowIndex, true);
                break;
            case "orientryamount":
                // The local amount is refreshed from the new original amount using the row's
                // exchange rate and quote type. Tax and deductible tax follow, each flagged by
                // whether the tax rate is nonzero; a null rate counts as 0.
                AmountUtils.refreshCurrAmount(this.getModel(),
                        (BigDecimal) newValue,
                        "entryamount", "exchangerate", "detailquotetype", rowIndex, parentRowIndex);
                BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentRowIndex);
                if (taxRate == null) {
                    taxRate = BigDecimal.ZERO;
                }
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentRowIndex,
                        taxRate.compareTo(BigDecimal.ZERO) != 0);
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex,
                        BigDecimal.ZERO.compareTo(taxRate) != 0, "orientryappamount");
                break;
            case "exchangerate":
                // Recomputes the local amount from the original amount with the new rate.
                this.refreshEntryAmount(this.getModel(), "orientryamount", "entryamount", "exchangerate", rowIndex);
                break;
            case "taxamount":
                // A manual tax amount edit updates related tax fields with the flag false, then
                // deductible tax with the property name passed as its source.
                AmountChangeUtil.updateTaxAmount(this.getView(), rowIndex, parentRowIndex, false);
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex, false, propName);
                break;
            case "offset":
                BigDecimal taxRate1 = (BigDecimal) this.getModel().getValue("taxrate", rowIndex, parentRowIndex);
                if (null == taxRate1) {
                    taxRate1 = BigDecimal.ZERO;
                }
                // Toggling offset recomputes deductible tax, flagged by a nonzero tax rate.
                OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex,
                        BigDecimal.ZERO.compareTo(taxRate1) != 0, propName);
                break;
            case "entrycurrency":
                DynamicObject currency = (DynamicObject) valueSet[0].getNewValue();
                // A cleared currency is put back to the previous value and the handler stops, so
                // no rate lookup runs with a null currency.
                if (currency == null) {
                    // 币别不允许为空
                    model.setValue("entrycurrency", valueSet[0].getOldValue());
                    return;
                }
                ErCommonUtils.getPk(currency.getPkValue());
                this.setExchangeRate(model, currency, rowIndex);
                break;
            case "expenseitem": {
                // A cleared expense item is restored to its previous value, because every row
                // needs one.
                if (valueSet[0].getNewValue() == null) {
                    this.getModel().setValue("expenseitem", valueSet[0].getOldValue(), valueSet[0].getRowIndex());
                    break;
                }
                DynamicObject expenseItemDO = (DynamicObject) valueSet[0].getNewValue();
                IFormView parentView = this.getView().getParentView();
                IDataModel parentModel = parentView.getModel();
                DynamicObject parentDataEntity = parentModel.getDataEntity(true);
                DynamicObjectCollection parentEntry = parentDataEntity.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
                FormShowParameter param = this.getView().getFormShowParameter();
                Integer pRowIndex = (Integer) param.getCustomParam("index");
                // In new row mode the parent row is assumed to be the last one, matching where the
                // save click appends it. With an empty parent entry this yields -1, and the
                // invoice branch below is skipped.
                if (pRowIndex == null || pRowIndex == -1) {
                    pRowIndex = parentEntry.size() - 1;
                }
                String itemFrom = valueSet[0].getDataEntity().getString("itemfrom");
                // Manual rows take tax rate and offset from the item. Rows from the invoice cloud
                // derive offset from the invoices linked to the parent row instead.
                if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                    this.refreshTaxOfItem(rowIndex, expenseItemDO);
                } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                    IDataModel pModel = this.getView().getParentView().getModel();
                    boolean itemOffset = expenseItemDO.getBoolean("isoffset");
                    boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentView.getModel());
                    if (pRowIndex != null && pRowIndex != -1) {
                        DynamicObject itemEntry = parentEntry.get(pRowIndex);
                        Long entryId = ErCommonUtils.getPk(itemEntry);
                        boolean invoiceOffset;
                        // The automapinvoice flag selects the lookup of auto-mapped or
                        // non-auto-mapped invoices for that row's id.
                        if ((Boolean) pModel.getValue("automapinvoice")) {
                            List<DynamicObject> invoiceEntry = InvoiceUtils.getAutoInvoiceItemByItemId(pModel, entryId);
                            invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                        } else {
                            List<DynamicObject> invoiceEntry = InvoiceUtils.getNonAutoInvoiceItemByItemId(pModel, entryId);
                            invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                        }
                        // Offset ends true only when the item allows it, the linked invoices allow
                        // it and the taxpayer can deduct. If any of the three is false, offset is
                        // false.
                        invoiceOffset = invoiceOffset && isOrgOffset;
                        logger.info("rowIndex:" + rowIndex + ", invoiceOffset:" + invoiceOffset);
                        boolean isOffset = itemOffset && invoiceOffset;
                        this.getModel().setValue("offset", isOffset, rowIndex);
                    }
                }
                break;
            }
            case "deductibletax": {
                // A deductible tax that fails the check against the row's tax amount is reverted
                // to the old value.
                BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount", rowIndex);
                if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) newValue)) {
                    getModel().setValue("deductibletax", oldValue, rowIndex);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks up the rate from system parameters using the parent's company, cost company and
     * business date, converting the row currency to this form's currency. A missing quote type
     * defaults to "0" and a missing rate defaults to 1. Both are written without a row index.
     */
    private void setExchangeRate(IDataModel model, DynamicObject currency, int rowIndex) {
        Long orcCurrencyId = ErCommonUtils.getPk(currency.getPkValue());
        //获取公司
        Object company = this.getView().getParentView().getModel().getValue("company");
        //获取费用承担公司
        Object costcompany = this.getView().getParentView().getModel().getValue("costcompany");
        //获取业务日期
        Object bizdate = this.getView().getParentView().getModel().getValue("bizdate");
        Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costcompany,
                orcCurrencyId, ErCommonUtils.getPk(getModel().getValue("currency_Id")),
                model.getEntryEntity("entryentity").get(rowIndex), bizdate, 2);
        String detailQuoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"),
                BigDecimal.ONE);

        model.setValue("detailquotetype", detailQuoteType);
        model.setValue("exchangerate", exchangeRate);
    }

    /**
     * 费用项目开票设置了允抵，默认勾选，否则不选中
     */
    private void refreshTaxOfItem(int rowIndex, DynamicObject expenseItemDO) {
        IDataModel model = this.getModel();
        // Nothing is set when the view is gone.
        if (this.getView() == null) {
            return;
        }
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentModel);
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
        // The item's tax rate is always copied into the row, null included.
        BigDecimal taxRate = expenseItemDO.getBigDecimal("taxrate");
        boolean itemOffset = expenseItemDO.getBoolean("isoffset");
        model.setValue("taxrate", taxRate, rowIndex);

        //手工录入时，系统参数允许且纳税主体可抵扣，才按费用项目的允抵设置勾选
        Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        // Offset follows the item's isoffset only when the manual-add system parameter is on and
        // the taxpayer can deduct. For example, parameter true, taxpayer false and item true gives
        // offset false.
        offsetOfExpense = offsetOfExpense && isOrgOffset;
        if (offsetOfExpense) {
            model.setValue("offset", itemOffset, rowIndex);
        } else {
            model.setValue("offset", Boolean.FALSE, rowIndex);
        }
    }

    /**
     * 设置行程天数
     *
     * @param startDate
     * @param endDate
     * @param entryIndex
     */
    protected void setTripDays(Date startDate, Date endDate, int entryIndex) {
        // Days between the two dates, as computed by calcDays, are written to row entryIndex under
        // parent row 0. Either date may be null here because it comes straight from the change
        // event.
        this.getModel().setValue("daycount", CommonServiceHelper.calcDays(startDate, endDate), entryIndex, 0);
    }

    /**
     * A null or zero rate is treated as 1. Quote type "0" multiplies by the rate; any other value,
     * null included, divides. Either way the result is rounded half-down to the currency's
     * precision. For example, 100 at rate 7.1 with precision 2 gives 710.00 when multiplying, or
     * 14.08 when dividing (from 14.0845…).
     */
    private void refreshEntryAmount(IDataModel model, String oriAmountField, String amountField,
                                    String exchangeRateField, int index) {
        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateField);
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        String detailquotetype = (String) model.getValue("detailquotetype", index);
        BigDecimal amount = BigDecimal.ZERO;
        if ("0".equals(detailquotetype)) {
            amount = oriAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"),
                    BigDecimal.ROUND_HALF_DOWN);
        } else {
            amount = oriAmount.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"),
                    BigDecimal.ROUND_HALF_DOWN);
        }
        model.setValue(amountField, amount, index);
    }

    /**
     * Used by requiredProps: only items whose attribute is in the vehicle list must have a
     * departure place.
     */
    private boolean vehicleAttibute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
    }

    /**
     * Items in the "other" attribute list are exempt from destination, period and traveler checks
     * and from trip value borrowing.
     */
    protected boolean otherAttibute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
    }

    /**
     * Same membership test as the two methods above, against the subsidy attribute list.
     */
    protected boolean subsidyAttribute(DynamicObject expenseitem) {
        return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
    }
}
