/*
 * Reacts to changes of the header cost-bearing department and company on trip bills by pushing
 * values into the tripentry rows. For the two trip reimbursement entity types, the values also go
 * into each row's nested entryentity lines. costDeptChange is the main path: it refreshes the name
 * label and stores the show type. It then either derives the header cost company (mode "0",
 * derivation not switched off) or copies the header values to every row, and for modes other than
 * "0" reinitialises the head cost center. cotsCompanyChange copies only the company, and the
 * quota-department and label methods serve both as helpers.
 */
package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 费用\成本\资金 不同组织使用 功能相关的接口抽象
 *
 */
public interface ITripCostOrgService {

    Log log = LogFactory.getLog(ITripCostOrgService.class);

    default void costDeptChange(IFormView view, DynamicObject costDept) {
        String propName = "costdept";
        IDataModel model = view.getModel( );
        if (costDept == null){
            return;
        }
        // The label is refreshed before the company check, so it shows the new dept name even when
        // company is empty and nothing else changes.
        refreshBaseInfoLabel(view,propName,costDept);
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
        model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        //不与公司槽绑定开关关闭 且整单模式的 不进行成本公司推导
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");

        boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue()));
        boolean setEntry = false;
        if (!isNotRelated && isModeOne) {
            // Under type 3 only the first trip row's dept is set, and the return skips the
            // row-wide sync; with no rows nothing is written.
            if (showType == 3) {
                //行程费用承担分录更新
                if(model.getEntryRowCount("tripentry") > 0)
                    model.setValue("entrycostdept",costDept,0);
                return;
            }
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            // The company is written by id and then read back so that the label gets the full
            // object.
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            model.setValue("costcompany", costCompanyId);
            costCompany = (DynamicObject) model.getValue("costcompany");
            if (costCompany != null) {
                refreshBaseInfoLabel(view,"costcompany",costCompany);
            }
            // A null or 0 id means no cost company was derived, and the rows are left unchanged.
            // In this branch only type 1 goes on to sync rows, while type 2 updates the header
            // alone.
            if (costCompanyId == null || costCompanyId.compareTo(0L) == 0) {
                return;
            }
            if (showType == 1) {
                //整单模式，同步更新分录行的成本承担公司
                setEntry = true;
            }
        } else {
            setEntry = true;
        }
        if (setEntry) {
            //不为空，更新分录行的成本承担字段
            int tripCount = model.getEntryRowCount("tripentry");
            for (int i = 0; i < tripCount; i++) {
                model.setValue("entrycostcompany", costCompany, i);
                model.setValue("entrycostdept", costDept, i);
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
                    DynamicObjectCollection entryEntrys = model.getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity");
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); j++) {
                            model.setValue("travelcostcompany", costCompany, j, i);
                            model.setValue("travelcostdept", costDept, j, i);
                            //设置配额校验部门
                            if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
                                setTravelQuotactlDept(model, j, i);
                            }
                        }
                    }
                }
            }
        }
        // This runs after the row sync, with true as the flag, for any mode other than "0".
        if (!isModeOne){
            ErCostCenterUtil.initHeadCostCenter(view, true);
        }
    }

    /**
     * 设置成本配额校验部门
     * @param model
     */
    default void setTravelQuotactlDept(IDataModel model) {
        // Visits every trip row and each of its nested lines, delegating to the per-line overload.
        int tripCount = model.getEntryRowCount("tripentry");
        for (int i = 0; i < tripCount; i++) {
            DynamicObjectCollection entryEntrys = model.getEntryEntity("tripentry").get(i).getDynamicObjectCollection("entryentity");
            if (entryEntrys != null && entryEntrys.size() > 0) {
                for (int j = 0; j <entryEntrys.size() ; j++) {
                    setTravelQuotactlDept(model,j,i);
                }
            }
        }
    }

    default void setTravelQuotactlDept(IDataModel model, int j, int i) {
        // j is the nested line index and i is the parent trip row index. The quota dept comes from
        // that line's expense item and cost dept plus the model.
        Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject)model.getValue("travelexpenseitem",j,i), (DynamicObject)model.getValue("travelcostdept",j,i),model);
        model.setValue("travelquotactldept",quotaDeptId,j,i);
    }

    default void refreshBaseInfoLabel(IFormView view, String propName,DynamicObject val) {
        ILocaleString name = val.getLocaleString("name");
        // The control id is propName plus "V", for example "costdeptV"; forms without it are
        // skipped. The name is read first, so val must be non-null.
        Label propControl = (Label) view.getControl(propName + "V");
        if (propControl != null) {
            propControl.setText(name.getLocaleValue());
        }
    }

    /**
     * 费用承担公司变化时，整单或行程模式下同步更新分录行的费用承担公司
     * @param view
     * @param cotsCompany
     */
    default void cotsCompanyChange(IFormView view, DynamicObject cotsCompany) {

        IDataModel model = view.getModel( );
        Object company = model.getValue ("company");
        if( null == company){
            return;
        }

        int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        // Only types 1 and 3 propagate the company, and type 2 leaves the rows alone; a null
        // cotsCompany is written as is.
        if (showType == 1
                || showType == 3) {
            // Nested lines are read from the data entity's collection and indexed in step with the
            // model's trip row count.
            DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            int tripCount = model.getEntryRowCount("tripentry");
            for (int i = 0; i < tripCount; i++) {
                model.setValue("entrycostcompany", cotsCompany, i);
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
                    DynamicObjectCollection entryEntrys = tripEntrys.get(i).getDynamicObjectCollection("entryentity");
                    if (entryEntrys != null && entryEntrys.size() > 0) {
                        for (int j = 0; j < entryEntrys.size(); j++) {
                            model.setValue("travelcostcompany", cotsCompany, j, i);
                        }
                    }
                }
            }
        }
    }
}
