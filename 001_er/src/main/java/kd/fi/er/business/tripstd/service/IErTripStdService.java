package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Id types are mixed. Trip area, currency, city and vehicle type ids are Strings in the lookups,
 * while getTripAreaByCityIdAndCompanyId and getTripAreaByCountryIdAndCompanyId take Long ids. The
 * list returned by getTripStandardDetailList may be cached and is refreshed by tripOrgId. It is
 * meant to be passed into getTripStandardAmountByStandardDetail, getTripStandardAmountByTripArea
 * and getTripStandardByTripArea, which take no user id. The one-argument getReimburseLevelByUserId
 * is deprecated. Prefer the overload with tripOrgId.
 */
public interface IErTripStdService {
    /**
     * 根据用户id获取差旅标准等级对象
     * @param userId 用户id
     * @return kd.bos.dataentity.entity.DynamicObject 差旅标准等级对象
     */
    @Deprecated
    DynamicObject getReimburseLevelByUserId(Long userId);

    /**
     * 根据用户id 获取人员的职级信息
     * @param userId
     * @param tripOrgId
     */
    @SdkDeprecated
    DynamicObject getReimburseLevelByUserId(Long userId, Long tripOrgId);

    /**
     * The default returns null, so an implementation that does not override it yields no
     * accommodation standard. Callers must handle null. The currency, trip area and expense item
     * ids are untyped Objects.
     */
    default DynamicObject getAccmodationStd(Long userId,Long companyId,Object currencyId,Object tripAreaId,Object tripExpenseItemId){
        return null;
    }

    /**
     * 根据人员 差旅类型 获取 交通标准配置
     * @param userId
     * @param vehicleType
     * @param tripOrgId
     */
    @SdkDeprecated
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long tripOrgId);

    /**
     * 根据用户id获取差旅住宿标准
     * @param userId
     */
    @SdkDeprecated
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long tripOrgId);

    /**
     * 获取用户差旅标准
     * @param userId 用户 用户ID
     * @param tripOrgId 差旅级别 组织
     * @param destcitys 目的地/终点城市
     * @param currencyId 币别，默认人民币
     */
    TripStandardModel getUserTripStandard(Long userId, Long tripOrgId, List<String> destcitys, String currencyId);

    /**
     * 租车人员
     * @param userId 用户ID
     * @param sourceBillType 来源单据类型
     */
    List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId, String sourceBillType);

    /**
     * 名称获取费用项目
     * @param expenseItemName
     * @return DynamicObject -> er_expenseitem
     */
    DynamicObject getExpenseItemByName(String expenseItemName);

    /**
     * 获得差旅标准：币种，交通、机票、其他，岗位
     *
     * @param userId
     * @param destCity 目的城市，人员所属的公司的差旅城市分类
     * @param crerrency 币种
     * @param vehicleType 交通类型
     * @param tripOrgId
     */
    BigDecimal getTripStandardAmount(Long userId, String destCity, String crerrency, String vehicleType, Long tripOrgId);

    /**
     * 获取差旅标准，可以缓存到本地
     *
     * @param userId 用户id
     * @param tripOrgId 人员所属的差旅组织id，这个参数进行更新缓存
     * @return 标准
     */
    List<TripStandardDetail> getTripStandardDetailList(Long userId, Long tripOrgId);

    /**
     * 根据差旅标准从缓存里面获得差旅标准, 去掉了人员
     *
     * @param tripAreaId 目的城市，人员所属的公司的差旅城市分类
     * @param currencyId 币种
     * @param vehicleType 交通类型
     * @param stdDetailList 差旅标准详情
     */
    BigDecimal getTripStandardAmountByStandardDetail(String tripAreaId, String currencyId, String vehicleType, List<TripStandardDetail> stdDetailList);

    /**
     * 根据公司查找其最大分类(分类级别)的差旅范围
     *
     * @param cityId 国家城市ID
     * @param tripOrgId 公司ID
     * @return 差旅范围
     */
    @SdkDeprecated
    DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long tripOrgId);

    /**
     * 根据公司查找其最大分类(分类级别)的差旅范围
     *
     * @param countryId 国家id
     * @param companyId 公司id
     * @return 差旅范围
     */
    DynamicObject getTripAreaByCountryIdAndCompanyId(Long countryId, Long companyId);

    /**
     * 根据用户与交通类型获取其允许乘坐的舱位
     *
     * @param userId 用户ID
     * @param tripOrgId 公司id
     * @param createVehicleType 交通类型
     */
    List<String> getAllowedCabinsByVehicleType(Long userId, Long tripOrgId, String createVehicleType);

    /**
     * 根据交通类型获取允许的最高等级舱位
     *
     * @param userId 用户ID
     * @param tripOrgId 公司id
     * @param vehicleType 交通类型
     * @return 舱位名称
     */
    String getHighestLevelCabinByVehicleType(Long userId, Long tripOrgId, String vehicleType);

    /**
     * 根据人id，公司id等信息获取其对应的差旅标准表体数据
     *
     * @param userId 用户ID
     * @param tripOrgId 公司id
     * @return kd.bos.dataentity.entity.DynamicObject 差旅标准表
     */
    List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long tripOrgId);

    /**
     * 根据差旅范围为缓存里面获得差旅标准
     *
     * @param tripAreaId  目的差旅范围 com_tripareacalrange
     * @param currencyId  币种 id
     * @param vehicleType 交通类型 id
     * @param standardList 差旅标准,有缓存
     */
    @SdkDeprecated
    BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String currencyId, String vehicleType, List<TripStandardDetail> standardList);

    /**
     * 根据差旅范围为缓存里面获得差旅标准
     *
     * @param tripAreaId
     * @param currencyId
     * @param vehicleType
     * @param stdList
     */
    TripStandardDetail getTripStandardByTripArea(String tripAreaId, String currencyId, String vehicleType, List<TripStandardDetail> stdList);

}
