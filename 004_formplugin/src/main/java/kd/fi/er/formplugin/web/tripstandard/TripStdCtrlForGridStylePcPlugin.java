/*
 * Grid-style PC web plugin for the trip reimbursement standard, built on the abstract grid-style
 * parent. High-season columns are shown only when some detail row of the first trip entry is
 * marked high season. The standard display text that doesn't apply to a row's season is cleared.
 * After the "copyentryentityrow" operation, the copied detail rows are recalculated: day counts,
 * offset flag, tax, non-tax amount and price. beforeDoOperation stores the pre-copy detail count
 * in the page cache, and afterDoOperation reads it to find the new rows, so the two must run as a
 * pair.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 差旅管控报销标准表格风格的PC-Web端表单插件
 */
public class TripStdCtrlForGridStylePcPlugin extends AbstractTripStdCtrlForGridStylePlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "highseason":// 是否旺季
                // The columns' visibility depends on all rows of the first trip, so it is
                // recomputed after every change to a row's high-season flag.
                this.getView().setVisible(this.existHighSeason(), "highseasondaycount","highseasontripstdshow");
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Turns off F7 batch fill for the triparea lookup. This override doesn't call the parent's
        // registerListener.
        BasedataEdit f7 = (BasedataEdit) this.getControl("triparea");
        if(f7 != null){
            f7.setF7BatchFill(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(this.existHighSeason(), "highseasondaycount","highseasontripstdshow");
    }

    @Override
    protected void setTripStdShowInfo(DynamicObject entry, String attribute, int parentEntryIndex, int curEntryIndex) {
        // Runs after the parent fills the standard texts, and only when trip standard control is
        // enabled (tripstandcon and isopentripstd) and the attribute is in
        // ACCD_ALLOWANCE_ATTRIBUTE. If all computed days are high season, the normal tripstdshow
        // text is cleared. Example: caldaycount 3 with highseasondaycount 3 clears it, while 2
        // keeps it.
        super.setTripStdShowInfo(entry, attribute, parentEntryIndex, curEntryIndex);
        BigDecimal caldaycount =entry.getBigDecimal("caldaycount");
        BigDecimal highseasondaycount=entry.getBigDecimal("highseasondaycount");
        if ((this.getModel().getDataEntity().getBoolean("tripstandcon")) &&
                (this.getModel().getDataEntity().getBoolean("isopentripstd")) &&
                (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) &&
                (entry.getBoolean("highseason")) &&
                ( caldaycount != null ) &&
                ( highseasondaycount != null ) &&
                (highseasondaycount.compareTo(caldaycount)>=0 )) {
            this.getModel().setValue("tripstdshow", "", curEntryIndex, parentEntryIndex);

        }
        // A row that isn't high season has no high-season standard, so its highseasontripstdshow
        // text is cleared.
        if ((this.getModel().getDataEntity().getBoolean("tripstandcon")) &&
                (this.getModel().getDataEntity().getBoolean("isopentripstd")) &&
                (Arrays.asList(ACCD_ALLOWANCE_ATTRIBUTE).contains(attribute)) &&
                (!entry.getBoolean("highseason"))
        ) {
            this.getModel().setValue("highseasontripstdshow", "", curEntryIndex, parentEntryIndex);

        }
    }

    /**
     * 判断首行行程的明细中是否存在旺季分录
     * @return true:存在旺季分录  false:不存在旺季分录
     */
    private boolean existHighSeason() {
        // Only the first trip entry is checked. With no trip entries the result is false, so the
        // high-season columns stay hidden.
        DynamicObjectCollection tripEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntryCollction.size() <= 0) {
            return false;
        }
        DynamicObjectCollection detailEntryCollction = tripEntryCollction.get(0).getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : detailEntryCollction) {
            if (dynamicObject.getBoolean("highseason")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs){
        super.afterDoOperation(eventArgs);
        Object op = eventArgs.getSource();
        if(op instanceof CopyEntryRow && StringUtils.equals(((CopyEntryRow)op).getOperateKey(),"copyentryentityrow")){
            String entrycount = getPageCache().get("entryentitycount");
            // Relies on beforeDoOperation having cached the detail count before the copy; the
            // copied rows are the ones appended after it. Example: 3 rows before copying 2 gives
            // indexes 3 and 4. All reads and writes use trip entry 0, matching beforeDoOperation.
            int entryCount=Integer.parseInt(entrycount);
            getPageCache().remove("iscopyrow");
            Long company = ErCommonUtils.getPk(getModel().getValue("company"));
            Long costCompany = ErCommonUtils.getPk(getModel().getValue("costcompany"));
            DynamicObject tripInfo = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0);
            DynamicObjectCollection detailEntryCollction = tripInfo.getDynamicObjectCollection("entryentity");
            Boolean paramOffset = SystemParamterUtil.manuallyaddexpenseoffset(company);
            String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
            boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(getModel());
            IntStream.range(entryCount,detailEntryCollction.size()).forEach(idx->{
                Date begin = (Date)getModel().getValue("trip2startdate",idx,0);
                Date end = (Date)getModel().getValue("trip2enddate",idx,0);
                DynamicObject currency = (DynamicObject)getModel().getValue("entrycurrency",idx,0);
                BigDecimal taxRate = (BigDecimal)getModel().getValue("taxrate",idx,0);
                // The tax rate is stored as a percentage and converted to a fraction with 4
                // decimals, for example 6 becomes 0.0600. Without a currency, 10 decimal places
                // are used for amounts.
                taxRate = taxRate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
                int precision = (currency == null) ? 10 : currency.getInt("amtprecision");
                DynamicObject item = detailEntryCollction.get(idx).getDynamicObject("expenseitem");
                if (item != null) {
                    // Day counts are only recalculated when both dates are set and the expense
                    // item's attribute is "1" or "5". caldaycount is calendar days plus trip delay
                    // days, and the same delay is passed on to the high-season day calculation.
                    if (begin != null && end != null && StringUtils.equalsAny(item.getString("attribute"), new CharSequence[]{"1", "5"})) {

                        BigDecimal calDay = new BigDecimal(CommonServiceHelper.calcDays(begin, end).longValue());
                        BigDecimal tripDelayDay = this.getTripDelayDay(0, idx, company);
                        this.getModel().setValue("caldaycount", calDay.add(tripDelayDay), idx, 0);

                        this.calcuHighSeasonDay(idx, 0, true, tripDelayDay);
                    }

                    // Tax is offset only when all three hold: the company parameter allows it, the
                    // expense item allows it, and the taxpayer may deduct.
                    boolean offset = (paramOffset && item.getBoolean("isoffset") && deductibleOfTaxPayer);
                    this.getModel().setValue("offset", Boolean.valueOf(offset), idx, 0);

                    BigDecimal expenseAmountOri = (BigDecimal)getModel().getValue("orientryamount",idx,0);
                    //机建费
                    BigDecimal airportConstructionAmount = (BigDecimal)getModel().getValue("airportconstructionfee",idx,0);
                    airportConstructionAmount = ObjectUtils.defaultIfNull(airportConstructionAmount, BigDecimal.ZERO);
                    // Tax is taken out of the gross amount less the airport construction fee,
                    // using amount × rate ÷ (1 + rate). Example: 106 with no fee at 0.06 and
                    // precision 2 gives tax 6.00 and a non-tax amount of 100.00.
                    BigDecimal taxAmount = expenseAmountOri.subtract(airportConstructionAmount).multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
                    // The five amount fields are set to zero before the computed values are
                    // written.
                    getModel().setValue("taxamount", BigDecimal.ZERO,idx,0);
                    getModel().setValue("notaxamount", BigDecimal.ZERO,idx,0);
                    getModel().setValue("approvetax", BigDecimal.ZERO,idx,0);
                    getModel().setValue("deductibletax", BigDecimal.ZERO,idx,0);
                    getModel().setValue("price", BigDecimal.ZERO,idx,0);
                    BigDecimal noTaxAmount = expenseAmountOri.subtract(taxAmount);
                    getModel().setValue("taxamount", taxAmount,idx,0);
                    getModel().setValue("notaxamount", noTaxAmount,idx,0);
                    getModel().setValue("approvetax", taxAmount,idx,0);
                    getModel().setValue("deductibletax", offset ? taxAmount : BigDecimal.ZERO,idx,0);
                    InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(this.getView(), idx, 0);
                    // deductibletax is read back after the invoice-offset refresh rather than
                    // reusing the local value. With formula type "1" the price is the gross amount
                    // less deductible tax (106 − 6 = 100 when offset); otherwise it is the non-tax
                    // amount.
                    BigDecimal price = StringUtils.equals(approveTaxFormulaType, "1") ? expenseAmountOri.subtract((BigDecimal)getModel().getValue("deductibletax",idx,0)) : noTaxAmount;
                    getModel().setValue("price", price,idx,0);
                    this.entryPropertyUpdateStd(detailEntryCollction.get(idx), 0, idx, true, null);
                }
            });
            // The cached count is removed so it isn't reused by a later copy.
            getPageCache().remove("entryentitycount");
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object op = args.getSource();
        // Records the detail row count of the first trip entry before the copy runs, plus an
        // "iscopyrow" flag. afterDoOperation uses the count and removes both entries.
        if(op instanceof CopyEntryRow && StringUtils.equals(((CopyEntryRow)op).getOperateKey(),"copyentryentityrow")) {
            DynamicObjectCollection detailEntryCollction = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            getPageCache().put("entryentitycount",String.valueOf(detailEntryCollction.size()));
            getPageCache().put("iscopyrow","true");
        }
    }

}
