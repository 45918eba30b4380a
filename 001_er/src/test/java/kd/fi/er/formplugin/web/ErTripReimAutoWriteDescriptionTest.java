package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.stub.runner.JsonData;
import kd.bos.stub.runner.Runner;

/**
 * The bill's description is written from the description template of the first row's expense item: the item
 * name, the month of the expense, and the place (removed when the row has none). The bill edit plug-ins call it
 * on their form's view.
 */
public class ErTripReimAutoWriteDescriptionTest {

    @Before
    public void reset() {
        Runner.reset();
    }

    @Test
    public void theTemplateOfTheFirstExpenseItemIsFilledIn() {
        JsonData.loadStore(JSON.parseObject("{'bd_expenseitem':[{'id':7,'name':'Taxi',"
                + "'reimbursediscription':'@费用项目 #日期 $地点'},{'id':8,'name':'Hotel','reimbursediscription':'other'}]}"));
        BillModel model = new BillModel("er_dailyreimbursebill");
        JsonData.fillResolved(model.getDataEntity(), JSON.parseObject("{'id':11,'description':'old',"
                + "'expenseentryentity':[{'id':111,'expenseitem':{'@ref':'bd_expenseitem','id':7},'happendate':'2024-03-15'},"
                + "{'id':112,'expenseitem':{'@ref':'bd_expenseitem','id':8},'happendate':'2024-04-15'}]}"));
        BillView view = new BillView(new BillShowParameter(), model);
        view.addPlugin(new ErTripReimAutoWriteDescription());
        view.open(true);

        ErTripReimAutoWriteDescription.setDiscription(view);

        assertEquals("Taxi 2024-03 ", model.getValue("description"));
    }
}
