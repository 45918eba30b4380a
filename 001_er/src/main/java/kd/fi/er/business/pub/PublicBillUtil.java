/*
 * Static helpers for reimbursement, prepayment and loan bills. They fall into three groups. The
 * first group reads and writes form model fields: it matches a supplier to an invoice issuer,
 * keeps payer and account rows in step, and copies contract data onto expense rows. The second
 * group computes the unwritten-off ("nonpay") amount on expense and contract rows and spreads
 * invoice, receipt and refund totals across contract rows. The third group rebuilds the stored
 * balances on linked project-application and contract bills when a bill is closed or data is
 * upgraded, then saves those bills. Most methods use only their arguments; the shared state is the
 * read-only PAYERTYPE map and the logger. The contract spreading helpers read write-off amounts
 * that must already be computed, so writeOffContract calls ContractUtil.refreshWriteOffAmount
 * before them.
 */
package kd.fi.er.business.pub;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, so the class holds no per-bill state. Each call works only on the model,
 * view or entities passed in, plus whatever the query and save helpers load or write.
 */
public class PublicBillUtil {

    /**
     * 收款方类型转化
     */
    public static final Map<String, String> PAYERTYPE;

    /**
     * Used only in closebill, to log a linked bill's balances before the close changes them.
     */
    private static Log logger = LogFactory.getLog(PublicBillUtil.class);

    static {
        Map<String, String> payerTypes = new HashMap<>();
        payerTypes.put("bd_supplier", "bd_supplier");
        payerTypes.put("bd_customer", "bd_customer");
        payerTypes.put("bos_user", "er_payeer");
        // Maps the bill-level payer type to the payer type stored on account rows; only bos_user
        // is renamed, to er_payeer. Any other type makes PAYERTYPE.get return null, and
        // refreshAccountEntry writes that null as is. The map is unmodifiable, so a put throws
        // UnsupportedOperationException.
        PAYERTYPE = Collections.unmodifiableMap(payerTypes);
    }

    /**
     * 根据出单公司名称匹配供应商。
     * <p>
     * 按系统参数决定取费用承担公司或申请人公司，先匹配该公司创建的供应商，再匹配该公司可用的供应商。
     *
     * @param model
     * @param makeoutcompname 出单公司
     */
    public static DynamicObject getSupplier(IDataModel model, String makeoutcompname) {
        // The applicant company must be set on the model; it is cast and dereferenced without a
        // null check.
        DynamicObject applierCompany = (DynamicObject) model.getValue("company");

        Long companyId = (Long) applierCompany.getPkValue();

        // 获取当前域参系统参数配置
        String publicCurrentUnit = SystemParamterUtil.getPublicCurrentUnit(companyId);

        DynamicObject company = null;
        if ("1".equals(publicCurrentUnit)) {
            company = (DynamicObject) model.getValue("costcompany");
        } else if ("2".equals(publicCurrentUnit)) {
            company = applierCompany;
        }

        if (company == null) { //公司为空，直接返回
            return null;
        }

        // 1.通过出单公司，直接匹配当前公司下面数据
        QFilter createdByCompanyFilter = new QFilter("createorg", "=", company.getPkValue());
        createdByCompanyFilter.and(new QFilter("name", "=", makeoutcompname));
        //状态可用
        createdByCompanyFilter.and(new QFilter("enable", "=", "1"));
        createdByCompanyFilter.and(new QFilter("status", "=", "C"));

        DynamicObject bd_supplier =
                QueryServiceHelper.queryOne("bd_supplier", "id,number,name", new QFilter[]{createdByCompanyFilter});
        if (bd_supplier != null) {
            return bd_supplier;
        }

        // 2.按公司的基础数据控制范围匹配
        QFilter usableByCompanyFilter = new QFilter("name", "=", makeoutcompname);
        usableByCompanyFilter.and(new QFilter("enable", "=", "1"));
        usableByCompanyFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) company.getPkValue()));
        usableByCompanyFilter.and(new QFilter("status", "=", "C"));

        bd_supplier =
                QueryServiceHelper.queryOne("bd_supplier", "id,number,name", new QFilter[]{usableByCompanyFilter});
        if (bd_supplier != null) {
            return bd_supplier;
        }

        // Null when neither pass matches. A returned supplier carries only its id, number and name
        // columns.
        return null;
    }

    /**
     * 出单公司改变，收款方清空
     *
     * @param model
     */
    public static void deleteBillpayerid(IDataModel model) {
        // Only supplier payers are considered; customers and users are left alone. billpayertype
        // must be non-null because toString is called on it.
        if (!StringUtils.equals("bd_supplier", model.getValue("billpayertype").toString())) {
            return;
        }

        DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
        if (billpayerid == null) {
            return;
        }

        // The payer's localized name is compared with each invoice row's issuer name. If the payer
        // is "A Co" and the invoice rows read "B Co" and "A Co", the payer stays. If the invoice
        // entry is empty, or no row matches, the payer is cleared.
        String billpayeridName = billpayerid.getLocaleString("name").toString();

        //发票明细中仍有出单公司与收款方同名时不处理
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        for (int index = 0; index < invoiceentry.size(); index++) {
            if (StringUtils.equals(billpayeridName, (String) model.getValue("makeoutcompname", index))) {
                return;
            }
        }

        model.setValue("billpayerid", null);
    }

    /**
     * 是否抬头单位
     *
     * @param model
     * @return
     */
    public static boolean isHeadUnit(IDataModel model) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        // When the bill has no company, the display-unit parameter is read for id 0.
        UnitShowTypeEnum unitShowType = SystemParamterUtil.getUnitShowTypes(company == null ? Long.valueOf(0L)
                : (Long) company.getPkValue());

        return UnitShowTypeEnum.HEAD == unitShowType;
    }

    /**
     * Only when the edited row is row 0 is the new value copied to the counterpart field from
     * getProp, and only that field's view is refreshed. For a key getProp does not know, the
     * counterpart is the empty string.
     */
    public static void setHeadUnit(int rowIndex, IFormView view, Object newValue, String key) {
        IDataModel model = view.getModel();
        model.beginInit();
        if (rowIndex == 0) {// 当前录入的为第一条数据，设置量纲
            model.setValue(getProp(key), newValue);
            view.updateView(getProp(key));
        }
        model.endInit();
    }

    /**
     * 表头与分录往来单位、往来类型字段的互相对应
     *
     * @param key
     * @return
     */
    public static String getProp(String key) {
        // Maps in both directions between header and entry fields: "wlunit" gives "entrywlunit"
        // and "entrywlunit" gives "wlunit". Any other key returns "".
        String prop = "";
        switch (key) {
            case "wlunit":
                prop = "entrywlunit";
                break;
            case "wltype":
                prop = "entrywltype";
                break;
            case "entrywltype":
                prop = "wltype";
                break;
            case "entrywlunit":
                prop = "wlunit";
                break;
            default:
                break;
        }

        return prop;
    }

    /**
     * 根据业务分类编码判断是否存在该业务分类。<br>
     * 若存在，将其业务分类下费用项目编码集合放入dataMap
     *
     * @param dataMap
     * @return
     */
    public static String checkProjecttype(Map<String, Object> dataMap) {

        // Returns an error message for a missing or disabled business category, or null when there
        // is nothing to report. A map with no projecttype entry also returns null and leaves the
        // map unchanged.
        JSONObject projectType = (JSONObject) dataMap.get("projecttype");

        if (projectType != null) {

            String projectTypeNumber = projectType.getString("number");

            // Looks up the category by number through the cache and loads only its id,
            // expense-item rows and enable flag.
            DynamicObject projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype",
                    "id,entryentity.expenseitem,enable",
                    new QFilter[]{new QFilter("number", "=", projectTypeNumber)});
            if (projectTypeDy == null) {
                return String.format(
                        ResManager.loadKDString("编码为%s的业务分类不存在。", "ErPubBillInitImportBaseHandle_16",
                                "fi-er-opplugin", new Object[0]),
                        projectTypeNumber);
            }

            // The enable flag is compared with the string "0"; any other stored value counts as
            // usable.
            if ("0".equals(projectTypeDy.get("enable"))) {
                return String.format(
                        ResManager.loadKDString("编码为%s的业务分类不可用。", "ErPubBillInitImportBaseHandle_23",
                                "fi-er-opplugin", new Object[0]),
                        projectTypeNumber);
            }

            // The expense-item numbers of all rows go into dataMap under
            // projectTypeExpItemNumbers. The key is added only when the category has at least one
            // row, so callers must handle its absence.
            DynamicObjectCollection entryentity = projectTypeDy.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                List<String> entryExpItemNumbers =
                        entryentity.stream().map(e -> e.getString("expenseitem.number")).collect(Collectors.toList());
                if (!entryExpItemNumbers.isEmpty()) {
                    dataMap.put("projectTypeExpItemNumbers", entryExpItemNumbers);
                }
            }
        }

        return null;
    }

    /**
     * 关闭预付单、对公报销单、借款单时，退回关联立项或合同上占用的未核销金额
     *
     * @param dataEntities
     */
    public static void closebill(DynamicObject[] dataEntities) {

        // A null or empty array does nothing. Each bill is handled on its own, and every linked
        // bill touched is saved inside the loop. The closing bills themselves are changed in
        // memory only and are not saved here.
        if (dataEntities != null && dataEntities.length > 0) {

            for (int i = 0; i < dataEntities.length; i++) {

                DynamicObject dataEntity = dataEntities[i];
                String billstatus = dataEntity.getString("billstatus");
                DynamicObjectCollection expenseCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");

                // Prepayment and public-reimbursement bills return amounts to projects or
                // contracts. Daily loan bills are handled in the later branch and only return
                // amounts to projects. Other bill types are skipped.
                if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())
                        || ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
                    Boolean frameworkcontract = dataEntity.getBoolean("frameworkcontract");
                    DynamicObjectCollection contractCollection = dataEntity.getDynamicObjectCollection("contractentry");

                    // Amounts are given back to linked bills only in statuses B, C, E or F. The
                    // zeroing of this bill's own nonpay fields further down runs whatever the
                    // status.
                    if (("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus)
                            || "F".equals(billstatus))) {
                        if (expenseCollection != null && !expenseCollection.isEmpty()) {
                            // The first expense row alone decides whether the bill is sourced from
                            // a project or a contract. The id set, however, collects the source id
                            // of every row.
                            Long wbsrcbillid = expenseCollection.get(0).getLong("wbsrcbillid");
                            String wbsrcbilltype = expenseCollection.get(0).getString("wbsrcbilltype");
                            Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("wbsrcbillid"))
                                    .collect(Collectors.toSet());
                            // For a project source, each loaded project gets back the sum of
                            // expnonpayamount from the rows pointing to it. That sum is taken off
                            // its nonpay and not-paid amounts and added to its paid amount.
                            // Example: nonpay 500, not-paid 800, paid 200, rows summing to 150
                            // give 350, 650 and 350.
                            if (wbsrcbillid != 0 && ("er_applyprojectbill".equals(wbsrcbilltype)
                                    || "project".equals(wbsrcbilltype))) {
                                if (idList != null && idList.size() > 0) {
                                    DynamicObject[] applyprojectList =
                                            BusinessDataServiceHelper.load("er_applyprojectbill",
                                                    "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno",
                                                    new QFilter[]{new QFilter("id", "in", idList)});
                                    if (applyprojectList != null && applyprojectList.length > 0) {
                                        for (DynamicObject applyproject : applyprojectList) {
                                            BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
                                            BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
                                            BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
                                            BigDecimal payamount = applyproject.getBigDecimal("payamount");
                                            String billno = applyproject.getString("billno");
                                            BigDecimal expnonpayamount = expenseCollection.stream()
                                                    .filter(m -> m.getLong("wbsrcbillid") == (Long) applyproject
                                                            .getPkValue())
                                                    .map(n -> n.getBigDecimal("expnonpayamount"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                                            logger.info(
                                                    billno + "关闭前" + "---nonPayAmount---" + nonPayAmount
                                                            + "---notPayAmount---"
                                                            + notPayAmount + "---availableamount---" + availableamount
                                                            + "---expnonpayamount---"
                                                            + expnonpayamount);

                                            nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                            payamount = payamount.add(expnonpayamount);
                                            notPayAmount = notPayAmount.subtract(expnonpayamount);
                                            applyproject.set("nonpayamount", nonPayAmount);
                                            applyproject.set("payamount", payamount);
                                            applyproject.set("notPayAmount", notPayAmount);
                                        }
                                        // All updated projects are saved in one call after the
                                        // loop.
                                        SaveServiceHelper.save(applyprojectList);
                                    }
                                }
                            } else if (wbsrcbillid != 0 && ("er_contractbill".equals(wbsrcbilltype)
                                    || "contract".equals(wbsrcbilltype)) && !frameworkcontract
                                    && ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
                                // Applies only to a non-framework contract on a prepayment bill.
                                // The local and original unwritten-off amounts of each contract
                                // are cut by this bill's rows, and availability is recomputed.
                                if (idList != null && idList.size() > 0) {
                                    DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill",
                                            "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount",
                                            new QFilter[]{new QFilter("id", "in", idList)});
                                    if (contractList != null && contractList.length > 0) {
                                        for (DynamicObject contract : contractList) {
                                            BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
                                            BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
                                            BigDecimal availableamount = contract.getBigDecimal("availableamount");
                                            BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
                                            BigDecimal orinonpayAmount = contract.getBigDecimal("orinonpayamount");
                                            BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");
                                            String billno = contract.getString("billno");
                                            BigDecimal expnonpayamount = expenseCollection.stream()
                                                    .filter(m -> m.getLong("wbsrcbillid") == (Long) contract
                                                            .getPkValue())
                                                    .map(n -> n.getBigDecimal("expnonpayamount"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                            BigDecimal expeapproveamount = expenseCollection.stream()
                                                    .filter(m -> m.getLong("wbsrcbillid") == (Long) contract
                                                            .getPkValue())
                                                    .map(n -> n.getBigDecimal("expeapproveamount"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                                            logger.info(
                                                    billno + "关闭前" + "---nonPayAmount---" + nonPayAmount
                                                            + "---availableamount---"
                                                            + availableamount + "---expnonpayamount---" + expnonpayamount
                                                            + "---expeapproveamount---" + expeapproveamount);

                                            nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                            // Available is rebuilt as not-paid minus the new
                                            // nonpay rather than adjusted by difference. Example:
                                            // not-paid 1000, nonpay 400, rows 100 give nonpay 300
                                            // and available 700. The original-currency pair uses
                                            // expeapproveamount in the same way.
                                            availableamount = notpayamount.subtract(nonPayAmount);
                                            orinonpayAmount = orinonpayAmount.subtract(expeapproveamount);
                                            oriavailableamount = orinotpayamount.subtract(orinonpayAmount);

                                            contract.set("nonpayamount", nonPayAmount);
                                            contract.set("availableamount", availableamount);
                                            contract.set("orinonpayAmount", orinonpayAmount);
                                            contract.set("oriavailableamount", oriavailableamount);

                                        }
                                        SaveServiceHelper.save(contractList);
                                    }
                                }
                            }
                        }

                        // Runs separately from the expense-source branch, so a bill can give back
                        // amounts both through expense rows and through contract rows. Framework
                        // contracts are skipped.
                        if (contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract) {

                            Set<Long> contractIdList = contractCollection.stream()
                                    .map(exp -> exp.getLong("contractsid")).collect(Collectors.toSet());
                            if (contractIdList != null && contractIdList.size() > 0) {
                                DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill",
                                        "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount",
                                        new QFilter[]{new QFilter("id", "in", contractIdList)});
                                if (contractList != null && contractList.length > 0) {
                                    for (DynamicObject contract : contractList) {
                                        BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
                                        BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
                                        BigDecimal availableamount = contract.getBigDecimal("availableamount");
                                        BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
                                        BigDecimal orinonpayamount = contract.getBigDecimal("orinonpayamount");
                                        BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");
                                        String billno = contract.getString("billno");
                                        BigDecimal contractnonpayamount = BigDecimal.ZERO;
                                        BigDecimal oricontractnonpayamount = BigDecimal.ZERO;
                                        // Public-reimbursement bills return their stored contract
                                        // nonpay fields. Prepayment bills return the current local
                                        // and original write-off amounts of the contract rows.
                                        if (ErEntityTypeUtils
                                                .isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
                                            contractnonpayamount = contractCollection.stream()
                                                    .filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
                                                    .map(n -> n.getBigDecimal("contractnonpayamount"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);

                                            oricontractnonpayamount = contractCollection.stream()
                                                    .filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
                                                    .map(n -> n.getBigDecimal("oricontractnonpayamount"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                        } else {
                                            contractnonpayamount = contractCollection.stream()
                                                    .filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
                                                    .map(n -> n.getBigDecimal("contractcurrwriteoff"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                            oricontractnonpayamount = contractCollection.stream()
                                                    .filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
                                                    .map(n -> n.getBigDecimal("contractwriteoff"))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                                        }
                                        logger.info(
                                                billno + "关闭前" + "---nonPayAmount---" + nonPayAmount
                                                        + "---availableamount---"
                                                        + availableamount + "---contractnonpayamount---"
                                                        + contractnonpayamount);

                                        // Same formula as the expense branch: nonpay drops by this
                                        // bill's share, and available equals not-paid minus
                                        // nonpay, in both local and original currency.
                                        nonPayAmount = nonPayAmount.subtract(contractnonpayamount);
                                        availableamount = notpayamount.subtract(nonPayAmount);
                                        orinonpayamount = orinonpayamount.subtract(oricontractnonpayamount);
                                        oriavailableamount = orinotpayamount.subtract(orinonpayamount);

                                        contract.set("nonpayamount", nonPayAmount);
                                        contract.set("availableamount", availableamount);
                                        contract.set("orinonpayamount", orinonpayamount);
                                        contract.set("oriavailableamount", oriavailableamount);
                                    }
                                    SaveServiceHelper.save(contractList);
                                }
                            }
                        }
                    }

                    // After any give-back, the closing bill's own unwritten-off amounts are zeroed
                    // so they are not counted again. Framework-contract bills keep theirs.
                    if (expenseCollection != null && !expenseCollection.isEmpty() && !frameworkcontract) {
                        for (DynamicObject expense : expenseCollection) {
                            expense.set("expnonpayamount", BigDecimal.ZERO);
                        }
                    }
                    // Contract-row nonpay fields exist only on public-reimbursement bills, so
                    // prepayment bills skip this step.
                    if (contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract
                            && ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
                        for (DynamicObject contract : contractCollection) {
                            contract.set("contractnonpayamount", BigDecimal.ZERO);
                            contract.set("oricontractnonpayamount", BigDecimal.ZERO);
                        }

                    }
                } else if (ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())
                        && expenseCollection != null && !expenseCollection.isEmpty()) {
                    // Loan bills link to a project through sourcebillid instead of wbsrcbillid.
                    // The first row must carry a non-zero source id and a project number.
                    Long wbsrcbillid = expenseCollection.get(0).getLong("sourcebillid");
                    String applyprojectno = expenseCollection.get(0).getString("applyprojectno");
                    if ((("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus)
                            || "F".equals(billstatus)))
                            && wbsrcbillid != 0 && !StringUtils.isEmpty(applyprojectno)) {

                        Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("sourcebillid"))
                                .collect(Collectors.toSet());
                        if (idList != null && idList.size() > 0) {
                            DynamicObject[] applyprojectList = BusinessDataServiceHelper.load("er_applyprojectbill",
                                    "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno",
                                    new QFilter[]{new QFilter("id", "in", idList)});
                            if (applyprojectList != null && applyprojectList.length > 0) {
                                for (DynamicObject applyproject : applyprojectList) {
                                    BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
                                    BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
                                    BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
                                    BigDecimal payamount = applyproject.getBigDecimal("payamount");
                                    String billno = applyproject.getString("billno");

                                    // Loan bills return the approved local amount of their rows
                                    // (expeapprovecurramount), not a stored nonpay field, to each
                                    // project.
                                    BigDecimal expnonpayamount = expenseCollection.stream()
                                            .filter(m -> m.getLong("sourcebillid") == (Long) applyproject.getPkValue())
                                            .map(n -> n.getBigDecimal("expeapprovecurramount"))
                                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                                    logger.info(
                                            billno + "----关闭前---nonPayAmount---" + nonPayAmount + "---notPayAmount---" + notPayAmount
                                                    + "---availableamount---"
                                                    + availableamount + "---expnonpayamount---" + expnonpayamount);

                                    nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                    payamount = payamount.add(expnonpayamount);
                                    notPayAmount = notPayAmount.subtract(expnonpayamount);

                                    applyproject.set("nonpayamount", nonPayAmount);
                                    applyproject.set("payamount", payamount);
                                    applyproject.set("notPayAmount", notPayAmount);

                                    logger.info(
                                            billno + "----关闭后---nonPayAmount---" + nonPayAmount + "---notPayAmount---" + notPayAmount
                                                    + "---availableamount---"
                                                    + availableamount);
                                }
                                // Saves every updated project in one call for this loan bill.
                                SaveServiceHelper.save(applyprojectList);
                            }
                        }
                    }

                }

            }
        }

    }

    /**
     * 校验费用明细中是否已选择立项，未选择时提示
     *
     * @param view
     * @return
     */
    @SdkDeprecated
    public static boolean checkProjectNo(IFormView view) {
        // A null view passes. Otherwise the method passes as soon as any expense row carries a
        // project number, and fails with a tip when there are no rows or none has one.
        if (view != null) {
            DynamicObjectCollection dynamicObjectCollection = view.getModel().getEntryEntity("expenseentryentity");

            if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请先在费用明细中选择立项。", "PublicReimBillEdit_3",
                        "fi-er-formplugin", new Object[0]));
                return false;
            }
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (!StringUtils.isEmpty(dynamicObject.getString("entryprojectno"))) {
                    return true;
                }
            }
            view.showTipNotification(ResManager.loadKDString("请先在费用明细中选择立项。", "PublicReimBillEdit_3",
                    "fi-er-formplugin", new Object[0]));
            return false;

        }
        return true;

    }

    /**
     * 计算费用明细及合同分录上的未核销金额
     *
     * @param model
     */
    public static void calNonpayAmount(IDataModel model) {

        // Works on the live form model and delegates to the private grouping overload further
        // down. The entity-level overload below repeats the same dispatch for public-reimbursement
        // bills.
        DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
        DynamicObjectCollection writeoffcoll = model.getEntryEntity("writeoffmoney");
        DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
        if (expcoll != null && expcoll.size() > 0) {

            DynamicObject expense = expcoll.get(0);
            Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
            // Project mode groups expense rows by source bill number. It totals wbcuramount and
            // subtracts write-off rows' curraccloanamount matched on loanprojectno.
            if (expense.getLong("wbsrcbillid") != 0 && ("project".equals(expense.getString("wbsrcbilltype"))
                    || "er_applyprojectbill".equals(expense.getString("wbsrcbilltype")))) {
                calNonpayAmount(expcoll, writeoffcoll, "wbsrcbillno", "expnonpayamount", "loanprojectno", "wbcuramount",
                        "curraccloanamount");

            } else if (frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype"))
                    || "contract".equals(expense.getString("wbsrcbilltype")))) {
                // Framework-contract mode groups rows by contract number. It totals
                // expeapprovecurramount and subtracts write-offs matched on loancontractno.
                calNonpayAmount(expcoll, writeoffcoll, "entrycontractno", "expnonpayamount", "loancontractno",
                        "expeapprovecurramount", "curraccloanamount");

            }

        }

        // With a linked contract, contract rows are computed twice: once in local currency against
        // curraccloanamount and once in original currency against accloanamount.
        if ("1".equals(model.getValue("relationcontract"))) {
            calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "contractnonpayamount", "loancontractno",
                    "contractcurrwriteoff", "curraccloanamount");
            calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "oricontractnonpayamount", "loancontractno",
                    "contractwriteoff", "accloanamount");
        }

    }

    /**
     * 对公报销单时计算未核销金额
     *
     * @param model
     * @param view
     */
    public static void calNonpayAmount(IDataModel model, IFormView view) {
        // A guard so only public-reimbursement forms recompute; other bill types are left
        // unchanged.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            calNonpayAmount(model);
        }

    }

    /**
     * 根据费用明细的立项编号回填核销明细的立项编号
     *
     * @param model
     */
    @SdkDeprecated
    public static void refreshWriteOffInfo(IDataModel model) {
        String detailtype = (String) model.getValue("detailtype");
        ErStdConfig.getApplyprojectbillRelated();
        // Only project-type bills are handled; the first call above does not affect the outcome.
        if ("biztype_project".equals(detailtype)) {
            DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
            if (expColl != null && expColl.size() > 0) {
                DynamicObjectCollection writeoffColl = model.getEntryEntity("writeoffmoney");
                Set<String> projectNoList =
                        expColl.stream().map(exp -> exp.getString("wbsrcbillno")).collect(Collectors.toSet());
                if (projectNoList != null && projectNoList.size() > 0) {
                    if (writeoffColl != null && writeoffColl.size() > 0) {
                        // Each write-off row is checked against every distinct project number,
                        // which costs one exists query per pair. If a row matches several
                        // projects, the last match wins, and the order of the set is not defined.
                        for (String projectNo : projectNoList) {
                            for (int i = 0; i < writeoffColl.size(); i++) {
                                String entityName =
                                        writeoffColl.get(i).getString("srcbilltype");
                                Boolean sourcesign = writeoffColl.get(i).getBoolean("sourcesign");
                                // Rows marked with sourcesign keep their current project number.
                                if (sourcesign) {
                                    continue;
                                }
                                // The write-off row's source bill is found by its bill number,
                                // stored in loanbillnov1, within the table named by its
                                // srcbilltype.
                                QFilter selectedEntryQfilter = new QFilter("billno", "=",
                                        writeoffColl.get(i).getString("loanbillnov1"));
                                // Loan bills must have an expense row whose applyprojectno equals
                                // the project number. Prepayment bills must have an expense row
                                // sourced from er_applyprojectbill with that bill number. Other
                                // source types are matched on bill number alone.
                                if ("er_dailyloanbill".equals(entityName)) {
                                    selectedEntryQfilter.and("expenseentryentity" + "." + "applyprojectno",
                                            "=", projectNo);
                                } else if ("er_prepaybill".equals(entityName)) {
                                    // 预付单按来源单据类型和来源单据编号匹配立项

                                    selectedEntryQfilter
                                            .and("expenseentryentity" + "." + "wbsrcbilltype", "=",
                                                    "er_applyprojectbill")
                                            .and("expenseentryentity" + "." + "wbsrcbillno", "=",
                                                    projectNo);

                                }
                                boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{selectedEntryQfilter});
                                if (exists) {
                                    model.setValue("loanprojectno", projectNo, i);

                                }

                            }

                        }

                    }
                }

            }

        }

    }

    /**
     * 关联合同且非下推时，将第一行合同的编号和名称设置到所有费用明细行
     *
     * @param model
     * @param view
     */
    public static void setExpContactInfo(IDataModel model, IFormView view) {
        // public-reimbursement bills hold ispush as the string "true", while prepayment bills hold
        // a Boolean. For any other bill type ispush stays false.
        boolean ispush = false;
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            if ("true".equals(model.getValue("ispush"))) {
                ispush = true;
            }

        } else if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())) {
            ispush = (Boolean) model.getValue("ispush");

        }
        // Applies only when a contract is linked and the bill was not pushed. Every expense row
        // gets the number and name of contract row 0, so any later contract rows are ignored.
        if (("1".equals(model.getValue("relationcontract"))) && (!ispush)) {
            if (model.getEntryEntity("contractentry").size() == 0) {
                return;
            }

            String contractcode = (String) model.getValue("contractcode", 0);
            String contractname = (String) model.getValue("contractname", 0);
            // 费用明细分录
            DynamicObjectCollection expsCol =
                    model.getEntryEntity("expenseentryentity");
            if (expsCol != null && expsCol.size() > 0) {
                for (int i = 0; i < expsCol.size(); i++) {
                    model.setValue("entrycontractno", contractcode, i);
                    model.setValue("entrycontractname", contractname, i);
                }
            }

        }
    }

    /**
     * 计算预付单关联合同的核销金额
     *
     * @param model
     * @param fields 预付合同核销字段配置
     */
    public static void calPreContractMoney(IDataModel model, PrePayContractWriteOffFields fields) {
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        Boolean ispush = (Boolean) model.getValue("ispush");
        // The er010 company parameter decides the mode. "1" computes in original currency; any
        // other value computes from local amounts.
        String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company"))
                .longValue(), "er010");

        // Framework contracts that are not pushed and have contract rows compute row 0 here. Every
        // other case goes to ContractUtil.refreshWriteOffAmount.
        if ((frameworkcontract) && (!ispush) && (model.getEntryRowCount("contractentry") > 0)) {

            DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
            DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");
            // Four decimals is the fallback precision when the contract has no currency.
            int amtprecision = 4;
            if (contractexpcurrency != null) {
                amtprecision = contractexpcurrency.getInt("amtprecision");
            }
            if ("1".equals(writeOffType)) {
                // 与合同币种一致的费用原币总和
                BigDecimal expeapproveamount = BigDecimal.ZERO;
                // Only expense rows in the contract's currency count. Example: rows of USD 100,
                // USD 50 and EUR 30 under a USD contract sum to 150. Rows without a currency are
                // skipped.
                if (expcoll != null && expcoll.size() > 0) {
                    for (DynamicObject exp : expcoll) {
                        if (exp != null && exp.getDynamicObject("entrycurrency") != null
                                && contractexpcurrency != null
                                && Objects.equals(exp.getDynamicObject("entrycurrency").getPkValue(),
                                contractexpcurrency.getPkValue())) {
                            expeapproveamount = expeapproveamount.add(exp.getBigDecimal("expeapproveamount"));
                        }
                    }
                }

                // The local amount is rounded to the bill currency's precision. It falls back to
                // the contract precision only when the bill has no currency.
                int curprecision = amtprecision;
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                if (currency != null) {
                    curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
                }
                // Converts the original total with the contract exchange rate and quote type read
                // from the model. The local and original write-off amounts are then written to
                // contract row 0.
                BigDecimal expeapprovecurramount = AmountUtils.getCurrencyAmount(expeapproveamount,
                        (BigDecimal) model.getValue("contractexpchangerate"), curprecision,
                        (String) model.getValue("contractexpquotetype"));
                model.setValue("contractwriteoff", expeapproveamount, 0);
                model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
            } else {

                // 费用本币总和
                BigDecimal expeapprovecurramount =
                        expcoll.stream().map(e -> (BigDecimal) e.get("expeapprovecurramount"))
                                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

                // In local mode the order is reversed: local expense amounts are summed first,
                // then converted back to the contract currency at the contract precision.
                BigDecimal expeapproveamount =
                        AmountUtils.getOriAmount(expeapprovecurramount,
                                (BigDecimal) model.getValue("contractexpchangerate"), amtprecision,
                                (String) model.getValue("contractexpquotetype"));
                model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
                model.setValue("contractwriteoff", expeapproveamount, 0);

            }
        } else {
            ContractUtil.refreshWriteOffAmount(model, fields, writeOffType);
        }

    }

    /**
     * 计算对公报销单关联合同的核销金额
     *
     * @param model
     * @param fields 对公合同核销字段配置
     */
    public static void writeOffContract(IDataModel model, PublicContractWriteOffFields fields) {
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        // ispush is a string here, as on public-reimbursement bills, so it is compared with
        // "true".
        String ispush = (String) model.getValue("ispush");

        if (frameworkcontract && !"true".equals(ispush) && model.getEntryRowCount("contractentry") > 0) {

            DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
            // 费用本币总和
            BigDecimal expeapprovecurramount =
                    expcoll.stream().map(e -> (BigDecimal) e.get("expeapprovecurramount"))
                            .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");
            // contractexpcurrency must be set on this path, since its precision is read without a
            // null check. The rate and quote type are read without a row index.
            BigDecimal expeapproveamount =
                    AmountUtils.getOriAmount(expeapprovecurramount,
                            (BigDecimal) model.getValue("contractexpchangerate"),
                            contractexpcurrency.getInt("amtprecision"),
                            (String) model.getValue("contractexpquotetype"));
            // The writes below happen between beginInit and endInit. Both exits, the early return
            // and the normal end, call endInit so the bracket is closed.
            model.beginInit();
            model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
            model.setValue("contractwriteoff", expeapproveamount, 0);

            DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
            if (accounts.size() <= 0) {
                model.endInit();
                return;
            }
            // 收款本币总和
            BigDecimal currReceiveAmt = BigDecimal.ZERO;
            // Receipts are totaled in local currency, converted to the contract currency, and
            // written as the reimbursed amounts on contract row 0.
            for (DynamicObject account : accounts) {
                currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
            }
            BigDecimal receiveAmt =
                    AmountUtils.getOriAmount(currReceiveAmt,
                            (BigDecimal) model.getValue("contractexpchangerate"),
                            contractexpcurrency.getInt("amtprecision"),
                            (String) model.getValue("contractexpquotetype"));
            model.setValue("contractreimamount", receiveAmt, 0);
            model.setValue("contractcurrreimamhttount", currReceiveAmt, 0);
            model.endInit();
        } else {
            // Outside the framework case, write-off amounts are refreshed first. The invoice and
            // receipt spreading that follows reads those fields, so this order must be kept.
            ContractUtil.refreshWriteOffAmount(model, fields);
            DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
            if (contracts.size() > 0) {
                calContractInvoiceAmount(model);
                calContractPayedAmount(model);
            }
        }

    }

    /**
     * 立项类对公报销单中，删除立项编号不在费用明细中的核销明细行
     *
     * @param model
     * @param view
     */
    public static void refreshWriteEntry(IDataModel model, IFormView view) {
        // Its result does not affect the rest of the method.
        ErStdConfig.getApplyprojectbillRelated();
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            String detailtype = (String) model.getValue("detailtype");
            // Applies only to project-type public-reimbursement bills that have write-off rows.
            if ("biztype_project".equals(detailtype) && model.getEntryRowCount("writeoffmoney") > 0) {
                DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
                DynamicObjectCollection writeoffmoneycoll = model.getEntryEntity("writeoffmoney");
                if (expcoll != null && expcoll.size() > 0) {
                    List<Integer> deleteRows = Lists.newArrayList();
                    // Blank project numbers map to "" so that they also join the set.
                    Set<String> itemset = expcoll.stream()
                            .map(v -> !StringUtils.isEmpty(v.getString("entryprojectno"))
                                    ? v.getString("entryprojectno") : "")
                            .collect(Collectors.toSet());
                    if (itemset != null && !itemset.isEmpty()) {
                        // Write-off rows whose project number does not match any expense row are
                        // collected first. All of them are then deleted in a single call, so
                        // indexes do not shift during the loop.
                        for (int i = 0; i < writeoffmoneycoll.size(); i++) {
                            if (!itemset.contains(writeoffmoneycoll.get(i).get("loanprojectno"))) {
                                deleteRows.add(i);
                            }
                        }
                    }
                    if (!deleteRows.isEmpty() && writeoffmoneycoll != null && writeoffmoneycoll.size() > 0) {
                        model.deleteEntryRows("writeoffmoney", deleteRows.stream().mapToInt(row -> row).toArray());
                    }
                } else {
                    // With no expense rows left, the whole write-off entry is cleared.
                    model.deleteEntryData("writeoffmoney");
                }
            }
        }
    }

    /**
     * 根据合同核销原币金额计算本币核销金额
     *
     * @param model
     * @param oriAmount
     * @param rowIndex
     */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal oriAmount, int rowIndex) {
        // A missing rate becomes zero and a missing quote type becomes "0". Without a contract
        // currency the row is left unchanged.
        BigDecimal changeRate = model.getValue("contractexpchangerate", rowIndex) == null ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("contractexpchangerate", rowIndex);
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("contractexpquotetype", rowIndex), "0");
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", rowIndex);
        if (null == expCurrency) {
            return;
        }
        // Precision comes from the bill currency when there is one, otherwise from the contract
        // currency. Only the local write-off of the given row is written.
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
        int curPrecision = precision;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            Object currencyId = currency.getPkValue();
            curPrecision = AmountUtils.getCurrencyPrecision(currencyId);
        }

        BigDecimal currencyAmount =
                AmountUtils.getCurrencyAmount(oriAmount, changeRate, curPrecision, quoteType);
        model.setValue("contractcurrwriteoff", currencyAmount, rowIndex);

    }

    /**
     * 合同发票金额和单据发票明细金额关联 ,关联规则，合同本币核销金额优先供发票，剩余多少给多少
     *
     * @param model
     */
    public static void calContractInvoiceAmount(IDataModel model) {
        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");

        if (contracts.size() <= 0) {
            return;
        }

        // Every row is reset to zero first, so no old value survives when the method returns early
        // with no positive invoice total.
        for (int index = 0; index < contracts.size(); index++) {
            model.setValue("entryinvoiceamount", BigDecimal.ZERO, index);
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));

        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        BigDecimal invoiceCurrAmount = BigDecimal.ZERO;
        for (int index = 0; index < invoices.size(); index++) {
            DynamicObject invoice = invoices.get(index);
            DynamicObject entryCurr = invoice.getDynamicObject("invoicecurrency");
            BigDecimal entryAmount = invoice.getBigDecimal("totalamount");

            // Each invoice total is converted into the bill currency and rounded to its precision.
            // A missing rate counts as 1 and a missing quote type as "0", so same-currency
            // invoices pass through unchanged.
            Map<String, Object> changeMap = getChangeRate(model, entryCurr);
            String quoteType = ObjectUtils.defaultIfNull((String) changeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) changeMap.get("exchangeRate"),
                    BigDecimal.ONE);

            BigDecimal entryCurrAmount =
                    AmountUtils.getCurrencyAmount(entryAmount, exchangeRate, precision, quoteType);
            invoiceCurrAmount = invoiceCurrAmount.add(entryCurrAmount);

        }

        // A zero or negative invoice total leaves every row at zero.
        if (invoiceCurrAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        // The invoice total is spread across contract rows in order, each row taking at most its
        // local write-off. The last row takes the whole remainder. Example: 1000 over write-offs
        // 300, 500 and 100 gives 300, 500 and 200. A total of 250 gives 250 to row 0 and stops,
        // leaving later rows at 0.
        for (int index = 0; index < contracts.size(); index++) {
            DynamicObject contract = contracts.get(index);
            BigDecimal currWriteAmount = contract.getBigDecimal("contractcurrwriteoff");
            if (index == contracts.size() - 1) {
                model.setValue("entryinvoiceamount", invoiceCurrAmount, index);
                break;
            }

            if (currWriteAmount.compareTo(invoiceCurrAmount) > 0) {
                model.setValue("entryinvoiceamount", invoiceCurrAmount, index);
                break;

            }

            model.setValue("entryinvoiceamount", currWriteAmount, index);
            invoiceCurrAmount = invoiceCurrAmount.subtract(currWriteAmount);

        }

    }

    /**
     * Returns an empty map when the invoice currency, bill currency or company is missing, and the
     * caller then falls back to rate 1. Otherwise the rate lookup uses the company, the cost
     * company and the bill's business date.
     */
    private static Map<String, Object> getChangeRate(IDataModel model, DynamicObject oriCurrency) {

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");

        if (oriCurrency == null || currency == null || company == null) {
            return new HashMap<>(2);
        }
        Long srcCurrencyId = (Long) oriCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();

        Map<String, Object> changeRateMap =
                CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, srcCurrencyId, targetCurrencyId,
                        model, model.getValue("bizdate"), 3);

        return changeRateMap;

    }

    /**
     * 核销预付单时，汇总预付单上对应合同行的本币金额作为合同已预付金额
     *
     * @param model
     * @param view
     */
    public static void handlePrePayContract(IDataModel model, IFormView view) {

        // Only write-off rows sourced from prepayment bills are kept. srcbilltype must be non-null
        // because equals is called on it. Walking the rows backwards does not change the result.
        DynamicObjectCollection entity = model.getEntryEntity("writeoffmoney");
        DynamicObjectCollection pres = new DynamicObjectCollection();
        for (int index = entity.size() - 1; index >= 0; index--) {
            DynamicObject pre = entity.get(index);
            if (pre.getString("srcbilltype").equals("er_prepaybill")) {
                pres.add(pre);
            }
        }

        // Ids that are null or not positive are dropped, for both the prepayment bill ids and
        // their entry ids.
        Set<Long> preIds = pres.stream().map(p -> p.getLong("sourcebillid")).filter(v -> v != null && v > 0L)
                .collect(Collectors.toSet());
        Set<Long> preEntryIds = pres.stream().map(p -> p.getLong("srcofsrcentryid"))
                .filter(v -> v != null && v > 0L).collect(Collectors.toSet());

        DynamicObjectCollection preEntries = new DynamicObjectCollection();
        // Each prepayment bill is loaded in full, one call per id. Only its expense rows whose ids
        // appear among the write-off rows' source entries are kept.
        for (Long billId : preIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_prepaybill");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject entry : entries) {
                if (preEntryIds.contains(entry.getPkValue())) {
                    preEntries.add(entry);
                }
            }
        }

        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        // Each contract row sums the approved local amounts of the kept prepayment rows whose
        // wbsrcentryid equals its contractsrcentryid. contractsrcentryid must be non-null. A row
        // with no match gets 0.
        for (int index = 0; index < contracts.size(); index++) {

            Long srcEntryId = (Long) model.getValue("contractsrcentryid", index);

            BigDecimal currPreAmount = BigDecimal.ZERO;
            for (DynamicObject preEntry : preEntries) {
                Long preSrcEntryId = preEntry.getLong("wbsrcentryid");

                if (srcEntryId.longValue() == preSrcEntryId.longValue()) {
                    BigDecimal currAmount = preEntry.getBigDecimal("expeapprovecurramount");
                    currPreAmount = currPreAmount.add(currAmount);
                }

            }
            model.setValue("entrycurrprepayedamount", currPreAmount, index);

        }

        // Receipt amounts are spread again once the prepaid amounts are set.
        calContractPayedAmount(model);

    }

    /**
     * 合同已关联付款金额
     *
     * @param model
     */
    private static void calContractPayedAmount(IDataModel model) {
        // Receipts are totaled in both local (receiveamount) and original (orireceiveamount)
        // currency. Only one of the two totals is used, depending on the er010 mode.
        DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
        BigDecimal currReceiveAmt = BigDecimal.ZERO;
        BigDecimal receiveAmt = BigDecimal.ZERO;
        for (DynamicObject account : accounts) {
            currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
            receiveAmt = receiveAmt.add(account.getBigDecimal("orireceiveamount"));
        }
        String writeofftype = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company"))
                .longValue(), "er010");
        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
            // -1 means no precision has been fixed yet. If the bill has no currency, the first
            // row's contract currency precision is taken and kept for all later rows.
            int curprecision = -1;

            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (currency != null) {
                curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
            }
            for (int index = 0; index < contracts.size(); index++) {
                DynamicObject contract = contracts.get(index);

                BigDecimal oricanReceive = contract.getBigDecimal("oricontractnotpayamount");
                // Original-currency mode: rows with a positive original not-paid amount take the
                // smaller of that amount and the remaining receipt, in order. Example: 800 over
                // not-paid 500 and 600 gives 500 and 300. Rows at zero or below are left as they
                // were.
                if (oricanReceive.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal oripayedAmount = BigDecimal.ZERO;
                    if (oricanReceive.compareTo(receiveAmt) > 0) {
                        oripayedAmount = receiveAmt;
                    } else {
                        oripayedAmount = oricanReceive;
                    }

                    receiveAmt = receiveAmt.subtract(oripayedAmount);
                    model.beginInit();
                    model.setValue("contractreimamount", oripayedAmount, index);

                    BigDecimal changeRate = model.getValue("contractexpchangerate", index) == null ? BigDecimal.ZERO
                            : (BigDecimal) model.getValue("contractexpchangerate", index);
                    String quoteType =
                            ObjectUtils.defaultIfNull((String) model.getValue("contractexpquotetype", index), "0");
                    DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", index);
                    // Without a contract currency, the original amount has already been written
                    // but the local amount is left unchanged. endInit is still called before
                    // continuing.
                    if (null == expCurrency) {
                        model.endInit();
                        continue;
                    }
                    int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
                    if (curprecision == -1) {
                        curprecision = precision;
                    }
                    model.setValue("contractcurrreimamhttount",
                            AmountUtils.getCurrencyAmount(oripayedAmount, changeRate, curprecision, quoteType), index);
                    model.endInit();

                }

            }

        } else {
            for (int index = 0; index < contracts.size(); index++) {
                DynamicObject contract = contracts.get(index);

                BigDecimal canReceive = contract.getBigDecimal("contractnotpayamount");
                // Local mode works the same way on local receipts against contractnotpayamount. It
                // then converts each share back to original currency at the contract currency's
                // precision.
                if (canReceive.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal payedAmount = BigDecimal.ZERO;
                    if (canReceive.compareTo(currReceiveAmt) > 0) {
                        payedAmount = currReceiveAmt;
                    } else {
                        payedAmount = canReceive;
                    }

                    model.beginInit();

                    currReceiveAmt = currReceiveAmt.subtract(payedAmount);
                    model.setValue("contractcurrreimamhttount", payedAmount, index);

                    BigDecimal changeRate = model.getValue("contractexpchangerate", index) == null ? BigDecimal.ZERO
                            : (BigDecimal) model.getValue("contractexpchangerate", index);
                    String quoteType =
                            ObjectUtils.defaultIfNull((String) model.getValue("contractexpquotetype", index), "0");
                    DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", index);
                    if (null == expCurrency) {
                        model.endInit();
                        continue;
                    }
                    int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));

                    model.setValue("contractreimamount",
                            AmountUtils.getOriAmount(payedAmount, changeRate, precision, quoteType), index);
                    model.endInit();

                }

            }

        }

    }

    /**
     * Compares two amounts with a tolerance. It returns 1 when A exceeds B by more than tail, -1
     * when B exceeds A by more than tail, and 0 otherwise. A difference exactly equal to tail
     * gives 0. Example: 10.05 against 10 gives 0 for tail 0.1 and 1 for tail 0.01.
     */
    public static int compareWithTail(BigDecimal amountA, BigDecimal amountB, BigDecimal tail) {
        BigDecimal diff = amountA.subtract(amountB);
        if (diff.compareTo(BigDecimal.ZERO) >= 0) {
            if (diff.compareTo(tail) > 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            diff = amountB.subtract(amountA);
            if (diff.compareTo(tail) > 0) {
                return -1;
            } else {
                return 0;
            }
        }

    }

    /**
     * 升级时重新计算立项申请单的未付、未核销、已付及可用金额
     *
     * @return
     */
    public static boolean upgradeApplyProjectData() {

        // Selects only application-type project bills in statuses A, B, C, D, E or I. The status
        // letters are passed as a list of characters.
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                Lists.newArrayList('A', 'B', 'C', 'D', 'E', 'I')),
                new QFilter("detailtype", "=", "biztype_applybill")};
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_applyprojectbill",
                "id,billno,billstatus,expenseentryentity.id,notpayamount,nonpayamount,payamount,acapproveamount,availableamount,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,contractamount,costimateamount,detailtype,approveamount",
                qFilters);

        // Each bill is recomputed in memory and all are saved in one call. When nothing matches,
        // nothing is saved, and true is returned either way.
        if (bills != null && bills.length > 0) {
            for (DynamicObject bill : bills) {
                upgradeApplyProjectData(bill);
            }

            SaveServiceHelper.save(bills);

        }
        return true;
    }

    /**
     * 按收款方刷新支付明细首行的付款信息
     */
    public static void refreshAccountEntry(IDataModel model) {

        DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
        DynamicObjectCollection accountentry =
                model.getDataEntity(true).getDynamicObjectCollection("accountentry");
        // Needs a payer and at least one account row; only row 0 is changed.
        if (billpayer == null || accountentry == null || accountentry.size() <= 0) {
            return;
        }

        List<DynamicObject> defaultAccts =
                PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(),
                        model.getDataEntity().getPkValue(), false);
        // The payer and the mapped payer type are written inside an init bracket. The default
        // accounts are fetched before these writes.
        model.beginInit();
        model.setValue("payer", billpayer.getPkValue(), 0);
        model.setValue("payertype", PAYERTYPE.get((String) model.getValue("billpayertype")), 0);
        model.endInit();
        // 有默认账户时填充支付明细，否则清空付款信息
        if (defaultAccts.size() > 0) {

            // The first default account fills row 0. Without one, the payer just written is
            // cleared again together with the name, account and bank fields.
            CoreBaseBillServiceHelper.fillAccountEntry(model, 0, defaultAccts.get(0));

        } else {

            model.setValue("payer", null, 0);
            model.setValue("payername", null, 0);
            model.setValue("payeraccount", null, 0);
            model.setValue("payeraccountname", null, 0);
            model.setValue("payerbank", null, 0);

        }

    }
    /**
     * 统计立项申请单下游单据的已付和未核销金额
     *  关闭状态（G、I）的单据计入已付金额，其余状态计入未核销金额
     * @return  index=0 是已付金额，index=1 是未核销金额
     */
    private static BigDecimal[] getApplyProjectBillAmount(DynamicObject bill,String entityName) {
        // Slot 0 collects the paid amount from bills in status G or I. Slot 1 collects the
        // unwritten-off amount from bills in B, C, E or F. An entity name not handled below
        // returns two zeros.
        BigDecimal[] nonAndNotPayAmountArr= {BigDecimal.ZERO, BigDecimal.ZERO};
        if("er_prepaybill".equals(entityName))
        {
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                               Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
                               new QFilter("expenseentryentity.wbsrcbillid","=",bill.getPkValue())};
        DynamicObject[] prebillList =
                BusinessDataServiceHelper.load(entityName, "id,billstatus,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.experepayamount", qFilters);
                if (prebillList != null && prebillList.length > 0) {
                for (DynamicObject prebill : prebillList)
                {
                    String billstatus=prebill.getString("billstatus");
                    DynamicObjectCollection exps = prebill
                            .getDynamicObjectCollection("expenseentryentity");
                    if("G".equals(billstatus)|| "I".equals(billstatus))
                    {
                        // For a closed prepayment bill, the amount counted as paid is the approved
                        // local total minus the repaid amount of its rows linked to this project.
                        // Example: approved 1000 and repaid 200 add 800.
                        nonAndNotPayAmountArr[0]=nonAndNotPayAmountArr[0].add(exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue())).map(n->n.getBigDecimal("expeapprovecurramount"))
                                                                                                     .reduce(BigDecimal.ZERO,BigDecimal::add))
                                                 .subtract(exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue())).map(n->n.getBigDecimal("experepayamount"))
                                                                                                     .reduce(BigDecimal.ZERO,BigDecimal::add));
                    }else
                    {
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream().filter(m->((m.getLong("wbsrcbillid")) == ((Long)bill.getPkValue()).longValue()))
                                                                                                        .map(n->n.getBigDecimal("expeapprovecurramount"))
                                                                                                        .reduce(BigDecimal.ZERO,BigDecimal::add));
                    }

                }
                }
        }else if("er_publicreimbursebill".equals(entityName))
        {
            QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                    Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
                    new QFilter("expenseentryentity.wbsrcbillid","=",bill.getPkValue())};
            DynamicObject[] publicbillList =
                    BusinessDataServiceHelper.load(entityName, "id,billstatus,expenseentryentity.id,"
                                    + "expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.wbcuramount,"
                                    + "expenseentryentity.wbsrcbillid,"
                                    + "writeoffmoney.id,writeoffmoney.loanprojectno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype,"
                                    + "writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1", qFilters);
            if (publicbillList != null && publicbillList.length > 0) {
                for (DynamicObject publicbill : publicbillList)
                {
                    String billstatus= publicbill.getString("billstatus");
                    BigDecimal totalApprovecurrAmount=BigDecimal.ZERO;
                    BigDecimal totalLoanAmount=BigDecimal.ZERO;
                    DynamicObjectCollection exps = publicbill
                            .getDynamicObjectCollection("expenseentryentity");
                    DynamicObjectCollection  writeoffcoll=publicbill.getDynamicObjectCollection("writeoffmoney");
                    if(exps!=null && exps.size()>0)
                    {
                        // For public-reimbursement bills, the base is the wbcuramount of the
                        // expense rows linked to this project.
                        totalApprovecurrAmount= exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue())).map(n->n.getBigDecimal("wbcuramount"))
                                                                                                  .reduce(BigDecimal.ZERO,BigDecimal::add);
                    }
                    if(writeoffcoll!=null && writeoffcoll.size()>0)
                    {
                        for(DynamicObject writeoff:writeoffcoll)
                        {
                            // A write-off row with a project number counts only if that number
                            // equals this project's bill number.
                            String loanprojectno=writeoff.getString("loanprojectno");
                            if(!StringUtils.isEmpty(loanprojectno))
                            {
                                if(loanprojectno.equals(bill.getString("billno")))
                                {
                                    totalLoanAmount=totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                }


                            }else
                            {
                                // A write-off row without a project number counts if its source
                                // bill, found by loanbillnov1, has an expense row linked to this
                                // project. This costs one exists query per such row. Sources other
                                // than loan or prepayment bills are matched on bill number alone.
                                String entityType=writeoff .getString("srcbilltype");
                                QFilter qfilter=new QFilter("billno","=",writeoff.getString("loanbillnov1"));
                                if("er_dailyloanbill".equals(entityType))
                                {
                                        qfilter.and("expenseentryentity.sourcebillid","=",bill.getPkValue());
                                } else if("er_prepaybill".equals(entityType)) {
                                    // 预付单按来源单据类型和来源单据id匹配立项
                                    qfilter.and("expenseentryentity" + ".wbsrcbilltype", "=",
                                            "er_applyprojectbill")
                                            .and("expenseentryentity" + ".wbsrcbillid","=",
                                                    bill.getPkValue());
                            }
                            boolean  exists = QueryServiceHelper.exists(entityType, new QFilter[]{qfilter});
                                if(exists)
                                {

                                    totalLoanAmount=totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                }
                            }
                        }

                    }
                    if("G".equals(billstatus)|| "I".equals(billstatus))
                    {
                        nonAndNotPayAmountArr[0]=nonAndNotPayAmountArr[0].add(totalApprovecurrAmount).subtract(totalLoanAmount);
                    }else
                    {
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(totalApprovecurrAmount.subtract(totalLoanAmount));
                    }

                }
            }

        }else if("er_dailyloanbill".equals(entityName))
        {
            QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                    Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
                    new QFilter("expenseentryentity.sourcebillid","=",bill.getPkValue())};
            DynamicObject[] dailyloanbillList =
                    BusinessDataServiceHelper.load(entityName, "id,billstatus,expenseentryentity.id,"
                                    + "expenseentryentity.sourcebillid,expenseentryentity.currexpenseamount,"
                                    + "expenseentryentity.expeapprovecurramount,payamount,expenseentryentity.experepayamount", qFilters);
            if (dailyloanbillList != null && dailyloanbillList.length > 0) {
                for (DynamicObject dailyloanbill : dailyloanbillList)
                {
                    String billstatus=dailyloanbill.getString("billstatus");
                    DynamicObjectCollection exps = dailyloanbill
                            .getDynamicObjectCollection("expenseentryentity");
                    if("G".equals(billstatus)|| "I".equals(billstatus))
                    {
                        // Loan bills follow the prepayment rules, but the link to the project goes
                        // through sourcebillid.
                        nonAndNotPayAmountArr[0]=nonAndNotPayAmountArr[0].add(exps.stream().filter(m->(m.getLong("sourcebillid")==((Long)bill.getPkValue()).longValue())).map(n->n.getBigDecimal("expeapprovecurramount"))
                                .reduce(BigDecimal.ZERO,BigDecimal::add))
                                .subtract(exps.stream().filter(m->(m.getLong("sourcebillid")==((Long)bill.getPkValue()).longValue())).map(n->n.getBigDecimal("experepayamount"))
                                        .reduce(BigDecimal.ZERO,BigDecimal::add));
                    }else
                    {
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream().filter(m->(m.getLong("sourcebillid") == ((Long)bill.getPkValue()).longValue()))
                                        .map(n->n.getBigDecimal("expeapprovecurramount"))
                                        .reduce(BigDecimal.ZERO,BigDecimal::add));
                    }

                }
            }
        }
        return nonAndNotPayAmountArr;
    }

    /**
     * 根据下游单据重新计算立项申请单的未付、未核销、已付、可用及费用暂估金额
     */
    public static DynamicObject upgradeApplyProjectData(DynamicObject bill) {
        // Works on the given object and returns the same object; nothing is saved here. Bills that
        // are not of the application type come back unchanged.
        BigDecimal applyAmount = bill.getBigDecimal("acapproveamount");
        BigDecimal approveamount = bill.getBigDecimal("approveamount");
        BigDecimal notPayAmount = BigDecimal.ZERO;
        BigDecimal nonPayAmount = BigDecimal.ZERO;
        BigDecimal payedAmount = BigDecimal.ZERO;
        BigDecimal availableAmount = BigDecimal.ZERO;
        BigDecimal costimateAmount = BigDecimal.ZERO;
        BigDecimal contractamount = bill.getBigDecimal("contractamount");
        String billstatus = bill.getString("billstatus");
        String detailtype = bill.getString("detailtype");

        if (!"biztype_applybill".equals(detailtype)) {
            return bill;
        }

        // Statuses A to D skip the downstream totals and go to the simple reset at the end of the
        // method.
        if (!"A".equals(billstatus) && !"B".equals(billstatus) && !"C".equals(billstatus)
                && !"D".equals(billstatus)) {
            //获取付款金额，未核销金额

            BigDecimal[] nonAndNotPayAmountArr= getApplyProjectBillAmount(bill,"er_prepaybill");
            payedAmount=payedAmount.add(nonAndNotPayAmountArr[0]);
            nonPayAmount=nonPayAmount.add(nonAndNotPayAmountArr[1]);

            nonAndNotPayAmountArr= getApplyProjectBillAmount(bill,"er_publicreimbursebill");
            payedAmount=payedAmount.add(nonAndNotPayAmountArr[0]);
            nonPayAmount=nonPayAmount.add(nonAndNotPayAmountArr[1]);

            nonAndNotPayAmountArr= getApplyProjectBillAmount(bill,"er_dailyloanbill");
            payedAmount=payedAmount.add(nonAndNotPayAmountArr[0]);
            nonPayAmount=nonPayAmount.add(nonAndNotPayAmountArr[1]);

            //未付金额= 审核通过金额-付款金额-合同核销金额-费用暂估金额
            costimateAmount= costimateAmount.add(getCostimateAmount(bill));
            // Example: approved 10000, paid 3000, contract 2000 and estimates 1000 give not-paid
            // 4000. With unwritten-off 1500, available is 2500.
            notPayAmount = applyAmount.subtract(payedAmount)
                                      .subtract(contractamount)
                                      .subtract(costimateAmount);
            availableAmount=notPayAmount.subtract(nonPayAmount);
            if ("E".equals(billstatus))
            {
                    bill.set("notpayamount",notPayAmount);
                    bill.set("nonpayamount", nonPayAmount);
                    bill.set("payamount", payedAmount);
                    bill.set("availableamount", availableAmount);
            }else if("I".equals(billstatus))
            {
                bill.set("notpayamount",BigDecimal.ZERO);
                bill.set("nonpayamount", BigDecimal.ZERO);
                bill.set("payamount", payedAmount);
                bill.set("availableamount", BigDecimal.ZERO);
            }

            bill.set("costimateamount", costimateAmount);
            return bill;
        }
        // Status A resets both balances to approveamount; B, C and D use acapproveamount. The
        // unwritten-off and paid amounts are zeroed, and the cost-estimate field is left as it
        // was.
        if ("A".equals(billstatus)) {

            bill.set("notpayamount", approveamount);
            bill.set("availableamount", approveamount);
        } else {
            bill.set("notpayamount", applyAmount);
            bill.set("availableamount", applyAmount);
        }
        bill.set("nonpayamount", BigDecimal.ZERO);
        bill.set("payamount", BigDecimal.ZERO);

        return bill;
    }

    /**
     * 计算单据上的未核销金额：
     * 预付单取费用本币核定金额，对公报销单按立项或合同扣减核销明细金额
     *
     * @param bill
     */
    public static void calNonpayAmount(DynamicObject bill) {

        // Entity-level counterpart of the model-based method, for bills not open in a form.
        DynamicObjectCollection expenseList = bill.getDynamicObjectCollection("expenseentryentity");

        // Prepayment rows set their unwritten-off amount equal to the approved local amount. Rows
        // whose type lacks the expnonpayamount property are skipped.
        if (ErEntityTypeUtils.isPrePayBill(bill.getDataEntityType().getName())) {

            if (expenseList != null && expenseList.size() > 0) {
                for (DynamicObject expenseEntry : expenseList) {
                    BigDecimal expeapprovecurramount = expenseEntry.getBigDecimal("expeapprovecurramount");
                    if (expenseEntry.containsProperty("expnonpayamount")) {
                        expenseEntry.set("expnonpayamount", expeapprovecurramount);
                    }
                }
            }
        } else if (ErEntityTypeUtils.isPublicReimburseBill(bill.getDataEntityType().getName())) {

            // 对于【核销明细行】
            DynamicObjectCollection writeoffcoll = bill.getDynamicObjectCollection("writeoffmoney");
            DynamicObjectCollection contractentryList = bill.getDynamicObjectCollection("contractentry");
            if (expenseList != null && expenseList.size() > 0) {

                DynamicObject expense = expenseList.get(0);
                // Public-reimbursement bills use the same dispatch as the model version: a project
                // source, a framework contract source, and a linked contract.
                Boolean frameworkcontract = (Boolean) bill.getBoolean("frameworkcontract");
                if (expense.getLong("wbsrcbillid") != 0
                        && ("project".equals(expense.getString("wbsrcbilltype")) || "er_applyprojectbill".equals(
                        expense.getString("wbsrcbilltype")))) {
                    calNonpayAmount(expenseList, writeoffcoll, "wbsrcbillno", "expnonpayamount", "loanprojectno",
                            "wbcuramount", "curraccloanamount");

                } else if (frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype"))
                        || "contract".equals(expense.getString("wbsrcbilltype")))) {
                    calNonpayAmount(expenseList, writeoffcoll, "entrycontractno", "expnonpayamount", "loancontractno",
                            "expeapprovecurramount", "curraccloanamount");

                }

            }

            if ("1".equals(bill.getString("relationcontract"))) {
                calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "contractnonpayamount", "loancontractno",
                        "contractcurrwriteoff", "curraccloanamount");
                calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "oricontractnonpayamount", "loancontractno",
                        "contractwriteoff", "accloanamount");
            }

        }

    }

    /**
     * 修改合同的本币核销，同时校验以及改变原币核销金额
     * @param model
     * @param view
     * @param propValue
     * @param oldValue
     * @param rowIndex
     */
    public static void contractcurAmountChange(IDataModel model, IFormView view, Object propValue, Object oldValue,
                                               int rowIndex)
    {

        // Edits are written inside an init bracket, so both fields are refreshed on the view
        // explicitly at the end.
        model.beginInit();
        BigDecimal contractnotpayamount = (BigDecimal) model.getValue("contractnotpayamount",rowIndex);
        BigDecimal contractcurrreimamhttount = (BigDecimal) propValue;
        // A local amount above the row's not-paid amount is rejected and the old value is
        // restored; the old value is not checked again.
        if(contractcurrreimamhttount.compareTo(contractnotpayamount)>0)
        {
            contractcurrreimamhttount=(BigDecimal)oldValue;
        }
        model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);
        String cnquotetype = (String)model.getValue("contractexpquotetype",rowIndex);
        BigDecimal cnexchangerate = (BigDecimal)model.getValue("contractexpchangerate",rowIndex);
        DynamicObject contractexpcurrency = (DynamicObject)model.getValue("contractexpcurrency",0);
        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
        // Quote type "0" divides the local amount by the rate; any other type multiplies. The
        // result is rounded half-up to the precision of contract row 0's currency. Example: local
        // 700 at rate 7 under "0" gives 100.
        BigDecimal contractreimamount = (org.apache.commons.lang.StringUtils.equals("0",cnquotetype))?contractcurrreimamhttount.divide(cnexchangerate,
                amountPrecision,RoundingMode.HALF_UP):contractcurrreimamhttount.multiply(cnexchangerate).setScale(amountPrecision,RoundingMode.HALF_UP);
        model.setValue("contractreimamount",contractreimamount,rowIndex);
        model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);

        model.endInit();
        view.updateView("contractreimamount",rowIndex);
        view.updateView("contractcurrreimamhttount",rowIndex);

    }

    /**
     * 修改合同的原币核销，同时校验以及改变本币核销金额
     * @param model
     * @param view
     * @param newpropValue
     * @param oldValue
     * @param rowIndex
     */
    public static void contractreimAmountChange(IDataModel model, IFormView view, Object newpropValue, Object oldValue,
                                                int rowIndex)
    {

        // The reverse of contractcurAmountChange: it starts from the original amount and derives
        // the local one.
        model.beginInit();
        BigDecimal contractnotpayamount = (BigDecimal) model.getValue("contractnotpayamount",rowIndex);
        BigDecimal contractreimamount=(BigDecimal) newpropValue;
        BigDecimal cnexchangerate = (BigDecimal)model.getValue("contractexpchangerate",rowIndex);
        DynamicObject contractexpcurrency = (DynamicObject)model.getValue("contractexpcurrency",0);
        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
        String cnquotetype = (String)model.getValue("contractexpquotetype",rowIndex);
        // Quote type "0" multiplies by the rate; any other type divides. This mirrors the
        // local-to-original conversion above.
        BigDecimal  contractcurrreimamhttount=(org.apache.commons.lang.StringUtils.equals("0",cnquotetype))?contractreimamount.multiply(cnexchangerate).setScale(amountPrecision,
                RoundingMode.HALF_UP):contractreimamount.divide(cnexchangerate,amountPrecision,RoundingMode.HALF_UP);

        // Accepted only when the derived local amount fits within not-paid. Example: 120 at rate 7
        // gives 840, which is rejected against 800. On rejection only the original field is
        // restored, and the local field keeps its prior value.
        if(contractcurrreimamhttount.compareTo(contractnotpayamount)<=0)
        {
            model.setValue("contractreimamount",contractreimamount,rowIndex);
            model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);

        }else
        {
            model.setValue("contractreimamount",(BigDecimal)oldValue,rowIndex);

        }
        model.endInit();
        view.updateView("contractreimamount",rowIndex);
        view.updateView("contractcurrreimamhttount",rowIndex);

    }

    /**
     * 按单据编号分组，计算每组第一行的未核销金额（总额减去对应核销明细金额），其余行置零
     *
     * @param expenseList
     * @param writeoffcoll
     * @param billnoField
     * @param nonpayField
     * @param projectOrcontractField
     * @param totalPayField
     * @param writeoffField
     */
    private static void calNonpayAmount(DynamicObjectCollection expenseList, DynamicObjectCollection writeoffcoll, String billnoField, String nonpayField
            , String projectOrcontractField, String totalPayField, String writeoffField) {
        // Rows with an empty group key are skipped and keep their values. Within each group, only
        // the first row holds the group's net amount and the other rows are set to 0. Example:
        // rows P1 300 and P1 200 with write-offs of 100 and 50 on P1 give 350 and 0.
        if (expenseList != null && expenseList.size() > 0) {
            // 明细分录按照单据编号分组
            Map<String, List<DynamicObject>> expenseGroupByProjectNo =
                    expenseList.stream().filter(t -> !StringUtils.isEmpty(t.getString(billnoField))).collect(
                            Collectors.groupingBy(v -> v.getString(billnoField)));
            for (Iterator<Map.Entry<String, List<DynamicObject>>> iterator =
                 expenseGroupByProjectNo.entrySet().iterator(); iterator.hasNext(); ) {

                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> expenseEntryList = entry.getValue();

                int size = expenseEntryList.size();
                String key = entry.getKey();

                // The group total sums totalPayField over the group's rows. A group is never
                // empty, so the Optional always has a value.
                BigDecimal expeapprovecurramount =
                        expenseEntryList.stream().map(e -> (BigDecimal) e.get(totalPayField))
                                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal writeoffamount = BigDecimal.ZERO;
                if (writeoffcoll != null && writeoffcoll.size() > 0) {
                    // Write-off rows are regrouped by their project or contract field for every
                    // expense group. Rows with an empty key count for no group.
                    Map<String, List<DynamicObject>> writeoffGroupByProjectNo =
                            writeoffcoll.stream().filter(t -> !StringUtils.isEmpty(t.getString(projectOrcontractField))).collect(
                                    Collectors.groupingBy(v -> v.getString(projectOrcontractField)));

                    Iterator<Map.Entry<String, List<DynamicObject>>> writeoffIterator =
                            writeoffGroupByProjectNo.entrySet().iterator();
                    // With no keyed write-off rows at all, the first row gets the full total.
                    Set keySet = writeoffGroupByProjectNo.keySet();
                    // 无核销记录
                    if(keySet.size() == 0)
                    {
                        if(size > 0)
                        {
                            expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                            // 其余行置零
                            if(size > 1)
                            {
                                for(int index = 1; index < size;index++)
                                {
                                    expenseEntryList.get(index).set(nonpayField, 0);
                                }

                            }

                        }
                        continue;
                    }
                    // i counts the write-off groups visited. When the last one has been seen
                    // without a key match, the first row gets the full total, with nothing
                    // deducted.
                    int i = 0;
                    while (writeoffIterator.hasNext()) {
                        i++;
                        Map.Entry<String, List<DynamicObject>> writeoffentry = writeoffIterator.next();
                        if (writeoffentry != null) {
                            // A matching write-off group is summed and subtracted from the total
                            // on the first row. The loop then stops.
                            if (writeoffentry.getKey().equals(key)) {
                                //只设置第一行的未核销金额
                                List<DynamicObject> writeoffEntryList = writeoffentry.getValue();
                                if (writeoffEntryList != null && writeoffEntryList.size() > 0) {
                                    if (size > 0) {
                                        writeoffamount =
                                                writeoffEntryList.stream().map(e -> (BigDecimal) e.get(writeoffField))
                                                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                                        expenseEntryList.get(0).set(nonpayField,
                                                expeapprovecurramount.subtract(writeoffamount));
                                    }

                                }
                                // 其余行置零
                                if (size > 1) {
                                    for (int index = 1; index < size; index++) {
                                        expenseEntryList.get(index).set(nonpayField, 0);
                                    }

                                }
                                break;
                            } else if (i == keySet.size()) {
                                if(size > 0)
                                {
                                    expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                                    // 其余行置零
                                    if(size > 1)
                                    {
                                        for(int index = 1; index < size;index++)
                                        {
                                            expenseEntryList.get(index).set(nonpayField, 0);
                                        }

                                    }

                                }
                            }

                        }

                    }

                } else {

                    // With no write-off rows, each group's first row gets its full total.
                    if (size > 0) {
                        expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                        // 其余行置零
                        if (size > 1) {

                            for (int index = 1; index < size; index++) {
                                expenseEntryList.get(index).set(nonpayField, 0);
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * 升级时重新计算非框架合同的未核销及可用金额（本币和原币）
     *
     * @return
     */
    public static boolean upgradeAllContractData() {

        // Selects only non-framework, application-type contracts in statuses A to F or J. Each is
        // recomputed in memory and all are saved together. Returns true whether or not anything
        // matched.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("billstatus", "in", Lists.newArrayList('A', 'B', 'C', 'D', 'E', 'F', 'J')),
                new QFilter("frameworkcontract", "=", Boolean.FALSE),
                new QFilter("detailtype", "=", "biztype_applybill")};
        DynamicObject[] bills =
                BusinessDataServiceHelper.load("er_contractbill", "id,billno,billstatus,notpayamount,"
                                + "nonpayamount,availableamount,contractcode,orinonpayamount,oriavailableamount,orinotpayamount",
                        qFilters);
        if (bills != null && bills.length > 0) {
            for (DynamicObject bill : bills) {
                upgradeContractData(bill);
            }
            SaveServiceHelper.save(bills);
        }
        return true;

    }

    /**
     * 计算合同的未核销金额和可用金额（本币和原币）
     *
     * @return
     */
    public static DynamicObject upgradeContractData(DynamicObject bill) {
        // Works on the given object and returns it; nothing is saved here. Available starts as
        // not-paid in both currencies.
        BigDecimal notPayAmount = bill.getBigDecimal("notpayamount");
        BigDecimal orinotPayAmount = bill.getBigDecimal("orinotpayamount");
        BigDecimal nonPayAmount = BigDecimal.ZERO;
        BigDecimal availableAmount = notPayAmount;
        BigDecimal orinonPayAmount = BigDecimal.ZERO;
        BigDecimal oriavailableAmount = orinotPayAmount;

        String billstatus = bill.getString("billstatus");

        // For statuses A to D, nothing downstream is counted: unwritten-off becomes zero and
        // available equals not-paid.
        if ("A".equals(billstatus) || "B".equals(billstatus) || "C".equals(billstatus)
                || "D".equals(billstatus)) {
            bill.set("nonpayamount", BigDecimal.ZERO);
            bill.set("availableamount", notPayAmount);
            bill.set("orinonpayamount", BigDecimal.ZERO);
            bill.set("oriavailableamount", orinotPayAmount);
            return bill;
        }

        //获取未核销金额 ,ori代表原币
       BigDecimal[] nonPayAmountArr		=getContractBillAmount(bill,"er_prepaybill");

        nonPayAmount=nonPayAmount.add(nonPayAmountArr[0]);
        orinonPayAmount=orinonPayAmount.add(nonPayAmountArr[1]);

        nonPayAmountArr		=getContractBillAmount(bill,"er_publicreimbursebill");

        nonPayAmount=nonPayAmount.add(nonPayAmountArr[0]);
        orinonPayAmount=orinonPayAmount.add(nonPayAmountArr[1]);

        availableAmount = notPayAmount.subtract(nonPayAmount);
        oriavailableAmount = orinotPayAmount.subtract(orinonPayAmount);

        bill.set("nonpayamount", nonPayAmount);
        bill.set("availableamount", availableAmount);
        bill.set("orinonpayamount", orinonPayAmount);
        bill.set("oriavailableamount", oriavailableAmount);

        return bill;
    }


/**
 * 统计合同关联的预付单、对公报销单上的未核销金额
 *
 * @return  index=0 是本币未核销金额，index=1 是原币未核销金额
 */
private static BigDecimal[] getContractBillAmount(DynamicObject bill,String entityName) {

    BigDecimal[]  nonPayAmountArr={BigDecimal.ZERO,BigDecimal.ZERO};

    // Only statuses B, C, E and F count here; closed bills are not included, unlike the project
    // totals.
    if("er_prepaybill".equals(entityName))
    {
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                Lists.newArrayList('B', 'C', 'E', 'F')),
                new QFilter("expenseentryentity.wbsrcbillid","=",bill.getPkValue())};
        DynamicObject[] prebillList =
                BusinessDataServiceHelper.load(entityName, "id,billstatus,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.expeapproveamount", qFilters);
        // Prepayment bills are first matched through expense rows sourced from this contract. Only
        // when none match are they matched through contract rows, summing local and original
        // write-off amounts.
        if(prebillList != null && prebillList.length > 0)
        {
            for (DynamicObject prebill : prebillList)
            {
                DynamicObjectCollection  exps = prebill
                        .getDynamicObjectCollection("expenseentryentity");
                nonPayAmountArr[0]=nonPayAmountArr[0].add(exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue()))
                        .map(n->n.getBigDecimal("expeapprovecurramount"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add));
                nonPayAmountArr[1]=nonPayAmountArr[1].add(exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue()))
                        .map(n->n.getBigDecimal("expeapproveamount"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add));
            }

        }else{
            //费用明细未关联合同时，按合同分录统计
            qFilters = new QFilter[]{new QFilter("billstatus", "in",
                    Lists.newArrayList('B', 'C', 'E', 'F')),
                    new QFilter("contractentry.contractsid","=",bill.getPkValue())};
            prebillList =
                    BusinessDataServiceHelper.load(entityName, "id,billstatus,contractentry.id,contractentry.contractsid,contractentry.contractcurrwriteoff,contractentry.contractwriteoff", qFilters);
            for (DynamicObject prebill : prebillList)
            {
                DynamicObjectCollection  exps = prebill
                        .getDynamicObjectCollection("contractentry");
                nonPayAmountArr[0]=nonPayAmountArr[0].add(exps.stream().filter(m->(m.getLong("contractsid")==((Long)bill.getPkValue()).longValue()))
                        .map(n->n.getBigDecimal("contractcurrwriteoff"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add));
                nonPayAmountArr[1]=nonPayAmountArr[1].add(exps.stream().filter(m->(m.getLong("contractsid")==((Long)bill.getPkValue()).longValue()))
                        .map(n->n.getBigDecimal("contractwriteoff"))
                        .reduce(BigDecimal.ZERO,BigDecimal::add));
            }

        }
    }else if("er_publicreimbursebill".equals(entityName))
    {
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
                Lists.newArrayList('B', 'C', 'E', 'F')),
                new QFilter("contractentry.contractsid","=",bill.getPkValue())};
        DynamicObject[] publicbillList =
                BusinessDataServiceHelper.load(entityName, "id,billstatus,contractentry.id,contractentry.contractcurrwriteoff,contractentry.contractwriteoff,contractentry.contractsid,"
                                + "writeoffmoney.id,writeoffmoney.loancontractno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype,"
                                + "writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1", qFilters);

        if (publicbillList != null && publicbillList.length > 0) {
            for (DynamicObject publicbill : publicbillList)
            {
                BigDecimal totalContractcurrwriteoff=BigDecimal.ZERO;
                BigDecimal totalLoanAmount=BigDecimal.ZERO;
                BigDecimal oritotalLoanAmount=BigDecimal.ZERO;
                BigDecimal  totalContractwriteoff=BigDecimal.ZERO;
                DynamicObjectCollection  exps = publicbill
                        .getDynamicObjectCollection("contractentry");
                DynamicObjectCollection  writeoffcoll = publicbill
                        .getDynamicObjectCollection("writeoffmoney");
                if(exps!=null && exps.size() > 0)
                {
                    // For each reimbursement bill, the local and original write-offs of its
                    // contract rows tied to this contract form the base.
                    totalContractcurrwriteoff = exps.stream().filter(m->(m.getLong("contractsid")==((Long)bill.getPkValue()).longValue()))
                            .map(n->n.getBigDecimal("contractcurrwriteoff")).
                                    reduce(BigDecimal.ZERO,BigDecimal::add);

                    totalContractwriteoff = exps.stream().filter(m->(m.getLong("contractsid")==((Long)bill.getPkValue()).longValue()))
                            .map(n->n.getBigDecimal("contractwriteoff")).
                                    reduce(BigDecimal.ZERO,BigDecimal::add);
                }
                if(writeoffcoll!=null && writeoffcoll.size()>0)
                {
                    for(DynamicObject writeoff:writeoffcoll)
                    {
                        String loancontractno=writeoff.getString("loancontractno");
                        // A write-off row with a contract number counts if that number equals this
                        // contract's code. Without a contract number, it counts if a prepayment
                        // bill with that bill number has a contract row for this contract,
                        // whatever the row's srcbilltype.
                        if(!StringUtils.isEmpty(loancontractno))
                        {
                            if(loancontractno.equals(bill.getString("contractcode")))
                            {
                                totalLoanAmount=totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                oritotalLoanAmount=oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
                            }

                        }else {
                            QFilter qfilter = new QFilter("billno", "=", writeoff.getString("loanbillnov1")).
                                    and("contractentry.contractsid", "=", bill.getPkValue());
                            boolean exists = QueryServiceHelper.exists("er_prepaybill", new
                                    QFilter[]{qfilter});
                            if(exists)
                            {
                                totalLoanAmount=totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                oritotalLoanAmount=oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
                            }
                        }
                    }

                }
                // The net amounts are base minus matched loan write-offs in each currency.
                // Example: 1000 and 140 minus 400 and 56 add 600 and 84.
                nonPayAmountArr[0]=nonPayAmountArr[0].add(totalContractcurrwriteoff.subtract(totalLoanAmount));
                nonPayAmountArr[1]=nonPayAmountArr[1].add(totalContractwriteoff.subtract(oritotalLoanAmount));
            }
        }

    }
    return nonPayAmountArr;

}


/**
 * 收款方变化时判断是否删除费用明细，关联合同或收款方为合同相对方时不删除
 *
 * @param model
 * @param view
 */
@SdkDeprecated
public static boolean deleteExpEntryBypayerChanged(IDataModel model, IFormView view) {
    // Returns true, meaning delete, unless an exception applies; bill types other than the two
    // below always get true.
    Boolean isDelete = Boolean.TRUE;
    if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
        String relationContract = (String) model.getValue("relationcontract");
        String ispush = (String) model.getValue("ispush");
        // A public-reimbursement bill with a linked contract that was not pushed keeps its expense
        // rows.
        if ("1".equals(relationContract) && !"true".equals(ispush)) {
            isDelete = Boolean.FALSE;
        }

    } else if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())) {
        String relationContract = (String) model.getValue("relationcontract");
        Boolean ispush = (Boolean) model.getValue("ispush");
        // The same rule holds for prepayment bills, whose ispush is a Boolean that must be
        // non-null.
        if ("1".equals(relationContract) && !ispush) {
            isDelete = Boolean.FALSE;
        }

        // For a pushed prepayment bill, the rows are also kept when the payer is one of the
        // contract parties of the contract named by row 0's source id.
        if (ispush) {
            HashSet setparts = new HashSet();
            Long wbsrcbillid = (Long) model.getValue("wbsrcbillid", 0);
            DynamicObject supplierOrCustomer = BusinessDataServiceHelper.loadSingle("er_contractbill",
                    "contractpartyentry.contractparty",
                    new QFilter[]{new QFilter("id", "=", wbsrcbillid)});

            if (supplierOrCustomer != null) {
                setparts.addAll(supplierOrCustomer.getDynamicObjectCollection("contractpartyentry").stream()
                        .map(v -> ((DynamicObject) v.get("contractparty")).getPkValue())
                        .collect(Collectors.toSet()));
                DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
                if (billpayerid != null && setparts.contains(billpayerid.getPkValue())) {
                    isDelete = Boolean.FALSE;
                }
            }
        }

    }

    return isDelete;

}

/**
 * 统计立项申请单下游费用暂估单的本币核定金额
 * @return  返回费用暂估金额
 */
private static BigDecimal getCostimateAmount(DynamicObject bill) {
    BigDecimal costimateAmount= BigDecimal.ZERO;

    // Sums the approved local amounts of estimate-bill rows linked to the project, from bills in
    // status B, C, E or I.
    QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in",
            Lists.newArrayList('B', 'C', 'E', 'I')),
            new QFilter("expenseentryentity.wbsrcbillid","=",bill.getPkValue())};
    DynamicObject[] costestimatebillList =
            BusinessDataServiceHelper.load("er_costestimatebill",
                    "id,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount", qFilters);
    if(costestimatebillList != null && costestimatebillList.length > 0) {
        for (DynamicObject costestimatebill : costestimatebillList)
        {
            DynamicObjectCollection exps = costestimatebill
                    .getDynamicObjectCollection("expenseentryentity");
            costimateAmount=costimateAmount.add(exps.stream().filter(m->(m.getLong("wbsrcbillid")==((Long)bill.getPkValue()).longValue()))
                    .map(n->n.getBigDecimal("expeapprovecurramount"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add));
        }
    }
    return costimateAmount;
}

/**
 * Acts only on daily, public and trip reimbursement bills in status A that have a cost company.
 */
public static void showInvoiceEntry(IFormView view){
    String entityId = view.getEntityId();
    if(!(ErEntityTypeUtils.isDailyReimburseBill(entityId) ||
            ErEntityTypeUtils.isPublicReimburseBill(entityId) ||
            ErEntityTypeUtils.isTripReimburseBill(entityId))) {
        return;
    }

    IDataModel model = view.getModel();
    String billstatus = (String)model.getValue("billstatus");
    if(!"A".equals(billstatus)){ //仅暂存状态处理
        return ;
    }

    DynamicObject costcompany = (DynamicObject)model.getValue("costcompany");
    if(costcompany == null) {
        return;
    }

    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costcompany.getPkValue());

    // The invoice section is expanded only when the cost company has an invoice-cloud
    // configuration and automatic invoice matching is off. automapinvoice must be non-null.
    if(config != null && !(Boolean)model.getValue("automapinvoice")){
        //未自动匹配发票时，展开发票明细
        AdvContainer invoiceAdvContainer = (AdvContainer) view.getControl("invoice_entry_container");
        invoiceAdvContainer.setCollapse(false);
    }
}

/**
 * 刷新合同分录的核销金额显示
 *
 */
public static void updateContractWriteoffView(IDataModel model, IFormView view){
    // Changes only the view: the two write-off fields of every contract row are redrawn from the
    // model.
    DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
    if (contractentryList != null && contractentryList.size() > 0) {
        for (int i = 0; i < contractentryList.size(); i++) {
            view.updateView("contractwriteoff", i);
            view.updateView("contractcurrwriteoff", i);
        }
    }
}

public static void refreshSuplier(IDataModel model,String prop,Long companyId){
    // Does nothing when the form lacks a payer field or no payer is set.
    if (model.getProperty("billpayerid") == null || model.getValue("billpayerid") == null) {
        return;
    }

    String unitType = "";
    // Only supplier and customer payers are checked. If the form has no payer-type field, unitType
    // stays blank, which clears the payer in either branch below.
    if (model.getProperty("billpayertype") != null) {
        unitType = (String) model.getValue("billpayertype");
        if (!(unitType.equals("bd_supplier") || unitType.equals("bd_customer")))
            return;
    }

    String type = SystemParamterUtil.getPublicCurrentUnit(companyId);
    // A missing parameter is treated as "1", the cost-bearing company. Values other than "1" and
    // "2" leave the payer alone.
    if(type == null){ //默认为报销单元
        type = "1";
    }

    QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE); //启用
    switch (type){
        case "1"://报销单元，非启用或费用承担公司非收款方的归属公司时清空
            if(!StringUtils.equals(prop,"costcompany"))//非费用承担公司
            {
                return;
            }
            // In mode "1" the method reacts only to changes of costcompany. It clears the payer
            // when the cost company is missing or has id 0, or when the payer is not among the
            // enabled records of its type that the cost company may use.
            if((model.getValue("costcompany") == null ||
                    ((Long)((DynamicObject)model.getValue("costcompany")).getPkValue()) == 0 ||
                    StringUtils.isBlank(unitType) ||
                    !QueryServiceHelper.
                            exists(unitType, new QFilter[] {finalFilter, BaseDataServiceHelper.
                                            getBaseDataFilter(unitType, ((Long)((DynamicObject)model.getValue("costcompany")).getPkValue())),
                                    new QFilter("id","=",((DynamicObject)model.getValue("billpayerid")).getPkValue())}))){
                model.setValue("billpayerid",null);
            }
            break;
        case "2"://申请单元，不匹配申请人或非启用时清空
            if(!StringUtils.equals(prop,"company"))//非申请人公司
            {
                return;
            }
            // In mode "2" the method reacts only to changes of company. It validates against the
            // companyId argument, not a value read from the model.
            if(companyId == null || companyId == 0 ||
                    StringUtils.isBlank(unitType)||
                    !QueryServiceHelper.
                            exists(unitType, new QFilter[] {finalFilter, BaseDataServiceHelper.
                                            getBaseDataFilter(unitType, companyId),
                                    new QFilter("id","=",((DynamicObject)model.getValue("billpayerid")).getPkValue())})){
                model.setValue("billpayerid",null);
            }
            break;
    }
}

/**
 * 计算预付单关联合同的退款金额
 *
 * @param bill
 */
public static void calPreContractRefundMoney(DynamicObject bill) {
    Boolean frameworkcontract = bill.getBoolean("frameworkcontract");
    Boolean ispush = bill.getBoolean("ispush");
    String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")).longValue(),
            "er010");
    DynamicObjectCollection contractentry = bill.getDynamicObjectCollection("contractentry");
    // Works on the entity, not the form. Pushed bills and bills without contract rows are left
    // unchanged.
    if (!ispush && contractentry != null && contractentry.size() != 0) {
        int curprecision = -1;
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        }
        // Framework contracts put the whole refund on contract row 0. The er010 parameter chooses
        // between original mode and local mode, as in calPreContractMoney.
        if (frameworkcontract) {
            DynamicObjectCollection expcoll = bill.getDynamicObjectCollection("expenseentryentity");
            DynamicObject contractexpcurrency = contractentry.get(0).getDynamicObject("contractexpcurrency");
            int amtprecision = 4;
            if (contractexpcurrency != null) {
                amtprecision = contractexpcurrency.getInt("amtprecision");
            }
            if ("1".equals(writeOffType)) {
                // 与合同币种一致的费用原币退款总和
                BigDecimal expeorirepayamount = BigDecimal.ZERO;
                // Only rows in the contract's currency count toward the original refund. The local
                // amount uses the bill currency's precision, or the contract precision (default 4)
                // when the bill has none.
                if (expcoll != null && expcoll.size() > 0) {
                    for (DynamicObject exp : expcoll) {
                        if (exp != null && exp.getDynamicObject("entrycurrency") != null
                                && contractexpcurrency != null
                                && Objects.equals(exp.getDynamicObject("entrycurrency").getPkValue(),
                                contractexpcurrency.getPkValue())) {
                            expeorirepayamount = expeorirepayamount.add(exp.getBigDecimal("expeorirepayamount"));
                        }
                    }
                }
                if (curprecision == -1) {
                    curprecision = amtprecision;
                }
                BigDecimal experepayamount = AmountUtils.getCurrencyAmount(expeorirepayamount,
                        contractentry.get(0).getBigDecimal("contractexpchangerate"), curprecision,
                        contractentry.get(0).getString("contractexpquotetype"));
                contractentry.get(0).set("oriconrepayamount", expeorirepayamount);
                contractentry.get(0).set("conrepayamount", experepayamount);
            } else {
                // 费用本币退款总和
                BigDecimal experepayamount =
                        expcoll.stream().map(e -> (BigDecimal) e.get("experepayamount"))
                                .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                // Local mode sums refunds in local currency and converts them back at the contract
                // precision.
                BigDecimal expeorirepayamount = AmountUtils.getOriAmount(experepayamount,
                        contractentry.get(0).getBigDecimal("contractexpchangerate"), amtprecision,
                        contractentry.get(0).getString("contractexpquotetype"));
                contractentry.get(0).set("oriconrepayamount", expeorirepayamount);
                contractentry.get(0).set("conrepayamount", experepayamount);
            }
        } else if ("1".equals(writeOffType)) {
            Set<Long> expeIds = AmountUtils.getCurrencyIdSet(bill, "expenseentryentity", "entrycurrency");
            Set<Long> woIds = AmountUtils.getCurrencyIdSet(bill, "contractentry", "contractexpcurrency");
            Set<Long> totalIds = Sets.newHashSet();
            totalIds.addAll(woIds);
            totalIds.addAll(expeIds);
            // If no expense currency appears among the contract currencies, the union size equals
            // the sum of both sizes. Example: expense {USD, EUR} and contract {USD} give a union
            // of 2 against 3, so the amounts are spread.
            int len = expeIds.size() + woIds.size();
            // 费用与合同没有相同币种时，退款金额清零
            if (totalIds.size() == len) {
                for (int i = 0; i < contractentry.size(); i++) {
                    contractentry.get(i).set("oriconrepayamount", BigDecimal.ZERO);
                    contractentry.get(i).set("conrepayamount", BigDecimal.ZERO);
                }
            } else {
                // Original refunds are summed per currency id and handed to contract rows of the
                // same currency, in row order.
                DynamicObjectCollection expeColl = bill.getDynamicObjectCollection("expenseentryentity");
                // 按币种汇总费用原币退款金额，依次分配到同币种合同行
                Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency",
                        "expeorirepayamount");
                for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                    // A currency whose refund sum is negative is skipped, and its rows keep their
                    // values.
                    if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                        for (int i = 0; i < contractentry.size(); i++) {
                            DynamicObject woDynamicObject = contractentry.get(i);
                            String currcyId = "";
                            if (woDynamicObject.get("contractexpcurrency") != null) {
                                currcyId = ((DynamicObject) woDynamicObject.get("contractexpcurrency")).getPkValue()
                                        .toString();
                            }
                            if (entry.getKey().equals(currcyId)) {
                                // A row whose original write-off is below the remaining refund
                                // takes its full write-off in both currencies. Otherwise it takes
                                // the remainder, converted to local at its rate (default 1) and
                                // quote type (default "0"). Example: USD 150 over write-offs 100
                                // and 80 gives 100 and 50.
                                if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("contractwriteoff")) > 0) {
                                    woDynamicObject.set("oriconrepayamount",
                                            woDynamicObject.getBigDecimal("contractwriteoff"));
                                    woDynamicObject.set("conrepayamount",
                                            woDynamicObject.getBigDecimal("contractcurrwriteoff"));
                                    entry.setValue(entry.getValue()
                                            .subtract(woDynamicObject.getBigDecimal("contractwriteoff")));
                                } else {
                                    woDynamicObject.set("oriconrepayamount", entry.getValue());
                                    BigDecimal woExchageRate = woDynamicObject.getBigDecimal("contractexpchangerate");
                                    if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                                        woExchageRate = BigDecimal.ONE;
                                    }
                                    String quoteType = woDynamicObject.getString("contractexpquotetype") == null
                                            ? "0" : (String) woDynamicObject.get("contractexpquotetype");
                                    int precision = AmountUtils.getAmountFieldPrecision(woDynamicObject,
                                            "conrepayamount");
                                    if (curprecision == -1) {
                                        curprecision = precision;
                                    }
                                    woDynamicObject.set("conrepayamount",
                                            AmountUtils.getCurrencyAmount(entry.getValue(), woExchageRate,
                                                    curprecision, quoteType));
                                    entry.setValue(BigDecimal.ZERO);
                                }
                            }
                            // This runs in every currency pass: rows whose currency has no expense
                            // refunds, or that have no currency, are zeroed.
                            if (!expeCurrcyAmount.containsKey(currcyId)) {
                                woDynamicObject.set("oriconrepayamount", BigDecimal.ZERO);
                                woDynamicObject.set("conrepayamount", BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }
        } else {
            // 本币退款金额按合同行本币核销金额依次分配
            DynamicObjectCollection expEntrys = bill.getDynamicObjectCollection("expenseentryentity");
            // Local mode hands the local refund to rows in order, each taking at most its local
            // write-off. Example: 500 over write-offs 300 and 400 gives 300 and 200. Once nothing
            // is left, later rows get 0.
            BigDecimal experepayamount = AmountUtils.getEntryAmount(expEntrys, "experepayamount");
            for (int i = 0; i < contractentry.size(); i++) {
                DynamicObject woEntry = contractentry.get(i);
                if (experepayamount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal contractcurrwriteoff = woEntry.getBigDecimal("contractcurrwriteoff");
                    BigDecimal conrepayamount = BigDecimal.ZERO;
                    if (contractcurrwriteoff.compareTo(experepayamount) > 0) {
                        conrepayamount = experepayamount;
                    } else {
                        conrepayamount = contractcurrwriteoff;
                    }
                    woEntry.set("conrepayamount", conrepayamount);
                    BigDecimal woExchageRate = woEntry.getBigDecimal("contractexpchangerate");
                    if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                        woExchageRate = BigDecimal.ONE;
                    }
                    String quoteType = woEntry.getString("contractexpquotetype") == null ? "0"
                            : (String) woEntry.get("contractexpquotetype");
                    int precision = AmountUtils.getAmountFieldPrecision(woEntry, "conrepayamount");
                    // The original amount is derived as quote type "0" dividing by the rate and
                    // any other type multiplying. It is rounded to the precision of the
                    // conrepayamount field.
                    if ("0".equals(quoteType)) {
                        woEntry.set("oriconrepayamount",
                                conrepayamount.divide(woExchageRate, precision, RoundingMode.HALF_UP));
                    } else {
                        woEntry.set("oriconrepayamount",
                                conrepayamount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP));
                    }
                    experepayamount = experepayamount.subtract(conrepayamount);
                } else {
                    woEntry.set("oriconrepayamount", BigDecimal.ZERO);
                    woEntry.set("conrepayamount", BigDecimal.ZERO);
                }
            }
        }
    }
}
}
