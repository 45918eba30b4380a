package kd.fi.er.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The script export form is for administrators only; there, "fill fields" lists the columns of the table named.
 */
public class ErKSQLExpPluginTest {

    private static final String FORM = "'bill':{'entity':'er_ksqlexp','values':{'routefield':'er','fromfield':'t_demo'}},"
            + "'events':[{'type':'click','key':'fillfields'}],"
            + "'sql':['CREATE TABLE t_demo (fid BIGINT, fname VARCHAR(20))']";

    @Test
    public void anAdministratorGetsTheColumnsOfTheTable() {
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'perm_adminuser':[{'id':1,'user':1,'admintype':'20'}]}," + FORM + "}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("FID,FNAME", out.getJSONObject("model").getString("selectfield").toUpperCase());
    }

    @Test
    public void anyoneElseIsTurnedAway() {
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':2}," + FORM + "}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertNull(out.getJSONObject("model").get("selectfield"));
        assertEquals("当前用户没有权限使用该功能。", out.getJSONObject("view").getJSONArray("shown").getJSONObject(0).getString("text"));
    }
}
