package kd.fi.er.business.trip.dao;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;

/**
 * 商旅集成 模型数据处理：把数据模型生成（新增或更新）到已有数据模型持有的单据对象中。
 */
public interface IDataHandleDao {

    /**
     * 设置本批次的已有数据模型，generateData 之前调用
     */
    void setExistDataModel(ExistDataModel existData);

    /**
     * 根据数据模型生成单据数据
     */
    void generateData(IDataModel dataModel) throws TripException;
}
