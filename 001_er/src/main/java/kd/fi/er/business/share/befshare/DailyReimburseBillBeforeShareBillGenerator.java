/*
 * Provides the daily reimbursement bill's part of before-share generation. getSelectProperties
 * lists the header, expense entry and rule entry fields to load, and lets extensions edit the list
 * before it is joined with commas. fillFields copies header cost data and turns each expense entry
 * into a wait entry, then gives the wait entries fresh ids. It copies the rule entries while
 * remapping their wait references to those ids, adds a link row back to the source, and builds the
 * done entries through ShareBillService. Extension hooks run after the rule copy and after the
 * done entries are built.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.share.ShareBillService;
import kd.fi.er.common.utils.Er;

public class DailyReimburseBillBeforeShareBillGenerator extends AbstractBeforeShareBillGenerator {

    public DailyReimburseBillBeforeShareBillGenerator(String entityName) {
        super(entityName);
    }

    @Override
    String getSelectProperties() {
        // The capacity is only an initial size; the list grows as names are added, including any
        // names that extensions add.
        List<String> preparePropertys = new ArrayList<>(58);
        //报销单头
        preparePropertys.add("autogenshare");
        preparePropertys.add("company");
        preparePropertys.add("applier");
        preparePropertys.add("org");
        preparePropertys.add("applierpositionstr");
        preparePropertys.add("costcompany");
        preparePropertys.add("costdept");
        preparePropertys.add("iscurrency");
        preparePropertys.add("currency");
        preparePropertys.add("billno");
        preparePropertys.add("sharerule");
        preparePropertys.add("sharemethod");
        preparePropertys.add("sharerule_startdate");
        preparePropertys.add("sharerule_enddate");

        //分录
        preparePropertys.add("expenseentryentity");
        // Each expense entry field below is copied into a wait entry by setFieldByDailyReimBOTP,
        // mostly under a name with a wait suffix.
        preparePropertys.add("expenseentryentity.entrycostcompany");
        preparePropertys.add("expenseentryentity.entrycostdept");
        preparePropertys.add("expenseentryentity.expenseitem");
        preparePropertys.add("expenseentryentity.std_project");
        preparePropertys.add("expenseentryentity.happendate");
        preparePropertys.add("expenseentryentity.entrycurrency");
        preparePropertys.add("expenseentryentity.exchangerate");
        preparePropertys.add("expenseentryentity.expenseamount");
        preparePropertys.add("expenseentryentity.currexpenseamount");
        preparePropertys.add("expenseentryentity.expeapproveamount");
        preparePropertys.add("expenseentryentity.expeapprovecurramount");
        preparePropertys.add("expenseentryentity.taxrate");
        preparePropertys.add("expenseentryentity.taxamount");
        preparePropertys.add("expenseentryentity.orientryamount");
        preparePropertys.add("expenseentryentity.remark");
        preparePropertys.add("expenseentryentity.is_special_invoice");
        preparePropertys.add("expenseentryentity.offset");
        preparePropertys.add("expenseentryentity.deductibletax");
        preparePropertys.add("expenseentryentity.invoiceno_entry");
        preparePropertys.add("expenseentryentity.invoicelink");
        preparePropertys.add("expenseentryentity.serialno_entry");
        preparePropertys.add("expenseentryentity.invoicetypeitem");
        preparePropertys.add("expenseentryentity.expensegoodsname");
        preparePropertys.add("expenseentryentity.taxclasscode");
        preparePropertys.add("expenseentryentity.airportconstructionfee");
        preparePropertys.add("expenseentryentity.itemfrom");
        preparePropertys.add("expenseentryentity.price");
        preparePropertys.add("expenseentryentity.expsharedamount");
        preparePropertys.add("expenseentryentity.curprice");
        preparePropertys.add("expenseentryentity.expquotetype");
        preparePropertys.add("expenseentryentity.std_entrycostcenter");
        preparePropertys.add("expenseentryentity.approvetax");


        //规则分录
        preparePropertys.add("expenseentryentity_rule");
        // Rule entry fields copied by fillFields; sharewaitid_comrule is loaded so it can be
        // remapped to a new wait id.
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
        // Although it sits after the rule fields, this is an expense entry field, read for
        // iteminoutamount_wait.
        preparePropertys.add("expenseentryentity.iteminoutamount");
        // The extension receives the entity name and this same list, so names it adds or removes
        // change what the base class loads.
        shareLogicPluginProxy.callReplace(logic -> {
            logic.handleLogicAfterGetPreparePropertys(entityName, preparePropertys);
            return null;
        });

        // The joined string becomes the select-property argument of the base class's load.
        return Er.join(preparePropertys, ",");
    }

    /**
     * 填充源单对应字段
     * @param dailyReimburseBill 日常费用报销单据
     */
    @Override
    void fillFields(DynamicObject shareBill, DynamicObject dailyReimburseBill) {

        // Wait entries must exist before the id loop below, which reads them and their
        // sourceentryid.
        setFieldByDailyReimBOTP(shareBill, dailyReimburseBill);
        shareBill.set("sharerule", dailyReimburseBill.get("sharerule"));
        shareBill.set("sharemethod", dailyReimburseBill.get("sharemethod"));
        shareBill.set("sharerule_startdate", dailyReimburseBill.get("sharerule_startdate"));
        shareBill.set("sharerule_enddate", dailyReimburseBill.get("sharerule_enddate"));

        //给sharewait_block重新生成id，重新设置分录对应id
        DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        int waitSize = waitEntries.size();
        // One new id is reserved per wait entry; with no wait entries, none are requested and the
        // loop below does nothing.
        long[] waitIds = DB.genLongIds("t_er_expensesharewait", waitSize);

        int i = 0;
        // Maps each source expense entry id to the new id of the wait entry built from it. For
        // example, expense entries 101 and 102 with new ids w1 and w2 give {101→w1, 102→w2}.
        Map<Long, Long> srcEntryIdAndId = new HashMap<>();
        // Ids are assigned in collection order, with i stepping through waitIds alongside the
        // entries.
        for (DynamicObject waitEntry : waitEntries) {
            long waitId = waitIds[i];
            waitEntry.set("id", waitId);
            srcEntryIdAndId.put(waitEntry.getLong("sourceentryid"), waitId);
            i++;
        }

        DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity_rule");
        DynamicObjectCollection srcEntries = dailyReimburseBill.getDynamicObjectCollection("expenseentryentity_rule");
        // One rule entry is added per source rule entry, in the same order; every field is copied
        // unchanged except the wait reference.
        for (DynamicObject srcEntry : srcEntries) {
            DynamicObject shareEntry = shareEntries.addNew();
            shareEntry.set("entrycostcompany_orgrule", srcEntry.get("entrycostcompany_orgrule"));
            shareEntry.set("entrycostdept_orgrule", srcEntry.get("entrycostdept_orgrule"));
            shareEntry.set("entryexpenseitem", srcEntry.get("entryexpenseitem"));
            shareEntry.set("std_entrycostcenter_crule", srcEntry.get("std_entrycostcenter_crule"));
            shareEntry.set("entrymonth_monthrule", srcEntry.get("entrymonth_monthrule"));
            shareEntry.set("std_project_comrule", srcEntry.get("std_project_comrule"));
            shareEntry.set("sharecurrency_comrule", srcEntry.get("sharecurrency_comrule"));
            shareEntry.set("shareamount_comrule", srcEntry.get("shareamount_comrule"));
            shareEntry.set("shareappamount_comrule", srcEntry.get("shareappamount_comrule"));
            shareEntry.set("sharewaitseq_comrule", srcEntry.get("sharewaitseq_comrule"));
            // On the source, this value is looked up as an expense entry id, so a rule pointing at
            // 101 ends up with w1. A value with no match in the map is stored as null.
            Long oldWaitId = srcEntry.getLong("sharewaitid_comrule");
            shareEntry.set("sharewaitid_comrule", srcEntryIdAndId.get(oldWaitId));
            shareEntry.set("sharerate_comrule", srcEntry.get("sharerate_comrule"));
        }

        // Extensions see the filled header, wait entries and rule entries, but not yet the link
        // row or the done entries.
        shareLogicPluginProxy.callReplace(iAfterHandleShareLogic -> {
            iAfterHandleShareLogic.handleLogicAfterFillFields(shareBill, dailyReimburseBill);
            return null;
        });

        //保存引单关系
        DynamicObjectCollection billHeads = shareBill.getDynamicObjectCollection("billhead_lk");
        Long srcTableId = EntityMetadataCache.loadTableDefine("er_dailyreimbursebill", "er_dailyreimbursebill").getTableId();
        DynamicObject billHead = billHeads.addNew();
        billHead.set("billhead_lk_stableid", srcTableId);
        billHead.set("billhead_lk_sbillid", dailyReimburseBill.getPkValue());
        billHead.set("billhead_lk_sid", dailyReimburseBill.getPkValue());
        billHead.set("seq", 1);
        // Done entries are built only after the wait entries, rule entries and link row are all in
        // place.
        ShareBillService.buildDoneEntry(shareBill);
        // Last extension hook before control returns to the base class, which then sets
        // sharecompany and saves.
        shareLogicPluginProxy.callReplace(iAfterHandleShareLogic -> {
            iAfterHandleShareLogic.handleLogicAfterBuildDoneEntry(shareBill);
            return null;
        });

    }

    /**
     * Copies the header cost fields and builds one wait entry per source expense entry, in source
     * order, each stamped with its source bill and entry.
     */
    private void setFieldByDailyReimBOTP(DynamicObject shareBill, DynamicObject reimburseBill) {
        //填充字段
        shareBill.set("costcompany", reimburseBill.get("costcompany"));
        shareBill.set("costdept", reimburseBill.get("costdept"));
        shareBill.set("iscurrency", reimburseBill.get("iscurrency"));
        shareBill.set("currency", reimburseBill.get("currency"));
        String sourceBillNo = reimburseBill.getString("billno");
        //反填报销分录，构建待分摊分录，引单
        DynamicObjectCollection srcEntries = reimburseBill.getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection waitEntries = shareBill.getDynamicObjectCollection("expenseentryentity_wait");
        for (DynamicObject srcEntry : srcEntries) {
            DynamicObject waitEntry = waitEntries.addNew();
            // An entry with no cost company, or below with no cost department, falls back to the
            // header value. For example, an entry without a department under a header department D
            // gets D.
            if (srcEntry.getDynamicObject("entrycostcompany") != null) {
                waitEntry.set("entrycostcompany_wait", srcEntry.getDynamicObject("entrycostcompany"));
            } else {
                waitEntry.set("entrycostcompany_wait", reimburseBill.getDynamicObject("costcompany"));
            }
            if (srcEntry.getDynamicObject("entrycostdept") != null) {
                waitEntry.set("entrycostdept_wait", srcEntry.getDynamicObject("entrycostdept"));
            } else {
                waitEntry.set("entrycostdept_wait", reimburseBill.getDynamicObject("costdept"));
            }
            // Every wait entry of one share bill carries the same source bill number.
            waitEntry.set("sourcebillno", sourceBillNo);
            waitEntry.set("expenseitem_wait", srcEntry.get("expenseitem"));
            waitEntry.set("std_project_wait", srcEntry.get("std_project"));
            waitEntry.set("happendate_wait", srcEntry.get("happendate"));
            waitEntry.set("entrycurrency_wait", srcEntry.get("entrycurrency"));
            waitEntry.set("exchangerate_wait", srcEntry.get("exchangerate"));
            waitEntry.set("expenseamount_wait", srcEntry.get("expenseamount"));
            waitEntry.set("currexpenseamount_wait", srcEntry.get("currexpenseamount"));
            waitEntry.set("expeapproveamount_wait", srcEntry.get("expeapproveamount"));
            waitEntry.set("expeapprovecurramount_w", srcEntry.get("expeapprovecurramount"));
            waitEntry.set("taxrate_wait", srcEntry.get("taxrate"));
            waitEntry.set("taxamount_wait", srcEntry.get("taxamount"));
            waitEntry.set("orientryamount_wait", srcEntry.get("orientryamount"));
            waitEntry.set("remark_wait", srcEntry.get("remark"));
            waitEntry.set("is_special_invoice_wait", srcEntry.get("is_special_invoice"));
            waitEntry.set("offset_wait", srcEntry.get("offset"));
            waitEntry.set("deductibletax_wait", srcEntry.get("deductibletax"));
            waitEntry.set("iteminoutamount_wait", srcEntry.get("iteminoutamount"));
            waitEntry.set("invoiceno_entry_wait", srcEntry.get("invoiceno_entry"));
            waitEntry.set("invoicelink_wait", srcEntry.get("invoicelink"));
            waitEntry.set("serialno_entry_wait", srcEntry.get("serialno_entry"));
            waitEntry.set("invoicetypeitem_wait", srcEntry.get("invoicetypeitem"));
            waitEntry.set("expensegoodsname_wait", srcEntry.get("expensegoodsname"));
            waitEntry.set("taxclasscode_wait", srcEntry.get("taxclasscode"));
            waitEntry.set("airportconstructionfee_w", srcEntry.get("airportconstructionfee"));
            waitEntry.set("itemfrom_wait", srcEntry.get("itemfrom"));
            waitEntry.set("price_wait", srcEntry.get("price"));
            // Unlike the fields around it, the already-shared amount goes to entrysharedamount
            // without the wait suffix.
            waitEntry.set("entrysharedamount", srcEntry.get("expsharedamount"));
            waitEntry.set("curprice_wait", srcEntry.get("curprice"));
            waitEntry.set("expquotetype_wait", srcEntry.get("expquotetype"));
            waitEntry.set("std_entrycostcenter_wait", srcEntry.get("std_entrycostcenter"));
            waitEntry.set("approvetax_wait", srcEntry.get("approvetax"));
            // srcbilltype, sourcebillid and sourceentryid point each row at its exact expense
            // entry; fillFields keys its new id map on sourceentryid.
            waitEntry.set("srcbilltype", "er_dailyreimbursebill");
            waitEntry.set("sourcebillid", reimburseBill.getPkValue());
            waitEntry.set("sourceentryid", srcEntry.getPkValue());
        }
    }
}
