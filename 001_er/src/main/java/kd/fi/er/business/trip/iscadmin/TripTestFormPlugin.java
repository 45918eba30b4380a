/*
 * Drives trip-integration sync calls by hand from a test form. The user picks a server and a
 * function, and propertyChanged shows the parameter fields that pair needs. When the btnok
 * operation succeeds, doBtnOk resolves the ITripService for the server and dispatches on function
 * to one doTest method. Each doTest method reads its input through getParams, which prefers the
 * param_tag text and otherwise reads uploaded attachments. It then builds a parameter map for
 * TripCommonUtil.invoke or for a method on the service. Bill-number input starting with constants_
 * instead exports constant declarations for an entity's fields through doGetConstants.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.SourceTest;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.model.FormModel;

/**
 * Keeps no per-request state in fields; every test reads server, function, type and parameters
 * from the form model at the moment it runs.
 */
public class TripTestFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(TripTestFormPlugin.class);
    /**
     * Operation key that afterDoOperation compares against; only this operation triggers a test
     * run.
     */
    private static final String BTN_OK = "btnok";

    /**
     * Model key of the free-text request body; when it is blank, getParams reads uploaded
     * attachments instead.
     */
    private static final String REQUEST_PARAM = "param_tag";
    /**
     * The spelling must match the form's field key as it stands, because the value is read back by
     * this exact key for the structured payload.
     */
    private static final String STRUCTRUE_PARAM = "structrue_param_tag";
    private static final String DETAIL_PARAM = "detail_param_tag";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("buttonap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Starts with both structured fields hidden, so only the plain param field shows until
        // propertyChanged finds a server/function pair that needs them.
        this.getView().setVisible(false,"structrue_param","detail_param");
    }

    /**
     * Reacts only to function and server changes, and both cases apply the same three-way rule.
     * The changed field comes from changeSet[0] and the other field is read from the model. With
     * CHAILVYIHAO plus checkingInvoke, the config flag decides which fields show. With MEITUAN
     * plus orderInvoke, the structured and detail fields always replace param. Any other pair
     * shows param alone.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        if(name.equals("function") || name.equals("server")){
            IDataModel model = this.getModel();
            Object newValue = changeSet[0].getNewValue();
            // The flag is read on each change and defaults to false, so when it is not configured
            // the CHAILVYIHAO checking pair shows the plain param field.
            boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno", false);
            IFormView view = this.getView();
            switch(name){
                case "server":
                    Object function = model.getValue("function");
                    // String.valueOf turns a cleared value into the text "null", so clearing
                    // server falls through to the else branch and restores param.
                    if((function !=null &&function.equals("checkingInvoke")) && "CHAILVYIHAO".equals(String.valueOf(newValue))){
                        view.setVisible(checkingDataByBillNo, "structrue_param","detail_param");
                        view.setVisible(!checkingDataByBillNo,"param");
                    }else if((function !=null &&function.equals("orderInvoke")) && "MEITUAN".equals(String.valueOf(newValue))){
                        view.setVisible(true,"structrue_param","detail_param");
                        view.setVisible(false,"param");
                    }else{
                        view.setVisible(false,"structrue_param","detail_param");
                        view.setVisible(true,"param");
                    }
                    break;
                case "function":
                    Object server = model.getValue("server");
                    // Compares against the raw model value, so this branch matches only when
                    // server is stored as a String equal to the supplier name.
                    if((server != null && "CHAILVYIHAO".equals(server)) && "checkingInvoke".equals(String.valueOf(newValue))){
                        view.setVisible(checkingDataByBillNo, "structrue_param","detail_param");
                        view.setVisible(!checkingDataByBillNo,"param");
                    }else if((server != null && "MEITUAN".equals(server)) && "orderInvoke".equals(String.valueOf(newValue))){
                        view.setVisible(true,"structrue_param","detail_param");
                        view.setVisible(false,"param");
                    }else{
                        view.setVisible(false,"structrue_param","detail_param");
                        view.setVisible(true,"param");
                    }
                    break;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        // A failed operation result skips the test, so validation errors on btnok never reach any
        // sync call.
        if (BTN_OK.equals(operateKey) && result.isSuccess()) {
            doBtnOk();
        }
    }

    private void doBtnOk() {
        String server = (String) this.getModel().getValue("server");
        // The server key is mapped to a service name before the factory lookup; doTestOrderBill
        // checks the resulting service for null before using it.
        String tripServiceName = TripCommonUtil.getStandtripname().get(server);
        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
        String function = (String) this.getModel().getValue("function");

        logger.info(String.format("商旅集成测试,服务商:%s,功能:%s,集成用户:%s", server, function, RequestContext.get().getUserName()));
        // A function value that matches no case does nothing. Because this is a switch on a
        // String, function must be non-null or Java throws NullPointerException.
        switch (function){
            case "tripReqBillInvoke":
                doTestReqBill(iTripService);
                break;
            case "orderInvoke":
                doTestOrderBill(iTripService, server);
                break;
            case "imageInvoke":
                doTestImageBill(iTripService, server);
                break;
            case "orderUpdateInvoke":
                doTestUpdateOrderBill(iTripService, server);
                break;
            case "checkingInvoke":
                doTestCheckingBill(iTripService, server);
                break;
            case "invoiceReceiveInvoke":
                doTestReceiveInvoiceBill(iTripService, server);
                break;
            case "dailyVehicleBillInvoke":
                doTestDailyVehicleBill(iTripService);
                break;
            case "checkInvoke":
                doTestCheckInvoke(server);
                break;
            case "createTestData":
                // Parameters are read here on the form thread before the hand-off, because the
                // lambda runs on a ThreadService worker with the captured RequestContext. Test
                // data are built only when the text contains "unitest".
                String dataType = getParams();
                ThreadService.execute(() -> {
                    logger.info("创建测试数据开始");
                    if (dataType.contains("unitest")) {
                        SourceTest sourceTest = new SourceTest();
                        try {
                            sourceTest.test();
                        } catch (Exception e) {
                            // This exception is raised on the worker thread after doBtnOk has
                            // already returned.
                            throw new KDException(ThrowableHelper.toString(e));
                        }
                    }
                }, TaskType.ER_TRIP_TASK, RequestContext.get());
                break;
        }
    }

    /**
     * Wraps the parsed JSON object as input_data with signature checking turned off, and invokes
     * the er_checkingbill target of the given server. Non-object input makes parseObject throw.
     */
    private void doTestCheckInvoke(String server) {
        String paramStr = getParams();
        String type = (String) this.getModel().getValue("type");
        String funtion = (String) this.getModel().getValue("function");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("input_data", JSONObject.parseObject(paramStr));
        paramMap.put("needVerifySign",false);
        TripCommonUtil.invoke(server,"er_checkingbill", null, null, paramMap);
    }

    /**
     * Runs only for CHAILVYIHAO; any other server returns without a call or a message. The "data"
     * member of the input becomes the single element of the jsondata array. Failures are logged
     * and rethrown unchecked so the form shows the error.
     */
    private void doTestImageBill(ITripService iTripService, String server) {

        String orderbillParamStr = getParams();
        Map<String, Object> paramMap = new HashMap<>();
        if(!Supplier.CHAILVYIHAO.name().equals(server)){
            return;
        }
        JSONObject orderObject = JSONObject.parseObject(orderbillParamStr);
        JSONArray array = new JSONArray();
        // Serializing and re-parsing turns "data" into a fresh JSONObject whatever fastjson type
        // it was parsed as.
        array.add(JSON.parseObject(JSON.toJSONString(orderObject.get("data"))));
        paramMap.put("jsondata", array);
        try {
            iTripService.synImageFromTrip(paramMap);
        } catch (Exception e) {
            logger.error("商旅集成测试,订单同步失败", e);
            throw new RuntimeException(e);
        }
    }

    private void doTestDailyVehicleBill(ITripService iTripService) {
        String billNo = getParams();
        // Any input containing "constant" is treated as a constants export rather than a bill
        // number; only inputs that start with constants_ proceed.
        if(billNo.contains("constant")){
            if(!billNo.startsWith("constants_")){
                this.getView().showTipNotification(ResManager.loadKDString("构造常量类，请以“constants_”为开始字符。", "TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            }else{
                // Cuts at the first underscore, so entity names that contain underscores survive.
                // For example, "constants_er_dailyvehiclebill" gives index 10 and the entity
                // "er_dailyvehiclebill".
                int index = billNo.indexOf("_") + 1;
                doGetConstants(billNo.substring(index));
                return;
            }
        }
        // Looks up only the id by exact bill number; a missing bill stops the test with a business
        // exception before any sync.
        DynamicObject dailyVehiclebill = QueryServiceHelper.queryOne("er_dailyvehiclebill","id",new QFilter[]{new QFilter("billno","=",billNo)});
        if (dailyVehiclebill == null) {
            throw new KDBizException(ResManager.loadKDString("用车申请单不存在。", "TripTestFormPlugin_4", "fi-er-business", new Object[0]));
        }
        logger.info("商旅集成测试,用车申请单同步开始,申请单号:" + billNo);
        iTripService.synDilyVehicleToTrip(dailyVehiclebill.getLong("id"), "1");
    }

    /**
     * The literal hello_db, in any case, opens the er_private_ksql_navicat page instead of
     * syncing. Other input follows the same constants rule as the vehicle test, and is otherwise
     * treated as a trip request bill number.
     */
    private void doTestReqBill(ITripService iTripService) {
        String billNo = getParams();
        if("hello_db".equalsIgnoreCase(billNo)){
            FormModel formModel = new FormModel("er_private_ksql_navicat","hello_db","1");
            ShowPageUtils.showPage(formModel,this);
            return;
        }

        if (billNo.contains("constant")) {
            if (!billNo.startsWith("constants_")) {
                this.getView().showTipNotification(ResManager.loadKDString("构造常量类，请以“constants_”为开始字符。", "TripTestFormPlugin_0", "fi-er-business", new Object[0]));
                return;
            } else {
                int index = billNo.indexOf("_") + 1;
                doGetConstants(billNo.substring(index));
                return;
            }
        }
            DynamicObject reqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill","id",new QFilter[]{new QFilter("billno","=",billNo)});
            if (reqbill == null) {
                throw new KDBizException(ResManager.loadKDString("出差申请单不存在。", "TripTestFormPlugin_1", "fi-er-business", new Object[0]));
            }
            logger.info("商旅集成测试,申请单同步开始,申请单号:" + billNo);
            // The primary key of the loaded bill is passed together with the same "1" argument
            // that the vehicle test uses.
            iTripService.synReqbillToTrip(reqbill.getPkValue(), "1");

    }

    /**
     * Chooses one of three routes by server. The first group invokes by server and the order
     * target of the selected TripType; DIDI takes this route only when type is not CAR. The second
     * group invokes by the API name that MethodEnum maps from that order target, with no server.
     * All other servers get supplier-specific map keys and go through synOrderFromTrip.
     */
    private void doTestOrderBill(ITripService iTripService, String server) {
        String orderbillParamStr = getParams();
        String type = (String) this.getModel().getValue("type");
        Map<String, Object> paramMap = new HashMap<>();
        String funtion = "";
        if(Supplier.GAODE.name().equals(server)||Supplier.QICHENG.name().equals(server)|| Supplier.FANJIA.name().equals(server) || Supplier.MEITUAN_NEW.name().equals(server) || ( Supplier.DIDI.name().equals(server) && !"CAR".equals(type))){
            paramMap.put("input_data", JSONObject.parseObject(orderbillParamStr));
            paramMap.put("needVerifySign",false);
            // TripType.getTripType(type) needs the type field set for these servers.
            TripCommonUtil.invoke(server,TripType.getTripType(type).getOrder(), null, null,paramMap);
        }else if(Supplier.TONGCHENG.name().equals(server) || Supplier.ALI.name().equals(server)|| Supplier.MEIYA.name().equals(server)){
            paramMap.put("input_data", JSONObject.parseObject(orderbillParamStr));
            paramMap.put("needVerifySign",false);
            String order = TripType.getTripType(type).getOrder();
            TripCommonUtil.invoke(null, null, null, MethodEnum.getMethodEnum(order).getApiname(), paramMap);
        }else{
            // ZHONGXING input must be an object with method and data members; data is passed on
            // re-serialized as a string.
            if(Supplier.ZHONGXING.name().equals(server)){
                JSONObject orderObject = JSONObject.parseObject(orderbillParamStr);
                paramMap.put("method",orderObject.get("method"));
                paramMap.put("data",JSONObject.toJSONString(orderObject.get("data")));
            }
            // DIDI with type CAR lands here and, like XIECHENG and CHAILVYIHAO, receives the raw
            // text unparsed.
            if(Supplier.XIECHENG.name().equals(server) || Supplier.CHAILVYIHAO.name().equals(server) || Supplier.DIDI.name().equals(server)){
                paramMap.put("jsondata", orderbillParamStr);
            }
            // For MEITUAN, the two structured fields carry the payload instead of param, matching
            // what propertyChanged shows for orderInvoke.
            if(Supplier.MEITUAN.name().equals(server)){
                String structrue_param = (String) this.getModel().getValue(STRUCTRUE_PARAM);
                String detail_param = (String) this.getModel().getValue(DETAIL_PARAM);
                paramMap.put("structrue_param", structrue_param);
                paramMap.put("detail_param", detail_param);
            }
            try {
                // A server with no mapped service skips the sync silently instead of failing.
                if(iTripService != null) {
                    iTripService.synOrderFromTrip(paramMap);
                }
            } catch (Exception e) {
                logger.error("商旅集成测试,订单同步失败", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the param text whenever it is non-blank. Otherwise it reads each attachment from the
     * temp file cache as UTF-8 and joins its lines with no separator. Each attachment overwrites
     * the previous result, so with several files only the last one's text is returned. With a
     * blank field and no attachments, the field's own value is returned, which may be null.
     */
    private String getParams(){
        String params = (String) this.getModel().getValue(REQUEST_PARAM);
        if(null != params && !params.trim().isEmpty()){
            return params;
        }
        try{

            AttachmentPanel filePanel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentDatas = filePanel.getAttachmentData();
            for (Map<String, Object> attachmentData : attachmentDatas) {
                String url = (String) attachmentData.get("url");
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                InputStreamReader in = new InputStreamReader(cache.getInputStream(url),StandardCharsets.UTF_8);
                // Closing the BufferedReader also closes the wrapped reader and the cache stream.
                try (BufferedReader bfreader = new BufferedReader(in)) {
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = bfreader.readLine()) != null) {
                        sb.append(line);
                    }
                    params = sb.toString();
                }
            }
        }catch(Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("文件解析异常。", "TripTestFormPlugin_0", "fi-er-formplugin", new Object[0]));
            logger.error("文件解析异常",e);
        }
        return params;
    }

    /**
     * Hands the raw text and the selected type to the settlement-update call with no server check.
     * Errors are logged and rethrown unchecked.
     */
    private void doTestUpdateOrderBill(ITripService iTripService, String server) {

        String orderbillParamStr = getParams();
        String type = (String) this.getModel().getValue("type");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("jsondata", orderbillParamStr);
        paramMap.put("businessType", type);
        try {
            iTripService.getOrderUpdateFromTripSettel(paramMap);
        } catch (Exception e) {
            logger.error("商旅集成测试,订单同步失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors the order routing for settlement data. Servers in the first group invoke the
     * checking target of TripType; every other server goes through synSettlementsFromTrip with
     * supplier-specific keys.
     */
    private void doTestCheckingBill(ITripService iTripService, String server){

        String paramStr = getParams();
        String type = (String) this.getModel().getValue("type");
        String funtion = (String) this.getModel().getValue("function");
        Map<String, Object> paramMap = new HashMap<>();
        // The server test comes before type.equals, so type is dereferenced only for DIDI and may
        // be empty for other servers.
        if(Supplier.GAODE.name().equals(server)||Supplier.QICHENG.name().equals(server)|| Supplier.MEITUAN_NEW.name().equals(server) || (Supplier.DIDI.name().equals(server) && !type.equals("CAR"))){
            paramMap.put("input_data", JSONObject.parseObject(paramStr));
            paramMap.put("needVerifySign",false);
            TripCommonUtil.invoke(server,TripType.getTripType(type).getChecking(), null, null,paramMap);
        }else{
            if(Supplier.ZHONGXING.name().equals(server)){
                JSONObject orderObject = JSONObject.parseObject(paramStr);
                // A fastjson JSONObject is a Map, so for ZHONGXING the parsed top-level keys
                // themselves become the parameters.
                paramMap = orderObject;
            }
            if(Supplier.XIECHENG.name().equals(server)){
                paramMap.put("businessType", type);
                paramMap.put("jsondata", paramStr);
            }
            // CHAILVYIHAO sends both the raw text and the two structured fields. Which ones were
            // visible depended on the checkingdata_by_billno flag in propertyChanged.
            if(Supplier.CHAILVYIHAO.name().equals(server)){
                paramMap.put("jsondata", paramStr);
                String structrue_param = (String) this.getModel().getValue(STRUCTRUE_PARAM);
                String detail_param = (String) this.getModel().getValue(DETAIL_PARAM);
                paramMap.put("structrue_param", structrue_param);
                paramMap.put("detail_param", detail_param);
            }
            if(Supplier.DIDI.name().equals(server)){
                paramMap.put("jsondata", paramStr);
            }
        try {
            iTripService.synSettlementsFromTrip(paramMap);
        } catch (Exception e) {
            logger.error("商旅集成测试,结算单同步失败", e);
            throw new RuntimeException(e);
        }
        }
    }

    /**
     * Matches server against each supplier's getValue() rather than name(). DIDI input must be a
     * JSON array of several invoices. XIECHENG and CHAILVYIHAO take a single object that is
     * wrapped into a one-element array. Other servers only get a tip.
     */
    private void doTestReceiveInvoiceBill(ITripService iTripService,  String server) {
        if(Supplier.DIDI.getValue().equals(server)) {
            String orderbillParamStr = getParams();

            JSONArray jsonArray = JSONObject.parseArray(orderbillParamStr);//解析多个发票接收的参数
            Map<String, List<Object>> params = new HashMap<>();
            // A JSONArray is a List, so it fits the List-valued parameter map that
            // getInvoiceDetail takes.
            params.put("jsondata", jsonArray);
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.XIECHENG.getValue().equals(server)){
            String orderbillParamStr = getParams();

            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));//只解析一个发票接收类
            Map<String, List<Object>> params = new HashMap<>();
            params.put("jsondata", jsonArray);
            iTripService.getInvoiceDetail(params);
        }else if(Supplier.CHAILVYIHAO.getValue().equals(server)){
            String orderbillParamStr = getParams();

            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JSON.parseObject(orderbillParamStr));//只解析一个发票接收类
            Map<String, List<Object>> params = new HashMap<>();
            params.put("jsondata", jsonArray);
            iTripService.getInvoiceDetail(params);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("目前只有滴滴，携程，差旅壹号支持发票接受功能集成测试。", "TripTestFormPlugin_5", "fi-er-business", new Object[0]));
        }

    }

    /**
     * Builds an ordered map from field name to display name, falling back to the name when there
     * is no display name. Plain fields come first. Each entry field follows, with its children
     * between start and end marker keys; children whose names contain "_id" are left out. Each
     * line becomes one row of a text file that is saved to the temp file cache and opened in the
     * browser.
     */
    private void doGetConstants(String entityName) {
        Map<String, String> propMap = new LinkedHashMap<>();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        List<IDataEntityProperty> properties = entity.getJsonSerializerProperties();
        properties.forEach(prop -> {
            if (!(prop instanceof EntryProp)) {
                // A duplicate name overwrites the value but keeps its first position in the
                // LinkedHashMap, so a child field sharing a header name stays among the header
                // rows.
                propMap.put(prop.getName(),
                        prop.getDisplayName() == null ?
                                prop.getName() : prop.getDisplayName().getLocaleValue());
            }
        });
        properties.forEach(prop -> {
            if (prop instanceof EntryProp) {
                // Marker keys contain "EntryProp-", which is how the rendering loop tells them
                // from real fields and prints them as banner comments.
                propMap.put("EntryProp-" + prop.getName() + "-Start,",
                        prop.getDisplayName() == null ?
                                prop.getName() : prop.getDisplayName().getLocaleValue());
                propMap.put(prop.getName(),
                        prop.getDisplayName() == null ?
                                prop.getName() : prop.getDisplayName().getLocaleValue());
                DataEntityPropertyCollection entryProps = ((EntryProp) prop).getItemType().getProperties();
                entryProps.forEach(entryProp -> {
                    if (!entryProp.getName().contains("_id")) {
                        propMap.put(entryProp.getName(),
                                entryProp.getDisplayName() == null ? entryProp.getName() :
                                        entryProp.getDisplayName().getLocaleValue());
                    }
                });
                propMap.put("EntryProp-" + prop.getName() + "-End,",
                        prop.getDisplayName() == null ?
                                prop.getName() : prop.getDisplayName().getLocaleValue());
            }
        });

        long time = new Date().getTime();
        StringBuilder dataSb = new StringBuilder();
        propMap.forEach((k, v) -> {
            String dataStr = null;
            if (k.contains("EntryProp-")) {
                dataStr = "/*******************************************" + k + v + "*******************************************/\r\n";
            } else {
                // For example, a field billno with display name "Bill No." renders as public
                // static final String BILLNO = "billno";//Bill No.
                dataStr = "public static final String " + k.toUpperCase()
                        + " = \"" + k + "\";//" + v + "\r\n";
            }
            dataSb.append(dataStr);
        });
        InputStream ins = new ByteArrayInputStream(dataSb.toString().getBytes(StandardCharsets.UTF_8));
        // The timestamp suffix gives repeated exports of the same entity distinct file names.
        String txtName = entityName + "_" + time + ".txt";
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(txtName, ins, 5000);

        // The browser opens the cache URL that saveAsUrl returned.
        this.getView().openUrl(url);
    }
}
