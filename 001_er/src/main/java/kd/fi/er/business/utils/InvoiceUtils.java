/*
 * Static helpers for reimbursement bills that carry invoices. They turn the bill's link tables
 * into id maps, total amounts on the expense and invoice sides, check those totals and the buyer
 * details, spread invoice tax over expense rows, and keep form fields, labels and caches in step.
 * There are two link tables: invoiceitementry ties invoice item rows to expense rows when
 * automatic matching is on, and invoiceandexpense ties invoice heads to expense rows when links
 * are made by hand. The get*MappingInfo methods and getInvoiceItemColl build those maps, and the
 * amount checks, sums and tax refreshes build such a map first. Most routines come in pairs, one
 * for a saved DynamicObject bill and one for a live IDataModel. In tax sharing, a per-invoice step
 * fills an item-to-tax map and setTax then writes it back through the model.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.Pair;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.cache.model.DuplicateInvoiceDo;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every method and field here is static, so all state lives on the bill objects and models passed
 * in, in the constant sets built by the static blocks, and in the ThreadCache entries used by
 * getChangeInvoiceItemCollCache.
 */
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
        /**
         * Each constant lists, in order, the bill entity, the expense entry collection, amountKey,
         * currAmountKey, currApproveAmountKey and approveAmountKey. PublicReimburse reuses the
         * DailyReimburse keys on its own entity. TripReimburse rows named by entryentity sit under
         * each tripentry row, and getItemValue and getAllItem handle this by walking every trip.
         */
        PublicReimburse("er_publicreimbursebill", "expenseentryentity", "expenseamount", "currexpenseamount", "expeapprovecurramount", "expeapproveamount"),
        /**
         * CheckingPayBill points all four amount keys at actentryamount, so the traditional and
         * current-currency checks both read the same field for it.
         */
        CheckingPayBill("er_checkingpaybill", "entryentity", "actentryamount", "actentryamount", "actentryamount", "actentryamount");

        /**
         * The fields have no setters and are assigned only in the constructors.
         */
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
         * The three-argument form leaves the current-currency and approval keys null. All four
         * constants use the six-argument form, so each of them has all six values.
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
        // Loaded once when the class is initialised. checkBuyerNameAndTaxNo does not read this
        // set; it calls loadVatInvoiceTypes again for each invoice row.
        Set<String> invoiceTypes = InvoiceTypeUtils.loadVatInvoiceTypes();
        // The set is wrapped as unmodifiable, so add or remove calls on VATINVOICE throw
        // UnsupportedOperationException.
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
        // Half-width and full-width brackets are both listed so that removeSign strips either
        // form. The left and right sets below feed repeatSign.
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
    /**
     * These three levels are compared case-insensitively with the invoice cloud config values in
     * checkBuyerNameAndTaxNo. The before-submit tip reports a rule only at ONLY_SUGGEST, the
     * submit check reports it only at STRICT_CONTROL, and NO_CONTROL on all five rules skips the
     * checks entirely.
     */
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
        // This point is reached only when rawStr is longer than len and len is not negative. A
        // zero limit gives an empty string with no dots.
        if (len == 0) {
            return "";
        }

        // The string is first cut to len characters. When that piece is longer than three
        // characters, its last three are replaced by "..." so the total stays at len: "abcdefgh"
        // with len 5 becomes "ab...". With len 1 to 3 the plain prefix is returned, so len 2 gives
        // "ab".
        String result = rawStr.substring(0, len);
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
        // Each of the four bracket forms is removed in turn. StringUtils.replace returns null for
        // null input, so a null name comes back null.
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
        // Closing brackets are unified first and opening brackets second, so "ab（c）" becomes
        // "ab(c)". Strings with no brackets are returned unchanged.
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
        // When the config does not require one invoice type, any mix of linked invoices is
        // accepted.
        if (!isMustSameType) {
            return true;
        }
        // 校验发票类型
        Set<Object> types = Sets.newHashSet();
        // 前端发票云带出或者用户手动录入的发票
        if (null != invoiceVOs && !invoiceVOs.isEmpty()) {
            // Types of invoices passed in as value objects, which are not yet on the bill, are
            // added to the set first.
            Set<String> frontEnd = invoiceVOs.stream().map(v -> v.getInvoiceType()).collect(Collectors.toSet());
            types.addAll(frontEnd);
        }
        // 关联费用明细 所对应的发票的发票类型
        Map<String, Map<Long, Object>> invocieInfoMap = getInvoiceInfoOfItems(dataEntity, Sets.newHashSet("invoicetype"), itemIds);
        // getInvoiceInfoOfItems adds a field key only when at least one invoice linked to itemIds
        // is on the bill. That is why the result is checked for null below.
        Map<Long, Object> invoiceTypeKey = invocieInfoMap.get("invoicetype");
        if (invoiceTypeKey != null) {
            Set<Object> billType = invoiceTypeKey.values().stream().collect(Collectors.toSet());
            types.addAll(billType);
        }
        // The result is true only when there is exactly one distinct type across both sources.
        // Front-end {A} plus linked {A} gives size 1 and true; {A} plus {B} gives 2 and false;
        // with no invoices at all the set is empty and the result is false.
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
        // Only a row whose tax rate is still zero is filled. A row with any non-zero rate keeps
        // its values.
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            // autoMapInvoiceItemMappingInfo maps an expense row id to the ids of its invoice item
            // rows, not invoice heads, and includes rows inherited by split child rows. This gives
            // access to item-level rates.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                                            .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                                            .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // The rate and tax are written only when every linked invoice item has the same
                // rate. Mixed rates leave the row as it was.
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // Null item tax amounts count as zero, so items taxed 1.30 and null give 1.30.
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // The invoice item rate is multiplied by 100 before it is stored on the
                    // expense row, so 0.13 becomes 13.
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
            // Only invoices whose invoicefrom is the invoice cloud or manual entry are checked.
            // Invoices from other sources are never reported.
            if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), invoiceFrom)
                    || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), invoiceFrom)) {
                BigDecimal totalAmount = invoiceEntry.getBigDecimal("totalamount");
                // When the config value is "0", a zero-total invoice is not expected to create an
                // expense row, so it is skipped. With any other value, a zero-total invoice must
                // still be linked.
                boolean isZeroAmount = StringUtils.equals(ErStdConfig.getInvoiceZeroAmountCreateItem(), "0") 
                                        && BigDecimal.ZERO.compareTo(totalAmount) == 0;
                // 零元发票不生成费用时，忽略零元发票
                if (isZeroAmount) {
                    continue;
                }
                // 没有对应的费用明细则提示
                if (getExpenseEntryByInvoiceEntryId(bill, (Long) invoiceEntry.getPkValue()).isEmpty()) {
                    // The message carries the row's seq, not its invoice number, so the user sees
                    // row positions such as "2,5".
                    String invoiceNo = invoiceEntry.getString("seq");
                    noMapInvoiceNo.add(invoiceNo);
                }
            }
        }
        if (!noMapInvoiceNo.isEmpty()) {
            String noMap = StringUtils.join(noMapInvoiceNo, ",");
            // A single message lists every unlinked row, joined by commas. A fully linked bill
            // gives an empty list.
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
        // The expense field actually compared comes from setAmountKey, which overwrites key.
        // keyName only labels the message.
        List<String> resultList = Lists.newArrayList();
        // No message is produced when the bill has no invoice entry, when it has no invoice rows,
        // or when the invoice rows lack the chosen amount field.
        if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return resultList;
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        if (CollectionUtils.isEmpty(invoices)) {
            return resultList;
        }
        Pair<String, String> keyPair = setAmountKey(type, Boolean.FALSE);
        key = keyPair.getKey();
        String invAmountKey = keyPair.getValue();
        if (invoices.get(0).getDynamicObjectType().getProperty(invAmountKey) == null) {
            return resultList;
        }

        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return resultList;
        }

        // Both sums are restricted to rows that appear in the link tables, so unlinked expense
        // rows and unlinked invoices count on neither side.
        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet(invAmountKey));

        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get(invAmountKey);

        log.info("单据编号：" + bill.getString("billno") + "， "
                + "费用" + key + "总和： " + itemAmount + "， "
                + "发票报销金额总和：" + invoiceAmount);

        // A positive difference means the expenses exceed the linked invoices. Expenses of 1050
        // against invoices of 1000 give 50.
        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);

        // A bd_currency record is loaded from cache by a fixed id. It is used only to format the
        // excess for the current user.
        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,number,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] {queryFilter});

        // The message is keyName followed by the localized excess text, whose %s receives the
        // formatted amount.
        StringBuilder sb = new StringBuilder(keyName);
        sb.append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business", new Object[0]));

        // 费用与所关联发票金额允许差异的范围，单位 元
        BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
        // Only an excess above the configured tolerance is reported. With a tolerance of 10, an
        // excess of exactly 10 passes and 10.01 is reported; a negative difference is never
        // reported.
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
        // By default the current-currency expense key is paired with currtotalamount on the
        // invoices. The config value "1" switches both sides to company-currency fields.
        String invAmountKey = "currtotalamount";
        String expAmountKey = isApprove ? type.currApproveAmountKey : type.getCurrAmountKey();
        // For DailyReimburse without approval, the default gives (currexpenseamount,
        // currtotalamount) and "1" gives (expenseamount, totalamount). With approval, "1" gives
        // (expeapproveamount, totalamount).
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
        // Without approval, the expense key stays curAmountKey in both modes; only the approval
        // case switches to approveAmountKey. The invoice key changes to totalamount under "1" in
        // both cases.
        String expAmountKey = isApprove ? type.curApproveAmountKey : type.curAmountKey;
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
        // Same flow as checkKeyAmount for a DynamicObject, except that the keys come from the
        // InvoiceBillMappingType and the link maps come through the InvoiceUtils2 caches.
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

        // No tolerance applies here. Any excess above zero, even 0.01, produces a message.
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
        // This model variant checks the invoice field with model.getProperty and reads rows
        // through the model. Its tolerance comes from getAccentryDiffRange, not from the getter
        // used by the DynamicObject version.
        Pair<String, String> keyPair = setAmountKey(type, Boolean.FALSE);
        key = keyPair.getKey();
        String invAmountKey = keyPair.getValue();
        List<String> resultList = Lists.newArrayList();
        if (model.getProperty(invAmountKey) == null) {
            return resultList;
        }
        Map<String, BigDecimal> itemMap = itemOfInvoice(model, type, Sets.newHashSet(key));
        // For a model, invoiceInfo follows only the map selected by the automapinvoice value.
        // itemOfInvoice gathers expense ids from both maps whenever the flag field exists, so the
        // two sides can use different link sets.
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
        // Only DynamicObject bills are checked. Any other argument, including an IDataModel,
        // returns an empty list.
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
        // The call dispatches on the runtime type. The amount key passed on is replaced inside
        // checkKeyAmount by setAmountKey, and any other type of argument yields an empty list.
        if (bill instanceof IDataModel) {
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
        // A model is checked through its full data entity, so both paths run the same
        // DynamicObject check.
        if (bill instanceof IDataModel) {
            IDataModel model = (IDataModel)bill;
            return checkCurrKeyAmount(model.getDataEntity(true), type);
        }else if (bill instanceof DynamicObject) {
            return checkCurrKeyAmount((DynamicObject)bill, type);
        }
        return new ArrayList<>();
    }

	/**
	 * 对于本位币金额及核定金额 的校验.
	 *
	 * @param bill                      单据
	 * @param invoiceBillMappingType    映射类型
	 * @return 超出差额范围时的格式化差额
	 */
	public static List<String> checkCurrKeyAmount(DynamicObject bill,
												  InvoiceBillMappingType invoiceBillMappingType) {
		// Bills flagged as having no invoice, or as needing invoices later, are exempt. Each flag
		// is read only if the bill type defines it.
		List<String> resultList = Lists.newArrayList();
		if ((bill.getDynamicObjectType().getProperty("noinvoice") != null && bill.getBoolean("noinvoice"))
			|| (bill.getDynamicObjectType().getProperty("needsuppleinvoice") != null && bill.getBoolean("needsuppleinvoice"))) {
			return resultList;
		}

		//获取发票
		DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
		if (invoiceEntry.isEmpty()){
			return resultList;
		}

		// The approval keys are used here, so approved expense amounts are compared with invoice
		// totals.
		Pair<String, String> keyPair = setAmountKey(invoiceBillMappingType, true);
		String expAmountKey = keyPair.getKey();

		String invAmountKey = keyPair.getValue();
		DynamicObjectType objType =  invoiceEntry.get(0).getDynamicObjectType();
		if (objType.getProperty(invAmountKey) == null) {
			return resultList;
		}
		// When every invoice row is flagged as excess reimbursement the check is skipped. One
		// unflagged row is enough for the check to run.
		if(objType.getProperty("isexcessreim") != null
			&& invoiceEntry.stream().allMatch(item -> item.getBoolean("isexcessreim"))) {
			return resultList;
		}
		//发票本位币金额sum
		BigDecimal currTotalAmount = invoiceEntry.stream().map(item -> item.getBigDecimal(invAmountKey)).filter(Objects::nonNull)
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		//核定后的本位币金额sum
		DynamicObjectCollection entryEntities = null;
		BigDecimal entryCurrTotal = BigDecimal.ZERO;
		// The expense total is read from a different place for each mapping type. Trip bills read
		// entryentity rows under the trips, checking-pay bills use the header settleamount, and
		// other types read the mapping's expense entity.
		if (TripReimburseInvoiceMappingType.getInvoiceBillMappingType() == invoiceBillMappingType) {
			//差旅报销单
			DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
			// With billkind "1" only the expenses of the first trip row count. The code reads
			// index 0, so at least one trip row must exist.
			if ("1".equals(bill.getString("billkind"))) {
				//billkind 为 1 时只取第一个行程的费用分录
				entryEntities = tripentries.get(0).getDynamicObjectCollection("entryentity");
			} else {
				//汇总所有行程的费用分录
				DynamicObjectCollection entities = new DynamicObjectCollection();
				tripentries.forEach(item -> {
					DynamicObjectCollection collection = item.getDynamicObjectCollection("entryentity");
					if (collection != null) {
						entities.addAll(collection);
					}
				});
				entryEntities = entities;
			}
		} else if (CheckingPayInvoiceMappingType.getInvoiceBillMappingType() == invoiceBillMappingType) {
			//核销支付单没有费用分录，金额在主表
			entryCurrTotal = bill.getBigDecimal("settleamount");
		} else {
			entryEntities = bill.getDynamicObjectCollection(invoiceBillMappingType.expenseEntityKey);
		}

		// Only rows with isovercheck set are summed, and null amounts are dropped. For
		// checking-pay bills entryEntities stays null, so settleamount is the value used.
		if (entryEntities != null && !entryEntities.isEmpty()) {
			entryCurrTotal = entryEntities.stream().filter(item -> item.getBoolean("isovercheck"))
					.map(item -> item.getBigDecimal(expAmountKey)).filter(Objects::nonNull)
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		}

		log.info("单据编号：" + bill.getString("billno") + "， 费用"+invoiceBillMappingType.curApproveAmountKey+"核定金额本位币报销总和： " +
				entryCurrTotal + "， 发票本位币金额总和：" + currTotalAmount);
		BigDecimal differAmount = entryCurrTotal.subtract(currTotalAmount);
		DynamicObject currency = bill.getDynamicObject("currency");
		BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
		// Only the formatted excess is returned, with no message text; the caller supplies the
		// wording. Approved 1000 against invoices of 990 with a tolerance of 5 gives one entry for
		// 10.
		if (differAmount.compareTo(diff) > 0) {
			String formatStr = AmountFormatsUtil.formatMoneyByUser(
					RequestContext.get().getCurrUserId(), currency, differAmount);
			resultList.add(formatStr);
		}
		return resultList;
	}

	/**
	 * 提交/保存提交时，按税额尾差配置抹平费用税额与发票税额的差额。
	 * @param bill
	 * @param invoiceBillMappingType
	 * @param operationInfoSet
     * @return
     */
	public static List<String> checkTaxAmount(DynamicObject bill, InvoiceBillMappingType invoiceBillMappingType, Set<String> operationInfoSet) {
		List<String> resultList = Lists.newArrayList();
		// Tax tail clearing runs only when the operation set contains submit or saveapprove. Any
		// other operation set returns an empty list.
		if (!operationInfoSet.contains("submit") && !operationInfoSet.contains("saveapprove")) {
			/**
			 * 只有 submit/saveapprove 操作时才需要此校验。
			 */
			log.info("不支持的操作:" + operationInfoSet);
			return resultList;
		}

		BigDecimal stdDifference;
		try {
			// If the config value cannot be read, the failure is logged and no clearing takes
			// place.
			stdDifference = ErStdConfig.taxDifferenceClear();
		}
		catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",需要抹平税额尾差:" + stdDifference);
		// A zero tolerance turns clearing off.
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}

		//获取单据的税额合计、发票的税额合计
		// 单据上的：taxamount
		// 发票上的：taxamount_invoice
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, invoiceBillMappingType, Sets.newHashSet("taxamount"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, invoiceBillMappingType, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemTaxAmount = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmount = invoiceMap.get("taxamount_invoice");

		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmount + "， 发票税额总和：" + invoiceTaxAmount);

		// Clearing happens only when the expense tax exceeds the invoice tax. Equal or lower
		// expense tax leaves the bill unchanged.
		if (invoiceTaxAmount.compareTo(itemTaxAmount) < 0) {
			BigDecimal difference = itemTaxAmount.subtract(invoiceTaxAmount);
			//取出发票对应的分录行
			Set<Long> itemIds = Sets.newHashSet();
			boolean autoInvoice = false;
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}
			// The target rows are the keys of the active map. Both the automatic and the manual
			// map are keyed by expense row id, so itemIds holds expense rows.
			if (autoInvoice) {
				Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(bill, "autoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceItemMap.keySet());
			}
			else {
				Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(bill, "nonAutoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceAndItemMap.keySet());
			}

			//当前配置范围内的差值抹平
			//修改差值
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			// The message is added before clearDifference runs, and clearDifference changes
			// nothing when the difference is above the tolerance. A message can therefore appear
			// with no row changed. With a tolerance of 0.05, a difference of 0.03 lowers row tax
			// by 0.03, while a difference of 0.10 is only reported.
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
			clearDifference(bill, difference, itemIds, invoiceBillMappingType);
		}
		return resultList;
	}

	/**
	 * 差额检查
	 *
	 * @param bill
	 * @param type
	 */

	@SdkDeprecated
	public static List<String> checkTaxAmount(DynamicObject bill, BillEntityType type) {
		// This older variant has no operation filter. It uses the uncached mapping methods and
		// clearDiffernce, which stops walking trips once the difference is used up.
		List<String> resultList = Lists.newArrayList();
		BigDecimal stdDifference = BigDecimal.ZERO;
		try {
			stdDifference = ErStdConfig.taxDifferenceClear();
		}
		catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",尾差:" + stdDifference);
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}
		//获取单据的税额合计、发票的税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("taxamount"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemTaxAmout = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmout = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmout + "， 发票税额总和：" + invoiceTaxAmout);
		if (invoiceTaxAmout.compareTo(itemTaxAmout) < 0) {
			BigDecimal difference = itemTaxAmout.subtract(invoiceTaxAmout);
			//取出发票对应的分录行
			Set<Long> itemIds = Sets.newHashSet();
			boolean autoInvoice = false;
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}
			if (autoInvoice) {
				Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceItemMap.keySet());
			}
			else {
				Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceAndItemMap.keySet());
			}
			//当前配置范围内的差值抹平
			//修改差值
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
			clearDiffernce(bill, difference, itemIds, type);
		}
		return resultList;
	}


	/**
	 * 差额检查
	 *
	 * @param bill
	 * @param type
	 */
	public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {
		List<String> resultList = Lists.newArrayList();
		// Runs only when tax difference validation is switched on in the config.
		if (!ErStdConfig.isTaxDifferenceValidate()) {
			return resultList;
		}
		//获取单据的可抵扣税额合计、发票的税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("deductibletax"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemOffsetTaxAmout = itemMap.get("deductibletax");
		BigDecimal invoiceOffsetTaxAmout = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用可抵扣税额总和： " + itemOffsetTaxAmout + "， 发票可抵扣税额总和：" + invoiceOffsetTaxAmout);
		// This check only reports and changes no row. It fires when deductible tax on linked
		// expenses exceeds invoice tax; 13.05 against 13.00 reports 0.05.
		if (invoiceOffsetTaxAmout.compareTo(itemOffsetTaxAmout) < 0) {
			BigDecimal difference = itemOffsetTaxAmout.subtract(invoiceOffsetTaxAmout);
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %2$s", "InvoiceUtils_18", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %s", bill.getString("billno"), difference));
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
		}
		return resultList;
	}


	@Deprecated
	public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, BillEntityType type, Set<String> keys) {
		// When the bill type has an automapinvoice field, both link tables are merged whatever the
		// flag's value; otherwise only the manual table is read. Ids are gathered into a set, so
		// each linked expense row is summed once.
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
		if (dataEntity.containsProperty("automapinvoice")) {
			invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		return getItemValue(dataEntity, itemIds, type, keys);
	}

	/**
	 * 获取费用汇总行指定的金额
	 * @param dataEntity
	 * @param type
	 * @param keys
	 * @return
     */
	public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap;
		if (dataEntity.containsProperty("automapinvoice")) {
			// Same merge as the deprecated variant, but both maps come from the InvoiceUtils2
			// caches under the given key names.
			invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfo");
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
		}
		else {
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
		}

		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		return getItemValue(dataEntity, itemIds, type, keys);
	}

	@Deprecated
	public static Map<String, BigDecimal> itemOfInvoice(IDataModel model, BillEntityType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
		// The model variant merges the same two maps and checks for the flag field with
		// getProperty instead of containsProperty.
		if (model.getProperty("automapinvoice") != null) {
			invoiceItemMap = autoMapInvoiceMappingInfo(model);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		return getItemValue(model, itemIds, type, keys);
	}

	/**
	 * Invoice head ids are collected from the values of both maps, and the requested invoice
	 * fields are summed over those heads. An invoice linked to several expense rows is counted
	 * once.
	 */
	public static Map<String, BigDecimal> invoiceInfo(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap;
		if (dataEntity.containsProperty("automapinvoice")) {
			invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfoCache");
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
		}
		else {
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		invoiceAndItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		return getInvoiceValue(dataEntity, invoiceItemEntryIds, keys);
	}

	public static Map<String,BigDecimal> invoiceInfo( DynamicObject dataEntity , BillEntityType type , Set<String> keys){
		Map<Long,Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long,Set<Long>> invoiceAndItemMap = new HashMap<>();
		if( dataEntity.containsProperty("automapinvoice")){
			invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice );
		});
		invoiceAndItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		return getInvoiceValue(dataEntity,invoiceItemEntryIds,keys);
	}

	@Deprecated
	public static Map<String,BigDecimal> invoiceInfo( IDataModel model , BillEntityType type , Set<String> keys){
		// This model variant reads only the map chosen by the flag value; a missing flag field
		// means the manual map.
		boolean autoInvoice = false;
		Map<Long,Set<Long>> invoiceItemMap;
		if( model.getProperty("automapinvoice") != null){
			autoInvoice = (Boolean)model.getValue("automapinvoice");
		}
		if( autoInvoice){
			invoiceItemMap = autoMapInvoiceMappingInfo(model);
		}
		else {
			invoiceItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		return getInvoiceValue(model,invoiceItemEntryIds,keys);
	}

	/**
	 * 获取费用行对应发票集合
	 * @param bill
	 * @param expenseId 费用行分录id
	 * @return
	 */
	public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId){
		// The flag's value decides the map, not just whether the field exists. A row with no links
		// gives an empty set, never null.
		Set<Long> invoiceSet = Sets.newHashSet();
		boolean autoInvoice = false;
		if (bill.containsProperty("automapinvoice")) {
			autoInvoice = bill.getBoolean("automapinvoice");
		}
		if (autoInvoice) {
			Set<Long> autoInvoiceSet = autoMapInvoiceMappingInfo(bill).get(expenseId);
			if(autoInvoiceSet != null){
				invoiceSet.addAll(autoInvoiceSet);
			}
		}
		else {
			Set<Long> nonAutoInvoiceSet = nonAutoMapInvoiceMappingInfo(bill).get(expenseId);
			if(nonAutoInvoiceSet != null){
				invoiceSet.addAll(nonAutoInvoiceSet);
			}
		}
		return invoiceSet;
	}

	/**
	 * 获取费用行对应发票ID集合(使用DataModelCache，DM模式下可用)
	 * @param dataModel DataModel
	 * @param expenseId 费用行ID
	 * @return
	 */
	public static Set<Long> mapInvoiceSetCache(IDataModel dataModel, Long expenseId){
		// The flag is cast from the model value, and the map comes from the InvoiceUtils2 cache
		// under the given key. The result is empty when the row has no links.
		Set<Long> invoiceSet = Sets.newHashSet();
		boolean autoInvoice = false;
		if (dataModel.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
		}
		if (autoInvoice) {
			Set<Long> autoInvoiceSet = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo").get(expenseId);
			if(autoInvoiceSet != null){
				invoiceSet.addAll(autoInvoiceSet);
			}
		}
		else {
			Set<Long> nonAutoInvoiceSet = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo").get(expenseId);
			if(nonAutoInvoiceSet != null){
				invoiceSet.addAll(nonAutoInvoiceSet);
			}
		}
		return invoiceSet;
	}


    /**
     * 自动匹配，按照发票维度
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        // Keys are expense row ids taken from itementryid, and values are invoice head ids taken
        // from invoiceheadentryid. Rows with itementryid 0 are skipped by getInvoiceItemColl.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid",
                "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        DynamicObjectCollection entryEntity = null;
        // For trip bills, split rows are looked at only when billkind is "1", and then only under
        // the first trip row. Other trip bills return the map without split rows.
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0)
                        .getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // Flagged child rows are grouped by the parent id stored as text in splitline. On
            // flagged rows splitline must hold a numeric id, because it is parsed with
            // Long.parseLong.
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            // Each child inherits its parent's invoice set. Parent 100 with invoices {7} and
            // children 101 and 102 whose splitline is "100" adds 101 -> {7} and 102 -> {7}, and
            // the children share the parent's Set object.
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    // 子单据自身的发票
                    for(Long pkValue : sonId_split) {
                        splitLine.put(pkValue, value);
                    }
                }
            });
            // The children are added after forEach has finished, because putting new keys into the
            // map while forEach runs over it would throw ConcurrentModificationException.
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
        // Same as the DynamicObject version, except that for billkind "1" the rows come from
        // model.getEntryEntity("entryentity") rather than from the first trip row.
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
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream()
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
        // Values are the ids of the invoiceitementry rows themselves, taken from the id field, so
        // callers can reach item-level rates and taxes. Split children inherit their parent's item
        // set as in autoMapInvoiceMappingInfo.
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
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream()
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
        // This is the reverse direction: invoice head id to expense row ids, built from the same
        // item link table.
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
            Map<Long, Set<Long>> parentId_curIdSet = entryEntity.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline")))
                    .collect(Collectors.groupingBy(expense -> Long.parseLong(expense.getString("splitline")),
                            Collectors.mapping(expense -> (Long)expense.getPkValue(), Collectors.toSet()))); // 父行id -> 拆分子行id
            // Child ids are added into an invoice's own value set when that set contains their
            // parent. Invoice 7 -> {100} becomes {100, 101, 102}. This changes sets in the
            // returned map, which is built fresh on each call.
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

    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        // The reverse of nonAutoMapInvoiceMappingInfo: invoice head id (invoiceentryid) to expense
        // row ids. Rows whose invoiceentryid is 0 are left out.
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
        // Guava's Objects.equal compares the boxed ids, so a null itemId causes no
        // NullPointerException.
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
        // Goes from the expense row to its linked invoice heads through the manual table, then to
        // every item row of those heads. A row with no links gives an empty list.
        Set<Long> invoiceIdsSet = nonAutoMapInvoiceMappingInfo(bill).get(itemId);
        return getInvoiceItemByInvoiceHeadIds(bill, invoiceIdsSet);
    }

    public static List<DynamicObject> getNonAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
        Set<Long> invoiceIdsSet = nonAutoMapInvoiceMappingInfo(model).get(itemId);
        return getInvoiceItemByInvoiceHeadIds(model, invoiceIdsSet);
    }
    
    /**
     * Returns invoice head rows, not item rows. The expense row's item links give head ids, and
     * those heads are then picked from invoiceentry.
     */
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
        return bill.getDynamicObjectCollection("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
            .collect(Collectors.toList());
    }

    /**
     * The model variant takes the head ids from the cached automatic map instead of scanning the
     * item table directly.
     */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        // 自动匹配：取费用行钩稽的发票分录
        Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");
        Set<Long> invoiceHeadIdSet = autoMapInvoiceMappingInfo.get(itemId);
        if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
            return new ArrayList<>();
        }
        return model.getEntryEntity("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
            .collect(Collectors.toList());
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
        return bill.getDynamicObjectCollection("invoiceentry").stream()
            .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue())).collect(Collectors.toList());
    }

    public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {
        Map<Long, Set<Long>> nonAutoInvoiceInfo = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        Set<Long> invoiceHeadIdSet = nonAutoInvoiceInfo.get(itemId);
        if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
            return new ArrayList<>();
        }
        return model.getEntryEntity("invoiceentry").stream()
                .filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue())).collect(Collectors.toList());
    }

    /**
     * 根据发票id获取对应的发票分录
     */
    public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(DynamicObject bill, Set<Long> invoiceIdsSet) {
        // A null id set, which is what a missing map key produces, gives an immutable empty list.
        if (invoiceIdsSet == null) {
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
        // Delegates to getExpenseItemByInvoiceHeadIds, which picks rows by bill type and link
        // mode, and keeps only the row ids.
        List<DetailExpenseModel> detailsModels = getExpenseItemByInvoiceHeadIds(view, invoiceIdsSet);
        return detailsModels.stream()
            .map(item -> (Long)item.getDynamicObject().getPkValue())
            .collect(Collectors.toSet());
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
        // remove(Object) drops only the first 0 in the list; further zeros and repeated ids stay.
        // A 0 itementryid means the item row has no expense row.
        expenseItemId.remove(0L);
        if (!CollectionUtils.isEmpty(expenseItemId)) {
            // If the named expense entry is missing or empty, the result is empty even though
            // matching ids were found.
            if (model.getEntryEntity(entryKey) == null || model.getEntryEntity(entryKey).isEmpty()) {
                return new ArrayList<>();
            }
            // Split child rows whose splitline names one of the found rows are appended. On
            // flagged rows splitline must be numeric.
            List<Long> invoiceFromParentPkValue = model.getEntryEntity(entryKey).stream()
                .filter(v -> v.getBoolean("invoicefromparent")
                    && expenseItemId.contains(Long.parseLong(v.getString("splitline"))))
                .map(v -> (Long)v.getPkValue())
                .collect(Collectors.toList());
            expenseItemId.addAll(invoiceFromParentPkValue);
        }
        return expenseItemId;
    }
    
    public static List<Long> getNonAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
        if (invoiceIdsSet == null) {
            return Collections.emptyList();
        }
        // An expense id can appear more than once in the result when it is linked to several of
        // the given invoices.
        return model.getEntryEntity("invoiceandexpense").stream()
            .filter(v -> invoiceIdsSet.contains(v.getLong("invoiceentryid")))
            .map(invoiceItem -> invoiceItem.getLong("expenseentryid"))
            .collect(Collectors.toList());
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

        // Despite the method's name, the result holds invoice head ids. An invoice is marked for
        // deletion only when it was linked to a removed expense row and no remaining non-zero
        // expense row still uses it.
        Set<Long> needDeleteInvocieIdSet = Sets.newHashSet();
        // 1. 删除费用项目的自动匹配的发票id
        Map<Long, Set<Long>> itemInvoiceMap = autoMapInvoiceMappingInfo(bill);
        // 求出已不存在的费用分录id
        Set<Long> deletedItemIds = itemInvoiceMap.keySet().stream()
            .filter(itemid -> !existItemEntryIds.contains(itemid)).collect(Collectors.toSet());
        // deletedItemIds 是费用id，这里转换为其匹配的发票id
        Set<Long> preDeleteInvocieIdSet = Sets.newHashSet();
        for (Map.Entry<Long, Set<Long>> entry : itemInvoiceMap.entrySet()) {
            if (deletedItemIds.contains(entry.getKey())) {
                preDeleteInvocieIdSet.addAll(entry.getValue());
            }
        }
        // 2. 发票仍关联其他未删除的费用分录时保留，否则删除
        Map<Long, Set<Long>> invoiceItemMap = autoMapItemMappingInfo(bill);
        for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
            Long key = entry.getKey(); // 发票分录id
           
            // Example: item 1 -> {10} and item 2 -> {10, 11}, with existing rows {2}. The removed
            // set is {1} and the candidates are {10}; invoice 10 still serves item 2, so nothing
            // is deleted. With no existing rows, both 10 and 11 are deleted.
            if (preDeleteInvocieIdSet.contains(key)) {
                Set<Long> otherItemIds = entry.getValue().stream()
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
        // Builds key -> set of values from one entry collection, so repeated pairs collapse into
        // one. Rows with key 0 are skipped, but a value may still be 0, and several callers strip
        // it afterwards.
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
            // The model variant also skips rows where the key reads as null.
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

/**
 * 发票相关的工具类
 *
 */

    /**
     * 获取发票分录信息 sum(字段)
     * 
     * @param model
     * @return
     */
    public static Map<String, BigDecimal> getInvoiceValue(IDataModel model, Set<Long> idSet, Set<String> keys) {
        // Every requested key gets an entry, and it is zero when no rows match. Only invoiceentry
        // rows whose id is in idSet are summed.
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = model.getEntryEntity("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    /**
     * 获取发票分录信息 sum(字段)
     * 
     * @param bill
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getInvoiceValue(DynamicObject bill, Set<Long> idSet, Set<String> keys) {
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    /**
     * 已废弃，返回空集合
     *
     * @param pEntry 费用明细分录
     * @param idSet
     * @param entryKey
     * @param key
     * @return
     */
    @Deprecated
    public static Map<String, BigDecimal> getExpenseItemValue(DynamicObject pEntry, Set<Long> idSet, String entryKey, String key) {
        return Maps.newHashMap();
    }

    /**
     * 获取分录下指定字段的统计信息
     *
     * @param itemColl 明细分录集合，包括发票、费用、交通明细等
     * @param idSet id集合，只统计该集合中的明细；为null时统计全部
     * @param key
     * @return
     */
    public static BigDecimal getAddBigDecimalValue(List<DynamicObject> itemColl, Set<Long> idSet, String key) {
        // A null idSet sums every row, and an empty collection or no matching row gives zero. The
        // summed field must be non-null on the matching rows, because values go straight into
        // BigDecimal::add.
        return itemColl.stream()
                .filter(itemEnty -> idSet == null ? true : idSet.contains(itemEnty.getPkValue()))
                .map(itemEnty -> itemEnty.getBigDecimal(key))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    /**
     * 已废弃，返回空集合
     * 
     * @param bill
     * @param idSet
     * @return
     */
    @Deprecated
    public static Map<String, BigDecimal> getTripItemValue(DynamicObject bill, Set<Long> idSet) {
        Map<String, BigDecimal> tripItemMap = Maps.newHashMap();

        return tripItemMap;
    }

    /**
     * 获取单据上明细entry多个字段的统计信息
     * 
     * @param bill
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        // For trip bills, rows from every trip are pooled before summing; other types read the
        // entry named by getItemKey. The idSet filter then keeps only the linked rows.
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = bill.getDynamicObjectCollection(type.getItemKey()).stream().collect(Collectors.toList());
        }
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, InvoiceBillMappingType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        // Rows come from the mapping type's getAllExpenseEntityEntities, and then go through the
        // same per-key sum and zero default as the enum variant.
        List<DynamicObject> itemColl = type.getAllExpenseEntityEntities(bill);
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * 获取单据上明细entry多个字段的统计信息
     * 
     * @param model
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getItemValue(IDataModel model, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = model.getEntryEntity("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = model.getEntryEntity(type.getItemKey()).stream().collect(Collectors.toList());
        }

        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * 费用明细税率为0时，按自动关联的发票明细回填税率、税额（发票明细税率全部相同时）
     *
     * @param dataEntity
     * @param expenseItem
     * @param invoiceList
     * @param itemIndex
     * @param parentIndex
     */
    @SdkDeprecated
    public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, IDataModel model, List<DynamicObject> invoiceList,
                               int itemIndex, int parentIndex) {
        // Same rule as refresh above: fill rate and tax only on a zero-rate row whose invoice
        // items all share one rate. Here the values are written with model.setValue at the given
        // row and parent position instead of being set on the object.
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                        .collect(Collectors.toList());
            }
            if (invoiceItemList.isEmpty()) {
                // 自动关联号码下未对应发票明细，无法预览税率、税额信息
            } else {
                // 预览发票明细对应的税率和税额
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // 1. 发票明细税率全部相同
                boolean present = invoiceItemList.stream()
                        .allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0);
                if (present) {
                    // 此处更新税率、税额
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils
                            .defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    model.setValue("taxrate", tax.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                    model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                }
            }
        }
    }

    /**
     * 按选中的发票信息分录和费用明细分录分摊税额，并回填费用明细的税率、税额。
     * 校验不通过时返回提示信息，否则返回空串。
     */
    public static String refreshTaxAmountShare(IDataModel model, long costCompanyId, List<Long> invoiceEntryIds, List<Long> selectedItemIds,
            BillEntityType type) {
        // The steps run in this order: reject a bill that exceeds its invoices, check the share
        // rule, validate the rates, decide whether the rate itself is written, compute each item's
        // share per selected invoice, then write rate and tax row by row.
        log.info("选中的发票信息分录ids:" + invoiceEntryIds + ", 选中的费用明细分录ids:" + selectedItemIds);
        DynamicObject bill = model.getDataEntity();

        // 是否超额校验
        List<String> result = checkAmount(model, type);
        if (!result.isEmpty()) {
            log.info("超额报销检查:" + result);
            return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
        }

        // 税额分摊类型
        String shareType = ErStdConfig.taxShareType();

        // Share types "2" and "3" let the selected expense amounts differ from the selected
        // invoice total. Any other type requires the two to be equal, so expenses of 100 against
        // invoices of 113 fail under it.
        boolean shareTax4ItemTatalAmountLessThaninvoice =
                StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ? true : false;

        // 选中的发票信息价税合计
        BigDecimal selectedInvoiceTotalAmount = getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()),
                Sets.newHashSet("totalamount")).get("totalamount");
        if (selectedInvoiceTotalAmount == null) {
            selectedInvoiceTotalAmount = BigDecimal.ZERO;
        }
        // 选中的费用明细 amountKey 合计
        BigDecimal selectedItemTotalAmount = getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type,
                Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
        if (selectedItemTotalAmount == null) {
            selectedItemTotalAmount = BigDecimal.ZERO;
        }
        if (!shareTax4ItemTatalAmountLessThaninvoice && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) != 0) {
            log.info("税额分摊规则检查 selectedItemTotalAmount:" + selectedItemTotalAmount + ", selectedInvoiceTotalAmount:" + selectedInvoiceTotalAmount
                    + ", shareType:" + shareType);
            return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
        }

        // 选中的发票信息分录的税率集合
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        // The rates are the alltaxrate strings of the selected invoice heads, and one string can
        // hold several rates joined by commas.
        Set<String> rateSet = invoiceItemColl.stream().filter(item -> invoiceEntryIds.contains(item.getPkValue()))
                .map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());
        log.info("发票信息税率rateSet: " + rateSet);
        boolean taxError = false;// 税率异常标识

        // 一对一或一对多且开启多税率分摊时，多税率也允许正常关联
        ItemInvoiceRelationEnum itemInvoiceRelationEnum = OffsetUtils.getItemInvoiceRelation(null, model, new HashSet<Long>(invoiceEntryIds));
        // Several rates are accepted only for one-to-one or one-to-many relations, and only when
        // invoicecloud.multitax.distribution is on.
        boolean isOneFor = itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForOne || itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForN;
        isOneFor = isOneFor && ErStdConfig.getBoolean("invoicecloud.multitax.distribution");
        if (rateSet.size() > 1 && !isOneFor) {
            log.info("发票信息存在多税率，不计算税额税额。");
            taxError = true;
        }
        // The first rate in the set stands for all of them. When several distinct rates remain,
        // either taxError is set or isOneForScene stops the rate from being written, unless
        // updateTaxrate later forces "0".
        String tax = rateSet.iterator().next();
        // 税率为空或税率格式错误
        boolean existBlacnk = rateSet.stream().anyMatch(m -> StringUtils.isBlank(m));
        // The pattern must match the whole string, and its class accepts digits, commas and '|'.
        // So "13" passes, "6,13" passes only in the one-to-one or one-to-many case, and "13%" or a
        // blank rate fails.
        if (existBlacnk || (StringUtils.contains(tax, ",") && !isOneFor) || !matches("[\\d|,]+", tax)) {
            log.info("税率格式错误。");
            taxError = true;
        }

        // 是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // With a rate error, no tax is shared. A message comes back only when non-deductible tax
        // is imported; otherwise the method returns an empty string without writing anything.
        if (taxError) {
            if (isImportNonDeductionTaxAmount) {
                return ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。", "InvoiceUtils_14",
                        "fi-er-business");
            }
            return "";
        }

        // When a one-to-one or one-to-many case has several rates, the rows keep their current
        // rates and only their tax amounts are updated.
        boolean isOneForScene = ((rateSet.size() > 1 || StringUtils.contains(tax, ",")) && isOneFor) ? true : false;// 是否一对一场景
        log.info("costCompanyId:" + costCompanyId + "   是否导入不可抵扣发票的税额 isImportNonDeductionTaxAmount: " + isImportNonDeductionTaxAmount);
        boolean updateTaxrate = false;// 是否更新税率
        // When non-deductible tax is not imported and the relation is not one-to-one, selected
        // invoices whose items are not all deductible force rate "0" onto the rows.
        if (!isImportNonDeductionTaxAmount && itemInvoiceRelationEnum != ItemInvoiceRelationEnum.IsOneForOne) {
            boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
            log.info("isAllOffset:" + isAllOffset);
            if (!isAllOffset) {
                tax = "0";
                updateTaxrate = true;
            }
        }

        // 获取关联的发票明细信息 <Long:id, Set<Long>:ids>
        Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : allInvoiceItemMap.entrySet()) {
            Set<Long> value = entry.getValue();
            // A link value set may contain 0 for a row with no expense id. It is removed before
            // sharing, and only the selected invoices are kept.
            value.remove(0L);
            Long key = entry.getKey();
            if (invoiceEntryIds.contains(key)) {
                invoiceItemMap.put(key, value);
            }
        }
        // map<费用明细ID, 分摊后的税额>
        Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();
        // Each selected invoice adds its share to the per-item totals, so an item linked to two
        // invoices receives the sum of both shares.
        for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
            computeTaxAmountShare(bill, itemIdAndTaxAmount, entry.getKey(), entry.getValue(), selectedInvoiceTotalAmount, type, costCompanyId);
        }
        log.info("关联税率 tax:" + tax);
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // The current trip row is moved to each parent in turn for the writes and then
            // restored, so the user's selected trip is the same afterwards.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int parentIndex = 0; parentIndex < tripColl.size(); parentIndex++) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                setTax(tripColl.get(parentIndex), type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, parentIndex);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        } else {
            setTax(bill, type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, 0);
        }
        return "";
    }

    /**
     * 
     * @param model
     * @param costCompany 费控主体
     * @param invoiceEntryIds
     * @param selectedItemIds
     * @param type
     * @return
     */
    @Deprecated
    public static String refreshTaxAmountShare(IDataModel model, DynamicObject costCompany, List<Long> invoiceEntryIds, List<Long> selectedItemIds,
            BillEntityType type) {
        // A null cost company returns an empty string and shares nothing; otherwise its primary
        // key is passed on as a long.
        if (costCompany != null) {
            return refreshTaxAmountShare(model, ErCommonUtils.getPk(costCompany.getPkValue()).longValue(), invoiceEntryIds, selectedItemIds, type);
        }
        return "";
    }

    private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, boolean updateTaxRate, String tax,
                               Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {
        // Rows with no computed share or with a zero amount are skipped. A rate string such as
        // "13" is written as BigDecimal 13.
        DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            DynamicObject item = items.get(itemIndex);
            Long id = (Long) item.getPkValue();
            BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(id + "  金额amount:" + amount + "  税额taxAmount:" + taxAmount);
            if (taxAmount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
                continue;
            }
            if (updateTaxRate) {
                model.setValue("taxrate", new BigDecimal(tax), itemIndex, parentIndex);
            }
            model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
            log.info("parentIndex: " + parentIndex + ", itemIndex : " + itemIndex + ", taxrate" + tax + ", taxamount" + taxAmount);
        }
    }

    private static void computeTaxAmountShare(DynamicObject bill, Map<Long, BigDecimal> itemIdAndTaxAmount, Long invoiceId, Set<Long> itemIdSets,
                                              BigDecimal selectedInvoiceTotalAmount, BillEntityType type, long costCompanyId) {
        // Handles one invoice head: find its tax, spread it over its linked expense rows in
        // proportion to their amounts, and add each row's part to itemIdAndTaxAmount.
        Set<Long> ids = Sets.newHashSet(invoiceId);
        Set<String> keys = Sets.newHashSet("taxamount_invoice");
        String shareType = ErStdConfig.taxShareType();// 分摊类型
        log.info("分摊类型shareType: " + shareType);
        boolean shouldComputeShareTax = StringUtils.equals(shareType, "2") ? true : false;
        boolean shouldClearOldTaxData = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ? true : false;
        Map<String, BigDecimal> invoiceInfo = getInvoiceValue(bill, ids, keys);
        // 单行发票税额
        BigDecimal invoiceTaxAmout = invoiceInfo.get("taxamount_invoice");

        // 是否导入不可抵扣发票的税额；不导入时只取可抵扣的发票明细税额
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // When non-deductible tax is not imported, only deductible invoice items count, so the
        // head's taxamount_invoice is replaced by the sum of their item taxes.
        if (!isImportNonDeductionTaxAmout) {
            DynamicObjectCollection invoiceItems = bill.getDynamicObjectCollection("invoiceitementry");
            invoiceTaxAmout =
                    InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems, invoiceId).map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
        }

        // 费用明细
        Map<Long, DynamicObject> allItemAmountMap = getAllItem(bill, type, itemIdSets);
        // write is true only when every linked row has zero tax. Unless the share type is "2" or
        // "3", an invoice with no linked rows, or with any row already taxed, is skipped entirely.
        boolean write = allItemAmountMap.values().stream().allMatch(item -> BigDecimal.ZERO.compareTo(item.getBigDecimal("taxamount")) == 0);
        // 分摊方式不为2或3时，只对未填过税额的明细分摊
        if (!shouldClearOldTaxData && (allItemAmountMap.isEmpty() || !write)) {
            return;
        }
        // 获取关联查询的费用明细总金额
        BigDecimal amountTotal = allItemAmountMap.values().stream().map(item -> item.getBigDecimal(type.getAmountKey())).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // A zero amount total would make the proportional division undefined, so such an invoice
        // contributes nothing.
        if (amountTotal == null || amountTotal.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // Type "2" first scales the invoice tax by the linked amount over the selected invoice
        // total, at 8 decimals. Tax 13 with 100 linked out of a selected 113 gives 11.50442478.
        if (shouldComputeShareTax) {
            // 当前行关联的发票税额 = 发票税额 * 关联费用明细金额合计 / 选中的发票价税合计(按比例分摊)
            invoiceTaxAmout = invoiceTaxAmout.multiply(amountTotal).divide(selectedInvoiceTotalAmount, 8, BigDecimal.ROUND_HALF_UP);
        }
        int size = allItemAmountMap.size();
        BigDecimal amountTemp = BigDecimal.ZERO;
        Map<Long, BigDecimal> allItemTaxAmountMap = Maps.newHashMapWithExpectedSize(size);
        for (Map.Entry<Long, DynamicObject> entry : allItemAmountMap.entrySet()) {
            DynamicObject item = entry.getValue();
            BigDecimal oldTaxAmount = item.getBigDecimal("taxamount");
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(entry.getKey() + "报销金额amount:" + amount + " 分摊前税额oldTaxAmount:" + oldTaxAmount);
            // Under share types other than "2" and "3", one row that already carries tax ends the
            // method before anything is added. The whole invoice is skipped, not just that row.
            if (!shouldClearOldTaxData && (oldTaxAmount == null || BigDecimal.ZERO.compareTo(oldTaxAmount) != 0)) {
                // 已有税额的明细不再分摊
                log.info(entry.getKey() + "关联后的单据税额不为空不分摊,且分摊方式不为2或3   不分摊");
                return;
            }
            DynamicObject currency = item.getDynamicObject("entrycurrency");
            // Precision defaults to 4 when the row has no currency; otherwise the currency's
            // amtprecision is used.
            int amtprecision = 4;// 默认精度
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
            // 金额占比 * 发票总税额 得到分摊至该费用明细的税额
            BigDecimal taxAmount = invoiceTaxAmout.multiply(amount).divide(amountTotal, amtprecision, BigDecimal.ROUND_HALF_UP);
            log.info(entry.getKey() + "报销金额amount:" + amount + " 分摊后税额taxAmount:" + taxAmount);
            // A share larger in absolute value than the row amount ends the method for this
            // invoice. Nothing from it has been added yet, because merging happens after the loop.
            if (taxAmount.abs().compareTo(amount.abs()) > 0) {
                // 分摊的税额超过费用明细金额时不分摊
                log.info(entry.getKey() + "amount:" + amount + "< taxAmount:" + taxAmount + "不分摊");
                return;
            }
            // The row reached when size has counted down to 1 takes the remainder, so the shares
            // add up exactly. Tax 13 over rows of 60 and 40 at precision 2 gives 7.80, then 13 -
            // 7.80 = 5.20. Which row takes the remainder follows the HashMap's iteration order.
            if (size == 1) {
                // 最后一行的税额 = 发票税额 - 前几行已分摊的税额，避免尾差
                taxAmount = invoiceTaxAmout.subtract(amountTemp);
                allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                log.info("一行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);

            } else {
                amountTemp = amountTemp.add(taxAmount);
                allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                size--;
                log.info("多行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);
            }
        }
        log.info("allItemTaxAmountMap:" + allItemTaxAmountMap);

        // 累加到费用明细的分摊税额（一个费用明细可能关联多张发票）
        allItemTaxAmountMap.forEach((key, value) -> {
            // A share from an earlier invoice for the same row is added to, not replaced.
            BigDecimal taxAmount = itemIdAndTaxAmount.get(key);
            if (taxAmount == null) {
                taxAmount = BigDecimal.ZERO;
            }
            taxAmount = taxAmount.add(value);
            itemIdAndTaxAmount.put(key, taxAmount);
            log.info("itemIdAndTaxAmount key:" + key + " taxAmount:" + taxAmount);
        });
    }

    private static Map<Long, DynamicObject> getAllItem(DynamicObject bill, BillEntityType type, Set<Long> itemIdSet) {
        // Returns the linked rows keyed by id, pooling all trips for trip bills, and id 0 is
        // dropped. Collectors.toMap throws IllegalStateException if one collection repeats an id.
        Map<Long, DynamicObject> allItem = Maps.newHashMap();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    allItem.putAll(items.stream().filter(item -> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item)));
                }
            }
        } else {
            allItem = bill.getDynamicObjectCollection(type.getItemKey()).stream().filter(item -> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item));
        }
        allItem.remove(0L);
        return allItem;
    }

    /**
     * @param dataEntity
     * @param invoiceEntryId
     * @return java.util.Set<java.lang.Long>
     * @description 通过发票分录id得到费用报销单明细项ID
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        // Unions the reverse automatic map (when the bill type has the flag field) with the
        // reverse manual map, then drops 0 ids. An invoice with no links gives an empty set.
        Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
        if (dataEntity.containsProperty("automapinvoice")) {
            // 发票行和费用行一对多
            invoiceItemMap = autoMapItemMappingInfo(dataEntity);
            // 发票行和费用明细行一对多
            invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        } else {
            // 发票行和费用明细行一对多
            invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        }
        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }
        return invoiceEntryIds.stream().filter(item -> !Objects.equals(item, 0L)).collect(Collectors.toSet());
    }

    /**
     * @param bill
     * @param difference
     * @param itemIds
     * @param type
     * @return void
     * @description 差额扣减
     */
    private static void clearDifference(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, InvoiceBillMappingType type) {
        // 无差额
        if (difference.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The field names differ by bill type. Trip rows keep the not-tax amount in notaxamount
        // and the approved amount in orientryappamount. Checking-pay rows have no approved key,
        // which sends refreshTaxAmount down its short path. Other bills use orientryamount and
        // expeapproveamount.
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        if (type == TripReimburseInvoiceMappingType.getInvoiceBillMappingType()) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject tripEntry : tripColl) {
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxamount");
                keyMap.put("item_approve_amount", "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");
                // The difference left after one trip is carried into the next, so tax is taken
                // from linked rows in trip order until it is used up. Trip totals are refreshed
                // for billkind "0" and for card-grid trip bills.
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // 行程更新
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName()))
                    refreshTrip(tripEntry);
            }
        } else {
            if (type == CheckingPayInvoiceMappingType.getInvoiceBillMappingType()) {
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxoriamount");
            } else {
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "orientryamount");
                keyMap.put("item_approve_amount", "expeapproveamount");
            }
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.expenseEntityKey);
            DynamicObject currency = bill.getDynamicObject("currency");
            clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
        }
    }

    /**
     * @param bill
     * @param difference
     * @param itemIds
     * @param type
     * @return void
     * @description 差额扣减
     */
    @Deprecated
    private static void clearDiffernce(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, BillEntityType type) {
        // Deprecated twin of clearDifference for the enum. It returns as soon as the difference
        // reaches zero, so later trips are not refreshed.
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject tripEntry : tripColl) {
                // 无差额
                if (difference.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxamount");
                keyMap.put("item_approve_amount", "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // 行程更新
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())) {
                    refreshTrip(tripEntry);
                }
            }
            return;
        }
        if (type == BillEntityType.CheckingPayBill) {
            keyMap.put("item_tax_amount", "taxamount");
            keyMap.put("item_not_tax_amount", "notaxoriamount");
        } else {
            keyMap.put("item_tax_amount", "taxamount");
            keyMap.put("item_not_tax_amount", "orientryamount");
            keyMap.put("item_approve_amount", "expeapproveamount");
        }
        DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.getItemKey());
        DynamicObject currency = bill.getDynamicObject("currency");
        clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
    }

    /**
     * @param entry
     * @param keyMap
     * @param difference
     * @param itemIds
     * @param currency
     * @param quoteTypeFieldName 报价方式字段名
     * @return java.math.BigDecimal
     */
    private static BigDecimal clearDifference(DynamicObjectCollection entry, Map<String, String> keyMap,
                                              BigDecimal difference, Set<Long> itemIds, DynamicObject currency,
                                              String quoteTypeFieldName, DynamicObject costCompany, DynamicObject company) {
        // The tolerance is read again. When the difference is above it, all rows are left
        // untouched and zero is returned, so callers that walk trips change no further rows.
        String key = keyMap.get("item_tax_amount");
        // 查找设置的值
        BigDecimal stdDifference = null;
        try {
            stdDifference = ErStdConfig.taxDifferenceClear();
        } catch (Exception e) {
            log.error("获取税额差值失败", e);
            return BigDecimal.ZERO;
        }
        log.info("税额抹平尾差：" + stdDifference);
        if (difference.compareTo(stdDifference) > 0) {
            return BigDecimal.ZERO;
        }
        int len = entry.size();
        // Rows are walked in entry order and only linked rows lose tax. A difference of 0.03 over
        // linked rows taxed 0.02 and 5.00 sets the first to 0 and the second to 4.99.
        for (int index = 0; index < len; index++) {
            DynamicObject item = entry.get(index);
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
            if (itemIds.contains(item.getPkValue())) {
                BigDecimal taxAmount = item.getBigDecimal(key);
                if (taxAmount.compareTo(difference) >= 0) {
                    item.set(key, taxAmount.subtract(difference));
                    difference = BigDecimal.ZERO;
                } else {
                    difference = difference.subtract(taxAmount);
                    item.set(key, BigDecimal.ZERO);
                }
                // Each linked row that was reached has its derived amounts recomputed from the new
                // tax, including a row taken down to zero.
                refreshTaxAmount(item, keyMap, currency, quoteTypeFieldName, costCompany, company);
            }
        }
        return difference;
    }

    private static void refreshTaxAmount(DynamicObject item, Map<String, String> keyMap, DynamicObject currency, String quoteType, DynamicObject costcompany, DynamicObject company) {
        // Without an approved-amount key (checking-pay rows), only the not-tax amount changes, as
        // actentryamount minus tax: 113 - 12.99 = 100.01.
        if (keyMap.get("item_approve_amount") == null) {
            BigDecimal taxAmount = item.getBigDecimal("taxamount");
            BigDecimal actentryamount = item.getBigDecimal("actentryamount");
            BigDecimal orientryamount = actentryamount.subtract(taxAmount);
            item.set(keyMap.get("item_not_tax_amount"), orientryamount);
            return;
        }
        int precision = currency.getInt("amtprecision");
        BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal expenseAmountAppOri = item.getBigDecimal(keyMap.get("item_approve_amount"));
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        boolean offset = item.getBoolean("offset");
        // The not-tax amount is the approved amount minus the new tax. For a deductible row,
        // deductibletax is set to the new tax and that value feeds the price formula.
        BigDecimal orientryamount = expenseAmountAppOri.subtract(taxAmount);
        if (offset) {
            offsetAmount = taxAmount;
            item.set("deductibletax", taxAmount);
        }
        // The row's amounts are updated through AmountChangeUtil for all fields before price and
        // curprice are recomputed.
        AmountChangeUtil.updateInOutAmount(item, costcompany, company, ChangeField.All);
        AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
        // Price comes from the configured approval formula applied to the approved amount, the
        // deductible tax and approvetax. curprice converts it with the row's exchange rate at the
        // bill currency's precision, and the quote type defaults to "0" when null.
        BigDecimal price = (BigDecimal) priceFormulaFunction.cal(expenseAmountAppOri, offsetAmount, approveTax);
        BigDecimal changeRate = item.getBigDecimal("exchangerate");
        String detailQuoteType = ObjectUtils.defaultIfNull(item.getString(quoteType), "0");
        BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
        item.set("curprice", curprice);
        item.set(keyMap.get("item_not_tax_amount"), orientryamount);
        item.set("price", price);
    }

    /**
     * @param tripEntry
     * @return void
     * @description 差额扣减后更新行程合计字段
     */
    private static void refreshTrip(DynamicObject tripEntry) {
        // Recomputes three trip totals from all of the trip's expense rows, not just the linked
        // ones, because the id set passed is null.
        List<DynamicObject> itemColl = tripEntry.getDynamicObjectCollection(BillEntityType.TripReimburse.getItemKey()).stream().collect(Collectors.toList());
        Map<String, String> keyMap = Maps.newHashMapWithExpectedSize(3);
        keyMap.put("notaxamounttotalori", "notaxamount");
        keyMap.put("taxamounttotalori", "taxamount");
        keyMap.put("pricetotal", "price");
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            BigDecimal value = getAddBigDecimalValue(itemColl, null, entry.getValue());
            tripEntry.set(entry.getKey(), value);
        }
    }

    public static Map<String, Map<Long, Object>> getInvoiceInfoOfItems(DynamicObject dataEntity, Set<String> keys, Set<Long> itemIds) {
        Set<Long> invoiceIds = getInvoiceIdsOfItems(dataEntity, itemIds);
        return getInvoiceInfo(dataEntity, keys, invoiceIds);
    }

    public static Set<Long> getInvoiceIdsOfItems(IDataModel model, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        // Unions both cached maps whatever the flag's value. Null or empty input gives an empty
        // set.
        if (itemIds == null || itemIds.isEmpty()) {
            return invoiceIds;
        }
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");
        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        for (Long itemId : itemIds) {
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    public static Set<Long> getInvoiceIdsOfItems(DynamicObject dataEntity, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        // This variant reads only the map chosen by the flag value, and only null input returns
        // early.
        if (itemIds == null) {
            return invoiceIds;
        }
        boolean autoInvoice = false;
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        Map<Long, Set<Long>> invoiceMappingInfo;
        if (autoInvoice) {
            invoiceMappingInfo = autoMapInvoiceMappingInfo(dataEntity);
        } else {
            invoiceMappingInfo = nonAutoMapInvoiceMappingInfo(dataEntity);
        }
        for (Long itemId : itemIds) {
            if (invoiceMappingInfo.get(itemId) != null) {
                invoiceIds.addAll(invoiceMappingInfo.get(itemId));
            }
        }
        return invoiceIds;
    }

    public static Map<String, Map<Long, Object>> getInvoiceInfo(DynamicObject dataEntity, Set<String> keys, Set<Long> invoiceIds) {
        // The result maps field name -> (invoice head id -> raw value). A field appears only if at
        // least one listed invoice is on the bill, and values are not summed.
        Map<String, Map<Long, Object>> invocieInfoMap = Maps.newHashMapWithExpectedSize(keys.size());

        final DynamicObjectCollection invoiceColl = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceColl) {
            Long invoiceId = ErCommonUtils.getPk(invoice);
            if (invoiceIds.contains(invoiceId)) {
                for (String key : keys) {
                    Map<Long, Object> valueMap = invocieInfoMap.get(key);
                    if (valueMap == null) {
                        valueMap = Maps.newHashMapWithExpectedSize(invoiceIds.size());
                        invocieInfoMap.put(key, valueMap);
                    }
                    Object value = invoice.get(key);
                    valueMap.put(invoiceId, value);
                }
            }
        }
        return invocieInfoMap;
    }

    @SdkDeprecated
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, boolean isTipsBeforeSubmit) {
        // Delegates with no invoice org, so a missing-config message falls back to the org id as
        // text.
        return checkBuyerNameAndTaxNo(bill, orgId, null, isTipsBeforeSubmit);
    }

    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject invoiceOrg, boolean isTipsBeforeSubmit) {
        // Builds messages about invoice cloud invoices: a missing config, duplicates within the
        // bill, invoices already used elsewhere, buyer name or tax number mismatches, and failed
        // verification. isTipsBeforeSubmit decides which control level each rule reports at.
        List<String> resultList = Lists.newArrayList();
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            return resultList;
        }

        Object invoiceFromObj = invoiceEntries.getDynamicObjectType().getProperty("invoicefrom");
        List<DynamicObject> invoiceCollection;
        // When the invoice rows have no invoicefrom field, every row counts as an invoice cloud
        // invoice.
        if (invoiceFromObj == null) {
            invoiceCollection = invoiceEntries.stream().collect(Collectors.toList());
        } else {
            invoiceCollection = invoiceEntries.stream().filter(t -> StringUtils.equals(t.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())).collect(Collectors.toList());
        }
        List<String> serialNos = invoiceCollection.stream().map(t -> t.getString("serialno")).collect(Collectors.toList());

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        log.info("校验发票抬头和税号 发票云配置:" + config);
        // Without a config for the org, only the submit check reports, and only when invoice cloud
        // invoices are present. The before-submit tip returns nothing.
        if (null == config) {
            // 未启用发票云配置时，提交含发票云发票的单据需要拦截
            if (!isTipsBeforeSubmit && !serialNos.isEmpty()) {
                String fmt = ResManager.loadKDString("该单据含有发票云导入的发票，但当前组织“%1$s”未启用发票云配置，无法提交。", "BillSavePlugin_9", "fi-er-opplugin");
                // The org name is used when it is available; otherwise the org id is shown.
                String name = invoiceOrg == null || invoiceOrg.getDataEntityType().getProperties().get("name") == null ? "" : invoiceOrg.getString("name");
                resultList.add(String.format(fmt, StringUtils.defaultIfBlank(name, orgId.toString())));
            }
            return resultList;
        }

        log.info("【发票云】提交校验 发票序列号：" + serialNos);

        // 判断发票序列号重复
        Set<String> seen = new HashSet<>();
        // Set.add returns false for a repeat, so the filter keeps repeated serials while seen
        // collects every distinct one. [s1, s2, s1] gives seen {s1, s2} and duplicates {s1}.
        Set<String> dupSerialNos = serialNos.stream().filter(t -> !seen.add(t)).collect(Collectors.toSet());
        // 发票序列号重复时，再判断发票分录中是否存在重复的发票号码
        if (!isTipsBeforeSubmit && dupSerialNos.size() > 0) {
            // On submit, repeated serials trigger a search for repeated invoice numbers among the
            // invoice cloud rows. The message names the repeated numbers if any exist, and the
            // repeated serials otherwise.
            List<String> invoiceNos = invoiceEntries.stream()
                    .filter(t -> StringUtils.equals(t.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue()))
                    .map(t -> t.getString("invoiceno"))
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Set<String> set = new HashSet<>(invoiceNos.size());
            Set<String> dup = new HashSet<>(1);
            for (String invoiceNo : invoiceNos) {
                if (set.contains(invoiceNo)) {
                    dup.add(invoiceNo);
                } else {
                    set.add(invoiceNo);
                }
            }
            // 没有重复的发票号码时，提示重复的发票序列号
            String fmt = ResManager.loadKDString("该单据发票分录存在重复发票（%1$s），请删除重复发票。", "BillSavePlugin_10", "fi-er-opplugin");
            resultList.add(String.format(fmt, String.join(",", dup.size() > 0 ? dup : dupSerialNos)));
        }
        String reimedCtrl = config.getReimedCi();
        String sameTaxNoCtrl = config.getTaxNumNotMatchCi();
        String sameTitleCtrl = config.getNameNotMatchCi();
        String sameNameCtrl = config.getBuyerNameLessEqual5Ci();
        String checkPassCtrl = config.getCheckNotPassCi();
        // When all five rules are set to no control, the database queries and row checks are
        // skipped.
        boolean allNoControl = NO_CONTROL.equalsIgnoreCase(reimedCtrl) && NO_CONTROL.equalsIgnoreCase(sameTaxNoCtrl) &&
                NO_CONTROL.equalsIgnoreCase(sameTitleCtrl) && NO_CONTROL.equalsIgnoreCase(sameNameCtrl) &&
                NO_CONTROL.equalsIgnoreCase(checkPassCtrl);
        if (allNoControl) {
            // 所有校验都不需要，也不需要查询物表
            return resultList;
        }
        // 判断该发票是否在单据已存在
        boolean isShowReimed = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(reimedCtrl) : STRICT_CONTROL.equalsIgnoreCase(reimedCtrl);
        // seen holds this bill's distinct serial numbers and drives the lookup in four bill
        // entities and in the billing pool. Bills with status A, D or H are left out of the bill
        // queries.
        if (isShowReimed && seen != null && CollectionUtils.isNotEmpty(seen)) {
            QFilter serialNoFilter = new QFilter("invoiceentry.serialno", "in", seen);
            // 排除指定状态的单据
            QFilter excludeBillStatusFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "D", "H"));
            QFilter[] qFilters = new QFilter[]{serialNoFilter, excludeBillStatusFilter};
            List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
            List<DuplicateInvoiceDo> dupFromDailyReim = queryDuplicateInvoices("er_dailyreimbursebill", ResManager.loadKDString("费用报销单", "BillSavePlugin_1", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromTripReim = queryDuplicateInvoices("er_tripreimbursebill", ResManager.loadKDString("差旅报销单", "BillSavePlugin_2", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromPubReim = queryDuplicateInvoices("er_publicreimbursebill", ResManager.loadKDString("对公报销单", "BillSavePlugin_3", "fi-er-opplugin"), qFilters);
            List<DuplicateInvoiceDo> dupFromNewTripReim = queryDuplicateInvoices("er_tripreimburse_cardgrid", ResManager.loadKDString("国内/国际差旅报销单", "BillSavePlugin_6", "fi-er-opplugin"), qFilters);
            //校验 报账数据/物表数据 也带入提交校验的重复范围里面
            QFilter billingPoolFilter = new QFilter("serialno", "in", seen);
            List<DuplicateInvoiceDo> dupFromBillingPool = queryDuplicateBillingPool(ResManager.loadKDString("账单", "EM-D-668706", "fi-er-opplugin"), new QFilter[]{billingPoolFilter});
            duplicateInvoiceDos.addAll(dupFromDailyReim);
            duplicateInvoiceDos.addAll(dupFromTripReim);
            duplicateInvoiceDos.addAll(dupFromPubReim);
            duplicateInvoiceDos.addAll(dupFromNewTripReim);
            duplicateInvoiceDos.addAll(dupFromBillingPool);

            // For billing pool rows that this bill references, their pool ids and linked entry ids
            // are collected, and duplicates carrying any of those entry ids are dropped.
            Object ispool = invoiceEntries.getDynamicObjectType().getProperty("ispool");
            if (ispool != null) {
                // 本单引用的物表主键
                List<Long> billingPooIds = invoiceCollection.stream().filter(t -> t.getBoolean("ispool")).map(t -> t.getLong("billingpoolid")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(billingPooIds)) {
                    QFilter multReimBillingPoolId = new QFilter("id", "in", billingPooIds);
                    Set<Long> multReimBillIds = queryMultReimBillingPool(new QFilter[]{multReimBillingPoolId});
                    // 去掉这些物表数据的重复校验记录
                    if (CollectionUtils.isNotEmpty(multReimBillIds)) {
                        duplicateInvoiceDos.removeIf(dupDo -> multReimBillIds.contains(dupDo.getEntryId()));
                    }
                }
            }
            // 剔除本单
            Set<Long> invoiceEntryIds = invoiceCollection.stream().map(t -> (Long) t.getPkValue()).collect(Collectors.toSet());
            // 重新组织提示
            List<DuplicateInvoiceDo> newAllDumpInvoiceDOs = duplicateInvoiceDos.stream().filter(v -> !invoiceEntryIds.contains(v.getEntryId())).collect(Collectors.toList());
            // Duplicates that are this bill's own invoice rows were removed just above. The rest
            // pass through a HashSet, so messages follow its iteration order, with one message per
            // distinct object.
            if(CollectionUtils.isNotEmpty(newAllDumpInvoiceDOs)){
                Set<DuplicateInvoiceDo> unique = new HashSet<>(newAllDumpInvoiceDOs);
                String fmt = ResManager.loadKDString("发票“%1$s”已被“%2$s”（%3$s）引用。", "BillSavePlugin_4", "fi-er-opplugin");
                for (DuplicateInvoiceDo dup : unique) {
                    String msg = String.format(fmt, dup.getInvoiceNo(), dup.getBillName(), dup.getBillNo());
                    resultList.add(msg);
                }
            }
        }

        // Each rule is active in the tip only at ONLY_SUGGEST and in the submit check only at
        // STRICT_CONTROL.
        boolean isShowTaxNo = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTaxNoCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTaxNoCtrl);
        boolean isShowName = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTitleCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTitleCtrl);
        boolean isShowPerson = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameNameCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameNameCtrl);
        boolean checkNotPassCi = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(checkPassCtrl) : STRICT_CONTROL.equalsIgnoreCase(checkPassCtrl);
        Set<String> invoiceCodePersonList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> checkNotPassList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());

        boolean hasValidatestProp = invoiceEntries.getDynamicObjectType().getProperty("ie_validatest") != null;

        for (DynamicObject invoice : invoiceEntries) {
            Object invoiceTypeObj = invoice.get("invoicetype");
            String invoiceType = "";
            if (invoiceTypeObj instanceof DynamicObject) {
                if (((DynamicObject) invoiceTypeObj).containsProperty("number")) {
                    invoiceType = ((DynamicObject) invoiceTypeObj).getString("number");
                }
            } else if (invoiceTypeObj instanceof String) {
                invoiceType = (String) invoiceTypeObj;
            }
            // Only invoice types in the VAT set are checked for title, tax number and
            // verification; the set is reloaded for each row.
            Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
            if (!vatInvoice.contains(invoiceType)) {
                continue;
            }
            String invoiceCode = invoice.getString("invoiceno");
            String personalInvoice = invoice.getString("personalinvoice");
            // Personal invoices (personalinvoice "1") are checked only against the personal title
            // rule. The company name and tax number checks apply to all other invoices.
            if (StringUtils.equals(personalInvoice, "1")) {
                // 个人发票，校验个人发票抬头配置
                if (isShowPerson && !NO_CONTROL.equalsIgnoreCase(sameNameCtrl)) {
                    invoiceCodePersonList.add(invoiceCode);
                }
            } else {
                // 非个人发票，校验抬头名称或税号
                List<InvoiceTitleTax> titleTaxList = config.getTitleTaxList();

                boolean sameName = true;
                if (isShowName) {
                    // The buyer name is normalised before it is compared with the configured firm
                    // names. Half-width brackets become full-width, and ordinary spaces, no-break
                    // spaces (160), zero-width spaces (8203) and ideographic spaces (12288) are
                    // removed, so "A (B) Co" becomes "A（B）Co".
                    String buyerName = invoice.getString("buyerorgname")
                            .replaceAll("\\(", "（")
                            .replaceAll("\\)", "）")
                            .replaceAll(" ", "")
                            .replaceAll(String.valueOf((char) 160), "")
                            .replaceAll(String.valueOf((char) 8203), "")
                            .replaceAll(String.valueOf((char) 12288), "");
                    sameName = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerName, t.getFirmName()));
                }
                boolean sameTaxNo = true;
                if (isShowTaxNo) {
                    String buyerTaxNo = invoice.getString("buyertaxno");
                    sameTaxNo = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerTaxNo, t.getTaxRegNum()));
                }
                // A failing invoice goes into exactly one list: both mismatched, tax number only,
                // or name only. A rule that is not active counts as matching.
                if (!sameTaxNo && !sameName) {
                    invoiceCodeNameTaxList.add(invoiceCode);
                } else if (!sameTaxNo) {
                    invoiceCodeTaxList.add(invoiceCode);
                } else if (!sameName) {
                    invoiceCodeNameList.add(invoiceCode);
                }
            }
            // The verification status is read only if the invoice entry has ie_validatest.
            if (hasValidatestProp && (checkNotPassCi && StringUtils.equals(invoice.getString("ie_validatest"), CheckStatus.NOT_OK.getValue()))) {
                checkNotPassList.add(invoiceCode);
            }
        }

        // 提示 :发票%1$s的抬头税号与企业的名称税号不一致。
        if (!invoiceCodeNameTaxList.isEmpty()) {
            // Each message kind lists its invoice numbers joined with full-width commas, in the
            // order of the hash set.
            String allTips = ResManager.loadKDString("发票%1$s的抬头税号与企业的名称税号不一致。", "InvoiceUtils_16", "fi-er-business");
            resultList.add(String.format(allTips, String.join("，", invoiceCodeNameTaxList)));
        }
        // 提示 : 发票“%1$s”抬头与企业名称不一致。
        if (!invoiceCodeNameList.isEmpty()) {
            String nameTips = ResManager.loadKDString("发票“%1$s”抬头与企业名称不一致。", "InvoiceUtils_19", "fi-er-business");
            resultList.add(String.format(nameTips, String.join("，", invoiceCodeNameList)));
        }
        // 提示:发票“%1$s”税号与企业税号不一致。
        if (!invoiceCodeTaxList.isEmpty()) {
            String taxTips = ResManager.loadKDString("发票“%1$s”税号与企业税号不一致。", "InvoiceUtils_21", "fi-er-business");
            resultList.add(String.format(taxTips, String.join("，", invoiceCodeTaxList)));
        }
        // 提示 : 个人发票%1$s抬头与企业名称不一致。
        if (!invoiceCodePersonList.isEmpty()) {
            String personTips = ResManager.loadKDString("个人发票%1$s抬头与企业名称不一致。", "InvoiceUtils_20", "fi-er-business");
            resultList.add(String.format(personTips, String.join("，", invoiceCodePersonList)));
        }
        if (!checkNotPassList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("发票“%1$s”查验不通过。", "InvoiceUtils_17", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", checkNotPassList)));
        }
        return resultList;
    }

    private static List<DuplicateInvoiceDo> queryDuplicateInvoices(String entityName, String billName, QFilter[] qFilters) {
        List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
        // Each row returned becomes one record, carrying the entry id that is later used to
        // exclude this bill's own rows. try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), entityName,
                "billno, invoiceentry.id entryid, invoiceentry.serialno serialno, invoiceentry.invoiceno invoiceno, invoiceentry.invoicecode invoicecode", qFilters, null)) {
            for (Row row : dataSet) {
                DuplicateInvoiceDo dumplicateInvoiceDO = new DuplicateInvoiceDo();
                dumplicateInvoiceDO.setBillNo(row.getString("billno"));
                dumplicateInvoiceDO.setEntryId(row.getLong("entryid"));
                dumplicateInvoiceDO.setBillName(billName);
                dumplicateInvoiceDO.setInvoiceNo(row.getString("invoiceno"));
                duplicateInvoiceDos.add(dumplicateInvoiceDO);
            }
        }
        return duplicateInvoiceDos;
    }

    /**
     * 根据账单提交校验条件查询物表数据及其引用单据的信息，引用单据名称按表单元名称替换
     */
    private static List<DuplicateInvoiceDo> queryDuplicateBillingPool(String billName, QFilter[] qFilters) {
        // Each pool row id is recorded once under the given bill name. Each non-zero relentryid
        // adds another record that names the referencing bill by its entity id, which is swapped
        // afterwards for the form's display name from bos_formmeta.
        List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
        Set<String> billEntityName = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), "er_billingpool",
                "billno, id, voucherentity.relbillid as relbillid, voucherentity.relbills as relbills, voucherentity.relentryid as entryid, " +
                        "voucherentity.entityid as entityid, serialno, invoiceno, invoicecode", qFilters, null)) {
            List<Long> hasDo = new ArrayList<>();
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // A pool row can come back once per voucher entry, and hasDo keeps it from being
                // recorded twice.
                if (!hasDo.contains(id)) {
                    // 物表数据只记录一次
                    hasDo.add(id);
                    DuplicateInvoiceDo billingPoolDo = new DuplicateInvoiceDo();
                    billingPoolDo.setBillNo(row.getString("billno"));
                    billingPoolDo.setEntryId(id);
                    billingPoolDo.setBillName(billName);
                    billingPoolDo.setInvoiceNo(row.getString("invoiceno"));
                    duplicateInvoiceDos.add(billingPoolDo);
                }

                Long entryId = row.getLong("entryid");
                if (entryId != null && entryId != 0) {
                    //存在重复单据信息
                    DuplicateInvoiceDo duplicateInvoiceDO = new DuplicateInvoiceDo();
                    duplicateInvoiceDO.setBillNo(row.getString("relbills"));
                    duplicateInvoiceDO.setEntryId(entryId);
                    duplicateInvoiceDO.setBillName(row.getString("entityid"));
                    billEntityName.add(row.getString("entityid"));
                    duplicateInvoiceDO.setInvoiceNo(row.getString("invoiceno"));
                    duplicateInvoiceDos.add(duplicateInvoiceDO);
                }
            }
        }
        // 加载表单元名称
        if (CollectionUtils.isNotEmpty(billEntityName)) {
            // An entity id not found in bos_formmeta keeps the raw entity id as its bill name.
            DynamicObject[] billEntityObj = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name", new QFilter[]{new QFilter("number", "in", billEntityName)});
            if (billEntityObj.length != 0) {
                Map<String, String> billEntityName_byNumber = new HashMap<>(billEntityObj.length);
                for (DynamicObject dynamicObject : billEntityObj) {
                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    billEntityName_byNumber.put(number, name);
                }
                for (DuplicateInvoiceDo duplicateInvoiceDo : duplicateInvoiceDos) {
                    String dupBillName = duplicateInvoiceDo.getBillName();
                    if (billEntityName_byNumber.containsKey(dupBillName)) {
                        duplicateInvoiceDo.setBillName(billEntityName_byNumber.get(dupBillName));
                    }
                }
            }
        }
        return duplicateInvoiceDos;
    }

    private static Set<Long> queryMultReimBillingPool(QFilter[] qFilters) {
        // Collects pool ids and their related entry ids, ignoring nulls and zeros. The finally
        // block closes the DataSet; if the loop threw, a failure during close is attached to the
        // original error as a suppressed exception.
        Set<Long> multReimBillIds = new HashSet();
        Throwable error = null;
        DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(), "er_billingpool", "id, voucherentity.relentryid as entryid, voucherentity.relbills as relbills", qFilters, (String)null);

        try {
            Iterator rowIterator = dataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                Long id = row.getLong("id");
                Long entryId = row.getLong("entryid");
                if (id != null && id != 0L) {
                    multReimBillIds.add(id);
                }

                if (entryId != null && entryId != 0L) {
                    multReimBillIds.add(entryId);
                }
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (dataSet != null) {
                if (error != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return multReimBillIds;
    }

    @SdkDeprecated
    public static void outLog(IDataModel model, String entryName, int[] indexs) {
        // A stack trace and the row indexes are logged only when billstatus is neither A nor D.
        // This records where deletions on bills in other states come from.
        String billStatus = (String)model.getValue("billstatus");
        if (!StringUtils.equals(billStatus, "A") && !StringUtils.equals(billStatus, "D")) {
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception(ResManager.loadKDString("非暂存状态输出删除分录的堆栈日志", "InvoiceUtils_3", "fi-er-business", new Object[0]))));
            log.info("分录标识：" + entryName + "，待删除的分录index：" + SerializationUtils.toJsonString(indexs));
        }
    }

    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(BeforeDeleteRowEventArgs e, IDataModel model) {
    }

    @Deprecated
    public static void outLogInfo(AfterDeleteRowEventArgs e, IDataModel model) {
    }

    @SdkDeprecated
    public static void outLogInfo(DynamicObject dataEntity) {
        // Daily and public bills log counts of expense, invoice and account rows. Trip and
        // card-grid trip bills log the trip count, per-trip expense counts and invoice and account
        // counts. Any other entity logs an empty line.
        String entityId = dataEntity.getDataEntityType().getName();
        StringBuilder sb = new StringBuilder();
        if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
                sb.append("the data of before bill calling save operation，tripentry：");
                sb.append(tripentry.size());
                StringBuilder sbEntity = new StringBuilder();
                sbEntity.append("the data of before bill calling save operation，tripentry detail：");

                int i;
                for(i = 0; i < tripentry.size(); ++i) {
                    sbEntity.append("index：");
                    sbEntity.append(i);
                    sbEntity.append("，");
                    sbEntity.append(tripentry.get(i).getDynamicObjectCollection("entryentity").size());
                }

                log.info(sbEntity.toString());
                DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                sb.append("the data of before bill calling save operation，invoiceentry：");
                sb.append(invoiceentry.size());
                DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
                sb.append("the data of before bill calling save operation，accountentry：");
                sb.append(accountentry.size());
            }
        } else {
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            sb.append("the data of before bill calling save operation, detail entries：");
            sb.append(expenseentryentity.size());
            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("，invoiceentry：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("，accountentry：");
            sb.append(accountentry.size());
        }

        log.info(sb.toString());
    }

    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(Set<Object> pkSet, MainEntityType billEntityType) {
    }

    @SdkDeprecated
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId) {
        // Card-grid trip bills and other entities skip the item refresh, but their invoice tax is
        // still reset below.
        String entityId = model.getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.TripReimburse);
        }

        costChangeRefreshInvoiceTaxAmount(model, costCompanyId);
    }

    private static void costChangeRefreshInvoiceTaxAmount(IDataModel model, long costCompanyId) {
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        DynamicObjectCollection invoiceEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
        if (!invoiceEntries.isEmpty() && !invoiceItemEntries.isEmpty()) {
            int i = 0;
            for(int length = invoiceEntries.size(); i < length; ++i) {
                DynamicObject invoiceEntry = invoiceEntries.get(i);
                Long pkValue = (Long)invoiceEntry.getPkValue();
                // Item rows are matched to the head by invoiceheadentryid, and the first matched
                // item decides whether the invoice counts as deductible.
                List<DynamicObject> list = (List)invoiceItemEntries.stream().filter((item) -> {
                    return pkValue.compareTo(item.getLong("invoiceheadentryid")) == 0;
                }).collect(Collectors.toList());
                DynamicObject invoiceItemEntry = null;
                if (CollectionUtils.isNotEmpty(list)) {
                    invoiceItemEntry = list.get(0);
                }

                if (invoiceItemEntry == null) {
                    log.info("fentryid :" + pkValue + " 不存在对应的发票明细");
                } else {
                    boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceItemOffset(invoiceItemEntry);
                    // Deductible invoices keep their values. For the rest, alltaxrate and
                    // taxamount_invoice are reset to blank and zero, unless non-deductible tax is
                    // imported for the new cost company, in which case both are rebuilt from the
                    // items.
                    if (!invoiceOffset) {
                        String allTaxRate = "";
                        BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
                        if (isImportNonDeductionTaxAmount) {
                            // Rates are formatted as percentages and a trailing ".0" is stripped.
                            // 0.13 formats as "13.0%" and becomes "13"; 0.065 formats as "6.5%"
                            // and becomes "6.5".
                            NumberFormat df = DecimalFormat.getPercentInstance();
                            df.setMinimumFractionDigits(1);
                            Set<String> taxRateSet = (Set)list.stream().map((invoiceItem) -> {
                                BigDecimal itemTaxRate = invoiceItem.getBigDecimal("invoiceitemtaxrate");
                                String format = df.format(itemTaxRate == null ? BigDecimal.ZERO : itemTaxRate);
                                return format.replaceAll("\\.*0*%", "");
                            }).collect(Collectors.toSet());
                            allTaxRate = taxRateSet.stream().collect(Collectors.joining(","));
                            invoiceTaxAmount = list.stream().map((invoiceItem) -> {
                                return invoiceItem.getBigDecimal("invoiceitemtaxamout");
                            }).reduce(BigDecimal.ZERO, BigDecimal::add);
                        }

                        model.setValue("alltaxrate", allTaxRate, i);
                        model.setValue("taxamount_invoice", invoiceTaxAmount, i);
                    }
                }
            }

        } else {
            log.info("发票信息或发票明细分录为空!");
        }
    }

    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId, BillEntityType type) {
        DynamicObject bill = model.getDataEntity(true);
        boolean autoInvoice = false;
        if (bill.containsProperty("automapinvoice")) {
            autoInvoice = bill.getBoolean("automapinvoice");
        }

        Map itemAutoMapInvoice;
        Map ivoiceNonAutoMapItem;
        // With automatic matching, each expense row's tax is recomputed from its linked invoice
        // items. Otherwise invoices are grouped by the set of expense rows they link to, and each
        // group is shared through refreshTaxAmountShare.
        if (autoInvoice) {
            itemAutoMapInvoice = autoMapInvoiceMappingInfo(bill);
            if (!itemAutoMapInvoice.isEmpty()) {
                refreshItem(model, costCompanyId, itemAutoMapInvoice, type);
            }
        } else {
            ivoiceNonAutoMapItem = nonAutoMapItemMapingInfo(bill);
            if (!ivoiceNonAutoMapItem.isEmpty()) {
                // group the invoices by the joined ids of the items they are mapped to
                Map<String, List<Long>> itemsAndInvoices = Maps.newHashMap();
                Iterator entryIterator = ivoiceNonAutoMapItem.entrySet().iterator();

                Map.Entry entry;
                String itemIds;
                List invoices;
                while(entryIterator.hasNext()) {
                    entry = (Map.Entry)entryIterator.next();
                    if (entry.getValue() != null && !((Set)entry.getValue()).isEmpty()) {
                        // Invoices with the same joined row ids form one group. Invoice 11 -> {1,
                        // 2} and invoice 12 -> {1, 2} both land under "1,2" and are shared
                        // together over rows 1 and 2.
                        itemIds = StringUtils.join((Iterable)entry.getValue(), ",");
                        invoices = (List)itemsAndInvoices.get(itemIds);
                        if (invoices == null) {
                            invoices = Lists.newArrayList();
                            itemsAndInvoices.put(itemIds, invoices);
                        }

                        invoices.add(entry.getKey());
                    }
                }

                entryIterator = itemsAndInvoices.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    entry = (Map.Entry)entryIterator.next();
                    itemIds = (String)entry.getKey();
                    List<Long> items = null;
                    // The joined key is split back into ids; a key holding a single id has no
                    // comma.
                    if (itemIds.contains(",")) {
                        items = (List)Arrays.stream(itemIds.split(",")).map((v) -> {
                            return Long.parseLong(v);
                        }).collect(Collectors.toList());
                    } else {
                        items = Lists.newArrayList(Long.parseLong(itemIds));
                    }

                    refreshTaxAmountShare(model, costCompanyId, (List)entry.getValue(), (List)items, type);
                }
            }
        }

    }

    public static void refreshItem(IDataModel model, long costCompanyId, Map<Long, Set<Long>> itemMapInvoice, BillEntityType type) {
        DynamicObject bill = model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // For trip bills, the current trip row is moved to each parent while its rows are
            // written and then restored. Other bills are refreshed at parent index 0.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");

            for(int parentIndex = 0; parentIndex < tripColl.size(); ++parentIndex) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                refreshItemTaxAndTaxAmount(bill, tripColl.get(parentIndex), type, itemMapInvoice, model, isImportNonDeductionTaxAmout, parentIndex);
            }

            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        } else {
            refreshItemTaxAndTaxAmount(bill, bill, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, 0);
        }

    }

    private static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type, Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex) {
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());

        for(int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
            refreshItemTaxAndTaxAmount(bill, entryParent, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, parentIndex, itemIndex);
        }

    }

    public static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type, Map<Long, Set<Long>> itemMapInvoice, IDataModel model, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        DynamicObject item = items.get(itemIndex);
        if (item != null) {
            Set<Long> invoiceHeadIds = (Set)itemMapInvoice.get(item.getPkValue());
            // Rows with no linked invoices are left unchanged.
            if (invoiceHeadIds != null) {
                BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                    return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                }).map((v) -> {
                    return v.getBigDecimal("invoiceitemtaxamout");
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal taxRate = BigDecimal.ZERO;
                Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                    return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                }).map((v) -> {
                    return v.getBigDecimal("invoiceitemtaxrate");
                }).collect(Collectors.toSet());
                // A rate is written only when all linked items share one rate; otherwise the rate
                // is zero.
                if (taxRates.size() == 1) {
                    taxRate = taxRates.iterator().next();
                }

                // When non-deductible tax is not imported, only the tax of deductible items is
                // kept. The rate drops to zero unless every item is deductible and their tax is
                // non-zero: a total of 13 with deductible tax 13 keeps the rate, while deductible
                // tax of 0 or 6 zeroes it.
                if (!isImportNonDeductionTaxAmout) {
                    Stream<DynamicObject> offsetInvoiceItem = InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds);
                    BigDecimal reInvoiceTaxAmount = offsetInvoiceItem.map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                        taxRate = BigDecimal.ZERO;
                    }

                    invoiceTaxAmout = reInvoiceTaxAmount;
                }

                // The item rate is multiplied by 100 on the way in, so 0.13 is written as 13.
                model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
            }
        }
    }

    /**
     * This header-level variant counts every invoice item on the bill and sets the header taxrate
     * and taxamount fields, with the same single-rate and deductible rules as the per-row version.
     */
    public static void refresh(IDataModel model, Long costCompanyId) {
        DynamicObject bill = model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream().map((v) -> {
            return v.getBigDecimal("invoiceitemtaxamout");
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().map((v) -> {
            return v.getBigDecimal("invoiceitemtaxrate");
        }).collect(Collectors.toSet());
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }

        if (!isImportNonDeductionTaxAmout) {
            BigDecimal reInvoiceTaxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry")).map((v) -> {
                return v.getBigDecimal("invoiceitemtaxamout");
            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                taxRate = BigDecimal.ZERO;
            }

            invoiceTaxAmout = reInvoiceTaxAmount;
        }

        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)));
        model.setValue("taxamount", invoiceTaxAmout);
    }

    public static void refreshItemTaxAndTaxAmount(IFormView view, DynamicObject item, Map<Long, Set<Long>> itemMapInvoice, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
        // Runs only for rows whose offset flag is set. When the parent page's model has
        // invoiceitementry, its matching items are added to the sums and rates as well.
        if (item != null) {
            Set<Long> invoiceHeadIds = (Set)itemMapInvoice.get(item.getPkValue());
            if (invoiceHeadIds != null) {
                IDataModel model = view.getModel();
                DynamicObject bill = view.getModel().getDataEntity(true);
                Boolean itemOffset = (Boolean)model.getValue("offset", itemIndex, parentIndex);
                if (itemOffset) {
                    BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                        return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                    }).map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal taxRate = BigDecimal.ZERO;
                    Set<BigDecimal> taxRates = (Set)bill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                        return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                    }).map((v) -> {
                        return v.getBigDecimal("invoiceitemtaxrate");
                    }).collect(Collectors.toSet());
                    // The parent view is fetched without plugins, only to read its invoice item
                    // rows.
                    IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                    if (parentView != null && parentView.getModel().getProperty("invoiceitementry") != null) {
                        DynamicObject headBill = parentView.getModel().getDataEntity(true);
                        if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                            invoiceTaxAmout = invoiceTaxAmout.add(headBill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                                return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                            }).map((v) -> {
                                return v.getBigDecimal("invoiceitemtaxamout");
                            }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                            taxRates.addAll((Collection)headBill.getDynamicObjectCollection("invoiceitementry").stream().filter((v) -> {
                                return invoiceHeadIds.contains(v.get("invoiceheadentryid"));
                            }).map((v) -> {
                                return v.getBigDecimal("invoiceitemtaxrate");
                            }).collect(Collectors.toSet()));
                        }
                    }

                    if (taxRates.size() == 1) {
                        taxRate = taxRates.iterator().next();
                    }

                    if (!isImportNonDeductionTaxAmout) {
                        BigDecimal reInvoiceTaxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds).map((v) -> {
                            return v.getBigDecimal("invoiceitemtaxamout");
                        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        if (parentView != null) {
                            DynamicObject headBill = parentView.getModel().getDataEntity(true);
                            if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                                reInvoiceTaxAmount = reInvoiceTaxAmount.add(InvoiceOffsetUtils.getOffsetInvoiceItem(headBill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds).map((v) -> {
                                    return v.getBigDecimal("invoiceitemtaxamout");
                                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                            }
                        }

                        if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                            taxRate = BigDecimal.ZERO;
                        }

                        invoiceTaxAmout = reInvoiceTaxAmount;
                    }

                    model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                    model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
                }
            }
        }
    }


    /**
     * 更新发票张数与发票合计金额标签
     *
     * @param view
     */
    @SdkDeprecated
    public static void updateInvoiceLabel(IFormView view) {
        // The count adds up each invoice row's count field rather than counting rows. The amount
        // is formatted in the invoice currency when a company is set, and with a null currency
        // otherwise.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Object company = view.getModel().getValue("company");
        DynamicObject currency = null;
        if (company != null) {
            Long currencyId = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
            QFilter[] qFilters = {new QFilter("id", "=", currencyId)};
            currency = QueryServiceHelper.queryOne("bd_currency", "id,number,sign, amtprecision", qFilters);
        }
        Label countLab = view.getControl("lbl_invoicecount");
        Label amountLab = view.getControl("lbl_totalamount");
        if (countLab != null) {
            countLab.setText(String.valueOf(invoiceCount));
        }
        if (amountLab != null) {
            String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, invoiceTotalAmount);
            amountLab.setText(formatMoneyByUser);
        }
    }

    /**
     * The rate follows the item only while the row's tax amount is zero, so a tax the user entered
     * keeps its rate.
     */
    public static void updateIfTaxAmountZero(IDataModel dataModel, BigDecimal taxRate, int rowIndex) {
        BigDecimal rowTaxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        boolean zero = BigDecimal.ZERO.compareTo(rowTaxAmount) == 0;
        if (zero) {
            dataModel.setValue("taxrate", taxRate, rowIndex);
        }
    }

    public static void updateTaxWhenItemChange(IFormView view, IDataModel dataModel, BigDecimal itemTaxRate, int rowIndex, int parentIndex) {
        // Applies only when both tax fields exist and the row was added by hand. A bill without an
        // itemfrom field counts all rows as manual.
        if (dataModel.getProperty("taxrate") != null && dataModel.getProperty("taxamount") != null) {
            String entityId = view.getEntityId();
            String itemFrom = ItemFrom.Manual.getValue();
            if (dataModel.getProperty("itemfrom") != null) {
                itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
            }
            //仅处理手工新增的费用行
            if (!StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                return;
            }
            boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
            // Non-taxpayers get rate 0. For non-trip bills the write uses only rowIndex.
            if (!isTaxPayer) {
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
                } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                } else {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                }
            } else {
                // 1、当税率为0、税额为0时：默认更新为费用项目的税率
                // 2、当税额不为0，以用户填写为准不予处理
                BigDecimal taxRate;
                BigDecimal taxAmount;
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                } else {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                }
                // A taxpayer's row takes the item rate only when both its rate and its tax are
                // zero.
                if (BigDecimal.ZERO.compareTo(taxRate) == 0 && BigDecimal.ZERO.compareTo(taxAmount) == 0) {
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex, parentIndex);
                    } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                    } else {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                    }
                }
            }
        }
    }

    public static void updateOffsetWhenItemChange(IFormView view, IDataModel dataModel, Boolean itemOffset, int rowIndex, int parentIndex) {
        String entityId = view.getEntityId();
        if (dataModel.getProperty("company") == null) {
            return;
        }
        // For reimbursement bills, offset ends up true only for a taxpayer whose item flag is set.
        // Manual rows also need the company's manual-expense-offset parameter, invoice cloud rows
        // also need their linked invoices to be deductible, and rows from any other source get
        // false.
        if (ErEntityTypeUtils.isReimBill(entityId)) {
            if (dataModel.getProperty("itemfrom") == null) {
                return;
            }
            boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
            String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
            boolean offset = false;
            if (ItemFrom.Manual.getValue().equals(itemFrom)) {
                //如果手工创建费用为是，则自动抵税
                DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
                Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset((Long) companyObj.getPkValue());
                if (offsetOfExpense) {
                    offset = isTaxPayer && itemOffset;
                }
            } else if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                DynamicObject entryEntity;
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                    entryEntity = dataModel.getEntryRowEntity("entryentity", rowIndex, parentIndex);
                } else {
                    entryEntity = dataModel.getEntryRowEntity("expenseentryentity", rowIndex, parentIndex);
                }
                Long tripItemEntryId = (Long) entryEntity.getPkValue();
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataModel, tripItemEntryId, view);
                offset = isTaxPayer && itemOffset && invoiceOffset;
            }
            // For reimbursement bills, offset is always written, so a row whose conditions fail is
            // reset to false.
            dataModel.setValue("offset", offset, rowIndex, parentIndex);
        } else if (ErEntityTypeUtils.isWithholdingBill(entityId)) {
            //如果手工创建费用为是，则自动抵税
            DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
            // Withholding bills copy the item's flag only when the company parameter is on;
            // otherwise offset is left as it was.
            Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset((Long) companyObj.getPkValue());
            if (offsetOfExpense) {
                dataModel.setValue("offset", itemOffset, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 根据发票云配置设置自动挂票字段的值
     *
     * @param model
     */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        // Without a config for the cost company the flag is forced to false; with one it is reset
        // to the field's default value. Nothing changes if the control is not on the view.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (model.getProperty("automapinvoice") != null) {
            FieldEdit control = (FieldEdit) view.getControl("automapinvoice");
            if (control != null) {
                BooleanProp property = (BooleanProp) control.getProperty();
                Object defaultValue = property.getDefaultValue();
                model.setValue("automapinvoice", config == null ? false : defaultValue);
            }
        }
    }

    /**
     * 构建查询发票明细的参数，费用承担公司未启用发票云时返回 null
     *
     * @param plugin
     * @param costCompany
     * @return
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany, Collection<String> serialNos) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        Long invoiceOrgId = ErCommonUtils.getPk(costCompany);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // When the company has no invoice cloud config, a tip is shown and null is returned, so
        // callers must check for null.
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "AbstractImportInvoicePlugin_10", "fi-er-formplugin"));
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Tax numbers and firm names are parallel lists separated by "=" and are paired by
        // position up to the shorter list. "T1=T2=T3" with "N1=N2" gives (T1,N1) and (T2,N2).
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * 根据费用分录主键获取从它拆分出的分录行集合
     *
     * @param model
     * @param expenseEntryId
     * @return
     */
    public static List<DynamicObject> getInvoiceFromThis(IDataModel model, Long expenseEntryId) {
        // Trip bills qualify only with billkind "1". Rows match when they are flagged as
        // inheriting invoices and their splitline text equals the parent id.
        List<DynamicObject> splitLine = new ArrayList<>();
        //差旅报销单的费用单据体 entryentity
        IDataEntityProperty tripEntry = model.getDataEntityType().getProperties().get("entryentity");
        //公共类型 单据体实体标识 expenseentryentity
        IDataEntityProperty expenseEntry = model.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection expenseEntryCollection = null;
        //1.差旅报销单
        if (tripEntry != null && "1".equals(model.getValue("billkind"))) {
            expenseEntryCollection = model.getEntryEntity("entryentity");
        } else if (expenseEntry != null) {
            expenseEntryCollection = model.getEntryEntity("expenseentryentity");
        }
        if (expenseEntryCollection != null) {
            splitLine = expenseEntryCollection.stream()
                    .filter(entry -> entry.getBoolean("invoicefromparent") && StringUtils.equals(entry.getString("splitline"), expenseEntryId.toString()))
                    .collect(Collectors.toList());
        }
        return splitLine;
    }

    /**
     * 非自动挂票场合下删除挂票关系
     *
     * @param model
     * @param expenseEntryId 费用项目单据体主键
     */
    public static void deleteNonAutoInvoice(IDataModel model, Set<Long> expenseEntryId) {
        DynamicObjectCollection nonAutoRelations = model.getEntryEntity("invoiceandexpense");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < nonAutoRelations.size(); i++) {
            DynamicObject dynamicObject = nonAutoRelations.get(i);
            if (expenseEntryId.contains(dynamicObject.getLong("expenseentryid"))) {
                // The index used is the smaller of the row's seq and its position, so a row with
                // seq 3 at position 2 is deleted at index 2.
                int index = dynamicObject.getInt("seq");
                indexs.add(Math.min(index, i));
            }
        }
        int[] collectIndex = indexs.stream().mapToInt(Integer::intValue).toArray();
        // The deletion runs between beginInit and endInit on the model.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", collectIndex);
        model.endInit();
    }

    /**
     * 非自动挂票场合下插入挂票关系
     *
     * @param model
     * @param expenseEntryId 费用项目单据体主键
     */
    public static void createNonAutoInvoice(IDataModel model, Long expenseEntryId, Set<Long> invoiceHeadIdSet) {
        // One link row per invoice head is created up front, then the rows are filled in the set's
        // iteration order. The serial number is copied only when the bill has invoiceexpserialno
        // and the invoice head is on the bill.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceHeadIdSet.size());
        DynamicObjectCollection invoiceentry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        Map<Object, String> relationMap = new HashMap<>();
        if (invoiceentry != null && invoiceentry.size() > 0) {
            for (int i = 0; i < invoiceentry.size(); i++) {
                relationMap.put(invoiceentry.get(i).getPkValue(), invoiceentry.get(i).getString("serialno"));
            }
        }
        int index = 0;
        model.beginInit();
        for (Long invoiceHeadId : invoiceHeadIdSet) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", invoiceHeadId, indexArr[index]);
            if (relationMap != null && !relationMap.isEmpty() && model.getProperty("invoiceexpserialno") != null && relationMap.get(invoiceHeadId) != null) {
                model.setValue("invoiceexpserialno", relationMap.get(invoiceHeadId), indexArr[index]);
            }
            index++;
        }
        model.endInit();
    }

    /**
     * 从缓存中获取费用项目与发票的关联关系
     *
     * @param view
     * @param model
     * @return
     */
    public static Map<Long, Set<Long>> getInvoiceMappingItemRelation(IFormView view, IDataModel model) {
        // Under both modes the direction is invoice -> expense rows, served from the InvoiceUtils2
        // caches.
        Map<Long, Set<Long>> relationMap;
        boolean autoMapInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoMapInvoice = (boolean) model.getValue("automapinvoice");
        }
        if (autoMapInvoice) {
            relationMap = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMap = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        return relationMap;
    }

    @Deprecated
    public static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view, Map<Long, Set<Long>> invoiceItemMap) {
        return null;
    }

    @Deprecated
    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        return null;
    }

    @Deprecated
    public static void clearCacheRelation() {
    }

    /**
     * 存在来自发票云的发票时禁用指定字段，否则启用
     *
     * @param view
     * @param fields 需要控制可用性的字段
     */
    public static void updateAutomapinvoiceEnable(IFormView view, String... fields) {
        // The fields are disabled while any invoice row comes from the invoice cloud and enabled
        // otherwise. A bill without an invoice entry is left alone.
        if (view.getModel().getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntrys = view.getModel().getEntryEntity("invoiceentry");
            boolean hasInvoice = invoiceEntrys != null && invoiceEntrys.stream()
                    .anyMatch(invoiceEntry -> StringUtils.equals(invoiceEntry.getString("invoicefrom"),
                            InvoiceFrom.InvoiceCloud.getValue()));
            view.setEnable(!hasInvoice, fields);
        }
    }

    /**
     * The whole string must match the pattern, and a successful match is logged.
     */
    private static boolean matches(String regex, String str) {
        // 使用 Pattern 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建与给定输入字符串匹配的 Matcher 对象
        Matcher matcher = pattern.matcher(str);
        // 判断整个字符串是否匹配
        boolean result = matcher.matches();
        if (result) {
            log.info("regex {} 匹配 : {} ", regex, matcher.group());
        }
        return result;
    }

    /**
     * 若发票币种与单据币种不一致或存在多种发票币种，则将 iscurrency 设为 true
     */
    public static void lockCurrency(IFormView view, Set<Long> invoiceCurrencySet) {
        IDataModel model = view.getModel();//获取model
        if (invoiceCurrencySet.isEmpty()) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");//获取币种
        Long invoiceCurrency = invoiceCurrencySet.iterator().next();
        // The bill currency is not locked when exactly one invoice currency equals it, for example
        // {5} on a bill whose currency id is 5. Any other non-empty set, such as two currencies or
        // one different currency, sets iscurrency when that field exists.
        if (invoiceCurrency.equals(currency.getPkValue()) && invoiceCurrencySet.size() == 1) {
            // 当发票币种与报销单币种一致，且发票币种类型只有一种时，不锁定单据币种
            return;
        }
        if (invoiceCurrencySet.size() >= 1) {
            if (model.getProperty("iscurrency") != null) {
                model.setValue("iscurrency", true);//设置iscurrency字段为true
            }
        }
    }

    /**
     * 根据自动找票开关设置界面字段显示隐藏
     */
    public static void toggleAutoMapInvoice(IFormView view, boolean isAutoMapInvoice) {
        // The manual matching buttons show only when automatic matching is off, and merge shows
        // only when it is on.
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno"});
        // 自动找票时隐藏发票找票
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry", "mapinvoicebyinvoicenoentr"});
        view.setVisible(isAutoMapInvoice, new String[]{"merge"});
        showSingleLineImportInvoice(view, isAutoMapInvoice);
    }


    /**
     * 导入发票相关按钮的显示控制
     */
    protected static void showSingleLineImportInvoice(IFormView view, Boolean invoiceSwitch) {
        String entryName = view.getEntityId();
        // Daily bills whose specialbill is "B" show selectinvoicenomerge1 in place of
        // selectinvoice.
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(!isShow && invoiceSwitch, new String[]{"selectinvoice"});
            view.setVisible(isShow && invoiceSwitch, new String[]{"selectinvoicenomerge1"});
        } else {
            view.setVisible(invoiceSwitch, new String[]{"selectinvoice"});
        }
        view.setVisible(invoiceSwitch, new String[]{"expenseimportinvoice"});
    }

    /**
     * 获取到发票等行信息，对发票的币种信息进行更新
     *
     * @param view
     * @param changeData
     */
    public static void changeInvoiceCurrency(IFormView view, ChangeData changeData) {
        // A currency change on one invoice row is passed on to every expense row linked to it, and
        // then to every invoice linked to those rows, so linked invoices and expenses end up
        // sharing one currency.
        IDataModel model = view.getModel();
        int rowIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        DynamicObject invoiceRow = model.getEntryRowEntity("invoiceentry", rowIndex, parentRowIndex);
        Long invoiceHeadId = (Long) invoiceRow.getPkValue();
        // 查询一下当前操作的发票被哪些费用行占用
        List<DetailExpenseModel> expenseItems = InvoiceUtils.getExpenseItemByInvoiceHeadIds(view, Collections.singleton(invoiceHeadId));
        if (model.getProperty("entrycurrency") != null) {
            // Returns early when the invoice has no linked rows. Nothing happens at all if
            // entrycurrency does not exist.
            if (expenseItems.isEmpty()) {
                return;
            }
            // 更改费用币种
            for (DetailExpenseModel expenseItem : expenseItems) {
                model.setValue("entrycurrency", changeData.getNewValue(), expenseItem.getRowIndex(), expenseItem.getParentIndex());
            }
            Set<Long> expenseItemIds = expenseItems.stream().map(item -> (Long) item.getDynamicObject().getPkValue())
                    .collect(Collectors.toSet());
            // 对应费用的所有发票
            Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(model, expenseItemIds);
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // 更改所有发票的币种为当前修改的币种
            for (int index = 0; index < invoiceEntry.size(); index++) {
                DynamicObject invoiceObj = invoiceEntry.get(index);
                if (invoiceIds.contains(invoiceObj.getPkValue())) {
                    // Each invoice write runs between beginInit and endInit, and the field is then
                    // refreshed on the view with updateView.
                    model.beginInit();
                    model.setValue("invoicecurrency", changeData.getNewValue(), index);
                    model.endInit();
                    view.updateView("invoicecurrency", index);
                }
            }
        }
    }


    public static List<DetailExpenseModel> getExpenseItemByInvoiceHeadIds(IFormView view, Set<Long> invoiceIdsSet) {
        // Finds the expense rows linked to the given invoice heads together with their row
        // positions. Trip and card-grid trip rows get their trip index as parent, and flat bills
        // get -1. Card-grid trips always use the manual table; the other types follow
        // automapinvoice.
        IDataModel model = view.getModel();
        boolean autoInvoice = false;
        if (model.getProperty("automapinvoice")!=null) {
            autoInvoice = (boolean) model.getValue("automapinvoice");
        }
        List<DetailExpenseModel> detailModels = new ArrayList<>();
        String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < expenseEntry.size(); index++) {
                    DynamicObject dynamicObject = expenseEntry.get(index);
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "expenseentryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, rowIndex, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if(ErEntityTypeUtils.isCheckingpayBill(entityId)){
            List<Long> expenseItemIds;
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection expenseEntry = model.getEntryEntity("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, rowIndex, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            List<Long> expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int index = 0; index < expenseEntry.size(); index++) {
                    DynamicObject dynamicObject = expenseEntry.get(index);
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        }
        return detailModels;
    }

    /**
     * 控制发票信息分录的删除图标显示与否
     */
    public static void invoiceDeletePageRule(IFormView view, boolean delete) {
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        log.info("控制发票信息分录的删除图标显示与否:{}", delete);
        boolean hasInvoiceEntry  =  model.getDataEntity(true).getDataEntityType().getProperties().containsKey("invoiceentry");
        if(!hasInvoiceEntry){
            return;
        }
        // delete true shows the done label and hides the delete label; false does the reverse.
        if (delete) {
            view.setVisible(Boolean.TRUE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.TRUE, new String[]{"lab_delete_invoice"});
        }
        if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            // Daily and public bills with withholding rows hide both labels and force delete mode
            // off.
            if (model.getEntryRowCount("withholdingentry") > 0) {
                view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
                view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
                delete = false;
            }
        }
        // The resulting mode is stored in the page cache, where isDeleting reads it.
        changeDeleteInvoiceStatus(pageCache, delete);
        int invoiceEntrySize = model.getEntryRowCount("invoiceentry");
        log.info("控制发票信息分录的删除图标 invoiceEntrySize {}", invoiceEntrySize);
        // With no invoice rows both labels are hidden, but the mode already stored is kept.
        if (0 == invoiceEntrySize) {
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
        }
        if (null == view.getControl("invoiceentry") || !((view.getControl("invoiceentry")) instanceof CardEntry)) {
            return;
        }
        CardEntry invoiceCard = (CardEntry) view.getControl("invoiceentry");
        log.info("控制发票信息分录的删除图标 invoiceCard {}", invoiceCard);
        if(null == invoiceCard){
            return;
        }
        // Each invoice card row's delete icon follows the mode; this applies only when
        // invoiceentry is shown as a card entry.
        for (int rowInvoiceEntryIndex = 0; rowInvoiceEntryIndex < invoiceEntrySize; rowInvoiceEntryIndex++) {
            invoiceCard.setChildVisible(delete, rowInvoiceEntryIndex, new String[]{"delinvoiceheadentry"});
        }
        Vector vector = view.getControl("vectorap111");
        log.info("控制发票信息分录的删除图标 SHOW_INVOICE_ENTRY {}",pageCache.get("show_invoice_entry") );
        // The show_invoice_entry cache entry decides both the arrow icon and whether the invoice
        // entry is visible.
        if(null != pageCache.get("show_invoice_entry")){
            vector.setFontClass("kdfont kdfont-zhankai4");
        }else {
            vector.setFontClass("kdfont kdfont-shouqi7");
        }
        log.info("控制发票信息分录的删除图标 null != this.getPageCache().get(SHOW_INVOICE_ENTRY) {}",null != pageCache.get("show_invoice_entry"));
        view.setVisible(null != pageCache.get("show_invoice_entry"), new String[]{"invoiceentry"});
    }

    private static void changeDeleteInvoiceStatus(IPageCache pageCache, boolean status) {
        pageCache.put("is_deleting_invoice", String.valueOf(status));
    }

    /**
     * A missing cache entry reads as false.
     */
    public static boolean isDeleting(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String status = pageCache.get("is_deleting_invoice");
        return Boolean.parseBoolean(status);
    }

    /**
     * 解绑 发票
     */
    public static void unbindInvoices(IDataModel dataModel, IFormView view, int rowInvoiceEntryIndexs) {
        try {
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObject selectedInvoiceEntry = null;

            DynamicObjectCollection expenseList = dataEntity.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry");
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");

            // When automatic matching is on, the automatic links are first turned into manual link
            // rows. The item links and split markers on expense rows are then cleared and the flag
            // is turned off, so the remaining invoices stay linked under manual mode.
            if (dataModel.getProperty("automapinvoice") != null && (boolean) dataModel.getValue("automapinvoice")
                    ) {
                //获取单据上的发票、支出明细映射关系
                Map<Long, List<PropBo>> invoiceItemMap = getAutoMapInvoiceMappingInfoCache(dataEntity, "getAutoMapInvoiceMappingInfoCache");
                // The thread cache entry is removed right after it is read, so a later call
                // rebuilds the map from the current rows instead of reusing this one.
                ThreadCache.remove("getAutoMapInvoiceMappingInfoCache");
                if (invoiceItemMap.isEmpty()) {
                    return;
                }
                for (Iterator iterator = invoiceItemMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    //构建映射关系 非平均
                    buildNonAutoInvoice(dataModel, (Long) entry.getKey(), (List) entry.getValue());
                }

                if (invoiceItemList != null && invoiceItemList.size() > 0) {
                    for (DynamicObject invoiceItem : invoiceItemList) {
                        invoiceItem.set("itementryid", 0);
                    }
                }

                if (expenseList != null && expenseList.size() > 0) {
                    for (DynamicObject expense : expenseList) {
                        expense.set("splitline", "");
                        expense.set("invoicefromparent", false);
                    }
                }
                dataModel.setValue("automapinvoice", false);
            }

            // The index is checked against the invoice count, and an index out of range deletes
            // nothing.
            if (invoiceEntry != null && invoiceEntry.size() - 1 >= rowInvoiceEntryIndexs) {
                selectedInvoiceEntry = invoiceEntry.get(rowInvoiceEntryIndexs);
            }

            if (selectedInvoiceEntry != null) {
                dataModel.deleteEntryRow("invoiceentry", rowInvoiceEntryIndexs);
            }
        } catch (Exception e) {
            // Any failure is shown to the user as a generic tip and logged, not rethrown.
            view.showTipNotification(ResManager.loadKDString("解绑过程发生异常，异常原因：代码报错。", "ErLoanBaseBillList_16"
                    , "fi-er-formplugin", new Object[0]
            ));
            log.error("解绑过程发生异常", e);
        }
    }

    //根据发票流水号获取发票和支出明细映射关系
    private static Map<Long, List<PropBo>> getAutoMapInvoiceMappingInfoCache(DynamicObject bill, String cacheKey) {

        // Maps each invoice head id to its serial number, keeping the first one seen, as the
        // fallback source of serials.
        Map<Long, String> invoiceIdAndSerialno = new HashMap<>();
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject dynamicObject : invoiceEntrys) {
            if (!invoiceIdAndSerialno.containsKey(dynamicObject.getPkValue())) {
                invoiceIdAndSerialno.put((Long) dynamicObject.getPkValue(), dynamicObject.getString("serialno"));
            }

        }
        Map<Long, List<PropBo>> invoiceItemMap =
                getChangeInvoiceItemCollCache(bill, invoiceIdAndSerialno, cacheKey);
        return invoiceItemMap;
    }

    public static Map<Long, List<PropBo>> getChangeInvoiceItemCollCache(DynamicObject bill, Map<Long, String> invoiceIdAndSerialno,String cacheKey) {

        // Returns the map cached in ThreadCache under cacheKey when there is one. Otherwise it
        // builds expense row id -> list of PropBo (invoice head id plus serial) and caches the map
        // only if it is not empty.
        Map<Long, List<PropBo>> invoiceItemMap = (Map) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        } else {
            invoiceItemMap = Maps.newHashMap();
            if (bill.containsProperty("invoiceitementry")) {
                DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceitementry");
                Iterator invoiceItemIterator = invoiceItemColl.iterator();

                invoiceItemLoop:
                while (true) {
                    // The inner do-while skips item rows whose itementryid is 0, and leaves the
                    // outer loop when the rows run out.
                    while (true) {
                        DynamicObject entry;
                        Long keyId;
                        List valueIds;
                        // 跳过未关联支出明细的发票明细
                        do {
                            if (!invoiceItemIterator.hasNext()) {
                                break invoiceItemLoop;
                            }

                            entry = (DynamicObject) invoiceItemIterator.next();
                            keyId = entry.getLong("itementryid");
                        } while (keyId == 0L);

                        valueIds = ((List) invoiceItemMap.get(keyId));
                        if (valueIds == null || valueIds.size() == 0) {
                            valueIds = Lists.newArrayList();
                            invoiceItemMap.put(keyId, valueIds);
                        }

                        PropBo propBo = new PropBo();
                        Long invoiceheadentryid = entry.getLong("invoiceheadentryid");
                        if (invoiceheadentryid != null && invoiceheadentryid != 0L) {
                            propBo.setInvoiceEntryId(invoiceheadentryid);
                        }

                        // The serial comes from the item row when it is set, and otherwise from
                        // the head's serial in invoiceIdAndSerialno.
                        String invoiceitemserialno = entry.getString("invoiceitemserialno");
                        if (!StringUtils.isEmpty(invoiceitemserialno)) {
                            propBo.setSerialNo(invoiceitemserialno);
                        } else if (invoiceIdAndSerialno != null && !invoiceIdAndSerialno.isEmpty()) {
                            if (!StringUtils.isEmpty((CharSequence) invoiceIdAndSerialno.get(invoiceheadentryid))) {
                                propBo.setSerialNo(invoiceIdAndSerialno.get(invoiceheadentryid));
                            }
                        }

                        valueIds.add(propBo);
                    }
                }
            }

            if (bill.containsProperty("expenseentryentity")) {
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                Iterator expenseIterator = expenseEntrys.iterator();

                while (expenseIterator.hasNext()) {
                    DynamicObject expenseEntry = (DynamicObject) expenseIterator.next();
                    Long keyId = (Long) expenseEntry.getPkValue();
                    // A split child row with a numeric splitline whose parent is in the map shares
                    // the parent's PropBo list, the same list object.
                    if (Boolean.TRUE.equals(expenseEntry.getBoolean("invoicefromparent")) && !StringUtils.isBlank(expenseEntry.getString("splitline")) && StringUtils.isNumeric(expenseEntry.getString("splitline")) && invoiceItemMap.containsKey(expenseEntry.getLong("splitline"))) {
                        invoiceItemMap.put(keyId, invoiceItemMap.get(expenseEntry.getLong("splitline")));
                    }
                }
            }

            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            } else {
                ThreadCache.put(cacheKey, invoiceItemMap);
                return invoiceItemMap;
            }

        }
    }

    /**
     * 创建发票和支出明细的映射关系
     */
    public static void buildMapinfo(IDataModel model, Set<Long> itemIds, List<PropBo> invoiceItemInfo) {
        // One link row is created for each pair of expense row and invoice, each separately, so 2
        // rows and 3 invoices give 6 rows.
        for (Long expenseEntryId : itemIds) {
            for (PropBo propBo : invoiceItemInfo) {
                int newRowIndex = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, newRowIndex);
                model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), newRowIndex);
                if (model.getProperty("invoiceexpserialno") != null) {
                    model.setValue("invoiceexpserialno", propBo.getSerialNo(), newRowIndex);
                }
            }
        }

    }

    /**
     * 创建发票和支出明细的映射关系[非平均分摊]
     */
    public static void buildNonAutoInvoice(IDataModel model, Long expenseEntryId, List<PropBo> invoiceItemInfo) {
        // All rows are created in one batch and filled in list order, writing the serial only when
        // the field exists.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceItemInfo.size());
        int index = 0;
        for (PropBo propBo : invoiceItemInfo) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), indexArr[index]);
            if (model.getProperty("invoiceexpserialno") != null) {
                model.setValue("invoiceexpserialno", propBo.getSerialNo(), indexArr[index]);
            }
            index++;
        }
    }

    /**
     * 解绑 发票AEF票务
     */
    public static String unbindInvoiceAefTicket(DynamicObject dataEntity) {
        // Reports the bill's invoices to the invoice cloud for each voucher. Current serials are
        // saved against each voucher, and serials that were on the stored bill but are gone now
        // are deleted from each voucher. The result is "ok" or the error code of the failing call.
        String res = "ok";
        List<String> serialNoArray = Lists.newArrayList();
        // 获取发票信息 分录
        DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<String> serialNoList = Lists.newArrayList();
        for (DynamicObject invoice : invoiceentry) {
            // 没有流水号的发票信息，不包含在内
            if (StringUtils.isEmpty(invoice.getString("serialno"))) {
                continue;
            }
            if (serialNoList.contains(invoice.getString("serialno"))) {
                continue;
            }
            serialNoList.add(invoice.getString("serialno"));
        }
        // The stored bill from the database gives the previous serials. Those still on the current
        // entity are skipped, so serialNoArray holds only the removed ones.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName(), "id,billno,costcompany,company,noinvoice,invoiceentry.id,invoiceentry.serialno");
        if (bill != null && bill.getDynamicObjectCollection("invoiceentry") != null && bill.getDynamicObjectCollection("invoiceentry").size() > 0) {
            // 获取数据库中单据的发票信息 分录
            DynamicObjectCollection invoiceentryHistory = bill.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceentryObject : invoiceentryHistory) {
                // 没有流水号的发票信息，不包含在内
                if (StringUtils.isEmpty(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                if (serialNoList.contains(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                if (serialNoArray.contains(invoiceentryObject.getString("serialno"))) {
                    continue;
                }
                serialNoArray.add(invoiceentryObject.getString("serialno"));
            }
        }
        // 得到歸屬公司id
        Long costCompanyId = 0L;
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        if (costCompany != null) {
            costCompanyId = (Long) costCompany.getPkValue();
        }
        // 单据id列表
        List<String> expemseIds = Lists.newArrayList();
        expemseIds.add(dataEntity.getPkValue().toString());
        // 查询单据关联的凭证
        QFilter idFilter = new QFilter("sourcebillid", "=", dataEntity.getPkValue());
        DynamicObjectCollection  voucherDaps = QueryServiceHelper.query("ai_daptracker", "billtype, sourcebillid, voucherid", new QFilter[]{idFilter});
        if (!serialNoList.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {

            // One save request is built, and its voucher info is replaced for each voucher before
            // the call.
            SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
            saveRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
            saveRequestParam.setExpenseIdArray(expemseIds);
            saveRequestParam.setSerialNoArray(serialNoList);
            saveRequestParam.setInvoiceOrgId(costCompanyId);
            for (DynamicObject voucherDap : voucherDaps) {
                // 获取凭证
                QFilter voucherIdFilter = new QFilter("id", "=", voucherDap.getLong("voucherid"));
                DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});
                // A voucher no longer found in gl_voucher is skipped.
                if (voucher == null) {
                    continue;
                }
                // 调用生成凭证接口
                SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
                voucherInfo.setVouchId(voucherDap.getString("voucherid"));
                voucherInfo.setVouchNo(voucher.getString("billno"));
                voucherInfo.setBusinessDate(voucher.getDate("bizdate"));
                voucherInfo.setPeriod(voucher.getString("period.number"));
                voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
                saveRequestParam.setVoucherInfo(voucherInfo);

                SaveVoucherResp saveVoucherResp = InvoiceService.getInstanceService().saveVoucherToInvoiceCloud(saveRequestParam, null);
                log.info("----调用生成凭证接口结果----{}", saveVoucherResp != null ? saveVoucherResp.getErrcode() : "null");
                // The first save reply with an error code other than "0000" ends the method with
                // that code. A null reply does not stop the loop.
                if (saveVoucherResp != null && !"0000".equals(saveVoucherResp.getErrcode())) {
                    res = saveVoucherResp.getErrcode();
                    return res;
                }
            }

        }

        // 对已从单据移除的发票调用删除凭证接口
        if (!serialNoArray.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {
            DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
            deleteRequestParam.setSerialNoArray(serialNoArray);
            deleteRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
            deleteRequestParam.setExpenseIdArray(expemseIds);
            deleteRequestParam.setInvoiceOrgId(costCompanyId);
            for (DynamicObject voucher : voucherDaps) {
                deleteRequestParam.setVouchId(voucher.getString("voucherid"));
                DeleteVoucherResp deleteVoucherResp = InvoiceService.getInstanceService().deleteVoucherInInvoiceCloud(deleteRequestParam, null);
                log.info("----调用删除凭证接口结果----{}", deleteVoucherResp != null ? deleteVoucherResp.getErrcode() : "null");
                // Delete failures do not stop the loop, and the code of the last failing call is
                // returned.
                if (deleteVoucherResp != null && !"0000".equals(deleteVoucherResp.getErrcode())) {
                    res = deleteVoucherResp.getErrcode();
                }
            }
        }
        return res;
    }
}
