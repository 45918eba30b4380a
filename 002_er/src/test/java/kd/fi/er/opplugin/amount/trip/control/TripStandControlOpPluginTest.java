package kd.fi.er.opplugin.amount.trip.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.testsupport.Ops;

public class TripStandControlOpPluginTest {

    private static final String ENTITY = "er_tripreimbursebill";

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    private static DynamicObject bill(long id, long companyId, DynamicObject item) {
        DynamicObject bill = Ops.entity(ENTITY, id);
        bill.set("billstatus", "A");
        bill.set("stdover", false);
        bill.set("company", Ops.stored("bos_org", companyId));
        DynamicObject detail = bill.getDynamicObjectCollection("tripentry").addNew()
                .getDynamicObjectCollection("entryentity").addNew();
        detail.set("expenseitem", item);
        detail.set("isover", "1");
        return bill;
    }

    @Test
    public void overStandardHotelIsStoppedUnderStrictControlAndFlaggedUnderTips() {
        Ops.stored("er_vehicle", 1L, "number", "hotel", "tripcontrol", "1");
        DynamicObject hotel = Ops.stored("er_expenseitemedit", 3L, "attribute", "hotel");
        ErCommonUtils.saveEMParameter(10L, "tripstandard", "1");
        ErCommonUtils.saveEMParameter(10L, "tripstandcontype", "1");
        ErCommonUtils.saveEMParameter(20L, "tripstandard", "1");
        ErCommonUtils.saveEMParameter(20L, "tripstandcontype", "3");

        OperationResult result = Ops.operate(TripStandControlOpPlugin.class, ENTITY, "submit", "submit",
                bill(1L, 10L, hotel), bill(2L, 20L, hotel));
        assertEquals(Arrays.asList("行程1：第1行明细，报销金额已超标，不允许提交。", "行程1：第1行明细，报销金额已超标。"),
                Ops.messages(result));
        assertNull(MemoryStore.get(ENTITY, 1L));
        DynamicObject tipped = MemoryStore.get(ENTITY, 2L);
        assertEquals("B", tipped.getString("billstatus"));
        assertTrue(tipped.getBoolean("stdover"));
    }
}
