/*
 * Defines extension hooks that an implementer overrides one at a time; each default does nothing
 * or returns a neutral value, so any hook left alone has no effect.
 */
package kd.fi.er.mservice.ext;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Marked deprecated for SDK use, but its default methods still apply to every implementer.
 */
@SdkDeprecated
public interface IErService4Ext {

    /**
     * 初始化新建数据时填充数据
     * @param view
     * @param billMap
     */
    default void initNewDataMap(IFormView view,Map<String,Object> billMap){}

    /**
     * 金额控制
     * 默认为true
     * @param dataEntity
     * @return
     */
    default boolean amountControl(DynamicObject dataEntity){
        return true;
    }

    /**
     * 是否改变收款金额
     * 默认为true
     * @return
     */
    default boolean changeReciveAmount(IDataModel model){
        return true;
    }

    default Object payamountCalc(IBillModel dataModel, String writeOffType, BigDecimal orgiPayAmount, BigDecimal currPayAmount){
        // The default ignores all four arguments and returns null, meaning no custom pay amount.
        return null;
    }

    /**
     * 扩展处理，默认返回空字符串
     * @param model
     * @return
     */
    default String extendHandle(IDataModel model){
        return "";
    }
}
