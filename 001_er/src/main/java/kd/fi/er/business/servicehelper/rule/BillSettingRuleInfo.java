/*
 * Loads the enabled er_bill_setting record that matches a bill type, company and one control-field
 * value, falling back to a base bill type when nothing matches, and turns its entry rows into
 * lookups. getInstance builds the object and returns null unless a record was found and init ran.
 * init reads each entry row into custom captions, hidden and must-input fields grouped by entry
 * name, unconditional lock fields, and conditional locks. The JSON conditions of those locks also
 * fill a reverse index from tested field to locked field. getAllHiddenMultiMap is a static path
 * that merges hidden fields across all matching settings.
 */
package kd.fi.er.business.servicehelper.rule;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Maps;

public class BillSettingRuleInfo {
    private static Log logger = LogFactory.getLog(BillSettingRuleInfo.class);

    private static final String FIELDNUMBER = "fieldnumber";
    public static final String HEAD = "head";

    /**
     * The single er_bill_setting record this instance was built from. It is null when none
     * matched; init then never runs and the maps it builds stay null.
     */
    private DynamicObject billSetting;

    private Long companyid;
    private String billtype;

    private ILocaleString formTitle;
    /**
     * key : 字段标识
     * value : 自定义名称
     */
    private Map<String/* 字段标识 */, ILocaleString> fieldCaptionMap;

    /**
     * key: 分录标识（表头为 head）
     * value: 字段标识
     */

    private ArrayListMultimap<String, String> hiddenMultiMap = ArrayListMultimap.create();
    private ArrayListMultimap<String, MustInputField> mustInputMultiMap = ArrayListMultimap.create();
    private Set<String> lockSets;
    private Map<String/* field */, LockConditionInfo> lockMap;

    /**
     * 根据effictiveField找到相应的锁定规则
     * k: effictiveField v: fieldKey集合
     */
    private Map<String/*effictiveField*/, Set<String>/*fieldKey*/> indexMap = Maps.newHashMapWithExpectedSize(16);

    private Set<String> effictiveFields;


    /**
     * Pairs a must-input field name, after BillSettingRuleUtil.getRealFieldName, with the entry
     * row's diyname string.
     */
    static class MustInputField {
        private String field;
        private String diyname;
        public MustInputField(String field, String diyname) {
            this.field = field;
            this.diyname = diyname;
        }
        public String getField() {
            return field;
        }
        public String getDiyname() {
            return diyname;
        }
    }

    /**
     * One conditional lock: the locked field, its condition expression and JSON, plus the field
     * names tested by the filter rows of the JSON condition.
     */
    static class LockConditionInfo {

        private String fieldKey = null;

        private String lockconditionexpr = null;

        private String lockConditionJson = null;

        private List<String> effictiveFields;

        public LockConditionInfo(String fieldKey, String lockconditionexpr, String lockConditionJson,
            Map<String/*effictiveField*/, Set<String>/*fieldKey*/> indexMap) {
            this.fieldKey = fieldKey;
            this.lockconditionexpr = lockconditionexpr;
            this.lockConditionJson = lockConditionJson;
            // The JSON is parsed as a FilterCondition. Each filter row's field name becomes an
            // effective field and, through the shared indexMap, points back to this fieldKey, so
            // one indexMap key can hold several locked fields.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(lockConditionJson, FilterCondition.class);
            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            effictiveFields = Lists.newArrayListWithExpectedSize(filterRows.size());
            for (SimpleFilterRow filterRow : filterRows) {
                effictiveFields.add(filterRow.getFieldName());
                Set<String> fieldKeys = indexMap.get(filterRow.getFieldName());
                if (fieldKeys == null) {
                    fieldKeys = Sets.newHashSetWithExpectedSize(4);
                    indexMap.put(filterRow.getFieldName(), fieldKeys);
                }
                fieldKeys.add(fieldKey);
            }
        }

        public List<String> getEffictiveFields() {
            return effictiveFields;
        }

        public String getLockconditionexpr() {
            return lockconditionexpr;
        }

        public String getLockConditionJson() {
            return lockConditionJson;
        }

        public String getFieldKey() {
            return fieldKey;
        }
    }

    /**
     * Set to true only at the end of init; getInstance returns null while it stays false.
     */
    private boolean hasInit = false;

    /**
     *
     * @param reimbursetype  报销类型
     * @param billtype  单据类型
     */
    @Deprecated
    public static BillSettingRuleInfo getInstance(String reimbursetype, Long companyid, String billtype) {
        // Keeps the older signature by fixing the control field to reimbursetype.
        return getInstance("reimbursetype", reimbursetype, companyid, billtype);
    }

    public static BillSettingRuleInfo getInstance(String controlField, Object value, Long companyid, String billtype) {
        BillSettingRuleInfo billSettingRuleInfo = new BillSettingRuleInfo(controlField, value, companyid,
            billtype);

        // Null means no enabled setting matched, or the value was null or blank so no query ran.
        return billSettingRuleInfo.hasInit ? billSettingRuleInfo : null;
    }

    public static ArrayListMultimap<String, String> getAllHiddenMultiMap(Long companyid, String billtype) {
        // A null value drops the control-field condition, so every enabled setting of the bill
        // type, or of its fallback type, is read and their hidden fields are merged into one
        // multimap.
        Map<Object, DynamicObject> queryBillSetting = queryBillSetting(null, null, companyid, billtype);
        ArrayListMultimap<String, String> allHiddenMultiMap = ArrayListMultimap.create();
        for (Map.Entry<Object, DynamicObject> billSettings : queryBillSetting.entrySet()) {
            DynamicObject billSetting = billSettings.getValue();
            DynamicObjectCollection entryentity = billSetting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                initVisibleSets(allHiddenMultiMap, entry);
            }
        }
        return allHiddenMultiMap;
    }

    /**
     * Columns read from the cache; the lock columns with the _tag suffix are the ones initLock
     * reads.
     */
    private static String selectedFields =
        "number,name,group,formtitle,reimbursetype,entryentity." + FIELDNUMBER + "," + "entryentity.diyname," +
            "entryentity.fieldtype," + "entryentity.mustinput,entryentity.hidden," + "entryentity.lock," +
            "entryentity.lockconditionexpr,entryentity.lockconditionexpr_tag," + "entryentity.lockconditionjson," +
            "entryentity.lockconditionjson_tag";

    private BillSettingRuleInfo(String controlField, Object value, Long companyid, String billtype) {
        this.companyid = companyid;
        this.billtype = billtype;

        // A null or blank value skips the query entirely, leaving billSetting null.
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            Map<Object, DynamicObject> queryBaseDataFromCache = queryBillSetting(controlField, value, companyid,
                billtype);
            if (queryBaseDataFromCache.size() > 0) {
                // When several settings match, only the first one the map iterator yields is used.
                billSetting = queryBaseDataFromCache.entrySet().iterator().next().getValue();
            }
        }

        if (billSetting != null) {
            init();
            logger.info("billsettingrule: {}", billSetting.getPkValue());
        } else {
            logger.info("not exist rule: controlField {},value: {},companyid:{},billtype:{}", controlField, value,companyid, billtype);
        }
    }

    private static Map<Object, DynamicObject> queryBillSetting(String controlField, Object value, Long companyid, String billtype) {
        // Filters by enable flag 1 and a group number equal to the bill type. When a value is
        // given, a condition on controlField is appended, and a DynamicObject value is replaced by
        // its primary key.
        String filterStr = "enable = ? and group.number = ? ";
        String enable = "1";
        QFilter filter = null;
        if (value == null) {
            filter = QFilter.of(filterStr, new Object[] {enable, billtype});
        } else {
            filterStr = filterStr.concat(String.format("and %1s = ?", controlField));
            filter = QFilter.of(filterStr,new Object[]{enable, billtype, value instanceof DynamicObject ?
                    ((DynamicObject) value).getPkValue() : value});
        }

        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper
                .queryBaseDataFromCache("er_bill_setting", companyid, filter, selectedFields);

        if (queryBaseDataFromCache.size() > 0) {
            return queryBaseDataFromCache;
        }
        String srcBillType = null;
        // With no match, a bill type that ErEntityTypeUtils classifies as a daily apply, daily
        // reimburse or public reimburse bill retries with that base type. The equals check stops
        // the retry when billtype already is the base type, so the recursion goes at most one
        // level.
        if (ErEntityTypeUtils.isDailyApplyBill(billtype)) {
            srcBillType = "er_dailyapplybill";
        } else if (ErEntityTypeUtils.isDailyReimburseBill(billtype)) {
            srcBillType = "er_dailyreimbursebill";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(billtype)) {
            srcBillType = "er_publicreimbursebill";
        }
        if (StringUtils.isNotBlank(srcBillType) && !billtype.equals(srcBillType)) {
            queryBaseDataFromCache = queryBillSetting(controlField, value, companyid, srcBillType);
            if (queryBaseDataFromCache.size() > 0) {
                return queryBillSetting(controlField, value, companyid, srcBillType);
            }
        }
        // An empty map signals no match to both callers.
        return Maps.newLinkedHashMapWithExpectedSize(0);
    }

    /**
     * Builds every lookup from the entry rows in one pass. effictiveFields is filled after the
     * loop because it is collected from lockMap, which initLock fills during the loop.
     */
    private void init() {
        formTitle = billSetting.getLocaleString("formtitle");
        DynamicObjectCollection entryentity = billSetting.getDynamicObjectCollection("entryentity");
        fieldCaptionMap = Maps.newHashMapWithExpectedSize(entryentity.size());
        lockSets = Sets.newHashSetWithExpectedSize(entryentity.size());
        lockMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entry : entryentity) {
            initFieldCaptionMap(entry);
            initVisibleSets(hiddenMultiMap, entry);
            initMustInputSets(entry);
            initLock(entry);
        }
        effictiveFields = Sets.newHashSetWithExpectedSize(entryentity.size());
        lockMap.values().stream().forEach(v -> effictiveFields.addAll(v.getEffictiveFields()));
        hasInit = true;
    }

    private void initLock(DynamicObject entry) {
        // Lock entries with a non-blank condition expression go into lockMap as conditional locks;
        // those without one go into lockSets.
        if (entry.getBoolean("lock")) {
            String fieldKey = BillSettingRuleUtil.getRealFieldName(entry.getString(FIELDNUMBER));
            String lockconditionexpr = entry.getString("lockconditionexpr_tag");
            if (StringUtils.isNotBlank(lockconditionexpr)) {
                lockMap.put(fieldKey, new LockConditionInfo(fieldKey, lockconditionexpr, entry
                    .getString("lockconditionjson_tag"), indexMap));
            } else {
                lockSets.add(fieldKey);
            }
        }
    }

    private void initMustInputSets(DynamicObject entry) {
        if (entry.getBoolean("mustinput")) {
            String fieldkey = entry.getString(FIELDNUMBER);
            // Grouped under the entry name from getEntryName, so callers can look up must-input
            // fields per entry or under head.
            mustInputMultiMap.put(getEntryName(fieldkey), new MustInputField(BillSettingRuleUtil.getRealFieldName(fieldkey), entry.getString("diyname")));
        }
    }

    private static void initVisibleSets(ArrayListMultimap<String, String> hiddenMultiMap, DynamicObject entry) {
        if (entry.getBoolean("hidden")) {
            String fieldkey = entry.getString(FIELDNUMBER);
            hiddenMultiMap.put(getEntryName(fieldkey), BillSettingRuleUtil.getRealFieldName(fieldkey));
        }
    }

    private void initFieldCaptionMap(DynamicObject entry) {
        ILocaleString diyname = entry.getLocaleString("diyname");
        // Only rows whose diyname has a non-blank locale value get a caption. The key is the raw
        // fieldnumber, not passed through getRealFieldName as the other lookups are.
        if (diyname != null && StringUtils.isNotBlank(diyname.getLocaleValue())) {
            fieldCaptionMap.put(entry.getString(FIELDNUMBER), diyname);
        }
    }

    public ILocaleString getFormTitle() {
        return formTitle;
    }

    public Map<String, ILocaleString> getFieldCaption() {
        return fieldCaptionMap;
    }

    /**
     * 获得自定义隐藏字段
     */
    public ArrayListMultimap<String, String> getHiddenMultiMap() {
        return hiddenMultiMap;
    }
    public Map<String, LockConditionInfo> getLockMap() {
        return lockMap;
    }

    /**
     * 获得自定义必填
     */
    public ArrayListMultimap<String, MustInputField> getMustInputMultiMap() {
        return mustInputMultiMap;
    }

    /**
     * 获得无锁定条件的锁定字段
     */
    public Set<String> getLockSets() {
        return lockSets;
    }

    public Set<String> getEffictiveFields() {
        return effictiveFields;
    }

    /**
     * 获得字段所在的分录标识，无分录前缀时返回 head
     */
    private static String getEntryName(String fieldname) {
        // Splits at the first dot: expenseentry.amount gives expenseentry, while amount with no
        // dot gives head.
        int indexOf = fieldname.indexOf('.');
        if (indexOf != -1) {
            return fieldname.substring(0, indexOf);
        }
        return HEAD;
    }

    @Deprecated
    public LockConditionInfo getLockConditionInfoByEffictiveField(String effictiveField) {
        return null;
    }
    /**
     * 通过锁定生效字段 获得其所在的锁定配置信息
     */
    public List<LockConditionInfo> getLockConditionInfosByEffictiveField(String effictiveField) {
        // Each fieldKey registered under the effective field is resolved through lockMap; when
        // nothing is registered, a new empty list is returned rather than null.
        Set<String> set = indexMap.get(effictiveField);
        if (set == null || set.isEmpty()) {
            return Lists.newLinkedList();
        }
        List<LockConditionInfo> list = Lists.newArrayListWithExpectedSize(set.size());
        for (String fieldKey : set) {
            list.add(this.lockMap.get(fieldKey));
        }
        return list;
    }

    public Long getCompanyid() {
        return companyid;
    }

    public String getBilltype() {
        return billtype;
    }
}
