/*
 * Notifies an image system over HTTP to pull the invoices of expense bills, and tracks failed
 * notifications in the er_notifyofinvoice_fail table. Bills become ReqParamBean objects through
 * buildReqParamBean. Failed records are read back by querryBeans4Err, grouped by bill type in
 * buildReqParamBeans4Err and reloaded by buildReqParamBeans. imageNotify checks dev mode and the
 * company tax number, reads the image URL and the invoice-cloud credentials, signs the request,
 * posts it through doPost, and records the outcome in an ErrorInfoBean. updateErrorInfo takes
 * those beans, deletes the failure records of bills that now succeeded, and inserts or updates
 * records for the bills that failed.
 */
package kd.fi.er.business.invoicecloud.privatization.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.privatization.bean.ErrorInfoBean;
import kd.fi.er.business.invoicecloud.privatization.bean.ReqParamBean;
import kd.fi.er.business.invoicecloud.privatization.bean.RespParam;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class PrivatizationUtils
{
    private static Log logger = LogFactory.getLog(PrivatizationUtils.class);
    
    /**
     * Base timeout in milliseconds. doPost derives a socket timeout of 10000 * 18 = 180000 ms and
     * a connect timeout of 10000 / 2 = 5000 ms from it.
     */
    private static final int DEFAULT_OVERTIME = 10000;
    
    /**
     * description: 构造通知影像拉取发票请求参数。
     */
    public static ReqParamBean buildReqParamBean(final DynamicObject dataEntity)
    {
        // Copies only what the notification needs. The primary key is cast to Long, so a non-Long
        // key throws ClassCastException. Company id, creator id, name, phone and email stay unset
        // when the matching reference is empty.
        final ReqParamBean reqParam = new ReqParamBean();
        reqParam.setId((Long)dataEntity.getPkValue());
        reqParam.setBillno(dataEntity.getString("billno"));
        // If the entity type declares costcompany, only that field is consulted, even when its
        // value is null. The company field is read only for types without a costcompany property.
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null)
        {
            final DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
            if (costCompany != null)
            {
                reqParam.setCompanyId((Long)costCompany.getPkValue());
            }
        }
        else
        {
            final DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null)
            {
                reqParam.setCompanyId((Long)company.getPkValue());
            }
        }
        reqParam.setEntityName(dataEntity.getDataEntityType().getName());
        
        final DynamicObject creator = dataEntity.getDynamicObject("creator");
        if (creator != null)
        {
            reqParam.setCreatorId((Long)creator.getPkValue());
            reqParam.setCreatorName(creator.getLocaleString("name").toString());
            reqParam.setCreatorPhone(creator.getString("phone"));
            reqParam.setCreatorEmail(creator.getString("email"));
        }
        return reqParam;
    }
    
    // 按标识查询通知失败的单据。
    public static List<ReqParamBean> querryBeans4Err(final List<Long> errorIdlist)
    {
        // The ids here are the failure records' own "id" values, not bill ids. Only billid and
        // billtype are selected, because the beans are rebuilt by reloading each bill.
        final QFilter filters = new QFilter("id", "in", errorIdlist);
        final String select = "billid,billtype";
        final DynamicObjectCollection dataEntitys =
            QueryServiceHelper.query("er_notifyofinvoice_fail", select, new QFilter[] {filters});
        return buildReqParamBeans4Err(dataEntitys);
    }
    
    // 查询全部通知失败的单据。
    public static List<ReqParamBean> querryBeans4Err()
    {
        // The "1" = "1" filter matches every row, so every recorded failure is retried.
        final QFilter filters = new QFilter("1", "=", "1");
        final String select = "billid,billtype";
        final DynamicObjectCollection dataEntitys =
            QueryServiceHelper.query("er_notifyofinvoice_fail", select, new QFilter[] {filters});
        return buildReqParamBeans4Err(dataEntitys);
    }
    
    // 构建请求参数对象
    public static List<ReqParamBean> buildReqParamBeans4Err(final DynamicObjectCollection dataEntitys)
    {
        // Groups bill ids by bill type so that each type is loaded in one batch. For example, rows
        // (A,1), (B,2), (A,3) give {A:[1,3], B:[2]} and two loads. The result follows HashMap
        // iteration order, not row order, and a repeated billid is kept twice.
        final Map<String, List<Long>> entityMapId = Maps.newHashMapWithExpectedSize(3);
        for (int i = 0; i < dataEntitys.size(); i++)
        {
            final String billType = dataEntitys.get(i).getString("billtype");
            List<Long> typeBillIds = entityMapId.get(billType);
            if (typeBillIds == null)
            {
                typeBillIds = Lists.newArrayListWithExpectedSize(dataEntitys.size());
                entityMapId.put(billType, typeBillIds);
            }
            typeBillIds.add(dataEntitys.get(i).getLong("billid"));
        }
        final List<ReqParamBean> allError = Lists.newArrayListWithExpectedSize(dataEntitys.size());
        for (final Map.Entry<String, List<Long>> entry : entityMapId.entrySet())
        {
            final List<ReqParamBean> single = buildReqParamBeans(entry.getValue(), entry.getKey());
            if (single != null)
            {
                allError.addAll(single);
            }
        }
        return allError;
    }
    
    // 根据单据标识集合构建请求参数对象集合。
    public static List<ReqParamBean> buildReqParamBeans(final List<Long> list, final String entityName)
    {
        // entityName serves both as the metadata key and as the load target. The sub-type limits
        // loading to bill number, cost company and creator fields, so each bean is built from that
        // reduced object. A null list throws on size().
        final List<ReqParamBean> reqParamList = Lists.newArrayListWithExpectedSize(list.size());
        final Object[] pkArray = list.toArray();
        final List<String> select =
            Lists.newArrayList(new String[] {"billno", "costcompany", "creator.name", "creator.phone", "creator.email"});
        final DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityName, select);
        final DynamicObject[] dataEntitys = BusinessDataServiceHelper.load(pkArray, type);
        for (final DynamicObject dynamicObject : dataEntitys)
        {
            final ReqParamBean reqParamBean = buildReqParamBean(dynamicObject);
            reqParamList.add(reqParamBean);
        }
        return reqParamList;
    }
    
    /**
     * description: 通知影像拉取发票。
     */
    public static ErrorInfoBean imageNotify(final ReqParamBean reqParam, final String opType)
    {
        // Every path falls through to the count increment at the end, so each call counts as
        // exactly one attempt. lastRunTime is stamped before any check.
        final ErrorInfoBean error = new ErrorInfoBean();
        error.setLastRunTime(new Date(System.currentTimeMillis()));
        error.setReqParamBean(reqParam);
        
        // The tax number is looked up before the dev-mode check. In dev mode, any message
        // getTaxRegNum wrote is overwritten by the dev-mode message.
        final String taxRegNum = getTaxRegNum(reqParam.getCompanyId(), reqParam.getBillno(), error);
        if (ErStdConfig.isDev())
        {
            error.setErrorInfo(String.format(ResManager.loadKDString("通知影像拉取发票：“单据操作”内网模式。", "PrivatizationUtils_0", "fi-er-business"), opType));
            error.setSuccess(false);
        }
        else if (taxRegNum == null)
        {
            error.setSuccess(false);
        }
        else
        {
            logger.info(opType + ",通知影像拉取发票：开始通知！");
            final String imageurl = getNotifyUrl();
            final InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(reqParam.getCompanyId()));
            // Both the image URL and the invoice-cloud config are required. When both are missing,
            // the config message wins because that branch is tested first.
            if (StringUtils.isNotBlank(imageurl) && config != null)
            {
                // The path is appended directly, so the configured imageurl must end with a slash
                // to form a valid address.
                final String url = imageurl + "imgsys/outside/match/fpzs/inform";
                final String client_id = config.getClientId();
                final String client_secret = config.getClientSecret();
                // The timestamp is in milliseconds and goes into both the signature and the body.
                // The sign is the MD5 of clientId + clientSecret + timestamp joined as strings;
                // for example, id "a", secret "b" and timestamp 1000 sign the text "ab1000".
                final Long timestamp = new Date().getTime();
                final String raw_sign = client_id + client_secret + timestamp;
                final String sign = MD5.md5crypt(raw_sign);
                
                final Map<String, Object> param = Maps.newHashMap();
                param.put("fclientId", client_id);
                param.put("sign", sign);
                param.put("timestamp", timestamp);
                // Removes every "ssc" occurrence and writes the shortened name back into reqParam.
                // The image-number lookup and the billtype saved later by updateErrorInfo
                // therefore see the shortened name; for example, "abcssc" becomes "abc".
                if(StringUtils.contains(reqParam.getEntityName(),"ssc"))
                {
                    reqParam.setEntityName(reqParam.getEntityName().replace("ssc",""));
                }
                // The expense id is the entity name and the bill id joined by an underscore; for
                // example, "bill" and 100 give "bill_100".
                param.put("fexpenseId", reqParam.getEntityName() + "_" + reqParam.getId());
                param.put("fexpenseNum", reqParam.getBillno());
                final String iamgeno = ImageServiceHelper.getImageNumber(reqParam.getEntityName(), reqParam.getId()); // 获取单据关联的影像编号
                param.put("fscanBillNo", iamgeno);
                param.put("fsource", "4");
                param.put("fcreatorId", reqParam.getCreatorId());
                param.put("fcreatorName", reqParam.getCreatorName());
                param.put("fcreatorPhone", reqParam.getCreatorPhone());
                param.put("fcreatorEmail", reqParam.getCreatorEmail());
                
                String respStr = "";
                try
                {
                    respStr = doPost(String.format(ResManager.loadKDString("%s通知影像拉取发票", "PrivatizationUtils_1", "fi-er-business"), opType), url, null, JSON.toJSONString(param));
                    // A blank response leaves success and error info as the bean already holds
                    // them. Only a parsed reply sets them.
                    if (StringUtils.isNotBlank(respStr))
                    {
                        final RespParam stdResp = JSON.parseObject(respStr, RespParam.class);
                        // Success is declared only when errcode equals "0000". A null or any other
                        // code marks the bill as failed.
                        error.setSuccess(StringUtils.equals(stdResp.getErrcode(), "0000"));
                        error.setErrorInfo(String.format(ResManager.loadKDString("通知影像拉取发票：%s。", "PrivatizationUtils_2", "fi-er-business"), stdResp.getDescription()));
                    }
                    logger.info(opType + ",通知影像拉取发票：" + respStr);
                }
                catch (final Exception e)
                {
                    // doPost failures arrive wrapped in KDException, and JSON parse errors land
                    // here too. Both are turned into a failed bean instead of propagating to the
                    // caller.
                    error.setErrorInfo(String.format(ResManager.loadKDString("通知影像拉取发票通知过程中出现异常。%s", "PrivatizationUtils_6", "fi-er-business"), e.getMessage()));
                    error.setSuccess(false);
                }
            }
            else if (config == null)
            {
                error.setSuccess(false);
                error.setErrorInfo(String.format(ResManager.loadKDString("该组织未启用发票云。", "PrivatizationUtils_7", "fi-er-business"), opType));
            }
            else
            {
                error.setSuccess(false);
                error.setErrorInfo(String.format(ResManager.loadKDString("通知影像拉取发票：未正确配置影像url。", "PrivatizationUtils_8", "fi-er-business"), opType));
            }
        }
        error.setCount(error.getCount() + 1);
        return error;
    }
    
    public static void updateErrorInfo(final Collection<ErrorInfoBean> errorList, final String opType)
    {
        // Bill ids are collected as strings into a set, so duplicates among the beans are queried
        // once.
        final Set<String> billIdList = errorList.stream().map(info -> String.valueOf(info.getReqParamBean().getId())).collect(Collectors.toSet());
        
        final QFilter qf = new QFilter("billid", "in", new ArrayList<>(billIdList));
        final String select = "billid,errorcount,errorloginfo,billno,lastruntime,billtype";
        
        // 查询已记录的通知失败数据
        final DynamicObjectCollection dataEntitys =
            QueryServiceHelper.query("er_notifyofinvoice_fail", select, new QFilter[] {qf});
        // Expects at most one failure row per billid. Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        final Map<Long, DynamicObject> idsMap =
            dataEntitys.stream().collect(Collectors.toMap(dataEntity -> dataEntity.getLong("billid"), dataEntity -> dataEntity));
        final Set<Long> billIds = idsMap.keySet();
        
        final List<ErrorInfoBean> delList = Lists.newArrayListWithExpectedSize(errorList.size());
        final List<ErrorInfoBean> updateList = Lists.newArrayListWithExpectedSize(errorList.size());
        
        for (final ErrorInfoBean errorInfoBean : errorList)
        {
            // A success is deleted only when a stored failure record exists, and a success without
            // a record is ignored. Every failure is queued for saving, whether or not a record
            // exists.
            if (errorInfoBean.isSuccess())
            {
                if (billIds.contains(errorInfoBean.getReqParamBean().getId()))
                {
                    delList.add(errorInfoBean);
                }
            }
            else
            {
                updateList.add(errorInfoBean);
            }
        }
        
        // 删除已通知成功单据的失败记录。
        final QFilter qFilter = new QFilter("billid", "in", delList.stream().map(info -> info.getReqParamBean().getId()).collect(Collectors.toList()));
        
        // The delete runs before the save. When the same bill appears both as a success and as a
        // failure, the save recreates its record.
        DeleteServiceHelper.delete("er_notifyofinvoice_fail", new QFilter[] {qFilter});
        
        logger.info(String.format("%1$s, notify image to pull invoice，processing data：%2$s;data to be processed：%3$s;delete:%4$s;save：%5$s", opType, billIdList, billIds, delList, updateList));
        
        // 更新异常。
        final DynamicObject[] newDataEntitys = new DynamicObject[updateList.size()];
        // A bill with no record gets a new object. Otherwise the queried record is overwritten.
        // errorcount adds the bean's count to the stored value.
        for (int i = 0; i < updateList.size(); i++)
        {
            // 未通知成功：更新或新建失败记录的错误次数，错误信息，最后运行时间。
            final ErrorInfoBean errorInfoBean = updateList.get(i);
            DynamicObject errorDataEntity = idsMap.get(errorInfoBean.getReqParamBean().getId());
            if (errorDataEntity == null)
            {
                errorDataEntity = BusinessDataServiceHelper.newDynamicObject("er_notifyofinvoice_fail");
            }
            errorDataEntity.set("billid", errorInfoBean.getReqParamBean().getId());
            // Worked example: a stored count of 2 plus a bean count of 1 saves 3.
            errorDataEntity.set("errorcount", errorDataEntity.getInt("errorcount") + errorInfoBean.getCount());
            errorDataEntity.set("errorloginfo", errorInfoBean.getErrorInfo());
            errorDataEntity.set("billno", errorInfoBean.getReqParamBean().getBillno());
            errorDataEntity.set("lastruntime", errorInfoBean.getLastRunTime());
            // billtype holds the entity name from the bean. After imageNotify this name has had
            // "ssc" removed.
            errorDataEntity.set("billtype", errorInfoBean.getReqParamBean().getEntityName());
            newDataEntitys[i] = errorDataEntity;
        }
        
        // All inserts and updates go out in one call. The array is empty when no bean failed.
        SaveServiceHelper.save(newDataEntitys);
    }
    
    /**
     * Reads imageurl from the bas_imageconfig row numbered "FPY" with enable "A". Returns null
     * when no such row exists, which imageNotify reports as a missing URL.
     */
    protected static String getNotifyUrl()
    {
        final QFilter enableFilter = new QFilter("enable", "=", "A");
        enableFilter.and(new QFilter("number", "=", "FPY"));
        final DynamicObject imageConfig = QueryServiceHelper.queryOne("bas_imageconfig", "imageurl", new QFilter[] {enableFilter});
        if (imageConfig != null)
        {
            return imageConfig.getString("imageurl");
        }
        return null;
    }
    
    /**
     * An orgPk of 0 is treated as "no cost-bearing company". Both failure paths write their
     * message into the given bean as a side effect and return null, which makes imageNotify mark
     * the bill as failed.
     */
    protected static String getTaxRegNum(final long orgPk, final String billno, final ErrorInfoBean error)
    {
        if (orgPk == 0L)
        {
            error.setErrorInfo(String.format(ResManager.loadKDString("%s单据费用承担公司，企业税号为空。", "PrivatizationUtils_9", "fi-er-business"), ResManager.loadKDString("通知影像拉取发票", "PrivatizationUtils_11", "fi-er-business"), billno));
            return null;
        }
        // Only null counts as missing. A blank tax number is returned as it is and lets the
        // notification proceed.
        final String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum(orgPk);
        if (taxRegNum == null)
        {
            error.setErrorInfo(String.format(ResManager.loadKDString("单据“%s”，企业税号为空。", "PrivatizationUtils_10", "fi-er-business"), billno));
            return null;
        }
        return taxRegNum;
    }
    
    /**
     * description: http post请求。
     *
     * @param desc 请求描述
     * @param url 请求地址
     * @param headerMap 请求头集合
     * @param bodyJson 请求体json
     */
    protected static String doPost(final String desc, final String url, final Map<String, String> headerMap, final String bodyJson)
    {
        String logfmt = ResManager.loadKDString("%1$s，执行post请求 - url: %2$s, body: %3$s", "PrivatizationUtils_3", "fi-er-business");
        logger.info(String.format(logfmt, desc, url, bodyJson));
        
        // A new client is built for every call and closed in the finally block, so no connection
        // state is shared between requests.
        final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        CloseableHttpResponse response = null;
        InputStreamReader in = null;
        BufferedReader bfreader = null;
        
        try
        {
            // 创建httpPost对象
            final HttpPost httpPost = new HttpPost(url);
            
            // 设置超时时间
            final RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(DEFAULT_OVERTIME * 18).setConnectTimeout(DEFAULT_OVERTIME / 2).build();
            
            httpPost.setConfig(requestConfig);
            final StringEntity entity = new StringEntity(bodyJson, StandardCharsets.UTF_8);
            
            // 设置请求体
            httpPost.setEntity(entity);
            
            // 设置请求头
            httpPost.setHeader("Content-Type", "application/json;charset=utf8");
            
            // 执行请求，返回response对象
            response = httpClient.execute(httpPost);
            logger.info("响应状态为：" + response.getStatusLine());
            
            // 获取响应实体
            final HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null)
            {
                in = new InputStreamReader(responseEntity.getContent(), StandardCharsets.UTF_8);
                bfreader = new BufferedReader(in);
                StringBuffer sb = new StringBuffer();
                String line = "";
                // readLine drops line terminators, so a multi-line body is joined without
                // separators; for example, "a\nb" comes back as "ab".
                while ((line = bfreader.readLine()) != null)
                {
                    sb.append(line);
                }
                // 提取信息
                final String responseContext = sb.toString();
                logfmt = ResManager.loadKDString("%1$s，执行post请求 - response: %2$s", "PrivatizationUtils_4", "fi-er-business");
                logger.info(String.format(logfmt, desc, responseContext));
                return responseContext;
            }
        }
        catch (final Exception e)
        {
            // Every failure, including timeouts and I/O errors, is rethrown as KDException with
            // code "doPost". The finally block still runs before the exception leaves.
            throw new KDException(e, new ErrorCode("doPost", String.format(ResManager.loadKDString("请求执行过程中发生异常：%s。", "PrivatizationUtils_5", "fi-er-business"), desc)));
        }
        finally
        {
            // Close errors are only logged. They never replace the returned body or the exception
            // already in flight.
            try
            {
                if (bfreader != null)
                {
                    bfreader.close();
                }
                if (in != null)
                {
                    in.close();
                }
                if (httpClient != null)
                {
                    httpClient.close();
                }
                if (response != null)
                {
                    response.close();
                }
            }
            catch (final IOException e)
            {
                logger.error("doPost" + desc + " - an exception was detected during resource release. Procedure  : ", e);
            }
        }
        // Reached only when the response carries no entity, so callers receive null for an empty
        // reply.
        return null;
    }
}
