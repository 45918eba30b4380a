/*
 * Holds one attachment's fields and turns them into an AttachVo. toAttachVO copies number, name,
 * type, URL, remark and serial number into a new AttachVo. toAttachVo_1 reuses that result and
 * replaces the number with attachNo_1 when one is set. The class is Serializable, so each field
 * here is part of its serialized form.
 */
package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;

import kd.fi.er.common.model.invoice.AttachVo;
import kd.sdk.annotation.SdkDeprecated;

public class AttachData implements Serializable {

    /**
     * 附件类别
     */
    private String attachType;

    /**
     * 附件URL
     */
    private String attachUrl;

    /**
     * 附件名称
     */
    private String attachName;

    /**
     * 附件编码
     */
    private String attachNo;
    /**
     * 原有附件ID
     */
    private String attachNo_1;
    /**
     * 备注
     */
    private String remark;
    /**
     * 序号
     */
    private String serialNo;

    public String getAttachNo_1() {
        return attachNo_1;
    }

    public void setAttachNo_1(String attachNo_1) {
        this.attachNo_1 = attachNo_1;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachType() {
        return this.attachType;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    @SdkDeprecated
    public String getAttachUrl() {
        return this.attachUrl;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    @SdkDeprecated
    public String getAttachName() {
        return this.attachName;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    @SdkDeprecated
    public String getAttachNo() {
        return this.attachNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Builds a new AttachVo on each call through the getters, so fields never set arrive as null;
     * attachNo_1 is not copied here.
     */
    public AttachVo toAttachVO() {
        AttachVo attachVo = new AttachVo();
        attachVo.setAttachNo(getAttachNo());
        attachVo.setAttachName(getAttachName());
        attachVo.setAttachType(getAttachType());
        attachVo.setAttachUrl(getAttachUrl());
        attachVo.setRemark(getRemark());
        attachVo.setSerialNo(getSerialNo());
        return attachVo;
    }

    /**
     * Starts from toAttachVO and then overrides only the attachment number, so every other field
     * matches the plain conversion.
     */
    public AttachVo toAttachVo_1() {
        AttachVo toAttachVO = this.toAttachVO();
        // Only a null attachNo_1 keeps the original number; an empty string still replaces it,
        // e.g. attachNo "A1" and attachNo_1 "" give an AttachVo with number "".
        if (getAttachNo_1() != null) {
            toAttachVO.setAttachNo(getAttachNo_1());
        }
        return toAttachVO;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
