// Stand-in for the host platform: attachments of bills, kept in memory per bill and attachment panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Attachment rows live only in the static PANELS map under "entity|bill id|panel", so every caller
 * shares them and they last until clear(); no file or attachment service is reached.
 */
public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new HashMap<>();

    public static synchronized void clear() {
        PANELS.clear();
    }

    public static String generateUid() {
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "");
    }

    /** Adds the attachment rows (maps with uid, name, url...) to the bill's panel. */
    public static synchronized void upload(String entityNum, Object billPk, String panelKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> rows = PANELS.computeIfAbsent(key(entityNum, billPk, panelKey), k -> new ArrayList<>());
        for (Map<String, Object> a : attachments) {
            Map<String, Object> row = new LinkedHashMap<>(a);
            if (row.get("uid") == null) {
                row.put("uid", generateUid());
            }
            rows.add(row);
        }
    }

    public static synchronized List<Map<String, Object>> getAttachments(String entityNum, Object billPk, String panelKey) {
        List<Map<String, Object>> rows = PANELS.get(key(entityNum, billPk, panelKey));
        List<Map<String, Object>> copy = new ArrayList<>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                copy.add(new LinkedHashMap<>(row));
            }
        }
        return copy;
    }

    public static synchronized void remove(String entityNum, Object billPk, Object uid) {
        for (Map.Entry<String, List<Map<String, Object>>> e : PANELS.entrySet()) {
            if (e.getKey().startsWith(entityNum + "|" + billPk + "|")) {
                e.getValue().removeIf(row -> String.valueOf(uid).equals(String.valueOf(row.get("uid"))));
            }
        }
    }

    public static synchronized void rename(String uid, String name) {
        for (List<Map<String, Object>> rows : PANELS.values()) {
            for (Map<String, Object> row : rows) {
                if (uid != null && uid.equals(row.get("uid"))) {
                    row.put("name", name);
                }
            }
        }
    }

    /** Moves a temporary file into the file service; the stand-in gives the path it would be stored under. */
    public static String saveTempToFileService(String tempUrl, String appId, String entityNum, Object billPk, String name) {
        // tempUrl is not read and no file is moved or stored; only the path is built, e.g. app
        // "ap", entity "bill", bill 7 and name "a.pdf" give "/ap/bill/7/a.pdf".
        return "/" + appId + "/" + entityNum + "/" + billPk + "/" + name;
    }

    /** The attachment with the given primary key; its resource path is its url. */
    public static synchronized AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        for (List<Map<String, Object>> rows : PANELS.values()) {
            for (Map<String, Object> row : rows) {
                if (attPk != null && String.valueOf(attPk).equals(String.valueOf(row.get("id")))) {
                    return new AttachmentDto((String) row.get("url"), (String) row.get("name"));
                }
            }
        }
        return null;
    }

    /** Every panel's rows, by "entity|bill id|panel" (for the runner). */
    public static synchronized Map<String, List<Map<String, Object>>> panels() {
        Map<String, List<Map<String, Object>>> all = new java.util.TreeMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : PANELS.entrySet()) {
            if (!e.getValue().isEmpty()) {
                all.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        return all;
    }

    private static String key(String entityNum, Object billPk, String panelKey) {
        return entityNum + "|" + billPk + "|" + panelKey;
    }
}
