package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class UpgradeInvoiceTypeEKServiceImplTest {

    /** The invoice type combo items of the reimbursement bills that the base data lacks are added once, with their names. */
    @Test
    public void comboInvoiceTypesMissingFromTheBaseDataAreAdded() throws IOException {
        JSONObject in = JSON.parseObject(getClass().getResourceAsStream("/runs/UpgradeInvoiceTypeEKServiceImpl.json"), JSONObject.class);
        JSONObject out = Runner.run(UpgradeInvoiceTypeEKServiceImpl.class.getName(), in);

        assertEquals(true, out.getJSONObject("returned").getBoolean("success"));
        assertEquals("[[{\"added\":27}],[{\"fnumber\":\"3\",\"fname\":\"普通纸质发票\"},{\"fnumber\":\"31\",\"fname\":\"海外收据\"}]]",
                out.getJSONArray("sqlAfter").toJSONString());
    }
}
