/*
 * Records one pairing between an internal record and its counterpart on the travel platform,
 * labelled by data type and server. Both the inner and the outer side keep an ID and a code, and
 * any of these may stay null until set. An instance built for existing data carries its
 * construction time as createtime until setCreatetime replaces it.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;

/**
 * 商旅同步数据映射（er_tripsync_datamapping）：内部数据（ID/编码）与商旅平台数据（ID/编码）的对应关系
 */
public class TripSyncDataMappingModel {

    /**
     * 数据类型，如 bos_user、bos_org、er_tripreq
     */
    private String datatype;

    /**
     * 服务商
     */
    private String server;

    /**
     * 内部数据编码
     */
    private String number;

    /**
     * 内部数据ID
     */
    private Long innerdataid;

    /**
     * 商旅平台数据ID
     */
    private Long outdataid;

    /**
     * 商旅平台数据编码
     */
    private String outDataNumber;

    /**
     * 创建时间，新建映射时写入
     */
    private Date createtime;

    /**
     * Only the data type and server are taken here, and createtime becomes the moment of
     * construction. For example, a mapping built at 10:00 and saved at 10:05 records 10:00.
     */
    public TripSyncDataMappingModel(String datatype, String server) {
        this.datatype = datatype;
        this.server = server;
        this.createtime = new Date();
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getInnerdataid() {
        return innerdataid;
    }

    public void setInnerdataid(Long innerdataid) {
        this.innerdataid = innerdataid;
    }

    public Long getOutdataid() {
        return outdataid;
    }

    public void setOutdataid(Long outdataid) {
        this.outdataid = outdataid;
    }

    public String getOutDataNumber() {
        return outDataNumber;
    }

    public void setOutDataNumber(String outDataNumber) {
        this.outDataNumber = outDataNumber;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
