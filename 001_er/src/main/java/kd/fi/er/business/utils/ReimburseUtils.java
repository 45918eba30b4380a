/*
 * Supports reimbursement bill forms in four ways: it sums deductible tax or invoice offset amounts
 * from the entry that fits the bill type and tax display mode, rolls trip expense-row tax up to
 * the trip row, groups invoice seat grades by expense attribute, and refreshes a row's
 * multi-select seat grade from those groups. getSeatGrade produces the attribute-keyed map that
 * setSeatGrades consumes. The methods read from and write to the IDataModel they are given.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报销业务
 *
 */
public class ReimburseUtils {

	private static final Log log = LogFactory.getLog(ReimburseUtils.class);



	/**
	 * 发票抬头与成本承担公司校验，当前始终返回空字符串
	 * 
	 * @param dataEntity
	 * @param orgDO
	 * @return
	 */
	public static String validataCostCompanyAndInvoiceBuyerCompnay(DynamicObject dataEntity, DynamicObject orgDO) {

		return "";

	}


    @SdkDeprecated
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        // A display type of 0 is treated as unset. CommonServiceHelper fills deductibletaxshowtype
        // on the model, and the value is then read again.
        int deductibleTaxShowType = (int) model.getValue("deductibletaxshowtype");
        if (deductibleTaxShowType == 0) {
            CommonServiceHelper.getDeductibleTaxShowType(model,view);
            deductibleTaxShowType = (int) model.getValue("deductibletaxshowtype");
        }
        String entityId = model.getDataEntityType().getName();

        String entryKey = null;
        String offsetamountKey = null;
        // Type 2 sums offsetamount over invoiceentry. Every other type sums deductibletax from the
        // bill's own entry: tripentry for trip and card-grid trip bills, expenseentryentity for
        // daily and public bills.
        switch (deductibleTaxShowType) {
            case 2:
                entryKey = "invoiceentry";
                offsetamountKey = "offsetamount";
                break;
            default:
                if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                    entryKey = "tripentry";
                }else if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    entryKey = "expenseentryentity";
                }
                offsetamountKey = "deductibletax";
                break;
        }
        // An entity that matches none of the known bill types leaves entryKey null and gets this
        // business exception instead of a lookup on an entry it lacks.
        if (entryKey == null) {
            throw new KDBizException(ResManager.loadKDString("二开继承标准单据，如需使用标准插件功能请维护开发平台：费用单据实体类型设置。", "ReimburseUtils_1", "fi-er-business", new Object[0]));
        }
        DynamicObjectCollection entries = model.getEntryEntity(entryKey);
        String finalOffsetamountKey = offsetamountKey;
        BigDecimal finalOffsetamount = BigDecimal.ZERO;
        // Trip rows keep their expense rows in a nested entryentity, so only the trip case sums
        // two levels; for example, trips with nested taxes 10 + 5 and 3 give 18. All other cases
        // are a flat sum over the entry.
        if ((!ErEntityTypeUtils.isTripReimburseBill(entityId) && !ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) 
        		|| !StringUtils.equals(entryKey, "tripentry")){
            finalOffsetamount = entries.stream().map(v -> v.getBigDecimal(finalOffsetamountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            for (DynamicObject tripentry : entries) {
                DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                BigDecimal totalOffsetAmount = entrys.stream().map(v -> v.getBigDecimal(finalOffsetamountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
                finalOffsetamount = finalOffsetamount.add(totalOffsetAmount);
            }
        }
        return finalOffsetamount;
    }



    /**
     * 汇总行程下费用明细的可抵扣税额到行程
     * @param model
     * @param tripRowIndex
     */
    public static void sumTripDeduxibleAmount(IDataModel model, int tripRowIndex){
        DynamicObject tripDetail = model.getEntryRowEntity("tripentry", tripRowIndex);
        DynamicObjectCollection expenseDetail = tripDetail.getDynamicObjectCollection("entryentity");
        // Sums deductibletax over the trip's nested expense rows; for example, 100.00 and 6.50
        // give 106.50.
        BigDecimal tripDeduxibletax = expenseDetail.stream().map(m -> m.getBigDecimal("deductibletax")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.beginInit();
        // Saving the data-changed flag and restoring it after setValue keeps the bill's changed
        // state as it was before this computed total was written.
        boolean ischanged = model.getDataChanged();
        model.setValue("tripdeductibletax",tripDeduxibletax,tripRowIndex);
        model.setDataChanged(ischanged);
        model.endInit();
    }

    /**
     * 按费用属性获取座位等级
     * @param groupedInvoiceHeadEntryDOs
     * @return
     * key:费用属性，value:座位等级set
     */
    public static Map getSeatGrade(List<DynamicObject> groupedInvoiceHeadEntryDOs){
        //key:费用属性，value:座位等级set
        Map seatGrades = new HashMap(4);
        //机票
        Set<String> airSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice ->
                StringUtils.equalsAny(invoice.getString("invoicetype"), InvoiceTypeEnum.key_10.getValue(),
                        InvoiceTypeEnum.key_28.getValue())
        ).map(invoice -> invoice.getString("seatgrade")).collect(Collectors.toSet());
        // Key "2" holds the grades of the two air invoice types, "4" holds the grades of the two
        // train types and "7" holds the ship type. Each set drops duplicates, and a key whose
        // invoices are absent still gets an empty set. The keys are the expense attribute codes
        // that setSeatGrades looks up.
        seatGrades.put("2", airSeatGrade);//机票
        //火车票
        Set<String> trainSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice ->
                StringUtils.equalsAny(invoice.getString("invoicetype"), InvoiceTypeEnum.key_9.getValue(),
                        InvoiceTypeEnum.key_29.getValue())
        ).map(invoice -> invoice.getString("seatgrade")).collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);//火车票
        //船票
        Set<String> shipSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice ->
                StringUtils.equals(invoice.getString("invoicetype"), InvoiceTypeEnum.key_20.getValue())
        ).map(invoice -> invoice.getString("seatgrade")).collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);//船票
        return seatGrades;
    }


    /**
     * 设置座位等级的值
     * @param dataModel
     * @param index
     * @param tripEntryIndex
     * @param sourceSeatGrade
     */
    public static void setSeatGrades(IDataModel dataModel, int index, int tripEntryIndex, Map<String, Set<String>> sourceSeatGrade) {
            //先看看费用项目的属性
            DynamicObject expenseitem = (DynamicObject) dataModel.getValue("expenseitem",index,tripEntryIndex);
            // mulseatgrade is the row's current multi-select seat collection. Its size is compared
            // with the source set below.
            DynamicObjectCollection existSeats = (DynamicObjectCollection)dataModel.getValue("mulseatgrade",index,tripEntryIndex);
            if(expenseitem != null){
                String attribute = expenseitem.getString("attribute");
                // An attribute with no key in the map gives null, which CollectionUtils treats as
                // empty.
                Set<String> seats = sourceSeatGrade.get(attribute);
                log.info("seats : {}", seats);
                //来源座位为空而已有座位不为空   或者      来源座位与已有座位个数不同
                if((CollectionUtils.isEmpty(seats) && existSeats.size() > 0) ||
                  (CollectionUtils.isNotEmpty(seats) && seats.size() != existSeats.size())) {
                    // The seats are rewritten only when the source is empty while seats exist, or
                    // when the counts differ. Sets of the same size are left as they are, so
                    // existing {A} with source {B} stays {A}.
                    existSeats.clear();//先清空原有数据
                    // The seats are cleared first, so an empty lookup leaves the field empty;
                    // otherwise the primary keys of the seats found become the new selection.
                    DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(expenseitem.getString("attribute"), seats);
                    if (seatGradeArr != null && seatGradeArr.length > 0) {//如果获取到了数据
                        Object[] seatPks = Arrays.stream(seatGradeArr).map(seat -> seat.getPkValue()).toArray();
                        dataModel.setValue("mulseatgrade", seatPks, index, tripEntryIndex);
                    }
                }
            }
    }

}
