/*
 * Builds QFilter conditions that limit which upstream bills (prepayment, apply, public
 * reimbursement, contract, loan and repayment bills) a form may pick, and edits a form's write-off
 * entry rows when the payee or company changes. Most filters use a per-company range parameter
 * from SystemParamterUtil, which getPublicUpBillQfilter turns into an applier, company or
 * cost-company condition. getPublicUpBill, getBusinessFilter and clearLoanEntry build on that same
 * parameter. The on-way methods load downstream bills, collect the upstream bill or entry ids they
 * reference, and return a "not in" exclusion, or null when nothing is referenced. Callers must
 * treat a null return as "no restriction" and AND any non-null result into their own filter. The
 * only shared state is the logger and the "setFilter.entityId" value read from ActionLocalCache,
 * which must be stored earlier in the same action for the trip range to apply.
 */
package kd.fi.er.business.pub;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.model.EntityInfo;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共类：上游单据控制范围及在途单据过滤条件
 */
@SdkPublic
public class PublicUpBillUtil {

    /**
     * Used only by getProjectHasOnWayBills, to log its EntityInfo argument.
     */
    private static Log logger = LogFactory.getLog(PublicUpBillUtil.class);

    /**
     * 获取上游单据。
     *
     * @param formId 单据标识
     * @param wlunit 供应商ID
     * @param applier 申请人ID
     * @param companyId 费用承担公司ID
     * @param costCompanyId 费用归属公司ID
     * @return QFilter
     */
    @SdkDeprecated
    public static QFilter getPublicUpBill(String formId, Long wlunit, Long applier, Long companyId, Long costCompanyId,
        String detailtype, String reimbursetype, boolean filterSup) {
        // Stays null when formId is none of the three handled bill types; the range filter is then
        // not attached and the method returns null.
        QFilter qFilter = null;
        // Entry-level cost-company field path handed to getPublicUpBillQfilter; only range values
        // "1" and "4" use it.
        String source_costcompany = "expenseentryentity.entrycostcompany";
        String costcompany = "costcompany";
        // Prepayment bills qualify only when audited ("E") and holding an entry with loanable
        // amount above zero; the cost company is not matched here.
        if (ErEntityTypeUtils.isPrePayBill(formId)) {
            /** 预付款费用承担公司不控制，供应商过滤控制范围 */
            qFilter = new QFilter("expenseentryentity.canloanamount", ">", BigDecimal.ZERO).and("billstatus", "=", "E");
            // With no supplier given, no supplier condition is added at all.
            if (wlunit != null) {
                // 不按供应商严格过滤时，可选择相同供应商或无供应商
                if (! filterSup) {
                    // The OR is built on its own filter before being ANDed, so both supplier
                    // options sit together under the status condition. For example, wlunit 100
                    // matches entries with entrywlunit 100 or 0.
                    QFilter unitQF = new QFilter("expenseentryentity.entrywlunit", "=", wlunit);
                    unitQF.or(new QFilter("expenseentryentity.entrywlunit", "=", 0));
                    qFilter.and(unitQF);
                } else {
                    // Strict mode admits only entries of exactly this supplier; entries without a
                    // supplier are left out.
                    qFilter.and("expenseentryentity.entrywlunit", "=", wlunit);
                }
            }
        } else if (ErEntityTypeUtils.isCostEstimateBill(formId)) {
            /**费用申请单过滤：已审核 + 申请单 + 可用余额 > 0
             */
            qFilter = new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO)
                .and("billstatus", "=", "E").and("detailtype", "=", "biztype_applybill");
        } else if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            // An always-true seed, so the later and() calls have a filter to extend even when no
            // supplier or detail-type condition applies.
            qFilter = new QFilter("1", "=", 1);
            if (wlunit != null) {
                // 报销，如果是按供应商核销，则只能核销同一供应商
                // 不按供应商严格过滤时，也可选择无供应商的单据
                if (! filterSup) {
                    QFilter unitQF = new QFilter("expenseentryentity.entrywlunit", "=", wlunit);
                    unitQF.or(new QFilter("expenseentryentity.entrywlunit", "=", 0));
                    qFilter.and(unitQF);
                } else {
                    qFilter.and("expenseentryentity.entrywlunit", "=", wlunit);
                }
            }
            // 申请单控制范围
            if (detailtype.equals("biztype_project")) {
                // Project reimbursements take the same apply-bill conditions as the cost-estimate
                // branch: audited, detail type apply bill, remaining balance above zero.
                qFilter = qFilter.and(
                    new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO)
                        .and("billstatus", "=", "E").and("detailtype", "=", "biztype_applybill"));
            }
            // 预估、合同预估：资产类报销选资产申请单，其余选申请单
            if (detailtype.equals("biztype_estimate") || detailtype.equals("biztype_contractestimate")) {
                // equalsIgnoreCase treats a null reimbursetype as not "asset", so it falls to the
                // ordinary apply bill.
                if (StringUtils.equalsIgnoreCase(reimbursetype, "asset")) {
                    qFilter = qFilter.and(new QFilter("detailtype", "=", "biztype_applyassetbill"));
                } else {
                    qFilter = qFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
                }
                // 参数为"0"时，按是否关联合同业务区分
                String relationContract = SystemParamterUtil.getRelationContract(companyId);
                // With "0", a contract estimate keeps only apply bills whose relatedbiz is the
                // contract business, and a plain estimate keeps every other kind.
                if ("0".equals(relationContract)) {
                    if (detailtype.equals("biztype_contractestimate")) {
                        qFilter = qFilter.and(new QFilter("relatedbiz", "=", "biztype_contract"));
                    } else {
                        qFilter = qFilter.and(new QFilter("relatedbiz", "!=", "biztype_contract"));
                    }
                }
            }
        }

        // Computed for every bill type, using the applier, both companies and the entry
        // cost-company field path. It is merged only when both filters exist.
        QFilter q = getPublicUpBillQfilter(applier, companyId, costCompanyId, source_costcompany);
        if (q != null && qFilter != null) {
            qFilter.and(q);
        }
        return qFilter;
    }

    /**
     * 通用控制范围过滤条件
     *
     * @param applier 申请人ID
     * @param companyId 费用承担公司ID
     * @param costCompany 费用归属公司ID
     * @param source_costcompany 费用归属公司字段名称
     * @return QFilter
     */
    public static QFilter getPublicUpBillQfilter(Long applier, Long companyId, Long costCompany,
        String source_costcompany) {
        QFilter qFilter = null;
        // 上游单据控制范围
        RefObject<String> refObject = new RefObject<>();

        // Falls back to "" when nothing was cached, which sends the lookup to the public upstream
        // range parameter.
        String entityId = (String) ActionLocalCache.get().getDefaultIfNull("setFilter.entityId", "");
        // Checking-pay bills read the trip upstream-bill range instead of the public one.
        if (StringUtils.isNotBlank(entityId) && ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            // A null companyId leaves refObject empty, so sysParamValue is null and the blank
            // check below returns null.
            Optional.ofNullable(companyId).ifPresent(t -> refObject.setValue(SystemParamterUtil.getTripUpBillRange(companyId)));
        } else {
            Optional.ofNullable(companyId).ifPresent(t -> refObject.setValue(SystemParamterUtil.getPublicupbillrange(companyId)));
        }

        String sysParamValue = refObject.getValue();
        // 参数为空时不做任何过滤
        if (StringUtils.isBlank(sysParamValue)) {
            return qFilter;
        }
        // Parameter mapping: "1" = applier or project owner plus entry cost company; "2" = applier
        // or project owner plus company; "3" = company only; "4" = entry cost company only; "5" =
        // applier or project owner only; "6" and anything else = null.
        switch (sysParamValue) {
            case "1":
                // projectower is matched with "in" and a one-element list. For example, applier 7
                // matches bills where 7 is among the project owners or is the applier.
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                // costCompany comes from the caller, not from companyId, so range "1" ties bills
                // to the cost company rather than the bearing company.
                qFilter.and(source_costcompany, "=", costCompany);
                break;
            case "2":
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                qFilter.and("company", "=", companyId);
                break;
            case "3":
                qFilter = new QFilter("company", "=", companyId);
                break;
            case "4":
                qFilter = new QFilter(source_costcompany, "=", costCompany);
                break;
            case "5":
                qFilter = new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(applier));
                qFilter.or("applier", "=", applier);
                break;
            case "6":
            default:
                break;
        }
        return qFilter;
    }

    /**
     * 删除核销明细的方法
     * @param view 界面视图
     */
    public static void deleteEntryByBillpayerChanged(IFormView view) {
        IDataModel model = view.getModel();
        // Whatever this call returns is discarded.
        model.getDataEntity().getDynamicObjectCollection("expenseentryentity");
        // 当收款单位发生变化时，不仅需要清理核销金额，如果是项目的还需要清理核销明细
        // 项目申请单据需要执行清理的流程
        if (model.getValue("detailtype") != null && "biztype_project".equals(model.getValue("detailtype").toString())) {
            // 清理申请明细的操作
            model.deleteEntryData("writeoffapply");
        }
        // With no payee selected, no writeoffmoney rows are removed.
        Object billpayeridObj = model.getValue("billpayerid");
        if (billpayeridObj != null) {
            // The payee's primary key is compared below with each row's srcentrywlunit_id.
            Object billpayerid = ((DynamicObject)billpayeridObj).getPkValue();
            DynamicObjectCollection writeOffMoneyEntries = model.getDataEntity().getDynamicObjectCollection("writeoffmoney");
            List<Integer> indexToRemoveLst = new ArrayList<>(writeOffMoneyEntries.size());
            // Indexes are gathered first and deleted in one call, so removing rows cannot shift
            // positions while the loop still walks the collection.
            for (int i = 0; i < writeOffMoneyEntries.size(); i++) {
                DynamicObject entry = writeOffMoneyEntries.get(i);
                Object srcentrywlunit_id = entry.get("srcentrywlunit_id");
                // 当核销报销单据如果不等于收款单位的时候才执行删除的操作
                if (!billpayerid.equals(srcentrywlunit_id)) {
                    indexToRemoveLst.add(i);
                }
            }
            int[] array = indexToRemoveLst.stream().mapToInt(v -> v).toArray();
            // When every row matches the payee, an empty index array is passed.
            view.getModel().deleteEntryRows("writeoffmoney", array);
        }
    }

    /**
     * 合同控制范围过滤条件
     * @param costCompany
     * @param company
     * @return
     */
    public static QFilter getContractCostCompanyFilter(Long costCompany, Long company) {
        QFilter qFilter = null;
        // The value must be non-null, because a switch on a null String throws
        // NullPointerException. The company argument is used only for this lookup.
        String sysParamValue = SystemParamterUtil.getPublicupbillrange(company);
        // Both contract fields are compared with costCompany: "1" and "4" use the contract's
        // fiaccountorg, "2" and "3" use the contract's org, and "5", "6" or any other value give
        // null.
        switch (sysParamValue) {
            case "1":
                //  合同费用承担公司业务单元 ==核销单据费用归属公司业务单元
                qFilter = new QFilter("contract.fiaccountorg.id", "=", costCompany);
                break;
            case "2":
                qFilter = new QFilter("contract.org.id", "=", costCompany);
                break;
            case "3":
                qFilter = new QFilter("contract.org.id", "=", costCompany);
                break;
            case "4":
                qFilter = new QFilter("contract.fiaccountorg.id", "=", costCompany);
                break;
            case "5":
                break;
            case "6":
            default:
                break;
        }
        return qFilter;
    }

    /**
     * 获取项目申请的下游单据有在途状态的单据
     * @param billsId 单据ID
     * @param info 实体信息
     * @return List<Long>
     */
    public static List<Long> getProjectHasOnWayBills(Long[] billsId, EntityInfo info) {
        // Logs the entity info through toString before any query runs.
        logger.info("获取下游单据方法入参：{}", info.toString());
        // 查询下游单据是否为处于在途状态的单据
        String selectedProperties = String.join(",", "id", "billstatus", info.entryName +".id", // 单据头，查询单据状态
                info.entryName + "." + info.sourceName);
        DynamicObject[] onwayBills = null;
        List<Long> collect = Lists.newArrayList();
        // Statuses are checked with String.contains on this comma list. Contract bills count as
        // on-way only in statuses B and C.
        String OnWayCondition = "A,B,C,D,E,F"; // 各个单据在途状态
        if ("er_contractbill".equals(info.entityName)) {
            OnWayCondition = "B,C";
        }

        // For public reimbursements the status test runs in the query: statuses A, B, C, D and F
        // always count, and E counts only while payamount is above zero.
        if ("er_publicreimbursebill".equals(info.entityName)) {
            onwayBills = BusinessDataServiceHelper.load(info.entityName, selectedProperties + ",payamount",
                new QFilter[] {new QFilter(info.entryName + "." + info.sourceName, "in", billsId), // 下游是申请单据
                    new QFilter("billstatus", "in", Arrays.asList("A", "B", "C", "D", "F"))
                        .or(new QFilter("billstatus", "=", "E").and(QFilter.of("payamount > 0")))
                });

            // Every entry's upstream id is returned without de-duplication, so one upstream bill
            // referenced by two entries appears twice.
            collect = Arrays.stream(onwayBills) // 过滤出在途单据，查出分录
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection(info.entryName).stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong(info.sourceName))) // 获取下游实体对应的上游单据ID
                .collect(Collectors.toList());
        } else {
            // 单据未完成过程标识
            onwayBills = BusinessDataServiceHelper.load(info.entityName, selectedProperties,
                new QFilter[] {new QFilter(info.entryName + "." + info.sourceName, "in", billsId)}); // 下游是申请单据

            // An effectively final copy is needed because OnWayCondition is reassigned above and
            // lambdas can capture only effectively final locals.
            String finalOnWayCondition = OnWayCondition;
            // Here the status test runs in memory after loading, keeping bills whose status
            // appears in the list.
            collect = Arrays.stream(onwayBills)
                .filter(prepayBillOnWay -> finalOnWayCondition.contains(prepayBillOnWay.getString("billstatus"))) // 仅保留在途流程单据
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection(info.entryName).stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong(info.sourceName))) // 获取下游实体对应的上游单据ID
                .collect(Collectors.toList());
        }

        return collect;
    }

    /**
     * 排除被在途合同单引用的分录
     * @return
     */
    public static QFilter getOnWayLoanBillFilter() {
        // Loads the status plus each entry's upstream bill and entry ids.
        String selectedProperties =
            String.join(",", "id", "billstatus", "expenseentryentity.id",
                "expenseentryentity.wbsrcentryid" // 来源单据分录ID
                , "expenseentryentity.wbsrcbillid" // 来源单据ID

            );
        // The query has no company condition, so contract bills of every organisation with a
        // sourced entry are loaded.
        DynamicObject[] conBills = BusinessDataServiceHelper.load("er_contractbill", selectedProperties,
            new QFilter[] {new QFilter("expenseentryentity.wbsrcentryid", ">", 0)});

        // Contract bills in statuses A to D count as on-way.
        String OnWayCondition = "A,B,C,D"; // 各个单据在途状态
        // wbsrcentryid holds upstream entry ids, so the result is compared with
        // expenseentryentity.id rather than a header id.
        List<Long> collect = Arrays.stream(conBills)
            .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus"))) // 仅保留在途流程单据
            .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid"))) // 获取下游实体对应的上游单据ID
            .distinct().collect(Collectors.toList());
        QFilter filter = null;
        // When no contract is on-way, null is returned instead of a "not in" with an empty list.
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;
    }

    /**
     * Filters apply bills for a contract form. It keeps audited entries with remaining
     * contractable and available amounts above zero, then adds the contract suppliers, an optional
     * currency match, the company range from getPublicUpBillQfilter and the apply-bill detail
     * type, all ANDed together.
     */
    public static QFilter getBusinessFilter(IDataModel parentModel) {
        Long company = ErCommonUtils.getPk(parentModel.getValue("company"));
        QFilter qFilter = new QFilter("expenseentryentity.oriexpcancontractamount", ">", BigDecimal.ZERO)
            .and("billstatus", "=", "E").and("availableamount", ">", BigDecimal.ZERO);
        // 供应商过滤 未一对多时，不限制
        QFilter unitFilter = getSuplierFilter(parentModel);
        // getSuplierFilter always returns a filter, at worst an always-true one, so it can be
        // ANDed here without a check.
        qFilter.and(unitFilter);

        // 参数的支持币种
        String writeType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
        // With "1", only entries in the contract's currency are offered.
        if (writeType.equals("1")) {
            Long currency = ErCommonUtils.getPk(parentModel.getValue("contractcurrency"));
            QFilter currencyQFilter = new QFilter("expenseentryentity.entrycurrency", "=", currency);
            qFilter.and(currencyQFilter);
        }

        Long costCompany = ErCommonUtils.getPk(parentModel.getValue("costcompany"));
        Long applierId = ErCommonUtils.getPk(parentModel.getValue("applier"));
        String source_costcompany = "expenseentryentity.entrycostcompany";
        // Range parameter values "1" and "4" match the entry cost company against the form's
        // costcompany.
        QFilter q = PublicUpBillUtil.getPublicUpBillQfilter(applierId, company, costCompany, source_costcompany);
        if (q != null) {
            qFilter.and(q);
        }
        // 增加 详细类型=申请单的限制
        qFilter.and("detailtype", "=", "biztype_applybill");
        return qFilter;
    }

    /**
     * 以合同供应商进行过滤
     * @param parentModel
     * @return
     */
    public static QFilter getSuplierFilter(IDataModel parentModel) {
        DynamicObjectCollection dynamicObjectCollection =
            parentModel.getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
        // 合同供应商集合
        Set<Long> partids = new HashSet<>(); // 应用设置的供应商

        // Parties without a selected contractparty are skipped, and the set removes repeated
        // suppliers.
        dynamicObjectCollection.forEach(v -> {
            DynamicObject contractparty = (DynamicObject)v.get("contractparty");
            if (contractparty != null) {
                partids.add((Long)contractparty.getPkValue());
            }
        });
        // With no contract party, the always-true filter leaves suppliers unrestricted.
        QFilter unitQF = new QFilter("1", "=", 1);
        if (partids.size() > 0) {
            // 同时允许选择无供应商的单据
            partids.add(0L);
            unitQF = new QFilter("expenseentryentity.entrywlunit", "in", partids);
        }
        return unitQF;
    }

    /**
     * 获取借款选择的单据的，重复性过滤，已选择的借款单不能重复选择
     * @param parentModel
     * @return
     */
    public static QFilter getSelectedFilter(IDataModel parentModel) {
        // Rows of projectentryentity on the current form, whose sourceentryid points at the
        // upstream entry already picked.
        DynamicObjectCollection expCollection = parentModel.getEntryEntity("projectentryentity");
        // 已存在的单据不能重复选择,部分核销时，单据存在两条核销明细，判断分录存在多少个
        Long[] entrySourceIds = null;

        String finalEntrySourceId = "sourceentryid";
        if (expCollection != null) {
            // distinct keeps one id per upstream entry. For example, sourceentryid values 11, 11
            // and 12 give [11, 12].
            entrySourceIds = expCollection.stream()
                .map(row -> row.getLong(finalEntrySourceId))
                .distinct()
                .toArray(Long[]::new);
        }
        // Excludes upstream entries by entry id, so an entry already on the form cannot be picked
        // again.
        return new QFilter("expenseentryentity.id", "not in", entrySourceIds);
    }

    /**
     * 排除被合同单引用的上游单据
     * @param OnWayCondition 在途状态，为空时不按状态过滤
     * @return QFilter
     */
    public static QFilter getOnWayContractBillFilter(String OnWayCondition) {
        String selectedProperties = String.join(",", "id", "billstatus", "projectentryentity.id",
            "projectentryentity.sourcebillid");
        // The query has no company condition, so every contract bill with a sourced project entry
        // is loaded.
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load("er_contractbill", selectedProperties,
            new QFilter[] {new QFilter("projectentryentity.sourcebillid", ">", 0)});
        List<Long> collect = new ArrayList<>();
        // An empty or null status list means every referencing contract bill counts, whatever its
        // status. Otherwise statuses are matched with String.contains.
        if (!StringUtils.isEmpty(OnWayCondition)) {
            collect = Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("projectentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourcebillid")))
                .distinct().collect(Collectors.toList());
        } else {
            collect = Arrays.stream(prepayBills)
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("projectentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourcebillid")))
                .distinct().collect(Collectors.toList());
        }
        QFilter filter = null;
        if (!collect.isEmpty()) {
            // Unlike the other on-way filters this one excludes whole bills by header id, because
            // sourcebillid is a bill id.
            filter = new QFilter("id", "not in", collect);
        }
        return filter;
    }

    /**
     * 排除被预付款单引用的项目申请分录
     * @param OnWayCondition 在途状态，为空时不按状态过滤
     * @return QFilter
     */
    public static QFilter getOnWayPrepayBillFilter(String OnWayCondition) {
        String selectedProperties = String.join(",", "id", "billstatus", "expenseentryentity.id",
            "expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid", "expenseentryentity.wbsrcbilltype");
        // Both conditions apply: only prepayment entries whose source type is er_applyprojectbill
        // and whose source bill id is set.
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load("er_prepaybill", selectedProperties,
            new QFilter[] {new QFilter("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill"),
                new QFilter("expenseentryentity.wbsrcbillid", ">", 0)});
        List<Long> collect = new ArrayList<>();
        // Without a status list, every such prepayment bill counts as referencing the entry.
        if (!StringUtils.isEmpty(OnWayCondition)) {
            collect = Arrays.stream(prepayBills)
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid")))
                .distinct().collect(Collectors.toList());
        } else {
            collect = Arrays.stream(prepayBills)
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid")))
                .distinct().collect(Collectors.toList());
        }
        QFilter filter = null;
        if (!collect.isEmpty()) {
            // wbsrcentryid values are upstream entry ids, so the exclusion works per
            // project-application entry rather than per bill.
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;
    }

    /**
     * 排除被借款单引用的分录
     * @param OnWayCondition 在途状态，为空时不按状态过滤
     * @return QFilter
     */
    public static QFilter getOnWayLoanBillFilter(String OnWayCondition) {
        String selectedProperties = String.join(",", "id", "billstatus", "expenseentryentity.id",
            "expenseentryentity.sourceentryid", "expenseentryentity.sourcebillid");
        // Daily loan bills with a source bill id are loaded for every organisation. Their
        // sourceentryid values give the upstream entry ids.
        DynamicObject[] loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", selectedProperties,
            new QFilter[] {new QFilter("expenseentryentity.sourcebillid", ">", 0)});
        List<Long> collect = new ArrayList<>();
        // With a status list, only loan bills whose status appears in it are counted. Otherwise
        // all are.
        if (!StringUtils.isEmpty(OnWayCondition)) {
            collect = Arrays.stream(loanBills)
                .filter(loanBillOnWay -> OnWayCondition.contains(loanBillOnWay.getString("billstatus")))
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourceentryid")))
                .distinct().collect(Collectors.toList());
        } else {
            collect = Arrays.stream(loanBills)
                .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong("sourceentryid")))
                .distinct().collect(Collectors.toList());
        }
        QFilter filter = null;
        if (!collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;
    }

    /**
     * 排除被在途对公报销单引用的项目分录
     * @param OnWayCondition 在途状态
     * @return QFilter
     */
    public static QFilter getOnWayPublicReimBillFilter(String OnWayCondition) {
        String selectedProperties = String.join(",", "id", "billstatus", "expenseentryentity.id",
            "expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid", "expenseentryentity.wbsrcbilltype",
            "payamount");
        // The status rule matches getProjectHasOnWayBills: statuses A, B, C, D and F always count,
        // and E counts only while payamount is above zero. Source types er_applyprojectbill and
        // project are both accepted.
        DynamicObject[] publicreimBills = BusinessDataServiceHelper.load("er_publicreimbursebill", selectedProperties,
            new QFilter[] {
                new QFilter("expenseentryentity.wbsrcbilltype", "in", new String[] {"er_applyprojectbill", "project"}),
                new QFilter("expenseentryentity.wbsrcbillid", ">", 0),
                new QFilter("billstatus", "in", Arrays.asList("A", "B", "C", "D", "F"))
                    .or(new QFilter("billstatus", "=", "E").and(QFilter.of("payamount > 0")))
            });
        // Duplicate entry ids are dropped before the exclusion is built.
        List<Long> collect = Arrays.stream(publicreimBills)
            .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid")))
            .distinct().collect(Collectors.toList());
        QFilter filter = null;
        if (collect != null && !collect.isEmpty()) {
            filter = new QFilter("expenseentryentity.id", "not in", collect);
        }
        return filter;
    }

    /**
     * Removes writeoffmoney rows taken from bills whose source entry cost company differs from the
     * form's cost company. Loan and trip-request rows are removed when the loan draw range is "1",
     * and prepayment rows when the public range is "1" or "4".
     */
    public static void clearLoanEntry(IDataModel model) {
        DynamicObject company = (DynamicObject)model.getValue("company");
        // A missing company becomes 0, which is still passed to both parameter lookups.
        Long companyId = (company == null ? 0L : company.getLong("id"));
        DynamicObject costcompany = (DynamicObject)model.getValue("costcompany");
        // A missing cost company becomes 0, so every candidate row that carries a source cost
        // company differs from it and is removed.
        long costcompanyId = (costcompany == null ? 0L : costcompany.getLong("id"));

        String loaRangeType = SystemParamterUtil.getLoanDrawRange(companyId);
        DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("writeoffmoney");
        // Loan draw range "1" applies the cost-company match to daily loan and trip request rows
        // only.
        if (StringUtils.equals(loaRangeType, "1")) {
            List<Integer> needDelIndexs =
                getIndexs(collection, Arrays.asList("er_dailyloanbill", "er_tripreqbill"), costcompanyId);
            // getIndexs never returns null; rows are deleted only when at least one index was
            // found.
            if (needDelIndexs != null && needDelIndexs.size() > 0) {
                model.deleteEntryRows("writeoffmoney",
                    needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        String publicupbillrange = SystemParamterUtil.getPublicupbillrange(companyId);
        // "1" and "4" are the public range values that getPublicUpBillQfilter ties to the cost
        // company, so prepayment rows are checked under the same rule.
        if ("1".equals(publicupbillrange)
            || "4".equals(publicupbillrange)) {
            List<Integer> needDelIndexs =
                getIndexs(collection, Collections.singletonList("er_prepaybill"), costcompanyId);
            if (needDelIndexs != null && needDelIndexs.size() > 0) {
                model.deleteEntryRows("writeoffmoney",
                    needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
            }
        }

    }

    /**
     * 判断单据是否存在在途状态（A~E）的下游还款单
     * @param entityNumber
     * @param row
     * @return
     */
    public static boolean hasDownOnwayRepayBills(String entityNumber, ListSelectedRow row) {
        // The selected row's primary key must be a Long; it is wrapped in a one-element array for
        // the tracker lookup.
        Long[] billIds = new Long[1];
        billIds[0] = (Long)row.getPrimaryKeyValue();
        // The result is a map keyed by target entity number, holding the ids of downstream bills
        // linked to this bill.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityNumber, billIds);
        if (targetBills.containsKey("er_repaymentbill")) {
            HashSet<Long> tagertBillIds = targetBills.get("er_repaymentbill");
            if (tagertBillIds != null && tagertBillIds.size() > 0) {
                // Only downstream repayment bills are reloaded, keeping those in statuses A to E.
                DynamicObject[] downBills = BusinessDataServiceHelper.load("er_repaymentbill", "id,billstatus",
                    new QFilter[] {
                        new QFilter("id", "in", tagertBillIds.stream().mapToLong(Long::longValue).toArray()),
                        new QFilter("billstatus", "in", Lists.newArrayList('A','B','C','D','E'))
                    });
                // Finding any such repayment bill makes the answer true. Otherwise the method
                // returns false.
                if (downBills != null && downBills.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取不一致的下标位置
     * @param collection
     * @param list
     * @param costcompanyId
     * @return
     */
    private static List<Integer> getIndexs(DynamicObjectCollection collection, List list,
        long costcompanyId) {
        // Collects positions, not rows, so callers can pass them straight to deleteEntryRows.
        List<Integer> arr = Lists.newArrayList();
        for (int i = 0; i < collection.size(); i++) {
            // A row is chosen only when its srcbilltype is in the list, it has a source entry cost
            // company, and that company's id differs from costcompanyId. For example,
            // costcompanyId 5 and an er_prepaybill row with cost company 7 add that row's index,
            // while rows without a cost company are kept.
            if (list.contains(collection.get(i).get("srcbilltype"))
                && collection.get(i).getDynamicObject("sourceentrycostcompany") != null
                && costcompanyId != (Long)collection.get(i).getDynamicObject("sourceentrycostcompany")
                    .getPkValue()) {
                arr.add(i);
            }
        }
        return arr;
    }
    
    /**
     * 还款单关联拨备明细上查事件过滤
     * @return
     */
    @KSMethod
    public static QFilter getUpDrawCasBillFilter(IDataModel parentModel) {
        /** 获取已经关联的回款单号 **/
        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load("er_repaymentbill", "id,recentry.recbillno",
            new QFilter[] {
                new QFilter("id", ">", 0)
            });
        // Starts always-true. It is replaced by a billno exclusion when any repayment bill already
        // records linked bill numbers.
        QFilter selectedEntryQfilter = new QFilter("1", "=", 1);
        if (dynamicObjectList != null && dynamicObjectList.length > 0) {
            List<String> billnoList = Lists.newArrayList();
            // Repayment bills of every organisation are scanned, so a bill number linked anywhere
            // stays excluded.
            for (DynamicObject repaymentbill : dynamicObjectList) {
                DynamicObjectCollection recentryColletion = repaymentbill.getDynamicObjectCollection("recentry");
                if (recentryColletion != null && recentryColletion.size() > 0) {
                    billnoList.addAll(recentryColletion.stream().map(e -> e.getString("recbillno")).collect(Collectors.toList()));
                }
            }
            // 已存在的单据不能重复选择
            if (!billnoList.isEmpty()) {
                selectedEntryQfilter = new QFilter("billno", "not in", billnoList);
            }
        }
        // A null company leaves org unrestricted.
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
        if (companyId != null) {
            selectedEntryQfilter.and("org", "=", companyId);
        }
        // 同一笔单据不允许重复选择
        List<Long> selectedEntryIDs = parentModel.getEntryEntity("recentry").stream().map(r -> r.getLong("recbillid"))
            .collect(Collectors.toList());
        // recbillid values already on this form are excluded by id as well.
        if (!selectedEntryIDs.isEmpty()) {
            selectedEntryQfilter = selectedEntryQfilter.and("id", "not in", selectedEntryIDs);
        }
        // 收款对象授权过滤
        QFilter qFilter = PublicUpBillUtil.getPayerFilter(parentModel);
        // getPayerFilter returns null for an empty or "other" payer type and when the matching
        // field is empty; no payer condition is then added.
        if (qFilter != null) {
            selectedEntryQfilter.and(qFilter);
        }
        // 还款金额的过滤
        BigDecimal approveamount = (BigDecimal)parentModel.getValue("approveamount");
        // Keeps only bills whose localamt does not exceed the form's approved amount.
        if (approveamount != null) {
            selectedEntryQfilter.and("localamt", "<=", approveamount);
        }
        return selectedEntryQfilter;
    }

    /** 根据付款方类型获取付款方过滤条件。
     * @return QFilter对象。*/
    public static QFilter getPayerFilter(IDataModel parentModel) {
        QFilter qFilter = null;
        // The payer type decides which form field supplies the id. Every case filters the same
        // "payer" field.
        String billPayerType = (String)parentModel.getValue("payertype");
        if (!StringUtils.isEmpty(billPayerType)) {
            switch (billPayerType) {
                case "bd_supplier": {
                    DynamicObject supplier = (DynamicObject)parentModel.getValue("supplier");
                    if (null != supplier) {
                        Long id = (Long)supplier.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "er_payeer": {
                    DynamicObject payer = (DynamicObject)parentModel.getValue("payer");
                    if (null != payer) {
                        // For er_payeer the id comes from the selected record's own nested "payer"
                        // reference, not from the record itself.
                        DynamicObject nestedPayer = (DynamicObject)payer.get("payer");
                        if (null != nestedPayer && null != nestedPayer.getPkValue()) {
                            qFilter = new QFilter("payer", "=", nestedPayer.getPkValue());
                        }
                    }
                    break;
                }
                case "bd_customer": {
                    DynamicObject customer = (DynamicObject)parentModel.getValue("customer");
                    if (null != customer) {
                        Long id = (Long)customer.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "bos_org": {
                    DynamicObject casorg = (DynamicObject)parentModel.getValue("casorg");
                    if (null != casorg) {
                        Long id = (Long)casorg.getPkValue();
                        qFilter = new QFilter("payer", "=", id);
                    }
                    break;
                }
                case "other":
                    break;
                default:
                    // 不用处理
                    break;
            }
        }
        return qFilter;
    }

    /**
     * 核销单据上查事件过滤
     * @return
     */
    public static QFilter getUpDrawCasBillFilter(HashMap map) {
        /** 获取已经关联的回款单号 **/
        DynamicObject[] dynamicObjectList = BusinessDataServiceHelper.load("er_repaymentbill", "id,recentry.recbillno",
            new QFilter[] {
                new QFilter("id", ">", 0)
            });
        // 还款单的过滤集合
        QFilter selectedEntryQfilter = new QFilter("1", "=", 1);
        // 如果已经存在有之前的回款单，则回款单上票据号存储的是上查的单据号
        if (dynamicObjectList != null && dynamicObjectList.length > 0) {
            // As in the model-based overload, numbers from all repayment bills are gathered so an
            // already linked bill cannot be chosen again.
            List<String> billnoList = Lists.newArrayList();
            for (DynamicObject repaymentbill : dynamicObjectList) {
                DynamicObjectCollection recentryColletion = repaymentbill.getDynamicObjectCollection("recentry");
                if (recentryColletion != null && recentryColletion.size() > 0) {
                    billnoList.addAll(recentryColletion.stream().map(e -> e.getString("recbillno")).collect(Collectors.toList()));
                }
            }
            // 已存在的单据不能重复选择
            if (!billnoList.isEmpty()) {
                selectedEntryQfilter = new QFilter("billno", "not in", billnoList);
            }
        }
        // 获取公司对象的ID
        QFilter qfilter = null;
        // A null or zero company adds no direct org condition.
        Long companyId = (Long)map.get("company");
        if (companyId != null && companyId != 0L) {
            qfilter = new QFilter("org", "=", companyId);
        }
        // 加入公司的关联组织范围
        List<Long> companyRelatedOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "08", companyId, Boolean.FALSE);
        // Organisation ids related to the company are ORed in. When the direct condition is
        // absent, they start the filter.
        if (companyRelatedOrgIds != null && companyRelatedOrgIds.size() > 0) {
            // The conditions are joined by OR. For example, company 1 with related orgs [2, 3] and
            // cost company 4 gives org = 1 or org in [2, 3] or org = 4, plus the cost company's
            // related orgs.
            if (qfilter == null) {
                qfilter = new QFilter("org", "in", companyRelatedOrgIds);
            } else {
                qfilter.or("org", "in", companyRelatedOrgIds);
            }
        }

        // 加入费用归属公司
        Long costcompanyId = (Long)map.get("costcompany");
        // A null or zero cost company adds no direct condition. Its related organisations are
        // still looked up below.
        if (costcompanyId != null && costcompanyId != 0L) {
            if (qfilter == null) {
                qfilter = new QFilter("org", "=", costcompanyId);
            } else {
                qfilter.or("org", "=", costcompanyId);
            }
        }
        // 加入费用归属公司的关联组织范围
        List<Long> costCompanyRelatedOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "08", costcompanyId, Boolean.FALSE);
        if (costCompanyRelatedOrgIds != null && costCompanyRelatedOrgIds.size() > 0) {
            if (qfilter == null) {
                qfilter = new QFilter("org", "in", costCompanyRelatedOrgIds);
            } else {
                qfilter.or("org", "in", costCompanyRelatedOrgIds);
            }
        }

        // 集成两个公司的范围
        selectedEntryQfilter.and(qfilter);

        // 同一笔单据不允许重复选择
        List<Long> selectedEntryIDs = (List<Long>)map.get("selectedEntryIDs");
        // The caller supplies the already-chosen ids under "selectedEntryIDs"; null or empty adds
        // nothing.
        if (selectedEntryIDs != null && !selectedEntryIDs.isEmpty()) {
            selectedEntryQfilter = selectedEntryQfilter.and("id", "not in", selectedEntryIDs);
        }
        // 收款对象授权过滤
        Long payerId = (Long)map.get("payer");
        // The payer id comes straight from the map. Null or zero leaves the payer unrestricted.
        if (payerId != null && payerId != 0L) {
            selectedEntryQfilter.and("payer", "=", payerId);
        }
        // 还款金额的过滤
        BigDecimal approveamount = (BigDecimal)map.get("approveamount");
        // 配置为"2"时，还款单的金额不受核销单金额限制
        if (approveamount != null && !"2".equals(ErStdConfig.get("RepaymentAmountControl"))) {
            // The localamt cap applies only when an approved amount is given and the
            // RepaymentAmountControl setting is not "2".
            selectedEntryQfilter.and("localamt", "<=", approveamount);
        }
        return selectedEntryQfilter;
    }

}
