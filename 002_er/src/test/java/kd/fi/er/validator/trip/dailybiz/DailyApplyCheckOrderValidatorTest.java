package kd.fi.er.validator.trip.dailybiz;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class DailyApplyCheckOrderValidatorTest {

    /** The enterprise-code supplier as the field mappings call it: the quota of bill "SQ-1" is partly used. */
    public static class Quota {
        public static final List<String> DELETED = new java.util.ArrayList<>();

        public Object query(Map<String, Object> params) {
            String used = "SQ-1".equals(params.get("billno")) ? "120.00" : "0";
            return JSON.parseArray("[{\"alipay_ebpp_invoice_expensecontrol_quota_query_response\":{\"msg\":\"Success\","
                    + "\"expense_quota_info_list\":[{\"quota_used\":\"" + used + "\"}]}}]");
        }

        public Object delete(Map<String, Object> params) {
            DELETED.add((String) params.get("billno"));
            return JSON.parseArray("[{\"alipay_ebpp_invoice_institution_delete_response\":{\"msg\":\"Success\"}}]");
        }
    }

    @Before
    public void setUp() {
        Ops.reset();
        Quota.DELETED.clear();
        Ops.stored("er_biz_info", 1L, "number", "CHAILVYIHAO", "enable", "1");
        Ops.stored("er_biz_info", 2L, "number", "ALIQIYEMA", "enable", "1");
        Ops.stored("er_trip_fieldmapping", 1L, "number", "ALIQYM_SyncTripApplyQuota_Que", "enable", "1",
                "classforname", Quota.class.getName() + "#query");
        Ops.stored("er_trip_fieldmapping", 2L, "number", "ALIQYM_SyncTripApply_Update", "enable", "1",
                "classforname", Quota.class.getName() + "#delete");
    }

    private static DynamicObject apply(long id, String billno) {
        DynamicObject bill = Ops.entity("er_dailyapplybill", id);
        bill.set("billno", billno);
        bill.set("company", Ops.stored("bos_org", 10L));
        return bill;
    }

    /** An application whose enterprise-code quota is used cannot be unaudited; an unused quota is deleted. */
    @Test
    public void aUsedQuotaStopsTheUnauditAndAnUnusedOneIsDeleted() {
        OperationResult result = Ops.validate(new DailyApplyCheckOrderValidator(), "er_dailyapplybill", "unaudit",
                apply(1L, "SQ-1"), apply(2L, "SQ-2"));
        assertEquals(Arrays.asList("额度已被使用，无法反审核。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("SQ-2"), Quota.DELETED);
    }
}
