/*
 * Carries one reply to the AI caller as a type name plus a payload, and can only be built through
 * the three static factories because the constructor is private. Text replies hold a String, and
 * the two card kinds hold a NumCardModel. Only the card-json factory also fills the card id and
 * card data; the other factories leave both null.
 */
package kd.fi.er.business.ai.response;

import kd.fi.er.business.ai.response.model.NumCardModel;

/**
 * 返回给小K的响应：类型加内容。文本响应的内容为文本，卡片响应的内容为卡片数据，
 * 卡片json响应另带小K传入的卡片id及其附加数据。
 */
public class ErAiResponseModel {

    public enum Type {
        TEXT, NUMCARD, CARDJSON
    }

    /**
     * Holds the enum constant's name, for example "NUMCARD", so callers receive a plain string
     * rather than the Type enum.
     */
    private String type;

    private Object content;

    /**
     * 小K传入的卡片id，仅卡片json响应有值
     */
    private Object cardId;

    /**
     * 卡片附加数据，仅卡片json响应有值
     */
    private Object cardData;

    public static ErAiResponseModel createTextResponse(String text) {
        return new ErAiResponseModel(Type.TEXT, text);
    }

    public static ErAiResponseModel createnNumCardResponse(NumCardModel numCardModel) {
        return new ErAiResponseModel(Type.NUMCARD, numCardModel);
    }

    /**
     * This factory is the only place that sets cardId and cardData; both stay null in text and
     * number-card replies.
     */
    public static ErAiResponseModel createCardJsonResponse(NumCardModel numCardModel, Object cardId, Object cardData) {
        ErAiResponseModel model = new ErAiResponseModel(Type.CARDJSON, numCardModel);
        model.cardId = cardId;
        model.cardData = cardData;
        return model;
    }

    private ErAiResponseModel(Type type, Object content) {
        // toString of an enum constant with no override yields its declared name.
        this.type = type.toString();
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public Object getCardId() {
        return cardId;
    }

    public Object getCardData() {
        return cardData;
    }
}
