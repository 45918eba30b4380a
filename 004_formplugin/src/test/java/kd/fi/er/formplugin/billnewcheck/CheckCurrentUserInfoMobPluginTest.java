package kd.fi.er.formplugin.billnewcheck;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class CheckCurrentUserInfoMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** A new bill for a user whose main position has no department does not open, and says why. */
    @Test
    public void mainPositionWithoutDepartmentStopsTheNewBill() {
        JSONObject out = ScreenRun.run(CheckCurrentUserInfoMobPlugin.class, "{user:{id:5,name:'u'},"
                + "store:{bos_user:[{id:5,name:'u',entryentity:[{ispartjob:true},{ispartjob:false}]}]},"
                + "bill:{entity:'er_dailyreimbursebill', status:'ADDNEW'}}");
        assertEquals("openCancelled: 申请人部门为空，请联系管理员设置。\n", ScreenRun.shown(out));
    }
}
