/*
 * Runs the edit form of an expense share bill. It attaches cost-center and expense-item filters to
 * lookup fields and, after binding, restores head values and works out the shareable rate. It also
 * recomputes row amounts when amount, tax or cost-center fields change. Confirm-share checks the
 * share rules, clears the generated detail entry, rebuilds it from the bill and then calls share
 * extensions; a successful cancel-share clears that entry again. Save and submit re-total the head
 * amounts from the detail and waiting entries. The two advance panels are collapsed or enabled by
 * share status and bill status, set after binding and after each successful operation.
 */
package kd.fi.er.formplugin.share;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.share.ErVerifyShareRuleHelper;
import kd.fi.er.business.share.ShareBillService;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.share.IAfterHandleShareLogic;

import org.apache.commons.lang3.StringUtils;

public class ExpenseShareBillEditPlugin extends AbstractExpenseBaseBillPlugin {

    /**
     * Operation keys; beforeDoOperation and afterDoOperation compare against them ignoring case.
     */
    private static final String BAR_CONFIRMSHARE = "confirmshare";

    private static final String BAR_CANCELSHARE = "cancelshare";

    /**
     * Keys of the two container controls whose collapse and enable state controlTodoFlexEnable
     * sets.
     */
    private static final String TODO_ADVCONAP_CONTROL = "todo_advconap";

    private static final String DOING_ADVCONAP_CONTROL = "doing_advconap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //当前单据类型
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("expenseentryentity_wait");
        // The expense-item filter gets the bill's own entity name unless the waiting entry has
        // rows, in which case it gets the srcbilltype value at row 0.
        String number = this.getModel().getDataEntityType().getName();
        if(!dynamicObjectCollection.isEmpty()){
           number = (String) this.getModel().getValue("srcbilltype",0);
        }
        // 为费用项目添加过滤器
        BasedataEdit entryexpenseitemF7 = (BasedataEdit)this.getControl("entryexpenseitem");
        if(null != entryexpenseitemF7) {
            entryexpenseitemF7.addBeforeF7SelectListener(
                    new BeforeExpenseItemF7SelectListener(this.getView(), number,"entrycostdept_orgrule"));
        }
        //过滤责任成本中心
        BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (std_entrycostcenter_crule != null) {
            std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        costCenterF7Filter();
    }

    /**
     * One listener instance is shared by the head, detail-row and rule-row cost-center fields.
     * Each control is null-checked because the layout may not contain it.
     */
    private void costCenterF7Filter() {
        // 为表头、明细行、分摊规则的成本中心添加过滤器
        BasedataEdit costCenterF7 = this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = this.getControl("std_entrycostcenter");
        BasedataEdit std_entrycostcenter_crule = this.getControl("std_entrycostcenter_crule");
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7 != null) {
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null) {
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (std_entrycostcenter_crule != null) {
            std_entrycostcenter_crule.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Sets the cost-organisation use mode on the model before binding, so it is in place when
        // afterBindData runs.
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Value writes below happen inside beginInit/endInit, and the original dirty flag is saved
        // here and restored at the end, so this refresh does not mark the bill as changed.
        model.beginInit();
        boolean dataChanged = model.getDataChanged();
        //重新设置费用部门、费用公司、币种
        DynamicObject costdept = (DynamicObject) model.getValue("costdept");
        DynamicObject costcompany  = (DynamicObject) model.getValue("costcompany");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        //设置部门、岗位、联系方式
        ShowUserInfoUtils.initUserInfo(model, view);
        if(costdept != null) {
            model.setValue("costdept", costdept.getPkValue());
        }
        if(costcompany != null){
            model.setValue("costcompany", costcompany.getPkValue());
        }
        DynamicObjectCollection rule_entry = model.getEntryEntity("expenseentryentity_rule");
        // With exactly one share-rule row whose cost company is empty, that row takes the head
        // cost company as its default.
        if(costcompany != null && rule_entry != null && rule_entry.size() == 1
                && rule_entry.get(0).getDynamicObject("entrycostcompany_orgrule") == null) {
            model.setValue("entrycostcompany_orgrule", costcompany.getPkValue(),0);
        }
        if(currency != null){
            model.setValue("currency", currency.getPkValue());
        }
        //初始化头部成本中心
        ErCostCenterUtil.initHeadCostCenter(getView(), false);

        model.endInit();
        // These fields were set while model events were suppressed, so their controls are
        // refreshed explicitly.
        view.updateView("company");
        if(rule_entry != null && rule_entry.size() == 1
                && rule_entry.get(0).getDynamicObject("entrycostcompany_orgrule") != null) {
            view.updateView("entrycostcompany_orgrule", 0);
        }

        //计算比例额度
        DynamicObjectCollection waitEntrys = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity_wait");
        // cansharerate is the percentage of the approved waiting amount not yet shared. Example:
        // two rows with the same sourceentryid, approved 100 and 50, shared amount 30 each, give
        // total 150 and shared 30 (counted once), so (150 - 30) * 100 / 150 = 80.
        if (waitEntrys != null && waitEntrys.size() > 0){
            BigDecimal totalWaitApproveAmount = BigDecimal.ZERO;
            BigDecimal totalSharedAmount = BigDecimal.ZERO;
            //已核销分摊金额同一个源数据id取第一个
            Set<String> souceEntryIds = new HashSet<>(4);
            for (int i = 0; i < waitEntrys.size(); i++) {
                DynamicObject entry = waitEntrys.get(i);
                totalWaitApproveAmount = totalWaitApproveAmount.add(entry.getBigDecimal("expeapprovecurramount_w"));
                String souceEntryId = entry.getString("sourceentryid");
                // Set.add returns false for a repeated source id, so only the first row of each
                // source adds its shared amount. Rows with a null id are also counted once
                // together.
                boolean firstOfSource = souceEntryIds.add(souceEntryId);
                if(firstOfSource){
                    totalSharedAmount = totalSharedAmount.add(entry.getBigDecimal("entrysharedamount"));
                }
            }
            // A zero total skips the division, which would otherwise throw, and leaves
            // cansharerate unchanged.
            if(totalWaitApproveAmount.compareTo(BigDecimal.ZERO) != 0){
                int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                //比例  （已申请金额-已核销金额）/已申请金额*100
                BigDecimal totalWaitRate =  totalWaitApproveAmount.subtract(totalSharedAmount).multiply(BigDecimal.valueOf(100)).divide(totalWaitApproveAmount, precision, RoundingMode.HALF_EVEN);
                model.setValue("cansharerate", totalWaitRate);
            }
        }

        //设置tab页签的展开或收起状态与是否可用
        controlTodoFlexEnable();
        model.setDataChanged(dataChanged);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, so the row and parent indexes refer to
        // that change.
        Object propNewValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();
        IDataModel dataModel = this.getModel();
        switch (propName){
            // An expense amount sets the local-currency amount, the no-tax amount (expense minus
            // tax, for example 100 - 6 = 94), and an approved amount equal to the expense amount
            // along with its local-currency value.
            case "expenseamount":
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue,"currexpenseamount","exchangerate","expquotetype",rowIndex);
                BigDecimal noTaxAmount = ((BigDecimal) propNewValue).subtract((BigDecimal)dataModel.getValue("taxamount",rowIndex));
                dataModel.setValue("orientryamount",noTaxAmount,rowIndex);
                dataModel.setValue("expeapproveamount",propNewValue,rowIndex);
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue,"expeapprovecurramount","exchangerate","expquotetype",rowIndex);
                break;
            case "taxamount":
                BigDecimal currNoTaxAmount = ((BigDecimal) dataModel.getValue("expenseamount",rowIndex)).subtract((BigDecimal)propNewValue);
                dataModel.setValue("orientryamount",currNoTaxAmount,rowIndex);
                break;
            case "expeapproveamount":
                AmountUtils.refreshCurrAmount(dataModel,(BigDecimal) propNewValue,"expeapprovecurramount","exchangerate","expquotetype",rowIndex);
                BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                // The flag passed to updateApproveInfo is true only when the row's tax rate is
                // non-zero.
                AmountChangeUtil.updateApproveInfo(dataModel, rowIndex,  taxRate.compareTo(BigDecimal.ZERO)!=0);
                break;
            case "approvetax":
            case "deductibletax":
                // Both tax fields recompute the detail row through updatePrice, with the approved
                // amount as the driving field and DEDUCTIBLE_TAX as the changed field.
                AmountChangeUtil.updatePrice(this.getModel(),this.getView(),"expenseentryentity","expeapproveamount",rowIndex,parentIndex,"currency", ChangeField.DEDUCTIBLE_TAX);
                break;
            case "std_costcenter":
                //校验责任成本中心是否为非叶子节点增加提示
                if(null != propNewValue && "" != propNewValue) {
                    // A non-leaf cost center is rejected with a tip and the field is cleared. The
                    // null written here re-enters this case but skips the checks.
                    if (!ErCostCenterUtil.isLeafCostCenter(propNewValue)) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选成本中心为非叶子几点，请重新选择。",
                                "ExpenseBaseMobPlugin_4", "fi-er-formplugin", new Object[0]));
                        this.getModel().setValue("std_costcenter", null);
                    }else{
                        ErCostCenterUtil.headCostCenterChange(getView(),propNewValue, true);
                    }
                }
                break;
        }
    }

    @SdkDeprecated
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        final FormOperate operate = (FormOperate) evt.getSource();
        String operateKey = operate.getOperateKey();
        // Confirm-share is cancelled with a tip whenever share-rule checking returns a non-blank
        // message.
        if (operateKey.equalsIgnoreCase(BAR_CONFIRMSHARE)) {
            String msg = ErVerifyShareRuleHelper.getVerifyShareRuleMsg(this.getModel().getDataEntity(true));
            if(StringUtils.isNotBlank(msg)){
                getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
            //去掉已生成明细
            delDoneEntry();
            IDataModel model = this.getModel();
            DynamicObject bill = model.getDataEntity(true);
            ShareBillService.buildDoneEntry(bill);

            // Once the detail is rebuilt, passes the view to the implementations registered for
            // the FI_ER_SHARE_AFTERHANLELOGIC extension point.
            PluginProxy<IAfterHandleShareLogic> shareLogicPluginProxy = PluginProxy.create(null, IAfterHandleShareLogic.class, "FI_ER_SHARE_AFTERHANLELOGIC", null);
            shareLogicPluginProxy.callReplace(logic -> {
                logic.handleLogicAfterExpenseShareView(this.getView());
                return null;
            });

            // Budget amount fields are built only when the page cache carries the budget-query
            // flag.
            Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache());
            if(isQueryBudgetFlag){
                BudgetCommonUtil.buildBudgetAmountField(this.getView());
            }
        }

        // Head totals are refreshed for save and submit whatever the operation key. Attachment
        // counting below runs for every operation.
        if(operate instanceof Save || operate instanceof Submit){
            refreshBillHeadAmount();
        }
        AttachmentCountUtils.setAttachmentCount(operate, this.getModel(), this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        final IOperationResult result = evt.getOperationResult();
        // Panel state is refreshed only after a successful operation, because share or bill status
        // may have changed. A failed or missing result leaves the form untouched.
        if (result != null && result.isSuccess()) {
            controlTodoFlexEnable();
            String operateKey = evt.getOperateKey();
            if (operateKey.equalsIgnoreCase(BAR_CANCELSHARE)) {
                delDoneEntry();
            }
            return;
        }
    }


    private void delDoneEntry() {
        // Clears the detail entry's rows in the bill data in place; this method does not refresh
        // the view.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("expenseentryentity");
        entrys.clear();
    }

    private void controlTodoFlexEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Container todo_advconap = this.getControl(TODO_ADVCONAP_CONTROL);
        Container doing_advconap = this.getControl(DOING_ADVCONAP_CONTROL);
        String sharestatus = (String) model.getValue("sharestatus");
        String billstatus = (String) model.getValue("billstatus");
        // Both panels collapse only when sharestatus is "C" (any case) and billstatus equals
        // ErBillStatusEnum.A. The doing panel is also disabled then. A null status falls to the
        // expanded and enabled branch.
        if (todo_advconap != null) {
            if ("C".equalsIgnoreCase(sharestatus) && ErBillStatusEnum.A.toString().equals(billstatus)) {
                todo_advconap.setCollapse(true);
            }else{
                todo_advconap.setCollapse(false);
            }
        }
        if (doing_advconap != null) {
            if ("C".equalsIgnoreCase(sharestatus) && ErBillStatusEnum.A.toString().equals(billstatus)) {
                doing_advconap.setCollapse(true);
                view.setEnable(Boolean.valueOf(false), new String[]{DOING_ADVCONAP_CONTROL});
            }else{
                doing_advconap.setCollapse(false);
                view.setEnable(Boolean.valueOf(true), new String[]{DOING_ADVCONAP_CONTROL});
            }
        }
    }

    //刷新申请、核销中金额
    private void refreshBillHeadAmount(){
        IDataModel dataModel = this.getModel();
        //申请金额
        BigDecimal totalReimAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity","currexpenseamount");
        BigDecimal totalApproveAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity","expeapprovecurramount");
        //待核销金额
        BigDecimal totalWaitAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity_wait","currexpenseamount_wait");
        BigDecimal totalWaitApproveAmount = AmountUtils.getEntryAmount(dataModel,"expenseentryentity_wait","expeapprovecurramount_w");
        // Writes are wrapped in beginInit/endInit so setting head totals does not fire
        // propertyChanged handling.
        dataModel.beginInit();
        dataModel.setValue("reimburseamount",totalReimAmount);
        dataModel.setValue("approveamount",totalApproveAmount);
        dataModel.setValue("waitamount",totalWaitAmount);
        dataModel.setValue("waitapproveamount",totalWaitApproveAmount);
        dataModel.endInit();
    }
}
