/*
 * Filters the prepayment list opened from a parent bill, showing only expense entries the parent's
 * write-off entries have not yet used. It further narrows rows by payer, currency, project number
 * and the public pull range. beforeCreateListDataProvider caches the bound entity name in the page
 * cache, and setFilter and beforeClick read it back. On OK, beforeClick requires every selected
 * entry to belong to payers with one master id and copies that id to the parent as its deal unit.
 * A checking pay parent reads its payer and companies from different header fields than other
 * parents.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 拉取付款申请单的列表插件
 */
public class UpDrawPrepayList extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCustomParam("ismergerows",false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 排除当前单据已经核销过的分录
        IFormView parentView = this.getView().getParentView();
        if (parentView != null){
            IDataModel parentModel = parentView.getModel();
            String entityId = parentView.getEntityId();
            DynamicObject applier = (DynamicObject)parentModel.getValue("applier");
            // sourceentryid on each write-off row holds a prepayment entry already written off, so
            // those entries are excluded.
            List<Long> selectedProjEntryIDs = (List)parentModel.getEntryEntity("writeoffmoney").stream().map((r) -> {
                return r.getLong("sourceentryid");
            }).collect(Collectors.toList());
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs);

            DynamicObject billpayerid;
            String billpayertype;
            DynamicObject company;
            DynamicObject costcompany;

            boolean isCheckingPayBill = ErEntityTypeUtils.isCheckingpayBill(entityId);

            // 对公付款使用
            if (isCheckingPayBill) {
                billpayerid = (DynamicObject)parentModel.getValue("payer");
                billpayertype = (String)parentModel.getValue("payertype");
                company = (DynamicObject)parentModel.getValue("appliercompany");
                costcompany = (DynamicObject)parentModel.getValue("company");
                // Records the parent entity id in ActionLocalCache under setFilter.entityId; only
                // the checking pay path writes it.
                ActionLocalCache.get().put("setFilter.entityId",entityId);
            }else {
                billpayerid = (DynamicObject)parentModel.getValue("billpayerid");
                billpayertype = (String)parentModel.getValue("billpayertype");
                company = (DynamicObject)parentModel.getValue("company");
                costcompany = (DynamicObject) parentModel.getValue("costcompany");
            }

            Set<Long> ids = new HashSet<>();
            // For suppliers and customers, every record sharing the payer's masterid is collected,
            // so a payer held as several records still matches; other payer types use the payer's
            // own id.
            if (StringUtils.equalsAny(billpayertype,"bd_supplier", "bd_customer")) {
                // 根据单据头往来单位的主数据获取所有关联的往来单位
                Long billpayer_masterid = billpayerid != null ? (Long)billpayerid.get("masterid") : null;
                if (billpayer_masterid != null) {
                    ids = QueryServiceHelper.query(billpayertype, "id", new QFilter[]{new QFilter("masterid", "=", billpayer_masterid)})
                            .stream()
                            .filter(dynamicObject -> dynamicObject.get("id") != null)
                            .map(dynamicObject-> dynamicObject.getLong("id"))
                            .collect(Collectors.toSet());
                }
            } else {
                Long billpayer_id = billpayerid != null ? (Long)billpayerid.get("id") : null;
                ids.add(billpayer_id);
            }

            // 当前列表绑定的实体
            String bindEntityId =  this.getView().getPageCache().get("bindEntityId");
            if (isCheckingPayBill) {
                // An empty currency becomes 0, and both the entry currency and the header currency
                // must equal it.
                long currencyId = parentModel.getValue("currency") == null ? 0L : ErCommonUtils.getPk(parentModel.getValue("currency"));
                selectedEntryQfilter.and("expenseentryentity.entrycurrency" ,"=", currencyId);
                selectedEntryQfilter.and("currency","=",currencyId);
            }
            // The payer condition applies only when the list is bound to prepayment bills. Other
            // parents always get it; a checking pay parent gets it only when the trip
            // supplier-filter parameter is on for its company.
            if (ids.size() > 0){
                if (isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId)){
                    if (SystemParamterUtil.getIsTripUpFilterBySupplier(ErCommonUtils.getPk(company))){
                        selectedEntryQfilter.and("billpayerid", "in", ids);
                    }
                }else if (!isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId)){
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                }
            }

            // 当前单据为公共事务报销单时，项目类业务按申请项目单的项目号过滤
            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                String detailtype = (String) parentModel.getValue("detailtype");
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // When the detail type is biztype_project and the configured relation value is
                // "2", only entries sourced from er_applyprojectbill remain, and only if their
                // source bill number is one of the parent's entry project numbers.
                if ("biztype_project".equals(detailtype) && "2".equals(applyprojectbillRelated)) {
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill");
                    // 只展示与当前单据分录项目号相关的单据
                    DynamicObjectCollection expenseEntrys = parentModel.getEntryEntity("expenseentryentity");
                    Set<String> projectNoList = expenseEntrys.stream()
                            .map(exp -> exp.getString("entryprojectno")).collect(Collectors.toSet());
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbillno", "in", projectNoList);
                }
            }

            // Adds the shared public pull-range filter built from applier, company and cost
            // company; a null result adds nothing.
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(
                    ErCommonUtils.getPk(applier), ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany), "costcompany");
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
            // Drops the special data permission filter before the custom filter is added.
            e.setSpecialDataPermQFilter(null);

            e.addCustomQFilter(selectedEntryQfilter);
            // 公共事务报销单拉取付款申请单时，代扣税承担须与当前单据一致
            if (ErEntityTypeUtils.isPublicReimburseBill(entityId) && ErEntityTypeUtils.isPrePayBill(bindEntityId)){
                // whtaxbear is unboxed from Boolean, so the parent must hold a value in that
                // field.
                boolean taxBear = (Boolean) parentModel.getValue("whtaxbear");
                selectedEntryQfilter.and(new QFilter("whtaxbear","=",taxBear));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Caches the list's bound entity name so setFilter and beforeClick can tell which entity
        // the list shows.
        BillList source = (BillList)args.getSource();
        String bindEntity = source.getEntityType().getName();
        this.putCacheEntityId(bindEntity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    private void putCacheEntityId(String bindEntity) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("bindEntityId", bindEntity);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {

            IListView view = (IListView)this.getView();
            IPageCache pageCache = view.getPageCache();
            String bindEntityId = pageCache.get("bindEntityId");
            if (bindEntityId == null){return;}
            // 仅处理带有往来单位字段的实体
            if (MetadataServiceHelper.getDataEntityType(bindEntityId).getProperty("billpayerid") == null){ return;}
            ListSelectedRowCollection lists = view.getSelectedRows();
            Long[] enttyIds = null;
            if (lists != null){
                // Rows are identified here by entry primary key, and the query finds the bills
                // through expenseentryentity.id.
                enttyIds = lists.stream().map(row -> (Long) row.getEntryPrimaryKeyValue()).distinct().toArray(Long[]::new);
            }
            QFilter entryQfilter = new QFilter("expenseentryentity.id","in",enttyIds);
            DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId,"billpayerid.masterid",new QFilter[]{entryQfilter});
            // Payers are compared by master id, so different records sharing one master count as
            // one payer; selecting no rows or rows with two master ids cancels the click with a
            // tip.
            boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
            if (!isSame){
                view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawPrepayList_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 往来单位不为空，则将往来单位带到下游单据
            if (wlunits.size() > 0){
                // The first row's master id is passed to setDealUnit on the parent view.
                ErCommonUtils.setDealUnit(view.getParentView(), (Long) wlunits.get(0).get(0));
            }
        }
    }
}
