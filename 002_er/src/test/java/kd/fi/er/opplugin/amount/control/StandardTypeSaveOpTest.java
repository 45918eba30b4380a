package kd.fi.er.opplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class StandardTypeSaveOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject tripType(long id, String... attributes) {
        DynamicObject type = Ops.entity("er_standard_type", id);
        type.set("istrip", true);
        for (String a : attributes) {
            type.getDynamicObjectCollection("tripdimensionentity").addNew().set("tripattribute", a);
        }
        return type;
    }

    @Test
    public void tripDimensionsMustBeGivenOnceEach() {
        assertEquals(Arrays.asList("请填写“差旅维度”。"),
                Ops.messages(Ops.operate(StandardTypeSaveOp.class, "er_standard_type", "save", "save", tripType(1L))));
        assertEquals(Arrays.asList("差旅项目属性不允许重复。"),
                Ops.messages(Ops.operate(StandardTypeSaveOp.class, "er_standard_type", "save2", "save", tripType(2L, "1", "2", "1"))));
        assertTrue(Ops.operate(StandardTypeSaveOp.class, "er_standard_type", "save3", "save", tripType(3L, "1", "2")).isSuccess());
    }
}
