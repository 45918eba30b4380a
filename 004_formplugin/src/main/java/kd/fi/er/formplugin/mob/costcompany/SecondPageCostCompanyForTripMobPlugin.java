/*
 * Trip variant of the second page, working on entry tripentry and item field tripexpenseitem on
 * top of the shared base plugin. registerListener adds an expense item filter, a department filter
 * that passes an org function parameter, and a cost center filter. afterCreateNewData and
 * afterBindData copy show type and cost org use mode from the parent or company. afterAddRow fills
 * new trip rows with the parent header's department, company and cost center. propertyChanged runs
 * the base handling first, then reruns cost center logic whenever the cost company changes.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 第二页
 *
 */
public class SecondPageCostCompanyForTripMobPlugin extends AbstractSecondPageCostCompanyMobPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The expense item filter is only added when a parent view and model exist; the other
        // filters are added regardless.
        if(this.getView().getParentView() != null && this.getView().getParentView().getModel() != null){
            IDataModel parentModel = this.getView().getParentView().getModel();
            String number = parentModel.getDataEntityType().getName();
            // When the page's isloan flag is true the filter uses er_loanbill instead of the
            // parent's entity name.
            if((Boolean)this.getModel().getValue("isloan")){
                //借款时按借款单过滤费用项目
                number = "er_loanbill";
            }

            BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("tripexpenseitem");
            expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
        }
        OrgEdit deptOrgEdit = (OrgEdit) getControl("entrycostdept");
        deptOrgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                //限定承担部门的组织职能
                FormShowParameter formShowParameter = event.getFormShowParameter();
                // Each department F7 opens with orgFuncId "01" so the selection form can restrict
                // org functions.
                formShowParameter.setCustomParam("orgFuncId", "01");
            }
        });

        costCenterF7Filter();
    }

    private void costCenterF7Filter(){
        BasedataEdit entryCostCenterF7 = (BasedataEdit)this.getControl("std_entrycostcenter");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        // A page without std_entrycostcenter gets no cost center filter.
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IDataModel pModel =  this.getView().getParentView().getModel();
        // Copies the parent's show type so this page's own logic reads the same value as the
        // parent bill.
        model.setValue("expensesassumeshowtypes",pModel.getValue("expensesassumeshowtypes"));
    }


    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only when the model has both costorgusemode and company; with no company found the
        // mode is "0", which makes the base handler skip cost center derivation.
        if (Objects.nonNull(this.getModel().getDataEntityType().getProperty("costorgusemode")) && Objects.nonNull(this.getModel().getDataEntityType().getProperty("company"))){
            DynamicObject company = ErCostCenterUtil.getCompanyForMob(this.getView());
            if (company == null)this.getModel().setValue("costorgusemode","0");
            else this.getModel().setValue("costorgusemode", ErCommonUtils.getCostOrgUseMode(ErCommonUtils.getPk(company)));
        }
    }


    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        // Base handling runs first, so for entrycostcompany the cost center logic below runs for
        // any row, in addition to the base class's first-row case.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName){
            case "entrycostcompany":
                ErCostCenterUtil.entryCostCompanyChange(this.getView());
                return;
            default:break;
        }


    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        String name = e.getEntryProp().getName();
        // Rows added to other entries are ignored.
        if(StringUtils.equals(name,getExpenseEntryName())) {
            // 从第二行开始 第一行默认即为单据头 承担公司、成本中心、承担部门
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            RowDataEntity[] rowDataEntitys = e.getRowDataEntities();
            for (RowDataEntity rowEntity : rowDataEntitys) {
                int rowIndex = rowEntity.getRowIndex();
                // Example: opened with index or entryedit, a new row 0 keeps its values and rows
                // 1, 2 and on get header defaults; opened with neither, every new row, row 0
                // included, gets them.
                if (params.containsKey("entryedit") || params.containsKey("index")) {
                    if (rowIndex != 0) {
                        setDefaultCostCompanyAndDept(rowIndex);
                    }
                } else {
                    setDefaultCostCompanyAndDept(rowIndex);

                }
            }
        }
    }

    private void setDefaultCostCompanyAndDept(int rowIndex) {
        IDataModel model = this.getModel();
        IDataModel pModel =  this.getView().getParentView().getModel();
        // Primary keys of the parent header's department, company and cost center are written into
        // the row in that order.
        model.setValue("entrycostdept", ErCommonUtils.getPk(pModel.getValue("costdept")), rowIndex);
        model.setValue("entrycostcompany", ErCommonUtils.getPk(pModel.getValue("costcompany")), rowIndex);
        model.setValue("std_entrycostcenter", ErCommonUtils.getPk(pModel.getValue("std_costcenter")), rowIndex);
    }

    @Override
    public String getExpenseEntryName() {
        return "tripentry";
    }

    @Override
    public String getExpenseItemKey() {
        return "tripexpenseitem";
    }

    @Override
    protected void checkExpenseItem(DynamicObject costDept, int rowIndex) {
        TempCheckExpenseItemUtils.checkExpenseItemTrip(costDept, this.getModel(), this.getView(), rowIndex);
    }
}
