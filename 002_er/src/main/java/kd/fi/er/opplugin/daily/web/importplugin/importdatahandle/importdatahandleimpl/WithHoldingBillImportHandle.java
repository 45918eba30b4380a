/*
 * Validates and enriches imported withholding bill rows before they are saved. The constructor
 * scans the expense entries of all rows once and preloads lookup data: cost departments,
 * currencies, correspondent units per type and company, and bill types. Per-row checks then read
 * these maps instead of querying again. handleHeadData checks one bill's header in a fixed order,
 * fills in org and company data, and hands off to handleExpenseEntry. That method checks each
 * entry against the preloaded maps and calls linkAmount to derive converted, tax and balance
 * amounts. Every failed check reports a message through fail and returns false, and header totals
 * are written only when all entries pass.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预提单引入数据DataHandle
 */
public class WithHoldingBillImportHandle implements BillingPoolDataHandle {
    private static final String NUMBER = "number";
    /**
     * Keys are the correspondent type followed directly by the unit number with no separator, so
     * type "T" and number "001" give "T001"; values are primary keys. Only the constructor fills
     * this map and handleExpenseEntry reads it, so a unit that was not preloaded is reported as
     * missing or unusable.
     */
    private final Map<String, Long> existsWLUnit = new HashMap<>();
    /**
     * Maps each entrywltype combo value to its localized name. The constructor rebuilds it from
     * bill metadata, and it is used both to reject unknown types and to name the type in error
     * messages.
     */
    private Map<String, String> tblNameMap = new HashMap<String, String>();// 往来单位类型，对应基础资料名
    /**
     * Enabled bos_org records keyed by number, loaded for the departments named in any entry. An
     * entry department absent from this map fails as nonexistent.
     */
    private Map<String, DynamicObject> entryCostDeptMap = new HashMap<String, DynamicObject>();
    /**
     * Enabled currencies named by any entry; handleExpenseEntry matches entry currencies against
     * this list by number.
     */
    private Collection<DynamicObject> currencyList = new ArrayList<DynamicObject>();

    /**
     * Bill type number that handleHeadData treats as a write-off type.
     */
    private static final String reverseType = "er_withholdingbill_BT_S1";

    /**
     * Numbers of enabled, audited er_withholdingbill bill types mapped to their names; this stays
     * null when the query returns nothing.
     */
    private Map<String, String> billTypes;

    private static final String DB_BILLTYPE = "bos_billtype";
    private static final String OFFSET = "offset";

    /**
     * Takes all rows of the import at once so that lookups can be batched. It collects reference
     * numbers from every entry and runs one query per reference kind, or one per type/company pair
     * for units, then stores the results in the fields above. Rows without an expenseentryentity
     * array contribute nothing here.
     */
    public WithHoldingBillImportHandle(List<ImportBillData> rowDatas) {
        // Shared enabled filter added to the department and currency queries; it is reassigned
        // later for the bill type query.
        QFilter qFilter = new QFilter("enable", "=", true); // 启用
        Set<String> currencyNumList = new HashSet<String>();
        Set<String> entryDptNumList = new HashSet<String>();
        Map<String, Long> companyIdMap = new HashMap<String, Long>();

        MainEntityType type = MetadataServiceHelper.getDataEntityType("er_withholdingbill");
        // Correspondent types come from the combo items of entrywltype, so a type is valid exactly
        // when it matches one combo value.
        ComboProp comboProp = (ComboProp) type.findProperty("entrywltype");
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        tblNameMap = comboItems.stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, vi -> vi.getName().getLocaleValue()));
        // The group key joins type and company number with "=", for example "T=C01"; the loop
        // further down splits it back apart.
        Function<JSONObject, String> keyGetter =
                item -> {
                    JSONObject lineCompany = item.getJSONObject("entrycostcompany");
                    String wlType = item.getString("entrywltype");
                    return String.format("%1$s=%2$s", wlType, lineCompany.getString(NUMBER));
                };
        // Unit numbers to verify, grouped by type and entry cost company so that each group can be
        // checked against that company's base data scope.
        Map<String, Set<String>> wlGroup = new HashMap<String, Set<String>>();
        // 按wltype进行group
        Set<String> companyNums = new HashSet<>();
        Stream<Object> entries =
                rowDatas.stream()
                        .map(item -> (JSONArray) item.getData().get("expenseentryentity"))
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream);
        // One pass over all entries of all rows; the stream is consumed here and cannot be
        // iterated again.
        entries.forEach(
                item -> {
                    JSONObject detail = (JSONObject) item;
                    String wlType = detail.getString("entrywltype");
                    JSONObject wlUnit = detail.getJSONObject("entrywlunit");
                    // A unit number is collected only when both the type and the unit number are
                    // non-blank and an entry cost company is given. Company, currency and cost
                    // department numbers are collected for every entry.
                    if (null != wlType
                            && StringUtils.isNotBlank(wlType)
                            && null != wlUnit
                            && StringUtils.isNotBlank(wlUnit.getString(NUMBER))
                            && null != detail.getJSONObject("entrycostcompany")) {
                        wlGroup.computeIfAbsent(keyGetter.apply(detail), k -> new HashSet<>())
                                .add(wlUnit.getString(NUMBER));
                    }
                    JSONObject company = detail.getJSONObject("entrycostcompany");
                    // Company numbers from every entry, including entries without a unit, go into
                    // the single company query below.
                    addNum(company, companyNums);
                    JSONObject currency = detail.getJSONObject("entrycurrency");
                    addNum(currency, currencyNumList);
                    JSONObject costDeptJson = detail.getJSONObject("entrycostdept");
                    addNum(costDeptJson, entryDptNumList);
                });

        // 费用归属部门
        if (CollectionUtils.isNotEmpty(entryDptNumList)) {
            QFilter filter = new QFilter(NUMBER, "in", entryDptNumList);
            filter.and(qFilter);
            Map<Object, DynamicObject> depts =
                    BusinessDataServiceHelper.loadFromCache("bos_org", "id,number,name", filter.toArray());
            if (null != depts && !depts.isEmpty()) {
                entryCostDeptMap =
                        depts.values().stream().collect(Collectors.toMap(item -> item.getString(NUMBER), item -> item));
            }
        }

        if (CollectionUtils.isNotEmpty(currencyNumList)) {
            QFilter filter = new QFilter(NUMBER, "in", currencyNumList);
            filter.and(qFilter);
            Map<Object, DynamicObject> currencyMap =
                    BusinessDataServiceHelper.loadFromCache("bd_currency", "id,number,name", filter.toArray());
            if (null != currencyMap && !currencyMap.isEmpty()) {
                // currencyList becomes the values of the loaded map; if nothing matches, it stays
                // the empty list set at declaration.
                currencyList = currencyMap.values();
            }
        }

        // Units are looked up only when at least one entry supplied a complete type, unit number
        // and cost company.
        if (!wlGroup.isEmpty()) {
            Map<Object, DynamicObject> companysDyn =
                    BusinessDataServiceHelper.loadFromCache(
                            "bos_org", "id, number", new QFilter[] {new QFilter("number", "in", companyNums)});
            // Company number to primary key, needed because the base data scope filter takes a
            // company id.
            companyIdMap =
                    companysDyn.values().stream()
                            .collect(Collectors.toMap(item -> item.getString(NUMBER), ErCommonUtils::getPk));
            for (Map.Entry<String, Set<String>> entry : wlGroup.entrySet()) {
                String entrywltype = entry.getKey();
                String[] keys = entrywltype.split("=");
                String wlType = keys[0];
                // The company number is obtained by removing the "type=" text from the key rather
                // than by reading keys[1]. For "T=C01" this yields type "T" and company "C01".
                String companyNum = entrywltype.replace(wlType + "=", "");
                // 按分录核算组织取适用范围
                QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter(wlType, companyIdMap.get(companyNum));
                // Only audited (status C) and enabled units among this group's numbers are loaded.
                Map<Object, DynamicObject> existsWL =
                        BusinessDataServiceHelper.loadFromCache(
                                wlType,
                                "id, number",
                                new QFilter[] {
                                        new QFilter("status", "=", "C"),
                                        new QFilter(NUMBER, "in", entry.getValue()),
                                        new QFilter("enable", "=", true),
                                        rangFilter
                                });
                for (DynamicObject item : existsWL.values()) {
                    existsWLUnit.put(String.format("%1$s%2$s", wlType, item.getString(NUMBER)), ErCommonUtils.getPk(item));
                }
            }
        }
        // Bill types are loaded whatever the rows contain; the filter is rebuilt from scratch for
        // bos_billtype.
        qFilter = new QFilter("billformid.number", "=", "er_withholdingbill");
        qFilter.and(new QFilter("enable", "=", true));
        qFilter.and(new QFilter("status", "=", "C"));
        Map<Object, DynamicObject> layouts =
                BusinessDataServiceHelper.loadFromCache(DB_BILLTYPE, new QFilter[] {qFilter});
        if (null != layouts && !layouts.isEmpty()) {
            // The merge function keeps the first name when two bill types share a number.
            billTypes =
                    layouts.values().stream()
                            .collect(Collectors.toMap(item -> item.getString(NUMBER), item -> item.getString("name"),
                                    (v1, v2) -> v1 // 如果有重复的key，保留第一个值
                            ));
        }
    }


    /**
     * Validates a bill header in a fixed order and stops at the first failure. Later steps rely on
     * values that earlier steps put into data: org, company, companyid and the parsed bizdate. On
     * success it returns handleExpenseEntry's result, so true means the header and all of its
     * entries passed.
     */
    @Override
    public boolean handleHeadData(
            ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
        JSONObject data = billData.getData();
        // This flag is written before any check, so it is also set on rows that later fail.
        data.put("isimport", Boolean.TRUE);
        // 申请人为必填字段，需做存在性判断
        JSONObject applierJson = data.getJSONObject("applier");
        if (applierJson == null) {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“申请人工号”必录字段未填写，请补充完整。", "EM-P-553537", "fi-er-opplugin", new Object[0]));
            return false;
        }
        String applierNumber = applierJson.getString(NUMBER);
        // The applier is resolved by number; existence and enabled state are checked separately so
        // each gets its own message.
        DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
        if (user == null) {
            // 存在校验
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“申请人”未找到。", "ER-P-271534", "fi-er-opplugin", new Object[0]));
            return false;
        }
        if (!user.getBoolean("enable")) {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“申请人”被禁用。", "ER-P-561657", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // 单据状态只能为审核通过
        String billStatus = data.getString("billstatus");
        // Only the E status name is accepted; any other value, including a missing one, fails.
        if (!ErBillStatusEnum.E.name().equals(billStatus)) {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“单据状态”只能为“审核通过”。", "ER-P-846858", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // 申请日期
        String bizDateStr = data.getString("bizdate");
        if (StringUtils.isEmpty(bizDateStr)) {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“申请日期”存在必录字段未填写，请补充完整。", "ER-P-303244", "fi-er-opplugin", new Object[0]));
            return false;
        }
        Date bizDate = null;
        try {
            // Only the yyyy-MM-dd pattern is accepted. The parsed Date replaces the string in
            // data, and handleExpenseEntry later reads it with getDate to choose the rate date.
            bizDate = DateUtils.parseDate(bizDateStr, new String[] {"yyyy-MM-dd"});
        } catch (ParseException e) {
            fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“申请日期”格式错误。", "ER-P-041828", "fi-er-opplugin", new Object[0]));
            return false;
        }
        data.put("bizdate", bizDate);
        String fiPeriod = data.getString("fiperiod");
        if (StringUtils.isEmpty(fiPeriod)) {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("“业务日期”存在必录字段未填写，请补充完整。", "ER-P-720450", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // fiperiod is checked with isValidDate's default pattern and stays in data as a string.
        if (!ImportUtils.isValidDate(fiPeriod)) {
            fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“业务日期”格式错误。", "ER-P-025377", "fi-er-opplugin", new Object[0]));
            return false;
        }

        JSONObject jsonOrg = data.getJSONObject("org");
        DynamicObject costOrg;
        // An org given with a number must be one of the dpt values in the applier's entryentity
        // rows. The company is then derived from that org number.
        if (jsonOrg != null && jsonOrg.getString(NUMBER) != null) {
            // 不为空时校验部门是否属于申请人
            List<DynamicObject> orgs =
                    user.getDynamicObjectCollection("entryentity").stream()
                            .map(v -> v.getDynamicObject("dpt"))
                            .collect(Collectors.toList());
            String orgNumber = jsonOrg.getString(NUMBER);
            costOrg =
                    orgs.stream().filter(it -> it.getString(NUMBER).equals(orgNumber)).findFirst().orElse(null);
            if (null == costOrg) {
                fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“申请人部门”与“申请人”不匹配。", "ER-P-726345", "fi-er-opplugin", new Object[0]));
                return false;
            }

            // Both company and companyid are written. getLong reads companyid back further down,
            // and handleExpenseEntry reads the id inside company.
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgNumber);
            JSONObject companyJson = ImportUtils.packageJsonObject(company.get(NUMBER), company.get("name"));
            companyJson.put("id", company.get("id"));
            data.put("company", companyJson);
            data.put("companyid", company.get("id"));
        } else {
            // 为空时获取申请人默认行政部门和所属公司
            Map<String, Object> userMap = ImportUtils.getUserMap(user);
            costOrg = (DynamicObject) userMap.get("org");
            JSONObject orgJson = ImportUtils.packageJsonObject(costOrg);
            data.put("org", orgJson);

            // 代表脏数据
            Long companyID = (Long) userMap.get("company");
            // A null company id means the user has no company, and the row fails instead of
            // loading a company with a null key.
            if (companyID == null) {
                fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("找不到申请人公司。", "ER-P-254508", "fi-er-opplugin", new Object[0]));
                return false;
            }
            DynamicObject company =
                    BusinessDataServiceHelper.loadSingleFromCache(
                            "bos_org", NUMBER, new QFilter[] {new QFilter("id", "=", companyID)});
            // The company is loaded by id to obtain its number, so the JSON has the same shape as
            // in the other branch.
            JSONObject companyJson = ImportUtils.packageJsonObject(company);
            companyJson.put("id", company.getPkValue());
            data.put("company", companyJson);
            data.put("companyid", companyID);
        }

        // This freeze check applies to the org from either branch.
        if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
            fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“申请人部门”已封存。", "ER-P-415142", "fi-er-opplugin", new Object[0]));
            return false;
        }

        JSONObject costCompany = data.getJSONObject("costcompany");
        Long costCompanyId = 0L;
        // The header cost company is required. All remaining checks, including entry handling, run
        // inside this branch, and a missing or blank number ends with the message in the final
        // else.
        if (costCompany != null && !StringUtils.isBlank(costCompany.getString(NUMBER))) {
            String costCompanyNumber = costCompany.getString(NUMBER);
            DynamicObject costCompanyObj = ImportUtils.getCompany(costCompanyNumber);
            if (costCompanyObj == null) {
                // 存在校验
                fail(
                        billData.getStartIndex(),
                        iterator,
                        logger,
                        ResManager.loadKDString("单头的“核算组织”不存在，或已封存，或非叶子节点。", "ER-P-776616", "fi-er-opplugin", new Object[0]));
                return false;
            }
            costCompanyId = ErCommonUtils.getPk(costCompanyObj);
            //判断核算组织是否不在成本核算组织选择范围内
            List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(costOrg), data.getLong("companyid"));
            if (!costcompanyNumbers.isEmpty() && !costcompanyNumbers.contains(costCompanyNumber)) {
                fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("单头核算组织不在选择权限范围内。", "ER-P-200836", "fi-er-opplugin", new Object[0]));
                return false;
            }
            // 数据赋值，保持和设置字段数据格式一致
            costCompany.put("id", costCompanyObj.getPkValue());

            //预提类型
            JSONObject holdType = data.getJSONObject("withholdingtype");
            if (holdType != null && !StringUtils.isBlank(holdType.getString(NUMBER))) {
                String holdTypeNum = holdType.getString(NUMBER);
                // The withholding type must be enabled and within the header cost company's base
                // data scope.
                QFilter rangFilter = BaseDataServiceHelper.getBaseDataFilter("er_withholdingtype", costCompanyId);
                DynamicObject exists = BusinessDataServiceHelper.loadSingleFromCache("er_withholdingtype", "id, number",
                        new QFilter[]{
                                new QFilter(NUMBER, "=", holdTypeNum),
                                new QFilter("enable", "=", true),
                                rangFilter
                        });
                if (null == exists) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“预提类型”不在可选范围。", "ER-P-513280", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                String desc = data.getString("description");
                // description is required and may have at most 500 characters; 501 characters
                // fail.
                if (null == desc || StringUtils.isBlank(desc)) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“事由”必录字段未填写，请补充完整。", "ER-P-381782", "fi-er-opplugin", new Object[0]));
                    return false;
                } else if (desc.length() > 500) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“事由”字段数据超出最大500长度。", "ER-P-855536", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                JSONObject billType = data.getJSONObject("stdbilltype");
                if (null == billType || StringUtils.isBlank(billType.getString(NUMBER))) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“单据类型”必录字段未填写，请补充完整。", "ER-P-015211", "fi-er-opplugin", new Object[0]));
                    return false;
                }

                String typeNum = billType.getString(NUMBER);
                // The bill type number must be one of those preloaded by the constructor.
                if (!billTypes.containsKey(billType.getString(NUMBER))) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“单据类型”不存在。", "ER-P-274483", "fi-er-opplugin", new Object[0]));
                    return false;
                }

                // iswriteoff is set to "1" only for the reverse type; other bill types leave the
                // field as it was imported.
                if (reverseType.equals(typeNum)) {
                    data.put("iswriteoff", "1");
                }

                // 审核时间
                String auditDate = data.getString("auditdate");
                if (StringUtils.isEmpty(auditDate)) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“审核时间”必录字段未填写，请补充完整。", "ER-P-373613", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                // Audit time needs both date and time, unlike bizdate, which takes a date only.
                if (!ImportUtils.isValidDate(auditDate, "yyyy-MM-dd HH:mm:ss")) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("“审核时间”格式错误。", "ER-P-136887", "fi-er-opplugin", new Object[0]));
                    return false;
                }

                // Base currency for the company and header cost company; every entry's amounts are
                // converted into it.
                DynamicObject billCurrency =
                        BaseCurrencyServiceHelper.getBaseCurrencyObject(data.getLong("companyid"), costCompanyId);
                if (null == billCurrency) {
                    fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("本位币为空。", "ER-P-538426", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                return handleExpenseEntry(billData, iterator, logger, user, billCurrency);

            } else {
                fail(
                        billData.getStartIndex(),
                        iterator,
                        logger,
                        ResManager.loadKDString("“预提类型”必录字段未填写，请补充完整。", "ER-P-855106",
                                "fi-er-opplugin", new Object[0]));
                return false;
            }
        } else {
            fail(
                    billData.getStartIndex(),
                    iterator,
                    logger,
                    ResManager.loadKDString("导入模板未找到单头的“核算组织”。", "ER-P-023071", "fi-er-opplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Processes entries in order, and the first failing entry fails the whole bill. Entries before
     * it may already have been changed in place, for example a filled-in department, ids or
     * amounts. The method sums each entry's converted amounts into four header totals, which are
     * written only after every entry passes.
     */
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator,
                                      ImportLogger logger, DynamicObject user, DynamicObject billCurrency) {
        JSONObject header = data.getData();
        // A missing or null expenseentryentity is rejected.
        if (header.get("expenseentryentity") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用分录未填写，请补充完整。", "ER-P-253264", "fi-er-opplugin", new Object[0]));
            return false;
        }
        JSONArray details = header.getJSONArray("expenseentryentity");
        JSONObject company = header.getJSONObject("company");
        // company.id was set by handleHeadData in both org branches.
        Long companyId = company.getLong("id");
        Long applierId = ErCommonUtils.getPk(user);
        BigDecimal applyAmount = BigDecimal.ZERO;
        BigDecimal approveamount = BigDecimal.ZERO;
        BigDecimal usedamount = BigDecimal.ZERO;
        BigDecimal balanceamount = BigDecimal.ZERO;
        Long billCurrencyId = ErCommonUtils.getPk(billCurrency);
        for (int i = 0; i < details.size(); i++) {
            JSONObject detail = details.getJSONObject(i);
            // 费用承担部门
            JSONObject costDeptJson = detail.getJSONObject("entrycostdept");
            DynamicObject costOrg = null;

            // A named cost department must be in the preloaded map and not frozen. Without one,
            // the applier's default cost department from getUserMap is used and written into the
            // entry.
            if (null != costDeptJson && !StringUtils.isBlank(costDeptJson.getString(NUMBER))) {
                String orgNumber = costDeptJson.getString(NUMBER);
                costOrg = entryCostDeptMap.get(orgNumber);
                if (costOrg == null) {
                    // 存在性判断
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在。", "ER-P-575204", "fi-er-opplugin", new Object[0]));
                    return false;
                }

                if (ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))) {
                    // 封存判断
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门已封存。",
                            "ErBillBaseImportHandle_6", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            } else {
                Map<String, Object> userMap = ImportUtils.getUserMap(user);
                costOrg = (DynamicObject) userMap.get("costdept");
                costDeptJson = ImportUtils.packageJsonObject(costOrg);
                detail.put("entrycostdept", costDeptJson);
            }
            Long costDeptId = ErCommonUtils.getPk(costOrg);

            // 校验分录费用承担部门是否在申请人可选范围内
            String msg = ImportUtils.checkCostDeptSelectInRange(applierId, companyId, costDeptId);
            if (!StringUtils.isEmpty(msg)) {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录“费用承担部门”不在选择范围内。", "ER-P-864075", "fi-er-opplugin", new Object[0]));
                return false;
            }
            // 费用分录核算组织
            JSONObject costCompany = detail.getJSONObject("entrycostcompany");
            List<Object> costcompanyNumbers = new ArrayList<>();
            Long costCompanyId = 0L;
            // The entry cost company is required. The remaining entry checks are nested inside
            // this branch, and a blank value fails with the "no cost company" message at the end.
            if (costCompany != null && !StringUtils.isBlank(costCompany.getString(NUMBER))) {
                String costCompanyNumber = costCompany.getString(NUMBER);
                // The selectable list is computed from the entry's cost department, not from the
                // header org.
                costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(costDeptId, companyId);
                // 核算组织修改范围参数
                Object costCompanyScope = ErCommonUtils.getEMParameter(companyId,
                        "enablecostcompanyedit");

                // The entry cost company is accepted when it is in the selectable list, when the
                // enablecostcompanyedit parameter is unset, or when the parameter's text is "2".
                // In every other case the error message names the parameter's label.
                if (costcompanyNumbers.contains(costCompanyNumber) || null == costCompanyScope || costCompanyScope.toString().equals("2")) {
                    DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
                    if (costCompanyObject == null) {
                        // 存在性判断
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录的“核算组织”不存在，或已封存，或非叶子节点。", "ER-P-115607", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    costCompanyId = ErCommonUtils.getPk(costCompanyObject);
                    costCompany.put("id", costCompanyId);
                } else {
                    // 参数值为0不可修改，参数值为1委托范围内修改，
                    String enablecostcompanyedit = costCompanyScope.toString();
                    if ("0".equals(costCompanyScope)) {
                        enablecostcompanyedit =
                                ResManager.loadKDString("不可修改", "ContractBillImportDataOp_12", "fi-er-formplugin", new Object[0]);

                    } else if ("1".equals(costCompanyScope)) {
                        enablecostcompanyedit =
                                ResManager.loadKDString("委托范围内修改", "ContractBillImportDataOp_13", "fi-er-formplugin", new Object[0]);
                    }
                    msg = String.format(ResManager.loadKDString("分录核算组织“%s”不在选择范围内。", "ER-P-436254",
                            "fi-er-opplugin", new Object[0]), enablecostcompanyedit);
                    fail(data.getStartIndex(), iterator, logger, msg);
                    return false;
                }

                String typeName = detail.getString("entrywltype");
                // A non-blank type must match one of the combo values loaded in the constructor.
                if (StringUtils.isNotBlank(typeName) && null != tblNameMap && !tblNameMap.containsKey(typeName)) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("往来单位类型错误。", "ER-P-402306", "fi-er-opplugin", new Object[0]));
                    return false;
                }
                JSONObject wlUnit = detail.getJSONObject("entrywlunit");
                // A unit with a number requires a type, and its type-plus-number key must have
                // been preloaded. Being preloaded means the unit was found audited, enabled and
                // within scope for its entry cost company.
                if (null != wlUnit && null != wlUnit.getString(NUMBER)) {
                    if (StringUtils.isBlank(typeName)) {
                        fail(data.getStartIndex(), iterator, logger,
                                ResManager.loadKDString("已填写往来单位，往来单位类型为必录，请填写往来单位类型。", "ER-P-731242", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    String num = wlUnit.getString(NUMBER);
                    String wlKey = String.format("%1$s%2$s", typeName, num);

                    if (!existsWLUnit.containsKey(wlKey)) {
                        fail(data.getStartIndex(), iterator, logger,
                                String.format(ResManager.loadKDString("编码为“%1$s”的“%2$s”不存在或不可用。", "ER-P-425545", "fi-er-opplugin", new Object[0]), num, tblNameMap.get(typeName)));
                        return false;
                    }
                }
                // 费用项目
                JSONObject expenseitem = detail.getJSONObject("expenseitem");
                if (null == expenseitem) {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("单头的“费用承担公司”不存在，或已封存，或非叶子节点。", "ER-P-683431", "fi-er-opplugin", new Object[0]));
                    return false;
                } else {
                    String number = expenseitem.getString(NUMBER);
                    // The expense item must be a leaf, enabled, linked to er_withholdingbill and
                    // within the entry cost company's scope, using the id set above. When a
                    // department id exists, the item must also be linked to that department.
                    QFilter qf = QFilter.of("number=?", number).and(QFilter.of("isleaf=?", Boolean.TRUE));
                    qf = qf.and("enable", "=", true);
                    QFilter relBillFilter = ExpenseItemServiceHelper.getRelBillFilter("er_withholdingbill");
                    qf = qf.and(relBillFilter);
                    qf = qf.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany.getLong("id")));
                    Long deptID = ErCommonUtils.getPk(costOrg);
                    if (null != deptID) {
                        QFilter relDeptFilter = ExpenseItemServiceHelper.getRelDeptFilter(deptID);
                        qf = qf.and(relDeptFilter);
                    }
                    DynamicObject expenseItemBd = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id,offset", new QFilter[]{qf});
                    if (null == expenseItemBd) {
                        String tip = ResManager.loadKDString("费用项目不存在或不在可选范围。", "BillingPoolDataHandleImpl_19", "fi-er-opplugin", new Object[0]);
                        fail(data.getStartIndex(), iterator, logger, tip);
                        return false;
                    }
                    // offset is set to true only when the item offsets, the entry left offset
                    // unset, and the company parameter allows it; an explicitly imported value is
                    // kept.
                    if (expenseItemBd.getBoolean(OFFSET) && null == detail.getBoolean(OFFSET) && SystemParamterUtil.manuallyaddexpenseoffset(companyId)) {
                        detail.put(OFFSET, true);
                    }
                }

                JSONObject entrycurrency = detail.getJSONObject("entrycurrency");
                DynamicObject objCurrency = null;
                if (null != entrycurrency) {
                    // The currency is matched by number against the preloaded list, and one
                    // missing from the list is reported as nonexistent.
                    objCurrency =
                            currencyList.stream()
                                    .filter(item -> item.getString(NUMBER).equals(entrycurrency.getString(NUMBER)))
                                    .findFirst()
                                    .orElse(null);
                    if (null == objCurrency) {
                        String tip =
                                ResManager.loadKDString(
                                        "币种%s不存在。", "BillingPoolDataHandleImpl_11", "fi-er-opplugin", new Object[0]);
                        tip = String.format(tip, entrycurrency.getString(NUMBER));
                        fail(data.getStartIndex(), iterator, logger, tip);
                        return false;
                    }
                    BigDecimal expenseamount = detail.getBigDecimal("expenseamount");
                    // An amount of exactly zero is rejected. A missing amount is not checked here,
                    // and linkAmount treats it as zero.
                    if (null != expenseamount && expenseamount.compareTo(BigDecimal.ZERO) == 0) {
                        fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录申请金额不能等于0。", "ER-P-124611", "fi-er-opplugin", new Object[0]));
                        return false;
                    }
                    // bizdate is the Date that handleHeadData stored.
                    Date bizdate = header.getDate("bizdate");
                    String errMsg =
                            linkAmount(
                                    detail,
                                    objCurrency,
                                    billCurrency,
                                    companyId,
                                    costCompanyId,
                                    bizdate,
                                    detail.getBigDecimal("exchangerate"));
                    if (null != errMsg && StringUtils.isNotBlank(errMsg)) {
                        fail(data.getStartIndex(), iterator, logger, errMsg);
                        return false;
                    }

                    // Totals read the values that linkAmount just wrote or kept, so imported
                    // nonzero figures take precedence over computed ones.
                    applyAmount = applyAmount.add(getBigDecimal(detail, "currexpenseamount"));
                    approveamount = approveamount.add(getBigDecimal(detail, "expeapprovecurramount"));

                    usedamount = usedamount.add(getBigDecimal(detail, "reimbursedcurramount"));
                    balanceamount = balanceamount.add(getBigDecimal(detail, "expebalanceamount"));
                    // 外币币种
                    Long currencyId = ErCommonUtils.getPk(objCurrency);
                    // Any entry whose currency differs from the base currency marks the whole bill
                    // as foreign-currency; this code only ever sets the flag.
                    if (null != currencyId && !currencyId.equals(billCurrencyId) && !StringUtils.equals("1", header.getString("iscurrency"))) {
                        header.put("iscurrency", "1"); //标识该单据是外币
                    }
                } else {
                    fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("币种不能为空。", "BillingPoolDataHandleImpl_24", "fi-er-opplugin", new Object[0]));
                    return false;
                }
            } else {
                fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("分录未找到核算组织。", "ER-P-752301", "fi-er-opplugin", new Object[0]));
                return false;
            }
        }
        // Reached only when every entry passed, so partial totals are never written.
        header.put("applyAmount", applyAmount);
        header.put("approveamount", approveamount);
        header.put("usedamount", usedamount);
        header.put("balanceamount", balanceamount);
        return true;
    }


    /**
     * Derives one entry's dependent amounts from expenseamount: approved amount, base-currency
     * amounts, tax, deductible tax, tax-exclusive amounts and balances. It returns an error text,
     * or "" on success. Most fields go through setAmountValue, so imported nonzero values are kept
     * and only missing or zero fields are filled.
     */
    private String linkAmount(JSONObject detail, DynamicObject entryCurrency, DynamicObject billCurrency, Long companyId,
                              Long costCompanyId, Date bizdate, BigDecimal importRate) {
        BigDecimal expenseamount = getBigDecimal(detail, "expenseamount");
        // 赋值申请，批准一致，如果未赋值
        setAmountValue(detail, "expeapproveamount", expenseamount);
        BigDecimal approveAmount = getBigDecimal(detail, "expeapproveamount");

        // The rate date is today when the parameter is 0, and the bill's bizdate otherwise.
        int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(companyId);
        Date rateDate = 0 == exchangeRateFrom ? new Date() : bizdate;
        Map<String, Object> exchangeRateMap =
                CommonServiceHelper.getExchangeRateAndQuoteType(
                        companyId, costCompanyId, ErCommonUtils.getPk(entryCurrency), ErCommonUtils.getPk(billCurrency), rateDate);
        BigDecimal exchangeRate =
                ObjectUtils.defaultIfNull((BigDecimal) exchangeRateMap.get("exchangeRate"), BigDecimal.ZERO);
        // A missing or zero looked-up rate becomes 1, so such entries convert one to one.
        exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;

        // The quote type defaults to "0" when the lookup gives none, and it is saved on the entry.
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeRateMap.get("quoteType"), "0");
        // The entry currency's precision is used to round tax; the base currency's precision is
        // used to round converted amounts.
        int precision = entryCurrency.getInt("amtprecision");
        int currPrecision = billCurrency.getInt("amtprecision");
        detail.put("expquotetype", quoteType);

        // A nonzero imported exchangerate overrides the looked-up rate.
        exchangeRate = (null != importRate && importRate.compareTo(BigDecimal.ZERO) != 0) ? importRate : exchangeRate;

        BigDecimal finalExchangeRate = exchangeRate;
        // Quote type "0" multiplies by the rate and any other type divides, both rounding HALF_UP
        // to base precision. With 100 at rate 7 and precision 2, this gives 700.00 or 14.29.
        Function<BigDecimal, BigDecimal> exchangeRateFunc =
                amount -> {
                    if (StringUtils.equals("0", quoteType)) {
                        return amount.multiply(finalExchangeRate).setScale(currPrecision, RoundingMode.HALF_UP);
                    } else {
                        return amount.divide(finalExchangeRate, currPrecision, RoundingMode.HALF_UP);
                    }
                };

        BigDecimal currAmount = exchangeRateFunc.apply(expenseamount);
        // 赋值申请，批准一致，如果未赋值
        setAmountValue(detail, "currexpenseamount", currAmount);
        BigDecimal currApproveAmount = exchangeRateFunc.apply(approveAmount);
        setAmountValue(detail, "expeapprovecurramount", currApproveAmount);

        BigDecimal taxRate = getBigDecimal(detail, "taxrate");
        BigDecimal taxAmount = getBigDecimal(detail, "taxamount");
        // Tax is back-calculated only when a positive rate is given and the tax amount is zero.
        // The rate is a percentage, e.g. 6 becomes 0.0600. Tax is then amount × r / (1 + r) at the
        // entry currency's precision, so 106.00 at 6 gives 6.00.
        // 反算税额，除为小数
        taxRate = taxRate.divide(new BigDecimal(100), 4, RoundingMode.HALF_UP);
        if (taxRate.compareTo(BigDecimal.ZERO) > 0 && taxAmount.compareTo(BigDecimal.ZERO) == 0) {
            taxAmount =
                    expenseamount
                            .multiply(taxRate)
                            .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
            detail.put("taxamount", taxAmount);
        }

        // approvetax is filled from the tax only when the tax is nonzero.
        if (taxAmount.compareTo(BigDecimal.ZERO) != 0) {
            // 赋值申请，批准一致，如果未赋值
            setAmountValue(detail, "approvetax", taxAmount);
        }

        // 可抵扣金额/可抵扣税额默认引入值。
        BigDecimal deductibletax = getBigDecimal(detail, "deductibletax");
        // Deductible tax is validated or derived only when offset is true; otherwise it keeps the
        // imported value or zero.
        Boolean isOffset = detail.getBoolean(OFFSET);
        if (null != isOffset && isOffset) {
            String deductibletaxeStr = detail.getString("deductibletax");
            // An imported value must parse and lie between 0 and expenseamount; otherwise the
            // matching message is returned and the entry fails.
            if (!StringUtils.isBlank(deductibletaxeStr)) {
                try {
                    deductibletax = new BigDecimal(deductibletaxeStr);
                    if (deductibletax.compareTo(new BigDecimal(0)) < 0) {
                        return ResManager.loadKDString("可抵扣金额格式应为正数。", "ReimburseBillImportHandle_34", "fi-er-opplugin", new Object[0]);
                    } else if (deductibletax.compareTo(expenseamount) > 0) {
                        return ResManager.loadKDString("抵扣税额超过报销金额。", "ReimburseBillImportHandle_31", "fi-er-opplugin", new Object[0]);
                    }

                } catch (Exception e) {
                    return ResManager.loadKDString("抵扣金额格式有误，请重新输入。", "ReimburseBillImportHandle_35", "fi-er-opplugin", new Object[0]);
                }
            } else {
                // With no imported value, tax may be recomputed on the approved amount. This
                // happens when the approved and applied amounts differ and the parameter is on;
                // the result uses HALF_EVEN and is capped at taxAmount, so 53.00 at 0.0600 gives
                // 3.00. Otherwise deductible tax equals taxAmount.
                boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax(companyId);
                if (expenseamount.compareTo(approveAmount) != 0 && amountToDeductibletax) {
                    deductibletax =
                            approveAmount
                                    .multiply(taxRate)
                                    .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
                    if (deductibletax.compareTo(taxAmount) > 0) {
                        deductibletax = taxAmount;
                    }
                } else {
                    deductibletax = taxAmount;
                }
                detail.put("deductibletax", deductibletax);
            }
        }

        // orientryamount 申请不含税金额
        BigDecimal noTaxAmount = expenseamount.subtract(taxAmount);
        setAmountValue(detail, "orientryamount", noTaxAmount);

        // 审批不含税金额
        BigDecimal approveTax = getBigDecimal(detail, "approvetax");
        BigDecimal approveNoTaxAmount =
                AmountChangeUtil.getNoTaxAmount(approveAmount, deductibletax, approveTax);
        setAmountValue(detail, "price", approveNoTaxAmount);
        BigDecimal curPrice = exchangeRateFunc.apply(approveNoTaxAmount);
        setAmountValue(detail, "curprice", curPrice);

        // The reimbursed amount defaults to zero, so a fresh entry's balance equals its applied
        // amount.
        BigDecimal usedamount = getBigDecimal(detail, "reimbursedamount");
        BigDecimal currUsedAmount = exchangeRateFunc.apply(usedamount);
        // 赋值申请，批准一致，如果未赋值
        setAmountValue(detail, "reimbursedamount", usedamount);
        setAmountValue(detail, "reimbursedcurramount", currUsedAmount);

        // The original-currency balance is expense minus reimbursed. The base-currency balance
        // subtracts the stored reimbursedcurramount, which may be an imported value rather than
        // the converted one. Both balances are overwritten unconditionally.
        BigDecimal balanceamount = expenseamount.subtract(usedamount);
        BigDecimal currBalanceAmount = currAmount.subtract(getBigDecimal(detail, "reimbursedcurramount"));

        detail.put("orgiexpebalanceamount", balanceamount);
        detail.put("expebalanceamount", currBalanceAmount);
        return "";
    }

    /**
     * Writes amount, treating null as zero, only when the key is absent, null or zero. An existing
     * 5 is kept, while an existing 0 is replaced by 10.
     */
    private void setAmountValue(JSONObject detail, String key, BigDecimal amount) {
        BigDecimal targetAmount = BigDecimal.ZERO;
        amount = null == amount ? BigDecimal.ZERO : amount;
        if (detail.containsKey(key)) {
            targetAmount = detail.getBigDecimal(key);
        }

        if (targetAmount == null || BigDecimal.ZERO.compareTo(targetAmount) == 0) {
            detail.put(key, amount);
        }
    }

    /**
     * Adds the number whenever the object and its number are present; empty strings are added too.
     */
    private void addNum(JSONObject obj, Collection<String> numList) {
        if (null != obj && null != obj.get(NUMBER)) {
            numList.add(obj.getString(NUMBER));
        }
    }

    /**
     * A missing or null value reads as zero, so callers can do arithmetic without null checks.
     */
    private BigDecimal getBigDecimal(JSONObject detail, String key) {
        BigDecimal amount = detail.getBigDecimal(key);
        return null == amount ? BigDecimal.ZERO : amount;
    }
}
