/*
 * Rejects expense bills whose organisations are frozen or disabled. validate reports a missing
 * applicant company and checks the company and applicant department for freezing. Unless the
 * validator was built for REIMCTLAPPLYBILL, it then asks BillType where the cost-bearing units are
 * stored and lets that constant check them for disabled status. Freeze status comes from the
 * cached bos_org_structure record and enable status from the cached bos_org record; a missing
 * record counts as frozen or disabled. Head-level messages are suppressed when the bill looks
 * pushed from an upstream bill, but entry-row checks are not.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.opplugin.daily.web.CreateImageOp;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用单据校验单据的组织是否封存或禁用
*/
public class ErBillCheckOrgDisableSubmitValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(CreateImageOp.class);
	/**
	 * Bill type this validator instance was created for; it selects which BillType constant checks
	 * the cost units.
	 */
	private final EntityTypeEnum entityTypeEnum;

	@SdkDeprecated
	public ErBillCheckOrgDisableSubmitValidator(EntityTypeEnum entityTypeEnum) {
		this.entityTypeEnum = entityTypeEnum;
	}

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("billno");
		preparePropertys.add("company");
		preparePropertys.add("org");
		preparePropertys.add("costdept");
		preparePropertys.add("costcompany");
		// The show-type field and the entry fields are loaded because getBillTypeByEntityTypeEnum
		// and the upstream and entry checks read them.
		preparePropertys.add("expensesassumeshowtypes");
		preparePropertys.add("tripentry");
		preparePropertys.add("expenseentryentity");
		preparePropertys.add("writeoffapply");
		preparePropertys.add("writeoffmoney");
		preparePropertys.add("entrycostdept");
		preparePropertys.add("entrycostcompany");
		preparePropertys.add("repaymententry");
		preparePropertys.add("wbsrcbilltype");
		return preparePropertys;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			bill.getDataEntityType();

			// 申请人公司校验
			Object company = bill.get("company");
			if (null == company) {
				addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
						"ErBillCheckOrgDisableSubmitValidator_13", "fi-er-opplugin"));
				continue;
			}
			Object dept = bill.get("org");// 申请人部门
			// 申请人公司及部门校验
			checkOrgDisable(company, "company", dataEntity);
			checkOrgDisable(dept, "org", dataEntity);

			if (EntityTypeEnum.REIMCTLAPPLYBILL != entityTypeEnum) {
				// 非差旅报销控制单区分费用单头承担单位与明细承担单位
				BillType billType = BillType.getBillTypeByEntityTypeEnum(entityTypeEnum, bill);
				// Each BillType constant supplies its own volidate body, so the storage layout
				// alone decides which fields are checked.
				billType.volidate(this,dataEntity);

			}
		}

	}

	/**
	 * 单据承担单位的存储位置
	 */
	public enum BillType {
		/**
		 * 使用行程明细行存储承担单位分录体系
		 */
		UseTripEntry("tripentry") {
			// Checks every trip row's cost department and then its cost company; each disabled
			// value adds its own row error.
			public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
				DynamicObject bill = dataEntity.getDataEntity();
				DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
				validator.checkEntryOrgDisable(tripEntry, "entrycostdept", dataEntity);
				validator.checkEntryOrgDisable(tripEntry, "entrycostcompany", dataEntity);
			}
		},
		/**
		 * 使用费用明细行存储承担单位分录体系
		 */
		UseExpenseEntry("expenseentryentity"){
			public void volidate(ErBillCheckOrgDisableSubmitValidator validator,ExtendedDataEntity dataEntity){
				DynamicObject bill = dataEntity.getDataEntity();
				DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
				validator.checkEntryOrgDisable(expenseEntry, "entrycostdept", dataEntity);
				validator.checkEntryOrgDisable(expenseEntry, "entrycostcompany", dataEntity);
			}
		},
		/**
		 * 单据单头存储承担单位
		 */
		UseHead(null) {
			// Head-level costdept and costcompany go through checkOrgDisable, so they are checked
			// for disabled status and silenced for upstream-pushed bills.
			public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
				DynamicObject bill = dataEntity.getDataEntity();
				Object costDept = bill.get("costdept");
				Object cosCompany = bill.get("costcompany");
				validator.checkOrgDisable(costDept, "costdept", dataEntity);
				validator.checkOrgDisable(cosCompany, "costcompany", dataEntity);
			}
		};
		/**
		 * Name of the entry collection holding the cost units; null for UseHead.
		 */
		private String entityName;


		BillType(String entityName) {
			this.entityName = entityName;
		}

		public String getEntityName() {
			return entityName;
		}

		public abstract void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity);
		/**
		 * 获取单据承担单位类型
		 *
		 */
		public static BillType getBillTypeByEntityTypeEnum(EntityTypeEnum typeEnum, DynamicObject bill){
			// 承担单位显示方式参数为2时按明细校验，否则按单头校验
			Object company = bill.get("company");
			String showType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),
					"expensesassumeshowtypes");
			// The field must exist on the bill and the company parameter must be "2". For example,
			// a DAILYREIMBURSEBILL with parameter "2" gives UseExpenseEntry, while the same bill
			// with parameter "1", or any type not listed, falls to UseHead.
			if (bill.getDataEntityType().getProperties().get("expensesassumeshowtypes") != null
					&& StringUtils.equals(showType, "2")) {
				switch (typeEnum) {
					case DAILYLOANBILL:
					case DAILYAPPLYBILL:
					case DAILYREIMBURSEBILL:
					case PUBLICREIMBURSEBILL:
						return UseExpenseEntry;
					case TRIPREQBILL:
					case TRIPREQBILLINTER:
					case TRIPREIMBURSEBILL:
					case TRIPREIMBURSE_CARDGRID:
						return UseTripEntry;
					default:
						break;
				}
			}
			return UseHead;
		}
	}

	private void checkOrgDisable(Object org, String propName, ExtendedDataEntity dataEntity) {
		// 申请人部门和公司校验封存，费用承担部门和公司校验禁用
		Long orgId = ErCommonUtils.getPk(org);
		boolean disableFlag = false;
		if (StringUtils.equals("org", propName) || StringUtils.equals("company", propName)) {
			disableFlag = this.orgIsFreeze(orgId);
		} else if (StringUtils.equals("costdept", propName) || StringUtils.equals("costcompany", propName)) {
			disableFlag = this.orgIsDisable(orgId);
		}
		// 从上游单据带入时不提示
		boolean orgFromUpNodeBillFlag = orgIsFromUpNodeBill(dataEntity);
		if (orgFromUpNodeBillFlag) {
			return;
		}
		if (disableFlag) {
			switch (propName) {
				case "org":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("单头“部门”已封存，请重新填写后提交。", "ErBillCheckOrgDisableSubmitValidator_7", "fi-er-opplugin"));
					break;
				case "company":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("单头“公司”已封存，请重新填写后提交。", "ErBillCheckOrgDisableSubmitValidator_8", "fi-er-opplugin"));
					break;
				case "costdept":
					this.addErrorMessage(dataEntity, ResManager.loadKDString("单据单头“费用承担部门”已禁用，请重新填写后提交。",
							"ErBillCheckOrgDisableSubmitValidator_9", "fi-er-opplugin"));
					break;
				case "costcompany":
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("单据单头“费用承担公司”已禁用，请重新填写后提交。", "ErBillCheckOrgDisableSubmitValidator_10", "fi-er-opplugin"));
					break;
				default:
					break;
			}
		}
	}

	private boolean orgIsFromUpNodeBill(ExtendedDataEntity dataEntity) {
		// The collections are tested in this order, and the first one that signals upstream origin
		// decides the result.
		return this.checkPropertyAndCollectionExsit(dataEntity, "writeoffapply", "writeoffmoney", "repaymententry",
				"expenseentryentity");
	}

	private boolean checkPropertyAndCollectionExsit(ExtendedDataEntity dataEntity, String... entryIds) {
		DataEntityPropertyCollection properties = dataEntity.getDataEntity().getDynamicObjectType().getProperties();
		boolean flag = false;
		for (String entryId : entryIds) {
			IDataEntityProperty collectionProperty = properties.get(entryId);
			DynamicObjectCollection collection = null;
			// Once flag is true, or the property or collection is absent, later ids are skipped,
			// so a non-empty writeoffapply returns true without looking at the others.
			if (flag || collectionProperty == null
					|| (collection = dataEntity.getDataEntity().getDynamicObjectCollection(entryId)) == null) {
				continue;
			}
			// 根据单据分录及明细是否为空，判断是否从上一单据推送而来
			if (entryId.equals("expenseentryentity")) {
				EntryProp expEntryProp = (EntryProp) collectionProperty;
				DataEntityPropertyCollection expEntryProperties = expEntryProp.getDynamicCollectionItemPropertyType()
						.getProperties();
				// If expense rows have no wbsrcbilltype field, the loop stops and the result is
				// whatever the earlier collections gave.
				if (expEntryProperties.get("wbsrcbilltype") == null) {
					break;
				}
				// An expense entry counts as upstream only if some row has a non-empty
				// wbsrcbilltype; rows that all leave it empty keep flag false.
				flag = collection.stream().anyMatch(e -> {
					return e.getString("wbsrcbilltype") != null && !e.getString("wbsrcbilltype").equals("");
				});
			} else {
				// For the other collections, any row at all counts as upstream.
				flag = collection.size() != 0;
			}
		}
		return flag;
	}

	private void checkEntryOrgDisable(DynamicObjectCollection expenseEntry, String propName,
									  ExtendedDataEntity dataEntity) {
		// Entry rows are checked only for disabled status, with no upstream suppression. Messages
		// use one-based row numbers, so index 0 is reported as row 1.
		for (int i = 0; i < expenseEntry.size(); i++) {
			DynamicObject row = expenseEntry.get(i);
			Object org = row.get(propName);
			Long orgId = ErCommonUtils.getPk(org);
			if (orgIsDisable(orgId)) {
				if (StringUtils.equals("entrycostdept", propName)) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行“费用承担部门”已禁用，请重新填写后提交。",
							"ErBillCheckOrgDisableSubmitValidator_11", "fi-er-opplugin"), i + 1));
				} else {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行“费用承担公司”已禁用，请重新填写后提交。",
							"ErBillCheckOrgDisableSubmitValidator_12", "fi-er-opplugin"), i + 1));
				}
			}
		}
	}

	private Boolean orgIsFreeze(Long orgId) {
		String selectFields = "isfreeze";
		QFilter treeTypeFilter = new QFilter("view.number", "=", "01");// 管理视图编码01
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[] { treeTypeFilter, orgFilter };
		// The filters pin the record to the given org in the view coded 01, and the isfreeze flag
		// read from it is the result.
		DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
		// 查不到组织结构时视为已封存
		if (orgDy == null) {
			return true;
		}

		return orgDy.getBoolean(selectFields);
	}

	private Boolean orgIsDisable(Long orgId) {
		// 查询组织启用状态
		String selectFields = "enable";
		QFilter orgFilter = new QFilter("id", "=", orgId);
		QFilter[] filters = new QFilter[] { orgFilter };
		// The organisation record is loaded by id from the cache, and the result is the negation
		// of enable, so an enabled org yields false.
		DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectFields, filters);
		logger.info("入参orgID：" + orgId);
		// 查不到组织时视为已禁用
		if (orgDy == null) {
			return true;
		}
		return !orgDy.getBoolean(selectFields);
	}

}
