/*
 * Backs a selection dialog that pushes chosen master data or bills to an external travel supplier
 * on demand. registerListener narrows the user and org pickers. afterCreateNewData copies the
 * supplier number and opcode passed in by the opening form into the model, and click on the OK
 * button reads both back to decide what to sync and how. The user, org and accountentity opcodes
 * collect base-data ids from a multi-select collection, while the bill opcodes read a
 * comma-separated string of bill numbers, capped at ten per run. Depending on the supplier, each
 * item goes through a TripCommonUtil mapping invoke, a GtripFieldMappingInvoke call, or the
 * ITripService resolved from the supplier number.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripSyncPushSelPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(TripSyncPushSelPlugin.class);

    /**
     * Control key of the confirm button, used both to register the click listener and to match it
     * inside click.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never fires for the OK button, and nothing is synced.
        this.addClickListeners(BTN_OK);

        // The cast assumes the form has a "users" control of type BasedataEdit. The listener only
        // touches the picker when its show parameter is a ListShowParameter, and then it clears
        // that list's show-used and show-approved flags.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("users");
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowUsed(false);
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowApproved(false);
                }
            }
        });
        // The supplier number is read once here and captured by the org listener below, so the ALI
        // decision is fixed at registration, while the budget parameter is re-read each time the
        // picker opens.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        BasedataEdit orgEdit = (BasedataEdit) this.getControl("orgs");
        String number = dataEntity.getString("number");

        // The null check lets this plugin run on a form layout that has no "orgs" control.
        if(orgEdit != null){
            if(Supplier.DIDI.getValue().equals(number) || Supplier.ALI.getValue().equals(number)){
                //滴滴（预算体系参数为3时）和阿里的组织选择按职能10过滤
                orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent evt) {
                        // The config value defaults to 1 when unset, so for DIDI the function
                        // filter applies only when budget_center_id is explicitly 3.
                        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id",1);
                        if (3 == paramValue || Supplier.ALI.getValue().equals(number)) {
                            // Passes org function "10" to the picker. The same value is chosen as
                            // budgetId in click, so the orgs offered here match the hierarchy used
                            // to find parents later.
                            evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();//获取模型
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Seeding happens only when the caller passed custom params; otherwise number and opcode
        // stay empty and click has nothing to dispatch on.
        if (null != customParams && !customParams.isEmpty()) {
            if (null != customParams.get("number")) {
                model.setValue("number", customParams.get("number"));
            }
            if (null != customParams.get("opcode")) {
                model.setValue("opcode", customParams.get("opcode"));
            }
            // Resets the changed flag so the seeded number and opcode do not leave the model
            // marked as edited.
            model.setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();

        String number = dataEntity.getString("number");

        // Only the OK button is handled; clicks on any other registered control fall through with
        // no effect.
        if (key.equals(BTN_OK)) {
            // The supplier number is mapped to a service name, and the service from this factory
            // serves as the fallback path for suppliers without a dedicated mapping call.
            String service = TripCommonUtil.getStandtripname().get(number);
            ITripService tripService = TripServiceFactory.getTripService(service);
            String opcode = dataEntity.getString("opcode");
            // These three opcodes each read the collection named opcode plus "s", for example
            // "org" reads "orgs".
            if (opcode.equals("user") || opcode.equals("org") || opcode.equals("accountentity")) {
                List<Long> ids = new ArrayList<>();
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode + "s");
                // An empty selection shows a tip and stops before any sync call or success
                // message.
                if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                } else {
                    //jdk1.8特性
                    ids = dynamicObjects.stream().map((v) -> {
                        // Each row holds the picked record under fbasedataid, and its primary key
                        // becomes a Long, for example pk "1001" gives 1001L.
                        return Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString());
                    }).collect(Collectors.toList());
                }
                // One params map is shared by the user, org and accountentity blocks; only the
                // block whose opcode matches does any work.
                Map<String, Object> params = new HashMap<>(1);
                try {
                    // Most user-sync suppliers get a filter of id in the selected ids plus a
                    // supplier-specific mapping code against bos_user. GAODE instead uses its own
                    // sync entry, and any supplier not listed falls to the service with the raw id
                    // list.
                    if (opcode.equals("user")) {
                        if (Supplier.TONGCHENG.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.DTG_SYNC_USER.getCode(), params);
                        } else if (Supplier.ALIQIYEMA.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.ALIQYM_SYNCUSER_NEW.getCode(), params);
                        } else if (Supplier.ALI.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.ALI_SYNC_USER.getCode(), params);
                        } else if (Supplier.QICHENG.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.Q_SYNC_USER.getCode(), params);
                        } else if (Supplier.FANJIA.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.FJ_SYNC_USER.getCode(), params);
                        } else if (Supplier.MEITUAN_NEW.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.MT_SYNC_USER.getCode(), params);
                        } else if (Supplier.MEIYA.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.M_SYNC_USER.getCode(), params);
                        } else if (Supplier.GAODE.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            // 标记为工具页面发起的同步
                            params.put("istool", true);
                            // The istool flag set just above travels with params into this batch
                            // upsert.
                            GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert", params);
                        } else {
                            // The fallback path receives ids as userList, not as a filter,
                            // together with the "didi" marker.
                            params.put("didi", "1");
                            params.put("userList", ids);
                            tripService.synUserToTrip(params);
                        }
                    }
                } catch (KDBizException e) {
                    // Only KDBizException is caught here; other exceptions leave click. The tip
                    // embeds the params JSON, and returning skips the success message.
                    logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u4eba\u5458\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", JSON.toJSONString(params), e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("\u4eba\u5458\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_2", "fi-er-business", new Object[0]), JSON.toJSONString(params)));
                    return;
                }

                try {
                    if (opcode.equals("org")) {
                        Set<Long> parentIdSet = new HashSet<>();
                        //增加向上找父组织ID
                        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id",1);
                        String budgetId = "01";
                        if ((Supplier.DIDI.getValue().equals(number) && 3 == paramValue) || Supplier.ALI.getValue().equals(number)) {
                            budgetId = "10";
                        }

                        // Each selected id maps to its list of superiors, and the set merges them
                        // so an ancestor shared by several selected orgs is added once.
                        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(budgetId, ids);
                        for (List<Long> value : allSuperiorOrgs.values()) {
                            parentIdSet.addAll(value);
                        }
                        // ids is extended in place, so the same enlarged list feeds orgList and
                        // every qall filter below.
                        ids.addAll(new ArrayList<>(parentIdSet));

                        // 添加完之后对整个列表进行排序
                        Collections.sort(ids, Long::compareTo);

                        params.put("orgList", ids);
                        // For structure-based suppliers the filter matches org.id against the ids
                        // and, for most of them, a structure view id. ALIQIYEMA, QICHENG and
                        // MEITUAN_NEW use view 1, while ALI uses view 10 limited to business
                        // units.
                        if (Supplier.ALIQIYEMA.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", "in", ids);
                            qall.and(new QFilter("view.id", "=", 1L));
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_org_structure", null, TripMappingNumber.ALIQYM_SYNCORG_NEW.getCode(), params);
                        } else if (Supplier.ALI.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", "in", ids);
                            qall.and(new QFilter("view.id", "=", 10L));//核算主体
                            qall.and(new QFilter("isbizunit","=",'1'));//核算主体
                            params.put("qall", qall);
                            // Unlike the ALIQIYEMA call, the mapping code is passed as null for
                            // ALI, QICHENG and MEITUAN_NEW.
                            TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
                        } else if (Supplier.QICHENG.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", "in", ids);
                            qall.and(new QFilter("view.id", "=", 1L));
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
                        } else if (Supplier.MEITUAN_NEW.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", "in", ids);
                            qall.and(new QFilter("view.id", "=", 1L));
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
                        } else if (Supplier.GAODE.name().equals(number)) {
                            // GAODE filters on org.id only, with no view condition, and is sent
                            // through its own org sync entry.
                            QFilter qall = new QFilter("org.id", "in", ids);
                            params.put("qall", qall);
                            GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New", params);
                        } else if (Supplier.DIDI.name().equals(number)) {
                            //已部署滴滴组织同步服务插件时直接进入原有流程同步
                            boolean existsTripServicePlugin = TripCommonUtil.existsTripServicePlugin(Supplier.DIDI.name(), "orgInvoke");
                            if(existsTripServicePlugin){
                                tripService.synOrgToTrip(params);
                            }else {
                                //否则按照新的方式进行同步（标准任务执行界面按钮的）
                                params.put("isScheduledTask",false);
                                //组织同步
                                QFilter qall = new QFilter("org.id", "in", ids);
                                //默认会计核算体系
                                Long budget_center_id = 1L;
                                // The view follows the same budget parameter: 1 by default, 10
                                // when the parameter is 3.
                                if(paramValue == 3){
                                    budget_center_id = 10L;
                                }
                                qall.and(new QFilter("view.id", "=", budget_center_id));
                                params.put("qall", qall);
                                Object list = TripCommonUtil.invoke(Supplier.DIDI.name(), "bos_org_structure", null, TripMappingNumber.D_SYNC_ORG_NEW.getCode(), params);
                                // Only the first result map is inspected. A missing entry or a
                                // success flag other than true triggers the service path with the
                                // same params, while a null or non-List return skips that
                                // fallback.
                                if(null != list && list instanceof List){
                                    List<Map<String,Object>> ls = (List)list;
                                    Map<String, Object> result = ls.get(0);
                                    if(null == result || !(Boolean)result.getOrDefault("success",Boolean.FALSE)){
                                        //如果新同步出现问题，则走旧的同步流程
                                        tripService.synOrgToTrip(params);
                                    }
                                }
                            }

                        } else {
                            tripService.synOrgToTrip(params);
                        }
                    }
                } catch (KDBizException e) {
                    logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u7ec4\u7ec7\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", JSON.toJSONString(params), e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_3", "fi-er-business", new Object[0]), JSON.toJSONString(params)));
                    return;
                }
                //核算组织的添加同步，目前只有滴滴
                try {
                    // Only DIDI has an accountentity sync; for any other supplier this block does
                    // nothing and the success message still follows.
                    if (opcode.equals("accountentity")) {
                        if (Supplier.DIDI.name().equals(number)) {
                            QFilter qall = new QFilter("id", "in", ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(Supplier.DIDI.name(), "bos_org", null, TripMappingNumber.D_SYNC_ACCOUNTORG_NEW.getCode(), params);
                        }
                    }
                } catch (Exception ex) {
                    logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u6838\u7b97\u4e3b\u4f53\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", JSON.toJSONString(params), ex.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_3", "fi-er-business", new Object[0]), JSON.toJSONString(params)));
                    return;
                }

            }
            // Bill opcodes read a plain text field named opcode plus "s" holding comma-separated
            // bill numbers.
            if (opcode.equals("req") || opcode.equals("dailyvehicle") || opcode.equals("mealapply")) {
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                // The split does no trimming, so "A, B" yields "A" and " B". Eleven numbers are
                // rejected before any bill is touched.
                String[] billArr = billnos.split(",");
                if (billArr.length > 10) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u4e00\u6b21\u540c\u6b65\u6570\u636e\u4e0d\u5141\u8bb8\u8d85\u8fc710\u6761\u3002", "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                // Bills are pushed one by one, so a missing bill or failure later in the list
                // stops the loop after the earlier bills were already pushed.
                for (String billno : billArr) {
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // formid picks the bill entity from the opcode; the lookup loads only id,
                    // status, applier and org.
                    String formid = "";
                    if (opcode.equals("req")) {
                        formid = "er_tripreqbill";
                    }
                    if (opcode.equals("reqinter")) {
                        formid = "er_tripreqbill_inter";
                    }
                    if (opcode.equals("dailyvehicle")) {
                        formid = "er_dailyvehiclebill";
                    }
                    if (opcode.equals("mealapply")) {
                        formid = "er_mealapplication_bill";
                    }
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(formid, "id,billstatus,applier,org", new QFilter[]{qFilter});
                    if (null == bill) {
                        view.showTipNotification(
                                String.format(ResManager.loadKDString("\u6dfb\u52a0\u540c\u6b65\u5355\u636e\u7f16\u53f7\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                    try {
                        if (opcode.equals("req") || opcode.equals("reqinter")) {
                            // A true result from reqBillPush moves straight to the next bill
                            // number.
                            boolean isContinue = TripCommonUtil.reqBillPush(billno, bill, number, tripService);
                            if (isContinue) continue;
                        }
                        if (opcode.equals("dailyvehicle")) {
                            // Only statuses B and E keep syncstatus "1"; any other status sends
                            // "2", for example billstatus "C" gives "2".
                            String syncstatus = "1";//同步
                            String billstatus = bill.getString("billstatus");
                            if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
                                syncstatus = "2";//删除
                            }
                            // TONGCHENG and GAODE go through the common helper with the applier's
                            // pk, bill number and id as text; other suppliers use the service with
                            // the bill id.
                            if (Supplier.TONGCHENG.name().equals(number) || Supplier.GAODE.name().equals(number)) {
                                CommonServiceHelper.dailyVehicleBillPush(ErCommonUtils.getPk(bill.get("applier")), billno, String.valueOf(bill.getLong("id")), number, syncstatus);
                            } else {
                                tripService.synDilyVehicleToTrip(bill.getLong("id"), syncstatus);
                            }
                        }
                        if (opcode.equals("mealapply")) {
                            // MEITUAN_NEW is invoked by bill number with the tool flag and no
                            // mapping code; other suppliers get the service call with status "1".
                            if (Supplier.MEITUAN_NEW.name().equals(number)) {
                                Map<String, Object> params = new HashMap<>(2);
                                params.put("billno", billno);
                                params.put("istool", true);
                                TripCommonUtil.invoke(number, "er_mealapplication_bill", null, null, params);
                            } else {
                                tripService.synMealApplicationBillToTrip(bill.getLong("id"), "1");
                            }
                        }
                    } catch (KDBizException e) {
                        // Logs the bill number with the message, shows a tip naming the bill, and
                        // stops the loop at that bill.
                        logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", billno, e.getMessage());
                        view.showTipNotification(String.format(
                                ResManager.loadKDString("\u7533\u8bf7\u5355\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_5", "fi-er-business", new Object[0]
                                ), billno));
                        return;
                    }
                }
            }
            if (opcode.equals("dailyapply")) {
                // Same input rules as the other bill opcodes: the field must be non-empty and hold
                // at most ten comma-separated numbers.
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                String[] billArr = billnos.split(",");
                if (billArr.length > 10) {
                    view.showTipNotification(
                            ResManager.loadKDString("\u4e00\u6b21\u540c\u6b65\u6570\u636e\u4e0d\u5141\u8bb8\u8d85\u8fc710\u6761\u3002", "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                for (String billno : billArr) {
                    // A fresh params map per bill keeps billno, id and the tool flag from leaking
                    // between iterations.
                    Map<String, Object> params = new HashMap<>();
                    QFilter qFilter = new QFilter("billno", "=", billno);
                    // A plain query (QueryServiceHelper) rather than a full bill load, fetching
                    // the reimburse type and company along with id, number and status.
                    DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill","id,reimbursetype,billno,billstatus,company,org",new QFilter[]{qFilter});
                    if (null == bill) {
                        view.showTipNotification(
                                String.format(ResManager.loadKDString("\u6dfb\u52a0\u540c\u6b65\u5355\u636e\u7f16\u53f7\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                    String reimbursetype = bill.getString("reimbursetype");
                    params.put("billno", bill.getString("billno"));
                    params.put("id", bill.getLong("id"));
                    params.put("istool", true);
                    try {
                        // 事前申请单同步
                        String tripnumber = "";
                        // 阿里企业码走老接口，其余按reimbursetype区分映射编码
                        if (number.equals(Supplier.ALIQIYEMA.getValue())) {
                            String status = bill.getString("billstatus");
                            // For this supplier only bills in status E are pushed; bills in any
                            // other status are skipped without a tip.
                            if (status.equals("E")) {
                                TripCommonUtil.pushDailyApplBill("er_dailyapplybill", bill.getLong("id"), null, "1");
                            }
                        } else {
                            // Meeting and entertainment types, each in plain and _bill form, pick
                            // the mapping number: MEITUAN_NEW uses MT_EntertainApply for both,
                            // CHAILVYIHAO has a separate code for each. Any other supplier or type
                            // leaves tripnumber empty.
                            if ("meetting".equals(reimbursetype) || "meetting_bill".equals(reimbursetype)) {
                                if (Supplier.MEITUAN_NEW.name().equals(number)) {
                                    tripnumber = "MT_EntertainApply";
                                }
                                if (Supplier.CHAILVYIHAO.name().equals(number)) {
                                    tripnumber = "T_MettingApply";
                                }
                            } else if ("entertainment".equals(reimbursetype) || "entertainment_bill".equals(reimbursetype)) {
                                if (Supplier.MEITUAN_NEW.name().equals(number)) {
                                    tripnumber = "MT_EntertainApply";
                                }
                                if (Supplier.CHAILVYIHAO.name().equals(number)) {
                                    tripnumber = "T_EntertainApply";
                                }
                            }
                            // The supplier argument is null here, so the mapping number alone
                            // identifies the target.
                            TripCommonUtil.invoke(null, "er_dailyapplybill", null, tripnumber, params);
                        }
                    } catch (Exception e) {
                        // Logged at error level with the stack trace, unlike the info-level logs
                        // of the other branches.
                        logger.error(String.format("\u5546\u65c5\u96c6\u6210\uff0c\u7533\u8bf7\u5355%s\u540c\u6b65\u5f02\u5e38 \uff1a", billno), e);
                        view.showTipNotification(String.format(ResManager.loadKDString("\u7533\u8bf7\u5355\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_5", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                }
            }
            // Shown whenever no branch returned early, including an opcode that matches none of
            // the branches and so synced nothing.
            view.showMessage(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\uff0c\u8bf7\u6839\u636e\u5546\u65c5\u96c6\u6210\u65e5\u5fd7\u786e\u8ba4\u6700\u7ec8\u7ed3\u679c\u3002", "TripSyncPushSelPlugin_6", "fi-er-business", new Object[0]));

        }
    }
}
