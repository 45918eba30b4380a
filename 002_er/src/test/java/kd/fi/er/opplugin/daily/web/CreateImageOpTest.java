package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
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

    private static DynamicObject loan(long id, long companyId) {
        DynamicObject bill = Ops.entity(ENTITY, id);
        bill.set("billno", "L" + id);
        bill.set("billstatus", "A");
        bill.set("company", Ops.stored("bos_org", companyId));
        bill.set("creator", Ops.stored("bos_user", 5L));
        return bill;
    }

    @Test
    public void submitMarksLoanForScanAndStopsWithoutImageTemplateWhenImagesAreRequired() {
        OperationResult plain = Ops.operate(CreateImageOp.class, ENTITY, "submit", "submit", loan(1L, 20L));
        assertTrue(Ops.messages(plain).toString(), plain.isSuccess());
        assertEquals("1", MemoryStore.get(ENTITY, 1L).getString("needimagescan"));
        assertEquals("B", MemoryStore.get(ENTITY, 1L).getString("billstatus"));

        ErCommonUtils.saveEMParameter(10L, "ismapinvoicecloudimage", "1");
        ErCommonUtils.saveEMParameter(10L, "isapplybillneedimage", "1");
        try {
            Ops.operate(CreateImageOp.class, ENTITY, "submit", "submit", loan(2L, 10L));
            fail("no image template configured");
        } catch (KDBizException ex) {
            assertEquals("请联系管理员配置单据影像模板。", ex.getMessage());
        }
        assertNull(MemoryStore.get(ENTITY, 2L));
    }
}
