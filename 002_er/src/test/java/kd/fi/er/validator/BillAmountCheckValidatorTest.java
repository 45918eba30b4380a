/*
 * Runs the loan amount validator on three stored daily loan bills submitted in one batch and
 * checks each message and the passed ids. Bill 1 lacks a company; bill 2 has payee rows totalling
 * 80 against 100; bill 3 is consistent and is the only one to pass.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class BillAmountCheckValidatorTest {

    /** A bill without a company is refused and the next bill is still checked: its payee rows must match the cash amount. */
    @Test
    public void eachLoanOfTheBatchIsChecked() {
        // A format template: %d is the id, %s is the optional company text and the third argument
        // is the payee amount. %3$d reuses that argument, so bill 2 gets 80 as receive, original
        // receive and unpaid amount.
        String bill = "{id:%d, billstatus:'B',%s currency:{'@ref':'bd_currency',id:1}, approveamount:100, loanamount:100, payamount:0,"
                + " notpayamount:100, balanceamount:100, expenseentryentity:[{expenseamount:100, currexpenseamount:100, expeapproveamount:100,"
                + " expeapprovecurramount:100, exchangerate:1, expquotetype:'0', expebalanceamount:100}],"
                + " accountentry:[{receiveamount:%d, orireceiveamount:%3$d, accexchangerate:1, accpayedamount:0, accnotpayamount:%3$d}]}";
        // The trailing comma lets this text go straight into the %s slot ahead of currency; bill 1
        // gets an empty string and so has no company.
        String company = " company:{'@ref':'bos_org',id:10},";
        // Batch sorts the messages by pk, so bill 2's two messages come after bill 1's. Bill 2
        // fails twice: payee total 80 against cash 100, and unpaid rows 80 against a header of
        // 100.
        assertEquals(Arrays.asList("1: 申请人公司为空，请联系管理员设置。", "2: 付现金额和收款金额合计不相等，请核对“借款金额”、“收款金额”。",
                "2: 收款信息分录未付金额汇总80与单头未付金额100不相等。", "passed: [3]"),
                Batch.run(BillAmountCheckValidator.class, "{store:{bos_org:[{id:10}], bd_currency:[{id:1,sign:'¥',amtprecision:2}],"
                        + " er_dailyloanbill:[" + String.format(bill, 1, "", 100) + "," + String.format(bill, 2, company, 80) + ","
                        + String.format(bill, 3, company, 100) + "]}, operation:{entity:'er_dailyloanbill', key:'submit', type:'submit', bills:[1,2,3]}}"));
    }
}
