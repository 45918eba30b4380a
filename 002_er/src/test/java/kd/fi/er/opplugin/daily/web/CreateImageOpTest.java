/*
 * Tests the image operation in two ways. One drives a submit through the stub runner and checks
 * image numbers and bill-to-image mappings. The other calls Ops.operate directly and expects a
 * KDBizException when images are required but no template exists. setUp clears Ops and system
 * parameters before each test and stores one enabled invoice-cloud provider, so no state carries
 * over between tests.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.stub.runner.Runner;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class CreateImageOpTest {

    private static final String ENTITY = "er_dailyloanbill";

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
        // one invoice cloud provider, with no extension service configured
        Ops.stored("er_invoicecloudprovider", 1L, "enable", "1", "status", "C")
                .getDynamicObjectCollection("invoiceserviceentry");
    }

    /**
     * Builds an unsaved loan bill in status A, with a stored company of the given id and creator
     * user 5.
     */
    private static DynamicObject loan(long id, long companyId) {
        DynamicObject bill = Ops.entity(ENTITY, id);
        bill.set("billno", "L" + id);
        bill.set("billstatus", "A");
        bill.set("company", Ops.stored("bos_org", companyId));
        bill.set("creator", Ops.stored("bos_user", 5L));
        return bill;
    }

    /** Submitting gives each bill with a company its own image number, mapped to the bill; a bill without one gets none. */
    @Test
    public void submitGivesEachBillItsImageNumber() {
        // These common fields are spliced into each of the three bills, so the bills differ only
        // in id, number and company.
        String bill = "billstatus:'A',creator:{'@ref':'bos_user',id:1001},expenseentryentity:[{expenseamount:100.0}]";
        // Bills 11 and 12 have companies 100 and 200, and bill 13 has none.
        JSONObject out = Runner.run(CreateImageOp.class.getName(), JSON.parseObject("{user:{id:1001,name:'zs'}, org:100,"
                + " store:{bos_org:[{id:100},{id:200}], bos_user:[{id:1001}], er_invoicecloudprovider:[{id:1,enable:'1',status:'C'}],"
                + " er_dailyreimbursebill:[{id:11,billno:'R1',company:{'@ref':'bos_org',id:100}," + bill + "},"
                + " {id:12,billno:'R2',company:{'@ref':'bos_org',id:200}," + bill + "}, {id:13,billno:'R3'," + bill + "}]},"
                + " operation:{entity:'er_dailyreimbursebill', key:'submit', type:'submit', bills:[11,12,13]}}"));
        assertTrue(out.toJSONString(), out.getJSONObject("operationResult").getBooleanValue("success"));
        JSONArray bills = out.getJSONArray("bills");
        String first = bills.getJSONObject(0).getString("imageno");
        String second = bills.getJSONObject(1).getString("imageno");
        assertTrue(first, first.startsWith("IMG"));
        // The two bills with a company must get different numbers.
        assertNotEquals(first, second);
        // Bill 13, having no company, gets no image number.
        assertNull(bills.getJSONObject(2).getString("imageno"));
        JSONArray mapped = out.getJSONObject("storeChanges").getJSONObject("task_billimagemap").getJSONArray("added");
        // There is one mapping row for each numbered bill, and the second links bill 12 to the
        // same number set on that bill.
        assertEquals(2, mapped.size());
        assertEquals("12", mapped.getJSONObject(1).getString("billid"));
        assertEquals(second, mapped.getJSONObject(1).getString("imagenumber"));
    }

    @Test
    public void submitStopsWithoutImageTemplateWhenImagesAreRequired() {
        // Both parameters are set to "1" for company 10, the company used by the loan below.
        ErCommonUtils.saveEMParameter(10L, "ismapinvoicecloudimage", "1");
        ErCommonUtils.saveEMParameter(10L, "isapplybillneedimage", "1");
        try {
            Ops.operate(CreateImageOp.class, ENTITY, "submit", "submit", loan(2L, 10L));
            fail("no image template configured");
        } catch (KDBizException ex) {
            assertEquals("请联系管理员配置单据影像模板。", ex.getMessage());
        }
        // The bill was never stored, so the exception stopped the submit before any save.
        assertNull(MemoryStore.get(ENTITY, 2L));
    }
}
