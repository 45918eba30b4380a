/*
 * Splits one entry row of a bill's data model into several rows and, for monthly-limited
 * reimbursements, spreads a row's amount over month quotas. splitRow adds count-1 rows after the
 * selected row and gives them fresh ids. It writes an even share of each money field into the
 * original row, copies that row into the middle rows, and puts the rounding remainder into the
 * last row. buildPropList and getProperties decide which fields are written and in what order.
 * splitReimburseMonth uses getSplitRowCount to allocate amounts against shared MonthQuota
 * balances, then splitRow and setSplitRowValue to create one dated row per month.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.formplugin.daily.web.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class EntrySplitUtil {
    private static final Log logger = LogFactory.getLog(EntrySplitUtil.class);
    /**
     * Field names that setDynamicValue skips and getProperties removes, so they are never copied
     * or divided during a split; copyDynamicObject still copies isover for trip grid bills.
     */
    private static Set<String> excludeKey = Sets.newHashSet("expnonpayamount", "isover");
    /**
     * Field names treated as money: when the source value is a BigDecimal, setDynamicValue writes
     * a per-row share from computeMoney instead of the full value. Being a Set, repeated names
     * have no effect.
     */
    private static Set<String> selectItemMoney = Sets.newHashSet("expenseamount", "corresponded",
            "expeapproveamount", "expeapprovecurramount", "orientryamount", "taxamount", "iteminoutamount", "airportconstructionfee",
            "deductibletax", "price", "curprice", "proxyamt", "curproxyamt", "curproxyamt", "approvetax", "currexpenseamount",
            "wbamount", "wbcuramount", "pricewithtax", "accurprice", "acprice", "acexpeapprovecurramount", "acexpeapproveamount",
            "acorientryamount", "actaxamount", "changecurprice", "changeprice", "entrychangeamount", "entryorichangeamount",
            "changeorientryamount", "changetaxamount", "expwithholdingamount", "exporiwithholdingamount",
            "pushedcurramount", "pushedamount", "canloancurramount", "canloanamount", "reimbursedcurramount",
            "reimbursedamount", "expebalanceamount", "orgiexpebalanceamount", "curprice", "price", "approvetax", "expeapprovecurramount",
            "expeapproveamount", "taxamount", "currexpenseamount", "expenseamount", "budgetamount", "entrychangeableamount",
            "entryapplyprojectamount", "notaxamount", "entryamount", "orientryappamount", "entryappamount", "otherfeeamount", "curotherfeeamount",
            "exporiusedamount", "expusedamount", "expeorirepayamount", "experepayamount", "expeorihasreimamount", "expehasreimamount"
    );

    /**
     * 按照count拆分分录行
     *
     * @param model       IDataModel
     * @param entryKey    分录key
     * @param selectIndex 拆分行
     * @param count       拆分份数
     * @return 拆分行集合
     */
    public static List<Integer> splitRow(IDataModel model, String entryKey, int selectIndex, int count) {
        //被复制的费用明细行
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity(entryKey);
        // Read before rows are appended, so it refers to the row being split.
        DynamicObject selectDynamicObject = expenseEntryDOs.get(selectIndex);
        model.beginInit();
        // Adds count-1 rows for the selected row and returns their indexes; with the original
        // index prepended below, collect holds count indexes, original first and the last split
        // row at position count-1.
        int[] newExpenseEntityRows = model.appendEntryRow(entryKey, selectIndex, count - 1);
        model.endInit();
        model.updateCache();
        List<Integer> collect = Arrays.stream(newExpenseEntityRows).boxed().collect(Collectors.toList());
        collect.add(0, selectIndex);
        // Default precision of 4 decimals, used only when neither the entry nor the bill has a
        // currency.
        int amtPrecision = 4;
        DynamicObject currency = null;
        // 分录币别为空时候 用单据的币别
        if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
            currency = selectDynamicObject.getDynamicObject("entrycurrency");
        }
        if (currency == null) {
            currency = model.getDataEntity().getDynamicObject("currency");
        }
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        String parentPkValue = "";
        boolean invoiceFromParent = false;
        Boolean autoMap = null;
        if (model.getProperty("automapinvoice") != null) {
            autoMap = (Boolean) model.getValue("automapinvoice");
        }
        // Only when automatic invoice mapping is on and the row carries an invoice number do the
        // new rows get the original row's pk in splitline and invoicefromparent set to true;
        // otherwise they get an empty string and false.
        if (autoMap != null && autoMap && StringUtils.isNotEmpty(selectDynamicObject.getString("invoiceno_entry"))) {
            parentPkValue = String.valueOf(selectDynamicObject.getPkValue());
            invoiceFromParent = true;
        }
        //克隆对象用于保留父行数据
        DynamicObject clone = (DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(), false, true);
        long[] longIds;
        //过滤不需要setvalue的属性
        List<PropModel> properties = getProperties(model, selectDynamicObject.getDataEntityType().getProperties());
        // One id per new row; longIds[i-1] belongs to collect.get(i).
        longIds = ORM.create().genLongIds(model.getEntryEntity(entryKey).getDynamicObjectType(), count - 1);
        model.beginInit();
        for (int i = 1; i < collect.size(); i++) {
            DynamicObject entry = model.getEntryEntity(entryKey).get(collect.get(i));
            entry.set("id", longIds[i - 1]);
        }
        model.endInit();
        // For trip bills, fields are written under the current trip row; -1 is passed for other
        // bills.
        int tripIndex = isTripReimburseBill(model) ? model.getEntryCurrentRowIndex("tripentry") : -1;
        // First row gets share 1 of count (index 1 < count), with splitline set to its own pk and
        // invoicefromparent false.
        setDynamicValue(model, clone, collect.get(0), count, 1, amtPrecision, selectDynamicObject.getPkValue().toString(), (Long) selectDynamicObject.getPkValue(), properties, false, tripIndex);

        //非自动匹配发票的情况下，独立构建发票关系
        if (autoMap != null) {
            // Runs only when the automapinvoice field exists; the method itself then acts only on
            // invoice-cloud rows with mapping turned off.
            buildSplitNonAutoInvoiceRelation(model, selectDynamicObject, longIds);
        }

        // Re-read after the first row was written, so the middle rows receive the divided amounts
        // rather than the full ones.
        DynamicObject copyRow = model.getEntryRowEntity(entryKey, collect.get(0));
        model.beginInit();
        // Covers only middle rows, excluding the first and the last; with count 2 the loop does
        // nothing.
        for (int i = 1; i < collect.size() - 1; i++) {
            copyDynamicObject(model, copyRow, properties, collect.get(i), longIds[i - 1], parentPkValue, invoiceFromParent, tripIndex);
        }
        model.endInit();
        InvoiceUtils2.clearCacheRelation();
        //最后一行取余额
        setDynamicValue(model, clone, collect.get(count - 1), count, count, amtPrecision, parentPkValue, longIds[count - 2], properties, invoiceFromParent, tripIndex);

        return collect;
    }

    /**
     * 只获取需要setvalue的属性
     *
     * @param model
     * @param properties
     * @return
     */
    private static List<PropModel> getProperties(IDataModel model, DataEntityPropertyCollection properties) {
        // Starts from the ordered list built for the bill type, then drops fields that must not be
        // copied blindly.
        List<PropModel> propModelList = buildPropList(model, properties);
        // splitline and invoicefromparent are removed here because copyDynamicObject and
        // setDynamicValue write them separately with split-specific values.
        Set<String> removeProp = Sets.newHashSet("id", "seq", "splitline", "invoicefromparent");
        removeProp.addAll(excludeKey);
        propModelList.removeIf(prop -> removeProp.contains(prop.getName()));
        return propModelList;
    }

    /**
     * 将复制行的属性值写入指定行
     *
     * @param model
     * @param copyObject
     * @param properties
     * @param currentIndex
     * @param pkValue
     */
    private static void copyDynamicObject(IDataModel model, DynamicObject copyObject, List<PropModel> properties, int currentIndex,
                                          long pkValue, String parentPkValue, boolean invoiceFromParent, int tripIndex) {
        // Values are copied as they are, without computeMoney, because copyObject already holds
        // the divided first-row amounts.
        for (PropModel prop : properties) {
            model.setValue(prop.getName(), copyObject.get(prop.getName()), currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("splitline")) {
            model.setValue("splitline", parentPkValue, currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("invoicefromparent")) {
            model.setValue("invoicefromparent", invoiceFromParent, currentIndex, tripIndex);
        }
        // For trip reimbursement bills whose billkind is "1", isover is also copied, although
        // excludeKey keeps it out of the property list.
        boolean isTripGrid = isTripReimburseBill(model) && model.getProperty("billkind") != null && "1".equals(model.getValue("billkind"));
        if (isTripGrid) {
            model.setValue("isover", copyObject.get("isover"), currentIndex, tripIndex);
        }
    }

    /**
     * Builds the write order: bill-type fields listed explicitly get level 10 and every other
     * property of the entry gets the default level 5. Trip bills are checked first, then daily or
     * public reimbursement, then cost estimate or withholding; other bills get only the
     * default-level list.
     */
    private static List<PropModel> buildPropList(IDataModel model, DataEntityPropertyCollection propertyCollection) {
        List<PropModel> propList = new ArrayList<>(propertyCollection.size());
        if (isTripReimburseBill(model)) {
            propList.add(new PropModel("travelcostdept", propertyCollection.get("travelcostdept"), 10));
            propList.add(new PropModel("travelcostcenter", propertyCollection.get("travelcostcenter"), 10));
            propList.add(new PropModel("travelcostcompany", propertyCollection.get("travelcostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("detailquotetype", propertyCollection.get("detailquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("travelexpenseitem", propertyCollection.get("travelexpenseitem"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("trip2startdate", propertyCollection.get("trip2startdate"), 10));
            propList.add(new PropModel("trip2enddate", propertyCollection.get("trip2enddate"), 10));
            propList.add(new PropModel("trip2from", propertyCollection.get("trip2from"), 10));
            propList.add(new PropModel("trip2to", propertyCollection.get("trip2to"), 10));
            propList.add(new PropModel("trip2mulwayto", propertyCollection.get("trip2mulwayto"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("entryamount", propertyCollection.get("entryamount"), 10));
            propList.add(new PropModel("orientryappamount", propertyCollection.get("orientryappamount"), 10));
            propList.add(new PropModel("entryappamount", propertyCollection.get("entryappamount"), 10));
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("notaxamount", propertyCollection.get("notaxamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (isReimburseBill(model)) {
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("expenseamount", propertyCollection.get("expenseamount"), 10));
            propList.add(new PropModel("currexpenseamount", propertyCollection.get("currexpenseamount"), 10));
            propList.add(new PropModel("expeapproveamount", propertyCollection.get("expeapproveamount"), 10));
            propList.add(new PropModel("expeapprovecurramount", propertyCollection.get("expeapprovecurramount"), 10));
            propList.add(new PropModel("proxyamt", propertyCollection.get("proxyamt"), 10));
            propList.add(new PropModel("curproxyamt", propertyCollection.get("curproxyamt"), 10));
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (isPublicBill(model)) {
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("entrywltype", propertyCollection.get("entrywltype"), 10));
            propList.add(new PropModel("entrywlunit", propertyCollection.get("entrywlunit"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
        }
        // Adds each remaining property once, matching by name, so the explicitly listed fields are
        // not duplicated.
        propertyCollection.stream().forEach(prop -> {
                    if (!propList.stream().anyMatch(propModel -> prop.getName().equals(propModel.getName()))) {
                        propList.add(new PropModel(prop.getName(), prop));
                    }
                }
        );
        // Sorting by descending level puts the level-10 fields first; List.sort is stable, so each
        // group keeps its insertion order and fields such as currency and exchange rate are
        // written before the rest.
        propList.sort(Comparator.comparingInt(PropModel::getLevel).reversed());
        return propList;
    }

    /**
     * 发票云来源且非自动匹配发票时，为拆分出的行构建发票关系
     *
     * @param model
     * @param selectDynamicObject
     * @param longIds
     */
    private static void buildSplitNonAutoInvoiceRelation(IDataModel model, DynamicObject selectDynamicObject, long[] longIds) {
        // Applies only to rows that came from the invoice cloud and only when automapinvoice is
        // false.
        if (StringUtils.equals(selectDynamicObject.getString("itemfrom"), InvoiceFrom.InvoiceCloud.getValue())) {
            Boolean autoMapInvoice = (Boolean) model.getValue("automapinvoice");
            if (!autoMapInvoice) {
                Set<Long> itemId = new HashSet<>();
                itemId.add((Long) selectDynamicObject.getPkValue());
                // Looks up the invoices linked to the original row, then links the same invoice
                // set to every new row id.
                Set<Long> invoiceIdsOfItems = InvoiceUtils.getInvoiceIdsOfItems(model, itemId);
                for (long expenseEntryId : longIds) {
                    InvoiceUtils.createNonAutoInvoice(model, expenseEntryId, invoiceIdsOfItems);
                }
            }
        }
    }


    /**
     * Pairs a field name with its entity property and a sort level; level defaults to 5 and
     * buildPropList uses 10 for fields that must be written first.
     */
    private static class PropModel {

        private String name;
        private int level = 5;
        private IDataEntityProperty property;

        public PropModel(String name, final IDataEntityProperty property) {
            this.name = name;
            this.property = property;
        }

        public PropModel(String name, final IDataEntityProperty property, int level) {
            this.name = name;
            this.property = property;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }
    }


    /**
     * 动态设置值，核心方法
     *
     * @param model
     * @param source
     * @param row
     * @param count
     * @param index
     * @param amtPrecision
     * @param propList
     */
    private static void setDynamicValue(IDataModel model, DynamicObject source, int row, int count, int index, int amtPrecision, String parentPkValue,
                                        Long pkValue, List<PropModel> propList, boolean invoiceFromParent, int tripIndex) {
        // splitline and invoicefromparent are written before the loop because getProperties has
        // already removed them from propList.
        if (source.containsProperty("splitline")) {
            model.setValue("splitline", parentPkValue, row, tripIndex);
        }
        if (source.containsProperty("invoicefromparent")) {
            model.setValue("invoicefromparent", invoiceFromParent, row, tripIndex);
        }

        for (PropModel prop : propList) {
            //过滤无需动态setvalue的字段
            if (excludeKey.contains(prop.getName()) ||
                    source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName()) || "seq".equalsIgnoreCase(prop.getName()) || prop.getName() == null) {
                continue;
            }
            // Only money fields holding a BigDecimal are divided; a null value fails the
            // instanceof check and is copied as null by the else branch.
            if (selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                Map<String, Object> moneyMap = computeMoney((BigDecimal) source.get(prop.getName()), count, index, amtPrecision);
                // computeMoney returns null only for a null amount, in which case nothing is
                // written.
                if (moneyMap != null) {
                    model.setValue(prop.getName(), moneyMap.get("money"), row, tripIndex);
                }
            } else {
                // Names containing "_lk" are treated as entry collections: each element is cloned
                // into a new collection so the rows do not share element objects.
                if (prop.getName().contains("_lk")) {
                    //包含_lk 集合类型
                    DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                    // An empty source collection is not written, so the target row keeps whatever
                    // collection it already has.
                    if (collection.size() > 0) {
                        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                        collection.forEach(it -> {
                            //如果想确保每一项都拷贝出来，则需要多个参数的拷贝方法
                            IDataEntityType dataEntityType = it.getDataEntityType();
                            DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                            dynamicObjects.add(clone);
                        });
                        model.setValue(prop.getName(), dynamicObjects, row, tripIndex);
                    }
                } else {
                    model.setValue(prop.getName(), source.get(prop.getName()), row, tripIndex);
                }
            }
        }

    }

    /**
     * Returns a map whose "money" key holds one share of the amount, rounded HALF_UP to
     * amtprecision. Rows with index below count get the rounded quotient. The row with index equal
     * to count gets money minus (count-1) quotients, so all shares add up to money exactly.
     */
    public static Map<String, Object> computeMoney(BigDecimal money, int count, int index, int amtprecision) {
        if (money == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);
        if (count != index) {
            item.put("money", divide);
            return item;
        } else {
            BigDecimal subtract = money;
            // Example: 10.00 split 3 ways at precision 2 gives a quotient of 3.33, and the last
            // share is 10.00 - 3.33 - 3.33 = 3.34.
            for (int i = 0; i < count - 1; i++) {
                subtract = subtract.subtract(divide);
            }
            item.put("money", subtract);
            return item;
        }
    }

    private static boolean isTripReimburseBill(IDataModel model) {
        // Classifies the bill by its entity type name; buildPropList, splitRow and
        // copyDynamicObject all rely on it.
        return ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName());
    }

    private static boolean isReimburseBill(IDataModel model) {
        // Covers daily and public reimbursement bills, which share one field list in
        // buildPropList.
        return ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName()) || ErEntityTypeUtils.isPublicReimburseBill(model.getDataEntityType().getName());
    }

    private static boolean isPublicBill(IDataModel model) {
        // Covers cost estimate and withholding bills, which share the third field list in
        // buildPropList.
        return ErEntityTypeUtils.isCostEstimateBill(model.getDataEntityType().getName()) || ErEntityTypeUtils.isWithholdingBill(model.getDataEntityType().getName());
    }

    /**
     * 月度限额发票匹配申请使用额度后，按发票匹配的限额月份拆分记录
     *
     * @param view
     */
    public static void splitReimburseMonth(IFormView view) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Map<String, Object> customParam = view.getFormShowParameter().getCustomParams();
        // A missing fromAiReimburse parameter counts as false; otherwise its text is parsed as a
        // boolean.
        Boolean fromAiReimburse = customParam.get("fromAiReimburse") == null ? false : Boolean.parseBoolean(customParam.get("fromAiReimburse").toString());
        JSONObject billInfo = (JSONObject) customParam.get("billInfo");
        // Proceeds only for AI-originated bills whose billInfo has specialbill "B"; billInfo is
        // dereferenced only after fromAiReimburse is true.
        if (fromAiReimburse && "B".equals(billInfo.getString("specialbill"))) {
            boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
            String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(companyId);
            List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
            // All three company settings must match: reimbursement control enabled, limit control
            // type "1", and the employee bill list containing "1".
            if (isControl && "1".equals(reimburseLimitControlType) && empCltList.contains("1")) {
                String periodFlag = "-";
                String invoiceJson = (String) customParam.get("selectedInvoiceInfoBo");
                if (StringUtils.isEmpty(invoiceJson)) {
                    logger.warn("发票信息为空： {}", invoiceJson);
                    return;
                }
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson, SelectedInvoiceInfoBO.class);
                // Keeps invoices with no quota remark or with a remark containing "-", mapping
                // invoice number to remark (empty string when absent); for a repeated number the
                // later entry wins.
                Map<String, String> multiQuotaPeriodInvoices = selectedInvoiceInfoBO.getInvoiceVOs().stream()
                        .filter(e -> StringUtils.isEmpty(e.getQuotaRemark()) || e.getQuotaRemark().contains(periodFlag))
                        .collect(Collectors.toMap(m -> m.getInvoiceNo(), m -> StringUtils.isEmpty(m.getQuotaRemark()) ? "" : m.getQuotaRemark(), (m, n) -> n));
                DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
                boolean existExpenseItem = expenseEntry.stream().filter(m -> m.getDynamicObject("expenseitem") != null && "1".equals(m.getDynamicObject("expenseitem").getString("isreimburseamountctl"))).findFirst().isPresent();
                // Stops when no such invoice exists or no expense row has an expense item whose
                // isreimburseamountctl is "1".
                if (multiQuotaPeriodInvoices.size() == 0 || !existExpenseItem) {
                    return;
                }
                Set<String> multiQuotaPeriodInvoiceNos = new HashSet<>(multiQuotaPeriodInvoices.keySet());
                Iterator<String> iterator = multiQuotaPeriodInvoiceNos.iterator();
                Long userId = ErCommonUtils.getPk(model.getValue("applier"));
                // The quota entries are queried once and reused for every row, so balances
                // consumed by one row are not available to later rows.
                Collection<AmountQueryEntity> collection = AmountQueryUtils.buildPersonAmountEntry(userId, companyId, 0L).values();
                // Records expense item ids whose overall balance has already been added as a
                // current-month quota, so it is added at most once per item.
                Set<Object> overallQuotaAdded = new HashSet<>();
                while (iterator.hasNext()) {
                    String invoiceNo = iterator.next();
                    iterator.remove();
                    // Row pks are gathered before any split because splitting adds rows; each pk
                    // is then looked up again to find its current index.
                    Set splitd = (Set) model.getEntryEntity("expenseentryentity")
                            .stream().filter(m -> invoiceNo.equals(m.getString("invoiceno_entry")))
                            .map(m -> m.getPkValue()).collect(Collectors.toSet());
                    if (splitd.size() == 0) {
                        continue;
                    }
                    String quotaRemark = multiQuotaPeriodInvoices.get(invoiceNo);
                    for (Object s : splitd) {
                        // The entry is re-read on each pass because an earlier split in this loop
                        // may have changed the row positions.
                        DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
                        int index = -1;
                        for (int i = 0; i < expenseentryentity.size(); i++) {
                            if (s.equals(expenseentryentity.get(i).getPkValue())) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            int finalIndex = index;
                            // Picks the first quota entry for this row's expense item that has at
                            // least one month balance; a row without one is left unchanged.
                            Optional<AmountQueryEntity> optional = collection.stream().filter(m -> m.getBalanceList().size() > 0 && m.getExpenseid().equals(ErCommonUtils.getPk(model.getValue("expenseitem", finalIndex)))).findFirst();
                            if (!optional.isPresent()) {
                                continue;
                            }
                            AmountQueryEntity amountQueryEntity = optional.get();
                            BigDecimal amount = (BigDecimal) model.getValue("expenseamount", index);
                            List<AmountQueryEntity.MonthQuota> balances = amountQueryEntity.getBalanceList();
                            // For these control methods, the overall balance is appended as a
                            // quota for the current month, once per expense item. Because the list
                            // belongs to the shared query result, later rows see its reduced balance.
                            if ((ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue().equals(amountQueryEntity.getControlmethod()) || ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue().equals(amountQueryEntity.getControlmethod())) && overallQuotaAdded.add(amountQueryEntity.getExpenseid())) {
                                AmountQueryEntity.MonthQuota monthQuota = new AmountQueryEntity.MonthQuota(DateUtils.formatDate(new Date(), "yyyyMM"), amountQueryEntity.getBalanceamount());
                                balances.add(monthQuota);
                            }

                            // Allocates the row's expenseamount over the month balances and lowers
                            // those balances in place.
                            List<AmountQueryEntity.MonthQuota> splitRows = getSplitRowCount(periodFlag, quotaRemark, amount, balances);
                            // Drops months that received nothing, such as a quota whose balance
                            // was already zero.
                            splitRows = splitRows.stream().filter(m -> m.getAmount().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                            if (splitRows.size() == 1) {
                                // A single month needs no split; the row only gets that month's
                                // date and amount.
                                setSplitRowValue(splitRows.get(0), periodFlag, model, index);
                            } else if (splitRows.size() > 1) {
                                // Splits into one row per month; the even shares that splitRow
                                // writes are then replaced by each month's allocated amount.
                                List<Integer> integerList = splitRow(model, "expenseentryentity", index, splitRows.size());
                                for (int x = 0; x < integerList.size(); x++) {
                                    setSplitRowValue(splitRows.get(x), periodFlag, model, integerList.get(x));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills month quotas in list order until the amount is used up, setting each chosen quota's
     * amount and reducing its balance. An empty remark uses every month; a remark such as
     * "202401-202403" uses only months whose yyyyMM value lies in that range. Example: 500 against
     * 202401 with 300 and 202402 with 400 gives 300 and 200, leaving balances of 0 and 200. If the
     * balances run out, the leftover amount is not allocated.
     */
    private static List<AmountQueryEntity.MonthQuota> getSplitRowCount(String periodFlag, String quotaRemark, BigDecimal amount, List<AmountQueryEntity.MonthQuota> balances) {
        List<AmountQueryEntity.MonthQuota> list = new ArrayList<>(10);
        if (StringUtils.isEmpty(quotaRemark)) {
            for (int n = 0; n < balances.size() && amount.compareTo(BigDecimal.ZERO) > 0; n++) {
                AmountQueryEntity.MonthQuota tuple = balances.get(n);
                list.add(tuple);
                // The amount fits in this month: the balance is reduced, the whole remainder is
                // assigned and allocation ends.
                if (amount.compareTo(tuple.getBalance()) <= 0) {
                    tuple.setBalance(tuple.getBalance().subtract(amount));
                    tuple.setAmount(amount);
                    amount = BigDecimal.ZERO;
                    return list;
                } else {
                    // The amount exceeds this month: the whole balance is assigned, the rest
                    // carries to the next month, and the balance becomes zero.
                    tuple.setAmount(tuple.getBalance());
                    amount = amount.subtract(tuple.getBalance());
                    tuple.setBalance(BigDecimal.ZERO);
                }
            }
        } else if (quotaRemark.contains(periodFlag)) {
            // Both ends of the remark are parsed as integers and compared with each month parsed
            // the same way, so months must be yyyyMM strings.
            int start = Integer.parseInt(quotaRemark.split("-")[0]);
            int end = Integer.parseInt(quotaRemark.split("-")[1]);
            for (int n = 0; n < balances.size() && amount.compareTo(BigDecimal.ZERO) > 0; n++) {
                AmountQueryEntity.MonthQuota tuple = balances.get(n);
                if (Integer.parseInt(tuple.getMonth()) >= start && Integer.parseInt(tuple.getMonth()) <= end) {
                    list.add(tuple);
                    if (amount.compareTo(tuple.getBalance()) <= 0) {
                        tuple.setBalance(tuple.getBalance().subtract(amount));
                        tuple.setAmount(amount);
                        return list;
                    } else {
                        tuple.setAmount(tuple.getBalance());
                        amount = amount.subtract(tuple.getBalance());
                        tuple.setBalance(BigDecimal.ZERO);
                    }
                }
            }
        }
        return list;
    }

    private static void setSplitRowValue(AmountQueryEntity.MonthQuota monthQuota, String periodFlag, IDataModel model, int index) {
        // The month string is read as yyyyMM: the first four characters are the year and the next
        // two the month.
        int year = Integer.parseInt(monthQuota.getMonth().substring(0, 4));
        int month = Integer.parseInt(monthQuota.getMonth().substring(4, 6));
        // The row is dated to the last day of its quota month and its expense amount set to that
        // month's allocation.
        model.setValue("happendate", DateUtils.getLastDayOfMonth(year, month), index);
        model.setValue("expenseamount", monthQuota.getAmount(), index);
    }
}
