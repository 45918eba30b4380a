/*
 * Push-conversion plugin that turns selected travel requests into a card-grid reimbursement bill.
 * afterBuildQueryParemeter widens the source query so that afterFieldMapping can read id,
 * tripentry.id and company from each source row. beforeBuildRowCondition runs before rows are
 * fetched and excludes three kinds of request: those being changed, those failing the company
 * check, and those that already have reimbursements when the company parameter allows none.
 * afterFieldMapping then assigns ids to write-off entries, fills each write-off row from its
 * request, builds default target entries per source row and sets the multi-destination flag.
 */
package kd.fi.er.formplugin.botp.tripbill;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.bizinterface.common.tripreq.api.ITripReqBillService;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;

import org.apache.commons.lang3.StringUtils;

public class TripReqInterBillToCardGridReimburseConvertPlugin extends AbstractConvertPlugIn implements ITripReqBillService {
    private static final Log logger = LogFactory.getLog(TripReqInterBillToCardGridReimburseConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("from");
        e.addSrcField("to");
        e.addSrcField("startdate");
        e.addSrcField("enddate");
        e.addSrcField("tripcurrency");
        e.addSrcField("tripexchangerate");
        e.addSrcField("travelers");
        e.addSrcField("applier");
        e.addSrcField("id");
        e.addSrcField("company");
        e.addSrcField("vehicle");
        e.addSrcField("vehicles");
        e.addSrcField("tripday");
        e.addSrcField("currency");//币别
        e.addSrcField("mulwayto");
        e.addSrcField("tripentry.id");
        e.addSrcField("tripquotetype");
        e.addSrcField("tripentrysourceid");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        if (selectedRows != null && selectedRows.size() != 0) {
            List<Long> selectedIds = (List) selectedRows.stream().map((data) -> {
                return (Long) data.getPrimaryKeyValue();
            }).collect(Collectors.toList());
            // If any selected request has a change in progress, every selected id is excluded, not
            // only the changing ones, and the remaining checks are skipped.
            Set existChangeingBillIds = TripReqInterUtil.existsTripReqChangeIng(this.getSrcMainType().getName(), selectedIds);
            if (existChangeingBillIds.size() > 0) {
                e.setCustFilterDesc(ResManager.loadKDString("所选数据中包含在途变更的出差申请单，请重新选择，或在变更完成后操作。", "EM-W-105028", "fi-er-formplugin", new Object[0]));
                e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(selectedIds, ",")));
                e.getCustQFilters().add(new QFilter("id", "not in", selectedIds));
                return;
            }
            // When companyIsSame returns true, the message reports mismatched applicant companies
            // and, again, the whole selection is filtered out.
            if (TripReimburseTypeControlUtils.companyIsSame(selectedIds, this.getSrcMainType().getName())) {
                e.setCustFilterDesc(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqBillList_5", "fi-er-formplugin", new Object[0]));
                e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(selectedIds, ",")));
                e.getCustQFilters().add(new QFilter("id", "not in", selectedIds));
                return;
            }
            QFilter filter = new QFilter("id", "in", selectedIds);
            // Reloads id, company and bill number for the selection, so the downstream check below
            // can read each request's company and name it in the message.
            DynamicObjectCollection bills = QueryServiceHelper.query(this.getSrcMainType().getName(), "id,company,billno", new QFilter[]{filter});
            if (bills != null && bills.size() > 0) {
                List<Long> disableIds = Lists.newArrayList();
                List<String> errorMessages = Lists.newArrayList();

                for (DynamicObject bill : bills) {
                    // With the company parameter at 0, a request that already has at least one
                    // target bill (for example one existing reimbursement) is excluded and its
                    // bill number goes into the message. Any other parameter value lets it through
                    // here.
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(bill.getLong("company"), "reqbilltoreimbursecount");
                    DynamicObjectCollection existReimburseBills = this.getExistReimburseBillList(bill.getLong("id"), this.getSrcMainType().getName(), this.getTgtMainType().getName());
                    if (reqbilltoreimbursecount == 0 && existReimburseBills != null && existReimburseBills.size() > 0) {
                        disableIds.add(bill.getLong("id"));
                        errorMessages.add(bill.getString("billno"));
                    }
                }

                // Only the offending ids are filtered out here, so the other selected requests
                // still convert. The message joins their bill numbers with commas.
                if (!disableIds.isEmpty()) {
                    e.setCustFilterDesc(String.format(ResManager.loadKDString("出差申请单：“%s”已经生成了下游单据，不能再次生成。", "TripReqBillList_18", "fi-er-formplugin", new Object[0]), StringUtils.join(errorMessages, ",")));
                    e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(disableIds, ",")));
                    e.getCustQFilters().add(new QFilter("id", "not in", disableIds));
                }
            }

        } else {
            return;
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // Start time for the elapsed-milliseconds log written at the end.
        Long time = System.currentTimeMillis();
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] writeOffEntry = e.getTargetExtDataEntitySet().FindByEntityKey("writeoffapply");
        // Reserves one new id from t_er_nreimapplyentry per write-off entry across all target
        // bills, then assigns them in order. The two array lengths match, so every entry has an id
        // before any per-bill processing.
        long[] PKs = DBServiceHelper.genLongIds("t_er_nreimapplyentry", writeOffEntry.length);

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
        for (int index = 0; index < PKs.length; index++) {
            writeOffEntry[index].setValue("id", PKs[index]);
        }

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // Flags the bill's data state as push-changed before its entries are filled.
            targetBill.getDataEntityState().setPushChanged(true);
            List<DynamicObject> convertSourceBillRows = (List) billDataEntity.getValue("ConvertSource");
            DynamicObjectCollection writeOffApplyEntity = targetBill.getDynamicObjectCollection("writeoffapply");
            // After mapping, write-off rows hold a request bill number; setApplyDatas fills in
            // route, dates, vehicle and travelers from the matching request.
            if (writeOffApplyEntity != null && writeOffApplyEntity.size() > 0) {
                List<String> billNumbers = (List) writeOffApplyEntity.stream().map((v) -> {
                    return v.getString("applybillno");
                }).collect(Collectors.toList());
                this.setApplyDatas(writeOffApplyEntity, billNumbers);
            }

            // Index i pairs each source row with the target entry at the same position in
            // initDefaultTargetEntryData. The source bill is reloaded once per row, so several
            // rows from one request load it several times.
            for (int i = 0; i < convertSourceBillRows.size(); ++i) {
                Long companyId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
                DynamicObject sourceBillDynamicObject = BusinessDataServiceHelper.loadSingle(srcfldPro.get("id").getValue(convertSourceBillRows.get(i)), this.getSrcMainType().getName(), "id,tripentry.id,tripentry.vehicle,tripentry.vehicles,tripentry.travelers,tripentry.mulwayto");
                Map<String, List<DynamicObject>> tripExpenseItemMap = this.getTripExpenseItemInfosMap(companyId, sourceBillDynamicObject);
                // tripentry.id is read from the mapped source row, which is why
                // afterBuildQueryParemeter adds it to the query.
                Long tripentrysourceid = (Long) srcfldPro.get("tripentry.id").getValue(convertSourceBillRows.get(i));
                this.initDefaultTargetEntryData(tripExpenseItemMap, targetBill, tripentrysourceid, i);
            }

            // The multi-destination flag comes from the company parameter of the first source row
            // only.
            DynamicObject srcRow0 = convertSourceBillRows.get(0);
            if (srcRow0 != null) {
                Long compayId = (Long) srcfldPro.get("company").getValue(srcRow0);
                targetBill.set("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
            }
        }
        logger.info("TripReqInterBillToCardGridReimburseConvertPlugin.afterFieldMapping 出差申请单下推耗费 {}",System.currentTimeMillis() - time);
    }

    /**
     * Loads the requests by bill number and indexes them by billno; a repeated billno keeps the
     * last loaded bill. It then rewrites each write-off row from its request. Rows whose request
     * has no trip entries are left unchanged.
     */
    protected void setApplyDatas(DynamicObjectCollection writeOffApplyEntity, List<String> billNumbers) {
        if (writeOffApplyEntity != null && !writeOffApplyEntity.isEmpty()) {
            DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_tripreqbill_inter", "billno,rvehicle,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate,tripentry.travelers", new QFilter[]{new QFilter("billno", "in", billNumbers)});
            Map<String, DynamicObject> billNoMap = new HashMap(selectBills.length);

            for (DynamicObject bill : selectBills) {
                billNoMap.put(bill.getString("billno"), bill);
            }

            for (DynamicObject row : writeOffApplyEntity) {
                DynamicObject bill = billNoMap.get(row.getString("applybillno"));
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                if (tripentrys != null && tripentrys.size() > 0) {
                    // Route and dates come from the first trip entry only, while travelers are
                    // merged over all entries.
                    DynamicObject tripEntry = tripentrys.get(0);
                    row.set("applyfromcity", tripEntry.get("from"));
                    row.set("applytocity", tripEntry.get("to"));
                    row.set("applystartdate", tripEntry.get("startdate"));
                    row.set("applyenddate", tripEntry.get("enddate"));
                    row.set("applyrvehicle", bill.get("rvehicle"));
                    // The set removes duplicates. Entries with travelers {1,2} and {2,3} yield
                    // three applytravelers rows, 1, 2 and 3, in set iteration order.
                    Set<Long> ids = Sets.newHashSetWithExpectedSize(tripentrys.size());

                    for (DynamicObject tripentry : tripentrys) {
                        if (tripentry.getDynamicObjectCollection("travelers") != null && tripentry.getDynamicObjectCollection("travelers").size() > 0) {
                            Set<Long> traveler = (Set) tripentry.getDynamicObjectCollection("travelers").stream().map((v) -> {
                                return (Long) v.get("fbasedataid_id");
                            }).collect(Collectors.toSet());
                            ids.addAll(traveler);
                        }
                    }

                    DynamicObjectCollection targetApplyTravers = row.getDynamicObjectCollection("applytravelers");
                    // Clearing first replaces any travelers mapped earlier instead of appending to
                    // them.
                    targetApplyTravers.clear();

                    for (Long id : ids) {
                        DynamicObject trav = targetApplyTravers.addNew();
                        trav.set("fbasedataid_id", id);
                    }
                    row.set("applytravelers", targetApplyTravers);
                }
            }

        }
    }

}
