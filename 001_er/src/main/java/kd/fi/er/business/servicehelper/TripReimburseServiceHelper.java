/*
 * Maintains a travel reimbursement bill with three levels: header, trip rows ("tripentry") and
 * expense rows ("entryentity") nested in each trip row. The amount methods add up expense-row
 * amounts into trip-row and header totals, either on a DynamicObject directly or through
 * IDataModel.setValue with row indexes. handleExpenseFieldDefaultValue copies values down into
 * empty fields: header to trip row, then trip row to expense row. It saves and restores the
 * model's data-changed flag around that copying. Other methods reorder trip rows and renumber
 * them, set the offset flag and tax rate when the expense item changes, and check whether a
 * property key exists at any of the three levels.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

public class TripReimburseServiceHelper {
	
	private static final Log logger = LogFactory.getLog(TripReimburseServiceHelper.class);

	/*
	 * 更新行程行金额字段
	 * */
	@SdkDeprecated
	public static void updateTripEntryAmount(DynamicObject targetTripEntry) {
        // Every trip-row total is the sum over this trip's expense rows, with original-currency
        // and converted amounts summed separately.
        DynamicObjectCollection reimburseDetails = targetTripEntry.getDynamicObjectCollection("entryentity");
        BigDecimal sumOriAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "orientryamount");
        BigDecimal sumAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount");
        targetTripEntry.set("triporiamount", sumOriAmount);
        targetTripEntry.set("tripamount", sumAmount);
        // Approved totals are set equal to the reimbursed sums here rather than summed from the
        // rows' approved amounts.
        targetTripEntry.set("tripapporiamount", sumOriAmount);
        targetTripEntry.set("tripappamount", sumAmount);
        // The original and converted tax totals are both summed from the same taxamount field, so
        // they always come out equal; the same holds for the two no-tax totals.
        targetTripEntry.set("taxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("taxamounttotal", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("notaxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("notaxamounttotal", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("tripdeductibletax", AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"));
	}

    public static void updateTripEntryAmount(IDataModel model) {
        DynamicObjectCollection tripEntryEntity = model.getEntryEntity("tripentry");
        // A null or empty trip collection leaves the model untouched.
        if (tripEntryEntity == null || tripEntryEntity.size() <= 0) {
            return;
        }
        for (int tripIdx = 0; tripIdx < tripEntryEntity.size(); tripIdx++) {
            DynamicObject tripObj = tripEntryEntity.get(tripIdx);
            BigDecimal tripAmount = BigDecimal.ZERO;
            BigDecimal tripAppAmount = BigDecimal.ZERO;
            BigDecimal oriTripAmount = BigDecimal.ZERO;
            BigDecimal oriTripAppAmount = BigDecimal.ZERO;
            DynamicObjectCollection entrys = tripObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // Unlike the DynamicObject overload, approved totals here come from entryappamount
                // and orientryappamount, so they can differ from reimbursed totals.
                tripAmount=tripAmount.add(entry.getBigDecimal("entryamount"));
                tripAppAmount=tripAppAmount.add(entry.getBigDecimal("entryappamount"));
                oriTripAmount=oriTripAmount.add(entry.getBigDecimal("orientryamount"));
                oriTripAppAmount=oriTripAppAmount.add(entry.getBigDecimal("orientryappamount"));
            }
            // Values are written through the model with the trip index so they land on that trip
            // row, not on the current row.
            model.setValue("tripamount", tripAmount,tripIdx);
            model.setValue("triporiamount", oriTripAmount,tripIdx);
            model.setValue("tripapporiamount", oriTripAppAmount,tripIdx);
            model.setValue("tripappamount", tripAppAmount,tripIdx);
        }

    }

	@SdkDeprecated
    public static void updateBillHeadAmount(DynamicObject targetBill){
        // Flattens all expense rows across all trips so the header totals cover the whole bill.
        List<DynamicObject> entryEntitys = targetBill.getDynamicObjectCollection("tripentry").stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList());
        // 结算方式为2的明细
        List<DynamicObject> monthEntryEntitys = entryEntitys.stream()
                .filter(x -> "2".equals(x.getString("settlementtype"))).collect(Collectors.toList());
        BigDecimal reimburseAmountTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryappamount");
        // monthsettleamount sums only rows whose settlementtype is "2", using the approved amount;
        // e.g. rows approved at 100 ("2") and 50 ("1") give 100.
        BigDecimal reimburseMonthMountTotal = AmountChangeUtil.sumAmountBy(monthEntryEntitys, "entryappamount");
        targetBill.set("amount", reimburseAmountTotal);
        targetBill.set("approveamount", reimburseAppAmountTotal);
        targetBill.set("monthsettleamount", reimburseMonthMountTotal);
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("tripentry");
        BigDecimal finalOffsetamount = BigDecimal.ZERO;
        // totaloffsetamount is written only when trip rows exist; with none, its previous value is
        // kept.
        if (null != entries && !entries.isEmpty()) {
            for (DynamicObject tripentry : entries) {
                DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                // Sums deductibletax per trip, then adds the per-trip sums into the bill total.
                BigDecimal totalOffsetAmount = entrys.stream().map(v -> v.getBigDecimal("deductibletax"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                finalOffsetamount = finalOffsetamount.add(totalOffsetAmount);
            }
            targetBill.set("totaloffsetamount", finalOffsetamount);
            return;
        }
    }

	@Deprecated
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys){}

	/**
	 * Sorts rows ascending by tripentrysourceid, then rewrites seq as 1..n in the new order; e.g.
	 * source ids 30, 10, 20 end up as seq 1, 2, 3 for 10, 20, 30.
	 */
	@SdkDeprecated
    public static void adjuestTripEntrys(DynamicObjectCollection entrys){
        // 按来源行程ID升序排列
        entrys.sort((first, second) -> {
            Long firstTripentrysourceid = first.getLong("tripentrysourceid");
            Long secondTripentrysourceid = second.getLong("tripentrysourceid");
            if (firstTripentrysourceid.compareTo(secondTripentrysourceid) < 0) {
                return -1;
            }
            if (firstTripentrysourceid.compareTo(secondTripentrysourceid) > 0) {
                return 1;
            }
            return firstTripentrysourceid.compareTo(secondTripentrysourceid);
        });
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
    }

    /**
     * 差旅费用项目发生改变时处理逻辑
     * 纳税人可抵扣且开启手工新增费用抵扣时带出费用项目的抵扣标识与税率,否则清空
     *
     * @param model    表单模型
     * @param tripItemDO 费用项目
     * @param rowIndex 需要修改的行索引
     */
    @Deprecated
    @SdkDeprecated
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItemDO, int rowIndex) {
        Object company = model.getValue("company");
        Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        // With no company on the bill, manual offset counts as disabled, so the else branch clears
        // the fields.
        Boolean offset = company == null ? false : SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(company));
        // A null item leaves offset and taxrate unchanged; it does not clear them.
        if (tripItemDO == null) {
            return;
        }
        // Both must hold: the taxpayer can deduct and the company allows offset on manually added
        // expenses; otherwise offset becomes false and taxrate zero.
        if (isOrgOffset && offset) {
            model.setValue("offset", tripItemDO.get("isoffset"), rowIndex);
            model.setValue("taxrate", tripItemDO.get("taxrate"), rowIndex);
        } else {
            model.setValue("offset", Boolean.FALSE, rowIndex);
            model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
        }
    }

    
    /**
     * Same rules as the three-argument overload, but writes to expense row rowIndex inside trip
     * row tripIndex.
     */
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItemDO, int rowIndex, int tripIndex) {
        Object company = model.getValue("company");
        Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        Boolean offset = company == null ? false : SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(company));
        if (tripItemDO == null) {
            return;
        }
        if (isOrgOffset && offset) {
            model.setValue("offset", tripItemDO.get("isoffset"), rowIndex , tripIndex);
            model.setValue("taxrate", tripItemDO.get("taxrate"), rowIndex , tripIndex);
        } else {
            model.setValue("offset", Boolean.FALSE, rowIndex , tripIndex);
            model.setValue("taxrate", BigDecimal.ZERO, rowIndex , tripIndex);
        }
    }

	
	// 为行程及费用明细的空字段从表头或行程带出默认值
	public static void handleExpenseFieldDefaultValue(IDataModel model) {
		// The changed flag is saved here and restored at the end, so filling in defaults does not
		// leave the bill marked as edited.
		boolean ischanged= model.getDataChanged();
		DynamicObject bill=model.getDataEntity(true);
		
		// 抬头
		DynamicObject costcompany=bill.getDynamicObject("costcompany");
		DynamicObject costdept=bill.getDynamicObject("costdept");
		DynamicObject headexpenseitem=bill.getDynamicObject("headexpenseitem");
		Date headhappendate=bill.getDate("headhappendate");
		DynamicObject company = bill.getDynamicObject("company");
		// A missing company is passed as 0 to get the cost-center use mode.
		String costMode=ErCommonUtils.getCostOrgUseMode(company==null?Long.valueOf(0L):(Long)company.getPkValue());
		DynamicObjectCollection tripEntrys=bill.getDynamicObjectCollection("tripentry");
		if(tripEntrys != null && tripEntrys.size() > 0) {
			for (int i = 0; i < tripEntrys.size(); i++) {
				DynamicObject tripEntry=tripEntrys.get(i);
				DynamicObject tripEntryCostcompany=tripEntry.getDynamicObject("entrycostcompany");
				if(tripEntryCostcompany ==null ) {
					model.setValue("entrycostcompany", costcompany,i);
				}
				
				DynamicObject tripEntryCostdept=tripEntry.getDynamicObject("entrycostdept");
				if(tripEntryCostdept == null) {
					model.setValue("entrycostdept", costdept,i);
				}
				
				DynamicObject tripEntryExpenseitem=tripEntry.getDynamicObject("tripexpenseitem");
				if(tripEntryExpenseitem ==null ) {
					model.setValue("tripexpenseitem", headexpenseitem,i);
				}
				
				Date tripEntryHappendate=tripEntry.getDate("triphappendate");
				if(tripEntryHappendate == null ) {
					model.setValue("triphappendate",headhappendate,i);
				}
				
				DynamicObjectCollection entryEntrys=tripEntry.getDynamicObjectCollection("entryentity");
				Boolean isSettlementtype = false ;
				if(entryEntrys != null && entryEntrys.size() > 0) {
					for(int j = 0; j < entryEntrys.size(); j++) {
						DynamicObject entry = entryEntrys.get(j);
						DynamicObject entryCostcompany=entry.getDynamicObject("travelcostcompany");
						if(entryCostcompany == null ) {
							// Reads the trip row after its own defaults were set above, so a value
							// just copied from the header also flows down to the expense row.
							model.setValue("travelcostcompany", tripEntry.getDynamicObject("entrycostcompany"), j,i);
						}
						
						DynamicObject entryCostdept=entry.getDynamicObject("travelcostdept");
						if(entryCostdept == null ) {
							model.setValue("travelcostdept", tripEntry.getDynamicObject("entrycostdept"), j,i);
						}
						// 成本中心使用模式不为0时初始化明细成本中心
						if (!"0".equals(costMode)) {
							ErCostCenterUtil.initEntryCostCenter(model, "entryentity", j, i);
						}
						
						DynamicObject entryExpenseitem=entry.getDynamicObject("travelexpenseitem");
						if(entryExpenseitem ==null ) {
							// When the bill has no ismultiexpitem property, it is treated as false
							// and the trip's item is copied down.
							Boolean ismultiexpite=false;
							if(model.getProperty("ismultiexpitem") != null) {
								ismultiexpite = (Boolean)model.getValue("ismultiexpitem");
							}

                            if (!ismultiexpite) {
                                model.setValue("travelexpenseitem", tripEntry.getDynamicObject("tripexpenseitem"), j, i);
                            }
							// 重新刷新单据上的控制部门
							Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(
									(DynamicObject) model.getValue("travelexpenseitem", j, i),
									(DynamicObject) model.getValue("travelcostdept", j, i), model);
							model.setValue("travelquotactldept", quotaCtrlDeptId, j, i);
						}
						
						Date entryHappendate=entry.getDate("travelhappendate");
						if(entryHappendate == null ) {
							model.setValue("travelhappendate", tripEntry.getDate("triphappendate"), j,i);
						}
						
						String settlementtype=entry.getString("settlementtype");
						// Any expense row with settlementtype "2" sets the trip row's
						// isexistmonthly flag; otherwise it is written as false.
						if(null != settlementtype && "2".equals(settlementtype)) {
							isSettlementtype=  true;
						}
					}
				}
				model.setValue("isexistmonthly", isSettlementtype, i);
			}
		}
		
		model.setDataChanged(ischanged);
	}

	/**
	 * Returns the property definitions of the expense rows nested under tripentry, and casts
	 * assume that structure.
	 */
	public DataEntityPropertyCollection getTripSubEntry(MainEntityType mainEntityType) {
		EntryProp tripEntryProp = (EntryProp) mainEntityType.getProperties().get("tripentry");
		SubEntryProp property = (SubEntryProp) tripEntryProp.getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
		return property.getDynamicCollectionItemPropertyType()
				.getProperties();
	}

	/**
	 * Checks header, then trip-row, then expense-row properties, and returns true at the first
	 * level that has the key.
	 */
	public static boolean containTripReimburseProp(MainEntityType mainEntityType, String key) {
		if (mainEntityType.getProperties().containsKey(key)) {
			return true;
		}

		EntryProp tripEntryProp = (EntryProp) mainEntityType.getProperties().get("tripentry");
		if ((tripEntryProp.getDynamicCollectionItemPropertyType()).getProperties().containsKey(key)) {
			return true;
		}

		SubEntryProp property = (SubEntryProp) tripEntryProp.getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
		DataEntityPropertyCollection entryProperties = property.getDynamicCollectionItemPropertyType().getProperties();
		if (entryProperties.containsKey(key)) {
			return true;
		}
		return false;
	}

	/**
	 * Kept as a no-op; calling it does nothing.
	 */
	@Deprecated
	public static void adjuestTripEntryOrder(DynamicObjectCollection tripentry) {
		// 不再使用该方法
	}
	
}
