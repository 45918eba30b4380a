package kd.fi.er.formplugin.util;

import java.util.Set;

import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Title 委托报销工具类
 */
@Deprecated
public class EntrustReimburseUtil {
	/**
	 * @Func 添加临时委托人
	 * @param applierId 申请人ID
	 * @param billtype
	 * @return Set<Long> 添加临时委托人ID的SET集合
	 **/
    @Deprecated
    @SdkDeprecated
	public static Set<Long> addConsignor(Long applierId, String billtype){
        // Delegates unchanged to the business-layer EntrustReimburseUtils and is kept only as a
        // deprecated entry point.
        return EntrustReimburseUtils.addConsignor(applierId, billtype);
	}
}
