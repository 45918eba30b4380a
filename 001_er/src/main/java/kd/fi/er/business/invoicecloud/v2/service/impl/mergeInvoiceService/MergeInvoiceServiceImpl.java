/*
 * Turns the invoices collected in an InvoiceContext into expense entry rows. Invoices with enough
 * line items go to the sales-list merger. The rest are grouped by invoice type and merged
 * according to the merge rule stored for that type. process builds each group's key with
 * getGroupKey, can filter each item through a custom script in executeJs, and turns each group
 * into one ExpenseEntryBO through genExpenseEntryBO. It then hands the same row ids back to the
 * currently selected form row and to the new entries. The selected row, the data model and the
 * lazily built sales-list service are instance state, so an instance serves one merge run.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.mergerule.EqualFiledCalc;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MergeInvoiceServiceImpl extends MergeInvoiceService {

    /**
     * Entity whose id sequence supplies the expense entry ids; it is also passed on to the
     * sales-list service.
     */
    private String entityName;

    private final static Log log = LogFactory.getLog(MergeInvoiceServiceImpl.class);

    /**
     * Built on first use by getMergeSalesInvoiceListService and reused after that, so both mergers
     * share this service's context, entity name and model.
     */
    private MergeSalesListInvoiceServiceImpl mergeSalesListInvoiceServiceImpl;
    /**
     * 当前选中的项目，从界面操作的发票，在拆分合并的时候使用当前的费用明细行ID和当前行ID
     */
    private DynamicObject curSelectedItem = null;
    /**
     * 形式发票类型
     */
    private Set<String> proInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
    /**
     * 发票合并规则中的相等字段名称
     */
    private static final List<String> equalFieldNames = Lists.newArrayList("goodcodeequal", "goodnameequal",
            "taxrateequal", "taxnumequal", "buyernameequal", "salernameequal", "passengerequal", "itemequal",
            "invoicedateequal", "invoicedatedetailequal", "offsetequal", "fromequal", "toequal",
            "amountequal", "seatgradequal", "currrencyequal");

    /**
     * 动态构建表达式解析上下文
     */
    private final static ErContextFactory contextFactory = new ErContextFactory();

    /**
     * Formats the invoice date handed to the script, so a script compares dates as strings such as
     * 2024-03-05.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @SdkDeprecated
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
        this.entityName = entityName;

        // Takes the first selected row; process later hands that row's id to the first non-zero
        // expense entry.
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            curSelectedItem = selectItem.get(0);
        }
    }


    /**
     * Preferred constructor: reads useExpenseDate from the context's invoice config and keeps the
     * model, which genExpenseEntryBO reads bizdate from.
     */
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        super(invoiceContext);
        this.entityName = entityName;
        setModel(model);

        // 设置 useExpenseDate
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            curSelectedItem = selectItem.get(0);
        }
    }

    @Deprecated
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityName;
        setModel(model);
        // 设置 useExpenseDate
        setUseExpenseDate(useExpenseDate);
    }

    /**
     * Lazily creates the sales-list merger with the model current at first call; later calls
     * return the same instance even if the model changed.
     */
    public MergeSalesListInvoiceServiceImpl getMergeSalesInvoiceListService() {
        if (mergeSalesListInvoiceServiceImpl == null) {
            mergeSalesListInvoiceServiceImpl = new MergeSalesListInvoiceServiceImpl(invoiceContext, entityName, getModel());
        }
        return mergeSalesListInvoiceServiceImpl;
    }

    @Override
    public void process() {
        // Works on a local copy of the list so removing sales-list invoices does not change the
        // context's own list.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        //销售清单合并(目前不区分单据类型，都使用开票项目条数来控制,默认不少于8行时就按销售清单处理)
        int threshold = ErStdConfig.getIntValue("invoicecloud.saleslistinvoicemerge.threshold", 8);
        // Sales-list handling runs only when the threshold is at least 8; a configured value below
        // 8 sends every invoice down the rule-based path.
        if (threshold >= 8) {
            List<InvoiceEntryBO> salesDetails = invoiceEntryBOs.stream()
                    .filter(e -> e.getInvoiceItemEntryBOs() != null && e.getInvoiceItemEntryBOs().size() >= threshold)
                    .collect(Collectors.toList());
            if (salesDetails.size() > 0) {
                invoiceContext.setSalesListInvoiceEntryBos(salesDetails);
                getMergeSalesInvoiceListService().process();
                // Drops the invoices just handed to the sales-list merger so their items are not
                // merged a second time below.
                invoiceEntryBOs = invoiceEntryBOs.stream().filter(e -> e.getInvoiceItemEntryBOs() == null || e.getInvoiceItemEntryBOs().size() < threshold)
                        .collect(Collectors.toList());
            }
        }


        // Nothing left to merge: returns before loading rules, assigning ids or linking.
        if (invoiceEntryBOs.size() <= 0) {
            return;
        }
        Map<String, List<InvoiceEntryBO>> invoiceTypeMap = invoiceEntryBOs.stream().collect(Collectors.groupingBy(InvoiceEntryBO::getInvoiceType));
        List<ExpenseEntryBO> expenseEntryBOs = Lists.newLinkedList();
        // 按发票类型查询发票合并规则
        Set<String> invoicetypes = new HashSet<>(invoiceTypeMap.keySet());
        // Always loads the key_11 rule too, because it is the fallback for invoice types that have
        // no rule of their own.
        invoicetypes.add(InvoiceTypeEnum.key_11.getValue());
        QFilter qFilter = new QFilter("invoicetype", "in", invoicetypes);
        Map<Object, DynamicObject> invoiceMergeRule = BusinessDataServiceHelper.loadFromCache("er_invoicemergerule", new QFilter[]{qFilter});
        // Rules are keyed by the number of their invoice type reference, which must match
        // InvoiceEntryBO.getInvoiceType for a direct hit.
        Map<String, List<DynamicObject>> invoiceMergeRuleMap = invoiceMergeRule.values().stream().collect(Collectors.groupingBy(m -> m.getDynamicObject("invoicetypef7").getString("number")));
        for (Map.Entry<String, List<InvoiceEntryBO>> entry : invoiceTypeMap.entrySet()) {
            String invoiceType = entry.getKey();
            List<InvoiceEntryBO> invoiceEntryBOByType = entry.getValue();
            List<DynamicObject> mergeRules = invoiceMergeRuleMap.get(invoiceType);
            if (mergeRules == null || mergeRules.isEmpty()) {
                mergeRules = invoiceMergeRuleMap.get(InvoiceTypeEnum.key_11.getValue());
            }
            // Only the first rule found for a type is used; if a type has several, which one wins
            // follows the cache map order.
            DynamicObject mergeRuleDO = mergeRules.get(0);
            // 合并方式
            String mergeType = mergeRuleDO.getString("mergetype");
            // 根据合并规则拼接group key，把invoiceItemEntryBOS正确分组
            if (StringUtils.equals(mergeType, "1")) {
                // 不合并，每条发票明细生成一条费用明细
                invoiceEntryBOByType.stream().flatMap(invoiceEntry ->
                        invoiceEntry.getInvoiceItemEntryBOs().stream()
                ).forEach(invoiceItem -> expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(invoiceItem))));
            } else {
                // 按相等字段分组，配置了自定义条件时再按条件结果决定是否合并
                List<String> equalFields = Lists.newArrayList();
                // Merge type 2 also keys on the invoice, so items only merge within the same
                // invoice. Any other value besides 1 keys on the checked flags alone. With no flag
                // checked, every item of that type gets the empty key and merges into one entry.
                if (StringUtils.equals(mergeType, "2")) {
                    equalFields.add("invoiceequal");
                }
                equalFields.addAll(
                        equalFieldNames.stream().filter(name -> {
                            // A flag the rule entity does not define counts as false, not as an
                            // error.
                            if (mergeRuleDO.containsProperty(name)) {
                                return mergeRuleDO.getBoolean(name);
                            }
                            return false;
                        }).collect(Collectors.toList())
                );
                Map<String, List<InvoiceItemEntryBO>> equalKeyToInvoiceItem = new HashMap<>();
                invoiceEntryBOByType.stream().flatMap(invoiceEntry ->
                        invoiceEntry.getInvoiceItemEntryBOs().stream()
                ).forEach(invoiceItem -> {
                    // Items with the same key share one list. For example, taxrateequal and
                    // buyernameequal give keys like taxrateequal:0.13$$buyernameequal:ACME$$.
                    String key = getGroupKey(invoiceItem, equalFields);
                    if (!equalKeyToInvoiceItem.containsKey(key)) {
                        equalKeyToInvoiceItem.put(key, Lists.newLinkedList());
                    }
                    equalKeyToInvoiceItem.get(key).add(invoiceItem);
                });
                String js = mergeRuleDO.getString("js");
                if (StringUtils.isBlank(js)) {
                    // No custom condition: each key group becomes exactly one expense entry.
                    equalKeyToInvoiceItem.forEach((k, v) -> expenseEntryBOs.add(genExpenseEntryBO(v)));
                } else {
                    Map<EqualKeyAndJs, List<InvoiceItemEntryBO>> equalKeyAndJsToInvoiceItems = new HashMap<>();
                    equalKeyToInvoiceItem.forEach((key, items) -> {
                        for (InvoiceItemEntryBO item : items) {
                            try {
                                // The script runs once per item, not per group, so items that
                                // share a key can still split apart.
                                Boolean jsResult = executeJs(js, item);
                                if (jsResult) {
                                    EqualKeyAndJs equalAndJs = new EqualKeyAndJs();
                                    equalAndJs.key = key;
                                    equalAndJs.js = js;
                                    if (!equalKeyAndJsToInvoiceItems.containsKey(equalAndJs)) {
                                        equalKeyAndJsToInvoiceItems.put(equalAndJs, Lists.newArrayList());
                                    }
                                    equalKeyAndJsToInvoiceItems.get(equalAndJs).add(item);
                                } else {
                                    // 自定义条件结果为false的发票明细各自生成一条费用明细
                                    expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(item)));
                                }
                            } catch (Exception e) {
                                // Any script error, including a non-Boolean result, aborts the
                                // whole run. Because entries are only added to the context after
                                // the loop, none from this call are added.
                                throw new RuntimeException(ResManager.loadKDString("发票合并自定义条件解析异常。", "MergeInvoiceServiceImpl_0", "fi-er-business"), e);
                            }
                        }
                    });
                    // Items that passed the condition are merged per key; map iteration order
                    // decides their position in the entry list.
                    equalKeyAndJsToInvoiceItems.forEach((k, items) -> expenseEntryBOs.add(genExpenseEntryBO(items)));
                }
            }
        }
        // The list holds the same objects, so the id changes made below are also seen through the
        // context.
        invoiceContext.getExpenseEntryBOs().addAll(expenseEntryBOs);
        //设置当前选中发票的费用明细行ID
        if (curSelectedItem != null && !expenseEntryBOs.isEmpty()) {
            // Entries whose total is within 0.000001 of zero are skipped, so the selected row is
            // never bound to an empty entry.
            List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream().filter(entry -> {
                return entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0;
            }).collect(Collectors.toList());
            if (!expenseEntryExcludeZeroBOs.isEmpty()) {
                Long curSelectPk = ErCommonUtils.getPk(curSelectedItem);
                // A selected row that has no id yet gets a new one written back into its id field,
                // so the form row and the entry share the same key.
                if (curSelectPk == null || curSelectPk == 0) {
                    curSelectPk = ORM.create().genLongId(entityName);
                    curSelectedItem.set("id", curSelectPk);
                }
                expenseEntryExcludeZeroBOs.get(0)
                        .setEntryId(curSelectPk);
            }
        }
        // Each generated id lines up with the entry at the same index. It is used only where the
        // entry's id is still null or 0; ids from genExpenseEntryBO or the selected row are kept.
        long[] expenseEntryIds = createEntryIds(entityName, expenseEntryBOs.size()); //id空的，再重新赋值
        for (int i = 0; i < expenseEntryIds.length; i++) {
            ExpenseEntryBO expenseEntryBO = expenseEntryBOs.get(i);
            if (expenseEntryBO != null && (expenseEntryBO.getEntryId() == null || expenseEntryBO.getEntryId() == 0L)) {
                expenseEntryBO.setEntryId(expenseEntryIds[i]);
            }
        }

        // 上单据和发票建联
        updateLinkDetail();

        // Logs the final count and ids after linking. A null entry id here would throw.
        log.info("创建费用明细分录共 " + expenseEntryBOs.size() + " 行。分录ID为："
                + expenseEntryBOs.stream().map(v -> v.getEntryId().toString()).collect(Collectors.joining(",")));
    }

    /**
     * Evaluates the rule's script against one invoice item and returns its Boolean result. A new
     * scope is built on fresh standard objects for each call. The item's fields are exposed as
     * plain variables. The context is always exited in finally, even when evaluation fails.
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws ScriptException {
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
        //初始化js解析环境和js对象
        ScriptableObject prototype = context.initStandardObjects();
        // Detaching the prototype makes the fresh standard objects the top-level scope, so names
        // resolve only against this call's variables and built-ins.
        prototype.setParentScope(null);
        Scriptable scope = context.newObject(prototype);
        scope.setPrototype(prototype);
        //设置js解析环境的变量
        //货物名称
        scope.put("goodsname", scope, item.getGoodsName());
        //货物代码
        scope.put("goodscode", scope, item.getGoodsCode());
        //税率
        scope.put("taxrate", scope, item.getInvoiceItemTaxRate().multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_EVEN).doubleValue());
        //总金额
        scope.put("detailamount", scope, item.getTotalAmount().doubleValue());
        //税额
        scope.put("taxamount", scope, item.getInvoiceItemTaxAmout().doubleValue());
        //购买方税号
        scope.put("buyertaxno", scope, item.getInvoiceEntryBO().getBuyerTaxNo());
        //购买名称
        scope.put("buyername", scope, item.getInvoiceEntryBO().getBuyerOrgName());
        //销售名称
        scope.put("salername", scope, item.getInvoiceEntryBO().getMakeOutCompanyName());
        //备注
        scope.put("remark", scope, item.getInvoiceEntryBO().getRemark_Invoice());
        //项目类型
        Long expenseItemId = item.getExpenseItemId();
        String expenseNumber = "";
        ItemEnum expenseItemEnum = item.getItemEnum();
        // With no expense item (null or 0) the number stays empty. Otherwise it is read from the
        // entity and number field named by the item's ItemEnum.
        if (expenseItemId != null && !expenseItemId.equals(0L)) {
            DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, expenseItemEnum.getEntityName());
            expenseNumber = expenseItemDO.getString(expenseItemEnum.getNumberName());
        }
        // The same number is published under two names so scripts may use either.
        scope.put("tripitemnumber", scope, expenseNumber);
        scope.put("expenseitemnumber", scope, expenseNumber);

        //开票日期
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        String invoiceDateStr = "";
        if (invoiceDate != null) {
            invoiceDateStr = df.format(invoiceDate);
        }
        scope.put("invoicedate", scope, invoiceDateStr);
        //乘车人
        scope.put("passengername", scope, item.getInvoiceEntryBO().getPassengerName());


        //执行并返回执行结果
        Object result = context.evaluateString(scope, js, null, -1, null);
        Boolean jsResult = (Boolean) result;
        return jsResult;
        } finally {
            Context.exit();
        }
    }


    /**
     * Joins fieldName:value$$ for each field in order. A blank or null value becomes empty, so for
     * example taxrateequal with no rate adds taxrateequal:$$. Including the field name stops
     * values from different fields running together.
     */
    private String getGroupKey(InvoiceItemEntryBO invoiceItem, List<String> euqalFields) {
        StringBuilder sb = new StringBuilder();

        for (String fieldName : euqalFields) {
            String value = EqualFiledCalc.of(fieldName).getFiledValue(invoiceItem);
            value = StringUtils.defaultIfBlank(value, "");
            String appendStr = fieldName + ":" + value + "$$";
            sb.append(appendStr);
        }
        return sb.toString();
    }

    /**
     * Overridable hook that builds an entry from a group; process itself calls genExpenseEntryBO
     * directly.
     */
    protected ExpenseEntryBO expenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        return genExpenseEntryBO(groupedInvoiceItemEntryBOs);
    }

    /**
     * Builds one expense entry from a non-empty group of invoice items. The first item supplies
     * the expense item, tax class code, invoice type and currency. Amounts, dates, cities and tax
     * rate come from the whole group. Each item gets a back reference to the new entry.
     */
    private ExpenseEntryBO genExpenseEntryBO(final List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Distinct invoices of the group; fees, proforma totals, passengers, cities and dates are
        // read per invoice from this list, so an invoice with several items counts once.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        long entryId = ORM.create().genLongId(entityName);
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        InvoiceItemEntryBO firstInvoiceItemEntryBO = groupedInvoiceItemEntryBOs.get(0);
        expenseEntryBO.setEntryId(entryId);
        expenseEntryBO.setExpenseItemId(firstInvoiceItemEntryBO.getExpenseItemId());
        // 根据参数（费用日期）和 单据上的 费用日期 设置
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
        } else {
            expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
        }
        // 机建费
        BigDecimal airportConstructionFeeAmount = invoiceEntryBOs.stream().map(invoice -> ObjectUtils.defaultIfNull(invoice.getAirportConstructionFee(), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // True only when every item's invoice type is in the special set; one other type makes the
        // whole entry non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs
                .stream()
                .allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);

        expenseEntryBO.setTaxClassCodeId(firstInvoiceItemEntryBO.getGoodsCodeId());

        // 只要有一条发票明细有货物名称，则取这个货物名称
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName())).findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            expenseEntryBO.setGoodName("");
        }
        // 发票代码，发票号码的拼接
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        //取合并的发票明细税率，如果只有一个则显示，有多个则显示为0，备注里把所有四舍五入后的明细税率显示出来。
        Set<BigDecimal> taxRates;
        // Without import of non-deductible tax, only offset items add to the rates. The item-level
        // or cloud-level offset flag is chosen by the invoicesCredits config.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
            taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getInvoiceItemTaxRate).collect(Collectors.toSet());
        } else {
            Stream<InvoiceItemEntryBO> entryBOStream;
            if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
            }
            taxRates = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxRate()).collect(Collectors.toSet());
        }
        if (taxRates != null) {
            // One distinct rate is kept as is. Zero or several rates give 0, with the rates as
            // percentages in the remark; for example, 0.06 and 0.13 give 6, 13 in some order. With
            // no offset items the remark is empty.
            if (taxRates.size() == 1) {
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(taxRates.stream().map(r -> r.multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_EVEN).toString()).collect(Collectors.joining(", ")));
            }
        }
        //设置金额
        BigDecimal totalAmount;
        BigDecimal taxAmount;

        boolean isProInvoice = invoiceEntryBOs.stream().anyMatch(invoice -> InvoiceTypeEnum.key_31.getValue().equals(invoice.getInvoiceType()));
        // If any invoice in the group is of type key_31, amounts come from invoice headers instead
        // of item rows.
        if (isProInvoice) {
            //形式发票处理
            totalAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
                taxAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                // Same offset rule as the item path, but read from the invoice-level offset flag.
                taxAmount = invoiceEntryBOs.stream().filter(invoice -> invoice.getIsOffset()).map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }

        } else {
            totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
                taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                Stream<InvoiceItemEntryBO> entryBOStream;
                if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
                } else {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
                }
                taxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        }
        expenseEntryBO.setTotalAmount(totalAmount);
        expenseEntryBO.setTaxAmount(taxAmount);
        // Amount excluding tax is total minus tax; for example, 106 minus 6 is 100.
        expenseEntryBO.setNotIncludeTaxAmount(totalAmount.subtract(expenseEntryBO.getTaxAmount()));
        // 判定冲减
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        InvoiceTypeModel invoiceTypeModel = InvoiceTypeUtils.loadInvoiceModel(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
        expenseEntryBO.setInvoiceType(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());

        // Throws if no model is found for the first item's invoice type.
        expenseEntryBO.setInvoiceTypeId(invoiceTypeModel.getId());

        // 交通类发票：回写乘车人、出发城市（开票日期最早的发票）和到达城市（开票日期最晚的发票）
        List<String> passengers = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName()))
                .map(InvoiceEntryBO::getPassengerName).collect(Collectors.toList());
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        List<InvoiceEntryBO> vehicleInvoiceEntryBOs = invoiceEntryBOs
                .stream()
                .filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType())
                        && StringUtils.isNotBlank(invoice.getStartCity())
                        && StringUtils.isNotBlank(invoice.getDestCity())
                        && invoice.getInvoiceDate() != null)
                .collect(Collectors.toList());
        // Sorted by the sort date, so the start city comes from the earliest vehicle invoice and
        // the end city from the latest.
        vehicleInvoiceEntryBOs.sort(Comparator.comparing(InvoiceEntryBO::getInvoiceDateForSort));
        // Cities and passengers are set only when at least one vehicle invoice has both cities and
        // a date; passengers still include names from all invoices of the group.
        if (!vehicleInvoiceEntryBOs.isEmpty()) {
            InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
            InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);
            String startCity = firstInvoice.getStartCity();
            String destCity = lastInvoice.getDestCity();
            // Strips a trailing localized city suffix and every special-administrative-region
            // marker so city names match plain names.
            startCity = StringUtils.removeEnd(startCity, ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business"));
            destCity = StringUtils.removeEnd(destCity, ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business"));
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business"), "");
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business"), "");
            expenseEntryBO.setStartCity(startCity);
            expenseEntryBO.setEndCity(destCity);
            expenseEntryBO.setPassengers(passengers);
        }
        List<Date> invoiceDateLst = invoiceEntryBOs.stream().filter(v -> v.getInvoiceDate() != null).map(v -> v.getInvoiceDate()).collect(Collectors.toList());
        // With no invoice dates, start and end both fall back to the current time.
        if (invoiceDateLst.isEmpty()) {
            Date now = new Date();
            expenseEntryBO.setStartDate(now);
            expenseEntryBO.setEndDate(now);
        } else {
            invoiceDateLst.sort(Date::compareTo);
            expenseEntryBO.setStartDate(invoiceDateLst.get(0));
            expenseEntryBO.setEndDate(invoiceDateLst.get(invoiceDateLst.size() - 1));
        }
        // 设置机票、火车票、船票的座位等级
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);
        // Each item points back to the entry made from it, so later steps can go from an item to
        // its entry.
        groupedInvoiceItemEntryBOs.forEach(item -> item.setExpenseEntryBO(expenseEntryBO));
        // 把费用明细行的外币币种设置为发票币种
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;
    }

    /**
     * 设置机票、火车票、船票的座位等级
     */
    private void seatGrade(final ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(v -> v.getInvoiceEntryBO()).collect(Collectors.toList());

        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
        //机票舱等
        Set<String> airSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_28.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);
        //火车票舱等
        Set<String> trainSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_29.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);

        //船舶船票等级
        Set<String> shipSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);

        expenseEntryBO.setSeatGrades(seatGrades);
    }

    /**
     * Replaces the row that process binds to the first non-zero entry; call this before process
     * for it to take effect.
     */
    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    /**
     * 创建分录ids
     */
    private long[] createEntryIds(String entryName, int length) {
        // Asks the ORM for length new ids of the entity in one call; process uses one per expense
        // entry.
        return ORM.create().genLongIds(entryName, length);
    }
}
