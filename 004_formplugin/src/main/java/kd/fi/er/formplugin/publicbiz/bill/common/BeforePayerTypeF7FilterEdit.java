/*
 * Restricts the records offered by up to three counterparty pickers (a unified payer field, a
 * customer field and a supplier field) to enabled base data visible to one organization.
 * registerListener runs payerF7Filter once. It reads the payer types, company and cost company
 * from this form, or from the parent view when this form lacks those controls, then picks the
 * organization using a company-level system parameter. Each picker gets a before-select listener
 * that captures the filter and organization built at that moment, and replaces the list filters
 * with them whenever the picker opens.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 往来单位类型的动态过滤
 *
 */
public class BeforePayerTypeF7FilterEdit extends AbstractBillPlugIn {
    private static Log log = LogFactory.getLog(BeforePayerTypeF7FilterEdit.class);


    @Override
    public void registerListener(EventObject e) {
        // The picker listeners are registered here, before any picker can be opened; the field
        // values they use are the ones present when this runs.
        super.registerListener(e);
        payerF7Filter();
    }


    /**
     * 往来单位过滤
     */
    private void payerF7Filter() {
        final BasedataEdit payerF7 = (BasedataEdit) this.getControl("billpayerid");  // 统一往来单位
        final BasedataEdit customerF7 = (BasedataEdit) this.getControl("customer");  // 客户往来单位
        final BasedataEdit supplierF7 = (BasedataEdit) this.getControl("supplier");  // 供应商往来单位

        Object billPayerType = null;
        Object accountPayerType = null;
        // A value is read only if its control is on the form, so a form without that field leaves
        // the type null and skips the matching picker block below.
        if (this.getControl("billpayertype") != null) {
            billPayerType = this.getModel().getValue("billpayertype");
        }
        if (this.getControl("payertype") != null) {  // 检查是否有
            accountPayerType = this.getModel().getValue("payertype");
        }

        DynamicObject company = null;

        // Company comes from this form first and from the parent view only when this form has no
        // such control; with neither it stays null and companyId is null.
        if (this.getControl("company") != null) {
            company = (DynamicObject) this.getModel().getValue("company");
        } else if (this.getView().getParentView().getControl("company") != null) {
            company = (DynamicObject) this.getView().getParentView().getModel().getValue("company");
        }

        Long companyId = company == null ? null : (Long) company.getPkValue();

        DynamicObject costCompany = null;

        if (this.getControl("costCompany") != null) {
            costCompany = (DynamicObject) this.getModel().getValue("costCompany");
        } else if (this.getView().getParentView().getControl("costCompany") != null) {
            costCompany = (DynamicObject) this.getView().getParentView().getModel().getValue("costCompany");
        }
        Long costCompanyId = costCompany == null ? null : (Long) costCompany.getPkValue();

        // The parameter is looked up by the bill's company id even when the cost company ends up
        // chosen as the organization.
        String publicCurrentUnit = SystemParamterUtil.getPublicCurrentUnit(companyId);

        // Held in a RefObject so the lambdas below can capture it. Example: parameter "2", company
        // 100, cost company 200 gives 100; any other parameter value gives 200; if the chosen id
        // is null, no use-organization is set on the picker.
        final RefObject<Long> userOrg = new RefObject<>();
        if ("2".equals(publicCurrentUnit)) {
            userOrg.setValue(companyId);
        } else {
            userOrg.setValue(costCompanyId);
        }

        // The unified picker is filtered only when the bill-level type is the customer or supplier
        // type; that type string itself is then passed as the base data key for the organization
        // filter.
        if (billPayerType != null && (StringUtils.equals(billPayerType.toString(), PayerTypeEnum.CUSTOMER.getType()) || StringUtils.equals(billPayerType.toString(), PayerTypeEnum.SUPPLIER.getType()))) {
            if (payerF7 != null) {
                // Starts with enabled records only; the organization range filter is ANDed on only
                // when the chosen organization id is known, so with no id every enabled record of
                // that type is listed.
                final QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter orgfilter = null;
                if ("2".equals(publicCurrentUnit)) {
                    if (companyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(billPayerType.toString(), companyId);
                    }
                } else {
                    if (costCompanyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(billPayerType.toString(), costCompanyId);
                    }

                }
                if (orgfilter != null) {
                    finalFilter.and(orgfilter);
                }
                payerF7.addBeforeF7SelectListener(event -> {
                    ListShowParameter payerF7Param = (ListShowParameter) event.getFormShowParameter();
                    if (userOrg.getValue() != null) {
                        payerF7Param.setUseOrgId(userOrg.getValue());
                    }
                    // Clearing first drops any list filters already on the show parameter, so the
                    // picker shows exactly the enabled-plus-organization filter built above.
                    payerF7Param.getListFilterParameter().getQFilters().clear();
                    payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
                });
            }
        }

        // The supplier and customer pickers follow the account-level type instead; they repeat the
        // same filter construction with a fixed supplier or customer key, and at most one of the
        // two blocks runs because the type can match only one.
        if (accountPayerType != null && StringUtils.equals(accountPayerType.toString(), PayerTypeEnum.SUPPLIER.getType())) {
            if (supplierF7 != null) {
                QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter orgfilter = null;
                if ("2".equals(publicCurrentUnit)) {
                    if (companyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.SUPPLIER.getType(), companyId);
                    }
                } else {
                    if (costCompanyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.SUPPLIER.getType(), costCompanyId);
                    }
                }
                if (orgfilter != null) {
                    finalFilter.and(orgfilter);
                }

                supplierF7.addBeforeF7SelectListener(event -> {
                    ListShowParameter payerF7Param = (ListShowParameter) event.getFormShowParameter();
                    payerF7Param.getListFilterParameter().getQFilters().clear();
                    if (userOrg.getValue() != null) {
                        payerF7Param.setUseOrgId(userOrg.getValue());
                    }
                    payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
                });
            }
        }

        if (accountPayerType != null && StringUtils.equals(accountPayerType.toString(), PayerTypeEnum.CUSTOMER.getType())) {
            if (customerF7 != null) {
                QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
                QFilter orgfilter = null;
                if ("2".equals(publicCurrentUnit)) {
                    if (companyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.CUSTOMER.getType(), companyId);
                    }
                } else {
                    if (costCompanyId != null) {
                        orgfilter = BaseDataServiceHelper.getBaseDataFilter(PayerTypeEnum.CUSTOMER.getType(), costCompanyId);
                    }
                }

                if (orgfilter != null) {
                    finalFilter.and(orgfilter);
                }
                customerF7.addBeforeF7SelectListener(event -> {
                    ListShowParameter payerF7Param = (ListShowParameter) event.getFormShowParameter();
                    payerF7Param.getListFilterParameter().getQFilters().clear();
                    if (userOrg.getValue() != null) {
                        payerF7Param.setUseOrgId(userOrg.getValue());
                    }
                    payerF7Param.getListFilterParameter().getQFilters().add(finalFilter);
                });
            }
        }
    }
}
