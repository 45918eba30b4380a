// Stand-in for the host platform: a message posted to an iframe (html) control on the client.
package kd.bos.entity;

public class IFrameMessage {

    private final String type;
    private final String url;
    private final String content;

    public IFrameMessage(String type, String url, String content) {
        this.type = type;
        this.url = url;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
