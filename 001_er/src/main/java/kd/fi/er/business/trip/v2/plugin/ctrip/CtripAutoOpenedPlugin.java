/*
 * Supplies field values for automatic account opening with the supplier identified by
 * Supplier.XIECHENG. Each getter loads that supplier's cached configuration record through the
 * inherited getCacheData, keyed by SERVER_NUM, and returns one of its fields as a string.
 * getAuthorizeType and getVersionId both translate the integer approvaltype into code values.
 * getConfigType returns a constant and reads no configuration.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.plugin.TripAutoOpenedCommonPlugin;

/**
 * @Desc 携程自动开通插件类
 */
public class CtripAutoOpenedPlugin extends TripAutoOpenedCommonPlugin{

	/**
	 * Value of Supplier.XIECHENG, used as the key for every getCacheData lookup here, so all
	 * getters read the same cached record.
	 */
	private final static String SERVER_NUM = Supplier.XIECHENG.getValue();
	/**
	 * 公司名称:集团名称
	 * @return 对应字段的值
	 */
	public String getCompanyName(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("companyname");
	}

	/**
	 * 公司编号:集团编号
	 * @return 对应字段的值
	 */
	public String getCompanyNum(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("companynum");
	}

	/**
	 * 授权类型
	 * @return 对应字段的值
	 */
	public String getAuthorizeType(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		int approvaltype = cacheData.getInt("approvaltype");
		// Note the inversion: approvaltype 0 yields "1" and 1 yields "0". Any other stored value
		// yields an empty string.
		switch (approvaltype){
			case 0:
				return "1";
			case 1:
				return "0";
			default:
				return "";
		}
	}

	/**
	 * 授权模式:开通类型
	 * @return 对应字段的值
	 */
	public String getVersionId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		int approvaltype = cacheData.getInt("approvaltype");
		// Reads the same approvaltype as getAuthorizeType, so the two results stay paired: 0 gives
		// "R003" with authorize type "1", and 1 gives "R002" with "0". Other values give "" from
		// both methods.
		switch (approvaltype){
			case 0:
				return "R003";
			case 1:
				return "R002";
			default:
				return "";
		}
	}

	/**
	 * 代订平台标识:渠道ID
	 * @return 对应字段的值
	 */
	public String getPlatformId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("channelid");
	}

	/**
	 * 平台标识SN:密钥
	 * @return 对应字段的值
	 */
	public String getPlatformSN(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("channelkeys");
	}

	/**
	 * 回调地址:订单状态监听地址
	 * @return 对应字段的值
	 */
	public String getCallURL(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("orderstatusaddr");
	}

	/**
	 * 回调地址:订单状态监听地址
	 * @return 对应字段的值
	 */
	public String getCallURLSecond(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		// Reads the same orderstatusaddr field as getCallURL, so both callback mapping entries
		// always receive the same address.
		DynamicObject cacheData = getCacheData(SERVER_NUM);
		return cacheData.getString("orderstatusaddr");
	}

	/**
	 * 监听类型:审单、现付宝付款、承运方协同
	 * @return 对应字段的值
	 */
	public String getConfigType(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
		// Fixed at "1" whatever the cached configuration holds.
		return "1";
	}
}
