/*
 * Wraps one detail response: an error code, a description, a list of InvoiceVO data, a list of
 * AttachData attachments and a list of cover entries. The nested static class describes each cover
 * entry. Every list is stored and returned by reference, so changes made through a getter's list
 * show in this object.
 */
package kd.fi.er.common.model.invoice;

import java.util.List;

import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.sdk.annotation.SdkDeprecated;

public class InvoiceDetailRetrunVO {

    private String errcode;
    private String description;
    /**
     * The explicit null is the same as the default for a reference field.
     */
    private List<InvoiceVO> data = null;
    private List<AttachData> attachment;
    /**
     * No initialiser, so this list is null until setCoverData is called; callers must check before
     * iterating.
     */
    private List<XHCoverData> coverData ;

    public List<AttachData> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<AttachData> attachment) {
        this.attachment = attachment;
    }

    public List<XHCoverData> getCoverData() {
        return coverData;
    }

    public void setCoverData(List<XHCoverData> coverData) {
        this.coverData = coverData;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SdkDeprecated
    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }

    /**
     * Static, so each cover entry holds no link to an outer response. It carries a cover number, a
     * file type and a local url, all as strings.
     */
    public static class XHCoverData {

        private String coverNo;

        private String fileType;

        private String localUrl;

        public String getCoverNo() {
            return coverNo;
        }

        public void setCoverNo(String coverNo) {
            this.coverNo = coverNo;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        public void setLocalUrl(String localUrl) {
            this.localUrl = localUrl;
        }
    }

}
