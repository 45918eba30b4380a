/*
 * Collects invoice details for expense bills and returns them as JSON, in two flows. In the bill
 * flow, getBizBillTicketList checks the bill type and calls _getBizBillInvoiceLst, which reads one
 * row per invoice entry and fills a JSON object through build or buildNew. It then queries invoice
 * details per cost company, through APIHelper or queryInvoiceDetail, and merges them back by
 * serial number. In the serial flow, getSeqNoAndJson takes serial numbers grouped by ticket type
 * and cost company, runs the same queries, and maps each returned InvoiceVO through buildOutParam
 * or buildNewOutParam. The oldInterface flag picks capitalized legacy keys when true and lowercase
 * keys when false.
 */
package kd.fi.er.business.aef;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.aef.GetBizBillInfoImpl;
import kd.bos.ext.fi.aef.TicketType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据费用单据id获取业务单据里的发票信息
 */
public class ErGetBizBillInfoImpl extends GetBizBillInfoImpl {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String ALGO = ErGetBizBillInfoImpl.class.getName();

    private static final Log logger = LogFactory.getLog(ErGetBizBillInfoImpl.class);

    /**
     * Legacy entry point: passes oldInterface = true, so the tickets get capitalized keys and the
     * serial number goes under "seqNo".
     */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        return getBizBillTicketList(billType, billIds, true);
    }

    /**
     * Same flow as the legacy entry point with oldInterface = false: lowercase keys, the serial
     * number under both "billid" and "seqno", and a "fileurl" merged in.
     */
    public Map<Long, List<JSONObject>> getBizBillTicketListNew(String billType, Set<Long> billIds) {
        return getBizBillTicketList(billType, billIds, false);
    }

    /**
     * Returns bill id to ticket list. A bill only appears if it has at least one invoice entry
     * whose type is configured in er_aeftickettype. Bills of any of the four accepted types pass
     * the check, and only public reimbursement bills also get a ContractNumber on every ticket.
     */
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds, boolean oldInterface){
        logger.info(String.format("会计电子档案费用处理调入，billType=%1$s, billIds=%2$s", billType, billIds));
        if(!ErEntityTypeUtils.isPublicReimburseBill(billType)
                && !ErEntityTypeUtils.isTripReimburseBill(billType)
                && !ErEntityTypeUtils.isDailyReimburseBill(billType)
                && !ErEntityTypeUtils.isCheckingpayBill(billType)){
            // An unsupported bill type stops the call before any query runs.
            throw new KDBizException(String.format(ResManager.loadKDString("未知的单据类型：%1$s", "ErGetBizBillInfoImpl_0", "fi-er-business", new Object[0]), billType));
        }

        // Keys of this map decide which bills the contract query below reads.
        Map<Long, List<JSONObject>> result = _getBizBillInvoiceLst(billType, billIds, oldInterface);

        if(ErEntityTypeUtils.isPublicReimburseBill(billType)){
            // 处理合同号
            String selectFields = "id, expenseentryentity.entrycontractno contractno";

            // Filtering on result.keySet() limits the contract query to bills that already
            // produced tickets.
            QFilter[] filters =  new QFilter("id", "in", result.keySet()).toArray();

            Map<Long, Set<String>> contractNoBillMap = new HashMap<>();
            // One row comes back per expense entry, so a bill with several entries adds several
            // contract numbers. The set keeps each distinct value only once.
            try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")){

                for(Row row : ds){
                    Long billId = row.getLong("id");
                    Set<String> contractNos = contractNoBillMap.get(billId);
                    if(contractNos == null){
                        contractNos = new HashSet<>();
                        contractNoBillMap.put(billId, contractNos);
                    }
                    contractNos.add(row.getString("contractno"));
                }
            }

            for(Map.Entry<Long, Set<String>> mapEntry: contractNoBillMap.entrySet()){

                // Every ticket of a bill gets the same joined string. For example, entries with
                // contract numbers A, B and A give the set {A, B}, which is joined with commas.
                String contractNoStr = ErCommonUtils.join(mapEntry.getValue(), ",");

                // Never null, because every bill id here came from result.keySet() through the
                // filter above.
                List<JSONObject> ticketLst = result.get(mapEntry.getKey());

                for(JSONObject ticket: ticketLst){
                    ticket.put("ContractNumber", contractNoStr);
                }
            }
        }

        // Logs the full payload, including merged URLs and contract numbers.
        logger.info("传递回会计电子档案的数据：" + JSONObject.toJSONString(result));

        return result;
    }

    /**
     * Builds one JSON object per invoice-entry row, grouped by bill id. It then fetches invoice
     * details from the invoice cloud per cost company and copies numbers and URLs into every
     * object that shares a returned serial number.
     */
    private Map<Long, List<JSONObject>> _getBizBillInvoiceLst(String billType, Set<Long> billIds,
                                                              boolean oldInterface) {
        String costCompanyField = null;
        String serialNoField = null;
        String invoiceCodeField = null;
        String invoiceNoField = null;
        String validatestField = null;
        String inoutamountField = null;
        String redField = null;
        String billStatusField = null;
        String invoiceTypeField = null;
        String xbrlField = null;
        String invoicedateField = "invoiceentry.invoicedate";
        String totalamountField = "invoiceentry.totalamount";
        costCompanyField = "costcompany";
        serialNoField = "invoiceentry.serialno";
        invoiceCodeField = "invoiceentry.invoicecode";
        invoiceNoField = "invoiceentry.invoiceno";
        validatestField = "invoiceentry.ie_validatest";
        inoutamountField = "invoiceentry.inoutamount";
        redField = "invoiceentry.isred";
        billStatusField = "billstatus";
        invoiceTypeField = "invoiceentry.invoicetype";
        xbrlField = "invoiceentry.isxbrl";

        // Each column is aliased with its variable's name, for example "invoiceentry.serialno
        // serialNoField". The rows are then read by those alias strings, so renaming an alias
        // means changing every getString call that uses it.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",").append(serialNoField).append(" ").append("serialNoField");
        sb.append(",").append(invoiceCodeField).append(" ").append("invoiceCodeField");
        sb.append(",").append(invoiceNoField).append(" ").append("invoiceNoField");
        sb.append(",").append(inoutamountField).append(" ").append("inoutamountField");
        sb.append(",").append(redField).append(" ").append("redField");
        sb.append(",").append(billStatusField).append(" ").append("billStatusField");
        sb.append(",").append(invoiceTypeField).append(" ").append("invoiceTypeField");
        sb.append(",").append(invoicedateField).append(" ").append("invoicedateField");
        sb.append(",").append(totalamountField).append(" ").append("totalamountField");
        // Checking-pay bills select a blank literal as validatestField, so their check flag is
        // never "1". They also take the cost company from the "company" column. The check-status
        // keys are removed for them further down.
        if(ErEntityTypeUtils.isCheckingpayBill(billType)){
            sb.append(",").append(" ' ' ").append(" ").append("validatestField");
            sb.append(",").append("company").append(" ").append("costCompanyField");
        }else {
            sb.append(",").append(validatestField).append(" ").append("validatestField");
            sb.append(",").append(costCompanyField).append(" ").append("costCompanyField");
        }
        // These extra columns are read only by buildEinvInfo and buildEinvInfoNew.
        sb.append(", invoiceentry.makeoutcompname as  makeoutcompname ");
        sb.append(", invoiceentry.salertaxno_h as salertaxno_h");
        sb.append(", invoiceentry.invoicenotaxamount as invoicenotaxamount");
        sb.append(", invoiceentry.taxamount_invoice as taxamount_invoice");
        sb.append(", invoiceentry.invoicecurrency as currency");
        sb.append(", bookeddate");
        sb.append(", bizdate");
        String selectFields = sb.toString();

        // Loads every configured mapping row (id != 0) from invoice type number to ticket type
        // name.
        String sel = "invoicetype.number no,tickettype";
        DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel, new QFilter("id", "!=", 0L).toArray());

        // If two rows share the same invoice type number, the later row wins.
        Map<String, String> invoiceTypeMap = new HashMap<>(col.size());
        for(DynamicObject ticketType: col){
            invoiceTypeMap.put(ticketType.getString("no"), ticketType.getString("tickettype"));
        }

        // Only entries whose invoice type is a key of invoiceTypeMap come back, so the map lookup
        // in build and buildNew finds a ticket type name for every row.
        QFilter[] filters = new QFilter[]{
                new QFilter(invoiceTypeField, "in", invoiceTypeMap.keySet()),
                new QFilter("id", "in", billIds)};

        Map<Long, List<JSONObject>> result = new HashMap<>();

        // serialNoMap links a serial number to every JSON object carrying it, across bills, for
        // the merge step. costCompanyMap groups serial numbers so that one cloud request is sent
        // per cost company.
        Map<String, List<JSONObject>> serialNoMap = new HashMap<>();
        Map<Long, Set<String>> costCompanyMap = new HashMap<>();
        try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, billType, selectFields, filters, "id asc")){

            for(Row row : ds){
                Long billId = row.getLong("id");
                List<JSONObject> invoiceLst = result.get(billId);
                // The list is created on a bill's first row. Later rows of the same bill append to
                // it.
                if(result.get(billId) == null){
                    invoiceLst = new ArrayList<>();
                    result.put(billId, invoiceLst);
                }

                JSONObject jsonObject = new JSONObject();
                invoiceLst.add(jsonObject);

                // For checking-pay bills this value is the "company" column, because of the alias
                // chosen above.
                Long costCompanyId = row.getLong("costCompanyField");
                Set<String> serialNos = costCompanyMap.get(costCompanyId);
                if(serialNos == null){
                    serialNos = new HashSet<>();
                    costCompanyMap.put(costCompanyId, serialNos);
                }

                jsonObject.put("costcompany", costCompanyId);
                String serialNo = row.getString("serialNoField");
                // The new interface stores the serial number under both billid and seqno. The
                // legacy interface uses only seqNo.
                if(!oldInterface) {
                    jsonObject.put("billid", serialNo);
                    jsonObject.put("seqno", serialNo);
                }else{
                    jsonObject.put("seqNo", serialNo);
                }
                serialNos.add(serialNo);

                List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
                if(jsonObjectLst == null){
                    jsonObjectLst = new ArrayList<>();
                    serialNoMap.put(serialNo, jsonObjectLst);
                }
                jsonObjectLst.add(jsonObject);
                if(oldInterface) {
                    this.build(invoiceTypeMap, row, jsonObject);
                }else{
                    buildNew(invoiceTypeMap, row, jsonObject);
                }

                // Checking-pay rows carry the blank literal as their check status, so every
                // check-status key that build, buildNew or buildEinvInfo may have written is
                // removed.
                if(ErEntityTypeUtils.isCheckingpayBill(billType)){
                    jsonObject.remove("WhetherInvoiceHasBeenChecked");
                    jsonObject.remove("hasbeenchecked");
                    jsonObject.remove("WhetherEinvoiceHasBeenChecked");
                }
            }
        }

        // aws is true unless isEnableXhInvoiceCloud returns true. It picks the query path below,
        // and later decides whether originalGraphUrl or downloadUrl becomes fileurl.
        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

        List<InvoiceVO> allInvoiceVOs = new ArrayList<>();

        for(Map.Entry<Long, Set<String>> mapEntry: costCompanyMap.entrySet()){

            // Built outside the retry loop, so a cost company without invoice cloud configuration
            // throws KDBizException at once, without a retry.
            QueryInvoiceDetailBO queryInvoiceDetailBO = this.buildQueryInvoiceDetailBO(mapEntry.getKey(), mapEntry.getValue());

            List<InvoiceVO> invoiceVOs = null;
            // Two attempts in all. If attempt 1 throws, i = 1 < 2, so the loop continues. If
            // attempt 2 throws, the error is logged and rethrown as KDException, which aborts the
            // whole call.
            int retryTime = 2;

            for (int i = 1; i <= retryTime; i++) {
                try {
                    if(aws){
                        invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    }else {
                        // When queryInvoiceDetail gets an error code it returns an empty list
                        // instead of throwing, so that case is neither retried nor reported here.
                        invoiceVOs = ErGetBizBillInfoImpl.queryInvoiceDetail(new ArrayList<>(mapEntry.getValue()));
                    }
                    allInvoiceVOs.addAll(invoiceVOs);
                    break;
                } catch (Exception e) {
                    if (i < retryTime) {
                        continue;
                    }

                    logger.error("电子凭证调用发票云:", e);
                    throw new KDException(String.format(ResManager.loadKDString("费用会计电子档案，请求发票云失败: %1$s", "ErGetBizBillInfoImpl_2", "fi-er-business", new Object[0]), ThrowableHelper.toString(e)));
                }
            }
        }

        // Copies cloud data into the row-built objects, matching them by serial number.
        for (InvoiceVO invoiceVO: allInvoiceVOs) {

            String xbrlUrl = invoiceVO.getXbrlUrl();
            String originalGraphUrl = invoiceVO.getOriginalGraphUrl();
            String downloadUrl = invoiceVO.getDownloadUrl();

            String serialNo = invoiceVO.getSerialNo();
            List<JSONObject> jsonObjectLst = serialNoMap.get(serialNo);
            // Serial numbers the cloud returns that were not requested from these rows are
            // skipped.
            if(CollectionUtils.isEmpty(jsonObjectLst)){
                continue;
            }

            // All objects sharing the serial number, across bills, get the same values.
            for(JSONObject jsonObject: jsonObjectLst){
                // tickettype holds TicketType.getValue(), which build and buildNew wrote, so it is
                // compared with getValue() here.
                String aefTicketType = (String)jsonObject.get("tickettype");
                if(oldInterface) {
                    // For railway tickets this overwrites the number that build took from
                    // invoiceNoField with the cloud's getNumber(). Air transport receipts get the
                    // cloud's invoice number.
                    if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("ElectronicInvoiceAirTransportReceiptNumber", invoiceVO.getInvoiceNo());
                    } else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("ElectronicInvoiceRailwayETicketNumber", invoiceVO.getNumber());
                    }
                }else{
                    if (TicketType.ATR_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("invoicenumber", invoiceVO.getInvoiceNo());
                    } else if (TicketType.RAI_RECEIVER.getValue().equals(aefTicketType)) {
                        jsonObject.put("invoicenumber", invoiceVO.getNumber());
                    }
                    // The URL source follows the query path: originalGraphUrl for the APIHelper
                    // path, downloadUrl for the other path. A null URL leaves fileurl unset.
                    if(originalGraphUrl != null && aws) {
                        jsonObject.put("fileurl", originalGraphUrl);
                    } else if(downloadUrl != null && !aws){
                        jsonObject.put("fileurl", downloadUrl);
                    }
                }

                // xbrlUrl is written for both interfaces whenever the cloud returns one.
                if(xbrlUrl != null){
                    jsonObject.put("xbrlUrl", xbrlUrl);
                }
            }
        }

        return result;
    }

    /**
     * Fills the legacy, capitalized keys from one entry row. Flags are "true"/"false" strings.
     */
    private void build(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {
        // The invoice code and number are concatenated with no separator.
        jsonObject.put("UniqueCodeOfInvoice", row.getString("invoiceCodeField") + row.getString("invoiceNoField"));
        jsonObject.put("WhetherInvoiceHasBeenChecked",  Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());

        // toPlainString avoids exponent notation. For example, 12.50 gives "12.50" and a
        // transferred-out flag of "true", while 0 gives "0" and "false".
        BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
        jsonObject.put("AmountOfTransferredOutInputVat",  inoutamountFieldValue.toPlainString());
        jsonObject.put("WhetherInputVatHasBeenTransferredOut", Boolean.valueOf(inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0).toString());
        jsonObject.put("WhetherInvoiceIsRedInvoice", row.getBoolean("redField").toString());
        // A bill status of "G" is the only value that counts as paid.
        jsonObject.put("WhetherInvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());

        String invoiceTypeFieldValue = row.getString("invoiceTypeField");
        jsonObject.put("invoiceTypeFieldValue", invoiceTypeFieldValue);

        // The mapped ticket type name must be a TicketType constant name, or Enum.valueOf throws
        // IllegalArgumentException and the whole query fails.
        TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
        // Stores getValue(), which the merge loop later compares against, not the enum name.
        jsonObject.put("tickettype", ticketType.getValue());
        if(ticketType == TicketType.RAI_RECEIVER){
            jsonObject.put("ElectronicInvoiceRailwayETicketNumber", row.getString("invoiceNoField"));
        } else if(ticketType == TicketType.NTREV_GPM_RECEIVER){
            // The whole "code-number" string is reversed. For example, code 123 and number 456
            // give "123-456", which becomes "654-321".
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("EINVOICE_ID", _sb.reverse());
            jsonObject.put("BILL_DATE", formate(row.getDate("invoicedateField")));
            jsonObject.put("PAID_AMT", row.getBigDecimal("totalamountField"));
        } else if(ticketType != null && Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(ticketType.name())){
            buildEinvInfo(row, jsonObject);
        } else if(ticketType != null && ticketType == TicketType.EFI){
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("EInvoiceID", _sb.reverse());
            jsonObject.put("IssueDate", formate(row.getDate("invoicedateField")));
            jsonObject.put("TotalAmount", row.getBigDecimal("totalamountField"));
        }
    }

    private void buildNew(Map<String, String> invoiceTypeMap, Row row, JSONObject jsonObject) {
        // The currency is stored as an id, not a code.
        jsonObject.put("currency", row.getLong("currency"));
        // bookdate is filled from the bookeddate column.
        jsonObject.put("bookdate", row.get("bookeddate"));
        // The same value as costcompany, put under the new key name.
        jsonObject.put("org", row.getLong("costCompanyField"));
        // Writes "true"/"false" here. buildEinvInfoNew overwrites this key with "1"/"0" for
        // e-invoice types.
        jsonObject.put("hasbeenchecked",  Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());

        BigDecimal inoutamountFieldValue = row.getBigDecimal("inoutamountField");
        jsonObject.put("transferredoutamount",  inoutamountFieldValue.toPlainString());
        // The new interface encodes flags as "1"/"0" strings instead of "true"/"false".
        jsonObject.put("istransferredout", inoutamountFieldValue.compareTo(BigDecimal.ZERO) > 0 ? "1" : "0");
        jsonObject.put("isredinvoice", row.getBoolean("redField")? "1" : "0");
        jsonObject.put("hasbeenpaid", "G".equals(row.getString("billStatusField")) ? "1" : "0");

        String invoiceTypeFieldValue = row.getString("invoiceTypeField");
        // Same rule as in build: the mapped name must be a TicketType constant name.
        TicketType ticketType = TicketType.valueOf(invoiceTypeMap.get(invoiceTypeFieldValue));
        jsonObject.put("tickettype", ticketType.getValue());
        if(ticketType == TicketType.RAI_RECEIVER){
            jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
        } else if(ticketType == TicketType.NTREV_GPM_RECEIVER){
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("einvoiceid", _sb.reverse());
            jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
            jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
        } else if(ticketType != null && Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(ticketType.name())){
            buildEinvInfoNew(row, jsonObject);
        } else if(ticketType == TicketType.EFI){
            StringBuilder _sb = new StringBuilder();
            _sb.append(row.getString("invoiceCodeField")).append("-").append(row.getString("invoiceNoField"));
            jsonObject.put("einvoiceid", _sb.reverse());
            jsonObject.put("billdate", formate(row.getDate("invoicedateField")));
            jsonObject.put("paidamt", row.getBigDecimal("totalamountField"));
        }
    }

    /**
     * Adds e-invoice seller and amount fields under the new keys. The issue date is stored as a
     * raw Date, not a formatted string.
     */
    private void buildEinvInfoNew(Row row, JSONObject jsonObject) {
        jsonObject.put("invoicenumber", row.getString("invoiceNoField"));
        jsonObject.put("nameofseller", row.getString("makeoutcompname"));
        jsonObject.put("taxsocialcreditcode", row.getString("salertaxno_h"));
        jsonObject.put("totalamountexcludingtax", row.getBigDecimal("invoicenotaxamount"));
        jsonObject.put("totaltaxamount", row.getBigDecimal("taxamount_invoice"));
        jsonObject.put("taxincludedamountinfigure", row.getBigDecimal("totalamountField"));
        jsonObject.put("dateofissue", row.getDate("invoicedateField"));
        jsonObject.put("isredinvoice", row.getBoolean("redField")? "1" : "0");
        // Overwrites the "true"/"false" hasbeenchecked value that buildNew wrote with "1"/"0".
        jsonObject.put("hasbeenchecked", "1".equals(row.getString("validatestField")) ? "1" : "0");
    }

    /**
     * Builds the request for one cost company: the comma-joined serial numbers plus the company's
     * tax number and firm name from its invoice cloud configuration.
     */
    private QueryInvoiceDetailBO buildQueryInvoiceDetailBO(Long costCompanyId, Set<String> serialNos) {

        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(ErCommonUtils.join(serialNos, ","));

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Without a configuration, the organisation name is loaded only to build the message. The
        // message is logged together with the serial numbers, then thrown as KDBizException.
        if(config == null){
            DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(costCompanyId, "bos_org");
            String orgName = costCompany.getString("name");
            String msg = String.format(ResManager.loadKDString("费用承担公司【%1$s】未启用发票云配置。", "ErGetBizBillInfoImpl_3", "fi-er-business", new Object[0]), orgName);
            String logMsg = String.format("%1$sserialNos=%2$s", msg, serialNos);
            logger.info(logMsg);

            throw new KDBizException(msg);
        }
        queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
        queryInvoiceDetailBO.setCompanyName(config.getFirmname());
        queryInvoiceDetailBO.setCostCompany(costCompanyId.toString());

        return queryInvoiceDetailBO;
    }

    /**
     * Legacy entry point for the serial flow; passes oldInterface = true.
     */
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return this.getSeqNoAndJson(ticketTypeAndSeqNos, true);
    }

    /**
     * New-key entry point for the serial flow; passes oldInterface = false.
     */
    public Map<String, JSONObject> getSeqNoAndJsonNew(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos) {
        return this.getSeqNoAndJson(ticketTypeAndSeqNos, false);
    }


    /**
     * Takes ticket type to cost company to serial numbers and returns serial number to JSON. The
     * input ticket type is not used to choose output fields: each invoice's own type is matched
     * against er_aeftickettype instead. Unlike the bill flow, a company whose query fails twice is
     * logged and left out of the result, and nothing is thrown.
     */
    public Map<String, JSONObject> getSeqNoAndJson(Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos, boolean oldInterface) {
        logger.info("总账获取发票信息入参： {}", JSONObject.toJSONString(ticketTypeAndSeqNos));
        List<JSONObject> invoiceIns = new ArrayList<>(10);
        // Flattens the nested map into one record per ticket type and cost company pair.
        for(Map.Entry<String, Map<Long, Set<String>>> entry: ticketTypeAndSeqNos.entrySet()){

            for(Map.Entry<Long, Set<String>> ent: entry.getValue().entrySet()){
                JSONObject j = new JSONObject();
                j.put("type", entry.getKey());
                j.put("costcompany", ent.getKey());
                j.put("serialno", ent.getValue());
                invoiceIns.add(j);
            }
        }

        // Regroups the records by cost company, so that one query covers that company's serial
        // numbers under every ticket type.
        Map<Long, List<JSONObject>> costCompanyMap = invoiceIns.stream().collect(Collectors.groupingBy(m -> m.getLong("costcompany")));
        List<InvoiceVO> invoiceOuts = new ArrayList<>(invoiceIns.size());

        int retryTimes = 2;

        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        for (Map.Entry<Long, List<JSONObject>> mapEntry: costCompanyMap.entrySet()) {
            // A serial number listed under two ticket types is requested only once.
            Set set = new HashSet();
            mapEntry.getValue().stream().forEach(m -> set.addAll((Set) m.get("serialno")));
            // A missing cost company configuration still throws here, because this call sits
            // outside the try block.
            QueryInvoiceDetailBO queryInvoiceDetailBO = this.buildQueryInvoiceDetailBO(mapEntry.getKey(), set);

            List<InvoiceVO> invoiceVOs = null;
            // If attempt 1 throws, the loop retries. If attempt 2 throws, the error is logged at
            // info level and the loop moves on to the next company with nothing added.
            for (int i = 1; i <= retryTimes; i++) {

                try {
                    if(aws) {
                        invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                    }else{
                        invoiceVOs = ErGetBizBillInfoImpl.queryInvoiceDetail(new ArrayList<>(set));
                    }
                    invoiceOuts.addAll(invoiceVOs);
                    break;
                } catch (Exception e) {
                    if (i < retryTimes) {
                        continue;
                    }

                    logger.info(e.getMessage(), e);
                }
            }
        }

        String sel = "invoicetype.number no,tickettype";
        DynamicObjectCollection col = QueryServiceHelper.query("er_aeftickettype", sel, new QFilter("id", "!=", 0L).toArray());

        // Inverts the mapping table into ticket type name to the list of invoice type numbers,
        // which is the form the output builders look up.
        Map<String, List<String>> map = col.stream().collect(Collectors.groupingBy(v -> v.getString("tickettype"),
                Collectors.mapping(v -> v.getString("no"), Collectors.toList())));

        // Logs at most the first 10 invoices.
        String invoiceInfo = invoiceOuts.size() > 10 ? JSONObject.toJSONString(invoiceOuts.subList(0, 10)) : JSONObject.toJSONString(invoiceOuts);
        logger.info("发票信息： {}", invoiceInfo);
        Map<String, JSONObject> result = null;
        if(oldInterface) {
            result = buildOutParam(invoiceOuts, map);
        }else{
            result = buildNewOutParam(invoiceOuts, map);
        }
        return result;
    }

    /**
     * 按发票序列号查询发票信息
     */
    public static List<InvoiceVO> queryInvoiceDetail(List invoiceSerialNoList) {
        // An empty list returns at once, without calling the service.
        if(CollectionUtils.isEmpty(invoiceSerialNoList)){
            return Collections.emptyList();
        }
        logger.info("查询发票，请求参数：{}", JSON.toJSONString(invoiceSerialNoList));


        //请求发票中心获取发票详情
        Map<String,Object>  result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc",
                "rim",
                "FpzsService",
                "query", new Object[]{
                        JSON.toJSON(invoiceSerialNoList)
                });

        // The map is serialized back to JSON and parsed into InvoiceDetailRetrunVO, so the
        // response must match that class's field names.
        String respJson = JSON.toJSONString(result);
        logger.info("查询发票，返回的详细信息：{}", respJson);


        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson,InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        // Only errcode "0000" counts as success. Any other code is logged with its description and
        // turns into an empty list.
        if(StringUtils.equals(errcode,"0000")){
            return invoiceDetailReturnVO.getData();
        }else {
            logger.error("查询发票详情返回数据异常,异常原因：{}",invoiceDetailReturnVO.getDescription());
            return Collections.emptyList();
        }
    }


    /**
     * For each invoice, the first ticket type whose number list contains the invoice's type, and
     * that has a branch below, fills the legacy keys and stores the object under the serial
     * number. An invoice with no such match is dropped. If two invoices share a serial number, the
     * later one wins. The order of checks follows the HashMap's iteration order.
     */
    private Map<String, JSONObject> buildOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map){

        Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
        for (InvoiceVO vo : invoiceOuts) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                List values = entry.getValue();
                // Put on each pass, but the object is only kept if some branch below stores it.
                out.put("invoicecode", vo.getInvoiceCode());
                if(!values.contains(vo.getInvoiceType())) {
                    continue;
                }
                logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
                if (TicketType.ATR_RECEIVER.name().equals(key)) {
                    out.put("ElectronicInvoiceAirTransportReceiptNumber", vo.getInvoiceNo());
                    out.put("Fare", vo.getAmount());
                    out.put("IssueParty", vo.getFillingUnit());
                    out.put("IssueDate", ErGetBizBillInfoImpl.formate(vo.getInvoiceDate()));
                    // hasBeenChecked is reused as a plain equality test: an invoice type code of
                    // "1" gives "true" for the red-invoice flag.
                    out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
                    out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (TicketType.RAI_RECEIVER.name().equals(key)) {
                    out.put("ElectronicInvoiceRailwayETicketNumber",vo.getInvoiceNo());
                    // Written first as the gross total, then replaced by total minus tax when both
                    // are present. For example, 109 and 9 give 100.
                    out.put("DateOfIssue", ErGetBizBillInfoImpl.formate(vo.getInvoiceDate()));
                    out.put("TotalAmountExcludingTax", vo.getTotalAmount());
                    if (vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                        out.put("TotalAmountExcludingTax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
                    }
                    out.put("TaxRate", vo.getTaxRate());
                    out.put("TaxAmount", vo.getTaxAmount());
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (Arrays.asList(TicketType.INV_TLF_RECEIVER.name(), TicketType.INV_ORD_RECEIVER.name(), TicketType.INV_SPCL_RECEIVER.name()).contains(key)) {
                    out.put("NameOfSeller", vo.getSalerName());
                    out.put("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller", vo.getSalerTaxNo());
                    out.put("TotalAmountExcludingTax", vo.getTotalAmount());
                    if (vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                        out.put("TotalAmountExcludingTax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
                    }
                    out.put("TotalTaxAmount", vo.getTaxAmount());
                    out.put("TaxIncludedAmountInFigures", vo.getTotalAmount());
                    out.put("DateOfIssue", ErGetBizBillInfoImpl.formate(vo.getInvoiceDate()));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(key)) {
                    out.put("SellerName", vo.getSalerName());
                    out.put("SellerIdNum", vo.getSalerTaxNo());
                    // Computed as total minus tax for e-invoices.
                    out.put("TotalAmWithoutTax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
                    out.put("TotalTaxAmount", vo.getTaxAmount());
                    out.put("TotalTax-includedAmount", vo.getTotalAmount());
                    out.put("RequestTime", ErGetBizBillInfoImpl.formate(vo.getInvoiceDate()));
                    out.put("WhetherEinvoiceIsRedEinvoice", hasBeenChecked(vo.getType(), "1"));
                    out.put("WhetherEinvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if ("EFI".equals(key)) {
                    out.put("IssueDate", ErGetBizBillInfoImpl.formate(vo.getInvoiceDate()));
                    out.put("TotalAmount", vo.getTotalAmount());
                    out.put("WhetherInvoiceIsRedInvoice", hasBeenChecked(vo.getType(), "1"));
                    out.put("WhetherInvoiceHasBeenChecked", hasBeenChecked(vo.getCheckStatus(), "1"));
                    results.put(vo.getSerialNo(), out);
                    break;
                }
            }
        }
        return results;
    }

    /**
     * Returns "" for a null date, otherwise yyyy-MM-dd. A new SimpleDateFormat is made on each
     * call.
     */
    private static String formate(Date date) {
        if(date == null){
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
    /**
     * Returns "true" only when value equals expectedY. A null value gives "false".
     */
    private static String hasBeenChecked(String value, String expectedY){
        if(expectedY.equals(value)){
            return Boolean.TRUE.toString();
        }else{
            return Boolean.FALSE.toString();
        }
    }

    /**
     * Same matching rule as buildOutParam, but with lowercase keys, raw Date values and "1"/"0"
     * flags. The EFI and NTREV_GPM_RECEIVER types share one branch.
     */
    private Map<String, JSONObject> buildNewOutParam(List<InvoiceVO> invoiceOuts, Map<String, List<String>> map) {
        Map<String, JSONObject> results = Maps.newHashMapWithExpectedSize(invoiceOuts.size());
        for (InvoiceVO vo : invoiceOuts) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String key = entry.getKey();
                List values = entry.getValue();
                out.put("invoicecode", vo.getInvoiceCode());
                if(!values.contains(vo.getInvoiceType())) {
                    continue;
                }
                logger.info("总账票据类型: {}, 费用票据类型： {}， 发票序列号： {}", key, vo.getInvoiceType(), vo.getSerialNo());
                if (TicketType.ATR_RECEIVER.name().equals(key)) {
                    out.put("invoicenumber", vo.getInvoiceNo());
                    out.put("fare", vo.getAmount());
                    out.put("IssueParty", vo.getFillingUnit());
                    out.put("IssueDate", vo.getInvoiceDate());
                    // In this branch the raw type value is stored, without mapping it through
                    // valueToBoolean.
                    out.put("isredinvoice", vo.getType());
                    out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (TicketType.RAI_RECEIVER.name().equals(key)) {
                    out.put("invoicenumber",vo.getInvoiceNo());
                    out.put("dateofissue", vo.getInvoiceDate());
                    out.put("totalamountexcludingtax", vo.getTotalAmount());
                    if (vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                        out.put("totalamountexcludingtax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
                    }
                    // The tax rate is sent as a string, or null when absent.
                    out.put("taxrate", vo.getTaxRate() == null ? null : vo.getTaxRate().toString());
                    out.put("taxamount", vo.getTaxAmount());

                    out.put("isredinvoice", valueToBoolean(vo.getType()));
                    out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (Arrays.asList(TicketType.INV_TLF_RECEIVER.name(), TicketType.INV_ORD_RECEIVER.name(), TicketType.INV_SPCL_RECEIVER.name()).contains(key)) {
                    out.put("invoicenumber",vo.getInvoiceNo());
                    out.put("nameofseller", vo.getSalerName());
                    out.put("taxsocialcreditcode", vo.getSalerTaxNo());
                    out.put("totalamountexcludingtax", vo.getTotalAmount());
                    if (vo.getTotalAmount() != null && vo.getTaxAmount() != null) {
                        out.put("totalamountexcludingtax", vo.getTotalAmount().subtract(vo.getTaxAmount()));
                    }
                    out.put("totaltaxamount", vo.getTaxAmount());
                    out.put("taxincludedamountinfigure", vo.getTotalAmount());
                    out.put("dateofissue", vo.getInvoiceDate());

                    out.put("isredinvoice", valueToBoolean(vo.getType()));
                    out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (Arrays.asList("EINV_ORD_RECEIVER", "EINV_SPCL_RECEIVER").contains(key)) {
                    out.put("invoicenumber", vo.getInvoiceNo());
                    out.put("nameofseller", vo.getSalerName());
                    out.put("taxsocialcreditcode", vo.getSalerTaxNo());
                    out.put("totalamountexcludingtax", vo.getTotalAmount().subtract(vo.getTaxAmount()));

                    out.put("totaltaxamount", vo.getTaxAmount());
                    out.put("taxincludedamountinfigure", vo.getTotalAmount());
                    out.put("dateofissue", vo.getInvoiceDate());
                    out.put("isredinvoice", valueToBoolean(vo.getType()));
                    out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                    results.put(vo.getSerialNo(), out);
                    break;
                } else if (Arrays.asList("EFI", "NTREV_GPM_RECEIVER").contains(key)) {
                    out.put("billdate", vo.getInvoiceDate());
                    out.put("paidamt", vo.getTotalAmount());
                    out.put("isredinvoice", valueToBoolean(vo.getType()));
                    out.put("hasbeenchecked", valueToBoolean(vo.getCheckStatus()));
                    // Unlike the bill flow, no hyphen is inserted. For example, code 123 and
                    // number 456 give "123456", which is reversed to "654321".
                    StringBuilder sb = new StringBuilder(vo.getInvoiceCode());
                    sb.append(vo.getInvoiceNo());

                    out.put("einvoiceid", sb.reverse());
                    out.put("invoicenumber", vo.getInvoiceNo());

                    results.put(vo.getSerialNo(), out);
                    break;
                }
            }
        }
        return results;
    }
    /**
     * Maps "1" to "1" and every other value, including null, to "0".
     */
    private static String valueToBoolean(String val) {
        return "1".equals(val) ? "1" :"0";
    }
    /**
     * 构建电子发票信息
     * */
    private void buildEinvInfo(Row row, JSONObject jsonObject){
        // Fills the legacy e-invoice keys from the entry row. Flags are "true"/"false" strings and
        // the date is formatted yyyy-MM-dd.
        jsonObject.put("InvoiceNumber", row.getString("invoiceNoField"));
        jsonObject.put("SellerName", row.getString("makeoutcompname"));
        jsonObject.put("SellerIdNum", row.getString("salertaxno_h"));
        jsonObject.put("TotalAmWithoutTax", row.getBigDecimal("invoicenotaxamount"));
        // The same tax amount is written under both TotalTaxAm and TotalTaxAmount.
        jsonObject.put("TotalTaxAm", row.getBigDecimal("taxamount_invoice"));
        jsonObject.put("TotalTaxAmount", row.getBigDecimal("taxamount_invoice"));
        jsonObject.put("TotalTax-includedAmount", row.getBigDecimal("totalamountField"));
        jsonObject.put("RequestTime", formate(row.getDate("invoicedateField")));
        jsonObject.put("WhetherEinvoiceIsRedEinvoice", row.getBoolean("redField").toString());
        jsonObject.put("WhetherEinvoiceHasBeenChecked",  Boolean.valueOf("1".equals(row.getString("validatestField"))).toString());
        // Uses the same "G" bill status rule as the WhetherInvoiceHasBeenPaid flag in build.
        jsonObject.put("WhetherEinvoiceHasBeenPaid", Boolean.valueOf("G".equals(row.getString("billStatusField"))).toString());
    }
}
