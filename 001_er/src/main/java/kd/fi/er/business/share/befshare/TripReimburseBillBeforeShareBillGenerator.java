/*
 * Builds the share bill's candidate rows, share rules, source link and share detail rows from a
 * trip reimbursement bill. getSelectProperties lists the reimbursement fields to load as one
 * comma-separated string, and a share-logic plugin may edit the list first. fillFields then fills
 * the share bill in a fixed order: header and grouped candidate rows through setFieldByReimBOTP,
 * then the share-rule header and rows, a plugin hook, one source-link row, the detail rows, and a
 * final plugin hook. The candidate rows merge each trip row's expense lines that share currency,
 * tax rate and offset flag, and sum their amount fields.
 */
package kd.fi.er.business.share.befshare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.common.utils.Er;

/**
 * Works only through the two package-level hooks it overrides plus private helpers; entityName and
 * shareLogicPluginProxy are inherited and used in both hooks.
 */
public class TripReimburseBillBeforeShareBillGenerator extends AbstractBeforeShareBillGenerator {

    /**
     * The entity name is handed to the parent; this class later reads it for the plugin hook on
     * the property list and to load the source table definition for the link row.
     */
    public TripReimburseBillBeforeShareBillGenerator(String entityName) {
        super(entityName);
    }

    /**
     * Collects every field that fillFields and setFieldByReimBOTP read, so a field used there but
     * missing here would not be loaded; the 58 is only an initial capacity, and the list grows
     * past it.
     */
    @Override
    String getSelectProperties() {

        List<String> preparePropertys = new ArrayList<String>(58);
        preparePropertys.add("costcompany");// 费用承担公司
        preparePropertys.add("costdept");// 费用承担部门
        preparePropertys.add("iscurrency"); // 是否外币
        preparePropertys.add("currency"); // 币别
        preparePropertys.add("billno");// 单据编号
        // These trip-row fields supply the expense item, trip reason and start date repeated on
        // every candidate row built from that trip row.
        preparePropertys.add("tripentry.tripexpenseitem");// 报销明细-费用项目
        preparePropertys.add("tripentry.std_project");// 出差事由
        preparePropertys.add("tripentry.startdate");// 发生时间
        preparePropertys.add("tripentry.expsharedamount");// 分摊金额
        // The undotted names that follow, such as entrycurrency, taxrate, offset and the amounts,
        // are read from these nested expense lines when they are grouped and summed.
        preparePropertys.add("tripentry.entryentity"); //差旅费用

        preparePropertys.add("entrycurrency");// 币别
        preparePropertys.add("exchangerate"); // 汇率
        preparePropertys.add("orientryamount"); // 报销金额
        preparePropertys.add("entryamount"); // 报销本位币金额

        preparePropertys.add("orientryappamount"); // 报销审批金额
        preparePropertys.add("entryappamount"); // 报销审批本位币金额
        preparePropertys.add("taxrate"); // 税率（%）
        preparePropertys.add("taxamount"); // 税额
        preparePropertys.add("notaxamount"); // 未税金额
        preparePropertys.add("comment"); // 备注
        preparePropertys.add("offset");// 是否冲销
        preparePropertys.add("deductibletax"); // 抵扣可用（进项税转出）
        preparePropertys.add("invoiceno_entry"); // 发票号码
        preparePropertys.add("invoicelink"); // 发票代码
        preparePropertys.add("taxclasscode"); // 税收分类编码
        preparePropertys.add("price"); // 差补标准
        preparePropertys.add("expsharedamount");// 分摊金额
        preparePropertys.add("curprice"); // 币别（差补标准）
        preparePropertys.add("detailquotetype"); // 报价方式
        preparePropertys.add("travelcostcenter"); // 成本中心（差补标准）
        preparePropertys.add("approvetax"); //进项税转出
        // Per-trip-row cost company and department; when a trip row leaves them empty, the header
        // costcompany and costdept are used instead.
        preparePropertys.add("entrycostcompany"); // 费用承担公司
        preparePropertys.add("entrycostdept"); // 费用承担部门
        preparePropertys.add("autogenshare");//自动生成分摊规则

        preparePropertys.add("company");// 申请公司
        preparePropertys.add("applier"); // 申请人
        preparePropertys.add("org"); // 部门
        preparePropertys.add("applierpositionstr"); // 申请岗位
        preparePropertys.add("billno");
        // Share rule, method and period are copied as-is onto the share bill header in fillFields.
        preparePropertys.add("sharerule");//预提分摊规则
        preparePropertys.add("sharemethod");

        preparePropertys.add("sharerule_startdate");//预提单分摊规则-分摊开始日期
        preparePropertys.add("sharerule_enddate");//预提单分摊规则-分摊结束日期

        // Rule-row fields copied one to one into the share bill's expenseentryentity_rule rows.
        preparePropertys.add("expenseentryentity_rule.entrycostcompany_orgrule");
        preparePropertys.add("expenseentryentity_rule.entrycostdept_orgrule");
        preparePropertys.add("expenseentryentity_rule.entryexpenseitem");
        preparePropertys.add("expenseentryentity_rule.std_entrycostcenter_crule");
        preparePropertys.add("expenseentryentity_rule.entrymonth_monthrule");
        preparePropertys.add("expenseentryentity_rule.std_project_comrule");

        preparePropertys.add("expenseentryentity_rule.sharecurrency_comrule");
        preparePropertys.add("expenseentryentity_rule.shareamount_comrule");
        preparePropertys.add("expenseentryentity_rule.shareappamount_comrule");
        preparePropertys.add("expenseentryentity_rule.sharewaitseq_comrule");
        preparePropertys.add("expenseentryentity_rule.sharewaitid_comrule");
        preparePropertys.add("expenseentryentity_rule.sharerate_comrule");
        // Each sd-prefixed detail field maps to a share-bill detail field, mostly the same name
        // without the prefix.
        preparePropertys.add("sharedetailentry");
        preparePropertys.add("sharedetailentry.sdexpenseamount");
        preparePropertys.add("sharedetailentry.sdcurrexpenseamount");
        preparePropertys.add("sharedetailentry.sdremark");
        preparePropertys.add("sharedetailentry.sdentrycurrency");
        preparePropertys.add("sharedetailentry.sdorientryamount");
        preparePropertys.add("sharedetailentry.sdstd_entrycostcenter");
        preparePropertys.add("sharedetailentry.lkwaitentryid");
        preparePropertys.add("sharedetailentry.sddeductibletax");
        preparePropertys.add("sharedetailentry.sdinvoicelink");
        preparePropertys.add("sharedetailentry.sdinvoiceno_entry");
        preparePropertys.add("sharedetailentry.sdinvoicetypeitem");
        preparePropertys.add("sharedetailentry.sdinvoicetypeiditem");
        preparePropertys.add("sharedetailentry.sdserialno_entry");
        preparePropertys.add("sharedetailentry.sdentrycostdept");
        preparePropertys.add("sharedetailentry.sdentrycostcompany");
        preparePropertys.add("sharedetailentry.sdhappendate");
        preparePropertys.add("sharedetailentry.sdexpenseitem");
        preparePropertys.add("sharedetailentry.sdsharerate");
        preparePropertys.add("sharedetailentry.sdprice");
        preparePropertys.add("sharedetailentry.sdcurprice");
        preparePropertys.add("sharedetailentry.sdexpeapproveamount");
        preparePropertys.add("sharedetailentry.sdexpeapprovecurramount");
        preparePropertys.add("sharedetailentry.sdapprovetax");
        preparePropertys.add("sharedetailentry.sdquotetype");
        preparePropertys.add("sharedetailentry.sdexchangerate");
        preparePropertys.add("sharedetailentry.sdairportconstructionfee");
        preparePropertys.add("sharedetailentry.sditemfrom");
        preparePropertys.add("sharedetailentry.sdexpensegoodsname");
        preparePropertys.add("sharedetailentry.sdoffset");
        preparePropertys.add("sharedetailentry.sdtaxamount");
        preparePropertys.add("sharedetailentry.sdtaxrate");
        preparePropertys.add("sharedetailentry.sdtaxclasscode");
        preparePropertys.add("sharedetailentry.sdstd_project");
        preparePropertys.add("sharedetailentry.sdentrymonth");
        preparePropertys.add("sharedetailentry.sdis_special_invoice");
        // Summed per group into iteminoutamount_wait.
        preparePropertys.add("iteminoutamount");
        // The plugin gets the live list before it is joined, so anything it adds or removes
        // changes the returned select string; the lambda returns null only because callReplace
        // takes a function.
        shareLogicPluginProxy.callReplace(iAfterHandleShareLogic -> {
            iAfterHandleShareLogic.handleLogicAfterGetPreparePropertys(entityName, preparePropertys);
            return null;
        });
        // Produces one string such as "costcompany,costdept,..." in list order, with no
        // de-duplication here.
        return Er.join(preparePropertys, ",");
    }

    /**
     * The candidate rows are built first, and the first plugin hook runs before the link and
     * detail rows exist. A plugin there sees only header, candidate and rule data, while the last
     * hook sees the finished bill.
     */
    @Override
    void fillFields(DynamicObject shareBill, DynamicObject reimburseBill) {
        // BOTP的联动
        setFieldByReimBOTP(shareBill, reimburseBill);
        // Share-rule header fields are copied after the candidate rows, so the grouping code never
        // reads them.
        shareBill.set("sharerule", reimburseBill.get("sharerule"));
        shareBill.set("sharemethod", reimburseBill.get("sharemethod"));
        shareBill.set("sharerule_startdate", reimburseBill.get("sharerule_startdate"));
        shareBill.set("sharerule_enddate", reimburseBill.get("sharerule_enddate"));

        // Adds one share-bill rule row per source rule row; with no source rows, no rule rows are
        // added.
        for (DynamicObject entryentity : reimburseBill.getDynamicObjectCollection("expenseentryentity_rule")) {
            DynamicObject etyentity = shareBill.getDynamicObjectCollection("expenseentryentity_rule").addNew();
            etyentity.set("entrycostcompany_orgrule", entryentity.get("entrycostcompany_orgrule"));
            etyentity.set("entrycostdept_orgrule", entryentity.get("entrycostdept_orgrule"));
            etyentity.set("std_entrycostcenter_crule", entryentity.get("std_entrycostcenter_crule"));
            etyentity.set("entrymonth_monthrule", entryentity.get("entrymonth_monthrule"));
            etyentity.set("std_project_comrule", entryentity.get("std_project_comrule"));
            etyentity.set("shareamount_comrule", entryentity.get("shareamount_comrule"));
            etyentity.set("shareappamount_comrule", entryentity.get("shareappamount_comrule"));
            etyentity.set("sharerate_comrule", entryentity.get("sharerate_comrule"));
        }
        // Runs after header, candidate and rule rows are filled, but before the source link and
        // detail rows are added.
        shareLogicPluginProxy.callReplace(iAfterHandleShareLogic -> {
            iAfterHandleShareLogic.handleLogicAfterFillFields(shareBill, reimburseBill);
            return null;
        });


        // The link collection records which bill this share bill came from.
        final DynamicObjectCollection billHeads = shareBill.getDynamicObjectCollection("billhead_lk");
        //源单
        Long srcTableId = EntityMetadataCache.loadTableDefine(entityName, entityName).getTableId();
        // Exactly one link row is added for each call; both the source bill id and the source id
        // hold the reimbursement bill's primary key.
        DynamicObject bilHead = billHeads.addNew();
        // The table id comes from the metadata of entityName, the same entity the properties were
        // selected from.
        bilHead.set("billhead_lk_stableid", srcTableId);
        bilHead.set("billhead_lk_sbillid", reimburseBill.getPkValue());
        bilHead.set("billhead_lk_sid", reimburseBill.getPkValue());
        // Seq is fixed at 1 because this is the only link row added here.
        bilHead.set("seq", 1);

        // Each source detail row becomes one share-bill expenseentryentity row in the same order.
        // No grouping or summing happens, unlike the candidate rows.
        DynamicObjectCollection srcShareDetailEntries = reimburseBill.getDynamicObjectCollection("sharedetailentry");
        DynamicObjectCollection shareDetailEntries = shareBill.getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject srcShareDetailEntry : srcShareDetailEntries) {
            DynamicObject shareDetailEntry = shareDetailEntries.addNew();
            shareDetailEntry.set("expenseamount", srcShareDetailEntry.get("sdexpenseamount"));// 报销金额
            shareDetailEntry.set("currexpenseamount", srcShareDetailEntry.get("sdcurrexpenseamount"));// 报销本位币金额
            shareDetailEntry.set("remark", srcShareDetailEntry.get("sdremark"));// 备注
            shareDetailEntry.set("entrycurrency", srcShareDetailEntry.get("sdentrycurrency"));// 币别
            shareDetailEntry.set("orientryamount", srcShareDetailEntry.get("sdorientryamount"));// 费用金额
            // This field keeps its sd prefix on the target, unlike most others in this loop.
            shareDetailEntry.set("sdstd_entrycostcenter", srcShareDetailEntry.get("sdstd_entrycostcenter"));// 成本中心
            // Copied unchanged so each detail row keeps pointing at the candidate-row id it was
            // linked to on the reimbursement bill.
            shareDetailEntry.set("lkwaitentryid", srcShareDetailEntry.get("lkwaitentryid"));
            shareDetailEntry.set("deductibletax", srcShareDetailEntry.get("sddeductibletax"));// 抵扣可用（进项税转出）
            shareDetailEntry.set("invoicelink", srcShareDetailEntry.get("sdinvoicelink"));// 发票代码
            shareDetailEntry.set("invoiceno_entry", srcShareDetailEntry.get("sdinvoiceno_entry"));// 发票号码
            shareDetailEntry.set("invoicetypeitem", srcShareDetailEntry.get("sdinvoicetypeitem"));// 税务风险项目
            shareDetailEntry.set("invoicetypeiditem", srcShareDetailEntry.get("sdinvoicetypeiditem"));// 税务风险条目
            shareDetailEntry.set("serialno_entry", srcShareDetailEntry.get("sdserialno_entry"));// 序号
            shareDetailEntry.set("entrycostdept", srcShareDetailEntry.get("sdentrycostdept"));// 费用承担部门
            shareDetailEntry.set("entrycostcompany", srcShareDetailEntry.get("sdentrycostcompany"));// 费用承担公司
            shareDetailEntry.set("happendate", srcShareDetailEntry.get("sdhappendate"));// 发生时间
            shareDetailEntry.set("expenseitem", srcShareDetailEntry.get("sdexpenseitem"));// 费用项目
            shareDetailEntry.set("sharerate", srcShareDetailEntry.get("sdsharerate"));// 分摊比例（%）
            shareDetailEntry.set("price", srcShareDetailEntry.get("sdprice"));// 差补标准
            shareDetailEntry.set("curprice", srcShareDetailEntry.get("sdcurprice"));// 币别（差补标准）
            shareDetailEntry.set("expeapproveamount", srcShareDetailEntry.get("sdexpeapproveamount"));// 审批金额
            shareDetailEntry.set("expeapprovecurramount", srcShareDetailEntry.get("sdexpeapprovecurramount"));// 审批本位币金额
            shareDetailEntry.set("approvetax", srcShareDetailEntry.get("sdapprovetax"));// 进项税转出
            // The source sdquotetype lands in a differently named target field, expquotetype.
            shareDetailEntry.set("expquotetype", srcShareDetailEntry.get("sdquotetype"));// 报价方式
            shareDetailEntry.set("exchangerate", srcShareDetailEntry.get("sdexchangerate"));// 汇率
            shareDetailEntry.set("airportconstructionfee", srcShareDetailEntry.get("sdairportconstructionfee"));// 机建费
            shareDetailEntry.set("itemfrom", srcShareDetailEntry.get("sditemfrom"));// 费用项目来源
            shareDetailEntry.set("expensegoodsname", srcShareDetailEntry.get("sdexpensegoodsname"));// 报销货物服务项目名称
            shareDetailEntry.set("offset", srcShareDetailEntry.get("sdoffset"));// 是否冲销
            shareDetailEntry.set("taxamount", srcShareDetailEntry.get("sdtaxamount"));// 税额
            shareDetailEntry.set("taxrate", srcShareDetailEntry.get("sdtaxrate"));// 税率（%）
            shareDetailEntry.set("taxclasscode", srcShareDetailEntry.get("sdtaxclasscode"));// 税收分类编码
            shareDetailEntry.set("std_project", srcShareDetailEntry.get("sdstd_project"));// 出差事由
            shareDetailEntry.set("entrymonth", srcShareDetailEntry.get("sdentrymonth"));// 分摊期间
            shareDetailEntry.set("is_special_invoice", srcShareDetailEntry.get("sdis_special_invoice"));// 是否专用发票
        }
        // Final hook, after every collection has been filled, so a plugin can adjust the complete
        // share bill.
        shareLogicPluginProxy.callReplace(iAfterHandleShareLogic -> {
            iAfterHandleShareLogic.handleLogicAfterBuildDoneEntry(shareBill);
            return null;
        });
    }

    /**
     * 从差旅报销单的行程分录带到费用预提单的候选项
     */
    private void setFieldByReimBOTP(DynamicObject shareBill, DynamicObject reimburseBill) {
        // 头带头
        shareBill.set("costcompany", reimburseBill.get("costcompany"));
        shareBill.set("costdept", reimburseBill.get("costdept"));

        // The currency flag and header currency are copied together so the share bill keeps the
        // reimbursement bill's foreign-currency setting.
        shareBill.set("iscurrency", reimburseBill.get("iscurrency"));
        shareBill.set("currency", reimburseBill.get("currency"));

        // Candidate rows are built per trip row, and then per group of that trip row's expense
        // lines.
        final DynamicObjectCollection tripEntrys = reimburseBill.getDynamicObjectCollection("tripentry");
        final DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        // The seq counter runs across all trip rows and does not restart per trip row. A first
        // trip row giving 2 groups gets seq 1 and 2, and a second giving 1 group gets seq 3.
        int i = 1;
        for (DynamicObject tripEntry : tripEntrys) {
            DynamicObjectCollection entryentitys = tripEntry.getDynamicObjectCollection("entryentity");
            // 同一个币别的科目的相同税率和是否冲销的单据行进行合并。
            //将币别、税率、是否冲销拼成key，作为预提单费用明细行的行识标
            Map<String, List<DynamicObject>> grp = entryentitys.stream()
                    .collect(Collectors.groupingBy(entry -> {
                        // The currency's primary key, not the object, goes into the key so rows
                        // with the same currency compare equal.
                        Object currencyId = entry.getDynamicObject("entrycurrency").getPkValue();
                        Object taxrate = entry.get("taxrate");
                        Object offset = entry.get("offset");
                        // A line with currency id 100, tax rate 6 and offset false gets key
                        // "100,6,false". The parts are formatted with toString, so tax rates 6 and
                        // 6.00 give different keys and different groups.
                        return String.format("%s,%s,%s", currencyId, taxrate, offset);
                    }));

            // groupingBy collects into a hash map, so groups from one trip row get their seq
            // numbers in map iteration order, not in the order of the lines.
            for (Map.Entry<String, List<DynamicObject>> entrySet : grp.entrySet()) {
                List<DynamicObject> entrys = entrySet.getValue();
                // The first line of a group supplies every unsummed value, such as currency,
                // exchange rate, tax rate, remark, invoice fields and cost center. Differing
                // values on later lines of the group do not reach the candidate row.
                DynamicObject entryentity = entrys.get(0);
                DynamicObject expenseentryentity_waits = waitEntries.addNew();
                expenseentryentity_waits.set("seq", i);

                // Trip-row cost company wins; the header cost company is the fallback when the
                // trip row has none.
                if (tripEntry.getDynamicObject("entrycostcompany") != null) {
                    expenseentryentity_waits.set("entrycostcompany_wait", tripEntry.getDynamicObject("entrycostcompany"));
                } else {
                    expenseentryentity_waits.set("entrycostcompany_wait", reimburseBill.get("costcompany"));
                }

                // The same fallback rule applies for the cost department.
                if (tripEntry.getDynamicObject("entrycostdept") != null) {
                    expenseentryentity_waits.set("entrycostdept_wait", tripEntry.getDynamicObject("entrycostdept"));
                } else {
                    expenseentryentity_waits.set("entrycostdept_wait", reimburseBill.get("costdept"));
                }
                // Source tracking: sourceentryid is the trip-row id, so when a trip row splits
                // into several groups, all its candidate rows share the same sourceentryid.
                expenseentryentity_waits.set("srcbilltype", "er_tripreimbursebill");
                expenseentryentity_waits.set("sourcebillid", reimburseBill.getPkValue());
                expenseentryentity_waits.set("sourceentryid", tripEntry.getPkValue());
                expenseentryentity_waits.set("sourcebillno", reimburseBill.get("billno"));

                // These trip-level values are repeated on each group row from the same trip row.
                expenseentryentity_waits.set("expenseitem_wait", tripEntry.get("tripexpenseitem"));
                expenseentryentity_waits.set("std_project_wait", tripEntry.get("std_project"));
                expenseentryentity_waits.set("happendate_wait", tripEntry.get("startdate"));
                expenseentryentity_waits.set("entrycurrency_wait", entryentity.get("entrycurrency"));
                expenseentryentity_waits.set("exchangerate_wait", entryentity.get("exchangerate"));
                //同组分录的金额类字段累加处理
                expenseentryentity_waits.set("expenseamount_wait", sum(entrys, "orientryamount"));
                expenseentryentity_waits.set("currexpenseamount_wait", sum(entrys, "entryamount"));
                expenseentryentity_waits.set("expeapproveamount_wait", sum(entrys, "orientryappamount"));
                expenseentryentity_waits.set("expeapprovecurramount_w", sum(entrys, "entryappamount"));
                expenseentryentity_waits.set("taxrate_wait", entryentity.get("taxrate"));
                expenseentryentity_waits.set("taxamount_wait", sum(entrys, "taxamount"));
                // orientryamount_wait takes the summed notaxamount, the untaxed total, not the
                // summed orientryamount.
                expenseentryentity_waits.set("orientryamount_wait", sum(entrys, "notaxamount"));
                expenseentryentity_waits.set("remark_wait", entryentity.get("comment"));
                expenseentryentity_waits.set("offset_wait", entryentity.get("offset"));
                expenseentryentity_waits.set("deductibletax_wait", sum(entrys, "deductibletax"));
                expenseentryentity_waits.set("iteminoutamount_wait", sum(entrys, "iteminoutamount"));
                expenseentryentity_waits.set("invoiceno_entry_wait", entryentity.get("invoiceno_entry"));
                expenseentryentity_waits.set("invoicelink_wait", entryentity.get("invoicelink"));
                expenseentryentity_waits.set("taxclasscode_wait", entryentity.get("taxclasscode"));
                // Price and its currency field go through the same summing as the amounts, rather
                // than being taken from the first line.
                expenseentryentity_waits.set("price_wait", sum(entrys, "price"));
                // The trip row's shared amount is copied whole, not split, onto each of its group
                // rows.
                expenseentryentity_waits.set("entrysharedamount", tripEntry.get("expsharedamount"));
                expenseentryentity_waits.set("curprice_wait", sum(entrys, "curprice"));
                expenseentryentity_waits.set("expquotetype_wait", entryentity.get("detailquotetype"));
                expenseentryentity_waits.set("std_entrycostcenter_wait", entryentity.get("travelcostcenter"));
                expenseentryentity_waits.set("approvetax_wait", sum(entrys, "approvetax"));
                // Advances once per candidate row, so seq stays unique across the whole share
                // bill.
                i++;
            }
        }
    }

    /**
     * Adds the named BigDecimal field over all rows and skips rows where it is null. An empty list
     * returns BigDecimal.ZERO, so the result is never null. Values 10, null and 5 give 15.
     */
    private BigDecimal sum(List<DynamicObject> entrys, String oriamount) {
        BigDecimal oriamt = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            BigDecimal entrysum = entry.getBigDecimal(oriamount);
            if (entrysum != null) {
                oriamt = oriamt.add(entrysum);
            }
        }
        return oriamt;
    }
}
