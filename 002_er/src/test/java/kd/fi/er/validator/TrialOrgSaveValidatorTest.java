package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.fi.er.testsupport.Ops;

public class TrialOrgSaveValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        ComboProp style = new ComboProp("trialstyle");
        style.setComboItems(Arrays.asList(new ValueMapItem(null, "1", new LocaleString("按组织")),
                new ValueMapItem(null, "2", new LocaleString("按人员"))));
        EntityMetadataCache.getDataEntityType("er_trialorg").registerSimpleProperty(style);
    }

    private static DynamicObject trial(long id, String function, String style) {
        DynamicObject d = Ops.entity("er_trialorg", id);
        d.set("function", function);
        d.set("trialstyle", style);
        return d;
    }

    @Test
    public void sameObjectWithTwoStylesInOneSaveIsRejected() {
        OperationResult result = Ops.validate(new TrialOrgSaveValidator(), "er_trialorg", "save",
                trial(1L, "reimburse", "1"), trial(2L, "reimburse", "2"));
        assertEquals(Arrays.asList("按人员导入设置方式冲突。"), Ops.messages(result));

        OperationResult ok = Ops.validate(new TrialOrgSaveValidator(), "er_trialorg", "save",
                trial(3L, "reimburse", "1"), trial(4L, "loan", "2"));
        assertTrue(ok.isSuccess());
    }
}
