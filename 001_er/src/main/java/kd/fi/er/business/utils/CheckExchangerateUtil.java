/*
 * Checks exchange rates on expense bills before submission. One overload asks the base-data
 * service whether a rate exists for a currency pair on a given day. The other scans a bill's entry
 * rows for foreign-currency lines whose rate is zero. The bill scan looks up, by entity type, a
 * static list of ExchangerateEntry records; each names an entry or entry.subentry path, its rate
 * field and its currency field, and the scan checks those collections row by row. Currency names
 * found in every collection are merged through ErrorMsgMap into sets keyed by rate value, and
 * getErrorMsg turns them into at most one message.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.common.EntityTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 这里面的业务单，需要校验汇率
 */
public class CheckExchangerateUtil {

    private static final Log logger = LogFactory.getLog(CheckExchangerateUtil.class);

    /**
     * 检查汇率
     *
     * @param company       公司
     * @param costCompany   核算公司
     * @param currency      本位币
     * @param entryCurrency 业务币别
     * @return boolean 参数不为空且汇率为空或为0时true，否则false
     */
    @SdkDeprecated
    public static boolean checkExchangerate(DynamicObject company, DynamicObject costCompany, DynamicObject currency, Object entryCurrency) {
        // Uses the current moment as the business date; the five-argument overload truncates it to
        // the day.
        return checkExchangerate(company, costCompany, currency, entryCurrency, new Date());
    }

    /**
     * 检查汇率
     *
     * @param company       公司
     * @param costCompany   核算公司
     * @param currency      本位币
     * @param entryCurrency 业务币别
     * @param bizDate       业务时间
     * @return boolean 参数不为空且汇率为空或为0时true，否则false
     */
    public static boolean checkExchangerate(DynamicObject company, DynamicObject costCompany, DynamicObject currency, Object entryCurrency, Date bizDate) {
        // costCompany is not checked here and is passed to the rate-table lookup as is. A true
        // result means the rate is missing, so null core arguments count as nothing to report.
        if (entryCurrency == null || currency == null || company == null) {
            return false;
        }
        Long targetCurrencyId = (Long) currency.getPkValue();
        Long exrateTableId = BaseCurrencyServiceHelper.getExrateTableId(company.getPkValue(), costCompany);
        // 汇率查询结果
        Map<String, Object> exchangeRateMap = new HashMap<>(2);
        // With no rate table the map stays empty, so exchangeRate below is null and the method
        // returns true.
        if (exrateTableId != null) {
            // Formatting and then reparsing drops the time of day, so 14:30 on a day becomes
            // midnight of that day and the lookup is by calendar date. On a parse error the
            // exception is only logged at debug level, and a null date is passed on.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateformat = format.format(bizDate);
            Date date = null;
            try {
                date = format.parse(dateformat);
            } catch (ParseException e) {
                logger.debug("date parse error", e);
            }
            exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(ErCommonUtils.getPk(entryCurrency), targetCurrencyId, exrateTableId, date);
        }
        BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
        // A zero rate is treated the same as a missing one.
        if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 检查单据
     *
     * @param dynamicObject 单据
     * @return 错误信息列表，无错误时为空
     */

    public static List<String> checkExchangetate(DynamicObject dynamicObject) {

        // At most one message is ever added, and it combines every currency found.
        List messages = new ArrayList<>(1);
        // A bill type with no header currency field, or a bill whose currency is empty, yields an
        // empty list and no rows are checked.
        IDataEntityProperty property = dynamicObject.getDataEntityType().getProperties().get("currency");
        if (property == null) {
            return messages;
        }

        Long currency = ErCommonUtils.getPk(property.getValueFast(dynamicObject));
        if (currency == null) {
            return messages;
        }

        // ErrorMsgMap unions the name sets put under the same key, so findings from every
        // configured entry and every parent row accumulate rather than overwrite each other.
        Map<Integer, Set<String>> r = new ErrorMsgMap(4);
        List<ExchangerateEntry> list = getExchangerate(dynamicObject.getDataEntityType().getName());
        for (ExchangerateEntry entry : list) {
            // 出差报销单billkind为1时，不校验行程分录
            if (ErEntityTypeUtils.isTripReimburseBill(dynamicObject.getDataEntityType().getName()) && "1".equals(dynamicObject.getString("billkind")) && entry.getEntryName().equals("tripentry")) {
                continue;
            }

            // A dotted name such as tripentry.entryentity gives the parent entry at index 0 and
            // its subentry at index 1.
            String[] entryNames = entry.getEntryName().split("\\.");
            DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection(entryNames[0]);
            if (entryCollection.size() == 0) {
                continue;
            }
            // The nested walk is used only when the path has two parts and the first parent row's
            // type has a subentry property. Otherwise the rate and currency fields are looked up
            // on the parent rows themselves.
            if (entryNames.length > 1 && entryCollection.get(0).getDataEntityType().getProperties().stream().filter(e -> e instanceof EntryProp).findFirst().isPresent()) {
                for (DynamicObject d : entryCollection) {
                    DynamicObjectCollection collection = d.getDynamicObjectCollection(entryNames[1]);
                    if (collection.size() == 0) {
                        continue;
                    }
                    // Field metadata is read from the first subentry row and applied to every row
                    // of that collection. If a field is missing, the per-collection check returns
                    // an empty map.
                    IDataEntityProperty dataEntityProperty = collection.get(0).getDataEntityType().getProperties().get(entry.getPropertyName());
                    IDataEntityProperty currencyProperty = collection.get(0).getDataEntityType().getProperties().get(entry.getEntryCurrency());
                    RefObject<String> refObject = new RefObject<>();
                    Map<Integer, Set<String>> result = checkExchangerate(currency, d.getDynamicObjectCollection(entryNames[1]), dataEntityProperty, currencyProperty, refObject);
                    for (Map.Entry<Integer, Set<String>> e : result.entrySet()) {
                        r.put(e.getKey(), e.getValue());
                    }
                }
                continue;
            }

            IDataEntityProperty dataEntityProperty = entryCollection.get(0).getDataEntityType().getProperties().get(entry.getPropertyName());
            IDataEntityProperty currencyProperty = entryCollection.get(0).getDataEntityType().getProperties().get(entry.getEntryCurrency());
            RefObject<String> refObject = new RefObject<>();
            Map<Integer, Set<String>> result = checkExchangerate(currency, entryCollection, dataEntityProperty, currencyProperty, refObject);
            for (Map.Entry<Integer, Set<String>> e : result.entrySet()) {
                r.put(e.getKey(), e.getValue());
            }
        }
        StringBuilder sb = getErrorMsg(r);
        if (sb.length() > 0) {
            // The closing text is appended only when at least one currency was found.
            sb.append(ResManager.loadKDString("汇率为0或1时不能提交。", "CheckExchangerateUtil_1", "fi-er-business"));
            messages.add(sb.toString());
        }
        return messages;
    }

    /**
     * Renders key 0 and then key 1. For each, the names are joined with 、 and followed by the
     * localized 汇率为%s text formatted with that key, and a trailing ， is added if anything was
     * written. For example, key 0 holding A and B gives A、B, then the rate text with 0, then ，.
     * Set iteration order decides the order of the names.
     */
    private static StringBuilder getErrorMsg(Map<Integer, Set<String>> result) {
        StringBuilder sb = new StringBuilder();
        if (result.get(0) != null && result.get(0).size() > 0) {
            sb.append(String.join("、", result.get(0).toArray(new String[0])));
            sb.append(String.format(ResManager.loadKDString("汇率为%s", "CheckExchangerateUtil_2", "fi-er-business"), 0));
        }
        if (result.get(1) != null && result.get(1).size() > 0) {
            sb.append(String.join("、", result.get(1).toArray(new String[0])));
            sb.append(String.format(ResManager.loadKDString("汇率为%s", "CheckExchangerateUtil_2", "fi-er-business"), 1));
        }
        if (sb.length() > 0) {
            sb.append("，");
        }
        return sb;
    }

    /**
     * Compares each row's currency with the bill currency and collects, under key 0, the names of
     * foreign currencies whose rate is exactly zero.
     */
    private static Map<Integer, Set<String>> checkExchangerate(Long currency,
                                                               DynamicObjectCollection collection,
                                                               IDataEntityProperty rateProperty,
                                                               IDataEntityProperty currencyProperty, RefObject refObject) {

        Map<Integer, Set<String>> result = new ErrorMsgMap(2);
        if (rateProperty == null || currencyProperty == null) {
            return result;
        }

        Set<String> zero = new HashSet(2);
        for (DynamicObject dynamicObject : collection) {
            Object rate = rateProperty.getValueFast(dynamicObject);
            Long entryCurrency = ErCommonUtils.getPk(currencyProperty.getValueFast(dynamicObject));
            // Rows in the bill's own currency or with no currency are skipped, so a zero rate on
            // them is not reported.
            if (entryCurrency == null || entryCurrency.equals(currency))
                continue;
            // compareTo ignores scale, so 0.000 counts as zero. Null rates are not reported.
            if (rate != null && BigDecimal.ZERO.compareTo((BigDecimal) rate) == 0) {
                // The name query runs for every matching row; the set only removes duplicate
                // names.
                zero.add(getCurrencyName(entryCurrency));
            }
        }
        if (zero.size() > 0) {
            result.put(0, zero);
        }
        return result;
    }

    /**
     * Returns an empty string when no bd_currency record matches the id.
     */
    private static String getCurrencyName(Long entryCurrency) {
        DynamicObject entryCur = QueryServiceHelper.queryOne("bd_currency", "name", new QFilter[]{new QFilter("id", "=", entryCurrency)});
        if (entryCur != null) {
            return entryCur.getString("name");
        }
        return "";
    }


    /**
     * Returns the stored list itself, which may be shared by several bill types or be an immutable
     * singleton list, so callers must not modify it. Unknown types get a fresh empty list.
     */
    public static List<ExchangerateEntry> getExchangerate(String entityId) {
        EntityTypeEnum entityTypeEnum = ErEntityTypeUtils.getEntityType(entityId);
        return map.get(entityTypeEnum) == null ? new ArrayList<>() : map.get(entityTypeEnum);
    }

    /**
     * One check target: the entry collection name or parent.child path, the name of its rate
     * field, and the name of its currency field.
     */
    static class ExchangerateEntry {

        private String entryName;
        private String propertyName;
        private String entryCurrency;

        public ExchangerateEntry(String entryName, String propertyName, String entryCurrency) {
            this.entryName = entryName;
            this.propertyName = propertyName;
            this.entryCurrency = entryCurrency;
        }

        public String getEntryName() {
            return entryName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getEntryCurrency() {
            return entryCurrency;
        }
    }

    /**
     * Static configuration from bill entity type to the entries it checks, filled once in the
     * static block below.
     */
    private static final HashMap<Object, List<ExchangerateEntry>> map = new HashMap<>(18);

    static {

        ExchangerateEntry accountentry = new ExchangerateEntry("accountentry", "accexchangerate", "accountcurrency");
        ExchangerateEntry tripentry = new ExchangerateEntry("tripentry", "tripexchangerate", "tripcurrency");
        ExchangerateEntry expenseentryentity = new ExchangerateEntry("expenseentryentity", "exchangerate", "entrycurrency");
        // Nested subentry of tripentry, handled by the two-level walk in checkExchangetate.
        ExchangerateEntry entry = new ExchangerateEntry("tripentry.entryentity", "exchangerate", "entrycurrency");
        // 出差申请单
        List tripList = new ArrayList<>(2);
        tripList.add(accountentry);
        tripList.add(tripentry);
        map.put(EntityTypeEnum.TRIPREQBILL, tripList);
        // 出差报销单
        List tripreimburseList = new ArrayList<>(3);
        tripreimburseList.add(accountentry);
        tripreimburseList.add(tripentry);
        tripreimburseList.add(entry);
        map.put(EntityTypeEnum.TRIPREIMBURSEBILL, tripreimburseList);

        // 出差报销单（卡片式）
        List newTripreimburseList = new ArrayList<>(3);
        newTripreimburseList.add(accountentry);
        newTripreimburseList.add(entry);
        map.put(EntityTypeEnum.TRIPREIMBURSE_CARDGRID, newTripreimburseList);

        // 日常费用申请单[费用申请]
        map.put(EntityTypeEnum.DAILYAPPLYBILL, Collections.singletonList(expenseentryentity));
        // 因公借款单
        List dailyLoanBill = new ArrayList<>(2);
        // This same list object is reused for daily reimburse, prepay and apply-pay bills, so all
        // four types check accountentry and expenseentryentity.
        dailyLoanBill.add(accountentry);
        dailyLoanBill.add(expenseentryentity);
        map.put(EntityTypeEnum.DAILYLOANBILL, dailyLoanBill);
        // 日常费用报销单
        map.put(EntityTypeEnum.DAILYREIMBURSEBILL, dailyLoanBill);
        ExchangerateEntry assetentry = new ExchangerateEntry("assetentry", "assetexchangerate", "assetcurrency");
        // 对公报销单
        List list = new ArrayList<>(3);
        // Copies the shared list's contents, so adding assetentry here affects only public
        // reimburse bills.
        list.addAll(dailyLoanBill);
        list.add(assetentry);
        map.put(EntityTypeEnum.PUBLICREIMBURSEBILL, list);

        // 还款单
        List repaymentList = new ArrayList<>(2);
        // Repayment rows use their own rate field but share the currency field name
        // accountcurrency.
        repaymentList.add(new ExchangerateEntry("repaymententry", "repayexchangerate", "accountcurrency"));
        map.put(EntityTypeEnum.REPAYMENTBILL, repaymentList);
        // 预付单
        map.put(EntityTypeEnum.PREPAYBILL, dailyLoanBill);
        // 专项费用申请单
        map.put(EntityTypeEnum.APPLYPROJECTBILL, Collections.singletonList(expenseentryentity));
        // 预提费用申请单
        map.put(EntityTypeEnum.WITHHOLDINGBILL, Collections.singletonList(expenseentryentity));
        // 申请支付申请单
        map.put(EntityTypeEnum.ER_APPLYPAYBILL, dailyLoanBill);
        // 费报费用预估单
        map.put(EntityTypeEnum.COSTESTIMATEBILL, Collections.singletonList(expenseentryentity));
        // 费报费用分摊单
        map.put(EntityTypeEnum.EXPENSESHAREBILL, Collections.singletonList(expenseentryentity));
    }

    /**
     * HashMap whose put merges sets instead of replacing them.
     */
    private static class ErrorMsgMap extends HashMap {

        public ErrorMsgMap(int c) {
            super(c);
        }

        @Override
        public Object put(Object key, Object value) {
            // If a Set is already stored and the new value is a HashSet, the new elements are
            // added to the stored set; for example, {A} followed by put of {B} leaves {A, B} under
            // the key. Otherwise the value replaces the entry. The argument is returned, not the
            // previous value.
            Object v = this.get(key);
            if (v instanceof Set && value instanceof HashSet) {
                ((Set) v).addAll((Collection) value);
            } else {
                super.put(key, value);
            }
            return value;
        }
    }
}
