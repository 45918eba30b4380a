// Stand-in for the host platform: a choice list answer for the AI assistant.
package kd.bos.ai.model;

import java.util.List;

public class SelectsModel {
    private String title;
    private List<SelectItem> items;

    public SelectsModel(String title, List<SelectItem> items) {
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<SelectItem> getItems() {
        return items;
    }

    public static class SelectItem {
        private String value;
        private String text;

        public SelectItem(String value, String text) {
            this.value = value;
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }
}
