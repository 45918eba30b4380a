/*
 * On audit of trip request change bills whose biztype matches "2", writes each change back into
 * the source bill named by sourcebillid. It then runs one "changed" operation over all updated
 * source bills. Unless TripReqInterUtil reports an existing record for the source, the unmodified
 * source is first cloned into a new bill with biztype "3" and status "I" and saved through the
 * "save" operation. Change trip rows are matched to source rows by sourcetripid, and nested
 * entryentity rows by sourceentryid. Properties are copied except for a fixed exclusion list. A
 * failed save or changed operation throws KDBizException with its result message.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

public class TripReqInterChangeAuditOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TripReqInterChangeAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // All bill fields are loaded, plus the seq of both entries, so copyPropertyVal can read
        // every property of the change bill.
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
        List list = e.getFieldKeys();
        list.add("tripentry.seq");
        list.add("entryentity.seq");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        // Source bills are gathered so that a single "changed" operation covers the whole batch.
        List<DynamicObject> sourceBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {

            // Bills of any other biztype are skipped and do not reach the changed operation.
            if (!TripReqInterUtil.matchTripReqBiztype(bill, "2")) {
                continue;
            }

            // 获取源单id
            String sourceIdStr = bill.getString("sourcebillid");
            if (StringUtils.isEmpty(sourceIdStr)) {
                log.warn("出差申请变更单审核通过， sourcebillid： {}", sourceIdStr);
            }
            Long sourceId = Long.valueOf(sourceIdStr);
            // 判定是否存在已经创建的记录，不存在，就创建，否则就继续使用
            boolean exist = TripReqInterUtil.existsTripReqRecord(bill.getDynamicObjectType().getName(), sourceIdStr);
            // The source is loaded separately by id, so the write-back edits that loaded copy
            // rather than the change bill's own data.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceId, bill.getDynamicObjectType().getName());
            if (!exist) {
                // 复制源单生成新单据
                DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(sourceBill, false, true);
                // 设置业务类型
                newBillObj.set("biztype", "3");
                newBillObj.set("billstatus", "I");
                newBillObj.set("billno", null);
                // 设置单据来源信息
                newBillObj.set("sourcebillid", sourceIdStr);
                // 设置单据类型
                newBillObj.set("billtype_id", 2087073974675926016L);
                OperateOption operateOption = OperateOption.create();
                OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("save",
                        new DynamicObject[]{newBillObj}, operateOption);
                if (!operationResult.isSuccess()) {
                    // A failed save aborts the rest of the batch, and no changed operation runs.
                    throw new KDBizException(operationResult.getMessage());
                }
            }

            // 更新源单数据
            updateSourceTrip(sourceBill, bill);
            sourceBills.add(sourceBill);
        }
        if (sourceBills.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("changed",
                    sourceBills.toArray(new DynamicObject[0]), operateOption);
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
        }
    }

    private void updateSourceTrip(DynamicObject sourceBill, DynamicObject changeBill) {
        DynamicObjectCollection sourceTrips = sourceBill.getDynamicObjectCollection("tripentry");
        DynamicObjectCollection changeTrips = changeBill.getDynamicObjectCollection("tripentry");
        DataEntityPropertyCollection properties = sourceTrips.getDynamicObjectType().getProperties();
        // Source rows are keyed by primary key, and the merge keeps the later row if a key
        // repeats.
        Map<Object, DynamicObject> sourceMap =
                sourceTrips.stream().collect(Collectors.toMap(m -> m.getPkValue(), m -> m, (x, y) -> y));
        for (DynamicObject changeTrip : changeTrips) {
            // A change row with no matching sourcetripid, such as a newly added trip, becomes a
            // new source row. Source trips without a counterpart stay in place; only nested rows
            // are pruned below.
            DynamicObject strip = sourceMap.get(changeTrip.get("sourcetripid"));
            if (strip == null) {
                strip = sourceTrips.addNew();
            }
            copyPropertyVal(properties, strip, changeTrip);
            DynamicObjectCollection sourceEntrys = strip.getDynamicObjectCollection("entryentity");
            DataEntityPropertyCollection entryProperties = sourceEntrys.getDynamicObjectType().getProperties();
            DynamicObjectCollection changeEntrys = changeTrip.getDynamicObjectCollection("entryentity");
            // Source sub-rows are removed when their primary key is not the sourceentryid of any
            // change sub-row.
            sourceEntrys.removeIf(m -> !changeEntrys.stream().map(n -> n.get("sourceentryid")).collect(Collectors.toSet())
                    .contains(m.getPkValue()));
            // The map is built after pruning, so only surviving sub-rows can be matched and
            // updated.
            Map<Object, DynamicObject> sourceEntryMap =
                    sourceEntrys.stream().collect(Collectors.toMap(m -> m.getPkValue(), m -> m, (x, y) -> y));
            for (DynamicObject changeEntry : changeEntrys) {
                DynamicObject sentry = sourceEntryMap.get(changeEntry.get("sourceentryid"));
                if (sentry == null) {
                    sentry = sourceEntrys.addNew();
                }
                copyPropertyVal(entryProperties, sentry, changeEntry);
            }
        }
    }

    private void copyPropertyVal(DataEntityPropertyCollection properties, DynamicObject strip,
                                 DynamicObject changeTrip) {
        for (IDataEntityProperty property : properties) {
            // Sub-entries are skipped because updateSourceTrip handles entryentity itself. The
            // listed names keep the source row's own id, status, creation time, link fields and
            // cancel flag.
            if (!(property instanceof SubEntryProp) && !Arrays.asList("id", "tripentrystatus", "entrycreatetime",
                    "sourcetripid", "tripcancel", "sourceentryid").contains(property.getName())) {
                // Multi-select basedata is cleared and rebuilt from the change row's referenced
                // ids.
                if (property instanceof MulBasedataProp) {
                    Object changeVal = changeTrip.get(property.getName());
                    DynamicObjectCollection sourceMul = strip.getDynamicObjectCollection(property.getName());
                    sourceMul.clear();
                    for (DynamicObject d : (DynamicObjectCollection) changeVal) {
                        DynamicObject n = sourceMul.addNew();
                        n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
                    }

                } else {
                    Object changeVal = changeTrip.get(property.getName());
                    strip.set(property.getName(), changeVal);
                }
            }
        }
    }

}
