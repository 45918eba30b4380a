/*
 * Feeds invoice cloud replies to InvoiceJsonParseUtils.parseInvoiceVO and checks the InvoiceVO
 * fields they fill: dates, amounts, flags, ids, a nested object and two lists. A second test
 * covers a reply without data and a truncated reply.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * The invoice cloud's invoice details bind to InvoiceVO by their JSON names.
 */
public class InvoiceJsonParseUtilsTest {

    @Test
    public void invoiceDetailsBindByName() throws Exception {
        // One invoice whose fields cover date-only and date-time strings, an empty date, numeric
        // strings, booleans, integers, a nested object and two lists.
        String json = "{'errcode':'0000','data':[{'serialNo':'S1','invoiceType':'10','invoiceNo':'N1',"
                + "'invoiceDate':'2019-10-01','billCreateTime':'2019-10-01 08:30:00','carrierDate':'',"
                + "'totalAmount':'106.00','taxAmount':'6','isRevise':'1','blockChain':'1','personFlag':true,"
                + "'mutiReimburse':true,'billingPoolId':7,'currencyId':3,"
                + "'departurePosition':{'province':'P1','city':'C1'},"
                + "'verifyResult':[{'key':'sequenceNum','msg':'m1'}],"
                + "'items':[{'goodsName':'g','taxRate':'0.06','detailAmount':'100'}]}]}";

        List<InvoiceVO> vos = InvoiceJsonParseUtils.parseInvoiceVO(json);

        assertEquals(1, vos.size());
        InvoiceVO vo = vos.get(0);
        assertEquals("S1|10|N1|1|1", vo.getSerialNo() + "|" + vo.getInvoiceType() + "|" + vo.getInvoiceNo() + "|"
                + vo.getIsRevise() + "|" + vo.getBlockChain());
        // A date-only value is read as midnight of that day.
        assertEquals("2019-10-01 00:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vo.getInvoiceDate()));
        assertEquals("2019-10-01 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vo.getBillCreateTime()));
        // The empty carrierDate string gives null, not a date.
        assertNull(vo.getCarrierDate());
        // compareTo ignores scale, so the parsed '106.00' counts as equal to 106.
        assertEquals(0, new BigDecimal("106").compareTo(vo.getTotalAmount()));
        assertTrue(vo.isPersonFlag() && vo.getMutiReimburse());
        // The blockChain string '1' is read through getBlockChain above, while isBlockchain is
        // expected to stay false.
        assertFalse(vo.isBlockchain());
        // JSON integers come back as Long values.
        assertEquals(Long.valueOf(7L), vo.getBillingPoolId());
        assertEquals(Long.valueOf(3L), vo.getCurrencyId());
        assertEquals("P1/C1", vo.getDeparturePosition().getProvince() + "/" + vo.getDeparturePosition().getCity());
        assertEquals("sequenceNum:m1", vo.getVerifyResult().get(0).getKey() + ":" + vo.getVerifyResult().get(0).getMsg());
        assertEquals(0, new BigDecimal("0.06").compareTo(vo.getItems().get(0).getTaxRate()));
    }

    @Test
    public void noDataGivesAnEmptyListAndBadJsonFails() throws Exception {
        // A reply with no data key gives an empty list rather than null.
        assertTrue(InvoiceJsonParseUtils.parseInvoiceVO("{'errcode':'0000'}").isEmpty());
        try {
            // Truncated JSON must raise InvoiceCloudException, so reaching fail means the text was
            // parsed.
            InvoiceJsonParseUtils.parseInvoiceVO("{'data':[{'serialNo':");
            fail("a broken reply must not parse");
        } catch (InvoiceCloudException e) {
            // The exception's message is expected to name apiReturnJson.
            assertTrue(e.getMessage().contains("apiReturnJson"));
        }
    }
}
