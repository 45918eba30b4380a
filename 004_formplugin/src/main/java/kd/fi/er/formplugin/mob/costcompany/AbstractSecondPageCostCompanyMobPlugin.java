/*
 * Handles the events of a second mobile page that edits expense entry rows, and keeps the entry's
 * cost department, cost company and cost center in step with the parent bill's model.
 * registerListener adds F7 selection filters. afterBindData and afterAddRow enable or disable
 * entrycostcompany from a company parameter read through the parent view. propertyChanged reacts
 * to department, company and cost center edits, and writes back to the parent header only when the
 * first entry row changes. Subclasses supply the entry name and the expense item check, and may
 * override the hook that runs after the first row's cost company changes; every handler here
 * except registerListener assumes a parent view exists.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单第二页页
 *
 */
public abstract class AbstractSecondPageCostCompanyMobPlugin extends AbstractFormPlugin implements ICostCompanyProp {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The company filter listener is built with the primary keys of entrycostdept and company
        // as they stand at registration, so later edits to those fields do not reach that
        // listener.
        costDeptF7Filter();
        setCostCompanyF7Filter();
    }

    protected void costDeptF7Filter() {
        BasedataEdit entrycostDeptF7 = (BasedataEdit) this.getControl("entrycostdept");
        // A page without an entrycostdept control gets no department filter and no error.
        if (entrycostDeptF7 != null) {
            BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getView());
            entrycostDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }
    }

    /**
     * f7筛选
     */
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("entrycostcompany");
        Object costDept = this.getModel().getValue("entrycostdept");
        Object company = this.getModel().getValue("company");
        // No company filter is added when the page has no entrycostcompany control or no
        // department is selected yet.
        if (costCompanyF7 == null || costDept == null) {
            return;
        }
        //报销申请单可以直接选择所有公司，不做过滤
        if (this.getView().getEntityId() != null && ErEntityTypeUtils.isReimCtlApplyBill(this.getView().getEntityId())) {
            return;
        }
        BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));
        costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel pModel =  this.getView().getParentView().getModel();
        String billStatus = (String) pModel.getValue("billstatus");
        Object company = pModel.getValue("company");
        // Only when the parent's bill status equals "A" is the edit state set, and then only for
        // row 0, with the parent's company as the parameter source.
        if (billStatus != null && StringUtils.equals(billStatus, "A")) {
            setCostCompanyEnable(company, 0);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row's index is used, so when several rows are added at once only
        // that row gets its edit state set.
        int index = e.getRowDataEntities()[0].getRowIndex();
        IDataModel pModel =  this.getView().getParentView().getModel();
        Object company = pModel.getValue("company");
        setCostCompanyEnable(company, index);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Values come from both this page's model and the parent view's model; index is the
        // first-page row this page was opened from and is null when it was opened without one.
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        IDataModel pModel =  this.getView().getParentView().getModel();
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView().getParentView());
        Object newValue = e.getChangeSet()[0].getNewValue();
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        Integer index = (Integer) customParams.get("index");// 返回第二页,之前选择的第一页的行index
        int expenseEntryRowCount = pModel.getEntryRowCount(getExpenseEntryName());
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Clearing a department or company that had a value never runs the cases below; a cleared
        // company is put back to its old value unless checkCompanyMode is true, while a cleared
        // department stays empty.
        if((StringUtils.equals(name,"entrycostdept") || StringUtils.equals(name,"entrycostcompany")) && newValue == null && e.getChangeSet()[0].getOldValue() != null){
            // 清空赋回选前值
            if (StringUtils.equals(name, "entrycostcompany")) {
                if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                    model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
                }
            }
            return;
        }
        switch (name) {
            case "entrycostdept":
                // Uses the row's own cost company if set, otherwise the parent header's
                // costcompany, as input for resolving the accounting org of the new department.
                DynamicObject costCompany = (DynamicObject)model.getValue("entrycostcompany");
                if (costCompany ==null){
                    costCompany =(DynamicObject)pModel.getValue("costcompany");
                }
                DynamicObject company = (DynamicObject)pModel.getValue("company");
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE,newValue,costCompany
                        ,company);
                Long costCompanyID = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                // For any show type other than "3", the resolved org id is written to the same
                // row's entrycostcompany unless checkCompanyMode is true; for "3" only the header
                // department is touched.
                if (!StringUtils.equals(costCompanyshowType,"3")){
                    if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                        model.setValue("entrycostcompany", costCompanyID, rowIndex);
                    }
                }else{
                    // Example: opened with no index while the parent has 0 expense rows, editing
                    // row 0 copies the department to the header; opened with index 2, no copy
                    // happens.
                    if(rowIndex == 0 && ((index == null && expenseEntryRowCount == 0) || (index != null && index == 0))){
                        pModel.setValue("costdept",newValue);
                        pModel.updateCache();
                    }
                }

                //首行承担部门变化时,带出整单承担公司和部门
                if (StringUtils.equals(costCompanyshowType, "2")) {
                    // Show type "2" on row 0 also sets the header department and company;
                    // updateCache runs before the hook so the hook sees the parent's new values.
                    if((Objects.equals(index,0) || expenseEntryRowCount <=0) && rowIndex==0){
                        pModel.setValue("costdept",newValue);
                        if(!ErCostCenterUtil.checkCompanyMode(this.getView().getParentView())){
                            pModel.setValue("costcompany", costCompanyID);
                            if (model.getProperty("costcompany") != null) {
                                model.setValue("costcompany", costCompanyID);
                            }
                        }
                        pModel.updateCache();
                        processWhenFirstCostCompayChanged(costCompanyID, rowIndex);
                    }
                }

                // The expense item check runs for every department change, after any header sync
                // above.
                checkExpenseItem((DynamicObject)newValue, rowIndex);

                // Cost org use mode "0" for the parent company skips cost center derivation;
                // contract bills derive it on expenseentryentity1 instead of expenseentryentity.
                boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(pModel.getValue("company"))));
                if(!isModeOne){
                    // 根据承担部门值 设置 成本中心
                    if ("er_contractbill".equals(this.getView().getEntityId())) {
                        ErCostCenterUtil.setCostCenterByCostDept(this.getView(), "expenseentryentity1", (DynamicObject) newValue, rowIndex, -1);
                    } else{
                        ErCostCenterUtil.setCostCenterByCostDept(this.getView(), "expenseentryentity", (DynamicObject) newValue, rowIndex, -1);
                    }
                }
                break;
            case "entrycostcompany":
                //分录行第一行承担公司变化时,带出整单承担公司
                if ((Objects.equals(index,0) || expenseEntryRowCount <=0) && StringUtils.equals(costCompanyshowType, "2") &&rowIndex==0) {
                    pModel.setValue("costcompany", newValue);
                    pModel.updateCache();
                    if (model.getProperty("costcompany") != null) {
                        model.setValue("costcompany", newValue);
                    }
                    //承担公司变化后的相关字段处理
                    processWhenFirstCostCompayChanged(ErCommonUtils.getPk(newValue), rowIndex);
                    //更新费用明细金额标签
                    AmountChangeUtil.updateExpenseDetailAmountLabelForMob(this.getView(), this.getModel());
                    //承担公司变化，本位币与当前币别不一致且未缓存详情页数据时关闭页面
                    Object value = pModel.getValue("costcompany");
                    // The base currency resolved from the header company and the new value is
                    // compared with the row's currency; the page closes when they differ, the
                    // model has expenseentryentity, and no bind data is cached under the key built
                    // below.
                    Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(value, newValue);
                    Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));

                    if(!oldCurrency.equals(baseCurrencyId) && this.getModel().getProperty("expenseentryentity") != null){
                        String bindDataKey = "ErDailyReimburseExpenseAddEdit-" + this.getView().getEntityId();
                        if(this.getPageCache().get(bindDataKey) == null){
                            this.getView().close();
                        }
                    }

                    /*
                    公司变化，成本中心带出逻辑
                     */
                    //如果此时没有录入公司值，带上默认公司值

                    DynamicObject curCompany = (DynamicObject)this.getView().getModel().getValue("company");
                    // Copies the parent's company into this page when it has none, so the cost
                    // center logic below has a company to work from.
                    if(curCompany == null){
                        model.setValue("company",this.getView().getParentView().getModel().getValue("company"));
                    }

                    ErCostCenterUtil.entryCostCompanyChange(this.getView());
                    // Returns instead of breaking, though nothing follows the switch.
                    return;

                }
                break;
            case "entrycostcenter":
            case "std_entrycostcenter":
                //成本中心变化的时候，按成本中心带出相关字段
                if (newValue != null && newValue != "") {
                    boolean isModeOne1 = "0".equals(ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(pModel.getValue("company"))));
                    if(!isModeOne1){
                        ErCostCenterUtil.mobSecondcostEntryCenterChange(this.getView(), newValue, rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called with the new department and its row each time entrycostdept changes to a non-null
     * value.
     */
    protected abstract void checkExpenseItem(DynamicObject costDept, int rowIndex);

    @Override
    public abstract String getExpenseEntryName();

    /**
     * 若费用承担公司发生变化时，对于一些相关的字段的处理
     */
    protected void processWhenFirstCostCompayChanged(Long costCompanyID, int row) {
    }


    /**
     * 设置分录承担公司字段的可编辑性
     */
    private void setCostCompanyEnable(Object company, int index){
        // Any parameter value other than "0", null included, makes entrycostcompany editable for
        // that row; only "0" locks it.
        String enableCostCompanyEdit = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "enablecostcompanyedit");
        if(!StringUtils.equals("0", enableCostCompanyEdit)){
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"entrycostcompany"});
        }else {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"entrycostcompany"});
        }
    }
}
