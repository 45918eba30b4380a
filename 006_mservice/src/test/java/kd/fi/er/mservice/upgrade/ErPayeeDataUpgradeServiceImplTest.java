/*
 * Tests the payee upgrade, which fills in a missing create org (0) with a company found through
 * the org tree. The store has group org 1 with company 100 under it, department 201 under 100 and
 * department 202 under 1, plus users 7 and 8 in departments 201 and 202.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.datastore.MemoryStore;

public class ErPayeeDataUpgradeServiceImplTest {

    @Test
    public void payeesWithoutCreateOrgGetTheirPayersOrCreatorsCompany() {
        JSONObject out = UpgradeRun.run(ErPayeeDataUpgradeServiceImpl.class, "{'bos_org_pattern':[{'id':1,'patterntype':'1'},{'id':3,'patterntype':'3'}],"
                + "'bos_org':[{'id':1,'number':'G','orgpattern':1},{'id':100,'number':'C100','parent':1,'orgpattern':1},"
                + "{'id':201,'number':'D201','parent':100,'orgpattern':3},{'id':202,'number':'D202','parent':1,'orgpattern':3}],"
                + "'bos_user':[{'id':7,'name':'u7','entryentity':[{'dpt':{'@ref':'bos_org','id':201},'ispartjob':false}]},"
                + "{'id':8,'name':'u8','entryentity':[{'dpt':{'@ref':'bos_org','id':202},'ispartjob':false}]}],"
                + "'er_payeer':[{'id':1,'isemployee':true,'payer':{'@ref':'bos_user','id':7},'creator':{'@ref':'bos_user','id':8},'createorg':0},"
                + "{'id':2,'isemployee':false,'creator':{'@ref':'bos_user','id':8},'createorg':0},{'id':3,'isemployee':false,'createorg':55}]}");
        assertNull(out.toJSONString(), out.get("error"));
        // Payee 1 is an employee, so its payer is followed: user 7, then department 201, then its
        // parent 100.
        assertEquals(100L, MemoryStore.get("er_payeer", 1L).getLong("createorg"));
        // Payee 2 is not an employee, so its creator is followed: user 8, then department 202,
        // then parent 1.
        assertEquals(1L, MemoryStore.get("er_payeer", 2L).getLong("createorg"));
        // Payee 3 already has create org 55, which is kept.
        assertEquals(55L, MemoryStore.get("er_payeer", 3L).getLong("createorg"));
    }
}
