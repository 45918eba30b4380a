/*
 * Filters the loan list opened from a parent bill so it shows only loan entries the parent's
 * clearing entries have not yet taken. Rows must also match the parent's currency and the pull
 * range that the system parameter sets for the parent company. Bills opened from the list get
 * ismergerows set to false.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 拉取借款单的列表插件
 */
public class UpDrawLoanList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCustomParam("ismergerows",false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 排除当前单据已经选择过的借款分录
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            IDataModel parentModel = parentView.getModel();
            DynamicObject applier = (DynamicObject)parentModel.getValue("applier");
            // Each clearing entry's reqaccountentryid holds a loan entry already taken, so those
            // entries are excluded.
            List<Long> selectedProjEntryIDs = (List)parentModel.getEntryEntity("clearloanentry").stream().map((r) -> {
                return r.getLong("reqaccountentryid");
            }).collect(Collectors.toList());
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs);
            // 按单据头币别过滤
            DynamicObject company = (DynamicObject)parentModel.getValue("company");
            DynamicObject costcompany = (DynamicObject)parentModel.getValue("costcompany");

            DynamicObject org = (DynamicObject)parentModel.getValue("org");
            DynamicObject currency = (DynamicObject)parentModel.getValue("currency");
            // A currency whose pk is null or 0 adds no currency condition.
            if (currency != null && currency.getPkValue() != null && (Long) currency.getPkValue() != 0 ){
                selectedEntryQfilter.and(new QFilter("currency","=",currency.getPkValue()));
            }
            // 查询条件

            QFilter qFilter = getParamFilter(ErCommonUtils.getPk(applier),ErCommonUtils.getPk(company),ErCommonUtils.getPk(costcompany),ErCommonUtils.getPk(org));
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
            // Drops the special data permission filter before the custom filter built here is
            // added.
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }



    /**
     * Picks the filter by the company's draw range. Range 0 gives company = comId and (applier =
     * applierId or project owner includes applierId); range 1 applies the same applier test under
     * costcompany; any other value gives only org = orgID. An Integer company id is widened to
     * Long.
     */
    protected QFilter getParamFilter(Object applierId, Object companyID,Object costCompany , Object orgID){
        // 根据系统参数的拉取范围过滤: 公司、核算组织或组织
        Long comId ;
        if (companyID instanceof Integer) {
            comId = ((Integer) companyID).longValue();
        }else {
            comId = (Long) companyID;
        }
        String range = SystemParamterUtil.getLoanDrawRange(comId);
        if ("0".equals(range)) {
            return new QFilter("company", "=", comId)
                    .and(new QFilter("applier", "=", applierId)
                            .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else if ("1".equals(range)) {
            return new QFilter("costcompany", "=", costCompany)
                    .and(new QFilter("applier", "=", applierId)
                            .or(new QFilter("projectower.FBASEDATAID_id", "in", applierId)));
        } else {
            return new QFilter("org", "=", orgID);
        }
    }
}
