/*
 * Saves a new default trip type into an org that already holds a default one, then checks that the
 * message names the existing type's number and that the form stays open.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripTypeEditTest {

    /** A second default trip type of the same org is not saved; the existing one is named. */
    @Test
    public void onlyOneDefaultPerOrg() {
        // TT01 is the stored default for org 100, and the bill TT02 also claims default for org
        // 100.
        JSONObject out = ScreenRun.run(TripTypeEdit.class, "{store:{bos_org:[{id:100, name:'Org A'}],"
                + "er_triptype:[{id:1, number:'TT01', default:true, createorg:{'@ref':'bos_org', id:100}}]},"
                + "bill:{entity:'er_triptype', values:{number:'TT02', default:true, createorg:{'@ref':'bos_org', id:100}}},"
                + "events:[{type:'operation', key:'save'}]}");
        assertTrue(ScreenRun.shown(out), ScreenRun.shown(out).contains("TT01"));
        assertFalse(out.getJSONObject("view").getBooleanValue("closed"));
    }
}
