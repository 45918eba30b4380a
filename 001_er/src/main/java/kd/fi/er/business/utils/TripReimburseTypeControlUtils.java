/*
 * Works on selected trip request bills. It rewrites their reimbursement type from each bill's
 * company setting, checks whether the selection spans more than one company, and picks the
 * reimbursement form to open from the type. Each method queries the bills by the given ids itself,
 * so they need no particular call order.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 申请单支持个人费用申请单时的单据act相关工具类
 *
 */
public class TripReimburseTypeControlUtils {

    /**
     * 更新申请单中的报销类型
     * @param selectedIds 选中行id
     */
    @SdkDeprecated
    public static void setTripReqBillReimType(List<Long> selectedIds) {
		// An empty id list skips all loading and saving.
		if(!selectedIds.isEmpty()) {
			String entityId = "er_tripreqbill";
			DynamicObject[] selectedBills = BusinessDataServiceHelper.load(entityId, "company,tripreimbursetype", new QFilter[] { new QFilter("id", "in", selectedIds) });

			// Maps each bill's primary key to its company's current type. Only bills whose stored
			// type differs are kept, so unchanged bills are not written.
			Map<Long, String> maps = Maps.newHashMapWithExpectedSize(selectedBills.length);
			for (DynamicObject bill : selectedBills) {
				maps.put((Long) bill.getPkValue(), SystemParamterUtil.getTripReimburseType((Long) bill.getDynamicObject("company").getPkValue()));
			}
			List<DynamicObject> needUpdateBills = Arrays.stream(selectedBills)
					.filter(entry -> !StringUtils.equals(entry.getString("tripreimbursetype"), maps.get(entry.getPkValue()))).collect(Collectors.toList());

			if (!needUpdateBills.isEmpty()) {
				needUpdateBills.forEach(bill -> bill.set("tripreimbursetype", maps.get(bill.getPkValue())));
				SaveServiceHelper.update(needUpdateBills.toArray(new DynamicObject[0]));
			}
		}
    }


    /**
     * 判断列表中选择的行数据的所属公司是否存在不一致的情况
     * @param selectedIds
     * @return true：存在不一致 false：都一致
     */
    @SdkDeprecated
    public static boolean companyIsSame(List<Long> selectedIds) {
        // Returns true when the selected bills span more than one company. It also returns true
        // when no bill matches the ids, because the set of company ids then has size 0. A single
        // shared company gives false.
        QFilter qFilter = new QFilter("id", "in",selectedIds);
        DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_tripreqbill", "company", new QFilter[]{qFilter});
        Set<Long> companyIdSet = selectedBills.stream().map(v -> (ErCommonUtils.getPk(v.getLong("company")))).collect(Collectors.toSet());
        if (companyIdSet != null && companyIdSet.size() != 1) {
            return true;
        }
        return false;
    }
    /**
     * Same check as the method above, run against the bills of the given entity.
     */
    public static boolean companyIsSame(List<Long> selectedIds,String entityId) {
        QFilter qFilter = new QFilter("id", "in",selectedIds);
        DynamicObjectCollection selectedBills = QueryServiceHelper.query(entityId, "company", new QFilter[]{qFilter});
        Set<Long> companyIdSet = selectedBills.stream().map(v -> (ErCommonUtils.getPk(v.getLong("company")))).collect(Collectors.toSet());
        if (companyIdSet != null && companyIdSet.size() != 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据申请单报销类型获取生成报销单的类型
     * @param selectedIds
     * @return
     */
    @SdkDeprecated
    public static String getTripReqBillReimType(List<Long> selectedIds,boolean isMob) {
        QFilter qFilter = new QFilter("id", "in",selectedIds);
        DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_tripreqbill", "company", new QFilter[]{qFilter});
        String type = "";
        if(selectedBills != null) {
            // 多张单据时按当前用户取报销类型
            if(selectedBills.size() > 1) {
                type = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
            } else {
                Long companyId = selectedBills.get(0).getLong("company");
                type = SystemParamterUtil.getTripReimburseType(companyId);
            }
        }
        // Type "grid" picks the grid form and any other value picks the standard form. isMob
        // chooses the desktop or mobile variant; for example, grid on mobile gives
        // er_tripreim_grid_mb.
        if(!isMob) {
            if(StringUtils.equals(type,"grid")){
                return "er_tripreimbill_grid";
            }
            return "er_tripreimbursebill";
        } else {
            if(StringUtils.equals(type,"grid")){
                return "er_tripreim_grid_mb";
            }
            return "er_tripreimbursebill_mob";
        }
    }

}
