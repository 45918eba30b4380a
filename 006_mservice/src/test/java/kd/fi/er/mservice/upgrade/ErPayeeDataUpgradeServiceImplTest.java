package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;

public class ErPayeeDataUpgradeServiceImplTest {

    @Test
    public void payeesWithoutCreateOrgFallBackToTheDefaultOrg() {
        JSONObject out = UpgradeRun.run(ErPayeeDataUpgradeServiceImpl.class, "{'bos_user':[{'id':7,'name':'u7'}],"
                + "'er_payeer':[{'id':1,'isemployee':true,'payer':{'@ref':'bos_user','id':7},'createorg':0},"
                + "{'id':2,'isemployee':false,'createorg':55}]}");
        assertNull(out.toJSONString(), out.get("error"));
        assertEquals(100000L, MemoryStore.get("er_payeer", 1L).getLong("createorg"));
        assertEquals(55L, MemoryStore.get("er_payeer", 2L).getLong("createorg"));
    }
}
