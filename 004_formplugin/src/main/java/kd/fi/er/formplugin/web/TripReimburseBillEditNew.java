/*
 * Runs the trip reimbursement edit form and keeps the trip entries and their expense rows
 * consistent with the fields that depend on them. At registration the travelers picker is limited
 * by the bill's company and org. After data binding, the airport construction fee field is shown
 * only if the first trip entry has an airplane expense, and the trip date range may be capped at
 * today by a company parameter. Later field changes recalculate the day count, the traveler count
 * and the fee visibility. Deleting an expense row checks the fee visibility again.
 */
package kd.fi.er.formplugin.web;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

public class TripReimburseBillEditNew extends AbstractTripReimburseBillEditNew {
    private static Log logger = LogFactory.getLog(TripReimburseBillEditNew.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setTravelsF7Filter();
    }

    @Override
    protected String getBillTypeId() {
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // When the form id equals the entity id, the bill is on its own base form and null is
        // returned; any other form id is treated as a layout whose bill type is looked up.
        if(!StringUtils.equals(formShowParameter.getFormId(),this.getView().getEntityId())) {
           Object billTypeId = this.getBillTypeIdByLayOutForm(formShowParameter.getFormId());
           if(billTypeId != null) return billTypeId.toString();
        }
        return null;
    }

    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = (MulBasedataEdit)this.getControl("trip2travelers");
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Index 0 is used because no trip row has been picked yet, so the first trip entry decides
        // the initial visibility.
        this.showAirPortConstructionfee(0);
        this.setTripDateControl();

    }

    private void setTripDateControl() {
        // If the bill has no company, the current user's company is used; without either, the date
        // range stays unrestricted.
        Long companyID = ErCommonUtils.getPk(this.getModel().getValue("company"));
        if(companyID == null) {
            Map<String, Object> companyMap = CommonServiceHelper.getCompanyByUserId(RequestContext.get().getCurrUserId());
            if(companyMap != null) {
                companyID = (Long)companyMap.get("id");
            }
        }
        // Only the parameter value "0" caps the range. The cap applies to the latest selectable
        // date, so a trip cannot end after today.
        if(companyID != null && StringUtils.equals(SystemParamterUtil.getTripReimDateSelectRange(companyID), "0")) {
            DateRangeEdit tripDate = (DateRangeEdit)this.getControl("trip2tripdate");
            LocalDate now = LocalDate.now();
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }
    }

    /**
     * This uses two single-row lookups: first the form metadata id whose number equals the layout
     * form id, then the first bill type whose layout solution is that id. If either lookup finds
     * nothing, the result is null.
     */
    private Object getBillTypeIdByLayOutForm(String formId) {
        QFilter qFilter = new QFilter("number", "=", formId);
        List<Object> solutionPks = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", new QFilter[]{qFilter}, "id", 1);
        if(!solutionPks.isEmpty()) {
            qFilter = new QFilter("layoutsolution", "=", solutionPks.get(0));
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_billtype", new QFilter[]{qFilter}, "id", 1);
            if(!pks.isEmpty()) return pks.get(0);
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the change set is read, so each case handles one row at a time.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        int parentIndex = e.getChangeSet()[0].getParentRowIndex();
        Date startDate;
        Date endDate;
        switch(propName) {
            case "trip2startdate":
                startDate = (Date)newValue;
                // The other end of the date range is read from the same trip row before the days
                // are counted.
                endDate = (Date)this.getModel().getValue("trip2enddate", rowIndex, parentIndex);
                this.setTripDays(startDate, endDate, rowIndex);
                break;
            case "trip2enddate":
                endDate = (Date)newValue;
                startDate = (Date)this.getModel().getValue("trip2startdate", rowIndex, parentIndex);
                this.setTripDays(startDate, endDate, rowIndex);
                break;
            case "trip2travelers":
                IDataModel model = this.getModel();
                // The count equals the number of selected travelers; for example, three selected
                // people set the count to 3.
                if (newValue != null && !((DynamicObjectCollection) newValue).isEmpty()) {
                    model.setValue("trip2travelerscount", Integer.valueOf(((DynamicObjectCollection)newValue).size()), rowIndex, parentIndex);
                    break;
                } else {
                    // Clearing the travelers is undone by writing the old value back, so a trip
                    // row keeps at least its previous selection.
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    model.setValue("trip2travelers", oldValue, rowIndex, parentIndex);
                    return;
                }
            case "expenseitem":
                // For an expense row, the parent index is the trip entry that holds it, so only
                // that trip's rows are checked.
                this.showAirPortConstructionfee(parentIndex);
                break;
        }

    }

    protected void showAirPortConstructionfee(int TripEntryIndex) {
        this.getView().setVisible(Boolean.valueOf(this.existAirPlane(TripEntryIndex)), new String[]{"airportconstructionfee"});
    }

    protected boolean existAirPlane(int TripEntryIndex) {
        return this.existExpense(TripEntryIndex, new String[]{ErTripExpenseItemConstant.Attribute.AirPlane.getValue()});
    }

    /**
     * Walks the expense rows of the given trip entry and returns true at the first row whose
     * expense item attribute is in the given list. A trip entry with no expense rows gives false.
     */
    private boolean existExpense(int TripEntryIndex, String... attributes) {
        DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(TripEntryIndex);
        DynamicObjectCollection entryColl = tripEntry.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> entryIterator = entryColl.iterator();

        DynamicObject entry;
        do {
            if (!entryIterator.hasNext()) {
                return false;
            }

            entry = entryIterator.next();
        } while(!Arrays.asList(attributes).contains(entry.get("expenseitem.attribute")));

        return true;
    }

    protected void setTripDays(Date startDate, Date endDate, int rowIndex) {
        // The day count comes from the service helper's calculation over the two dates.
        this.getModel().setValue("daycount", CommonServiceHelper.calcDays(startDate, endDate), rowIndex, 0);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Removing an expense row can remove the last airplane item, so visibility is checked
        // again, for the current trip entry.
        if ("entryentity".equals(e.getEntryProp().getName())) {
            this.showAirPortConstructionfee(this.getModel().getEntryCurrentRowIndex("tripentry"));
        }

    }
}
