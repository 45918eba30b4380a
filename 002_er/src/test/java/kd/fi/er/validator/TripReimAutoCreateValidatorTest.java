package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class TripReimAutoCreateValidatorTest {

    /** One globally shared configuration is kept: re-saving it beside a private one passes, a second shared one is refused. */
    @Test
    public void onlyOneGloballySharedConfiguration() {
        assertEquals(Arrays.asList("3: 只允许存在一个全局共享的数据。", "passed: [1,2]"), Batch.run(TripReimAutoCreateValidator.class,
                "{store:{er_tripreim_autocreate:[{id:2, ctrlstrategy:'5'}]}, operation:{entity:'er_tripreim_autocreate', key:'save', type:'save',"
                        + " bills:[{id:1, ctrlstrategy:'1'}, {id:2, ctrlstrategy:'5'}, {id:3, ctrlstrategy:'5'}]}}"));
    }
}
