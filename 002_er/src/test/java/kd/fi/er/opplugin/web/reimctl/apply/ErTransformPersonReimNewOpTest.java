package kd.fi.er.opplugin.web.reimctl.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ErTransformPersonReimNewOpTest {

    private DynamicObject company;
    private DynamicObject employee;
    private DynamicObject currency;

    @Before
    public void setUp() {
        Ops.reset();
        company = Ops.stored("bos_org", 10L, "name", "公司A", "enable", "1");
        employee = Ops.stored("bos_user", 20L, "name", "张三");
        currency = Ops.stored("bd_currency", 1L, "name", "人民币");
        // the year of a quota row is a text field
        EntityMetadataCache.getDataEntityType("er_reimctlapplybill").getOrCreateEntryType("reimctlentryentity")
                .registerProperty("reimctldatayear", String.class, null, false);
    }

    private DynamicObject apply(long id, String ctlMethod, String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject bill = Ops.entity("er_reimctlapplybill", id);
        bill.set("billno", "Q" + id);
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("entrycompany", company);
        row.set("entryemployee", employee);
        row.set("entrycostcompany", company);
        row.set("entrycurrency", currency);
        row.set("expenseitem", Ops.stored("er_expenseitemedit", 30L, "name", "交通费", "reimburseamountctlmethod", ctlMethod));
        row.set("expenseamount", new BigDecimal("500"));
        row.set("entryeffectivedate", f.parse(from));
        row.set("entryduedate", f.parse(to));
        bill.getDynamicObjectCollection("reimctlentryentity");
        return bill;
    }

    /** A monthly quota from November to February is split into one row per year, each month holding the quota. */
    @Test
    public void aPeriodIsSplitIntoYearsWithAQuotaPerMonth() throws Exception {
        DynamicObject bill = apply(1L, "B", "2023-11-05", "2024-02-20");
        OperationResult result = Ops.operate(ErTransformPersonReimNewOp.class, "er_reimctlapplybill", "submit", "submit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("reimctlentryentity");
        assertEquals(2, rows.size());
        assertEquals("2023", rows.get(0).getString("reimctldatayear"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("reimctlmonth10")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("reimctlmonth11")));
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(0).getBigDecimal("reimctltotalamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(1).getBigDecimal("reimctltotalamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("reimctlmonth3")));
    }

    @Test
    public void twoApplicationsForTheSameMonthClash() throws Exception {
        OperationResult result = Ops.operate(ErTransformPersonReimNewOp.class, "er_reimctlapplybill", "submit", "submit",
                apply(2L, "B", "2024-01-01", "2024-01-31"), apply(3L, "B", "2024-01-10", "2024-02-10"));
        assertEquals(Arrays.asList("申请明细第1行与单据“Q2”第1行存在相同的有效期间，请修改后提交。"), Ops.messages(result));
    }
}
