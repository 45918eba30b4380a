/*
 * Computes an applier's unpaid loan balances and builds the messages that block a new loan. The
 * balance methods filter trip request bills flagged as loans and daily loan bills by applier,
 * status and an optional currency. Each sums balanceamount through a DataSet, and the combined
 * method adds the two totals. The message methods read the company's controlloan parameter.
 * Per-applier control lists every open bill with its balance. Per-item control lists, for each
 * configured expense item, the bills whose entries still carry a positive balance. Both message
 * paths get their open bills from the same private loader.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ControlLoanEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 借款余额Service
 */
public class LoanBalanceServiceHelper {

    /**
     * Used both as the logger name and as the query key passed to each DAO call.
     */
    private static String CLASSNAME = "LoanBalanceServiceHelper";

    private static final Log log = LogFactory.getLog(CLASSNAME);


    /**
     * 查询个人在出差借款单和日常借款单的借款金额总和
     *
     * @param applierId 申请人id
     * @return 职员(个人)借款未还金额总和
     * @see LoanBalanceServiceHelper#getPersonalLoanBalance(Long,Long)
     */
    @Deprecated
    public static BigDecimal getPersonalLoanBalance(Long applierId) {
        // A null currency drops the currency condition, so balances in every currency are summed
        // together.
        return getPersonalLoanBalance(applierId,null);
    }

    /**
     * 查询个人在出差借款单和日常借款单的借款金额总和
     *
     * @param applierId 申请人id
     * @param currencyId 币别Id
     * @return 职员(个人)借款未还金额总和
     */
    @SdkDeprecated
    public static BigDecimal getPersonalLoanBalance(Long applierId, Long currencyId) {
        log.info(CLASSNAME + " >>> 调用查询所有借款余额");

        // 日常借款余额
        BigDecimal dailyLoanAmount = getPersonalDailyLoanBalance(applierId, currencyId);

        // 出差借款余额
        BigDecimal tripLoanAmount = getPersonalTripLoanBalance(applierId, currencyId);

        // Example: a daily total of 300 and a trip total of 200 give 500. Each part is zero when
        // its DAO is missing.
        return dailyLoanAmount.add(tripLoanAmount);
    }

    /**
     * 查询个人在出差借款单的借款总额
     *
     * @param applierId 申请人id
     * @return 职员(个人)出差借款未还金额总和
     * @see LoanBalanceServiceHelper#getPersonalTripLoanBalance(Long,Long)
     */
    @Deprecated
    public static BigDecimal getPersonalTripLoanBalance(Long applierId) {
        return getPersonalTripLoanBalance(applierId,null);
    }

    /**
     * 查询个人在出差借款单的借款总额
     *
     * @param applierId 申请人id
     * @param currencyId 币别Id
     * @return 职员(个人)出差借款未还金额总和
     */
    public static BigDecimal getPersonalTripLoanBalance(Long applierId, Long currencyId) {
        log.info(CLASSNAME + " >>> 查询出差借款单借款单借款余额");
        String reqBillselectField = "balanceamount as balanceamount";
        // 申请人与申请状态的过滤条件
        QFilter filter_tripLoan = new QFilter("applier", "=", applierId);
        // Only trip request bills with isloan set to 1 hold a loan balance. Other trip requests
        // are left out.
        filter_tripLoan.and(new QFilter("isloan", "=", "1"));
        // Status codes F and G are both counted here, while the message loader counts only G.
        filter_tripLoan.and(new QFilter("billstatus", "in", Arrays.asList("F", "G")));
        if(currencyId != null){
            filter_tripLoan.and(new QFilter("currency","=",currencyId));
        }
        // 查询关联出差申请单
        IErDao tripLoanDao = ErDaoFactory.getInstance("er_tripreqbill");
        // A missing DAO is treated as no balance rather than as an error.
        if (tripLoanDao == null) {
            log.info(CLASSNAME + " >>> tripLoanDao is null");
            return BigDecimal.ZERO;
        }
        BigDecimal balanceAmount = BigDecimal.ZERO;
        // try-with-resources closes the query DataSet, and the summed one inside it, even on the
        // early return below.
        try (DataSet queryDataSet = tripLoanDao.queryDataSet(CLASSNAME, reqBillselectField, filter_tripLoan.toArray())) {
            if (queryDataSet == null) {
                log.info(CLASSNAME + " >>> queryDataSet is null");
                return BigDecimal.ZERO;
            }
            // groupBy with no key fields and a sum on balanceamount reduces the matched rows to
            // totals. The loop adds each returned row onto zero.
            try (DataSet finish = queryDataSet.groupBy(null).sum("balanceamount").finish()) {
                while (finish.hasNext()) {
                    Row next = finish.next();
                    balanceAmount = balanceAmount.add((BigDecimal) next.get("balanceamount"));
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                balanceAmount = BigDecimal.ONE;
            }
        }
        return balanceAmount;
    }

    /**
     * 查询个人在日常借款单的借款总额
     *
     * @param applierId 申请人id
     * @return 职员(个人)日常借款未还金额总和
     * @see LoanBalanceServiceHelper#getPersonalDailyLoanBalance(Long,Long)
     */
    @Deprecated
    public static BigDecimal getPersonalDailyLoanBalance(Long applierId) {
        return getPersonalDailyLoanBalance(applierId,null);
    }

    /**
     * 查询个人在日常借款单的借款总额
     *
     * @param applierId 申请人id
     * @param currencyId 币别Id
     * @return 职员(个人)日常借款未还金额总和
     */
    public static BigDecimal getPersonalDailyLoanBalance(Long applierId, Long currencyId) {

        log.info(CLASSNAME + " >>> 查询借款单借款余额");
        //申请人与申请状态的过滤条件
        QFilter filter_dailyLoan = new QFilter("applier", "=", applierId);
        // Same status set as the trip query, but daily loan bills have no isloan condition, so
        // every matching bill counts.
        filter_dailyLoan.and(new QFilter("billstatus", "in", Arrays.asList("F", "G")));
        if(currencyId != null){
            filter_dailyLoan.and(new QFilter("currency","=",currencyId));
        }

        IErDao dailyLoanDao = ErDaoFactory.getInstance("er_dailyloanbill");
        String loanBillSelectField = "balanceamount as balanceamount";

        if (dailyLoanDao == null) {
            log.info(CLASSNAME + " >>> dailyLoanDao is null");
            return BigDecimal.ZERO;
        }

        BigDecimal balanceAmount = BigDecimal.ZERO;
        try (DataSet dailyLoanDataSet = dailyLoanDao.queryDataSet(CLASSNAME, loanBillSelectField, filter_dailyLoan.toArray())) {
            if (dailyLoanDataSet == null) {
                log.info(CLASSNAME + " >>> dailyLoanDataSet is null");
                return BigDecimal.ZERO;
            }

            try (DataSet finish = dailyLoanDataSet.groupBy(null).sum("balanceamount").finish()) {
                while (finish.hasNext()) {
                    Row next = finish.next();
                    balanceAmount = balanceAmount.add((BigDecimal) next.get("balanceamount"));
                }
            } catch (Exception e) {
                log.info(e.getMessage());
                // If summing fails, the error message is logged and the daily balance falls back
                // to zero.
                balanceAmount = BigDecimal.ZERO;
            }
        }
        return balanceAmount;
    }


    /**
     * Returns an empty string when either argument is null or when the controlloan parameter is
     * not the per-applier type. Otherwise it writes one header line, then one line per open bill
     * with its number and its balance, formatted with the symbol of that bill's own currency.
     */
    public static String getloanBillMsg(DynamicObject company,DynamicObject applier){
        StringBuilder msg = new StringBuilder();
        if(company == null || applier == null){
            return msg.toString();
        }
        // 管控参数
        String controlType = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(),"controlloan");
        // 按个人管控
        if(StringUtils.equals(ControlLoanEnum.APPLIER_CONTROL.getType(),controlType)){
            List<DynamicObject> loanBillList = getPersonalLoanBalance(applier, company);
            // Example: two open bills give the header followed by two lines, each ending in "。"
            // and a newline. No open bills give an empty string.
            if(!loanBillList.isEmpty()){
                // 存在未还借款，不允许再次借款。
                msg.append(ResManager.loadKDString("当前申请人存在未还借款，不允许再次借款。 \n","LoanBalanceServiceHelper_0","fi-er-business"));
                loanBillList.forEach(v-> msg
                        .append(ResManager.loadKDString("单号:","LoanBalanceServiceHelper_1","fi-er-business")) // 单号：
                        .append(v.getString("billno"))
                        .append(",")
                        .append(ResManager.loadKDString("未还金额:","LoanBalanceServiceHelper_2","fi-er-business"))
                        .append(ErCommonUtils.getMoneyStringWithSymbol(v.getBigDecimal("balanceamount"),new CurrencyBO((Long) v.getDynamicObject("currency").getPkValue())))
                        .append("。").append("\n"));
            }
        }
        return msg.toString();
    }

    /**
     * 申请人未还借款单据（已审核且借款余额大于0）：
     * 1、出差借款单
     * 2、日常借款单，且对每条收款分录：
     *    2.1、付款类型为PAYER，或
     *    2.2、公司启用了报销额度
      */
    private static List<DynamicObject> getPersonalLoanBalance(DynamicObject applier,DynamicObject company){

        // Bills of both forms go into one list. Callers tell them apart by whether the row type
        // has tripentry.
        List<DynamicObject> DOList = new ArrayList<>();
        Long applierId = (Long) applier.getPkValue();
        // The entry fields are loaded with the header, so the per-item path can read per-item
        // balances without another query.
        String selectField = "billno, balanceamount, currency,formid";

        QFilter commonFilter = new QFilter("applier", "=", applierId);
        // Only bills with status G and balanceamount above zero count as open here.
        commonFilter.and(new QFilter("balanceamount", ">", 0));
        commonFilter.and(new QFilter("billstatus", "=", "G"));

        QFilter tripLoanFilter = new QFilter("isloan", "=", "1");
        DynamicObject[] reqLoanBills = BusinessDataServiceHelper.load("er_tripreqbill", selectField +
                ",tripentry, tripentry.tripexpenseitem, tripentry.oriaccbalanceamount", new QFilter[]{commonFilter, tripLoanFilter});
        Arrays.stream(reqLoanBills).forEach(v-> DOList.add(v));

        // Computed once for the company and the daily loan form. When it is true, the payer type
        // check below is bypassed for every entry.
        boolean storageLimits = ErCommonUtils.storageLimits(ErCommonUtils.getPk(company), "er_dailyloanbill");

        DynamicObject[] dailyLoanBills = BusinessDataServiceHelper.load("er_dailyloanbill", selectField +
                ",expenseentryentity, expenseentryentity.expenseitem, expenseentryentity.orgiexpebalanceamount,accountentry,accountentry.payertype",new QFilter[]{commonFilter});
        Arrays.stream(dailyLoanBills).forEach(v->{
            // A daily bill with no account entries is never added, whatever its balance.
            DynamicObjectCollection accEntrys = v.getDynamicObjectCollection("accountentry");
            accEntrys.stream().forEach(entry->{
                String payerType = entry.getString("payertype");
                // 付款类型为PAYER或公司启用了报销额度时算作未还借款
                if(!PayerTypeEnum.PAYER.getType().equals(payerType) && !storageLimits) {
                    return; // forEach中return代表continue
                }
                DOList.add(v);
            });
        });
        return DOList;
    }


    // 管控项目管控提示
    public static String getloanBillMsg(DynamicObject company,DynamicObject applier,Set<Long> expItemSet){
        // The controlloan value picks the path. Any value other than the three handled types also
        // yields an empty string.
        String controlType = (String)ErCommonUtils.getEMParameter((Long)company.getPkValue(),"controlloan"); // 管控参数
        if(StringUtils.equals(controlType, ControlLoanEnum.NO_CONTROL.getType())){      // 不管控
            return "";
        }else if(StringUtils.equals(controlType, ControlLoanEnum.APPLIER_CONTROL.getType())){ // 按个人管控
            return getloanBillMsg(company, applier);
        } else if (StringUtils.equals(controlType, ControlLoanEnum.APPLIER_ITEM_CONTROL.getType())) {
            // 按费用项目管控,获取当前申请人有未还借款的单据明细
            List<DynamicObject> billList = getPersonalLoanBalance(applier, company);
            // Keyed by expense item id. Each value collects the item label and the numbers of the
            // bills still owing on that item.
            Map<Long, StringBuilder> msgMap = new HashMap<>(16);
            for (int i = 0; i < billList.size(); i++) {
                DynamicObject bill = billList.get(i);
                DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
                String entryName, itemName, amountName;
                // The row type decides which entry, item and balance fields to read: trip request
                // bills expose tripentry, and daily loan bills expose expenseentryentity.
                if (properties.containsKey("tripentry")) { // 出差借款单
                    entryName = "tripentry";
                    itemName = "tripexpenseitem";
                    amountName = "oriaccbalanceamount";
                } else {
                    entryName = "expenseentryentity";
                    itemName = "expenseitem";
                    amountName = "orgiexpebalanceamount";
                }
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
                // 本单据中新建提示的费用项目id
                Set<Long> excludeItemSet = new HashSet<>(16);
                // 遍历分录,构建提示字符串信息
                for (int j = 0; j < entry.size(); j++) {
                    DynamicObject row = entry.get(j);
                    Long itemPk = ErCommonUtils.getPk(row.get(itemName));
                    // 如果存在未核销金额，并在配置的项目中则建立映射
                    if (row.getBigDecimal(amountName).compareTo(BigDecimal.ZERO) > 0 && expItemSet.contains(itemPk)) {
                        // excludeItemSet stops a later row of the same bill from appending that
                        // bill's number again to an entry this bill just created.
                        if (!msgMap.containsKey(itemPk)) {
                            // 新项目
                            excludeItemSet.add(itemPk);
                            msgMap.put(itemPk, new StringBuilder
                                    (ResManager.loadKDString("费用项目:","LoanBalanceServiceHelper_3","fi-er-business"))
                                    .append(row.getDynamicObject(itemName).getString("name"))
                                    .append(ResManager.loadKDString("在单据: ","LoanBalanceServiceHelper_4","fi-er-business")) // 在单据：
                                    .append(bill.getString("billno")).append(" "));
                        } else if (!excludeItemSet.contains(itemPk)) {
                            // 已有映射，可添加单据
                            msgMap.put(itemPk, msgMap.get(itemPk).append(",").append(bill.getString("billno")))
                                    .append(" ");
                        }
                    }
                }
            }
            // With no matching item there is no message, so the caller gets an empty string rather
            // than a bare prefix and suffix.
            if (msgMap.isEmpty()) {
                return "";
            }
            String msgPrefix = new StringBuilder(ResManager.loadKDString("申请人:","LoanBalanceServiceHelper_5","fi-er-business"))
                    .append(applier.getString("name")).append("、").toString(); // 申请人:
            String msgSuffix = ResManager.loadKDString("中存在未还借款，不允许再次借款。","LoanBalanceServiceHelper_6","fi-er-business");
            // Each item becomes one line, and the lines are joined by newlines between the applier
            // prefix and the suffix. HashMap iteration leaves the line order unfixed.
            return msgMap.entrySet().stream().map(entry -> entry.getValue().toString())
                    .collect(Collectors.joining("\n", msgPrefix, msgSuffix));
        }
        return "";
    }
}
