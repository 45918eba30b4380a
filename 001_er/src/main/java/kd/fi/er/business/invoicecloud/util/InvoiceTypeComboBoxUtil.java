/*
 * Fills invoice-type dropdowns on bill forms and on list filters with the enabled invoice types
 * read from er_invoicetype. Both entry points map the view's entity id through getEntityId, ask
 * MetaDataInvoiceTypeEntryEnum for the invoice-type fields of that entity, and set combo items on
 * each matching control or filter column. loadInvoiceTypesComboItems builds either ComboItem or
 * ValueMapItem lists from the same query, and loadInvoiceTypesComboItemsMap indexes the ComboItems
 * by number.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;

public class InvoiceTypeComboBoxUtil {

    private static String ER_INVOICE_TYPE = "er_invoicetype";

    private InvoiceTypeComboBoxUtil(){}

    public static void constructFormInvoiceTypeComboBox(IDataModel model,IFormView view){
        String entityId = getEntityId(view.getEntityId());
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        // The notification does not stop the method; with no fields, the loop below simply runs
        // zero times.
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business"));
        }
        // Items are loaded once and the same list is handed to every matching ComboEdit.
        List loadInvoiceTypesComboItems = loadInvoiceTypesComboItems(1);
        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            ComboEdit comboEdit = view.getControl(metaData.getFieldName());
            if (comboEdit != null) {
                comboEdit.setComboItems(loadInvoiceTypesComboItems);
            }
        }
    }

    public static void constructListFilterInvoiceTypeComboBox(IDataModel model, IFormView view, List<FilterColumn> filterColumns){
        String entityId;
        // A list view is keyed by its bill form id, and any other view by its own entity id.
        if (view instanceof ListView) {
            entityId = getEntityId(((ListView) view).getBillFormId());
        }else{
            entityId = getEntityId(view.getEntityId());
        }
        List<MetaDataInvoiceTypeEntryEnum> invoiceTypeNode = MetaDataInvoiceTypeEntryEnum.getInvoiceTypeNode(entityId);
        if (invoiceTypeNode.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("当前元数据未设置发票类型，请设置发票类型为基础资料【发票类型(发票云)】，并关闭InvoiceTypeComboBoxPlugin插件。","InvoiceTypeComboBoxUtil_1","fi-er-business"));
        }
        for (MetaDataInvoiceTypeEntryEnum metaData : invoiceTypeNode) {
            Optional<FilterColumn> first = filterColumns.stream().filter(column -> column.getFieldName().equals(metaData.getFieldName())).findFirst();
            if (first.isPresent()) {
                // isAssignableFrom is tested on the column's runtime class, so it passes when that
                // class is CommonFilterColumn or a supertype of it. Each matched column triggers a
                // fresh query.
                if (first.get().getClass().isAssignableFrom(CommonFilterColumn.class)) {
                    ((CommonFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                }else if(first.get().getClass().isAssignableFrom(SchemeFilterColumn.class)){
                    ((SchemeFilterColumn) first.get()).setComboItems(loadInvoiceTypesComboItems(1));
                }
            }
        }
    }

    /**
     * 加载启用的发票类型，1返回下拉项，2返回值映射项
     */
    public static List loadInvoiceTypesComboItems(int returnType){
        // Only enabled types whose number is not "0" are loaded.
        QFilter qFilter = new QFilter("enable", "=", "1");
        QFilter nullFilter = new QFilter("number", "!=", "0");
        DynamicObjectCollection values = InvoiceTypeUtils.loadInvoiceTypes(new QFilter[]{qFilter,nullFilter});
        List comboItems = new ArrayList<>(values.size());
        for (DynamicObject type : values) {
            // returnType 1 yields ComboItem, 2 yields ValueMapItem, and any other value yields an
            // empty list. Both use the number as value and the name as caption.
            if (returnType == 1) {
                ComboItem item = new ComboItem();
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setCaption(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            }else if(returnType == 2){
                ValueMapItem item = new ValueMapItem();
                item.setValue(type.getString("number"));
                LocaleString cn = new LocaleString();
                cn.setLocaleValue(String.valueOf(type.get("name")));
                item.setName(cn);
                item.setItemVisible(true);
                comboItems.add(item);
            }
        }
        return comboItems;
    }

    public static Map<String, ComboItem> loadInvoiceTypesComboItemsMap(){
        // Collectors.toMap throws IllegalStateException if two enabled types share a number.
        return (Map<String, ComboItem>) loadInvoiceTypesComboItems(1).stream().collect(Collectors.toMap(item -> ((ComboItem) item).getValue(), item -> (ComboItem) item));
    }
    private static String getEntityId(String entityId){
        //识别出单据类型时取其首个实体标识，否则返回原标识
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(entityId);
        if (entityType != null) {
            // For a recognised bill type, the first of its entity ids is used, so related entities
            // share one metadata lookup.
            return entityType.getEntityIds()[0];
        }
        return entityId;
    }
}
