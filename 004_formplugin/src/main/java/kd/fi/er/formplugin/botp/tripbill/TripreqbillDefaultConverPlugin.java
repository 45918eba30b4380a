/*
 * Extends the request-to-reimbursement conversion. afterFieldMapping first runs the parent
 * mapping, then for each target bill generates order entries. It then copies the multi-valued
 * travelers and multi-destination fields from the source requests' trip entries into the target
 * trip entries. The elapsed time of the whole step is logged.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.sdk.annotation.SdkDeprecated;

public class TripreqbillDefaultConverPlugin  extends TripreqbillToTripreimbursebillConverPlugin{

    private static final Log logger = LogFactory.getLog(TripreqbillDefaultConverPlugin.class);

    @Override
    @SdkDeprecated
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        Long time = System.currentTimeMillis();
        // The parent mapping runs first, so everything below happens after it.
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        DynamicObject targetBill;
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            this.genOrderEntrys(billDataEntity, e.getFldProperties(), targetBill);
            // Source ids are deduplicated so each request is loaded once: three source rows from
            // two requests give two ids and one query.
            Object[] sourceBills = convertSourceBillRows.stream().map(l -> srcfldPro.get("id").getValue(l)).distinct().collect(Collectors.toList()).toArray();
            DynamicObject[] sourceBillCollection = BusinessDataServiceHelper.load(this.getSrcMainType().getName(), "id,tripentry,tripentry.travelers,tripentry.mulwayto", new QFilter[]{new QFilter("id", "in", Arrays.stream(sourceBills).collect(Collectors.toList()))});

            // 同行人
            BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("travelers", sourceBillCollection, this.getSrcMainType(), this.getTgtMainType(), targetBill);
            // Same copy as above for the mulwayto field, driven by the same loaded source bills.
            BillRelateUtils.getTargetTripentryMulFieldKeyInfoMutiBOTP("mulwayto", sourceBillCollection, this.getSrcMainType(), this.getTgtMainType(), targetBill);
        }
        logger.info("TripreqbillDefaultConverPlugin.afterFieldMapping 出差申请单下推耗费 {}",System.currentTimeMillis() - time);
    }
}
