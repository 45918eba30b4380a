// Stand-in for the host platform: a file service keeping the stored files in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MemoryFileService implements FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    void clear() {
        files.clear();
    }

    @Override
    public InputStream getInputStream(String path) {
        byte[] content = path == null ? null : files.get(path);
        return content == null ? null : new ByteArrayInputStream(content);
    }

    @Override
    public String upload(FileItem item) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = item.getInputStream()) {
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(item.getPath(), out.toByteArray());
        return item.getPath();
    }
}
