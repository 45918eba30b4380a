/*
 * Recomputes the status of monthly statements from their detail rows. Headers are loaded by
 * statement number. Each header that is not confirmed and names a detail entity in formid has its
 * rows queried by checkingbillnum. The status is derived from those rows, and every header whose
 * status changed is saved in one call at the end.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 月结账单（er_checkingbill）服务
 */
public class CheckingBillServiceHelper {

    /** 月结账单状态：1 未审核，2 已审核，3 已确认 */
    private static final String NOT_AUDITED = "1";
    /**
     * Status codes are stored as text in billstatusname and compared with equals.
     */
    private static final String AUDITED = "2";
    private static final String CONFIRMED = "3";

    /**
     * Only static methods; not instantiated.
     */
    private CheckingBillServiceHelper() {
    }

    /**
     * 按结算明细的审核状态刷新月结账单状态：账单下的结算明细全部审核（C）时为“已审核”，否则为“未审核”。
     * 已确认的账单和没有结算明细的账单不变。
     *
     * @param checkingBillNums 月结账单编号
     */
    public static void updatCheckingHeaderBillStatusList(Collection<String> checkingBillNums) {
        // A null or empty collection returns before any load or query.
        if (checkingBillNums == null || checkingBillNums.isEmpty()) {
            return;
        }
        DynamicObject[] headers = BusinessDataServiceHelper.load("er_checkingbill", "id,billnum,billstatusname,formid",
                new QFilter[]{new QFilter("billnum", "in", checkingBillNums)});
        List<DynamicObject> changed = new ArrayList<>(headers.length);
        for (DynamicObject header : headers) {
            // formid names the entity holding this statement's detail rows, so each header costs
            // one query.
            String formId = header.getString("formid");
            if (CONFIRMED.equals(header.getString("billstatusname")) || StringUtils.isBlank(formId)) {
                continue;
            }
            DynamicObjectCollection details = QueryServiceHelper.query(formId, "id,billstatus",
                    new QFilter[]{new QFilter("checkingbillnum", "=", header.getString("billnum"))});
            // allMatch on an empty stream is true, so without this skip a statement with no rows
            // would become audited.
            if (details.isEmpty()) {
                continue;
            }
            // Example: rows with statuses C and C give "2"; rows with C and any other status give
            // "1".
            boolean allAudited = details.stream().allMatch(d -> "C".equals(d.getString("billstatus")));
            String status = allAudited ? AUDITED : NOT_AUDITED;
            // Headers already holding the derived status are left out of the save.
            if (!status.equals(header.getString("billstatusname"))) {
                header.set("billstatusname", status);
                changed.add(header);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
