// Stand-in for the host platform: the answer a web API gives the AI assistant (a type and its content).
package kd.bos.ai.model;

public class ResponseModel {

    public enum Type {
        TEXT, URL, SELECTS
    }

    private String type;
    private Object content;

    public ResponseModel() {
    }

    public ResponseModel(Type type, Object content) {
        this.type = type.toString();
        this.content = content;
    }

    public static ResponseModel createTextResponse(String text) {
        return new ResponseModel(Type.TEXT, text);
    }

    public static ResponseModel createUrlResponse(UrlModel url) {
        return new ResponseModel(Type.URL, url);
    }

    public static ResponseModel createSelectsResponse(SelectsModel selects) {
        return new ResponseModel(Type.SELECTS, selects);
    }

    public String getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }
}
