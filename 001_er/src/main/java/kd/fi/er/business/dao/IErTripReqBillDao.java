package kd.fi.er.business.dao;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 差旅申请单DB操作接口
 *
 */
@SdkDeprecated
public interface IErTripReqBillDao extends IErTripBaseDao {
}
