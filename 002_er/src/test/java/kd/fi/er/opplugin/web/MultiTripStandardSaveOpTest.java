/*
 * Saves trip standards through MultiTripStandardSaveOp and checks the first required-field
 * refusal. An empty standard gets only the business-item message. A standard with a type and a
 * matching expense item but no currency gets only the currency message.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class MultiTripStandardSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void aTripStandardNeedsItsItemAreaAndCurrency() {
        DynamicObject noItem = Ops.entity("er_trip_standard", 1L);
        assertEquals(Arrays.asList("业务事项为空。"),
                Ops.messages(Ops.operate(MultiTripStandardSaveOp.class, "er_trip_standard", "save", "save", noItem)));

        // Stored type 5 has one trip dimension row with attribute "1". This equals the attribute
        // of expense item 6 set just below, so item and type agree and the currency check is
        // reached.
        DynamicObject type = Ops.stored("er_standard_type", 5L, "number", "T5");
        type.getDynamicObjectCollection("tripdimensionentity").addNew().set("tripattribute", "1");
        DynamicObject noCurrency = Ops.entity("er_trip_standard", 2L);
        noCurrency.set("stardardtype", type);
        noCurrency.set("tripexpenseitem", Ops.stored("er_tripexpenseitem", 6L, "attribute", "1"));
        assertEquals(Arrays.asList("币种为空。"),
                Ops.messages(Ops.operate(MultiTripStandardSaveOp.class, "er_trip_standard", "save", "save", noCurrency)));
    }
}
