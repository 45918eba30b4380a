/*
 * Runs the assistant's interaction screen through the test runner with in-memory store data. It
 * checks that opening is refused without a phone number, and which socket settings and company id
 * reach the er_gpt control when one or several companies are configured. It also checks that a
 * first chat message saves a new conversation with its content, and that a new chat session's page
 * and city land in the app cache. Each test builds its own input string except the last, which
 * reads the plug-in's runs file.
 */
package kd.fi.er.formplugin.ai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErAIInteractionPluginTest {

    /**
     * Declares er_gpt as a custom control, so that the data the plug-in sends to it is recorded
     * under the view's controls.
     */
    private static final String CONTROLS = "controls:{er_gpt:'kd.bos.ext.form.control.CustomControl'}";

    /** A user without a phone number may not open the assistant; one with a phone gets the socket settings. */
    @Test
    public void realNameRequiredThenSocketConfigured() {
        JSONObject refused = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_user:[{id:2}]},"
                + " bill:{entity:'er_ai_interaction', " + CONTROLS + "}}");
        assertEquals("openCancelled", refused.getJSONObject("view").getJSONArray("shown").getJSONObject(0).getString("kind"));

        // The second run differs only by the phone and a business-info entry, which supplies the
        // enterprise id checked below.
        JSONObject out = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_user:[{id:2,phone:'138'}],"
                + " er_biz_info:[{id:1,number:'ALIQIYEMA',orationid:'ENT-9',multicompanyid:false}]}, bill:{entity:'er_ai_interaction', " + CONTROLS + "}}");
        JSONObject data = ScreenRun.control(out, "er_gpt").getJSONObject("data");
        assertEquals("wsConfig", data.getString("method"));
        assertEquals("ws://127.0.0.1:8080/ierp/msgwatch/", data.getJSONObject("data").getString("url"));
        // With multicompanyid false, the enterprise id comes from the entry's orationid.
        assertEquals("ENT-9", data.getJSONObject("data").getString("enterpriseId"));
        assertEquals("Ann", data.getJSONObject("data").getString("username"));
    }

    /** With several companies configured, the page gets the company id of the entry of the user's accounting org. */
    @Test
    public void multiCompanySendsTheConfiguredCompanyId() {
        // User 2's department 11 sits under org 10, the only org of pattern type 1, and the
        // company entry keyed to org 10 supplies CO-7.
        JSONObject out = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_org_pattern:[{id:1,patterntype:'1'}],"
                + " bos_org:[{id:10,orgpattern:{'@ref':'bos_org_pattern',id:1}}, {id:11,parent:{'@ref':'bos_org',id:10}}],"
                + " bos_user:[{id:2,phone:'138',entryentity:[{dpt:{'@ref':'bos_org',id:11},ispartjob:false}]}],"
                + " er_biz_info:[{id:1,number:'ALIQIYEMA',multicompanyid:true,companyinfoentity:[{accountorg:{'@ref':'bos_org',id:10},companyid:'CO-7'}]}]},"
                + " bill:{entity:'er_ai_interaction', " + CONTROLS + "}}");
        assertEquals("CO-7", ScreenRun.control(out, "er_gpt").getJSONObject("data").getJSONObject("data").getString("enterpriseId"));
    }

    /** A message in a new conversation saves the conversation (named after the message) with the message as its first content. */
    @Test
    public void chatSavesTheConversationWithTheMessage() {
        // The SQL creates the history and content tables the plug-in writes to, and sqlAfter reads
        // the content table back after the events have run.
        JSONObject out = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_user:[{id:2,phone:'138'}],"
                + " er_biz_info:[{id:1,number:'ALIQIYEMA',orationid:'ENT-9'}], er_chat_history:[{id:61,number:'S-1',name:'A',creator:{'@ref':'bos_user',id:2}},"
                + " {id:62,number:'S-2',name:'B',creator:{'@ref':'bos_user',id:2}}]},"
                + " sql:['CREATE TABLE t_er_chat_history (fid BIGINT, foperatetime TIMESTAMP)', 'CREATE TABLE t_er_chat_content (fid BIGINT,"
                + " fentryid BIGINT, fseq INT, ftype VARCHAR(20), fcontent VARCHAR(200), fcontent_tag VARCHAR(2000), fcomment VARCHAR(20),"
                + " fmessageid VARCHAR(50), fskillid BIGINT, fskilltype VARCHAR(20), fmsgtype VARCHAR(20), fparentid VARCHAR(20),"
                + " fcreatetime TIMESTAMP, fchatmodifytime TIMESTAMP)'], sqlAfter:['SELECT fid, ftype, fcontent_tag FROM t_er_chat_content'],"
                + " bill:{entity:'er_ai_interaction', kind:'mobile', " + CONTROLS + "},"
                + " events:[{type:'customEvent', key:'er_gpt', eventName:'chat', eventArgs:'{\"input\":\"Book a flight\"}'}]}");
        JSONObject saved = out.getJSONObject("storeChanges").getJSONObject("er_chat_history").getJSONArray("added").getJSONObject(0);
        // The expected name is the message with its spaces dropped and cut to ten characters:
        // Bookaflight has eleven, so the final t goes.
        assertEquals("Bookafligh", saved.getString("name"));
        JSONObject content = out.getJSONArray("sqlAfter").getJSONArray(0).getJSONObject(0);
        // The content row's fid is the new conversation's id, which links the message to it.
        assertEquals(saved.getLongValue("id"), content.getLongValue("fid"));
        assertEquals("user", content.getString("ftype"));
        // fcontent_tag holds a JSON array whose first element carries the user's text.
        assertEquals("Book a flight", com.alibaba.fastjson.JSON.parseArray(content.getString("fcontent_tag")).getJSONObject(0).getString("content"));
    }

    /** A new chat opens a session with the assistant app: the session's page and then its located city are kept in the app cache. */
    @Test
    public void newChatKeepsTheSessionsPage() {
        JSONObject out = ScreenRun.runFile(ErAIInteractionPlugin.class);
        // The session id s-9 is kept in the page cache and also forms the suffix of both app cache
        // keys below.
        assertEquals("s-9", out.getJSONObject("view").getJSONObject("pageCache").getString("sessionId"));
        JSONObject cache = out.getJSONObject("appCache").getJSONObject("er");
        assertEquals("page1", cache.getString("ErAIs-9"));
        assertEquals("Shenzhen", cache.getString("ErAILocations-9"));
    }
}
