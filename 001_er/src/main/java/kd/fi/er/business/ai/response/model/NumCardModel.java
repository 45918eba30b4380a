/*
 * Mutable holder of card data for an AI reply: a title, a list of rows in which each row maps
 * field names to values, and a map of extra parameters. ErAiResponseModel carries it as the
 * content of both card reply kinds.
 */
package kd.fi.er.business.ai.response.model;

import java.util.List;
import java.util.Map;

/**
 * 小K卡片数据：标题、卡片行（每行一个字段名到值的映射）以及发票云等附加参数。
 */
public class NumCardModel {

    /**
     * 卡片标题
     */
    private String title;

    /**
     * 卡片行数据
     */
    private List<Map<String, Object>> cardBody;

    /**
     * 附加参数（如跳转发票云所需参数）
     */
    private Map<String, Object> dataParam;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this card's rows.
     */
    public List<Map<String, Object>> getCardBody() {
        return cardBody;
    }

    public void setCardBody(List<Map<String, Object>> cardBody) {
        this.cardBody = cardBody;
    }

    public Map<String, Object> getDataParam() {
        return dataParam;
    }

    public void setDataParam(Map<String, Object> dataParam) {
        this.dataParam = dataParam;
    }
}
