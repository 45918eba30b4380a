/*
 * Checks the vehicle trip standard save plug-in. A standard with no standard type is refused with
 * a single message. A full standard must save and gather the seat grade of each entry row into its
 * seats collection, which the test reads back from the object passed in.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripVehicleStandardSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void saveCollectsTheSeatsOfTheRowsAndNeedsABusinessItem() {
        // stardardtype is never set on this bill, which leads to the business-item message.
        DynamicObject noItem = Ops.entity("er_trip_vehicle_standard", 1L);
        assertEquals(Arrays.asList("业务事项为空。"),
                Ops.messages(Ops.operate(TripVehicleStandardSaveOp.class, "er_trip_vehicle_standard", "save", "save", noItem)));

        DynamicObject type = Ops.stored("er_standard_type", 5L, "number", "T5");
        // The getter leaves the stored type with an empty dimension collection, so the standard
        // carries zero trip dimensions.
        type.getDynamicObjectCollection("tripdimensionentity");
        DynamicObject standard = Ops.entity("er_trip_vehicle_standard", 2L);
        // The field name is used as the entity spells it, stardardtype.
        standard.set("stardardtype", type);
        standard.set("effectivedate", new Date(0L));
        standard.set("actualreimtrip", true);
        standard.getDynamicObjectCollection("entry").addNew().set("seat", Ops.entity("er_seatgrade", 41L));
        standard.getDynamicObjectCollection("entry").addNew().set("seat", Ops.entity("er_seatgrade", 42L));
        // Seat 41 appears in two rows. The seat ids are collected into a set, so the check passes
        // whether or not the plug-in keeps the duplicate, and in any order.
        standard.getDynamicObjectCollection("entry").addNew().set("seat", Ops.entity("er_seatgrade", 41L));
        OperationResult ok = Ops.operate(TripVehicleStandardSaveOp.class, "er_trip_vehicle_standard", "save", "save", standard);
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        // fbasedataid_id holds the id of each base data row, so the expected set is {41, 42}.
        assertEquals(new HashSet<>(Arrays.asList(41L, 42L)), standard.getDynamicObjectCollection("seats").stream()
                .map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet()));
    }
}
