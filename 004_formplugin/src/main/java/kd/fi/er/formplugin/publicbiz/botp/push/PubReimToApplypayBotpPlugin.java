/*
 * Adjusts the push from public reimbursement rows to a payment application bill. Before rows are
 * built it runs the base check and then the shared push validator, and it asks for extra source
 * fields so they arrive in the converted rows. After field mapping, for every target bill it
 * rebuilds the header approved and on-account amounts from its source rows and sets each
 * allocation entry to the amount not yet pushed. When the cost company's configuration enables
 * withholding tax, it also totals that tax once per source bill. Every source value is read
 * through the field property map from the mapping event.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.ext.fi.er.botp.plugin.AbstractPubReimburseConvertPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErChangeAccountConvertUtils;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class PubReimToApplypayBotpPlugin extends AbstractPubReimburseConvertPlugin {

    /**
     * Supplies the localized message text saying the applying company has enabled the parameter to
     * generate payable bills, so direct payment is not possible.
     */
    @Override
    protected String getFilterDesc() {
        return ResManager.loadKDString("申请公司已启用生成应付单参数，无法直接付款。",
                "PubReimburseToCasPayConvertPlugin_0",
                "fi-er-formplugin", new Object[0]);

    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // 下推校验和过滤
        ErChangeAccountConvertUtils.pushValidator(this, e);
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        super.beforeGetSourceData(e);
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These source fields are added to the query so their values are loaded into the source
        // rows handed to field mapping.
        e.addSrcField("entrycontractno");
        e.addSrcField("entryprojectno");
        e.addSrcField("totalwhtaxamount");
        e.addSrcField("totalcurwhtaxamount");
        e.addSrcField("totalcurinvwhtaxamount");
        e.addSrcField("totalcurinvwhtaxamount");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // Only target bills of the main target entity are processed, and each one carries its own
        // list of source rows under ConvertSource.
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        Map<String, DynamicProperty> fldProperties = e.getFldProperties();

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 单据级字段需要重新计算
            BigDecimal approveamount = BigDecimal.ZERO;
            BigDecimal onaccountamount = BigDecimal.ZERO;
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

            // 获取下推后的单据
            long billid = 0;
            DynamicObject targetBill = billDataEntity.getDataEntity();
            for (int i = 0; i < srcRows.size(); i++) {
                long id = (long) fldProperties.get("id").getValue(srcRows.get(i));
                // A row's header amounts are added only when its id differs from the last counted
                // id, so consecutive rows of one source bill add once. For example, ids 5, 5, 7
                // with approveamount 100, 100, 50 give 150.
                if (billid != id) {
                    approveamount = approveamount.add((BigDecimal) fldProperties.get("approveamount").getValue(srcRows.get(i)));
                    onaccountamount = onaccountamount.add((BigDecimal) fldProperties.get("onaccountamount").getValue(srcRows.get(i)));
                    billid = id;
                }
            }
            // These totals overwrite whatever field mapping put into the two header fields.
            targetBill.set("reimburseamount", approveamount);
            targetBill.set("onaccountamount", onaccountamount);

            // 这里做分摊行的处理
            DynamicObjectCollection targeAccountEntrys = targetBill.getDynamicObjectCollection("accountentry");
            settTargetACccountEntryInfo(targeAccountEntrys, srcRows, fldProperties);

            setTargetInfo(targetBill, srcRows, fldProperties);
        }

    }


    /**
     * For each target allocation entry, finds the source rows whose allocation entry id equals the
     * entry's recsrcentryid. It sets the entry's original-currency amounts to the unpushed
     * remainder, orireceiveamount minus buildedamount, and converts that remainder to get the
     * local-currency amounts. Entries with no match keep their mapped values, and if several
     * source rows match, the last one wins.
     */
    private void settTargetACccountEntryInfo(DynamicObjectCollection targeAccountEntrys, List<DynamicObject> srcRows, Map<String, DynamicProperty> fldProperties) {
        targeAccountEntrys.stream().forEach(x -> {

            for (int i = 0; i < srcRows.size(); i++) {
                Long recsrcentryid = (Long) x.get("recsrcentryid");
                // A source row without an allocation entry id cannot match any target entry.
                Long srcAccId = fldProperties.get("accountentry.id").getValue(srcRows.get(i)) == null ?
                        null : (Long) fldProperties.get("accountentry.id").getValue(srcRows.get(i));
                if (recsrcentryid != null && srcAccId != null && recsrcentryid.equals(srcAccId)) {

                    BigDecimal orireceiveamount = (BigDecimal) fldProperties.get("orireceiveamount").getValue(srcRows.get(i));
                    BigDecimal buildedamount = (BigDecimal) fldProperties.get("buildedamount").getValue(srcRows.get(i));
                    BigDecimal accexchangerate = (BigDecimal) fldProperties.get("accexchangerate").getValue(srcRows.get(i));
                    Long currencyid = (Long) fldProperties.get("currency").getValue(srcRows.get(i));
                    // The currency is loaded from cache only to get its amount precision for
                    // rounding the converted amount.
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyid, "bd_currency",
                            "amtprecision,priceprecision");
                    int amtprecision = currency.getInt("amtprecision");
                    // A missing quote type is treated as "0" for the conversion.
                    String detailQuoteType = ObjectUtils.defaultIfNull((String) fldProperties.get("accquotetype").getValue(srcRows.get(i)), "0");


                    // Example: orireceiveamount 1000 and buildedamount 300 set orireceiveamount,
                    // accapproveamount and oriaccnotpayamount to 700. Meanwhile receiveamount,
                    // accapprovecurramount and accnotpayamount get 700 converted with
                    // accexchangerate at the currency's amount precision.
                    x.set("orireceiveamount", orireceiveamount.subtract(buildedamount));
                    BigDecimal receiveamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
                    x.set("receiveamount", receiveamount);

                    x.set("accapproveamount", orireceiveamount.subtract(buildedamount));
                    x.set("accapprovecurramount", receiveamount);
                    x.set("receiveamount", receiveamount);

                    // 组装费用币
                    x.set("oriaccnotpayamount", orireceiveamount.subtract(buildedamount));
                    // 组装本位币
                    BigDecimal accnotpayamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
                    x.set("accnotpayamount", accnotpayamount);
                }
            }

        });
    }

    /**
     * 税额处理
     */
    private void setTargetInfo(DynamicObject targetBill, List<DynamicObject> srcRows, Map<String, DynamicProperty> fldProperties) {
        // The tax totals depend on the first source row's cost company. Nothing is written when
        // there are no rows, when that company has no config, or when withholding tax is disabled
        // in it.
        if (CollectionUtils.isEmpty(srcRows)){
            return;
        }
        DynamicObject pubReimBill = srcRows.get(0);
        Long costCompanyId = (Long) fldProperties.get("costcompany").getValue(pubReimBill);
        if (!ErWorldConfig.hasConfig(costCompanyId)) {
            return;
        }
        WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
        if (!configBO.enableWithholdingTax()) {
            return;
        }
        BillEntityType srcMainType = getSrcMainType();
        // The withholding type is chosen by the source main entity's extended name, or by null
        // when there is no source main type; its field set names the header total fields to read.
        WhDetailType whTaxType = configBO.getCalWithholdingTaxType(srcMainType == null ? null: srcMainType.getExtendName());
        WithholdingTaxField whTaxField = whTaxType.getWhTaxField();

        // Reads one row's header withholding totals, in bill and local currency; a field absent
        // from the property map or a null value counts as zero.
        Function<DynamicObject, Map<String, BigDecimal>> calTotalTaxAmount = (row) -> {
            Map<String, BigDecimal> whTaxInfo = new HashMap<>();
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal curTotalTaxAmount = BigDecimal.ZERO;
            if (fldProperties.get(whTaxField.headTotalTaxAmount) != null) {
                totalTaxAmount = (BigDecimal) fldProperties.get(whTaxField.headTotalTaxAmount).getValue(row);
            }
            if (fldProperties.get(whTaxField.headCurTotalTaxAmount) != null) {
                curTotalTaxAmount = (BigDecimal) fldProperties.get(whTaxField.headCurTotalTaxAmount).getValue(row);
            }
            if (totalTaxAmount == null){
                totalTaxAmount = BigDecimal.ZERO;
            }
            if (curTotalTaxAmount == null){
                curTotalTaxAmount = BigDecimal.ZERO;
            }
            whTaxInfo.put("totalTaxAmount", totalTaxAmount);
            whTaxInfo.put("curTotalTaxAmount", curTotalTaxAmount);

            return whTaxInfo;
        };

        // The map is keyed by source bill id and keeps the first row on duplicates, so each bill's
        // header totals are summed once however many rows it has. For example, bill A with two
        // rows of 10 and bill B with 5 give 15.
        Map<Long, Map<String, BigDecimal>> eachBillTaxInfo = srcRows.stream().collect(Collectors.toMap(row -> (Long) fldProperties.get("id").getValue(row),
                calTotalTaxAmount, (v1, v2) -> v1));

        BigDecimal totalWhTaxAmount = BigDecimal.ZERO;
        BigDecimal curTotalWhTaxAmount = BigDecimal.ZERO;
        for (Map.Entry<Long, Map<String, BigDecimal>> mapEntry : eachBillTaxInfo.entrySet()) {
            Map<String, BigDecimal> value = mapEntry.getValue();
            totalWhTaxAmount = totalWhTaxAmount.add(value.get("totalTaxAmount"));
            curTotalWhTaxAmount = curTotalWhTaxAmount.add(value.get("curTotalTaxAmount"));
        }

        // Each total is written only if the target bill type has that property.
        if (targetBill.containsProperty("totalwhtaxamount")) {
            targetBill.set("totalwhtaxamount", totalWhTaxAmount);
        }
        if (targetBill.containsProperty("totalcurwhtaxamount")) {
            targetBill.set("totalcurwhtaxamount", curTotalWhTaxAmount);
        }
    }

}
