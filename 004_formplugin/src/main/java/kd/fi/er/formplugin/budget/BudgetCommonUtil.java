/*
 * Fetches budget balances from the budget service (BgControlService.queryBalance, reached through
 * DispatchServiceHelper) for expense and travel bills, and writes them back as formatted amounts
 * and summary messages into entry rows or a header label. The whole-bill path resolves which entry
 * and item fields to use with getExpenseSign, works on a cloned bill with the item-less rows
 * removed, and sends it to queryBudgetAmount. It then matches each returned JSON result to a row
 * by entrySeq, or by dimensions through verifyProp, and fills the row with AmountFormatsUtil and
 * structureBudgetMsg. The single-row and header paths build or take one bill object and read the
 * results through queryBudgetAmountMap instead. String flags in the page cache record whether
 * budget was queried and how messages show, and setBudgetShow reads them to set field visibility
 * on the trip card entry.
 */
package kd.fi.er.formplugin.budget;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper: all state lives in the page cache, the form model or ActionLocalCache, never
 * in instances.
 */
public class BudgetCommonUtil {

    private static Log logger = LogFactory.getLog(BudgetCommonUtil.class);

    /**
     * Page-cache keys. The paired setters store String.valueOf(boolean), so the cached values are
     * "true" or "false".
     */
    public static final String isQueryBudgetFlag = "isQueryBudgetFlag";
    // EAS预算
    private static final String isQueryEASBudgetFlag = "isQueryEASBudgetFlag";
    //EAS预算按份额控制
    private static final String isQueryEASBgByShare = "isQueryEASBgByShare";
    //差旅申请单是否有今否要录差旅费用明细单据
    private static final String isTripReqShowExpenseitemFlag = "isTripReqShowExpenseitemFlag";
    //EAS预算排除公司编码
    private static final String EASBgExcludeOrgNumber = "QueryEASBgExcludeOrgNumber";
    public static final String ENABLE_QUERY_BUDGET_AND_SHOW_BUDGET = "enable_query_budget_and_show_budget";
    private static final String isBudgetStatusFlag = "isBudgetStatusFlag";
    private static Boolean isAddRow;
    /**
     * Control and field keys. budgetAmountField and budgetMsgField are the amount and message
     * fields of an ordinary or trip row, and entryBudgetAmount and entryBudgetMsgField are their
     * counterparts on the nested detail entry. getBudgetAmountField and getBudgetField choose
     * between them.
     */
    public static final String viewBudgetBtn = "viewbudget";
    public static final String isQueryBudgetField = "isquerybudget";
    public static final String budgetAmountField = "budgetamount";
    // 表单上的无预算控制字符串空串
    public static final String noBudgetControlStr = "";
    /**
     * Header label filled by buildBudgetAmountFieldByHead.
     */
    public static final String budgetAmountLabel = "lab_budgetbalance";
    public static final String entryBudgetAmount = "entrybudgetamount";
    public static final String budgetAmountFlex = "flex_budget";
    /**
     * When this control exists on the form, header text is written without the "budget balance"
     * prefix.
     */
    public static final String budgetAmountMobTitle = "lab_bugettitle";
    public static final String budgetMsgField = "budgetmsg";
    public static final String entryBudgetMsgField = "entrybudgetmsg";
    public static final String BUDGETMSG_CONTROL = "budgetmsgcontrol";
    /**
     * <p>获取EAS预算排除公司，返回公司id集合</p>
     *
     * @return
     */
    public static Set<Long> getEASBgExcludeOrg() {
        // The ISC setting holds org numbers separated by semicolons: for example "A01;B02" becomes
        // a two-item "in" filter on bos_org, and the matching org ids are returned as a set.
        String excludeOrgNumber = IscHelper.getISCSettingValue(EASBgExcludeOrgNumber);
        if ((excludeOrgNumber != null) && (!excludeOrgNumber.isEmpty())) {
            // 使用split方法将字符串按分号拆分为编码数组
            DynamicObjectCollection excludeOrg = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "in", excludeOrgNumber.split(";"))});
            return excludeOrg.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        }
        // Returns null, not an empty set, when the setting is absent or empty, so callers must
        // null-check.
        return null;
    }

    public static String getMsgNoBudgetControlStr(){
        // Same resource key as the inline "无预算控制" lookups below, so all of them yield the same
        // localized text.
        return ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin");
    }

    // 获取预算金额字段
    public static String getBudgetAmountField(IFormView view) {
        // 分录上的差旅是否展现
        boolean isNewTrip = ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId());
        // 费用明细的单据体和头是否一个展现
        String displyValue = getNewTripBudgetDisply(view);
        // The trip-reimbursement grid is checked first and wins even on a new-trip bill. New-trip
        // bills then split on the company display parameter, where "0" means the trip row itself,
        // and all other bills use the plain row field. getNewTripBudgetDisply is queried on every
        // call, even when the branch ignores it.
        if (isTripReimGrid(view)) {
            // 差旅报销费用明细
            return entryBudgetAmount;
        } else {
            if (isNewTrip) {
                if ("0".equals(displyValue)) { // 分录上的明细上展现
                    return budgetAmountField;
                } else { // 费用明细的单据体和头是否一个展现
                    return entryBudgetAmount;
                }
            } else {
                return budgetAmountField;
            }
        }
    }

    @SdkDeprecated
    public static void setIsQueryBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
        // Stored as the string "true" or "false", which the getter below parses back.
        pageCache.put(isQueryBudgetFlag, String.valueOf(isQueryBudget));
    }

    @SdkDeprecated
    public static boolean getIsQueryBudgetFlag(IPageCache pageCache) {
        String flag = pageCache.get(isQueryBudgetFlag);
        // A missing flag, or any value other than "true" (case-insensitive), reads as false.
        if (StringUtils.isNotEmpty(flag)) {
            if ("true".equalsIgnoreCase(flag)) {
                return true;
            }
        }

        return false;
    }

    @SdkDeprecated
    public static void setIsQueryEASBudgetFlag(IPageCache pageCache, boolean isQueryBudget) {
        pageCache.put(isQueryEASBudgetFlag, String.valueOf(isQueryBudget));
    }

    @SdkDeprecated
    public static boolean getIsQueryEASBudgetFlag(IPageCache pageCache) {
        String flag = pageCache.get(isQueryEASBudgetFlag);
        if (StringUtils.isNotEmpty(flag)) {
            if ("true".equalsIgnoreCase(flag)) {
                return true;
            }
        }

        return false;
    }

    public static void setIsQueryEASBgByShare(IPageCache pageCache, boolean flag) {
        pageCache.put(isQueryEASBgByShare, String.valueOf(flag));
    }

    /**
     * Tri-state: returns Boolean true or false for those strings, and otherwise the raw cached
     * string, which can be null when nothing was stored. Callers must handle an Object.
     */
    public static Object getIsQueryEASBgByShare(IPageCache pageCache) {
        String flag = pageCache.get(isQueryEASBgByShare);
        if (StringUtils.isNotEmpty(flag)) {
            if ("true".equalsIgnoreCase(flag)) {
                return true;
            } else if ("false".equalsIgnoreCase(flag)) {
                return false;
            }
        }
        return flag;
    }

    @SdkDeprecated
    public static void setIsTripReqShowExpenseitemFlag(IPageCache pageCache, boolean isQueryBudget) {
        pageCache.put(isTripReqShowExpenseitemFlag, String.valueOf(isQueryBudget));
    }

    @SdkDeprecated
    public static boolean getIsTripReqShowExpenseitemFlag(IPageCache pageCache) {
        String flag = pageCache.get(isTripReqShowExpenseitemFlag);
        if (StringUtils.isNotEmpty(flag)) {
            if ("true".equalsIgnoreCase(flag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 查询所有费用行的预算并回填，同时标记已查询预算
     *
     * @param view
     */
    @SdkDeprecated
    public static void buildBudgetAmountField(IFormView view) {
        IDataModel model = view.getModel();
        // Saves the model's dirty flag. Each exit below resets it to false only when it was false
        // here, so the budget writes do not make an unchanged bill look edited, and a bill that
        // was already dirty stays dirty.
        boolean dataChange = model.getDataChanged();//备份
        // Marks the bill as budget-queried before any early exit, so even the clearing paths
        // record that a query happened.
        model.setValue(isQueryBudgetField, true);
        Boolean isHaveExpenseItem = false;

        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseEntrySign = expenseSign.get("expenseEntrySign");
        String expenseItemSign = expenseSign.get("expenseItemSign");

        DynamicObjectCollection expenseEntryEntity = null;
        boolean isEntryEntity = false;
        // Desktop form whose expense rows are the nested entryentity: the detail rows of every
        // trip row are flattened into one collection. That collection is used only to test for
        // items and count rows. If there are no trip rows, expenseEntryEntity stays null and
        // isEntryEntity stays false.
        if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
            DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (tripEntry.size() > 0) {
                expenseEntryEntity = new DynamicObjectCollection();
                for (int i = 0; i < tripEntry.size(); i++) {
                    expenseEntryEntity.addAll(tripEntry.get(i).getDynamicObjectCollection("entryentity"));
                }
                isEntryEntity = true;
            }
        } else {
            // The resolved entry key is not on this bill, so there is nothing to query. The method
            // logs, restores the dirty flag and stops.
            if (!model.getDataEntity().containsProperty(expenseEntrySign)) {
                logger.info("buildBudgetAmountField expenseEntrySign不存在");
                if (!dataChange) {
                    model.setDataChanged(dataChange);
                }
                return;
            }
            expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(expenseEntrySign);
        }
        logger.info("expenseEntryEntity 判断开始");
        // Stops at the first row that has an expense item. One such row is enough to query.
        if (expenseEntryEntity != null && expenseEntryEntity.size() > 0) {
            for (int i = 0; i < expenseEntryEntity.size(); i++) {
                DynamicObject expenseEntity = expenseEntryEntity.get(i);
                DynamicObject expenseItem = expenseEntity.getDynamicObject(expenseItemSign);
                if (expenseItem != null) {
                    isHaveExpenseItem = true;
                    break;
                }
            }
        }

        // No row has an item, so budget fields are blanked (see clearBudget) instead of calling
        // the service.
        if (!isHaveExpenseItem) {
            logger.info("请除费用项目不存在的情况下的预算信息,分录长度" + (expenseEntryEntity == null ? 0 : expenseEntryEntity.size()));
            clearBudget(view, model, expenseItemSign, expenseEntryEntity, expenseEntryEntity == null ? 0 : expenseEntryEntity.size(), isEntryEntity);
            if (!dataChange) {
                model.setDataChanged(dataChange);
            }
            return;
        }

        DynamicObject billObj = model.getDataEntity(true);
        // The seq rewrites and row removals below act on the object returned by OrmUtils.clone,
        // not on billObj, which is the form's own data entity.
        DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
        DynamicObjectCollection newExpenseEntryEntity = new DynamicObjectCollection();
        if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
            //差旅报销费用明细处理
            DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
            if (tripEntry.size() > 0) {
                for (int i = 0; i < tripEntry.size(); i++) {
                    DynamicObjectCollection entryentitycolls = tripEntry.get(i).getDynamicObjectCollection("entryentity");
                    //为了保证查询预算后的数据能定位到对应的费用项目上，需将seq值变更，然后在回传给分录赋值时需要按照当前的数据索引（即：分录的行+费用的行 *1000）赋值
                    for (int j = 0; j < entryentitycolls.size(); j++) {
                        // Encodes trip row index and detail seq into one key, because the service
                        // reports rows by seq only. For example, trip row 2 with detail seq 3
                        // gives 2003, and the read-back below rebuilds the same key. Keys stay
                        // distinct only while detail seq is below 1000.
                        entryentitycolls.get(j).set("seq", i * 1000 + entryentitycolls.get(j).getInt("seq"));
                    }
                    newExpenseEntryEntity.addAll(entryentitycolls);
                }
            }
        } else {
            // Non-nested case: the clone's own entry collection is queried, so row seq values
            // reach the service unchanged.
            newExpenseEntryEntity = newBillObj.getDynamicObjectCollection(expenseEntrySign);
        }
        Iterator<DynamicObject> entrys = newExpenseEntryEntity.iterator();
        while (entrys.hasNext()) {
            DynamicObject entry = entrys.next();
            DynamicObject expenseItem = entry.getDynamicObject(expenseItemSign);
            // Rows with no item, or an item without a number, are removed so the service sees only
            // costed rows. Their seq gaps are kept, so matching by seq still lines up with the
            // form rows.
            if ((expenseItem == null) || (expenseItem.get("number") == null)
            ) {
                entrys.remove();
            }
        }
        // Returns the service's JSON array text, a one-element failure array from getErrorMessage,
        // or null. Null and empty results both take the "no budget" branch below.
        String budgetData = queryBudgetAmount(newBillObj);
        int expenseEntrySize = expenseEntryEntity == null ? 0 : expenseEntryEntity.size();
        List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
        if (!isEntryEntity) {//项目上展现
            if (budgetDataArray != null && budgetDataArray.size() > 0) {
                // Only the first element's success flag is checked. If that element reports false,
                // every row gets a blank amount and a "-" message.
                if (budgetDataArray.get(0).get("success") != null
                        && !((Boolean) budgetDataArray.get(0).get("success")).booleanValue()) {
                    for (int i = 0; i < expenseEntrySize; i++) {
                        // Row index i of expenseEntryEntity doubles as the model row index here,
                        // which holds because this branch reads the entry directly from the model.
                        model.setValue(getBudgetAmountField(view), "", i);
                        model.setValue(getBudgetField(view), "-", i);
                    }
                    if (!dataChange) {
                        model.setDataChanged(dataChange);
                    }
                    return;
                }
                // For each form row, the results are scanned until one with a balance is written.
                // A result is tried only if its entrySeq equals the row's seq or, when it carries
                // no integer entrySeq, if verifyProp accepts its dimensions.
                for (int i = 0; i < expenseEntrySize; i++) {
                    DynamicObject expenseEntry = expenseEntryEntity.get(i);
                    for (int j = 0; j < budgetDataArray.size(); j++) {
                        JSONObject budgetDataJson = budgetDataArray.get(j);
                        // entrySeq counts only when it is an Integer instance. Any other type
                        // falls back to dimension matching.
                        if (budgetDataJson.get("entrySeq") != null && budgetDataJson.get("entrySeq") instanceof Integer) {
                            int entrySeq = budgetDataJson.getIntValue("entrySeq");
                            int seq = expenseEntry.getInt("seq");
                            if (entrySeq != seq) {
                                continue;
                            }
                        } else {
                            // 分录不包含行号时候，使用费用行上所有维度非null的字段去比对，如果挂了维度，数据不一致，则认为是另外一条，继续比对下一条数据
                            boolean continueFlag = verifyProp(model, i, budgetDataJson);
                            if (continueFlag) continue;

                        }
                        // A result with a balance is formatted and written, and the break ends the
                        // scan, so the first matching result wins.
                        BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                        if (budgetAmount != null) {
                            // 如果币别要转换
                            DynamicObject currencyDyn = null;
                            // Result currency is looked up among enabled bd_currency records,
                            // preferring "bgnumber" over "number". With no currency in the result,
                            // the bill's header currency is used for formatting.
                            if (budgetDataJson.get("Currency") != null) {
								JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
								String currencyNumber = currency.getString("bgnumber");
								if (StringUtils.isEmpty(currencyNumber)) {
									currencyNumber = currency.getString("number");
								}
                                currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber), new QFilter("enable", "=", "1")});
                            } else {
                                currencyDyn = (DynamicObject) model.getValue("currency");
                            }
                            // Formats the amount with the current user's number settings. The user
                            // id from RequestContext must parse as a long.
                            String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, budgetAmount);
                            model.setValue(getBudgetAmountField(view), budgetCurAmount, i);
                            String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
                            model.setValue(getBudgetField(view), budgeMsgText, i);
                            break;
                        }
                        // A matching result without a balance overwrites any existing amount text
                        // with the no-budget text. The scan then continues, so a later result with
                        // a balance can still replace it.
                        if (expenseEntry.get(getBudgetAmountField(view)) != null && !StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                            model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                        }
                    }
                    // After the scan, a row still left blank shows the no-budget text, so no row
                    // of this path is left empty.
                    if (expenseEntry.get(getBudgetAmountField(view)) == null || StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                        model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                    }
                }
            } else {
                // No results at all: only rows that have an item get the no-budget text and a "-"
                // message.
                for (int i = 0; i < expenseEntrySize; i++) {
                    DynamicObject expenseEntry = expenseEntryEntity.get(i);
                    if (expenseEntry.get(expenseItemSign) != null) {
                        model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), i);
                        model.setValue(getBudgetField(view), "-", i);
                    }
                }
            }
        } else {
            //费用明细处理
            if (budgetDataArray != null && budgetDataArray.size() > 0) {
                if (budgetDataArray.get(0).get("success") != null
                        && !((Boolean) budgetDataArray.get(0).get("success")).booleanValue()) {
                    // Service failure in nested mode: every detail row of every trip row gets a
                    // blank amount and a "-" message.
                    setNewTripBudgetField(view, model, "", "-");
                    if (!dataChange) {
                        model.setDataChanged(dataChange);
                    }
                    return;
                }
                // The current trip row is saved, switched and restored on each pass, because
                // getEntryRowCount("entryentity") counts the detail rows of whichever trip row is
                // current.
                for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
                    int entryRowCount = model.getEntryRowCount("tripentry");
                    int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
                    // Skips only when there are no trip rows. i ranges from 0 to the count minus
                    // 1, so the second test does not fire inside the loop.
                    if (entryRowCount <= 0 || i > entryRowCount) {
                        continue;
                    }
                    model.setEntryCurrentRowIndex("tripentry", i);
                    int detailEntryRowCount = model.getEntryRowCount("entryentity");
                    for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                        // Reads the detail row from the live model, not the clone, so its seq is
                        // the original one and must be re-encoded below.
                        DynamicObject expenseEntry = model.getEntryEntity("tripentry").get(i).
                                getDynamicObjectCollection("entryentity").get(detailIndex);
                        for (int j = 0; j < budgetDataArray.size(); j++) {
                            JSONObject budgetDataJson = budgetDataArray.get(j);
                            if (budgetDataJson.get("entrySeq") != null && budgetDataJson.get("entrySeq") instanceof Integer) {
                                int entrySeq = budgetDataJson.getIntValue("entrySeq");
                                //此处从新组装数据源为 分录seq*1000 + 费用seq组装值
                                int seq = i * 1000 + expenseEntry.getInt("seq");
                                if (entrySeq != seq) {
                                    continue;
                                }
                            } else {
                                // 分录不包含行号时候，使用费用行上所有维度非null的字段去比对，如果挂了维度，数据不一致，则认为是另外一条，继续比对下一条数据
                                boolean continueFlag = verifyProp(model, i, detailIndex, budgetDataJson);
                                if (continueFlag) continue;
                            }
                            BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                            if (budgetAmount != null) {
                                // 如果币别要转换
                                DynamicObject currencyDyn = null;
                                if (budgetDataJson.get("Currency") != null) {
									JSONObject currency = (JSONObject) budgetDataJson.get("Currency");
									String currencyNumber = currency.getString("bgnumber");
									if (StringUtils.isEmpty(currencyNumber)) {
										currencyNumber = currency.getString("number");
									}
                                    currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber), new QFilter("enable", "=", "1")});
                                } else {
                                    currencyDyn = (DynamicObject) model.getValue("currency");
                                }
                                String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, budgetAmount);

                                // The four-argument setValue takes the detail row first and the
                                // trip row as its parent.
                                model.setValue(getBudgetAmountField(view), budgetCurAmount, detailIndex, i);
                                String budgeMsgText = structureBudgetMsg(budgetDataJson, model);
                                model.setValue(getBudgetField(view), budgeMsgText, detailIndex, i);
                                break;
                            }
                            if (expenseEntry.get(getBudgetAmountField(view)) != null && !StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                                model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), detailIndex, i);
                            }
                        }
                        if (expenseEntry.get(getBudgetAmountField(view)) == null || StringUtils.isBlank(expenseEntry.get(getBudgetAmountField(view)).toString())) {
                            model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), detailIndex, i);
                        }
                    }
                    // Restores the user's current trip row, so the loop does not move the card
                    // focus.
                    model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
                }
            } else {
                // No results: every detail row shows the no-budget text with a "-" message.
                setNewTripBudgetField(view, model, ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), "-");
            }
        }
        // Final restore, matching the restores on each early return above.
        if (!dataChange) {//恢复
            model.setDataChanged(dataChange);
        }
    }

    /**
     * 校验费用行上行上面挂的有值维度是否一致
     *
     * @param model
     * @param i
     * @param budgetDataJson
     * @return
     */
    private static boolean verifyProp(final IDataModel model, int i, JSONObject budgetDataJson) {
        // Parent index -1 addresses a top-level entry row.
        return verifyProp(model, -1, i, budgetDataJson);

    }

    /**
     * 校验费用行上行上面挂的有值维度是否一致
     *
     * @param model
     * @param parentIndex
     * @param i
     * @param budgetDataJson
     * @return
     */
    private static boolean verifyProp(final IDataModel model, int parentIndex, int i, JSONObject budgetDataJson) {
        // Returns true when the result does not belong to this row, which tells the caller to skip
        // it. It returns false once every checkable dimension agrees or is ignored.
        boolean continueFlag = false;
        Iterator<String> keys = budgetDataJson.keySet().iterator();
        // Property lookup uses the cached metadata of the model's entity, so dimensions whose
        // field is not on this bill are ignored.
        MainEntityType entity =
                EntityMetadataCache.getDataEntityType(model.getDataEntityType().getName());
        while (keys.hasNext()) {
            String key = keys.next();
            // Only JSONObject values are treated as dimension descriptors. Scalars such as balance
            // or entrySeq are passed over.
            if (!(budgetDataJson.get(key) instanceof JSONObject)) continue;
            JSONObject value = ((JSONObject) budgetDataJson.get(key));
            String dimensionNumber = value.getString("dimension.number");
            // Period, year and version dimensions are not row fields, so they are excluded through
            // a substring test on this comma list.
            String notContain = "Period,Year,Version";
            if (dimensionNumber == null
                    || notContain.contains(dimensionNumber)
            ) continue;
            String prop = value.getString("dimension.prop");
            if (prop == null) continue;
            String propField;
            if (prop.contains(".")) {
                // Takes the last path segment as the field name: for example "entry.project" gives
                // "project".
                propField = prop.substring(prop.lastIndexOf('.') + 1, prop.length());
            } else {
                propField = prop;
            }
            if (entity.findProperty(propField) == null) continue;
            // With "dimension.none" set to true, an empty row field is an acceptable match for
            // this dimension.
            String noneProp = value.getString("dimension.none");
            if (noneProp != null
                    && Boolean.parseBoolean(noneProp)
                    && model.getValue(propField, i, parentIndex) == null) {
                continue;
            }
            // The result names a dimension that the row leaves empty, so this result is for
            // another row.
            if (model.getValue(propField, i, parentIndex) == null) {
                continueFlag = true;
                break;
            } else {
                // Base-data values match when their numbers are equal ignoring case.
                // Non-DynamicObject row values are never treated as a mismatch.
                if (model.getValue(propField, i, parentIndex) instanceof DynamicObject) {
                    String propNumber = value.getString("number");
                    String modelPropNumber = ((DynamicObject) model.getValue(propField, i, parentIndex)).getString(
                            "number");
                    if (propNumber != null
                            && modelPropNumber != null
                            && propNumber.equalsIgnoreCase(modelPropNumber)
                    ) continue;
                } else {
                    continue;
                }
                // On mismatch, a non-blank amount in the row's budgetAmountField is replaced with
                // the no-budget text before the result is rejected.
                if ((model.getValue(budgetAmountField, i, parentIndex) != null)
                        && !StringUtils.isBlank(
                        model.getValue(budgetAmountField, i, parentIndex).toString())) {
                    model.setValue(budgetAmountField,
                            ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1",
                                    "fi-er-formplugin"), i,
                            parentIndex);
                }
                continueFlag = true;
                break;
            }
        }
        return continueFlag;
    }

    /**
     * 查询单行费用明细的预算并回填
     *
     * @param view
     * @param rowIndex
     */
    @SdkDeprecated
    public static void buildBudgetAmountField(IFormView view, Integer rowIndex) {
        // Single top-level row: parent index -1.
        buildBudgetAmountField(view, rowIndex, -1);

    }

    /**
     * 查询单行费用明细的预算并回填
     *
     * @param view
     * @param rowIndex
     * @param parantIndex
     */
    public static void buildBudgetAmountField(IFormView view, Integer rowIndex, Integer parantIndex) {
        IDataModel model = view.getModel();
		// On mobile, when the grid bill's showbudgetposition is "0", this per-row refresh does
		// nothing.
		if (view instanceof IMobileView) {
			if (isTripReimGrid(view)) {
			// 如果是差旅报销费用明细单据是卡片与环表混合形式的
				Object showbudgetposition = model.getValue("showbudgetposition");
				if ("0".equals(showbudgetposition)) {
					return;
				}
			}
        }

        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseItemSign = expenseSign.get("expenseItemSign");

        // Per-row refresh applies only when the row level agrees with the item field. Entry-level
        // item fields on new-trip or grid bills need a parent index, and the trip-level item field
        // must not have one. Any other combination returns without writing.
        if (((isNewTrip(view)|| isTripReimGrid(view)) && (expenseItemSign.equals("expenseitem") || expenseItemSign.equals("travelexpenseitem")) && parantIndex == -1)
                || ((expenseItemSign.equals("tripexpenseitem") && parantIndex > -1))
        ) {
            return;
        }

        //构造一个只有一条费用明细的分录
        DynamicObject newBillObj = genBgDynamicObject(view, rowIndex, parantIndex);
        // No item on the row, or no entry to build, so the row gets a blank amount and a "-"
        // message.
        if ((newBillObj == null)) {
            model.setValue(getBudgetAmountField(view), "", rowIndex, parantIndex);
            model.setValue(getBudgetField(view), "-", rowIndex, parantIndex);
            return;
        }


        //查询预算
        Map budgetMap = queryBudgetAmountMap(view, newBillObj);
        logger.info("预算查询结果" + budgetMap);
        // Trace: a failed query returns an empty map and takes the else branch. An empty service
        // reply returns a map whose only key is a message with a null value, so the amount becomes
        // the no-budget text and the message field is left unchanged.
        if (budgetMap != null && budgetMap.size() > 0) {
            if ((budgetMap.get("budgetAmount") != null)) {
                // 如果币别要转换
                DynamicObject currencyDyn = null;
                // Same currency choice as the whole-bill path: the result currency prefers
                // bgnumber, otherwise the bill currency is used.
                if ((budgetMap.get("currency") != null)) {
					JSONObject currency = (JSONObject) budgetMap.get("currency");
					String currencyNumber = currency.getString("bgnumber");
					if (StringUtils.isEmpty(currencyNumber)) {
						currencyNumber = currency.getString("number");
					}
                    currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber), new QFilter("enable", "=", "1")});
                } else {
                    currencyDyn = (DynamicObject) model.getValue("currency");
                }
                String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, ((BigDecimal) budgetMap.get("budgetAmount")));
                model.setValue(getBudgetAmountField(view), budgetCurAmount, rowIndex, parantIndex);
            } else {
                model.setValue(getBudgetAmountField(view), ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin"), rowIndex, parantIndex);
            }
            // budgetMsg exists only when a result was read, and then it holds structureBudgetMsg's
            // text.
            if (budgetMap.containsKey("budgetMsg")) {
                model.setValue(getBudgetField(view), budgetMap.get("budgetMsg"), rowIndex, parantIndex);
            }
        } else {
            // An empty map means failure (see queryBudgetAmountMap), so amount and message are
            // reset.
            model.setValue(getBudgetAmountField(view), "", rowIndex, parantIndex);
            model.setValue(getBudgetField(view), "-", rowIndex, parantIndex);
        }
    }

    @SdkDeprecated
    public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex) {
        // Top-level row: parent index -1.
        return genBgDynamicObject(view, rowIndex, -1);
    }

    public static DynamicObject genBgDynamicObject(IFormView view, Integer rowIndex, Integer parantIndex) {
        IDataModel model = view.getModel();
        Map<String, String> expenseSign = getExpenseSign(view);
        String expenseEntrySign = expenseSign.get("expenseEntrySign");
        String expenseItemSign = expenseSign.get("expenseItemSign");

        //所属费用项目不存在时不构造
        DynamicObject expenseItem = (DynamicObject) model.getValue(expenseItemSign, rowIndex, parantIndex);
        if ((expenseItem == null)) {
            return null;
        }
        DynamicObject billObj = null;
        // A desktop bill reads its own model. Mobile and non-bill views read the parent page's
        // model, so they need a parent page id.
        if (!(view instanceof IMobileView) && (view instanceof IBillView)) {
            billObj = view.getModel().getDataEntity(true);
        } else {
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            billObj = parentView.getModel().getDataEntity(true);
        }

        // The returned bill is this clone with its expense entry cut down to one synthetic row.
        DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
        DynamicObjectCollection rows = null;
        if (!(view instanceof IMobileView) && "entryentity".equalsIgnoreCase(expenseEntrySign)) {
            //差旅报销费用明细处理
            DynamicObjectCollection tripEntry = newBillObj.getDynamicObjectCollection("tripentry");
            if (tripEntry.size() > 0) {
                // In nested mode parantIndex must be a valid trip row index. With -1 this get
                // would fail.
                rows = tripEntry.get(parantIndex).getDynamicObjectCollection("entryentity");
            }
        } else {
            if (newBillObj.containsProperty(expenseEntrySign)) {
                rows = (DynamicObjectCollection) newBillObj.get(expenseEntrySign);
            }
        }
		// There is no entry collection to fill, or a new-trip bill has no rows yet, so there is
		// nothing to build.
		if ((rows == null) || (rows.size() < 1 && isNewTrip(view))) {
            return null;
        }
        if (rows.size() > 0) {
            // Existing rows are dropped so the service sees only the row built below.
            rows.clear();
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        DataEntityPropertyCollection entryProps = rows.getDynamicObjectType().getProperties();
        // Fields come from the current view's model entity, which on mobile may differ from the
        // parent bill cloned above. Only names that also exist on the target entry are copied.
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        Iterator propertyIterator = properties.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty) propertyIterator.next();
            String propertyName = property.getName();
            // Copies same-named fields from the model row at rowIndex under parantIndex.
            if (entryProps.get(propertyName) != null) {
                row.set(propertyName, model.getValue(propertyName, rowIndex, parantIndex));
            }

            // When the model property is the target entry itself, its item fields are copied
            // except seq, which is set explicitly below. In nested trip-reimbursement mode, the
            // model's entryentity fields are copied the same way.
            if (property instanceof EntryProp) {
                if (rows.getDynamicObjectType().getName().equalsIgnoreCase(propertyName)) {
                    DataEntityPropertyCollection currentEntryProps = ((EntryProp) property).getItemType().getProperties();
                    Iterator entryPropertyIterator = currentEntryProps.iterator();

                    while (entryPropertyIterator.hasNext()) {
                        IDataEntityProperty currentProperty = (IDataEntityProperty) entryPropertyIterator.next();
                        String currentPropertyName = currentProperty.getName();
                        if (entryProps.get(currentPropertyName) != null && !currentPropertyName.equalsIgnoreCase("seq")) {
                            row.set(currentPropertyName, model.getValue(currentPropertyName, rowIndex, parantIndex));
                        }
                    }
                } else if ("entryentity".equalsIgnoreCase(expenseEntrySign) && rows.getDynamicObjectType().getName().equalsIgnoreCase("entryentity")) {
                    //差旅报销费用明细
                    DataEntityPropertyCollection entryentityProps = model.getDataEntityType().getAllEntities().get("entryentity").getProperties();
                    Iterator entryPropertyIterator = entryentityProps.iterator();

                    while (entryPropertyIterator.hasNext()) {
                        IDataEntityProperty entryentityProperty = (IDataEntityProperty) entryPropertyIterator.next();
                        String entryentityPropertyName = entryentityProperty.getName();
                        if (entryProps.get(entryentityPropertyName) != null && !entryentityPropertyName.equalsIgnoreCase("seq")) {
                            row.set(entryentityPropertyName, model.getValue(entryentityPropertyName, rowIndex, parantIndex));
                        }
                    }
                }
            }
        }
        //需要手动设置序号
        row.set("seq", rowIndex + 1);
        rows.add(row);
        // Removes the built row if its item did not carry over, leaving an empty entry in the
        // returned bill.
        Iterator<DynamicObject> entrys = rows.iterator();
        while (entrys.hasNext()) {
            DynamicObject entry = entrys.next();
            DynamicObject newExpenseItem = entry.getDynamicObject(expenseItemSign);
            if (newExpenseItem == null) {
                entrys.remove();
            }
        }
        return newBillObj;
    }

    /**
     * Later rules override earlier ones. The default is expenseentryentity/expenseitem, trip bills
     * use tripentry/tripexpenseitem, and the reimbursement grid uses
     * entryentity/travelexpenseitem. The new-trip rule runs last and wins whenever it applies,
     * picking the trip row or its details by the display parameter.
     */
    private static Map<String, String> getExpenseSign(IFormView view) {
        Map<String, String> expenseSign = new HashMap<>();
        String expenseEntrySign = "expenseentryentity";
        String expenseItemSign = "expenseitem";
        String entryCurrency = "entrycurrency";
        String entityId = view.getEntityId();
        if ("er_tripentryedit".equals(entityId)
                || ErEntityTypeUtils.isTripReqBill(entityId)
                || ErEntityTypeUtils.isTripReimburseBill(entityId)
        ) {

            expenseEntrySign = "tripentry";
            expenseItemSign = "tripexpenseitem";
            entryCurrency = "tripcurrency";
        }

        //差旅报销费用明细
        if (isTripReimGrid(view)) {
            expenseEntrySign = "entryentity";
            expenseItemSign = "travelexpenseitem";
            entryCurrency = "entrycurrency";
        }
        //费用明细单据是否开启
        boolean isNewTrip = isNewTrip(view);
        //预算展现的方式
        String displyValue = getNewTripBudgetDisply(view);
        if (isNewTrip) {
            if ("0".equals(displyValue)) {
                //分录单据上直接展现
                expenseEntrySign = "tripentry";
                expenseItemSign = "tripexpenseitem";
                entryCurrency = "tripcurrency";
            } else {
                //费用明细的单据体上展现
                expenseEntrySign = "entryentity";
                expenseItemSign = "expenseitem";
                entryCurrency = "entrycurrency";
            }
        }
        expenseSign.put("expenseEntrySign", expenseEntrySign);
        expenseSign.put("expenseItemSign", expenseItemSign);
        expenseSign.put("entryCurrency", entryCurrency);
        return expenseSign;
    }

    /**
     * 费用明细单据是否开启
     * @param view
     * @return
     */
    private static Boolean isNewTrip(IFormView view) {
        // Same test that getBudgetAmountField and getBudgetField compute inline.
        String entityId = view.getEntityId();
        boolean isNewTrip = ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBillInter(entityId);
        return isNewTrip;
    }

    /**
     * 报销单表头预算、配置表头预算 获取预算信息
     *
     * @param view
     */
    public static void buildBudgetAmountFieldByHead(IFormView view) {
        Label lab_budgetbalance = (Label) view.getControl(budgetAmountLabel);
        if ((lab_budgetbalance == null)) {
            return;
        }
        // The label is cleared first, so every early return leaves it empty instead of showing a
        // stale amount.
        lab_budgetbalance.setText("");

        IDataModel model = view.getModel();
        if (model.getDataEntityType().getProperty("headexpenseitem") == null) {
            return;
        }
        DynamicObject expenseItem = (DynamicObject) model.getValue("headexpenseitem");
        if ((expenseItem == null)) {
            return;
        }
        // Queries the live bill entity, not a clone, so the service receives all rows.
        DynamicObject newBillObj = model.getDataEntity(true);
        if ((newBillObj == null)) {
            return;
        }

        Map budgetMap = queryBudgetAmountMap(view, newBillObj);
        // An empty map (service failure) leaves the label blank.
        if (budgetMap != null && budgetMap.size() > 0) {
            if ((budgetMap.get("budgetAmount") != null)) {
                // 如果币别要转换
                DynamicObject currencyDyn = null;
                if ((budgetMap.get("currency") != null)) {
					JSONObject currency = (JSONObject) budgetMap.get("currency");
					// Unlike the row paths, only the currency "number" is read here.
					String currencyNumber = currency.getString("number");
                    currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber), new QFilter("enable", "=", "1")});
                } else {
                    currencyDyn = (DynamicObject) model.getValue("currency");
                }
                String budgetCurAmount = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, ((BigDecimal) budgetMap.get("budgetAmount")));
                // 除了移动端都有标题
                if ((view.getControl(budgetAmountMobTitle) == null)) {
                    // %S upper-cases the inserted text. The prefix is added only when the title
                    // control is absent.
                    budgetCurAmount = String.format(ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3", "fi-er-formplugin"), budgetCurAmount);
                }

                lab_budgetbalance.setText(budgetCurAmount);
            } else {
                // 除了移动端都有标题
                String tips = ResManager.loadKDString("无预算控制", "BudgetCommonUtil_1", "fi-er-formplugin");
                if ((view.getControl(budgetAmountMobTitle) == null)) {
                    tips = String.format(ResManager.loadKDString("预算余额 %S", "BudgetCommonUtil_3", "fi-er-formplugin"), tips);
                }
                lab_budgetbalance.setText(tips);
            }
        }
    }

    /**
     * 查询预算
     *
     * @param view
     * @param billObj
     * @return
     */
    private static Map queryBudgetAmountMap(IFormView view, DynamicObject billObj) {
        String budgetData = queryBudgetAmount(billObj);
        List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
        // Each result overwrites the same three keys, so with several results the last one read
        // wins.
        Map budgetMap = new HashMap<String, String>();
        if (budgetDataArray != null && budgetDataArray.size() > 0) {
            for (int i = 0; i < budgetDataArray.size(); i++) {
                JSONObject budgetDataJson = budgetDataArray.get(i);
                // Returns on the first failed result. Keys put by earlier successful results stay
                // in the map: for example, [ok, fail] yields the first result's values.
                if (budgetDataJson.get("success") != null && !((Boolean) budgetDataJson.get("success")).booleanValue()) {
                    return budgetMap;
                }
                BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                budgetMap.put("budgetAmount", budgetAmount);
                budgetMap.put("budgetMsg", structureBudgetMsg(budgetDataJson, view.getModel()));
                budgetMap.put("currency", budgetDataJson.get("Currency"));
            }
        } else {
            // An empty or null reply yields a single message key with a null value, which callers
            // read as no budget amount.
            budgetMap.put(ResManager.loadKDString("当前未查到预算信息，请检查预算编制。", "BudgetCommonUtil_4", "fi-er-formplugin"), null);
        }
        return budgetMap;
    }

    private static String queryBudgetAmount(DynamicObject billObj) {
        String dataLogLevel = ErStdConfig.get("datalog.level");
        // The full bill is logged only when datalog.level is "debug", case-insensitive.
        if (StringUtils.equalsIgnoreCase(dataLogLevel, "debug")) {
            logger.info("开始调用预算获取余额接口, 单据实体:" + SerializationUtils.toJsonString(billObj));
        }
        String budgetData = null;
        try {
            budgetData = (String) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "queryBalance", new Object[]{billObj});
        } catch (UndeclaredThrowableException e) {
            if (e.getUndeclaredThrowable() instanceof InvocationTargetException) {
                budgetData = getErrorMessage(((InvocationTargetException) e.getUndeclaredThrowable()).getTargetException().getMessage());
                logger.error("调用预算获取余额接口queryBudgetAmount 失败:", e);
            }
        } catch (Exception e) {
            // Any other exception also becomes a failure array, so callers detect failures through
            // the "success" flag instead of exceptions.
            budgetData = getErrorMessage(e.getMessage());
            logger.error("调用预算获取余额接口queryBudgetAmount 失败:", e);
        }
        logger.info("结束调用预算获取余额接口, 预算余额数据:" + SerializationUtils.toJsonString(budgetData));
        return budgetData;
    }

    private static String getErrorMessage(String message) {
        // Builds [{"success":false,"message":...}], the shape that both result readers check in
        // their first or current element.
        JSONArray errorArray = new JSONArray();
        JSONObject errorData = new JSONObject();
        errorData.put("success", false);
        errorData.put("message", String.format(ResManager.loadKDString("查询预算余额失败。%s", "BudgetCommonUtil_2", "fi-er-formplugin"), message));
        errorArray.add(errorData);
        return JSONObject.toJSONString(errorArray);
    }

    /**
     * 是否显示预算信息
     *
     * @param entityNumber 单据类型
     * @param orgUnitId    申请人所属公司组织id
     * @return
     */
    public static boolean isShowBudget(String entityNumber, Long orgUnitId) {
        boolean isShowBudget = false;
        try {
            // If the service returns null, unboxing it throws inside the try, so the result stays
            // false. All failures therefore read as "do not show".
            isShowBudget = (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "isShowBalance", new Object[]{entityNumber, orgUnitId});
        } catch (Exception e) {
            logger.info("调用预算获取是否显示预算参数接口isShowBalance 失败:" + e.getMessage());
        }

        logger.info(String.format("结束调用预算获取是否显示预算参数接口, 单据类型:%1$s, 申请人公司组织id:%2$s, 参数值:%3$s", entityNumber, orgUnitId, isShowBudget));
        return isShowBudget;
    }

    /**
     * 组装预算,占用,执行,可用余额信息
     *
     * @param budgetDataJson
     * @param model
     * @return
     */
    private static String structureBudgetMsg(JSONObject budgetDataJson, IDataModel model) {
        logger.info("预算接口返回JSON数据" + budgetDataJson);
        StringBuilder budgeMsgText = new StringBuilder();
        String resultMsg = "";
        BigDecimal budget = budgetDataJson.getBigDecimal("budget");
        BigDecimal occupation = budgetDataJson.getBigDecimal("occupation");
        BigDecimal execute = budgetDataJson.getBigDecimal("execute");
        BigDecimal balance = budgetDataJson.getBigDecimal("balance");
        // All four figures missing means the result has no budget data, so the message is "-".
        if (Objects.isNull(budget) && Objects.isNull(occupation) && Objects.isNull(execute) && Objects.isNull(balance)) {
            budgeMsgText.append("-");
        } else {
            DynamicObject currencyDyn = null;
            // This lookup reads the lowercase "currency" key of the result, and otherwise falls
            // back to the bill's currency.
            if ((budgetDataJson.get("currency") != null)) {
                JSONObject currency = (JSONObject) budgetDataJson.get("currency");
                String currencyNumber = currency.getString("number");
                currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber), new QFilter("enable", "=", "1")});
            } else {
                currencyDyn = (DynamicObject) model.getValue("currency");
            }
            // Each missing figure prints as "-". The text lists budget, occupation and execution,
            // each followed by a space, and ends with the available balance sentence.
            String budgetText = "-";
            if (budget != null) {
                budgetText = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, budget);
            }
            budgeMsgText.append(ResManager.loadKDString("预算数:", "BudgetCommonUtil_5", "fi-er-formplugin")).append(budgetText).append(" ");
            String occupationText = "-";
            if (occupation != null) {
                occupationText = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, occupation);
            }
            budgeMsgText.append(ResManager.loadKDString("占用数:", "BudgetCommonUtil_6", "fi-er-formplugin")).append(occupationText).append(" ");
            String executeText = "-";
            if (execute != null) {
                executeText = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, execute);
            }
            budgeMsgText.append(ResManager.loadKDString("执行数:", "BudgetCommonUtil_7", "fi-er-formplugin")).append(executeText).append(" ");
            String balanceText = "-";
            if (balance != null) {
                balanceText = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyDyn, balance);
            }
            String loadKDString = ResManager.loadKDString("可用预算余额：%1$s。", "BudgetCommonUtil_8", "fi-er-formplugin");
            budgeMsgText.append(String.format(loadKDString, balanceText));
            // 无可用余额时只显示 "-"
            if (StringUtils.equals("-", balanceText)) {
                resultMsg = "-";
            } else {
                resultMsg = budgeMsgText.toString();
            }
        }
        return resultMsg;
    }

    public static String getBudgetField(IFormView view) {
        // 分录上的差旅是否展现
        boolean isNewTrip = ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isTripReqBillInter(view.getEntityId());
        // 费用明细的单据体和头是否一个展现
        String displyValue = getNewTripBudgetDisply(view);
        // Same decision as getBudgetAmountField, returning the message field instead of the amount
        // field.
        if (isTripReimGrid(view)) {
            // 差旅报销费用明细
            return entryBudgetMsgField;
        } else {
            if (isNewTrip) {
                if ("0".equals(displyValue)) { // 分录上的明细上展现
                    return budgetMsgField;
                } else { // 费用明细的单据体和头是否一个展现
                    return entryBudgetMsgField;
                }
            } else {
                return budgetMsgField;
            }
        }
    }

    /**
     * Keeps the budget message display setting under its own cache key, apart from the query
     * budget flag.
     */
    public static void setBudgetMsgIsVisible(IPageCache pageCache, String budgeMsgValue) {
        pageCache.put(isBudgetStatusFlag, budgeMsgValue);
    }

    /**
     * Writes the same pair of values into every detail row of every trip row. It switches the
     * current trip row to reach each row's details, then restores it.
     */
    public static void setNewTripBudgetField(IFormView view, IDataModel model, String budgetAmountValue, String budgetMsgValue) {
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            int entryRowCount = model.getEntryRowCount("tripentry");
            int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
            if (entryRowCount <= 0 || i > entryRowCount) {
                continue;
            }
            model.setEntryCurrentRowIndex("tripentry", i);
            int detailEntryRowCount = model.getEntryRowCount("entryentity");
            for (int detailIndex = 0; detailIndex < detailEntryRowCount; detailIndex++) {
                model.setValue(getBudgetAmountField(view), budgetAmountValue, detailIndex, i);
                model.setValue(getBudgetField(view), budgetMsgValue, detailIndex, i);
            }
            model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
        }
    }


    /**
     * Used when no row has an item. Both fields are blanked, with an empty message rather than the
     * "-" used on failures.
     */
    private static void clearBudget(IFormView view, IDataModel model, String expenseItemSign, DynamicObjectCollection expenseEntryEntity, int expenseEntrySize, Boolean isEntryEntity) {
        if (isEntryEntity) {
            setNewTripBudgetField(view, model, "", "");
        } else {
            for (int i = 0; i < expenseEntrySize; i++) {
                model.setValue(getBudgetAmountField(view), "", i);
                model.setValue(getBudgetField(view), "", i);
            }
        }
    }

    @SdkDeprecated
    public static void setBudgeInfoVisible(String budgeMsgValue, IFormView view) {
        // "0" shows only the amount field and "1" shows only the message field. An empty or any
        // other value leaves visibility unchanged.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "0".equals(budgeMsgValue)) {
            view.setVisible(true, new String[]{budgetAmountField});
            view.setVisible(false, new String[]{budgetMsgField});
        } else if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "1".equals(budgeMsgValue)) {
            view.setVisible(true, new String[]{budgetMsgField});
            view.setVisible(false, new String[]{budgetAmountField});
        }
    }

    public static boolean isTripReimGrid(IFormView view) {
        // The bill counts as a grid reimbursement only when it has a billkind field equal to "1".
        // The check runs through a supplier passed to ActionLocalCache under a fixed key.
        Object o = ActionLocalCache.get().get("BudgetCommonUtil.isTripReimGrid", "isTripReimGrid", () -> {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            if(!dataEntity.containsProperty("billkind")){
                return false;
            }
            String reimburseShowType = dataEntity.getString("billkind");
            return "1".equals(reimburseShowType)
                    ;
        });
        return (boolean)o;
    }

    public static String getNewTripBudgetDisply(IFormView view) {
        Long companyId = null;
        // Uses the bill's company, or the request's org id when no company is set, to read the
        // company-level display parameter.
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        if(company != null) {
            companyId = (Long) company.getPkValue();
        }
        if(companyId == null){
            companyId = RequestContext.get().getOrgId();
        }
        return SystemParamterUtil.getNewTripBudgetDisply(companyId);
    }


    public static void setBudgetShow(IFormView view, IPageCache pageCache) {
        CardEntry tripCardEntry = (CardEntry) view.getControl("tripentry");
        // Only forms with a tripentry card entry are affected. Each card row is set on its own.
        if (tripCardEntry != null) {
            for (int i = 0; i < view.getModel().getEntryRowCount("tripentry"); i++) {
                // If neither budget nor EAS budget was queried, both budget fields are hidden on
                // every trip row.
                if (!getIsQueryBudgetFlag(pageCache) && !getIsQueryEASBudgetFlag(pageCache)) {
                    tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetAmountField});
                    tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetMsgField});
                } else {
                    String budgeMsgValue = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(view.getModel().getValue("company")), "budgeMsgControl");
                    String displyValue = BudgetCommonUtil.getNewTripBudgetDisply(view);
                    // Display "0" places budget on the trip row, where the company's
                    // budgeMsgControl parameter picks amount ("0") or message ("1"). Other
                    // parameter values leave visibility unchanged.
                    if (displyValue.equals("0")) {
                        if ("0".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(true, i, new String[]{BudgetCommonUtil.budgetAmountField});
                            tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetMsgField});
                        } else if ("1".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetAmountField});
                            tripCardEntry.setChildVisible(true, i, new String[]{BudgetCommonUtil.budgetMsgField});
                        }
                    } else {
                        // Any other display value shows budget on the detail entry, so both
                        // trip-row fields are hidden.
                        tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetAmountField});
                        tripCardEntry.setChildVisible(false, i, new String[]{BudgetCommonUtil.budgetMsgField});
                    }
                }
            }
        }
    }
}
