/*
 * Plugin for the PC edit form of this bill; it opens linked bills on click, refreshes the expense
 * entry rows from source data after binding, and keeps account-entry amounts and header totals in
 * step. registerListener wires clicks on the header panel and hyperlinks on the account grid,
 * which lead to click and hyperLinkClick. afterBindData chooses a refresh route by the header
 * field detailtype: contract, project or contract estimate. It then deletes rows whose source
 * number repeats, and for pushed bills resets the loan and approved amounts from the account
 * entry. propertyChanged and afterDeleteRow recompute the header totals whenever account rows
 * change.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 公务卡还款申请单-PC
 */
public class ApplyPayBillEdit extends AbstractExpenseBaseBillPlugin implements ItemClickListener, HyperLinkClickListener {


    /**
     * Entity number of the contract pay items loaded in the contract branch of afterBindData when
     * contract relation is off.
     */
    private String contract = "pmbs_contractpayitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on "recsrcbillno" reach the default branch of click, which does nothing; opening
        // the source bill of a row happens in hyperLinkClick.
        this.addClickListeners("flexpublicreimbillno", "recsrcbillno");
        EntryGrid contractGrid = this.getControl("accountentry");
        // The account grid may be absent from the form, so the hyperlink listener is attached only
        // when the control exists.
        if (!ObjectUtils.isEmpty(contractGrid)) {
            contractGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "flexpublicreimbillno":
                // 跳转页面
                String publicreimbillno = (String) this.getModel().getValue("publicreimbillno");
                // Resolves the bill number stored on this bill to the primary key of the public
                // reimbursement bill; when no bill matches, nothing is opened.
                QFilter[] filters = new QFilter[]{new QFilter("billno", "=", publicreimbillno)};
                DynamicObject publicreimBill = QueryServiceHelper.queryOne("er_publicreimbursebill", "id", filters);
                if (publicreimBill == null) {
                    break;
                }
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_publicreimbursebill");
                billShowParameter.setPkId(publicreimBill.getLong("id"));
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setBillStatus(BillOperationStatus.VIEW);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("recsrcbillno".equals(hyperLinkClickEvent.getFieldName())){
            // Reads the source bill id and type from the clicked account row and hands both to
            // ShowPageUtils, which chooses the form to open.
            long recsrcbillid = (long) getModel().getValue("recsrcbillid", rowIndex);
            String recsrcbilltype = (String) getModel().getValue("recsrcbilltype", rowIndex);
            ShowPageUtils.openLinkedForm(recsrcbillid, recsrcbilltype, getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        // Row indexes collected here refer to positions before any deletion; they are removed in
        // one deleteEntryRows call, so no index shifts while the list is built.
        List<Integer> deleteIndex = Lists.newArrayList();
        String detailtype = (String) model.getValue("detailtype");
        Set<String> entrybillno = new HashSet<>();

        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

        if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")) {
            // A set is used so that each contract number is queried only once, however many rows
            // repeat it.
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entrycontractno")).collect(Collectors.toSet());
            String wbsrcbilltype = dynamicObjectCollection.isEmpty() ? null : (String) dynamicObjectCollection.get(0).get("wbsrcbilltype");
            // Defaults to "0" (relation off) when the bill has no company; otherwise the system
            // parameter of that company decides between the two loading routes below.
            String relationcontract = "0";
            if (model.getValue("company") != null) {
                relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            // The header withholding-tax totals are captured before the rows are rewritten and
            // deleted, and they are written back afterwards. The refresh therefore leaves them at
            // their bound values; a property missing from the model counts as zero and is never
            // written back.
            BigDecimal curWhTaxAmount = BigDecimal.ZERO;
            if (model.getProperty("totalcurwhtaxamount") != null) {
                curWhTaxAmount = (BigDecimal) model.getValue("totalcurwhtaxamount");
            }
            BigDecimal oriWhTaxAmount = BigDecimal.ZERO;
            if (model.getProperty("totalwhtaxamount") != null) {
                oriWhTaxAmount = (BigDecimal) model.getValue("totalwhtaxamount");
            }
            if ("1".equals(relationcontract)) {
                // With contract relation on, ContractUtil fills the rows itself and returns the
                // indexes of the rows to remove.
                deleteIndex = ContractUtil.loadErContract(model, entrybillno);

            } else {
                // 加载的属性字段
                String selectPropties = "contract.billno,contract.billname,currency,exchangerate,contract.totaloftaxamount,reimbursedamt,reimbursableamt,contract.signdate";

                // One load fetches every contract pay item whose contract number appears in the
                // entries.
                DynamicObject[] contractDynamicObjts = BusinessDataServiceHelper.load(contract, selectPropties, new QFilter[]{new QFilter("contract.billno", "in", entrybillno)});
                Set<String> entrycontractFordel = new HashSet<>();
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    // The first row that matches a contract is kept and later rows with the same
                    // number are deleted. Example: rows [C1, C2, C1] with C1 found give
                    // deleteIndex [2]. A number with no loaded contract is never added to the set,
                    // so its repeated rows stay.
                    if (entrycontractFordel.contains(dynamicObjectCollection.get(i).get("entrycontractno"))) {
                        deleteIndex.add(i);
                        continue;
                    }
                    for (int j = 0; j < contractDynamicObjts.length; j++) {
                        // When several pay items carry the same contract number, each one is
                        // written to the row in turn, so the last match wins.
                        if (dynamicObjectCollection.get(i).get("entrycontractno").equals(contractDynamicObjts[j].get("contract.billno"))) {
                            entrycontractFordel.add((String) dynamicObjectCollection.get(i).get("entrycontractno"));
                            model.setValue("entrycontractname", contractDynamicObjts[j].get("contract.billname"), i);
                            model.setValue("totalamount", contractDynamicObjts[j].get("contract.totaloftaxamount"), i);
                            model.setValue("expusedamount", contractDynamicObjts[j].get("reimbursedamt"), i);
                            model.setValue("expreimbursableamount", contractDynamicObjts[j].get("reimbursableamt"), i);
                            model.setValue("entrycurrency", contractDynamicObjts[j].get("currency"), i);
                            model.setValue("signingdate", contractDynamicObjts[j].get("contract.signdate"), i);
                        }
                    }
                }
            }
            // Deletes every collected row in a single call once all matching rows are filled.
            model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());

            if (model.getProperty("totalcurwhtaxamount") != null) {
                model.setValue("totalcurwhtaxamount", curWhTaxAmount);
            }
            if (model.getProperty("totalwhtaxamount") != null) {
                model.setValue("totalwhtaxamount", oriWhTaxAmount);
            }

        } else if (StringUtils.equalsIgnoreCase(detailtype, "biztype_project")) {
            // Same pattern as the contract branch, but the rows are filled from project
            // application bills matched by their bill number.
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entryprojectno")).collect(Collectors.toSet());
            DynamicObjectCollection projectDynamicObjts = QueryServiceHelper.query("er_applyprojectbill", "billno,projectnamedesc,acapproveamount, balanceamount, usedamount,currency,bizdate,totalcurwhtaxamount", new QFilter[]{new QFilter("billno", "in", entrybillno)});
            Set<String> entryprojectnoFordel = new HashSet<>();
            BigDecimal curWhTaxAmount = BigDecimal.ZERO;
            if (model.getProperty("totalcurwhtaxamount") != null) {
                curWhTaxAmount = (BigDecimal) model.getValue("totalcurwhtaxamount");
            }
            BigDecimal oriWhTaxAmount = BigDecimal.ZERO;
            if (model.getProperty("totalwhtaxamount") != null) {
                oriWhTaxAmount = (BigDecimal) model.getValue("totalwhtaxamount");
            }
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                // The first row that matches a project is kept and later duplicates of it are
                // deleted. Example: [P1, P1] with P1 found gives deleteIndex [1].
                if (entryprojectnoFordel.contains(dynamicObjectCollection.get(i).get("entryprojectno"))) {
                    deleteIndex.add(i);
                    continue;
                }
                for (int j = 0; j < projectDynamicObjts.size(); j++) {
                    DynamicObject projectDynamicObjt = projectDynamicObjts.get(j);

                    if (dynamicObjectCollection.get(i).get("entryprojectno").equals(projectDynamicObjt.get("billno"))) {
                        entryprojectnoFordel.add((String) dynamicObjectCollection.get(i).get("entryprojectno"));
                        model.setValue("entryprojectname", projectDynamicObjt.get("projectnamedesc"), i);
                        model.setValue("totalamount", projectDynamicObjt.get("acapproveamount"), i);
                        model.setValue("expusedamount", projectDynamicObjt.get("usedamount"), i);
                        model.setValue("expreimbursableamount", projectDynamicObjt.get("balanceamount"), i);
                        model.setValue("entrycurrency", projectDynamicObjt.get("currency"), i);
                        model.setValue("signingdate", projectDynamicObjt.get("bizdate"), i);

                        // 动态属性非空判断
                        if (model.getProperty("curwithholdingtaxamount") != null && projectDynamicObjt.containsProperty("totalcurwhtaxamount")) {
                            model.setValue("curwithholdingtaxamount", projectDynamicObjt.get("totalcurwhtaxamount"), i);
                        }
                    }
                }
            }
            model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());

            if (model.getProperty("totalcurwhtaxamount") != null) {
                model.setValue("totalcurwhtaxamount", curWhTaxAmount);
            }
            if (model.getProperty("totalwhtaxamount") != null) {
                model.setValue("totalwhtaxamount", oriWhTaxAmount);
            }
        } else if (StringUtils.equalsIgnoreCase(detailtype, "biztype_contractestimate")) {
            //合同框架预付单申请，开启关联合同时加载合同信息
            entrybillno = dynamicObjectCollection.stream().map(v -> (String) v.get("entrycontractno")).collect(Collectors.toSet());
            // For contract estimates the rows are refreshed only when contract relation is on;
            // otherwise they are left exactly as bound.
            String relationcontract = "0";
            if (model.getValue("company") != null) {
                relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if ("1".equals(relationcontract)) {
                deleteIndex = ContractUtil.loadErContract(model, entrybillno);
                model.deleteEntryRows("expenseentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());

            }


        }
        //下推生成的单据，按账户分录本次金额合计重新赋值借款金额和审批金额，不改变数据变更状态
        boolean isPushBill = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
        // For a pushed bill, loanamount and approveamount both become the sum of receiveamount
        // over the account rows. Example: rows of 100 and 50 set both to 150.
        if (isPushBill) {
            DynamicObjectCollection accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
            BigDecimal receiveamount = BigDecimal.ZERO;
            for (int i = 0; i < accountentry.size(); i++) {
                receiveamount = receiveamount.add((BigDecimal) accountentry.get(i).get("receiveamount"));
            }
            // The data-changed flag is saved and restored around the two setValue calls, so the
            // recomputed amounts alone do not mark the bill as modified.
            boolean ischanged = model.getDataChanged();
            model.setValue("loanamount", receiveamount);
            model.setValue("approveamount", receiveamount);
            model.setDataChanged(ischanged);
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, for both the new value and the row
        // index.
        Object propNewValue = valueSet[0].getNewValue();
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "orireceiveamount":
                // 审批金额(原币)
                model.setValue("accapproveamount", (BigDecimal) propNewValue, rowIndex);
                // 账户分录金额合计
                List<DynamicObject> accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(accountentry, "receiveamount");
                model.setValue("loanamount", receiveamountTotal);
                break;
            case "accapproveamount":
                BigDecimal expenseAmount = (BigDecimal) model.getValue("orireceiveamount", rowIndex);
                // The approved amount may not exceed the row's receive amount. Example: receive
                // 100, typed 120, resets to 100 and returns before any total is updated.
                if (expenseAmount.compareTo((BigDecimal) propNewValue) < 0) {
                    model.setValue("accapproveamount", expenseAmount, rowIndex);
                    return;
                }
                // Converts the approved amount into local currency on the row using its exchange
                // rate and quote type, and the header approveamount is then summed from those
                // local values.
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propNewValue, "accapprovecurramount", "accexchangerate", "accquotetype", rowIndex);
                // 审批金额(本位币)
                List<DynamicObject> accountentrys = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountentrys, "accapprovecurramount");
                model.setValue("approveamount", accapprovecurramountTotal);
                // 还款中剩余金额（原币），审批金额-还款中金额
                // 先赋行值 ， 再赋合计值
                BigDecimal oriaccpayedamount = (BigDecimal) model.getValue("oriaccpayedamount", rowIndex);
                // Remaining original-currency amount equals the approved amount minus the amount
                // already paid. Example: 100 approved and 30 paid leave 70.
                model.setValue("oriaccnotpayamount", ((BigDecimal) propNewValue).subtract(oriaccpayedamount), rowIndex);
                // 还款中剩余金额（本币）
                BigDecimal accpayedamount = (BigDecimal) model.getValue("accpayedamount", rowIndex);
                // The local-currency remainder uses the local approved amount refreshed above, so
                // the conversion must run before this line.
                model.setValue("accnotpayamount", ((BigDecimal) model.getValue("accapprovecurramount", rowIndex)).subtract(accpayedamount), rowIndex);

                // 累计还款剩余金额（本币）合计
                BigDecimal accnotpayamount = AmountChangeUtil.sumAmountBy(accountentrys, "accnotpayamount");
                model.setValue("notpayamount", accnotpayamount);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // 账户分录
        if (e.getEntryProp().getName().equals("accountentry")) {
            // After an account row is removed, loanamount and approveamount are recomputed from
            // the rows that remain, so the header matches the entry.
            DynamicObjectCollection accountEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");
            // 本次金额合计
            BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry"), "receiveamount");
            this.getModel().setValue("loanamount", receiveamountTotal);
            // 审批金额（本位币）
            BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountEntry, "accapprovecurramount");
            this.getModel().setValue("approveamount", accapprovecurramountTotal);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "confirmstopreim":
                OperationResult opResult = e.getOperationResult();
                // The view closes only when confirmstopreim succeeds; on failure the page stays
                // open with its result.
                if (opResult.isSuccess()) {
                    // 操作成功后关闭页面
                    this.getView().close();
                }
                break;
        }
    }
}
