package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class BeforePayerTypeF7FilterEditTest {

    /**
     * For a supplier payer, the payer F7 offers only enabled records within the cost company's data: its own suppliers
     * and those of no org, not another company's.
     */
    @Test
    public void supplierPayerF7OffersEnabledRecordsOnly() {
        JSONObject out = ScreenRun.run(BeforePayerTypeF7FilterEdit.class, "{store:{bos_org:[{id:1},{id:2}], bd_supplier:["
                + "{id:10,createorg:{'@ref':'bos_org',id:1}}, {id:11,createorg:{'@ref':'bos_org',id:2}}, {id:12}]},"
                + " bill:{entity:'er_publicreimbursebill',"
                + " values:{billpayertype:'bd_supplier', costCompany:{'@ref':'bos_org',id:1}, company:{'@ref':'bos_org',id:1}}},"
                + " events:[{type:'f7', field:'billpayerid'}]}");
        assertEquals("[\"(enable = true and id in (10,12))\"]", ScreenRun.opened(out).getJSONObject(0).getJSONArray("filters").toJSONString());
    }
}
