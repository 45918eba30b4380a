package kd.fi.er.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.runner.Runner;

/**
 * The task first removes the logs older than the days kept, then takes the pending logs. A configuration that
 * needs a linked trip order conflicts with a company whose orders are not carried to reimbursements: nothing is
 * pushed, and the log keeps the reason.
 */
public class AutoPushTripReimburseTaskTest {

    @Test
    public void oldLogsGoAndAConflictingConfigurationIsRecorded() {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JSONObject input = JSON.parseObject("{'kind':'task','params':{'saveLogDays':30},"
                + "'appParams':[{'app':'10MYBGBYHXDU','org':100,'values':{'ordertripreimburse':'0'}}],'store':{"
                + "'bos_org':[{'id':100,'name':'org'}],"
                + "'er_tripreim_autocreate':[{'id':7,'enable':'1','srcbilltype':'er_tripreqbill','tarbilltype':'er_tripreimbursebill',"
                + "'onlylinkedorder':true,'pushmode':'1','pushperson':'applier'}],"
                + "'er_autocreate_reim_log':["
                + "{'id':1,'billno':'T1','billid':501,'company':{'@ref':'bos_org','id':100},'autocreateconfig':{'@ref':'er_tripreim_autocreate','id':7},"
                + "'pushtime':'2020-01-01','issuccess':'1'},"
                + "{'id':2,'billno':'T2','billid':502,'company':{'@ref':'bos_org','id':100},'autocreateconfig':{'@ref':'er_tripreim_autocreate','id':7},"
                + "'pushtime':'" + today + "','issuccess':'0','errormsg':''}]}}");

        JSONObject out = Runner.run(AutoPushTripReimburseTask.class.getName(), input);

        assertNull(out.toJSONString(), out.get("error"));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "er_autocreate_reim_log"));
        DynamicObject pending = BusinessDataServiceHelper.loadSingle(2L, "er_autocreate_reim_log");
        assertEquals("0", pending.getString("issuccess"));
        assertEquals("参数配置冲突，差旅报销单自动生成配置为需关联有效订单，但系统参数设置为订单不带到报销单报销。",
                pending.getString("errormsg"));
    }
}
