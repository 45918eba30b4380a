/*
 * Strategy contract: `process` handles a fixed UnitType, while `processExt` takes a DynamicEnum
 * and by default does nothing.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;

/**
 *
 * 执行具体业务、方法统一接口
 *
 */

public interface ProcessingStrategy {
    void process(IDataModel model, IPageCache pageCache, UnitType unitType) throws Exception;
    /*
    * enum ext,不使用常量池中的枚举
     */
    default void processExt(IDataModel model, IPageCache pageCache, DynamicEnum dynamicEnum) throws Exception{

    }

}
