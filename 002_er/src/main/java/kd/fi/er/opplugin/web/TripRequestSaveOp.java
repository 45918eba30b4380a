/*
 * Prepares trip request bills just before the save transaction. For each bill it refreshes the
 * redundant fields. When the origin is "3", it fills empty traveler lists on the trip entries with
 * the applier. It then derives the multi-traveler value from the entries and sets the trip
 * reimbursement type from the company's system parameter. onPreparePropertys adds origin, applier,
 * travelers, company and multitravelers to the loaded fields so these steps can read them.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReqBillUtil;

import org.apache.commons.lang3.StringUtils;

public class TripRequestSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(TripRequestSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("origin");
        fieldKeys.add("applier");
        fieldKeys.add("travelers");
        fieldKeys.add("company");
        // 多人员工
        fieldKeys.add("multitravelers");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dos = e.getDataEntities();
        for (DynamicObject dynamicObject : dos) {
            //计算执行冗余
            CommonServiceHelper.executeRedundancyField(dynamicObject);
            // Each trip entry is handled on its own; an entry that already lists travelers keeps
            // them.
            DynamicObjectCollection tripenrtys = dynamicObject.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripenrty : tripenrtys) {
                // The applier comes from the bill header, so every qualifying entry of one bill
                // gets the same person.
                DynamicObject traveler = dynamicObject.getDynamicObject("applier");
                // Only bills whose origin is the string "3" get the default; a null applier skips
                // it, leaving the entry's travelers as they are.
                if(StringUtils.equals(dynamicObject.getString("origin"), "3") && traveler != null ){
                    // Builds a multi-select value holding the applier for this entry's travelers
                    // property, before checking whether the entry needs it.
                    DynamicObjectCollection travelerSet = BillRelateUtils.generateMultiPropValue(tripenrty, null, "travelers", traveler);

                    DynamicObjectCollection travelers = tripenrty.getDynamicObjectCollection("travelers");
                    // Null and empty lists both count as no travelers; e.g. an entry with zero
                    // travelers on an origin "3" bill receives the applier.
                    if(travelers == null || travelers.size() == 0){
                        tripenrty.set("travelers", travelerSet);
                    }
                }
            }
            //处理多人员工
            TripReqBillUtil.setMultiTravelers(dynamicObject, tripenrtys);
            //添加差旅报销单类型
            DynamicObject company = dynamicObject.getDynamicObject("company");
            // Without a company the reimbursement type field is left unchanged.
            if(company != null){
                String tripReimburseType = SystemParamterUtil.getTripReimburseType(ErCommonUtils.getPk(company));
                dynamicObject.set("tripreimbursetype", tripReimburseType);
            }
        }
    }
}
