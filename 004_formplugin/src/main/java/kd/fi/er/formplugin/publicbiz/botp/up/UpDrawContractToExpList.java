/*
 * Configures the list shown when a public reimbursement, prepayment or cost estimate bill pulls
 * contract estimate bills from upstream. setFilter reads the parent bill and builds a business
 * filter for its type. It hands that filter to filterBySourceIds, which also excludes bills the
 * parent's expense entries already reference. beforeCreateListDataProvider caches the list's bound
 * entity under bindEntityId and installs a provider that either warns about a missing payer or
 * drops rows referenced by in-transit prepayment bills. On OK, beforeClick reads the cached
 * entity, requires every selected bill to share one supplier and copies that supplier onto the
 * parent bill.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 公共事务报销单、付款申请单、成本暂估单拉取合同暂估单的列表插件
 */
public class UpDrawContractToExpList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 排除当前单据已经引用过的来源单
        String pageId = getView().getFormShowParameter().getParentPageId();
        // getViewNoPlugin fetches the parent view by its page id; when no parent view is found, no
        // custom filter is added at all.
        IFormView parentView = getView().getViewNoPlugin(pageId);
        if (parentView != null) {
            String formId = parentView.getEntityId();
            IDataModel parentModel = parentView.getModel();
            DynamicObjectCollection expCollection = null;
            Long payerId = null;

            Long currency = null;
            String entrysourceId = null;
            // Starts as an always-true condition so each branch can simply and() its own
            // conditions; a parent of none of the three types keeps it unchanged, with
            // entrysourceId and expCollection still null.
            QFilter bizQfilter = new QFilter("1", "=", 1);
            if (parentModel == null){ return;}
            Long costCompanyId = ErCommonUtils.getPk(parentModel.getValue("costcompany"));
            Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
            // currency is read for every parent type but is used only by the cost estimate branch.
            currency = ErCommonUtils.getPk(parentModel.getValue("currency"));
            // 1. 当前单据是公共事务报销单时
            if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
                // Reimbursement entries store the upstream bill id, so list rows are excluded by
                // wbsrcbillid; the supplier condition is added only when the header payer is set.
                entrysourceId = "wbsrcbillid";
                expCollection = parentModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                payerId = ErCommonUtils.getPk(parentModel.getValue("billpayerid"));
                if (payerId != null){
                    bizQfilter.and("supplier","in", payerId);
                }

            }
            // 2. 当前单据是付款申请单时，按来源分录过滤
             else if (ErEntityTypeUtils.isPrePayBill(formId)) {
                // Prepayment entries are matched on wbsrcentryid instead of the bill id; the payer
                // rule is the same as for reimbursement.
                entrysourceId = "wbsrcentryid";
                expCollection = parentModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
                payerId = ErCommonUtils.getPk(parentModel.getValue("billpayerid"));
                if (payerId != null){
                    bizQfilter.and("supplier","in", payerId);
                }
            }
            // 3. 当前单据是成本暂估单时，按核算组织和币别过滤
            else if (ErEntityTypeUtils.isCostEstimateBill(formId)) {
                entrysourceId = "wbsrcbillid";
                expCollection = parentModel.getEntryEntity("expenseentryentity");
                Object costcompany = parentModel.getValue("costcompany");
                // Limits contracts to those whose accounting organization is the parent's cost
                // company; the currency condition is skipped when the header currency is empty.
                bizQfilter.and("contract.fiaccountorg.id","=",ErCommonUtils.getPk(costcompany));
                if (currency != null){
                    bizQfilter.and("currency","=",currency);
                }
            }
            filterBySourceIds(e, expCollection, entrysourceId,bizQfilter);
        }
    }


    /**
     * Combines id not in the referenced source ids with the business filter and adds the result as
     * a custom list filter; distinct drops repeats, so entries with source ids 5, 5 and 7 give not
     * in (5, 7).
     */
    protected void filterBySourceIds(SetFilterEvent e,DynamicObjectCollection expCollection,String entrysourceId,QFilter bizQfilter) {
        String finalEntrysourceId = entrysourceId;
        Long[] entrySourceIds = null;
        if (expCollection != null){
            entrySourceIds = expCollection.stream().map(row -> row.getLong(finalEntrysourceId)).distinct().toArray(Long[]::new);
        }
        QFilter finalQfilter = new QFilter( "id", "not in", entrySourceIds );
        finalQfilter.and(bizQfilter);
        e.addCustomQFilter(finalQfilter);
    }


    /**
     * Runs before the list loads: it caches the bound entity name for beforeClick and picks the
     * data provider by the parent's entity type; a parent of none of the listed types keeps the
     * default provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        IFormView view = this.getView();
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(pageId);
        IDataModel model = parentView.getModel();
        String entityId = parentView.getEntityId();

        BillList source = (BillList)args.getSource();
        String bindEntity = source.getEntityType().getName();
        this.putCacheEntityId(bindEntity);

        // 付款申请单拉取时隐藏不适用的列
        if ((entityId.equals("botp_convertop")
                && ErEntityTypeUtils.isPrePayBill(parentView.getFormShowParameter().getParentFormId()))
                || ErEntityTypeUtils.isPrePayBill(entityId)) {
            // Columns are hidden when the parent is a prepayment bill, or when the parent is the
            // botp_convertop page and that page was opened from a prepayment bill.
            view.setVisible(false, new String[]{"reimbursableamt", "reimbursedcomamt", "payway.name", "status", "enable", "creator.name", "payplanentryid"});
        }

        // 公共事务报销单、付款申请单按单据头往来单位提供数据
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
            // The provider receives the header payer exactly as read, possibly null; getData uses
            // that value to decide whether to show the tip.
            DynamicObject payer = model.getDataEntity().getDynamicObject("billpayerid");
            ContractToExpCollListDataProvider contractToExpCollListDataProvider = new ContractToExpCollListDataProvider(view,payer);
            args.setListDataProvider(contractToExpCollListDataProvider);
        }

        // 成本暂估单，无往来单位
        if (ErEntityTypeUtils.isCostEstimateBill(entityId)) {
            // The one-argument constructor stores an empty DynamicObject rather than null, so
            // getData never shows the missing-payer tip for cost estimate bills.
            ContractToExpCollListDataProvider contractToExpCollListDataProvider = new ContractToExpCollListDataProvider(view);
            args.setListDataProvider(contractToExpCollListDataProvider);
        }
    }



    /**
     * Wraps the standard list provider: it loads each page as usual, then looks up the parent view
     * again to decide whether to warn or to prune rows.
     */
    private static class ContractToExpCollListDataProvider extends ListDataProvider {
        IFormView view;
        DynamicObject payer;

        ContractToExpCollListDataProvider(IFormView view) {
            this.view = view;
            this.payer = new DynamicObject();
        }

        ContractToExpCollListDataProvider(IFormView view,DynamicObject payer) {
            this.view = view;
            this.payer = payer;
        }


        /**
         * The tip appears when payer is null and the company's supplier-filter parameter is on,
         * and the rows are still returned. Otherwise, for a cost estimate parent, rows are pruned
         * from this page only, so a page can hold fewer than limit rows.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection collection =super.getData(start, limit);
            String pageId = this.view.getFormShowParameter().getParentPageId();
            IFormView parentView = this.view.getViewNoPlugin(pageId);
            boolean isFilterSup = this.isFilterSup(parentView);

            String entityId = parentView.getEntityId();
            if (payer == null && isFilterSup) {
                this.view.showTipNotification(ResManager.loadKDString("请先选择往来单位。", "UpDrawContractToExpList_0", "fi-er-formplugin", new Object[0]));
            }
            // 成本暂估单拉取合同暂估单时，过滤已被在途付款申请单引用的合同暂估单
            else if (ErEntityTypeUtils.isCostEstimateBill(entityId)) {
                removeOnWayPrepayBills(collection);
            }
            return collection;
        }


        /**
         * Reads the system parameter for the parent's header company that says whether publicly
         * pulled lists filter by supplier.
         */
        private boolean isFilterSup(IFormView parentView) {
            Long company = ErCommonUtils.getPk(parentView.getModel().getValue("company"));
            return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
        }

        /**
         * Loads every prepayment bill whose entries name any row of this page as their source
         * bill. It keeps bills in status A to F, collects the wbsrcentryid of all their entries
         * and drops each list row whose pk is among those ids.
         */
        private void removeOnWayPrepayBills(DynamicObjectCollection collection) {
            Long[] billsId = collection.stream().map(b->(Long)b.getPkValue()).toArray(Long[]::new);
            // 查询引用这些合同暂估单的付款申请单
            String selectedProperties = String.join(",", "id", "billstatus", "expenseentryentity.id",
                    "expenseentryentity.wbsrcbillid", "expenseentryentity.wbsrcentryid");
            DynamicObject[] prepayBills =
                    BusinessDataServiceHelper.load("er_prepaybill",
                                                   selectedProperties,
                                                   new QFilter[]{new QFilter("expenseentryentity.wbsrcbillid", "in", billsId)});
            // 在途付款申请单
            String OnWayCondition = "A,B,C,D,E,F";
            // contains on the comma-separated string is a substring test, so a status such as B
            // matches; the collected list may hold repeats, which removeIf tolerates.
            List<Long> collect = Arrays.stream(prepayBills)
                    // 过滤在途的付款申请单
                    .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                    // 转为一级集合
                    .flatMap(onWayBill -> onWayBill.getDynamicObjectCollection("expenseentryentity").stream()
                            // 获取下游引用的上游锚点分录ID
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong("wbsrcentryid")))
                    // 收集所有引用合同暂估单的分录ID
                    .collect(Collectors.toList());
            // 在合同暂估单列表中移除被在途的付款申请单引用的合同暂估单
            collection.removeIf(bill -> collect.contains((Long)bill.getPkValue()));

        }

    }


    /**
     * Stores the bound entity in the page cache so beforeClick can read it back later.
     */
    private void putCacheEntityId(String bindEntity) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("bindEntityId", bindEntity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK button so beforeClick receives its click.
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Cancels the OK click with a tip unless the query returns exactly one distinct supplier. This
     * also cancels when no rows are selected, because zero distinct values is not one.
     */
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

            ListSelectedRowCollection lists = view.getSelectedRows();
            Long[] enttyIds = null;
            if (lists != null){
                // Selected rows are identified by bill primary key, so several entries of one bill
                // count once.
                enttyIds = lists.stream().map(row -> (Long) row.getPrimaryKeyValue()).distinct().toArray(Long[]::new);
            }
            // 单据头往来单位
            QFilter entryQfilter = new QFilter("id","in",enttyIds);
            DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId,"supplier",new QFilter[]{entryQfilter});
            // For example, suppliers 11, 11 and 12 give two distinct values and cancel the click,
            // while 11 and 11 pass.
            boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
            if (!isSame){
                view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawContractToExpList_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            String pageId = view.getFormShowParameter().getParentPageId();
            IFormView parentView = view.getViewNoPlugin(pageId);
            // 往来单位不为空，则将往来单位带到下游单据
            if (wlunits.size() > 0 && null != parentView.getModel().getProperty("billpayertype")){
                parentView.getModel().setValue("billpayertype", "bd_supplier");
                ErCommonUtils.setDealUnit(parentView, (Long) wlunits.get(0).get(0));
            }
        }
    }
}
