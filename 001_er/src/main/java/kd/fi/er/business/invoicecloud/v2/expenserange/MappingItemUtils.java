/*
 * Loads the mapping records of one bill type that a given organization may use. The short overload
 * passes no extra filter. The long one combines the bill type, status "C" and enable "1" with the
 * platform's base-data filter for orgId and any filter the caller gives. It then loads the records
 * sorted by ctrlstrategy descending, logs the org, the filter and the result, and returns them.
 */
package kd.fi.er.business.invoicecloud.v2.expenserange;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

public class MappingItemUtils {
    private static final Log log = LogFactory.getLog(MappingItemUtils.class);

    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType, Long orgId, String selectFields) {
        return getAvailableMapping(itemType,orgId,selectFields,null);
    }

    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType, Long orgId, String selectFields, QFilter filter) {
        String type = itemType.getType();
        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", type, "C", "1");
        // Narrows the records to those the base-data filter makes visible to orgId, so a different
        // org can get a different set.
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_rel_expense_ratetype", orgId));
        queryFilter.and(filter);

        String order = "ctrlstrategy desc";
        DynamicObject[] entryArray = BusinessDataServiceHelper.load("er_rel_expense_ratetype", selectFields, new QFilter[]{queryFilter}, order);
        String format = ResManager.loadKDString("当前获取映射信息的公司id : %1$s， 当前查询语句条件：%2$s ， 查询结果： %3$s",
                "MappingItemUtils_1", "fi-er-business", new Object[0]);
        // Arrays.asList wraps the loaded array, so the returned list cannot grow or shrink.
        List<DynamicObject> result = Arrays.asList(entryArray);
        log.info(String.format(format,orgId,queryFilter, result));
        return result;
    }
}
