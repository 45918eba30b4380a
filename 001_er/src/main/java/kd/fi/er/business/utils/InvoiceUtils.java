package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {

    /**
     * 存储金额相关
     */
    @Deprecated
    public enum BillEntityType {
        /**
         * 出差费用
         */
        TripReimburse("er_tripreimbursebill", "entryentity", "orientryamount","entryamount", "entryappamount", "orientryappamount"),
        /**
         * 日常费用报销
         */
        DailyReimburse("er_dailyreimbursebill", "expenseentryentity", "expenseamount", "currexpenseamount", "expeapprovecurramount", "expeapproveamount"),
        PublicReimburse("er_publicreimbursebill", "expenseentryentity", "expenseamount", "currexpenseamount", "expeapprovecurramount", "expeapproveamount"),
        /**
         * This bill uses one field for all four keys, so every check mode compares the same
         * amount.
         */
        CheckingPayBill("er_checkingpaybill", "entryentity", "actentryamount", "actentryamount", "actentryamount", "actentryamount");

        private String entityId;
        private String itemKey;
        /**
         * 传统报销公司币
         */
        private String amountKey;
        /**
         * 扫码报销本位币
         */
        private String currAmountKey;
        /**
         * 扫码报销本期审批本位币
         */
        private String currApproveAmountKey;
        /**
         * 本期审批公司币
         */
        private String approveAmountKey;

        /**
         * No constant uses this constructor, and it would leave the three current-currency and
         * approve keys null.
         */
        BillEntityType(String entityId, String itemKey, String amountKey) {
            this.entityId = entityId;
            this.itemKey = itemKey;
            this.amountKey = amountKey;
        }

        BillEntityType(String entityId, String itemKey, String amountKey, String currAmountKey, String currApproveAmountKey, String approveAmountKey) {
            this.entityId = entityId;
            this.itemKey = itemKey;
            this.amountKey = amountKey;
            this.currAmountKey = currAmountKey;
            this.currApproveAmountKey = currApproveAmountKey;
            this.approveAmountKey = approveAmountKey;
        }

        public String getEntityId() {
            return entityId;
        }

        /**
         * 费用明细
         *
         * @return
         */
        @SdkDeprecated
        public String getItemKey() {
            return itemKey;
        }

        /**
         * 传统报销金额，公司币
         *
         * @return
         */
        @SdkDeprecated
        public String getAmountKey() {
            return amountKey;
        }

        /**
         * 扫码报销金额,本位币
         *
         * @return
         */
        public String getCurrAmountKey() {
            return currAmountKey;
        }

        /**
         * 扫码报销本期审批本位币
         *
         * @return
         */
        public String getCurrApproveAmountKey() {
            return currApproveAmountKey;
        }

        /**
         * 扫码报销本期审批公司币
         *
         * @return
         */
        public String getApproveAmountKey() {
            return approveAmountKey;
        }
    }

    /**
     * 增值税发票类型，已废弃。
     */
    @Deprecated
    public static final Set<String> VATINVOICE;

    static {
        Set<String> invoiceTypes = InvoiceTypeUtils.loadVatInvoiceTypes();
        // The view is read-only for callers, but the content comes entirely from the loader at
        // class initialization.
        VATINVOICE = Collections.unmodifiableSet(invoiceTypes);
    }

    /**
     * 括号列表
     */
    public static final Set<String> SIGNS;

    /**
     * 左括号列表
     */
    public static final Set<String> LEFTSIGNS;
    /**
     * 右括号列表
     */
    public static final Set<String> RIGHTSIGNS;
    /**
     * 半角左括号
     */
    public static final String LEFTSIGN = "(";
    /**
     * 半角右括号
     */
    public static final String RIGHTSIGN = ")";

    static {
        // 括号列表
        Set<String> sets = Sets.newHashSet();
        sets.add("(");
        sets.add(")");
        sets.add("（");
        sets.add("）");
        SIGNS = Collections.unmodifiableSet(sets);

        // 左括号
        Set<String> leftSigns = Sets.newHashSet();
        leftSigns.add("(");
        leftSigns.add("（");
        LEFTSIGNS = Collections.unmodifiableSet(leftSigns);

        // 右括号
        Set<String> rightSigns = Sets.newHashSet();
        rightSigns.add(")");
        rightSigns.add("）");
        RIGHTSIGNS = Collections.unmodifiableSet(rightSigns);
    }

    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    // 增值税进项税额
    private static final String ITEM_TAX_AMOUNT = "item_tax_amount";
    // 增值税不含税金额
    private static final String ITEM_NOT_TAX_AMOUNT = "item_not_tax_amount";
    // 费用审批金额
    private static final String ITEM_APPROVE_AMOUNT = "item_approve_amount";

    // 卡控级别
    private static final String STRICT_CONTROL = CheckLevel.StrictControl.getValue();
    private static final String ONLY_SUGGEST = CheckLevel.OnlySuggest.getValue();
    private static final String NO_CONTROL = CheckLevel.NoControl.getValue();

    /**
     * 字符串长度有限制的场景均使用此方法截取，超长时以"..."结尾。
     *
     * @param rawStr 原始字符串
     * @param len 限制长度
     * @return
     */
    public static String getLimitedLenStr(String rawStr, int len) {
        // 空字符串、null、长度不超过限制长度、限制长度为负均返回原始字符串
        if (len < 0 || rawStr == null || rawStr.length() == 0 || rawStr.length() <= len) {
            return rawStr;
        }
        if (len == 0) {
            return "";
        }

        String result = rawStr.substring(0, len);
        // When len is 3 or less, the cut prefix is returned without the ellipsis, since three dots
        // would replace the whole text. With len 3, "abcdef" gives "abc".
        if (result.length() > 3) {
            result = result.substring(0, len - 3) + "...";
        }
        return result;
    }

    /**
     * 去除名称中的所有括号
     *
     * @param name
     * @return
     */
    @SdkDeprecated
    public static String removeSign(String name) {
        // All brackets become "", so the unordered HashSet iteration does not affect the result.
        // Null input stays null.
        for (String sign : SIGNS) {
            name = StringUtils.replace(name, sign, "");
        }
        return name;
    }

    /**
     * 括号统一转半角
     *
     * @param name
     * @return
     */
    public static String repeatSign(String name) {
        // Half-width brackets map to themselves, so only full-width ones change. "（a）" becomes
        // "(a)".
        for (String sign : RIGHTSIGNS) {
            name = StringUtils.replace(name, sign, ")");
        }
        for (String sign : LEFTSIGNS) {
            name = StringUtils.replace(name, sign, "(");
        }
        return name;
    }

    /**
     * 截取得到合适长度的发票号码，最长255个字符
     *
     * @param rawInvoiceNo
     * @return
     */
    @SdkDeprecated
    public static String getLimitedInvoiceNo(String rawInvoiceNo) {
        return getLimitedLenStr(rawInvoiceNo, 255);
    }

    /**
     * 截取得到合适长度的发票代码，最长129个字符
     *
     * @param rawInvoiceCode
     * @return
     */
    @SdkDeprecated
    public static String getLimitedInvoiceCode(String rawInvoiceCode) {
        // Codes longer than 129 characters keep the first 126 and end with "...".
        return getLimitedLenStr(rawInvoiceCode, 129);
    }

    /**
     * 截取得到合适长度的发票验证结果，最长255个字符
     *
     * @param validateMessage
     * @return
     */
    @SdkDeprecated
    public static String getLimitedValidateMessage(String validateMessage) {
        return getLimitedLenStr(validateMessage, 255);
    }

    /**
     * @deprecated 已废弃，始终返回空列表。
     *
     * @param entrys
     * @param entryIds
     * @return
     */
    @Deprecated
    public static List<DynamicObject> getEntryEntityByEntryIds(DynamicObjectCollection entrys, Collection<Long> entryIds) {
        return new ArrayList<>();
    }

    /**
     * 判断所关联的发票是否发票类型相同
     *
     * @param dataEntity
     * @param itemIds
     * @param invoiceVOs
     * @return
     */
    public static boolean isSameInvoiceType(DynamicObject dataEntity, Set<Long> itemIds, List<InvoiceVO> invoiceVOs) {
        // 关联发票时，是否要求发票类型必须相同
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if (!isMustSameType) {
            return true;
        }
        // 校验发票类型
        Set<Object> types = Sets.newHashSet();
        // 前端发票云带出或者用户手动录入的发票
        if (null != invoiceVOs && !invoiceVOs.isEmpty()) {
            Set<String> frontEnd = invoiceVOs.stream().map(v -> v.getInvoiceType()).collect(Collectors.toSet());
            types.addAll(frontEnd);
        }
        // 关联费用明细 所对应的发票的发票类型
        Map<String, Map<Long, Object>> invocieInfoMap = getInvoiceInfoOfItems(dataEntity, Sets.newHashSet("invoicetype"), itemIds);
        Map<Long, Object> invoiceTypeKey = invocieInfoMap.get("invoicetype");
        if (invoiceTypeKey != null) {
            Set<Object> billType = invoiceTypeKey.values().stream().collect(Collectors.toSet());
            types.addAll(billType);
        }
        // An empty set returns false, so a bill with no invoice types on either side fails this
        // check. A null invoice type counts as its own value, so null alongside one real type also
        // fails.
        if (types.size() == 1) {
            return true;
        }
        return false;
    }

    /**
     * 刷新明细的税额和税率
     *
     * @param dataEntity 单据Entity
     * @param expenseItem 费用明细
     * @param invoiceList 费用明细所对应的的发票
     */
    public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, List<DynamicObject> invoiceList) {
        // Tax is filled in only while the expense rate is still zero, so a rate the user already
        // entered is kept.
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                                            .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                                            .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // Rate and amount are copied only when every mapped invoice item has the same
                // rate. Mixed rates leave the expense row unchanged. The stored rate is a fraction
                // and the expense rate a percentage, so 0.06 becomes 6.
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // Null item tax amounts count as zero, so a row without tax still joins the
                    // sum.
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    expenseItem.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    expenseItem.set("taxamount", taxAmount);
                }
            }
        }
    }

    /**
     * 校验是否存在未关联费用明细的发票
     * 如果存在则提示消息
     * @param bill
     * @return
     */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        List<String> resultList = Lists.newArrayList();
        // 只校验开票来源是“发票云/手工”的发票
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        List<String> noMapInvoiceNo = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());
        for (DynamicObject invoiceEntry : invoiceEntrys) {
            // 来源于外部的发票
            String invoiceFrom = invoiceEntry.getString("invoicefrom");
            // Only invoices from the invoice cloud or manual entry are checked, compared without
            // case. Rows with any other source never produce a message.
            if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), invoiceFrom)
                    || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), invoiceFrom)) {
                BigDecimal totalAmount = invoiceEntry.getBigDecimal("totalamount");
                // Zero-amount invoices are skipped only when the config value is exactly "0". Any
                // other value still requires them to be linked to an expense.
                boolean isZeroAmount = StringUtils.equals(ErStdConfig.getInvoiceZeroAmountCreateItem(), "0") 
                                        && BigDecimal.ZERO.compareTo(totalAmount) == 0;
                // 零元发票不生成费用时，忽略零元发票
                if (isZeroAmount) {
                    continue;
                }
                // 没有对应的费用明细则提示
                if (getExpenseEntryByInvoiceEntryId(bill, (Long) invoiceEntry.getPkValue()).isEmpty()) {
                    // The row sequence number is collected, not the invoice number, so the message
                    // lists rows such as "2,5".
                    String invoiceNo = invoiceEntry.getString("seq");
                    noMapInvoiceNo.add(invoiceNo);
                }
            }
        }
        if (!noMapInvoiceNo.isEmpty()) {
            String noMap = StringUtils.join(noMapInvoiceNo, ",");
            String fmt = ResManager.loadKDString("第%s行发票未关联费用，请关联后再提交。", "InvoiceUtils_0", "fi-er-business", new Object[0]);
            resultList.add(String.format(fmt, noMap));
        }
        return resultList;
    }

    /**
     * 校验费用金额与发票金额是否一致,用于费用去除税额或者费用对公本位币
     * 动态对象(日常费用报销等) 录入金额
     *
     * @param bill 单据对象
     * @param type 单据标识类型
     * @param key 报销单指定金额key
     * @param keyName 金额名称
     */
    public static List<String> checkKeyAmount(DynamicObject bill, BillEntityType type, String key, String keyName) {
        List<String> resultList = Lists.newArrayList();
        if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return resultList;
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        if (CollectionUtils.isEmpty(invoices)) {
            return resultList;
        }
        // The key argument is overwritten here, so the compared expense field comes only from the
        // configured check mode and the bill type, never from the caller.
        Pair<String, String> keyPair = setAmountKey(type, Boolean.FALSE);
        key = keyPair.getKey();
        String invAmountKey = keyPair.getValue();
        // Only the first invoice row's type is checked for the amount field, and all rows share
        // one entity type.
        if (invoices.get(0).getDynamicObjectType().getProperty(invAmountKey) == null) {
            return resultList;
        }

        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return resultList;
        }

        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet(invAmountKey));

        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get(invAmountKey);

        log.info("单据编号：" + bill.getString("billno") + "， "
                + "费用" + key + "总和： " + itemAmount + "， "
                + "发票报销金额总和：" + invoiceAmount);

        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);

        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,number,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] {queryFilter});

        StringBuilder sb = new StringBuilder(keyName);
        sb.append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business", new Object[0]));

        // 费用与所关联发票金额允许差异的范围，单位 元
        BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
        // Only an expense total above the invoice total by more than the configured range is
        // reported. A negative difference is never reported. With items 105, invoices 100 and
        // range 3, the message shows 5.
        if (differAmount.compareTo(diff) > 0) {
            String formatStr = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, differAmount);
            resultList.add(String.format(sb.toString(), formatStr));
        }

        return resultList;
    }

    /**
     * 构建报销单、发票云发票金额校验key
     * 费用去除税额或者对公本位币
     *
     * @param type 实体类型
     * @param isApprove 是否审批
     * @return Pair(expAmt, invoiceAmt)
     */
    @Deprecated
    private static Pair<String, String> setAmountKey(BillEntityType type, boolean isApprove) {
        // 获取全局扫码报销金额校验拆分方式
        String invoiceAmountCheck = ErStdConfig.getInvoiceAmountCheck();
        String invAmountKey = "currtotalamount";
        String expAmountKey = isApprove ? type.currApproveAmountKey : type.getCurrAmountKey();
        // Only the value "1" selects the traditional keys and the invoice totalamount field. Every
        // other value, null included, keeps the current-currency keys and currtotalamount.
        if (StringUtils.equals(invoiceAmountCheck, "1")) {
            // 传统报销
            expAmountKey = isApprove ? type.approveAmountKey : type.getAmountKey();
            invAmountKey = "totalamount";
        }
        return new Pair<>(expAmountKey, invAmountKey);
    }

    /**
     * 构建报销单、发票云发票金额校验key
     * @param type 实体类型
     * @param isApprove 是否审批
     * @return Pair(expAmt, invoiceAmt)
     */
    private static Pair<String, String> setAmountKey(InvoiceBillMappingType type, boolean isApprove) {
        // 获取全局扫码报销金额校验拆分方式
        String invoiceAmountCheck = ErStdConfig.getInvoiceAmountCheck();
        String invAmountKey = "currtotalamount";
        String expAmountKey = isApprove ? type.curApproveAmountKey : type.curAmountKey;
        // In mode "1" only the approve key changes. The non-approve expense key stays
        // curAmountKey, unlike the BillEntityType overload.
        if (StringUtils.equals(invoiceAmountCheck, "1")) {
            // 传统报销
            expAmountKey = isApprove ? type.approveAmountKey : type.curAmountKey;
            invAmountKey = "totalamount";
        }
        return new Pair<>(expAmountKey,invAmountKey);
    }

    /**
     * 校验费用金额与发票金额是否一致
     * 动态对象(日常费用报销等) 录入金额
     *
     * @param bill 单据对象
     * @param type 单据类型
     * @param keyName 金额名称
     */
    public static List<String> checkTotalAmount(DynamicObject bill, InvoiceBillMappingType type, String keyName) {
        List<String> resultList = Lists.newArrayList();
        if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return resultList;
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        if (CollectionUtils.isEmpty(invoices)) {
            return resultList;
        }
        Pair<String, String> keyPair = setAmountKey(type, Boolean.FALSE);
        String key = keyPair.getKey();
        String invAmountKey = keyPair.getValue();
        if (invoices.get(0).getDynamicObjectType().getProperty(invAmountKey) == null) {
            return resultList;
        }

        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return resultList;
        }

        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet(invAmountKey));

        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get(invAmountKey);

        log.info("单据编号：" + bill.getString("billno") + "， "
                + "费用" + key + "总和： " + itemAmount + "， "
                + "发票报销金额总和：" + invoiceAmount);

        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);

        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,number,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties,
                new QFilter[]{queryFilter});

        StringBuilder sb = new StringBuilder(keyName);
        sb.append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business", new Object[0]));

        // 费用金额不得超出发票金额
        if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
            String formatStr = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, differAmount);
            resultList.add(String.format(sb.toString(), formatStr));
        }

        return resultList;
    }

    /**
     * 校验费用金额与发票金额是否一致
     * 虚拟模型(报销侧等) 录入金额
     *
     * @param model 单据模型
     * @param type 单据标识类型
     * @param key 报销单指定金额key
     * @param keyName 金额名称
     */
    @SuppressWarnings("unchecked")
    public static List<String> checkKeyAmount(IDataModel model, BillEntityType type, String key, String keyName) {
        Pair<String, String> keyPair = setAmountKey(type, Boolean.FALSE);
        key = keyPair.getKey();
        String invAmountKey = keyPair.getValue();
        List<String> resultList = Lists.newArrayList();
        // There is no empty-invoice return here, unlike the DynamicObject overload. The field is
        // looked up on the model rather than on an invoice row.
        if (model.getProperty(invAmountKey) == null) {
            return resultList;
        }
        Map<String, BigDecimal> itemMap = itemOfInvoice(model, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(model, type, Sets.newHashSet(invAmountKey));

        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get(invAmountKey);

        log.info("单据编号：" + model.getValue("billno") + "， "
                + "费用" + key + "总和： " + itemAmount + "， "
                + "发票报销金额总和：" + invoiceAmount);
        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);

        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,number,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[]{queryFilter});

        StringBuilder sb = new StringBuilder(keyName);
        sb.append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business", new Object[0]));

        // 费用与所关联发票金额允许差异的范围，单位 元
        BigDecimal diff = ErStdConfig.getAccentryDiffRange();
        // This overload reads getAccentryDiffRange, while the DynamicObject overload reads
        // getSafeAccentryDiffRange, so the two can allow different differences.
        if (differAmount.compareTo(diff) > 0) {
            String formatStr = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, differAmount);
            resultList.add(String.format(sb.toString(), formatStr));
        }

        return resultList;
    }

    /**
     * 校验总的费用金额与发票金额是否一致
     *
     * @param bill : 单据对象
     * @param type : 单据类型
     * @return
     */
    public static <T> List<String> checkTotalAmount(T bill, InvoiceBillMappingType type) {
        // Only DynamicObject bills are checked. An IDataModel or any other type gets an empty list
        // without any check.
        if (bill instanceof DynamicObject) {
            return checkTotalAmount((DynamicObject) bill, type ,ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business", new Object[0]));
        }
        return new ArrayList<>();
    }

    /**
     * 校验总的费用金额与发票金额是否一致
     *
     * @param bill : 单据对象或模型
     * @param type : 费用类型（出差、日常等），默认按本位币校验
     * @return
     */
    @Deprecated
    @SdkDeprecated
    public static <T> List<String> checkAmount(T bill, BillEntityType type) {
        if (bill instanceof IDataModel) {
            // The currAmountKey passed here is replaced inside checkKeyAmount by the key picked
            // from the config mode.
            return checkKeyAmount((IDataModel) bill, type, type.getCurrAmountKey(), ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business", new Object[0]));
        } else if (bill instanceof DynamicObject) {
            return checkKeyAmount((DynamicObject) bill, type, type.getCurrAmountKey(), ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business", new Object[0]));
        }
        return new ArrayList<>();
    }

    /**
     * 校验总的费用本位币金额与发票金额是否一致
     * @param bill : 单据对象或模型
     * @param type : 单据类型
     * @return
     */
    public static<T> List<String> checkCurrAmount(T bill, InvoiceBillMappingType type){
        if (bill instanceof IDataModel) {
            IDataModel model = (IDataModel)bill;
            // The model is reduced to its data entity so that one DynamicObject path serves both
            // input kinds.
            return checkCurrKeyAmount(model.getDataEntity(true), type);
        }else if (bill instanceof DynamicObject) {
            return checkCurrKeyAmount((DynamicObject)bill, type);
        }
        return new ArrayList<>();
    }
}
