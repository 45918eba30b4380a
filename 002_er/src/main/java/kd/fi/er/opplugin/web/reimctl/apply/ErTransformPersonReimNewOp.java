/*
 * Checks reimbursement-quota apply bills before they are added, after rebuilding each bill's quota
 * rows from its expense rows. The validator calls handleReimctlEntry on every selected bill, which
 * clears reimctlentryentity and writes one quota row per expense row per calendar year covered.
 * Each rebuilt row is then checked against approved er_reimburseamount records, against
 * er_reimctlapplybill bills outside the current selection, and against rows already seen in this
 * pass. One map shared across all selected bills catches those in-pass overlaps. How an overlap is
 * judged depends on the expense item's control method: the whole year, each non-zero month, or
 * each non-zero quarter.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * 个人额度转换_统计新增
 */
public class ErTransformPersonReimNewOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ErTransformPersonReimNewOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Passes the entity type and operation metadata to OperateUtils.addAllFields. The
        // validator reads both entry collections and the expense item's control method, so those
        // fields must be loaded before it runs.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Lives for one validation pass and is shared by every selected bill, so overlaps
                // are found both within a bill and between bills. The key is the combination plus
                // an optional period suffix; the value is the bill number and zero-based row index
                // of the first row that claimed it.
                Map<String, Pair<String, Integer>> map = new HashMap<>();
                //校验和组织公司，月份，职员，费用项目，币种的新增数据
                ExtendedDataEntity[] billEntities = getDataEntities();
                //查询选中的单据ID
                Set<Object> selectIds = Arrays.stream(billEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
                for (ExtendedDataEntity billEntity : billEntities) {
                    DynamicObject bill = billEntity.getDataEntity();
                    // The quota rows are rebuilt here before any check. If rebuilding returns a
                    // message, that is the bill's only error and its rows are not checked.
                    String errormsg = handleReimctlEntry(bill);
                    if (!StringUtils.isBlank(errormsg)) {
                        addErrorMessage(billEntity, errormsg);
                        continue;
                    }
                    DynamicObjectCollection reimctlentryentity = bill.getDynamicObjectCollection("reimctlentryentity");

                    for (int i = 0; i < reimctlentryentity.size(); i++) {
                        DynamicObject reimctlEntry = reimctlentryentity.get(i);
                        DynamicObject reimctlemployee = (DynamicObject) reimctlEntry.get("reimctlemployee");
                        DynamicObject reimctlcompany = (DynamicObject) reimctlEntry.get("reimctlcompany");
                        DynamicObject reimctlexpenseitem = (DynamicObject) reimctlEntry.get("reimctlexpenseitem");
                        // Falls back to an empty string so the branch tests below match no method.
                        // The null item itself is skipped just after.
                        String ctrlMethod = reimctlexpenseitem != null ? reimctlexpenseitem.getString("reimburseamountctlmethod") : "";
                        DynamicObject reimctlcurrency = (DynamicObject) reimctlEntry.get("reimctlcurrency");
                        String reimctldatayear = (String) reimctlEntry.get("reimctldatayear");
                        // A row missing any of these four references is skipped silently. The year
                        // is not part of this test.
                        if (reimctlemployee == null || reimctlcompany == null
                                || reimctlexpenseitem == null || reimctlcurrency == null) {
                            continue;
                        }
                        QFilter qf = new QFilter("employee", "=", reimctlemployee.getPkValue());
                        qf.and(new QFilter("company", "=", reimctlcompany.getPkValue()));
                        qf.and(new QFilter("expenseitem", "=", reimctlexpenseitem.getPkValue()));
                        qf.and(new QFilter("currency", "=", reimctlcurrency.getPkValue()));
                        qf.and(new QFilter("dateyear", "=", reimctldatayear));
                        // Only approved quota records, with audit status '1', count as existing
                        // quota for the same employee, company, item, currency and year.
                        qf.and(new QFilter("auditstatus", "=", Character.valueOf('1')));
                        DynamicObjectCollection personReimDyms = QueryServiceHelper.query("er_reimburseamount",
                                "id,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12," +
                                        "quarter1,quarter2,quarter3,quarter4", qf.toArray());

                        QFilter applyBillFilter = new QFilter("reimctlentryentity.reimctlemployee", "=", reimctlemployee.getPkValue());
                        applyBillFilter.and(new QFilter("reimctlentryentity.reimctlcompany", "=", reimctlcompany.getPkValue()));
                        applyBillFilter.and(new QFilter("reimctlentryentity.reimctlexpenseitem", "=", reimctlexpenseitem.getPkValue()));
                        applyBillFilter.and(new QFilter("reimctlentryentity.reimctlcurrency", "=", reimctlcurrency.getPkValue()));
                        applyBillFilter.and(new QFilter("reimctlentryentity.reimctldatayear", "=", reimctldatayear));
                        // Looks for other apply bills whose quota rows have the same combination
                        // and year. Only the ids and period amounts are fetched, because only
                        // non-zero periods or the presence of rows matter below.
                        applyBillFilter.and(new QFilter("id", "not in", selectIds));
                        DynamicObjectCollection reimctlAppDyms = QueryServiceHelper.query("er_reimctlapplybill",
                                "id,reimctlentryentity.reimctlmonth1,reimctlentryentity.reimctlmonth2,reimctlentryentity.reimctlmonth3," +
                                        "reimctlentryentity.reimctlmonth4,reimctlentryentity.reimctlmonth5,reimctlentryentity.reimctlmonth6," +
                                        "reimctlentryentity.reimctlmonth7,reimctlentryentity.reimctlmonth8,reimctlentryentity.reimctlmonth9," +
                                        "reimctlentryentity.reimctlmonth10,reimctlentryentity.reimctlmonth11,reimctlentryentity.reimctlmonth12," +
                                        "reimctlentryentity.reimctlquarter1,reimctlentryentity.reimctlquarter2,reimctlentryentity.reimctlquarter3," +
                                        "reimctlentryentity.reimctlquarter4", applyBillFilter.toArray());
                        //新集合key
                        String newKey = reimctlemployee.getPkValue().toString() + reimctlcompany.getPkValue() + reimctlexpenseitem.getPkValue() + reimctlcurrency.getPkValue() + reimctldatayear;
                        // The key built above joins the primary keys and the year with no
                        // separator. The bill number stored with it lets a later duplicate name
                        // the bill and row that first used the key.
                        String billno = bill.getString("billno");

                        // For a yearly method, one quota per combination and year is allowed, so
                        // the key has no period suffix. Any earlier row with the same key, any
                        // approved record, or any other bill's row is an error whatever the
                        // amounts.
                        if (StringUtils.equals(ReimburseAmountCtlMethod.Yearly.getValue(), ctrlMethod)) {
                            if (map.containsKey(newKey)) {
                                // Both row numbers shown are one-based. For example, a clash with
                                // stored index 0 while on row i = 2 reports row 3 against row 1 of
                                // the first bill.
                                String msg = String.format(ResManager.loadKDString("申请明细第%1$d行与单据“%2$s”第%3$d行存在相同的有效期间，请修改后提交。", "EM-W-757106", "fi-er-opplugin", new Object[0]), (i + 1), map.get(newKey).getKey(), (map.get(newKey).getValue() + 1));
                                addErrorMessage(billEntity, msg);

                            } else {
                                // The first row to claim a key keeps it, so every later clash
                                // reports against that first row.
                                map.put(newKey, new Pair<>(billno, i));
                            }

                            // Any approved record for the year blocks the row, even one whose
                            // amounts are all zero.
                            if (CollectionUtils.isNotEmpty(personReimDyms)) {
                                String msg = String.format(ResManager.loadKDString("%1$s年，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_1", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"));
                                addErrorMessage(billEntity, msg);
                            }

                            // The same message is used when the clash is with another apply bill
                            // rather than an approved record.
                            if (CollectionUtils.isNotEmpty(reimctlAppDyms)) {
                                String msg = String.format(ResManager.loadKDString("%1$s年，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_1", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"));
                                addErrorMessage(billEntity, msg);
                            }

                        } else if (StringUtils.equals(ReimburseAmountCtlMethod.Accumulative.getValue(), ctrlMethod) || StringUtils.equals(ReimburseAmountCtlMethod.Monthly.getValue(), ctrlMethod)) {
                            // Keeps the same-period duplicate message to at most one per row,
                            // however many months clash. Clashes with approved records and other
                            // bills are still reported month by month.
                            boolean noRepeat = true;
                            // Monthly and accumulative methods share this check. Only months with
                            // a non-zero amount take part, so rows covering disjoint months of the
                            // same year do not clash. For example, one row with only month 3 and
                            // another with only month 4 produce different keys.
                            for (int j = 1; j <= 12; j++) {
                                BigDecimal amount = reimctlEntry.getBigDecimal("reimctlmonth" + j);
                                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                                    // Adding the field name as a suffix makes each month its own
                                    // key under the same combination and year.
                                    String key = newKey + "reimctlmonth" + j;
                                    if (map.containsKey(key) && noRepeat) {
                                        String msg = String.format(ResManager.loadKDString("申请明细第%1$d行与单据“%2$s”第%3$d行存在相同的有效期间，请修改后提交。", "EM-W-578668", "fi-er-opplugin", new Object[0]), (i + 1), map.get(key).getKey(), (map.get(key).getValue() + 1));
                                        addErrorMessage(billEntity, msg);
                                        noRepeat = false;
                                    } else if (!map.containsKey(key)) {
                                        // After a clash has been reported for this row, a month
                                        // whose key is already taken is neither reported again nor
                                        // overwritten.
                                        map.put(key, new Pair<>(billno, i));
                                    }
                                    String indexPro = "month" + j;
                                    // Approved records store months as monthN rather than
                                    // reimctlmonthN. A record counts only if it holds a non-zero
                                    // amount in this same month.
                                    boolean existAmount = personReimDyms.stream().anyMatch(s -> BigDecimal.ZERO.compareTo(s.getBigDecimal(indexPro)) != 0);
                                    if (existAmount) {
                                        String msg = String.format(ResManager.loadKDString("%1$s年第%6$s月，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_6", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                        addErrorMessage(billEntity, msg);
                                    }
                                    String applyIndexPro = "reimctlentryentity.reimctlmonth" + j;
                                    // Gathers ids of other bills with a non-zero amount in this
                                    // month. Only whether the list is empty is used.
                                    List<Long> existApplyIds = reimctlAppDyms.stream().filter(d -> BigDecimal.ZERO.compareTo(d.getBigDecimal(applyIndexPro)) != 0).map(d -> d.getLong("id")).collect(Collectors.toList());
                                    if (CollectionUtils.isNotEmpty(existApplyIds)) {
                                        String msg = String.format(ResManager.loadKDString("%1$s年第%6$s月，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_6", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                        addErrorMessage(billEntity, msg);
                                    }
                                }
                            }


                        } else if (StringUtils.equals(ReimburseAmountCtlMethod.Quarterly.getValue(), ctrlMethod)) {
                            // Same per-period pattern as the monthly branch, over quarters 1 to 4
                            // and the quarterN and reimctlquarterN fields.
                            boolean noRepeat = true;
                            for (int j = 1; j <= 4; j++) {
                                BigDecimal amount = reimctlEntry.getBigDecimal("reimctlquarter" + j);
                                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                                    // The quarter suffix keeps quarterly keys apart from monthly
                                    // ones, so the two methods never share a key for the same
                                    // combination.
                                    String key = newKey + "reimctlquarter" + j;
                                    if (map.containsKey(key) && noRepeat) {
                                        String msg = String.format(ResManager.loadKDString("申请明细第%1$d行与单据“%2$s”第%3$d行存在相同的有效期间，请修改后提交。", "EM-W-578668", "fi-er-opplugin", new Object[0]), (i + 1), map.get(key).getKey(), (map.get(key).getValue() + 1));
                                        addErrorMessage(billEntity, msg);
                                        noRepeat = false;
                                    } else if (!map.containsKey(key)) {
                                        map.put(key, new Pair<>(billno, i));
                                    }
                                    String indexPro = "quarter" + j;
                                    // One message per clashing quarter. A row with amounts in two
                                    // clashing quarters against an approved record gets two
                                    // messages.
                                    boolean existAmount = personReimDyms.stream().anyMatch(s -> BigDecimal.ZERO.compareTo(s.getBigDecimal(indexPro)) != 0);
                                    if (existAmount) {
                                        String msg = String.format(ResManager.loadKDString("%1$s年第%6$s季度，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_7", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                        addErrorMessage(billEntity, msg);
                                    }
                                    String applyIndexPro = "reimctlentryentity.reimctlquarter" + j;
                                    // Other bills count only when their amount in this same
                                    // quarter is non-zero.
                                    List<Long> existApplyIds = reimctlAppDyms.stream().filter(d -> BigDecimal.ZERO.compareTo(d.getBigDecimal(applyIndexPro)) != 0).map(d -> d.getLong("id")).collect(Collectors.toList());
                                    if (CollectionUtils.isNotEmpty(existApplyIds)) {
                                        String msg = String.format(ResManager.loadKDString("%1$s年第%6$s季度，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_7", "fi-er-opplugin", new Object[0]), reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                        addErrorMessage(billEntity, msg);
                                    }
                                }

                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * 根据费用明细按年拆分，重新生成额度明细
     * @param bill 单据
     * @return 错误信息，无错误时返回null
     */
    protected String handleReimctlEntry(DynamicObject bill) {
        // 获取费用申请单明细
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");

        // 获取额度表体明细
        DynamicObjectCollection reimctlentryentity = bill.getDynamicObjectCollection("reimctlentryentity");
        // Any quota rows already on the bill are thrown away. The rows are always regenerated from
        // the expense rows, so edits made directly to quota rows do not survive validation.
        reimctlentryentity.clear();


        HashMap<String, Integer> dataMap = new HashMap<>();
        // 页面根据申请和费用明细生成额度分摊明细
        for (int i = 0; i < expenseentryentity.size(); i++) {
            DynamicObject applyEntry = expenseentryentity.get(i);
            DynamicObject entrycompany = (DynamicObject) applyEntry.get("entrycompany");
            DynamicObject entryemployee = (DynamicObject) applyEntry.get("entryemployee");
            DynamicObject entrycostcompany = (DynamicObject) applyEntry.get("entrycostcompany");
            DynamicObject expenseitem = (DynamicObject) applyEntry.get("expenseitem");
            DynamicObject entrycurrency = (DynamicObject) applyEntry.get("entrycurrency");
            BigDecimal expenseamount = (BigDecimal) applyEntry.get("expenseamount");
            String controlmethod = null;
            if (expenseitem != null) {
                // When there is no expense item, controlmethod stays null and the rows built below
                // get references and a year but no amounts.
                controlmethod = (String) expenseitem.get("reimburseamountctlmethod");
            }
            // 判断核算组织是否启用
            if (null != entrycostcompany && "0".equals(entrycostcompany.getString("enable"))) {
                return String.format(ResManager.loadKDString("申请明细第%d行的“核算组织”已经禁用。", "ErTransformPersonReimNewOp_9", "fi-er-opplugin", new Object[0]), (i + 1));
            }

            // 生效日期
            Date entryeffectivedate = (Date) applyEntry.get("entryeffectivedate");
            // 失效日期
            Date entryduedate = (Date) applyEntry.get("entryduedate");

            // Both dates are required. The first expense row missing either one ends the rebuild
            // with this message.
            if (entryeffectivedate == null || entryduedate == null) {
                return String.format(ResManager.loadKDString("费用明细有效期间不能为空。", "ErTransformPersonReimNewOp_3", "fi-er-opplugin", new Object[0]), i);
            }

            // 生效年到失效年之间每年生成一行，比如生效日期是2022，失效日期是2024，那么循环3次
            int yearAf = ErApplyReimburseAmountUtil.getYear(entryeffectivedate);
            int yearDue = ErApplyReimburseAmountUtil.getYear(entryduedate);
            // The inclusive loop below makes yearNum + 1 rows. If the due year is earlier than the
            // effective year, yearNum is negative and this expense row produces no quota rows.
            int yearNum = yearDue - yearAf;

            // 根据循环次数确定开始结束月份
            // 非首年从1月开始，非末年到12月结束
            for (int y = 0; y <= yearNum; y++) {
                int currYear = yearAf + y;
                DynamicObject newReimctlEntry = reimctlentryentity.addNew();
                // Month bounds are taken from the dates and then widened for inner years.
                // Effective May 2022 and due March 2024 give months 5–12 for 2022, 1–12 for 2023
                // and 1–3 for 2024.
                int monthAf = ErApplyReimburseAmountUtil.getMonth(entryeffectivedate);
                int monthDue = ErApplyReimburseAmountUtil.getMonth(entryduedate);
                if (y != 0) {
                    monthAf = 1;
                }
                if (y != yearNum) {
                    monthDue = 12;
                }

                newReimctlEntry.set("reimctlcompany", entrycompany);
                newReimctlEntry.set("reimctlemployee", entryemployee);
                newReimctlEntry.set("reimctlcostcompany", entrycostcompany);
                newReimctlEntry.set("reimctlexpenseitem", expenseitem);
                newReimctlEntry.set("reimctlcurrency", entrycurrency);
                // The year stored on each row is what the validator uses in its keys and queries,
                // so one expense row spanning years is checked year by year.
                newReimctlEntry.set("reimctldatayear", currYear);
                newReimctlEntry.set("reimctlremark", applyEntry.get("entryremark"));

                if (entrycompany != null && entryemployee != null
                        && expenseitem != null && entrycurrency != null) {
                    // The key concatenates the primary keys and the year with no separator and
                    // maps to the one-based expense row number.
                    dataMap.put("" + entrycompany.getPkValue() + entryemployee.getPkValue() + expenseitem.getPkValue() + entrycurrency.getPkValue() + currYear, i + 1);
                }

                // Each generated row is filled according to the item's control method. The
                // comparisons ignore case, whereas the validator compares exactly.
                if (controlmethod != null) {
                    if (controlmethod.equalsIgnoreCase(ReimburseAmountCtlMethod.Yearly.getValue())) {
                        // The full expense amount is passed for every year row of a yearly item.
                        // How it is written onto the row is left to the helper.
                        ErApplyReimburseAmountUtil.calculateTotalAmount(expenseamount, newReimctlEntry);
                    }

                    if (controlmethod.equalsIgnoreCase(ReimburseAmountCtlMethod.Quarterly.getValue())) {
                        // The same year is passed as both start and end because each generated row
                        // covers a single year. The month range limits the quarters filled, and
                        // the sum call runs after them.
                        ErApplyReimburseAmountUtil.calculateQuarterAmount(monthAf, monthDue, currYear, currYear, expenseamount, newReimctlEntry);
                        ErApplyReimburseAmountUtil.sumQuarterAmount(newReimctlEntry);
                    }

                    // Monthly and accumulative items are spread over the same month range and then
                    // summed, matching the validator's shared branch for these two methods.
                    if (controlmethod.equalsIgnoreCase(ReimburseAmountCtlMethod.Monthly.getValue()) || controlmethod.equalsIgnoreCase(ReimburseAmountCtlMethod.Accumulative.getValue())) {
                        ErApplyReimburseAmountUtil.calculateMonthAmount(monthAf, monthDue, currYear, currYear, expenseamount, newReimctlEntry);
                        ErApplyReimburseAmountUtil.sumMonthAmount(newReimctlEntry);
                    }
                }
            }
        }

        // Null means every expense row was turned into quota rows without error, which lets the
        // validator go on to its overlap checks.
        return null;
    }
}
