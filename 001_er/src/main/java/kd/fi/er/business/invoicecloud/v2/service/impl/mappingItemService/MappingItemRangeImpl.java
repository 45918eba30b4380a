/*
 * Works out which expense item ids an invoice line may map to on one bill. getItemIds reads the
 * org from the bill and loads the mappings available for that bill type and org. It keeps mappings
 * whose invoice type equals the line's type and whose goods-name rules fit the line's goods name,
 * then pools their expense-item range entries. When the bill has a business item, the result is
 * cut down to that item's expense items. Finally it queries which of those items are enabled and
 * returns their ids; process is not supported, so getItemIds is the only entry point.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MappingItemRangeImpl implements IInvoiceService {
    /**
     * Used as the algorithm key for the dataset query in getItemIds.
     */
    private static final String ALGO_KEY = MappingItemRangeImpl.class.getName();
    private static final Log log = LogFactory.getLog(MappingItemRangeImpl.class);

    // 单据类型
    private MappingItemWithOrgInvoiceServiceImp.BillType billType;
    // 影响费用项目范围的因素
    private ExpRangeFactor rangeFactor;

    /**
     * The bill being edited; its org column and its optional bizitem field are read.
     */
    private DynamicObject dataEntity;

    public MappingItemRangeImpl(MappingItemWithOrgInvoiceServiceImp.BillType billType, ExpRangeFactor rangeFactor, DynamicObject dataEntity ) {
        this.billType = billType;
        this.rangeFactor = rangeFactor;
        this.dataEntity = dataEntity;
    }

    @Override
    public void process() {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getItemIds() {
        log.info(String.format("费用项目范围过滤，单据分录行数据 rangeFactor: %s", rangeFactor));

        Object org = dataEntity.get(billType.getOrgClumn());
        if (org == null) {
            // A missing org gives an empty set, whereas no matching mapping gives null further
            // down, so callers can tell the two cases apart.
            return Collections.emptySet();
        }

        // 根据单据类型、组织获取可用的映射配置
        List<DynamicObject> mappings = MappingItemUtils.getAvailableMapping(billType, ErCommonUtils.getPk(org), getSelectFields());
        // 费用项目范围过滤因素
        String goodName = rangeFactor.getGoodName();
        String invoiceType = rangeFactor.getInvoiceType();
        // 若发票类型为“0”，默认发票类型为空
        invoiceType = "0".equalsIgnoreCase(invoiceType) ? "" : invoiceType;
        boolean goodNameBlank = StringUtils.isBlank(goodName);

        // 根据发票过滤因素以筛选费用项目
        List<DynamicObject> rangeEntries = new ArrayList<>(0);
        for (DynamicObject mapping : mappings) {
            String configType = mapping.getString("inv_invoicetype");
            // 发票类型不一致
            if (!configType.equals(invoiceType)) {
                // The invoice type must match exactly; mappings of any other type add nothing to
                // the range.
                continue;
            }

            // 配置的其他因素 和 当前发票行的商品名称 作比较
            boolean matched = false; // 是否匹配
            boolean hasConfig = false;  // 有没有配置商品名称因素
            DynamicObjectCollection configOtherFactors = mapping.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < configOtherFactors.size(); i++) {
                DynamicObject factor = configOtherFactors.get(i);
                String factorKey = factor.getString("invoicefactor");
                // 商品名称
                if (!"inv_ext_goodnames".equals(factorKey)) {
                    // Only goods-name factors are compared here; any other factor key on the
                    // mapping is ignored.
                    continue;
                }

                hasConfig = true;
                String mappingType = factor.getString("inv_mappingtype");
                String mappingValue = factor.getString("mapfactor");
                log.info(String.format("费用项目范围过滤，映射因素 index: %d, mappingType: %s, mappingValue: %s", i, mappingType, mappingValue));

                // 全等于
                if (StringUtils.equals(mappingType, "0")) {
                    // Type "0" needs the whole goods name to equal the configured value, and type
                    // "1" needs it to contain that value; any other type leaves matched false.
                    matched = StringUtils.equals(goodName, mappingValue);
                    // 包含
                } else if (StringUtils.equals(mappingType, "1")) {
                    matched = StringUtils.contains(goodName, mappingValue);
                }

                if (matched) {
                    // The first goods-name rule that fits is enough, so several rules on one
                    // mapping act as alternatives.
                    break;
                }
            }

            if (!hasConfig) {
                // With no goods-name rule, a mapping fits only a line that has an invoice type and
                // no goods name; for example type "1" with goods name "" fits, but the same type
                // with goods name "pen" does not.
                matched = StringUtils.isNotBlank(invoiceType) && goodNameBlank;
            }

            if (matched) {
                // Range entries from every matching mapping are pooled; repeated item ids collapse
                // when they are collected into a set below.
                rangeEntries.addAll(mapping.getDynamicObjectCollection("expitemrange"));
            }
        }

        if (rangeEntries.size() == 0) {
            // 没有匹配的映射范围时返回 null
            return null;
        }

        String entityName = billType.getItemEnum().getEntityName();
        // The same entry-item id path that getSelectFields adds to the query is read from each
        // range entry.
        String entryItemId = getEntryItemId();
        // 取所有费用项目的ID
        Collection expenseItemIds = rangeEntries.stream()
                .map(entry -> entry.get(entryItemId))
                .collect(Collectors.toSet());

        Collection bizItemExpenseItemIds = getBizItemExpenseItems();
        // An empty business-item set means no extra restriction, not an empty result.
        if (!bizItemExpenseItemIds.isEmpty()) {
            expenseItemIds = CollectionUtils.intersection(expenseItemIds, bizItemExpenseItemIds);
        }

        QFilter filter = new QFilter("id", "in", expenseItemIds);
        // Items that are disabled or no longer exist drop out here, so the result can be smaller
        // than the mapped range.
        filter.and(new QFilter("enable", "=", "1"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY
                , entityName, "id"
                , filter.toArray(), null)) {

            DynamicObjectCollection ids = ORM.create().toPlainDynamicObjectCollection(ds);
            return ids.stream().map(item -> item.getLong(("id"))).collect(Collectors.toSet());
        }
    }

    /**
     * Returns the expense item ids configured on the bill's business item, looked up by its
     * number; the result is empty when the bill type has no bizitem field, the field is empty, no
     * setting is found or the setting has no entries.
     */
    private Collection getBizItemExpenseItems() {
        // Checking the property first means bill types without a business item field are never
        // asked for one.
        boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
        if (!hasProperty || dataEntity.getDynamicObject("bizitem") == null) {
            return Collections.emptySet();
        }
        DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
        // 申请单业务项目不为空
        DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
        if (setting != null) {
            DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
            if (!expenseItemRange.isEmpty()) {
                // 取业务项目关联的费用项目
                Set<Long> set = expenseItemRange.stream()
                        .map(expense -> expense.getLong("expenseitem.id"))
                        .collect(Collectors.toSet());

                return set;
            }
        }
        return Collections.emptySet();
    }

    protected String getSelectFields() {
        // 费用项目字段
        String entryItemField = getEntryItemId();
        // The list has to carry inv_invoicetype, the entryentity factor fields and the entry-item
        // id path, because getItemIds reads each of them from every mapping.
        String selectFields = "ctrlstrategy, id, modifytime, createorg, relbilltype, inv_invoicetype," +
                "entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor," +
                entryItemField + ",expitemrange.isdefault";

        return selectFields;
    }

    // 费用项目字段 entry* + .id
    private String getEntryItemId() {
        // Builds "entry" + the bill type's item + ".id".
        return "entry" + this.billType.getItem() + ".id";
    }


    /** 费用项目映射范围因素
     * 发票类型 + 商品名称 */
    public static class ExpRangeFactor {
        // 发票类型
        private String invoiceType;
        // 商品名称
        private String goodName;

        /**
         * Holds the invoice type and goods name of one invoice line; getItemIds treats an invoice
         * type of "0" as having no type.
         */
        public ExpRangeFactor(String invoiceType, String goodName) {
            this.invoiceType = invoiceType;
            this.goodName = goodName;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public void setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
        }

        public String getGoodName() {
            return goodName;
        }

        public void setGoodName(String goodName) {
            this.goodName = goodName;
        }

        @Override
        public String toString()
        {
            // This is the text written by the log line at the start of getItemIds.
            return new ToStringBuilder(this).append("invoiceType", this.invoiceType).append("goodName", this.goodName).toString();
        }
    }
}
