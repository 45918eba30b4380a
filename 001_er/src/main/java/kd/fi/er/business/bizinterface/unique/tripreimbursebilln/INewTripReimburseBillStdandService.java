/*
 * Default helpers for a trip reimbursement form that derive trip row values from other fields and
 * from company system parameters. They fill a trip row's area from its destination city or
 * country, fill each expense row's standard currency, and fill trip days from the dates. They also
 * copy trip-standard control flags into hidden fields and compute exchange rates and
 * standard-currency amounts. Methods take "index" as the tripentry row and "i" or "row" as the
 * expense row beneath it. The rates and quote types written by calStdexchangerate and
 * calOriStdexchangerate are read by calCurControlAmt and calEntryAppAmountStd, so the rate methods
 * must run first.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang3.ObjectUtils;

public interface INewTripReimburseBillStdandService {

    Log log = LogFactory.getLog(INewTripReimburseBillStdandService.class);

    /**
     * 行程变更时，联动修改所属地区
     */
    default void tripToChange(IFormView view, DynamicObject valueObj, int index) {
        DynamicObject tripAreaObj;
        DynamicObject to = valueObj;
        if (to == null) {
            return;
        }
        IDataModel model = view.getModel();
        // The cast assumes the city's primary key is a Long.
        Long toCityId = (Long) to.getPkValue();
        Long countryId = (Long) valueObj.get("country.id");
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, EntityType> allEntitys = dataEntityType.getAllEntities();
        EntityType tripType = allEntitys.get("tripentry");
        BasedataProp asstActProp = (BasedataProp) tripType.getProperty("tripentryarea");
        String orgProp = asstActProp.getOrgProp();
        // The area field is filtered by an org field; when none is declared, the row's area is
        // left as it was.
        if (orgProp == null) {
            return;
        }
        IErTripStdService service = new ErTripStdServiceImp();
        // The city mapping is tried first, then the country, then the area is cleared. For
        // example, a city with no mapping in a country that has one gets the country's area.
        tripAreaObj = service.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(model.getValue(orgProp)));
        if (tripAreaObj != null) {
            model.setValue("tripentryarea", tripAreaObj.getPkValue(), index);
        } else {
            tripAreaObj = service.getTripAreaByCountryIdAndCompanyId(countryId, ErCommonUtils.getPk(model.getValue(orgProp)));
            if (tripAreaObj != null) {
                Long areaId = ErCommonUtils.getPk(tripAreaObj);
                model.setValue("tripentryarea", areaId, index);
            } else {
                model.setValue("tripentryarea", null, index);
            }
        }
    }

    default void setStdentryCurrency(IDataModel model, int row, int index) {
        // With parameter TravelCurrencyControl set to "1", the standard currency simply copies the
        // entry currency and is left unchanged when that is empty; otherwise it comes from the
        // destination country's currency settings for the company.
        if ("1".equals(ErStdConfig.get("TravelCurrencyControl"))) {
            Object value = model.getValue("entrycurrency", row, index);
            if (value != null) {
                model.setValue("stdentrycurrency", value, row, index);
            }
        } else {
            DynamicObject to = (DynamicObject) model.getValue("to", index);
            if (to == null) {
                return;
            }
            Object countryId = to.get("country.id");
            DynamicObject compay = (DynamicObject) model.getValue("company");
            Long orgId = ErCommonUtils.getPk(compay);
            DynamicObject set = TripStandControlUtils.getStdCurrencySet(countryId, orgId);
            DynamicObject stdentrycurrency = null;
            // A row of -1 means every expense row the model reports for entryentity; any other
            // value updates just that row.
            if (row != -1) {
                stdentrycurrency = getEntryCurrency(model, set, row, index);
                model.setValue("stdentrycurrency", stdentrycurrency, row, index);
            } else {
                int count = model.getEntryRowCount("entryentity");
                for (int i = 0; i < count; i++) {
                    if (row == -1 || row == i) {
                        stdentrycurrency = getEntryCurrency(model, set, i, index);
                        model.setValue("stdentrycurrency", stdentrycurrency, i, index);
                    }
                }
            }
        }
    }

    default DynamicObject getEntryCurrency(IDataModel model, DynamicObject set, int rowIndex, int index) {
        // The bill's own currency is the fallback used when there is no settings record or no
        // matching expense item.
        DynamicObject stdentrycurrency = (DynamicObject) model.getValue("currency");
        if (set == null) {
            return stdentrycurrency;
        }
        if (set.getBoolean("applytoall")) {
            stdentrycurrency = (DynamicObject) set.get("currency");
        } else {
            DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex, index);
            // The first settings line whose expense item key equals the row's expense item key
            // wins. For example, a row with item 10 takes the entry currency of the line for item
            // 10.
            DynamicObject entry = set.getDynamicObjectCollection("entry").stream().filter(m -> Objects.equals(ErCommonUtils.getPk(expenseItem), ErCommonUtils.getPk(m.get("expenseitem")))).findFirst().orElse(null);
            if (entry != null) {
                stdentrycurrency = (DynamicObject) entry.get("entrycurrency");
            }

        }
        return stdentrycurrency;
    }

    /**
     * 行程日期变更时，联动修改天数
     */
    default void tripDateChange(IFormView view, int index) {
        IDataModel model = view.getModel();
        Date startDate = (Date) model.getValue("startdate", index);
        Date endDate = (Date) model.getValue("enddate", index);
        // The computed day count replaces tripday whenever either date changes.
        Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
        model.setValue("tripday", tripDays, index);
        // The occurrence date is filled from the start date only when it is empty, so a value the
        // user entered is kept.
        if (startDate != null && model.getValue("triphappendate", index) == null) {
            model.setValue("triphappendate", startDate, index);
        }
    }

    default void seTripControlParamter(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getValue("company") == null) {
            return;
        }
        final Object pkValue = ((DynamicObject) model.getValue("company")).getPkValue();
        // Control is on only when trip standards are enabled and the control level is not
        // NO_CONTROL; the company key is parsed through toString, so it must be numeric.
        boolean isControl = SystemParamterUtil.isEnableTripStandard(Long.parseLong(pkValue.toString())) && (SystemParamterUtil.getTripStandardControlLevel(Long.parseLong(pkValue.toString())) != ControlMethodEnum.NO_CONTROL);
        model.setValue("istripcontrol", isControl);
        if (isControl) {
            // Only sets triparea as mandatory; nothing here clears that when control is off.
            FieldEdit editor = view.getControl("triparea");
            editor.setMustInput(true);
        }
    }

    default void setTripDateControl(IFormView view) {

    }

    default void setStdControlSystemParam(IDataModel model) {
        // The data-changed flag is saved here and restored at the end, so writing these derived
        // flags does not mark the bill as edited.
        boolean dataChange = model.getDataChanged();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        boolean isOpenTripStd = SystemParamterUtil.isEnableTripStandard(companyId);
        boolean isOpenHighSeasonTripStd = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        ControlMethodEnum accStdCtrlEnum = SystemParamterUtil.getTripStandardControlLevel(companyId);
        ControlMethodEnum vhcStdCtrlEnum = SystemParamterUtil.getVehicleStdControlLevel(companyId);
        log.info("住宿补助控制级别: " + accStdCtrlEnum + ", 交通工具控制级别: " + vhcStdCtrlEnum);
        // Any level other than NO_CONTROL sets the flag to true.
        if (ControlMethodEnum.NO_CONTROL == accStdCtrlEnum) {
            model.setValue("tripstandcon", Boolean.FALSE);
        } else {
            model.setValue("tripstandcon", Boolean.TRUE);
        }
        if (ControlMethodEnum.NO_CONTROL == vhcStdCtrlEnum) {
            model.setValue("isnoctrltripvhcctrlv", Boolean.FALSE);
        } else {
            model.setValue("isnoctrltripvhcctrlv", Boolean.TRUE);
        }
        model.setValue("isopentripstd", isOpenTripStd);
        model.setValue("isopenhighseasontripstd", isOpenHighSeasonTripStd);
        // 多人差旅标准控制方式
        String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
        log.info(String.format(ResManager.loadKDString("订单号：%1$s，启用差旅标准：%2$s，住宿补助控制级别：%3$s，交通工具控制级别：%4$s，启用旺季差旅标准：%5$s，多出差人：%6$s。", "AbstractTripStdCtrlPlugin_11", "fi-er-formplugin", new Object[0]),
                model.getValue("billno"), isOpenTripStd, accStdCtrlEnum.getValue(), vhcStdCtrlEnum.getValue(), isOpenHighSeasonTripStd, mulTraStdCtrType));
        model.setValue("trippartneraccstdtype", mulTraStdCtrType);
        model.setDataChanged(dataChange);
    }

    /**
     * 计算标准交易汇率值
     */
    default void calStdexchangerate(IDataModel model, Object oldValue, Object newValue, int i, int index) {
        if (newValue == null) {
            // A cleared currency puts the old value back into stdentrycurrency.
            newValue = newValue == null ? oldValue : newValue;
            model.setValue("stdentrycurrency", newValue, i, index);
        } else {
            DynamicObject tripEntry = model.getEntryEntity("tripentry").get(index);
            // The rate is looked up with the tripentry row as context and converts from the bill
            // currency to the new standard currency.
            Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(newValue), model, tripEntry, 5);
            // A missing quote type becomes "0" and a missing rate becomes 1, so the later amount
            // step always has values to read.
            String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            // The quote type is written only when the form defines that property.
            if (model.getProperty("stdexpquotetype") != null) {
                model.setValue("stdexpquotetype", quoteType, i, index);
            }
            model.setValue("stdexchangerate", exchangeRate, i, index);
        }
    }

    default void calOriStdexchangerate(IDataModel model, int i, int index) {
        DynamicObject enterCurrency = (DynamicObject) model.getValue("entrycurrency", i, index);
        DynamicObject stdEntryCurrency = (DynamicObject) model.getValue("stdentrycurrency", i, index);
        // Both the entry currency and the standard currency are required; when either is missing,
        // the stored rate is left as it was.
        if (enterCurrency == null || stdEntryCurrency == null) {
            return;
        } else {
            DynamicObject companyDO = (DynamicObject) model.getValue("company");
            DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
            DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
            // The rate from entry currency to standard currency comes from the company and
            // cost-company system parameters, dated by the bill's bizdate.
            Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyDO, costCompany, ErCommonUtils.getPk(enterCurrency), ErCommonUtils.getPk(stdEntryCurrency), model.getEntryEntity("tripentry").get(index), model.getValue("bizdate"), 5);
            String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            if (model.getProperty("oristdquotetype") != null) {
                model.setValue("oristdquotetype", quoteType, i, index);
            }
            model.setValue("oristdexchangerate", exchangeRate, i, index);
        }
    }

    /**
     * 重新计算标准币申请金额
     */
    default void calEntryAppAmountStd(IDataModel model, int i, int index) {
        DynamicObject enterCurrency = (DynamicObject) model.getValue("entrycurrency", i, index);
        DynamicObject stdCurrency = (DynamicObject) model.getValue("stdentrycurrency", i, index);
        BigDecimal orientryappamount = (BigDecimal) model.getValue("orientryappamount", i, index);
        if (enterCurrency == null || stdCurrency == null) {
            return;
        } else {
            // Converts orientryappamount into entryappamountstd with the rate and quote type from
            // calOriStdexchangerate, rounded to the standard currency's amtprecision.
            AmountUtils.refreshTarAmount(model, orientryappamount, "entryappamountstd", stdCurrency.getInt("amtprecision"), "oristdexchangerate", "oristdquotetype", i, index);
        }
    }

    /**
     * 重新计算标准金额
     */
    default void calCurControlAmt(IDataModel model, int i, int index) {
        DynamicObject stdCurrency = (DynamicObject) model.getValue("stdentrycurrency", i, index);
        BigDecimal controlAmt = (BigDecimal) model.getValue("controlamt", i, index);
        if (stdCurrency == null) {
            return;
        }
        // Converts controlamt into curcontrolamt with the rate and quote type from
        // calStdexchangerate, rounded to the standard currency's precision; without a standard
        // currency nothing is recalculated.
        AmountUtils.refreshTarAmount(model, controlAmt, "curcontrolamt", stdCurrency.getInt("amtprecision"), "stdexchangerate", "stdexpquotetype", i, index);
    }
}
