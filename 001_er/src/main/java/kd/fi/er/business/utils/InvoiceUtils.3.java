package kd.fi.er.business.utils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds and reads the links between expense entry rows and invoice entry rows. Each operation
 * comes in a DynamicObject form for a loaded bill and an IDataModel form for an open form's model.
 */
public class InvoiceUtils {

    /**
     * 自动匹配，按照发票维度
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        // Keys are expense entry ids (itementryid), values the invoice head entry ids matched to
        // them, and rows with itementryid 0 are dropped. An empty map returns at once, since no
        // child row could inherit anything.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid",
                "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // Only a bill with billkind "1" links split child rows. The rows come from the first
            // tripentry row, which must exist in that case.
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // Maps a parent row id to its split child row ids. Only rows flagged invoicefromparent
            // with a non-empty splitline are used, and splitline must parse as a long or parseLong
            // throws NumberFormatException. Example: rows 11 and 12 with splitline "10" give
            // {10:{11,12}}.
            Map<Long, Set<Long>> parentId_curIdSet = (Map<Long, Set<Long>>)entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            // Child ids are gathered in splitLine and added after the loop. Putting them into
            // invoiceItemMap while forEach iterates it would throw
            // ConcurrentModificationException.
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    // 子单据自身的发票
                    for(Long pkValue : sonId_split) {
                        // Each split child gets the parent's own Set instance, not a copy, so a
                        // later change to one entry's set also shows under the other.
                        splitLine.put(pkValue, value);
                    }
                }
            });
            // putAll replaces any set a child row already had under its own key. Example:
            // {10:{100}, 11:{200}} with row 11 split from row 10 becomes {10:{100}, 11:{100}}.
            if (!splitLine.isEmpty()) {
                // 父单据子单id及其发票信息，需要保存下来
                invoiceItemMap.putAll(splitLine);
            }
        }
        return invoiceItemMap;
    }
    
    /**
     * 自动匹配，按照发票维度
     */
    public static Map<Long,Set<Long>> autoMapInvoiceMappingInfo(IDataModel model) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "itementryid",
                "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            // The value must be the String "1" for equals to match. This variant reads the model's
            // entryentity directly instead of going through tripentry.
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            Map<Long, Set<Long>> parentId_curIdSet = (Map<Long, Set<Long>>)entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    // 子单据自身的发票
                    for(Long pkValue : sonId_split) {
                        splitLine.put(pkValue, value);
                    }
                }
            });
            if (!splitLine.isEmpty()) {
                // 父单据子单id及其发票信息，需要保存下来
                invoiceItemMap.putAll(splitLine);
            }
        }
        return invoiceItemMap;
    }
    
    @Deprecated
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
       // Callers must check for null, since several other deprecated stubs return an empty map
       // instead.
       return null;
    }

    /**
     * 发票智能匹配带出的发票
     */
    @Deprecated
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(IDataModel model) {
        return new HashMap<>();
    }

    /**
     * 发票智能匹配带出的发票
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(DynamicObject bill) {
        // Same as the invoice-dimension version, but the values are the invoiceitementry rows' own
        // ids, not invoice head entry ids.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid", "id");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            Map<Long, Set<Long>> parentId_curIdSet = (Map<Long, Set<Long>>)entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    // 子单据自身的发票
                    for(Long pkValue : sonId_split) {
                        splitLine.put(pkValue, value);
                    }
                }
            });
            if (!splitLine.isEmpty()) {
                // 父单据子单id及其发票信息，需要保存下来
                invoiceItemMap.putAll(splitLine);
            }
        }
        return invoiceItemMap;
    }

    /**
     * 发票智能匹配关联的费用分录
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(DynamicObject bill) {
        // Reverse direction, from invoice head entry id to expense entry ids. Rows with
        // itementryid 0 still add a 0 to the value set.
        Map<Long, Set<Long>> invoiceItemMap =
            getInvoiceItemColl(bill, "invoiceitementry", "invoiceheadentryid", "itementryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            Map<Long, Set<Long>> parentId_curIdSet = (Map<Long, Set<Long>>)entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            // Adds child ids into each invoice's set in place, so an invoice linked to parent 10
            // with children {11,12} ends up with {10,11,12}. The sets are fresh from
            // getInvoiceItemColl, so no caller data changes.
            invoiceItemMap.forEach((key, value) -> { // 发票行分录-多个费用行分录
                parentId_curIdSet.forEach((parentId, sonIdSet) -> {
                    if (value.contains(parentId)) {
                        // 子单分录上的发票分录
                        value.addAll(sonIdSet);
                    }
                });
            });
        }
        return invoiceItemMap;
    }
    
    /**
     * 发票智能匹配关联的费用分录
     */
    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        return null;
    }


    /**
     * 自动发票匹配关联表反向匹配
     */
    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view, DynamicObject bill) {
        return null;
    }
    
    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view) {
        return new HashMap<>();
    }

    /**
     * 自定义费用匹配关联的费用分录
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        // key 是费用分录id，value 是其关联的发票分录id
        Map<Long, Set<Long>> invoiceAndItemMap =
            getInvoiceItemColl(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid");
        return invoiceAndItemMap;
    }
    
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
        // key 是费用分录id，value 是其关联的发票分录id
        Map<Long, Set<Long>> invoiceAndItemMap =
            getInvoiceItemColl(model, "invoiceandexpense", "expenseentryid", "invoiceentryid");
        return invoiceAndItemMap;
    }

    /**
     * 自定义费用匹配关联的费用分录
     */
    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel dataModel, String cacheKey) {
        return new HashMap<>();
    }

    /**
     * Reverse of nonAutoMapInvoiceMappingInfo: invoice entry id to its linked expense entry ids.
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceAndItemMap =
            getInvoiceItemColl(bill, "invoiceandexpense", "invoiceentryid", "expenseentryid");
        return invoiceAndItemMap;
    }

    /**
     * 自定义费用匹配关联的费用分录
     */
    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IDataModel model, String cacheKey) {
        return null;
    }

    /**
     * 自定义费用匹配关联的费用分录
     */
    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model,
        String cacheKey) {
        return null;
    }
    
    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view, DynamicObject bill) {
        return new HashMap<>();
    }
    
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view) {
        return null;
    }

    /**
     * 获取费用行关联的发票分录 (按发票匹配)
     */
    public static List<DynamicObject> getAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
        // Objects.equal tolerates a null itemId, which then matches no row.
        return bill.getDynamicObjectCollection("invoiceitementry").stream()
            .filter(
                v -> org.apache.curator.shaded.com.google.common.base.Objects.equal(itemId, v.getLong("itementryid")))
            .collect(Collectors.toList());
    }

    public static List<DynamicObject> getAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
        return model.getEntryEntity("invoiceitementry").stream()
            .filter(
                v -> org.apache.curator.shaded.com.google.common.base.Objects.equal(itemId, v.getLong("itementryid")))
            .collect(Collectors.toList());
    }

    /**
     * 获取费用行关联的发票分录 (自定义关联)
     */
    public static List<DynamicObject> getNonAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
        // get returns null for an expense line with no custom links, and
        // getInvoiceItemByInvoiceHeadIds turns that into an empty list. The ids are invoiceentryid
        // values, matched against invoiceheadentryid.
        Set<Long> invoiceIdsSet = nonAutoMapInvoiceMappingInfo(bill).get(itemId);
        return getInvoiceItemByInvoiceHeadIds(bill, invoiceIdsSet);
    }

    public static List<DynamicObject> getNonAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
        Set<Long> invoiceIdsSet = nonAutoMapInvoiceMappingInfo(model).get(itemId);
        return getInvoiceItemByInvoiceHeadIds(model, invoiceIdsSet);
    }
    
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        // 自动匹配：取费用行钩稽的发票分录
        Set<Long> invoiceHeadIdSet =
            bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(v -> org.apache.curator.shaded.com.google.common.base.Objects.equal(itemId,
                    v.getLong("itementryid")))
                .map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
            return new ArrayList<>();
        }
        // contains only matches when getPkValue returns a Long equal to the stored id. A pk of
        // another numeric type would match nothing.
        List<DynamicObject> relateInvoiceEntry = bill.getDynamicObjectCollection("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
            .collect(Collectors.toList());
        return relateInvoiceEntry;
    }

    public static List<DynamicObject> getAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        // 自动匹配：取费用行钩稽的发票分录
        Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");
        Set<Long> invoiceHeadIdSet = autoMapInvoiceMappingInfo.get(itemId);
        if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
            return new ArrayList<>();
        }
        List<DynamicObject> relateInvoiceEntry = model.getEntryEntity("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
            .collect(Collectors.toList());
        return relateInvoiceEntry;
    }
    

    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        Set<Long> invoiceHeadIdSet = bill.getDynamicObjectCollection("invoiceandexpense").stream()
            .filter(v -> org.apache.curator.shaded.com.google.common.base.Objects.equal(itemId,
                v.getLong("expenseentryid")))
            .map(invoiceItem -> invoiceItem.getLong("invoiceentryid"))
            .collect(Collectors.toSet());
        if (invoiceHeadIdSet.isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> relateInvoiceEntry = bill.getDynamicObjectCollection("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue())).collect(Collectors.toList());
        return relateInvoiceEntry;
    }

    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        Map<Long, Set<Long>> nonAutoInvoiceInfo = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        Set<Long> invoiceHeadIdSet = nonAutoInvoiceInfo.get(itemId);
        if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
            return new ArrayList<>();
        }
        List<DynamicObject> relateInvoiceEntry = model.getEntryEntity("invoiceentry").stream()
                .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue())).collect(Collectors.toList());
        return relateInvoiceEntry;
    }

    /**
     * 根据发票id获取对应的发票分录
     */
    public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(DynamicObject bill, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            // This empty list is immutable, unlike the ArrayList returned by the lookups above, so
            // callers must not add to it.
            return Collections.emptyList();
        }
        return bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid"))).collect(Collectors.toList());
    }
    
    public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        return model.getEntryEntity("invoiceitementry").stream()
            .filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid"))).collect(Collectors.toList());
    }
    
    /**
     * 根据发票id获取对应的差旅费用项目分录
     */
    public static Set<Long> getExpenseItemIdsByInvoiceHeadIds(IFormView view, Set<Long> invoiceIdsSet) {
        List<DetailExpenseModel> detailsModels = getExpenseItemByInvoiceHeadIds(view, invoiceIdsSet);
        Set<Long> expenseItemIds = detailsModels.stream()
            .map(item -> (Long)item.getDynamicObject().getPkValue())
            .collect(Collectors.toSet());
        return expenseItemIds;
    }
    
    /**
     * 根据发票id获取自动匹配的费用分录行，包含拆分出的子行
     */
    public static List<Long> getAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet, String entryKey) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        List<Long> expenseItemId = model.getEntryEntity("invoiceitementry").stream()
            .filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid")))
            .map(invoiceItem -> invoiceItem.getLong("itementryid"))
            .collect(Collectors.toList());
        // 0L is boxed, so this is List.remove(Object). It drops only the first 0, not the element
        // at index 0, and any further zeros stay in the list.
        expenseItemId.remove(0L);
        if (!CollectionUtils.isEmpty(expenseItemId)) {
            if (model.getEntryEntity(entryKey) == null || model.getEntryEntity(entryKey).isEmpty()) {
                return new ArrayList<>();
            }
            // Every row flagged invoicefromparent must carry a numeric splitline here. Empty
            // values are not filtered out before parseLong as they are in the map builders above.
            List<Long> invoiceFromParentPkValue = model.getEntryEntity(entryKey).stream()
                .filter(v -> v.getBoolean("invoicefromparent")
                    && expenseItemId.contains(Long.parseLong(v.getString("splitline"))))
                .map(v -> (Long)v.getPkValue())
                .collect(Collectors.toList());
            // Child ids follow parent ids. The list can hold duplicates when several invoices
            // share an expense row.
            expenseItemId.addAll(invoiceFromParentPkValue);
        }
        return expenseItemId;
    }
    
    public static List<Long> getNonAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        List<Long> expenseItemId = model.getEntryEntity("invoiceandexpense").stream()
            .filter(v -> invoiceIdsSet.contains(v.getLong("invoiceentryid")))
            .map(invoiceItem -> invoiceItem.getLong("expenseentryid"))
            .collect(Collectors.toList());
        return expenseItemId;
    }


    /**
     * 返回删除发票分录中需要删除的发票索引
     *
     * @param bill
     * @param existItemEntryIds 单据中剩余的差旅费用项目分录的分录id
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Set<Long> needDeleteInvoiceIndex(DynamicObject bill, Set<Long> existItemEntryIds) {

        // Returns invoice head entry ids. Example: item 1 maps to {100} and item 2 to {100,101}.
        // With existItemEntryIds {2}, invoice 100 still has item 2 and is kept, so the result is
        // empty. With an empty existItemEntryIds, both 100 and 101 are returned. Split child ids
        // are keys of the auto map too, so a child missing from existItemEntryIds counts as
        // deleted. existItemEntryIds must not be null.
        Set<Long> needDeleteInvocieIdSet = Sets.newHashSet();
        // 1. 删除费用项目的自动匹配的发票id
        Map<Long, Set<Long>> itemInvoiceMap = autoMapInvoiceMappingInfo(bill);
        // 求出已不存在的费用分录id
        Set<Long> deletedItemIds = itemInvoiceMap.keySet().stream()
            .filter(itemid -> !existItemEntryIds.contains(itemid)).collect(Collectors.toSet());
        // deletedItemIds 是费用id，这里转换为其匹配的发票id
        Set<Long> preDeleteInvocieIdSet = Sets.newHashSet();
        for (Map.Entry<Long, Set<Long>> map : itemInvoiceMap.entrySet()) {
            if (deletedItemIds.contains(map.getKey())) {
                preDeleteInvocieIdSet.addAll(map.getValue());
            }
        }
        // 2. 发票仍关联其他未删除的费用分录时保留，否则删除
        Map<Long, Set<Long>> invoiceItemMap = autoMapItemMappingInfo(bill);
        for (Map.Entry<Long, Set<Long>> map : invoiceItemMap.entrySet()) {
            Long key = map.getKey(); // 发票分录id
           
            if (preDeleteInvocieIdSet.contains(key)) {
                Set<Long> otherItemIds = map.getValue().stream()
                    .filter(itemid -> itemid != 0 && !deletedItemIds.contains(itemid))
                    .collect(Collectors.toSet());
                if (otherItemIds.isEmpty()) {
                    needDeleteInvocieIdSet.add(key);
                }
            }
        }
        return needDeleteInvocieIdSet;
    }

    /**
     * 获取某个实体两个字段之间的关系，key: Set<Value>，key 为 0 的行忽略
     * 
     * @param bill
     * @param entryKey
     * @param key
     * @param value
     * @return
     */
    @SdkDeprecated
    public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String key, String value) {
        // Rows whose key is 0 are skipped, duplicate key-value pairs collapse, and set order is
        // unspecified. A value of 0 is kept.
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if(keyId == 0) { // null 为0
            	continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = Sets.newHashSet();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }
        return invoiceItemMap;
    }
    
    public static Map<Long, Set<Long>> getInvoiceItemCollCache(IDataModel dataModel, String entryKey, String key, String value, String cacheKey) {
        return null;
    }
    
    public static Map<Long, Set<Long>> getInvoiceItemColl(IDataModel bill, String entryKey, String key, String value) {
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
        DynamicObjectCollection invoiceItemColl = bill.getEntryEntity(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            // The null check keeps keyId == 0 from unboxing a null.
            if(null == keyId || keyId == 0) { // null 为0
            	continue;
            }
            Long valueId = entry.getLong(value);
            Set<Long> valueIds = invoiceItemMap.get(keyId);
            if (valueIds == null) {
                valueIds = Sets.newHashSet();
                invoiceItemMap.put(keyId, valueIds);
            }
            valueIds.add(valueId);
        }
        return invoiceItemMap;
    }

}
