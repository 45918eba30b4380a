/*
 * Recomputes how much of an expense reimbursement bill is offset by loan, application and
 * prepaid-tax entries, then derives the cash still to be paid and writes it into the
 * receiving-account entry. writeOffMoney picks original-currency or base-currency matching; each
 * matcher spends the expense total row by row, capping every row at that row's open balance.
 * calculatePayAmount then removes write-offs, proxy amounts, monthly-settled booking amounts and
 * withheld tax, and lets an extension service or plugin replace the result. refreshReceiveAmount
 * stores that result in payamount and the first account row, while other helpers toggle mobile
 * delete buttons, reorder pulled loan rows and refresh head totals.
 */
package kd.fi.er.formplugin.daily.web.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReceiveEntryPropChange;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.IWriteOffMoney;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Static helpers only; every value read or written lives in the IDataModel, IFormView or
 * DynamicObject handed to each call, so two calls share state only through that bill model.
 */
public class WriteOffMoneyUtils {

    private static final Log logger = LogFactory.getLog(WriteOffMoneyUtils.class);

    /**
     * 排序领用单明细
     * 将抓单来源的借款单排列在明细上方
     * @param view
     */
    @SdkDeprecated
    public static void sortWriteOffEntry(IFormView view){
        IDataModel model = view.getModel();
        IDataEntityProperty writeOffMoney = model.getProperty("writeoffmoney");
        IDataEntityProperty sourceSign = model.getProperty("sourcesign");
        IDataEntityProperty applyOffMoney = model.getProperty("writeoffapply");
        // Nothing is reordered unless the form has the loan entry, its sourcesign flag and the
        // application entry. The next check also requires at least one application row, so a bill
        // with loan rows but no application rows is never sorted.
        if (writeOffMoney == null || applyOffMoney == null || sourceSign == null) {
            return;
        }
        DynamicObjectCollection applyOffEntry = model.getEntryEntity("writeoffapply");
        //没有借款单明细 跳过
        if (applyOffEntry.size() ==0) {
            return;
        }
        //领用单明细
        DynamicObjectCollection writeOffEntry = model.getEntryEntity("writeoffmoney");
        //领用单明细 没有来自抓单的数据 跳过处理
        boolean existsSource = writeOffEntry.parallelStream().anyMatch(r -> r.getBoolean("sourcesign"));

        if (!existsSource) {
            return;
        }

        //下次处理的起始位置
        int j =0;

        // Flagged rows are swapped forward to position j, which marks the end of the flagged
        // block. Trace for flags [F,T,F,T]: at i=1 rows 1 and 0 swap and j becomes 1; at i=3 rows
        // 3 and 1 swap and j becomes 2, giving [T,T,F,F]. Flagged rows keep their relative order.
        // Unflagged rows can change order: [F1,F2,T] becomes [T,F2,F1].
        for (int i=0; i<writeOffEntry.size();i++){
            DynamicObject row = writeOffEntry.get(i);
            if (row.getBoolean("sourcesign")) {
                //和上次处理过的点交换
                Collections.swap(writeOffEntry,i,j);
                //更新分录序号
                writeOffEntry.get(i).set("seq",i+1);
                writeOffEntry.get(j).set("seq",++j);
            }
        }
        // Rows were swapped directly inside the collection rather than through setValue, so the
        // entry grid has to be redrawn explicitly to show the new order.
        view.updateView("writeoffmoney");

        // 移动端 要删除抓单的领用单明细添加删除按钮
        if (view instanceof MobileBillView) {
            // On mobile the card rows are redrawn after sorting, so the per-row delete images are
            // set again here in the collapsed state (hidden, with the delete label shown).
            hiddenOrShowWriteOff(model, view, false);
        }
    }


    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean show) {
        // Fixed control keys for the loan write-off entry: the done label, the delete label and
        // the per-row delete image inside each card.
        hiddenOrShow(model, view, show, "writeoffmoney",
            "lab_done_writeoff",
            "lab_delete_writeoff",
            "image_delete_writeoff");
    }

    @SdkDeprecated
    public static void writeOffMoney(IDataModel dataModel, String writeOffType) {
        // Any writeOffType other than the original-currency value, null included, takes the
        // base-currency path. Loan rows are processed first, then application rows, then
        // prepaid-tax rows. Each matcher spends its own copy of the expense total, so one category
        // does not reduce what the next category can absorb.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            writeOffMoneyByOrgiCurrcy(dataModel);
            writeOffApplyByOrgiCurrcy(dataModel);
            writeoffWithholdingByOrgiCurrcy(dataModel);
        } else {
            writeOffMoneyByStandardCurrcy(dataModel);
            writeOffApplyByStandardCurrcy(dataModel);
            writeoffWithholdingByCurrcy(dataModel);
        }
    }

    @SdkDeprecated
    public static void writeOffMoney(IDataModel dataModel, String writeOffType, IFormView view) {
        writeOffMoney(dataModel, writeOffType);
        // With a null view only the model values change and nothing is redrawn. Only the
        // application entry is refreshed here; the loan and prepaid-tax grids are not redrawn by
        // this method.
        if (view != null) {
            view.updateView("writeoffapply");
            if (view instanceof MobileBillView) {
                hiddenOrShowApply(dataModel, view, false);
            }
        }
    }

    public static void hiddenOrShowApply(IDataModel model, IFormView view, boolean show) {
        // Same toggle as hiddenOrShowWriteOff, applied to the application write-off entry with its
        // own label and image keys.
        hiddenOrShow(model, view, show, "writeoffapply",
            "lab_done_offapply",
            "lab_delete_offapply",
            "image_delete_apply");
    }

    /**
     * 非移动端点击完成决定是否收起或展开删除的逻辑
     * 移动端点击完成 除了上面的逻辑 还需要设置明细的删除按钮的可见或不可见
     * @param model
     * @param view
     * @param show 点击完成还是删除
     * @param entryName
     * @param labDoneName 完成按钮
     * @param labDeleteName 删除按钮
     * @param imageDelName 明细删除按钮
     */
    public static void hiddenOrShow(IDataModel model, IFormView view, boolean show, String entryName,
                                    String labDoneName, String labDeleteName, String imageDelName) {

        // 没有该分录，不处理
        if (model.getProperty(entryName) == null) {
            return;
        }
        // The row count comes from the model, while the control is cast to CardEntry. This assumes
        // the entry is displayed as a card entry on the form being passed in. With show=true the
        // done label and the row delete images become visible and the delete label is hidden;
        // show=false does the reverse.
        int accountEntrySize = model.getEntryRowCount(entryName);
        CardEntry accountCard = view.getControl(entryName);
        // 显示删除
        if (show) {
            // 显示完成按钮
            view.setVisible(true, new String[]{labDoneName});
            // 隐藏删除按钮
            view.setVisible(false, new String[]{labDeleteName});
        } else {
            // 隐藏完成按钮
            view.setVisible(false, new String[]{labDoneName});
            // 显示删除按钮
            view.setVisible(true, new String[]{labDeleteName});
        }

        // Every existing row receives the same visibility. Rows added later are not covered, so
        // the caller has to run this again after inserting rows.
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            // 设置行删除按钮可见性
            accountCard.setChildVisible(show, rowIndex, new String[]{imageDelName});
        }
    }

    /**
     * 匹配已用冲销借款
     * @param dataModel
     */
    private static void writeOffMoneyByOrgiCurrcy(IDataModel dataModel){
        // Original-currency matching for loans. Expense approved amounts are grouped by currency,
        // then each loan row in that currency gets accloanamount up to its own loanamount. Rows
        // whose currency matches no expense currency are zeroed. The base-currency fields are not
        // recalculated here.
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, "writeoffmoney", "loancurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        int len = expeIds.size() + woIds.size();
        //分别添加两个集合的信息后无重复，代表报销单分录和已用冲销借款分录没有相同币别，清空冲销金额
        if(totalIds.size() == len){
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffmoney");
            for(int i=0;i<woColl.size();i++){
                dataModel.setValue("accloanamount", BigDecimal.ZERO, i);
                dataModel.setValue("curraccloanamount", BigDecimal.ZERO, i);
                //字段可能不存在，需要增加判断
                if(dataModel.getProperty("accwhtaxamount") != null){
                    dataModel.setValue("accwhtaxamount", BigDecimal.ZERO, i);
                }
                if(dataModel.getProperty("curaccwhtaxamount") != null){
                    dataModel.setValue("curaccwhtaxamount", BigDecimal.ZERO, i);
                }
            }
        }else{
            // costCompanyId stays 0 when the form has no costcompany field; ErWorldConfig is then
            // asked about id 0.
            Long costCompanyId = 0L;
            if (dataModel.getProperty("costcompany") != null) {
                DynamicObject costCompany = (DynamicObject)dataModel.getValue("costcompany");
                costCompanyId = ErCommonUtils.getPk(costCompany);
            }
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffmoney");

            //本次报销的分录按币别求和
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            //本次代扣税金额
            Map<String, BigDecimal> whTaxAmountMap = new HashMap<>();
            // Withheld tax is grouped by currency only when the cost company has a world
            // configuration with withholding enabled, and the configured tax entry and its parent
            // tax amount field exist. Otherwise the map stays empty, and every matched loan row
            // later gets accwhtaxamount zero, provided the field exists.
            if (ErWorldConfig.hasConfig(costCompanyId)) {
                WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                if (configBO.enableWithholdingTax()) {
                    WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataModel);
                    WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                    if (dataModel.getProperty(whTaxType.getEntryKey()) != null) {
                        DynamicObjectCollection whTaxEntry = dataModel.getEntryEntity(whTaxType.getEntryKey());//代扣税分录
                        if (whTaxEntry.getDynamicObjectType().getProperty(whTaxField.parentTaxAmount) != null) {
                            whTaxAmountMap = AmountUtils.groupByCurrency(whTaxEntry, whTaxField.parentCurrency, whTaxField.parentTaxAmount);
                        }
                    }
                }
            }

            // 如果单据勾选了代垫，需要减去所有明细中的代垫金额
            boolean proxytax = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null;
            // The property check comes first, so the Boolean cast only runs when proxytax exists
            // on the bill. Each currency's approved total is reduced by that currency's proxy
            // amount, with a missing currency treated as zero.
            if (proxytax && (boolean) dataModel.getValue("proxytax")) {
                Map<String, BigDecimal> expeProxyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "proxyamt");
                expeCurrcyAmount.entrySet().forEach(entry -> {
                    entry.setValue(entry.getValue().subtract(expeProxyAmount.getOrDefault(entry.getKey(), BigDecimal.ZERO)));
                });
            }
            // Amounts booked through monthly trip settlement are not paid by the employee, so they
            // are also removed per currency before loans are matched.
            if (expeColl.getDynamicObjectType().getProperty("tripbookamount") != null) {
                Map<String, BigDecimal> tripBookCurAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "tripbookamount");
                expeCurrcyAmount.entrySet().forEach(entry -> entry.setValue(entry.getValue().subtract(tripBookCurAmount.getOrDefault(entry.getKey(),BigDecimal.ZERO))));
            }

            // The row type is read once so that optional withholding-tax columns can be tested per
            // property inside the loop.
            DynamicObjectType woDyObjType = woColl.getDynamicObjectType();
            //遍历本次报销的金额
            for(Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()){
                String expCurrency = entry.getKey();
                //当本次报销金额>=0时才进行去匹配已用冲销借款
                if(entry.getValue().compareTo(BigDecimal.ZERO) >= 0){
                    //循环已用冲销分录 获取是否有跟本次报销币别一样的
                    for(int i=0; i<woColl.size(); i++){
                        // Currencies with a negative net total are skipped entirely, and their
                        // loan rows keep whatever values they already held. currcyId stays an
                        // empty string when the row has no currency or the currency has no primary
                        // key.
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = "";
                        if(woDynamicObject.get("loancurrency") != null
                                && ((DynamicObject) woDynamicObject.get("loancurrency")).getPkValue() != null){
                            currcyId = ((DynamicObject)woDynamicObject.get("loancurrency")).getPkValue().toString();
                        }
                        //报销币别和冲销币别相等
                        if(expCurrency.equals(currcyId)){
                            //报销金额大于这条借款记录
                            if(entry.getValue().compareTo(woDynamicObject.getBigDecimal("loanamount")) > 0){
                                // Greedy allocation in row order. Example: a net of 1000 against
                                // loans of 600 and 700 in the same currency gives row one 600
                                // (remaining 400), row two 400 (remaining 0), and any later rows
                                // of that currency get 0 through the else branch.
                                dataModel.setValue("accloanamount", woDynamicObject.getBigDecimal("loanamount"), i);
                                //重新算金额
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("loanamount")));
                            }else{
                                dataModel.setValue("accloanamount", entry.getValue(), i);
                                //重新算金额
                                entry.setValue(BigDecimal.ZERO);
                            }

                            // Withholding tax is consumed in the same row order as the loan
                            // amount. Example: tax 50 against balances 30 and 40 gives 30 and then
                            // 20. A missing, zero or negative tax total writes zero into the row.
                            if (woDyObjType.getProperty("balancewhtaxamount") != null){
                                //按本次代扣税和已用冲销借款分录的余额代扣税金额计算冲销代扣税
                                //本次代扣税
                                BigDecimal whTaxAmount = whTaxAmountMap.get(expCurrency);
                                if(whTaxAmount != null && BigDecimal.ZERO.compareTo(whTaxAmount) < 0){
                                    if(whTaxAmount.compareTo(woDynamicObject.getBigDecimal("balancewhtaxamount")) > 0){
                                        dataModel.setValue("accwhtaxamount", woDynamicObject.getBigDecimal("balancewhtaxamount"), i);
                                        whTaxAmountMap.put(expCurrency, whTaxAmount.subtract(woDynamicObject.getBigDecimal("balancewhtaxamount")));
                                    } else {
                                        dataModel.setValue("accwhtaxamount", whTaxAmount, i);
                                        whTaxAmountMap.put(expCurrency, BigDecimal.ZERO);
                                    }
                                } else {
                                    dataModel.setValue("accwhtaxamount", BigDecimal.ZERO, i);
                                }
                            }
                        }
                        // This runs for every row on every pass of the outer currency loop, so a
                        // row whose currency is absent from the expense totals is cleared
                        // repeatedly. A row with an empty currency id is always cleared here.
                        if(!expeCurrcyAmount.containsKey(currcyId)){
                            //当前行币别不存在于本次报销币别中 则清空冲销金额
                            dataModel.setValue("accloanamount", BigDecimal.ZERO, i);
                            //字段可能不存在，需要增加判断
                            if (woDyObjType.getProperty("accwhtaxamount") != null) {
                                dataModel.setValue("accwhtaxamount", BigDecimal.ZERO, i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 匹配已用冲销申请
     * @param dataModel 实体对象
     */
    private static void writeOffApplyByOrgiCurrcy(IDataModel dataModel){
        // Same matching as for loans, but for application rows. The cap is orgiexpebalanceamount,
        // and no proxy, trip booking or withholding adjustment is made. After each matched row's
        // original amount is set, setReimbursedcurramount derives the base amount from it.
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, "writeoffapply", "applycurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        int len = expeIds.size() + woIds.size();
        //分别添加两个集合的信息后无重复，代表报销单分录和冲销申请分录没有相同币别，清空冲销金额
        if(totalIds.size() == len){
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffapply");
            for(int i=0;i<woColl.size();i++){
                // No shared currency means nothing can be written off against applications, so
                // both the original and base reimbursed amounts are reset on every row.
                dataModel.setValue("reimbursedamount", BigDecimal.ZERO, i);
                dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }
        }else{
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffapply");
            //本次报销的分录按币别求和
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            //遍历本次报销的金额
            for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                //当本次报销金额>=0时才进行去匹配冲销申请
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    //循环冲销申请分录 获取是否有跟本次报销币别一样的
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = "";
                        if (woDynamicObject.get("applycurrency") != null) {
                            currcyId = ((DynamicObject) woDynamicObject.get("applycurrency")).getPkValue().toString();
                        }
                        //报销币别和冲销币别相等
                        if (entry.getKey().equals(currcyId)) {
                            //报销金额大于这条申请记录
                            if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("orgiexpebalanceamount")) > 0) {
                                // The row is filled up to its original open balance while the
                                // remaining currency total is larger; otherwise it takes
                                // everything that is left and the currency total drops to zero.
                                dataModel.setValue("reimbursedamount", woDynamicObject.getBigDecimal("orgiexpebalanceamount"), i);
                                //重新算金额
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("reimbursedamount")));
                            } else {
                                dataModel.setValue("reimbursedamount", entry.getValue(), i);
                                //重新算金额
                                entry.setValue(BigDecimal.ZERO);
                            }
                            // The base amount is derived from the row's reimbursedamount after it
                            // has been set, using that row's rate and quote type.
                            setReimbursedcurramount(woDynamicObject, dataModel, i);
                        }
                        if (!expeCurrcyAmount.containsKey(currcyId)) {
                            //当前行币别不存在于本次报销币别中 则清空冲销金额
                            dataModel.setValue("reimbursedamount", BigDecimal.ZERO, i);
                            // Clearing both fields keeps the original and base amounts consistent
                            // on rows whose currency no expense uses.
                            dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按原币设置已用冲销预缴税
     * @param dataModel
     */
    public static void writeoffWithholdingByOrgiCurrcy(IDataModel dataModel){
        // Original-currency matching for prepaid-tax rows, using orgiwhbalanceamount as the cap.
        // After the original amount is set, the base amount is either copied from the base balance
        // or converted and capped. Once all rows are handled, registered IWriteOffMoney plugins
        // get a chance to adjust the result.
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, "withholdingentry", "whcurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        int len = expeIds.size() + woIds.size();
        //分别添加两个集合的信息后无重复，代表报销单分录和预缴税分录没有相同币别，清空冲销金额
        if(totalIds.size() == len){
            DynamicObjectCollection woColl = dataModel.getEntryEntity("withholdingentry");
            for(int i=0;i<woColl.size();i++){
                // No shared currency, so every prepaid-tax row loses both its original and base
                // write-off amounts.
                dataModel.setValue("whbursedamount", BigDecimal.ZERO, i);
                dataModel.setValue("whbursedcurramount", BigDecimal.ZERO, i);
            }
        }else{
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("withholdingentry");
            //本次报销的分录按币别求和
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            //遍历本次报销的金额
            for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                //当本次报销金额>=0时才进行去匹配已用冲销预缴税
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    //循环预缴税分录 获取是否有跟本次报销币别一样的
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = "";
                        if (woDynamicObject.get("whcurrency") != null) {
                            currcyId = ((DynamicObject) woDynamicObject.get("whcurrency")).getPkValue().toString();
                        }
                        //报销币别和冲销币别相等
                        if (entry.getKey().equals(currcyId)) {
                            //报销金额大于这条预缴税记录
                            if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("orgiwhbalanceamount")) > 0) {
                                // beginInit and endInit around setValue store the capped value
                                // without firing value-change handlers. The direct proportional
                                // path below, by contrast, does fire them.
                                dataModel.beginInit();
                                dataModel.setValue("whbursedamount", woDynamicObject.getBigDecimal("orgiwhbalanceamount"), i);
                                dataModel.endInit();

                                //重新算金额
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("whbursedamount")));
                            } else {
                                dataModel.setValue("whbursedamount", entry.getValue(), i);
                                //重新算金额
                                entry.setValue(BigDecimal.ZERO);
                            }
                            // 原币已用冲销等于原币余额时，本位币已用冲销直接取本位币余额
                            BigDecimal whbursedamount = (BigDecimal) dataModel.getValue("whbursedamount", i);
                            // When the row is written off in full in original currency, the base
                            // amount is copied from the base balance rather than converted, so the
                            // row clears exactly with no rounding residue.
                            BigDecimal whbalanceamount = (BigDecimal) dataModel.getValue("whbalanceamount", i);
                            if(whbursedamount.compareTo(woDynamicObject.getBigDecimal("orgiwhbalanceamount")) == 0) {
                                dataModel.beginInit();
                                dataModel.setValue("whbursedcurramount", whbalanceamount, i);
                                dataModel.endInit();
                            } else {
                                // 否则按汇率和折算方式计算本位币，且不超过本位币余额
                                int precision = AmountUtils.getAmountFieldPrecision(woDynamicObject, "whbursedcurramount");
                                // Quote type "0" multiplies by the rate and anything else divides,
                                // both rounded half-up to the field's precision. Example at
                                // precision 2: 100 × 7.1 gives 710.00; 100 ÷ 0.14 gives 714.29.
                                String whquotetype = (String) dataModel.getValue("whquotetype", i);
                                BigDecimal whexchangerate = (BigDecimal) dataModel.getValue("whexchangerate", i);
                                BigDecimal whbursedcurramount = StringUtils.equals("0", whquotetype) ? whbursedamount.multiply(whexchangerate).setScale(precision, RoundingMode.HALF_UP) :
                                    whbursedamount.divide(whexchangerate, precision, RoundingMode.HALF_UP);

                                // The converted base amount is never allowed above the row's base
                                // balance. When it exceeds the balance, the balance is stored
                                // silently without firing change handlers.
                                if(whbursedcurramount.compareTo(whbalanceamount) > 0) {
                                    dataModel.beginInit();
                                    dataModel.setValue("whbursedcurramount", whbalanceamount, i);
                                    dataModel.endInit();
                                } else {
                                    dataModel.setValue("whbursedcurramount", whbursedcurramount, i);
                                }
                            }
                        }
                        if (!expeCurrcyAmount.containsKey(currcyId)) {
                            //当前行币别不存在于本次报销币别中 则清空冲销金额
                            dataModel.setValue("whbursedamount", BigDecimal.ZERO, i);
                            // A row whose currency matches no expense currency ends with both
                            // amounts at zero, even if an earlier pass of the outer loop had
                            // filled it.
                            dataModel.setValue("whbursedcurramount", BigDecimal.ZERO, i);
                        }
                    }
                }
            }
        }

        // Extension point FI_ER_WRITEOFFMONEY. callReplace runs the registered IWriteOffMoney
        // plugins with the already updated model, so a plugin sees the final write-off values and
        // can overwrite them.
        PluginProxy<IWriteOffMoney> pluginProxy = PluginProxy.create(null, IWriteOffMoney.class,
            "FI_ER_WRITEOFFMONEY", null);
        pluginProxy.callReplace(plugin -> {
            plugin.afterWriteoffWithholdingByOrgiCurrcy(dataModel);
            return null;
        });
    }

    /**
     * 按本位币设置已用冲销预缴税
     * @param dataModel
     */
    public static void writeoffWithholdingByCurrcy(IDataModel dataModel){
        // Base-currency matching for prepaid tax. One approved base total is spent across rows in
        // order, capped by whbalanceamount. Example: a total of 500 against balances 300 and 400
        // gives 300, then 200 (the remainder becomes -200), and any later rows get 0.
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("withholdingentry");
        for(int i=0; i<woEntrys.size();i++){
            //是否可全部抵消本位币
            DynamicObject woEntry = woEntrys.get(i);
            if(currReimburseAmount.compareTo(BigDecimal.ZERO) > 0){
                BigDecimal currLoanAmount = woEntry.getBigDecimal("whbalanceamount");
                if(currLoanAmount.compareTo(currReimburseAmount) > 0){
                    dataModel.setValue("whbursedcurramount", currReimburseAmount, i);
                }else{
                    dataModel.setValue("whbursedcurramount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            }else{
                dataModel.setValue("whbursedcurramount", BigDecimal.ZERO, i);
            }

            //计算原币已用冲销金额(计算已用冲销预缴税时,需要取预缴税分录最新的折算汇率)
            woEntry = dataModel.getEntryEntity("withholdingentry").get(i);
            BigDecimal woCurrAmount = woEntry.getBigDecimal("whbursedcurramount");
            //如果已用冲销预缴税金额等于可用金额,直接赋值,防止出现精度风险
            if(woCurrAmount.compareTo(woEntry.getBigDecimal("whbalanceamount")) == 0){
                // A row taken in full gets the original balance copied directly; this avoids a
                // converted amount that differs by a rounding step.
                dataModel.setValue("whbursedamount", woEntry.getBigDecimal("orgiwhbalanceamount"), i);
            }else{
                BigDecimal woExchageRate = woEntry.getBigDecimal("whexchangerate");
                // A missing or zero rate is replaced by 1 so the conversion cannot divide by zero;
                // in that case the original amount simply equals the base amount.
                if(woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0){
                    woExchageRate = BigDecimal.ONE;
                }
                //增加对于折算方式的处理
                String quoteType = dataModel.getProperty("whquotetype") == null ? "0" : (String)woEntry.get("whquotetype");
                BigDecimal writeWoCurrAmount = AmountUtils.getOriAmount(woCurrAmount, woExchageRate, AmountUtils.getAmountFieldPrecision(woEntry, "whbursedamount"), quoteType);
                BigDecimal orgiwhbalanceamount = woEntry.getBigDecimal("orgiwhbalanceamount");

                // The original amount is capped at the row's original balance, and the capped
                // value is stored without firing change handlers.
                if(writeWoCurrAmount.compareTo(orgiwhbalanceamount) > 0) {
                    dataModel.beginInit();
                    dataModel.setValue("whbursedamount", orgiwhbalanceamount, i);
                    dataModel.endInit();
                } else {
                    dataModel.setValue("whbursedamount", writeWoCurrAmount, i);
                }
            }
        }
        // Same plugin hook as in the original-currency path, called after the base-currency
        // allocation.
        PluginProxy<IWriteOffMoney> pluginProxy = PluginProxy.create(null, IWriteOffMoney.class,
            "FI_ER_WRITEOFFMONEY", null);
        pluginProxy.callReplace(plugin -> {
            plugin.afterWriteoffWithholdingByCurrcy(dataModel);
            return null;
        });
    }

    /**
     * 计算本位币已用冲销申请金额
     * @param woDynamicObject
     * @param dataModel
     * @param i
     */
    private static void setReimbursedcurramount(DynamicObject woDynamicObject, IDataModel dataModel, int i) {
        // Converts the row's original reimbursed amount into base currency. A null or zero rate
        // counts as 1. Quote type "0", which is also the default when the field is missing or
        // empty, multiplies; any other value divides. Example: 200 at rate 6.5 with quote type "0"
        // gives 1300.00 at precision 2.
        BigDecimal woExchageRate = woDynamicObject.getBigDecimal("applyexchangerate");
        if(woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0){
            woExchageRate = BigDecimal.ONE;
        }

        BigDecimal reimbursedamount = woDynamicObject.getBigDecimal("reimbursedamount");
        String quoteType = StringUtils.isEmpty("writeoffapplyquotetype") || dataModel.getProperty("writeoffapplyquotetype") == null
                ? "0" : ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffapplyquotetype", i), "0");
        BigDecimal reimbursedcurramount = BigDecimal.ZERO;
        if (org.apache.commons.lang3.StringUtils.equals("0", quoteType)) {
            reimbursedcurramount = reimbursedamount.multiply(woExchageRate).setScale(AmountUtils.getAmountFieldPrecision(woDynamicObject, "reimbursedcurramount"), RoundingMode.HALF_UP);
        } else {
            reimbursedcurramount = reimbursedamount.divide(woExchageRate, AmountUtils.getAmountFieldPrecision(woDynamicObject, "reimbursedcurramount"), RoundingMode.HALF_UP);
        }
        // The result is written through setValue, so value-change handlers on reimbursedcurramount
        // fire.
        dataModel.setValue("reimbursedcurramount", reimbursedcurramount, i);
    }

    /**
     * 按本位币计算已用冲销申请金额
     * @param dataModel
     */
    private static void writeOffApplyByStandardCurrcy(IDataModel dataModel){
        // Base-currency matching for applications. The approved base total is spread over rows in
        // order, capped by expebalanceamount, and each row's original amount is then derived back
        // from its base amount.
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
            "expeapprovecurramount");
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("writeoffapply");
        for(int i=0; i<woEntrys.size();i++){
            //是否可全部抵消本位币
            DynamicObject woEntry = woEntrys.get(i);
            // Once the running total drops to zero or below, every following row gets zero.
            // Example: a total of 800 against balances 500 and 500 gives 500, then 300.
            if(currReimburseAmount.compareTo(BigDecimal.ZERO) > 0){
                BigDecimal currLoanAmount = woEntry.getBigDecimal("expebalanceamount");
                if(currLoanAmount.compareTo(currReimburseAmount) > 0){
                    dataModel.setValue("reimbursedcurramount", currReimburseAmount, i);
                }else{
                    dataModel.setValue("reimbursedcurramount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            }else{
                dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }

            //计算原币已用冲销金额(计算已用冲销申请时,需要取申请单最新的折算汇率)
            woEntry = dataModel.getEntryEntity("writeoffapply").get(i);
            // The base amount just written is read back from the model so that the original amount
            // below is derived from the stored value.
            BigDecimal woCurrAmount = woEntry.getBigDecimal("reimbursedcurramount");

            //如果已用冲销金额等于可用金额,直接赋值,防止出现精度风险
            if(woCurrAmount.compareTo(woEntry.getBigDecimal("expebalanceamount")) == 0){
                // A full base write-off copies the original balance directly instead of
                // converting, so the row closes without rounding residue.
                dataModel.setValue("reimbursedamount", woEntry.getBigDecimal("orgiexpebalanceamount"), i);
            }else{
                BigDecimal woExchageRate = woEntry.getBigDecimal("applyexchangerate");
                if(woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0){
                    woExchageRate = BigDecimal.ONE;
                }
                //增加对于折算方式的处理
                String quoteType = dataModel.getProperty("writeoffapplyquotetype") == null ? "0" : (String)woEntry.get("writeoffapplyquotetype");
                BigDecimal writeWoCurrAmount;
                int precision = AmountUtils.getAmountFieldPrecision(woEntry, "reimbursedamount");
                // This is the inverse of the original-to-base rule: quote type "0" divides the
                // base amount by the rate, anything else multiplies. Example: base 1300 at rate
                // 6.5 with quote type "0" gives 200.00. No cap against the original balance is
                // applied on this path.
                if("0".equals(quoteType)){
                    writeWoCurrAmount = woCurrAmount.divide(woExchageRate,precision,RoundingMode.HALF_UP);
                }else{
                    writeWoCurrAmount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue("reimbursedamount", writeWoCurrAmount, i);
            }
        }
    }

    /**
     * 按本位币计算已用冲销借款金额
     * @param dataModel
     */
    private static void writeOffMoneyByStandardCurrcy(IDataModel dataModel){
        // The base total available for loans is approved base minus base proxy amounts (when
        // proxytax is checked) minus monthly trip booking amounts. Example: 1000 - 50 - 150 = 800.
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        // 如果勾选了代垫，需要排除代垫金额
        boolean proxytax = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null;
        if (proxytax && (boolean) dataModel.getValue("proxytax")) {
            BigDecimal currProxyAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "curproxyamt");
            currReimburseAmount = currReimburseAmount.subtract(currProxyAmount);
        }
        if (dataModel.getProperty("tripbookcuramount") != null) {
            BigDecimal tripBookCurAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "tripbookcuramount");
            currReimburseAmount = currReimburseAmount.subtract(tripBookCurAmount);
        }
        // The head's total base withholding tax is only read when the cost company enables
        // withholding and the head field exists; otherwise it stays zero and every row's
        // curaccwhtaxamount is set to zero.
        BigDecimal curTotalWhTax = BigDecimal.ZERO;
        Long costCompanyId = 0L;
        if (dataModel.getProperty("costcompany") != null) {
            DynamicObject costCompany = (DynamicObject)dataModel.getValue("costcompany");
            costCompanyId = ErCommonUtils.getPk(costCompany);
        }
        if (ErWorldConfig.hasConfig(costCompanyId)) {
            WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
            if (configBO.enableWithholdingTax()) {
                WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataModel);
                WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                if (dataModel.getProperty(whTaxField.headCurTotalTaxAmount) != null) {
                    curTotalWhTax = (BigDecimal) dataModel.getValue(whTaxField.headCurTotalTaxAmount);
                }
            }
        }

        // The loan entry type is read once so the optional curbalancewhtaxamount column can be
        // tested inside the loop.
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("writeoffmoney");
        DynamicObjectType woEntryType = woEntrys.getDynamicObjectType();

        for(int i=0; i<woEntrys.size();i++){
            //是否可全部抵消本位币
            DynamicObject woEntry = woEntrys.get(i);
            // Greedy base allocation. Example: 800 against currloanamount values 500 and 600 gives
            // 500, then 300, and later rows get zero once the running total is no longer positive.
            if(currReimburseAmount.compareTo(BigDecimal.ZERO) > 0){
                BigDecimal currLoanAmount = woEntry.getBigDecimal("currloanamount");
                if(currLoanAmount.compareTo(currReimburseAmount) > 0){
                    dataModel.setValue("curraccloanamount", currReimburseAmount, i);
                }else{
                    dataModel.setValue("curraccloanamount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            }else{
                dataModel.setValue("curraccloanamount", BigDecimal.ZERO, i);
            }
            // Withholding tax is spread the same way against each row's base tax balance. Example:
            // tax 70 against balances 40 and 50 gives 40 and then 30.
            if (woEntryType.getProperty("curbalancewhtaxamount") != null) {
                if (curTotalWhTax.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal currBalanceWhTax = woEntry.getBigDecimal("curbalancewhtaxamount");
                    if (currBalanceWhTax.compareTo(curTotalWhTax) > 0) {
                        dataModel.setValue("curaccwhtaxamount", curTotalWhTax, i);
                    }else{
                        dataModel.setValue("curaccwhtaxamount", currBalanceWhTax, i);
                    }
                    curTotalWhTax = curTotalWhTax.subtract(currBalanceWhTax);
                } else {
                    dataModel.setValue("curaccwhtaxamount", BigDecimal.ZERO, i);
                }
            }

            //计算原币已用冲销金额(计算已用冲销时,需要取借款单最新的折算汇率)
            woEntry = dataModel.getEntryEntity("writeoffmoney").get(i);
            BigDecimal woCurrAmount = woEntry.getBigDecimal("curraccloanamount");
            //如果已用冲销金额等于可用金额,直接赋值,防止出现精度风险
            if(woCurrAmount.compareTo(woEntry.getBigDecimal("currloanamount")) == 0){
                // A row taken in full gets its whole original loanamount, so no rounding
                // difference is left on a closed loan.
                dataModel.setValue("accloanamount", woEntry.getBigDecimal("loanamount"), i);
            }else{
                BigDecimal woExchageRate = woEntry.getBigDecimal("loanexchangerate");
                if(woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0){
                    woExchageRate = BigDecimal.ONE;
                }
                //增加对于折算方式的处理
                String quoteType = dataModel.getProperty("writeoffquotetype") == null ? "0" : (String)woEntry.get("writeoffquotetype");
                BigDecimal accloanamount ;
                int precision = AmountUtils.getAmountFieldPrecision(woEntry, "accloanamount");
                // Quote type "0", also the default when the field is missing, divides the base
                // amount by the rate; other values multiply. Example: 650 at rate 6.5 gives
                // 100.00. A null or zero rate was replaced by 1 above.
                if("0".equals(quoteType)){
                    accloanamount = woCurrAmount.divide(woExchageRate,precision,RoundingMode.HALF_UP);
                }else{
                    accloanamount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue("accloanamount", accloanamount, i);
            }
        }
    }


    @SdkDeprecated
    public static void refreshReceiveAmount(IDataModel dataModel, String writeOffType, IFormView formView) {
        // Pay amount is computed first, then written into payamount and the account row.
        // notpayamount is overwritten with the base pay figure before every account row's four
        // amount fields are redrawn.
        AmountObject payAmountObject = calculatePayAmount(dataModel, writeOffType, formView);
        refreshReceiveAmount(payAmountObject, formView, writeOffType);
        //更新冲销后的本位币
        dataModel.setValue("notpayamount",payAmountObject.getCurrAmount());
        // Every account row is redrawn, although only row 0 is recalculated; rows zeroed in the
        // other branch also need redrawing.
        int index = dataModel.getEntryRowCount("accountentry");
        for (int i = 0; i < index; i++) {
            formView.updateView("orireceiveamount", i);
            formView.updateView("receiveamount", i);
            formView.updateView("oriaccnotpayamount", i);
            formView.updateView("accnotpayamount", i);
        }

    }

    /**
     * Computes base and original pay amounts. The original amount is null in base-currency mode.
     * Both the extension service and the expand plugins are always invoked; a plugin result wins
     * over the service result.
     */
    public static AmountObject calculatePayAmount(IDataModel dataModel, String writeOffType, IFormView view) {
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        BigDecimal currPayAmount = calculatePayAmount(dataEntity, writeOffType);
        BigDecimal orgiPayAmount = getOrgiPayAmount(dataEntity, writeOffType);
        // 首先执行扩展服务
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.payamountCalc",
            "payamountCalc", new Object[]{dataModel, writeOffType, BigDecimal.ZERO, currPayAmount},
            new Class[]{BillModel.class, String.class, BigDecimal.class, BigDecimal.class});
        // 执行原有的钩子
        List invokeBosExt = ErExtHelper.invokeExpandPlugin(view, ErExtcaseEnum.ER_EXTCASE_PAYAMOUNT);
        // Without any extension result, the locally computed pair is returned unchanged.
        AmountObject result = new AmountObject(orgiPayAmount, currPayAmount);
        try {
            // The first plugin result is used. Otherwise a service result other than null or the
            // string -1 is used. If either cannot be cast to AmountObject, the error is logged and
            // the local pair is restored.
            if (invokeBosExt != null && invokeBosExt.size() > 0) {
                result = (AmountObject) invokeBosExt.get(0);
            } else if (invokeExtService != null && !"-1".equals(invokeExtService)) {
                result = (AmountObject) invokeExtService;
            }
        } catch (Exception e) {
            logger.error("扩展服务返回异常:{}", e.getMessage());
            result = new AmountObject(orgiPayAmount, currPayAmount);
        }
        return result;
    }

    /**
     * Only original-currency mode produces an original pay amount; in every other mode null is
     * returned and later reaches setReciveAmount as orgiAmount.
     */
    private static BigDecimal getOrgiPayAmount(DynamicObject dataEntity, String writeOffType) {
        BigDecimal orgiPayAmount = null;
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            orgiPayAmount = calcOriReceiveAmtByAdd_Sub(dataEntity);
        }
        return orgiPayAmount;
    }

    /**
     * Groups approved amounts per expense currency as original and base pairs, then lets
     * forEachEntryDeal deduct proxy, tax, booking and loan amounts. The remaining original amounts
     * of all currencies are added into one figure, which is zero when there are no expense rows.
     */
    private static BigDecimal calcOriReceiveAmtByAdd_Sub(DynamicObject dataEntity) {
        Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", dataEntity.getDynamicObjectCollection("expenseentryentity"),
            "expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
        //已用冲销借款金额
        Map<String, BigDecimal> woCurrencyAmount = AmountUtils.groupByCurrency(dataEntity.getDynamicObjectCollection("writeoffmoney"),
            "loancurrency", "accloanamount");

        boolean proxytax = dataEntity.getDataEntityType().getProperties().get("proxytax") != null;


        forEachEntryDeal(dataEntity, expeCurrcyAmount, woCurrencyAmount);
        return expeCurrcyAmount.entrySet().stream().map(v -> v.getValue().getOrgiAmount()).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
    }

    /**
     * 计算付现本位币金额
     * @param dataEntity
     * @param writeOffType
     * @return
     */
    public static BigDecimal calculatePayAmount(DynamicObject dataEntity, String writeOffType) {
        // 当前报销单是否有代垫字段
        boolean proxytax = dataEntity.getDataEntityType().getProperties().get("proxytax") != null;
        // Two formulas. Original mode with at least one loan row converts each currency's
        // remaining original amount into base currency. Every other case works directly on base
        // totals. The result is finally rounded to the head currency's precision.
        DynamicObjectCollection writeOffEntries = dataEntity.getDynamicObjectCollection("writeoffmoney");
        DynamicObjectType woEntryType = writeOffEntries.getDynamicObjectType();
        BigDecimal currPayAmount;
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType) && writeOffEntries.size() > 0) {
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", dataEntity.getDynamicObjectCollection("expenseentryentity"),
                "expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
            //已用冲销借款金额
            Map<String, BigDecimal> woCurrencyAmount = AmountUtils.groupByCurrency(writeOffEntries,
                "loancurrency", "accloanamount");
            forEachEntryDeal(dataEntity, expeCurrcyAmount, woCurrencyAmount);
            int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
            // Each currency is converted with its own rate and quote type at the head currency's
            // precision before the amounts are summed. Example: 100 at 7 and 50 at 1 give 750.
            currPayAmount = expeCurrcyAmount.entrySet().stream().map(v -> AmountUtils.getCurrencyAmount(v.getValue().getOrgiAmount(), v.getValue().getExchangeRate(), currencyPrecision, v.getValue().getQuoteType())
            ).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
        } else {
            DynamicObjectCollection entry_entity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectType expEntryType = entry_entity.getDynamicObjectType();
            // Base formula example: approved 1000 minus loans 300 gives 700; minus proxy 50 and
            // booking 100 gives 550. With withholding enabled and borne, tax 40 is subtracted and
            // already written-off tax 10 is added back, giving 520.
            BigDecimal currExpeAmount = AmountUtils.getEntryAmount(entry_entity, "expeapprovecurramount");
            //已用冲销借款本位币
            BigDecimal currWoAmount = AmountUtils.getEntryAmount(writeOffEntries, "curraccloanamount");
            currPayAmount = currExpeAmount.subtract(currWoAmount);
            BigDecimal monthsettleamount = BigDecimal.ZERO;
            if (CollectionUtils.isNotEmpty(entry_entity) && expEntryType.getProperty("tripbookcuramount") != null) {
                monthsettleamount = AmountUtils.getEntryAmount(entry_entity, "tripbookcuramount");
            }
            currPayAmount = dealProxyTaxWithCurType(dataEntity, currPayAmount, proxytax).subtract(monthsettleamount);

            String name = dataEntity.getDynamicObjectType().getName();
            // Entity types without an invoice mapping skip the withholding adjustment entirely.
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);

            if(invoiceMappingType != null) {
                DynamicObject costCompany = null;
                if(StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
                    costCompany = dataEntity.getDynamicObject(invoiceMappingType.costCompanyKey);
                }
                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                if (ErWorldConfig.hasConfig(costCompanyId)) {
                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                    // 是否开启代扣税
                    if (configBO.enableWithholdingTax()) {
                        WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataEntity);
                        DynamicObjectCollection whEntryEntity = dataEntity.getDynamicObjectCollection(whTaxType.getEntryKey());
                        WithholdingTaxField whTaxField = whTaxType.getWhTaxField();

                        // 承担代扣税时，需要减去代扣税金额，并加回已用冲销代扣税
                        boolean whTaxBear = true;
                        // Withheld tax is treated as borne by default; only a bill with a
                        // whtaxbear field set to false keeps the tax in the pay amount.
                        if (dataEntity.containsProperty("whtaxbear")) {
                            whTaxBear = dataEntity.getBoolean("whtaxbear");
                        }
                        if (whTaxBear) {
                            BigDecimal woWhTax = BigDecimal.ZERO;
                            if (woEntryType.getProperty("curaccwhtaxamount") != null) {
                                woWhTax = AmountUtils.getEntryAmount(writeOffEntries, "curaccwhtaxamount");
                            }
                            BigDecimal withholdingTax = BigDecimal.ZERO;
                            if (whEntryEntity.getDynamicObjectType().getProperty(whTaxField.parentCurTaxAmount) != null) {
                                withholdingTax = AmountUtils.getEntryAmount(whEntryEntity, whTaxField.parentCurTaxAmount);
                            }
                            currPayAmount = currPayAmount.subtract(withholdingTax).add(woWhTax);
                        }
                    }
                }
            }


        }
        // The half-up rounding applies to both branches, so the returned value always carries the
        // head currency's scale.
        currPayAmount = currPayAmount.setScale(AmountUtils.getCurrencyPrecision(dataEntity, "currency"), RoundingMode.HALF_UP);
        // The message is localised through ResManager. The original pay amount is always logged as
        // zero because this method computes only base amounts.
        logger.info(String.format(ResManager.loadKDString("冲销方式：%1$s。付现本位币金额：%2$s。付现原币金额：%3$s。",
            "WriteOffMoneyUtils_0", "fi-er-business", new Object[0]),
            WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType) ? WriteOffTypeEnum.ORGI_WO.getDesc() : WriteOffTypeEnum.CURR_WO.getDesc(), currPayAmount, BigDecimal.ZERO));
        return currPayAmount;
    }

    /**
     * 分录计算
     * @param dataEntity
     * @param expeCurrcyAmount
     * @param woCurrencyAmount
     */
    private static void forEachEntryDeal(DynamicObject dataEntity, Map<String, AmountObject> expeCurrcyAmount, Map<String, BigDecimal> woCurrencyAmount) {
        // 当前报销单是否有代垫字段
        boolean hasProxyTax = dataEntity.getDataEntityType().getProperties().get("proxytax") != null;
        // Mutates the AmountObject values in expeCurrcyAmount in place. In order it deducts proxy
        // amounts, deducts withheld tax and adds back already written-off tax (only when tax is
        // borne), deducts monthly booking amounts, and finally deducts original loan write-offs.
        if (hasProxyTax) {
            Map<String, AmountObject> proxyCurrencyAmount = AmountUtils.groupByCurrencyToObject("expquotetype", dataEntity.getDynamicObjectCollection("expenseentryentity"),
                "proxyamt", "curproxyamt", "entrycurrency", "exchangerate");
            for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                String currency = expeEntry.getKey();
                AmountObject expAmount = expeCurrcyAmount.get(currency);
                AmountObject proxyAmount = proxyCurrencyAmount.get(currency);
                expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(proxyAmount.getCurrAmount()));
                expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(proxyAmount.getOrgiAmount()));
            }

        }
        // 承担代扣税时，需要减去代扣税金额
        boolean whTaxBear = true;
        // Same default as calculatePayAmount: without the field the tax counts as borne and is
        // deducted.
        if (dataEntity.containsProperty("whtaxbear")) {
            whTaxBear = dataEntity.getBoolean("whtaxbear");
        }
        if (whTaxBear) {
            String name = dataEntity.getDynamicObjectType().getName();
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);

            //扣除代扣税金额
            if(invoiceMappingType != null) {
                DynamicObject costCompany = null;
                if(StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
                    costCompany = dataEntity.getDynamicObject(invoiceMappingType.costCompanyKey);
                }
                Long costCompanyId = ErCommonUtils.getPk(costCompany);
                if (ErWorldConfig.hasConfig(costCompanyId)) {
                    WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                    // 是否开启代扣税
                    if (configBO.enableWithholdingTax()) {
                        WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataEntity);
                        WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
                        DynamicObjectCollection whEntryEntity = dataEntity.getDynamicObjectCollection(whTaxType.getEntryKey());
                        boolean hasWithholdingTax = whEntryEntity.getDynamicObjectType()
                            .getProperty(whTaxField.parentTaxAmount) != null;
                        // Tax rows are grouped by currency using the configured parent field keys,
                        // including their own quote type and rate, so both original and base parts
                        // can be deducted.
                        if (hasWithholdingTax && CollectionUtils.isNotEmpty(whEntryEntity)) {
                            Map<String, AmountObject> withholdingTaxAmountMap = AmountUtils.groupByCurrencyToObject
                                (whTaxField.parentQuoteType, whEntryEntity,
                                    whTaxField.parentTaxAmount, whTaxField.parentCurTaxAmount,
                                    whTaxField.parentCurrency, whTaxField.parentExchangeRate);
                            for (Map.Entry<String, AmountObject> amountObjectEntry : withholdingTaxAmountMap.entrySet()) {
                                String currency = amountObjectEntry.getKey();
                                AmountObject expAmount = expeCurrcyAmount.get(currency);
                                // Tax in a currency that has no expense is ignored, because there
                                // is no expense amount to reduce.
                                if (expAmount == null) {
                                    continue;
                                }
                                AmountObject withholdingTaxAmount = amountObjectEntry.getValue();
                                expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(withholdingTaxAmount.getCurrAmount()));
                                expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(withholdingTaxAmount.getOrgiAmount()));
                            }
                        }
                    }
                }
            }

            // 已用冲销代扣税，金额要加回来
            DynamicObjectCollection woEntryEntity = dataEntity.getDynamicObjectCollection("writeoffmoney");
            // Written-off withholding tax from loan rows is added back per currency, using the
            // loan's own quote type and rate, but only when the loan entry has accwhtaxamount.
            boolean hasWoWhTax = woEntryEntity.getDynamicObjectType().getProperties()
                .get("accwhtaxamount") != null;
            if (hasWoWhTax && CollectionUtils.isNotEmpty(woEntryEntity)) {
                Map<String, AmountObject> woWhTaxAmountMap = AmountUtils.groupByCurrencyToObject
                    ("writeoffquotetype", woEntryEntity,
                        "accwhtaxamount", "curaccwhtaxamount",
                        "loancurrency", "loanexchangerate");
                for (Map.Entry<String, AmountObject> amountObjectEntry : woWhTaxAmountMap.entrySet()) {
                    String currency = amountObjectEntry.getKey();
                    AmountObject expAmount = expeCurrcyAmount.get(currency);
                    AmountObject woWhTaxAmount = amountObjectEntry.getValue();
                    if (expAmount != null && woWhTaxAmount != null) {
                        expAmount.setCurrAmount(expAmount.getCurrAmount().add(woWhTaxAmount.getCurrAmount()));
                        expAmount.setOrgiAmount(expAmount.getOrgiAmount().add(woWhTaxAmount.getOrgiAmount()));
                    }
                }

            }
        }
        DynamicObjectCollection entry_entity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 扣除订票月结金额
        if (entry_entity != null && entry_entity.size() > 0 && entry_entity.get(0).containsProperty("tripbookcuramount")) {
            Map<String, AmountObject> monthSettleCurrencyAmount = AmountUtils.groupByCurrencyToObject("expquotetype",
                dataEntity.getDynamicObjectCollection("expenseentryentity"),
                "tripbookamount", "tripbookcuramount", "entrycurrency", "exchangerate");
            for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                String currency = expeEntry.getKey();
                AmountObject expAmount = expeCurrcyAmount.get(currency);
                AmountObject monthSettleAmount = monthSettleCurrencyAmount.get(currency);
                expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(monthSettleAmount.getCurrAmount()));
                expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(monthSettleAmount.getOrgiAmount()));
            }
        }

        // 按币别扣除已用冲销借款原币金额
        for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
            // Only the original amount is reduced by loan write-offs; the base part of the
            // AmountObject stays untouched. Callers rely only on the original part and convert it
            // again when needed.
            for (Map.Entry<String, BigDecimal> woEntry : woCurrencyAmount.entrySet()) {
                if (expeEntry.getKey().equals(woEntry.getKey())) {
                    AmountObject amount = expeEntry.getValue();
                    BigDecimal oriAmount = amount.getOrgiAmount().subtract(woEntry.getValue());
                    amount.setOrgiAmount(oriAmount);
                    expeEntry.setValue(amount);
                }
            }
        }
    }

    /**
     * 勾选代垫时，扣除本位币代垫金额
     *
     * @param dataEntity
     * @param currPayAmount
     * @param proxytax
     * @return
     */
    protected static BigDecimal dealProxyTaxWithCurType(DynamicObject dataEntity, BigDecimal currPayAmount, boolean proxytax) {
        // When proxytax is true the base proxy amounts of all expense rows are subtracted;
        // otherwise the input is returned unchanged.
        if (proxytax) {
            BigDecimal curProxytax = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("expenseentryentity"), "curproxyamt");
            currPayAmount = currPayAmount.subtract(curProxytax);
        }
        return currPayAmount;
    }

    /**
     * 重新计算付款金额及收款信息金额
     */
    private static void refreshReceiveAmount(AmountObject payAmountObject, IFormView view, String writeOffType) {
        // Writes the computed pay amount to the head and, when it is positive, to the single
        // account row. When it is zero or negative, every account row's amounts are zeroed.
        IDataModel dataModel = view.getModel();
        BigDecimal currPayAmount = payAmountObject.getCurrAmount();
        //更新付款金额
        if (currPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // payamount never goes negative; a negative net, where write-offs exceed expenses, is
            // stored as zero.
            dataModel.setValue("payamount", BigDecimal.ZERO);
        } else {
            dataModel.setValue("payamount", currPayAmount);
        }
        // 计算收款信息
        int count = dataModel.getEntryRowCount("accountentry");
        // Account amounts are only filled for a positive pay amount on a bill that isContract does
        // not flag. Bills with two or more account rows are left for the user to split and are not
        // changed here.
        if (currPayAmount.compareTo(BigDecimal.ZERO) > 0 && !isContract(dataModel)) {
            //仅处理收款信息不多于一行的情况
            if (count <= 1) {
                if (count == 0) {
                    //初始化收款账户默认账户
                    int rowIndex = dataModel.createNewEntryRow("accountentry");
                    String entityName = dataModel.getDataEntityType().getName();
                    // For non-public reimbursement bills the new row is filled from the applier's
                    // default payee account; this assumes applier holds a value.
                    if (!(ErEntityTypeUtils.isPublicReimburseBill(entityName))) {
                        Object currentUser = dataModel.getValue("applier");
                        DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.parseLong(((DynamicObject) currentUser).getPkValue().toString()));
                        // 填充默认收款账户
                        CoreBaseBillServiceHelper.fillAccountEntry(dataModel, rowIndex, payer);
                    }
                }
                //扩展服务可决定是否修改收款金额
                boolean changeReciveAmount = true;
                // An extension service may veto the amount update. Only a Boolean result other
                // than null or the string -1 is used; any other answer keeps the default of true.
                Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.changeReciveAmount",
                    "changeReciveAmount", new Object[]{dataModel}, new Class[]{IDataModel.class});
                if(invokeExtService != null && !"-1".equals(invokeExtService)) {
                    changeReciveAmount = (boolean)invokeExtService;
                }
                if(changeReciveAmount){
                    //每次对收款金额都要进行处理
                    if((DynamicObject)dataModel.getValue("accountcurrency") != null) {
                        // Receive amounts are only computed when row 0 already has an account
                        // currency; without one the row keeps its previous amounts.
                        setReciveAmount(payAmountObject.getOrgiAmount(), currPayAmount, dataModel, writeOffType, view);
                    }
                }

                //执行收款信息金额更新后置处理
                ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT, dataModel, writeOffType);

            }
        } else {
            // Setting values directly on the DynamicObjects bypasses change events, so dependent
            // fields are not recalculated. setIsOnAccount then re-evaluates the on-account flag
            // against the zeroed amounts.
            if (count > 0) {
                Object[] accountRows = null;
                accountRows = dataModel.getDataEntity().getDynamicObjectCollection
                    ("accountentry").toArray();
                Stream.of(accountRows).forEach(v -> {
                    ((DynamicObject) v).set("receiveamount", BigDecimal.ZERO);
                    ((DynamicObject) v).set("oriaccnotpayamount", BigDecimal.ZERO);
                    ((DynamicObject) v).set("accnotpayamount", BigDecimal.ZERO);
                    ((DynamicObject) v).set("orireceiveamount", BigDecimal.ZERO);
                });
                setIsOnAccount(view);
            }
        }
    }

    /**
     * 是否合同交易
     *
     * @param model
     * @return
     */
    public static boolean isContract(IDataModel model) {
        // Without a detailtype field the bill is never treated as a contract. With detailtype
        // biztype_contract (case-insensitive) and relationcontract "0" it is a contract.
        // relationcontract "1" is not a contract. An empty value is a contract only when the form
        // has no contractentry; otherwise res stays false whatever the row count.
        IDataEntityProperty detailTypeProperty = model.getDataEntity().getDataEntityType()
            .getProperties().get("detailtype");
        boolean res = false;
        if (detailTypeProperty != null) {
            String relationContract = (String) model.getValue("relationcontract");
            String detailType = model.getValue("detailtype").toString();
            if ("biztype_contract".equalsIgnoreCase(detailType) && relationContract.equals("0")){
                return true;
            }
            switch (relationContract) {
                case "1":
                    res = false;
                    break;
                case "":
                    if (model.getProperty("contractentry") == null) {
                        res = true;
                    } else {
                        int contractEntries = model.getEntryRowCount("contractentry");
                        if (contractEntries > 0) {
                            res = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    /**
     * setReciveAmount
     *
     * @param orgiAmount    原币
     * @param currAmount    折算后本位币
     * @param dataModel     model
     * @param writeOffType  核销方式
     */
    public static void setReciveAmount(BigDecimal orgiAmount, BigDecimal currAmount, IDataModel dataModel, String writeOffType, IFormView view) {
        // Recomputes row 0's receive amounts. In status A or D the receiving currency and rate may
        // first be reset. The original receive amount is then either taken directly or converted
        // from the base pay amount. orgiAmount is accepted but not read in this method.
        String billStatus = (String) dataModel.getValue("billstatus");
        //A、D状态下重新设置收款币别和汇率
        if (StringUtils.equals("A", billStatus) || StringUtils.equals("D", billStatus)) {
            String isgetaccountcurrency = "0";
            if (dataModel.getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) dataModel.getValue("company")).getPkValue());
            }
            // The company parameter value "1" keeps the user's chosen receiving currency; any
            // other value, including the default "0" when there is no company, applies the rule
            // below.
            if (!"1".equals(isgetaccountcurrency)) {
                // 参数值不为1时，按规则设置收款币别
                boolean receiveCurrencyFlag = judgeReceiveCurrency(dataModel, writeOffType);
                // When the rule allows it, row 0 takes the currency and rate of the first expense
                // row; otherwise it falls back to the head currency with rate 1.
                if(receiveCurrencyFlag){
                    //收款币别取费用币别，汇率取费用汇率
                    DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", 0);
                    if (entrycurrency != null) {
                        dataModel.setValue("accountcurrency", entrycurrency.getPkValue(), 0);
                    }
                    BigDecimal exchangerate = (BigDecimal) dataModel.getValue("exchangerate", 0);
                    if (exchangerate != null) {
                        dataModel.beginInit();
                        dataModel.setValue("accexchangerate", exchangerate, 0);
                        view.updateView("accexchangerate", 0);
                        dataModel.endInit();
                    }
                }else{
                    // 收款币别取本位币，汇率为1
                    dataModel.setValue("accountcurrency",ErCommonUtils.getPk(dataModel.getValue("currency")),0);
                    // The rate is set to 1 because the receiving currency is now the head currency
                    // itself.
                    dataModel.setValue("accexchangerate", BigDecimal.ONE,0);
                }
            }
        }
        boolean noDiffWay = false;
        BigDecimal oriReceiveAmount;
        // noDiffWay means currencies (original mode) or rates (base mode) line up across expenses,
        // loans and the receiving row, so no conversion is needed.
        if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
            //原币冲销的判断
            noDiffWay = judgeReceiveCurrency(dataModel, writeOffType, true);
        } else {
            //本位币冲销的判断
            noDiffWay = judgeReceiveExchangerate(dataModel);
        }
        // When nothing differs and no payamountCalc extension is configured,
        // ReceiveEntryPropChange supplies the amount directly. Otherwise the base pay amount is
        // converted using row 0's rate and quote type, which requires an account currency to be
        // present.
        if (noDiffWay && ErStdConfig.get("ext.service.er.payamountCalc") == null) {
            oriReceiveAmount = ReceiveEntryPropChange.directAmount(dataModel, true);
        } else {
            BigDecimal accexchangerate = (BigDecimal) dataModel.getValue("accexchangerate", 0);
            String accQuoteType = (String) dataModel.getValue("accquotetype", 0);
            DynamicObject accountcurrency = (DynamicObject) dataModel.getValue("accountcurrency", 0);
            int amountPrecision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
            // Example: base 710 at rate 7.1 is converted by getOriAmount at the receiving
            // currency's precision; the direction depends on the quote type.
            oriReceiveAmount = AmountUtils.getOriAmount(currAmount, accexchangerate, amountPrecision, accQuoteType);
        }
        // Base amounts are set with events, so their handlers run. The unpaid amount is base
        // receive minus the head's paid amount. Example: 710 - 200 = 510.
        dataModel.setValue("receiveamount", currAmount, 0);
        dataModel.setValue("accnotpayamount", currAmount.subtract((BigDecimal) dataModel.getValue("accpayedamount")), 0);
        // 不触发值更新事件的设置
        dataModel.beginInit();
        // Original amounts are stored silently to stop handlers from converting them again; the
        // following explicit updateView calls redraw them.
        dataModel.setValue("orireceiveamount", oriReceiveAmount, 0);
        dataModel.setValue("oriaccnotpayamount", oriReceiveAmount.subtract((BigDecimal) dataModel.getValue("oriaccpayedamount")), 0);
        dataModel.endInit();
        //刷新原币
        view.updateView("orireceiveamount", 0);
        view.updateView("oriaccnotpayamount", 0);
        logger.info(">>>>>>>>>>>>>oriReceiveAmount:{},currAmount：{},nodiffWay:{}", oriReceiveAmount, currAmount, noDiffWay);
    }

    /**
     * 计算收款信息金额
     *
     * @param model
     * @return
     */
    private static BigDecimal getReiveAmount(IDataModel model) {

        // Original approved total minus original loan write-offs minus original monthly booking
        // amounts. Each expense and loan row is read through the model and is expected to hold a
        // non-null amount.
        BigDecimal totalApprovlAmount = BigDecimal.ZERO;
        BigDecimal wrtieOffMoneyAmount = BigDecimal.ZERO;
        BigDecimal monthSettleAmount = BigDecimal.ZERO;

        int expeEntrySize = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < expeEntrySize; i++) {
            totalApprovlAmount = totalApprovlAmount.add((BigDecimal) model.getValue("expeapproveamount", i));
        }

        int offMoneyEntrySize = model.getEntryRowCount("writeoffmoney");
        for (int i = 0; i < offMoneyEntrySize; i++) {
            wrtieOffMoneyAmount = wrtieOffMoneyAmount.add((BigDecimal) model.getValue("accloanamount", i));
        }
        if (model.getProperty("tripbookamount") != null) {
            // 订票月结金额
            monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "tripbookamount");
        }

        return totalApprovlAmount.subtract(wrtieOffMoneyAmount).subtract(monthSettleAmount);
    }

    /**
     * 兼容原先核销方式判断方法
     * @param dataModel
     * @param writeOffType
     * @return
     */
    @Deprecated
    @SdkDeprecated
    public static boolean judgeReceiveCurrency(IDataModel dataModel, String writeOffType) {
        // Legacy overload that never compares the receiving currency with the expense currency.
        return judgeReceiveCurrency(dataModel, writeOffType, false);
    }
    /**
     * 收款账户币别，与费用的币别、已用冲销借款币别保持一致
     * @param dataModel 报销单模型
     * writeOffType 冲销方式
     * @return true 不变化，false,变化为本位币
     **/
    public static boolean judgeReceiveCurrency(IDataModel dataModel, String writeOffType, boolean includeAccountCurrency) {
        // Returns true only for the daily, public, trip and card-grid trip bill types. It needs
        // exactly one expense currency plus either no loan currency, the same single loan
        // currency, or original-currency mode. For trip bills a shared currency also needs
        // original-currency mode. When includeAccountCurrency is set, the single receiving
        // currency must match too.
        boolean setReceiveCurrencyFlag = false;
        String entityId = dataModel.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isTripReimburseBill(entityId) ||ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)){
            String entryKey;
            String entryCurrencyKey;
            String loanClearKey;
            String loanClearCurrencyKey;
            Set<Long> expeCurrencyIdSet;
            Set<Long> woCurrencyIdSet;
            // Trip bills collect expense currencies from the sub-entry under each trip row and use
            // clearloanentry for loans; the other types use the expense entry and the loan
            // write-off entry.
            if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                entryKey = "tripentry";
                loanClearKey = "clearloanentry";
                entryCurrencyKey = "entrycurrency";
                String subEntryKey = "entryentity";
                expeCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, entryKey, entryCurrencyKey, subEntryKey);
                loanClearCurrencyKey = "loancurrency";
            } else {
                entryKey = "expenseentryentity";
                loanClearKey = "writeoffmoney";
                entryCurrencyKey = "entrycurrency";
                loanClearCurrencyKey = "loancurrency";
                expeCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, entryKey, entryCurrencyKey);
            }

            woCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, loanClearKey, loanClearCurrencyKey);
            // 费用币别只有一个，已用冲销币别也只有一个，且同一种币别
            if (expeCurrencyIdSet.size() == 1 && woCurrencyIdSet.size() == 1) {
                // Both sets have exactly one element here, so a single next() on each iterator is
                // enough.
                Iterator<Long> iterator = expeCurrencyIdSet.iterator();
                Long expCurrency = iterator.next();
                Iterator<Long> woCurrencyIterator = woCurrencyIdSet.iterator();
                Long wExpCurrency = woCurrencyIterator.next();
                if(expCurrency.equals(wExpCurrency)) {
                    // Plain trip bills require original-currency mode even when currencies match.
                    // The card-grid trip type and the non-trip types accept a match in either
                    // mode.
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                        // 差旅特化逻辑
                        setReceiveCurrencyFlag = WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType);
                    } else {
                        setReceiveCurrencyFlag = true;
                    }
                }
            }
            // 费用币别只有一个，已用冲销没填写(为空）
            if (expeCurrencyIdSet.size() == 1 && woCurrencyIdSet.size() == 0) {
                // One expense currency with no loan rows at all always keeps the expense currency.
                setReceiveCurrencyFlag = true;
            }

            // 费用币别只有一个，且为原币冲销
            if (expeCurrencyIdSet.size() == 1 && WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
                // This check runs after the previous ones and can only set the flag, never clear
                // it; in original mode a single expense currency is enough.
                setReceiveCurrencyFlag = true;
            }

            // 需要比对收款币别时，收款币别也须与费用币别一致
            if (includeAccountCurrency && setReceiveCurrencyFlag) {
                // Only applied when exactly one expense currency and one receiving currency exist;
                // with zero or several receiving currencies the earlier result stands.
                Set<Long> accCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, "accountentry", "accountcurrency");
                if (expeCurrencyIdSet.size() == 1 && accCurrencyIdSet.size() == 1) {
                    Iterator<Long> expIterator= expeCurrencyIdSet.iterator(), accIterator = accCurrencyIdSet.iterator();
                    setReceiveCurrencyFlag =  expIterator.next().equals(accIterator.next());
                }
            }
        }
        return setReceiveCurrencyFlag;
    }

    /**
     * 提供给本位币冲销用，比对费用、冲销与收款的汇率是否一致
     * @param dataModel
     * @return
     */

    public static boolean judgeReceiveExchangerate(IDataModel dataModel){
        //收款账户的汇率
        boolean nodiffWay = false;
        // True only when all expenses share one rate, the receiving rows share that same rate, and
        // loans either have no rate or share it too. Example: expense {7.1}, account {7.1}, loans
        // {} gives true; loans {7.0} gives false.
        Set<BigDecimal> accExchangerate = AmountUtils.getExchangeRateSet(dataModel, "accountentry", "accexchangerate");
        Set<BigDecimal> expExchangerate ;
        Set<BigDecimal> woExchangerate ;
        // 存在行程分录
        if (dataModel.getProperty("tripentry") != null){
            // 原币申请金额为0的明细不参与比对
            expExchangerate = Sets.newHashSetWithExpectedSize(4);
            DynamicObjectCollection tripEntries = dataModel.getEntryEntity("tripentry");

            // Trip sub-rows with a zero applied amount are excluded, provided the field exists, so
            // empty rows do not add a stray rate. A null rate counts as 1.
            for (DynamicObject tripEntry : tripEntries) {
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    if (entries.getDynamicObjectType().getProperty("orientryappamount") != null &&
                            entry.getBigDecimal("orientryappamount").compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
                    expExchangerate.add(exchangeRate == null ? BigDecimal.ONE : exchangeRate);
                }

            }
            woExchangerate = AmountUtils.getExchangeRateSet(dataModel, "clearloanentry", "loanexchangerate");
        } else {
            expExchangerate = AmountUtils.getExchangeRateSet(dataModel, "expenseentryentity", "exchangerate");
            woExchangerate = AmountUtils.getExchangeRateSet(dataModel, "writeoffmoney", "loanexchangerate");
        }
        // The size-one checks ensure that next() below always finds an element, and that mixed
        // rates in any group give false.
        if (expExchangerate.size() == 1 && (woExchangerate.isEmpty() || woExchangerate.size() == 1) && accExchangerate.size() == 1) {
            BigDecimal expRate = expExchangerate.iterator().next();
            BigDecimal accRate = accExchangerate.iterator().next();
            // 费用汇率与收款汇率相同，且没有冲销或冲销汇率也相同
            if ((expRate.compareTo(accRate) == 0 && woExchangerate.isEmpty()) || (expRate.compareTo(accRate) == 0 && expRate.compareTo(woExchangerate.iterator().next()) == 0)) {
                nodiffWay = true;
            }
        }
        return nodiffWay;
    }


    /**
     * 显示付款金额
     */
    @SdkDeprecated
    public static void showPayAmount(IDataModel dataModel, Label encashamountlabel) {
        // Formats payamount with the head currency for the current request user; a null label
        // skips the work.
        if (encashamountlabel != null) {
            BigDecimal payAmount = (BigDecimal) dataModel.getValue("payamount");
            DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
            String amountStr = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currency, payAmount);
            encashamountlabel.setText(amountStr);
        }
    }

    /**
     * 改变报销金额
     * @param model
     */
    public static void changeApproveAmount(IDataModel model) {
        // With no expense rows, the application write-offs are cleared because nothing can be
        // reimbursed against them.
        DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        if (expense == null || expense.isEmpty()) {
            int size = model.getEntryRowCount("writeoffapply");
            for (int i = 0; i < size; i++) {
                model.setValue("reimbursedamount", BigDecimal.ZERO, i);
                model.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }
            return;
        }
        // Only row 0 is touched. Its amount is set to zero silently and then set back with events,
        // so every handler bound to expeapproveamount re-runs with the unchanged value.
        BigDecimal expeapproveamount = (BigDecimal)model.getValue("expeapproveamount",0);
        model.beginInit();
        model.setValue("expeapproveamount",0,0);
        model.endInit();
        model.setValue("expeapproveamount",expeapproveamount,0);
    }

    /**
     * 刷新单据头金额
     * @param dataModel
     */
    public static void refreshBillHeadAmount(IDataModel dataModel) {
        // 费用明细报销金额合计
        BigDecimal totalReimAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
        // 费用明细核定金额合计
        BigDecimal totalApproveAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        // 收款信息未付金额合计
        BigDecimal totalNotPayAmount = AmountUtils.getEntryAmount(dataModel, "accountentry", "accnotpayamount");
        // 付款金额
        BigDecimal payAmount = (BigDecimal)dataModel.getValue("payamount");
        //已付金额
        BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(dataModel, "accountentry","accpayedamount");
        // 获取当前的收款信息的所有行
        DynamicObjectCollection accCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
        // onaccountamount is only computed and stored for public reimbursement bills; other forms
        // leave the field as it is.
        BigDecimal onaccountamount = BigDecimal.ZERO;
        // 对公报销单，累加非立即付款行的收款金额作为挂账金额
        if ("er_publicreimbursebill".equals(dataModel.getDataEntity().getString("formid"))){
            // Rows not paid immediately are summed. Example: rows of 300 (pay now) and 200 (not
            // now) give 200. The loop expects ispaynow to hold a value on every row.
            for (int i = 0; i < accCollection.size(); i++) {
                Boolean ispaynow = (Boolean) accCollection.get(i).get("ispaynow");
                if (!ispaynow) {
                    onaccountamount = onaccountamount.add((BigDecimal) accCollection.get(i).get("receiveamount"));
                }
            }
            dataModel.beginInit();
            dataModel.setValue("onaccountamount",onaccountamount);
            dataModel.endInit();
        }
        // Head totals are written silently so the summary fields do not trigger further
        // recalculation.
        dataModel.beginInit();
        dataModel.setValue("reimburseamount", totalReimAmount);
        dataModel.setValue("approveamount", totalApproveAmount);
        dataModel.setValue("notpayamount", totalNotPayAmount);
        dataModel.setValue("payedamount", totalPayedAmount);
        // totalaccloanamount is refreshed only when both it and the row field exist on the form.
        if (dataModel.getProperty("totalaccloanamount") != null &&
                dataModel.getProperty("curraccloanamount") != null) {
            dataModel.setValue("totalaccloanamount",AmountUtils.getEntryAmount(dataModel, "writeoffmoney","curraccloanamount"));
        }
        dataModel.endInit();
    }

    /**
     * 已用冲销借款金额 【本位币】变动 影响付款金额/收款信息的收款金额 【本位币】
     */
    public static void curCheckLoanAmountChange(Object propValue, int rowIndex, String writeOffType, IDataModel dataModel, IFormView view) {
        /*
            当冲销方式为原币冲销时，原币金额不需要再进行计算
            当冲销方式为本位币冲销时，原币金额也需要先更新，再算实际付款金额
         */
        //本位币冲销，修改原币金额
        if (WriteOffTypeEnum.CURR_WO.getValue().equals(writeOffType)) {
            // In base-currency mode, editing a row's base write-off recomputes its original
            // amount. Quote type "0", the default, divides by the loan rate; others multiply.
            // Example: 650 at 6.5 gives 100.00. The rate must be non-zero here, because no
            // fallback to 1 is applied.
            dataModel.beginInit();
            BigDecimal loanExchangeRate = (BigDecimal) dataModel.getValue("loanexchangerate", rowIndex);
            DynamicObject curWriteOffMoneyEntity = dataModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").get(rowIndex);
            //重新计算原币已用冲销借款金额
            BigDecimal currAmount = BigDecimal.ZERO;
            // 增加计算原币对于折算方式的处理
            String quoteType = StringUtils.isEmpty("writeoffquotetype") || dataModel.getProperty("writeoffquotetype") == null
                    ? "0" : ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffquotetype", rowIndex), "0");
            // 依据折算方式处理
            if (StringUtils.equals("0", quoteType)) {
                currAmount = ((BigDecimal) propValue).divide(loanExchangeRate, AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"), RoundingMode.HALF_UP);
            } else {
                currAmount = ((BigDecimal) propValue).multiply(loanExchangeRate).setScale(AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"), RoundingMode.HALF_UP);
            }
            dataModel.setValue("accloanamount", currAmount, rowIndex);
            dataModel.endInit();
            //重新计算原币已用冲销借款金额之后刷新视图
            view.updateView("accloanamount", rowIndex);
        }
        // Both modes finish by recalculating the pay and receive amounts, so any change to a loan
        // row reaches the account entry.
        refreshEncashedAmount(writeOffType, dataModel, view);
    }

    /**
     * 付款金额
     * 累加冲销金额
     *
     * @param wirteOffType
     * @param dataModel
     * @param view
     */
    public static void refreshEncashedAmount(String wirteOffType, IDataModel dataModel, IFormView view) {
        // Receive amounts are refreshed before the label so that the label shows the new
        // payamount. The base write-off total is written last, with events.
        refreshReceiveAmount(dataModel, wirteOffType, view);
        showPayAmount(dataModel, (Label) view.getControl("totalencashamountlabel"));
        BigDecimal totalWriteOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount");
        dataModel.setValue("totalaccloanamount", totalWriteOffAmount);
    }
    /**
     * The flag is set only for public reimbursement bills: false when the receive amounts sum to
     * zero, otherwise true if any row is not paid immediately.
     */
    public static void setIsOnAccount(IFormView view) {
        // 只有对公报销单，才设置是否挂账的值
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            IDataModel dataModel = view.getModel();
            // 收款金额合计为0时不挂账，否则存在非立即付款行即为挂账
            DynamicObjectCollection accountEntry = dataModel.getEntryEntity("accountentry");
            // The sum goes through double values, and it is compared with exactly zero below, so
            // only an all-zero entry, or an entry with no rows, counts as nothing received.
            double receiveAmountSum = accountEntry.stream().mapToDouble(account -> account.getBigDecimal("receiveamount").doubleValue()).sum();
            boolean isOnAccount;
            if (receiveAmountSum == 0) {
                isOnAccount = false;
            } else {
                isOnAccount =  accountEntry.stream().anyMatch(r -> !r.getBoolean("ispaynow"));
            }
            dataModel.setValue("isonaccount", isOnAccount);
        }
    }
}
