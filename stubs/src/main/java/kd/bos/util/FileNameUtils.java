// Stand-in for the host platform: paths of files in the attachment store.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + uid + "/" + fileName;
    }
}
