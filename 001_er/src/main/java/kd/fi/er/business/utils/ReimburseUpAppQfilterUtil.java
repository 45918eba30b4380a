/*
 * Narrows a trip-standard query by the standard-type value on the current form. If the model has
 * that property, its primary key becomes an equality condition. When reimbursetypeQfilter is null,
 * that condition is ANDed onto qFilter; otherwise qFilter is returned as it was passed in.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description : 差旅申请标准过滤条件设置工具类
 */
public class ReimburseUpAppQfilterUtil {


    @SdkDeprecated
    public static QFilter setBizitemFilter(IDataModel dataModel, QFilter qFilter, QFilter reimbursetypeQfilter) {
        Object bizitem = null;
        // Checking getProperty first skips forms that have no standard-type field, so qFilter
        // comes back unchanged for them.
        if (dataModel.getProperty(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()) != null) {
            bizitem = ErCommonUtils.getPk(dataModel.getValue(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()));
            QFilter qFi = new QFilter(BillSettingControlFieldEnum.STANDARD_TYPE.getValue(), "=", bizitem);
            if (reimbursetypeQfilter != null) {
                reimbursetypeQfilter = reimbursetypeQfilter.or(qFi);
            } else {
                qFilter = qFilter.and(qFi);
            }
        }
        return qFilter;
    }



}
