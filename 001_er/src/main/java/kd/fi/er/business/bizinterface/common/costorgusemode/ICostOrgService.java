/*
 * Sets up the expense-bearing fields of a bill form from the applicant company held in "company".
 * That company's primary key is used to look up two settings. One is a cost-org use mode string
 * ("0", "2" or other). The other is an expense-assume show type (1, 2 or 3). Together they decide
 * which controls are mandatory, whether first-row entry values are copied to the header, and
 * whether an entry row gets a re-derived cost company or a refreshed cost center. Most methods
 * read "company" from the model and do nothing when it is empty, while checkOrgOnsubmit works on
 * the bill data package alone.
 */
package kd.fi.er.business.bizinterface.common.costorgusemode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

/**
 * 费用\成本\资金 不同组织使用 功能相关的接口抽象
 *
 */
public interface ICostOrgService {

    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * logger.
     */
    Log log = LogFactory.getLog(ICostOrgService.class);

    /**
     * 设置费用承担单据，承担部门单选控制
     * @param view
     */
    default void setOrgMultiSelect(IFormView view) {
        // A form without a costdept control gets no listener; otherwise the listener runs before
        // each picker opens and forces single selection on that list.
        BasedataEdit costDeptF7 = (BasedataEdit) view.getControl("costdept");
        if (costDeptF7 != null) {
            costDeptF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                //费用承担部门仅单选
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }
    }

    /**
     * 根据单据的申请人公司，分摊方式，设置费用承担相关的字段必录规则
     * @param view
     */
    default void setOrgMustInput(IFormView view) {
        IDataModel model = view.getModel( );
        DynamicObject company = (DynamicObject) model.getValue ("company");
        if( null != company){
            // The mode string comes from the company's primary key; "0" leaves the three cost
            // center controls as they are, and any other value makes them mandatory.
            String mode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
            if (!"0".equals(mode)) {
                BasedataEdit costCenter = (BasedataEdit) view.getControl("std_costcenter");
                if (costCenter != null) {
                    costCenter.setMustInput(true);
                }
                BasedataEdit secEntryCostCenter = (BasedataEdit) view.getControl("travelcostcenter");
                if (secEntryCostCenter != null ){
                    secEntryCostCenter.setMustInput(true);
                }
                BasedataEdit stdCenter = (BasedataEdit) view.getControl("std_entrycostcenter");
                if (stdCenter != null){
                    stdCenter.setMustInput(true);
                }
            }
            //单据适配成本域
            if ("2".equals(mode)) {
                //费用归集模式下，非必录
                BasedataEdit costCompany = (BasedataEdit) view.getControl("costcompany");
                if (costCompany != null) {
                    costCompany.setMustInput(false);
                }
                BasedataEdit costCenter = (BasedataEdit) view.getControl("std_costcenter");
                if (costCenter != null) {
                    costCenter.setMustInput(false);
                }
            }
            // Show types other than 1, 2 and 3 change nothing below. Type 1 marks header costdept
            // and costcompany, type 2 marks entry dept and company, and type 3 marks only entry
            // dept.
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());

            if (showType == 1) {
                //整单
                BasedataEdit costdept = (BasedataEdit) view.getControl("costdept");
                costdept.setMustInput(true);
                BasedataEdit costcompany = (BasedataEdit) view.getControl("costcompany");
                if (costcompany != null) {
                    costcompany.setMustInput(true);
                }
            } else if (showType == 2) {
                //分录必录
                FieldEdit costDept = (FieldEdit) view.getControl("entrycostdept");
                if (costDept != null) {
                    costDept.setMustInput(true);
                }
                FieldEdit costCompany = (FieldEdit) view.getControl("entrycostcompany");
                if (costCompany != null) {
                    costCompany.setMustInput(true);
                }
            } else if (showType == 3) {
                //行程费用承担分录
                FieldEdit costDept = (FieldEdit) view.getControl("entrycostdept");
                if (costDept != null) {
                    costDept.setMustInput(true);
                }
            }
        }
    }

    /**
     * 根据单据的申请人公司，分摊方式，提交时校验费用成本域模版转化的必填规则
     * @param bill 单据原始数据包
     * @return
     */
    default CheckResult checkOrgOnsubmit(DynamicObject bill) {

        // Both checks always run. If both currency and company are missing, fail is true and msg
        // holds only the company message, because the second assignment overwrites the first. With
        // neither missing the result is (false, "").
        boolean fail = false;
        String msg = "";
        // 本位币
        if (bill.get("currency") == null) {
            msg = ResManager.loadKDString("请联系管理员设置本位币。","TripBaseBillEdit_1","fi-er-formplugin",new Object[0]);
            fail =  true;
        }
        // 公司
        if (bill.get("company") == null) {
            msg = ResManager.loadKDString("申请人公司不能为空。","TripBaseBillEdit_2","fi-er-formplugin",new Object[0]);
            fail =  true;
        }
        return  new CheckResult(fail, msg);
    }

    /**
     * 初始化 表体\分摊行的 取费用承担 成本中心
     * @param view
     */
    default void initCostCenter(IFormView view) {
        // The head cost center is initialised with false here, while
        // ITripCostOrgService.costDeptChange passes true for modes other than "0".
        ErCostCenterUtil.initHeadCostCenter(view, false);
    }

    /**
     * 设置支付公司取成本、费用分摊的费用承担公司
     * @param self 侦听器的触发实例
     * @param onlyWhenNull true：支付公司中为空时才做填充，false，每次都以费用承担公司填充
     */
    default void setFundingOrg(IFormView self, boolean onlyWhenNull) {
        IDataModel model = self.getModel();
        Object costCompany = model.getValue("costcompany");
        if (costCompany != null) {
            log.info("开始设置支付公司");
            // The funding org is derived only from a non-empty cost company; with costcompany
            // empty, paycompany is left untouched.
            DynamicObject fundingCompany = CoreBaseBillServiceHelper.getFundingOrg((DynamicObject) costCompany);
            Object oldValue = model.getValue("paycompany");
            // The condition reduces to this: overwrite always when onlyWhenNull is false,
            // otherwise write only into an empty paycompany. For example, onlyWhenNull true with
            // paycompany already filled keeps the old value.
            if ((oldValue == null && onlyWhenNull) || !onlyWhenNull) {
                model.setValue("paycompany", fundingCompany);
            }
        }
    }

    /**
     * 分录首行费用承担公司变化时，同步到表头费用承担公司
     * @param model
     * @param costCompany
     * @param rowIndex
     */
    default void entryCostCompany(IDataModel model, DynamicObject costCompany, int rowIndex) {
        if (costCompany == null) {
            return;
        }
        //分录模式下，首行的费用承担公司更新到表头
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // Only row 0 under show type 2 syncs upward, and a null value returned early above, so
            // clearing the first row never clears the header costcompany.
            if (rowIndex == 0 && showType == 2) {
                model.setValue("costcompany", costCompany);
            }
        }
    }

    /**
     * 分录首行费用承担部门变化时，同步到表头费用承担部门
     * @param model
     * @param costDept
     * @param rowIndex
     */
    default void entryCostDeptChange(IDataModel model, DynamicObject costDept, int rowIndex) {
        if (costDept == null){
            return;
        }
        //更新部门
        Long costDeptId = (Long) costDept.getPkValue();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // The header dept is written by id. Under type 2 the write is bracketed by
            // beginInit/endInit, while under type 3 it is a plain setValue, so the two modes
            // differ in how the model handles the assignment.
            if (rowIndex == 0 && showType == 2) {
                model.beginInit();
                model.setValue("costdept", costDeptId);
                model.endInit();
            } else if (rowIndex == 0 && showType == 3){
                model.setValue("costdept", costDeptId);
            }
        }
    }

    /**
     * 成本承担部门、预置值 变化时，会给出新的成本归集出来
     * @param self 侦听器的触发实例
     * @param rowIndex 变化的分录行索引
     * @param costDept 成本承担部门
     */
    default void setEntryCostCompany(IFormView self, DynamicObject costDept, int rowIndex) {
        IDataModel model = self.getModel();

        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {

            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());

            // isModeOne is true only for mode "0".
            boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long) company.getPkValue()));
            // For type 2 with mode "0", the row's cost company is derived from the new dept, the
            // row's current cost company and the applicant company through getAccountOrgId. The
            // result is written by id to the same row.
            if (showType == 2 && isModeOne) {
                //分录模式，更新分录行的成本承担公司
                DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany", rowIndex);
                CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
                model.setValue("entrycostcompany", costCompanyId, rowIndex);
            } else if (!isModeOne){
                //成本域情况要更新成本中心
                if (showType == 3) {
                    ErCostCenterUtil.setCostCenterByCostDept(self, "tripentry", costDept, rowIndex, -1);
                } else {
                    ErCostCenterUtil.initEntryCostCenter(model, "tripentry", rowIndex, -1);
                }
            }
        }
    }

    /**
     * 设置费用承担单据中展示模式
     * @param model 当前数据模型
     */
    default void setExpenseAssumeShowTypes(IDataModel model) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            // The type is stored as a string, for example 2 becomes "2";
            // ITripCostOrgService.costDeptChange writes the same field.
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
        }
    }
}
