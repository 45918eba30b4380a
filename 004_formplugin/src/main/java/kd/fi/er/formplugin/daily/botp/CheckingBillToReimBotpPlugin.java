/*
 * Fills reimbursement bills produced by a bill conversion from source bills.
 * afterBuildQueryParemeter adds source fields to the query. afterFieldMapping fills header
 * defaults from the current user. afterCreateLink converts each expense entry into the bill
 * currency, totals the amounts onto the header and rebuilds the account entry with a payer found
 * from the source's server value. afterCreateLink depends on the currency and company that
 * afterFieldMapping sets. Subclasses supply only the wording of the bill description.
 */
package kd.fi.er.formplugin.daily.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Abstract only so that each concrete conversion can word the generated description; all amount,
 * currency and payer handling is shared.
 */
public abstract class CheckingBillToReimBotpPlugin extends AbstractToReimburseBotpPlugin {

    private static Log logger = LogFactory.getLog(CheckingBillToReimBotpPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

        // These source fields are requested explicitly so they are loaded on the source rows;
        // happenddate and server are later read through e.getFldProperties() in afterCreateLink,
        // which needs them in the query.
        e.addSrcField("currency");
        e.addSrcField("company");
        e.addSrcField("server");
        e.addSrcField("formid");
        e.addSrcField("id");
        e.addSrcField("totalamount");
        e.addSrcField("orderstatus");
        e.addSrcField("allorderbase");
        e.addSrcField("settlemain");
        e.addSrcField("settledept");
        e.addSrcField("happenddate");
        e.addSrcField("bizdate");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        // Target bills are found by the target main entity name; afterCreateLink repeats the same
        // lookup.
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Long userId = CommonServiceHelper.getCurrentUserID();
        // User-derived defaults are built once for the whole conversion and reused for every
        // target bill; the keys org, tel, applier and applierpositionstr are read from this map
        // below.
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(userId);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObject dept = (DynamicObject) userMap.get("org");
            // Without an org in the user map, org, company and currency keep their mapped values,
            // and afterCreateLink skips any bill whose currency is still null.
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                targetBill.set("org_id", deptId);
                Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
                if (company != null) {
                    targetBill.set("company_id", company.get("id"));
                    // The bill currency becomes the base currency resolved from the org's company
                    // and the mapped costcompany_id; both the object and its id are set so reads
                    // through either property agree.
                    DynamicObject currencyObject = BaseCurrencyServiceHelper.getBaseCurrencyObject(company.get("id"),
                            billDataEntity.getValue("costcompany_id"));
                    if (currencyObject != null) {
                        targetBill.set("currency", currencyObject);
                        targetBill.set("currency_id", currencyObject.getPkValue());
                    }
                }
            }

            targetBill.set("tel", userMap.get("tel"));
            targetBill.set("applier_id", userMap.get("applier"));
            targetBill.set("applierpositionstr", userMap.get("applierpositionstr"));

            // Business date, creator and status are overwritten on every bill whatever the mapping
            // produced; bizdate is later passed to both exchange-rate lookups.
            targetBill.set("bizdate", TimeServiceHelper.getCurrentSystemTime());
            targetBill.set("creator_id", CommonServiceHelper.getCurrentUserID());
            targetBill.set("billstatus", "A");
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        // 转换结束后可对目标单数据进行处理
        super.afterCreateLink(e);

        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // Nothing to do when the conversion produced no bills of the target type.
        if (null == billDataEntitys || billDataEntitys.length == 0) {
            return;
        }

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("currency");

            // A bill without a currency is skipped entirely, so its entry amounts and account rows
            // stay as mapped.
            if (null == currency) {
                continue;
            }

            Long currencyId = Long.parseLong(currency.getPkValue().toString());
            // Local amounts on every entry are rounded to the bill currency's precision, not to
            // the entry currency's.
            int curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());
            // ConvertSource holds the source rows behind this bill; only the first one is read,
            // for happenddate and server.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            if (null == srcRows) {
                continue;
            }

            DynamicObjectCollection expenseentryentitys = targetBill.getDynamicObjectCollection("expenseentryentity");
            if (null == expenseentryentitys || expenseentryentitys.isEmpty()) {
                continue;
            }
            //计算汇率
            Long companyId = targetBill.getLong("company_id");//报销组织
            Long costcompanyId = targetBill.getLong("costcompany_id");//费用承担主体
            //自动生成单据描述
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number,name", new QFilter[]{new QFilter("id", "=", costcompanyId)});
            DynamicObject srcRow = srcRows.get(0);
            // 日期
            Date happenddate = (Date) e.getFldProperties().get("happenddate").getValue(srcRow);
            String description = generateDescription(costCompany, happenddate);
            billDataEntity.setValue("description", description);

            for (int i = 0; i < expenseentryentitys.size(); i++) {
                DynamicObject expenseentryentity = expenseentryentitys.get(i);
                DynamicObject entrycurrency = expenseentryentity.getDynamicObject("entrycurrency");
                if (null != entrycurrency) {

                    // Any entry whose currency differs from the bill currency marks the bill as
                    // multi-currency; the flag is only set to 1 here and never cleared.
                    if (!currencyId.toString().equals(entrycurrency.getPkValue().toString())) {
                        targetBill.set("iscurrency", 1);
                    }

                    Long entryCurrencyId = Long.parseLong(entrycurrency.getPkValue().toString());
                    Long entryCostCompanyId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostcompany"));
                    Long entryCostDeptId = ErCommonUtils.getPk(expenseentryentity.getDynamicObject("entrycostdept"));
                    logger.info("用车结算单下推对公报销单 ============> 费用承担公司：{}，费用承担部门：{}", entryCostCompanyId, entryCostDeptId);

                    // The rate converts the entry currency into the bill currency, using the
                    // entry's cost company and the bill's bizdate; the last argument is 0 here and
                    // 3 for the account row.
                    Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                    entryCostCompanyId, entryCurrencyId, currencyId, expenseentryentity,targetBill.get("bizdate"), 0);
                    // When the lookup returns no quote type or rate, the defaults "0" and 1 are
                    // used instead.
                    String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                    BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);

                    // 依然使用所选币汇率
                    expenseentryentity.set("expquotetype", quoteType);
                    expenseentryentity.set("exchangerate", exchangeRate);
                    BigDecimal expeAmount = expenseentryentity.getBigDecimal("expenseamount");
                    //费用金额精度
                    entrycurrency.getInt("amtprecision");
                    // For example, an expense of 100 at rate 6.5 rounded to precision 2 gives
                    // 650.00 under a quote type that multiplies; AmountUtils decides how quoteType
                    // affects the arithmetic.
                    BigDecimal expeCurrAmount = AmountUtils.getCurrencyAmount(expeAmount, exchangeRate, curPrecision, quoteType);
                    expenseentryentity.set("currexpenseamount", expeCurrAmount);
                    //分录不含税金额 = 费用金额 - 税额
                    expenseentryentity.set("orientryamount", expeAmount.subtract(expenseentryentity.getBigDecimal("taxamount")));

                    BigDecimal expeApproveAmount = expenseentryentity.getBigDecimal("expeapproveamount");
                    BigDecimal expeApproveCurrAmount = AmountUtils.getCurrencyAmount(expeApproveAmount, exchangeRate, curPrecision, quoteType);
                    expenseentryentity.set("expeapprovecurramount", expeApproveCurrAmount);

                    //不含税单价
                    BigDecimal approveTax = expenseentryentity.getBigDecimal("approvetax");//税额
                    // Price stays in the entry currency, e.g. approved 226 less tax 26 gives 200;
                    // curprice converts it exactly as the other local amounts are converted.
                    BigDecimal price = expeApproveAmount.subtract(approveTax);//批准单价 = 批准金额 -税额
                    BigDecimal curprice = AmountUtils.getCurrencyAmount(price, exchangeRate, curPrecision, quoteType);//不含税本位币单价 = 单价*汇率

                    expenseentryentity.set("price", price);
                    expenseentryentity.set("curprice", curprice);
                }
            }

            // 批准金额汇总
            BigDecimal sumApproveAmount = AmountChangeUtil.sumAmountBy(expenseentryentitys, "expeapproveamount");
            // 本位币批准金额汇总
            BigDecimal sumApproveCurrAmount = AmountChangeUtil.sumAmountBy(expenseentryentitys, "expeapprovecurramount");
            // Approved, payable and unpaid header amounts all take the sum of the local approved
            // amounts, since nothing has been paid yet.
            targetBill.set("approveamount", sumApproveCurrAmount);
            targetBill.set("payamount", sumApproveCurrAmount);
            targetBill.set("notpayamount", sumApproveCurrAmount);
            // Sums each entry's currexpenseamount directly, e.g. entries of 650.00 and 130.00 give
            // 780.00.
            targetBill.set("reimburseamount", expenseentryentitys.stream().map(v -> v.getBigDecimal("currexpenseamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            // The bill starts with nothing paid.
            targetBill.set("payedamount", BigDecimal.ZERO);

            DynamicObjectCollection accountentrys = targetBill.getDynamicObjectCollection("accountentry");
            if (null == accountentrys) {
                continue;
            }

            // Any account rows created by field mapping are discarded and replaced by the single
            // row built below.
            accountentrys.clear();
            // The new row is built from the accountentry entity metadata of the target main type.
            EntryType accountentryType = (EntryType) getTgtMainType().getAllEntities().get("accountentry");
            DynamicObject accountentry = new DynamicObject(accountentryType);

            accountentry.set("accountcurrency_id", currencyId);

            // 依然使用所选币汇率
            Map<String, Object> accountExchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                    costcompanyId, currencyId, currencyId, targetBill,targetBill.get("bizdate"),3);
            // Source and target currency are both the bill currency here; the returned quote type
            // and rate are stored on the row with the same defaults as for entries.
            String accountquoteType = (String) ObjectUtils.defaultIfNull(accountExchangeMap.get("quoteType"), "0");
            BigDecimal accountexchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(accountExchangeMap.get("exchangeRate"), BigDecimal.ONE);
            accountentry.set("accquotetype", accountquoteType);
            accountentry.set("accexchangerate", accountexchangeRate);

            // The original-currency and local-currency fields both take the converted total, since
            // the account row uses the bill currency.
            accountentry.set("orireceiveamount", sumApproveCurrAmount);
            // Received and unpaid amounts, original and local, all take the local approved total,
            // so the account row matches the header approveamount.
            accountentry.set("receiveamount", sumApproveCurrAmount);
            accountentry.set("oriaccnotpayamount", sumApproveCurrAmount);
            accountentry.set("accnotpayamount", sumApproveCurrAmount);

            // 自动带出供应商
            QFilter qFilter = new QFilter("number", "=",
                    e.getFldProperties().get("server").getValue(srcRow));
            // The source row's server value is matched against the number of er_biz_info to find a
            // provider; at most one record is returned.
            DynamicObject supplier = QueryServiceHelper.queryOne("er_biz_info",
                    "provider.id,provider.name", new QFilter[]{qFilter});
            // Payer name and bank details are filled only for a found provider with a non-zero id;
            // the supplier's default account gives the full number, two masked forms, the account
            // name and the bank.
            if (supplier != null && 0L != supplier.getLong("provider.id")) {
                AccountInfo payerDefaultInfo = PublicReimbursePayerAcctUtils
                        .getPayerDefaultInfo("bd_supplier", supplier.getLong("provider.id"));
                accountentry.set("payername", supplier.getString("provider.name"));
                if (payerDefaultInfo != null) {
                    accountentry.set("payeraccount", payerDefaultInfo.getAccount());
                    accountentry.set("payeraccount02",
                            PublicReimbursePayerAcctUtils.getHideMidPayerAccount(payerDefaultInfo.getAccount()));
                    accountentry.set("payeraccount01",
                            PublicReimbursePayerAcctUtils.getHideTailPayerAccount(
                                    payerDefaultInfo.getAccount()));
                    accountentry.set("payeraccountname", payerDefaultInfo.getAccountName());
                    accountentry.set("payerbank", BusinessDataServiceHelper.loadSingleFromCache(payerDefaultInfo.getBeBank(), "bd_bebank"));
                }
            }
            // Only er_publicreimbursebill targets with a found record get supplier as payer type
            // and the bill-level payer id; other targets, or no match, get payer type other. A
            // found record with provider id 0 still takes this branch.
            if ((supplier != null) && targetEntityNumber.equals("er_publicreimbursebill")) {
                accountentry.set("payertype", "bd_supplier");
                accountentry.set("supplier", supplier.getLong("provider.id"));
                accountentry.set("supplier_id", supplier.getLong("provider.id"));
                targetBill.set("billpayerid_id", supplier.getLong("provider.id"));
            } else {
                accountentry.set("payertype", "other");
            }

            // The row is added only after all its fields are set, making it the bill's only
            // account entry.
            accountentrys.add(accountentry);
        }
    }

    /**
     * Called once for each target bill that reaches the description step, with the cached
     * cost-company record (number and name) and the first source row's happenddate; the result is
     * stored as the bill description.
     */
    protected abstract String generateDescription(DynamicObject costCompany, Date happenDate);
}
