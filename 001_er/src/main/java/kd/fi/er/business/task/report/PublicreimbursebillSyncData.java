/*
 * Supplies the public reimbursement bill details for the base sync: its bill type, a select list
 * that reads header fields and flattens each expense entry to one row keyed by the entry id, and a
 * field map. The select list gives each column the same alias the field map uses, so saveData
 * copies every alias into a target property of the same name.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class PublicreimbursebillSyncData extends AbstrackSyncData {

    /**
     * costcompany, costdept, entrycostcompany and entrycostdept are selected but left out of the
     * field map because saveData picks the entry-level or header-level cost company and department
     * itself; bizdate and applier also feed the date fields and the reimbursers entry.
     */
    private static final String ER_PUBLICREIMBURSEBILL_SQL = "id as billid, creator, modifier, createtime, modifytime, auditdate,'er_publicreimbursebill' as billtype,"
        + "billno, company, org, bizdate, applier, billstatus, currency, costdept, costcompany,"
        + "expenseentryentity.id as id, expenseentryentity.entrycostcompany as entrycostcompany, expenseentryentity.entrycostdept as entrycostdept, expenseentryentity.expenseitem as expenseitem,"
        + " expenseentryentity.std_project as stdproject, expenseentryentity.entrycurrency as oricurrency, expenseentryentity.expenseamount as orientryamount, expenseentryentity.currexpenseamount as entryamount,"
        + " expenseentryentity.expeapproveamount as orientryappamount, expenseentryentity.expeapprovecurramount as entryappamount, expenseentryentity.pubreimburser as reimburser,"
        + " expenseentryentity.happendate as happendate, payamount as encashamount, expenseentryentity.price as price, expenseentryentity.curprice as curprice, expenseentryentity.deductibletax as deductibletax, description";

    @Override
    protected String getBillType() {
        return "er_publicreimbursebill";
    }

    @Override
    protected String getSql() {
        return ER_PUBLICREIMBURSEBILL_SQL;
    }

    @Override
    protected Map<String, String> getFieldMap() {
        // Every name maps to itself, so adding a column means adding its alias both here and in
        // the select list.
        Map<String, String> map = new HashMap<>(32);
        List<String> list =
            Arrays.asList("billid", "creator", "modifier", "createtime", "auditdate", "modifytime", "id", "billno",
                "billstatus", "org", "billtype", "company", "bizdate", "applier", "expenseitem", "stdproject",
                "orientryamount", "entryamount", "orientryappamount", "entryappamount", "happendate", "oricurrency",
                "currency", "encashamount", "price", "curprice", "deductibletax", "description", "reimburser");
        for (String s : list) {
            map.put(s, s);
        }
        return map;
    }

    @Override
    protected String getBillName() {
        return ResManager.loadKDString("对公报销单", "PublicreimbursebillSyncData_0", "fi-er-business", new Object[0]);
    }

    @Override
    protected void deleteNotExist() {

    }

}
