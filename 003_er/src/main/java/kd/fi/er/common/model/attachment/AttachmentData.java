/*
 * A mutable bean for one attachment record with no logic of its own. It carries a name, size,
 * status, type, uid, url, entity number, bill key, client, two long timestamps and a progress
 * flag, each read and written through a plain getter and setter.
 */
package kd.fi.er.common.model.attachment;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Attachment data
 */
public class AttachmentData {
    /**
     * A primitive long, so a record whose time was never set reads as 0 rather than null;
     * createdate behaves the same way.
     */
    private long lastModified;

    private String name;
    private long size;
    private String status;
    private String type;
    private String uid;
    private String url;
    private String entityNum;
    /**
     * Kept as a String even though the name suggests a key, so any numeric id must be converted by
     * the caller.
     */
    private String billPkId;
    private String client;
    private long createdate;
    /**
     * Defaults to false until setEndProgress is called.
     */
    private boolean endProgress;

    @SdkDeprecated
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    @SdkDeprecated
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SdkDeprecated
    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @SdkDeprecated
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @SdkDeprecated
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @SdkDeprecated
    public void setUid(String uid) {
        this.uid = uid;
    }

    @SdkDeprecated
    public String getUid() {
        return uid;
    }

    @SdkDeprecated
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @SdkDeprecated
    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    @SdkDeprecated
    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillPkId() {
        return billPkId;
    }

    @SdkDeprecated
    public void setClient(String client) {
        this.client = client;
    }

    public String getClient() {
        return client;
    }

    @SdkDeprecated
    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setEndProgress(boolean endProgress) {
        this.endProgress = endProgress;
    }

    /**
     * Uses the get prefix rather than is for a boolean. Renaming it would change the method that
     * existing callers invoke.
     */
    public boolean getEndProgress() {
        return endProgress;
    }
}
