/*
 * Saves three trip standard types in one batch through the stub runner. One has an empty dimension
 * list, one repeats attribute '1', and one has two distinct attributes. The test checks each
 * refusal message and that only the valid type is written to the store.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class StandardTypeSaveOpTest {

    /** Trip dimensions must be given, once each; each type of the batch is checked and the one that passes is saved. */
    @Test
    public void tripDimensionsMustBeGivenOnceEach() {
        JSONObject out = Runner.run(StandardTypeSaveOp.class.getName(), JSON.parseObject("{operation:{entity:'er_standard_type', key:'save',"
                + " type:'save', bills:[{id:1, istrip:true, tripdimensionentity:[]}, {id:2, istrip:true, tripdimensionentity:[{tripattribute:'1'},"
                + " {tripattribute:'2'},{tripattribute:'1'}]}, {id:3, istrip:true, tripdimensionentity:[{tripattribute:'1'},{tripattribute:'2'}]}]}}"));
        // Both invalid types are reported in the same run, which shows the check does not stop at
        // the first failure.
        assertEquals(Arrays.asList("1: 请填写“差旅维度”。", "2: 差旅项目属性不允许重复。", "passed: [3]"), Batch.outcome(out));
        JSONArray added = out.getJSONObject("storeChanges").getJSONObject("er_standard_type").getJSONArray("added");
        // The single added record is type 3, so refused types are not saved.
        assertEquals(1, added.size());
        assertEquals(3, added.getJSONObject(0).getIntValue("id"));
    }
}
