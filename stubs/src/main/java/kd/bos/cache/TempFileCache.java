// Stand-in for the host platform: temporary files kept in memory and reached by a generated url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The timeout is ignored in this stub, so a file stays held until remove is called; the
     * platform drops a temporary file once its timeout has passed.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, data.clone());
        return url;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsUrl(name, readAll(in), timeoutSeconds);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsUrl(name, in, timeoutSeconds);
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, data, timeoutSeconds);
    }

    /** Zips the cached files behind the given urls into one cached file. */
    public String compress(String zipName, String[] urls, int timeoutSeconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (String url : urls) {
                byte[] data = files.get(url);
                if (data != null) {
                    int at = url.lastIndexOf("&name=");
                    zip.putNextEntry(new java.util.zip.ZipEntry(at < 0 ? url : url.substring(at + 6)));
                    zip.write(data);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(zipName, bytes.toByteArray(), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url);
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
