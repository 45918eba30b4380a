/*
 * Decides, for each invoice and invoice line in the shared InvoiceContext, whether its tax may be
 * deducted and how much. The constructor loads three things: a metadata-to-property field mapping,
 * the rule field names, and lowercased getter tables for line, header and context objects.
 * process() first looks up the enabled invoice type rule for each invoice and, if needed, rebuilds
 * its custom filter as JavaScript. It then evaluates that script per line through Rhino, with
 * values from the line, header and context bound as variables. Line and header flags and amounts
 * are written back onto the business objects, and messages go to an InvoiceProcessResult stored in
 * the context.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 配置是否支持组织间费用拉通处理 设置合可抵扣税额，以及是否可抵扣
 *
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {

    private static final Log logger = LogFactory.getLog(OffsetAmountInvoiceServiceImpl.class);

    /**
     * Static and shared, so every use is wrapped in synchronized (dateFormat), because
     * SimpleDateFormat keeps mutable formatting state.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final ErContextFactory contextFactory = new ErContextFactory();

    /**
     * Maps metadata field names to business-object property names, taken from the default
     * er_invoicefieldmapping record; a field with no entry keeps its own name.
     */
    private Map<String, String> fieldMapping = new HashMap<>();

    /**
     * Names of the rule-field entity, excluding blanks and names starting with ic_; each one
     * becomes a script variable in executeJs.
     */
    private List<String> offsetFields = new ArrayList<>();

    /**
     * 以当前明细项为域，获取域对象方法
     */
    private Map<String, Method> getItemMethods;

    /**
     *以当前发票头为域，获取域对象方法
     */
    private Map<String, Method> getHeadMethods;

    /**
     * 以当前账单为域，获取域对象方法
     */
    private Map<String, Method> getBillMethods;

    /**
     * 是否支持组织间费用拉通 true 支持组织间抵扣处理，否则按照组织内抵扣处理
     */
    private boolean isOrgOffset;

    @SdkDeprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // Read once here, so later changes to the config do not affect this instance.
        isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        initFieldMapping();
    }

    @Deprecated
    @SdkDeprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext, boolean isOrgOffset) {
        this(invoiceContext);
    }

    private void initFieldMapping() {
        // 查询缓存
        QFilter qFilter = QFilter.of("entitykey = ?", "default");
        // Cached load of the default mapping record; when entry rows repeat a metafield, the later
        // row overwrites the earlier one.
        DynamicObject fieldMappingConfig = BusinessDataServiceHelper.loadSingleFromCache("er_invoicefieldmapping", new QFilter[]{qFilter});
        // 封装字段映射
        DynamicObjectCollection mapping = fieldMappingConfig.getDynamicObjectCollection("entryentity");
        for(DynamicObject object : mapping) {
            String metaField = object.getString("metafield");
            String codeField = object.getString("codefield");
            fieldMapping.put(metaField, codeField);
        }

        // 元模型字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoiceoffsetrulefield");
        // The ic_ fields are dropped here to match the removal of ic_ rows from custom conditions
        // in process().
        offsetFields = entityType.getAllFields().keySet().stream().filter(item -> StringUtils.isNotBlank(item))
                .filter(item -> !item.startsWith("ic_")).collect(Collectors.toList());

        // Keys are lowercased method names (getFoo becomes getfoo), so executeJs can look up "get"
        // plus a lowercased property name. Collectors.toMap throws IllegalStateException if two
        // declared methods share a lowercased name.
        getItemMethods = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods()).filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));

        getHeadMethods = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods()).filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));

        getBillMethods = Arrays.stream(InvoiceContext.class.getDeclaredMethods()).filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));

    }

    /**
     * 业务规则:
     *
     * 全票:
     *      判断电子发票明细项可抵扣，票种可抵扣的项，才允许设置发票明细可抵扣。
     *      如果电子发票明细项不可抵扣或者票种不可抵扣的项，不允许设置发票明细可抵扣。
     *      抵扣金额：发票类型不可抵扣，抵扣金额为0.可抵扣，抵扣金额为发票明细税额
     *
     * 非全票规则：
     * 票种可抵扣，与发票可抵扣关联性不大，因为是按明细抵扣
     * 发票明细可抵扣 按明细规则
     *
     * 抵扣金额：独立数据，自行处理
     *
     *
     */
    @Override
    public void process() {

        logger.info("可抵扣服务处理开始");

        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();

        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // Registered under the class name before processing starts, so the messages added for each
        // invoice can be reached through the context's result map.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());

        // 处理数据
        invoiceEntryBOs.forEach(invoiceEntryBO -> {

            boolean canBeDeduction = invoiceEntryBO.isCanBeDeduction();

            Long billingPoolId = invoiceEntryBO.getBillingPoolId();
            // An invoice counts as pooled only when its billing pool id is positive and the
            // multi-reimbursement flag is set; a null id means not pooled.
            boolean isPool = null != billingPoolId && billingPoolId.compareTo(0L) > 0 && invoiceEntryBO.getMutiReimburse();

            // 发票明细信息
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();

            // 查询发票类型规则
            String type = StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceType(), "");
            Map<Object, DynamicObject> invoiceTypes = queryInvoiceType(type);

            // 是否支持可抵扣 以及 对应的js脚本
            String js = StringUtils.EMPTY;
            boolean isOffset;
            // 如果电子发票中类型为空，或者匹配不到单据发票类型，则处理为不可抵扣
            DynamicObject offsetRuleDO = null;
            // If neither the given number nor the fallback type matches an enabled type, every
            // line defaults to not offsettable and a message is recorded.
            if (CollectionUtils.isEmpty(invoiceTypes)) {
                String deleteInfo = String.format(ResManager.loadKDString("找不到合适的发票类型，type%s。", "OffsetAmountInvoiceServiceImpl_0",
                        "fi-er-business", new Object[]{}), type);
                logger.info(deleteInfo);
                ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo, "level"));
                isOffset = false;
            } else {
                // When several types match, only the first value returned by the map is used.
                offsetRuleDO = invoiceTypes.values().iterator().next();
                isOffset = offsetRuleDO.getBoolean("isoffset");
                if (isOffset) {
                    // The script is read only for offsettable types, so a non-offsettable type
                    // never runs a custom condition.
                    js = offsetRuleDO.getString("js");
                }
            }

            // 替换自定义js条件中 电子发票页面自身字段
            if (StringUtils.isNotBlank(js) && js.contains("ic_")) {
                // offsetRuleDO is non-null here, because js can only be non-blank when a rule was
                // found. The stored filter is rebuilt without ic_ rows, since ic_ fields are never
                // bound as script variables.
                String filterConJson = offsetRuleDO.getString("userdefinerule");
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConJson, FilterCondition.class);
                filterCondition.getFilterRow().removeIf(entry -> {
                    boolean toRemove = false;
                    String fieldName = entry.getFieldName();
                    if (StringUtils.isNotBlank(fieldName) && fieldName.startsWith("ic_")) {
                        toRemove = true;
                    }
                    return toRemove;
                });
                // 重新组装js语句
                js = translateFilterToJs(filterCondition);
            }

            final String finalJs = js;

            invoiceItemEntryBOs.forEach(invoiceItemEntryBO -> {
                // With no script, each line takes the type's isoffset flag; with a script, the
                // script's Boolean result decides.
                boolean result = isOffset;
                if (StringUtils.isNotBlank(finalJs)) {
                    try {
                        result = executeJs(finalJs, invoiceItemEntryBO);
                    } catch (Exception e) {
                        logger.error("【发票导入】发票抵扣自定义条件解析异常：", e);
                        // Any exception from reflection or evaluation, including a non-Boolean
                        // result, stops processing for the whole batch.
                        throw new RuntimeException(ResManager.loadKDString("发票抵扣自定义条件解析异常。", "OffsetAmountInvoiceServiceImpl_1",
                                "fi-er-business", new Object[]{}), e);
                    }
                }
                invoiceItemEntryBO.setIsOffset(result);
                //判断明细是否可抵扣
                invoiceItemEntryBO.setInvoiceItemOffset(result);
                // The invoice-level deductibility from the invoice cloud is copied onto every
                // line, whatever the script returns.
                invoiceItemEntryBO.setInvoiceCloudOffset(canBeDeduction);
                BigDecimal offsetAmount =  BigDecimal.ZERO;
                // 按反选模式处理: 只有组织侧可抵扣，且发票明细可抵扣的，才允许设置明细税额可抵扣
                if (invoicesCredits) {
                    // Example: a line with tax 10 gets an offset of 10 in this mode when its
                    // result is true, and 0 otherwise. In the other mode, the invoice-level
                    // canBeDeduction decides instead.
                    offsetAmount = result ? invoiceItemEntryBO.getInvoiceItemTaxAmout() : BigDecimal.ZERO;
                } else {
                    // 只有发票侧可抵扣，才允许设置明细税额可抵扣
                    offsetAmount =  canBeDeduction ? invoiceItemEntryBO.getInvoiceItemTaxAmout() : BigDecimal.ZERO;
                }
                invoiceItemEntryBO.setOffsetAmount(offsetAmount);
            });

            // The header flag is true when any line is flagged in the active mode. It is forced to
            // false when cross-organization offset is off. For pooled invoices it is replaced by
            // canBeDeduction, which also overwrites each line's item flag.
            Boolean isHeadOffset;

            // 按反选模式处理
            if (invoicesCredits) {
                // 明细上选择了可抵扣，则发票头可抵扣为是
                isHeadOffset = invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceItemOffset());
            } else {
                // 按正选模式处理
                // 明细业务选中，则发票头业务选中为是
                isHeadOffset = invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());
            }

            // 是否支持多组织拉通处理
            isHeadOffset = isOrgOffset ? isHeadOffset : Boolean.FALSE;

            // 报销池的特殊处理,但是还是要统计每个明细的可抵扣金额
            if (isPool) {
                // 从发票云上获取可抵扣字段，没有从er_invoicetype 上获取
                // 【发票】可抵扣  设置值 不走js 判断
                isHeadOffset = canBeDeduction;
                // The line offset amounts computed above are kept; only the item flag changes, and
                // that flag is what the credits-mode filter below reads.
                invoiceItemEntryBOs.forEach(invoiceItemEntryBO -> invoiceItemEntryBO.setInvoiceItemOffset(canBeDeduction));
            }

            // 设置发票可抵扣
            invoiceEntryBO.setIsOffset(isHeadOffset);
            // 当前发票总计可抵扣金额
            BigDecimal offsetAmount = BigDecimal.ZERO;
            // 按反选模式处理
            if (isHeadOffset) {
                // 当前发票总计可抵扣金额: 明细可抵扣金额汇总
                Stream<InvoiceItemEntryBO> itemEntryBOStream;
                if (invoicesCredits) {
                    itemEntryBOStream = invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO ->  invoiceItemEntryBO.getInvoiceItemOffset());
                } else {
                    itemEntryBOStream = invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO ->  invoiceItemEntryBO.getInvoiceCloudOffset());
                }
                // Example: two flagged lines with offsets 10 and 0 sum to 10; unflagged lines are
                // left out, and if no line matches the total is zero.
                offsetAmount = itemEntryBOStream.map(invoiceItemEntryBO -> invoiceItemEntryBO.getOffsetAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }

            invoiceEntryBO.setOffsetAmount(offsetAmount);
            // 税额减去可抵扣金额
            if (invoiceEntryBO.getTaxAmount() != null) {
                // Example: a tax of 15 with an offset of 10 gives an in/out amount of 5; when the
                // tax amount is null, the field is left untouched.
                invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount().subtract(offsetAmount));
            }

            logger.info("【发票云】发票序列号:" + invoiceEntryBO.getSerialNo() + ",发票号码:" + invoiceEntryBO.getInvoiceNo() + "  可抵扣服务发票信息 " + invoiceEntryBO);

        });
        logger.info("【发票云】可抵扣服务处理结束");
    }

    /**
     * js转换
     */
    private String translateFilterToJs(FilterCondition filterCondition) {
        // Each supported row appends its bracketed expression, a space and a logic symbol, in the
        // stored row order.
        StringBuilder jsExpressSb = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for(SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();

            // 不支持时间比较
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                String datFilterAlert = ResManager.loadKDString("开票日期设置不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请联系管理员重新设置发票抵扣条件。", "InvoiceCustomRulePlugin_2", "fi-er-formplugin", new Object[]{});
                logger.error(datFilterAlert);
                // 清除所有过滤器
                jsExpressSb.setLength(0);
                break;
            }

            //只有match 、=、<>、null、not null、in、not in、 like 、not like才能转换成正规语句
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                // value和baseDataIds都有值，如何选？
                List<FilterValue> values = filterRow.getValue();
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                // 基础资料
                if (varName.endsWith(".id") &&
                        kd.bos.util.CollectionUtils.isNotEmpty(baseDataIds)) {
                    varName = varName.replace(".id", "");
                    values = baseDataIds;
                }
                // Example: one value A gives 'A'; values A and B give 'A','B'; an empty list gives
                // an empty string.
                if (values.size() == 1) {
                    value = "'" + values.get(0).getValue().toString() + "'";
                } else {
                    value = values.stream().map(val -> "'" + val.getValue().toString() + "'")
                            .collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);
                String logic = filterRow.getLogic();
                // Logic "1" means or; any other value means and, with the and symbol carrying a
                // trailing space.
                String logicSymbol = logic.equals("1") ? "||" : "&& ";

                jsExpressSb.append(filterRow.getLeftBracket());
                jsExpressSb.append(js);
                jsExpressSb.append(filterRow.getRightBracket());
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // Removes the last connector: " ||" is three characters and is cut exactly, while " &&
            // " loses its last three characters, leaving one trailing space.
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }
        return jsExpress;
    }

    /**
     * 执行js
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws InvocationTargetException, IllegalAccessException {

        logger.info("可抵扣条件判断 js：{}, 发票明细：{} ", js, item);
        // A new Rhino context is created for each call and exited in the finally block, so it is
        // left even when evaluation throws.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {

        // 标准对象创建Scriptable对象，初始化一些标准对象，比如Number, Math, String和Function及Date等
        ScriptableObject prototype = context.initStandardObjects();
        prototype.setParentScope(null);

        Scriptable scope = context.newObject(prototype);
        scope.setPrototype(prototype);

        // Insertion order sets lookup priority, line first, then header, then context; the first
        // non-null getter value is used.
        Map<Map<String, Method>, Object> methodToObjectMap = new LinkedHashMap<>();
        methodToObjectMap.put(getItemMethods, item);
        methodToObjectMap.put(getHeadMethods, item.getInvoiceEntryBO());
        methodToObjectMap.put(getBillMethods, invoiceContext);

        // 域对象相互fallback 参数获取的优先级 明细 > 发票头 > 账单
        for (String offsetField : offsetFields) {
            // 从映射中获取代码项属性名 metafield -> codefield 支持账单返回字段，没有明细和发票头
            String codeField = fieldMapping.get(offsetField);
            // Example: rule field f mapped to codefield Bar is looked up as getbar; an unmapped f
            // is looked up as getf.
            codeField = StringUtils.isEmpty(codeField) ? offsetField : codeField;
            codeField = codeField.toLowerCase();
            Object codeFieldValue = null;
            for (Map.Entry<Map<String, Method>, Object> entry : methodToObjectMap.entrySet()) {
                // Objects without a matching getter are skipped; if no object has one, the
                // variable is bound to an empty string.
                Method method = entry.getKey().get("get".concat(codeField));
                if (method == null) {
                    continue;
                }
                codeFieldValue = method.invoke(entry.getValue());
                if (codeFieldValue != null) {
                    break;
                }
            }
            // Null and the string "null" become empty strings, and dates become yyyy-MM-dd text,
            // so scripts compare these as plain strings.
            if (null == codeFieldValue || "null".equals(codeFieldValue)) {
                codeFieldValue = "";
            } else if (codeFieldValue instanceof Date) {
                synchronized (dateFormat) {
                    codeFieldValue = dateFormat.format(codeFieldValue);
                }
            }
            // Bound under the rule field name rather than the codefield, since filter rows refer
            // to rule fields.
            scope.put(offsetField, scope, codeFieldValue);
        }
        // If the script does not return a Boolean, this cast throws.
        return (Boolean) context.evaluateString(scope, js, null, -1, null);
        } finally {
            Context.exit();
        }
    }

    /**
     * Returns cached enabled invoice types whose number equals the given type, falling back to the
     * InvoiceTypeEnum.key_11 number; an empty map means neither was found.
     */
    private Map<Object, DynamicObject> queryInvoiceType(String type) {
        // 查询发票类型
        QFilter filter = QFilter.of("enable=? and number=?", "1", type);
        Map<Object, DynamicObject> invoiceTypes = BusinessDataServiceHelper.loadFromCache("er_invoicetype",
                new QFilter[] {filter});
        // 找不到对应的发票类型，找默认的-其他
        if (CollectionUtils.isEmpty(invoiceTypes)) {
            filter = QFilter.of("enable=? and number=?", "1", InvoiceTypeEnum.key_11.getValue());
            invoiceTypes = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[] {filter});
        }
        return invoiceTypes;
    }
}
