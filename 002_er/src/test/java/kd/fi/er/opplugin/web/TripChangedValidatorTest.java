package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.testsupport.Ops;

public class TripChangedValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        Ops.stored("er_tripreqbill", 1L, "billno", "T1", "ischange", true, "billstatus", "B");
        Ops.stored("er_tripreqbill", 2L, "billno", "T2", "ischange", true, "billstatus", "E");
        BFTrackerServiceHelper.addLink("er_tripreqbill", 1L, "er_tripreimbursebill", 10L);
        BFTrackerServiceHelper.addLink("er_tripreqbill", 2L, "er_tripreimbursebill", 11L);
    }

    @Test
    public void aReimbursementOfARequestInChangeIsRejected() {
        assertEquals(Arrays.asList("关联的出差申请单 “T1”不为审核通过状态，请重新选择。"), Ops.messages(
                Ops.validate(new TripChangedValidator(), "er_tripreimbursebill", "submit", Ops.entity("er_tripreimbursebill", 10L))));
        assertTrue(Ops.validate(new TripChangedValidator(), "er_tripreimbursebill", "submit", Ops.entity("er_tripreimbursebill", 11L)).isSuccess());
    }
}
