/*
 * Static helpers behind the contract bill (er_contractbill) desktop and mobile forms, its list
 * plugins and its data import. The form helpers read and write fields on an IDataModel by key.
 * They derive tax, net, local-currency and write-off amounts row by row, and then roll them up
 * into header totals. The import handlers validate a map of parsed values and fill it in place,
 * returning a message on the first failure or null when it passes; handleHeadDataForContractBill
 * must run before handleExpEntryDataForContractBill, because the second reads the changerate and
 * quotetype the first stores in the map. Other helpers check selected list rows before a push,
 * merge or stakeholder change, freeze and unfreeze bills, sync contract attachments, and switch
 * card-entry visibility on mobile pages.
 */
package kd.fi.er.business.pub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.model.EntityInfo;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class ContractUtil {

    /**
     * Shared logger. It records the local-amount inputs of each imported plan row and each
     * contract attachment that synAttachment deletes.
     */
    private static Log logger = LogFactory.getLog(ContractUtil.class);
    /**
     * Static DAO that froze and unFroze recreate for er_contractbill on every call before they
     * query. No other member reads it, so it carries nothing from one call to the next.
     */
    private static ErDaoOrmImpl dao;
    /**
     * Selection list for setTel and setLinkman: the party id and the contact person and phone of
     * its linkman entry. Those queries add a default-linkman filter, so only the default contact
     * comes back.
     */
    public static final String CONTACT_SELECT_FIELD = "id,entry_linkman.contactperson,entry_linkman.phone";
    /**
     * Header fields that checkMultiPublicReim loads for each selected contract, so that every row
     * can be compared with the first one.
     */
    public static final String CONTRACT_HEAD_FIELD="applier,costcompany,iscurrency,partbtype,partb, company";
    private final static String EXPENSEITEM_ID = "expenseitem.id";
    /**
     * Marker that synAttachment searches for inside an attachment uid. Only attachments whose uid
     * contains it are renamed or removed during sync; other attachments on the bill are left
     * alone.
     */
    public static final String UID_PREFIX_CONTRACT = "contract";

    /**
     * Operation-key patterns that isFrozenOp tests with Matcher.find. The leading "^" anchors each
     * one to the start of the key, so any key that begins with "push" or "invalid" matches.
     */
    private static Set<String> frozenOPs = new HashSet<String>() {
        {
            add("^push");
            add("^invalid");
        }
    };

    /**
     * Scale used when a percentage rate is divided by DIVISIOR, and the fallback amount precision
     * in refreshExpTaxAmount when a row has no entry currency.
     */
    public static final int PRECISION = 4;
    /**
     * Turns a percentage into a fraction: 13 / 100 = 0.1300 at PRECISION.
     */
    public static final long DIVISIOR = 100L;

    /**
     * 刷新费用明细税额、不含税金额及申请可核销金额
     *
     * @param model
     * @param view
     * @param rowIndex
     */
    public static void refreshExpTaxAmount(IDataModel model, IFormView view, int rowIndex,
                                           Boolean needRecalculate) {
        // 计算税额
        int precision = PRECISION;
        // Tax is rounded to the row's entry-currency precision (amtprecision). When the row has no
        // currency, the 4 of PRECISION is used instead.
        DynamicObject expenseCurrencyDO =
                (DynamicObject) model.getValue("entrycurrency", rowIndex);
        if (expenseCurrencyDO != null) {
            precision = expenseCurrencyDO.getInt("amtprecision");
        }
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        // The row's tax rate is a percentage and must be filled in, because divide is called on it
        // straight away. It is turned into a fraction with four decimals, so 13 becomes 0.1300.
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);

        taxRate = taxRate.divide(BigDecimal.valueOf(DIVISIOR), PRECISION, RoundingMode.HALF_EVEN);
        BigDecimal expTaxAmount;
        if (needRecalculate) {
            // Tax is taken out of the gross amount as amount × rate / (1 + rate). For example,
            // 113.00 at 0.1300 gives 14.69 / 1.13 = 13.00 at precision 2. needRecalculate must not
            // be null, because it is unboxed here.
            expTaxAmount = expAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate),
                    precision, RoundingMode.HALF_EVEN);

        } else {
            // When no recalculation is asked for, the tax already on the row is kept, and only the
            // fields derived from it below are refreshed.
            expTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        }
        // 设置合同税额
        model.setValue("taxamount", expTaxAmount, rowIndex);
        // Net amount is gross minus tax, so 113.00 − 13.00 = 100.00.
        model.setValue("orientryamount", expAmount.subtract(expTaxAmount), rowIndex);

        String changetype = (String) model.getValue("changetype");
        BigDecimal actaxamount;
        BigDecimal acorientryamount;
        // For any change type other than "B", the approvable tax and net add the row's change
        // amounts and its original contract figures. For "B" they are just the tax and net
        // computed above.
        if (!"B".equals(changetype)) {
            BigDecimal changetaxamount = (BigDecimal) model.getValue("changetaxamount", rowIndex);
            BigDecimal entrycontracttax = (BigDecimal) model.getValue("orientrycontracttax", rowIndex);
            BigDecimal entrycontractamount = (BigDecimal) model.getValue("entrycontractamount", rowIndex);
            BigDecimal changeorientryamount = (BigDecimal) model.getValue("changeorientryamount", rowIndex);

            actaxamount = expTaxAmount.add(changetaxamount).add(entrycontracttax);
            // Example: net 100, change net 10, contract amount 200 and contract tax 20 give
            // acorientryamount 100 + 10 + 200 − 20 = 290. The matching actaxamount is tax + change
            // tax + contract tax.
            acorientryamount = expAmount.subtract(expTaxAmount).add(changeorientryamount).add(entrycontractamount).subtract(entrycontracttax);

        } else {
            actaxamount = expTaxAmount;
            acorientryamount = expAmount.subtract(expTaxAmount);
        }

        // 设置申请可核销税额，不含税金额
        model.setValue("actaxamount", actaxamount, rowIndex);
        model.setValue("acorientryamount", acorientryamount, rowIndex);

    }

    /**
     * 框架合同变动
     *
     * @param model
     * @param view
     * @param newValueBoolean
     */
    @SdkDeprecated
    public static void setFrameworkcontractChange(IDataModel model, IFormView view,
                                                  Boolean newValueBoolean) {
        // Both advanced containers are fetched before the branch, because both branches collapse
        // or expand them.
        AdvContainer advconap311 = (AdvContainer)view.getControl("advconap311");
        AdvContainer advconap3 = (AdvContainer)view.getControl("advconap3");
        if (newValueBoolean) {
            // 清除费用明细所有行
            DynamicObjectCollection expenseentryentity =
                    model.getEntryEntity("expenseentryentity");
            // Row indexes are each row's seq minus one. They match the row positions only while
            // seq numbers run 1, 2, 3 without gaps.
            int[] indexArr = new int[expenseentryentity.size()];
            for (int i = 0; i < expenseentryentity.size(); i++) {
                indexArr[i] = expenseentryentity.get(i).getInt("seq") - 1;
            }
            model.deleteEntryRows("expenseentryentity", indexArr);
            view.updateView("expenseentryentity");
            // The header amounts are cleared inside beginInit/endInit, so advconap311 is refreshed
            // by hand afterwards.
            model.beginInit();
            model.setValue("contractamount", null);
            model.setValue("oriapplyamount", null);
            model.setValue("originalamount", null);
            model.setValue("orinotpayamount", null);
            model.setValue("changeamount", null);
            model.setValue("billtaxrate", null);
            model.endInit();
            view.updateView("advconap311");
            // Once the bill is a framework contract, the plan sections are hidden and currency and
            // rate are no longer required. The else branch reverses this and also makes the
            // expense grid mandatory.
            view.setVisible(false, "advconap3");
            view.setVisible(false, "advconap311");
            advconap311.setCollapse(true);
            advconap3.setCollapse(true);
            ((FieldEdit) view.getControl("contractcurrency")).setMustInput(false);
            ((FieldEdit) view.getControl("changerate")).setMustInput(false);
        } else {
            view.setVisible(true, "advconap3");
            view.setVisible(true, "advconap311");
            advconap311.setCollapse(false);
            advconap3.setCollapse(false);
            ((FieldEdit) view.getControl("contractcurrency")).setMustInput(true);
            ((FieldEdit) view.getControl("changerate")).setMustInput(true);
            ((EntryGrid) view.getControl("expenseentryentity")).setMustInput("expenseentryentity",
                    true);
        }
    }

    /**
     * 刷新费用明细原币金额、本位币金额、含税金额、不含税金额
     *
     * @param model
     * @param view
     * @param rowIndex
     */
    public static void refreshExpCurrAmount(IDataModel model, IFormView view, int rowIndex,
                                            Boolean iscalculate) {

        // 币种
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractcurrency");
        // The header currency sets the precision of local amounts. The contract currency goes to
        // refreshEnrtyExchangeRate together with the row object at rowIndex, in mode 0.
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Map<String, Object> changeMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view,
                expCurrency, model.getDataEntity(true)
                        .getDynamicObjectCollection("expenseentryentity").get(rowIndex), 0);

        // The quote type comes from the map the refresh returns and falls back to "0". The rate is
        // read from the row's exchangerate field and falls back to 1 when empty.
        String quoteType = ObjectUtils.defaultIfNull((String) changeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("exchangerate", rowIndex), BigDecimal.ONE);

        // Every local amount in this method is rounded to the header currency's precision, not the
        // entry currency's.
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));

        BigDecimal expAmount;

        // 按比例付款
        boolean ispaybyrata = (boolean) model.getValue("paybyrata");
        // For pay-by-ratio contracts, the gross amount is recomputed from contract amount ×
        // percent / 100. It is rounded to the header precision in the division. The writes are
        // grouped in beginInit/endInit, so each control is refreshed explicitly.
        if (ispaybyrata && iscalculate) {
            // 计划拆分含税金额（本币）
            BigDecimal prorataamount = (BigDecimal) model.getValue("prorataamount");
            // Example: prorataamount 10,000.00 × paypercent 30 / 100 = 3,000.00. The unreimbursed,
            // can-loan, unpaid and approvable balances are all reset to that new gross.
            expAmount = prorataamount.multiply((BigDecimal) model.getValue("paypercent", rowIndex))
                    .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);

            // 税额
            BigDecimal taxamount = (BigDecimal) model.getValue("taxamount", rowIndex);
            model.beginInit();
            model.setValue("expenseamount", expAmount, rowIndex);
            model.setValue("orgiexpebalanceamount", expAmount, rowIndex);
            model.setValue("canloanamount", expAmount, rowIndex);
            model.setValue("oriexpnotpayamount", expAmount, rowIndex);
            // Net is the new gross minus the tax already on the row. Tax itself is not recomputed
            // on this path.
            model.setValue("orientryamount", expAmount.subtract(taxamount), rowIndex);
            model.setValue("acexpeapproveamount", expAmount, rowIndex);
            model.endInit();
            view.updateView("expenseamount", rowIndex);
            view.updateView("orgiexpebalanceamount", rowIndex);
            view.updateView("canloanamount", rowIndex);
            view.updateView("oriexpnotpayamount", rowIndex);
            view.updateView("orientryamount", rowIndex);
            view.updateView("acexpeapproveamount", rowIndex);
        } else {
            // 含税金额
            expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        }

        // The local gross is converted with the row rate and quote type at header precision, on
        // both paths.
        BigDecimal currencyAmount =
                AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        model.setValue("currexpenseamount", currencyAmount, rowIndex);

        // 申请可核销原币金额
        BigDecimal acexpeapproveamount =
                (BigDecimal) model.getValue("acexpeapproveamount", rowIndex);
        // 申请可核销本位币金额
        BigDecimal acexpeapprovecurramount =
                AmountUtils.getCurrencyAmount(acexpeapproveamount, exchangeRate, precision, quoteType);
        // The approvable local amount is converted from the row's acexpeapproveamount. On the
        // pay-by-ratio path this was just set to the new gross, so both local figures then agree.
        model.setValue("acexpeapprovecurramount", acexpeapprovecurramount, rowIndex);

        // 如果开启源生代扣，则刷新代扣
        if (model.getProperty("withholdingtaxamount") != null) {
            // Withholding is refreshed only on forms that define withholdingtaxamount. It uses the
            // row's rate, entry currency and expquotetype fields.
            AmountUtils.refreshCurrAmount(model,
                    (BigDecimal) model.getValue("withholdingtaxamount", rowIndex),
                    "curwithholdingtaxamount", "exchangerate", "entrycurrency", "expquotetype",
                    rowIndex);
        }

    }

    /**
     * 刷新分录值
     *
     * @param model
     * @param value
     * @param propName
     */
    public static void refreshEntryValue(IDataModel model, Object value, String propName) {
        // Writes the same value into every expense row. If the form has no property named propName
        // nothing is written, and with zero rows the loop does nothing.
        int entryCount = model.getEntryRowCount("expenseentryentity");
        IDataEntityProperty prop = model.getProperty(propName);
        if (prop == null) {
            return;
        }
        for (int index = 0; index < entryCount; index++) {
            model.setValue(propName, value, index);
        }
    }

    /**
     * 设置汇率字段
     *
     * @param model
     * @param view
     * @param currency
     * @param changeRateProp
     * @param quoteTypeProp
     */
    public static void refreshExchangeRate(IDataModel model, IFormView view, DynamicObject currency,
                                           String changeRateProp, String quoteTypeProp) {
        // Mode 1 passes the whole bill, where refreshExpCurrAmount passes one row with mode 0. The
        // results go into header fields named by the caller.
        Map<String, Object> changeMap = AmountChangeUtil.refreshEnrtyExchangeRate(model, view,
                currency, model.getDataEntity(), 1);

        // A missing quote type becomes "0", and a missing rate becomes 1 below, so the header
        // fields are never left empty by this call.
        String quoteType = ObjectUtils.defaultIfNull((String) changeMap.get("quoteType"), "0");
        model.setValue(quoteTypeProp, quoteType);

        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) changeMap.get("exchangeRate"), BigDecimal.ONE);
        model.setValue(changeRateProp, exchangeRate);
    }

    /**
     * 刷新费用明细不含税金额、费用明细申请可核销不含税金额
     *
     * @param model
     * @param view
     * @param rowIndex
     */
    public static void refreshOriEntryAmount(IDataModel model, IFormView view, int rowIndex) {
        // 不含税金额=含税金额-税额
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        BigDecimal expTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        // Net is recomputed from the current gross and tax without touching the tax. This suits an
        // edit to the tax amount itself, where refreshExpTaxAmount would recalculate it.
        BigDecimal oriEntryAmount = expAmount.subtract(expTaxAmount);
        model.setValue("orientryamount", oriEntryAmount, rowIndex);

        // 计算申请可核销不含税金额
        String changetype = (String) model.getValue("changetype");
        BigDecimal acorientryamount;
        if ("B".equals(changetype)) {
            acorientryamount = oriEntryAmount;
        } else {
            BigDecimal changeorientryamount = (BigDecimal) model.getValue("changeorientryamount", rowIndex);
            BigDecimal entrycontracttax = (BigDecimal) model.getValue("orientrycontracttax", rowIndex);
            BigDecimal entrycontractamount = (BigDecimal) model.getValue("entrycontractamount", rowIndex);

            // Example with change type not "B": net 100, change net 10, contract amount 200,
            // contract tax 20 gives 290, the same rule as in refreshExpTaxAmount.
            acorientryamount = oriEntryAmount.add(changeorientryamount).add(entrycontractamount).subtract(entrycontracttax);
        }
        model.setValue("acorientryamount", acorientryamount, rowIndex);
    }

    /**
     * 刷新费用单价=合同金额/数量
     *
     * @param model
     * @param view
     * @param rowIndex
     */
    public static void refreshExpPriceWithTax(IDataModel model, IFormView view, int rowIndex) {
        // 单价=含税金额/数量
        BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        // The unit price is written only when the quantity is positive. An empty or zero quantity
        // leaves the old price in place.
        Integer num = (Integer) model.getValue("num", rowIndex);

        // Precision comes from the header currency. For example, 1,000.00 / 3 = 333.33 at
        // precision 2, rounded HALF_EVEN.
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");

        if (num != null && num > 0) {
            BigDecimal priceWithTax =
                    expAmount.divide(BigDecimal.valueOf(num), precision, RoundingMode.HALF_EVEN);
            model.setValue("exppricewithtax", priceWithTax, rowIndex);
        }

    }

    /**
     * 刷新申请金额
     *
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static void refreshHeadAmountByExpense(IDataModel model, IFormView view) {
        // 申请金额=费用明细分录含税金额合计
        DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");
        BigDecimal headAmount;
        if (entries != null && !entries.isEmpty()) {
            // Empty amounts count as zero. With no rows the header gets 0.
            headAmount = entries.stream()
                    .map(d -> d.get("expenseamount") == null ? BigDecimal.ZERO :
                            (BigDecimal) d.get("expenseamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            headAmount = BigDecimal.ZERO;
        }

        model.setValue("oriapplyamount", headAmount);
        // detailtype must be set, because equals is called on its value. Only bills of detail type
        // biztype_applybill also copy the total into contractamount.
        if(model.getValue("detailtype").equals("biztype_applybill")){
            model.setValue("contractamount", headAmount);
        }
    }

    /**
     * 刷新单据头开票金额
     *
     * @param model
     * @param view
     */

    public static void refreshBillTaxAmountByExpense(IDataModel model, IFormView view) {
        DynamicObjectCollection entries = model.getEntryEntity("expenseentryentity");
        // With no expense rows billtaxamount keeps its old value and is not reset to zero.
        if (entries != null && !entries.isEmpty()) {
            // 开票金额 = 费用明细分录税额合计
            BigDecimal billTaxAmount = entries.stream()
                    .map(d -> d.get("taxamount") == null ? BigDecimal.ZERO :
                            (BigDecimal) d.get("taxamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            model.setValue("billtaxamount", billTaxAmount);
        }
    }

    /**
     * 单据头的原币申请金额=费用明细原币不含税金额之和
     */
    @SdkDeprecated
    public static void refreshOriginalAmount(IDataModel model, IFormView view) {
        BigDecimal originalAmount = BigDecimal.ZERO;
        DynamicObjectCollection exps = model.getEntryEntity("expenseentryentity");
        // Each row's orientryamount must be filled in, because it is added without a null check.
        // The sum over all rows replaces originalamount.
        for (int index = 0; index < exps.size(); index++) {
            BigDecimal orientryAmount = (BigDecimal) model.getValue("orientryamount", index);
            originalAmount = originalAmount.add(orientryAmount);
        }
        model.setValue("originalamount", originalAmount);
    }

    /*
     * 刷新合同金额与开票金额
     *
     * @param model
     *
     * @param view
     */
    public static void refreshBillTaxAmount(IDataModel model, IFormView view) {
        // 可开票余额 B = A*（税率/100+税率）
        BigDecimal applyAmount = (BigDecimal) model.getValue("oriapplyamount");
        BigDecimal billTaxRate = (BigDecimal) model.getValue("billtaxrate");
        // The header rate must be filled in. It is turned into a fraction with four decimals.
        billTaxRate = billTaxRate.divide(BigDecimal.valueOf(DIVISIOR), PRECISION, RoundingMode.HALF_EVEN);

        // The rate is divided out first and then multiplied in. For example, 113 at 0.1300: 113 /
        // 1.13 = 100.0000, × 0.1300 = 13.00000000. The product is stored without rounding to the
        // currency precision.
        BigDecimal taxAmount = applyAmount
                .divide(BigDecimal.ONE.add(billTaxRate), PRECISION, RoundingMode.HALF_EVEN)
                .multiply(billTaxRate);
        // A zero rate leaves billtaxamount unchanged. A zero tax, from a zero rate or a zero
        // amount, makes originalamount equal to the full apply amount.
        if (billTaxRate.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("billtaxamount", taxAmount);
        }
        if (taxAmount.compareTo(BigDecimal.ZERO) == 0) {
            model.setValue("originalamount", applyAmount);
        }
    }

    /**
     * 设置单据头上的甲方，乙方，其他
     *
     * @param model
     * @param rowIndex
     * @param newPart
     */
    @Deprecated
    @SdkDeprecated
    public static void setHeadPart(IDataModel model, int rowIndex, Object newPart) {

        // rowIndex picks the role: row 0 is party A, row 1 is party B, and any other index
        // rebuilds partother from the party entry. newPart is used only for rows 0 and 1.
        DynamicObject part = (DynamicObject) newPart;
        if (rowIndex == 0) {
            // 设置甲方实体
            String partatypenew = (String) model.getValue("partytype", rowIndex);
            model.setValue("partatypenew", partatypenew);
            model.setValue("partanew", part);
            // partanew always holds the chosen party, but parta is filled only when the party type
            // is bos_org and is cleared otherwise.
            if ("bos_org".equals(partatypenew)) {
                model.setValue("parta", part);
            } else {
                model.setValue("parta", null);
            }

        } else if (rowIndex == 1) {
            // 设置乙方实体
            model.setValue("partbtype", model.getValue("partytype", rowIndex));
            model.setValue("partb", part);
        } else {
            // 除了第一行和第二行，其他就设置其他方
            DynamicObjectCollection parties = model.getEntryEntity("contractpartyentry");
            // Other parties start at the third row. With two rows or fewer, partother keeps its
            // previous value.
            if (parties == null || parties.size() <= 2) {
                return;
            }
            if (parties.get(2) != null) {
                // 第一个其他方
                DynamicObject partOther = parties.get(2);
                // If the first other-party row has no party, the method returns and partother is
                // not updated.
                if ((DynamicObject) partOther.get("contractparty") == null) {
                    return;
                }

                OrmLocaleValue partNameORM =
                        (OrmLocaleValue) ((DynamicObject) partOther.get("contractparty"))
                                .get("name");
                String partName = partNameORM.getLocaleValue();
                // Names are joined with ";" from the third row on, skipping rows with no party.
                // For example, rows named X, empty and Z give "X;Z".
                for (int index = 3; index < parties.size(); index++) {
                    DynamicObject partI = parties.get(index);
                    DynamicObject contract = (DynamicObject) partI.get("contractparty");
                    if (contract != null) {
                        partName =
                                String.format("%1$s%2$s%3$s", partName, ";",
                                        ((OrmLocaleValue) contract.get("name")).getLocaleValue());
                    }

                }
                // 赋值合同头其他方
                model.setValue("partother", partName);

            }

        }

    }

    /**
     * 设置合同头关联合同
     *
     * @param model
     */
    @SdkDeprecated
    public static void setHeadConnContracts(IDataModel model) {
        // A null relation entry gives an empty string rather than null, unlike
        // refreshHeadContacts.
        DynamicObjectCollection contracts = model.getEntryEntity("contractrelation");
        StringBuffer contractsFiled = new StringBuffer();
        if (contracts != null) {
            for (DynamicObject contract : contracts) {
                String billNo = contract.getString("basedatabillno");
                // Bill numbers are joined with ";", as in refreshHeadContacts.
                if (contractsFiled.length() > 0) {
                    contractsFiled.append(";");
                }
                contractsFiled.append(billNo);
            }
        }
        model.setValue("contractsconn", contractsFiled.toString());
    }

    /**
     * 设置公司的甲方与乙方
     *
     * @param view
     */
    @SdkDeprecated
    public static void setDefaultParty(IFormView view) {
        // setPartyEntry calls back into this method only when it added rows. By then the entry has
        // two rows, so the nested call returns early and the defaults are written twice, once per
        // level.
        IDataModel model = view.getModel();
        model.getEntryEntity("contractpartyentry");
        setPartyEntry(view);

        // 首个单据，设置公司的甲方与乙方
        model.setValue("partytype", "bos_org", 0);
        model.setValue("signcontract", "0", 0);

        model.setValue("partytype", "bd_supplier", 1);
        model.setValue("signcontract", "1", 1);

        model.setValue("partbtype", "bd_supplier");
    }

    /**
     * 设置合同方分录，不足2行时补足2行并设置默认，否则就不处理
     *
     * @param view
     */
    @SdkDeprecated
    public static void setPartyEntry(IFormView view) {
        DynamicObjectCollection parties = view.getModel().getEntryEntity("contractpartyentry");
        // Returns when two or more rows exist. Otherwise it adds enough rows to reach two, so a
        // single existing row gets one more.
        if (parties != null && parties.size() > 1) {
            return;
        }
        int currSize;
        if (parties == null) {
            currSize = 0;
        } else {
            currSize = parties.size();
        }
        view.getModel().batchCreateNewEntryRow("contractpartyentry", 2 - currSize);
        setDefaultParty(view);
    }

    public static void resolvePushChange(EventObject e, IFormView view) {
        IDataModel model = view.getModel();
        if (model.getDataEntity().getDataEntityState().isPushChanged()) {
        }
    }

    /**
     * 刷新合同头关联合同
     *
     * @param view
     */
    @SdkDeprecated
    public static void refreshHeadContacts(IFormView view, EventObject e) {
        IDataModel model = view.getModel();
        DynamicObjectCollection contracts = model.getEntryEntity("contractrelation");
        // An empty or missing relation entry clears contractsconn to null. Otherwise bill numbers
        // are joined with ";", for example "CT1;CT2".
        if (contracts == null || contracts.size() == 0) {
            model.setValue("contractsconn", null);
            return;
        }
        DynamicObject contractF = contracts.get(0);
        String billNos = contractF.getString("basedatabillno");

        for (int index = 1; index < contracts.size(); index++) {
            DynamicObject contract = contracts.get(index);
            billNos = String.format("%1$s%2$s%3$s", billNos, ";",
                    contract.getString("basedatabillno"));
        }

        model.setValue("contractsconn", billNos);
    }

    /**
     * 根据签约方带出默认联系人与电话
     *
     * @param model
     * @param rowIndex
     */
    @SdkDeprecated
    public static void setTel(IDataModel model, int rowIndex) {
        // An empty party clears the contact and phone. Org and admin-org parties return without
        // any change, so their rows keep whatever contact they already hold.
        DynamicObject part = (DynamicObject) model.getValue("contractparty", rowIndex);
        if (part == null) {
            clearTel(model, rowIndex);
        } else {
            Long partId = part != null ? (Long) part.getPkValue() : 0L;
            String entityName = part.getDataEntityType().getName();
            if ("bos_org".equals(entityName) || "bos_adminorg".equals(entityName)) {
                return;
            } else {
                // The party's own entity is queried by id with the default-linkman filter. The
                // first result fills the row, and no result leaves the old contact in place.
                QFilter defQ = new QFilter("entry_linkman.isdefault_linkman", "=", Boolean.TRUE);
                DynamicObjectCollection parts = QueryServiceHelper.query(entityName,
                        CONTACT_SELECT_FIELD, new QFilter[] {new QFilter("id", "=", partId), defQ});
                if (parts != null && parts.size() > 0) {
                    DynamicObject contact = parts.get(0);
                    model.setValue("contactperson", contact.get("entry_linkman.contactperson"),
                            rowIndex);
                    model.setValue("signtel", contact.get("entry_linkman.phone"), rowIndex);
                }
            }
        }
    }

    /**
     * 清除电话
     *
     * @param model
     * @param rowIndex
     */
    @SdkDeprecated
    public static void clearTel(IDataModel model, int rowIndex) {
        model.setValue("contactperson", null, rowIndex);
        model.setValue("signtel", null, rowIndex);
    }

    /**
     * 刷新核销金额
     *
     * @param model 单据模型
     * @param fields 冲销参数
     */
    @SdkDeprecated
    public static void refreshWriteOffAmount(IDataModel model, WriteOffFields fields) {
        // 按原币/本位币，平均刷新核销
        String writeOffType = (String) model.getValue("writeofftype");

        // writeofftype must be set. "1" goes to the original-currency allocation, and every other
        // value goes to the local-currency allocation.
        if(writeOffType.equals("1")) {
            writeOffOri(model, fields.entryKey, fields.approveAmtOriKey, fields.entryCurrencyKey, fields.checkAmtOriKey, fields.checkAmtKey);
        }else {
            writeOffCurr(model,fields.entryKey, fields.approveAmtKey, fields.approveAmtOriKey, fields.checkAmtOriKey, fields.checkAmtKey, fields.entryQuoteTypeKey, fields.entryExchangerateKey, fields.expAmountKey);
        }
    }

    /**
     * Spreads the local gross total of the expense entry over the write-off rows from the top,
     * giving each row the smaller of what remains and its can-amount. Example: total 500 with
     * can-amounts 300, 400 and 200 gives 300, 200 and 0.
     */
    private static void writeOffCurr(IDataModel dataModel, String writeOffEntryProp, String canAmountProp, String oriCanAmountProp, String writeAmountProp,
                                     String currWriteAmountProp, String quoteTypeProp, String changeRateProp, String expAmountKey){

        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", expAmountKey);
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity(writeOffEntryProp);

        for (int i = 0; i < woEntrys.size(); i++) {
            DynamicObject woEntry = woEntrys.get(i);
            // 本次冲销的本位币
            if (currReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal currLoanAmount = woEntry.getBigDecimal(canAmountProp);
                // 可冲销金额大于剩余待冲销金额时，冲销剩余待冲销金额
                if (currLoanAmount.compareTo(currReimburseAmount) > 0) {
                    dataModel.setValue(currWriteAmountProp, currReimburseAmount, i);
                } else {
                    dataModel.setValue(currWriteAmountProp, currLoanAmount, i);
                }
                // The remainder can go negative after a partly filled row, as 200 − 400 = −200.
                // The > 0 test then gives zero to every later row.
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);

            } else {
                dataModel.setValue(currWriteAmountProp, BigDecimal.ZERO, i);
            }
            // The value just written is read back from the row object. This relies on setValue
            // updating the same DynamicObject that woEntrys holds.
            BigDecimal woCurrAmount = woEntry.getBigDecimal(currWriteAmountProp);
            // When a row takes its whole can-amount, the stored original can-amount is copied
            // over, which avoids the rounding of a conversion. Otherwise the original amount is
            // converted back from the local one.
            if (woCurrAmount.compareTo(woEntry.getBigDecimal(canAmountProp)) == 0) {
                dataModel.setValue(writeAmountProp, woEntry.getBigDecimal(oriCanAmountProp), i);
            } else {
                BigDecimal woExchageRate = woEntry.getBigDecimal(changeRateProp);
                // A missing or zero rate is treated as 1, so the division below cannot fail.
                if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    woExchageRate = BigDecimal.ONE;
                }
                String quoteType =
                        dataModel.getProperty(quoteTypeProp) == null ? "0" : (String) woEntry.get(quoteTypeProp);
                int precision =
                        AmountUtils.getAmountFieldPrecision(woEntry, writeAmountProp);
                BigDecimal accloanamount;
                if ("0".equals(quoteType)) {
                    accloanamount = woCurrAmount.divide(woExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    accloanamount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue(writeAmountProp, accloanamount, i);

            }
        }

    }

    /**
     * 按原币冲销的处理逻辑
     * @param dataModel 单据模型
     * @param writeOffEntryProp 冲销分录字段
     * @param canAmountProp 冲销可冲销金额
     * @param writeCurrency
     * @param writeAmountProp
     * @param currWriteAmountProp
     */
    private static void writeOffOri(IDataModel dataModel, String writeOffEntryProp, String canAmountProp, String writeCurrency, String writeAmountProp,
                                    String currWriteAmountProp) {
       /*
       1、费用明细里币种无冲销币种，不允许选择此币种
       2、能参与核销设置原币核销的条件是：核销分录币种为费用分录币种的子集，或者两个的币种相等
       3、如果核销分录币种中含费用分录中不存在的币种，冲销默认给0
        */
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        // Currency ids used on the expense rows and on the write-off rows.
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, writeOffEntryProp, writeCurrency);
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        // The union equals the sum of both sizes only when the sets share no currency. For
        // example, {1,2} and {3} give 3 = 2 + 1. In that case every write-off row gets zero in
        // both amounts.
        int len = expeIds.size() + woIds.size();
        if (totalIds.size() == len){
            // 核销币种与费用分录币种无交集时，默认核销0
            DynamicObjectCollection woColl = dataModel.getEntryEntity(writeOffEntryProp);
            for (int i = 0; i < woColl.size(); i++) {
                dataModel.setValue(writeAmountProp, BigDecimal.ZERO, i);
                dataModel.setValue(currWriteAmountProp, BigDecimal.ZERO, i);
            }
        }else {
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity(writeOffEntryProp);
            Map<String, BigDecimal> expeCurrcyAmount = null;
            // The project write-off entry draws on the gross per currency; every other entry draws
            // on the approved amount per currency. Keys are currency ids as strings, matched below
            // against each row's currency key as a string.
            if("projectentryentity".equals(writeOffEntryProp)){
                expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expenseamount");
            }else{
                expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            }
            for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                // Each non-negative currency total is handed out to rows of that currency from the
                // top. For example, 500 with can-amounts 300 and 400 gives 300 and 200, and any
                // later row of that currency gets 0. This branch writes only the original amount.
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    // 顺序找核销币种=费用明细币种的,匹配到直接给金额，若核销分录数据小于冲销金额，则直接给核销分录数据
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = "";
                        if (woDynamicObject != null && woDynamicObject.get(writeCurrency) != null){
                            currcyId = ((DynamicObject) woDynamicObject.get(writeCurrency)).getPkValue().toString();
                        }
                        if (entry.getKey().equals(currcyId)){
                        if (woDynamicObject != null && entry.getValue().compareTo(woDynamicObject.getBigDecimal(canAmountProp)) > 0) {
                            dataModel.setValue(writeAmountProp, woDynamicObject.getBigDecimal(canAmountProp), i);
                            entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal(canAmountProp)));
                        } else {
                            dataModel.setValue(writeAmountProp, entry.getValue(), i);
                            entry.setValue(BigDecimal.ZERO);

                        }
                        }

                        // Rows whose currency is not in the expense map, including rows with no
                        // currency, are set to zero. This repeats for every map entry and writes
                        // the same zero each time.
                        if(!expeCurrcyAmount.containsKey(currcyId)){
                            dataModel.setValue(writeAmountProp, BigDecimal.ZERO, i);
                        }
                    }

                }

            }

        }

    }

    /**
     * 合同立项选择原币单据时，计算本币金额
     *
     * @param model
     * @param view
     * @param index
     */
    @SdkDeprecated
    public static void refreshWriteOffCurrAmount(IDataModel model, int index, IFormView view) {
        // For original-currency write-off, a positive amount in a currency absent from the expense
        // rows is refused: a tip is shown, the amount is set to zero and nothing more is computed.
        String writeOffType = (String) model.getValue("writeofftype");
        BigDecimal expAmount = (BigDecimal) model.getValue("oriprojectwriteoffamount", index);
        BigDecimal projAmount = (BigDecimal) model.getValue("oriprojectcanamount", index);
        if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())
                && !currencyValidate(model, index, "entrycurrency", "projectcurrency") &&
                expAmount.compareTo(BigDecimal.ZERO) > 0) {
            view.showTipNotification(ResManager.loadKDString("该币种不在费用明细中，不能冲销。", "ContractUtil_20", "fi-er-business", new Object[0]));
            model.setValue("oriprojectwriteoffamount", BigDecimal.ZERO, index);
            return;
        } else {
            // Otherwise the amount is capped at the can-amount, so 800 against a can-amount of 500
            // becomes 500, and that capped value is converted below.
            if (expAmount.compareTo(projAmount) > 0) {
                // 冲销金额只能小于等于可冲销金额
                model.setValue("oriprojectwriteoffamount", projAmount, index);
                expAmount = projAmount;
            }
        }
        // A missing rate becomes 0 here, where changeOriWriteOffAmount uses 1. The conversion
        // itself is done by AmountUtils.getCurrencyAmount with the row's quote type.
        BigDecimal exchangeRate = model.getValue("projectchangerate", index) == null ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("projectchangerate", index);
        String quoteType =
                ObjectUtils.defaultIfNull((String) model.getValue("projectquotetype", index), "0");
        DynamicObject currency = (DynamicObject) model.getValue("currency", index);
        // Without a currency the local write-off amount is not written. Otherwise that currency
        // sets the precision.
        if (null == currency) {
            return;
        }
        // 冲销本位币金额
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        BigDecimal currencyAmount =
                AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        model.setValue("projectwriteoffamount", currencyAmount, index);
    }

    // 验证核销币种在费用明细中是否存在
    public static boolean currencyValidate(IDataModel dataModel, int index, String entryCurrency, String projectCurrency) {
        // Returns true when the row has no write-off currency, or when its id appears among the
        // expense-row currencies; returns false only for a currency those rows lack.
        Set<Long> currencyIds =
                AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", entryCurrency);
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(projectCurrency, index);
        if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue())) {
            return false;
        }
        return true;
    }

    @SdkDeprecated
    public static boolean froze(Long billId, IFormView view) {

        // A missing bill returns false without a tip. Only bills whose status is "E" or "F" can be
        // frozen.
        dao = new ErDaoOrmImpl("er_contractbill");
        DynamicObject[] collection = dao.query(new QFilter("id", "=", billId));
        if (collection.length > 0) {
            DynamicObject bill = collection[0];
            String billStatus = bill.getString("billstatus");
            if (!(billStatus.equals("E") || billStatus.equals("F"))) {
                view.showTipNotification(
                        ResManager.loadKDString("仅审核通过或执行中的单据允许冻结。", "ContractUtil_0", "fi-er-business", new Object[0]));
                return false;
            }
            // The frozen status "J" is saved together with the status it replaced, which unFroze
            // reads back. The refresh operation then reloads the view.
            bill.set("billstatus", "J");
            bill.set("beforefrozenstatu", billStatus);
            SaveServiceHelper.save(new DynamicObject[] {bill});
            view.invokeOperation("refresh");
            return true;
        } else {
            return false;
        }

    }

    @SdkDeprecated
    public static boolean isFrozen(List<String> status) {
        // Returns true as soon as any entry equals "J", the status froze writes. An empty list
        // returns false.
        for (String st : status) {
            if (st.equals("J")) {
                return true;
            }
        }
        return false;
    }

    @SdkDeprecated
    public static boolean unFroze(Long billId, IFormView view) {

        dao = new ErDaoOrmImpl("er_contractbill");
        DynamicObject[] collection = dao.query(new QFilter("id", "=", billId));
        if (collection.length > 0) {
            DynamicObject bill = collection[0];
            String billStatus = bill.getString("billstatus");
            // Only a bill in status "J" can be unfrozen. Its status goes back to
            // beforefrozenstatu, the value froze stored.
            if (!billStatus.equals("J")) {
                view.showTipNotification(
                        ResManager.loadKDString("仅冻结的单据允许解冻。", "ContractUtil_35", "fi-er-business", new Object[0]));
                return false;
            }
            String beforeStatus = bill.getString("beforefrozenstatu");
            bill.set("billstatus", beforeStatus);
            SaveServiceHelper.save(new DynamicObject[] {bill});
            view.invokeOperation("refresh");
            return true;
        } else {
            return false;
        }

    }

    /**
     * 判断操作是否匹配冻结相关的操作（下推、作废）
     *
     * @param opKey
     * @return
     */
    @SdkDeprecated
    public static boolean isFrozenOp(String opKey) {
        // Compiles each pattern on every call. Because of the "^" anchor, "push" and "pushxyz"
        // match but "dopush" does not.
        return frozenOPs.stream().anyMatch(s -> {
            Pattern p = Pattern.compile(s);
            Matcher m = p.matcher(opKey);
            return m.find();
        });

    }

    /**
     * 单据头币种不为空时，将合同币种设置为单据头币种
     *
     * @param model
     */
    @SdkDeprecated
    public static void setCurrency(IDataModel model) {
        DynamicObject headCurrency = (DynamicObject) model.getValue("currency");
        if (headCurrency == null) {
            return;
        }
        model.setValue("contractcurrency", headCurrency);
    }

    /**
     * 清除所有的费用明细分录的金额
     *
     * @param model
     */
    @SdkDeprecated
    public static void clearExpAmount(IDataModel model, IFormView view) {
        // Rows are read from the bill object, but every write goes through the model by index.
        // Four amounts are zeroed per row, and only the expenseamount control is refreshed.
        DynamicObjectCollection expcoll =
                model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expcoll.size(); i++) {
            model.setValue("expenseamount", BigDecimal.ZERO, i);
            model.setValue("currexpenseamount", BigDecimal.ZERO, i);
            model.setValue("taxamount", BigDecimal.ZERO, i);
            model.setValue("orientryamount", BigDecimal.ZERO, i);
            view.updateView("expenseamount", i);
        }
    }




    /**
     * 根据费用明细的合同号刷新单据头关联合同
     * @param model
     * @param entry
     */
    public static void changeBillHeadContractsconn(IDataModel model, String entry) {
        // 1. 非等于expenseentryentity退出
        if (entry != null && !"expenseentryentity".equals(entry)) {
            // A null entry name is treated like expenseentryentity and goes on to rebuild the
            // field.
            return;
        }

        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // 2. 如果没该合同占用字段退出
        IDataEntityProperty contractsconn = properties.get("contractsconn");
        // Forms without contractsconn are left alone. Distinct non-blank contract numbers are
        // joined with "," in row order, so rows A, B, A and blank give "A,B".
        if (contractsconn != null) {
            String contractno =
                model.getEntryEntity("expenseentryentity").stream().map(it -> it.getString("entrycontractno")).filter(StringUtils::isNotBlank).distinct().collect(Collectors.joining(","));
            model.setValue("contractsconn", contractno);
        }
    }


    /**
     * 检查所选合同是否满足能合并单据的条件
     * 1、申请人公司须相同；
     * 2、单据头的核算组织须相同；
     * 3、多币种标识须相同；
     * 4、乙方类型及乙方须相同
     * @param rows
     * @param view
     * @return boolean
     */
    public static boolean checkMultiPublicReim(ListSelectedRowCollection rows, IFormView view){
        Set<String> errFields = new HashSet<>(5);
        // A single row passes without any query. The collection must hold at least one row,
        // because row 0 serves as the baseline.
        if (rows.size() == 1) {
            return true;
        }
        //取基准行做校验
        ListSelectedRow baseRow = rows.get(0);

        // Each later row is loaded and compared with row 0. Because errFields is a set, each
        // mismatching field is named once, however many rows differ.
        DynamicObject base = QueryServiceHelper.queryOne("er_contractbill",
                CONTRACT_HEAD_FIELD,
                new QFilter[]{
                        new QFilter("id", "=", baseRow.getPrimaryKeyValue())
                });
        for (int index = 1; index < rows.size(); index++) {
            ListSelectedRow itemRow = rows.get(index);

            DynamicObject item = QueryServiceHelper.queryOne("er_contractbill",
                    CONTRACT_HEAD_FIELD,
                    new QFilter[]{
                            new QFilter("id", "=", itemRow.getPrimaryKeyValue())
                    });
            if(item.getLong("company") != base.getLong("company")){
                errFields.add(ResManager.loadKDString("申请人公司", "ContractUtil_42", "fi-er-business", new Object[0]));
            }
            if(item.getLong("costcompany") != base.getLong("costcompany")){
                errFields.add(ResManager.loadKDString("核算组织", "ContractUtil_3", "fi-er-business", new Object[0]));
            }
            // XOR is true when exactly one of the two bills has the multi-currency flag.
            if (item.getBoolean("iscurrency") ^ base.getBoolean("iscurrency")){
                errFields.add(ResManager.loadKDString("多币种", "ContractUtil_4", "fi-er-business", new Object[0]));
            }
            if(!item.getString("partbtype").equals(base.getString("partbtype"))){
                errFields.add(ResManager.loadKDString("乙方类型", "ContractUtil_5", "fi-er-business", new Object[0]));
            }
            if(item.getLong("partb") != base.getLong("partb")){
                errFields.add(ResManager.loadKDString("乙方", "ContractUtil_6", "fi-er-business", new Object[0]));
            }

        }
        // 提示不一致的字段
        if (errFields.size() > 0) {
            // Mismatching labels are joined with "," into one tip, and the merge is refused.
            String msg = String.join(",", errFields);
            view.showTipNotification(String.format(ResManager.loadKDString("已选单据%1$s不一致，请检查。", "ContractUtil_1", "fi-er-business", new Object[0]),msg));
            return false;
        }
        return true;
    }

    /**
     * 起始日期变动时，截止日期不能早于起始日期
     * @param model
     * @param newValue
     * @param endDateControl
     */
    @SdkDeprecated
    public static void controlEndDate(IDataModel model, Object newValue, DateEdit endDateControl){
        // A null start date changes nothing, including the end-date picker's minimum.
        if (newValue == null){
            return;
        }
        Date beginDate = (Date) newValue;
        endDateControl.setMinDate(((Date)newValue));
        Date endDate = (Date) model.getValue("enddate");
        if(endDate == null){
            return;
        }
        // An end date before the new start date is moved to the start date. An empty end date
        // stays empty.
        if (endDate.before(beginDate)){
            model.setValue("enddate", beginDate);
        }

    }



    /**
     * 导入合同单据头数据校验与赋值
     * @param dataMap
     * @return
     */
    public static String handleHeadDataForContractBill(Map<String, Object> dataMap) {
        // Returns an error message or null, and fills dataMap with changerate, quotetype,
        // iscurrency, the expense-row currency fields and, for framework contracts, the used,
        // loaned and paid amounts.
        Date stardate = new Date();
        // 日期格式校验，截止日期不能早于起始日期
        if (dataMap.get("enddate") != null) {
            String formatType = (String) dataMap.get("enddate");
            Date enddate = new Date();
            // Date checks run only when an end date is present, and then a start date is required.
            // checkBizdate returns true for a badly formed string, while a null sign date passes.
            if (dataMap.get("startdate") == null || checkBizdate(formatType) || checkBizdate((String) dataMap.get("startdate")) || checkBizdate((String)dataMap.get("signdate"))) {
                return ResManager.loadKDString("签约日期、起始日期或截止日期格式错误。", "ContractUtil_34", "fi-er-business", new Object[0]);
            }
            try {
                stardate = new SimpleDateFormat("yyyy-MM-dd").parse((String) dataMap.get("startdate"));
                enddate = new SimpleDateFormat("yyyy-MM-dd").parse(formatType);
            } catch (ParseException e) {
                return ResManager.loadKDString("签约日期、起始日期或截止日期格式错误。", "ContractUtil_34", "fi-er-business", new Object[0]);
            }
            // before is strict, so an end date on the same day as the start date passes.
            if (enddate.before(stardate)) {
                return ResManager.loadKDString("截止日期不能早于起始日期。", "ContractUtil_7", "fi-er-business", new Object[0]);
            }
        }

        // 合同号已存在校验
        String code = (String) dataMap.get("contractcode");

        // Any existing contract bill with the same contract code blocks the import, whatever its
        // bill type.
        DynamicObjectCollection exists = QueryServiceHelper.query("er_contractbill", "billno,stdbilltype", new QFilter[] {new QFilter("contractcode", "=", code)});
        if (exists.size() > 0) {
            return ResManager.loadKDString("合同号已存在，请修改后提交。", "ContractUtil_26", "fi-er-business", new Object[0]);
        }

        // 币种校验
        JSONObject contractcurrency = (JSONObject)dataMap.get("contractcurrency");
        if(contractcurrency == null){
            return ResManager.loadKDString("币种必须录入。", "ContractUtil_41", "fi-er-business",new Object[0]);
        }

        String contractcurrencyNumber = contractcurrency.getString("number");
        // 自动根据币种、日期带出汇率和本位币原币
        Map<String, Object> exchangeRateAndQuoteMap = null;
        try{
            // getExchangerate throws for an unknown currency or an unparsable date. The
            // exception's message is returned as the import error.
            exchangeRateAndQuoteMap = getExchangerate(dataMap, contractcurrencyNumber);
        }catch (Exception ex){
            return ex.getMessage();
        }
        BigDecimal exchangerate = (BigDecimal)exchangeRateAndQuoteMap.get("exchangeRate");
        String expquotetype = ObjectUtils.defaultIfNull((String)exchangeRateAndQuoteMap.get("quoteType"), "0");
        // 导入文件中有汇率时以导入文件的优先，没有时以系统带出的为准
        Object changerate = dataMap.get("changerate");
        // A rate from the file wins and must parse as a number, such as "6.5". Otherwise the
        // system rate is used, with 0 replaced by 1 and a missing rate reported as an error.
        if(changerate != null){
            try {
                changerate = new BigDecimal(String.valueOf(changerate));
                dataMap.put("changerate", changerate);
            }catch (Exception ex){
                return ResManager.loadKDString("汇率格式不正确。", "ErBillBaseImportHandle_10", "fi-er-opplugin", new Object[0]);
            }
        }else{
            if(exchangerate == null) {
                return ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。", "ErPubBillInitImportBaseHandle_27", "fi-er-opplugin", new Object[0]);
            }else{
                changerate = exchangerate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangerate;
            }
        }

        if (changerate == null) {
            return ResManager.loadKDString("该币种在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。", "ErPubBillInitImportBaseHandle_27", "fi-er-opplugin", new Object[0]);
        }
        dataMap.put("changerate", changerate);
        dataMap.put("quotetype", expquotetype);

        // The header currency must be present. iscurrency is true only when the contract currency
        // number differs from the header currency number.
        if(!contractcurrencyNumber.equals(((JSONObject)dataMap.get("currency")).getString("number"))){
            dataMap.put("iscurrency", true);
        }else{
            dataMap.put("iscurrency", false);
        }

        // 费用明细赋值币种，本位币汇率和折算原则
        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        // Every expense row receives the contract currency JSON, the rate and the quote type.
        // handleExpEntryDataForContractBill later replaces the currency with the loaded currency
        // object.
        if (expenseEntry != null) {
            for (int i = 0; i < expenseEntry.size(); i++) {
                Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
                row.put("entrycurrency", contractcurrency);
                row.put("exchangerate", changerate);
                row.put("expquotetype", expquotetype);
            }
        }

        Boolean frameworkcontract = Boolean.FALSE;
        Object frameworkcontractobj = dataMap.get("frameworkcontract");
        if (frameworkcontractobj != null) {
            frameworkcontract = (Boolean) dataMap.get("frameworkcontract");
        }
        // Only framework contracts fill the used, loaned and paid figures here, and only those
        // present in the file. Each local figure is converted from the original with changerate at
        // header-currency precision.
        if (frameworkcontract) {
            BigDecimal usedamount = BigDecimal.ZERO;
            BigDecimal oriusedamount = BigDecimal.ZERO;
            BigDecimal loanedamount = BigDecimal.ZERO;
            BigDecimal oriloanedamount = BigDecimal.ZERO;
            BigDecimal payedamount = BigDecimal.ZERO;
            BigDecimal oripayedamount = BigDecimal.ZERO;
            BigDecimal costimateamount = BigDecimal.ZERO;
            BigDecimal invoiceamount = BigDecimal.ZERO;

            // The header currency is looked up by number to get the amount precision of the local
            // figures.
            DynamicObject currency = ImportUtils.getCurrencyIdByNumber(((JSONObject)dataMap.get("currency")).getString("number"));
            int amtprecision = currency.getInt("amtprecision");

            // 业务字段：原币已用金额
            Object oriusedamountobj = dataMap.get("oriusedamount");
            if (oriusedamountobj != null) {
                oriusedamount = getBigDecimal(dataMap, "oriusedamount");
                usedamount = AmountUtils.getCurrencyAmount(oriusedamount, new BigDecimal(String.valueOf(changerate)), amtprecision, expquotetype);
                dataMap.put("oriusedamount", oriusedamount);
                dataMap.put("usedamount", usedamount);
            }

            // 业务字段：原币已借金额
            Object oriloanedamountobj = dataMap.get("oriloanedamount");
            if (oriloanedamountobj != null) {
                oriloanedamount = getBigDecimal(dataMap, "oriloanedamount");
                loanedamount = AmountUtils.getCurrencyAmount(oriloanedamount, new BigDecimal(String.valueOf(changerate)), amtprecision, expquotetype);
                dataMap.put("oriloanedamount", oriloanedamount);
                dataMap.put("loanedamount", loanedamount);
            }

            // 业务字段：原币已付金额
            Object oripayedamountobj = dataMap.get("oripayedamount");
            if (oripayedamountobj != null) {
                oripayedamount = getBigDecimal(dataMap, "oripayedamount");
                payedamount = AmountUtils.getCurrencyAmount(oripayedamount, new BigDecimal(String.valueOf(changerate)), amtprecision, expquotetype);
                dataMap.put("oripayedamount", oripayedamount);
                dataMap.put("payedamount", payedamount);
            }

            // 业务字段：合同实际成本
            Object costimateamountobj = dataMap.get("costimateamount");
            // Estimated cost and invoice amount are parsed into numbers with getBigDecimal but not
            // converted to local currency.
            if (costimateamountobj != null) {
                costimateamount = getBigDecimal(dataMap, "costimateamount");
                dataMap.put("costimateamount", costimateamount);
            }

            // 业务字段：已关联发票金额
            Object invoiceamountobj = dataMap.get("invoiceamount");
            if (invoiceamountobj != null) {
                invoiceamount = getBigDecimal(dataMap, "invoiceamount");
                dataMap.put("invoiceamount", invoiceamount);
            }
        }
        return null;
    }

    /**
     * 根据当前公司、日期和币种自动获取汇率
     * @param data
     * @param entrycurrencyNumber
     * @return
     */
    private static Map<String, Object> getExchangerate(Map<String, Object> data, String entrycurrencyNumber) {
        // The currency must exist and be enabled. Otherwise a KDBizException names the number, and
        // the header handler returns that message.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_currency", new QFilter[]{new QFilter("number", "=", entrycurrencyNumber), new QFilter("enable", "=", "1")});
        if(dynamicObject == null){
            String msg = String.format(ResManager.loadKDString("编码为%s的币种不存在。", "ContractUtil_8", "fi-er-business", new Object[0]), entrycurrencyNumber);
            throw new KDBizException(msg);
        }
        Date curr = null;
        try {
            // 汇率取值日期：参数为0或无签约日期时取当前日期，1为签约日期，其他为起始日期
            int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(((JSONObject)data.get("company")).getLong("id"));
            // The start date is used only when a sign date is also present. Without a sign date
            // today's date is used, whatever the parameter says.
            if(0 != exchangeRateFrom && null != data.get("signdate")){
                if(1 == exchangeRateFrom) {
                    SimpleDateFormat siDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    curr = siDateFormat.parse(data.get("signdate").toString());
                }else{
                    SimpleDateFormat siDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    curr = siDateFormat.parse(data.get("startdate").toString());
                }
            }else{
                curr = new Date();
            }
        } catch (ParseException e) {
            // A badly formed date is rethrown as a RuntimeException with the date-format message,
            // which the caller returns.
            throw new RuntimeException(ResManager.loadKDString("签约日期、起始日期或截止日期格式错误。", "ContractUtil_34", "fi-er-business", new Object[0]), e);
        }
        // The rate is looked up for the company and cost company from the contract currency to the
        // header currency on the chosen date. The caller reads the returned map's exchangeRate and
        // quoteType.
        return CommonServiceHelper.getExchangeRateAndQuoteTypeNoDefault(
                ((JSONObject)data.get("company")).getLong("id"),
                ((JSONObject)data.get("costcompany")).getLong("id"),
                (Long) dynamicObject.getPkValue(),
                ((JSONObject)data.get("currency")).getLong("id"),
                curr);
    }

    /**
     * 导入合同付款计划分录数据校验与金额计算
     * @param dataMap
     * @return
     */
    public static String handleExpEntryDataForContractBill(Map<String, Object> dataMap) {
        // 费用明细
        Boolean frameworkcontract = Boolean.FALSE;
        // Framework contracts skip all plan processing and return null. Every other bill depends
        // on changerate and quotetype already stored by the header handler.
        if (dataMap.get("frameworkcontract") != null) {
            frameworkcontract = (Boolean) dataMap.get("frameworkcontract");
        }
        if (!frameworkcontract) {

            JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
            //标头含税金额、原币申请金额, 不含税金额, 原币申请可核销金额, 原币申请可核销不含税金额, 原币包含金额, 原币未付金额, 可开票余额, 原币已付金额, 含税金额（本位币原币）, 未付金额（本位币原币）, 可借金额（本位币原币）
            BigDecimal originalamount = BigDecimal.ZERO;
            BigDecimal oriapplyamount = BigDecimal.ZERO;
            BigDecimal applyamount = BigDecimal.ZERO;
            BigDecimal balanceamount = BigDecimal.ZERO;
            BigDecimal oribalanceamount = BigDecimal.ZERO;
            BigDecimal usedamount = BigDecimal.ZERO;
            BigDecimal oriusedamount = BigDecimal.ZERO;
            BigDecimal billcanloanamount = BigDecimal.ZERO;
            BigDecimal oricanloanamount = BigDecimal.ZERO;
            BigDecimal loanedamount = BigDecimal.ZERO;
            BigDecimal oriloanedamount = BigDecimal.ZERO;
            BigDecimal notpayamount = BigDecimal.ZERO;
            BigDecimal orinotpayamount = BigDecimal.ZERO;
            BigDecimal payedamount = BigDecimal.ZERO;
            BigDecimal oripayedamount = BigDecimal.ZERO;
            BigDecimal billtaxamount = BigDecimal.ZERO;
            BigDecimal tolpaypercent = BigDecimal.ZERO;

            BigDecimal prorataamount = BigDecimal.ZERO;
            BigDecimal proratataxamount = BigDecimal.ZERO;
            // paybyrata is unboxed from the map. The contract amount and contract tax must be
            // numeric strings, and they are read only for pay-by-ratio bills.
            boolean paybyrata = Boolean.FALSE;
            if(dataMap.get("paybyrata") != null){
                paybyrata = (boolean)dataMap.get("paybyrata");
            }
            if(paybyrata && dataMap.get("prorataamount") != null){
                prorataamount = new BigDecimal((String) dataMap.get("prorataamount"));
            }
            if(paybyrata && dataMap.get("proratataxamount") != null){
                proratataxamount = new BigDecimal((String) dataMap.get("proratataxamount"));
            }
            // 币种
            JSONObject contractcurrencyjson = (JSONObject)dataMap.get("contractcurrency");
            // The contract currency's precision rounds row amounts, and the header currency's
            // precision rounds local amounts. diff is the tolerance for tail differences.
            DynamicObject contractcurrency = ImportUtils.getCurrencyIdByNumber(contractcurrencyjson.getString("number"));
            BigDecimal diff = ErStdConfig.getAccentryDiffRange();

            JSONObject currencyjson = (JSONObject)dataMap.get("currency");
            DynamicObject currency = ImportUtils.getCurrencyIdByNumber(currencyjson.getString("number"));
            // 收集费用类型为项目类的费用项目
            final Object projectTypeExpItemNumbers = dataMap.get("projectTypeExpItemNumbers");

            // 校验是否存在费用明细
            if ((expenseEntry == null || expenseEntry.size() == 0) && "true".equals(ErStdConfig.get("contratct.expenseentity.must"))) {
                return ResManager.loadKDString("请填写“付款计划”。", "ContractToChangeBillOp_5", "fi-er-opplugin", new Object[0]);
            }
            if (expenseEntry != null) {
                for (int i = 0; i < expenseEntry.size(); i++) {
                    Map<String, Object> row = (Map<String, Object>)expenseEntry.get(i);
                    // The row currency becomes the loaded currency object, because the
                    // pay-by-ratio branch reads its amtprecision.
                    row.put("entrycurrency", contractcurrency);
                    row.put("expquotetype", dataMap.get("quotetype"));
                    row.put("exchangerate", dataMap.get("changerate"));

                    // 合同的费用项目应进行项目类型的检查，即选择的合同的项目类型，则可选的费用项目范围需属于项目类型的费用项目
                    if(projectTypeExpItemNumbers != null && row.get("expenseitem") != null){
                        String expenseitemnumber = ((JSONObject)row.get("expenseitem")).getString("number");
                        List<String> ptExpItemNumbers = (List<String>) projectTypeExpItemNumbers;
                        if(!ptExpItemNumbers.contains(expenseitemnumber)){
                            return String.format(ResManager.loadKDString("编码为%s的费用项目与业务分类所关联的费用项目不匹配。", "ContractUtil_9", "fi-er-business", new Object[0]), expenseitemnumber);
                        }
                    }

                    // 预计付款日期需要检查
                    if (checkBizdate((String)row.get("happendate"))) {
                        return ResManager.loadKDString("预计付款日期格式有误。", "ContractUtil_33", "fi-er-business", new Object[0]);
                    }

                    // This check sits inside the loop, so a pay-by-ratio bill with no rows never
                    // reaches it.
                    if(paybyrata && prorataamount.compareTo(BigDecimal.ZERO) == 0){
                        return ResManager.loadKDString("按比例付款必须填写：合同金额（prorataamount）。", "ContractUtil_22", "fi-er-business", new Object[0]);
                    }

                    // 按比例付款的合同，计划分录必须录入付款比例
                    if(paybyrata && row.get("paypercent") == null){
                        return ResManager.loadKDString("按比例付款必须填写付款计划分录的付款比例。", "ContractUtil_24", "fi-er-business", new Object[0]);
                    }
                    if(!paybyrata && row.get("expenseamount") == null){
                        return ResManager.loadKDString("合同不按比例付款时，必须填写含税金额。", "ContractUtil_25", "fi-er-business", new Object[0]);
                    }

                    BigDecimal expenseamount = BigDecimal.ZERO;
                    BigDecimal paypercent = BigDecimal.ZERO;
                    // 付款方式为按比例时，由系统计算，合同金额 * 付款比例（分录），计入到合同费用分录的含税原币金额
                    if(paybyrata) {
                        DynamicObject entrycurrency = (DynamicObject) row.get("entrycurrency");

                        paypercent = row.get("paypercent") == null ? BigDecimal.ZERO : new BigDecimal((String) row.get("paypercent"));
                        // Example: 10,000.00 × 33.33 / 100 = 3,333.00 at precision 2, rounded
                        // HALF_EVEN, whereas the form refresh uses HALF_UP.
                        expenseamount = prorataamount.multiply(paypercent)
                                .divide(BigDecimal.valueOf(100), entrycurrency.getInt("amtprecision"),
                                        RoundingMode.HALF_EVEN);
                        row.put("expenseamount", expenseamount);
                    }else{
                        expenseamount = getBigDecimal(row, "expenseamount");
                    }
                    int amtprecision = currency.getInt("amtprecision");
                    // 单据头拿到本位币汇率以及折算原则
                    BigDecimal exchangerate = (BigDecimal) row.get("exchangerate");
                    String expquotetype = (String) row.get("expquotetype");

                    oriapplyamount = oriapplyamount.add(expenseamount);

                    tolpaypercent = tolpaypercent.add(paypercent);
                    // On the last pay-by-ratio row the percents must total exactly 100. Example:
                    // 33.33, 33.33 and 33.34 of 100.01 give 33.33 + 33.33 + 33.34 = 100.00, so
                    // tailDiff is −0.01, and if that is within diff the last row becomes 33.35.
                    if(i == expenseEntry.size() - 1 && paybyrata) {
                        if(paybyrata && tolpaypercent.compareTo(new BigDecimal(100)) != 0){
                            return ResManager.loadKDString("付款比例合计必须等于100%，请先修改付款比例。", "ContractUtil_23", "fi-er-business", new Object[0]);
                        }

                        // 含税金额尾差处理，最后一行进行处理
                        BigDecimal tailDiff = oriapplyamount.subtract(prorataamount);
                        if(oriapplyamount.compareTo(prorataamount) != 0){
                            if(tailDiff.compareTo(diff) <= 0 && tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) >= 0){
                                // 计算正常，自动平衡
                                expenseamount = expenseamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                                oriapplyamount = oriapplyamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                                row.put("expenseamount", expenseamount);
                            }else{
                                return String.format(ResManager.loadKDString("含税金额合计和合同金额差异为%s，超过全局参数accentryDiffRange设置的范围，若继续导入请修改参数accentryDiffRange范围。", "ContractUtil_27", "fi-er-business", new Object[0]), tailDiff);
                            }
                        }
                    }

                    logger.info(i+">>>>>>>>>>>>>expenseentryentity 计算本位币>>>>>exchangerate " + exchangerate + "&&  amtprecision " + amtprecision +  "&&  expquotetype " + expquotetype);
                    // The local gross uses the header precision. The approvable amounts start
                    // equal to the gross in both currencies.
                    BigDecimal currexpenseamount = AmountUtils.getCurrencyAmount(expenseamount, exchangerate, amtprecision, expquotetype);
                    row.put("currexpenseamount", currexpenseamount);
                    row.put("acexpeapprovecurramount", currexpenseamount);
                    row.put("acexpeapproveamount", expenseamount);

                    //已报销金额
                    BigDecimal reimbursedamount = BigDecimal.ZERO;
                    Object reimbursedamountobj = row.get("reimbursedamount");
                    // Reimbursed may not exceed the gross. The unreimbursed original balance is
                    // gross minus reimbursed, and the reimbursed amount is 0 when the file leaves
                    // it out.
                    if (reimbursedamountobj != null) {
                        reimbursedamount = getBigDecimal(row, "reimbursedamount");

                        // 校验已报销金额不能大于含税金额
                        if(reimbursedamount.compareTo(expenseamount) > 0){
                            return ResManager.loadKDString("已报销金额不能大于含税金额。", "ContractUtil_10", "fi-er-business", new Object[0]);
                        }
                    }
                    //原币未报销金额
                    BigDecimal orgiexpebalanceamount = expenseamount.subtract(reimbursedamount);
                    row.put("orgiexpebalanceamount", orgiexpebalanceamount);

                    //已预付金额
                    BigDecimal pushedamount = BigDecimal.ZERO;
                    Object pushedamountobj = row.get("pushedamount");
                    // Pushed may not exceed the gross. The can-loan amount is gross minus pushed.
                    if (pushedamountobj != null) {
                        pushedamount = getBigDecimal(row, "pushedamount");
                        // 校验已预付金额不能大于含税金额
                        if(pushedamount.compareTo(expenseamount) > 0){
                            return ResManager.loadKDString("已预付金额不能大于含税金额。", "ContractUtil_11", "fi-er-business", new Object[0]);
                        }
                    }
                    //可借
                    BigDecimal canloanamount = expenseamount.subtract(pushedamount);
                    row.put("canloanamount", expenseamount.subtract(pushedamount));

                    //原币已付金额
                    BigDecimal oriexppayedamount = BigDecimal.ZERO;
                    BigDecimal exppayedamount = BigDecimal.ZERO;
                    Object oriexppayedamountobj = row.get("oriexppayedamount");
                    // Paid may not exceed the gross.
                    if (oriexppayedamountobj != null) {
                        oriexppayedamount = getBigDecimal(row, "oriexppayedamount");
                        //校验已付金额不能大于含税金额
                        if(oriexppayedamount.compareTo(expenseamount) > 0){
                            return ResManager.loadKDString("已付金额不能大于含税金额。", "ContractUtil_28", "fi-er-business", new Object[0]);
                        }
                    }

                    //原币申请可核销未付金额
                    BigDecimal oriexpnotpayamount = BigDecimal.ZERO;
                    Object oriexpnotpayamountobj = row.get("oriexpnotpayamount");
                    // An unpaid amount from the file is only checked against the gross and then
                    // replaced by gross minus paid. With gross 1000 and paid 300, the row stores
                    // 700 whatever the file said.
                    if (oriexpnotpayamountobj != null) {
                        oriexpnotpayamount = getBigDecimal(row, "oriexpnotpayamount");
                        // 校验未付金额不能大于含税金额
                        if(oriexpnotpayamount.compareTo(expenseamount) > 0){
                            return ResManager.loadKDString("未付金额不能大于含税金额。", "ContractUtil_12", "fi-er-business", new Object[0]);
                        }
                    }
                    oriexpnotpayamount = expenseamount.subtract(oriexppayedamount);

                    row.put("oriexpnotpayamount", oriexpnotpayamount);

                    // 根据编码拿到成本中心
                    JSONObject entryCostCenter = (JSONObject)row.get("std_entrycostcenter");
                    // The cost center number is only checked for existence. The row itself is not
                    // changed.
                    if (entryCostCenter != null){
                        String entryCostCenterNumber = entryCostCenter.getString("number");
                        if(entryCostCenterNumber != null) {
                            DynamicObject costCenter = ImportUtils.getCostCenterByNumber(entryCostCenterNumber);
                            if (costCenter == null) {
                                return String.format(ResManager.loadKDString("编码为%s的成本中心不存在。", "ContractUtil_13", "fi-er-business", new Object[0]), entryCostCenterNumber);
                            }
                        }
                    }

                    int conamtprecision = contractcurrency.getInt("amtprecision");

                    // 根据含税金额和税率算税额
                    Object taxamountobj = row.get("taxamount");
                    BigDecimal taxamount = BigDecimal.ZERO;
                    // A tax amount from the file wins. Otherwise it is derived from the rate, and
                    // with neither the tax is 0. taxrate and taxamount must be numeric strings.
                    if(taxamountobj == null){
                        Object taxrate = row.get("taxrate");
                        if(taxrate != null){
                            BigDecimal rate = new BigDecimal((String)taxrate).divide(new BigDecimal("100"));
                            // Tax is taken off the gross amount: amount / (1 + rate), rounded,
                            // then times rate, rounded again. For example, 113.00 at 13 gives
                            // 100.00 × 0.13 = 13.00.
                            taxamount = expenseamount.divide(BigDecimal.ONE.add(rate), conamtprecision, BigDecimal.ROUND_HALF_UP).multiply(rate).setScale(conamtprecision, BigDecimal.ROUND_HALF_UP);
                        }
                    }else{
                        taxamount = new BigDecimal((String)taxamountobj);
                    }
                    // Running tax total, taken before the tail adjustment below.
                    billtaxamount = billtaxamount.add(taxamount);

                    // 税额尾差处理，最后一行进行处理
                    if(i == expenseEntry.size() - 1 && paybyrata && proratataxamount.compareTo(BigDecimal.ZERO) > 0) {
                        if(paybyrata && tolpaypercent.compareTo(new BigDecimal(100)) != 0){
                            return ResManager.loadKDString("付款比例合计必须等于100%，请先修改付款比例。", "ContractUtil_23", "fi-er-business", new Object[0]);
                        }

                        BigDecimal tailDiff = billtaxamount.subtract(proratataxamount);
                        if(billtaxamount.compareTo(proratataxamount) != 0){
                            if(tailDiff.compareTo(diff) <= 0 && tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) >= 0){
                                // 计算正常，自动平衡
                                taxamount =  taxamount.add(tailDiff.multiply(BigDecimal.valueOf(-1)));
                                billtaxamount = proratataxamount;
                            }else{
                                return String.format(ResManager.loadKDString("税额分录合计和合同税额差异为%s，超过全局参数accentryDiffRange设置的范围，若继续导入请修改参数accentryDiffRange范围。", "ContractUtil_30", "fi-er-business", new Object[0]), tailDiff);
                            }
                        }
                    }
                    row.put("taxamount", taxamount);
                    row.put("actaxamount", taxamount);
                    // Net is computed after any tail fix. The approvable tax and net equal the
                    // final tax and net.
                    BigDecimal orientryamount = expenseamount.subtract(taxamount);
                    row.put("orientryamount", orientryamount);
                    row.put("acorientryamount", orientryamount);
                    // 已付金额（本位币）= 已付金额(原币) * 汇率
                    exppayedamount = AmountUtils.getCurrencyAmount(oriexppayedamount, exchangerate, amtprecision, expquotetype);
                    row.put("exppayedamount", exppayedamount);
                    BigDecimal expnotpayamount = currexpenseamount.subtract(exppayedamount);
                    row.put("expnotpayamount", expnotpayamount);

                    BigDecimal reimbursedcurramount = AmountUtils.getCurrencyAmount(reimbursedamount, exchangerate, amtprecision, expquotetype);
                    row.put("reimbursedcurramount", reimbursedcurramount);
                    BigDecimal expebalanceamount =  currexpenseamount.subtract(reimbursedcurramount);
                    row.put("expebalanceamount", expebalanceamount);

                    BigDecimal pushedcurramount = AmountUtils.getCurrencyAmount(pushedamount, exchangerate, amtprecision, expquotetype);
                    row.put("pushedcurramount", pushedcurramount);
                    BigDecimal canloancurramount = currexpenseamount.subtract(pushedcurramount);
                    row.put("canloancurramount", canloancurramount);

                    //单价=含税金额/数量
                    BigDecimal num = row.get("num") == null ? BigDecimal.ZERO : new BigDecimal((String) row.get("num"));
                    if (BigDecimal.ZERO.compareTo(num) != 0) {
                        row.put("exppricewithtax", expenseamount.divide(num, amtprecision, RoundingMode.HALF_UP));
                    }

                    // Header totals add local row figures to the non-ori names and original
                    // figures to the ori* names.
                    applyamount = applyamount.add(currexpenseamount);
                    originalamount = originalamount.add(orientryamount);
                    balanceamount = balanceamount.add(expebalanceamount);
                    oribalanceamount = oribalanceamount.add(orgiexpebalanceamount);
                    billcanloanamount = billcanloanamount.add(canloancurramount);
                    oricanloanamount = oricanloanamount.add(canloanamount);
                    orinotpayamount = orinotpayamount.add(oriexpnotpayamount);
                    notpayamount = notpayamount.add(expnotpayamount);
                    usedamount = usedamount.add(reimbursedcurramount);
                    oriusedamount = oriusedamount.add(reimbursedamount);
                    payedamount = payedamount.add(exppayedamount);
                    oripayedamount = oripayedamount.add(oriexppayedamount);
                    loanedamount = loanedamount.add(pushedcurramount);
                    oriloanedamount = oriloanedamount.add(pushedamount);
                }
            }
            // contractamount and oriapplyamount both take the original gross total.
            // availableamount mirrors notpayamount, and invoiceamountremain mirrors the local
            // gross. With no rows, all of them are 0.
            dataMap.put("originalamount", originalamount);
            dataMap.put("contractamount", oriapplyamount);
            dataMap.put("oriapplyamount", oriapplyamount);
            dataMap.put("applyamount", applyamount);
            dataMap.put("balanceamount", balanceamount);
            dataMap.put("oribalanceamount", oribalanceamount);
            dataMap.put("usedamount", usedamount);
            dataMap.put("oriusedamount", oriusedamount);
            dataMap.put("billcanloanamount", billcanloanamount);
            dataMap.put("oricanloanamount", oricanloanamount);
            dataMap.put("loanedamount", loanedamount);
            dataMap.put("oriloanedamount", oriloanedamount);
            dataMap.put("notpayamount", notpayamount);
            dataMap.put("orinotpayamount", orinotpayamount);
            dataMap.put("availableamount", notpayamount);//可付款额度
            dataMap.put("oriavailableamount", orinotpayamount);//可付款额度
            dataMap.put("payedamount", payedamount);
            dataMap.put("oripayedamount", oripayedamount);
            dataMap.put("invoiceamountremain", applyamount);
            dataMap.put("billtaxamount", billtaxamount);
        }
        return null;
    }

    /**
     * 导入签约方分录数据校验
     * @param dataMap
     * @return
     */
    public static String handlepartyEntryDataForContractBill(Map<String, Object> dataMap){
        // contractpartyentry must be present. Rows with signcontract "0" are party A and rows with
        // "1" are party B. When several rows share a side, the last one sets the header fields.
        JSONArray partyentry = (JSONArray) dataMap.get("contractpartyentry");
        if(partyentry.size() < 2){
            return ResManager.loadKDString("签约方分录，要有一条甲方与一条乙方。", "ContractUtil_14", "fi-er-business", new Object[0]);
        }
        int partA = 0;
        int partB = 0;
        Set setA = new HashSet();
        Set setB = new HashSet();
        String partName = "";
        for (int i = 0; i < partyentry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>)partyentry.get(i);
            String signcontract = (String)row.get("signcontract");
            JSONObject contractparty = (JSONObject)row.get("contractparty");
            if ("0".equals(signcontract)){
                dataMap.put("partanew", contractparty);
                dataMap.put("partatypenew", row.get("partytype"));
                partA++;
                if ("bos_org".equals(row.get("partytype"))){
                    dataMap.put("parta", contractparty);
                }
                setA.add((String)row.get("partytype"));
            }else if ("1".equals(signcontract)){
                dataMap.put("partb", contractparty);
                dataMap.put("partbtype", row.get("partytype"));
                setB.add((String)row.get("partytype"));
                partB++;
            }
        }
        // At least one party A and one party B are required, and all rows on one side must share a
        // party type.
        if(partA == 0 || partB == 0){
            return ResManager.loadKDString("签约方分录，要有一条甲方与一条乙方。", "ContractUtil_14", "fi-er-business", new Object[0]);
        }
        if(setA.size() > 1 || setB.size() > 1){
            return ResManager.loadKDString("签约方分录：甲方类型须相同、乙方类型须相同。", "ContractUtil_40", "fi-er-business", new Object[0]);
        }

        // 其他方的处理
        Set orgset = (Set) partyentry.stream().filter(v-> null != v && null != ((Map<String, Object>)v).get("partytype") && null != ((Map<String, Object>)v).get("contractparty") && "bos_org".equals((String) ((Map<String, Object>)v).get("partytype"))).map(row -> ((JSONObject)((Map<String, Object>)row).get("contractparty")).get("number")).collect(Collectors.toSet());
        Set cusset = (Set) partyentry.stream().filter(v-> null != v && null != ((Map<String, Object>)v).get("partytype") && null != ((Map<String, Object>)v).get("contractparty") &&  "bd_customer".equals((String) ((Map<String, Object>)v).get("partytype"))).map(row -> ((JSONObject)((Map<String, Object>)row).get("contractparty")).get("number")).collect(Collectors.toSet());
        Set supset = (Set) partyentry.stream().filter(v-> null != v && null != ((Map<String, Object>) v).get("partytype") && null != ((Map<String, Object>)v).get("contractparty") &&  "bd_supplier".equals((String) ((Map<String, Object>)v).get("partytype"))).map(row -> ((JSONObject)((Map<String, Object>)row).get("contractparty")).get("number")).collect(Collectors.toSet());
        Set adminorgset = (Set) partyentry.stream().filter(v-> null != v && null != ((Map<String, Object>) v).get("partytype") && null != ((Map<String, Object>)v).get("contractparty") &&  "bos_adminorg".equals((String) ((Map<String, Object>)v).get("partytype"))).map(row -> ((JSONObject)((Map<String, Object>)row).get("contractparty")).get("number")).collect(Collectors.toSet());
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org",
                "id,name,number", new QFilter[] {new QFilter("number", "in", orgset),
                        new QFilter("orgpattern.patterntype", "in", new String[]{"1","2"})});
        DynamicObjectCollection adminorgColl = QueryServiceHelper.query("bos_adminorg",
                "id,name,number", new QFilter[] {new QFilter("number", "in", adminorgset),
                        new QFilter("orgpattern.patterntype", "in", new String[]{"1","2"})});

        // Customers and suppliers are filtered by the cost company's base-data filter, with id 0
        // when the map has no cost company.
        Long companyId = 0L;
        if (null != dataMap.get("costcompany")){
            JSONObject company = (JSONObject)dataMap.get("costcompany");
            companyId = company.getLong("id");
        }

        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", companyId);
        Map<Object, DynamicObject> cusColl =
                BusinessDataServiceHelper.loadFromCache("bd_customer","id, name,number, enable",
                        new QFilter[] {new QFilter("number", "in", cusset).and(baseDataFilter)});

        QFilter sbaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", companyId);
        Map<Object, DynamicObject> supColl = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id, name,number, enable",
                new QFilter[] {new QFilter("number", "in", supset).and(sbaseDataFilter)});

        // Each typed row's number must be found among the results for its type, and the first
        // missing one ends the import. Rows of any other type are not checked.
        for (int i = 0; i < partyentry.size(); i++) {
            Map<String, Object> row = (Map<String, Object>)partyentry.get(i);
            if (null != row.get("partytype")){
                String partytype = (String)row.get("partytype");
                DynamicObject[] accountBanks = null;
                // Supplier and customer rows are recognised through PayerTypeEnum. Org and
                // admin-org rows are recognised by comparing the type string.
                PayerTypeEnum partyEnum = PayerTypeEnum.getValue(partytype);
                JSONObject contractparty = new JSONObject();
                if (null != row.get("contractparty")){
                    contractparty = (JSONObject)row.get("contractparty");
                }
                String signcontract = "";
                if (null != row.get("signcontract")) {
                    signcontract = (String) row.get("signcontract");
                }
                if ("bos_org".equals(partytype)) {
                    JSONObject finalContractparty = contractparty;
                    List<DynamicObject> collect = new ArrayList<>(16);
                    if (null != orgColl) {
                        collect = orgColl.stream().filter(v -> v.get("number").equals(finalContractparty.getString("number"))).collect(Collectors.toList());
                    }
                    if (collect.size() == 0) {
                        return String.format(ResManager.loadKDString("签约方类型为公司，编码为%s的签约方不存在。", "ContractUtil_17", "fi-er-business", new Object[0]), contractparty.getString("number"));
                    }
                    if ("2".equals(signcontract)) {
                        // Rows with signcontract "2" append their looked-up name after a ";". Two
                        // such rows X and Y build ";X;Y".
                        partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                    }
                } else if (PayerTypeEnum.SUPPLIER == partyEnum) {
                    // 检查编码是否存在
                    JSONObject finalContractparty1 = contractparty;
                    List<DynamicObject> collect = new ArrayList<>(16);
                    if (null != supColl) {
                        collect = supColl.values().stream().filter(v -> v.get("number").equals(finalContractparty1.getString("number"))).collect(Collectors.toList());
                    }
                    if (collect.size() == 0) {
                        return String.format(ResManager.loadKDString("签约方类型为“%1$s”，编码为“%2$s”的签约方不存在。", "ContractUtil_21", "fi-er-business", new Object[0]), partyEnum.getTypeName(), contractparty.getString("number"));
                    }
                    if ("2".equals(signcontract)) {
                        partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                    }
                } else if (PayerTypeEnum.CUSTOMER == partyEnum) {
                    // 检查编码是否存在
                    JSONObject finalContractparty2 = contractparty;
                    List<DynamicObject> collect = new ArrayList<>(16);
                    if (null != cusColl) {
                        collect = cusColl.values().stream().filter(v -> v.get("number").equals(finalContractparty2.getString("number"))).collect(Collectors.toList());
                    }
                    if (collect.size() == 0) {
                        return String.format(ResManager.loadKDString("签约方类型为“%1$s”，编码为“%2$s”的签约方不存在。", "ContractUtil_21", "fi-er-business", new Object[0]), partyEnum.getTypeName(), contractparty.getString("number"));
                    }
                    if ("2".equals(signcontract)) {
                        partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                    }
                } else if ("bos_adminorg".equals(partytype)) {
                    JSONObject finalContractparty3 = contractparty;
                    List<DynamicObject> collect = new ArrayList<>(16);
                    if (null != adminorgColl) {
                        collect = adminorgColl.stream().filter(v -> v.get("number").equals(finalContractparty3.getString("number"))).collect(Collectors.toList());
                    }
                    if (collect.size() == 0) {
                        return String.format(ResManager.loadKDString("签约方类型为公司，编码为%s的签约方不存在。", "ContractUtil_37", "fi-er-business", new Object[0]), contractparty.getString("number"));
                    }
                    if ("2".equals(signcontract)) {
                        partName = String.format("%1$s%2$s%3$s", partName, ";", collect.get(0).get("name"));
                    }
                }
            }
        }
        // The leading separator is dropped, so ";X;Y" becomes "X;Y". With no other parties,
        // partother is stored as an empty string.
        if(partName != null && partName.startsWith(";")){
            partName =  partName.substring(1);
        }
        dataMap.put("partother", partName);
        return null;
    }

    /**
     * 根据签约方带出默认联系人和联系电话
     * @param row
     * @param cucollect
     * @param partytype
     */
    public static void setLinkman(Map<String, Object> row, List<DynamicObject> cucollect, String partytype) {
        // A contact person already in the row is kept. Otherwise the default linkman of the first
        // party in cucollect is looked up, so cucollect must not be empty.
        if(row.get("contactperson") != null){
            return;
        }
        QFilter defQ = new QFilter("entry_linkman.isdefault_linkman", "=", Boolean.TRUE);

        DynamicObjectCollection parts = QueryServiceHelper.query(partytype, CONTACT_SELECT_FIELD, new QFilter[] {new QFilter("id", "=", cucollect.get(0).getPkValue()), defQ});
        if (parts == null || parts.size() == 0){
            return;
        }
        DynamicObject contact = parts.get(0);
        row.put("contactperson", contact.get("entry_linkman.contactperson"));
        row.put("signtel", contact.get("entry_linkman.phone"));
    }

    /**
     * 根据参数设置看是否需要收款对象按供应商过滤
     *
     * @param model
     * @return
     */
    @SdkDeprecated
    public static boolean isFilterBySup(IDataModel model) {
        // The company's setting decides whether payees are filtered by supplier.
        Long company = ErCommonUtils.getPk(model.getValue("company"));
        return SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
    }

    /**
     * 检查合同是否允许下推
     *
     * @param rows
     * @param view
     * @return
     */
    public static boolean checkRelationContract(IFormView view, ListSelectedRowCollection rows,
                                                String bill) {
        boolean res = true;
        Set<String> hashSet = Sets.newHashSetWithExpectedSize(2);
        Set<String> billnoSet = Sets.newHashSetWithExpectedSize(1);
        StringBuilder contractsFiled = new StringBuilder();
        // A null selection means the call comes from the bill form, so the current model is
        // checked. Otherwise each selected list row is loaded and checked on its own.
        if (rows == null) {
            IDataModel model = view.getModel();
            String contractType =
                    SystemParamterUtil.getRelationContract(ErCommonUtils.getPk((model.getValue("company"))));
            // When the relation-contract parameter is "0", the push is refused with a tip.
            if ("0".equals(contractType)) {
                view.showTipNotification(ResManager.loadKDString("集成设置关联合同为项目云合同，合同台账不允许下推对公单据。",
                        "ContractBillEdit_4", "fi-er-formplugin", new Object[0]));
                res = false;
            }

            Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
            // The deadline is checked only when deadline control is off. Both dates are cut to day
            // precision by formatting and parsing them again, and after is strict, so a contract
            // ending today can still be pushed.
            if(!contractdeadlinecontrol && model.getValue("enddate") != null){
                Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr((Date)model.getValue("enddate")), "yyyy-MM-dd");
                Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
                // The deadline tip appears only if nothing has failed yet, so the form shows at
                // most one tip.
                if(now.after(enddate) && res){
                    view.showTipNotification(String.format(
                            ResManager.loadKDString("单据“%1$s”已超过合同截止日期，无法下推“%2$s”。", "ContractBillList_21", "fi-er-formplugin", new Object[0]),
                            view.getModel().getValue("billno"), bill));
                    res = false;
                }
            }
        } else {
            for (int index = 0; index < rows.size(); index++) {
                ListSelectedRow row = rows.get(index);
                DynamicObject curr = QueryServiceHelper.queryOne("er_contractbill",
                        "company,frameworkcontract,enddate,billno",
                        new QFilter[] {new QFilter("id", "=", row.getPrimaryKeyValue())});
                String contractType = SystemParamterUtil.getRelationContract((Long) curr.get("company"));
                // Each row adds its frameworkcontract flag as a string. Two distinct values mean
                // framework and non-framework contracts are mixed.
                hashSet.add(curr.getString("frameworkcontract"));
                if (contractType.equals("0")) {
                    view.showTipNotification(String.format(ResManager.loadKDString(
                            "第%1$s行单据，集成设置关联合同为项目云合同，合同台账不允许下推对公单据。",
                            "ContractBillList_5", "fi-er-formplugin", new Object[0]), (row.getRowKey() + 1)));
                    res = false;
                }
                Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
                if(!contractdeadlinecontrol && curr.get("enddate") != null){
                    Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr((Date)curr.get("enddate")), "yyyy-MM-dd");
                    Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
                    LocalDate.now();
                    if(now.after(enddate) && res){
                        view.showTipNotification(String.format(
                                ResManager.loadKDString("单据“%1$s”已超过合同截止日期，无法下推“%2$s”。", "ContractBillList_21", "fi-er-formplugin", new Object[0]),
                                curr.get("billno"), bill));
                        res = false;
                    }
                }

                Boolean frameworkcontract = curr.getBoolean("frameworkcontract");
                if (frameworkcontract) {
                    billnoSet.add(curr.getString("billno"));
                }
            }

            // The mix is reported only when every row passed its own checks.
            if (hashSet.size() > 1 && res) {
                res = false;
                view.showTipNotification(String.format(
                        ResManager.loadKDString("不允许同时选择框架合同与非框架合同下推%1$s。",
                                "ContractBillList_29", "fi-er-formplugin", new Object[0]),
                        bill));
            }
        }
        return res;
    }

    /**
     * 合同号重复需检查，只有单据类型为标准合同台账且合同号与原来单号一致时，才不需要检查，其他都需检查。
     *
     * @param code 合同号
     * @param billNo 单据号
     * @return
     */
    public static String checkContractCode(DynamicObject stdbilltype, String code, String billNo) {
        String errorMsg = "";
        // A blank code returns the empty message without querying.
        if (StringUtils.isBlank(code)) {
            return errorMsg;
        }
        DynamicObjectCollection exists = QueryServiceHelper.query("er_contractbill",
                "billno,stdbilltype,detailtype", new QFilter[] {new QFilter("contractcode", "=", code)});

        // 获取标准单据类型
        QFilter stdF = new QFilter("billformid", "=", "er_contractbill");
        stdF.and(new QFilter("isdefault", "=", "0"));
        DynamicObjectCollection stdTypes = QueryServiceHelper.query("bos_billtype", "id,number,isdefault",new QFilter[] {stdF});
        Set<Long> types =
                stdTypes.stream().map(stdType -> (Long) stdType.get("id")).collect(Collectors.toSet());
        if (exists == null || exists.size() == 0) {
            return errorMsg;
        }
        // The duplicate check runs when no bill type is given and the first match has detail type
        // biztype_applybill, or when the given bill type is outside types.
        if ((stdbilltype == null && "biztype_applybill".equals(exists.get(0).getString("detailtype")))
                || (stdbilltype != null && !types.contains(stdbilltype.getPkValue()))) {
            // 非保存或单据类型非标准合同台账都需要校验
            Boolean valid = true;
            // 需要校验是否有重复的，有重复不允许修改
            if (exists.size() > 1) {
                valid = false;
            }
            // A single match passes only when its bill number equals billNo, which happens when
            // the same bill is saved again. Two or more matches always fail.
            if (exists.size() == 1) {
                // 只有一条，判断两个单号是否一致，不一致需要校验
                DynamicObject existOne = exists.get(0);
                String eBillNo = existOne.getString("billno");
                if (!eBillNo.equals(billNo)) {
                    valid = false;
                }
            }
            if (!valid) {
                errorMsg = ResManager.loadKDString("合同号已存在，请修改后提交。", "ErContractCodeValidator_0",
                        "fi-er-opplugin", new Object[0]);
            }
        }
        return errorMsg;
    }

    /**
     * 检查所选单据是否都为合同申请单据
     *
     * @param rows
     * @param view
     * @return
     */
    public static boolean checkBillType(ListSelectedRowCollection rows, IFormView view) {
        boolean res = true;
        // Every selected row is queried, and every row that is not an apply bill gets its own tip
        // with its row key plus one. The result is false if any row fails.
        for (int index = 0; index < rows.size(); index++) {
            ListSelectedRow row = rows.get(index);
            DynamicObject curr =
                    QueryServiceHelper.queryOne("er_contractbill", "detailtype", new QFilter[] {
                            new QFilter("id", "=", row.getPrimaryKeyValue())});
            String detailType = curr.getString("detailtype");
            if (!detailType.equals("biztype_applybill")) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行单据，非合同申请单据。", "ContractUtil_19", "fi-er-business", new Object[0]), (row.getRowKey() + 1)));
                res = false;
            }
        }
        return res;
    }

    /**
     * 处理合同立项分录的超链接
     *
     * @param model
     * @param view
     * @param row
     */
    @SdkDeprecated
    public static void handleProjectHyperLink(IDataModel model, IFormView view, int row) {

        // The project bill is found by its bill number. When none exists a tip is shown; otherwise
        // the bill opens by id.
        String projectNo = (String) model.getValue("projectbillno", row);
        QFilter projectNoFilter = new QFilter("billno", "=", projectNo);
        DynamicObject project = BusinessDataServiceHelper.loadSingle("er_applyprojectbill","id", new QFilter[] {projectNoFilter});
        if(ObjectUtils.isEmpty(project)) {
            view.showTipNotification(ResManager.loadKDString("该立项单不存在，请确认。", "ContractUtil_18", "fi-er-business", new Object[0]));
            return ;
        }
        // 打开立项单界面
        ShowPageUtils.openLinkedForm(project.getPkValue().toString(),"er_applyprojectbill",view);

    }

    /**
     * 处理合同采购合同的超链接
     *
     * @param model
     * @param view
     * @param row
     */
    @SdkDeprecated
    public static void handlePurContractHyperLink(IDataModel model, IFormView view, int row) {

        // Same as the project hyperlink, but for the purchase contract whose number is in
        // wbsrcbillno.
        String contractNo = (String) model.getValue("wbsrcbillno", row);
        QFilter contractNoFilter = new QFilter("billno", "=", contractNo);
        DynamicObject purcontract = BusinessDataServiceHelper.loadSingle("conm_purcontract","id", new QFilter[] {contractNoFilter});
        if(ObjectUtils.isEmpty(purcontract)) {
            view.showTipNotification(ResManager.loadKDString("该采购合同单不存在，请确认。", "ContractUtil_36", "fi-er-business", new Object[0]));
            return ;
        }
        // 打开采购合同界面
        ShowPageUtils.openLinkedForm(purcontract.getPkValue().toString(), "conm_purcontract",view);

    }

    /**
     * 检查是否存在在途单据,所选对公合同单据只要存在有一个在途对公付款申请单或者对公申请单就不可以变更
     *
     * @param selectedRows 对公合同单据
     *
     * @return
     */
    public static List checkHasOnWayBills(ListSelectedRowCollection selectedRows, String OnWayCondition) {
        // Returns the names of entity types that hold in-transit bills linked to the selected
        // contracts. er_prepaybill and er_publicreimbursebill can each appear twice, because each
        // is checked through two link paths.
        List<String> billTypes = new ArrayList<>(4);

        Long[] billsId = selectedRows.stream().map(b -> (Long)b.getPrimaryKeyValue()).toArray(Long[]::new);
        // 项目关联模式自由时，对公付款申请单不校验
        if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            // Each of these bill types is checked through its expense entry, by source bill id,
            // and through its contract entry, by contract id.
            EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill")
                    .entryName("expenseentryentity").sourceName("wbsrcbillid").build();
            // 对公单据的在途状态
            OnWayCondition = "B,C,E,F";
            if (getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_prepaybill");
            }
            prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill")
                    .entryName("contractentry").sourceName("contractsid").build();
            if (getProjectHasOnWayBills(billsId, prepayInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_prepaybill");
            }

            EntityInfo reimburseInfo = new EntityInfo.Builder().entityName("er_publicreimbursebill")
                    .entryName("contractentry").sourceName("contractsid").build();
            if (getProjectHasOnWayBills(billsId, reimburseInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }
            reimburseInfo = new EntityInfo.Builder().entityName("er_publicreimbursebill")
                    .entryName("expenseentryentity").sourceName("wbsrcbillid").build();
            if (getProjectHasOnWayBills(billsId, reimburseInfo, OnWayCondition).size() > 0) {
                billTypes.add("er_publicreimbursebill");
            }
        }
        /* 提交后非终态，以免多人并发提单 */
        OnWayCondition = "A,B,C,D";
        // Contract bills whose expense rows take one of the selected contracts as their source
        // count when their status is one of A, B, C or D.
        EntityInfo contractInfo = new EntityInfo.Builder().entityName("er_contractbill")
                .entryName("expenseentryentity").sourceName("wbsrcbillid").build();
        if (getProjectHasOnWayBills(billsId, contractInfo, OnWayCondition).size() > 0) {
            billTypes.add("er_contractbill");
        }
        return billTypes;
    }

    /**
     * 查看当前选中的对公合同单据关联的对公付款申请单或者对公申请单是否处于指定单据状态
     * @return
     */
    @SdkDeprecated
    public static List<Long> getProjectHasOnWayBills(Long[] billsId, EntityInfo info, String OnWayCondition){

        // Selects the bill id, its status, and the id and link field of the given entry.
        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                info.entryName + ".id",
                info.entryName + "." + info.sourceName);
        List<Long> collect = Lists.newArrayList();
        DynamicObject[] onwayBills = null;
        // Reimbursement bills are filtered in the query: status B, C or F, or status E with a
        // positive pay amount. The OnWayCondition argument plays no part for them.
        if("er_publicreimbursebill".equals(info.entityName)){
            onwayBills = BusinessDataServiceHelper
                    .load(info.entityName, selectedProperties + ",payamount",
                            new QFilter[] { new QFilter(info.entryName + "." + info.sourceName, "in", billsId),
                                    // 状态为B、C、F，或状态为E且已有付款金额
                                    new QFilter("billstatus", "in", Arrays.asList("B","C","F"))
                                            .or(new QFilter("billstatus", "=", "E")
                                                    .and(QFilter.of("payamount > 0"))) });
            // Returns the link value of every entry row of each matching bill, not only of rows
            // that point at the selected contracts. Callers use only the size of the list.
            collect = Arrays.stream(onwayBills).flatMap(onWayBill -> onWayBill
                    .getDynamicObjectCollection(info.entryName).stream()
                    .map(OnWayBillEntry -> OnWayBillEntry.getLong(info.sourceName))).collect(Collectors.toList());
        }else{
            onwayBills = BusinessDataServiceHelper.load(info.entityName,selectedProperties,
                    new QFilter[] {new QFilter(info.entryName+"."+info.sourceName, "in", billsId)});
            // Other bill types are loaded by link and then kept when the comma-separated condition
            // contains their status, so "B,C,E,F" keeps a bill in status C.
            collect = Arrays.stream(onwayBills)
                    .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                    .flatMap(onWayBill -> onWayBill
                            .getDynamicObjectCollection(info.entryName)
                            .stream()
                            .map(OnWayBillEntry -> OnWayBillEntry.getLong( info.sourceName)))
                    .collect(Collectors.toList());
        }
        return collect;
    }

    // 统计关联单据中状态不在指定状态内的单据数
    public static int getCostestimateHasOnWayBills(Object[] billsId, EntityInfo info,List<String> autuStatus){

        String selectedProperties = String.join(",",
                "id",
                "billstatus",
                info.entryName + ".id",
                info.entryName + "." + info.sourceName);
        // Counts bills linked to billsId whose status is not in the given list.
        DynamicObject[] prepayBills = BusinessDataServiceHelper.load(info.entityName,selectedProperties,
                new QFilter[] {new QFilter(info.entryName+"."+info.sourceName, "in", billsId),
                        new QFilter("billstatus", "not in", autuStatus)});
        return prepayBills.length;
    }

    /**
     * 检查费用项目
     *
     * @param model
     * @param view
     * @param rowIndex
     * @return
     */
    @SdkDeprecated
    public static boolean checkExpenseItem(IDataModel model, IFormView view, int rowIndex) {
        // 检查费用项目是否在业务分类所定义的费用项目范围内
        Long expItemId = ErCommonUtils.getPk(model.getValue("expenseitem", rowIndex));
        // A row with no expense item passes. Otherwise the check is done by
        // ExpenseItemServiceHelper.
        if (expItemId == null) {
            return true;
        }

        // 检查
        return ExpenseItemServiceHelper.checkExpenseItem(model, rowIndex, expItemId);
    }

    /**
     * 检查合同立项费用项目是否在项目类型所定义的费用项目范围内
     *
     * @param projecttype
     * @param expenseitem
     * @return
    */
    public static boolean checkExpenseItemByProjecttype(DynamicObject projecttype, DynamicObject expenseitem){

        // A missing project type or item passes, and so does a project type with no items listed.
        // Otherwise the item's id must appear in the project type's entryentity.
        if (projecttype == null || expenseitem == null) {
            return true;
        }

        // 拿到项目类型所设置的费用项目信息
        List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity").stream()
                .map(a -> a.getLong(EXPENSEITEM_ID)).collect(Collectors.toList());
        if (numbers.isEmpty()) {
            return true;
        }

        return numbers.contains(expenseitem.getPkValue());

    }

    /*
     * 当汇率变动时，刷新原币冲销金额
     *
     * @param currAmount
     *
     * @param rowIndex
     *
     * @param model
     */
    @SdkDeprecated
    public static void changeOriWriteOffAmount(BigDecimal currAmount, int rowIndex, IDataModel model) {
        // 币种汇率
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue("projectchangerate", rowIndex), BigDecimal.ONE);
        // 折算原则
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("projectquotetype", rowIndex), "0");
        // This is the reverse of the local conversion. Quote type "0" divides by the rate, and any
        // other value multiplies by it. Example: local 700 at rate 7 gives 100.00 or 4900.00 at
        // the project currency's precision.
        BigDecimal orgiAmount;
        if (org.apache.commons.lang3.StringUtils.equals("0", quoteType)) {
            // A zero rate is replaced by 1 on the division path only. A missing rate already
            // defaulted to 1 above.
            exchangeRate = (exchangeRate.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE : exchangeRate;
            orgiAmount = currAmount.divide(exchangeRate,
                    AmountUtils.getCurrencyPrecision(model, "projectcurrency"), RoundingMode.HALF_UP);
        } else {
            orgiAmount = currAmount.multiply(exchangeRate).setScale(
                    AmountUtils.getCurrencyPrecision(model, "projectcurrency"), RoundingMode.HALF_UP);
        }
        model.setValue("oriprojectwriteoffamount", orgiAmount, rowIndex);
    }

    /**
     * 选中收款单位时，检验立项分录是否存在不属于签约方的收款单位数据，如有则删除那些数据
     *
     * @param oldValue
     *
     * @param model
     */

    @SdkDeprecated
    public static void deleteProjectEntry(Object oldValue, IDataModel model) {
        // With no party rows, nothing is deleted.
        DynamicObjectCollection partycoll = model.getDataEntity(true).getDynamicObjectCollection("contractpartyentry");
        if (partycoll.size() == 0) {
            return;
        }
        Set collect = new HashSet(partycoll.size());
        // 收集签约方主键，合同立项分录根据签约方校验
        partycoll.stream().forEach(v -> {
            // A party row with no party adds id 0 to the set.
            long contractpartyid = ((null == v.getDynamicObject("contractparty")) ? 0 : ((Long)v.getDynamicObject("contractparty").getPkValue()));
            collect.add(contractpartyid);
        });
        DynamicObjectCollection projectcoll =
                model.getDataEntity(true).getDynamicObjectCollection("projectentryentity");
        List<Integer> deleteIndex = Lists.newArrayList();
        // Project rows whose unit is not among the parties are marked. Rows with no unit are kept.
        // All marked rows are deleted in one call after the loop, so positions do not shift during
        // the scan.
        for (int i = 0; i < projectcoll.size(); i++) {
            DynamicObject projectwunit = projectcoll.get(i).getDynamicObject("projectwunit");
            if (projectwunit!=null && !collect.contains(projectwunit.getPkValue())){
                deleteIndex.add(i);
            }
        }
        model.deleteEntryRows("projectentryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * 根据当前单据状态判断是否支持下推
     * @param selectRows 选中的数据
     * @param operateKey 下推编码
     * @return 不允许下推数据
     */
    public static List checkDownBills(ListSelectedRowCollection selectRows, String operateKey) {

        String onWayStatus = "A,B,C,F";

        // Delegates to checkHasOnWayBills. A non-empty result lists the bill types that block the
        // push.
        List downBills = checkHasOnWayBills(selectRows, onWayStatus);

        return downBills;
    }

    /**
     * 根据传入的合同编码拿到合同表，根据合同编码给名称，总价等字段设值
     * @param entrybillno   合同编码
     * @param model
     */
    public static List<Integer> loadErContract(IDataModel model, Set<String> entrybillno) {
        // Fills each expense row from the standard contract (bill type er_contractbill_BT_S) whose
        // contract code equals the row's entrycontractno. It returns the indexes of later rows
        // repeating a number already filled, such as [2] for rows A, B, A, which the caller then
        // removes.
        List<Integer> deleteIndex = Lists.newArrayList();
        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true)
                .getDynamicObjectCollection("expenseentryentity");
        // 名称、已用、剩余、币种、原币、汇率、折算类型、签约时间，绑定总金额
        String selectPropties =
                "billno,changerate,quotetype,contractcode,description,signdate,contractcurrency,oribalanceamount,oriusedamount,contractname,oriapplyamount,totalcurwhtaxamount";
        // 只带出单据类型为er_contractbill_BT_S的合同
        DynamicObject[] contractDynamicObjts =
                QueryServiceHelper.query("er_contractbill", selectPropties, new QFilter[] {
                        new QFilter("contractcode", "in", entrybillno), new QFilter("stdbilltype.number", "=", "er_contractbill_BT_S")}).toArray(new DynamicObject[0]);
        Set<String> entrycontractFordel = new HashSet<>();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            // A number counts as seen only once it has matched a contract, so repeated numbers
            // with no contract are neither filled nor listed for deletion.
            if(entrycontractFordel.contains(dynamicObjectCollection.get(i).get("entrycontractno"))){
                deleteIndex.add(i);
                continue;
            }
            for (int j = 0; j < contractDynamicObjts.length; j++) {
                DynamicObject contractDynamicObjt = contractDynamicObjts[j];
                // entrycontractno must be filled in on every row, because equals is called on it.
                if (dynamicObjectCollection.get(i).get("entrycontractno")
                        .equals(contractDynamicObjt.get("contractcode"))) {
                    entrycontractFordel.add((String)(dynamicObjectCollection.get(i).get("entrycontractno")));
                    model.setValue("entrycontractname",
                            contractDynamicObjt.get("contractname"), i);
                    model.setValue("totalamount",
                            contractDynamicObjt.get("oriapplyamount"), i);
                    model.setValue("expusedamount",
                            contractDynamicObjt.get("oriusedamount"), i);
                    model.setValue("expreimbursableamount",
                            contractDynamicObjt.get("oribalanceamount"), i);
                    model.setValue("entrycurrency",
                            contractDynamicObjt.get("contractcurrency"), i);

                    model.setValue("expquotetype", contractDynamicObjt.get("quotetype"), i);
                    model.setValue("exchangerate",
                            contractDynamicObjt.get("changerate"), i);

                    model.setValue("expusedamount",
                            contractDynamicObjt.get("oriusedamount"), i);
                    model.setValue("signingdate",
                            contractDynamicObjt.get("signdate"), i);
                    // 存在代扣源生，需设值总代扣字段
                    if (model.getProperty("curwithholdingtaxamount") != null && contractDynamicObjt.containsProperty("totalcurwhtaxamount")
                            ) {
                        model.setValue("curwithholdingtaxamount",
                                contractDynamicObjt.get("totalcurwhtaxamount"), i);
                    }
                }
            }
        }
        return deleteIndex;
    }

    /**
     * 为合同模式冲销及合同代扣代缴，获取冲销类型，当为原币时，需要对币种进行校验，以及根据金额对冲销分录进行赋值
     * @param model
     * @param fields
     * @param writeOffType 是否原币冲销，参数传进来，不同单据的字段值不一样
     */
    public static void refreshWriteOffAmount(IDataModel model, WriteOffFields fields, String writeOffType) {
        // 按原币/本位币，平均刷新核销
        if(writeOffType.equals("1")) {
            // The type comes from the caller, because the field that holds it differs between
            // bills. Otherwise the allocation is the same as in the two-argument overload.
            writeOffOri(model, fields.entryKey, fields.approveAmtOriKey, fields.entryCurrencyKey, fields.checkAmtOriKey, fields.checkAmtKey);
        }else {
            writeOffCurr(model,fields.entryKey, fields.approveAmtKey, fields.approveAmtOriKey, fields.checkAmtOriKey, fields.checkAmtKey, fields.entryQuoteTypeKey, fields.entryExchangerateKey, fields.expAmountKey);
        }
    }

    /**
     * 同步附件
     * @param view
     * @param returnData
     */
    public static void synAttachment(IFormView view, Map<String,Object> returnData ){
        // Takes the selected rows of billlistap and the attachmentData the closed page returned.
        // An empty or missing list removes every contract attachment from the selected bills.
        BillList billList = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) returnData.get("attachmentData");
        if(attachmentData != null && attachmentData.size() > 0){
            for (Map<String, Object> map : attachmentData) {
                String url = (String) map.get("url");
                String name = (String) map.get("name");
                // Only entries whose URL points at the temporary download path are uploaded again
                // and attached to each selected bill. Every entry, uploaded or not, then gets the
                // current user as creator and the current time as modifytime.
                if (url.contains("tempfile/download.do?configKey")) {
                    logger.info(url);
                    url = AttachmentUtils.uploadTempfile(url,name);
                    map.put("url",url);
                    List<Map<String, Object>> needAddData = new ArrayList<>();
                    needAddData.add(map);
                    for (ListSelectedRow listSelectedRow : selectedRows) {
                        AttachmentServiceHelper.upload(billList.getEntityId(),listSelectedRow.getPrimaryKeyValue(),"attachmentpanel",needAddData);
                    }

                }
                // 更新选中新增的附件字段
                map.put("creator",UserServiceHelper.getCurrentUserId());
                map.put("modifytime", new Date().getTime());
            }

            for (ListSelectedRow listSelectedRow : selectedRows) {
                List<Map<String, Object>> billAttachmentList = AttachmentServiceHelper.getAttachments(billList.getEntityId(), listSelectedRow.getPrimaryKeyValue(),
                        "attachmentpanel");
                if(billAttachmentList != null && billAttachmentList.size() > 0){
                    // For each bill attachment, the returned list is scanned until the uid
                    // matches, and then the loop breaks. A contract uid still unmatched at the
                    // last element is removed. Example: bill holds u1 and u2, the list holds u1,
                    // so u1 is kept and u2 is removed.
                    for (int i = 0; i < billAttachmentList.size(); i++) {
                        Map<String, Object> billAttachment = billAttachmentList.get(i);
                        for(int j = 0; j < attachmentData.size(); j++){
                            Map<String, Object> attachment = attachmentData.get(j);
                            String uid = (String)billAttachment.get("uid");
                            if(uid.contains(UID_PREFIX_CONTRACT) && !attachment.get("uid").equals(uid)){
                                // 删除单据多余的合同附件
                                if(uid.contains(UID_PREFIX_CONTRACT) && j == attachmentData.size() - 1){
                                    AttachmentServiceHelper.remove(billList.getEntityId(),listSelectedRow.getPrimaryKeyValue(),
                                            billAttachment.get("uid"));
                                    logger.info("----删除附件1----" +billList.getEntityId()+"-----单据id1-----"+listSelectedRow.getPrimaryKeyValue()+"-----附件id1-----"+billAttachment.get("uid"));
                                }
                                continue;
                            }
                            // A matching contract attachment is renamed only when the returned
                            // name differs. Non-contract attachments stop at the first element
                            // without any change.
                            if(uid.contains(UID_PREFIX_CONTRACT) && attachment.get("uid").equals(uid)){
                                String name = (String)attachment.get("name");
                                String billAttachname = (String)billAttachment.get("name");
                                if(!billAttachname.equals(name)) {
                                    // 附件重命名
                                    AttachmentServiceHelper.rename(uid, name);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            // 清空合同所有附件
            for (ListSelectedRow listSelectedRow : selectedRows) {
                List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(billList.getEntityId(), listSelectedRow.getPrimaryKeyValue(),
                        "attachmentpanel");
                if (attachmentList != null && attachmentList.size() > 0) {
                    for (Map<String, Object> attachment : attachmentList) {
                        String uid = (String)attachment.get("uid");
                        if(uid.contains(UID_PREFIX_CONTRACT)){
                            AttachmentServiceHelper.remove(billList.getEntityId(),listSelectedRow.getPrimaryKeyValue(),
                                    uid);
                            logger.info("----删除附件----" +billList.getEntityId()+"-----单据id-----"+listSelectedRow.getPrimaryKeyValue()+"-----附件id-----"+uid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 单据框正反面，根据合同框架设置控制显示条件
     * @param model
     * @param view
     * @param entryName
     * @param delete
     */
    public static void contractPageRules(IDataModel model, IFormView view, String entryName, Boolean delete){

        // 设置付款计划框架合同
        int entrySize = model.getEntryRowCount(entryName);
        // The card-entry control is fetched for any entry name, but entry names not listed in the
        // switch cause no change.
        CardEntry cardEntry = (CardEntry) view.getControl(entryName);
        switch (entryName) {
            case "contractpartyentry":
                // The delete flag chooses which of the two labels shows, and it sets the per-row
                // delete icon on each card.
                view.setVisible(true, "signflex", entryName);
                if(delete){
                    view.setVisible(true, "label_sign_done");
                    view.setVisible(false, "label_sign_delete");
                } else {
                    view.setVisible(true, "label_sign_delete");
                    view.setVisible(false, "label_sign_done");
                }
                for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                    cardEntry.setChildVisible(delete, rowIndex, "image_sign_delete");
                }
                break;
            case "termentry":
                if (entrySize == 0) {
                    view.setVisible(false, "contractitemflex", entryName);
                } else {
                    view.setVisible(true, "contractitemflex", entryName);
                    if(delete){
                        view.setVisible(true, "label_item_done");
                        view.setVisible(false, "label_item_delete");
                    } else {
                        view.setVisible(true, "label_item_delete");
                        view.setVisible(false, "label_item_done");
                    }
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        cardEntry.setChildVisible(delete, rowIndex, "image_item_delete");
                    }
                }
                break;
            case "projectentryentity":
                if (entrySize == 0) {
                    // 隐藏立项头
                    view.setVisible(false, "contractprojectflex",entryName);
                } else {
                    // 显示立项头
                    view.setVisible(true, "contractprojectflex",entryName);
                    if(delete){
                        view.setVisible(true, "label_project_done");
                        view.setVisible(false, "label_project_delete");
                    } else {
                        view.setVisible(true, "label_project_delete");
                        view.setVisible(false, "label_project_done");
                    }
                    for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                        cardEntry.setChildVisible(delete, rowIndex, "image_project_delete");
                    }
                }
                break;
            case "expenseentryentity":
                // frameworkcontract must be set. Framework contracts hide the plan section and its
                // add button whatever the row count.
                if ((boolean)model.getValue("frameworkcontract")) {
                    view.setVisible(false, "expflex", entryName, "btn_plan_add");
                } else {
                    view.setVisible(true, "btn_plan_add");
                    if (entrySize == 0) {
                        // 隐藏费用头
                        view.setVisible(false, "expflex",entryName);
                    } else {
                        // 显示费用头
                        view.setVisible(true, "expflex",entryName);
                        if(delete){
                            view.setVisible(true, "label_exp_done");
                            view.setVisible(false, "label_exp_delete");
                        } else {
                            view.setVisible(true, "label_exp_delete");
                            view.setVisible(false, "label_exp_done");
                        }
                        for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                            cardEntry.setChildVisible(delete, rowIndex, "image_exp_delete");
                        }
                    }

                }

                break;
            default:
                break;
        }
    }

    /**
     * 设置合同冲销类型
     * @param model
     */
    public static void setWriteOffType(IDataModel model) {
        DynamicObject company = (DynamicObject)model.getValue("company");
        // The write-off type is the company's er010 parameter.
        String writeType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),"er010");
        model.setValue("writeofftype", writeType);
    }

    /**
     * 手工录入收款方，挪用公共弹窗
     * @param model
     * @param view
     * @param formPlugin
     * @param rowIndex
     * @param formid
     */
    public static void addContractPartByHand(IDataModel model, IFormView view, AbstractFormPlugin formPlugin,
                                       int rowIndex, String formid) {

        // param is passed as the page's custom parameters, and paramMap controls
        // ShowPageUtils.showPage.
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> paramMap = new HashMap<>();
        // 传单据信息
        paramMap.put("formType", "6");
        paramMap.put("formId", formid);
        // 原币冲销标志
        paramMap.put("writeofftype", model.getValue("writeofftype"));
        param.put("isquerybudget", (Boolean)model.getValue("isquerybudget"));
        param.put("billstatus", model.getValue("billstatus"));
        // 成本中心
        param.put("std_costcenter", model.getValue("std_costcenter"));
        // 编辑时传行号，新增时为-1
        if (rowIndex != -1) {
            // Index -1 tells saveContractPartOrItemByHand to append, and any other index makes it
            // update that row of the parent.
            param.put("index", rowIndex);
        } else {
            param.put("index", -1);
        }

        // 传入表单视图对象，单据模型及参数
        Object[] parma = new Object[] {view, model, param, paramMap};

        // 超级前置-弹出表单
        List<Object> result = ErExtHelper
                .invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
                        formPlugin.getClass(), formid, Boolean.TRUE, parma);
        // An extension plugin may stop the page from opening. The first result, when not null,
        // must be a Boolean, and false stops the page. No results count as true.
        Boolean boo = Boolean.TRUE;
        if (!result.isEmpty()) {
            if (result.get(0) != null) {
                boo = (Boolean)result.get(0);
            }
        }
        if (boo) {
            // The form status is added to the custom parameters before they go into paramMap, and
            // a close callback is requested so the parent can take the result.
            ShowPageUtils.setFormStatusToCustomParam(param, view);
            paramMap.put("customParam", param);
            paramMap.put("needCallBack", true);
            ShowPageUtils.showPage(paramMap, formPlugin);
        }
    }

    /**
     * 保存手工录入的分录信息到父页面模型
     * @param model
     * @param view
     * @param entryName 分录标识
     */
    public static void saveContractPartOrItemByHand(IDataModel model, IFormView view, String entryName) {

        // The child page's rows replace the parent row at the given index, or are appended when
        // the index is missing or -1.
        DynamicObjectCollection contractPartEntry =
            (DynamicObjectCollection)model.getDataEntity(true).get(entryName);
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection parentContractPartEntry =
            (DynamicObjectCollection)parentModel.getDataEntity(true).get(entryName);
        FormShowParameter param = view.getFormShowParameter();

        Map<String, Object> returnData = new HashMap<>();
        // 编辑状态，更新父页面对应行
        if (param.getCustomParam("index") != null
            && (int)param.getCustomParam("index") != -1) {
            int index = (int)param.getCustomParam("index");
            EntryCopyUtil.updateColl2TargetColl(parentContractPartEntry, contractPartEntry, index);
            returnData.put("index", index);
        } else {
            // 否则，加入到父页面分录中
            EntryCopyUtil.copyColl2TargetColl(parentContractPartEntry, contractPartEntry);
            // 不是编辑就直接在末尾添加
            returnData.put("index", -1);
        }

        // The index is returned to the parent before the parent view's actions are sent, and only
        // then does this view close.
        view.returnDataToParent(returnData);
        view.sendFormAction(parentView);

        view.close();
    }

    /**
     * 为主键为0的分录行生成id
     * @param model
     * @param formView
     * @param entryName 分录标识
     */
    public static void setAndGetSelectedRowEntryId(IDataModel model, IFormView formView, String entryName) {
        DynamicObjectCollection entryList = model.getEntryEntity(entryName);
        // One id is allocated per row, but only rows with a zero primary key take theirs; row i
        // uses ids[i].
        long[] ids = ORM.create().genLongIds(formView.getEntityId(), entryList.size());

        for (int i = 0; i < entryList.size(); i++) {

            DynamicObject entryEntity = entryList.get(i);
            Long entryId = (Long) entryEntity.getPkValue();
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }
    }

    /**
     * 合同方 F7弹窗，签约方类型为组织或行政组织时，按组织形态过滤
     *
     * @param model
     * @param formView
     */
    @SdkDeprecated
    public static void setContractPartF7Filter(IDataModel model, final IFormView formView) {

        BasedataEdit realCardF7 = (BasedataEdit)formView.getControl("contractparty");

        // The listener reads the current row's party type each time the picker opens. Only org and
        // admin-org types get the org-pattern filter.
        realCardF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {

                // 获取当前选择行
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("contractpartyentry");

                String partytype =
                    (String)model.getValue("partytype", entryCurrentRowIndex);
                if ("bos_org".equals(partytype)
                    || "bos_adminorg".equals(partytype)) {
                    ListShowParameter cardF7Param = (ListShowParameter)evt.getFormShowParameter();
                    QFilter orgPatternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1","2"});
                    cardF7Param.getListFilterParameter().getQFilters().add(orgPatternFilter);
                    // Only bos_org pickers also receive the initOrgFuncId custom parameter.
                    if("bos_org".equals(partytype)){
                        // 指定业务类型为费用申报报销的组织
                        evt.getFormShowParameter().setCustomParam("initOrgFuncId", "10");
                    }
                }
            }
        });
    }

    /**
     * 移动端框架合同变动
     * @param model
     * @param view
     * @param newValueBoolean
     */
    public static void setMobFrameworkcontractChange(IDataModel model, IFormView view, Boolean newValueBoolean) {
        if (newValueBoolean) {
            // 清除付款计划所有行
            DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
            int[] indexArr = new int[expenseentryentity.size()];
            for (int i = 0; i < expenseentryentity.size(); i++) {
                // Deletes rows by position 0 to n−1, where the desktop version derives indexes
                // from seq.
                indexArr[i] = i;
            }
            model.deleteEntryRows("expenseentryentity", indexArr);
            model.beginInit();
            model.setValue("contractamount", null);
            model.setValue("oriapplyamount", null);
            model.setValue("originalamount", null);
            model.setValue("orinotpayamount", null);
            model.setValue("changeamount", null);
            model.setValue("billtaxrate", null);
            model.endInit();
            view.setVisible(false, "expflex", "expenseentryentity", "btn_plan_add", "flexpanelap6");
            ((FieldEdit) view.getControl("contractcurrency")).setMustInput(false);
            ((FieldEdit) view.getControl("changerate")).setMustInput(false);
        } else {
            view.setVisible(true, "btn_plan_add", "flexpanelap6");
            int entrySize = model.getEntryRowCount("expenseentryentity");
            // Leaving framework mode shows the plan controls again. An empty plan keeps its
            // section hidden, and otherwise the cards leave delete mode.
            if (entrySize == 0) {
                view.setVisible(false, "expflex", "expenseentryentity");
            } else {
                view.setVisible(true, "label_exp_delete");
                view.setVisible(false, "label_exp_done");
                CardEntry cardEntry = (CardEntry) view.getControl("expenseentryentity");
                for (int rowIndex = 0; rowIndex < entrySize; rowIndex++) {
                    cardEntry.setChildVisible(false, rowIndex, "image_exp_delete");
                }
            }
            ((FieldEdit) view.getControl("contractcurrency")).setMustInput(true);
            ((FieldEdit) view.getControl("changerate")).setMustInput(true);
            ((EntryGrid) view.getControl("expenseentryentity")).setMustInput("expenseentryentity", true);
        }
    }

    /**
     * 移动端签约方回调后设置单据头甲方、乙方
     * @param model
     * @param view
     * @param closedCallBackEvent
     */
    @Deprecated
    public static void setMobHeadPart(IDataModel model, IFormView view, ClosedCallBackEvent closedCallBackEvent) {
        // The index comes from the page's return data. Without return data it stays −1, which
        // setHeadPart treats as an other-party update. The value must be an Integer.
        int index = -1;
        DynamicObject part = null;
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            index = (Integer) returnData.get("index");
        }
        if (index == 0) {
            part = (DynamicObject) model.getValue("contractparty", 0);
        } else if (index == 1) {
            part = (DynamicObject) model.getValue("contractparty", 1);
            // When party B changes, the project rows are cleared if B is empty or the first
            // project unit is a different party.
            if (model.getEntryRowCount("projectentryentity") > 0) {
                DynamicObject wlunit = (DynamicObject) model.getValue("projectwunit", 0);
                // 乙方与立项收款单位不一致时清空立项分录
                if (part == null || wlunit != null
                        && ((Long) wlunit.getPkValue()).longValue() != ((Long) part.getPkValue()).longValue()) {
                    model.deleteEntryData("projectentryentity");
                }
            }
        }
        // part is used only for rows 0 and 1. Other indexes rebuild partother from the party
        // entry.
        setHeadPart(model, index, part);
    }

    /**
     * 关闭选择单据页面后，按规则拉取数据并刷新相关字段
     * @param model
     * @param formView
     * @param selectBill
     * @param entityNumber
     * @param RuleId
     * @param actionId
     */
    public static void callRleAfterClosedCallBack(IDataModel model, IFormView formView,
                                                  ListSelectedRowCollection selectBill, String entityNumber, String RuleId, String actionId) {
        // An empty selection does nothing. The chosen rule draws the selected bills, and each
        // resulting bill is pushed into the model.
        if (selectBill != null && !selectBill.isEmpty()) {
            DrawArgs args = BotpDrawServiceUtil.buildDrawArgs(entityNumber, model.getDataEntityType().getName(),
                    formView, selectBill, RuleId);
            List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
            ConvertOperationResult result = ConvertServiceHelper.draw(args);
            if (result.isSuccess()) {
                BotpDrawServiceUtil.dealResult(result, resultList, (BillEntityType) model.getDataEntityType());
                for (DynamicObject bill : resultList) {
                    ((IBillModel) model).push(bill);
                }
                // After a project draw, write-off is allocated first. Then each project row gets
                // its local amount when the type is "1", or its original amount otherwise. The
                // total label and card visibility are refreshed after that.
                if ("er_projectfromcontract_mb".equals(actionId)) {
                    refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
                    String writeOffType = (String) model.getValue("writeofftype");
                    int size = model.getEntryRowCount("projectentryentity");
                    if ("1".equals(writeOffType)) {
                        for (int i = 0; i < size; i++) {
                            refreshWriteOffCurrAmount(model, i, formView);
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            changeOriWriteOffAmount((BigDecimal) model.getValue("projectwriteoffamount", i), i, model);
                        }
                    }
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    setAmountToLabel(model, formView, "projectentryentity", "projectwriteoffamount",
                            "label_project_amount", currency);
                    contractPageRules(model, formView, "projectentryentity", false);
                    formView.updateView("projectentryentity");
                    if (size > 0) {
                        // 立项收款单位带到乙方
                        Object unit = model.getValue("projectwunit", 0);
                        // The first project row's unit becomes party B, row 1, when that row
                        // exists.
                        if (unit != null && model.getEntryRowCount("contractpartyentry") > 1) {
                            model.setValue("contractparty", unit, 1);
                        }
                    }
                } else if ("er_draw_concontract_mb".equals(actionId)) {
                    // After a contract draw, the related-contract field is rebuilt and refreshed.
                    refreshHeadContacts(formView, null);
                    formView.updateView("contractsconn");
                }
            }
        }
    }

    /**
     * 二级页面合同立项选择原币单据时，计算本币金额
     * @param model
     * @param parentModel
     * @param index
     * @param view
     */
    public static void refreshSecondWriteOffCurrAmount(IDataModel model, IDataModel parentModel, int index,
                                                       IFormView view) {
        // Same steps as refreshWriteOffCurrAmount, but the write-off type, the header currency and
        // the expense rows come from the parent bill, while the row values come from this page's
        // model.
        String writeOffType = (String) parentModel.getValue("writeofftype");
        BigDecimal expAmount = (BigDecimal) model.getValue("oriprojectwriteoffamount", index);
        BigDecimal projAmount = (BigDecimal) model.getValue("oriprojectcanamount", index);
        if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())
                && !currencyValidate(model, parentModel, index, "entrycurrency", "projectcurrency")
                && expAmount.compareTo(BigDecimal.ZERO) > 0) {
            view.showTipNotification(ResManager.loadKDString("该币种不在费用明细中，不能冲销。", "ContractUtil_20", "fi-er-business", new Object[0]));
            model.setValue("oriprojectwriteoffamount", BigDecimal.ZERO, index);
            return;
        }
        if (expAmount.compareTo(projAmount) > 0) {
            // 冲销金额只能小于等于可冲销金额
            model.setValue("oriprojectwriteoffamount", projAmount, index);
            expAmount = projAmount;
        }
        BigDecimal exchangeRate = model.getValue("projectchangerate", index) == null ? BigDecimal.ZERO
                : (BigDecimal) model.getValue("projectchangerate", index);
        String quoteType =
                ObjectUtils.defaultIfNull((String) model.getValue("projectquotetype", index), "0");
        DynamicObject currency = (DynamicObject) parentModel.getValue("currency");
        if (null == currency) {
            return;
        }
        // 冲销本位币金额
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        BigDecimal currencyAmount =
                AmountUtils.getCurrencyAmount(expAmount, exchangeRate, precision, quoteType);
        model.setValue("projectwriteoffamount", currencyAmount, index);
    }

    // 验证核销币种在父页面费用明细中是否存在
    public static boolean currencyValidate(IDataModel dataModel, IDataModel parentModel, int index,
                                           String entryCurrency, String projectCurrency) {
        // Same test as the one-model overload, except the expense currencies are taken from the
        // parent bill.
        Set<Long> currencyIds =
                AmountUtils.getCurrencyIdSet(parentModel, "expenseentryentity", entryCurrency);
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(projectCurrency, index);
        if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * 根据费用明细汇总单据头金额
     * @param model
     * @param formView
     */
    public static void calBillSumAmount(IDataModel model, IFormView formView) {
        // Original balance, can-loan and apply amounts all take the gross sum, and their local
        // counterparts take the local sum. nonpayamount and orinonpayamount must be set, because
        // they are subtracted.
        BigDecimal expenseamount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expenseamount");
        model.setValue("oribalanceamount", expenseamount);
        model.setValue("oricanloanamount", expenseamount);
        model.setValue("orinotpayamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "oriexpnotpayamount"));
        model.setValue("oriapplyamount", expenseamount);
        if (model.getValue("detailtype").equals("biztype_applybill")) {
            model.setValue("contractamount", expenseamount);
        }
        BigDecimal currexpenseamount = AmountUtils.getEntryAmount(model, "expenseentryentity", "currexpenseamount");
        model.setValue("applyamount", currexpenseamount);
        model.setValue("balanceamount", currexpenseamount);
        model.setValue("billcanloanamount", currexpenseamount);
        // Forms without these fields skip them.
        if (model.getProperty("cancontractamount") != null) {
            model.setValue("cancontractamount", currexpenseamount);
        }
        if (model.getProperty("invoiceamountremain") != null) {
            model.setValue("invoiceamountremain", currexpenseamount);
        }
        model.setValue("notpayamount", AmountUtils.getEntryAmount(model, "expenseentryentity", "expnotpayamount"));
        model.setValue("availableamount", currexpenseamount.subtract((BigDecimal) model.getValue("nonpayamount")));
        model.setValue("oriavailableamount", expenseamount.subtract((BigDecimal) model.getValue("orinonpayamount")));
        // Tax and net totals are refreshed last, from the rows' current tax and net amounts.
        refreshBillTaxAmountByExpense(model, formView);
        refreshOriginalAmount(model, formView);
    }

    /**
     * 将分录金额合计按用户格式显示到标签上
     * @param model
     * @param formView
     * @param entryName
     * @param amtFieldName
     * @param labelName
     * @param currency
     */
    public static void setAmountToLabel(IDataModel model, IFormView formView, String entryName, String amtFieldName,
                                        String labelName, DynamicObject currency) {
        // The total is formatted in the current user's money format. If the form has no such
        // label, nothing is shown.
        BigDecimal loanAmount = AmountUtils.getEntryAmount(model, entryName, amtFieldName);
        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()),
                currency, loanAmount);
        Label expenseAmount = (Label) formView.getControl(labelName);
        if (expenseAmount != null) {
            expenseAmount.setText(formatMoneyByUser);
            formView.updateView(labelName);
        }
    }

    /**
     * 设置付款计划预算信息显示，index为-1时处理所有行
     * @param model
     * @param formView
     * @param isShowBudget
     * @param budgeMsgValue
     * @param index
     */
    public static void setBudgetShow(IDataModel model, IFormView formView, boolean isShowBudget, String budgeMsgValue,
                                     int index) {
        // Index -1 applies the setting to every expense row.
        if (index == -1) {
            for (int i = 0; i < model.getEntryRowCount("expenseentryentity"); i++) {
                setBudgetVisible(formView, "expenseentryentity", budgeMsgValue, isShowBudget, i);
            }
        } else {
            setBudgetVisible(formView, "expenseentryentity", budgeMsgValue, isShowBudget, index);
        }
    }

    /**
     * 设置分录行预算金额或预算信息的可见性
     * @param formView
     * @param entryName
     * @param budgeMsgValue
     * @param isQueryBudgetFlag
     * @param index
     */
    public static void setBudgetVisible(IFormView formView, String entryName, String budgeMsgValue,
                                        boolean isQueryBudgetFlag, int index) {
        CardEntry cardEntry = (CardEntry) formView.getControl(entryName);
        // With budget shown, "0" shows the budget amount and any other value shows the budget
        // message. With budget hidden, both are hidden.
        if (isQueryBudgetFlag) {
            if ("0".equals(budgeMsgValue)) {
                cardEntry.setChildVisible(true, index, "budgetamount");
                cardEntry.setChildVisible(false, index, "budgetmsg");
            } else {
                cardEntry.setChildVisible(false, index, "budgetamount");
                cardEntry.setChildVisible(true, index, "budgetmsg");
            }
        } else {
            cardEntry.setChildVisible(false, index, "budgetamount");
            cardEntry.setChildVisible(false, index, "budgetmsg");
        }
    }

    /**
     * 加载列表当前选中的单据
     * @param view
     * @param entityId
     * @return
     */
    public static DynamicObject getSelectBillProjectOwer(IMobileListView view, String entityId) {
        // The current selection's key must be a Long. The whole bill is loaded for it.
        Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return BusinessDataServiceHelper.loadSingle(pkId, entityId);
    }

    /**
     * 获取所选单据的干系人
     * @param mobileListView
     * @return
     */
    public static Map<Long, DynamicObject> getUserInSelectedBillsProjectOwer(IMobileListView mobileListView, String entityId) {
        // Maps each stakeholder's user id to its user object. When a user appears twice, the later
        // row wins.
        return getSelectBillProjectOwer(mobileListView, entityId).getDynamicObjectCollection("projectower").stream()
                .collect(Collectors.toMap(k -> k.getLong("FBASEDATAID_id"), k -> k.getDynamicObject("fbasedataid"), (k, v) -> v));
    }

    /**
     * 回填选中的干系人数据
     * @param ids
     * @param mobileListView
     */
    public static void setUsersToSelectedBillProjectOwer(Set<Long> ids, IMobileListView mobileListView, String entityId) {
        DynamicObject selectBill = getSelectBillProjectOwer(mobileListView, entityId);

        // 先获取现有的干系人
        DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
        // An empty collection gets a temporary row only so its row type can be read. The
        // collection is then cleared.
        if (projectowers.size()==0) {
            projectowers.addNew();
        }
        DynamicObjectType projectOwersType = projectowers.get(0).getDataEntityType();
        projectowers.clear();
        // Both saves run in one transaction: first with no stakeholders, then with one row per id.
        // A failure marks the transaction for rollback and is rethrown wrapped.
        try (TXHandle handle = TX.required()) {
            try {
                // 清空干系人
                selectBill.set("projectower",projectowers);

                SaveServiceHelper.save(new DynamicObject[] {selectBill});

                for (Long r : ids) {
                    DynamicObject tmpDynamicObject = new DynamicObject(projectOwersType);
                    tmpDynamicObject.set("fbasedataid", r);
                    tmpDynamicObject.set("FBASEDATAID_id", r);
                    projectowers.add(tmpDynamicObject);
                }

                selectBill.set("projectower",projectowers);

                SaveServiceHelper.save(new DynamicObject[] {selectBill});
            } catch (Exception e) {
                handle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * 打开移动端变更干系人的选择列表
     * @param formId
     * @param view
     * @param plugin
     */
    public static void createShowMobileF7ListForm(String formId, boolean isMultiSelect, IMobileListView view, IFormPlugin plugin) {
        // Same as the full overload, with no list filter.
        createShowMobileF7ListForm(formId, isMultiSelect, view, plugin, null);
    }

    /**
     * 打开移动端变更干系人的选择列表
     * @param formId
     * @param view
     * @param plugin
     */
    public static void createShowMobileF7ListForm(String formId, boolean isMultiSelect, IMobileListView view, IFormPlugin plugin, ListFilterParameter lfp) {
        MobileListShowParameter listShowParameter = new MobileListShowParameter();
        FormConfig formConfig = FormMetadataCache.getMobListFormConfig(formId);
        listShowParameter.setCaption(formConfig.getCaption().toString());
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(formId);
        ShowType showType = null;
        // Forms configured as a new main tab open floating; all others open as a modal at the
        // bottom.
        if (formConfig.getShowType() == ShowType.MainNewTabPage) {
            showType = ShowType.Floating;
        } else {
            showType = ShowType.Modal;
            listShowParameter.setPosition(MobileFormPosition.Bottom);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.setMultiSelect(isMultiSelect);
        String f7ListFormId = formConfig.getF7ListFormId();
        if (StringUtils.isNotBlank(f7ListFormId)) {
            listShowParameter.setFormId(f7ListFormId);
        }
        // The fixed caption replaces the one taken from the form config above.
        listShowParameter
                .setCaption(ResManager.loadKDString("变更干系人", "ProjectOwerListPlugin_0",
                        "fi-er-formplugin", new Object[0]));
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowQuickFilter(true);
        listShowParameter.setShowFilter(true);
        listShowParameter.setMustInput(true);
        if (lfp != null){
            listShowParameter.setListFilterParameter(lfp);
        }

        // The bill's current stakeholders are preselected, and the close callback uses the key
        // projectower.
        listShowParameter.setSelectedRows(getUserInSelectedBillsProjectOwer(view, "er_contractbill").keySet().toArray());

        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, "projectower"));
        view.showForm(listShowParameter);
    }
    /**
     * 检测当前选中的单据是否不能变更干系人
     * @param listSelectedRows
     * @return
     */
    public static boolean checkChangeProjectOwer(ListSelectedRowCollection listSelectedRows, IMobileListView view) {
        // Returns true when the change must be blocked, each time after showing the tip for the
        // reason.
        boolean res = false;
        // 选中多条或者未选中单据时提示
        if (listSelectedRows == null || listSelectedRows.size() != 1) {
            view.showTipNotification(
                    ResManager.loadKDString("请选择一行数据进行变更干系人操作。", "ProjectOwerListPlugin_1", "fi-er-formplugin", new Object[0]));
            return true;
        }
        QFilter qFilter = new QFilter("id", "in",
                listSelectedRows.stream().map(v -> (Long)v.getPrimaryKeyValue()).collect(Collectors.toList()));
        String OnWayCondition = "H,I,J";
        DynamicObjectCollection selectedBills =
                QueryServiceHelper.query("er_contractbill","id,detailtype,billstatus,company",new QFilter[] {qFilter});
        Set billstatusSet = selectedBills.stream().filter(v->OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toSet());
        if (billstatusSet.size()>0) {
            // 所选单据的单据状态不支持变更干系人，请重新选择单据。
            view.showTipNotification(
                    ResManager.loadKDString("所选单据的单据状态不支持变更干系人，请重新选择单据。", "ContractBillList_2", "fi-er-formplugin", new Object[0]));
            return true;
        }
        // Stop bills and change bills block the change.
        Set detailtypeSet = selectedBills.stream().filter(v->"biztype_stopbill".equals(v.get("detailtype")) ||
                "biztype_changebill".equals(v.get("detailtype"))).collect(Collectors.toSet());
        if (detailtypeSet.size()>0) {
            // 合同变更单/合同终止单不支持变更干系人，请重新选择单据。
            view.showTipNotification(
                    ResManager.loadKDString("合同变更单/合同终止单不支持变更干系人，请重新选择单据。", "ContractBillList_3", "fi-er-formplugin", new Object[0]));
            return true;
        }
        // 参数stakeholderschange为1时提示移动端不支持需要流程审批的干系人变更
        if ("1".equals(ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(), "stakeholderschange"))) {
            view.showTipNotification(ResManager.loadKDString("移动端暂不支持需要流程审批的干系人变更。", "ContractBillList_23", "fi-er-formplugin", new Object[0]));
            return true;
        }
        return res;
    }

    /**
     * 分录项设置付款计划锁定和显示
     * @param detaiType
     * @param changeType
     * @param dataModel
     * @param formView
     * @param entryName
     */
    public static void setSecondFiledLockAndVisible(String detaiType, String changeType, IDataModel dataModel, IFormView formView, String entryName) {
        // Stop bills make every secondary entry page read-only and hide its add and save buttons.
        if("biztype_stopbill".equals(detaiType)){
            if("projectentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "btn_save");
            }else if("contractpartyentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "addcontractpart", "btn_save");
            }else if("termentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "addcontractitem", "btn_save");
            }else if("expenseentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "addcontractplan", "btn_save");
            }
        }else if("biztype_changebill".equals(detaiType)){
            if("projectentryentity".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "btn_save");
            }else if("contractpartyentry".equals(entryName)){
                formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                formView.setVisible(Boolean.FALSE, "addcontractpart", "btn_save");
            }else if("termentry".equals(entryName)){
                // For change bills, change type "D" leaves the term page editable, and every other
                // type locks it.
                if(!"D".equals(changeType)){
                    formView.setEnable(Boolean.FALSE, "flexpanelap"); //锁定只读
                    formView.setVisible(Boolean.FALSE, "addcontractitem", "btn_save");
                }
            }else if("expenseentryentity".equals(entryName)){
                // Each change type locks its own set of fields on row 0. A, B and D also hide the
                // add-plan button.
                if("A".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, "addcontractplan"); // 隐藏
                    formView.setEnable(Boolean.FALSE, 0,// 适用行锁定
                            "paymenttypeid",
                            "happendate",
                            "taxrate",
                            "orientryamount",
                            "invoicetype",
                            "entrycostcenter",
                            "expenseitem",
                            "std_project",
                            "entryproducttype",
                            "assetunit",
                            "num",
                            "exppricewithtax",
                            "entryremark",
                            "payterms",
                            "entrycostdept",
                            "entrycostcompany");
                }else if("B".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, "addcontractplan"); // 隐藏
                    formView.setEnable(Boolean.FALSE, 0,// 适用行锁定
                            "paymenttypeid",
                            "happendate",
                            "expenseamount",
                            "orientryamount",
                            "invoicetype",
                            "entrycostcenter",
                            "expenseitem",
                            "std_project",
                            "entryproducttype",
                            "assetunit",
                            "num",
                            "exppricewithtax",
                            "entryremark",
                            "payterms",
                            "entrycostdept",
                            "entrycostcompany"
                    );
                }else if("C".equals(changeType)){
                    FormShowParameter formShowParameter = formView.getFormShowParameter();
                    // For type "C", the index custom parameter must exist. Only existing rows
                    // whose itemfrom is "1" are locked.
                    int index = (int)formShowParameter.getCustomParam("index");
                    if(index != -1 && "1".equals(dataModel.getValue("itemfrom", 0))){
                        formView.setEnable(Boolean.FALSE, 0,// 适用行锁定
                                "paymenttypeid",
                                "happendate",
                                "expenseamount",
                                "taxrate",
                                "taxamount",
                                "orientryamount",
                                "invoicetype",
                                "entrycostcenter",
                                "expenseitem",
                                "std_project",
                                "entryproducttype",
                                "assetunit",
                                "num",
                                "exppricewithtax",
                                "entryremark",
                                "payterms",
                                "entrycostdept",
                                "entrycostcompany");
                    }
                }else if("D".equals(changeType)){
                    formView.setVisible(Boolean.FALSE, "addcontractplan"); // 隐藏
                    formView.setEnable(Boolean.FALSE, 0,// 适用行锁定
                            "expenseamount" ,
                            "taxamount",
                            "taxrate",
                            "entrycostdept",
                            "entrycostcenter",
                            "entrycostcompany");
                }
            }
        }
    }

    /**
     * 单据头字段锁定和显示
     * @param detaiType
     * @param changeType
     * @param dataModel
     * @param formView
     */
    public static void setFirstFiledLockAndVisible(String detaiType, String changeType, IDataModel dataModel, IFormView formView) {
        // Stop bills lock the header panels and hide every add, delete and change control. Change
        // bills lock the identity fields. Any other detail type only hides changedate.
        if("biztype_stopbill".equals(detaiType)){
            formView.setEnable(Boolean.FALSE, "alltipsflex", "costcompanyflexpanel", "contractflexpanel", "flexpanelap6", "projectower", "projecttype");
            formView.setVisible(Boolean.FALSE, "label_sign_delete", "label_sign_done","label_exp_delete", "label_exp_done",
                    "flex_addcontractpart", "btn_plan_add", "btn_contractitem_add", "btn_contractproject_add",
                    "label_item_delete", "label_item_done", "label_project_delete", "label_project_done",
                    "changedate", "lb_change");
        }else if("biztype_changebill".equals(detaiType)){
            formView.setEnable(Boolean.FALSE, "costcompanyflexpanel", "contracttype", "contractcode", "contractname", "signdate", "relationconpanelapl", "frameworkcontract","projecttype");
            formView.setVisible(Boolean.FALSE, "flexcontractpanelap", "label_sign_delete", "label_sign_delete","flex_addcontractpart", "flexpanelap6", "lb_change");
            if("A".equals(changeType)){
                formView.setVisible(Boolean.FALSE, "label_exp_delete", "label_exp_done", "btn_plan_add", "btn_contractitem_add", "label_item_delete", "label_item_done");
            }else if("B".equals(changeType)){
                formView.setVisible(Boolean.FALSE, "label_exp_delete", "label_exp_done", "btn_plan_add","btn_contractitem_add", "label_item_delete", "label_item_done");
            }else if("C".equals(changeType)){
                formView.setVisible(Boolean.FALSE, "btn_contractitem_add", "label_item_delete", "label_item_done");
            }else if("D".equals(changeType)){
                formView.setVisible(Boolean.FALSE,"label_exp_delete","label_exp_done","btn_plan_add");
            }
        }else {
            formView.setVisible(Boolean.FALSE, "changedate");
        }

    }

    /**
     * 按比例付款合同 服务保存校验
     * @param e
     * @param dataModel
     * @param formView
     */
    @SdkDeprecated
    public static void contractPaybyrataCheckAmount(BeforeDoOperationEventArgs e, IDataModel dataModel, IFormView formView) {

        // The check runs only for pay-by-ratio bills whose plan percents total exactly 100. Each
        // row's paypercent must be filled in.
        Boolean ispaybyrata = (Boolean)dataModel.getValue("paybyrata");
        if(ispaybyrata){
            BigDecimal prorataamount = (BigDecimal)dataModel.getValue("prorataamount");
            BigDecimal proratataxamount = (BigDecimal)dataModel.getValue("proratataxamount");
            DynamicObjectCollection expcoll = dataModel.getEntryEntity("expenseentryentity");
            BigDecimal paypercent = expcoll.stream().map(n -> n.getBigDecimal("paypercent")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(!ispaybyrata  || paypercent.compareTo(new BigDecimal(100)) != 0){
                return;
            }

            // The tax check runs only when the contract amount is non-zero. It still runs after
            // the amount check has cancelled.
            BigDecimal diff = ErStdConfig.getAccentryDiffRange();
            if(prorataamount.compareTo(BigDecimal.ZERO) != 0){
                BigDecimal expenseamounttol = expcoll.stream().map(n -> n.getBigDecimal("expenseamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // 含税金额尾差处理
                BigDecimal tailDiff = prorataamount.subtract(expenseamounttol);
                // Here the difference is contract minus sum, so it is added to the last row.
                // Example: contract 100.01 against rows totalling 100.00 gives +0.01 on the last
                // row. A difference beyond diff cancels the operation with a tip.
                if(expenseamounttol.compareTo(prorataamount) != 0){
                    if(tailDiff.compareTo(diff) <= 0 && tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) >= 0){
                        // 计算正常，自动平衡
                        BigDecimal expenseamount = (BigDecimal)dataModel.getValue("expenseamount", expcoll.size() - 1);
                        dataModel.setValue("expenseamount", expenseamount.add(tailDiff), expcoll.size() - 1);
                    }else{
                        e.setCancel(true);
                        formView.showTipNotification(String.format(ResManager.loadKDString("合同金额不等于“付款计划”分录含税金额合计，请修改。", "ContractUtil_31", "fi-er-business", new Object[0])));
                    }
                }

                if(proratataxamount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal taxamounttol = expcoll.stream().map(n -> n.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal taxDiff = proratataxamount.subtract(taxamounttol);
                    // The tax total is balanced the same way, but only when the contract tax is
                    // non-zero.
                    if (proratataxamount.compareTo(taxamounttol) != 0) {
                        if (taxDiff.compareTo(diff) <= 0 && taxDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) >= 0) {
                            // 计算正常，自动平衡
                            BigDecimal taxamount = (BigDecimal) dataModel.getValue("taxamount", expcoll.size() - 1);
                            dataModel.setValue("taxamount", taxamount.add(taxDiff), expcoll.size() - 1);
                        } else {
                            e.setCancel(true);
                            formView.showTipNotification(String.format(ResManager.loadKDString("合同税额不等于“付款计划”分录税额合计，请修改。", "ContractUtil_32", "fi-er-business", new Object[0])));
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断日期是否不符合yyyy-MM-dd格式
     *
     * @param dateStr
     * @return
     */
    private static boolean checkBizdate(String dateStr) {
        // Returns true for a badly formed string. Only the shape is checked, so "1234-56-78"
        // passes, and null counts as well formed.
        if (dateStr != null) {
            Matcher matcher = Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(dateStr);
            return !matcher.matches();
        }

        return false;
    }

    /**
     * A missing field gives 0, and a value that will not parse, such as "1,000", throws a
     * KDBizException asking for a valid amount.
     */
    public static BigDecimal getBigDecimal(Map<String, Object> row, String fieldName){
        try {
            Object val = row.get(fieldName);
            if (val != null){
                return new BigDecimal(val.toString());
            }
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("请检查金额输入格式是否正确。", "ContractUtil_39", "fi-er-business", new Object[0]));
        }
        return BigDecimal.ZERO;

    }

    /**
     * Cuts the string to at most maxLenght characters, so ("abcdef", 3) gives "abc" and shorter
     * strings come back unchanged.
     */
    private  static String truncateString(String str, int maxLenght){
        if(str.length() <= maxLenght){
            return str;
        }
        return  str.substring(0,maxLenght);
    }


}
