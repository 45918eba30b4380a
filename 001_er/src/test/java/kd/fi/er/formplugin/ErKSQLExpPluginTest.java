/*
 * Runs ErKSQLExpPlugin through Runner with a user, a store, SQL that creates tables first, the
 * form's values and one click event, then checks the model and view it returns. Admin rights come
 * from a perm_adminuser row whose user matches the running user, with admintype 20. fillfields
 * writes a table's columns to selectfield, or one TABLE=COLUMNS line per table of an entity to
 * selectfield2_tag. genid writes ids to the ksqltext control.
 */
package kd.fi.er.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * The script export form is for administrators only; there, "fill fields" lists the columns of the table named.
 */
public class ErKSQLExpPluginTest {

    /**
     * Shared fragment: route er, table t_demo, one fillfields click, and SQL that creates t_demo
     * with columns fid and fname.
     */
    private static final String FORM = "'bill':{'entity':'er_ksqlexp','values':{'routefield':'er','fromfield':'t_demo'}},"
            + "'events':[{'type':'click','key':'fillfields'}],"
            + "'sql':['CREATE TABLE t_demo (fid BIGINT, fname VARCHAR(20))']";

    @Test
    public void anAdministratorGetsTheColumnsOfTheTable() {
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'perm_adminuser':[{'id':1,'user':1,'admintype':'20'}]}," + FORM + "}"));

        assertNull(out.toJSONString(), out.get("error"));
        // The columns come back comma-joined in declaration order. The value is upper-cased, so
        // the case the database reports does not matter.
        assertEquals("FID,FNAME", out.getJSONObject("model").getString("selectfield").toUpperCase());
    }

    @Test
    public void anyoneElseIsTurnedAway() {
        // With no store there is no perm_adminuser row for user 2. The run still ends without
        // error, selectfield stays unset, and the first shown message is the refusal.
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':2}," + FORM + "}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertNull(out.getJSONObject("model").get("selectfield"));
        assertEquals("当前用户没有权限使用该功能。", out.getJSONObject("view").getJSONArray("shown").getJSONObject(0).getString("text"));
    }
    /** For an entity, "fill fields" lists the columns of each of its tables: the head's and its entry's. */
    @Test
    public void anEntityGetsTheColumnsOfEachOfItsTables() {
        // Entity er_demo has the entry lines, and a table of the same name is created for each.
        // The expected result is one line per table, the head first, joined by newlines.
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'perm_adminuser':[{'id':1,'user':1,'admintype':'20'}],'er_demo':[{'id':5,'name':'a','lines':[{'id':6,'qty':1}]}]},"
                + "'sql':['CREATE TABLE er_demo (fid BIGINT, fname VARCHAR(20))','CREATE TABLE lines (fentryid BIGINT, fqty INT)'],"
                + "'bill':{'entity':'er_ksqlexp','values':{'routefield':'er','entityname':'er_demo'}},'events':[{'type':'click','key':'fillfields'}]}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertEquals("ER_DEMO=FID,FNAME\nLINES=FENTRYID,FQTY", out.getJSONObject("model").getString("selectfield2_tag").toUpperCase());
    }

    /** A declared entity with no stored bills: its entry's multi-select field's table is listed too. */
    @Test
    public void aDeclaredEntityWithNoBillsGetsItsMultiSelectTable() {
        // No er_tripreqbill rows are stored, yet the travelers table must still appear among the
        // four tables created.
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'perm_adminuser':[{'id':1,'user':1,'admintype':'20'}]},"
                + "'sql':['CREATE TABLE er_tripreqbill (fid BIGINT)','CREATE TABLE tripentry (fentryid BIGINT)',"
                + "'CREATE TABLE travelers (fpkid BIGINT)','CREATE TABLE accountentry (fentryid BIGINT)'],"
                + "'bill':{'entity':'er_ksqlexp','values':{'routefield':'er','entityname':'er_tripreqbill'}},'events':[{'type':'click','key':'fillfields'}]}"));

        assertNull(out.toJSONString(), out.get("error"));
        assertTrue(out.getJSONObject("model").getString("selectfield2_tag").toUpperCase().contains("TRAVELERS=FPKID"));
    }

    /** "gen id" writes as many new ids as asked for, one a line. */
    @Test
    public void genIdWritesTheIdsAskedFor() {
        // selectfield holds the count, 2, and the ids come back newline-separated; the test checks
        // that there are two lines and that both parse to distinct longs.
        JSONObject out = Runner.run(ErKSQLExpPlugin.class.getName(), JSON.parseObject("{'user':{'id':1},"
                + "'store':{'perm_adminuser':[{'id':1,'user':1,'admintype':'20'}]},"
                + "'bill':{'entity':'er_ksqlexp','values':{'fromfield':'t_demo','selectfield':'2'}},'events':[{'type':'click','key':'genid'}]}"));

        assertNull(out.toJSONString(), out.get("error"));
        String[] ids = out.getJSONObject("view").getJSONObject("controls").getJSONObject("ksqltext").getString("text").split("\n");
        assertEquals(2, ids.length);
        assertEquals(2, java.util.Arrays.stream(ids).mapToLong(Long::parseLong).distinct().count());
    }
}
