/*
 * Describes how to read one paged JSON response: the data node, the record list inside it, the
 * request parameter carrying the offset, the current offset, the page size and the rule for
 * computing the next offset. initOffset is the only field with a setter, so the offset can move
 * forward page by page while the rest of the configuration stays fixed.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONObject;

/**
 * 分页接口返回报文的解析结构：数据节点、记录节点、偏移量参数名、起始偏移量、每页条数、偏移量计算
 */
public class TripJSONAnalysisConstruct {

    /**
     * 数据节点名
     */
    private String dataProName;

    /**
     * 记录列表节点名，为空时整个数据节点为一条记录，不分页
     */
    private String recordsProName;

    /**
     * 偏移量请求参数名
     */
    private String offsetProName;

    /**
     * 当前偏移量
     */
    private Object initOffset;

    /**
     * 每页条数
     */
    private int maxLength;

    /**
     * 偏移量计算
     */
    private IOffsetCaculateAble offsetCaculate;

    public TripJSONAnalysisConstruct(String dataProName, String recordsProName, String offsetProName, Object initOffset,
            int maxLength, IOffsetCaculateAble offsetCaculate) {
        this.dataProName = dataProName;
        this.recordsProName = recordsProName;
        this.offsetProName = offsetProName;
        this.initOffset = initOffset;
        this.maxLength = maxLength;
        this.offsetCaculate = offsetCaculate;
    }

    public String getDataProName() {
        return dataProName;
    }

    public String getRecordsProName() {
        return recordsProName;
    }

    public String getOffsetProName() {
        return offsetProName;
    }

    public Object getInitOffset() {
        return initOffset;
    }

    public void setInitOffset(Object initOffset) {
        this.initOffset = initOffset;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public IOffsetCaculateAble getOffsetCaculate() {
        return offsetCaculate;
    }

    /**
     * 按条数翻页：下一页偏移量 = 本页偏移量 + 每页条数
     */
    public static class DefaultOffsetCaculation implements IOffsetCaculateAble {

        @Override
        public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
            // A null offset counts as 0; String.valueOf lets Integer, Long or numeric text all
            // parse, and any other text throws NumberFormatException. Example: offset 40 with page
            // size 20 returns 60 as a Long; the page data is ignored.
            long offset = initOffset == null ? 0L : Long.parseLong(String.valueOf(initOffset));
            return offset + maxLength;
        }
    }
}
