/*
 * Decides which trip reimbursement type applies when a bill's company changes, and whether a
 * form's current bill kind still matches that type.
 */
package kd.fi.er.business.utils;

import kd.bos.form.IFormView;
import kd.fi.er.common.model.trip.TripReimburseOpenType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TripReimOpenTypeUtils {

    /**
     * 判定是否同一单据类型
     *
     * @param view         单据视图
     * @param userId       用户ID
     * @param oldCompanyId 原公司ID
     * @param newCompanyId 新公司ID
     * @return true is same
     */
    @SdkDeprecated
    public static boolean isSameType(IFormView view, Long userId, Long oldCompanyId, Long newCompanyId) {
        String tripType = getTripReimburseOpenType(oldCompanyId, newCompanyId, userId);
        String billKind = null;
        if(view != null){
            if(view.getModel().getDataEntity(true).getDynamicObjectType().getProperties().get("billkind") != null) {
                billKind = (String)view.getModel().getValue("billkind");
            }
        }
        // Returns false only when the view has a billkind field whose non-null value is not of the
        // same type. A null view, or a form without that field, counts as the same type.
        if(billKind != null && !TripReimburseOpenType.isSameType(tripType,billKind)){
            // 判断类型是否相同；
            return false;
        }
        return true;
    }

    @SdkDeprecated
    public static String getTripReimburseOpenType(Long oldCompanyId, Long newCompanyId, Long userId) {
        // 参数为1时按用户获取报销类型
        String type = SystemParamterUtil.getTripReimburseOpenType(oldCompanyId);
        // The open-type parameter is read from the old company. The value "1" selects the per-user
        // type; anything else selects the new company's type.
        if (StringUtils.equals(type,"1")) {
            return SystemParamterUtil.getTripReimburseTypeByUser(userId);
        }
        return SystemParamterUtil.getTripReimburseType(newCompanyId);
    }
}
