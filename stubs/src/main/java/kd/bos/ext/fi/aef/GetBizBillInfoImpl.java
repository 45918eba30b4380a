// Stand-in for the host platform: the accounting e-archive (aef) service that asks a business app for the tickets (invoices) of its bills; apps extend it.
package kd.bos.ext.fi.aef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public class GetBizBillInfoImpl {

    /** Tickets of each bill, old key set; an app without tickets gives none. */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return new HashMap<>();
    }

    /** Tickets of each bill, new key set. */
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
        return new HashMap<>();
    }
}
