package kd.fi.er.validator.invoicecloud.billingpool;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class BillingPoolSubmitValidatorTest {

    /**
     * A billing needs detail rows or an amount, an invoice billing the invoice number and date of its type; after a
     * refused billing the rest are checked, and two billings of one seller and invoice number are duplicates.
     */
    @Test
    public void eachBillingOfTheBatchIsCheckedThenTheDuplicates() {
        String billing = "{id:%d, billno:'ZD%1$d', costcompany:{'@ref':'bos_org',id:10}, sellerorg:{'@ref':'bos_org',id:20},"
                + " billpooltype:{'@ref':'er_billpooltype',id:2}, invoiceno:'%s', totalamount:%d}";
        assertEquals(Arrays.asList("1: 账单（ZD1）的发票类型为增值税专用发票，“发票号码”必填。", "1: 账单（ZD1）发票类型为增值税专用发票，“发票/账单日期”必填。",
                "2: 请至少填写一行账单明细。", "3: 发票或消费账单疑似已生成账单（ZD5）。\r\n", "5: 发票或消费账单疑似已生成账单（ZD3）。\r\n", "passed: [4]"),
                Batch.run(BillingPoolSubmitValidator.class, "{store:{bos_org:[{id:10},{id:20}],"
                        + " er_bd_billingpoolcfg:[{id:1, enable:'1', createorg:{'@ref':'bos_org',id:10}, uniquecon:'1'}],"
                        + " er_billpooltype:[{id:1, isinvoice:true},{id:2, isinvoice:false}], er_invoicetype:[{id:1, number:'1', name:'增值税专用发票'}],"
                        + " er_billingpool:[{id:1, billno:'ZD1', costcompany:{'@ref':'bos_org',id:10}, billpooltype:{'@ref':'er_billpooltype',id:1},"
                        + " invoicetype:{'@ref':'er_invoicetype',id:1}, invoiceno:'-', totalamount:210}," + String.format(billing, 2, "A6", 0) + ","
                        + String.format(billing, 3, "A7", 50) + "," + String.format(billing, 4, "A8", 50) + "," + String.format(billing, 5, "A7", 60)
                        + "]}, operation:{entity:'er_billingpool', key:'submit', type:'submit', bills:[1,2,3,4,5]}}"));
    }

    /** Two invoice billings without an invoice type are refused for that alone, not as duplicates of each other. */
    @Test
    public void billingsWithoutInvoiceTypeAreNotDuplicates() {
        assertEquals(Arrays.asList("1: 账单池过滤条件中，“发票类型”必填。", "2: 账单池过滤条件中，“发票类型”必填。", "passed: []"),
                Batch.run(BillingPoolSubmitValidator.class, "{store:{bos_org:[{id:10}],"
                        + " er_bd_billingpoolcfg:[{id:1, enable:'1', createorg:{'@ref':'bos_org',id:10}, uniquecon:'1'}],"
                        + " er_billpooltype:[{id:1, isinvoice:true}],"
                        + " er_billingpool:[{id:1, billno:'ZD1', costcompany:{'@ref':'bos_org',id:10}, billpooltype:{'@ref':'er_billpooltype',id:1}, invoiceno:'A1', totalamount:10},"
                        + " {id:2, billno:'ZD2', costcompany:{'@ref':'bos_org',id:10}, billpooltype:{'@ref':'er_billpooltype',id:1}, invoiceno:'A1', totalamount:10}]},"
                        + " operation:{entity:'er_billingpool', key:'submit', type:'submit', bills:[1,2]}}"));
    }
}
