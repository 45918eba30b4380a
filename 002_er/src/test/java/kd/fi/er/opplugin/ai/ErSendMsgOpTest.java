package kd.fi.er.opplugin.ai;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErSendMsgOpTest {

    /** Each paid trip reimbursement's summary, worded by the assistant's prompt service, is sent to the page of its assistant session. */
    @Test
    public void paidTripReimbursementsAreSummarisedToTheirAssistantSessions() throws IOException {
        JSONObject out = Runner.run(ErSendMsgOp.class.getName(),
                JSON.<JSONObject>parseObject(getClass().getResourceAsStream("ErSendMsgOp.json"), JSONObject.class));
        assertEquals("[{\"receiver\":\"page-1\",\"message\":{\"payload\":{},\"message\":{\"text\":\"paid\"},\"status\":\"subsidyIntoAccount\"}},"
                + "{\"receiver\":\"page-2\",\"message\":{\"payload\":{},\"message\":{\"text\":\"paid\"},\"status\":\"subsidyIntoAccount\"}}]",
                out.getString("messagesSent"));
    }
}
