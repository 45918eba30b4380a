/*
 * Moves files into a bill's attachment panel and the attachment file service. upload fetches an
 * order's image over HTTP, caches it as a temporary file, moves it into the file service and
 * registers it on the bill under the order number as uid. buildInvoiceAttachmentMap downloads and
 * caches an invoice-cloud attachment the same way, but only returns the panel row map for the
 * caller to use. AttType maps invoice-cloud attachment type codes to file extensions for naming.
 * uploadTempfile copies an existing temporary file into the file service, and imageToBase64 reads
 * a stored attachment back as Base64.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class AttachmentUtils {
    private static Log log = LogFactory.getLog(AttachmentUtils.class);


    /**
     * Returns a map holding either a message key with a localized error, or a filePath key with
     * the file-service path on success. When the panel already has an attachment with this order
     * number, it returns an empty message and uploads nothing. isweb selects a full or a relative
     * temp-cache URL and must not be null, since it is unboxed.
     */
    public static Map<String, String> upload(IFormView view,IDataModel model, DynamicObject planebill, Boolean isweb) {

        Map<String, String> result=new HashMap<>();
        String message="";
        String ordernum = planebill.getString("ordernum");

        String downloadlink = planebill.getString("downloadlink");
        log.info("影像信息文件原地址：{}",downloadlink);

        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        //没有附件控件
        if (filePanel == null) {
            log.info("订单：{} 影像信息上传差旅报销单不存在附件框：{},{}",planebill.getString("ordernum"));
            message=ResManager.loadKDString(("订单影像信息上传差旅报销单不存在附件框。"),"AttachmentUtils_1","fi-er-business",new Object[0]);
            result.put("message",message);
            return result;
        }

        //当前单据现有的附件
        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        // The raw panel rows are round-tripped through JSON to get typed AttachmentData objects
        // whose uids can be read.
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);
        Set<String> oldUids = attachmentDataInBill.stream().map(data -> data.getUid()).collect(Collectors.toSet());
        log.info("影像信息文件：{}", JSON.toJSONString(oldUids));
        //判断订单号是否已经存在，若存在，则不处理
        if (oldUids.contains(ordernum)) {
            result.put("message",message);
            return result;
        }

        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);
        long currentTimeMillis = System.currentTimeMillis();
        AttachmentData attachmentDataForUpload = new AttachmentData();
        attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
        String attachmentName = ordernum;

        //获取文件流
        Map<String, Object> data = HttpServiceHelper.doGetInputStream(downloadlink);
        // HttpServiceHelper returns the stream under the key in; a null stream means nothing could
        // be downloaded.
        InputStream inputStream = (InputStream) data.get("in");
        if(inputStream==null){
            log.info("订单影像信息上传差旅报销单异常 no stream");
            message=ResManager.loadKDString(("订单影像信息上传差旅报销单异常 no stream。"),"AttachmentUtils_3","fi-er-business",new Object[0]);
            result.put("message",message);
            return result;
        }
        String type = null;
        try {
            // The header can be read only if the stream supports mark/reset, so a stream without it
            // is buffered first; it is reset afterwards so the bytes read below are complete.
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            // guessContentTypeFromStream inspects only leading bytes and returns null for
            // unrecognized content. An IOException here is rethrown unchecked, while a read
            // failure further down is reported in the result map instead.
            type = URLConnection.guessContentTypeFromStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


        if (type != null) {
            // Keeps only the subtype: image/png becomes png, so order number ORD1 is named
            // ORD1.png. With no guess, the name stays the bare order number and the type is null.
            type = type.substring(type.indexOf('/') + 1);
        }
        if (type != null && !attachmentName.endsWith("."+type)) {
            attachmentName += "."+type;
        }
        attachmentDataForUpload.setType(type);
        log.info("影像信息文件名称：{}",attachmentName);
        attachmentDataForUpload.setName(attachmentName);
        byte[] bytes;
        try {
            bytes = ByteStreams.toByteArray(inputStream);
        } catch (IOException e) {
            log.info("订单：{}影像信息上传差旅报销单异常：{}",planebill.getString("ordernum"),e.getMessage());
            message=ResManager.loadKDString(("订单影像信息上传差旅报销单异常。"),"AttachmentUtils_2","fi-er-business",new Object[0]);
            result.put("message",message);
            return result;
        }
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String filePath = "";
        // Both branches cache the same bytes with the same timeout argument; only the form of the
        // returned URL differs.
        if (isweb) {
            filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        } else {
            filePath=  tempFile.saveAsUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        }
        log.info("影像信息文件地址 redis ：{}",filePath);
        // saveTempToFileService moves the cached file into the file service under app em, this
        // form's entity id and the bill's id field. It returns the stored path that the panel row
        // points to.
        filePath= AttachmentServiceHelper.saveTempToFileService(filePath,"em",view.getEntityId(),model.getDataEntity(true).getLong("id"),attachmentName);

        log.info("影像信息文件地址：{}",filePath);
        attachmentDataForUpload.setUrl(filePath);
        attachmentDataForUpload.setSize(bytes.length);
        attachmentDataForUpload.setClient("web");
        attachmentDataForUpload.setUid(ordernum);
        attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
        attachmentDataForUpload.setStatus("success");
        attachmentDataForUpload.setLastModified(currentTimeMillis);
        attachmentDataForUpload.setCreatedate(currentTimeMillis);
        log.info("影像信息文件：{}",JSON.toJSON(attachmentDataForUpload));
        //加进待上传列表
        newAttachmentDatas.add((Map<String, Object>)JSON.toJSON(attachmentDataForUpload));
        // Uses the same entity id and bill id as the file-service path above, so the row and its
        // stored file refer to one bill.
        AttachmentServiceHelper.upload(view.getEntityId(), model.getDataEntity(true).getLong("id"), "attachmentpanel", newAttachmentDatas);

        result.put("filePath",filePath);
        return result;
    }


    /**
     * @apiNote 构建发票云附件集合
     */
    @SdkDeprecated
    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        // Works only when invoice attachments sync to the bill and ErStdConfig.isDev() is false.
        // Every other case, and a download without a stream, returns null.
        boolean syncAttachmentToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill() && !ErStdConfig.isDev();
        if (syncAttachmentToBill) {
            Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
            InputStream attachStream = (InputStream) urlData.get("in");
            if (attachStream == null) {
                return null;
            }

            Long size = (Long) urlData.get("size");
            log.info(String.format("urlData size: %d", size));
            try {
                // The size falls back from the HTTP-reported size to available(), which can be 0
                // for a network stream. A failure here is only logged.
                size = size == null || size <= 0 ? (long) attachStream.available() : size;
                log.info(String.format("attachStream.available() : %d", attachStream.available()));
            } catch (Exception e) {
                log.info("发票集成,文件大小获取失败" + e.getMessage());
            }
            String originalFileName = attachment.getOriginalFileName();
            String extension = "";

            // The extension comes from the attachment type code when one is given (code 2 gives
            // png), otherwise from the text after the last dot of the original file name (a.pdf
            // gives pdf). An unknown code yields an empty extension and the exception below, even
            // if the file name has an extension.
            String attType = attachment.getAttachmentType();
            if (StringUtils.isNotEmpty(attType)) {
                extension = AttType.getExtByType(attType);
            } else if (StringUtils.isNotEmpty(originalFileName)) {
                int lastIndexOfDot = originalFileName.lastIndexOf(AttType.DOT);
                if (lastIndexOfDot >= 0) {
                    extension = originalFileName.substring(lastIndexOfDot + 1);
                }
            }
            if (StringUtils.isEmpty(extension)) {
                //无后缀,无类型
                throw new KDBizException(ResManager.loadKDString("发票云附件同步文件类型异常，请检查。", "EM-D-351400", "fi-er-business", new Object[0]));
            }
            String attachmentName = attachment.getAttachmentName();
            // The display name prefers attachmentName. A name without a dot gets the extension
            // appended (inv becomes inv.png), a name with a dot is kept as is, and a blank name
            // becomes default with no extension.
            String fileName = StringUtils.isNotBlank(attachmentName) ? attachmentName : originalFileName;
            if (StringUtils.isNotBlank(fileName)) {
                int lastIndexOfDot = fileName.lastIndexOf(AttType.DOT);
                if (lastIndexOfDot < 0) {
                    fileName = fileName + AttType.DOT + extension;
                }
            } else {
                fileName = "default";
            }
            // The cache consumes the download stream here, so a size that is still missing is
            // measured below by reading the cached file back.
            String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, attachStream, 3000);
            if (size == null || size <= 0) {
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                // Reads the whole file only to count its bytes. On IOException the size is set to
                // 1024, so the row still carries a positive size.
                try (InputStream inputStream = attachmentFileService.getInputStream(filePath)) {
                    byte[] bytes = ByteStreams.toByteArray(inputStream);
                    size = (long) bytes.length;
                    log.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d", size));
                } catch (IOException e) {
                    log.error("获取附件文件大小失败", e);
                    size = 1024L;
                }
            }


            // The invoice serial number becomes the panel uid as is; no prefix is added here.
            String uid = attachment.getSerialNo();
            Map<String, Object> filePanelMap = new HashMap<>(8);
            filePanelMap.put("name", fileName);
            filePanelMap.put("size", size);
            filePanelMap.put("type", extension);
            filePanelMap.put("status", "success");
            filePanelMap.put("url", filePath);
            filePanelMap.put("uid", uid);
            filePanelMap.put("description", attachment.getRemark());
            return filePanelMap;
        } else {
            log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
        }
        return null;
    }

    /**
     * Each constant pairs a type code with the extension that getExtByType returns for it.
     */
    public enum AttType {

        PDF("1", "pdf"),
        PNG("2", "png"),
        OFD("4", "ofd"),
        DOC("5", "doc"),
        XLS("6", "xls"),
        PPTX("7", "ppt"),
        TXT("8", "txt"),
        XML("9", "xml"),
        ;

        public final static String DOT = ".";
        public final static String REGEX = "(doc|docx|pdf|txt|rtf|odt|wps|wpd|pages|xls|xlsx|csv|ods|fods|ots|gnumeric|numbers|ppt|pptx|pps|ppsx|odp|fodp|otp|key|jpg|jpeg|png|gif|bmp|tiff|psd|mp3|wav|m4a|mp4|mov|avi|mkv|flv|zip|rar|7z|tar)";
        private String type;
        private String extension;

        AttType(String type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        /**
         * String.matches requires the whole string to match, and the length cap rejects longer
         * listed extensions such as gnumeric or numbers. For example docx, jpeg and pdf pass,
         * while pdfx fails.
         */
        public static boolean isValid(String extension) {
            // 检查扩展名是否为非空且长度不超过4个字符,且符合正则
            return extension != null && extension.length() > 0 && extension.length() <= 4 && extension.matches(REGEX);
        }

        @SdkDeprecated
        public static String getExtByType(String type) {
            // Blank or unmatched codes give an empty string, which buildInvoiceAttachmentMap turns
            // into an error. Codes are compared exactly, so " 2" does not match PNG.
            if (StringUtils.isBlank(type)) {
                return "";
            }
            AttType[] values = values();
            Optional<AttType> findFirst = Stream.of(values).filter(v -> v.getType().equals(type)).findFirst();
            if (findFirst.isPresent()) {
                return findFirst.get().getExtension();
            }
            return "";
        }

        public String getType() {
            return type;
        }

        public String getExtension() {
            return extension;
        }
    }


    /**
     * Reads the temp-cache file at url and stores it in the attachment file service under a path
     * built from tenant, account, a dash-free random UUID and name. The random UUID keeps two
     * uploads with the same name apart, and the returned value is the download URL the file
     * service reports.
     */
    public static String uploadTempfile(String url, String name){
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-","");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);

        FileItem fileItem = new FileItem(name, pathParam, in);
        String downUrl = service.upload(fileItem);

        return downUrl;
    }


    /**
     * Looks up the stored resource path by attachment primary key, reads the whole file in
     * 1024-byte chunks and returns it Base64-encoded. An IOException is logged and yields an empty
     * string, while other exceptions propagate.
     */
    public static String imageToBase64(Object attPkId){
        try {
            String path = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId).getResourcePath();
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int nRead;
                while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();

                byte[] imageData = buffer.toByteArray();
                return Base64.getEncoder().encodeToString(imageData);
            }
        }catch (IOException e) {
            log.info("imageToBase64 Error: ",e);
            return "";
        }
    }
}
