/*
 * Loads classpath resources and passes bundled data-trigger and service-flow definitions to
 * IscHelper.readDts. readFile turns a stream into a UTF-8 string, and impoortDTSFile picks which
 * bundled files to read from its argument.
 */
package kd.fi.er.business.fileservice;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;

public class ErFileUtils {

    private static final Log logger = LogFactory.getLog(ErFileUtils.class);

    /**
     * Resolves the path through IscHelper's class loader and throws a localised KDBizException
     * instead of returning null when nothing is found. The caller owns the returned stream and
     * must close it.
     */
    public static InputStream checkFileExists(String path) {
        InputStream inputStream =IscHelper.class.getClassLoader().getResourceAsStream(path);
        if (inputStream == null) {
            throw new KDBizException(ResManager.loadKDString("文件或文件夹不存在。", "IscHelper_3", "fi-er-business", new Object[0]));
        }
        return inputStream;
    }

    /**
     * 导入配置数据
     * @throws IOException
     */
    public static void impoortDTSFile(String jsonuri) throws IOException {
        // Only the values "bill" and "report" do anything: any other value is a silent no-op, and
        // a null argument throws NullPointerException here.
        if(jsonuri.equals("bill")){
            IscHelper.readDts(readFile(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("bill/dataTrigger/isc_data_copy_trigger_7C87.dts")));
        }else if(jsonuri.equals("report")){
            IscHelper.readDts(readFile(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("report/dataTrigger/isc_data_copy_trigger_482E.dts")));
            IscHelper.readDts(readFile(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("report/serviceFlow/isc_service_flow_482E.dts")));
        }
    }

    public static String readFile(InputStream inputStream) {
        // try-with-resources closes the stream even on failure. A read error is logged and yields
        // an empty string rather than an exception.
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            // 从流中读取数据
            return new String(ByteStreams.toByteArray(bufferedInputStream), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("kd.fi.er.business.isc.IscHelper.readFile>>>读取文件失败:", e);
        }
        return "";
    }
}
