/*
 * Resolves a form's entity id to an EntityTypeEnum and builds bill-kind tests and invoice or
 * expense mappings on top of that one lookup. getEntityType(String) first checks a static table
 * filled once at class load, then the same id with "_mob" removed, and finally the entries of the
 * er_entitytype_setting record read from cache. The view overload repeats this for up to two
 * ancestor pages. Apart from the two _ssc checks and the enum overload of isReimBill, each isXxx
 * method compares the resolved enum by identity, so a blank or unknown id makes them false.
 * getBillType and getInvoiceMappingType run those tests in a fixed order and return null when none
 * match.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.CostEstimateInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.PrePayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.PublicReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据类型
 */
public class ErEntityTypeUtils {

    /**
     * Built-in id-to-type table, written only by initEntityType in the static block and only read
     * afterwards. Its 23 entries stay under the resize threshold of a capacity-30 HashMap.
     */
    private static final Map<String, EntityTypeEnum> map = new HashMap<String, EntityTypeEnum>(30);
    /**
     * Filter that selects the configuration record whose number is "setting". It is assigned once
     * in the static block and shared by every loadFromDB call.
     */
    private static QFilter qFilter;

    static {
        // The table is filled when the class is first initialised, before any static method can
        // run, so lookups never see a half-built map.
        initEntityType();
        qFilter = new QFilter("number", "=", "setting");
    }

    /**
     * 获取单据类型
     * 
     * @param entityId
     *            单据标识
     * @return 单据枚举
     * @see EntityTypeEnum
     */
    @SdkDeprecated
	public static EntityTypeEnum getEntityType(String entityId) {
        EntityTypeEnum entityTypeEnum = null;
        // A null or blank id returns null without any lookup. Example: "er_tripreqbill_mob" misses
        // the table, becomes "er_tripreqbill" and resolves to TRIPREQBILL. An id absent from the
        // table falls through to loadFromDB, with the suffix already removed.
        if (StringUtils.isNotBlank(entityId)) {
            entityTypeEnum = map.get(entityId);
            if (entityTypeEnum == null) {
            	//如果是移动端，则把_mob移除
            	if (entityId.endsWith("_mob")) {
            		// replace removes every "_mob" occurrence, not only the trailing one, and the
            		// stripped id is what loadFromDB receives.
            		entityId = entityId.replace("_mob", "");
            		entityTypeEnum = map.get(entityId);
            	}
            	if (entityTypeEnum == null) {
            		// The result from the setting record is not stored in map, so each call for
            		// such an id repeats the cached read.
            		entityTypeEnum = loadFromDB(entityId);
            	}
            }
        }
        return entityTypeEnum;
    }
    
    /**
     * 获取单据类型，当前页面无法识别时依次查找父页面、祖父页面
     * 
     * @param view
     * 
     * @return 单据枚举
     * @see EntityTypeEnum
     */
	public static EntityTypeEnum getEntityType(IFormView view) {
		// The view's own entity is tried first. On a miss the lookup moves to the parent page
		// found through getFormShowParameter().getParentPageId(), then once more to that page's
		// parent. It stops after three levels or when a parent view is null, and returns null if
		// none of the ids resolve; view itself must not be null.
		String entityId = view.getEntityId();
		EntityTypeEnum entityTypeEnum = getEntityType(entityId);
		if (entityTypeEnum == null) {
			IFormView pView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			if (pView != null) {
				entityId = pView.getEntityId();
				entityTypeEnum = getEntityType(entityId);
				if (entityTypeEnum == null) {
					IFormView ppView = pView.getViewNoPlugin(pView.getFormShowParameter().getParentPageId());
					if (ppView != null) {
						entityId = ppView.getEntityId();
						entityTypeEnum = getEntityType(entityId);
					}
				}
			}
		}

		return entityTypeEnum;
	}

    /**
     * Scans the entries of the cached er_entitytype_setting record in order and returns the type
     * of the first entry whose entityid, with spaces removed, equals the requested id. It returns
     * null when the record is missing or no entry matches. Example: a configured entityid "my
     * bill" matches the request "mybill".
     */
    private static EntityTypeEnum loadFromDB(String entityId) {
        // 从缓存加载单据类型配置
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_entitytype_setting",
                "id,entryentity.entitytype,entryentity.entityid", new QFilter[] {qFilter});
        if (setting != null) {
            DynamicObjectCollection collection = setting.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                if (entityId.equals(entry.getString("entityid").replaceAll(" ", ""))) {
                    return convertEnum(entry.getString("entitytype"));
                }
            }
        }
        return null;
    }

    /**
     * Enum.valueOf needs the exact constant name. Configured text that is not an EntityTypeEnum
     * name throws IllegalArgumentException, and null throws NullPointerException; both propagate
     * out of getEntityType.
     */
    private static EntityTypeEnum convertEnum(String entityType) {
        return EntityTypeEnum.valueOf(entityType);
    }

    /**
     * Keys are exact entity ids. Mobile variants are not listed because getEntityType strips
     * "_mob" before its second lookup.
     */
    private static void initEntityType() {
        map.put("er_tripreqbill", EntityTypeEnum.TRIPREQBILL);
        map.put("er_tripreimbursebill", EntityTypeEnum.TRIPREIMBURSEBILL);
        map.put("er_dailyapplybill", EntityTypeEnum.DAILYAPPLYBILL);
        map.put("er_dailyloanbill", EntityTypeEnum.DAILYLOANBILL);
        map.put("er_dailyreimbursebill", EntityTypeEnum.DAILYREIMBURSEBILL);
        map.put("er_publicreimbursebill", EntityTypeEnum.PUBLICREIMBURSEBILL);
        map.put("er_repaymentbill", EntityTypeEnum.REPAYMENTBILL);
        map.put("er_prepaybill", EntityTypeEnum.PREPAYBILL);
        map.put("er_applyprojectbill", EntityTypeEnum.APPLYPROJECTBILL);
        map.put("er_withholdingbill", EntityTypeEnum.WITHHOLDINGBILL);
        map.put("er_expense_recordbill", EntityTypeEnum.EXPENSERECORDBILL);
        map.put("er_trip_recordbill", EntityTypeEnum.TRIPRECORDBILL);
        map.put("er_applypaybill", EntityTypeEnum.ER_APPLYPAYBILL);
        map.put("er_reimctlapplybill", EntityTypeEnum.REIMCTLAPPLYBILL);
        map.put("er_costestimatebill", EntityTypeEnum.COSTESTIMATEBILL);
        map.put("er_expensesharebill", EntityTypeEnum.EXPENSESHAREBILL);
        map.put("er_dailyvehiclebill", EntityTypeEnum.DAILYVEHICLEBILL);
        map.put("er_checkingpaybill", EntityTypeEnum.CHECKINGPAYBILL);
        map.put("er_contractbill", EntityTypeEnum.CONTRACTBILL);
        map.put("er_mealapplication_bill", EntityTypeEnum.MEAL_APPLICATION_BILL);
        map.put("er_accountchangebill", EntityTypeEnum.ACCOUNTCHANGEBILL);
        map.put("er_tripreimburse_cardgrid",EntityTypeEnum.TRIPREIMBURSE_CARDGRID);
        map.put("er_tripreqbill_inter", EntityTypeEnum.TRIPREQBILLINTER);
    }

    /**
     * 是否是日常费用报销单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isDailyReimburseBill(String entityId) {
        // Identity comparison with the resolved type: a null, blank or unknown id gives false
        // rather than an exception, though a bad setting entry can still throw from convertEnum.
        return EntityTypeEnum.DAILYREIMBURSEBILL == getEntityType(entityId);
    }
    
    /**
     * Plain string match with no table or setting lookup, so neither a "_mob" suffix nor a
     * configured id is recognised.
     */
    public static boolean isDailyReimburseBillShare(String entityId){
        return "er_dailyreimbursebil_ssc".equals(entityId);
    }

    /**
     * 是否是日常费用借款单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isDailyLoanBill(String entityId) {
        return EntityTypeEnum.DAILYLOANBILL == getEntityType(entityId);
    }

    /**
     * 是否是日常费用申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isDailyApplyBill(String entityId) {
        return EntityTypeEnum.DAILYAPPLYBILL == getEntityType(entityId);
    }

    /**
     * 是否是公务费用报销单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isPublicReimburseBill(String entityId) {
        return EntityTypeEnum.PUBLICREIMBURSEBILL == getEntityType(entityId);
    }
    
    /**
     * Same literal-only match as isDailyReimburseBillShare, applied to its own id.
     */
    public static boolean isPublicReimburseBillShare(String entityId){
        return "er_publicreimburse_ssc".equals(entityId);
    }
    
    /**
     * 是否是出差申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isTripReqBill(String entityId) {
        return EntityTypeEnum.TRIPREQBILL == getEntityType(entityId);
    }

    /**
     * 是否是差旅费用报销单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isTripReimburseBill(String entityId) {
        return EntityTypeEnum.TRIPREIMBURSEBILL == getEntityType(entityId);
    }
    
    /**
     * 判断是否是卡片分录的差旅费用报销单
     * @param entityId 单据数据包标识
     */
    public static boolean isCardGridTripReimburseBill(String entityId) {
    	// Matches the card-entry trip reimbursement form. That form is registered separately from
    	// er_tripreimbursebill, so isTripReimburseBill does not cover it.
    	return EntityTypeEnum.TRIPREIMBURSE_CARDGRID == getEntityType(entityId);
    }

    /**
     * 是否是费用核销单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isRepaymentBill(String entityId) {
        return EntityTypeEnum.REPAYMENTBILL == getEntityType(entityId);
    }

    /**
     * 是否是预下账
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isPrePayBill(String entityId) {
        return EntityTypeEnum.PREPAYBILL == getEntityType(entityId);
    }

    /**
     * 是否是报销立项单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isApplyProjectBill(String entityId) {
        return EntityTypeEnum.APPLYPROJECTBILL == getEntityType(entityId);
    }

    /**
     * 是否是代扣代缴申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isWithholdingBill(String entityId) {
        return EntityTypeEnum.WITHHOLDINGBILL == getEntityType(entityId);
    }

    /**
     * 是否是费用登记单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isExpenseRecordBill(String entityId) {
        return EntityTypeEnum.EXPENSERECORDBILL == getEntityType(entityId);
    }

    /**
     * 是否是出差登记单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isTripRecordBill(String entityId) {
        return EntityTypeEnum.TRIPRECORDBILL == getEntityType(entityId);
    }

    /**
     * 是否是付款申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isApplyPayBill(String entityId) {
        return EntityTypeEnum.ER_APPLYPAYBILL == getEntityType(entityId);
    }

    /**
     * 是否是费控申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isReimCtlApplyBill(String entityId) {
        return EntityTypeEnum.REIMCTLAPPLYBILL == getEntityType(entityId);
    }

    /**
     * 是否是费用预估单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */@SdkDeprecated
	public static boolean isCostEstimateBill(String entityId) {
        return EntityTypeEnum.COSTESTIMATEBILL == getEntityType(entityId);
    }

    /**
     * 是否是用车申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isDailyVehicleBill(String entityId) {
        return EntityTypeEnum.DAILYVEHICLEBILL == getEntityType(entityId);
    }

    /**
     * 是否是分摊单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isShareBill(String entityId) {
        return EntityTypeEnum.EXPENSESHAREBILL == getEntityType(entityId);
    }

    /**
     * 是否是对公付款单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    public static boolean isCheckingpayBill(String entityId) {
        return EntityTypeEnum.CHECKINGPAYBILL == getEntityType(entityId);
    }

    /**
     * 是否是合同申请单
     * 
     * @param entityId
     *            单据唯一标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    @SdkDeprecated
	public static boolean isContractBill(String entityId) {
        return EntityTypeEnum.CONTRACTBILL == getEntityType(entityId);
    }
    
    /**
     * 判断是否是餐费申请单
     * @param entityId 标识
     */
    public static boolean isMealApplicationBill(String entityId) {
        return EntityTypeEnum.MEAL_APPLICATION_BILL == getEntityType(entityId);
    }

    /**
     * 是否是借款变更申请单
     * 
     * @param entityId
     *            单据标识
     * @return 是true 否false
     * @see ErEntityTypeUtils#getEntityType(String)
     */
    public static boolean isAccountChangeBill(String entityId) {
        return EntityTypeEnum.ACCOUNTCHANGEBILL == getEntityType(entityId);
    }
    
	public static boolean isStakeholderChangeBill(String entityId) {
		// STAKEHOLDERCHANGEBILL has no entry in the built-in table, so this is true only when the
		// er_entitytype_setting record maps the id to that constant.
		return EntityTypeEnum.STAKEHOLDERCHANGEBILL == getEntityType(entityId);
	}
	public static boolean isCostEstimatebill(String entityId) {
		// Same test as isCostEstimateBill; only the letter case of the name differs, and this one
		// has no SdkDeprecated mark.
		return EntityTypeEnum.COSTESTIMATEBILL == getEntityType(entityId);
	}
	
	public static boolean isTripReqBillInter(String entityId) {
		// Matches er_tripreqbill_inter or its _mob form. The plain trip request id resolves to
		// TRIPREQBILL instead and gives false here.
		return EntityTypeEnum.TRIPREQBILLINTER == getEntityType(entityId);
	}
	
	/**
	 * 是否是报销单（差旅、日常、公务、卡片差旅）
	 * @param entityId
	 */
	public static boolean isReimBill(String entityId) {
		// Each operand repeats getEntityType, so an id resolved only through the setting record is
		// looked up as many as four times. Callers already holding the enum can pass it to the
		// overload below.
		return (EntityTypeEnum.TRIPREIMBURSEBILL == getEntityType(entityId)
				|| EntityTypeEnum.DAILYREIMBURSEBILL == getEntityType(entityId)
				|| EntityTypeEnum.PUBLICREIMBURSEBILL == getEntityType(entityId)
				|| EntityTypeEnum.TRIPREIMBURSE_CARDGRID == getEntityType(entityId));
	}
	
	/**
	 * 是否是报销单（差旅、日常、公务、卡片差旅）
	 * @param entityType
	 */
	public static boolean isReimBill(EntityTypeEnum entityType) {
		// Takes an already resolved type and performs no lookup; null gives false.
		return (EntityTypeEnum.TRIPREIMBURSEBILL == entityType
				|| EntityTypeEnum.DAILYREIMBURSEBILL == entityType
				|| EntityTypeEnum.PUBLICREIMBURSEBILL == entityType
				|| EntityTypeEnum.TRIPREIMBURSE_CARDGRID == entityType);
	}
	
    /**
     * 判断单据是否日常、公务费用报销单
     * @param entityId
     */
    public static boolean isDailyOrPubReimBill(String entityId) {
    	// Narrower than isReimBill: trip and card-entry trip reimbursements give false here.
    	return (EntityTypeEnum.DAILYREIMBURSEBILL == getEntityType(entityId)||
    			EntityTypeEnum.PUBLICREIMBURSEBILL == getEntityType(entityId));
    }
    
	/**
	 * 获取单据类型
	 * @param entityId
	 */
	@Deprecated
	public static BillExpenseInfoFildKeyType getBillType(String entityId) {
		// Each branch compares the resolved type with a different constant, so at most one can
		// match. The card-entry trip reimbursement shares TripReimburse with the ordinary one, and
		// every other id, blank ones included, gives null.
		BillExpenseInfoFildKeyType type = null;

		if (isDailyReimburseBill(entityId)) {
			type = BillExpenseInfoFildKeyType.DailyReimburse;
		} else if (isPublicReimburseBill(entityId)) {
			type = BillExpenseInfoFildKeyType.PublicReimburse;
		} else if (isTripReimburseBill(entityId) || isCardGridTripReimburseBill(entityId)) {
			type = BillExpenseInfoFildKeyType.TripReimburse;
		} else if (isCheckingpayBill(entityId)) {
			type = BillExpenseInfoFildKeyType.CheckingPayBill;
		} else if (isWithholdingBill(entityId)) {
			// Returning here instead of assigning type gives the same result as the branches
			// above, since nothing but the final return follows the chain.
			return BillExpenseInfoFildKeyType.WithholdingBill;
		} else if (isCostEstimateBill(entityId)) {
			return BillExpenseInfoFildKeyType.CostEstimateBill;
		} else if (isPrePayBill(entityId)) {
			return BillExpenseInfoFildKeyType.PrePayBill;
		}

		return type;
	}
	
	public static InvoiceBillMappingType getInvoiceMappingType(Object entity) {
		// An id string, form view, data model or data object is reduced to an entity id. Any other
		// argument, including null, leaves the id empty; every test rejects an empty id, so the
		// result is null.
		String entityId = "";
		if (entity instanceof String) {
			entityId = (String) entity;
		} else if (entity instanceof IFormView) {
			entityId = ((IFormView) entity).getEntityId();
		} else if (entity instanceof IDataModel) {
			entityId = ((IDataModel) entity).getDataEntityType().getName();
		} else if (entity instanceof DynamicObject) {
			entityId = ((DynamicObject) entity).getDynamicObjectType().getName();
		}

		InvoiceBillMappingType type = null;

		// The card-entry trip reimbursement is tested last but gets the same mapping as the
		// ordinary trip reimbursement. Each branch tests a different enum value, so moving that
		// branch would change no result.
		if (isDailyReimburseBill(entityId)) {
			type = DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isPublicReimburseBill(entityId)) {
			type = PublicReimburseInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isTripReimburseBill(entityId)) {
			type = TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isCheckingpayBill(entityId)) {
			type = CheckingPayInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isWithholdingBill(entityId)) {
			type = WithholdingInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isCostEstimateBill(entityId)) {
			type = CostEstimateInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isPrePayBill(entityId)) {
			type = PrePayInvoiceMappingType.getInvoiceBillMappingType();
		} else if (isCardGridTripReimburseBill(entityId)) {
			type = TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
		}
		return type;
	}
    
}
