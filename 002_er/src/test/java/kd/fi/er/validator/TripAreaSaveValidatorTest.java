/*
 * Tests TripAreaSaveValidator on trip areas built in memory: a name already stored is refused, and
 * each area's season rows must be real dates without overlaps. Every area gets createorg 1.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripAreaSaveValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject area(long id, String name, String... monthDays) {
        DynamicObject area = Ops.entity("er_triparea", id);
        area.set("name", name);
        area.set("createorg", Ops.stored("bos_org", 1L));
        // monthDays are read in groups of four (start month, start day, end month, end day). A
        // trailing group of fewer than four values is dropped.
        for (int i = 0; i + 3 < monthDays.length; i += 4) {
            DynamicObject row = area.getDynamicObjectCollection("dateentry").addNew();
            row.set("startmonth", monthDays[i]);
            row.set("startday", monthDays[i + 1]);
            row.set("endmonth", monthDays[i + 2]);
            row.set("endday", monthDays[i + 3]);
        }
        return area;
    }

    /** Names are unique, and the season rows of an area must be real dates that do not overlap. */
    @Test
    public void areaNamesAreUniqueAndSeasonsDoNotOverlap() {
        // A stored area named 华东 makes the first new area a duplicate.
        Ops.stored("er_triparea", 9L, "name", "华东");
        // Area 2 starts on 4/31, which does not exist. Area 3 runs 1/1–3/31 and then 3/1–4/30,
        // overlapping in March. Area 4 ends February on the 29th and starts again on 3/1, which is
        // accepted.
        OperationResult result = Ops.validate(new TripAreaSaveValidator(), "er_triparea", "save",
                area(1L, "华东"),
                area(2L, "华南", "4", "31", "5", "1"),
                area(3L, "华北", "1", "1", "3", "31", "3", "1", "4", "30"),
                area(4L, "西北", "1", "1", "2", "29", "3", "1", "4", "30"));
        assertEquals(Arrays.asList("同一组织不能创建相同名称的出差地域。", "第1行月份不存在31号，请重新编辑。", "第1行与第2行时间冲突，请重新编辑。"),
                Ops.messages(result));
        // Areas 1, 2 and 3 each draw one message, so only area 4 is saved.
        assertEquals(Arrays.<Object>asList(4L), result.getSuccessPkIds());
    }

    /** A season row not yet filled in is passed over: the rows after it are still checked against each other. */
    @Test
    public void anIncompleteSeasonRowDoesNotEndTheChecks() {
        // Row 1 has start 1/1 but an empty end. Rows 2 (3/1–4/30) and 3 (4/1–5/31) overlap in
        // April.
        OperationResult result = Ops.validate(new TripAreaSaveValidator(), "er_triparea", "save",
                area(1L, "华中", "1", "1", "", "", "3", "1", "4", "30", "4", "1", "5", "31"));
        // The message counts the skipped row, so the overlap is named as rows 2 and 3, and row 1
        // draws no message of its own.
        assertEquals(Arrays.asList("第2行与第3行时间冲突，请重新编辑。"), Ops.messages(result));
    }
}
