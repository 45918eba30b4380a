// Stand-in for the host platform: the open pages of the session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * One process-wide instance keeps each page's view by page id; a null id gives null.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public synchronized void remove(String pageId) {
        views.remove(pageId);
    }

    public synchronized void clear() {
        views.clear();
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }
}
