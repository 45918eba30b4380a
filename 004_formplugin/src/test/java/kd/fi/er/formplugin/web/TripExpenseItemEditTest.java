package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripExpenseItemEditTest {

    /** The attribute of a trip expense item sets its default tax rate: 9 for plane and train, 3 for car and ship. */
    @Test
    public void attributeSetsTheTaxRate() {
        JSONObject plane = ScreenRun.model(ScreenRun.run(TripExpenseItemEdit.class, "{bill:{entity:'er_tripexpenseitem',"
                + " values:{isvactax:true}}, events:[{type:'setValue', field:'attribute', value:'2'}]}"));
        assertEquals(9, plane.getIntValue("taxrate"));
        JSONObject car = ScreenRun.model(ScreenRun.run(TripExpenseItemEdit.class, "{bill:{entity:'er_tripexpenseitem',"
                + " values:{isvactax:true}}, events:[{type:'setValue', field:'attribute', value:'3'}]}"));
        assertEquals(3, car.getIntValue("taxrate"));
    }

    /** The icon picker of a trip expense item opens as a dialog and its choice becomes the item's icon. */
    @Test
    public void iconPickerOpensModalAndSetsTheIcon() {
        JSONObject out = ScreenRun.run(TripExpenseItemEdit.class, "{store:{er_tripexpenseitem:[{id:11,name:'Airfare',expenseitemicon:'/icons/plane.png'},"
                + " {id:12,name:'Hotel'}]}, bill:{entity:'er_tripexpenseitem', id:11, controls:{expenseitemicon:'Image'}},"
                + " events:[{type:'click', key:'expenseitemicon'}, {type:'closedCallBack', actionId:'er_expenseitempic', returnData:'/icons/new.png'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_expenseitempic", opened.getString("formId"));
        assertEquals("Modal", opened.getString("showType"));
        assertEquals("/icons/new.png", ScreenRun.model(out).getString("expenseitemicon"));
    }
}
