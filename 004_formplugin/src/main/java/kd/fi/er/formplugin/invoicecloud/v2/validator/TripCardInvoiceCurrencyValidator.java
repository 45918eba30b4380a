/*
 * For bills whose billkind is "0", compares the currency of each proforma invoice being imported
 * with the currency on the current trip row. The check runs only when the company's system
 * parameter shows currency on trip entries. Invoices with no currency, and those whose currency
 * differs, are named together in one error message stored in the context result map under this
 * class's name. It returns with no result when the model lacks billkind, the company is empty, the
 * parameter is off, or the trip row has no currency. Non-proforma invoices are never checked.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 校验形式发票的币别与报销单当前行程的币别是否一致
 */
public class TripCardInvoiceCurrencyValidator implements InvoiceValidator{
    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        // The property check covers models that have no billkind field, and the value is compared
        // as the string "0".
        if (dataModelProxy.getProperty("billkind")==null || !"0".equals(dataModelProxy.getValue("billkind"))){
            return ;
        }
        Set<String> proformaInvoiceTypes =  InvoiceTypeUtils.loadProformaInvoiceTypes();
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        List<InvoiceVO> proInvoiceTypeVo = invoiceVOs.stream().filter(vo -> proformaInvoiceTypes.contains(vo.getInvoiceType())).collect(Collectors.toList());
        DynamicObject company = (DynamicObject) dataModelProxy.getValue("company");
        if (company!=null){
            Object companyId = company.getPkValue();
            boolean currencyShowInTrip = SystemParamterUtil.getIsCurrencyShowinTripentry((Long) companyId);
            if (currencyShowInTrip){
                // Only the currently focused trip row is used; other trip rows are not compared.
                int tripIndex = dataModelProxy.getEntryCurrentRowIndex("tripentry");
                DynamicObject tripCurrency = (DynamicObject) dataModelProxy.getValue("tripcurrency", tripIndex);
                if (tripCurrency!=null ){
                    Long tripCurrencyId = (Long) tripCurrency.getPkValue();
                    ILocaleString localeName = tripCurrency.getLocaleString("name");
                    String currencyName = localeName.getLocaleValue();
                    String currencyNumber = tripCurrency.getString("number");
                    // The name and number are joined with no separator, so a name N and number C
                    // give "NC" in the message.
                    String currencyCover=currencyName+currencyNumber;
                    //存在发票币种为空
                    boolean notIdentificateCurrency = proInvoiceTypeVo.stream().anyMatch(vo -> vo.getCurrencyId() == null || vo.getCurrencyId()==0);
                    //存在发票币种与报销单行程币种不一致
                    List<Long> notSameCurrencyIds = proInvoiceTypeVo.stream().filter(vo -> vo.getCurrencyId() != null && vo.getCurrencyId()!=0 && !vo.getCurrencyId().equals(tripCurrencyId)).map(vo -> vo.getCurrencyId()).collect(Collectors.toList());
                    List<String> invoiceCurrencyList=new ArrayList<>();
                    if (notIdentificateCurrency){
                        // The blank placeholder goes first, ahead of the named currencies.
                        String blankStr = ResManager.loadKDString("为空", "TripCardInvoiceCurrencyValidator_1", "fi-er-formplugin");
                        invoiceCurrencyList.add(blankStr);
                    }
                    if (!notSameCurrencyIds.isEmpty()){
                        QFilter filter=new QFilter("id","in",notSameCurrencyIds);
                        Map<Object, DynamicObject> notSameCurrencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", "name", new QFilter[]{filter});
                        // Names come in the order of the returned map, not the order of the
                        // invoices.
                        List<String> notSameCurrency = notSameCurrencyMap.values().stream().map(currency -> currency.getString("name")).collect(Collectors.toList());
                        invoiceCurrencyList.addAll(notSameCurrency);
                    }
                    if (!invoiceCurrencyList.isEmpty()){
                        // Entries are joined with the Chinese enumeration comma, for example
                        // "为空、N1、N2".
                        String invoiceCurrencyStr = invoiceCurrencyList.stream().collect(Collectors.joining("、"));
                        // %1s and %2s are ordinary %s specifiers with minimum widths of 1 and 2,
                        // filled in order with the invoice currencies and the trip currency.
                        String msgResource = ResManager.loadKDString("本次导入的发票中存在发票币种（%1s）与报销单的行程币种（%2s）不一致，请在“发票助手”界面修改对应币种后再导入。", "TripCardInvoiceCurrencyValidator_0", "fi-er-formplugin");
                        String msg = String.format(msgResource, invoiceCurrencyStr,currencyCover);
                        InvoiceProcessResult processResult = new InvoiceProcessResult();
                        InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                        processMessage.setLevel("error");
                        processMessage.setMessage(msg);
                        processResult.getProcessResult().add(processMessage);
                        // Keyed by class name, so repeated runs replace the previous result.
                        context.getInvoiceResult().put(getClass().getName(), processResult);
                    }
                }


            }

        }
    }
}
