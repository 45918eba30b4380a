/*
 * Validates a batch of mapping records that tie head fields (org, bill type, "bill_" and "inv_"
 * fields) and entry rows of invoice factors to a rate type. It runs in three stages. First, each
 * record must fill at least one bill or invoice factor. Second, the batch is checked against
 * itself: records are grouped by a text key of their head values, then by the text of each entry
 * row. Third, only if the batch has no duplicates, each record is checked against stored
 * "er_rel_expense_ratetype" records with equal head values, comparing their entry-row factor sets.
 * Each failure is reported as an error on the record, listing the clashing values.
 */
package kd.fi.er.validator.invoicecloud.map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GoodCodeMappingItemUniqueValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(GoodCodeMappingItemUniqueValidator.class);

    /**
     * Maps an entry row's "invoicefactor" code to its localized label, used to build the row
     * description "label：mapfactor（match type）". A code missing from this map prints as "null" in
     * that text.
     */
    private static final Map<String, String> INVOICE_FACTOR;

    static {
        Map<String, String> map = Maps.newHashMap();
        map.put("inv_ext_goodnames", ResManager.loadKDString("商品名称", "GoodCodeMappingItemUniqueValidator_0", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_buyerorgname", ResManager.loadKDString("收票公司", "GoodCodeMappingItemUniqueValidator_1", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_startcity", ResManager.loadKDString("出发城市", "GoodCodeMappingItemUniqueValidator_2", "fi-er-opplugin", new Object[0]));
        map.put("inv_ext_destcity", ResManager.loadKDString("目的城市", "GoodCodeMappingItemUniqueValidator_3", "fi-er-opplugin", new Object[0]));
        INVOICE_FACTOR = Collections.unmodifiableMap(map);
    }

    @Override
    public void validate() {
        // A null batch ends validation with no errors.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null) {
            return;
        }
        boolean canSave = true;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String invoiceType = dataEntity.getString("inv_invoicetype");
            DynamicObject TaxCode = dataEntity.getDynamicObject("inv_ratetype");
            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            // True when there are no entry rows or every row's "mapfactor" is blank. Together with
            // an empty invoice type and no rate type, this means no invoice factor was entered.
            Boolean isEmptyGoodName = invoiceOtherFactors == null || invoiceOtherFactors.isEmpty()
                    || invoiceOtherFactors.stream().allMatch(entry -> StringUtils.isBlank(entry.getString("mapfactor")));
            Boolean isInvoiceFactorNull = StringUtils.isBlank(invoiceType) && (TaxCode == null) && isEmptyGoodName;
            // Only these seven head fields count as bill factors. A value counts as entered if it
            // is a non-blank String or any DynamicObject. Values of other types, such as numbers
            // or booleans, never clear the flag.
            List<String> billFactors = Arrays.asList("bill_org", "bill_applier", "bill_description",
                    "relbilltype", "bill_bizitem", "bill_projecttype", "bill_reimbursetype");
            boolean isBillFactorNull = true;
            for (String k : billFactors) {
                Object val = dataEntity.get(k);
                if ((val instanceof String && StringUtils.isNotBlank(val.toString()))
                        || (val instanceof DynamicObject && val != null)) {
                    isBillFactorNull = false;
                }
            }
            // Every failing record gets its own error. One failure also stops the duplicate checks
            // below for the whole batch.
            if (isInvoiceFactorNull && isBillFactorNull) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据因素与发票因素至少需要录入一项。", "GoodCodeMappingItemUniqueValidator_4", "fi-er-opplugin", new Object[0]));
                canSave = false;
            }

        }

        if (canSave) {
            // When the in-memory check flags any duplicate, it has already added errors.
            // Validation then returns without querying the database for any record.
            if (this.checkRepeatInMemory(extendedDataEntities)) {
                return;
            }

            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                // Each record is checked against the database on its own. A failure becomes an
                // error on that record only, and the loop goes on with the rest.
                try {
                    this.update(extendedDataEntity);
                } catch (Exception exception) {
                    this.addErrorMessage(extendedDataEntity, exception.getMessage());
                    log.error(exception);
                }
            }
        }
    }

    /**
     * Builds one equality filter per head field from this record's values, collecting display text
     * for the message as it goes. It then finds other stored records matching all of them. A match
     * only counts as a duplicate when the entry rows also clash, as decided by isRepeat.
     */
    private void update(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        // Combo fields store codes. The code-to-label maps built here let buildQf show labels
        // instead of codes in the error text.
        List<IDataEntityProperty> comboProps = properties.stream().filter(prop -> prop instanceof ComboProp).collect(Collectors.toList());
        Map<String, Map<String, String>> comboMap = new HashMap<>(comboProps.size());
        for (IDataEntityProperty comboProp : comboProps) {
            String fieldKey = comboProp.getName();
            comboMap.put(fieldKey, this.getComboMap(dynamicObjectType, fieldKey));
        }

        // These three head fields are always part of the match, next to every "bill_" and "inv_"
        // field. Names ending in "_id" are left out of both prefixed groups.
        Set<String> fixFactorsKey = Sets.newHashSet("billtype", "createorg", "relbilltype");
        List<IDataEntityProperty> fixFactors = properties.stream().filter(prop -> fixFactorsKey.contains(prop.getName())).collect(Collectors.toList());
        List<IDataEntityProperty> billFactors =
                properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "bill_") && !StringUtils.endsWith(prop.getName(), "_id")).collect(Collectors.toList());
        List<IDataEntityProperty> invoiceFactors =
                properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "inv_") && !StringUtils.endsWith(prop.getName(), "_id")).collect(Collectors.toList());

        DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");

        // Collects "label：value" for each head field that has a display value. The text goes into
        // the error message, and the database clash check may add row descriptions to it.
        List<String> tipsList = Lists.newArrayList();
        List<QFilter> filters = new ArrayList<>();
        this.buildQf(dataEntity, fixFactors, filters, tipsList, comboMap);
        this.buildQf(dataEntity, billFactors, filters, tipsList, comboMap);
        this.buildQf(dataEntity, invoiceFactors, filters, tipsList, comboMap);

        // Keyed by invoicefactor code. Each set holds this record's row descriptions for that
        // factor.
        Map<String, Set<String>> otherFactorMap = Maps.newHashMap();
        for (DynamicObject otherFactor : invoiceOtherFactors) {
            this.invoiceOtherFactor(otherFactor, otherFactorMap);
        }

        // Leaves the record out of its own search, so re-saving an unchanged record does not clash
        // with itself.
        QFilter idQF = new QFilter("id", "!=", dataEntity.getPkValue());

        // Each head filter is chained onto idQF, which the query below uses as its only filter. A
        // stored record therefore has to match every head value.
        for (QFilter filter : filters) {
            idQF.and(filter);
        }
        DynamicObjectCollection relation = QueryServiceHelper.query("er_rel_expense_ratetype", "id", new QFilter[]{idQF});
        // No other record shares the head values, so this record cannot be a duplicate.
        if (relation == null || relation.size() == 0) {
            return;
        }
        // Loads the matching records in full, with their entry-row fields, so their invoice
        // factors can be compared.
        DynamicObject[] relationOtherFactors = BusinessDataServiceHelper.load("er_rel_expense_ratetype", "id,entryentity.invoicefactor,entryentity.mapfactor,entryentity.inv_mappingtype",
                new QFilter[]{new QFilter("id", "in", relation.stream().map(v -> v.getLong("id")).toArray())});
        boolean isRepeat = false;
        if (relationOtherFactors != null && relationOtherFactors.length > 0) {
            for (DynamicObject data : relationOtherFactors) {
                Map<String, Set<String>> otherFactor4DataBaseMap = Maps.newHashMap();
                DynamicObjectCollection otherFacterEntity = data.getDynamicObjectCollection("entryentity");
                // Neither side has entry rows, so equal head values alone make a duplicate. Once
                // isRepeat is set it stays true for the rest of the loop.
                if (otherFacterEntity.isEmpty() && invoiceOtherFactors.isEmpty()) {
                    isRepeat = true;
                }
                for (DynamicObject otherFacter : otherFacterEntity) {
                    this.invoiceOtherFactor(otherFacter, otherFactor4DataBaseMap);
                }

                List<String> list = Lists.newArrayList();
                // A non-empty list means every factor code matched, pair by pair, and each pair
                // shared at least one row description. The shared descriptions are added to the
                // message. Otherwise the stored record differs.
                this.isRepeat(otherFactorMap.entrySet().iterator(), otherFactor4DataBaseMap.entrySet().iterator(), list);
                if (!list.isEmpty()) {
                    isRepeat = true;
                    tipsList.addAll(list);
                }
            }
        } else {
            // The query found ids but loading returned nothing. This case is still treated as a
            // duplicate.
            isRepeat = true;
        }

        log.info("查重条件：" + idQF + "，查重结果：" + relation);

        if (isRepeat) {
            // The parts are joined with "、" and dropped into the localized "combination is
            // repeated" message.
            String tips = StringUtils.join(tipsList, "、");
            tips = String.format(ResManager.loadKDString("%s的组合值重复，请至少修改一项。", "GoodCodeMappingItemUniqueValidator_12", "fi-er-opplugin", new Object[0]), tips);
            this.addErrorMessage(extendedDataEntity, tips);
        }
    }

    /**
     * 通过内存重复判断
     */
    private boolean checkRepeatInMemory(ExtendedDataEntity[] dataEntities) {
        // Groups records whose head key text is identical. Only groups with two or more members go
        // on to the entry-row check.
        Map<String, List<ExtendedDataEntity>> groups = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            this.chekBillHeadFactor(groups, extendedDataEntity);
        }

        Map<String, List<ExtendedDataEntity>> repeatItems = new HashMap<>(groups.size());
        for (Map.Entry<String, List<ExtendedDataEntity>> entry :  groups.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue() != null && entry.getValue().size() > 1) {
                // 单据因素与发票因素重复，去判定商品名称
                this.checkInvoiceInfoEntry(key, groups, repeatItems);
            }
        }

        // True if any group was reported, and errors have then already been added.
        return this.addRepeatMemory(repeatItems);
    }

    /**
     * 判断发票因素
     */
    private void checkInvoiceInfoEntry(String key, Map<String, List<ExtendedDataEntity>> groups, Map<String, List<ExtendedDataEntity>> repeatItems) {
        // Splits one head-equal group by entry-row description. A record joins one group per row,
        // so two records sharing any single identical row are grouped. For example, both have
        // "商品名称：A（完全匹配）".
        List<ExtendedDataEntity> dataEntities = groups.get(key);
        Map<String, List<ExtendedDataEntity>> entryGroups = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection invoiceOtherFactors = dataEntity.getDynamicObjectCollection("entryentity");
            // Records without entry rows share one entry group under an empty key. Two such
            // records with equal heads are reported here.
            if (invoiceOtherFactors == null || invoiceOtherFactors.isEmpty()) {
                entryGroups.computeIfAbsent("", k -> new ArrayList<>()).add(extendedDataEntity);
                continue;
            }
            for (DynamicObject otherFactor : invoiceOtherFactors) {
                this.checkInvoiceFactor(otherFactor, entryGroups, extendedDataEntity);
            }
        }

        // Groups with more than one record are duplicates. The key joins the head key and the row
        // description, which addRepeatMemory prints in the message.
        for (Map.Entry<String, List<ExtendedDataEntity>> entry :  entryGroups.entrySet()) {
            List<ExtendedDataEntity> items = entry.getValue();
            if (items == null || items.size() <= 1) {
                continue;
            }
            repeatItems.put(key + entry.getKey(), items);
        }

    }

    /**
     * Builds a head key in the form "label:value;". It covers createorg and relbilltype first,
     * then each "bill_" field in property order. Basedata shows its primary key, and empty or null
     * values are skipped. For example, an org with pk 100 and nothing else gives "<org
     * label>:100;". Equal keys mean equal head values.
     */
    private String getBillInfo(DynamicObject dataEntity) {
        StringBuilder billInfo = new StringBuilder();

        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();

        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        String billType = dataEntity.getString("relbilltype");

        IDataEntityProperty createOrgProp = properties.get("createorg");
        IDataEntityProperty billTypeProp = properties.get("relbilltype");
        if (createOrg != null) {
            billInfo.append(createOrgProp.getDisplayName().getLocaleValue());
            billInfo.append(":").append(createOrg.getPkValue()).append(";");
        }
        // relbilltype is read as a String, so an empty value adds nothing to the key.
        if (StringUtils.isNotEmpty(billType)) {
            billInfo.append(billTypeProp.getDisplayName().getLocaleValue());
            billInfo.append(":").append(billType).append(";");
        }
        List<IDataEntityProperty> billFactors =
                properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "bill_") && !StringUtils.endsWith(prop.getName(), "_id")).collect(Collectors.toList());
        // Values that are neither DynamicObject nor String, such as numbers, are added using their
        // toString form.
        for (IDataEntityProperty billFactorProp : billFactors) {
            String propName = billFactorProp.getName();
            String displayName = billFactorProp.getDisplayName().getLocaleValue();
            Object propObj = dataEntity.get(propName);
            if (propObj instanceof DynamicObject) {
                billInfo.append(displayName);
                billInfo.append(":").append(((DynamicObject) propObj).getPkValue()).append(";");
            } else if (propObj instanceof String) {
                if (StringUtils.isNotEmpty((String) propObj)) {
                    billInfo.append(displayName);
                    billInfo.append(":").append(propObj).append(";");
                }
            } else if (propObj != null) {
                billInfo.append(displayName);
                billInfo.append(":").append(propObj).append(";");
            }
        }

        return billInfo.toString();
    }

    /**
     * Works the same way as getBillInfo, but over the "inv_" fields, so the invoice type and rate
     * type also go into the key.
     */
    private String getInvoiceInfo(DynamicObject dataEntity) {
        StringBuilder invoiceInfo = new StringBuilder();

        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        List<IDataEntityProperty> invoiceFactors =
                properties.stream().filter(prop -> StringUtils.startsWith(prop.getName(), "inv_") && !StringUtils.endsWith(prop.getName(), "_id")).collect(Collectors.toList());

        for (IDataEntityProperty invoiceFactorProp : invoiceFactors) {
            String propName = invoiceFactorProp.getName();
            String displayName = invoiceFactorProp.getDisplayName().getLocaleValue();
            Object propObj = dataEntity.get(propName);
            if (propObj instanceof DynamicObject) {
                invoiceInfo.append(displayName);
                invoiceInfo.append(":").append(((DynamicObject) propObj).getPkValue()).append(";");
            } else if (propObj instanceof String) {
                if (StringUtils.isNotEmpty((String) propObj)) {
                    invoiceInfo.append(displayName);
                    invoiceInfo.append(":").append(propObj).append(";");
                }
            } else if (propObj != null) {
                invoiceInfo.append(displayName);
                invoiceInfo.append(":").append(propObj).append(";");
            }
        }

        return invoiceInfo.toString();
    }

    private void checkInvoiceFactor(DynamicObject otherFacter, Map<String, List<ExtendedDataEntity>> groups, ExtendedDataEntity extendedDataEntity) {
        // A mapping type of "0" means exact match. Any other value, including null, means fuzzy.
        // The same text with a different type gives a different group.
        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0") ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin", new Object[0])
                : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin", new Object[0]);
        String info = INVOICE_FACTOR.get(otherFacter.getString("invoicefactor"))
                + "：" + otherFacter.getString("mapfactor") + "（" + mappingType + "）";
        // Here groups is the entry-row map from checkInvoiceInfoEntry, keyed by the row
        // description.
        List<ExtendedDataEntity> extendList = groups.get(info);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(info, extendList);
        }
        extendList.add(extendedDataEntity);
    }

    private void chekBillHeadFactor(Map<String, List<ExtendedDataEntity>> groups, ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        String invoiceInfo = this.getInvoiceInfo(dataEntity);
        String billInfo = this.getBillInfo(dataEntity);
        // Bill info comes before invoice info, so the key only matches when both parts match in
        // the same field order.
        String key = billInfo + invoiceInfo;
        List<ExtendedDataEntity> extendList = groups.get(key);
        if (extendList == null) {
            extendList = new ArrayList<>();
            groups.put(key, extendList);
        }
        extendList.add(extendedDataEntity);
    }

    private boolean addRepeatMemory(Map<String, List<ExtendedDataEntity>> groups) {
        Iterator<Map.Entry<String, List<ExtendedDataEntity>>> it = groups.entrySet().iterator();
        boolean res = false;
        while (it.hasNext()) {
            Map.Entry<String, List<ExtendedDataEntity>> entry = it.next();
            String key = entry.getKey();
            List<ExtendedDataEntity> dataEntities = entry.getValue();
            if (dataEntities != null && dataEntities.size() > 1) {
                // The first record of each group is left alone. Every later one gets the error, so
                // in a group of three, two records are reported.
                for (int index = 1; index < dataEntities.size(); index++) {
                    String tips =  String.format(ResManager.loadKDString("%s的组合值重复，请至少修改一项。", "GoodCodeMappingItemUniqueValidator_12", "fi-er-opplugin", new Object[0]), key);
                    this.addErrorMessage(dataEntities.get(index), tips);
                }
                res = true;
            }
        }

        return res;
    }

    /**
     * Matches null, a single space, or an empty string. An empty value on the record then matches
     * stored rows where the field is blank in any of these forms.
     */
    private QFilter strNotNull(String key) {
        QFilter qFilter = new QFilter(key, "is null", "");
        qFilter.or(key, "=", " ");
        qFilter.or(key, "=", "");
        return qFilter;
    }

    /**
     * Adds the row's description to the set for its invoicefactor code. Identical rows in one
     * record collapse into one set entry.
     */
    private void invoiceOtherFactor(DynamicObject otherFacter, Map<String, Set<String>> otherFactorMap) {
        String invoicefactor = otherFacter.getString("invoicefactor");

        Set<String> infos = otherFactorMap.get(invoicefactor);
        if (infos == null) {
            infos = Sets.newHashSet();
            otherFactorMap.put(invoicefactor, infos);
        }

        String mappingType = StringUtils.equals(otherFacter.getString("inv_mappingtype"), "0") ? ResManager.loadKDString("完全匹配", "GoodCodeMappingItemUniqueValidator_13", "fi-er-opplugin", new Object[0]) : ResManager.loadKDString("模糊匹配", "GoodCodeMappingItemUniqueValidator_14", "fi-er-opplugin", new Object[0]);
        otherFacter.getString("invoicefactor");
        infos.add(INVOICE_FACTOR.get(otherFacter.getString("invoicefactor")) + "：" + otherFacter.getString("mapfactor") + "（" + mappingType + "）");
    }

    /**
     * Walks both maps' entries in step, in the order each iterator gives them, recursing once per
     * pair. Each pair must have the same factor code and at least one shared description. The
     * first failure clears result, which means no duplicate. For example, own {goodnames:{A
     * exact}} against stored {goodnames:{A exact, B fuzzy}} adds "A exact", then both sides run
     * out and result is kept. If the stored side has one more code, its extra entry meets null and
     * result is cleared.
     */
    private void isRepeat(Iterator<Map.Entry<String, Set<String>>> factorEntryIterator,
                          Iterator<Map.Entry<String, Set<String>>> otherFactorEntryIterator, List<String> result) {

        Map.Entry<String, Set<String>> infos = null;
        Map.Entry<String, Set<String>> otherInfos = null;

        if (factorEntryIterator.hasNext()) {
            infos = factorEntryIterator.next();
        }
        if (otherFactorEntryIterator.hasNext()) {
            otherInfos = otherFactorEntryIterator.next();
        }

        // 两边都已比较完毕，保持当前重复状态
        if (infos == null && otherInfos == null) {
            return;
        }

        if (infos != null && otherInfos == null
                || infos == null && otherInfos != null) {
            // 不可能重复
            result.clear();
            return;
        }

        // 判定两个元素是否重复
        if (!StringUtils.equals(infos.getKey(), otherInfos.getKey())) {
            // 不可能重复
            result.clear();
            return;
        }

        // 判定是否存在相交集合的值
        Set<String> sameInfoValue = Sets.newHashSet(infos.getValue());
        sameInfoValue.retainAll(otherInfos.getValue());

        if (sameInfoValue.isEmpty()) {
            // 不可能重复
            result.clear();
            return;
        }

        // Only one shared description per factor code goes into the message, whichever the set
        // gives first.
        result.add(sameInfoValue.stream().findFirst().get());

        this.isRepeat(factorEntryIterator, otherFactorEntryIterator, result);

    }

    /**
     * Maps each combo item's stored value to its localized name. A missing name maps to "". A
     * property that is not a combo gives an empty map.
     */
    private Map<String, String> getComboMap(DynamicObjectType dynamicObjectType, String fieldKey) {
        Map map = new HashMap();

        DynamicProperty property = dynamicObjectType.getProperty(fieldKey);
        if (property instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String key = comboItem.getValue();
                String name = "";
                LocaleString localeString = comboItem.getName();
                if (localeString != null) {
                    name = localeString.getLocaleValue();
                }
                map.put(key, name);
            }
        }

        return map;
    }

    private void buildQf(DynamicObject dataEntity, List<IDataEntityProperty> factorsProps, List<QFilter> filters, List<String> tipsList, Map<String, Map<String, String>> comboMap) {

        for (IDataEntityProperty billFactorProp : factorsProps) {
            // Each branch below picks a filter and the display text for one head field.
            Object obj = dataEntity.get(billFactorProp);
            QFilter qf;
            String displayValue = "";
            String name = billFactorProp.getName();
            if (obj == null) {
                // An unset basedata field is matched as primary key 0.
                if (billFactorProp instanceof BasedataProp) {
                    qf = new QFilter(name, "=", 0L);
                } else {
                    qf = this.strNotNull(name);
                }
            } else if (obj instanceof DynamicObject) {
                // Basedata is matched by primary key and shown by its "name" field.
                qf = new QFilter(name, "=", ((DynamicObject) obj).getPkValue());
                displayValue = ((DynamicObject) obj).getString("name");
            } else if (obj instanceof String) {
                // An empty string is matched against any blank form through strNotNull. Its
                // display text stays empty, so it never reaches the tips.
                if (StringUtils.isNotEmpty((String) obj)) {
                    qf = new QFilter(name, "=", obj);
                } else {
                    qf = this.strNotNull(name);
                }
                displayValue = (String) obj;
            } else {
                qf = new QFilter(name, "=", obj);
                displayValue = obj.toString();
            }
            if (qf != null) {
                filters.add(qf);

                LocaleString displayName = billFactorProp.getDisplayName();
                if (displayName != null) {
                    String localeValue = displayName.getLocaleValue();
                    // Combo codes are swapped for their labels. A code with no item gives null,
                    // and the field is then left out of the tips.
                    if (billFactorProp instanceof ComboProp) {
                        Map<String, String> comboValueMap = comboMap.get(name);
                        displayValue = comboValueMap.get(displayValue);
                    }
                    // Fields with no display value still filter the query, but add nothing to the
                    // message.
                    if (StringUtils.isNotEmpty(displayValue)) {
                        tipsList.add(localeValue + "：" + displayValue);
                    }
                }
            }

        }
    }
}
