/*
 * Copies a file fetched from a URL into the attachment file service and returns its preview URL.
 * uploadFile runs every call under one distributed lock. It reads the HTTP stream into the
 * temporary file cache, then uploads the cached copy under path plus file name.
 */
package kd.fi.er.business.fileservice;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.HttpServiceHelper;

public class ErFileServiceHelper {

    private static final Log logger = LogFactory.getLog(ErFileServiceHelper.class);

    /**
     * 上传文件
     */
    public static String uploadFile(String url, String fileName, String path) {
        // This stays empty on every failure path, so callers get an empty string when there is no
        // stream or when any exception is thrown.
        String attachmentPath = "";
        InputStream in = null;
        // Every call uses the same lock name, so concurrent uploads across nodes run one at a
        // time. The finally block releases the lock, including on the early no-stream return.
        DLock lock = DLock.create("fi.er.trip.uploadFile");
        lock.lock();
        try {
            TempFileCache tempFile;
            String filePath;
            Map<String, Object> data = HttpServiceHelper.doGetInputStream(url);
            in = (InputStream) data.get("in");
            if(in == null){
                logger.info("ErFileServiceHelper_uploadFile>>> no stream");
                return attachmentPath;
            }

            tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            filePath = "";
            // The whole response is buffered in memory before it is saved, and the returned cache
            // path is used to reopen the content for the upload.
            filePath = tempFile.saveAsFullUrl(fileName, new ByteArrayInputStream(ByteStreams.toByteArray(in)), 30000);
            logger.info(String.format("获取的connection的大小:%1$s,filePath:%2$s", data.get("size"), filePath));

            FileItem fileItems = new FileItem(fileName, path + fileName, tempFile.getInputStream(filePath));
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            attachmentPath = fileService.upload(fileItems);
            // The stored path returned by upload is turned into a preview URL, and that URL is the
            // method's result.
            attachmentPath = UrlService.getAttachmentPreviewUrl(attachmentPath);
        }catch(Exception e){
            logger.error("ErFileServiceHelper_uploadFile>>>", e);
            return attachmentPath;
        }finally {
            Closeables.closeQuietly(in);
            lock.unlock();
        }
        return attachmentPath;

    }
}
