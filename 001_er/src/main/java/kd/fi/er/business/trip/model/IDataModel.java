/*
 * Contract for a trip data model: generateData builds the bill data and may throw TripException,
 * addExistDataFilter adds lookup conditions, and validate runs shared checks.
 */
package kd.fi.er.business.trip.model;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.validate.Validate;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 数据模型接口
 */
@SdkDeprecated
public interface IDataModel {

    /**
     * 生成差旅单据数据，如果在转换过程中出现异常，生成差旅单据需要的必须字段没有映射全，抛出异常并在日志里记录
     * @throws TripException
     */
    void generateData() throws TripException;

    /**
     * 处理单据数据过滤
     * @param existData
     */
    void addExistDataFilter(ExistDataModel existData);

    /**
     * Each call runs a fresh Validate against this model, so no results carry over between calls.
     */
    default Validate validate() {
        Validate validate = new Validate();
        validate.validate(this);
        return validate;
    }

}
