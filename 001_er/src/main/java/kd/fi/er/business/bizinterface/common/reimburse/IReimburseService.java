/*
 * Provides default helpers that reimburse bill forms share. One fills in the description only when
 * it is empty. One formats an entry amount in the bill currency for the current user. Two others
 * look up the loan check type configured for the bill's company: one writes it to the model and
 * the other returns it.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang.StringUtils;

public interface IReimburseService {

    Log log = LogFactory.getLog(IReimburseService.class);

    /**
     * The automatic description is written only while the field is empty, so text the user typed
     * is kept.
     */
    default void setDiscription(IFormView view) {
        IDataModel model = view.getModel();
        if (StringUtils.isEmpty((String) model.getValue("description"))) {
            ErTripReimAutoWriteDescription.setDiscription(view);
        }
    }

    /**
     * Returns "" when the bill has no currency. Otherwise it formats the BigDecimal in
     * propertyName at row tripIndex, using the current user's formatting settings and the bill
     * currency.
     */
    default String getAmountFormatStrByCurrency(IDataModel model, String propertyName, int tripIndex) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject companyCurrencyDO = bill.getDynamicObject("currency");
        if (companyCurrencyDO != null) {
            CurrencyBO currencyBO = new CurrencyBO((Long) companyCurrencyDO.getPkValue());

            // The request context holds the user id as a string, so it is parsed into a Long here.
            return AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyBO,
                    (BigDecimal) model.getValue(propertyName, tripIndex));
        }

        return "";
    }

    default void setLoanCheckType(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        // With no company there is nothing to look up, so loanchecktype keeps its current value.
        if (company == null) {
            log.info(getClass().getName() + "->got company is null!");
            return;
        }
        Long companyid = (Long) company.getPkValue();
        Object loanCheckType = ErCommonUtils.getLoanCheckType(companyid);
        // A company with no configured loan check type falls back to "1".
        String loanType = loanCheckType == null ? "1" : loanCheckType.toString();

        // The changed flag is saved and restored so that writing this derived value does not by
        // itself leave the model marked as changed.
        boolean ischanged = model.getDataChanged();
        model.setValue("loanchecktype", loanType);
        model.setDataChanged(ischanged);
    }

    /**
     * get the loan check type
     */
    default String getLoanCheckType(IDataModel model) {
        // Performs the same lookup as setLoanCheckType but only returns the result: "" when there
        // is no company and "1" when the company has no setting.
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            log.warn(getClass().getName() + "->got company is null!");
            return "";
        }
        Long companyid = (Long) company.getPkValue();
        Object loanCheckType = ErCommonUtils.getLoanCheckType(companyid);
        String loanType = loanCheckType == null ? "1" : loanCheckType.toString();
        return loanType;
    }

}
