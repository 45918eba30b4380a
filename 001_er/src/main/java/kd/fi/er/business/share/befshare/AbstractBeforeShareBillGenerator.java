/*
 * Generates expense share bills in advance from reimbursement bills of one entity type, then marks
 * each source whose share bill was saved. genBeforeShareBill loads the qualifying sources using
 * the subclass's property list and creates one share bill per source. It fills the common header
 * defaults first, then the subclass fields, and takes the share company from the first expense
 * entry's cost company. All share bills are saved in one operation, and autogenshare is then set
 * on the sources that match saved bills by position. Subclasses supply getSelectProperties and
 * fillFields, and entityName is fixed at construction.
 */
package kd.fi.er.business.share.befshare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.share.IAfterHandleShareLogic;

public abstract class AbstractBeforeShareBillGenerator {

    /**
     * Entity type used as a factory for blank share bill instances, one per qualifying source.
     */
    DynamicObjectType SHARE_BILL_DYNAMIC_OBJ_TYPE = EntityMetadataCache.getDataEntityType("er_expensesharebill");
    /**
     * Extension point handed to subclasses, which call it to let extensions change the property
     * list and the filled share bill.
     */
    protected final PluginProxy<IAfterHandleShareLogic> shareLogicPluginProxy = PluginProxy.create(null, IAfterHandleShareLogic.class, "FI_ER_SHARE_AFTERHANLELOGIC", null);
    String entityName = null;

    public AbstractBeforeShareBillGenerator(String entityName) {
        this.entityName = entityName;
    }


    /**
     * 批量生成事前分摊单接口
     */
    @SdkDeprecated
    public void genBeforeShareBill(Set<Object> reimBillIds) {
        // With the switch off, nothing is loaded or saved.
        boolean genBeforeShareBill = ErStdConfig.getBoolean("genBeforeShareBill");
        if (!genBeforeShareBill) {
            return;
        }
        // A source qualifies only if isbeforeshare is true, autogenshare is still false, its
        // status is E, F or G, and its id is in the given set.
        QFilter[] filters = new QFilter[]{
                new QFilter("isbeforeshare", "=", true)
                , new QFilter("autogenshare", "=", false)
                , new QFilter("billstatus", "in", new String[]{"E"
                , "F", "G"})
                , new QFilter("id", "in", reimBillIds)};
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(entityName,
                getSelectProperties(), filters);
        // No qualifying source means no share bill and no source update.
        if (dataEntities.length == 0) {
            return;
        }
        List<DynamicObject> shareBillLst = new ArrayList<>(dataEntities.length);
        for (DynamicObject reimburseBill : dataEntities) {
            DynamicObject shareBill = (DynamicObject) SHARE_BILL_DYNAMIC_OBJ_TYPE.createInstance();
            // Defaults run before fillFields, so a value written by fillFields wins for any field
            // that both set.
            setDefaultValue(shareBill, reimburseBill);
            fillFields(shareBill, reimburseBill);
            shareBillLst.add(shareBill);
            DynamicObjectCollection shareEntries = shareBill.getDynamicObjectCollection("expenseentryentity");
            // A share bill with no expense entries keeps sharecompany unset.
            if (!CollectionUtils.isEmpty(shareEntries)) {
                DynamicObject costCompany = (DynamicObject) shareEntries.get(0).get("entrycostcompany");
                shareBill.set("sharecompany", costCompany);
            }
        }
        // Share bills are saved before the sources are flagged. A source whose share bill was not
        // saved keeps autogenshare false and qualifies again on the next call.
        OperationResult saveResult = SaveServiceHelper.saveOperate("er_expensesharebill", shareBillLst.toArray(new DynamicObject[0]), OperateOption.create());
        List<DynamicObject> generated = new ArrayList<>(dataEntities.length);
        // Index i pairs each source with its share bill because both lists were filled in the same
        // loop order. For example, with three sources where only the second share bill fails,
        // sources one and three are flagged.
        for (int i = 0; i < dataEntities.length; i++) {
            if (saveResult.isSuccess() || saveResult.getSuccessPkIds().contains(shareBillLst.get(i).getPkValue())) {
                dataEntities[i].set("autogenshare", true);
                generated.add(dataEntities[i]);
            }
        }
        // Sources are written back only when at least one was flagged.
        if (!generated.isEmpty()) {
            SaveServiceHelper.save(generated.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Header values shared by every source type. Creator, modifier and auditor are all the current
     * user and bizdate is the current time. A source billno of R001 gives the description R001-FT.
     */
    private void setDefaultValue(DynamicObject shareBill, DynamicObject reimburseBill) {
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        shareBill.set("billstatus", "E");
        shareBill.set("sharestatus", "C");
        shareBill.set("company", reimburseBill.getDynamicObject("company"));
        shareBill.set("applier", reimburseBill.get("applier"));
        shareBill.set("applierpositionstr", reimburseBill.get("applierpositionstr"));
        shareBill.set("org", reimburseBill.get("org"));
        shareBill.set("bizdate", now);
        shareBill.set("creator_id", currUserId);
        shareBill.set("modifier_id", currUserId);
        shareBill.set("auditor_id", currUserId);
        shareBill.set("description", reimburseBill.getString("billno") + "-FT");
        shareBill.set("shareway", "A");
    }

    /**
     * Comma-separated property list passed to the load. It must cover autogenshare, which is set
     * and saved later, and the header fields that setDefaultValue reads.
     */
    abstract String getSelectProperties();


    /**
     * Copies the fields specific to the source type into the share bill; called after
     * setDefaultValue and before the share company is taken.
     */
    abstract void fillFields(DynamicObject shareBill, DynamicObject reimburseBill);
}
