package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class MultiTripStandardSaveValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void aVehicleStandardNeedsAnEffectiveDate() {
        DynamicObject type = Ops.stored("er_standard_type", 5L, "number", "T5");
        type.getDynamicObjectCollection("tripdimensionentity");
        DynamicObject standard = Ops.entity("er_trip_vehicle_standard", 1L);
        standard.set("stardardtype", type);
        standard.set("effectivedate", null);
        assertEquals(Arrays.asList("生效日期为空。"), Ops.messages(
                Ops.validate(new MultiTripStandardSaveValidator(), "er_trip_vehicle_standard", "save", standard)));
    }
}
