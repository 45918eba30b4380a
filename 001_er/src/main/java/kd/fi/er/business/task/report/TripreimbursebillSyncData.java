/*
 * Gives the shared sync base class the travel reimbursement bill's type key, select string, field
 * map and localized name. Rows come from the detail entries nested under each trip entry. A bill
 * with two trips of three details each therefore yields six rows that share the same header
 * values.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 同步差旅报销单：每条差旅明细（行程分录下的明细）一行，明细内码作为id；费用承担公司、部门取明细上的，
 * 付现金额取单据头的encashamount。
 */
public class TripreimbursebillSyncData extends AbstrackSyncData {

    /**
     * The two-level path tripentry.entryentity reaches the nested detail rows; the travel expense
     * item and happen date are renamed to the same aliases the daily bill uses, expenseitem and
     * happendate.
     */
    private static final String ER_TRIPREIMBURSEBILL_SQL = "id as billid, creator, modifier, createtime, modifytime, auditdate,'er_tripreimbursebill' as billtype,"
        + "billno, company, org, bizdate, applier, billstatus, currency, costdept, costcompany,"
        + "tripentry.entryentity.id as id, tripentry.entryentity.travelcostcompany as entrycostcompany, tripentry.entryentity.travelcostdept as entrycostdept,"
        + " tripentry.entryentity.travelexpenseitem as expenseitem, tripentry.entryentity.entrycurrency as oricurrency,"
        + " tripentry.entryentity.orientryappamount as orientryappamount, tripentry.entryentity.entryappamount as entryappamount,"
        + " tripentry.entryentity.travelhappendate as happendate, encashamount, description";

    @Override
    protected String getBillType() {
        return "er_tripreimbursebill";
    }

    @Override
    protected String getSql() {
        return ER_TRIPREIMBURSEBILL_SQL;
    }

    @Override
    protected Map<String, String> getFieldMap() {
        Map<String, String> map = new HashMap<>(32);
        // Fewer aliases than the daily bill: no price, tax, project or reimburser columns are
        // mapped.
        List<String> list =
            Arrays.asList("billid", "creator", "modifier", "createtime", "auditdate", "modifytime", "id", "billno",
                "billstatus", "org", "billtype", "company", "bizdate", "applier", "expenseitem",
                "orientryappamount", "entryappamount", "happendate", "oricurrency",
                "currency", "encashamount", "description");
        for (String s : list) {
            map.put(s, s);
        }
        return map;
    }

    @Override
    protected String getBillName() {
        // Localized under resource key TripreimbursebillSyncData_0.
        return ResManager.loadKDString("差旅报销单", "TripreimbursebillSyncData_0", "fi-er-business", new Object[0]);
    }

    @Override
    protected void deleteNotExist() {

    }
}
