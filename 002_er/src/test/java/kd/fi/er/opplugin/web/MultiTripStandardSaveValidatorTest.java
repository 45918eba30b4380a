/*
 * Runs MultiTripStandardSaveValidator on a batch of three standards through Batch.run. The store
 * already holds standard 300. The result lists each refused bill as "id: message", followed by the
 * ids that passed.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class MultiTripStandardSaveValidatorTest {

    /** After a standard refused for its missing currency, the next one is still checked against the stored standards. */
    @Test
    public void aStandardRepeatingAStoredOneIsRefusedAfterAnEarlierError() {
        // Template placeholders in order: bill id, currency fragment or empty string, and job
        // level id. Org 10, type 5, item 5, area 1 and effective date 2026-01-01 are the same for
        // every standard.
        String standard = "{id:%d, createorg:{'@ref':'bos_org',id:10}, stardardtype:{'@ref':'er_standard_type',id:5},"
                + " tripexpenseitem:{'@ref':'er_tripexpenseitem',id:5},%s triparea:{'@ref':'er_triparea',id:1}, effectivedate:'2026-01-01',"
                + " joblevel:{'@ref':'er_joblevel',id:%d}, isladdersubsidy:false}";
        // The fragment starts with a space and ends with a comma, so it fits between the expense
        // item and the area; an empty string leaves the currency out.
        String currency = " currency:{'@ref':'bd_currency',id:1},";
        // 301 has no currency. 302 repeats stored 300 field for field, including job level 1, so
        // it is refused even after 301's error. 303 uses job level 2, so it differs and passes.
        // Job level counts because type 5's dimension row points at er_dimension 71, whose number
        // is joblevel.
        assertEquals(Arrays.asList("301: 币种为空。", "302: “业务事项”、“业务维度”、“出差地域”、“差旅项目”、“币种”、“生效日期”的组合不允许重复，请修改。",
                "passed: [303]"), Batch.run(MultiTripStandardSaveValidator.class, "{store:{bos_org:[{id:10}], bd_currency:[{id:1}],"
                        + " er_triparea:[{id:1}], er_tripexpenseitem:[{id:5, attribute:'5'}], er_dimension:[{id:71, number:'joblevel'}],"
                        + " er_joblevel:[{id:1},{id:2}], er_standard_type:[{id:5, tripdimensionentity:[{tripattribute:'5',"
                        + " tripentrydim:[{fbasedataid:{'@ref':'er_dimension',id:71}}]}]}], er_trip_standard:[" + String.format(standard, 300, currency, 1)
                        + "]}, operation:{entity:'er_trip_standard', key:'save', type:'save', bills:[" + String.format(standard, 301, "", 1) + ","
                        + String.format(standard, 302, currency, 1) + "," + String.format(standard, 303, currency, 2) + "]}}"));
    }
}
