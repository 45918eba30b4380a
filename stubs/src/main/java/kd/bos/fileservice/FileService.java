// Stand-in for the host platform: the file service of the attachment store.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** The content of the stored file at the path, or null when there is none. */
    InputStream getInputStream(String path);

    /** Stores the file under its path and gives the path. */
    String upload(FileItem item);
}
