/*
 * Works out which expense item entries and invoice head entries must be deleted or adjusted when
 * the other side of an item–invoice relation is deleted. One method takes the relations of deleted
 * invoices and sorts their linked expense items into delete and adjust sets; the other takes the
 * relations of deleted expense items and collects the invoice heads left with no remaining item.
 * Both are static, share no state, and return maps keyed by the string constants declared here, so
 * callers read results only through DELETE_ITEM_IDS, ADJUST_ITEM_IDS and DELETE_INVOICE_IDS.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

public class InvoiceCommonBusinessUtil {

    public static final String DELETE_ITEM_IDS = "deleteItemIds";
    public static final String ADJUST_ITEM_IDS = "adjustItemIds";
    public final static String DELETE_INVOICE_IDS = "deleteInvoiceIds";

    /**
     * Each relation's other-view ids are expense item ids. One-for-one and N-for-one relations
     * send all of them to the delete set. One-for-N and N-for-N relations query each item's
     * remaining auto invoice rows and split it between adjust and delete. Null relations, and
     * relations whose enum is none of these four, add nothing. The two sets are filled
     * independently, so an item reached through two relations can appear in both.
     */
    public static final Map<String, Set<Long>> afterDeleteInvoiceUpdateItemMap(IDataModel model, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        Map<String, Set<Long>> updateItemMap = new HashMap(2);
        Set<Long> needDeleteItemEntryIds = new HashSet<>();
        Set<Long> needAdjustItemEntryIds = new HashSet<>();
        Collection<InvoiceRelation> relations = deleteInvoiceRelationMap.values();
        for (InvoiceRelation relation : relations) {
            if (relation == null) {
                continue;
            }
            ItemInvoiceRelationEnum relationEnum = relation.getRelationEnum();
            Set<Long> expenseItemIds = relation.getOtherViewIds();
            if (ItemInvoiceRelationEnum.IsOneForOne != relationEnum && ItemInvoiceRelationEnum.IsNForOne != relationEnum) {
                /*
                1对N 或者 N对N情况 查询分摊表 看看是否有当前的单据
                 */
                if (ItemInvoiceRelationEnum.IsOneForN == relationEnum || ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                    for (Long expenseItemId : expenseItemIds) {
                        List<DynamicObject> invoices = InvoiceUtils.getAutoInvoiceInfoByItemId(model, expenseItemId);
                        // Example: item 7 still has one allocated invoice row, so it lands in the
                        // adjust set; with zero rows it would be deleted.
                        if (invoices.size() > 0) {
                            needAdjustItemEntryIds.add(expenseItemId);
                        } else {
                            needDeleteItemEntryIds.add(expenseItemId);
                        }
                    }
                }
            } else {
                needDeleteItemEntryIds.addAll(expenseItemIds);
            }
        }
        updateItemMap.put(DELETE_ITEM_IDS, needDeleteItemEntryIds);
        updateItemMap.put(ADJUST_ITEM_IDS, needAdjustItemEntryIds);
        return updateItemMap;
    }

    /**
     * Map keys are the expense item ids being deleted and each value's other-view ids are invoice
     * head ids. One-for-one and one-for-N heads are deleted outright. N-for-one and N-for-N heads
     * are deleted only when every item entry on their invoice items is among the deleted keys.
     * Example: head 5 links items 1 and 2; deleting only item 1 keeps head 5, while deleting both
     * marks it.
     */
    public static final Map<String, Set<Long>> afterDeleteItemUpdateInvoiceMap(IDataModel model, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {

        Map<String, Set<Long>> updateInvoiceMap = new HashMap(1);

        // 需要删除关联发票信息的发票抬头
        Set<Long> needDeleteInvoiceHeadIds = new HashSet<>();

        // 选中需要删除的单据体ID
        Set<Long> deleteExpenseItemIds = deleteExpenseRelationMap.keySet();

        Collection<InvoiceRelation> invoiceRelations = deleteExpenseRelationMap.values();

        // All head ids from every relation are gathered first so their invoice items load in one
        // query instead of one per expense entry.
        Set<Long> invoiceHeadSet = invoiceRelations.stream().flatMap(relation -> relation.getOtherViewIds().parallelStream()).collect(Collectors.toSet());

        List<DynamicObject> invoiceItems = InvoiceUtils.getInvoiceItemByInvoiceHeadIds(model, invoiceHeadSet);

        // Grouping by invoiceheadentryid gives the per-head lookup used by both N-side branches
        // below.
        Map<Long, List<DynamicObject>> invoiceItemGroupByHead = invoiceItems.stream().collect(Collectors.groupingBy(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")));
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteExpenseRelationMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long key = next.getKey();
            InvoiceRelation value = next.getValue();
            // 发票信息
            Set<Long> invoiceHeadIds = value.getOtherViewIds();
            ItemInvoiceRelationEnum relationEnum = value.getRelationEnum();
            if (relationEnum == ItemInvoiceRelationEnum.IsOneForOne || relationEnum == ItemInvoiceRelationEnum.IsOneForN) {
                needDeleteInvoiceHeadIds.addAll(invoiceHeadIds);
            } else if (ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                // Once every head of this relation is already marked, the invoice item lookup is
                // skipped.
                if (needDeleteInvoiceHeadIds.containsAll(invoiceHeadIds)) {
                    continue;
                }
                //向下查找 发票下所有发票信息 判断是否关联的消费申请单分录
                // N对一因为是多张消费申请单分录对应一张发票行 所以invoiceHeadIds肯定只有一个
                Long invoiceHeadId = invoiceHeadIds.iterator().next();
                List<DynamicObject> invoiceItemEntry = invoiceItemGroupByHead.get(invoiceHeadId);
                Set<Long> expenseIds = invoiceItemEntry.stream().map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toSet());
                // The head is marked only if the deletion covers every expense entry that
                // references it.
                if (deleteExpenseItemIds.containsAll(expenseIds)) {
                    needDeleteInvoiceHeadIds.addAll(invoiceHeadIds);
                }
            } else if (ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                for (Long invoiceHeadId : invoiceHeadIds) {
                    // Heads already marked by an earlier entry are not checked again.
                    if (needDeleteInvoiceHeadIds.contains(invoiceHeadId)) {
                        continue;
                    }
                    List<DynamicObject> invoiceItemList = invoiceItemGroupByHead.get(invoiceHeadId);
                    Set<Long> expenseIdSet = invoiceItemList.stream().map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toSet());
                    if (deleteExpenseItemIds.containsAll(expenseIdSet)) {
                        needDeleteInvoiceHeadIds.add(invoiceHeadId);
                    }
                }
            }
        }
        updateInvoiceMap.put(DELETE_INVOICE_IDS, needDeleteInvoiceHeadIds);
        return updateInvoiceMap;
    }


}
