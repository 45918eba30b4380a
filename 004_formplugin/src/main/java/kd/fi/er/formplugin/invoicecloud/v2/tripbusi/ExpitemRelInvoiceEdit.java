/*
 * Lists the expense rows of every trip in the parent form as a checkable tree and returns the
 * checked expense ids together with a comma-separated string of selected invoice entry ids.
 * afterCreateNewData puts the label text, invoice ids and currency from the custom parameters into
 * place, then builds the tree and pre-checks it. The "resetinvoiceinfo" click opens a modal
 * invoice picker; its result in closedCallBack replaces the label and cached ids and rebuilds and
 * re-checks the tree. The page-cache entry under SELECTED_INVOICE_IDS is the shared state read by
 * the tree filter, by setCheckedNode and by save, so it must be written before initAllExpenseData
 * and setCheckedNode run.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细交易关联发票选择明细费用
 *
 */
public class ExpitemRelInvoiceEdit extends AbstractFormPlugin {

    /**
     * Key used for the custom parameter, the page-cache entry and the return map entry holding the
     * selected invoice entry ids, which isTheSameInvoiceType splits on commas.
     */
    private final static String SELECTED_INVOICE_IDS = "selectedInvoiceIds";
    /**
     * Key shared by the label control, the incoming custom parameter and the picker's return map
     * for the text describing the selected invoices.
     */
    private final static String SHOW_SELECTED_INVOICE = "showselectedinvoice";
    private final static Log log = LogFactory.getLog(ExpitemRelInvoiceEdit.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap", "bar_save", "bar_cancel"});
        this.addClickListeners(new String[]{"resetinvoiceinfo"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String showSelectedInvoice = (String) showParameter.getCustomParam(SHOW_SELECTED_INVOICE);
        Label showInvoiceInfoLabel = (Label) view.getControl(SHOW_SELECTED_INVOICE);
        showInvoiceInfoLabel.setText(showSelectedInvoice);
        IPageCache pageCache = this.getPageCache();
        String selectedInvoiceIds = (String) showParameter.getCustomParam(SELECTED_INVOICE_IDS);
        // Cached before initAllExpenseData because the invoice-type filter and setCheckedNode both
        // read the ids from the page cache.
        pageCache.put(SELECTED_INVOICE_IDS,selectedInvoiceIds);
        Object invoiceCurrencyObj = showParameter.getCustomParam("invoiceCurrency");
        long invoiceCurrency;
        // The currency id may arrive as Integer or Long; any other type throws ClassCastException,
        // and null fails when it is unboxed into the long.
        if(invoiceCurrencyObj instanceof Integer){
            invoiceCurrency  = ((Integer) invoiceCurrencyObj).longValue();
        }else{
            invoiceCurrency =  (Long)invoiceCurrencyObj;
        }
        this.getModel().setValue("invoicecurrency", invoiceCurrency);
        this.initAllExpenseData();
        // Called after the tree is built, because checks can only apply to nodes that already
        // exist.
        this.setCheckedNode();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(StringUtils.equals(key,"resetinvoiceinfo")){
            IDataModel model = this.getModel();
            String formName = model.getDataEntityType().getName();
            // The picker receives this form's entity name as "formId" plus the currently cached
            // invoice ids, so it can start from the current selection.
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("formId", formName);
            IPageCache pageCache = this.getPageCache();
            String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
            customParam.put(SELECTED_INVOICE_IDS,selectedInvoiceIds);
            FormModel formModel = new FormModel(
                    "er_tripreiminvoiceinfo",
                    ResManager.loadKDString("选择发票", "ExpitemRelInvoiceEdit_0", "fi-er-formplugin",
                            new Object[0]),
                    "14", true, customParam);
            // Opened modally; closedCallBack only acts on results whose action id is
            // "er_tripreiminvoiceinfo".
            formModel.setShowType(ShowType.Modal);
            ShowPageUtils.showPage(formModel, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId() ;
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData == null){return;}
        if (StringUtils.equals("er_tripreiminvoiceinfo", actionId) && returnData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            String showSelectedInvoice = (String) returnMap.get(SHOW_SELECTED_INVOICE);
            Label showInvoiceInfoLabel = (Label)this.getView().getControl(SHOW_SELECTED_INVOICE);
            // A blank label text in the result leaves the label, the cached ids and the tree
            // unchanged.
            if(StringUtils.isNotBlank(showSelectedInvoice)){
                showInvoiceInfoLabel.setText(showSelectedInvoice);
                IPageCache pageCache = this.getPageCache();
                String selectedInvoiceIds = (String) returnMap.get(SELECTED_INVOICE_IDS);
                // The new ids replace the old ones before the rebuild, so both the type filter and
                // the pre-checks use the new selection.
                pageCache.put(SELECTED_INVOICE_IDS,selectedInvoiceIds);
                this.initAllExpenseData();
                this.setCheckedNode();
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // This handler never cancels the save; an empty selection simply returns early and
        // itemClick still runs.
        if(itemKey.equalsIgnoreCase("bar_save")){
            DynamicObject invoiceCurrencyObj = (DynamicObject)this.getModel().getValue("invoicecurrency");
            long invoiceCurrency = (Long) invoiceCurrencyObj.getPkValue();

            List<Long> selectExpList = this.getSelectTripExpenseIdList();
            if (selectExpList.isEmpty()) {
                return;
            }

            // The parent view is fetched by page id without its plugins.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            IDataModel parentModel = parentView.getModel();
            DynamicObjectCollection tripEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals("bar_save", key)) {
            Map<String, Object> returnParam = new HashMap();
            // The list may be empty, in which case an empty list is returned to the parent.
            List<Long> selectedTripItemIds = this.getSelectTripExpenseIdList();
            IPageCache pageCache = this.getPageCache();
            String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
            returnParam.put("selectedTripItemIds", selectedTripItemIds);
            // The cached string is returned as is and may be null if no ids were ever passed or
            // picked.
            returnParam.put(SELECTED_INVOICE_IDS, selectedInvoiceIds);
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }

    }


    /**
     * 初始化所有费用明细
     */
    private void initAllExpenseData() {
        // Rebuilds the tree from all tripentry rows. An expense row is skipped when itemfrom is
        // "3", no expense item is set, ordernum is non-blank or the scaled amount is zero. When
        // ErStdConfig requires the same invoice type, rows whose linked invoices fail
        // isTheSameInvoiceType are skipped as well. Leaf ids are entry keys from
        // setAndGetSelectedRowEntryId.
        IFormView view = this.getView();
        TreeView expenseTree = (TreeView) view.getControl("tree_allexpense");
        expenseTree.deleteAllNodes();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection tripEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for(int index = 0;index<tripEntry.size();index++){
            DynamicObject tripIfo = tripEntry.get(index);
            DynamicObjectCollection expenseEntry = tripIfo.getDynamicObjectCollection("entryentity");
            List<TreeNode> childList = null;
            for(DynamicObject expenseInfo:expenseEntry){
                String itemfrom = expenseInfo.getString("itemfrom");
                if (StringUtils.equals(itemfrom, "3")) {continue;}
                DynamicObject expense = expenseInfo.getDynamicObject("expenseitem");
                if(expense == null){continue;}
                //是否开票
                String ordernum = expenseInfo.getString("ordernum");
                if(StringUtils.isNotBlank(ordernum)){continue;}
                String expenseitem = expense.getString("name");
                DynamicObject entrycurrency = expenseInfo.getDynamicObject("entrycurrency");
                String sign = entrycurrency.getString("sign");
                BigDecimal orientryamount = expenseInfo.getBigDecimal("orientryamount");
                int amtprecision = entrycurrency.getInt("amtprecision");
                // setScale without a rounding mode throws ArithmeticException when rounding would
                // be needed.
                BigDecimal oriEntryAmountScale = orientryamount.setScale(amtprecision);
                //是否要求关联的发票类型一致
                boolean mustSameInvoiceType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
                if(oriEntryAmountScale.compareTo(BigDecimal.ZERO) != 0 &&
                        (!mustSameInvoiceType || isTheSameInvoiceType(ErCommonUtils.getPk(expenseInfo)))) {
                    TreeNode childNode = new TreeNode();
                    childNode.setId(this.setAndGetSelectedRowEntryId(expenseInfo).toString());
                    childNode.setText(expenseitem + sign + oriEntryAmountScale);
                    if (childList == null) {
                        childList = Lists.newArrayListWithExpectedSize(expenseEntry.size());
                    }
                    childList.add(childNode);
                }
            }
            // A trip header appears only when at least one of its expense rows qualified.
            if (childList != null && childList.size() > 0) {
                StringBuffer traveler = new StringBuffer();
                DynamicObjectCollection dyobjTravelers = tripIfo.getDynamicObjectCollection("travelers");
                if (dyobjTravelers != null) {
                    for (DynamicObject travelerObj : dyobjTravelers) {
                        DynamicObject userObj = travelerObj.getDynamicObject("fbasedataid");
                        if (userObj != null) {
                            traveler.append(userObj.getString("name"));
                            traveler.append("；");
                        }
                    }
                }
                TreeNode node = new TreeNode();
                node.setId(tripIfo.getPkValue().toString());
                String from = tripIfo.getDynamicObject("from").getLocaleString("name").toString();
                String to = tripIfo.getDynamicObject("to").getLocaleString("name").toString();
                // The number is the 1-based position in tripentry, counting trips that get no
                // node, so the shown numbers can skip. For example, the third trip shows
                // "3.from->to".
                String nodeText = (index+1) + "." + from + "->" + to;
                node.setText(nodeText + "  " + traveler);
                node.addChildren(childList);
                expenseTree.addNode(node);
                expenseTree.expand(tripIfo.getPkValue().toString());
            }
        }
    }

    /**
     * Unchecks every node first, so a rebuild after a new pick does not keep old checks. With no
     * cached ids everything stays unchecked; otherwise it checks the expense ids that
     * invoiceandexpense links to the selected invoices. Ids with no leaf in the tree have nothing
     * to check.
     */
    private void setCheckedNode() {
        IFormView view = this.getView();
        TreeView expenseTree = (TreeView) view.getControl("tree_allexpense");
        List<String> unCheckedNodes = expenseTree.getTreeState().getCheckedNodeIds();
        unCheckedNodes.stream().forEach(unchecked -> expenseTree.uncheckNode(unchecked));

        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        List<TreeNode> checkedNodes = Lists.newArrayList();
        IPageCache pageCache = this.getPageCache();
        String selectedInvoiceIds = pageCache.get(SELECTED_INVOICE_IDS);
        // The null test is already covered by isBlank; a blank selection returns after the uncheck
        // pass.
        if(selectedInvoiceIds == null || StringUtils.isBlank(selectedInvoiceIds))return;
        DynamicObjectCollection invoiceAndExpense = parentModel.getEntryEntity("invoiceandexpense");
        // Relations are kept when their invoiceentryid text occurs in the cached id string;
        // distinct avoids duplicate nodes when one expense is linked to several selected invoices.
        invoiceAndExpense.stream().filter(relation -> StringUtils.contains(selectedInvoiceIds, String.valueOf(relation.getLong("invoiceentryid"))))
                                   .map(relation -> relation.get("expenseentryid").toString())
                                   .distinct()
                                   .forEach(expenseid -> {
                                       TreeNode node = new TreeNode();
                                       node.setId(expenseid);
                                       checkedNodes.add(node);
                                   });
        expenseTree.checkNodes(checkedNodes);
    }

    /**
     * Gives a zero-key row a new id from ORM.genLongId for this view's entity and writes it to
     * "id", so the tree node and setCheckedNode use a stable key; the key must be a Long.
     */
    private Long setAndGetSelectedRowEntryId(DynamicObject entryEntity) {
        Long entryId = (Long)entryEntity.getPkValue();
        if (Objects.equals(entryId, 0L)) {
            entryId = ORM.create().genLongId(this.getView().getEntityId());
            entryEntity.set("id", entryId);
        }

        return entryId;
    }

    /**
     * 判断费用明细已关联发票的类型是否与已选发票的类型一致
     */
    private boolean isTheSameInvoiceType(Long tripExpenseItemId){
        // Returns false unless all selected invoices share exactly one type; otherwise true when
        // every invoice already linked to this expense has that type. For example, with selected
        // ids "11,12" both of type A and the expense linked to invoices 11 and 30: true if 30 is
        // type A, false if it is type B. An expense with no linked invoices gives true, since
        // allMatch over no entries is true.
        DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        String selectedInvoiceIds = this.getPageCache().get(SELECTED_INVOICE_IDS);
        if(selectedInvoiceIds == null){selectedInvoiceIds = "";}
        // A null cache entry becomes an empty string, so the set then holds no invoice key and the
        // method returns false.
        Set<String> selectedInvoiceSet = Arrays.stream(selectedInvoiceIds.split(",")).collect(Collectors.toSet());
        // 获取发票detail
        DynamicObjectCollection invoiceHeadDOs = pDataEntity.getDynamicObjectCollection("invoiceentry");
        // 获取明细+发票detail
        DynamicObjectCollection invoiceAndExpenseDOs = pDataEntity.getDynamicObjectCollection("invoiceandexpense");

        // 获取已经选择的发票的类型
        Set<String> invoiceTypes =invoiceHeadDOs.stream()
                .filter(entry -> selectedInvoiceSet .contains(entry.getPkValue().toString()))//过滤掉未选择的发票
                .map(entry -> entry.getString("invoicetype"))//获取发票类型
                .collect(Collectors.toSet());
        // No selected invoices, or selected invoices of mixed types, hide every expense row while
        // the setting is on.
        if (invoiceTypes.size() != 1) {
            //已经选择的发票有多个类型或没有
            return false;
        }
        //此处仅仅只可能有一个元素
        String mappedInvoiceType = invoiceTypes.iterator().next();

        //该明细已关联的发票类型须与已选发票类型一致
        Set<Long> invoiceHeadEntryIds = invoiceAndExpenseDOs.stream()
                .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), tripExpenseItemId))
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toSet());
        return invoiceHeadDOs.stream()
                .filter(entry -> invoiceHeadEntryIds.contains(entry.getPkValue()))
                .allMatch(entry -> StringUtils.equals(entry.getString("invoicetype"),mappedInvoiceType));
    }

    /**
     * Collects checked leaf ids as longs; nodes without an isParent flag count as leaves, and trip
     * header nodes are dropped.
     */
    private List<Long> getSelectTripExpenseIdList() {
        TreeView expenseTree = (TreeView)this.getView().getControl("tree_allexpense");
        List<Map<String, Object>> strSelectedTrip = expenseTree.getTreeState().getCheckedNodes();
        List<Long> selectedTripItemIds = Lists.newArrayList();
        for(Map<String, Object> node : strSelectedTrip) {
            Object isParent = node.get("isParent");
            if (isParent == null || !(Boolean)isParent) {
                selectedTripItemIds.add(Long.parseLong((String)node.get("id")));
            }
        }
        return selectedTripItemIds;
    }
}
