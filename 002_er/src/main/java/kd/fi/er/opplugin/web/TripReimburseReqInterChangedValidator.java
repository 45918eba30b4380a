/*
 * Validator that rejects a bill whose write-off rows point at trip application bills with a change
 * still in progress. It groups the writeoffapply rows by srcapplybilltype and turns each group's
 * sourceapplybillid values into Long ids. It then asks TripReqInterUtil.existsTripReqChangeIng
 * about each group whose type passes isTripReqBillInter.
 */
package kd.fi.er.opplugin.web;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 校验核销关联的出差申请单是否存在在途变更
 */
public class TripReimburseReqInterChangedValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection writeoffapply = bill.getDynamicObjectCollection("writeoffapply");
            //根据核销关联申请单据类型分组
            Map<String, List<DynamicObject>> map = writeoffapply.stream().collect(Collectors.groupingBy(m -> m.getString("srcapplybilltype")));
            for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                String entryKey = entry.getKey();
                // A blank sourceapplybillid becomes 0L instead of being dropped. The list
                // therefore has one id per row, and the isNotEmpty test below holds for every
                // group.
                List tripBillIds = entry.getValue().stream().map(n -> StringUtils.isEmpty(n.getString("sourceapplybillid")) ? 0L : Long.valueOf(n.getString("sourceapplybillid"))).collect(Collectors.toList());
                //根据billtype和申请单id查询是否存在在途变更中的出差申请
                if (ErEntityTypeUtils.isTripReqBillInter(entryKey) && CollectionUtils.isNotEmpty(tripBillIds)) {
                    Set set = TripReqInterUtil.existsTripReqChangeIng(entryKey, tripBillIds);
                    // A non-empty result adds one message per matching group. A bill whose rows
                    // span two such types, both with changes in progress, gets two messages.
                    if (set.size() > 0) {//存在变更中的出差申请单
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("所选数据中包含在途变更的出差申请单，请重新选择，或在变更完成后操作。",
                                "EM-W-105028",
                                "fi-er-formplugin",
                                new Object[0]));
                    }
                }
            }
        }
    }
}
