// Stand-in for the host platform: the attachment panel of a form; it keeps the attachments (maps with "uid", "name", "url"...) and tells its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Before the given attachments are uploaded: the listeners may look at them; nothing is kept yet. */
    public void beforeUpload(List<Map<String, Object>> data) {
        UploadEvent e = new UploadEvent(this, key);
        for (UploadListener l : getListeners(UploadListener.class)) {
            l.beforeUpload(e);
        }
    }

    public void upload(List<Map<String, Object>> data) {
        UploadEvent e = new UploadEvent(this, key);
        for (UploadListener l : getListeners(UploadListener.class)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            return;
        }
        attachments.addAll(data);
        record("attachments", attachments.size());
        for (UploadListener l : getListeners(UploadListener.class)) {
            l.afterUpload(e);
        }
    }

    /** Removes the attachment with the same "uid" (or the same map). */
    public void remove(Map<String, Object> attachment) {
        Object uid = attachment.get("uid");
        attachments.removeIf(a -> a == attachment || (uid != null && Objects.equals(uid, a.get("uid"))));
        record("attachments", attachments.size());
        UploadEvent e = new UploadEvent(this, key);
        for (UploadListener l : getListeners(UploadListener.class)) {
            l.afterRemove(e);
        }
    }
}
