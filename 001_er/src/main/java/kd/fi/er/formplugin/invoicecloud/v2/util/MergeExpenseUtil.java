/*
 * Checks whether the expense-detail entry rows selected in a form view may have invoices imported,
 * be deleted, split or merged, and whether selected invoice rows may be deleted; each check shows
 * a tip and returns false when it blocks the action. Split lineage runs through two row fields: a
 * split child has invoicefromparent set and splitline holding its parent's primary key as a
 * string. canMerge runs lineage checks, then mergeRule compares fields of the selected rows
 * against the configured merge rule, then doExecuteJs evaluates the rule's script once per row.
 * ThreadCache carries state within a thread: a successful canMerge stores "canMerge" true, which
 * canDeleteExpense reads to skip its own check, and each refusal in the merge path stores its tip
 * under "errorInfo".
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ManualRuleFieldDTO;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 费用明细分录的导入发票、删除、拆分、合并校验
 *
 */
public class MergeExpenseUtil {

    /**
     * Used only to record the exception thrown when a merge rule's custom script fails to
     * evaluate.
     */
    private static final Log log = LogFactory.getLog(MergeExpenseUtil.class);
    /**
     * Shared factory for the Rhino contexts used by doExecuteJs, which enters a fresh context per
     * call and exits it in a finally block.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    /**
     * 导入发票
     *
     * @param view 视图
     * @return 是否可对选中的费用明细分录行导入发票
     */
    public static boolean canImportInvoice(IFormView view, String entryKey) {
        // When the bill has no grid under this key there is nothing to check, so import is
        // allowed.
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        if (expenseEntryGrid == null) {
            return true;
        }

        // Only the first selected row is examined; with no selection nothing can be blocked, so
        // the method allows import.
        int[] selectRowIndexArr = expenseEntryGrid.getSelectRows();
        if (selectRowIndexArr.length == 0) {
            return true;
        } else {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryKey);
            DynamicObject dynamicObject = entryEntity.get(selectRowIndexArr[0]);
            // The containsProperty guard lets bills whose entry lacks this field skip the
            // travel-order check instead of failing on an unknown property.
            if (dynamicObject.containsProperty("isexistmonthly")) {
                Boolean isexistmonthly = dynamicObject.getBoolean("isexistmonthly");
                if (isexistmonthly) {
                    view.showTipNotification(ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行导入发票操作。", "MergeExpenseUtil_0", "fi-er-formplugin", new Object[0]));
                    return false;
                }
            }

            // Split-lineage checks apply only to rows whose itemfrom equals the InvoiceCloud
            // value; rows from other sources pass straight to true.
            if (dynamicObject.containsProperty("itemfrom")) {
                String itemFrom = dynamicObject.getString("itemfrom");
                if (StringUtils.isNotEmpty(itemFrom) && ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                    // The selected row is itself a split child carrying its parent's invoice, so
                    // importing into it is refused.
                    if (dynamicObject.getBoolean("invoicefromparent")) {
                        view.showTipNotification(String.format(ResManager.loadKDString("拆分过的费用明细（已关联发票），不支持进行再次导入发票。", "MergeExpenseOrTripDetailPlugin_22", "fi-er-formplugin", new Object[0])));
                        return false;
                    } else {
                        // Parent check: any row whose splitline equals this row's key and whose
                        // invoicefromparent flag is set is a child. For example, if the selected
                        // row's key is 1001 and another row has splitline "1001" with the flag
                        // set, import is refused.
                        String pkValue = dynamicObject.getPkValue().toString();
                        boolean hasSon = entryEntity.stream().anyMatch(entity -> pkValue.equals(entity.getString("splitline")) && entity.getBoolean("invoicefromparent"));
                        if (hasSon) {
                            view.showTipNotification(String.format(ResManager.loadKDString("拆分过的费用明细（已关联发票），不支持进行再次导入发票。", "MergeExpenseOrTripDetailPlugin_22", "fi-er-formplugin", new Object[0])));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 删除费用分录，已拆分（关联发票）的子级分录未一并删除时不允许删除
     *
     * @param view 视图
     * @return 是否可删除选中的费用明细分录行
     */
    public static boolean canDeleteExpense(IFormView view, DynamicObjectCollection allEntryEntity, int[] deleteRowIndexs) {
        // 先根据合并、删除发票时设置的标识判断
        Boolean canMerge = (Boolean) ThreadCache.get("canMerge");
        // Either flag being true skips the lineage check entirely; canMerge stores the "canMerge"
        // flag after a successful merge check in the same thread.
        Boolean canDeleteInvoice = (Boolean) ThreadCache.get("canDeleteInvoice");
        if ((canMerge != null && canMerge) || (canDeleteInvoice != null && canDeleteInvoice)) {
            return true;
        }
        // The list is filled from the given indexes; an index outside the collection throws rather
        // than being skipped.
        List<DynamicObject> selectRows = new ArrayList<>(deleteRowIndexs.length);
        // 获取所有的费用明细上的数据
        if (allEntryEntity == null) {
            // With no entry data the deletion is refused rather than allowed.
            return false;
        }
        for (int index : deleteRowIndexs) {
            selectRows.add(allEntryEntity.get(index));
        }
        // 判断是否有拆分过的子级分录
        if (allEntryEntity.getDynamicObjectType().getProperty("splitline") != null) {
            // 选中行的主键
            Set<String> pkValueSet = selectRows.stream().map(select -> select.getPkValue().toString()).collect(Collectors.toSet());
            // 选中行的全部拆分子级
            List<DynamicObject> leafFromParentObjects = allEntryEntity.stream().filter(entity -> pkValueSet.contains(entity.getString("splitline")) && entity.getBoolean(("invoicefromparent"))).collect(Collectors.toList());
            // 判断是否可以删除
            if (!selectRows.containsAll(leafFromParentObjects) && !leafFromParentObjects.isEmpty()) {
                // Refusal happens only when at least one split child of a selected row is left out
                // of the selection. For example, deleting a parent alone while its child at seq 3
                // stays unselected lists "3" in the tip; selecting the parent together with all
                // its children passes.
                String seq = leafFromParentObjects.stream().map(e -> e.getString("seq")).collect(Collectors.joining(","));
                view.showTipNotification(String.format(ResManager.loadKDString("拆分过的费用明细（已关联发票）不可删除，请先删除第%s行费用明细。", "MergeExpenseOrTripDetailPlugin_20", "fi-er-formplugin", new Object[0]), seq));
                return false;
            }
        }


        return true;
    }

    /**
     * 删除发票，选中发票对应的费用明细已被拆分时不允许删除。
     */
    public static boolean canDeleteInvoice(IFormView view, String entryKey, int[] rowIndexs) {
        // Only the presence of the invoice grid is checked here; the rows to check come from the
        // rowIndexs argument, not from the grid's selection.
        EntryGrid invoiceEntryGrid = view.getControl("invoiceentry");
        if (invoiceEntryGrid == null) {
            return true;
        }
        // 如果没有选中任何行，可以删除
        if (rowIndexs.length == 0) {
            return true;
        }

        IDataModel model = view.getModel();
        Set<Long> selectInvoiceIds = new HashSet<>(rowIndexs.length);
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        for (int index : rowIndexs) {
            // Invoice row keys are cast to Long, so they are expected to be Long values.
            selectInvoiceIds.add((Long) invoiceEntry.get(index).getPkValue());
        }

        // 根据是否自动关联，获取发票关联的费用分录行id
        IDataEntityProperty autoInvoice = model.getProperty("automapinvoice");
        // A bill without the automapinvoice field has no invoice-to-expense mapping to inspect, so
        // deletion is allowed.
        if (autoInvoice == null) {
            return true;
        }
        // The flag picks how linked expense rows are found: the automatic path searches the entry
        // under entryKey, the manual path looks up recorded links by invoice id.
        boolean auto = (Boolean) model.getValue("automapinvoice");//自动关联？
        List<Long> expenseEntryId;
        if (auto) {
            // 遍历找出已关联的费用分录的 id
            expenseEntryId = InvoiceUtils.getAutoItemIdByInvoiceHeadIds(model, selectInvoiceIds, entryKey);
        } else {
            expenseEntryId = InvoiceUtils.getNonAutoItemIdByInvoiceHeadIds(model, selectInvoiceIds);
        }

        // Invoices linked to no expense row can always be deleted.
        if (CollectionUtils.isEmpty(expenseEntryId)) {
            return true;
        }
        // 过滤 expenseentry，看看是否有已拆分的记录
        DynamicObjectCollection expenseEntry = model.getEntryEntity(entryKey);
        // Narrows the entry to the rows linked to the selected invoices; matching relies on the
        // row key equaling a Long in the list.
        List<DynamicObject> objectList = expenseEntry.stream().filter(expense -> expenseEntryId.contains(expense.getPkValue())).collect(Collectors.toList());

        DynamicProperty property = expenseEntry.getDynamicObjectType().getProperty("invoicefromparent");
        // When the entry type lacks invoicefromparent, no row can be a split child, so the check
        // is false without reading the field.
        boolean existFromParent = property == null ? false : objectList.stream().anyMatch(e -> e.getBoolean("invoicefromparent"));

        // 关联的费用明细中有拆分出来的，给出提示并且不删除发票
        if (existFromParent) {
            // Only the split-child rows are listed, so the tip names exactly the rows that must be
            // removed first.
            String seq = objectList.stream().filter(obj -> obj.getBoolean("invoicefromparent")).map(e -> e.getString("seq")).collect(Collectors.joining(","));
            view.showTipNotification(String.format(ResManager.loadKDString("该发票关联的费用明细已拆分，不能删除，请先删除第%s行费用明细。", "MergeExpenseOrTripDetailPlugin_21", "fi-er-formplugin", new Object[0]), seq));
            return false;
        }


        return true;
    }

    /**
     * 判断是否可以对选中的费用明细分录行进行拆分
     *
     * @param view 视图
     * @return 是否可以拆分
     */
    public static boolean canSplit(IFormView view, String entryKey) {
        // Unlike canImportInvoice, a missing grid refuses the split.
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        if (expenseEntryGrid == null) {
            return false;
        }

        // 选中的分录行
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());

        // Exactly one row is required; zero rows or several rows both produce the same tip.
        if (selectedExpenseEntryRows.size() != 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一行进行拆分。", "MergeExpenseOrTripDetailPlugin_14", "fi-er-formplugin", new Object[0]));
            return false;
        }
        IDataModel model = view.getModel();
        if (model.getEntryEntity(entryKey) == null) {
            return false;
        }
        DynamicObject dynamicObject = model.getEntryEntity(entryKey).get(selectedExpenseEntryRows.get(0));

        // On trip reimbursement bills a row counts as linked to a travel order when ordernum's
        // text is longer than one character; for example "A" passes this check while "AB" is
        // refused.
        if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) && dynamicObject != null && dynamicObject.get("ordernum") != null && dynamicObject.get("ordernum").toString().length() > 1) {
            view.showTipNotification(ResManager.loadKDString("关联商旅订单的分录行不支持拆分。", "MergeExpenseOrTripDetailPlugin_15", "fi-er-formplugin", new Object[0]));
            return false;
        }

        if (dynamicObject != null && dynamicObject.containsProperty("isexistmonthly")) {
            Boolean isexistmonthly = dynamicObject.getBoolean("isexistmonthly");
            if (isexistmonthly) {
                view.showTipNotification(ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行拆分操作。", "MergeExpenseUtil_1", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }

        // Only split children are refused here; a row that already has split children is not
        // refused by this method.
        if (dynamicObject != null && dynamicObject.containsProperty("invoicefromparent") && dynamicObject.getBoolean("invoicefromparent")) {
            view.showTipNotification(ResManager.loadKDString("拆分过的明细（已关联发票），不支持再次进行拆分。", "MergeExpenseOrTripDetailPlugin_19", "fi-er-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 判断是否可以对选中的费用明细分录进行合并
     *
     * @param view 视图
     * @return 是否可以合并
     */
    public static boolean canMerge(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity(entryKey);

        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        if (expenseEntryGrid == null) {
            return false;
        }

        // 选中的费用明细
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        // The minimum of two selected rows is enforced only inside mergeRule after a rule is
        // found, so these lineage checks also run for smaller selections.
        List<DynamicObject> selectRow = new ArrayList<>(selectedExpenseEntryRowsArr.length);
        for (int index : selectedExpenseEntryRowsArr) {
            selectRow.add(expenseEntryDOs.get(index));
        }

        String tip = "";
        // Any selected row already linked to a travel order blocks the merge.
        if (expenseEntryDOs.getDynamicObjectType().getProperty("isexistmonthly") != null) {
            if (selectRow.stream().anyMatch(v -> v.getBoolean("isexistmonthly"))) {
                tip = ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行合并操作。", "MergeExpenseUtil_2", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }
        // 判断是否关联发票
        if (expenseEntryDOs.getDynamicObjectType().getProperty("itemfrom") != null) {
            // 存在费用明细没有关联发票，提示
            boolean hasExpenseEntryWithoutInvoice = selectRow.stream()
                    .anyMatch(dynamicObject -> !StringUtils.equals(dynamicObject.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()));
            // Every selected row must come from InvoiceCloud; the tip wording differs between trip
            // bills and other bills.
            if (hasExpenseEntryWithoutInvoice) {
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    tip = ResManager.loadKDString("请选择已关联发票的差旅明细进行合并操作。", "ImportInvoiceForDailyReimPCPlugin_4", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                } else {
                    tip = ResManager.loadKDString("请选择已关联发票的费用明细进行合并操作。", "ImportInvoiceForDailyReimPCPlugin_2", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                }
                ThreadCache.put("errorInfo", tip);
                return false;
            }
            // 如果是存在已经拆分的费用明细，不允许合并
            Set<Long> expenseEntryIds = selectRow.stream().map(e -> e.getBoolean("invoicefromparent") ? Long.valueOf(e.getString("splitline")) : (Long) e.getPkValue()).collect(Collectors.toSet());
            // A single lineage means the rows are a parent and its children, so the remaining
            // lineage checks are skipped.
            if (expenseEntryIds.size() > 1) {
                // 是否都不是拆分出来的
                boolean allParent = selectRow.stream().allMatch(e -> !e.getBoolean("invoicefromparent"));
                if (!allParent) {
                    tip = ResManager.loadKDString("拆分过的费用明细（已关联不同发票）不允许合并。", "MergeExpenseOrTripDetailPlugin_23", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }

                // 选中的父级分录存在拆分出来的子级时不允许合并
                boolean hasSon = expenseEntryDOs.stream().anyMatch(e -> e.getBoolean("invoicefromparent") && expenseEntryIds.contains(Long.parseLong(e.getString("splitline"))));
                if (hasSon) {
                    tip = ResManager.loadKDString("拆分过的费用明细（已关联不同发票）不允许合并。", "MergeExpenseOrTripDetailPlugin_23", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }

            }
        }


        // The rule check decides the final answer; only a true result stores the "canMerge" flag
        // that later lets canDeleteExpense remove the merged rows without its lineage check.
        Boolean canMerge = mergeRule(view, entryKey);
        if (canMerge) {
            ThreadCache.put("canMerge", true);
        }
        return canMerge;
    }

    /**
     * 按合并规则校验选中的数据是否可合并
     *
     * @param view 视图
     */
    private static Boolean mergeRule(IFormView view, String entryKey) {

        IDataModel model = view.getModel();
        // The rule is looked up by the data entity type name; when the form shown is that same
        // entity and it is a trip reimbursement bill, "_card" is appended, so a type named T looks
        // up the rule for "T_card".
        String billType = model.getDataEntity().getDynamicObjectType().getName();
        if (billType.equals(view.getFormShowParameter().getFormId()) && ErEntityTypeUtils.isTripReimburseBill(billType)) {
            billType = billType + "_card";
        }
        DynamicObject rule = getRule(billType);
        //配置了合并规则才执行
        if (Objects.isNull(rule)) {
            // Without a configured rule every merge that passed the lineage checks is allowed.
            return true;
        }
        String tip = "";
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        // 获取选中的费用明细行号
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());
        // The list from the stream is never null, so this effectively requires at least two
        // selected rows.
        if (selectedExpenseEntryRows == null || selectedExpenseEntryRows.size() <= 1) {
            tip = ResManager.loadKDString("请勾选2行或2行以上合并。", "ImportInvoiceForDailyReimPCPlugin_0", "fi-er-formplugin", new Object[0]);
            view.showTipNotification(tip);
            ThreadCache.put("errorInfo", tip);
            return false;
        }
        DynamicObjectCollection totalEntity = model.getEntryEntity(entryKey);
        List<DynamicObject> collect = selectedExpenseEntryRows.stream().map(it -> totalEntity.get(it)).collect(Collectors.toList());

        // Keys in selection order; they feed both the invoice lookups and the pairwise invoice
        // comparison further down.
        List<Object> collectPrimaryId = collect.stream().map(it -> it.getPkValue()).collect(Collectors.toList());
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");

        // Each enabled rule flag follows one pattern: use the trip field name if the model has it,
        // else the daily field name, else return true, which also skips every later check and the
        // custom script.
        boolean entrycostcompany = rule.getBoolean("entrycostcompany");
        if (entrycostcompany) {
            String costcompany;
            if (model.getProperty("travelcostcompany") != null) {
                costcompany = "travelcostcompany";
            } else {
                if (model.getProperty("entrycostcompany") != null) {
                    costcompany = "entrycostcompany";
                } else {
                    return true;
                }
            }
            // The rows must all hold equal values; distinct uses equals, so a null value counts as
            // one more distinct value.
            if (collect.stream().map(it -> it.get(costcompany)).distinct().count() > 1) {
                tip = ResManager.loadKDString("费用承担公司相同，方可合并。", "MergeExpenseOrTripDetailPlugin_0", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }
        // Same pattern for the cost department, trip field first, then the daily field.
        boolean costDeptBool = rule.getBoolean("entrycostdept");
        if (costDeptBool) {

            String costDept;
            if (model.getProperty("travelcostdept") != null) {
                costDept = "travelcostdept";
            } else {
                if (model.getProperty("entrycostdept") != null) {
                    costDept = "entrycostdept";
                } else {
                    return true;
                }
            }
            if (collect.stream().map(it -> it.get(costDept)).distinct().count() > 1) {
                tip = ResManager.loadKDString("费用承担部门相同，方可合并。", "MergeExpenseOrTripDetailPlugin_1", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }
        // Same pattern for the cost center, whose daily field is std_entrycostcenter.
        boolean costcenterBolean = rule.getBoolean("costcenter");
        if (costcenterBolean) {
            String travelcostcenter;
            if (model.getProperty("travelcostcenter") != null) {
                travelcostcenter = "travelcostcenter";
            } else {
                if (model.getProperty("std_entrycostcenter") != null) {
                    travelcostcenter = "std_entrycostcenter";
                } else {
                    return true;
                }
            }
            if (collect.stream().map(it -> it.get(travelcostcenter)).distinct().count() > 1) {
                tip = ResManager.loadKDString("成本中心相同，方可合并。", "MergeExpenseOrTripDetailPlugin_3", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }
        // Same pattern for the expense item.
        boolean expenseitemBool = rule.getBoolean("expenseitem");
        if (expenseitemBool) {
            String expenseitem;
            if (model.getProperty("travelexpenseitem") != null) {
                expenseitem = "travelexpenseitem";
            } else {
                if (model.getProperty("expenseitem") != null) {
                    expenseitem = "expenseitem";
                } else {
                    return true;
                }
            }
            if (collect.stream().map(it -> it.get(expenseitem)).distinct().count() > 1) {
                tip = ResManager.loadKDString("费用项目相同，方可合并。", "MergeExpenseOrTripDetailPlugin_2", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        boolean invoicetype = rule.getBoolean("invoicetype");
        // Invoice head ids linked to the selected rows via invoiceitementry's itementryid;
        // computed even when the invoice-type flag is off.
        List<Object> objectList = invoiceItemEntry.stream().filter(it -> collectPrimaryId.contains(it.get("itementryid"))).map(it -> it.get("invoiceheadentryid")).collect(Collectors.toList());
        if (invoicetype) {
            // Rows with no linked invoice contribute no type, so a mix of linked and unlinked rows
            // can still pass this check.
            Set<Object> invoicetypeList = invoiceEntry.stream().filter(ite -> objectList.contains(ite.getPkValue())).map(ite -> ite.get("invoicetype")).collect(Collectors.toSet());
            if (invoicetypeList.size() > 1) {
                tip = ResManager.loadKDString("发票类型相同，方可合并。", "MergeExpenseOrTripDetailPlugin_4", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }


        boolean offset = rule.getBoolean("offset");
        if (offset) {
            // The offset field is read directly with no property check.
            if (collect.stream().map(it -> it.get("offset")).distinct().count() > 1) {
                tip = ResManager.loadKDString("“可抵扣”相同，方可合并。", "MergeExpenseOrTripDetailPlugin_5", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        boolean invoice = rule.getBoolean("invoice");
        if (invoice) {
            // Relations are keyed by expense row id and compared for each adjacent pair in
            // selection order; for rows A, B and C the pairs A–B and B–C are compared. Since equal
            // sets are transitive, this covers all rows.
            Map<Long, InvoiceRelation> expenseRelations = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
            boolean equalInvoice = true;
            for (int i = 0; i < collectPrimaryId.size() - 1; i++) {
                Object id = collectPrimaryId.get(i);
                Object nextId = collectPrimaryId.get(i + 1);
                InvoiceRelation relation = expenseRelations.get(id);
                InvoiceRelation nextRelation = expenseRelations.get(nextId);
                if (equalInvoice && !compareInvoice(relation, nextRelation)) {
                    equalInvoice = false;
                }
            }
            if (!equalInvoice) {
                tip = ResManager.loadKDString("发票相同，方可合并。", "MergeExpenseOrTripDetailPlugin_6", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        boolean taxrate = rule.getBoolean("taxrate");
        if (taxrate) {
            DecimalProp taxRateProp = (DecimalProp) model.getProperty("taxrate");
            // Values are rescaled to the field's scale before comparing, because BigDecimal
            // equality includes scale; for example 0.06 and 0.060 become equal at scale 2.
            if (collect.stream().map(it -> it.getBigDecimal("taxrate").setScale(taxRateProp.getScale())).distinct().count() > 1) {
                tip = ResManager.loadKDString("税率相同，方可合并。", "MergeExpenseOrTripDetailPlugin_17", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        // Trip-only checks; the trip item rule compares the expenseitem field, which on trip bills
        // holds the trip item.
        if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
            boolean tripitem = rule.getBoolean("tripitem");
            if (tripitem) {
                if (collect.stream().map(it -> it.get("expenseitem")).distinct().count() > 1) {
                    tip = ResManager.loadKDString("差旅项目相同，方可合并。", "MergeExpenseOrTripDetailPlugin_10", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            }
            boolean trip2from = rule.getBoolean("trip2from");
            if (trip2from) {
                if (collect.stream().map(it -> it.get("trip2from")).distinct().count() > 1) {
                    tip = ResManager.loadKDString("出发地相同，方可合并。", "MergeExpenseOrTripDetailPlugin_11", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            }
            boolean trip2to = rule.getBoolean("trip2to");
            if (trip2to) {
                if (collect.stream().map(it -> it.get("trip2to")).distinct().count() > 1) {
                    tip = ResManager.loadKDString("目的地相同，方可合并。", "MergeExpenseOrTripDetailPlugin_12", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            }

            boolean triptime = rule.getBoolean("triptime");
            if (triptime) {
                // The travel period matches only when both the start dates and the end dates are
                // each identical across the rows.
                if (collect.stream().map(it -> it.get("trip2startdate")).distinct().count() > 1 ||
                        collect.stream().map(it -> it.get("trip2enddate")).distinct().count() > 1) {
                    tip = ResManager.loadKDString("行程期间相同，方可合并。", "MergeExpenseOrTripDetailPlugin_13", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            }
        }

        boolean entrycurrency = rule.getBoolean("entrycurrency");
        if (entrycurrency) {
            if (collect.stream().map(it -> it.get("entrycurrency")).distinct().count() > 1) {
                tip = ResManager.loadKDString("币种相同，方可合并。", "MergeExpenseOrTripDetailPlugin_7", "fi-er-formplugin", new Object[0]);
                view.showTipNotification(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        boolean reimburser = rule.getBoolean("reimburser");
        if (reimburser) {
            // A missing reimburser field returns true at once and skips the later checks and the
            // script.
            if (model.getProperty("reimburser") != null) {
                if (collect.stream().map(it -> it.get("reimburser")).distinct().count() > 1) {
                    tip = ResManager.loadKDString("报销人相同，方可合并。", "MergeExpenseOrTripDetailPlugin_8", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            } else {
                return true;
            }
        }

        boolean trip2travelers = rule.getBoolean("trip2travelers");
        if (trip2travelers) {
            if (model.getProperty("trip2travelers") != null) {
                // The travellers field is multi-select, so each row is reduced to one string of
                // its selected ids before comparing.
                Set<String> collectTrip = getDistinctValue(collect, "trip2travelers");
                if (collectTrip.size() > 1) {
                    tip = ResManager.loadKDString("出差人相同，方可合并。", "MergeExpenseOrTripDetailPlugin_9", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            } else {
                return true;
            }
        }

        if (rule.getBoolean("seatgrade")) {
            if (model.getProperty("seatgrade") != null) {
                // Guarded by the seatgrade property, but the rows' mulseatgrade multi-select
                // values are the ones compared.
                Set<String> seatgrades = MergeExpenseUtil.getDistinctValue(collect, "mulseatgrade");
                if (seatgrades.size() > 1) {
                    tip = ResManager.loadKDString("座位等级相同，才能合并。", "MergeExpenseOrTripDetailPlugin_18", "fi-er-formplugin", new Object[0]);
                    view.showTipNotification(tip);
                    ThreadCache.put("errorInfo", tip);
                    return false;
                }
            } else {
                return true;
            }

        }
        // 执行 js
        return doExecuteJs(rule, view, entryKey, collect);
    }

    /**
     * 执行 js 校验
     *
     * @return 是否允许合并
     */
    private static boolean doExecuteJs(DynamicObject rule, IFormView view, String entryKey, List<DynamicObject> collect) {
        String tip = "";
        String jsStr = rule.getString("js");
        // A blank script leaves the merge allowed.
        if (StringUtils.isBlank(jsStr)) {
            return true;
        }

        // The context is entered before the try block, and the finally block's Context.exit covers
        // every return inside it, including the early return true.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {

        // Standard objects go on a parentless prototype and the row variables on a child scope, so
        // each call starts with a fresh set of script variables.
        ScriptableObject prototype = context.initStandardObjects();
        prototype.setParentScope(null);
        Scriptable scope = context.newObject(prototype);
        scope.setParentScope(prototype);

        // Bill types other than trip, daily or public reimbursement get no field mapping, so the
        // script is not run and the merge is allowed.
        ManualRuleFieldDTO manualRuleFieldDTO = packageManualRuleBO(view);
        if (manualRuleFieldDTO == null) {
            return true;
        }
        // The row model reads field values for whichever row is set as its context in the loop
        // below.
        RowDataModel rowModel = new RowDataModel(entryKey, view.getModel());

        for (DynamicObject row : collect) {
            // 设置 rowModel
            rowModel.setRowContext(row);
            // 税率
            OutValue<Object> value = new OutValue<>();
            // The tax rate is exposed to the script under its field name only when the current row
            // can supply a value.
            if (rowModel.tryGetValue(manualRuleFieldDTO.getTaxAmount(), value)) {
                scope.put(manualRuleFieldDTO.getTaxAmount(), scope, value.get());
            }
            // 设置 base 字段
            String tmpJsStr = jsStr;
            tmpJsStr = packageScopeObject(rowModel, scope, tmpJsStr,
                    manualRuleFieldDTO.getCostCenter(),
                    manualRuleFieldDTO.getCostCompany(),
                    manualRuleFieldDTO.getCostDept(),
                    manualRuleFieldDTO.getExpItem());
            // Trip bills also expose the trip item field and replace its name in the script.
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                tmpJsStr = packageScopeObject(rowModel, scope, tmpJsStr,
                        manualRuleFieldDTO.getTripItem());
            }
            // 执行
            Object result;
            try {
                // Any exception while evaluating shows an error naming the rule and refuses the
                // merge; later rows are not evaluated.
                result = context.evaluateString(scope, tmpJsStr, null, -1, null);
            } catch (Exception e) {
                tip = String.format(ResManager.loadKDString("%1$s自定义条件解析异常。", "MergeInvoiceServiceImpl_5", "fi-er-business", new Object[0]), rule.getLocaleString(2).getLocaleValue());
                view.showErrorNotification(tip);
                ThreadCache.put("errorInfo", tip);
                log.error(e);
                return false;
            }

            // Only a Boolean false result refuses the merge; true, other values or undefined all
            // let the loop continue to the next row.
            if (Boolean.FALSE.equals(result)) {
                tip = ResManager.loadKDString("合并失败，数据不满足手工合并规则自定义条件。", "MergeExpenseOrTripDetailPlugin_30", "fi-er-formplugin", new Object[0]);
                view.showMessage(tip);
                ThreadCache.put("errorInfo", tip);
                return false;
            }
        }

        return true;
        } finally {
            Context.exit();
        }
    }

    /**
     * 封装 base 字段的实体
     *
     * @param baseDataFieldEnums base 字段的封装集合
     * @return {@link String} 处理后的 js 字符
     */
    private static String packageScopeObject(RowDataModel rowModel, Scriptable scope, String jsStr, ManualRuleFieldDTO.BaseDataFieldEnum... baseDataFieldEnums) {
        String tmpJsStr = jsStr;
        for (ManualRuleFieldDTO.BaseDataFieldEnum baseDataFieldEnum : baseDataFieldEnums) {
            // Fields with no bill field id are skipped entirely, and their names are not replaced
            // in the script.
            String fieldId = baseDataFieldEnum.getEntityIdInBill();
            if (fieldId == null) {
                continue;
            }
            OutValue<Object> value = new OutValue<>();
            Object obj = null;
            // When the row has no such field the script variable is still defined, with a null
            // value.
            if (rowModel.tryGetValue(fieldId, value)) {
                obj = value.get();
            }
            // A basedata value is exposed as the string read through the enum's number name rather
            // than as the object itself; other values are put as they are.
            if (obj instanceof DynamicObject) {
                scope.put(fieldId, scope, ((DynamicObject) obj).getString(baseDataFieldEnum.getNumberName()));
            } else {
                scope.put(fieldId, scope, obj);
            }
            // Every occurrence of the enum's compare name in the script is rewritten to the bill's
            // field id, so a script written against rule field names reads the variables set just
            // above.
            if (tmpJsStr.contains(baseDataFieldEnum.getCompareName())) {
                tmpJsStr = tmpJsStr.replace(baseDataFieldEnum.getCompareName(), baseDataFieldEnum.getEntityIdInBill());
            }
        }
        return tmpJsStr;
    }

    /**
     * 包装 ManualRuleFieldDTO
     *
     * @return {@link ManualRuleFieldDTO}
     */
    private static ManualRuleFieldDTO packageManualRuleBO(IFormView view) {
        String entityId = view.getEntityId();
        // Trip reimbursement bills map rule fields to the travel* field names and the trip item to
        // expenseitem.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)){
            return new ManualRuleFieldDTO()
                    .setCostDept(ManualRuleFieldDTO.BaseDataFieldEnum.COST_DEPT.setEntityIdInBill("travelcostdept"))
                    .setCostCompany(ManualRuleFieldDTO.BaseDataFieldEnum.COST_COMPANY.setEntityIdInBill("travelcostcompany"))
                    .setCostCenter(ManualRuleFieldDTO.BaseDataFieldEnum.COST_CENTER.setEntityIdInBill("travelcostcenter"))
                    .setExpitem(ManualRuleFieldDTO.BaseDataFieldEnum.EXPENSE_ITEM.setEntityIdInBill("travelexpenseitem"))
                    .setTripItem(ManualRuleFieldDTO.BaseDataFieldEnum.TRIP_ITEM.setEntityIdInBill("expenseitem"))
                    .setTaxAmount("taxrate");

        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            // Daily and public reimbursement bills share one mapping and have no trip item.
            return new ManualRuleFieldDTO()
                    .setCostDept(ManualRuleFieldDTO.BaseDataFieldEnum.COST_DEPT.setEntityIdInBill("entrycostdept"))
                    .setCostCompany(ManualRuleFieldDTO.BaseDataFieldEnum.COST_COMPANY.setEntityIdInBill("entrycostcompany"))
                    .setCostCenter(ManualRuleFieldDTO.BaseDataFieldEnum.COST_CENTER.setEntityIdInBill("std_entrycostcenter"))
                    .setExpitem(ManualRuleFieldDTO.BaseDataFieldEnum.EXPENSE_ITEM.setEntityIdInBill("expenseitem"))
                    .setTaxAmount("taxrate");

        }
        // Any other bill type gets null, which doExecuteJs treats as allowed.
        return null;
    }

    private static DynamicObject getRule(String type) {
        // All merge rule configurations are loaded from cache with no filter, and the first entry
        // whose billtype equals the requested type is returned; if several match, the map's
        // iteration order decides.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("er_mergerulecfg", new QFilter[0]);
        Set<Map.Entry<Object, DynamicObject>> entries = objectMap.entrySet();
        for (Map.Entry<Object, DynamicObject> item : entries) {
            DynamicObject dynamicObject = item.getValue();
            // A null type never matches, so no rule is found.
            if (type == null || !type.equals(dynamicObject.getString("billtype"))) {
                continue;
            } else {
                return dynamicObject;
            }
        }
        return null;
    }

    // 比较从 InvoiceRelation 获取的关联数据是否一致
    private static boolean compareInvoice(InvoiceRelation r1, InvoiceRelation r2) {

        // Exactly one missing relation means the two rows differ in their invoices.
        if (r1 == null && r2 != null) {
            return false;
        }

        if (r2 == null && r1 != null) {
            return false;
        }
        // Two rows with no invoice relation count as having the same invoices.
        if (r1 == null && r2 == null) {
            return true;
        }

        Set<Long> other1 = r1.getOtherViewIds();
        Set<Long> other2 = r2.getOtherViewIds();
        // The related ids from the other view must match as collections; element order does not
        // matter.
        return CollectionUtils.isEqualCollection(other1, other2);
    }

    /**
     * 获取多选 MulBasedataDynamicObjectCollection 集合值
     * 会自动 distinct 值
     *
     * @param collect  分录行
     * @param property 多选字段名
     * @return 对应字段值
     */
    private static Set<String> getDistinctValue(List<DynamicObject> collect, String property) {
        return collect.stream().map(rowIndex -> {

            // Each row becomes the primary keys of its multi-select items joined with trailing
            // commas, for example ids 5 and 7 give "5,7,", and no items give an empty string. Item
            // order matters, so "7,5," counts as a different value; a set larger than one means
            // the rows differ.
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) rowIndex.get(property);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject item = collection.get(i);
                DynamicObject itemObj = item.getDynamicObject("fbasedataid");
                builder.append(itemObj.getPkValue());
                builder.append(",");
            }
            return builder.toString();
        }).collect(Collectors.toSet());
    }

}
