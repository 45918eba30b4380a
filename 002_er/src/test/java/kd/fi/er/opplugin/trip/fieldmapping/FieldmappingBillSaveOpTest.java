/*
 * Checks the save of trip field mapping bills. A bad request sample, a bad plug-in class name, a
 * repeated target field and a missing primary key are each refused with a message. A refused bill
 * is not stored, while an accepted bill's sample is stored reformatted.
 */
package kd.fi.er.opplugin.trip.fieldmapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class FieldmappingBillSaveOpTest {

    private static final String ENTITY = "er_trip_fieldmapping";

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds a mapping with one enabled row per target; a row is marked as primary key only when
     * its target is "id", so a bill without an "id" target has no key.
     */
    private static DynamicObject mapping(long id, String params, String plugin, String... targets) {
        DynamicObject bill = Ops.entity(ENTITY, id);
        bill.set("paramsjson_tag", params);
        bill.set("classforname", plugin);
        for (String target : targets) {
            DynamicObject row = bill.getDynamicObjectCollection("fieldmapentry").addNew();
            row.set("mapstatus", "1");
            row.set("mapprimarykey", "id".equals(target));
            row.set("maptargetfield", target);
        }
        return bill;
    }

    @Test
    public void saveRejectsBadMappingsAndStoresTheSampleFormatted() {
        OperationResult result = Ops.operate(FieldmappingBillSaveOp.class, ENTITY, "save", "save",
                mapping(1L, "{\"a\":null}", "a.B#c", "id", "name"),
                mapping(2L, "not json", "a.B", "name", "name"));
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("请求参数报文示例格式只能是为JsonObject。", "请填写插件或插件格式不正确。",
                "“字段映射”第2行的“目标单字段”重复。", "字段映射未设置主键。"), Ops.messages(result));
        // Bill 2 has a sample that is not a JSON object, "name" on both rows and no "id" row, so
        // it draws those three messages and is not stored.
        assertNull(MemoryStore.get(ENTITY, 2L));
        String stored = MemoryStore.get(ENTITY, 1L).getString("paramsjson_tag");
        // The stored sample keeps the null-valued key and gains line breaks, so it was reformatted
        // rather than kept as typed.
        assertTrue(stored, stored.contains("\"a\":null") && stored.contains("\n"));
    }
}
