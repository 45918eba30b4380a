/*
 * Fills the current trip row of an expense form from imported invoice data, then adds detail rows
 * under that trip for the expense entries. process runs updateTrip first: it fills an empty start
 * or end date and city from the earliest and latest vehicle invoices, then appends invoice
 * passengers as travelers unless a company setting blocks it. createTripItem then creates one
 * detail row per ExpenseEntryBO and passes each to the inherited genExpenseItemEntry.
 * createExpenseItemEntry overrides the base hook that fills one such row. Both steps take the trip
 * row from the model's current "tripentry" row, so that row must be selected before process runs.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 智能单创建差旅行程明细
 **/
public class CreateNewTripItemEntryServiceImpl extends CreateEntryService {

    private static final Log log = LogFactory.getLog(CreateNewTripItemEntryServiceImpl.class);

    public CreateNewTripItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * The order matters: updateTrip works on the trip row itself before createTripItem adds detail
     * rows under the same current trip row.
     */
    @Override
    public void process() {
        updateTrip();
        createTripItem();
    }

    /**
     * 更新行程所以外部的人员城市日期等
     *
     */
    private void updateTrip() {
        // Every read and write in this method targets this row index, so a different current row
        // would receive the dates, cities and travelers.
        int tripIndex = this.dataModel.getEntryCurrentRowIndex("tripentry");
        log.info("CreateNewTripItemEntryServiceImpl 当前行程行："+tripIndex);

        // Only invoices whose type is in the vehicle type set take part in the date and city logic
        // below; the traveler step later uses all invoices.
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        List<InvoiceEntryBO> vehicleInvoice = invoiceEntryBOs.stream().filter(invoice -> {
            return vehicleInvoiceTypes.contains(invoice.getInvoiceType());
        }).collect(Collectors.toList());

        // Both Optionals are empty when no vehicle invoice exists, and then neither date nor city
        // is touched.
        Optional<InvoiceEntryBO> minDateInvoiceBo = vehicleInvoice.stream().min(Comparator.comparing(InvoiceEntryBO::getCarrierDate));
        Optional<InvoiceEntryBO> maxDateInvoiceBo = vehicleInvoice.stream().max(Comparator.comparing(InvoiceEntryBO::getCarrierDate));

        // A start date the user already entered is kept; only an empty one is filled from the
        // earliest invoice.
        Object oldStarDate = this.getValueIfExist("startdate", tripIndex);
        if (oldStarDate == null) {
            if (minDateInvoiceBo.isPresent()) {
                InvoiceEntryBO invoiceEntryBO = minDateInvoiceBo.get();
                this.setValueIfExist("startdate", invoiceEntryBO.getCarrierDate(), tripIndex);
                // The city name goes through subStringCity before lookup. When several cities
                // match, the first is used. When none match, "from" stays unchanged even though
                // the date was set.
                String startCity = subStringCity(invoiceEntryBO.getStartCity());
                List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(startCity);
                if (CollectionUtils.isNotEmpty(startCityDOs)) {
                    DynamicObject startCityObj = startCityDOs.get(0);
                    this.setValueIfExist("from", startCityObj.getPkValue(), tripIndex);
                }
            }
        }


        // Mirrors the start-date step, using the latest invoice's carrier date and destination
        // city for "to".
        Object oldEndDate = this.getValueIfExist("enddate", tripIndex);
        if (oldEndDate == null) {
            if (maxDateInvoiceBo.isPresent()) {
                InvoiceEntryBO invoiceEntryBO = maxDateInvoiceBo.get();
                this.setValueIfExist("enddate", invoiceEntryBO.getCarrierDate(), tripIndex);
                String destCity = subStringCity(invoiceEntryBO.getDestCity());
                List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(destCity);
                if (CollectionUtils.isNotEmpty(endCityDOs)) {
                    DynamicObject endCityObj = endCityDOs.get(0);
                    this.setValueIfExist("to", endCityObj.getPkValue(), tripIndex);
                }
            }
        }
        /* =======================更新同行人===========================*/

        //补助规则中的可报金额控制默认为不控制|发票中的人员必须放在同行人中
        DynamicObject tripExpenseItem = (DynamicObject) this.getValueIfExist("tripexpenseitem", tripIndex);
        // Defaults to "0" when the trip expense item is empty or lacks the property. The early
        // return below then cannot happen.
        String reimAmountCtl = "0";
        if (tripExpenseItem != null && tripExpenseItem.containsProperty("isreimburseamountctl")) {
            reimAmountCtl = tripExpenseItem.getString("isreimburseamountctl");
        }

        Object company = this.getValueIfExist("company");
        List<String> empCltBillList = SystemParamterUtil.getEmpCltBillList(ErCommonUtils.getPk(company));

        // The method returns here only when amount control is on and the company's bill list
        // contains er_tripreimburse_cardgrid. The dates and cities set above remain, but no
        // travelers are added.
        if (!"0".equalsIgnoreCase(reimAmountCtl) && empCltBillList.contains("er_tripreimburse_cardgrid")) {
            //可报金额控制控制 并且 有启用个人借款 单据配置 ,智能单出行行程不能出现同行人
            return;
        }

        DynamicObjectCollection oldTravelers = (DynamicObjectCollection) this.getValueIfExist("travelers", tripIndex);
        // Names are taken from every invoice, not just vehicle ones. Repeated names are passed to
        // the user lookup as they are.
        List<String> passengers = invoiceEntryBOs.stream().map(bo -> {
            return bo.getPassengerName();
        }).collect(Collectors.toList());

        // This is skipped when there are no passengers or the row has no travelers collection.
        if (CollectionUtils.isNotEmpty(passengers) && oldTravelers != null) {
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject) this.getValueIfExist("company"), (DynamicObject) this.getValueIfExist("org"));
            List<DynamicObject> userObjs = UserServiceHelper.getUserByNames(passengers, travelerQFilter);
            if (CollectionUtils.isNotEmpty(userObjs)) {
                // Each matched user is appended after the existing travelers without checking for
                // one already listed.
                for (DynamicObject userObj : userObjs) {
                    DynamicObject dynamicObject = oldTravelers.addNew();
                    dynamicObject.set("fbasedataid", userObj);
                    dynamicObject.set("fbasedataid_id", userObj.getPkValue());
                }
                // The modified collection is written back through setValueIfExist so the model
                // sees the change.
                this.setValueIfExist("travelers", oldTravelers, tripIndex);
            }
        }

    }


    private void createTripItem() {
        int tripIndex = this.dataModel.getEntryCurrentRowIndex("tripentry");

        List<ExpenseEntryBO> expenseEntryBOs = this.invoiceContext.getExpenseEntryBOs();
        for (int index = 0; index < expenseEntryBOs.size(); index++) {
            // 行程明细处理
            int rowIndex = this.dataModel.createNewEntryRow("entryentity");
            this.genExpenseItemEntry(this.invoiceContext, expenseEntryBOs.get(index), rowIndex, tripIndex);
        }
    }

    @Override

    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateNewTripItemEntryServiceImpl 差旅明细信息: " + expenseEntryBO + "， 行程："+parentIndex+", 明细："+rowIndex);
       // 将收集到的数据 与 ExpenseEntryBO 相关的数据设置到 明细里
        DynamicObject tripEntryObj =
            this.dataModel.getEntryEntity("tripentry").get(parentIndex);

        // The row object is fetched from the trip's own detail collection so its id can be set to
        // the entry id from the business object.
        DynamicObject tripItemObj =
            tripEntryObj.getDynamicObjectCollection("entryentity").get(rowIndex);
        tripItemObj.set("id", expenseEntryBO.getEntryId());


        // 从智能单导入数据，设置数据来源字段
        this.setValueIfExist("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, parentIndex);
        this.setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceTypeId(), rowIndex, parentIndex);
        this.setValueIfExist("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex, parentIndex);
        this.setValueIfExist("entrycurrency", Long.valueOf((expenseEntryBO.getEntryCurrencyId())), rowIndex, parentIndex);

        // 先重置 offset，再赋值 触发事件做一些处理
        this.dataModel.beginInit();
        this.setValueIfExist("offset", Boolean.valueOf((!expenseEntryBO.getIsOffset())), rowIndex, parentIndex);
        this.dataModel.endInit();

        this.setValueIfExist("offset", expenseEntryBO.getIsOffset(), rowIndex, parentIndex);
        this.setValueIfExist("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
        this.setValueIfExist("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex, parentIndex);

        // With isOrgOffset, the tax rate is stored as a percentage: 0.06 from the business object
        // becomes 6.00. Otherwise all tax fields are zero and the no-tax amount equals the total.
        if (isOrgOffset) {
            this.setValueIfExist("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex, parentIndex);
            this.setValueIfExist("taxamount", expenseEntryBO.getTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex, parentIndex);

        } else {
            this.setValueIfExist("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("taxamount", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("notaxamount", expenseEntryBO.getTotalAmount(), rowIndex, parentIndex);
            this.setValueIfExist("deductibletax", BigDecimal.ZERO, rowIndex, parentIndex);
            this.setValueIfExist("iteminoutamount", BigDecimal.ZERO, rowIndex, parentIndex);
        }
        // 同行人
        DynamicObjectCollection oldTravelers = (DynamicObjectCollection) this.getValueIfExist("trip2travelers", rowIndex, parentIndex);
        List<String> passengers = expenseEntryBO.getPassengers();

        if (CollectionUtils.isNotEmpty(passengers) && oldTravelers != null) {
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter((DynamicObject) this.getValueIfExist("company"), (DynamicObject) this.getValueIfExist("org"));
            List<DynamicObject> userObjs = UserServiceHelper.getUserByNames(passengers, travelerQFilter);
            if (CollectionUtils.isNotEmpty(userObjs)) {
                for (DynamicObject userObj : userObjs) {
                    DynamicObject dynamicObject = oldTravelers.addNew();
                    dynamicObject.set("fbasedataid", userObj);
                    dynamicObject.set("fbasedataid_id", userObj.getPkValue());
                }
                this.setValueIfExist("trip2travelers", oldTravelers, rowIndex, parentIndex);
            }
        }

        this.setValueIfExist("isvactax", expenseEntryBO.getIsSpecialInvoice(), rowIndex, parentIndex);
        this.setValueIfExist("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex, parentIndex);
        // abbreviate caps the stored text at 129 characters. A longer union string keeps its first
        // 126 characters plus "...".
        this.setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex, parentIndex);
        this.setValueIfExist("comment", expenseEntryBO.getRemark(), rowIndex, parentIndex);

        // Seat grades are filled last, after the expense item has been set on the row, because
        // genSeatGrade reads that field.
        genSeatGrade(expenseEntryBO, rowIndex, parentIndex);
    }

    /**
     * getSeatGradle returns seat grade names and puts an attribute value into attrRef. Nothing
     * changes unless both are non-empty.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseItemObj = (DynamicObject) this.getValueIfExist("expenseitem", rowIndex, parentIndex);
        RefObject<String> attrRef = new RefObject<>();
        Set<String> seatGrade = getSeatGradle(expenseEntryBO, expenseItemObj, attrRef);
        if (CollectionUtils.isNotEmpty(seatGrade) && StringUtils.isNotEmpty(attrRef.getValue())) {
            DynamicObjectCollection mulSeatGrades = (DynamicObjectCollection) this.getValueIfExist("mulseatgrade", rowIndex, parentIndex);
            // Nothing is added when the row has no mulseatgrade collection.
            if (mulSeatGrades != null) {
                // 赋值仓位前先清空分录mulseatgrade
                mulSeatGrades.clear();
                // The existing seat grades are already cleared at this point. If the lookup finds
                // no seats, the row ends up with an empty mulseatgrade.
                DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
                if (ArrayUtils.isNotEmpty(seatGradeArr)) {
                    for (DynamicObject dynamicObject : seatGradeArr) {
                        DynamicObject mulseatgrade = mulSeatGrades.addNew();
                        mulseatgrade.set("fbasedataid", dynamicObject);
                        mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
                    }
                }
            }
        }
    }
}
