/*
 * Sends each invoice file link on an expense record to an invoice recognition service and writes
 * the outcome back onto the record. There are two paths. The InvoiceService path builds one
 * recognition request per link. The APIHelper path first obtains a user key and then uploads each
 * link. Both split the link field on commas and collect serial numbers into a caller-supplied set,
 * which is joined into the serialno field. Both succeed only when every link yields a non-empty
 * serial number. Helper methods map a link to a file-type code and cut error text to 500
 * characters, and setOrderBill copies the stored results onto the matching order bills.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票合规
 */
public class TripInvoiceUtils {
    // 记录系统日志信息
    private static final Log logger = LogFactory.getLog(TripInvoiceUtils.class);

    /**
     * 发票校验
     *
     * @param dynamicObject
     * @return
     */
    public static Boolean checkingInvoiceIdentifyNew(DynamicObject dynamicObject) {
        InvoiceService instanceService = InvoiceService.getInstanceService();
        // Delegates with setProp true and a fresh serial-number set, so serialno ends up holding
        // only the numbers recognised for this object.
        return checkingInvoiceIdentify(dynamicObject, instanceService,Boolean.TRUE,new HashSet<>());
    }

    /**
     * 发票校验
     *
     * @param dynamicObject
     * @return
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject dynamicObject, InvoiceService instanceService) {
        // Same delegation as checkingInvoiceIdentifyNew, except that the caller supplies the
        // service.
        return checkingInvoiceIdentify(dynamicObject, instanceService,Boolean.TRUE,new HashSet<>());
    }

    /**
     * 字符串处理
     * 发票识别错误消息截取指定长度
     *
     * @param msg    原始消息
     * @param length 长度
     * @return
     */
    public static String getSubStr(String msg, int length) {
        // Null and empty messages are returned unchanged, and a negative length also leaves the
        // message untouched. Otherwise, with length 500, a 600-character message keeps its first
        // 500 characters and a 300-character message is returned as is.
        if (StringUtils.isNotEmpty(msg)) {
            if (length >= 0 && msg.length() >= length) {
                msg = msg.substring(0, length);
            }
        }
        return msg;
    }

    /**
     * 获取发票类型
     *
     * @param url
     * @return
     */
    public static String getFileType(String url) {
        // 1.pdf;2.image;4.ofd
        if (StringUtils.isEmpty(url)) {
            // An empty or null link gives the empty string rather than one of the type codes.
            return "";
        }
        String fileType = getSuffix(url);
        switch (fileType) {
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
                return "2";
            case "ofd":
                return "4";
            case "pdf":
            default:
                return "1";
        }
    }

    /**
     * 文件后缀名
     *
     * @param downLoadLink
     * @return
     */
    public static String getSuffix(String downLoadLink) {
        // Matches a dot followed by one of these extensions anywhere in the link, not only at its
        // end. The match is case-sensitive and is returned without the dot.
        String tempSuffixes = "jpeg|jpg|png|pdf|gif|ofd";
        Pattern pat = Pattern.compile("[\\.](" + tempSuffixes + ")");
        Matcher mc = pat.matcher(downLoadLink);
        // The loop body returns on the first find, so only one match is ever used. For example,
        // "x.png/y.pdf" yields "png".
        while (mc.find()) {
            String name = mc.group();
            return name.substring(name.lastIndexOf(".") + 1);
        }
        // A link with no recognised extension is treated as a PDF.
        return "pdf";
    }


    /**
     * 发票校验
     *
     * @param dynamicObject
     * @param instanceService
     * @return
     */
    public static Boolean checkingInvoiceIdentify(DynamicObject dynamicObject, InvoiceService instanceService,boolean setProp,Set<String> serialNos) {
        // Stays false on every early return and on any exception; only the branch where all links
        // pass sets it true.
        boolean identifyFlag = Boolean.FALSE;
        try {
            String imageDownLoadLink = null;
            // When the object has both link properties, downloadurl is read second and wins. If
            // the chosen value is null, the method returns false without touching any field.
            if (dynamicObject.containsProperty("downloadlink")) {
                imageDownLoadLink = dynamicObject.getString("downloadlink");
            }
            if(dynamicObject.containsProperty("downloadurl")){
                imageDownLoadLink = dynamicObject.getString("downloadurl");
            }
            if (imageDownLoadLink == null) {
                return identifyFlag;
            }

            // Several files are stored comma-separated. For example, "u1.pdf,u2.png" produces two
            // recognition requests.
            String[] urlArr = imageDownLoadLink.split(",");
            // The organisation id defaults to 0. As with the links, settlemain overrides
            // expcommitcomnum when both properties exist.
            Long orgId = 0L;

            if (dynamicObject.containsProperty("expcommitcomnum")) {
                orgId = ErCommonUtils.getPk(dynamicObject.get("expcommitcomnum"));
            }
            if(dynamicObject.containsProperty("settlemain")){
                orgId = ErCommonUtils.getPk(dynamicObject.get("settlemain"));
            }
            // The map is keyed by URL, so a link listed twice keeps only the result of its last
            // request.
            Map<String, Boolean> identifyMap = new HashMap<>(urlArr.length);
            StringBuilder msgBuilder = new StringBuilder();
            for (String imageUrl : urlArr) {
                RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
                String fileType = getFileType(imageUrl);
                reqParam.setFileDownUrl(imageUrl);
                reqParam.setFileType(fileType);
                reqParam.setOrgId(orgId);

                // 发票识别
                ValidateInvocieRespParam validateInvoiceRespParam = instanceService.recognitionCheckInvoice(reqParam);

                // A null response counts as a failure but adds nothing to the message text.
                if (validateInvoiceRespParam == null) {
                    identifyMap.put(imageUrl, Boolean.FALSE);
                    continue;
                }
                // 识别失败
                if(!validateInvoiceRespParam.isPass()){
                    //存在执行失败的情况，将错误消息存入
                    msgBuilder.append(validateInvoiceRespParam.getMsg()).append(";");
                    // 标记错误状态
                    identifyMap.put(imageUrl, Boolean.FALSE);
                    continue;
                }
                // 获取流水号
                String serialNo = validateInvoiceRespParam.getInvoiceVO().getSerialNo();
                // A passing response without a serial number is still treated as a failure, and
                // its message is recorded.
                if(StringUtils.isNotEmpty(serialNo)){
                    // The set belongs to the caller, so serial numbers already in it from other
                    // calls are kept and rejoined into serialno. String.join over a HashSet gives
                    // no defined order.
                    serialNos.add(serialNo);
                    // 标记处理成功
                    identifyMap.put(imageUrl, Boolean.TRUE);
                }else {
                    //存在执行失败的情况，将错误消息存入
                    msgBuilder.append(validateInvoiceRespParam.getMsg()).append(";");
                    // 标记错误状态
                    identifyMap.put(imageUrl, Boolean.FALSE);
                }
            }
            // 设置serialno
            dynamicObject.set("serialno", String.join(",", serialNos));
            // 校验是否存在错误状态的发票校验接口
            if (!identifyMap.containsValue(Boolean.FALSE)) {
                // serialno has already been written regardless of setProp or of any failed link.
                // setProp only controls the flag and error-message fields; with setProp false the
                // method just reports the result.
                if(setProp){
                    if (dynamicObject.containsProperty("invoiceidentityflag")) {
                        dynamicObject.set("invoiceidentityflag", 1);
                    }
                    dynamicObject.set("identityerrormsg", "");
                }
                identifyFlag = Boolean.TRUE;
            }else {
                if(setProp){
                    String msg = msgBuilder.toString();
                    // Each failure adds "msg;", so three failures give "m1;m2;m3;". That text is
                    // then cut to 500 characters for the field.
                    msg = getSubStr(msg,500);
                    dynamicObject.set("identityerrormsg", msg);
                }
            }
        } catch (Exception e) {
            // An exception leaves identifyFlag false and, when setProp is true, replaces the error
            // message with the exception text. Fields written before the failure, such as
            // serialno, stay as they were set.
            if(setProp){
                dynamicObject.set("identityerrormsg", getSubStr(e.getMessage(),500));
            }
            logger.error("error", e);
        }
        return identifyFlag;
    }

    /**
     * Copies serialno, identityerrormsg, kddownloadlink and downloadlink from checked records onto
     * the order bills they reference. Records with an empty allorderbase.ordernum are ignored. The
     * form to load comes from whichever record the set yields first, so all records are expected
     * to share one order form. Returns null when the set is empty or that record has no form id.
     * The returned bills are changed only in memory, and the caller must save them.
     */
    public static DynamicObject[] setOrderBill(Set<DynamicObject> datas) {
        // 获取之前的校验信息
        Map<String, List<DynamicObject>> checkingBillMap = datas.stream().filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("allorderbase.ordernum")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("allorderbase.ordernum")));
        // 获取订单单据标识
        Optional<String> optional = datas.stream().findFirst().map(dynamicObject -> dynamicObject.getString("allorderbase.orderformid"));
        if(!optional.isPresent()) {
            return null;
        }
        String orderFormId = optional.get();
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(orderFormId, "ordernum,serialno,identityerrormsg,kddownloadlink,downloadlink", new QFilter[]{
                new QFilter("ordernum", "in", checkingBillMap.keySet())});

        for (DynamicObject orderBill : orderBills) {
            String orderNum = orderBill.getString("ordernum");
            // 获取value
            if (checkingBillMap.containsKey(orderNum)) {
                List<DynamicObject> dynamicObjects = checkingBillMap.get(orderNum);
                // When several records carry the same order number, only the first in its group
                // supplies the values.
                DynamicObject checkingBill = dynamicObjects.get(0);
                // 填充订单数据
                orderBill.set("serialno", checkingBill.getString("serialno"));
                orderBill.set("identityerrormsg", checkingBill.getString("identityerrormsg"));
                orderBill.set("kddownloadlink", checkingBill.getString("kddownloadlink"));
                orderBill.set("downloadlink", checkingBill.getString("downloadlink"));
            }
        }
        return orderBills;
    }


    /**
     * 发票识别
     * @param dynamicObject
     * @return
     */
    public static boolean checkInvoiceIdentifyByAwsNew(DynamicObject dynamicObject){
        //获取公司id
        Long orgId = 0L;
        if (dynamicObject.containsProperty("expcommitcomnum")) {
            orgId = ErCommonUtils.getPk(dynamicObject.get("expcommitcomnum"));
        }
        if(dynamicObject.containsProperty("settlemain")){
            orgId = ErCommonUtils.getPk(dynamicObject.get("settlemain"));
        }
        String orderNum = dynamicObject.getString("ordernum");
        // The key is the entity name followed directly by the order number. For example, entity E
        // with order number 42 gives "E42".
        String bxdKey = dynamicObject.getDataEntityType().getName() + orderNum;
        String userKey = "";
        logger.info("fapiao1:{}",orderNum);
        // If obtaining the user key fails, the error is logged and recognition still runs with an
        // empty user key.
        try {
            userKey = APIHelper.getCommonUserKey(orgId, bxdKey,orderNum);
        } catch (Exception e) {
            logger.error("aws invoicecloud 获取userkey error", e);
        }
        logger.info("fapiao2:{}",orderNum);
        // A fresh serial-number set means serialno ends up holding only this object's numbers.
        return TripInvoiceUtils.checkInvoiceIdentifyByAws(dynamicObject,userKey,new HashSet<>());
    }

    /**
     * 发票识别
     * @param dynamicObject
     * @param userKey
     * @return
     */
    public static boolean checkInvoiceIdentifyByAws(DynamicObject dynamicObject,String userKey,Set<String> serialNos) {
        boolean identifyFlag = Boolean.FALSE;
        try {
            // Reads downloadlink without checking that the property exists. Any failure here, or
            // later, lands in the outer catch and the method returns false.
            String downloadlink = dynamicObject.getString("downloadlink");
            // 预设值
            dynamicObject.set("serialno", "");
            if (dynamicObject.containsProperty("invoiceidentityflag")) {
                dynamicObject.set("invoiceidentityflag", 0);
            }
            logger.info("fapiao3");
            String[] linkArr = downloadlink.split(",");
            StringBuilder msgBuilder = new StringBuilder();
            Map<String, Boolean> identifyMap = new HashMap<>(linkArr.length);
            for (String linkUrl : linkArr) {
                String serialNo = "";
                String msg = "";
                try {
                    // An upload exception is not rethrown. Its message is kept, and the link
                    // counts as failed because serialNo stays empty.
                    serialNo = APIHelper.uploadImage(linkUrl,userKey);
                } catch (Exception e) {
                    msg = e.getMessage();
                }
                if(StringUtils.isNotEmpty(serialNo)){
                    // 流水号不为空即视为识别成功
                    identifyMap.put(linkUrl,Boolean.TRUE);
                    serialNos.add(serialNo);
                } else {
                    identifyMap.put(linkUrl,Boolean.FALSE);
                }
                // Every link adds an entry, and a successful link adds an empty one. So with two
                // links where only the second fails with "err", the text is ";err;". Each entry is
                // limited to 500 characters, but the joined text is not.
                msg = getSubStr(msg,500);
                msgBuilder.append(msg).append(";");
            }
            dynamicObject.set("serialno", String.join(",", serialNos));
            // Success requires every link to return a serial number. Unlike
            // checkingInvoiceIdentify, identityerrormsg is written in both outcomes.
            if(!identifyMap.containsValue(Boolean.FALSE)){
                if (dynamicObject.containsProperty("invoiceidentityflag")) {
                    dynamicObject.set("invoiceidentityflag", 1);
                }
                identifyFlag = Boolean.TRUE;
            }
            dynamicObject.set("identityerrormsg", msgBuilder.toString());
        } catch (Exception ex) {
            logger.error("aws发票识别失败:",ex);
        }
        return identifyFlag;
    }
}
