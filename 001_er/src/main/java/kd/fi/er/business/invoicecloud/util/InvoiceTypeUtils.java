/*
 * Reads invoice types from the er_invoicetype entity, either as sets of type numbers or ids
 * selected by a flag column, or as InvoiceTypeModel objects. The flag-based sets always filter on
 * enable='1', and most go straight through QueryServiceHelper. The private loadInvoiceTypes helper
 * reads through BusinessDataServiceHelper.loadFromCache instead. Model queries select the same
 * columns and are converted by buildInvoiceTypeModel. loadInvoiceModel falls back to
 * loadOtherInvoiceModel when no type matches.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 发票类型
 */
public class InvoiceTypeUtils {

    private static String ER_INVOICE_TYPE = "er_invoicetype";

    /**
     * 加载电子发票编码
     */
    public static Set<String> loadEInvoiceTypes() {
        // Enabled electronic types only; the result is a set, so duplicate numbers collapse.
        QFilter filter = QFilter.of("enable='1' and iseinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Returns number and name columns only; the caller supplies all filtering, including enable.
     */
    public static DynamicObjectCollection loadInvoiceTypes(QFilter[] filters) {
        return QueryServiceHelper.query(ER_INVOICE_TYPE, "number,name", filters);
    }

    /**
     * 加载专用发票编码
     */
    public static Set<String> loadSpecialInvoiceTypes() {
        QFilter filter = QFilter.of("enable='1' and isspecialinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "number", filter.toArray());
        return data.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 获取专用发票类型ID
     */
    public static Set<Long> loadSpecialInvoiceIds() {
        QFilter filter = QFilter.of("enable='1' and isspecialinvoice='1'");
        DynamicObjectCollection data = QueryServiceHelper.query(ER_INVOICE_TYPE, "id", filter.toArray());
        // Ids rather than numbers are returned, for callers that compare against referenced type
        // ids.
        return data.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 加载运输发票编码
     */
    public static Set<String> loadVehicleInvoiceTypes() {
        return loadInvoiceTypes("istransportinvoice");
    }

    /**
     * 加载增值发票编码
     */
    public static Set<String> loadVatInvoiceTypes() {
        return loadInvoiceTypes("isvatinvoice");
    }

    /**
     * 加载形式发票编码
     */
    public static Set<String> loadProformaInvoiceTypes() {
        return loadInvoiceTypes("isproforma");
    }

    /**
     * 按标识字段加载启用的发票类型编码
     */
    private static Set<String> loadInvoiceTypes(String field) {
        // The field name is placed directly into the filter text, so it must be a real boolean
        // column of er_invoicetype.
        QFilter filter = QFilter.of(String.format("enable='1' and %s='1'", field));
        // The map returned by the cache lookup is keyed by primary key; only its values are used.
        Map<Object, DynamicObject> invoiceTypeMap = BusinessDataServiceHelper.loadFromCache(ER_INVOICE_TYPE, "number", filter.toArray());
        if (invoiceTypeMap.isEmpty()) {
            return Collections.emptySet();
        }
        Collection<DynamicObject> invoiceTypeCol = invoiceTypeMap.values();
        if (invoiceTypeCol.isEmpty()) {
            return Collections.emptySet();
        }
        return invoiceTypeCol.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 加载所有发票类型信息
     */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        // A String argument resolves to the single-String overload, and "" adds no filter, so
        // disabled types are included too.
        return loadInvoiceModels("");
    }

    /**
     * 获取发票类型 只获取一条
     */
    public static InvoiceTypeModel loadInvoiceModel(String invoiceTypeNumber) {
        // An empty or null number leaves the filter array empty, which queries every type,
        // disabled ones included, and returns whichever row comes first.
        QFilter[] qFilters = new QFilter[]{};
        if(StringUtils.isNotEmpty(invoiceTypeNumber)){
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("number", "=", invoiceTypeNumber);
            qFilters = new QFilter[]{filter};
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query(ER_INVOICE_TYPE, "id,number,name,isvatinvoice,"
                + "isspecialinvoice,iseinvoice,istransportinvoice,isproforma", qFilters);
        List<InvoiceTypeModel> invoiceTypeModels = buildInvoiceTypeModel(invoices);
        //没有对应的发票类型取默认的其他发票类型
        InvoiceTypeModel invoiceTypeModel;
        // When nothing matches, for example an unknown or disabled number, the type numbered "11"
        // is returned instead.
        if(CollectionUtils.isEmpty(invoiceTypeModels)){
           invoiceTypeModel = loadOtherInvoiceModel();
        }else{
            invoiceTypeModel = invoiceTypeModels.get(0);
        }
        return invoiceTypeModel;
    }

    /**
     * 加载其他发票类型信息
     */
    public static InvoiceTypeModel loadOtherInvoiceModel() {
        QFilter filter = QFilter.of(String.format("enable='1' and number= '%s'", "11"));
        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObjectCollection invoices = QueryServiceHelper.query(ER_INVOICE_TYPE, "id,number,name,isvatinvoice,"
                + "isspecialinvoice,iseinvoice,istransportinvoice,isproforma", qFilters);
        List<InvoiceTypeModel> invoiceTypeModels = buildInvoiceTypeModel(invoices);
        if (CollectionUtils.isNotEmpty(invoiceTypeModels)) {
            return invoiceTypeModels.get(0);
        }
        // If type "11" is missing or disabled, a blank model with default field values is returned
        // rather than null.
        return new InvoiceTypeModel();
    }

    /**
     * 按编码加载启用的发票类型信息
     */
    public static List<InvoiceTypeModel> loadInvoiceModels(String... invoiceTypeNumbers) {
        QFilter filter = new QFilter("enable", "=", "1");
        // A null or empty array keeps only the enable filter, so all enabled types are returned;
        // otherwise it matches, for example, number in ("01","04").
        if (invoiceTypeNumbers != null && invoiceTypeNumbers.length > 0) {
            filter.and("number", "in", invoiceTypeNumbers);
        }
        QFilter[] qFilters = {filter};
        DynamicObjectCollection invoices = QueryServiceHelper.query(ER_INVOICE_TYPE, "id,number,name,isvatinvoice,"
                + "isspecialinvoice,iseinvoice,istransportinvoice,isproforma", qFilters);

        return buildInvoiceTypeModel(invoices);
    }

    /**
     * 获取发票类型
     */
    public static List<InvoiceTypeModel> loadInvoiceModels(String invoiceTypeNumber) {
        // With a non-empty number, this returns zero or more enabled rows with that number; an
        // empty number returns every type.
        QFilter[] qFilters = new QFilter[]{};
        if(StringUtils.isNotEmpty(invoiceTypeNumber)){
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and("number", "=", invoiceTypeNumber);
            qFilters = new QFilter[]{filter};
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query(ER_INVOICE_TYPE, "id,number,name,isvatinvoice,"
                + "isspecialinvoice,iseinvoice,istransportinvoice,isproforma", qFilters);
        return buildInvoiceTypeModel(invoices);
    }
    /**
     * 构建发票类型
     */
    private static List<InvoiceTypeModel> buildInvoiceTypeModel(DynamicObjectCollection invoiceDOCollection) {
        // Ids, numbers and the five flag columns are copied into each model in query order.
        List<InvoiceTypeModel> invoiceTypeModels = new ArrayList<>(invoiceDOCollection.size());
        for (DynamicObject dynamicObject : invoiceDOCollection) {
            InvoiceTypeModel model = new InvoiceTypeModel();
            model.setId(dynamicObject.getLong("id"));
            model.setNumber(dynamicObject.getString("number"));
            model.setVatInvoice(dynamicObject.getBoolean("isvatinvoice"));
            model.setSpecialInvoice(dynamicObject.getBoolean("isspecialinvoice"));
            model.setEInvoice(dynamicObject.getBoolean("iseinvoice"));
            model.setTransportInvoice(dynamicObject.getBoolean("istransportinvoice"));
            model.setProforma(dynamicObject.getBoolean("isproforma"));
            invoiceTypeModels.add(model);
        }
        return invoiceTypeModels;
    }
}
