/*
 * Saves trip areas through TripAreaSaveOp. The first save of area 华东 with cities 100 and 101 must
 * pass and fill citysf7 from the city rows. A second area with the same name in the same org must
 * be refused.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripAreaSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Each city id becomes one entry row. The create org is always 10, so two areas with the same
     * name always share an org.
     */
    private static DynamicObject area(long id, String name, long... cities) {
        DynamicObject area = Ops.entity("er_triparea", id);
        area.set("name", name);
        area.set("createorg", Ops.entity("bos_org", 10L));
        for (long city : cities) {
            area.getDynamicObjectCollection("entryentity").addNew().set("city", Ops.entity("bd_admindivision", city));
        }
        // The date entry collection is read but left without rows.
        area.getDynamicObjectCollection("dateentry");
        return area;
    }

    @Test
    public void saveCollectsTheCitiesAndRejectsARepeatedName() {
        DynamicObject area = area(1L, "华东", 100L, 101L);
        OperationResult ok = Ops.operate(TripAreaSaveOp.class, "er_triparea", "save", "save", area);
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        // The city ids are compared as a set, so the order of citysf7 rows does not matter.
        assertEquals(new HashSet<>(Arrays.asList(100L, 101L)), area.getDynamicObjectCollection("citysf7").stream()
                .map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toSet()));

        // Area 2 has a new id and a different city 102; only its name and org repeat area 1 from
        // the first save.
        OperationResult sameName = Ops.operate(TripAreaSaveOp.class, "er_triparea", "save", "save", area(2L, "华东", 102L));
        assertEquals(Arrays.asList("同一组织不能创建相同名称的出差地域。"), Ops.messages(sameName));
    }
}
