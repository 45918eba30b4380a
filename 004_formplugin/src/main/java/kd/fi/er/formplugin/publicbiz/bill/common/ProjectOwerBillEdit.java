/*
 * Fills a bill's project owner multi-value field with default users and keeps it current as the
 * form changes. A company-level parameter picks the default set inside setProjectower. The
 * new-bill hooks call it only while the field is empty, and the property-change hook calls it
 * whenever company or applier changes. For card-grid trip reimbursement bills, the owners become
 * the union of those defaults and the travellers on the trip entries, recomputed when company,
 * applier or either traveller field changes.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.SettlementTypeEnum;

public class ProjectOwerBillEdit extends AbstractBillPlugIn {

	/**
	 * 设置默认的关联项目负责人，逻辑：
	 * 控制参数，如果为1，以申请人+创建人默认带出；如果为0，以申请人默认带出；如果为其他的值需要支持重写方法来设置默认值。
	 * return 实际设置的关联项目负责人
	 */
	private Set<Long> setProjectower(){
		IDataModel model = this.getModel();
		DynamicObject company = (DynamicObject) model.getValue("company");
		DynamicObject applier = (DynamicObject) model.getValue("applier");
		DynamicObject creator = (DynamicObject) model.getValue("creator");
		if (company != null) {
			String defaultProjectOwerParam = SystemParamterUtil.getDefaultProjectOwer(ErCommonUtils.getPk(company));
			Long[] defaultProjectOwers = null;
			// Parameter "0" needs an applier and "1" needs both applier and creator. If a needed
			// user is missing, or the parameter has any other value, the choice falls through to
			// getCustomerProjectOwers.
			if (("0".equals(defaultProjectOwerParam)) && applier != null) {
				defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier)};
			} else if (("1".equals(defaultProjectOwerParam)) && applier != null && creator != null) {
				defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier), ErCommonUtils.getPk(creator)};
			} else {
				defaultProjectOwers = getCustomerProjectOwers();
			}
			// The field is written even when the chosen array is null. Only a null company skips
			// the write, and then an empty set is returned.
			model.setValue("projectower", defaultProjectOwers);
			if (defaultProjectOwers != null) {
				return new HashSet<Long>(Arrays.asList(defaultProjectOwers));
			}
		}

		return new HashSet<Long>(1);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Only a newly added bill with no owners gets defaults, so opening an existing bill does
		// not overwrite its saved owners.
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW && ((DynamicObjectCollection) this.getModel().getValue("projectower")).size() == 0) {
			setProjectower();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs when the model creates a fresh data entity, and leaves an owner list that is
		// already filled untouched.
		if (((DynamicObjectCollection) this.getModel().getValue("projectower")).size() == 0) {
			setProjectower();
		}
	}

	/**
	 * Public hook for parameter values other than 0 and 1; a subclass can return the ids to write,
	 * while null here leaves the field set to null.
	 */
	public Long[] getCustomerProjectOwers(){
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		String entityId = this.getModel().getDataEntityType().getName();
		// On other bills, a change of company or applier replaces the owners with the defaults,
		// discarding any manual edits.
		if (propName.equals("company") || propName.equals("applier")) {
			if (!ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
				setProjectower();
			}
		}
		if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
			List<String> fields = Arrays.asList("company", "applier", "travelers", "trip2travelers");
			if (fields.contains(propName)) {
				Set<Long> travelIds = new HashSet(10);
				DynamicObjectCollection collection = this.getModel().getEntryEntity("tripentry");
				Iterator iterator = collection.iterator();
				while (iterator.hasNext()) {
					Object trip = iterator.next();
					DynamicObjectCollection travels = ((DynamicObject) trip).getDynamicObjectCollection("travelers");
					for (Object t : travels) {
						travelIds.add(ErCommonUtils.getPk(((DynamicObject) t).getDynamicObject("fbasedataid")));
					}

					DynamicObjectCollection entry = ((DynamicObject) trip).getDynamicObjectCollection("entryentity");
					for (Object d : entry) {
						// Detail rows with month settlement are skipped, so their travellers do
						// not become owners.
						if (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(((DynamicObject) d).get("settlementtype"))) {
							continue;
						}
						DynamicObjectCollection tripTravlers = ((DynamicObject) d).getDynamicObjectCollection("trip2travelers");
						for (Object tripTraveler : tripTravlers) {
							travelIds.add(ErCommonUtils.getPk(((DynamicObject) tripTraveler).getDynamicObject("fbasedataid")));
						}
					}
				}
				// With no travellers found, the owner field is only reset to the defaults when the
				// company or applier changed. Otherwise setProjectower() first writes the defaults,
				// and the next line overwrites them with the union of travellers and defaults.
				if (travelIds.size() > 0) {
					// Example: travellers {7, 9}, parameter "1", applier 7 and creator 3 give
					// owners {3, 7, 9}; the set drops the repeated 7.
					travelIds.addAll(setProjectower());
					this.getModel().setValue("projectower", travelIds.toArray(new Long[0]));
				} else if (propName.equals("company") || propName.equals("applier")) {
					setProjectower();
				}
			}
		}
	}
}
