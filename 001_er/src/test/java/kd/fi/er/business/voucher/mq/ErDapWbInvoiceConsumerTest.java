package kd.fi.er.business.voucher.mq;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageAcker;
import kd.bos.stub.runner.JsonData;
import kd.bos.stub.runner.Runner;

/**
 * A voucher written back for a public reimbursement bill whose invoice came from the invoice cloud: the bill's
 * billing pool gets a relation row to the voucher (number, period, type, maker, bill) and is marked as having
 * vouchers, and the message is acked.
 * The host's queue hands the consumer the Java map that was published, so the test calls onMessage with one.
 */
public class ErDapWbInvoiceConsumerTest {

    private final List<String> settled = new ArrayList<>();

    @Before
    public void data() {
        Runner.reset();
        kd.bos.entity.cache.AppCache.clear();
        JsonData.loadStore(JSON.parseObject("{"
                + "'bos_org':[{'id':100,'name':'org'}],"
                + "'bos_user':[{'id':5,'name':'Ann'}],"
                + "'bd_period':[{'id':31,'number':'202403'}],"
                + "'gl_vouchertype':[{'id':41,'name':'Transfer'}],"
                + "'gl_voucher':[{'id':77,'billno':'V-1','period':{'@ref':'bd_period','id':31},'bizdate':'2024-03-10',"
                + "'bookeddate':'2024-03-11','submitter':{'@ref':'bos_user','id':5},'vouchertype':{'@ref':'gl_vouchertype','id':41}}],"
                + "'er_billingpool':[{'id':900,'billno':'BP1','voucherentity':[{'id':9001,'vouchernum':'V-0','relbills':'PR0','relbillid':10}]}],"
                + "'er_publicreimbursebill':[{'id':11,'billno':'PR1','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'id':111,'serialno':'S1','invoicefrom':'1','billingpoolid':900}]},"
                + "{'id':12,'billno':'PR2','costcompany':{'@ref':'bos_org','id':100},"
                + "'invoiceentry':[{'id':121,'serialno':'','invoicefrom':'1','billingpoolid':901}]}]}"));
        DB.execute(DBRoute.of("er"), "DROP ALL OBJECTS");
        DB.execute(DBRoute.of("er"), "CREATE TABLE t_er_billingpool_voucher (fid BIGINT, fentryid BIGINT, fperiod TIMESTAMP,"
                + " fvouchertype VARCHAR(50), fvouchernum VARCHAR(50), fvouchercreator VARCHAR(50), frelbillid BIGINT,"
                + " fentityid VARCHAR(50), frelbills VARCHAR(200), fvoucherid BIGINT)");
        DB.execute(DBRoute.of("er"), "CREATE TABLE t_er_billingpool (fid BIGINT, fisgenvoucher CHAR(1))");
        DB.execute(DBRoute.of("er"), "CREATE TABLE t_er_billingpool_E (fid BIGINT, fvoucherno VARCHAR(500), frelbill VARCHAR(200))");
        DB.execute(DBRoute.of("er"), "INSERT INTO t_er_billingpool VALUES (900, '0')");
        DB.execute(DBRoute.of("er"), "INSERT INTO t_er_billingpool_E VALUES (900, '', '')");
    }

    @Test
    public void theBillingPoolOfTheBillGetsTheVoucher() {
        Map<String, Object> message = new HashMap<>();
        message.put("voucherOpValue", "1");
        message.put("billEntityNumber", "er_publicreimbursebill");
        Map<Long, List<Long>> billPkMap = new HashMap<>();
        billPkMap.put(11L, Collections.singletonList(77L));
        billPkMap.put(12L, Collections.singletonList(77L));
        message.put("billPkMap", billPkMap);
        message.put("vchMap", new HashMap<Long, String>());

        new ErDapWbInvoiceConsumer().onMessage(message, "m1", false, acker());

        assertEquals(Collections.singletonList("ack m1"), settled);
        List<String> rows = DB.query(DBRoute.of("er"), "SELECT fid, fvouchernum, fvouchertype, fvouchercreator, frelbillid,"
                + " fentityid, frelbills, fvoucherid, fperiod FROM t_er_billingpool_voucher", rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getLong(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|"
                                + rs.getLong(5) + "|" + rs.getString(6) + "|" + rs.getString(7) + "|" + rs.getLong(8) + "|"
                                + rs.getTimestamp(9).toString().substring(0, 10));
                    }
                    return l;
                });
        // the bill without an invoice serial number takes no part
        assertEquals(Collections.singletonList("900|V-1|Transfer|Ann|11|er_publicreimbursebill|PR1|77|2024-03-01"), rows);
        // and the pool is marked as having vouchers
        assertEquals("1", DB.query(DBRoute.of("er"), "SELECT fisgenvoucher FROM t_er_billingpool WHERE fid = 900",
                rs -> rs.next() ? rs.getString(1) : null));
    }

    private MessageAcker acker() {
        return new MessageAcker() {
            @Override
            public void ack(String id) {
                settled.add("ack " + id);
            }

            @Override
            public void deny(String id) {
                settled.add("deny " + id);
            }

            @Override
            public void discard(String id) {
                settled.add("discard " + id);
            }
        };
    }
}
