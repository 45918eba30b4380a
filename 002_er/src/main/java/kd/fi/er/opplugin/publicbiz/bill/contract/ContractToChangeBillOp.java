/*
 * Checks a contract ledger bill's terms, signing parties and payment plan, then fills in the
 * unpaid amounts before the operation's transaction runs. onPreparePropertys loads the fields that
 * the later steps read. onAddValidators registers an inline validator and two shared validators,
 * which run before beforeExecuteOperationTransaction. The inline validator checks each bill in a
 * fixed order, and most failing checks stop the checks for that bill. For each non-framework bill,
 * beforeExecuteOperationTransaction converts each payment plan row to local currency at the bill's
 * rate and writes the unpaid amounts per row and for the whole bill.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractCodeValidator;
import kd.fi.er.validator.publicbiz.bill.contract.ErContractProjectAmountValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同台账——变更单操作插件：校验数据并初始化未付金额
 *
 */
public class ContractToChangeBillOp extends AbstractOperationServicePlugIn {

    /**
     * Registers every field that the validators and the pre-transaction step read, so that they
     * are loaded with the bill. It then passes the event, the bill entity type and the operation
     * metadata to OperateUtils.addAllFields. Some keys, such as detailtype and changerate, are
     * added twice.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        //缓存对应字段
        e.getFieldKeys().add("frameworkcontract");
        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("projectentryentity");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("contractcurrency");
        e.getFieldKeys().add("payterms");
        e.getFieldKeys().add("expenseitem");
        e.getFieldKeys().add("paymenttypeid");
        e.getFieldKeys().add("changerate");
        e.getFieldKeys().add("termentry");
        e.getFieldKeys().add("itemcode");
        e.getFieldKeys().add("itemname");
        e.getFieldKeys().add("itemcontent");
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("oriapplyamount");
        e.getFieldKeys().add("changeamount");
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("contractamount");
        e.getFieldKeys().add("acexpeapproveamount");
        e.getFieldKeys().add("entryorichangeamount");
        e.getFieldKeys().add("entrycontractamount");
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("biztype_changebill");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("expenseamount");
        e.getFieldKeys().add("itemfrom");
        e.getFieldKeys().add("orientryamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("projectcanamount");
        e.getFieldKeys().add("changerate");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("paybyrata");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("availableamount");
        e.getFieldKeys().add("currexpenseamount");
        e.getFieldKeys().add("wbsrcbillid");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("srcbilltype");
        e.getFieldKeys().add("oriavailableamount");
        e.getFieldKeys().add("contractcode");
        e.getFieldKeys().add("projectcurrency");
        e.getFieldKeys().add("oriprojectcanamount");
        e.getFieldKeys().add("entrycurrency");
        e.getFieldKeys().add("oriprojectwriteoffamount");
        e.getFieldKeys().add("projectwriteoffamount");
        e.getFieldKeys().add("stdbilltype");//标准单据类型
        e.getFieldKeys().add("signcontract");//签约状态

        // 添加全部字段
        OperateUtils.addAllFields(e,billEntityType,operateMeta);
    }

    /**
     * Registers three validators: the inline checks below, a project amount validator and a
     * contract code validator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验单据不存在相同的条款名称和条款编号，以及签约方、付款计划
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each bill is checked on its own. Most failing checks use continue, so a bill
                // gets at most one error from the party, payment plan and amount checks. The
                // duplicate term checks do not stop, so their errors are added together with any
                // later error.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String detailType = dataEntity.getString("detailtype");
                    String changetype = dataEntity.getString("changetype");

                    DynamicObjectCollection itemcodeTermentry = dataEntity.getDynamicObjectCollection("termentry");
                    // Groups the term rows by item code and skips rows whose code is null. Each
                    // code that appears on more than one row yields one error. For example, codes
                    // A, A and B give a single error naming A.
                    itemcodeTermentry.stream().filter(it -> it.get("itemcode") != null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemcode")))
                            .entrySet()
                            .forEach(itr -> {
                                List<DynamicObject> value = itr.getValue();
                                if(value.size() > 1 ){
                                    String err1 = String.format(ResManager.loadKDString("合同条款的条款编号“%s”重复。",
                                            "ContractToChangeBillOp_3", "fi-er-opplugin", new Object[0]), itr.getKey());
                                    addErrorMessage(extendedDataEntity,err1);
                                }
                            });

                    // Does the same duplicate check on item names. It uses the same skip rule for
                    // null, so both checks can report errors for the same bill.
                    itemcodeTermentry.stream().filter(it -> it.get("itemname") != null)
                            .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("itemname")))
                            .entrySet()
                            .forEach(itr -> {
                                List<DynamicObject> value = itr.getValue();
                                if(value.size() > 1 ){
                                    String err1 = String.format(ResManager.loadKDString("合同条款的条款名称“%s”重复。",
                                            "ContractToChangeBillOp_4", "fi-er-opplugin", new Object[0]), itr.getKey());
                                    addErrorMessage(extendedDataEntity,err1);
                                }
                            });

                    // 校验甲乙方数据 signcontract 0-甲， 1-乙， 2-其他方；  合同台账单据
                    if (detailType.equalsIgnoreCase("biztype_applybill") || detailType.equalsIgnoreCase("biztype_changebill") ) {
                        // The party rows are read only for apply bills and change bills.
                        // signcontract marks each row as side 0, 1 or 2.
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("contractpartyentry");
                        // findAny only tests whether a row exists for each side. If either side
                        // has no row, the bill fails.
                        DynamicObject parta = dynamicObjectCollection.stream().filter(v -> "0".equals(v.getString("signcontract"))).findAny().orElse(null);
                        DynamicObject partb = dynamicObjectCollection.stream().filter(v -> "1".equals(v.getString("signcontract"))).findAny().orElse(null);
                        // Collects the distinct party types on each side. A side whose rows use
                        // more than one type fails the next checks.
                        Set<String> collectA = dynamicObjectCollection.stream().filter(v -> "0".equals(v.getString("signcontract"))).map(p -> p.getString("partytype")).collect(Collectors.toSet());
                        Set<String> collectB = dynamicObjectCollection.stream().filter(v -> "1".equals(v.getString("signcontract"))).map(p -> p.getString("partytype")).collect(Collectors.toSet());


                        // Stops this bill's checks at once, so the payment plan is not checked
                        // until the parties are valid.
                        if(parta == null || partb == null){
                            String err =  ResManager.loadKDString("合同台账至少有一个甲方和一个乙方，请检查数据。",
                                    "ContractToChangeBillOp_10", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity,err);
                            continue;
                        }
                        if(collectA.size() > 1 ){
                            String err =  ResManager.loadKDString("甲方签约方类型须相同。",
                                    "ContractToChangeBillOp_11", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity,err);
                            continue;
                        }

                        if(collectB.size() > 1 ){
                            String err =  ResManager.loadKDString("乙方签约方类型须相同。",
                                    "ContractToChangeBillOp_12", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity,err);
                            continue;
                        }

                        // Finds repeated parties by comparing the count of rows with the number of
                        // distinct party ids on each side. For example, two side 0 rows that both
                        // point to party 5 give pA = 2 but a set of size 1, which is an error.
                        // Rows with no contractparty are not counted.
                        Set<Long> collectPA = new HashSet<>();
                        Set<Long> collectPB = new HashSet<>();
                        Set<Long> collectPother = new HashSet<>();

                        int pA = 0, pB = 0, pOther = 0;
                        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                            DynamicObject partyDynamicObject = dynamicObjectCollection.get(i);
                            String signcontract = partyDynamicObject.getString("signcontract");
                            DynamicObject contractparty = partyDynamicObject.getDynamicObject("contractparty");
                            if ("0".equals(signcontract) && contractparty != null) {
                                // The primary key is cast to Long, so party keys must be Long
                                // values.
                                collectPA.add((Long) contractparty.getPkValue());
                                pA++;
                            } else if ("1".equals(signcontract) && contractparty != null) {
                                collectPB.add((Long) contractparty.getPkValue());
                                pB++;
                            }
                            else if ("2".equals(signcontract) && contractparty != null) {
                                collectPother.add((Long) contractparty.getPkValue());
                                pOther++;
                            }
                        }

                        // Gathers the messages for all three sides into one error, so a bill with
                        // repeated parties on two sides gets both messages at once.
                        StringBuilder stb = new StringBuilder();

                        if (collectPA.size() != pA) {
                            String err = ResManager.loadKDString("存在相同的甲方，请修改后提交。", "EM-E-182135", "fi-er-opplugin", new Object[0]);
                            stb.append(err);
                        }
                        if (collectPB.size() != pB) {
                            String err = ResManager.loadKDString("存在相同的乙方，请修改后提交。", "EM-E-218242", "fi-er-opplugin", new Object[0]);
                            stb.append(err);
                        }
                        if (collectPother.size() != pOther) {
                            String err = ResManager.loadKDString("存在相同的其他方，请修改后提交。", "EM-E-667004", "fi-er-opplugin", new Object[0]);
                            stb.append(err);
                        }

                        if (StringUtils.isNotEmpty(stb.toString())) {
                            this.addErrorMessage(extendedDataEntity, stb.toString());
                            continue;
                        }
                    }


                    // 框架合同不校验付款计划
                    boolean frameworkContract = dataEntity.getBoolean("frameworkcontract");
                    // Framework contracts skip the payment plan checks, the available amount
                    // checks and the payment ratio checks.
                    if (frameworkContract) {
                        continue;
                    }
                    DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                    // 配置要求时付款计划必填
                    if( expenseEntrys.size() == 0 && "true".equals(ErStdConfig.get("contratct.expenseentity.must"))){
                        String err = ResManager.loadKDString("请填写“付款计划”。","ContractToChangeBillOp_5", "fi-er-opplugin", new Object[0]);
                        addErrorMessage(extendedDataEntity,err);
                        continue;
                    }

                    // 找到第一行金额为0的付款计划后停止
                    for (int i = 0; i < expenseEntrys.size(); i++) {
                        DynamicObject expDynamicObject = expenseEntrys.get(i);
                        BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");
                        BigDecimal orientryamount = expDynamicObject.getBigDecimal("orientryamount");
                        String itemfrom = expDynamicObject.getString("itemfrom"); //金额来源

                        // Both messages are built on every row with a 1-based row number, so the
                        // first row shows as row 1.
                        String err = String.format(ResManager.loadKDString("请填写“付款计划”第%1$s行：“含税金额”。",
                                "ContractToChangeBillOp_0", "fi-er-opplugin", new Object[0]), i + 1);

                        String err2 = String.format(ResManager.loadKDString("请填写“付款计划”第%1$s行：“变更税额”。",
                                "ContractToChangeBillOp_1", "fi-er-opplugin", new Object[0]), i + 1);

                        if (detailType.equalsIgnoreCase("biztype_changebill") && ("A".equals(changetype) || "C".equals(changetype))) {
                            if ("0".equals(itemfrom)) {
                                // 金额来源为0时，含税金额、原币含税金额为0时报错
                                if (expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(extendedDataEntity, err2);
                                    break;
                                }
                            }
                        } else if (detailType.equalsIgnoreCase("biztype_applybill")) {
                            // 含税金额、原币含税金额为0时报错
                            if (expenseamount.compareTo(BigDecimal.ZERO) == 0 || orientryamount.compareTo(BigDecimal.ZERO) == 0) {
                                addErrorMessage(extendedDataEntity, err);
                                break;
                            }
                        }
                    }

                    // 公共变更单校验变更金额不超出合同可用金额
                    if (detailType.equalsIgnoreCase("biztype_changebill") ) {
                        // Only change types A and C with at least one payment plan row are checked
                        // against the available amounts.
                        if (("A".equals(changetype) || "C".equals(changetype)) && expenseEntrys != null && expenseEntrys.size() > 0) {
                            // These are the amounts that AmountUtils.getEntryAmount derives from
                            // the payment plan rows for the local and original currency fields.
                            BigDecimal currexpenseamount = AmountUtils.getEntryAmount(expenseEntrys, "currexpenseamount");
                            BigDecimal oriexpenseamount = AmountUtils.getEntryAmount(expenseEntrys, "expenseamount");
                            // The bill's own available amounts are only defaults. They are
                            // replaced when the linked contract is found.
                            BigDecimal completeamount = dataEntity.getBigDecimal("availableamount");

                            BigDecimal oricompleteamount = dataEntity.getBigDecimal("oriavailableamount");

                            // Stays zero when no contract is found or the contract has no project
                            // rows. With the config switch on, any positive approved total then
                            // fails the project check below.
                            BigDecimal oripojectupperamount = BigDecimal.ZERO;

                            // 根据关联的合同获取可用金额
                            BigDecimal acexpeapprovecurramount = AmountUtils.getEntryAmount(expenseEntrys, "acexpeapprovecurramount");
                            // The linked contract is found through the first payment plan row
                            // only. The source ids on the other rows are not read.
                            long wbsrcbillid = expenseEntrys.get(0).getLong("wbsrcbillid");
                            // Loads only the id, number, available amounts and the project allowed
                            // amounts of the linked contract. A null result keeps the defaults.
                            DynamicObject contract = BusinessDataServiceHelper.loadSingle("er_contractbill", "id,billno,availableamount,oriavailableamount,projectentryentity.projectcanamount",
                                    new QFilter[]{new QFilter("id", "=", wbsrcbillid)});
                            if (contract != null) {
                                completeamount = contract.getBigDecimal("availableamount");
                                oricompleteamount = contract.getBigDecimal("oriavailableamount");
                                DynamicObjectCollection projectentryentity = contract.getDynamicObjectCollection("projectentryentity");
                                if (projectentryentity != null && projectentryentity.size() > 0) {
                                    oripojectupperamount = AmountUtils.getEntryAmount(projectentryentity, "projectcanamount");
                                }
                            }

                            // A change amount can be negative, but the available amount after the
                            // change must not drop below zero. For example, with 1000 available, a
                            // change of -1200 gives -200 and fails, while a change of -800 gives
                            // 200 and passes.
                            if (currexpenseamount.add(completeamount).compareTo(BigDecimal.ZERO) < 0) {
                                String err = String.format(ResManager.loadKDString("变更金额本位币合计不允许超出合同台账单可用金额。",
                                        "RelationContractAmountValidator_8", "fi-er-opplugin", new Object[0]));
                                addErrorMessage(extendedDataEntity, err);
                                continue;
                            }
                            // The same rule in the original currency, using the original currency
                            // amounts.
                            if (oriexpenseamount.add(oricompleteamount).compareTo(BigDecimal.ZERO) < 0) {
                                String err2 = String.format(ResManager.loadKDString("变更金额原币合计不允许超出合同台账单可用金额（原币）。",
                                        "RelationContractAmountValidator_18", "fi-er-opplugin", new Object[0]));
                                addErrorMessage(extendedDataEntity, err2);
                                continue;
                            }
                            // Runs only when the ContractAmountChangeControl config is the string
                            // "true". It then fails if the approved total from the rows is greater
                            // than the project allowed amount of the linked contract.
                            if("true".equals(ErStdConfig.get("ContractAmountChangeControl")) && oripojectupperamount.compareTo(acexpeapprovecurramount) < 0 ){
                                String err2 = String.format(ResManager.loadKDString("合同变更后的合同总金额不允许超出其关联的立项金额，请修改。",
                                        "RelationContractAmountValidator_24", "fi-er-opplugin", new Object[0]));
                                addErrorMessage(extendedDataEntity, err2);
                                continue;
                            }

                        }
                    }
                    // 主表付款比例为true时，付款比例合计应为100，付款计划中的含税金额合计应等于单头合同金额

                    boolean paybyrata = dataEntity.getBoolean("paybyrata");
                    // When payment by ratio is on, the ratios must add up to exactly 100.
                    // compareTo ignores scale, so 100.00 passes. An empty plan adds up to 0 and
                    // fails.
                    if (paybyrata) {
                        BigDecimal paypercent = expenseEntrys
                                .stream()
                                .map( v -> v.getBigDecimal("paypercent"))
                                .reduce((a1,a2)->a1.add(a2)).orElse(BigDecimal.ZERO);
                        if(paypercent.compareTo(new BigDecimal(100))!=0){
                            String err = ResManager.loadKDString("付款比例合计必须等于100%，请先修改付款比例。",
                                    "ContractToChangeBillOp_2", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity,err);
                            continue;
                        }
                        // The total tax-inclusive amount of the rows must match the header's
                        // prorataamount exactly. Any rounding difference is reported as an error.
                        BigDecimal prorataamount = dataEntity.getBigDecimal("prorataamount"); // 合同金额
                        BigDecimal totalexpenseamount = expenseEntrys
                                .stream()
                                .map(  v -> v.getBigDecimal("expenseamount"))
                                .reduce((a1,a2)->a1.add(a2)).orElse(BigDecimal.ZERO);  //付款合计含税金额
                        if(totalexpenseamount.compareTo(prorataamount)!=0){
                            String err = ResManager.loadKDString("付款计划分录含税金额合计不等于单头合同金额。",
                                    "ContractToChangeBillOp_9", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extendedDataEntity,err);
                            continue;
                        }
                    }

                }
            }
        });

        // 合同台账单项目金额校验器
        e.addValidator(new ErContractProjectAmountValidator());

        // 合同台账单合同号校验器
        e.addValidator(new ErContractCodeValidator());
    }

    /**
     * Runs after validation and before the save transaction. It writes the derived unpaid amounts
     * into the bill objects so they are saved with the bill.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // quotetype decides how changerate is applied: 0 means multiply to reach local
            // currency, and any other value means divide.
            BigDecimal changerate = dataEntity.getBigDecimal("changerate");
            String quotetype = dataEntity.getString("quotetype");
            Boolean frameworkcontract = dataEntity.getBoolean("frameworkcontract");
            // Framework contracts are left as they are, and none of their unpaid amounts are set.
            if (frameworkcontract) {
                continue;
            }
            DynamicObjectCollection expColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
            BigDecimal contractamount = BigDecimal.ZERO;
            BigDecimal applyamount = BigDecimal.ZERO;
            for (int i = 0; i < expColl.size(); i++) {
                DynamicObject expDynamicObject = expColl.get(i);
                BigDecimal expenseamount = expDynamicObject.getBigDecimal("expenseamount");
                BigDecimal currexpenseamount = BigDecimal.ZERO;
                // Example: an amount of 100 at a rate of 7.1 gives 710.0000000000 when quotetype
                // is 0. Otherwise it gives 100 / 7.1 = 14.0845070423, rounded half up to 10
                // places.
                if("0".equals(quotetype)){
                    currexpenseamount = expenseamount.multiply(changerate).setScale(10,RoundingMode.HALF_UP);
                }else {
                    // A zero rate leaves the local amount at zero instead of dividing by zero.
                    if ( changerate.compareTo(BigDecimal.ZERO)!=0) {
                        currexpenseamount = expenseamount.divide(changerate,10, RoundingMode.HALF_UP);
                    }
                }

                // The unpaid amount of each row is its amount minus the amount already paid, in
                // original currency. The local unpaid amount uses the local amount converted
                // above.
                expDynamicObject.set("oriexpnotpayamount", expenseamount.subtract(expDynamicObject.getBigDecimal("oriexppayedamount")));
                expDynamicObject.set("expnotpayamount", currexpenseamount.subtract(expDynamicObject.getBigDecimal("exppayedamount")));
                // The original and local totals are summed from the rows, not read from the
                // header. The header unpaid amounts therefore always follow the current payment
                // plan.
                contractamount = contractamount.add(expenseamount);
                applyamount = applyamount.add(currexpenseamount);
            }
            // The header unpaid amount is the row total minus the header paid amount, in each
            // currency. With no rows, the total is zero, so the result is the negative of the paid
            // amount.
            dataEntity.set("orinotpayamount", contractamount.subtract(dataEntity.getBigDecimal("oripayedamount")));
            dataEntity.set("notpayamount", applyamount.subtract(dataEntity.getBigDecimal("payedamount")));
        }
    }

}
