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
}
