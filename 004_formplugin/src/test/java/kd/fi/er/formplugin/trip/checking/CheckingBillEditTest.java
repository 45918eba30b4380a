/*
 * Checks the confirm prompt of the statement edit form, reached both from a toolbar button click
 * and from a toolbar item click. The prompt lists the statement numbers to confirm, one per line,
 * under a fixed heading.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class CheckingBillEditTest {

    /** Confirming a statement asks to confirm every statement sharing its number's prefix. */
    @Test
    public void confirmListsTheStatementsOfTheSamePrefix() {
        // Bill 2 is CB001-2, so its prefix before the '-' is CB001; CB001-1 and CB001-2 are listed
        // and CB002-1 is not.
        JSONObject out = ScreenRun.run(CheckingBillEdit.class, "{store:{er_checkingbill:[{id:1,billnum:'CB001-1'},{id:2,billnum:'CB001-2'},"
                + "{id:3,billnum:'CB002-1'}]}, bill:{entity:'er_checkingbill', id:2}, events:[{type:'click', key:'bar_confirm'}]}");
        JSONObject confirm = out.getJSONObject("view").getJSONArray("shown").getJSONObject(0);
        assertEquals("confirm", confirm.getString("kind"));
        assertEquals("即将确认以下账单：  \n\nCB001-1 \nCB001-2 \n", confirm.getString("text"));
        assertEquals("ok", confirm.getString("callBackId"));
    }

    /** The confirm item of the toolbar asks to confirm a statement whose number has no "-" suffix. */
    @Test
    public void confirmItemOfTheToolbarAsksForAStatementWithoutSuffix() {
        // The toolbar is declared as a control so the itemClick event has a target; a number with
        // no '-' still gives a prompt listing only that statement.
        JSONObject out = ScreenRun.run(CheckingBillEdit.class, "{store:{er_checkingbill:[{id:1,billnum:'CB003'}]},"
                + " bill:{entity:'er_checkingbill', id:1, controls:{tbmain:'Toolbar'}}, events:[{type:'itemClick', key:'tbmain', item:'bar_confirm'}]}");
        JSONObject confirm = out.getJSONObject("view").getJSONArray("shown").getJSONObject(0);
        assertEquals("confirm", confirm.getString("kind"));
        assertEquals("即将确认以下账单：  \n\nCB003 \n", confirm.getString("text"));
    }
}
