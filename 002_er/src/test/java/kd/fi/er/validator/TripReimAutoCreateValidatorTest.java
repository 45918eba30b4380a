package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReimAutoCreateValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /** One globally shared configuration is saved: re-saving it passes, a second shared one is refused, others pass. */
    @Test
    public void onlyOneGloballySharedConfiguration() {
        DynamicObject saved = Ops.stored("er_tripreim_autocreate", 1L, "ctrlstrategy", "5");
        DynamicObject second = Ops.entity("er_tripreim_autocreate", 2L);
        second.set("ctrlstrategy", "5");
        DynamicObject other = Ops.entity("er_tripreim_autocreate", 3L);
        other.set("ctrlstrategy", "1");
        OperationResult result = Ops.validate(new TripReimAutoCreateValidator(), "er_tripreim_autocreate", "save", saved, second, other);
        assertEquals(Arrays.asList("只允许存在一个全局共享的数据。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(1L, 3L), result.getSuccessPkIds());
    }
}
