package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TrialOrgSaveValidatorTest {

    /**
     * Four trial settings saved at once: a style differing within the batch, or from the stored setting of the same
     * object, stops the setting with the message naming the combo items; only the first one is saved.
     */
    @Test
    public void conflictingStylesAreRejectedWithTheirItemNames() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("TrialOrgSaveValidator.json"), JSONObject.class);
        JSONObject out = Runner.run(TrialOrgSaveValidator.class.getName(), in);

        assertEquals("[91]", out.getJSONObject("operationResult").getString("successPkIds"));
        assertEquals("按人员导入设置方式冲突。\n滴滴已在华东公司设置为按组织，当前设置为按人员，设置方式冲突。\n按组织导入设置方式冲突。",
                out.getJSONObject("operationResult").getString("message"));
    }
}
