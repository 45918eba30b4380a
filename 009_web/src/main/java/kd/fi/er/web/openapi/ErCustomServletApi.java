/*
 * Handles an open API call through the custom servlet interface: a non-multipart JSON body is read
 * into a parameter map, handed to ErCustomServletApiService.doCustomService, and the returned
 * ApiResult is written back as JSON. The request and response JSON are stored in instance fields,
 * overwritten on each call, for the two getters to report. Any failure is rethrown as a
 * KDException carrying the exception's text.
 */
package kd.fi.er.web.openapi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.fi.er.business.trip.openapi.ErCustomServletApiService;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang.StringUtils;

public class ErCustomServletApi implements ICustomApiServlet {
    private static final Log log = LogFactory.getLog(ErCustomServletApi.class);

    private String inputPara;
    private String outputPara;

    private void setInputPara(String data) {
        this.inputPara = data;
    }

    private void setOutputPara(String data) {
        this.outputPara = data;
    }

    @Override
    public String getInputParameter() {
        return this.inputPara;
    }

    @Override
    public String getOutputParameter() {
        return this.outputPara;
    }

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse resp) {
        try {
            // The encoding must be set before the body is read, or it does not apply to that read.
            request.setCharacterEncoding("utf-8");
            Map<String, Object> paramMap = new HashMap<>(16);

            String contentType = request.getContentType();
            // A null content type is still parsed as JSON. Multipart requests skip parsing, so the
            // service receives an empty map.
            if (contentType == null || !contentType.contains("multipart/form-data")) {
                // Must run before ApiRequestContext.get(), which returns the context bound to this
                // thread.
                ApiRequestContext.initThreadLocal(request, resp);
                ApiRequestContext context = ApiRequestContext.get();
                String bodyStr = context.getPostData();
                // A null or whitespace-only body leaves the map empty rather than being parsed.
                if (bodyStr != null && StringUtils.isNotEmpty(bodyStr.trim())) {
                    Map<String, String> bodyParam = SerializationUtils.fromJsonString(bodyStr, Map.class);
                    if (bodyParam != null) {
                        paramMap.putAll(bodyParam);
                    }
                }
            }
            // Recorded before the service runs, so the input is kept even if the service throws.
            setInputPara(SerializationUtils.toJsonString(paramMap));
            ErCustomServletApiService erCustomServletApiService=new ErCustomServletApiService();
            ApiResult result = erCustomServletApiService.doCustomService(paramMap);
            resp.setCharacterEncoding("utf-8");
            setOutputPara(SerializationUtils.toJsonString(result));
            writeData(SerializationUtils.toJsonString(result),resp,"application/json");
        } catch (Exception e) {
            // Any exception ends up here, including JSON parse errors and service or write
            // failures.
            throw new KDException(e,new ErrorCode("error", ThrowableHelper.toString(e)));
        }

    }
    private void writeData(String data, HttpServletResponse response,String contentType) {
        ApiStreamUtil.writeData(data, response, contentType);
    }
}
