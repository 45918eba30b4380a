/*
 * A bean for one invoice attachment with a typed Date gather time, built by
 * InvoiceAttachmentVo.toAttachVO from string data. That conversion copies the source serial number
 * into attachNo and leaves serialNo and remark unset, so those two stay null unless set elsewhere.
 */
package kd.fi.er.common.model.invoice;

import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

public class AttachVo {
    /**
     * Not filled by InvoiceAttachmentVo.toAttachVO, which puts its serial number into attachNo
     * instead.
     */
    private String serialNo;        //流水号
    private String attachNo;
    private String attachUrl;    //附件下载地址
    private String attachType;    //附件类型
    private String attachName;
    private String remark;
    /**
     * Set from a yyyy-MM-dd string by toAttachVO, so the time part is midnight in the default time
     * zone. It stays null when the source time is missing or fails to parse.
     */
    private Date gatherTime;
    private String originalName;
    /**
     * Kept as the same string the source carries; no numeric check or conversion is done.
     */
    private String rotationAngle;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @SdkDeprecated
    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    @SdkDeprecated
    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    @SdkDeprecated
    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    @SdkDeprecated
    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    @SdkDeprecated
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @SdkDeprecated
    public Date getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(Date gatherTime) {
        this.gatherTime = gatherTime;
    }

    @SdkDeprecated
    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(String rotationAngle) {
        this.rotationAngle = rotationAngle;
    }
}
