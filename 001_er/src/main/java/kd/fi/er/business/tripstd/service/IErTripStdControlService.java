package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every checkCabinIsOver and checkTripStandardAmountIsOver overload returns true when the entry is
 * over the standard and false when it is within it. The deprecated amount checks name the
 * four-argument checkTripStandardAmountIsOver as their replacement. getSubsidyDaysBetween takes
 * the dates before the user id, unlike the other methods. It counts both end dates and excludes
 * holidays. hasTripVhc returns a list rather than a boolean, and takes user ids as a List of
 * Object.
 */
public interface IErTripStdControlService {
	/**
	 * 计算去程和回程相加的天数，结果为去程+回程减1
	 * 
	 * @param attachDateValue
	 * @param userId
	 */
	@SdkDeprecated
	BigDecimal calDaycount(Object attachDateValue, Long userId);
	/**
	 * 获取出勤天数
	 * <pre>
	 * 1、假期不算出勤
	 * </pre>
	 * @param userId 要计算的用户ID
	 * @param startDate 开始时间，包含当天
	 * @param endDate 结束时间，包含当天
	 * @return 符合条件的出勤天数
	 */
	public BigDecimal getSubsidyDaysBetween(Date startDate, Date endDate,Long userId);

	/**
	 * 检查舱位是否超标
	 * @param cabinIdAndNameMap 机票标准的舱位与名称对应关系 key-舱位id  value-舱位名称
	 * @param vehicleType 交通方式
	 * @param cabinId 舱位id
	 */
	boolean checkCabinIsOver(Map<String,String> cabinIdAndNameMap, String vehicleType, String cabinId);

	/**
	 * 检查舱位是否超标
	 *
	 * @param tripStd 差旅类的费用标准
	 */
	@SdkDeprecated
	boolean checkCabinIsOver(DynamicObject tripStd, Long userId, Long tripOrgId);

	/**
	 * 行程项目金额是否超标
	 *
	 * @param tripExpenseItem 差旅类的费用项目
	 * @param tripPlan 报销明细行
	 */
	boolean checkTripStandardAmountIsOver(DynamicObject tripExpenseItem, DynamicObject tripPlan, Long userId, Long tripOrgId);

	/**
	 *
	 * 检查费用项目否超标
	 * <p>
	 * 此方法已被{@link #checkTripStandardAmountIsOver(DynamicObject, DynamicObject, Long, Long)} 替代
	 * </p>
	 * @param userIds 属主id
	 * @param tripOrgId 差旅组织
	 * @param destcity 目的地id
	 * @param tripExpenseItem 费用项目全面
	 * @param currency 行程币别
	 * @return 是否超标
	 */
	@SdkDeprecated
	boolean checkTripStandardAmountIsOver(List<Long> userIds, Long tripOrgId, String destcity, DynamicObject tripExpenseItem, DynamicObject currency);

	/**
	 * 检查舱位类型是否超标
	 * <pre>
	 * 1、返回false，不超标
	 * 2、返回true，超标
	 * </pre>
	 *
	 * @param cabinId	舱位信息
	 * @param vehicleType	交通类型
	 * @param userId	报销人信息
	 * @param tripOrgId	组织信息
	 * @return 超标结果
	 */
	boolean checkCabinIsOver(String cabinId, String vehicleType, Long userId, Long tripOrgId);

	/**
	 *
	 * <pre>
	 * 	此方法已被{@link #checkTripStandardAmountIsOver(DynamicObject, DynamicObject, Long, Long)} 替代
	 * </pre>
	 *
	 * 检查费用项目否超标
	 * @param userIds 属主id
	 * @param t  报销明细行相关信息
	 * @param destcity 目的地对象
	 * @param currency 行程币别
	 * @return 是否超标
	 */
	@SdkDeprecated
	boolean checkTripStandardGroupedAmountIsOver(List<Long> userIds, TripReimEntryValidateItem t, String destcity, DynamicObject currency);

	/**
	 * 检查用户是否存在对应的差旅标准限制
	 * @param userId  人员
	 * @param vehicleType  交通方式
	 * @param tripOrgId  差旅组织
	 */
	List<String> hasTripVhc(List<Object> userId, String vehicleType, Long tripOrgId);

}
