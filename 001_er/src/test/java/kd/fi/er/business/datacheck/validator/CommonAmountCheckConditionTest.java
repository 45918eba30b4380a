/*
 * Applies the static validator functions of CommonAmountCheckCondition to bills loaded from an
 * in-memory store; each validator returns a message when its check fails and null when it passes.
 * The store and caches are reset before every test, so configuration one test loads, such as the
 * allowed difference, cannot leak into another.
 */
package kd.fi.er.business.datacheck.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.runner.JsonData;
import kd.bos.stub.runner.Runner;

/**
 * The amount checks of the data check: a payee row's local amount may differ from its recalculation by the allowed
 * difference (0.1, or the configured one); unpaid plus paid must equal the cash amount, on the head and on each row.
 */
public class CommonAmountCheckConditionTest {

    @Before
    public void data() {
        // Clears earlier tests' store and cached state before bill 11 is loaded.
        Runner.reset();
        AppCache.clear();
        // Bill 11's payee row: 100.00 × 7.1 = 710.00 against a stored 710.20, a difference of
        // 0.20. Its unpaid 690.00 + paid 10.20 = 700.20 ≠ 710.20. The head's 700.00 + 10.20 =
        // 710.20 equals payamount.
        JsonData.loadStore(JSON.parseObject("{'bd_currency':[{'id':1,'sign':'¥','amtprecision':2}],"
                + "'er_dailyreimbursebill':[{'id':11,'currency':{'@ref':'bd_currency','id':1},"
                + "'payamount':710.20,'payedamount':10.20,'notpayamount':700.00,"
                + "'accountentry':[{'id':111,'orireceiveamount':100.00,'accexchangerate':7.1,'accquotetype':'0',"
                + "'receiveamount':710.20,'accpayedamount':10.20,'accnotpayamount':690.00}]}]}"));
    }

    @Test
    public void thePayeeRowsLocalAmountMayDifferOnlyByTheAllowedDifference() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "er_dailyreimbursebill");

        // Under the default allowed difference of 0.1, the 0.20 gap fails.
        assertEquals("收款信息分录第1行，收款金额本位币¥710.2，实际计算收款金额本位币“¥710”存在较大误差。",
                CommonAmountCheckCondition.accountEntryAmtValidator.apply(bill));

        // Loads an allowed difference of 0.5 and clears both caches so the validator reads it;
        // 0.20 ≤ 0.5, so the check passes.
        JsonData.loadStore(JSON.parseObject("{'er_stdconfig':[{'id':1,'key':'accentryDiffRange','value':'0.5'}]}"));
        kd.bos.cache.ThreadCache.clear();
        AppCache.clear();
        assertNull(CommonAmountCheckCondition.accountEntryAmtValidator.apply(bill));
    }

    @Test
    public void unpaidAndPaidMustMakeTheCashAmountOnTheHeadAndEachRow() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "er_dailyreimbursebill");

        // The head balances, so the failing row is reported.
        assertEquals("收款信息分录第1行，未付金额本位币¥690与已付金额本位币¥10.2之和，不等于收款金额本位币¥710.2。",
                CommonAmountCheckCondition.payOrNotAmtValidator.apply(bill));

        // The head now sums 600.00 + 10.20 = 610.20 ≠ 710.20. The row still fails, yet the head
        // message comes back, so the head is checked first.
        bill.set("notpayamount", new java.math.BigDecimal("600.00"));
        assertEquals("单头未付金额加已付金额不等于付现金额。", CommonAmountCheckCondition.payOrNotAmtValidator.apply(bill));
    }

    @Test
    public void theLocalWithholdingTaxIsHeldToTheLocalTotalOfTheRow() {
        // Bill 12's cost company 10 has an enabled world config with withholding tax set to '1';
        // the row holds a local withholding tax of 60.00 against a currexpenseamount of 50.00.
        JsonData.loadStore(JSON.parseObject("{'bos_org':[{'id':10,'name':'C'}],"
                + "'er_worldconfig':[{'id':1,'number':'W1','createorg':{'@ref':'bos_org','id':10},'enable':true,'withholdingtax':'1','calwithholdingtaxtype':'0'}],"
                + "'er_dailyreimbursebill':[{'id':12,'costcompany':{'@ref':'bos_org','id':10},"
                + "'expenseentryentity':[{'id':121,'expeapproveamount':100.00,'expenseamount':100.00,'expeapprovecurramount':700.00,"
                + "'currexpenseamount':50.00,'withholdingtaxamount':10.00,'curwithholdingtaxamount':60.00}]}]}"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(12L, "er_dailyreimbursebill");
        // the local total of this entry type has no alias, so its value is the row's currexpenseamount
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty curTotal = bill
                .getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperty("expeapprovecurramount");
        // Changes type metadata shared by every bill of this entry; the finally block puts the
        // alias back to null so later tests see it unchanged.
        curTotal.setAlias("");
        try {
            assertEquals("expenseentryentity第1行“curwithholdingtaxamount”超出“currexpenseamount”，请修改。",
                    CommonAmountCheckCondition.whTaxCantMoreThanTotalAmountValidator.apply(bill));
        } finally {
            curTotal.setAlias(null);
        }
    }
}
