/*
 * Validates each bill against its directly linked upstream trip requests and stops the operation
 * for a bill when any of those requests is still in a change that has not been approved. For each
 * bill it looks up the upstream bills by primary key, keeps those whose entity is a trip request,
 * queries er_tripreqbill for matches, and adds one error per failing bill.
 */
package kd.fi.er.opplugin.web;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * 校验上游关联的出差申请单是否处于变更中且未审核通过
 *
 */
public class TripChangedValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entityKey = this.getEntityKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long pk = ErCommonUtils.getPk(bill);
            // The upstream lookup runs once per data entity with a one-element id array, so a
            // batch of n bills makes n tracking calls and n queries.
            Map<Long, List<downNodeBill>> directTrackUpBills =
                BotpDrawServiceUtil.getDirectTrackUpBills(entityKey, new Long[] {pk});
            // 筛选出上游单据中的出差申请单
            List<Long> tripBillIds = directTrackUpBills.values().stream().flatMap(Collection::stream)
                .filter(e->ErEntityTypeUtils.isTripReqBill(e.getTableDefine().getEntityKey())).map(downNodeBill::getPk)
                .collect(Collectors.toList());

            // The three filters are combined: ischange must be true, billstatus must differ from
            // "E", and the id must be among the upstream trip request ids found above.
            DynamicObjectCollection tripBillColl = QueryServiceHelper.query("er_tripreqbill","id,billno",new QFilter[] {
                new QFilter("ischange", QCP.equals, true), new QFilter("billstatus",QCP.not_equals,"E"), new QFilter("id", QCP.in,tripBillIds)});
            if(tripBillColl.size()>0){
                List<String> billno = tripBillColl.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
                // All matching bill numbers go into one message, joined by a full-width comma;
                // requests A001 and A002 give "A001，A002" inside the quotes.
                addErrorMessage(dataEntity,String.format(ResManager.loadKDString("关联的出差申请单 “%1$s”不为审核通过状态，请重新选择。", "TripChangedValidator_0", "fi-er-opplugin"),String.join("，",billno)));
            }
        }

    }


}
