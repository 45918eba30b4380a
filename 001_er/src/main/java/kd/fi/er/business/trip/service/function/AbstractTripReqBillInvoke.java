/*
 * Loads a trip request bill as the payload of an outgoing sync and records its id, its number and
 * any lookup failure in the sync log parameters. getInnerData takes the bill id from the
 * constructor's pk when one is present, and otherwise from the billId parameter.
 * buildReimburseLevelContext gathers every traveler across the bill's journeys into one context
 * for the bill's company.
 */
package kd.fi.er.business.trip.service.function;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.DataServiceHelper;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractTripReqBillInvoke<T> extends OutPutFunctionTemp {


    @SdkDeprecated
    public AbstractTripReqBillInvoke() {
    }

    @SdkDeprecated
    public AbstractTripReqBillInvoke(Object pk) {
        super(pk);
    }

    @Override
    protected String supplier() {
        return null;
    }

    @Override
    protected String function() {
        return "tripReqBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        // The pk path sets only the bill id in the log; the bill number and the not-found status
        // are set only on the billId path.
        if (pk != null) {
            this.tripSyncLogParam.setBillid(pk.toString());
            return DataServiceHelper.getTripReqbillByPk(pk);
        } else {
            // A missing billId parameter is logged as the string "null" by String.valueOf and is
            // still passed to the lookup.
            Object billId = this.getParams().get("billId");
            this.tripSyncLogParam.setBillid(String.valueOf(billId));
            Object info = DataServiceHelper.getTripReqbillByPk(billId);
            if (info == null) {
                // Status B and the message mark the log entry when no bill matches, and null is
                // still returned to the template.
                this.tripSyncLogParam.setStatus("B");
                this.tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("根据出差单ID：%s，未找到出差单数据。", "AbstractTripReqBillInvoke_0", "fi-er-business", new Object[0]), billId));
            } else {
                TripReqbillModel reqbill = (TripReqbillModel) info;
                this.tripSyncLogParam.setBillno(reqbill.getBillNo());
            }

            return info;
        }
    }

    protected ReimburseLevelContext buildReimburseLevelContext(TripReqbillModel reqbill) {
        List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();
        if (journeyModelList != null && !journeyModelList.isEmpty()) {
            Set<Long> allUserIdSet = new HashSet<>(16);

            for (JourneyModel journeyModel : journeyModelList) {
                Set<DynamicObject> travelers = journeyModel.getTravelers();
                // Traveler ids are merged into one set, so journeys with travelers {1, 2} and {2,
                // 3} give {1, 2, 3}.
                allUserIdSet.addAll(travelers.stream().map(ErCommonUtils::getPk).collect(Collectors.toSet()));
            }

            ReimburseLevelContext reimburseLevelContext = new ReimburseLevelContext();
            reimburseLevelContext.setCompanyId(reqbill.getCompanyId());
            reimburseLevelContext.setCompanyNumber(reqbill.getCompanyNum());
            reimburseLevelContext.setUserIdSet(allUserIdSet);
            reimburseLevelContext.buildReimburseLevelMap(allUserIdSet);
            return reimburseLevelContext;
        } else {
            return null;
        }
    }
}
