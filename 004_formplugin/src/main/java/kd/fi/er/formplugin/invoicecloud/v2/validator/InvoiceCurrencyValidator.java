/*
 * Checks that the invoices being imported and the target expense rows all come down to a single
 * currency, with the rule chosen by the import class that started the import. Each branch builds a
 * set of currency ids. Proforma-type invoices add their own currency, and the branches that handle
 * other invoices add the configured invoice currency for them. The entry or bill side adds its
 * currency. Two or more distinct ids put an error result into the context's invoice result map,
 * which callers read, since nothing is returned. An import class that matches no branch is not
 * checked.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimByItemEntry;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceSupplementPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.expensepool.ImportInvoiceForPoolPCInOneExpenseItem;

public class InvoiceCurrencyValidator implements InvoiceValidator {
    /**
     * The logger uses the interface class as its category, so these messages appear under
     * InvoiceValidator rather than this class.
     */
    private static final Log log = LogFactory.getLog(InvoiceValidator.class);
    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        Class importInvoiceClass = context.getImportInvoiceClass();
        Long invoiceCurrencyId = context.getInvoiceConfig().getInvoiceCurrencyId();

        // isAssignableFrom makes subclasses of each plugin base match as well, and the branches
        // are tried in order.
        if (AbstractImportInvoiceForReimByItemEntry.class.isAssignableFrom(importInvoiceClass)) {
            //报销申请单（按费用项目明细）
            //费用明细币别、发票助手币别与形式发票币别不一致则不允许导入
            DynamicObject selectItem = context.getSelectItem().get(0);
            Object itemFrom = selectItem.get("itemfrom");
            Set<Long> currencyIdSet = new HashSet<>();
           Set<String> proformaInvoiceTypes =  InvoiceTypeUtils.loadProformaInvoiceTypes();
            // Non-proforma invoices have no currency used here; they are represented by the
            // configured invoice currency instead.
            boolean hasNotProformaInvoice=invoiceVOs.stream().anyMatch(vo->!proformaInvoiceTypes.contains(vo.getInvoiceType()));
            if (hasNotProformaInvoice){
                currencyIdSet.add(invoiceCurrencyId);
            }
            // The entry currency joins the set only when the row came from the invoice cloud; for
            // other rows the row currency is ignored.
            if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)){
                currencyIdSet.add((Long)selectItem.getDynamicObject("entrycurrency").getPkValue());
            }
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream()
                    .filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType()))
                    .map(vo->vo.getCurrencyId()).collect(Collectors.toSet());
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // The set removes duplicates, so matching currencies count once. For example, a config
            // currency A plus one proforma invoice in B gives {A, B}, size 2, and the import
            // fails. A proforma invoice whose currency id is null also counts as one more element.
            if (currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business"));
                processResult.getProcessResult().add(processMessage);
                // The result is keyed by this class's name, so a later run replaces the earlier
                // result rather than adding to it.
                context.getInvoiceResult().put(getClass().getName(), processResult);
            }
        }else if (AbstractImportInvoiceSupplementMobPlugin.class.isAssignableFrom(importInvoiceClass)
                || AbstractImportInvoiceSupplementPCPlugin.class.isAssignableFrom(importInvoiceClass)){
            // In supplement imports, non-proforma invoices and the configured currency play no
            // part; only proforma currencies are compared with the entry currencies.
            Set<String> proformaInvoiceTypes =  InvoiceTypeUtils.loadProformaInvoiceTypes();
            Set<Long> currencyIdSet = new HashSet<>();
            //形式发票的币别集合
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream()
                    .filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType()))
                    .map(vo->vo.getCurrencyId()).collect(Collectors.toSet());
            List<DynamicObject> selectItems = context.getSelectItem();
            // With no selected rows there is nothing to compare against, so the check is skipped.
            if (selectItems==null || selectItems.isEmpty()){
                log.info("selectItems is null,skip invoiceCurrencyValidator......");
                return;
            }
            DynamicObject dynamicObject = selectItems.get(0);
            // Only the first item's entity type is inspected; every selected item is assumed to
            // share that type.
            if (dynamicObject.getDynamicObjectType().getProperty("entrycurrency")==null){
                log.info("entrycurrency is null,skip invoiceCurrencyValidator......");
                return ;
            }
            //费用明细上的币别集合
            Set<Long> entryCurrencySet = selectItems.stream().map(item -> (Long) item.getDynamicObject("entrycurrency").getPkValue()).collect(Collectors.toSet());
            currencyIdSet.addAll(entryCurrencySet);
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // Example: two rows in E and one proforma invoice in E give {E}, size 1, and the
            // import passes.
            if (currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business"));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(getClass().getName(), processResult);
            }

        }else if (ImportInvoiceForPoolPCInOneExpenseItem.class.isAssignableFrom(importInvoiceClass)){
              //判断费用明细的币别和发票币别是否一致，如果不一致，则不让导入
            Set<Long> currencyIdSet = new HashSet<>();
            // The bill currency counts only once the invoice entry already has rows. With an empty
            // entry, the incoming invoices are compared only with each other and with the
            // configured currency.
            int invoiceEntryCount = dataModelProxy.getEntryRowCount("invoiceentry");
            if (invoiceEntryCount > 0 ) {
                DynamicObject currency  =(DynamicObject) dataModelProxy.getValue("currency");
                // A bill with no currency adds nothing, so it cannot cause a mismatch by itself.
                if (currency!=null){
                    currencyIdSet.add((Long) currency.getPkValue());
                }
            }
            Set<String> proformaInvoiceTypes =  InvoiceTypeUtils.loadProformaInvoiceTypes();
            Set<Long> invoiceCurrencyIdSet = invoiceVOs.stream()
                    .filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType()))
                    .map(vo->vo.getCurrencyId()).collect(Collectors.toSet());
            // The same rule as the by-item branch: any non-proforma invoice brings in the
            // configured invoice currency.
            boolean hasNotProformaInvoice=invoiceVOs.stream().anyMatch(vo->!proformaInvoiceTypes.contains(vo.getInvoiceType()));
            if (hasNotProformaInvoice){
                currencyIdSet.add(invoiceCurrencyId);
            }
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            // Example: a bill in A with existing invoice rows, plus a proforma invoice in B, gives
            // {A, B} and blocks the import.
            if (currencyIdSet.size() >= 2){
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("发票的币种不一致，请先在发票助手中修改后再导入。", "InvoiceCurrencyValidator_0", "fi-er-business"));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(getClass().getName(), processResult);
            }
        }
    }
}
