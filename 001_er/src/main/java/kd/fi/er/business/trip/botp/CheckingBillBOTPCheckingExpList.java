/*
 * Conversion plugin that turns checking bills into supporting expense lists. Before rows are
 * chosen, it blocks the push when any selected source bill is already marked as pushed. After the
 * query is built, it adds the header fields that afterCreateLink later reads through the field
 * property map. After links are created, it fills each target bill: it totals the entry amounts,
 * swaps vehicle type codes for descriptions via er_vehiclecheckingbill, and copies period,
 * department, company and currency from the first source row. It then sets the trial flag and
 * lists the department's heads as users.
 */
package kd.fi.er.business.trip.botp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

/**
 * 签核单生成支持凭单
 */
public class CheckingBillBOTPCheckingExpList extends AbstractConvertPlugIn {

	private static Log logger = LogFactory.getLog(CheckingBillBOTPCheckingExpList.class);

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		//已下推过支持凭单的源单不允许再次下推
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		// Collects the primary keys of every selected row so one query can check them all.
		List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
		String selectProperties = "id";
		// A pushcheckingexplist value other than "0" marks a source bill that has been pushed
		// before.
		QFilter filter = new QFilter("pushcheckingexplist","!=","0");
		filter.and("id","in",pkLists);
		DynamicObjectCollection sourceBills=QueryServiceHelper.query(getSrcMainType().getName(),
				selectProperties,new  QFilter[]{filter});
		// One marked bill is enough: the custom filter then restricts the whole push, not only
		// that bill, to rows with billstatus '-1'.
		if(sourceBills!=null && sourceBills.size()>0){
			e.setCustFilterDesc(ResManager.loadKDString("无",
					"CheckingBillBOTPCheckingPay_0", "fi-er-business", new Object[0]));
			// The expression string and the QFilter below carry the same billstatus = '-1'
			// condition.
			e.setCustFilterExpression(" billstatus = '-1' ");
			QFilter qFilter = new QFilter("billstatus","=","-1");
			e.getCustQFilters().add(qFilter);
		}
	}

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Each of these fields is read from the source rows in afterCreateLink through propMap.
		e.addSrcField("period");
		e.addSrcField("totalamount");
		e.addSrcField("settledept");
		e.addSrcField("settlemain");
		e.addSrcField("currency");
	}

	@Override
	public void afterCreateLink(AfterCreateLinkEventArgs e) {

		super.afterCreateLink(e);

		BillEntityType targetEntityType = this.getTgtMainType();

		String targetEntityNumber = targetEntityType.getName();

		// Target bills of this conversion; the ConvertSource value on each holds the source rows
		// merged into it.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		Map<String, DynamicProperty> propMap = e.getFldProperties();

		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();

			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

			DynamicObjectCollection entryentitys = targetBill.getDynamicObjectCollection("entryentity");

			// Stays zero when the bill has no entries, and in that case period is not set either.
			BigDecimal checkingtotalamount = BigDecimal.ZERO;
			if (null != entryentitys && entryentitys.size()>0) {
				// Null order numbers are dropped so they do not enter the in filter.
				Set<Object> orderNums = entryentitys.stream().filter(dynamicObject ->dynamicObject.get("ordernum") != null).map(dynamicObject -> dynamicObject.get("ordernum")).collect(Collectors.toSet());

				DynamicObject[] checkingBills = QueryServiceHelper.query("er_vehiclecheckingbill",
						"ordernum,id,vehicletype",
						new QFilter[] { new QFilter("ordernum", "in", orderNums) })
						.toArray(new DynamicObject[0]);

				// Order numbers must be unique among the returned checking bills, since
				// Collectors.toMap throws IllegalStateException on a duplicate key.
				Map<Object,Object> orderNumMap = Arrays.stream(checkingBills)
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(dynamicObject -> dynamicObject.get("ordernum")
												,dynamicObject -> dynamicObject.get("vehicletype")));

				for (DynamicObject entryentity : entryentitys) {
					checkingtotalamount = checkingtotalamount.add(entryentity.getBigDecimal("totalamount"));

					// An order number with no match maps to an empty string rather than null, so
					// the equals checks below can run.
					String vehicleType = orderNumMap.get(entryentity.get("ordernum")) == null ? ""
												:orderNumMap.get(entryentity.get("ordernum")).toString();

					// A value equal to one of the four CarTypeEnum codes replaces the entry's
					// vehicletype with that code's description; a value matching none of them
					// leaves the field untouched.
					if (vehicleType.equals(CarTypeEnum.TRAVEL.getCode()))
						entryentity.set("vehicletype", CarTypeEnum.TRAVEL.getValue().getDescription());

					if (vehicleType.equals(CarTypeEnum.DAILY.getCode()))
						entryentity.set("vehicletype", CarTypeEnum.DAILY.getValue().getDescription());

					if (vehicleType.equals(CarTypeEnum.OVERTIME.getCode()))
						entryentity.set("vehicletype", CarTypeEnum.OVERTIME.getValue().getDescription());

					if (vehicleType.equals(CarTypeEnum.HOVERTIME.getCode()))
						entryentity.set("vehicletype", CarTypeEnum.HOVERTIME.getValue().getDescription());
				}

				// Period comes from the first source row only, so srcRows must not be empty; dots
				// are turned into dashes before TripCommonUtil.convertToDate parses it.
				String period = propMap.get("period").getValue(srcRows.get(0)).toString();

				period = period.replace(".", "-");

				targetBill.set("period", TripCommonUtil.convertToDate(period));

			}

			targetBill.set("checkingtotalamount",checkingtotalamount);
			// Department, company and currency likewise come only from the first source row.
			Long deptId = (Long) propMap.get("settledept").getValue(srcRows.get(0));//settledept
			Long companyId = (Long) propMap.get("settlemain").getValue(srcRows.get(0)); //settlemain
			Long currency = (Long) propMap.get("currency").getValue(srcRows.get(0)); //currency
			//默认为不是试录使用单据，由下面的逻辑来 确认是否需要
			targetBill.set("costdept_id", deptId);
			targetBill.set("costcompany_id", companyId);
			targetBill.set("currency_id", currency);
			// Currency is written both as the id field and as the reference field.
			targetBill.set("currency", currency);
			// needsend becomes "1" when trial control is on for this bill type and department,
			// otherwise "0"; msgcount starts at "0".
			Boolean trial = TrialOrgServiceHelper.getTrialControl(targetEntityNumber,deptId);
			targetBill.set("needsend",trial ?"1" :"0");
			targetBill.set("msgcount","0");

			// Selects enabled users flagged as in charge of the settlement department.
			QFilter qA = new QFilter("entryentity.dpt","=",deptId);
			QFilter qB = new QFilter("entryentity.isincharge","=","1");
			QFilter qC = new QFilter("enable","=","1");
			QFilter[] qFilters = {qA,qB,qC};
			Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user",
					"id", qFilters);
			DynamicObjectCollection userColl = targetBill.getDynamicObjectCollection("user");
			// Cleared first so the list holds only the users found now, with no rows carried over
			// from conversion.
			if(userColl.size()>0) userColl.clear();
			if (null != users && !users.isEmpty()) {
				for (DynamicObject value : users.values()) {
					DynamicObject userTravler = userColl.addNew();
					// Each user becomes one row of the multi-value user field, linked by id.
					userTravler.set("fbasedataid_id", value.get("id"));
				}
			}
		}
	}
}
