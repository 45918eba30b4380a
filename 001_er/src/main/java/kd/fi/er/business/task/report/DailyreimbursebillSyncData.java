/*
 * Supplies the daily expense reimbursement bill's settings to the shared sync base class: the bill
 * type key, the select string, the alias-to-field map and a localized bill name. The select yields
 * one row per expense entry, repeating the header columns on each row and aliasing the entry id as
 * id. Each result row is therefore identified by an entry, not by the bill.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 同步费用报销单：每条费用明细一行（分录内码作为id），字段与对公报销单的同步相同，收款人取费用明细的报销人。
 */
public class DailyreimbursebillSyncData extends AbstrackSyncData {

    /**
     * The header id is aliased billid and the entry id takes the id alias, and a literal column
     * tags every row with the bill type. Header payamount is exposed as encashamount, which
     * matches the column name the travel bill reads from its own header.
     */
    private static final String ER_DAILYREIMBURSEBILL_SQL = "id as billid, creator, modifier, createtime, modifytime, auditdate,'er_dailyreimbursebill' as billtype,"
        + "billno, company, org, bizdate, applier, billstatus, currency, costdept, costcompany,"
        + "expenseentryentity.id as id, expenseentryentity.entrycostcompany as entrycostcompany, expenseentryentity.entrycostdept as entrycostdept, expenseentryentity.expenseitem as expenseitem,"
        + " expenseentryentity.std_project as stdproject, expenseentryentity.entrycurrency as oricurrency, expenseentryentity.expenseamount as orientryamount, expenseentryentity.currexpenseamount as entryamount,"
        + " expenseentryentity.expeapproveamount as orientryappamount, expenseentryentity.expeapprovecurramount as entryappamount, expenseentryentity.reimburser as reimburser,"
        + " expenseentryentity.happendate as happendate, payamount as encashamount, expenseentryentity.price as price, expenseentryentity.curprice as curprice, expenseentryentity.deductibletax as deductibletax, description";

    @Override
    protected String getBillType() {
        // Same key as the literal written into the billtype column of the select.
        return "er_dailyreimbursebill";
    }

    @Override
    protected String getSql() {
        return ER_DAILYREIMBURSEBILL_SQL;
    }

    @Override
    protected Map<String, String> getFieldMap() {
        // Every listed alias maps to a target property of the same name. Adding a column to the
        // select also needs an entry here to be stored.
        Map<String, String> map = new HashMap<>(32);
        List<String> list =
            Arrays.asList("billid", "creator", "modifier", "createtime", "auditdate", "modifytime", "id", "billno",
                "billstatus", "org", "billtype", "company", "bizdate", "applier", "expenseitem", "stdproject",
                "orientryamount", "entryamount", "orientryappamount", "entryappamount", "happendate", "oricurrency",
                "currency", "encashamount", "price", "curprice", "deductibletax", "description", "reimburser");
        // Each alias is its own target name, so renaming an alias in the select also changes the
        // target field it fills.
        for (String s : list) {
            map.put(s, s);
        }
        return map;
    }

    @Override
    protected String getBillName() {
        // Localized from the fi-er-business resource under key DailyreimbursebillSyncData_0.
        return ResManager.loadKDString("费用报销单", "DailyreimbursebillSyncData_0", "fi-er-business", new Object[0]);
    }

    @Override
    protected void deleteNotExist() {

    }

}
