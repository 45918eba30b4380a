/*
 * Checks LoanClearAmountSubmitValidator, built with the daily-reimbursement write-off field set,
 * on bills that carry one approved expense amount and one written-off loan amount each. setUp
 * clears the Ops store, the system parameters and LoanClearServiceHelper's cache, so no earlier
 * clearing data is seen.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.servicehelper.loanclear.LoanClearServiceHelper;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.testsupport.Ops;

public class LoanClearAmountSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
        // The helper's cache is reached through cache.get() and emptied so results from other
        // tests do not carry over.
        LoanClearServiceHelper.cache.get().clear();
    }

    /**
     * Each bill gets company 1 and a currency with two-digit amount precision, and exactly one
     * expense row and one write-off row.
     */
    private static DynamicObject reimbursement(long id, String approved, String writtenOff) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 1L));
        bill.set("currency", Ops.stored("bd_currency", 1L, "sign", "¥", "amtprecision", 2));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expeapprovecurramount", new BigDecimal(approved));
        bill.getDynamicObjectCollection("writeoffmoney").addNew().set("curraccloanamount", new BigDecimal(writtenOff));
        return bill;
    }

    /** Local-currency write-off (the default): written-off loans above the approved amount stop the bill. */
    @Test
    public void writeOffAboveTheReimbursedAmountIsRejected() {
        // A bare entity without company, used to draw the empty-applicant-company message.
        DynamicObject noCompany = Ops.entity("er_dailyreimbursebill", 3L);
        // Bill 1 writes off 150 against 100 approved and fails. Bill 2 writes off exactly 100,
        // showing that an equal amount passes.
        OperationResult result = Ops.validate(new LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields.getInstance()),
                "er_dailyreimbursebill", "submit", reimbursement(1L, "100", "150"), reimbursement(2L, "100", "100"), noCompany);
        assertEquals(Arrays.asList("冲销金额不能大于报销金额。", "申请人公司为空，请联系管理员设置。"), Ops.messages(result));
        // Only bill 2 passes, since bill 3 stops on its missing company.
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
