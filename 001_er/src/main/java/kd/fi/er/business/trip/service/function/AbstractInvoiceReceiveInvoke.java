/*
 * Base for pull jobs that receive invoices from the travel platform and write them onto
 * invoice-request bills. It fixes the function identifier, returns a null supplier and offers two
 * empty hooks for subclasses. It also implements the save step of the pull template: invoices are
 * matched to bills by third-party invoice ID and server, copied onto them, marked invoiced with
 * one shared timestamp, and saved in one batch. Invoices without a bill are logged and skipped.
 */
package kd.fi.er.business.trip.service.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;

/**
 * 商旅集成-发票接收处理类：把商旅平台开出的发票回写到对应的开票申请（er_invoiceorderbill，按服务商与第三方发票ID匹配）
 */
public abstract class AbstractInvoiceReceiveInvoke<T> extends InPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractInvoiceReceiveInvoke.class);

    /**
     * 已开票
     */
    protected static final String INVOICED_STATUS = "3";

    public AbstractInvoiceReceiveInvoke() {
    }

    public AbstractInvoiceReceiveInvoke(Map params) {
        super(params);
    }

    @Override
    protected String supplier() {
        // Subclasses override this value, which both names the log entry and filters the bill
        // lookup in saveInfos by server.
        return null;
    }

    @Override
    protected String function() {
        return "invoiceReceiveInvoke";
    }

    /**
     * 发票数据扩展信息处理(基础信息除外)
     *
     * @param invoiceModel 发票模型
     * @param invoiceJson  发票原始报文
     */
    protected void handleInvoiceReceiveExtConvert(InvoiceModel invoiceModel, JSONObject invoiceJson) {
        // do nothing
    }

    /**
     * 发票数据扩展信息处理：全部发票转换完成后调用一次
     *
     * @param invoiceModels 发票模型
     * @param invoiceJson   发票原始报文
     */
    protected void handleInvoiceGetExtConvert(List<InvoiceModel> invoiceModels, JSONObject invoiceJson) {
        // do nothing
    }

    /**
     * 回写发票信息到开票申请；找不到开票申请的发票只记日志
     */
    @Override
    protected void saveInfos(Object infos) throws TripException {
        // The convert step must return a List of InvoiceModel; anything else fails here with a
        // ClassCastException.
        List<InvoiceModel> invoices = (List<InvoiceModel>) infos;
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // The set removes repeated IDs from the query's in-list, and null IDs are left out.
        Set<String> trdInvoiceIds = new HashSet<>();
        for (InvoiceModel invoice : invoices) {
            if (invoice.getTrdInvoiceId() != null) {
                trdInvoiceIds.add(invoice.getTrdInvoiceId());
            }
        }
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("er_invoiceorderbill",
                "billno,server,trdinvoiceid,invoicenum,invoicecode,invoiceamount,invoicetax,amountnotax,invoicetaxrate,invoicestatus,invoicestatustime",
                new QFilter[]{new QFilter("trdinvoiceid", "in", trdInvoiceIds).and(new QFilter("server", "=", supplier()))});
        // If two loaded bills share an ID, the later one replaces the earlier in the map, so only
        // that one is updated.
        Map<String, DynamicObject> billMap = new HashMap<>(invoiceBills.length);
        for (DynamicObject invoiceBill : invoiceBills) {
            billMap.put(invoiceBill.getString("trdinvoiceid"), invoiceBill);
        }
        List<DynamicObject> changed = new ArrayList<>(invoiceBills.length);
        // Taken once so that every bill updated in this call gets the same status time.
        Date now = new Date();
        for (InvoiceModel invoice : invoices) {
            DynamicObject invoiceBill = billMap.get(invoice.getTrdInvoiceId());
            if (invoiceBill == null) {
                logger.info("商旅集成,发票接收,未找到开票申请:" + invoice.getTrdInvoiceId());
                continue;
            }
            invoiceBill.set("invoicenum", invoice.getInvoicenum());
            invoiceBill.set("invoicecode", invoice.getInvoicecode());
            invoiceBill.set("invoiceamount", invoice.getInvoiceamount());
            invoiceBill.set("invoicetax", invoice.getTaxamount());
            invoiceBill.set("amountnotax", invoice.getAmountnotax());
            invoiceBill.set("invoicetaxrate", invoice.getInvoicetaxrate());
            invoiceBill.set("invoicestatus", INVOICED_STATUS);
            invoiceBill.set("invoicestatustime", now);
            // Invoices sharing an ID update the same bill; this check keeps the bill from being
            // saved twice, and the later invoice's values win. For example, with invoices A and B
            // carrying ID x and invoice C carrying ID y with no bill, one bill is saved with B's
            // values and y is logged.
            if (!changed.contains(invoiceBill)) {
                changed.add(invoiceBill);
            }
        }
        // Nothing is saved when no invoice matched a bill.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
