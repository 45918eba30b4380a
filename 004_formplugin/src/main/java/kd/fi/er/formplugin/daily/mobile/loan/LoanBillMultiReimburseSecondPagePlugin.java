/*
 * Runs the mobile second page that edits a loan bill's expense rows when there are several
 * reimbursers. The parent bill view supplies the applier, org, company and the ismultireimburser
 * flag. Each new expense row gets the applier as its reimburser by default. The reimburser picker
 * is filtered to departments allowed by the company's multi-reimburser scope parameter. A close
 * callback is also registered for it, and its result is handled by the shared
 * multireimClosedCallBackLogic from IMultireimburserService.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.IMultireimburserService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class LoanBillMultiReimburseSecondPagePlugin extends AbstractMobBillPlugIn implements IMultireimburserService {
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        
        if (control != null) {
            // Runs each time the reimburser picker opens. It adds the scope filter when one exists
            // and, under the conditions below, a close callback. The company is read from this
            // page's model, while the org used for the filter comes from the parent view.
            control.addBeforeF7SelectListener(event -> {
                ListShowParameter listShowParam = (ListShowParameter)event.getFormShowParameter();
                QFilter qFilter = getReimburserRang();
                int multiReimburser = 0;
                String multireimandcostdept = "0";
                DynamicObject company = (DynamicObject)getModel().getValue("company");
                if (company != null) {
                    multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
                    multireimandcostdept = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "multireimandcostdept");
                }
                if (qFilter != null) {
                    listShowParam.getListFilterParameter().getQFilters().add(qFilter);
                }
                // The callback is registered only when the scope is not 2 (root org and all
                // subordinates) and the EM parameter multireimandcostdept equals "1". Without a
                // company, the scope is 0 and the parameter stays "0", so no callback is set.
                if (multiReimburser != 2 && "1".equals(multireimandcostdept)) {
                    listShowParam.setCloseCallBack(new CloseCallBack(this, "mobloanmultiReimburser"));
                }

            });
        }
    }

    /**
     * Builds the filter on entryentity.dpt.masterid for the picker. It returns null, and so leaves
     * the picker unfiltered, when there is no parent view or when the org that the chosen scope
     * needs is empty on the parent.
     */
    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        int multiReimburser = 0;
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        if (company != null) {
            multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
        }
        DynamicObject dept;
        
        // Scope comes from the company on this page, and a missing company gives 0. Scope 1 uses
        // the parent's company and all its subordinates. Scope 2 uses the root org and all its
        // subordinates. Scopes 3 and 4 use the parent's company or org with direct children, minus
        // patterns 1 and 2. Any other value allows only the parent's org.
        switch(multiReimburser) {
        case 1:
        	/*公司及其全部下级组织*/
            dept = (DynamicObject)parentView.getModel().getValue("company");
            if (dept == null) {
                return null;
            }

            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(dept.get("masterid").toString())), true);
            filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
            break;
        case 2:
        	/*根组织及其全部下级组织*/
            List<Long> allOrgListt = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(OrgUnitServiceHelper.getRootOrgId()), true);
            filter = new QFilter("entryentity.dpt.masterid", "in", allOrgListt);
            break;
        case 3:
        	/*公司及其直接下级组织*/
            dept = (DynamicObject)parentView.getModel().getValue("company");
            if (dept == null) {
                return null;
            }
            filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
            break;
        case 4:
        	/*组织及其直接下级组织*/
            company = (DynamicObject)parentView.getModel().getValue("org");
            if (company == null) {
                return null;
            }

            filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
            break;
        default:
        	/*仅当前组织*/
            company = (DynamicObject)parentView.getModel().getValue("org");
            if (company == null) {
                return null;
            }
            // The default case matches only the org's own masterid, with no subordinates.
            filter = QFilter.of("entryentity.dpt.masterid=?", new Object[]{company.get("masterid")});
        }

        return filter;
    }

    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        } else {
            List<String> excludePattren = Arrays.asList("1", "2");
            //排除组织形态类型为1、2的下级组织
            List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            Set<Long> allOrgNotInexcludePattern = (Set)allOrgMap.values().stream().filter((org) -> {
                return !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype"));
            }).map(ErCommonUtils::getPk).collect(Collectors.toSet());
            // Adds the starting org back after the pattern filter, so it is always allowed even
            // when its own pattern is excluded. For example, org 100 with children 101 (pattern
            // "1") and 102 (pattern "3") yields {100, 102}.
            allOrgNotInexcludePattern.add(orgId);
            return new QFilter("entryentity.dpt.masterid", "in", allOrgNotInexcludePattern);
        }
    }

	

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getModel().setValue("ismultireimburser", getView().getParentView().getModel().getValue("ismultireimburser"));
		// Copies ismultireimburser from the parent. The applier becomes the reimburser only when
		// there is exactly one expense row and its reimburser is empty, so values already filled
		// in on a reload are kept.
		if (this.getModel().getEntryRowCount("expenseentryentity") == 1 && this.getModel().getValue("reimburser", 0) == null) {
            this.getModel().setValue("reimburser", getView().getParentView().getModel().getValue("applier"),0);
        }
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		if (StringUtils.equals(e.getEntryProp().getName(), "expenseentryentity")) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            Object applier = this.getView().getParentView().getModel().getValue("applier");
            // Every newly added expense row gets the parent's applier as its reimburser.
            Arrays.stream(rowDataEntities).map((row) -> {
                return row.getRowIndex();
            }).forEach((idx) -> {
                this.getModel().setValue("reimburser", applier, idx.intValue());
            });
        }
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Uses the same action id that the picker's close callback was registered with, so the
		// shared logic can tell which close event it is handling.
		multireimClosedCallBackLogic( this.getView(), e, "mobloanmultiReimburser");
	}
}
