/*
 * Validates trip areas on save. The name must be unique within the creating org's base-data scope.
 * No city may be repeated within the area or appear in another area of the same creating org. The
 * month/day rows in the date entry must be real dates, ordered start before end, and must not
 * overlap one another. validate runs the database checks and then validateDate for each entity.
 */
package kd.fi.er.validator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

import org.apache.commons.lang3.StringUtils;

public class TripAreaSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(TripAreaSaveValidator.class);

    private static final String DATE_GRID = "dateentry";
    private static final String START_MONTH = "startmonth";
    private static final String START_DAY = "startday";
    private static final String END_MONTH = "endmonth";
    private static final String END_DAY = "endday";
    /**
     * Month values whose months have no 31st day, held as strings to match the row fields.
     */
    private static final Set<String> LUNAR_MONTH = Collections.unmodifiableSet(Arrays
	    .stream(new String[] { "4", "6", "9", "11" }).collect(Collectors.toSet()));

    @Override
    public void validate() {
	ExtendedDataEntity[] dataEntities = this.getDataEntities();
	for (ExtendedDataEntity dataEntity : dataEntities) {
	    DynamicObject data = dataEntity.getDataEntity();
	    String name = data.getString("name");
	    QFilter filter = new QFilter("name", "=", name);
	    // Excludes the area itself so saving an existing area does not match its own name.
	    filter.and(new QFilter("id", "!=", dataEntity.getBillPkId()));
	    Long createOrgId = data.getLong("createorg.id");
	    // Limits the name check to areas visible to the creating org; when no filter is returned,
	    // the name is checked across all areas.
	    QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", createOrgId);
	    if (null != baseFilter) {
		filter.and(baseFilter);
	    }
	    DynamicObject sameNameArea = QueryServiceHelper.queryOne("er_triparea", "id", new QFilter[] { filter });
	    if (sameNameArea != null) {
		this.addErrorMessage(dataEntity, ResManager.loadKDString("同一组织不能创建相同名称的出差地域。", "TripAreaSaveValidator_0",
			"fi-er-opplugin", new Object[0]));
	    }

	    if (data.getDynamicObjectCollection("entryentity") != null
		    && !data.getDynamicObjectCollection("entryentity").isEmpty()) {
		// Rows without a city are dropped before the duplicate checks.
		List<Object> ids = data.getDynamicObjectCollection("entryentity").stream()
			.filter(v -> v.getDynamicObject("city") != null).map(v -> v.getDynamicObject("city").get("id"))
			.collect(Collectors.toList());
		// A set smaller than the list means a city repeats. For example, cities [1, 2, 1] give a
		// list of 3 and a set of 2, so an error is added.
		Set<Long> idSet = ids.stream().map(v -> (Long) v).collect(Collectors.toSet());
		if (idSet.size() != ids.size()) {
		    this.addErrorMessage(dataEntity,
			    ResManager.loadKDString("城市重复", "TripAreaSaveValidator_2", "fi-er-opplugin", new Object[0]));
		}
		Long areaId = data.getLong("id");
		IErDao dao = ErDaoFactory.getInstance("er_triparea");
		// Finds any other area of the same creating org that already lists one of these cities;
		// unlike the name check, this uses plain org equality.
		DynamicObject[] result = dao
			.query(new QFilter("id", "!=", areaId)
				.and(new QFilter("entryentity.city.id", "in", ids)
					.and(new QFilter("createorg", "=", createOrgId))));
		if (result != null && result.length > 0) {
		    this.addErrorMessage(dataEntity, ResManager.loadKDString("城市重复。", "TripAreaSaveValidator_1",
			    "fi-er-opplugin", new Object[0]));
		}
	    }

	    validateDate(dataEntity);
	}
    }

    private void validateDate(ExtendedDataEntity dataEntitie) {
	String dateTemplate = "yyyy-MM-dd";
	// 判断是否存在31号，2月不存在30号
	DynamicObject data = dataEntitie.getDataEntity();
	DynamicObjectCollection dateEntry = data.getDynamicObjectCollection(DATE_GRID);
	for (int i = 0; i < dateEntry.size(); i++) {
	    DynamicObject row = dateEntry.get(i);
	    String startMonth = row.getString(START_MONTH);
	    String startDay = row.getString(START_DAY);
	    String endMonth = row.getString(END_MONTH);
	    String endDay = row.getString(END_DAY);
	    try {
		// 小月不存在31号
		if ((StringUtils.equals("31", startDay) && LUNAR_MONTH.contains(startMonth))
			|| (StringUtils.equals("31", endDay) && LUNAR_MONTH.contains(endMonth))) {
		    this.addErrorMessage(dataEntitie, String.format(
			    ResManager.loadKDString("第%1$s行月份不存在31号，请重新编辑。", "TripAreaSaveValidator_3", "fi-er-opplugin",
				    new Object[0]),
			    i + 1));
		}
		// 2月最多只能选择到29号
		if ((StringUtils.equalsAny(startDay, "30", "31") && StringUtils.equals(startMonth, "2")) || (StringUtils
			.equalsAny(endDay, "30", "31") && StringUtils.equals(endMonth, "2"))) {
		    this.addErrorMessage(dataEntitie, String.format(
			    ResManager.loadKDString("第%1$s行2月最多只能选择到29号，请重新编辑。", "TripAreaSaveValidator_4",
				    "fi-er-opplugin", new Object[0]),
			    i + 1));
		    break;
		}
		// 开始时间不能大于结束时间,找其他日期重复的也需要判断是否输入完整
		if (!StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay)) {
		    continue;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateTemplate);
		// Uses the fixed leap year 2020 so Feb 29 parses. Ranges therefore lie within one calendar
		// year, and a range like Dec 1 to Jan 31 ends before it starts and is rejected.
		Date startDate = dateFormat.parse("2020" + "-" + startMonth + "-" + startDay);
		Date endDate = dateFormat.parse("2020" + "-" + endMonth + "-" + endDay);
		if (endDate.before(startDate)) {
		    this.addErrorMessage(dataEntitie, String.format(
			    ResManager.loadKDString("第%1$s行开始时间大于结束时间，请重新编辑。", "TripAreaSaveValidator_5",
				    "fi-er-opplugin", new Object[0]),
			    i + 1));
		    // Stops at the first reversed range.
		    break;
		}

		// 开始结束时间冲突问题
		List<Integer> conflictRows = new ArrayList<>();
		if (!StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay)) {
		    break;
		}
		// Each complete row is compared with every other row. An incomplete other row is
		// skipped.
		for (int j = 0; j < dateEntry.size(); j++) {
		    if (i == j) {
			continue;
		    }

		    DynamicObject otherRow = dateEntry.get(j);

		    String rowStartMonth = otherRow.getString(START_MONTH);
		    String rowStartDay = otherRow.getString(START_DAY);
		    String rowEndMonth = otherRow.getString(END_MONTH);
		    String rowEndDay = otherRow.getString(END_DAY);
		    if (!StringUtils.isNoneEmpty(rowStartMonth, rowStartDay, rowEndMonth, rowEndDay)) {
			continue;
		    }
		    Date rowStartDate = dateFormat.parse("2020" + "-" + rowStartMonth + "-" + rowStartDay);
		    Date rowEndDate = dateFormat.parse("2020" + "-" + rowEndMonth + "-" + rowEndDay);

		    // 判断时间区间相交还是重合
		    if (rowStartDate.getTime() == startDate.getTime() && rowEndDate.getTime() == endDate.getTime()
			    || rowStartDate.getTime() <= endDate.getTime()
				    && rowEndDate.getTime() >= startDate.getTime()) {
			conflictRows.add(j + 1);
		    }
		}
		// 时间区域真实冲突的行
		if (conflictRows.isEmpty()) {
		    continue;
		}
		// Conflicting row numbers are 1-based and comma-joined, e.g. "2,4".
		String msg = conflictRows.stream().map(Object::toString).collect(Collectors.joining(","));
		this.addErrorMessage(dataEntitie,
			String.format(
				ResManager.loadKDString("第%1$s行与第%2$s行时间冲突，请重新编辑。", "TripAreaSaveValidator_6",
					"fi-er-opplugin", new Object[0]),
				i + 1, msg));
		// Only the first row found with conflicts is reported; later rows are not examined.
		break;
	    } catch (ParseException e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out, true));
		String errMsg = out.toString();
		log.error(errMsg);
	    }

	}
    }

}
