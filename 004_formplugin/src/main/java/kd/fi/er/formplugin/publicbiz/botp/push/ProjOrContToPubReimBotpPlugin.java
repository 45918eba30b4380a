/*
 * Converts selected project or contract expense bills into public reimbursement bills and fills in
 * the write-off loan rows on the result. After the source rows are fetched, it loads the
 * prepayment bills and daily loan bills whose expense entries point at those sources, and on push
 * it rejects a selection whose prepayment bills disagree on whtaxbear. After links are created, it
 * sets the header whtaxbear flag and appends write-off rows built from audited loan entries with a
 * positive balance. It then removes non-pushed write-off rows for source bills that now have
 * pushed ones. After field mapping, it sets each expense entry's isovercheck flag from its expense
 * item. The instance fields carry state between these events, so afterGetSourceData must run
 * before afterCreateLink.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 项目合同费用下推对公报销下推插件
 */
public class ProjOrContToPubReimBotpPlugin extends AbstractConvertPlugIn {
    /**
     * Target reimbursement headers keyed by primary key, filled in afterCreateLink; if a header
     * appears under several entries, the first object seen is kept.
     */
    private Map<Long, DynamicObject> pubReimBillMap = new HashMap<Long, DynamicObject>();
    // 借款单源单
    protected DynamicObject[] prepayBills = null;
    // 核销借款行单据类型
    private EntryType offEntryType;
    // 日常借款单源单
    protected DynamicObject[] loanBills = null;

    /**
     * Field list for loading prepayment bills; buildReimHead, buildWfEntrys and
     * createWriteOffLoanRow read the tax-bear, withholding-tax, payer, project and contract
     * fields, so each must stay in this list.
     */
    protected static String getPrepayBillSelectedFields() {
        return String.join(",", "id", "billno", "applier", "description", "bizdate", "billstatus", "currency",
            "costcompany", "costdept",
            "expenseentryentity.entrycostdept",
            "expenseentryentity.entrycostcompany", "expenseentryentity.id", "expenseentryentity.expenseitem",
            "expenseentryentity.entryprojectno", "expenseentryentity.entrycontractno", "expenseentryentity.entrycurrency",
            "expenseentryentity.exchangerate", "expenseentryentity.orgiexpebalanceamount",
            "expenseentryentity.expebalanceamount", "expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid",
            "expenseentryentity.expquotetype", "whtaxbear", "withholdingtaxamount", "withholdingtaxrate",
            "curwithholdingtaxamount", "whtaxusedamount", "curwhtaxusedamount",
            "billpayertype", "billpayerid");
    }

    /**
     * Field list for loading daily loan bills; sourceentryid and applyprojectno are read only on
     * the daily loan branch of createWriteOffLoanRow.
     */
    protected static String getloanBillSelectedFields() {
        return String.join(",", "id", "description", "currency.id", "billno", "applier", "bizdate", "billstatus",
            "costcompany", "costdept", "expenseentryentity.id", "expenseentryentity.entrycostdept",
            "expenseentryentity.entrycostcompany", "expenseentryentity.expenseitem", "expenseentryentity.entrycurrency",
            "expenseentryentity.exchangerate", "expenseentryentity.orgiexpebalanceamount",
            "expenseentryentity.expebalanceamount", "expenseentryentity.sourceentryid",
            "expenseentryentity.sourcebillid", "expenseentryentity.expquotetype", "expenseentryentity.applyprojectno");
    }


    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        List<DynamicObject> selectedRows = e.getSourceRows();
        // These ids are source bill primary keys, matched against wbsrcbillid on prepayment
        // entries and sourcebillid on daily loan entries.
        List<Object> pkLists = selectedRows.stream().map(l -> l.get("id")).collect(Collectors.toList());
        //根据费用id获取借款单
        prepayBills = BusinessDataServiceHelper.load("er_prepaybill", getPrepayBillSelectedFields(),
            new QFilter[] {new QFilter("expenseentryentity.wbsrcbillid", "in", pkLists)});
        //根据费用id获取日常借款单
        loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", getloanBillSelectedFields(),
            new QFilter[] {new QFilter("expenseentryentity.sourcebillid", "in", pkLists)});

        // 下推
        if (getOpType() != ConvertOpType.Push) {
            // For any operation other than push, the loan bills stay loaded for afterCreateLink
            // but the tax-bear consistency check is skipped.
            return;
        }
        //借款单中是否承担个人所得税仅允许同一下推
        if (prepayBills != null && prepayBills.length > 0) {
            // Collects the distinct whtaxbear values; bills without that property add nothing, so
            // a size above one means both true and false occur, for example one bill true and
            // another false.
            Set<Boolean> taxBearSet = new HashSet<>(1);
            for (DynamicObject prepayBill : prepayBills) {
                if (prepayBill.containsProperty("whtaxbear")) {
                    boolean taxBear = prepayBill.getBoolean("whtaxbear");
                    taxBearSet.add(taxBear);
                }
            }
            if (taxBearSet.size() > 1) {
                //存在借款单不一致
                String msg =
                    ResManager.loadKDString("所选%1$s关联的%2$s中存在“%3$s”不一致，不允许多选下推。", "EM-D-634132", "fi-er-formplugin");
                // The message is filled with the source bill's display name, the prepayment bill's
                // display name and the property's display name.
                String entityLocaleName = this.getSrcMainType().getDisplayName().getLocaleValue();
                DynamicObject prepayBill = prepayBills[0];
                String prepayEntityLocaleName = prepayBill.getDataEntityType().getDisplayName().getLocaleValue();
                // Falls back to the raw key when the first bill has no such property to take a
                // display name from.
                String taxBearLocaleName = "whtaxbear";
                if (prepayBill.containsProperty("whtaxbear")) {
                    taxBearLocaleName = prepayBill.getDynamicObjectType().getProperty("whtaxbear").getDisplayName().getLocaleValue();
                }
                throw new KDBizException(String.format(msg, entityLocaleName, prepayEntityLocaleName, taxBearLocaleName));

            }
        }


    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        // Each found data entity is an expense entry row of a target bill, so its parent is the
        // reimbursement header.
        ExtendedDataEntity[] expDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("expenseentryentity");
        for (ExtendedDataEntity expDataEntity : expDataEntities) {
            DynamicObject parent = (DynamicObject)expDataEntity.getDataEntity().getParent();
            if (parent != null) {
                Long pkValue = (Long)parent.getPkValue();
                if (! (pubReimBillMap.containsKey(pkValue))){
                    pubReimBillMap.put(pkValue, parent);
                }
            }
        }
        // Header first, then prepayment rows, then daily loan rows; both row builders append to
        // the same writeoffmoney collections and each ends by running clearDrawOffRows.
        buildReimHead();
        buildWfEntrysByPrepay(expDataEntities, prepayBills);
        buildWfEntrysByLoan(expDataEntities, loanBills);
    }

    /**
     * 构造报销单是否承担个人所得税
     */
    private void buildReimHead() {
        // Stays true when there are no prepayment bills; otherwise the last bill that has the
        // property decides, which on push is the single value the check in afterGetSourceData
        // allows.
        boolean whTaxBear = true;
        if (prepayBills != null && prepayBills.length > 0) {
            for (DynamicObject applyBill : prepayBills) {
                if (applyBill.containsProperty("whtaxbear")) {
                    whTaxBear = applyBill.getBoolean("whtaxbear");
                }
            }
        }
        // Applies the same flag to every collected header that has the field.
        for (Map.Entry<Long, DynamicObject> dynamicObjectEntry : pubReimBillMap.entrySet()) {
            DynamicObject pubReimBill = dynamicObjectEntry.getValue();
            if (pubReimBill.containsProperty("whtaxbear")) {
                pubReimBill.set("whtaxbear", whTaxBear);
            }
        }
    }

    private void buildWfEntrysByPrepay(ExtendedDataEntity[] entitiesData, DynamicObject[] prepayBills) {
        buildWfEntrys(entitiesData, prepayBills, "er_prepaybill");
    }

    private void buildWfEntrysByLoan(ExtendedDataEntity[] entitiesData, DynamicObject[] loanBills) {
        buildWfEntrys(entitiesData, loanBills, "er_dailyloanbill");
    }

    /**
     * Links the reimbursement bills to the loan entries derived from the same source entries and
     * adds one write-off row per audited, positive-balance loan entry; returns without change when
     * either array is null or empty.
     */
    private void buildWfEntrys(ExtendedDataEntity[] entitiesData, DynamicObject[] loanBills, String loanBillFormId) {
        if (entitiesData == null || entitiesData.length < 1) {
            return;
        }
        if (loanBills == null || loanBills.length < 1) {
            return;
        }
        // 核销借款行类型
        offEntryType = (EntryType)this.getTgtMainType().getAllEntities().get("writeoffmoney");

        List<Long> sourceIds = new ArrayList<>();
        // sourceId -> 公报单
        Map<Long, DynamicObject> mapSourceIdToPublicBills = new HashMap<>();
        for (ExtendedDataEntity e : entitiesData) {
            // Link rows of each target expense entry carry the id of the source expense entry it
            // came from.
            DynamicObjectCollection linkRows = e.getDataEntity().getDynamicObjectCollection("expenseentryentity_lk");
            for (DynamicObject linkRow : linkRows) {
                Long sourceId = linkRow.getLong("expenseentryentity_lk_sid");
                // Null or zero source ids are skipped; a later entry with the same source id
                // replaces the earlier bill in the map.
                if (sourceId != null && sourceId.compareTo(Long.valueOf("0")) != 0) {
                    sourceIds.add(sourceId);
                    mapSourceIdToPublicBills.put(sourceId, (DynamicObject)e.getDataEntity().getParent());
                }
            }
        }
        // Fetches all rows generated downstream of these source entries, across every target
        // table.
        List<BFRow> targetRows = BFTrackerServiceHelper.loadTargetRowIds(getSrcMainType().getName(),
            "expenseentryentity", sourceIds.toArray(new Long[sourceIds.size()]));
        // 日常借款单/项目合同费用单借款实体id
        Long loanBillTableId = EntityMetadataCache.loadTableDefine(loanBillFormId, "expenseentryentity").getTableId();
        // 公报单费用行id -> 公报单
        Map<Long, DynamicObject> publicreimBillEntryRows = new TreeMap<>();
        for (BFRow targetRow : targetRows) {
            if (loanBillTableId.compareTo(targetRow.getId().getTableId()) != 0) {
                continue;
            }
            // The downstream row's source entry id is the same source expense entry id collected
            // above, which links loan entry and reimbursement bill.
            Long sourceEntryId = targetRow.getSId().getEntryId();
            DynamicObject publicReimBill = mapSourceIdToPublicBills.get(sourceEntryId);
            if (publicReimBill == null) {
                continue;
            }
            Long targetEntryId = targetRow.getId().getEntryId();
            publicreimBillEntryRows.put(targetEntryId, publicReimBill);
        }
        for (DynamicObject srcBill : loanBills) {
            String billstatus = srcBill.getString("billstatus");
            // 已经审核，才可以加入核销行
            if (!"G".equals(billstatus)) {
                continue;
            }
            DynamicObjectCollection loanBillEntrys = srcBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanBillEntry : loanBillEntrys) {
                // A loan entry that was not derived from any of the pushed source entries finds no
                // bill here and is skipped.
                Long srcOfTgtBillExpenseId = (Long)loanBillEntry.getPkValue();
                // 公报单
                DynamicObject publicReimburseBill = publicreimBillEntryRows.get(srcOfTgtBillExpenseId);
                if (publicReimburseBill == null) {
                    continue;
                }
                BigDecimal iexpebalanceAmount = loanBillEntry.getBigDecimal("orgiexpebalanceamount");
                // Null, zero or negative remaining original-currency balances produce no write-off
                // row.
                if (iexpebalanceAmount != null && iexpebalanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // 公共报销单 付款主体
                    DynamicObject billPayer = publicReimburseBill.getDynamicObject("billpayerid");
                    // Payer matching applies only to prepayment bills and only when the
                    // reimbursement bill has a payer; daily loan bills are never filtered here.
                    if ("er_prepaybill".equals(loanBillFormId) && billPayer != null) {
                        Object billPayerId = billPayer.getPkValue();
                        DynamicObject prepayBillPayer = srcBill.getDynamicObject("billpayerid");
                        if (prepayBillPayer == null || !prepayBillPayer.getPkValue().equals(billPayerId)) {
                            // 付款主体不一致的借款单不生成核销行
                            continue;
                        }
                    }
                    // 公共报销单：核销借款行集合
                    DynamicObjectCollection offRows = publicReimburseBill.getDynamicObjectCollection("writeoffmoney");
                    // Sequence follows the rows already present, for example two existing rows
                    // give the new row seq 3.
                    DynamicObject offRow = createWriteOffLoanRow(loanBillEntry, loanBillTableId, loanBillFormId);
                    offRow.set("seq", offRows.size() + (Integer)1);
                    offRows.add(offRow);
                }
            }
        }
        // 同一来源单据已有下推生成的核销行时，删除其非下推生成的核销行
        clearDrawOffRows(publicreimBillEntryRows);

    }

    /**
     * Builds one write-off row from a loan entry and its parent bill, plus a link row back to that
     * entry; offEntryType must already be set by buildWfEntrys.
     */
    private DynamicObject createWriteOffLoanRow(DynamicObject loanBillEntry, Long loanBillTableId,
                                                String entityName) {
        DynamicObject entryRow = new DynamicObject(offEntryType);
        // 费用行所属借款单
        DynamicObject loanBill = (DynamicObject)loanBillEntry.getParent();

        String billno = loanBill.getString("billno"); // 借款单号
        DynamicObject sourceentrycostdept = loanBillEntry.getDynamicObject("entrycostdept");
        DynamicObject sourceentrycostcompany = loanBillEntry.getDynamicObject("entrycostcompany");
        // Reads the applier's name directly, so the loan bill's applier must be loaded and set.
        String applierName = loanBill.getDynamicObject("applier").getString("name");
        Date projApplyDate = loanBill.getDate("bizdate");
        String projDescription = loanBill.getString("description");// 借款单单据描述
        DynamicObject projCurrency = loanBillEntry.getDynamicObject("entrycurrency");
        // 报销费用类型
        DynamicObject projExpenseitem = loanBillEntry.getDynamicObject("expenseitem");
        BigDecimal exchangerate = loanBillEntry.getBigDecimal("exchangerate");// 借款单本币币种汇率
        // 借款单核销原币金额
        BigDecimal orgiExpeBalanceAmount = loanBillEntry.getBigDecimal("orgiexpebalanceamount");
        // 借款单核销本币金额
        BigDecimal curExpeBalanceAmount = loanBillEntry.getBigDecimal("expebalanceamount");
        String expquotetype = loanBillEntry.getString("expquotetype"); // 费用报价类型
        // Replaced in both branches below by the loan entry's own record of its upstream entry id.
        long wbsrcentryid = 0;

        // 日常借款单-核销时来源单据类型需要使用日常借款单，并且带上项目号
        String projectNo = "";
        // The form id is matched ignoring case; any other form id is handled as a prepayment bill.
        if (entityName.equalsIgnoreCase("er_dailyloanbill")) {
            wbsrcentryid = loanBillEntry.getLong("sourceentryid");
            entryRow.set("srcbilltype", "er_dailyloanbill");
            projectNo = loanBillEntry.getString("applyprojectno");
        } else { // 项目合同费用单
            wbsrcentryid = loanBillEntry.getLong("wbsrcentryid");
            entryRow.set("srcbilltype", "er_prepaybill");
            // 来源单据的付款主体
            String headwltype = loanBill.getString("billpayertype");
            DynamicObject headwlunit = loanBill.getDynamicObject("billpayerid");
            entryRow.set("srcentrywltype", headwltype);
            entryRow.set("srcentrywlunit", headwlunit);

            projectNo = loanBillEntry.getString("entryprojectno");
            // 借款合同号
            entryRow.set("loancontractno", loanBillEntry.getString("entrycontractno"));

            // 源单剩余代扣个税金额
            BigDecimal whTaxAmount = loanBill.getBigDecimal("withholdingtaxamount");
            BigDecimal curWhTaxAmount = loanBill.getBigDecimal("curwithholdingtaxamount");
            BigDecimal whUsedTaxAmount = loanBill.getBigDecimal("whtaxusedamount");
            BigDecimal curWhUsedTaxAmount = loanBill.getBigDecimal("curwhtaxusedamount");
            // Remaining withheld tax is total withheld minus used, for example 100 minus 30 gives
            // 70; all four amounts must be non-null for the subtraction.
            entryRow.set("balancewhtaxamount", whTaxAmount.subtract(whUsedTaxAmount));
            entryRow.set("curbalancewhtaxamount", curWhTaxAmount.subtract(curWhUsedTaxAmount));
        }
        entryRow.set("sourceentrycostdept", sourceentrycostdept);
        entryRow.set("sourceentrycostcompany", sourceentrycostcompany);

        entryRow.set("loanbillnov1", billno); // 借款单号
        entryRow.set("loanperson", applierName);
        entryRow.set("loanapplydatev1", projApplyDate);
        entryRow.set("loandescriptionv1", projDescription);
        entryRow.set("loancurrency", projCurrency);
        entryRow.set("loanexchangerate", exchangerate);
        // Both the loan amount and the accumulated write-off amount start at the entry's remaining
        // balance, in original and local currency.
        entryRow.set("loanamount", orgiExpeBalanceAmount);
        entryRow.set("currloanamount", curExpeBalanceAmount);
        entryRow.set("accloanamount", orgiExpeBalanceAmount);
        entryRow.set("curraccloanamount", curExpeBalanceAmount);
        // 单据id / 单据分录ID
        entryRow.set("sourcebillid", loanBill.getPkValue());
        entryRow.set("sourceentryid", loanBillEntry.getPkValue());
        // Marks the row as created by push; clearDrawOffRows reads this flag as a boolean to
        // separate pushed rows from other rows.
        entryRow.set("sourcesign", (Integer)1);
        entryRow.set("sourceexpenseitem", projExpenseitem);
        entryRow.set("srcofsrcentryid", wbsrcentryid);
        entryRow.set("writeoffquotetype", expquotetype);
        entryRow.set("loanprojectno", projectNo);

        // 添加关联关系
        DynamicObjectCollection offLinkRows = entryRow.getDynamicObjectCollection("writeoffmoney_lk");
        // The single link row ties the write-off row to its loan entry by table id, bill id and
        // entry id.
        DynamicObject offLinkRow = new DynamicObject(offLinkRows.getDynamicObjectType());
        offLinkRow.set("seq", 1);
        offLinkRow.set("writeoffmoney_lk_stableid", loanBillTableId);
        offLinkRow.set("writeoffmoney_lk_sbillid", loanBill.getPkValue());
        offLinkRow.set("writeoffmoney_lk_sid", loanBillEntry.getPkValue());
        offLinkRows.add(offLinkRow);
        return entryRow;
    }

    /**
     * 清除生成单据时自动剔除核销行
     */
    protected void clearDrawOffRows(Map<Long, DynamicObject> reimburseBillEntryRows) {
        // Several loan entries can map to the same bill, so a bill may be visited more than once;
        // a repeat visit finds no non-pushed rows left to remove for those source bills.
        Collection<DynamicObject> reimburseBills = reimburseBillEntryRows.values();

        // 非下推生成的核销行
        Multimap<String, DynamicObject> drawOffRows = ArrayListMultimap.create();
        // 下推生成的核销行
        Multimap<String, DynamicObject> pushOffRows = ArrayListMultimap.create();
        for (DynamicObject reimburseBill : reimburseBills) {
            // Reset for every bill so that groupings from one bill never affect another.
            drawOffRows.clear();
            pushOffRows.clear();
            // 核销行
            DynamicObjectCollection offRows = reimburseBill.getDynamicObjectCollection("writeoffmoney");
            Iterator<DynamicObject> iterator = offRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (!next.getBoolean("sourcesign")) {
                    drawOffRows.put(next.getString("sourcebillid"), next);
                } else {
                    pushOffRows.put(next.getString("sourcebillid"), next);
                }
            }
            // Both sets are the groups' source bill ids as strings, and a null sourcebillid forms
            // its own group.
            Set<String> drawSet = drawOffRows.keySet();
            Set<String> pushSet = pushOffRows.keySet();
            // 取交集
            drawSet.retainAll(pushSet);
            // A second pass with a new iterator so rows are removed through iterator.remove while
            // the collection is being walked.
            iterator = offRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (drawSet.contains(next.getString("sourcebillid")) && !next.getBoolean("sourcesign")) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ConvertRuleElement rule = this.getRule();
        FieldMapPolicy fieldMapPolicy = rule.getFieldMapPolicy();
        List<FieldMapItem> fieldMaps = fieldMapPolicy.getFieldMaps();

        // Target field keys of the rule's field map; only the presence of the expenseitem key is
        // used below.
        Map<String, FieldMapItem> mappedKeys = new HashMap<>(10);
        for (FieldMapItem fieldItem : fieldMaps) {
            mappedKeys.put(fieldItem.getTargetFieldKey(), fieldItem);
        }

        BillEntityType entityType = this.getTgtMainType();
        String entityId = entityType.getName();

        // Headers of the target main entity created by this conversion.
        ExtendedDataEntity[] dataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(entityId);

        // Only daily or public reimbursement targets are adjusted; any other target type is left
        // as mapped.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) ||ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            // 报销单映射后处理
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject reimBill = dataEntity.getDataEntity();
                // Whether expenseitem is mapped depends only on the rule, so this gives the same
                // answer for every bill.
                if (mappedKeys.containsKey("expenseitem")) {
                    // 费用明细行遍历
                    DynamicObjectCollection expenseEntry = reimBill.getDynamicObjectCollection("expenseentryentity");
                    if (null == expenseEntry || expenseEntry.isEmpty()) {
                        continue;
                    }

                    for (DynamicObject detail : expenseEntry) {
                        if (null == detail) {
                            continue;
                        }
                        // 费用项目
                        DynamicObject expenseItem = detail.getDynamicObject("expenseitem");
                        // 遍历中如果没有“免核销发票”，或费用项目为空，则值无变化
                        if (!detail.containsProperty("isovercheck") || null == expenseItem
                            || !expenseItem.containsProperty("noinvoice")) {
                            continue;
                        }
                        // 遍历中赋值“免核销发票”属性值=“不需要开发票”取反
                        boolean isNoInvoice = expenseItem.getBoolean("noinvoice");
                        // The flag is the inverse of noinvoice, for example noinvoice true sets
                        // isovercheck false.
                        detail.set("isovercheck", !isNoInvoice);
                    }
                }
            }
        }
    }
}
