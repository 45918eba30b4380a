// Stand-in for the host platform: where and how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    private java.util.Map<String, String> custParam;

    public void setCustParam(java.util.Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
