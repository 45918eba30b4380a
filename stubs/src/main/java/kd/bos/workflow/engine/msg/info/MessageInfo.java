// Stand-in for the host platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private String tag;
    private String title;
    private String content;
    private List<Long> userIds;
    private String type;
    private String mobContentUrl;
    private String notifyType;
    private String pubaccNumber;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    private Long bizDataId;

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    private String tplScene;

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    /**
     * In this stub these five fields only have setters, so values set here cannot be read back,
     * unlike the platform's MessageInfo, which also has getters for them.
     */
    private kd.bos.dataentity.entity.LocaleString messageTitle;
    private kd.bos.dataentity.entity.LocaleString messageTag;
    private kd.bos.dataentity.entity.LocaleString messageContent;
    private java.util.Date sendTime;
    private String contentUrl;

    public void setMessageTitle(kd.bos.dataentity.entity.LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageTag(kd.bos.dataentity.entity.LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setMessageContent(kd.bos.dataentity.entity.LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setSendTime(java.util.Date sendTime) {
        this.sendTime = sendTime;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
