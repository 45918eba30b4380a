/*
 * Mobile form for choosing reimbursers on a daily reimbursement bill, built on the web plugin.
 * After new data is created and after binding, it copies the parent view's company into this form.
 * When the "reimburser" or "pubreimburser" F7 opens, the list is limited by a department filter
 * built from the company's multi-reimburser scope. A "mobmultiReimburser" close callback is
 * registered when that scope is not 2 and "multireimandcostdept" is "1". closedCallBack hands that
 * callback to the shared multireimClosedCallBackLogic.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.IMultireimburserService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.DailyReimburseBillSetReimCtlDeptPlugin;

public class DailyReimburseBillSetReimCtlDeptSecondMobPlugin extends DailyReimburseBillSetReimCtlDeptPlugin implements BeforeF7SelectListener, IMultireimburserService {
    @Override
    public void registerListener(EventObject e) {
        // 移动端，对代报销人设置F7过滤
        BasedataEdit control = this.getControl("reimburser");
        // Each listener is added only when the control exists on this form.
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }

        control = this.getControl("pubreimburser");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("reimburser".equals(beforeF7SelectEvent.getProperty().getName()) || "pubreimburser".equals(beforeF7SelectEvent.getProperty().getName())) {
            QFilter qFilter = getReimburserRang();

            // Without a company these defaults stay 0 and "0", so no close callback is registered.
            int multiReimburser = 0;
            String multireimandcostdept = "0";
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            if (company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
                multireimandcostdept = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "multireimandcostdept");
            }

            ListShowParameter listShowParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // A null filter (no parent view, company or org) leaves the list unfiltered.
            if (qFilter != null) {
                listShowParam.getListFilterParameter().getQFilters().add(qFilter);
            }

            // For example, scope 3 with "1" registers the callback; scope 2 never does, whatever
            // the parameter.
            if (multiReimburser != 2
                    && "1".equals(multireimandcostdept)) {
                listShowParam.setCloseCallBack(new CloseCallBack(this, "mobmultiReimburser"));
            }
        }
    }

    /**
     * 获取指定组织及其下级组织（排除组织形态为1、2的组织）的部门过滤条件
     */
    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {
        // A null or zero id yields no filter.
        if (orgId != null && orgId != 0L) {
            // 下级组织
            List<String> excludePattren = Arrays.asList("1", "2");
            List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
            Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            // Drops organizations whose pattern type is "1" or "2" and keeps the primary keys of
            // the rest.
            Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream()
                    .filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                    .map(ErCommonUtils::getPk)
                    .collect(Collectors.toSet());

            // 添加本级组织
            allOrgNotInexcludePattern.add(orgId);
            return new QFilter("entryentity.dpt.masterid", "in", allOrgNotInexcludePattern);
        } else {
            return null;
        }

    }

    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }

        // 根据公司参数获取多报销人范围
        int multiReimburser = 0;
        // The scope comes from this form's company (copied from the parent), while the
        // organizations filtered on come from the parent view's model.
        DynamicObject company = (DynamicObject) getModel().getValue("company");
        if (company != null)
            multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));

        //报销人和相对应的部门是有关联的，所以此处通过部门去过滤报销人
        List<Long> allOrgList;
        // Cases 1 and 2 take all subordinates of the parent company's master id or of the root
        // organization. Cases 3 and 4 take the parent company or org plus its pattern-filtered
        // subordinates. Any other value, including 0, matches only the parent org's master id.
        switch (multiReimburser) {
            case 1:
                //报销人取自当前单据所属公司
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                //取报销公司下所有组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1),
                        Collections.singletonList(Long.valueOf(company.get("masterid").toString())),
                        true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 2:
                //取整个集团体系下所有组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1),
                        Collections.singletonList(Long.valueOf(OrgUnitServiceHelper.getRootOrgId())),
                        true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 3:
                // 取单据所属公司及其下级组织
                company = (DynamicObject) parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                break;
            case 4:
                DynamicObject dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
                break;
            default:
                dept = (DynamicObject) parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                filter = QFilter.of("entryentity.dpt.masterid=?", new Object[]{dept.get("masterid")});
        }


        return filter;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("company", getCompanyId());
        // Company is set before the superclass runs, so its logic sees the value.
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        getModel().setValue("company", getCompanyId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        // ismultireimburser is copied only when the caller passed it, so an existing value is
        // otherwise kept.
        if (isMultiReimburser != null) {
            getModel().setValue("ismultireimburser", isMultiReimburser);
        }
        super.afterBindData(e);
    }

    /**
     * 获取公司，作为此单据的组织范围条件
     */
    private Long getCompanyId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // Checking the property first avoids reading "company" from a parent model that has no
            // such field; in that case, or without a parent, null is returned.
            if (parentView.getModel().getProperty("company") != null) {
                Object companyDO = parentView.getModel().getValue("company");
                return ErCommonUtils.getPk(companyDO);
            }
        }
        return null;
    }

    // -------------------- 多报销人相关 --------------
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id matches the callback registered in beforeF7Select.
        multireimClosedCallBackLogic(this.getView(), e, "mobmultiReimburser");
    }
}
