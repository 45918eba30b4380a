/*
 * Answers the getTripStandardAction request with a text summary of the current user's travel
 * standards. It lists the air, train and ship seat standards and the accommodation standards.
 * invokeAction resolves the user's company through TripStandardUtils and reads the company's
 * high-season switch. getTripStd then asks ErTripStdServiceImp for the vehicle and accommodation
 * standards and joins them into one string. Accommodation rows are cut to one per area, type and
 * currency, and narrowed to the areas matching the optional city parameter. Errors, including a
 * missing company, come back under errorMsg.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetTripStandardAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicGetTripStandardAction.class);
	/**
	 * Action name this handler responds to; any other value returns an empty map.
	 */
	private static final String GetTripStandardAction = "getTripStandardAction";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		logger.info("getTripStandardAction action:{},params: {}", action, params);
		String city = params.get("city");
		Map<String, String> result = new HashMap<>(16);
		if (GetTripStandardAction.equals(action)) {
			try {
				long userID = RequestContext.get().getCurrUserId(); 
				// A null company id leads to the error message below. The high-season switch is
				// read before that check, with the same id.
				Long companyId = TripStandardUtils.getCurrentUserCompanyId();
				boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
				logger.info(String.format("getTripStandardAction user：%d, company：%d,org:%d", userID, companyId, RequestContext.get().getOrgId()));
				if (companyId == null) {
					// The message is filled with the request's org id, not an org name.
					String errorMsg = String.format(ResManager.loadKDString("您所在组织“%s”未查询到其所在的公司，请设置公司。","ER-P-656725","fi-er-business"),  RequestContext.get().getOrgId());
					result.put("errorMsg", errorMsg);
					return result;
				} else {
					String tripStd = getTripStd(userID, companyId,isOpenHighSeason,city);
					result.put("tripStd", tripStd);
					logger.info("getTripStandardAction std_msg:{}", result);
					return result;
				}
			} catch (Exception e) {
				logger.error("errorMsg", e);
				result.put("errorMsg", e.getMessage());
				return result;
			}
		} else {
			return result;
		}
	}

	/**
	 * 获取差旅标准信息
	 */
	private String getTripStd(long userID, Long companyId,boolean isOpenHighSeason,String city) {
		// Each vehicle line comes from getVehicleStdByUserIDAndVehicleType and is "" for an
		// unknown type. The accommodation part is built below.
		String airStd = getVehicleStdByUserIDAndVehicleType(userID, "air",companyId);
		String trainStd = getVehicleStdByUserIDAndVehicleType(userID, "train",companyId);
		String shipStd = getVehicleStdByUserIDAndVehicleType(userID, "ship",companyId);
		IErTripStdService tripStdService = new ErTripStdServiceImp();
		DynamicObject[] accStdDyns = tripStdService.getAccmodationStdByUserId(userID,companyId);
		String accStd = "";
		if (accStdDyns != null && accStdDyns.length > 0) {
			// The service's standards are reloaded by id, ordered by number, to get the fields and
			// entry rows that are read below.
			QFilter idFilter = new QFilter("id", "in", Arrays.stream(accStdDyns).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
			DynamicObject[] accmodations = BusinessDataServiceHelper.load("er_tripstand_accmodation",
                    "number,triparea.id,triparea.name,triparea.citysf7.name,tripstandardtype.id,tripstandardtype.name,currency.id,currency.name,createorg.id,modifytime,standardamount,highseasonstandardamount", new QFilter[]{idFilter},"number");
			List<TripStandardMsg> standards = new ArrayList<>(10);
			for (DynamicObject acc : accmodations){
				Long createOrgId = acc.getLong("createorg.id");
				Date modifytime = acc.getDate("modifytime");
				// Each entry row becomes one TripStandardMsg. The parent's creating org and modify
				// time are copied onto it for the choice below.
				DynamicObjectCollection entrys = acc.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys){
					standards.add(new TripStandardMsg(entry.getDynamicObject("triparea"),
							entry.getDynamicObject("tripstandardtype"),
							entry.getDynamicObject("currency"),
							entry.getBigDecimal("standardamount"),
							entry.getBigDecimal("highseasonstandardamount"),modifytime,createOrgId));
				}
			}
			//相同地域、标准类型、币种取最新，优先返回本公司的数据
			List<TripStandardMsg> filteredStd = standards.stream()
					.collect(Collectors.groupingBy(
							obj -> Arrays.asList(obj.getTripArea().getLong("id"),
									obj.getTripStandardType().getLong("id"),
									obj.getCurrency().getLong("id")
							),
							Collectors.collectingAndThen(
									Collectors.toList(),
									groupList -> groupList.stream()
											.sorted(Comparator.comparing(
															(TripStandardMsg o) -> !companyId.equals(o.getCreateOrgId()))
													.thenComparing(TripStandardMsg::getModifyTime, Comparator.reverseOrder()))
											.findFirst()
											.orElse(null)
							)
					))
					.values()
					.stream()
					.filter(Objects::nonNull)
					.collect(Collectors.toList());

			// filteredStd keeps one row per area, type and currency. Rows created by the user's
			// company sort first, since false sorts before true, and then the newest modify time
			// wins. For example, a company row from last month beats another org's row from today.
			// Rows matching the city then replace the list.
			List<TripStandardMsg> matchTripArea = filteredStd.stream()
					.filter(acc -> matchCity(city,acc)).collect(Collectors.toList());
			// If no area matches the city, or no city was given, every filtered standard is kept.
			if (CollectionUtils.isNotEmpty(matchTripArea)){
				filteredStd = matchTripArea;
			}
			// Entries are numbered from 1 and appended with no separator between them.
			int i = 1;
			StringBuilder accStdMsg = new StringBuilder();
			for(TripStandardMsg acc : filteredStd){
				accStdMsg.append(i++).append(".");
				// The high-season amount is shown only when the switch is on and the amount is
				// nonzero. compareTo ignores scale, so 0.00 counts as zero.
				if (isOpenHighSeason && acc.getHighsSeasonAmount().compareTo(BigDecimal.ZERO) != 0) {
					accStdMsg.append(String.format(ResManager.loadKDString("出差地域：%1$s  标准类型：%2$s  币种：%3$s  标准（人天）：%4$s  旺季标准（人天）：%5$s。","ER-P-337648","fi-er-business"),acc.getTripArea().getString("name"),acc.getTripStandardType().getString("name"),acc.getCurrency().getString("name"),acc.getStandardAmount(),acc.getHighsSeasonAmount()));
				} else {
					accStdMsg.append(String.format(ResManager.loadKDString("出差地域：%1$s  标准类型：%2$s  币种：%3$s  标准（人天）：%4$s。","ER-P-447082","fi-er-business"),acc.getTripArea().getString("name"),acc.getTripStandardType().getString("name"),acc.getCurrency().getString("name"),acc.getStandardAmount()));
				}
			}
			accStd = String.format(ResManager.loadKDString("住宿补助标准：%s。", "ER-P-563114", "fi-er-business"), accStdMsg);
		} else {
			// Used when the service returns no accommodation standards.
			accStd = ResManager.loadKDString("住宿补助标准：未设置。", "ER-P-004520", "fi-er-business");
		}


		// The four parts are joined with three spaces, in the order air, train, ship,
		// accommodation.
		return airStd + "   " + trainStd + "   " + shipStd + "   " + accStd;
	}

	/**
	 * An empty city never matches. Otherwise it matches when any city name in the area's citysf7
	 * collection contains the given text; for example, "Shanghai" matches "Shanghai City".
	 */
	private boolean matchCity(String city, TripStandardMsg acc) {
		if (StringUtils.isNotEmpty(city)){
			DynamicObjectCollection citysf7 = acc.getTripArea().getDynamicObjectCollection("citysf7");
			for (DynamicObject cityObj : citysf7) {
				if (cityObj.getDynamicObject("fbasedataid").getString("name").contains(city)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据个人的差旅标准中获取对应类型的差旅标准
	 */
	protected String getVehicleStdByUserIDAndVehicleType(Long userId, String vehicleType,Long companyId) {
		// Looks up this user's standard for one vehicle type and turns its seat names into a
		// localized line. A null standard or an empty seats collection gives the "not set" line
		// for that type.
		IErTripStdService tripStdService = new ErTripStdServiceImp();
		DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType,companyId);
		String title = "";
		if (vehicleStd != null && !CollectionUtils.isEmpty(vehicleStd.getDynamicObjectCollection("seats"))) {
			ArrayList<String> seatNames = new ArrayList<String>();
			for (DynamicObject seat : vehicleStd.getDynamicObjectCollection("seats")) {
				DynamicObject fbasedataid = (DynamicObject)seat.get("fbasedataid");
				// Seat rows with no base data are skipped rather than added as empty names.
				if (fbasedataid != null) {
					seatNames.add(fbasedataid.getLocaleString("name").toString());
				}
			}
			// For example, seats A and B become "A、 B".
			String msg = unionArrays(seatNames, "、 ");
			// A type other than air, train or ship leaves the title as "".
			if ("air".equals(vehicleType)) {
				title = String.format(ResManager.loadKDString("机票标准：%s。", "ER-P-561862","fi-er-business"),msg);
			} else if ("train".equals(vehicleType)) {
				title = String.format(ResManager.loadKDString("火车票标准：%s。","ER-P-842823","fi-er-business"),msg);
			} else if ("ship".equals(vehicleType)) {
				title = String.format(ResManager.loadKDString("轮船标准：%s。","ER-P-512888","fi-er-business"),msg);
			}
		} else {
			if ("air".equals(vehicleType)) {
				title = ResManager.loadKDString("机票标准：未设置。","ER-P-240063","fi-er-business");
			} else if ("train".equals(vehicleType)) {
				title = ResManager.loadKDString("火车票标准：未设置。","ER-P-761884","fi-er-business");
			} else if ("ship".equals(vehicleType)) {
				title = ResManager.loadKDString("轮船标准：未设置。","ER-P-152061","fi-er-business");
			}
		}

		return title;
	}

	/**
	 * 字符串数组合并
	 *
	 * @param strs
	 *            待合并字符串数组
	 * @return String 合并后的字符串
	 */
	protected static String unionArrays(List<String> strs, String split) {
		// A null or empty list gives "", and a single element is returned as is. Otherwise every
		// element is followed by the separator, and the text is cut at the last separator. For
		// example, ["A","B"] with "、 " becomes "A、 B、 " and then "A、 B".
		StringBuilder sb = new StringBuilder();
		if (null == strs || strs.size() == 0) {
			return "";
		}
		if (strs.size() == 1) {
			return strs.get(0);
		}
		strs.forEach(s -> {
			sb.append(s);
			sb.append(split);
		});
		return sb.subSequence(0, sb.lastIndexOf(split)).toString();
	}

	/**
	 * One accommodation entry row, plus its parent's creating org and modify time. These two
	 * fields are what the grouping in getTripStd sorts on.
	 */
	static class TripStandardMsg{
		private DynamicObject tripArea;
		private DynamicObject tripstandardType;
		private DynamicObject currency;
		private BigDecimal standardAmount;
		private BigDecimal highsSeasonAmount;
		private Date modifyTime;
		private Long createOrgId;

		public TripStandardMsg(DynamicObject tripArea, DynamicObject tripstandardType, DynamicObject currency, BigDecimal standardAmount, BigDecimal highsSeasonAmount, Date modifyTime,Long createOrgId) {
			this.tripArea = tripArea;
			this.tripstandardType = tripstandardType;
			this.currency = currency;
			this.standardAmount = standardAmount;
			this.highsSeasonAmount = highsSeasonAmount;
			this.modifyTime = modifyTime;
			this.createOrgId = createOrgId;
		}
		public DynamicObject getTripArea() {
			return tripArea;
		}

		public DynamicObject getTripStandardType() {
			return tripstandardType;
		}

		public DynamicObject getCurrency() {
			return currency;
		}

		public BigDecimal getStandardAmount() {
			return standardAmount;
		}

		public BigDecimal getHighsSeasonAmount() {
			return highsSeasonAmount;
		}
		public Date getModifyTime() {
			return modifyTime;
		}
		public Long getCreateOrgId() {
			return createOrgId;
		}
	}

}
