/*
 * Drives withholding-tax behaviour on a bill edit page by reacting to field edits, row deletions
 * and one toolbar button. Each reaction recomputes withholding-tax rates and amounts, plus the
 * payable, write-off and contract figures that depend on them. The button path first checks that
 * all detail rows share one currency and asks the cost company's configuration which detail entry
 * to use. It then fills each row's withholding-tax sub-entry with categories, then amounts, and
 * rolls them up into a row rate and row amount. Field edits delegate per-row and header totals to
 * shared helpers, and write-off tax edits keep original and local currency amounts in step. The
 * write-off type is read from the page cache first and the model second.
 */
package kd.fi.er.formplugin.invoicecloud.withholdingtax;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.invoicecloud.provider.service.WithholdingTaxServiceI;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.ErWorldUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.constant.WithholdingTaxDetail;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.fi.er.common.invoice.utils.WithholdingTaxUtils;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据编辑页预提税逻辑
 */
public class WithholdingTaxFormPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static Log logger = LogFactory.getLog(WithholdingTaxFormPlugin.class);

    /**
     * 预提税接口
     */
    private WithholdingTaxServiceI whTaxExtService =
            InvoiceServiceFactory.getSingletonService(WithholdingTaxServiceI.class);

    @Override
    public void registerListener(EventObject e) {
        // Only the main toolbar is registered, so itemClick receives clicks from that toolbar
        // alone and the calculation button must sit on it.
        addItemClickListeners(new String[] {"tbmain"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // Visibility is set before enablement on every data bind, so the withholding-tax controls
        // match the loaded bill each time the page opens or reloads.
        ErWorldUtils.setWithholdingTaxVisible(this.getView());
        ErWorldUtils.setWithholdingTaxEnable(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel dataModel = this.getModel();
        final String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, so when several rows change at once,
        // only the first row's index reaches the handlers below.
        final Object newValue = changeSet[0].getNewValue();
        final Object oldValue = changeSet[0].getOldValue();
        final int rowIndex = changeSet[0].getRowIndex();
        // The parent row index is passed through to the shared helpers for fields that sit in a
        // sub-entry nested under a detail row.
        final int parentRowIndex = changeSet[0].getParentRowIndex();

        switch (propName) {
            // Switching cost company refreshes visibility and default values for the new company,
            // then empties every withholding-tax sub-entry and zeroes the row rates and amounts,
            // so tax computed under the previous company's configuration does not survive.
            case "costcompany":
                ErWorldUtils.setWithholdingTaxVisible(this.getView());
                ErWorldUtils.setWithholdingTaxValue(this.getView());
                this.clearWithholdingTax();
                break;
            case "expenseamount":
                // On contract bills the expense amount feeds the same per-row recalculation as an
                // approved-amount edit; on other bill types this field is ignored here.
                if (ErEntityTypeUtils.isContractBill(this.getView().getEntityId())) {
                    AmountChangeUtil.updateWithholdingTax(this.getView(), rowIndex, parentRowIndex, false);
                }
                break;
            case "expeapproveamount":
            case "withholdingtaxrate":
                //更新报销单预提税率，本币预提税额
                AmountChangeUtil.updateWithholdingTax(this.getView(), rowIndex, parentRowIndex, false);
                break;
            // Invoice-side fields call the same helper as the expense-side branch above, differing
            // only in passing true as the last argument.
            case "totalamount":
            case "invwithholdingtaxrate":
                //更新费用承担明细预提税率，本币预提税额，表头预提税额
                AmountChangeUtil.updateWithholdingTax(this.getView(), rowIndex, parentRowIndex, true);
                break;
            case "withholdingtaxamount":
                // The edited amount is converted to local currency using the row's exchange rate,
                // entry currency and quote type, and written to curwithholdingtaxamount on the
                // same row.
                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal)newValue, "curwithholdingtaxamount",
                        "exchangerate", "entrycurrency", "expquotetype", rowIndex);
                break;
            case "curwithholdingtaxamount":
            case "invcurwithholdingtax":
                //调整本币预提税额后，刷新表头预提税总额
                WithholdingTaxUtils.calHeadWithholdingTax(this.getView());
                break;
            case "whtaxbear":
            case "totalwhtaxamount":
            case "totalinvwhtaxamount":
            case "totalcurinvwhtaxamount":
            case "totalcurwhtaxamount":
                // Changes to who bears the tax or to any header total run three recalculations in
                // a fixed order: write-off money, then payable and receivable amounts, then
                // contract write-off.
                this.calWriteOffMoney();
                this.calEncashAndAccount();
                this.calWriteOffContract();
                break;
            case "accwhtaxamount":
                //修改原币预提税金额，联动修改本币预提税金额
                forwardCalCurAccWhTaxAmount(propName, (BigDecimal)newValue, (BigDecimal)oldValue, rowIndex);
                this.calEncashAndAccount();
                break;
            case "curaccwhtaxamount":
                //修改本币预提税金额，联动修改原币预提税金额
                reverseCalAccWhTaxAmount(propName, (BigDecimal)newValue, (BigDecimal)oldValue, rowIndex);
                this.calEncashAndAccount();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IDataModel model = this.getModel();
        String operationKey = evt.getOperationKey();
        // The calculation proceeds only when all detail rows share one currency, the form has a
        // cost company field, that company has a configuration with withholding tax enabled, and
        // the configured detail entry exists here; any failed check returns without touching data,
        // and only the currency check shows a message.
        if (StringUtils.equals("calwithholdingtax", operationKey)) {
            if (!checkWhTaxCurrency()) {
                return;
            }
            if (model.getProperty("costcompany") != null) {
                Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
                if (ErWorldConfig.hasConfig(costCompanyId)) {
                    //租户开启预提税
                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                    if (!configBO.enableWithholdingTax()) {
                        return;
                    }
                    // The configuration chooses, from the current model, which detail entry
                    // carries the withholding-tax sub-entry, together with its panel key and field
                    // names used by the write methods below.
                    WhDetailType whDetailType = configBO.getCalWithholdingTaxType(model);
                    //没有这个单据的费用承担明细则跳出
                    IDataEntityProperty whEntryProp = model.getProperty(whDetailType.getEntryKey());
                    if (whEntryProp == null) {
                        return;
                    }
                    // The whole data entity is handed to both calculations; their result lists are
                    // consumed by position, element i belonging to row i of the chosen detail
                    // entry.
                    DynamicObject dataEntity = model.getDataEntity(true);
                    //信息收集
                    List<TaxMaterialLineVo> taxMaterialLineVos = WithholdingTaxUtils.calTaxCode(whDetailType, dataEntity);
                    if (CollectionUtils.isEmpty(taxMaterialLineVos)) {
                        return;
                    }
                    //填充预提税类别
                    writeWithholdingCategory(taxMaterialLineVos, whDetailType);
                    //填充预提税额
                    List<TaxAmountMaterialLineVo> taxAmountLineVos =
                            WithholdingTaxUtils.calTaxAmount(whDetailType, dataEntity);
                    // Amounts are written into the sub-entry rows that writeWithholdingCategory
                    // has just created, so categories must be filled first; without those rows
                    // there is nothing at each index to write into.
                    writeWithholdingTaxAmount(taxAmountLineVos, whDetailType);
                    //计算明细维度的预提税总数、预提税总率
                    calWithholdingTax(whDetailType);
                }
            }
        }
    }


    /**
     * 删除分录后 预提税触发重算
     * 
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the expense or invoice detail entries recompute the header total;
        // deleting a write-off row instead re-evaluates whether the withholding-tax fields may be
        // edited, and deletions from any other entry are ignored.
        final Set<String> entryNames_calHead = Sets.newHashSet("expenseentryentity", "invoiceentry");

        String entryName = e.getEntryProp().getName();
        if ("writeoffmoney".equals(entryName)) {
            ErWorldUtils.setWithholdingTaxEnable(this.getView());
        } else if (entryNames_calHead.contains(entryName)) {
            WithholdingTaxUtils.calHeadWithholdingTax(this.getView());
        }
    }

    /**
     * 删除分录后 预提税触发重算
     * 
     * @param e
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Applies the same entry routing as afterDeleteRow to the entry-level deletion event.
        final Set<String> entryNames_calHead = Sets.newHashSet("expenseentryentity", "invoiceentry");

        String entryName = e.getEntryProp().getName();
        if ("writeoffmoney".equals(entryName)) {
            ErWorldUtils.setWithholdingTaxEnable(this.getView());
        } else if (entryNames_calHead.contains(entryName)) {
            WithholdingTaxUtils.calHeadWithholdingTax(this.getView());
        }
    }

    /**
     * 填充预提税类别字段
     * 
     * @param taxMaterialLineVos
     * @param whDetailType
     */
    private void writeWithholdingCategory(List<TaxMaterialLineVo> taxMaterialLineVos, WhDetailType whDetailType) {
        IDataModel model = this.getModel();
        // Tax lines are matched to detail rows by position, so line i of taxMaterialLineVos fills
        // row i of the detail entry; the list must not be longer than the entry.
        DynamicObjectCollection entryEntity = model.getEntryEntity(whDetailType.getEntryKey());
        WithholdingTaxField whTaxField = whDetailType.getWhTaxField();
        for (int parentIndex = 0; parentIndex < taxMaterialLineVos.size(); parentIndex++) {
            DynamicObject entry = entryEntity.get(parentIndex);
            DynamicObjectCollection whEntry = entry.getDynamicObjectCollection(whDetailType.getWhTaxEntryKey());
            // The sub-entry is cleared before refilling, so pressing the button again replaces the
            // tax lines instead of appending to them.
            whEntry.clear();
            TaxMaterialLineVo taxMaterialLineVo = taxMaterialLineVos.get(parentIndex);
            // 预提税类别
            List<TaxLineVo> taxLineVos = taxMaterialLineVo.getTaxLineVos();
            for (int index = 0; index < taxLineVos.size(); index++) {
                // 添加行
                DynamicObject whEntity = whEntry.addNew();
                TaxLineVo taxLineVo = taxLineVos.get(index);
                // 预提税类别
                whEntity.set(whTaxField.taxCategory + "_id", taxLineVo.getTaxType());
                // 预提税代码
                whEntity.set(whTaxField.taxCode + "_id", taxLineVo.getTaxCode());
                // 预提税率基础资料
                whEntity.set(whTaxField.taxRateBase + "_id", taxLineVo.getTaxRate());
                // 预提税率
                whEntity.set(whTaxField.taxRatePercent, taxLineVo.getTaxRatePercent());
                // 是否冲抵
                whEntity.set(whTaxField.offsetLogo, taxLineVo.getOffsetLogo());
                // 预提税扩展写入配置
                if (whTaxExtService != null) {
                    // The extension runs after the standard category, code, rate and offset fields
                    // are set on each new row, and also receives the parent detail row.
                    whTaxExtService.afterWriteWithholdingCategory(taxLineVo, entry, whEntity);
                }
            }
            // 加载引用的基础资料
            BusinessDataServiceHelper.loadRefence(whEntry.toArray(), whEntry.getDynamicObjectType());
            // After the referenced base data is loaded for the new rows, the entry cache and view
            // are refreshed once per detail row so the client shows the new sub-entry lines.
            model.updateEntryCache(whEntry);
            getView().updateView(whDetailType.getWhTaxEntryKey());

        }
        // The panel is expanded when there were tax lines to show and collapsed otherwise.
        if (CollectionUtils.isEmpty(taxMaterialLineVos)) {
            ((Container)getControl(whDetailType.getPanel())).setCollapse(true);
        } else {
            ((Container)getControl(whDetailType.getPanel())).setCollapse(false);
        }

    }

    /**
     * 填充预提税额
     * 
     * @param taxAmountLineVos
     * @param whDetailType
     */
    private void writeWithholdingTaxAmount(List<TaxAmountMaterialLineVo> taxAmountLineVos, WhDetailType whDetailType) {
        IDataModel model = this.getModel();
        // Amounts are matched by position twice: amount list i to detail row i, and amount line j
        // to the already existing sub-entry row j, so each detail row needs at least as many
        // sub-entry rows as it has amount lines.
        DynamicObjectCollection entryEntity = model.getEntryEntity(whDetailType.getEntryKey());
        WithholdingTaxField whTaxField = whDetailType.getWhTaxField();
        for (int parentIndex = 0; parentIndex < taxAmountLineVos.size(); parentIndex++) {
            DynamicObject entry = entryEntity.get(parentIndex);
            //计算结果
            TaxAmountMaterialLineVo taxAmountMaterialLineVo = taxAmountLineVos.get(parentIndex);
            List<TaxAmountLineVo> taxAmountLineVo = taxAmountMaterialLineVo.getTaxAmountLineVo();
            //初始化预提税明细
            DynamicObjectCollection whEntry = entry.getDynamicObjectCollection(whDetailType.getWhTaxEntryKey());
            for (int index = 0; index < taxAmountLineVo.size(); index++) {
                //获取初始化的预提税明细
                DynamicObject whEntity = whEntry.get(index);
                TaxAmountLineVo taxAmountLine = taxAmountLineVo.get(index);
                // 预提税额
                whEntity.set(whTaxField.taxAmount, taxAmountLine.getTaxAmount());
                // As with categories, the extension runs after the standard amount is set, with
                // both the parent row and the sub-entry row available.
                if (whTaxExtService != null) {
                    whTaxExtService.afterWriteWithholdingTaxAmount(taxAmountLine, entry, whEntity);
                }
            }
            model.updateEntryCache(whEntry);
            getView().updateView(whDetailType.getWhTaxEntryKey());

        }
    }

    /**
     * 按行汇总预提税率及预提税额
     * 
     * @param whDetailType
     */
    private void calWithholdingTax(WhDetailType whDetailType) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(whDetailType.getEntryKey());
        // Returns without changes when the detail entry type has no withholding-tax sub-entry
        // property, so forms without that sub-entry are left as they are.
        if (entryEntity.getDynamicObjectType().getProperty(whDetailType.getWhTaxEntryKey()) == null) {
            return;
        }
        WithholdingTaxField whTaxField = whDetailType.getWhTaxField();
        // 逐行计算
        for (int index = 0; index < entryEntity.size(); index++) {
            // 费用承担行
            DynamicObject expense = entryEntity.get(index);
            // 预提税分录
            DynamicObjectCollection whEntry = expense.getDynamicObjectCollection(whDetailType.getWhTaxEntryKey());
            // Rows with no tax lines are skipped, so their previous row rate and amount stay
            // unchanged.
            if (CollectionUtils.isEmpty(whEntry)) {
                continue;
            }
            Set<BigDecimal> taxRateSet =
                    whEntry.stream().map(wh -> wh.getBigDecimal(whTaxField.taxRatePercent)).collect(Collectors.toSet());
            BigDecimal taxRate = BigDecimal.ZERO;
            // The row rate is the shared rate only when all tax lines carry the same rate; mixed
            // rates fall back to zero, as does a single null rate. For example, lines at 10 and 10
            // give 10, while lines at 10 and 5 give 0.
            if (CollectionUtils.isNotEmpty(taxRateSet) && taxRateSet.size() == 1) {
                BigDecimal next = taxRateSet.iterator().next();
                taxRate = next != null ? next : taxRate;
            }
            // 写入预提税总率
            model.beginInit();
            // The rate is written inside an init block, unlike the amount below, and the row cell
            // is then refreshed explicitly.
            model.setValue(whTaxField.parentTaxRate, taxRate, index);
            model.endInit();
            getView().updateView(whTaxField.parentTaxRate, index);
            // 预提税总金额
            Optional<BigDecimal> reduce = whEntry.stream().filter(wh -> wh.getBoolean(whTaxField.offsetLogo))
                .map(wh -> wh.getBigDecimal(whTaxField.taxAmount)).reduce(BigDecimal::add);
            // The row amount sums only tax lines whose offset flag is set, and is zero when no
            // line is flagged. For example, flagged lines of 30 and 20 plus an unflagged 50 give
            // 50.
            BigDecimal withholdingTax = BigDecimal.ZERO;
            if (reduce.isPresent()) {
                withholdingTax = reduce.get();
            }
            // The amount is set outside any init block, so it goes through the model's normal
            // change handling for that field.
            model.setValue(whTaxField.parentTaxAmount, withholdingTax, index);
        }
    }

    /**
     * A value in the page cache takes precedence; the model's writeofftype field is read only when
     * the cache holds nothing.
     */
    private String getWriteOffType() {
        String writeOffType = this.getPageCache().get("writeOffType");
        if (StringUtils.isEmpty(writeOffType)) {
            writeOffType = (String)this.getModel().getValue("writeofftype");
        }
        return writeOffType;
    }

    /**
     * 设置预提后实付（应还）
     *
     * @param dataModel
     */
    private void setPrePayAmountLabel(IDataModel dataModel) {
        // Shows the approved amount, formatted for the current user and the bill currency, in the
        // payable label and blanks the sign label; either label may be absent on a given form,
        // hence the null checks.
        Label signLabel = this.getControl("label_sign");
        BigDecimal payAmount = (BigDecimal)dataModel.getValue("approveamount");
        DynamicObject currency = (DynamicObject)dataModel.getValue("currency");
        String formatMoneyByUser =
                AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currency, payAmount);
        Label amountLabel = this.getControl("totalencashamountlabel");
        if (signLabel != null) {
            signLabel.setText("");
        }
        if (amountLabel != null) {
            amountLabel.setText(formatMoneyByUser);
        }
    }

    /**
     * 清除预提税
     */
    private void clearWithholdingTax() {
        IDataModel model = this.getModel();

        // Each block runs only when the form defines all the listed fields, so the method works on
        // bills with only expense rows, only invoice rows, both or neither.
        if (ErCommonUtils.hasProperties(model,
                new String[] {"expenseentryentity", "withholdingtaxamount", "curwithholdingtaxamount"})) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
            if (ErCommonUtils.hasProperties(entryEntity, new String[] {WithholdingTaxDetail.WH_ENTRY_ENTITY})) {
                // Every detail row's sub-entry is emptied and its cache updated, and the view
                // refresh runs once per row inside the loop.
                for (DynamicObject expense : entryEntity) {
                    DynamicObjectCollection whEntryEntity =
                            expense.getDynamicObjectCollection(WithholdingTaxDetail.WH_ENTRY_ENTITY);
                    whEntryEntity.clear();
                    model.updateEntryCache(whEntryEntity);
                    this.getView().updateView(WithholdingTaxDetail.WH_ENTRY_ENTITY);
                }
            }
        }

        if (ErCommonUtils.hasProperties(model,
                new String[] {"invoiceentry", "invwithholdingtax", "invcurwithholdingtax"})) {
            DynamicObjectCollection invoiceEntity = model.getEntryEntity("invoiceentry");
            if (ErCommonUtils.hasProperties(invoiceEntity, new String[] {WithholdingTaxDetail.WH_INV_ENTRY_ENTITY})) {
                for (DynamicObject invoice : invoiceEntity) {
                    DynamicObjectCollection whEntryEntity =
                            invoice.getDynamicObjectCollection(WithholdingTaxDetail.WH_INV_ENTRY_ENTITY);
                    whEntryEntity.clear();
                    model.updateEntryCache(whEntryEntity);
                    this.getView().updateView(WithholdingTaxDetail.WH_INV_ENTRY_ENTITY);
                }
            }
        }

        // 费用明细
        if (ErCommonUtils.hasProperties(model, new String[] {"expenseentryentity", "withholdingtaxamount",
                "withholdingtaxrate", "curwithholdingtaxamount"})) {
            // Row fields are zeroed with plain setValue calls outside any init block, so each
            // change goes through the model's normal change handling.
            for (int index = 0; index < model.getEntryRowCount("expenseentryentity"); index++) {
                model.setValue("withholdingtaxamount", BigDecimal.ZERO, index);
                model.setValue("withholdingtaxrate", BigDecimal.ZERO, index);
                model.setValue("curwithholdingtaxamount", BigDecimal.ZERO, index);
            }
        }
        // 发票明细
        if (ErCommonUtils.hasProperties(model, new String[] {"invoiceentry", "invwithholdingtax",
                "invwithholdingtaxrate", "invcurwithholdingtax"})) {
            for (int index = 0; index < model.getEntryRowCount("invoiceentry"); index++) {
                model.setValue("invwithholdingtax", BigDecimal.ZERO, index);
                model.setValue("invwithholdingtaxrate", BigDecimal.ZERO, index);
                model.setValue("invcurwithholdingtax", BigDecimal.ZERO, index);
            }
        }
    }

    /**
     * 校验冲销币种是否在费用明细中，不在则提示并清零该行的预提税冲销金额
     *
     * @param dataModel
     * @param rowIndex
     * @return
     */
    private boolean updateWoAmountValidator(IDataModel dataModel, int rowIndex) {
        boolean resultFlag = true;
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        DynamicObject writeOffCurrency = (DynamicObject)dataModel.getValue("loancurrency", rowIndex);
        BigDecimal woWhTaxAmount = (BigDecimal)dataModel.getValue("accwhtaxamount", rowIndex);
        // Fails only when the write-off row has a currency, that currency appears on no expense
        // row, and a positive tax write-off amount was entered; then a tip is shown and both
        // original and local amounts are zeroed. A null or zero amount passes even for a foreign
        // currency.
        if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue()) && woWhTaxAmount != null
                && woWhTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultFlag = false;
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该币种不在费用明细中，无法冲销。",
                            "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[] {}));
            dataModel.setValue("accwhtaxamount", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("curaccwhtaxamount", BigDecimal.ZERO, rowIndex);
        }
        return resultFlag;
    }

    private void calEncashAndAccount() {
        IDataModel dataModel = this.getModel();
        // Public reimbursement bills recompute the payable from write-off data and clamp it at
        // zero, so a computed −50 is stored as 0. Prepay bills take the loan path instead, and
        // other bill types are left unchanged.
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            AmountObject payAmountObject = WriteOffMoneyUtils.calculatePayAmount(dataModel, this.getWriteOffType(), this.getView());
            BigDecimal currPayAmount = payAmountObject.getCurrAmount();
            if (currPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
                dataModel.setValue("payamount", BigDecimal.ZERO);
            } else {
                dataModel.setValue("payamount", currPayAmount);
            }
            // The payable label is redrawn from the stored payamount before the receivable amount
            // is refreshed.
            AmountChangeUtil.showPayAmountLable(dataModel, this.getControl("totalencashamountlabel"), "payamount");
            WriteOffMoneyUtils.refreshReceiveAmount(dataModel, this.getWriteOffType(), this.getView());
        } else if (ErEntityTypeUtils.isPrePayBill(this.getView().getEntityId())) {
            // On prepay bills the encashed amount is recomputed before the label is redrawn, and
            // the receivable amount is refreshed last.
            TempEncashAmountUtils.loan_getEncashedAmount(dataModel);
            this.setPrePayAmountLabel(dataModel);
            TempEncashAmountUtils.loan_refreshReceiveAmount(dataModel);
        }
    }

    private void calWriteOffMoney() {
        // Only public reimbursement bills reallocate write-off money; this method does nothing on
        // other bill types.
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            WriteOffMoneyUtils.writeOffMoney(this.getModel(), this.getWriteOffType(), this.getView());
        }
    }

    private void calWriteOffContract() {
        if (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId())) {
            // Like the write-off step, contract write-off is applied only to public reimbursement
            // bills.
            PublicBillUtil.writeOffContract(getModel(), PublicContractWriteOffFields.getInstance());
        }
    }

    private void forwardCalCurAccWhTaxAmount(final String propName, BigDecimal newValue, BigDecimal oldValue,
            final int rowIndex) {
        IDataModel dataModel = this.getModel();
        // The row's remaining balance, in original and local currency, bounds the write-off. This
        // path runs only for original-currency write-off, and getWriteOffType must not return null
        // here because equals is called on its result.
        BigDecimal balanceWhTax = (BigDecimal)this.getModel().getValue("balancewhtaxamount", rowIndex);
        BigDecimal curBalanceWhTax = (BigDecimal)this.getModel().getValue("curbalancewhtaxamount", rowIndex);
        // 修改原币预提税金额，联动修改本币预提税金额
        if (this.getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {// 原币冲销
            // 随后进行预提税的联动计算 + 预提税不做分摊
            if (!updateWoAmountValidator(dataModel, rowIndex)) {
                // A currency not found on the expense rows has already been zeroed by the
                // validator, so no conversion follows.
                return;
            }
            // An amount above the balance is rejected by restoring the previous value; for
            // example, with a balance of 100, entering 120 puts the old value back and leaves the
            // local amount as it was.
            if (newValue.compareTo(balanceWhTax) > 0) {
                this.getModel().setValue(propName, oldValue, rowIndex);
                return;
            }
            // Writing off exactly the balance copies the stored local balance instead of
            // converting, so the local figure matches the local balance exactly; for example, a
            // balance of 100 with a local balance of 652.30 sets 652.30 directly.
            if (newValue.compareTo(balanceWhTax) == 0) {
                this.getModel().setValue("curaccwhtaxamount", curBalanceWhTax, rowIndex);
                return;
            }
            // Below the balance, the local amount is converted inside an init block from the new
            // value, using the row's write-off exchange rate, currency and quote type, and the
            // cell is refreshed explicitly.
            dataModel.beginInit();
            AmountUtils.refreshCurrAmount(dataModel, newValue, "curaccwhtaxamount", "loanexchangerate", "loancurrency",
                    "writeoffquotetype", rowIndex);
            dataModel.endInit();
            this.getView().updateView("curaccwhtaxamount", rowIndex);
        }
    }

    private void reverseCalAccWhTaxAmount(final String propName, BigDecimal newValue, BigDecimal oldValue,
            final int rowIndex) {
        IDataModel dataModel = this.getModel();
        // 修改本币预提税金额，联动修改原币预提税金额
        if (WriteOffTypeEnum.CURR_WO.getValue().equals(this.getWriteOffType())) {// 本币冲销
            // Runs only for local-currency write-off; for any other type the original amount is
            // left untouched.
            dataModel.beginInit();
            BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("loanexchangerate", rowIndex);
            DynamicObject curWriteOffMoneyEntity =
                    this.getModel().getEntryEntity("writeoffmoney").get(rowIndex);
            String quoteType =
                    !StringUtils.isEmpty("writeoffquotetype") && dataModel.getProperty("writeoffquotetype") != null
                            ? ObjectUtils.defaultIfNull(
                                    (String)dataModel.getValue("writeoffquotetype", rowIndex), "0")
                            : "0";
            BigDecimal oriWhTaxAmount;
            // A quote type of "0", also used when the field is missing or empty, divides the local
            // amount by the rate, while any other quote type multiplies. Both results are rounded
            // half up to the accwhtaxamount precision. For example, 652.30 / 6.5230 gives 100.00,
            // and 652.30 × 0.1533 = 99.99759 rounds to 100.00; a zero rate in the divide branch
            // throws ArithmeticException.
            if (StringUtils.equals("0", quoteType)) {
                // The scale is taken from the accwhtaxamount field's precision and rounded half
                // up.
                oriWhTaxAmount = newValue.divide(exchangeRate,
                        AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accwhtaxamount"),
                        RoundingMode.HALF_UP);
            } else {
                oriWhTaxAmount = newValue.multiply(exchangeRate).setScale(
                        AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accwhtaxamount"),
                        RoundingMode.HALF_UP);
            }
            // The original amount is set inside the init block opened above, and the cell is then
            // refreshed explicitly.
            dataModel.setValue("accwhtaxamount", oriWhTaxAmount, rowIndex);
            dataModel.endInit();
            this.getView().updateView("accwhtaxamount", rowIndex);
        }
    }

    private boolean checkWhTaxCurrency() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
        DynamicObjectCollection invoiceEntity = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection woEntity = model.getEntryEntity("writeoffmoney");
        // Currency ids from expense, invoice and write-off rows go into one set, and the check
        // passes when the set is empty or holds a single id, so a bill with no rows passes. For
        // example, two expense rows and a write-off row all in currency A pass, while an invoice
        // row in currency B added to them fails.
        Set<Long> currencySet = new HashSet<>(0);
        for (DynamicObject expenseObj : entryEntity) {
            DynamicObject expenseCurrency = expenseObj.getDynamicObject("entrycurrency");
            currencySet.add(ErCommonUtils.getPk(expenseCurrency));
        }
        for (DynamicObject invoiceObj : invoiceEntity) {
            DynamicObject invoiceCurrency = invoiceObj.getDynamicObject("invoicecurrency");
            currencySet.add(ErCommonUtils.getPk(invoiceCurrency));
        }
        for (DynamicObject woObj : woEntity) {
            DynamicObject woCurrency = woObj.getDynamicObject("loancurrency");
            currencySet.add(ErCommonUtils.getPk(woCurrency));
        }
        String errMsg = ResManager.loadKDString("启用预扣税下，明细行的币种需要保持一致。", "EXP-D-788714", "fi-er-formplugin", new Object[0]);
        // On failure an error notification is shown and false makes itemClick stop before any tax
        // is calculated.
        if (CollectionUtils.isNotEmpty(currencySet) && currencySet.size() != 1) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }
        return true;
    }

}
