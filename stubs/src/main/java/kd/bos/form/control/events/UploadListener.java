// Stand-in for the host platform: listens for uploads to an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(UploadEvent e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
