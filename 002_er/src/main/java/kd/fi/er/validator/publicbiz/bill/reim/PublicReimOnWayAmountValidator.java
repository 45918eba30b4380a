/*
 * Checks that the amounts a reimbursement bill ties to upstream project-approval bills and
 * contract ledgers stay within what those upstream bills still allow. Red-offset bills skip every
 * check. For project approvals, expense-row amounts are summed per approval and compared with its
 * available or unpaid amount, depending on a standard config value. Framework-contract bills
 * sourced from a contract only get a per-row non-negative check. Non-framework bills with contract
 * entries are summed per contract in both local and original currency. The sums are checked for
 * negatives and, under config "2", against a derived limit.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class PublicReimOnWayAmountValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(PublicReimOnWayAmountValidator.class);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            //判断是否为负数扣款单提交，如果是负数扣款单，不作上游校验
            if (bill.getBoolean("isredoffset")) {
                continue;
            }
            // The setting is read once per entity. For approvals, "2" compares against the
            // available amount, "3" skips the limit and any other value compares against the
            // unpaid amount. For contracts, only "2" adds a limit check.
            String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
            DynamicObjectCollection exps = bill.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection contractList = bill.getDynamicObjectCollection("contractentry");
            boolean frameworkcontract = bill.getBoolean("frameworkcontract");

            //关联立项单检查
            if (exps != null && !exps.isEmpty()) {
                // Only the first expense row's source id and type decide which upstream branch
                // runs; an id of 0 means no source.
                Long wbsrcbillid = exps.get(0).getLong("wbsrcbillid");
                String wbsrcbilltype = exps.get(0).getString("wbsrcbilltype");
                if (wbsrcbillid != 0L && ("er_applyprojectbill".equals(wbsrcbilltype) || "project".equals(wbsrcbilltype))) {
                    BigDecimal payAmount = BigDecimal.ZERO;
                    BigDecimal availableamount = BigDecimal.ZERO;
                    // Every row's source id is gathered, including rows with other sources or 0.
                    // The query returns only ids that exist as project-approval bills.
                    Set<Long> idList = exps.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
                    if (idList != null && idList.size() > 0) {
                        DynamicObjectCollection applyprojectList = QueryServiceHelper.query("er_applyprojectbill", "id,nonpayamount,notpayamount,billno,availableamount", new QFilter[]{new QFilter("id", "in", idList)});

                        if (applyprojectList != null && applyprojectList.size() > 0) {
                            for (DynamicObject applyproject : applyprojectList) {
                                availableamount = applyproject.getBigDecimal("availableamount");
                                // Each approval is checked on its own sum. Example: rows (approval
                                // 7, 300), (approval 7, -50) and (approval 9, 80) give 250 for
                                // approval 7 and 80 for approval 9.
                                payAmount = exps.stream().filter(m -> m.getLong("wbsrcbillid") == applyproject.getLong("id")).map(n -> n.getBigDecimal("expnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                logger.info("---availableamount---" + availableamount + "---payAmount---" + payAmount);

                                // The negative check comes before the limit checks, so an approval
                                // gets at most one error.
                                if (payAmount.compareTo(BigDecimal.ZERO) < 0) {//不允许负数
                                    // 立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。", "RelationContractAmountValidator_3", "fi-er-opplugin"), applyproject.get("billno")));
                                } else {//允许同一报销单选择合同，但是每个立项单的支付金额不能超过加载金额
                                    if ("2".equals(applyprojectbillRelated)) {//控制报销金额合计<=立项可用金额
                                        //单据当前报销金额合计大于立项可用金额
                                        if (payAmount.compareTo(availableamount) > 0) {
                                            //立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单可用金额。
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单可用金额。", "RelationContractAmountValidator_1", "fi-er-opplugin"), applyproject.get("billno")));
                                        }
                                    } else if ("3".equals(applyprojectbillRelated)) {//不控制立项金额
                                        //不校验
                                    } else {//控制报销金额合计<=立项未付金额
                                        // The unpaid amount is read only in this default branch.
                                        BigDecimal notpayamount = applyproject.getBigDecimal("notpayamount");
                                        //单据当前报销金额合计大于立项未付金额
                                        if (payAmount.compareTo(notpayamount) > 0) {
                                            // 立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单未付金额。
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("立项单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该立项单未付金额。", "RelationContractAmountValidator_23", "fi-er-opplugin"), applyproject.get("billno")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // No query is made here. Each expense row with a negative net amount raises its
                // own error naming that row's contract number, and rows are not summed.
                if (wbsrcbillid !=0L && frameworkcontract && ("er_contractbill".equals(wbsrcbilltype) || "contract".equals(wbsrcbilltype))) {
                    for (DynamicObject exp : exps) {
                        if (exp.getBigDecimal("expnonpayamount").compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。", "RelationContractAmountValidator_7", "fi-er-opplugin"), exp.get("entrycontractno")));
                        }
                    }
                }

            }

            //关联合同检查
            if(!frameworkcontract && contractList != null && contractList.size()>0){


                // Distinct contract ids from the contract entry rows; rows repeating a contract
                // are summed per contract below.
                Set<Long> idList = contractList.stream().map(exp -> exp.getLong("contractsid")).collect(Collectors.toSet());

                DynamicObjectCollection contracts = QueryServiceHelper.query("er_contractbill", "id,nonpayamount,notpayamount,billno,contractcode,availableamount,billcanloanamount,balanceamount," +
                        "orinotpayamount,orinonpayamount,oriavailableamount,oricanloanamount,oribalanceamount", new QFilter[]{new QFilter("id", "in", idList)});

                if (contracts != null && contracts.size() > 0) {
                    for (DynamicObject contract : contracts) {
                        // Local-currency sum of the net amounts across all entry rows for this
                        // contract.
                        BigDecimal payAmount = contractList.stream().filter(m -> m.getLong("contractsid") == contract.getLong("id")).map(n -> n.getBigDecimal("contractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                        BigDecimal availableAmount = contract.getBigDecimal("availableamount");//本币可用金额
                        BigDecimal billcanloanamount = contract.getBigDecimal("billcanloanamount");//计划可借款金额
                        BigDecimal balanceamount = contract.getBigDecimal("balanceamount");//余额
                        BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
                        // The nested ternary picks the smallest of the three amounts. Example:
                        // available 1000, plan-loanable 800 and balance 900 give a limit of 800.
                        availableAmount = availableAmount.compareTo(billcanloanamount) < 0 ?
                                availableAmount.compareTo(balanceamount) < 0 ? availableAmount : balanceamount
                                : billcanloanamount.compareTo(balanceamount) < 0 ? billcanloanamount : balanceamount;
                        //原币取数
                        BigDecimal oripayAmount = contractList.stream().filter(m -> m.getLong("contractsid") == contract.getLong("id")).map(n -> n.getBigDecimal("oricontractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal oriavailableAmount = contract.getBigDecimal("oriavailableAmount");
                        BigDecimal oricanloanamount = contract.getBigDecimal("oricanloanamount");
                        BigDecimal oribalanceamount = contract.getBigDecimal("oribalanceamount");
                        BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
                        // The same smallest-of-three rule applied to the original-currency
                        // amounts.
                        oriavailableAmount = oriavailableAmount.compareTo(oricanloanamount) < 0 ?
                                oriavailableAmount.compareTo(oribalanceamount) < 0 ? oriavailableAmount : oribalanceamount
                                : oricanloanamount.compareTo(oribalanceamount) < 0 ? oricanloanamount : oribalanceamount;

                        logger.info("---payAmount---" + payAmount + "---availableAmount---"+availableAmount+"---billcanloanamount---"+billcanloanamount+
                                "---balanceamount---"+balanceamount+"---oripayAmount---"+oripayAmount+"---oriavailableAmount---"+oriavailableAmount+
                        "---oricanloanamount---"+oricanloanamount+"---oribalanceamount---"+oribalanceamount);


                        // In this else-if chain the original-currency negative check comes first.
                        // A contract raises at most one error from the negative checks and the
                        // limit checks together.
                        if(oripayAmount.compareTo(BigDecimal.ZERO) < 0) {//支付金额原币不能小于零
                            // 合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许为负数
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许为负数。", "RelationContractAmountValidator_12", "fi-er-opplugin"), contract.get("contractcode")));
                        }else if (payAmount.compareTo(BigDecimal.ZERO) < 0) {
                            // 合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许为负数。", "RelationContractAmountValidator_7", "fi-er-opplugin"), contract.get("contractcode")));
                        } else {//允许同一报销单选择合同，但是每个合同的支付金额不能超过合同可用金额
                            if("2".equals(applyprojectbillRelated)) {//控制报销金额合计<=合同可用金额（取可用金额、计划可借款金额与余额的较小值）
                                // The local-currency limit is tested first; the original-currency
                                // limit is tested only when the local sum fits.
                                if (payAmount.compareTo(availableAmount) > 0) {
                                    // 合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该合同台账单可用金额。
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额合计扣除预付或借款金额后不允许超出该合同台账单可用金额。", "RelationContractAmountValidator_6", "fi-er-opplugin"), contract.get("contractcode")));
                                } else if (oripayAmount.compareTo(oriavailableAmount) > 0) {//原币判断
                                    // 合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许超出该合同台账单可用金额原币。
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同台账单“%1$s”关联的报销金额原币合计扣除预付或借款金额原币后不允许超出该合同台账单可用金额原币。", "RelationContractAmountValidator_10", "fi-er-opplugin"), contract.get("contractcode")));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
