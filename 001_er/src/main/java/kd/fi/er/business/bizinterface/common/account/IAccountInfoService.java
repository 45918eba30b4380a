/*
 * Default methods that a bill form plugin calls to manage the "accountentry" payment rows. They
 * register F7 listeners on the payer, account currency and pay mode fields, fill defaults into new
 * rows, and cascade updates when the payer or account currency changes. Most methods read the
 * company's setting from SystemParamterUtil.isgetaccountcurrency and treat "0" as the default when
 * no company is set. When the setting is "1", the account currency follows the payer's CURRENCY;
 * otherwise it follows the bill's "currency" field. All writes go to the view's model by row
 * index, and some writes are wrapped in beginInit/endInit so they are applied as initialization
 * rather than as ordinary edits.
 */
package kd.fi.er.business.bizinterface.common.account;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 打款信息服务
 */
public interface IAccountInfoService {
    /**
     * 打款信息付款方F7过滤
     *
     * @param view
     */
    default void setAccountFieldF7(IFormView view) {
        // The listener reads applier each time the F7 opens, not when it is registered, so a later
        // change of applier still changes the filter.
        IDataModel model = view.getModel();
        BasedataEdit payerF7 = (BasedataEdit) view.getControl("payer");

        // Forms without a payer control skip the listener.
        if (payerF7 != null) {
            payerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                DynamicObject applier = (DynamicObject) model.getValue("applier");
                // The payee list is filtered by the current applier and by the reimburser ids that
                // CoreBaseBillServiceHelper collects from the view.
                CoreBaseBillServiceHelper.setPayeeF7Filter((ListShowParameter) beforeF7SelectEvent.getFormShowParameter(), applier, CoreBaseBillServiceHelper.getMultiReimburserIdCollection(view));
            });
        }
    }

    /**
     * 打款币种、结算方式F7禁止多选
     *
     * @param view
     */
    default void setAccountFieldMultiSelect(IFormView view) {

        // The listener forces single selection each time the lookup opens; a missing control is
        // skipped.
        BasedataEdit accountcurrencyF7 = (BasedataEdit) view.getControl("accountcurrency");
        if (accountcurrencyF7 != null) {
            accountcurrencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }

        // Pay mode gets the same single-select rule, checked separately because either control may
        // be absent.
        BasedataEdit payModeF7 = (BasedataEdit) view.getControl("paymode");
        if (payModeF7 != null) {
            payModeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setMultiSelect(Boolean.FALSE);
            });
        }
    }

    /**
     * 打款信息字段默认值设置
     *
     * @param view
     * @param e
     */
    default void setDefaultValue(IFormView view, AfterAddRowEventArgs e) {
        IDataModel model = view.getModel();

        // For the added rows, the account currency change is re-triggered first, and then
        // PayeeServiceHelper applies its default currency.
        forceAccountCurrencyChane(view, e);
        PayeeServiceHelper.defualtCurrencySetting(e, model, view);

        // Only forms that declare acccostcompany get it; each added row copies the header
        // costcompany, so two rows added together both get the same company.
        if (model.getProperty("acccostcompany") != null) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
            }
        }
    }

    /**
     * 填充首个打款信息
     *
     * @param view
     */
    default void setFirstAccountInfo(IFormView view) {

    }

    /**
     * 打款币种变化事件
     *
     * @param view
     * @param e
     */
    default void accontCurrencyChange(IFormView view, PropertyChangedArgs e) {
        // Only the first change record is used, so its new currency and row index drive every
        // write below.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();

        IDataModel model = view.getModel();
        // 刷新汇率
        Map<String, Object> exchangeRateMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view, (DynamicObject) propValue,
                model.getDataEntity(), 3);
        // A missing rate falls back to 1 and a missing quote type to "0", so later writes never
        // receive null.
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateMap.get("exchangeRate"), BigDecimal.ONE);

        String accQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateMap.get("quoteType"), "0");

        // The quote type is written only when the form declares accquotetype.
        if (model.getProperty("accquotetype") != null) {
            model.setValue("accquotetype", accQuoteType, rowIndex);
        }

        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // 按打款币种获取且只有一条打款信息时，默认打款金额
        if ("1".equals(isgetaccountcurrency) && model.getEntryRowCount("accountentry") == 1) {
            // 打款金额为0时取默认金额
            if (BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("receiveamount", rowIndex)) == 0) {
                // The default amount is taken only when the setting is "1", there is exactly one
                // account row, and its receiveamount is zero, so an amount the user typed is never
                // overwritten.
                BigDecimal encashAmount = AmountChangeUtil.getCashAmount(model);
                // The amount is set inside beginInit/endInit, and updateView then refreshes the
                // field on screen.
                model.beginInit();
                model.setValue("receiveamount", encashAmount, rowIndex);
                model.endInit();
                view.updateView("receiveamount", rowIndex);
            }
        }
        // The rate is written last and outside init, as an ordinary edit, whether or not the
        // amount branch ran.
        model.setValue("accexchangerate", exchangeRate, rowIndex);
    }

    /**
     * 根据付款方更新打款币种
     *
     * @param view
     * @param payer
     * @param rowIndex
     */
    default void setAccountCurrencyByPayer(IFormView view, DynamicObject payer, int rowIndex) {
        IDataModel model = view.getModel();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // 付款方无币种时清空打款币种及金额
        if ("1".equals(isgetaccountcurrency) && payer != null && payer.getDynamicObject("CURRENCY") == null) {
            // Currency, quote type and rate are cleared as initialization, while the two amounts
            // below are zeroed as ordinary edits; updateView then refreshes the three fields set
            // during init.
            model.beginInit();
            model.setValue("accountcurrency", null, rowIndex);
            model.setValue("accquotetype", "0", rowIndex);
            model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
            model.endInit();
            model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
            model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
            ErCommonUtils.updateView(view, rowIndex, new String[]{"accexchangerate", "accountcurrency", "accquotetype"});
        }
    }

    /**
     * 根据单据币种更新打款币种
     *
     * @param view
     */
    default void setAccountCurrencyByIsCurrency(IFormView view) {
        IDataModel model = view.getModel();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        // 不按打款币种获取时，打款币种取单据币种
        if ("0".equals(isgetaccountcurrency)) {
            Object currency = ErCommonUtils.getPk(model.getValue("currency"));
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            // Entities that do not declare accountentry are skipped.
            if (properties.containsKey("accountentry")) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("accountentry");
                if (entryEntity != null && entryEntity.size() > 0) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        model.setValue("accountcurrency", currency, i);
                    }
                }
            }
        }
    }

    /**
     * 根据付款方填充打款信息
     *
     * @param view
     * @param payer
     * @param rowIndex
     */
    default void setAccountInfoByPayer(IFormView view, DynamicObject payer, int rowIndex) {
        IDataModel model = view.getModel();
        // payername is written on every call, and is null when payer is null.
        model.setValue("payername", payer == null ? null : payer.get("outpayer"), rowIndex);

        DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
        if (payMode != null) {
            String settlementtype = payMode.getString("settlementtype");
            // 结算类型为0时不设置
            if ("0".equals(settlementtype)) {
                return;
            }
        }
        model.setValue("payeraccount02", payer == null ? null : payer.get("payeraccount02"), rowIndex);
        model.setValue("payeraccount", payer == null ? null : payer.get("payeraccount"), rowIndex);
        model.setValue("payeraccount01", payer == null ? null : payer.get("payeraccount01"), rowIndex);
        model.setValue("payeraccountname", payer == null ? null : payer.get("payeraccountname"), rowIndex);
        // With a payer, the bank is stored by primary key and the currency is chosen by the
        // company setting; without one, only payerbank is cleared and accountcurrency is left as
        // it was.
        if (payer != null) {
            model.setValue("payerbank", ErCommonUtils.getPk(payer.get("payerbank")), rowIndex);

            String isgetaccountcurrency = "0";
            if (model.getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                model.setValue("accountcurrency", ErCommonUtils.getPk(payer.getDynamicObject("CURRENCY")), rowIndex);
            } else {
                model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), rowIndex);
            }
        } else {
            model.setValue("payerbank", null, rowIndex);
        }
    }

    /**
     * 共享模式下多行打款信息时可编辑打款金额
     *
     * @param view
     */
    default void enableOrireceiveAmount(IFormView view) {
        IDataModel model = view.getModel();
        int accountIndex = model.getEntryRowCount("accountentry");
        // Rows are enabled only in shared service mode with two or more account rows; nothing is
        // disabled in the other cases.
        if (CommonServiceHelper.isSSC(view) && accountIndex > 1) {
            for (int i = 0; i < accountIndex; i++) {
                view.setEnable(true, i, "orireceiveamount");
            }
        }
    }

    /**
     * 强制触发打款币种变化
     *
     * @param view
     * @param e
     */
    default void forceAccountCurrencyChane(IFormView view, AfterAddRowEventArgs e) {
        IDataModel model = view.getModel();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }

        boolean iscurrency = (Boolean) model.getValue("iscurrency");
        // The re-trigger happens only when the setting is "1" and iscurrency is true.
        if ("1".equals(isgetaccountcurrency) && iscurrency) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                int rowIndex = row.getRowIndex();
                // The current currency is read, cleared during init, and then set back as an
                // ordinary edit. For example, a row holding currency X goes silently to null and
                // then back to X, so the model sees a real change to X even though the value ends
                // up the same.
                DynamicObject accountcurrency = (DynamicObject) model.getValue("accountcurrency", rowIndex);
                model.beginInit();
                model.setValue("accountcurrency", null, rowIndex);
                model.endInit();
                model.setValue("accountcurrency", accountcurrency, rowIndex);
            }
        }
    }

    /**
     * 初始化打款信息分录行
     *
     * @param view
     */
    default void initAccountEntry(IFormView view) {
        IDataModel model = view.getModel();
        int accRowCount = model.getEntryRowCount("accountentry");
        String billStatus = (String) model.getValue("billstatus");
        // A single blank row is created only when there are no rows and billstatus is "A" or "D".
        if (accRowCount == 0 && (StringUtils.equals("A", billStatus)
                || StringUtils.equals("D", billStatus))) {
            model.createNewEntryRow("accountentry");
        }
    }

    default void setVisibleofAccountFields(IFormView view){

    }
}
