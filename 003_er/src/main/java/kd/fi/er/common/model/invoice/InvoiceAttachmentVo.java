/*
 * Holds one invoice attachment's metadata entirely as strings and converts it to an AttachVo.
 * toAttachVO maps most fields across and parses the gather time text into a Date. toString lists
 * every field for logging. Remark and snapshot url are not carried into the converted object.
 */
package kd.fi.er.common.model.invoice;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;

public class InvoiceAttachmentVo {
    /**
     * Shared by all instances; used only to record a gather time that fails to parse.
     */
    private static final Log log = LogFactory.getLog(InvoiceAttachmentVo.class);
    
    private String serialNo;          //流水号
    private String attachmentName;    //文件名称
    private String originalFileName;  //原始文件名
    private String attachmentType;    //附件类型
    /**
     * Expected as yyyy-MM-dd text; nothing here checks the format until toAttachVO parses it.
     */
    private String gatherTime;        //采集时间（格式：yyyy-MM-dd）
    private String localUrl;          //文件路径（含文件名称）
    private String remark;            //备注
    private String rotationAngle;     //旋转角度
    private String snapshotUrl;       //照片快照路径
    
    @SdkDeprecated
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	@SdkDeprecated
	public String getAttachmentName() {
		return attachmentName;
	}
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}
	@SdkDeprecated
	public String getAttachmentType() {
		return attachmentType;
	}
	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}
	public String getGatherTime() {
		return gatherTime;
	}
	public void setGatherTime(String gatherTime) {
		this.gatherTime = gatherTime;
	}
	@SdkDeprecated
	public String getLocalUrl() {
		return localUrl;
	}
	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	@SdkDeprecated
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getRotationAngle() {
		return rotationAngle;
	}
	public void setRotationAngle(String rotationAngle) {
		this.rotationAngle = rotationAngle;
	}
	
	public String getSnapshotUrl() {
		return snapshotUrl;
	}
	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}
	public String getOriginalFileName() {
		return originalFileName;
	}
	/**
	 * Builds a new AttachVo on each call and never changes this object. The serial number goes to
	 * attachNo, and remark and snapshotUrl are dropped.
	 */
	public AttachVo toAttachVO() {
		AttachVo attachVO = new AttachVo();
        attachVO.setAttachNo(this.getSerialNo());
        attachVO.setAttachName(this.getAttachmentName());
        attachVO.setOriginalName(this.getOriginalFileName());
        attachVO.setAttachType(this.getAttachmentType());
        attachVO.setAttachUrl(this.getLocalUrl());
        
        String pattern = "yyyy-MM-dd";
        // A new formatter per call, because SimpleDateFormat keeps mutable state and is not safe
        // to share across threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
        	// A null gather time is skipped, leaving the target's Date null without logging
        	// anything.
        	if (this.getGatherTime() != null) {
        		// parse reads only a leading yyyy-MM-dd, so trailing time text is ignored. Lenient
        		// parsing rolls an out-of-range day into the next month instead of failing.
        		attachVO.setGatherTime(simpleDateFormat.parse(this.getGatherTime()));
        	}
        } catch (ParseException e) {
        	// A bad date is logged and swallowed, so conversion continues and the returned object
        	// simply has no gather time.
        	log.error(e);
        }
        attachVO.setRotationAngle(this.getRotationAngle());
		return attachVO;
	}
    
    @Override
    public String toString() {
        // Appends all nine fields in declaration order through the Commons Lang builder, including
        // those that toAttachVO drops.
        return new ToStringBuilder(this)
                .append("serialNo", serialNo)
                .append("attachmentName", attachmentName)
                .append("originalFileName", originalFileName)
                .append("attachmentType", attachmentType)
                .append("gatherTime", gatherTime)
                .append("localUrl", localUrl)
                .append("remark", remark)
                .append("rotationAngle", rotationAngle)
                .append("snapshotUrl", snapshotUrl)
                .toString();
    }
}
