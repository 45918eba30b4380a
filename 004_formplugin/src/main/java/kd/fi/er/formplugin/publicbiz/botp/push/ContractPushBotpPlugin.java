/*
 * Adjusts bills produced by a push conversion once fields are mapped. For each target bill, it
 * gathers the distinct applier values of the source rows merged into it. If there is more than
 * one, the applier becomes the current user, and org and company come from the map returned by
 * CoreBaseBillServiceHelper.createNewData for that user.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

public class ContractPushBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // 目标单据
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // 字段属性关系
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // 处理申请人
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // ConvertSource holds the source rows merged into this target bill.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // The check does not depend on the bill, so an unmapped applier ends processing for
            // every bill at once.
            if (fldProperties.get("applier") == null) {
                return;
            }
            // 获取申请人
            Set appliers = srcRows.stream().map(m -> fldProperties.get("applier").getValue(m)).collect(Collectors.toSet());
            if (appliers.size() > 1) {
                // 有多个申请人，单据上的申请人为当前用户，组织和法人为当前用户所属的组织和法人
                targetBill.set("applier_id", RequestContext.get().getCurrUserId());
                Map map = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getCurrUserId()));
                targetBill.set("org", map.get("org"));
                targetBill.set("company_id", map.get("company"));
            }

        }

    }
}
