/*
 * Checks that a trip reimbursement bill's trip dates do not run into earlier trips, but only for
 * companies that have the trip period control system parameter switched on. Card-grid trip
 * reimbursement bills with a single traveler compare consecutive trip rows. Other bills also need
 * the trip standard to be enabled, and then branch on billkind. Kind "0" compares whole trip rows.
 * Kind "1" compares the first trip's per-day subsidy rows, grouped by expense item. A config flag
 * can add a pairwise overlap check on accommodation rows that share the same travelers.
 * validRowDate is the shared helper that finds the rows starting before the previous row ends.
 */
package kd.fi.er.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

public class TripDateControlValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(TripDateControlValidator.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers every field that validate and validRowDate read, so they are loaded on the
        // entities this validator receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("company");
        fieldKeys.add("istravelers");
        fieldKeys.add("travelerssamestd");
        fieldKeys.add("isopentripstd");
        fieldKeys.add("billkind");
        fieldKeys.add("expenseitem");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("trip2startdate");
        fieldKeys.add("trip2enddate");
        fieldKeys.add("caldaycount");
        fieldKeys.add("istravelers");
        fieldKeys.add("tripentry.seq");
        fieldKeys.add("tripentry.entryentity.seq");

    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billKind = bill.getString("billkind");
            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            String errMsg = "";
            // The company primary key drives both system parameter lookups below.
            Long companyId = ErCommonUtils.getPk(bill.getDynamicObject("company"));
            // The card-grid branch checks only single-traveler bills and does not look at the trip
            // standard parameter, unlike the branch below.
            if(ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())){
                // 分开行程单据（人员不为多选的本地行程单据，快捷行程报销单）
                if(!bill.getBoolean("istravelers")){
                    // 查询是否开启了行程期间控制
                    if(!SystemParamterUtil.isOpenTripDateControl(companyId)){
                        continue;
                    }
                    // The bill's own billKind decides which date fields validRowDate compares and
                    // how it numbers the rows it reports.
                    errMsg = validRowDate(tripEntry, billKind);
                   if(!StringUtils.isEmpty(errMsg)){
                       this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程序号%1$s：存在开始日期早于上一段行程的结束日期，请修改。","ER-W-812617", "fi-er-opplugin"), errMsg));
                   }
                }
            }else{
                // 未启用“行程期间控制”系统参数，或多出差人且标准不一致时，直接放过
                if(!SystemParamterUtil.isOpenTripDateControl(companyId) || (bill.getBoolean("istravelers") && !bill.getBoolean("travelerssamestd")) ){
                    continue;
                }
                // 未启用行程标准的话不校验期间行程的校验
                if(!SystemParamterUtil.isEnableTripStandard(companyId)){
                    continue;
                }
                // Only kinds "0" and "1" are checked here; any other value leaves errMsg empty, so
                // no error is added.
                switch (billKind){
                    // 报销整张行程单
                    case "0" :
                        errMsg = validRowDate(tripEntry, billKind);
                        break;
                        // 按天报销行程单
                    case "1":
                        // Only the detail grid of the first trip row is read for per-day bills.
                        DynamicObjectCollection detailEntry = tripEntry.get(0).getDynamicObjectCollection("entryentity");
                        // 只处理费用项目为补贴的行程
                        Map<Long, List<DynamicObject>> itemsRowMap = IntStream.range(0, detailEntry.size()).<DynamicObject> mapToObj(index -> {
                            DynamicObject row = detailEntry.get(index);
                            row.set("seq", index + 1);
                            return row;
                        }).filter(v->v.getDynamicObject("expenseitem") != null
                                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), v.getDynamicObject("expenseitem").getString("attribute")) && v.getDate("trip2startdate") != null && v.getDate("trip2enddate") != null)
                                .collect(Collectors.groupingBy(v->v.getDynamicObject("expenseitem").getLong("id")));
                        // Sorting each group by seq makes validRowDate compare every row with the
                        // previous row of the same item.
                        itemsRowMap = itemsRowMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                                v -> v.getValue().stream().sorted(Comparator.comparing(row->Integer.parseInt(row.getString("seq")))).collect(Collectors.toList())));
                        // Each group's conflicting seqs are joined into one list. For example, "3"
                        // from one item and "5,7" from another give "3,5,7", in map iteration
                        // order.
                        errMsg = itemsRowMap.entrySet().stream().map(item->validRowDate(item.getValue(), billKind)).filter(v->!StringUtils.isBlank(v)).collect(Collectors.joining(","));
                        break;
                    default:
                        break;
                }
                if(!StringUtils.isEmpty(errMsg)){
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("“%1$s”已开启“行程期间控制”系统参数。第%2$s行与之前的行程日期有冲突，请重新调整行程的行程日期。",
                                    "TripDateControlValidator_0", "fi-er-opplugin"),
                            bill.getDynamicObject("company").getString("name"), errMsg));
                }
                // 校验期间行程是否冲突
                if( "true".equals(ErStdConfig.get("tripreimbill_period_confliction_check")) && "1".equals(billKind)){
                    DynamicObjectCollection detailEntry = tripEntry.get(0).getDynamicObjectCollection("entryentity");
                    // 只处理费用项目为住宿的行程，按出差人分组
                    Map<String, List<DynamicObject>> itemsRowMap = IntStream.range(0, detailEntry.size()).<DynamicObject> mapToObj(index -> {
                        DynamicObject row = detailEntry.get(index);
                        row.set("seq", index + 1);
                        return row;
                    }).filter(v->v.getDynamicObject("expenseitem") != null
                            && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Accommodation.getValue(), v.getDynamicObject("expenseitem").getString("attribute"))
                            && v.getDate("trip2startdate") != null && v.getDate("trip2enddate") != null)
                            .collect(Collectors.groupingBy(v->String.join(",", v.getDynamicObjectCollection("trip2travelers").stream().sorted((o1,o2)-> Long.compare((long)o1.get("fbasedataid_id"), (long)o2.get("fbasedataid_id")))
                                    .map(it -> String.valueOf(it.get("fbasedataid_id"))).collect(Collectors.toList()))));
                    // A group with a single row cannot conflict, so only groups with more than one
                    // row are compared, in seq order.
                    List<String> collect = itemsRowMap.entrySet().stream().filter(it -> it.getValue().size() > 1)
                            .map(it -> {
                                List<DynamicObject> itemList = it.getValue().stream()
                                        .sorted(Comparator.comparingInt(o -> o.getInt("seq")))
                                        .collect(Collectors.toList());
                                Set<String> res = new HashSet<>();
                                // Formatting and re-parsing with a date-only pattern drops the
                                // time of day, so only calendar days are compared.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                for (int i = 0; i < itemList.size(); i++) {
                                    DynamicObject dynamic = itemList.get(i);
                                    try {
                                        Date startdate = sdf.parse(sdf.format(dynamic.getDate("trip2startdate")));
                                        Date enddate = sdf.parse(sdf.format(dynamic.getDate("trip2enddate")));
                                        for (int j = i + 1; j < itemList.size(); j++) {
                                            DynamicObject dynamicObject = itemList.get(j);
                                            Date startdateIn = sdf.parse(sdf.format(dynamicObject.getDate("trip2startdate")));
                                            Date enddateIn = sdf.parse(sdf.format(dynamicObject.getDate("trip2enddate")));
                                            // The overlap test is strict. If row 2 runs from the
                                            // 1st to the 3rd, a later row running from the 3rd to
                                            // the 5th does not conflict (3rd is not before 3rd). A
                                            // later row from the 2nd to the 4th does conflict, and
                                            // its seq is recorded.
                                            if (startdateIn.compareTo(enddate) < 0 && enddateIn.compareTo(startdate) > 0) {
                                                // Only the later row's seq is recorded, and the set
                                                // keeps it once even if it clashes with several
                                                // earlier rows.
                                                res.add(dynamicObject.getString("seq"));
                                            }
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        logger.error(e);
                                    }
                                }
                                return String.join(",", res);
                            }).filter(it->!"".equals(it)).collect(Collectors.toList());
                    if(collect.size()>0){
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("第%1$s行与前序行程日期有冲突，请检查并调整行程日期或出差人。",
                                        "TripDateControlValidator_1", "fi-er-opplugin"),
                                String.join(",", collect)));
                    }
                }
            }
        }
    }

    /**
     * Pairs each row's start date with the previous row's end date. It returns the row numbers,
     * joined by commas, whose start falls before that end, or an empty string when none do.
     */
    private String validRowDate(Collection<DynamicObject> row, String billKind){
        if(row.size() == 0) return "";
        // 按报销方式确定开始、结束日期字段
        String startDate = StringUtils.equals("0", billKind) ? "startdate" : "trip2startdate";
        String endDate = StringUtils.equals("0", billKind) ? "enddate" : "trip2enddate";
        // 除首行外的开始日期，与除末行外的结束日期一一对应
        List<Date> startDates = row.stream().<Date> map(v->v.getDate(startDate))
                .skip(1).collect(Collectors.toList());
        // startDates holds rows 2..n and endDates holds rows 1..n-1, so the same index pairs a row
        // with the one before it.
        List<Date> endDates = row.stream().<Date> map(v -> v.getDate(endDate)).limit(row.size() - 1).collect(Collectors.toList());
        // For kind "0" the numbers are positions 1..n-1, shifted by one later. Other kinds use
        // each row's own seq, taken from row 2 onward.
        List<String> seqList = StringUtils.equals("0", billKind) ? IntStream.range(1,row.size()).mapToObj(idx-> String.valueOf(idx)).collect(Collectors.toList()) : row.stream().map(v -> v.getString("seq")).skip(1).collect(Collectors.toList());
        // A single row leaves both lists empty, so there is nothing to compare.
        if (startDates.isEmpty() && endDates.isEmpty()) return "";
        // 对比每段的开始日期是否早于上一段的结束日期
        return IntStream.range(0, startDates.size()).mapToObj(index -> {
            Date begin = startDates.get(index);
            Date end = endDates.get(index);
            // Rows with a missing date are skipped, and a start exactly equal to the previous end
            // is not a conflict.
            if ((begin != null && end != null) && begin.getTime() < end.getTime()) {
                return seqList.get(index);
            }
            return null;
        }).filter(v->v!=null).<String> map(it-> StringUtils.equals("0",billKind) ? String.valueOf(Integer.parseInt(it) + 1) : it)
                .collect(Collectors.joining(","));
    }

}
