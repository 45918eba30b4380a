/*
 * Checks that the trip standard save plug-in lets a reimbursement level have at most one standard
 * of each type. A standard with no levels is refused. The first air standard, holding both levels,
 * is saved with the level names joined. A second air standard that reuses the staff level is
 * refused, while a train standard with the same level is accepted.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.er.testsupport.Ops;

public class TripStandardSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds an unsaved standard. The first getter call makes the level collection exist even when
     * no levels are passed, as with standard(10L, "air"). Each level goes into a new row's
     * fbasedataid.
     */
    private static DynamicObject standard(long id, String type, DynamicObject... levels) {
        DynamicObject standard = Ops.entity("er_tripstandard", id);
        standard.set("standardtype", type);
        standard.getDynamicObjectCollection("reimburselevel");
        for (DynamicObject level : levels) {
            standard.getDynamicObjectCollection("reimburselevel").addNew().set("fbasedataid", level);
        }
        return standard;
    }

    @Test
    public void aReimbursementLevelHasOneStandardOfAType() {
        DynamicObject manager = Ops.stored("er_reimburselevel", 1L, "name", new LocaleString("经理"));
        DynamicObject staff = Ops.stored("er_reimburselevel", 2L, "name", new LocaleString("员工"));

        assertEquals(Arrays.asList("请选择“报销级别”。"), Ops.messages(
                Ops.operate(TripStandardSaveOp.class, "er_tripstandard", "save", "save", standard(10L, "air"))));

        DynamicObject first = standard(11L, "air", manager, staff);
        OperationResult saved = Ops.operate(TripStandardSaveOp.class, "er_tripstandard", "save", "save", first);
        assertTrue(Ops.messages(saved).toString(), saved.isSuccess());
        // Names are joined with commas in row order, manager first, then staff.
        assertEquals("经理,员工", MemoryStore.get("er_tripstandard", 11L).getString("reimburselevelstr"));

        assertEquals(Arrays.asList("所选报销级别已存在同类型的差旅标准，请修改。"), Ops.messages(
                Ops.operate(TripStandardSaveOp.class, "er_tripstandard", "save", "save", standard(12L, "air", staff))));
        // Standard 13 differs from the refused one only by its type, train instead of air.
        assertTrue(Ops.operate(TripStandardSaveOp.class, "er_tripstandard", "save", "save", standard(13L, "train", staff)).isSuccess());
    }
}
