/*
 * Audit-operation plugin for the trip reimbursement bill. It registers the fields the audit needs
 * and rejects bills whose trip rows lack an end date. After the operation transaction, it passes
 * the audited bill ids to a before-share bill generator. The generator is called only when the
 * first bill's entity type passes isTripReimburseBill; card-grid bills generate nothing.
 */
package kd.fi.er.opplugin.web;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.share.befshare.BeforeShareBillGeneratorFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 审核操作
 *
 */
public class TripReimburseAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TripReimburseAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // enddate (on the trip rows) and billkind are read by the validator below, so they must
        // stay in this list for the end-date rule to work.
        super.onPreparePropertys(e);
        // 审核时需要加载的字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isloan");
        fieldKeys.add("tripentry");
        fieldKeys.add("clearloanentry");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("entryentity");
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");
        fieldKeys.add("reqaccountentryid");
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("snaploanclearamount");
        fieldKeys.add("snaploanclearoriamount");
        fieldKeys.add("accbalamount");
        fieldKeys.add("oriaccbalamount");
        fieldKeys.add("billno");
        fieldKeys.add("isapprove");
        fieldKeys.add("expcommitcomnum");
        fieldKeys.add("expcommitdepnum");
        fieldKeys.add("tripentry");
        fieldKeys.add("sourcebillid"); // 源单id
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity");
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");
        fieldKeys.add("provider");
        fieldKeys.add("enddate");
        fieldKeys.add("billkind");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : this.getDataEntities()) {

                    DynamicObject dynamicObject = entity.getDataEntity();

                    DynamicObjectCollection dynamicObjects = dynamicObject
                            .getDynamicObjectCollection("tripentry");
                    // billkind together with the entity type decides whether the end-date rule
                    // applies. It applies when billkind is "0" or the bill is a card-grid trip
                    // reimbursement; otherwise rows without an end date pass.
                    String billKind = dynamicObject.getString("billkind");

                    // 校验每行行程的结束日期不能为空
                    for (int i = 0; i < dynamicObjects.size(); i++) {
                        DynamicObject entry = dynamicObjects.get(i);
                        // Each empty row adds its own message and the loop continues, so empty end
                        // dates on rows 1 and 3 give two messages. i + 1 turns the zero-based
                        // index into the displayed row number, e.g. index 2 shows as row 3.
                        if (("0".equals(billKind) || ErEntityTypeUtils.isCardGridTripReimburseBill(dynamicObject.getDynamicObjectType().getName())) && null == entry.getDate("enddate")) {
                            this.addErrorMessage(entity, String.format(ResManager
                                    .loadKDString("第%s行，行程信息“结束日期”不能为空。", "TripReimburseAuditOp_2",
                                            "fi-er-opplugin", new Object[0]), i + 1));
                        }
                    }


                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The before-share step runs after super.endOperationTransaction, once the audit
        // transaction has finished its own work.
        super.endOperationTransaction(e);
        // 差旅报销单审核后触发生成前共享单据
        handleBeforeShare(e);
    }

    /**
     * 差旅报销单审核后触发生成前共享单据
     */
    private void handleBeforeShare(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Primary keys are collected into a Set, so a bill appearing twice contributes one id.
        Set<Object> reimBillIds = Stream.of(dataEntities).map(v -> v.getPkValue()).collect(Collectors.toSet());
        // Only the first bill's type name picks the branch, and the whole id set goes to that
        // branch. The generator is looked up under the key er_tripreimbursebill.
        if (ErEntityTypeUtils.isTripReimburseBill(dataEntities[0].getDynamicObjectType().getName())) {
            BeforeShareBillGeneratorFactory.get("er_tripreimbursebill").genBeforeShareBill(reimBillIds);
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(dataEntities[0].getDynamicObjectType().getName())) {
            // 卡片式差旅报销单不生成前共享单据
        }
    }
}
