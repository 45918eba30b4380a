/*
 * Push-conversion plugin for a trip change that turns a travel request into another travel
 * request; only beforeBuildRowCondition does any work. It runs three checks on the selection: no
 * change in progress, no downstream bill, and change permission. Every failed id is collected into
 * failIds, and one QFilter at the end excludes them all, so requests that pass every check still
 * convert.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.businessutil.TripReqInterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReqInterBillToTripReqInterConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(TripReqInterBillToTripReqInterConvertPlugin.class);


    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        List<Long> selectedIds = selectedRows.stream().map((data) -> {
            return (Long) data.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        Set<Long> checkFailIds = new HashSet(4);
        Set<Long> failIds = new HashSet(4);
        // checkFailIds is replaced by the returned set, and the later clear() calls empty that
        // same set before it is reused.
        checkFailIds = TripReqInterUtil.existsTripReqChangeIng("er_tripreqbill_inter", selectedIds);
        if (checkFailIds.size() > 0) {
            failIds.addAll(checkFailIds);
            String msg = ResManager.loadKDString("无在途变更的出差申请单才能进行行程变更操作。", "EM-W-475283", "fi-er-formplugin", new Object[0]);
            e.setCustFilterDesc(msg);
            // Each failing check overwrites the description and rebuilds the expression from all
            // failures so far. If A is being changed and B has a downstream bill, the message
            // shown is B's and the expression is id not in (A,B).
            e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(failIds, ",")));
        }

        String validateDown = null;
        checkFailIds.clear();

        for (Long id : selectedIds) {
            String downBillMsg = TripReqInterUtil.existDownBill("er_tripreqbill_inter", id);
            if (StringUtils.isNotEmpty(downBillMsg)) {
                // If several ids have downstream bills, the message kept is that of the last one
                // in selection order.
                validateDown = downBillMsg;
                checkFailIds.add(id);
            }
        }

        if (checkFailIds.size() > 0) {
            failIds.addAll(checkFailIds);
            e.setCustFilterDesc(validateDown);
            e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(failIds, ",")));
        }

        checkFailIds.clear();

        for (Long id : selectedIds) {
            // An id is marked when checkTripChangeRight returns false. The message names the
            // applicant, traveler or stakeholder as the users allowed to change the trip.
            boolean check = TripReqInterUtil.checkTripChangeRight("er_tripreqbill_inter", id);
            if (!check) {
                checkFailIds.add(id);
            }
        }

        if (checkFailIds.size() > 0) {
            failIds.addAll(checkFailIds);
            String msg = ResManager.loadKDString("仅当前单据的申请人或出差人或干系人允许变更行程。", "ER-P-772632", "fi-er-formplugin", new Object[0]);
            e.setCustFilterDesc(msg);
            e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(failIds, ",")));
        }

        // The QFilter is added once, after all three checks, from the union of their failures.
        if (failIds.size() > 0) {
            e.getCustQFilters().add(new QFilter("id", "not in", failIds));
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

    }
}
