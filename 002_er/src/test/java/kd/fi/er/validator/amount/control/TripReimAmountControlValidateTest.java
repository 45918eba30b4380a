/*
 * Runs TripReimAmountControlValidate through the stub Runner on trip reimbursements with personal
 * quota control set by company app parameters. One test loads a resource fixture and the other
 * builds its JSON inline, and each asserts the joined message text.
 */
package kd.fi.er.validator.amount.control;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TripReimAmountControlValidateTest {

    /** Personal quota control on trip bills (company parameters): one traveller per row, no costs from two years back, and no more than the quota left. */
    @Test
    public void personalQuotaIsControlledOnTripBills() throws IOException {
        // The fixture is read from TripReimAmountControlValidate.json on the classpath.
        JSONObject out = Runner.run(TripReimAmountControlValidate.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("TripReimAmountControlValidate.json"), JSONObject.class));
        // Three messages joined by newlines: several travellers on one row, a cost month two years
        // back, and a quota overrun for 张三's 出差补贴 with 0.00 available.
        assertEquals("不支持多出差人的个人额度控制，请重新选择单个出差人。\n费用归属月份在两年前，不允许报销，请修改费用归属月份。\n"
                + "行程1：第1行|张三|出差补贴（人民币）：可用额度0.00|已报0.00|可报0.00，当前报销超出额度。",
                out.getJSONObject("operationResult").getString("message"));
    }

    /** A controlled row whose traveller is not filled in, after an uncontrolled row of the same trip: the message names that trip and row. */
    @Test
    public void controlledRowWithoutTravellerIsNamedByItsTripAndRow() {
        // The app parameters for org 10 set isreimburselimitcontrol '1' and empquotaapplicablebill
        // '2'. In trip 1, row 1 uses item 5 (isreimburseamountctl '0'), while row 2 uses
        // controlled item 3 with a traveller entry that has no fbasedataid. Trip 2's row has
        // traveller 100.
        JSONObject out = Runner.run(TripReimAmountControlValidate.class.getName(), JSON.parseObject("{'user':{'id':1001,'name':'zhangsan'},'org':10,'store':{"
                + "'bos_org':[{'id':10,'number':'C10','name':'华东公司'}],'bos_user':[{'id':100,'name':'张三'}],"
                + "'er_tripexpenseitem':[{'id':3,'number':'BT','name':'出差补贴','isreimburseamountctl':'1'},{'id':4,'number':'CLF','name':'差旅费'},"
                + "{'id':5,'number':'QT','name':'其他','isreimburseamountctl':'0'}],"
                + "'bd_currency':[{'id':1,'number':'CNY','name':'人民币','amtprecision':2}],"
                + "'er_expenseitemedit':[{'id':3,'number':'BT','name':'出差补贴','isreimburseamountctl':'1','reimctltype':'0','reimburseamountctlmethod':'A','reimburseamountctlcount':0}],"
                + "'er_tripreimbursebill':[{'id':705,'billno':'CL705','billstatus':'A','company':{'@ref':'bos_org','id':10},'costcompany':{'@ref':'bos_org','id':10},"
                + "'currency':{'@ref':'bd_currency','id':1},'tripentry':["
                + "{'id':7051,'tripexpenseitem':{'@ref':'er_tripexpenseitem','id':4},'entryentity':["
                + "{'id':70511,'travelexpenseitem':{'@ref':'er_tripexpenseitem','id':5},'travelhappendate':'2026-11-10',"
                + "'entrycurrency':{'@ref':'bd_currency','id':1},'orientryamount':100.0,'orientryappamount':100.0,'entryappamount':100.0},"
                + "{'id':70512,'travelexpenseitem':{'@ref':'er_tripexpenseitem','id':3},'travelhappendate':'2026-11-10','trip2travelers':[{'id':705121}],"
                + "'entrycurrency':{'@ref':'bd_currency','id':1},'orientryamount':300.0,'orientryappamount':300.0,'entryappamount':300.0}]},"
                + "{'id':7052,'tripexpenseitem':{'@ref':'er_tripexpenseitem','id':4},'entryentity':[{'id':70521,'travelexpenseitem':{'@ref':'er_tripexpenseitem','id':3},"
                + "'travelhappendate':'2026-11-10','trip2travelers':[{'id':705211,'fbasedataid':{'@ref':'bos_user','id':100}}],"
                + "'entrycurrency':{'@ref':'bd_currency','id':1},'orientryamount':300.0,'orientryappamount':300.0,'entryappamount':300.0}]}]}]},"
                + "'operation':{'entity':'er_tripreimbursebill','key':'submit','type':'submit','bills':[705]},"
                + "'appParams':[{'app':'10MYBGBYHXDU','org':10,'values':{'isreimburselimitcontrol':'1','empquotaapplicablebill':'2'}}]}"));
        // The whole output JSON is the failure text, so a wrong message shows its context. The
        // message names the 1st trip, 2nd detail row, the controlled row after the uncontrolled
        // one.
        assertEquals(out.toJSONString(), "费用项目为员工额度控制时，差旅明细行出差人必填，第1个行程第2行差旅明细中出差人为空，请重新维护。",
                out.getJSONObject("operationResult").getString("message"));
    }
}
