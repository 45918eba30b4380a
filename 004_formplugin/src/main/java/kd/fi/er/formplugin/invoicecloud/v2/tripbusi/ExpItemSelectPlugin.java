/*
 * Shows the expense rows of one trip row from the parent form as a checkable tree, and on save
 * selects the checked rows in the parent's expense grid and asks MergeExpenseUtil whether they can
 * be merged. afterCreateNewData reads the "selectedIndex" custom parameter and builds the tree
 * from that tripentry row. beforeItemClick stops the save when fewer than two expense leaves are
 * checked. itemClick then matches the checked ids to parent grid rows, and only a passing merge
 * check returns {"canMerge": true} and closes the form. Tree leaf ids are entry primary keys, so
 * setAndGetSelectedRowEntryId must give each shown row a non-zero id before it can be matched
 * back.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 费用明细交易关联发票选择明细费用
 *
 */
public class ExpItemSelectPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(ExpItemSelectPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar and its save and cancel buttons reach beforeItemClick and
        // itemClick below.
        this.addItemClickListeners(new String[]{"toolbarap", "bar_save", "bar_cancel"});
        this.addClickListeners(new String[]{"resetinvoiceinfo"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A missing index leaves the tree empty, and save is then always refused because no leaf
        // can be checked.
        this.initAllExpenseData(getIndex());
    }

    private Object getIndex() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Returns the raw custom parameter, null when the opener did not pass it; callers only
        // rely on its toString form.
        return showParameter.getCustomParams().get("selectedIndex");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if(itemKey.equalsIgnoreCase("bar_save")){
            //保存时需要检查合并行数，2行以上才可以合并
            List<Long> selectExpList = this.getSelectTripExpenseIdList();
            // Only leaf ids are counted, because getSelectTripExpenseIdList drops trip header
            // nodes; cancelling here means itemClick never runs for this save.
            if(selectExpList.size() <= 1){
                String tip = ResManager.loadKDString("请勾选2行或2行以上合并。", "ImportInvoiceForDailyReimPCPlugin_0", "fi-er-formplugin", new Object[0]);
                this.getView().showTipNotification(tip);
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals("bar_save", key)) {
            Map<String, Object> returnParam = new HashMap();
            //检查引用发票是否满足合并条件
            boolean canMerge = this.setParentViewSelect();
            if(canMerge){
                returnParam.put("canMerge",Boolean.TRUE);
                // The trip index is stored under "tripEntryIndex" before returnDataToParent and
                // close, so it is already set while those run.
                ThreadCache.put("tripEntryIndex", this.getIndex());
                this.getView().returnDataToParent(returnParam);
                this.getView().close();
            }
        }
    }

    /**
     * Maps checked leaf ids to row positions in the parent's "entryentity" grid by primary key and
     * selects those rows before running MergeExpenseUtil.canMerge on the parent view. For example,
     * checked ids {101, 103} and parent rows with keys [101, 102, 103] give indexes [0, 2]. With
     * nothing checked it returns false without touching the parent.
     */
    public boolean setParentViewSelect(){
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        EntryGrid ctl = (EntryGrid)parentView.getControl("entryentity");
        DynamicObjectCollection tripDetails = parentModel.getEntryEntity("entryentity");
        List<Long> selectedPks = this.getSelectTripExpenseIdList();
        if (!selectedPks.isEmpty()) {
            List<Integer> indexes = new ArrayList();

            for(int i = 0; i < tripDetails.size(); ++i) {
                if (selectedPks.contains(ErCommonUtils.getPk(tripDetails.get(i)))) {
                    indexes.add(i);
                }
            }

            if (!indexes.isEmpty()) {
                // Rows are selected only when at least one key matched; otherwise canMerge runs on
                // whatever selection the parent grid already has.
                ctl.selectRows(indexes.stream().mapToInt(Integer::intValue).toArray(), -1);
            }
           boolean canMerge= MergeExpenseUtil.canMerge(parentView,"entryentity");
            // A message is shown only when the merge is refused and ThreadCache holds an
            // "errorInfo" entry.
            if(!canMerge && null != ThreadCache.get("errorInfo")){
                this.getView().showTipNotification(ThreadCache.get("errorInfo").toString());
            }
            return canMerge;
        }
        return false;
    }

    /**
     * 初始化所有费用明细
     */
    private void initAllExpenseData(Object index) {
        // Without an index there is no trip row to read, so the tree is not even cleared.
        if(null == index){
            return;
        }
        IFormView view = this.getView();
        TreeView expenseTree = (TreeView) view.getControl("tree_allexpense");
        expenseTree.deleteAllNodes();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection tripEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Parsing the toString form accepts both an Integer and a numeric String; a non-numeric
        // value or a position outside tripentry throws.
        DynamicObject tripIfo = tripEntry.get(Integer.parseInt(index.toString()));
        DynamicObjectCollection expenseEntry = tripIfo.getDynamicObjectCollection("entryentity");
        List<TreeNode> childList = null;

        for(DynamicObject expenseInfo : expenseEntry) {
            String itemfrom = expenseInfo.getString("itemfrom");
            String invoicelink = expenseInfo.getString("invoicelink");
            // A row becomes a leaf only if itemfrom is neither "3" nor "0", invoicelink is
            // non-blank, an expense item is set, ordernum is blank and the scaled amount is
            // non-zero.
            if (!StringUtils.equals(itemfrom, "3") && !StringUtils.equals(itemfrom, "0") && !StringUtils.isBlank(invoicelink)) {
                DynamicObject expense = expenseInfo.getDynamicObject("expenseitem");
                if (expense != null) {
                    //是否开票
                    String ordernum = expenseInfo.getString("ordernum");
                    // Rows that carry an order number are skipped.
                    if (!StringUtils.isNotBlank(ordernum)) {
                        String expenseitem = expense.getString("name");
                        DynamicObject entrycurrency = expenseInfo.getDynamicObject("entrycurrency");
                        String sign = entrycurrency.getString("sign");
                        BigDecimal orientryamount = expenseInfo.getBigDecimal("orientryamount");
                        int amtprecision = entrycurrency.getInt("amtprecision");
                        // setScale without a rounding mode throws ArithmeticException when the
                        // amount has more non-zero decimals than the currency precision allows.
                        BigDecimal oriEntryAmountScale = orientryamount.setScale(amtprecision);
                        if (oriEntryAmountScale.compareTo(BigDecimal.ZERO) != 0) {
                            TreeNode childNode = new TreeNode();
                            childNode.setId( this.setAndGetSelectedRowEntryId(expenseInfo).toString());
                            // For example, item "Taxi", sign "¥" and amount 12.5 at precision 2
                            // give the text "Taxi¥12.50".
                            childNode.setText(expenseitem + sign + oriEntryAmountScale);
                            if (childList == null) {
                                childList = Lists.newArrayListWithExpectedSize(expenseEntry.size());
                            }

                            childList.add(childNode);
                        }
                    }
                }
            }
        }

        // The trip header node is added only when at least one expense row qualified.
        if (CollectionUtils.isNotEmpty(childList)) {
            // Traveler names are joined with a full-width semicolon, and the trailing separator is
            // kept.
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
            String nodeText = from + "->" + to;
            node.setText(nodeText + "  " + traveler);
            node.addChildren(childList);
            expenseTree.addNode(node);
            // Expanding by the trip key makes the expense leaves visible without a click.
            expenseTree.expand(tripIfo.getPkValue().toString());
        }
    }

    /**
     * Rows with a zero primary key get a new id from ORM.genLongId for this view's entity, written
     * back to "id", so later calls and the parent grid match on the same key. The cast requires
     * the key to be a Long.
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
