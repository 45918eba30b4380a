/*
 * Before invoices are imported into a public reimbursement bill that is not a red-offset, this
 * tries to infer the supplier payer from the invoices' seller names. It continues only when the
 * bill has a detail type field and the payer type is supplier. When the company's supplier filter
 * parameter is on, the detail type must also be other. If the named sellers share one name and a
 * supplier is found for it, an empty payer is filled in directly. On a non-mobile view, a
 * differing payer is not changed; the supplier id goes into the page cache instead.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @SdkDeprecated
    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        // view is inherited from the base service; this overload replaces it with the given view
        // after the main constructor has run.
        this(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {

        // Only the er_publicreimbursebill entity is handled; any other bill leaves the model
        // untouched.
        if (StringUtils.equals("er_publicreimbursebill", view.getEntityId())) {
            IDataModel model = view.getModel();
            Boolean isredoffset = (Boolean) model.getValue("isredoffset");
            if (!isredoffset) {// 非红字冲销
                List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
                this.BeforeMatchSupplier(invoiceVOs);
            }
        }
    }

        private void BeforeMatchSupplier(List<InvoiceVO> invoiceVOs){


            IDataModel model = this.view.getModel();
            Long company = ErCommonUtils.getPk(view.getModel().getValue("company"));
            Boolean isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
            if (model.getProperty("detailtype") == null)
                return;
            // With the supplier filter on, only detail type biztype_other continues. With the
            // filter off, any detail type continues.
            if (isFilterSup && !"biztype_other".equals(model.getValue("detailtype"))) {
                return;
            }
            // A supplier is inferred only when the payer type is bd_supplier.
            if (!StringUtils.equals("bd_supplier", model.getValue("billpayertype").toString())) {
                return;
            }

            // 解析发票是否唯一， 唯一才能看出供应商
            HashSet<String> insertCompnames = new HashSet<>();
            // Invoices with no seller name are skipped and do not count toward the single-name
            // check below.
            for (InvoiceVO invoiceVO : invoiceVOs) {
                if (invoiceVO.getSalerName() != null) {
                    insertCompnames.add(invoiceVO.getSalerName());
                }
            }
            // Zero names, or two or more distinct names, leave no single supplier, so nothing
            // changes. For example, sellers A, A and none give exactly one name, A.
            if (insertCompnames.size() != 1) {
                return;
            }
            String insertCompname = insertCompnames.iterator().next();
            // 通过查询 billpayer是哪个供应商
            DynamicObject supplier = PublicBillUtil.getSupplier(model, insertCompname);
            if (supplier == null) {
                return;
            }
            // 得到当前的billpayer
            DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
            // An empty payer is set straight to the matched supplier, and processing stops there.
            if (billpayerid == null) {
                model.setValue("billpayerid", supplier.get("id"));
                return;
            }
            // On a mobile view an existing payer is kept as it is, and nothing is cached.
            if(this.view instanceof IMobileView) {
                return;
            }
            // 如果和当前供应商一致就跳过。
            String billpayerName = billpayerid.getLocaleString("name").toString();
            if (StringUtils.equals(billpayerName, insertCompname)) {
                return;
            }
            // The matched supplier id is stored under insertcompnameid, and the payer field itself
            // is not changed here.
            view.getPageCache().put("insertcompnameid", supplier.get("id").toString());
        }


}
