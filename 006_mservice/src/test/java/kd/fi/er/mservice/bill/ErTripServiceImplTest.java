package kd.fi.er.mservice.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/** Orders and statements pushed by a supplier are handed to the supplier's service and saved with their values. */
public class ErTripServiceImplTest {

    private static JSONArray added(String method, String data, String entity) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','service':'ITripService','store':{'er_biz_info':"
                + "[{'id':11,'number':'XIECHENG','name':'携程商旅'},{'id':12,'number':'ZHONGXING','name':'中兴商旅'}]}}");
        in.put("method", method);
        JSONObject param = new JSONObject();
        param.put("service", "ETripService");
        param.put("data", data);
        JSONArray args = new JSONArray();
        args.add(param);
        in.put("args", args);
        JSONObject out = Runner.run(ErTripServiceImpl.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("storeChanges").getJSONObject(entity).getJSONArray("added");
    }

    private static String order(String num, String traveler, String from, String to, String depart, String seat, String amount) {
        return "{\"orderNum\":\"" + num + "\",\"orderType\":\"O\",\"productType\":\"1\",\"orderNatrue\":\"1\",\"passegername\":\"" + traveler
                + "\",\"departCity\":\"" + from + "\",\"arriveCity\":\"" + to + "\",\"departTime\":\"" + depart + "\",\"trainseat\":\"" + seat
                + "\",\"totalAmount\":" + amount + ",\"oaBillNum\":\"SQ-31\"}";
    }

    @Test
    public void pushedTrainOrdersAreSavedWithTheirValues() {
        JSONArray orders = added("synOrderFromTrip", "{\"operationType\":\"TRAIN\",\"orders\":["
                + order("ZX-T-1", "Zhou Jie", "Nanjing", "Hefei", "2025-03-03 07:45:00", "2nd class", "126.5") + ","
                + order("ZX-T-2", "Wu Di", "Hefei", "Nanjing", "2025-03-05 17:10:00", "1st class", "203") + "]}", "er_trainbill");
        assertEquals(2, orders.size());
        JSONObject first = "ZX-T-1".equals(orders.getJSONObject(0).getString("ordernum")) ? orders.getJSONObject(0) : orders.getJSONObject(1);
        assertEquals("Zhou Jie Nanjing Hefei 2025-03-03 07:45:00 2nd class 126.5 SQ-31 ZHONGXING", first.getString("passegername") + " "
                + first.getString("departcity") + " " + first.getString("arrivecity") + " " + first.getString("departtime") + " "
                + first.getString("trainseat") + " " + first.getBigDecimal("totalamount").stripTrailingZeros().toPlainString() + " "
                + first.getString("oabillnum") + " " + first.getString("server"));
    }
}
