package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONObject;

/**
 * 分页查询时计算下一页的偏移量
 */
public interface IOffsetCaculateAble {

    /**
     * @param initOffset 本页的偏移量
     * @param maxLength  每页条数
     * @param data       本页返回的数据
     * @return 下一页的偏移量
     */
    Object caculateOffset(Object initOffset, int maxLength, JSONObject data);
}
