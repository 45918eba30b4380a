/*
 * Converts the invoice VOs held by an InvoiceContext into header BOs (InvoiceEntryBO) and line BOs
 * (InvoiceItemEntryBO), then gives them entry ids. process() first calls generateInvoice, which
 * builds each header with generateInvoiceEntryBO and then builds its lines with
 * generateInvoiceItemEntryBO. The header must be complete before its lines are built, because each
 * line copies values the header has already settled, such as type, number, all-tax-rate text, tax
 * amount, serial number and currency. The invoice-type models and the proforma type set are loaded
 * once in the constructor and reused for every VO. Ids are generated last, by list index, over the
 * context's shared header and line lists.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.TrainSeatGradeMap;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.StationPosition;
import kd.fi.er.common.model.invoice.VerifyResultInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.daily.web.util.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * v2版本，进行属性复制。将invoiceVO转换到invoiceEntryBO和invoiceItemEntryBO
 */
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends InvoiceVoToInvoiceBoServiceI {
    /**
     * Class-level logger; each converted VO and line VO is logged in full at info level before
     * conversion.
     */
    private static final Log log = LogFactory.getLog(CopyInvoiceVOToInvoiceEntryBOServiceImpl.class);

    /**
     * Entity name passed to ORM id generation for headers; the constructor sets it and
     * INVOICE_ITEM_KEY to the same entity name, so both id batches come from that one entity.
     */
    private final String INVOICE_HEAD_KEY;
    private final String INVOICE_ITEM_KEY;

    //缓存
    private Map<String, InvoiceTypeModel> invoiceTypeModels;
    /**
     * Invoice type numbers for which amounts and currency are taken from the VO itself instead of
     * being derived from totals or from the configured currency.
     */
    private Set<String> proformaInvoiceTypes;

    /**
     * Uses the view's entity id as the entity name, so the context must have a non-null view here
     * or this call throws.
     */
    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext){
        this(invoiceContext, invoiceContext.getView().getEntityId());
    }

    /**
     * Both id keys receive entityName; the type-model and proforma caches are filled here, so one
     * instance serves many process() calls without reloading them.
     */
    @SdkDeprecated
    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityName){
        super(invoiceContext);
        this.INVOICE_HEAD_KEY = entityName;
        this.INVOICE_ITEM_KEY = entityName;
        // Keys models by their number; on duplicate numbers the merge function keeps the first
        // model loaded.
        invoiceTypeModels = InvoiceTypeUtils.loadInvoiceModels().stream()
                .collect(Collectors.toMap(invoiceType -> invoiceType.getNumber(),invoiceType -> invoiceType,(type1, type2) -> type1));
        // Loaded once; checked for every header and line when choosing amount and currency
        // sources.
        proformaInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
    }

    /**
     *  VO转换BO时进行属性复制，并生成分录id
     */
	@Override
	public void process() {
        // 复制电子发票属性，到invoiceEntryBO、invoiceItemEntryBO中
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        // Both lists are the context's own lists; generateInvoice appends to them, so their sizes
        // are read only after it runs.
        List<InvoiceItemEntryBO> allInvoiceItemEntryBOs = this.invoiceContext.getInvoiceItemEntryBOs();
        // Must run before id generation: the id counts below come from list sizes that include the
        // BOs appended here.
        this.generateInvoice();

        // 为发票头生成分录id
        long[] invoiceHeadIds = this.createEntryIds(this.INVOICE_HEAD_KEY, invoiceEntryBOs.size());
        // Ids are matched to headers by index; every non-null header in the list gets a new id,
        // including ones that were already present in the context before this call.
        for(int i = 0; i < invoiceHeadIds.length; ++i) {
            InvoiceEntryBO invoiceEntryBO = invoiceEntryBOs.get(i);
            if(invoiceEntryBO != null) {
                invoiceEntryBO.setEntryId(invoiceHeadIds[i]);
            }
        }

        // 为发票明细生成分录id
        long[] invoiceItemIds = this.createEntryIds(this.INVOICE_ITEM_KEY, allInvoiceItemEntryBOs.size());
        // The global line list is filled in VO order, then line order within each VO, so id i
        // belongs to the i-th line appended across all headers.
        for(int i = 0; i < invoiceItemIds.length; ++i) {
            InvoiceItemEntryBO invoiceItemEntryBO = allInvoiceItemEntryBOs.get(i);
            // Unlike headers, lines that already carry an entry id keep it; the generated id at
            // that index is then unused.
            if (invoiceItemEntryBO != null && invoiceItemEntryBO.getEntryId() == null) {
                invoiceItemEntryBO.setEntryId(invoiceItemIds[i]);
            }
        }
	}

    /**
     * For each VO, builds the header, then builds its lines and adds each line to both the
     * header's own list and the context's global list. getItems() must not be null, since it is
     * iterated directly.
     */
    private void generateInvoice() {
        List<InvoiceVO> invoiceVOs =  this.invoiceContext.getInvoiceVOs();
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        List<InvoiceItemEntryBO> allInvoiceItemEntryBOs = this.invoiceContext.getInvoiceItemEntryBOs();

        // Iteration order fixes the order of headers in the context list and therefore the order
        // of ids assigned in process().
        for(InvoiceVO invoiceVO : invoiceVOs) {
            // 获取电子发票主体
            InvoiceEntryBO invoiceEntryBO = this.generateInvoiceEntryBO(invoiceVO);
            // Added before its lines are built; the line builder reads header fields that
            // generateInvoiceEntryBO has already filled.
            invoiceEntryBOs.add(invoiceEntryBO);

            // 电子发票相关订单列表
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
            // 转换发票携带的订单列表
            for(InvoiceItemVO invoiceItemVO : invoiceVO.getItems()) {
                // 电子发票订单
                InvoiceItemEntryBO invoiceItemEntryBO = this.generateInvoiceItemEntryBO(invoiceEntryBO, invoiceItemVO);
                // Back-reference from line to header; the same line object then goes into two
                // lists, so later changes to it are visible through both.
                invoiceItemEntryBO.setInvoiceEntryBO(invoiceEntryBO);
                invoiceItemEntryBOs.add(invoiceItemEntryBO);
                // 全局列表
                allInvoiceItemEntryBOs.add(invoiceItemEntryBO);
            }
        }
    }

    /**
     *  转换电子发票订单项属性  InvoiceItemVO -> InvoiceItemEntryBO
     */
    private InvoiceItemEntryBO generateInvoiceItemEntryBO(InvoiceEntryBO invoiceEntryBO, InvoiceItemVO invoiceItemVO) {
        // Builds one line BO. Most values come from the line VO with null numbers defaulted to
        // zero and blank texts defaulted to "". Type, number, date, currency, tax-rate text and
        // header tax amount come from the already-built header.
        log.info("【发票云】原始数据ItemVO："+invoiceItemVO);
        InvoiceItemEntryBO invoiceItemEntryBO = new InvoiceItemEntryBO();

        // 转换发票属性
        String invoiceType = invoiceEntryBO.getInvoiceType();
        // Unknown type numbers fall back to the model registered under InvoiceTypeEnum.key_11, so
        // a line always gets a type id as long as that model was loaded.
        InvoiceTypeModel invoiceTypeModel = this.invoiceTypeModels.get(invoiceType);
        if (invoiceTypeModel  == null) {
            invoiceTypeModel = this.invoiceTypeModels.get(InvoiceTypeEnum.key_11.getValue());
        }

        // Stores the model id, not the type number text that the header keeps in invoiceType.
        invoiceItemEntryBO.setInvoiceType_item(invoiceTypeModel.getId());
        invoiceItemEntryBO.setInvoiceNo_item(invoiceEntryBO.getInvoiceNo());
        invoiceItemEntryBO.setInvoiceDate_item(invoiceEntryBO.getInvoiceDate());

        // Proforma types carry the header's currency, which generateInvoiceEntryBO sets from the
        // VO; other types use the configured invoice currency.
        if (this.proformaInvoiceTypes.contains(invoiceEntryBO.getInvoiceType())){
            invoiceItemEntryBO.setInvoiceCurrency_item(invoiceEntryBO.getInvoiceCurrencyId());
        }
        else {
            //本位币
            invoiceItemEntryBO.setInvoiceCurrency_item(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        }

        // Each line receives the whole invoice's total, not a per-line total; the line's own total
        // is computed further down.
        invoiceItemEntryBO.setTotalAmount_item(ObjectUtils.defaultIfNull(invoiceEntryBO.getTotalAmount(),
                BigDecimal.ZERO));

        // Zero replaces a missing unit price, so later arithmetic and saving never see null.
        invoiceItemEntryBO.setUnitPrice(ObjectUtils.defaultIfNull(invoiceItemVO.getUnitPrice(),
                BigDecimal.ZERO));

        // 转换订单税率
        BigDecimal taxRate = invoiceItemVO.getTaxRate();
        // The same rate, defaulted to zero, is written to two fields that must stay equal.
        invoiceItemEntryBO.setTaxRate(ObjectUtils.defaultIfNull(taxRate, BigDecimal.ZERO));
        invoiceItemEntryBO.setInvoiceItemTaxRate(ObjectUtils.defaultIfNull(taxRate, BigDecimal.ZERO));

        // 转换订单明细金额
        invoiceItemEntryBO.setExcludedTaxAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(),
                BigDecimal.ZERO));
        // Detail amount, the pre-tax amount of the line, is written to two fields;
        // getExcludeAmount is read back below for the line total.
        invoiceItemEntryBO.setExcludeAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(),
                BigDecimal.ZERO));

        // 转换订单明细税额
        BigDecimal taxAmount = invoiceItemVO.getTaxAmount();
        // Same tax amount in two fields; the second is read back for the total.
        invoiceItemEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO));
        invoiceItemEntryBO.setInvoiceItemTaxAmout(ObjectUtils.defaultIfNull(taxAmount, BigDecimal.ZERO));

        // 总金额
        invoiceItemEntryBO
                .setTotalAmount(invoiceItemEntryBO.getInvoiceItemTaxAmout().add(invoiceItemEntryBO.getExcludeAmount()));


        // 转换发票税率（仅单一税率时）
        String allTaxRate = invoiceEntryBO.getAllTaxRate();
        // allTaxRate is never null here because the header builder always sets it to joined text
        // or "". For "6" or for "" the split yields one element, so the item rate becomes "6" or
        // ""; for "6,13" it yields two and the field is left unset.
        String[] split = allTaxRate.split(",");
        // Only a single-rate invoice can give every line the same invoice-level rate text.
        if(split.length == 1){
            invoiceItemEntryBO.setInvoiceTaxRate_item(split[0]);
        }

        // 复制发票税额
        invoiceItemEntryBO.setInvoiceTaxAmount_item(invoiceEntryBO.getTaxAmount());

        // 转换货物或应税劳务、服务名称
        invoiceItemEntryBO.setGootsName(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsName(), ""));

        // Goods name is copied into both the misspelled and the correctly spelled setter; both
        // fields are filled.
        invoiceItemEntryBO.setGoodsName(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsName(), ""));

        // 转换其他发票属性
        invoiceItemEntryBO.setUnit(StringUtils.defaultIfBlank(invoiceItemVO.getUnit(), ""));
        // Text fields default to "" rather than null, matching how the header handles blank
        // strings.
        invoiceItemEntryBO.setSpecModel(StringUtils.defaultIfBlank(invoiceItemVO.getSpecModel(), ""));
        invoiceItemEntryBO.setGoodsCode(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsCode(), ""));
        invoiceItemEntryBO.setNum(ObjectUtils.defaultIfNull(invoiceItemVO.getNum(),
                BigDecimal.ZERO));
        //查验的时候需要作为条件
        invoiceItemEntryBO.setInvoiceItemSerialNo(invoiceEntryBO.getSerialNo());
        invoiceItemEntryBO.setVehPlate(StringUtils.defaultIfBlank(invoiceItemVO.getVehPlate(), ""));

        // Zero means no tax classification code was matched; it stays zero when the goods code is
        // blank or the lookup finds nothing.
        invoiceItemEntryBO.setGoodsCodeId(0L);
        // The goods code was already blank-defaulted to "", so this check skips the lookup for
        // missing codes.
        if (StringUtils.isNotBlank(invoiceItemEntryBO.getGoodsCode())){
            QFilter qFilter = QFilter.of("mergecode=?", invoiceItemEntryBO.getGoodsCode());
            // Cached lookup by merged code; unlike the header's lookup, no enable filter is
            // applied here.
            Map<Object, DynamicObject> taxClassCodes = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
            if (taxClassCodes != null && !taxClassCodes.isEmpty()){
                // If several records share the code, whichever the map yields first is used; its
                // primary key must be a Long or this cast fails.
                DynamicObject taxClassCodeDO = taxClassCodes.values().iterator().next();
                invoiceItemEntryBO.setGoodsCodeId((Long) taxClassCodeDO.getPkValue());
            }
        }
        // Zero-rate flag and third-party field map are passed through as they are, without
        // defaults.
        invoiceItemEntryBO.setZeroTaxRateFlag(invoiceItemVO.getZeroTaxRateFlag());
        //三方导入带入
        invoiceItemEntryBO.setThirdPartFieldMap(invoiceItemVO.getThirdpartFieldMap());

        // The caller sets the header back-reference and adds the line to both lists.
        return invoiceItemEntryBO;
    }

    /**
     * 获取电子发票表单主体信息
     */
    private InvoiceEntryBO generateInvoiceEntryBO(InvoiceVO invoiceVO) {
        // Builds the header BO from one VO: type model, amounts, tax-rate text, remarks, trip and
        // seat data, ticket-change mapping, goods-name and tax-code text, verification flags,
        // currency and masked identity number, in that order.
        log.info("【发票云】原始数据VO："+invoiceVO);
        // Items are streamed without a null check in several places below, so the VO must carry a
        // non-null item list.
        List<InvoiceItemVO> items = invoiceVO.getItems();
        // 转换发票信息
        InvoiceEntryBO invoiceEntryBO = new InvoiceEntryBO();
        // 转换发票属性
        String invoiceType = invoiceVO.getInvoiceType();
        // Same fallback to the InvoiceTypeEnum.key_11 model as in the line builder; the header
        // still stores the VO's original type number next to the fallback model id.
        InvoiceTypeModel invoiceTypeModel = this.invoiceTypeModels.get(invoiceType);
        if (invoiceTypeModel  == null) {
            invoiceTypeModel = this.invoiceTypeModels.get(InvoiceTypeEnum.key_11.getValue());
        }
        // The model id goes to invoiceTypeId while invoiceType keeps the raw number; proforma
        // checks and branches below compare the raw number.
        invoiceEntryBO.setInvoiceTypeId(invoiceTypeModel.getId());
        invoiceEntryBO.setInvoiceType(invoiceType);

        // Missing code or number becomes "-" rather than "", so these header fields are never
        // blank.
        invoiceEntryBO.setInvoiceCode(StringUtils.defaultIfBlank(invoiceVO.getInvoiceCode(),"-"));
        invoiceEntryBO.setInvoiceNo(StringUtils.defaultIfBlank(invoiceVO.getInvoiceNo(),"-"));
        invoiceEntryBO.setInvoiceDate(invoiceVO.getInvoiceDate());

        // Transport-type invoices without a carrier date use the invoice date; other types keep
        // the VO value, which may be null.
        if(invoiceVO.getCarrierDate() == null && invoiceTypeModel.isTransportInvoice()){
            invoiceEntryBO.setCarrierDate(invoiceVO.getInvoiceDate());
        }else {
            invoiceEntryBO.setCarrierDate(invoiceVO.getCarrierDate());
        }

        // Total defaults to zero; it is later used in the subtraction for the non-tax amount, so
        // it must not be null.
        invoiceEntryBO.setTotalAmount(ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(),
                BigDecimal.ZERO));

        // Takes the first non-null, non-zero value of taxAmount, then totalTaxAmount, else zero.
        // For example taxAmount 0 and totalTaxAmount 12.5 gives 12.5; both null gives 0.
        BigDecimal taxAmount = BigDecimal.ZERO;
		// compareTo is used instead of equals so that 0.00 counts as zero too.
		if (invoiceVO.getTaxAmount() != null
				&& BigDecimal.ZERO.compareTo(invoiceVO.getTaxAmount()) != 0) {
			taxAmount = invoiceVO.getTaxAmount();
		} else if (invoiceVO.getTotalTaxAmount() != null
				&& BigDecimal.ZERO.compareTo(invoiceVO.getTotalTaxAmount()) != 0) {
			taxAmount = invoiceVO.getTotalTaxAmount();
		}
        // Always non-null, so the subtraction for the non-tax amount further down cannot meet a
        // null tax.
        invoiceEntryBO.setTaxAmount(taxAmount);
        // 转换个税预扣相关属性
        invoiceEntryBO.setInvWithholdingTaxRate(ObjectUtils.defaultIfNull(
                invoiceVO.getWithholdingTaxRate(),
                BigDecimal.ZERO));
        // Withholding amounts, like the rate above, default to zero when missing.
        invoiceEntryBO.setInvWithholdingTaxAmount(ObjectUtils
                .defaultIfNull(invoiceVO.getWithholdingTaxAmount(),
                        BigDecimal.ZERO));
        invoiceEntryBO.setInvCurWithholdingTaxAmount(ObjectUtils
                .defaultIfNull(invoiceVO.getCurWithholdingTaxAmount(),
                                BigDecimal.ZERO));

        /**
         * 转换税率明细：需要解析出多个税和税率并生成税率+税金+合计，形成明细
         */
        Set<String> allTaxRateSet = new HashSet<>(5);
        // Filled only when a view exists; allTaxRateSet gathers formatted rates from up to five
        // tax-type slots and is consulted later if no line carries a rate.
        StringBuilder taxDetails = new StringBuilder();

        
        //取国际化描述
        IFormView view = this.invoiceContext.getView();
        // Field labels from the view's controls prefix each part of the tax-detail text; they stay
        // "" when a control or its display name is absent.
        String taxRateName = "";
        String taxAmountName = "";
        String totalAmountName = "";
        
        // Without a view the whole tax-detail block is skipped, so taxDetails stays "" and
        // allTaxRateSet stays empty even when the VO carries tax types.
        if(view == null) {
        	log.error("The invoiceContext's view is null,please check code!");
        }
        else {
            // The casts assume these control keys map to TextEdit and AmountEdit controls; a
            // control of another kind would throw here.
            TextEdit taxRateControl = (TextEdit)view.getControl("alltaxrate");
        	AmountEdit taxAmountControl = (AmountEdit)view.getControl("taxamount_invoice");
        	AmountEdit totalAmountControl = (AmountEdit)view.getControl("totalamount");
        	
        	if(taxRateControl != null) {
        		LocaleString taxRateLs = taxRateControl.getDisplayName();
        		if(taxRateLs != null) {
        			taxRateName = taxRateLs.getLocaleValue();
        		}
        	}
        	if(taxAmountControl != null) {
        		LocaleString taxAmountLs = taxAmountControl.getDisplayName();
        		if(taxAmountLs != null) {
        			taxAmountName = taxAmountLs.getLocaleValue();
        		}
        	}
        	if(totalAmountControl != null) {
        		LocaleString totalAmountLs = totalAmountControl.getDisplayName();
        		if(totalAmountLs != null) {
        			totalAmountName = totalAmountLs.getLocaleValue();
        		}
        	}
            // Any exception, for example a rate ending in "%" that is not numeric, is only logged;
            // segments appended before the failure are kept.
            try {
                // Slots are read in sequence and reading stops at the first empty tax type, so
                // slot 3 is ignored if slot 2 is empty. Each slot appends
                // "label+rate|label+amount|label+total；", e.g. "Rate6|Tax6.00|Total100.00；" with
                // labels Rate, Tax and Total.
                if (StringUtils.isNotEmpty(invoiceVO.getTaxType1())) {
                    String taxRate1 = this.formatDecimalStr(invoiceVO.getTaxRate1());
                    allTaxRateSet.add(taxRate1);
                    taxDetails.append(taxRateName).append(taxRate1).append('|')
                            .append(taxAmountName).append(invoiceVO.getTaxAmount1()).append('|')
                            .append(totalAmountName).append(invoiceVO.getInvoiceAmount1()).append('；');
                    // Nested checks: each deeper slot is read only when all earlier slots had a
                    // tax type.
                    if (StringUtils.isNotEmpty(invoiceVO.getTaxType2())) {
                        String taxRate2 = this.formatDecimalStr(invoiceVO.getTaxRate2());
                        allTaxRateSet.add(taxRate2);
                        taxDetails.append(taxRateName).append(taxRate2).append('|')
                        .append(taxAmountName).append(invoiceVO.getTaxAmount2()).append('|')
                        .append(totalAmountName).append(invoiceVO.getInvoiceAmount2()).append('；');
                        if (StringUtils.isNotEmpty(invoiceVO.getTaxType3())) {
                            String taxRate3 = this.formatDecimalStr(invoiceVO.getTaxRate3());
                            allTaxRateSet.add(taxRate3);
                            taxDetails.append(taxRateName).append(taxRate3).append('|')
                            .append(taxAmountName).append(invoiceVO.getTaxAmount3()).append('|')
                            .append(totalAmountName).append(invoiceVO.getInvoiceAmount3()).append('；');
                            if (StringUtils.isNotEmpty(invoiceVO.getTaxType4())) {
                                String taxRate4 = this.formatDecimalStr(invoiceVO.getTaxRate4());
                                allTaxRateSet.add(taxRate4);
                                taxDetails.append(taxRateName).append(taxRate4).append('|')
                                .append(taxAmountName).append(invoiceVO.getTaxAmount4()).append('|')
                                .append(totalAmountName).append(invoiceVO.getInvoiceAmount4()).append('；');
                                if (StringUtils.isNotEmpty(invoiceVO.getTaxType5())) {
                                    String taxRate5 = this.formatDecimalStr(invoiceVO.getTaxRate5());
                                    allTaxRateSet.add(taxRate5);
                                    taxDetails.append(taxRateName).append(taxRate5).append('|')
                                    .append(taxAmountName).append(invoiceVO.getTaxAmount5()).append('|')
                                    .append(totalAmountName).append(invoiceVO.getInvoiceAmount5()).append('；');
                                }
                            }
                        }
                    }
                }
                else if (StringUtils.isNotEmpty(invoiceVO.getTaxDetails())) {
                    // Prebuilt detail text is used only when slot 1 has no tax type; it is never
                    // combined with slot segments.
                    taxDetails.append(invoiceVO.getTaxDetails());
                }
            } catch (Exception e) {
                // Logging and continuing lets the header be built with whatever tax-detail text
                // was gathered before the failure.
                log.error("format taxrate error:" + e);
            }
        }
        // abbreviate caps the text at 500 characters; longer text is cut to 497 characters plus
        // "...".
        invoiceEntryBO.setTaxDetails(StringUtils.abbreviate(taxDetails.toString(), 500));

        // The VO's own rate is copied unchanged; allTaxRate below is built separately from the
        // lines or the slots.
        invoiceEntryBO.setTaxRate(invoiceVO.getTaxRate());

        // 转换发票所有税率
        Set<BigDecimal> rawSet= items.stream()
                .map(invoiceItemEntry -> invoiceItemEntry.getTaxRate())
                .collect(Collectors.toSet());
        // Null rates are dropped so that lines without a rate do not affect the choice below.
        rawSet.remove(null);
        // 是否来自开票池
        boolean isBillingPool = invoiceVO.getBillingPoolId() != null && invoiceVO.getBillingPoolId() != 0L;
        // Line rates take priority over slot rates. Billing-pool invoices keep the plain number
        // (0.06 stays "0.06"); others go through format (0.06 becomes "6"). Join order follows the
        // HashSet and is not fixed.
        if (! rawSet.isEmpty()) {
            // 每一条订单都可能有一个不一样的税率
            List<String> strTaxRateList = new ArrayList<>(rawSet.size());
            // The null check inside is redundant after remove(null) but harmless.
            rawSet.forEach(v -> {
                if (v != null) {
                    // 开票池税率直接取数值，其余按百分比格式化
                    String taxRateText = isBillingPool ? v.stripTrailingZeros().toPlainString()
                            : format(v);
                    strTaxRateList.add(taxRateText);
                }
            });
            // E.g. line rates {0.06, 0.13} give "6,13" or "13,6"; the line builder then leaves its
            // single-rate field unset.
            invoiceEntryBO.setAllTaxRate(StringUtils.join(strTaxRateList, ","));
        } 
        else if(allTaxRateSet.size() == 1) {
            // Slot rates are used only when exactly one distinct rate was found; two or more
            // distinct slot rates give "".
            invoiceEntryBO.setAllTaxRate(allTaxRateSet.stream().collect(Collectors.joining(",")));
        }
        else {
            // Always set, so the line builder can split this text without a null check.
            invoiceEntryBO.setAllTaxRate("");
        }


        // 转换发票验真信息
        invoiceEntryBO.setValidateMessage(StringUtils.defaultIfBlank(invoiceVO.getValidateMessage(),""));

        // Blank names become "" so the header never holds null for buyer or issuer.
        invoiceEntryBO.setBuyerOrgName(StringUtils.defaultIfBlank(invoiceVO.getBuyerName(),""));
        // For InvoiceTypeEnum.key_25 the issuer comes from the invoicing party; all other types
        // use the seller name. Types key_10 and key_28 overwrite this further down.
        String makeOutCompanyName = StringUtils.equals(InvoiceTypeEnum.key_25.getValue(), invoiceType)
                ? invoiceVO.getInvoicingPartyName() : invoiceVO.getSalerName();
        invoiceEntryBO.setMakeOutCompanyName(StringUtils.defaultIfBlank(makeOutCompanyName,""));
        // Each VO yields exactly one header, so the count is fixed at 1.
        invoiceEntryBO.setInvoiceCount(1);

        //组合备注字段
        StringBuilder remarkSb = new StringBuilder(StringUtils.defaultIfBlank(invoiceVO.getRemark(),""));
        // Localized fragments are appended after the VO remark. Each fragment starts with "; " in
        // the source text, so with an empty remark the result would begin with ';'.
        if (invoiceVO.getTimeGetOn() != null){
            remarkSb.append(String.format(ResManager.loadKDString("; 上车时间: %s",
                    "CopyInvoiceVOToInvoiceEntrBOServiceImpl_0", "fi-er-business", new Object[0])
                    , invoiceVO.getTimeGetOn()));
        }
        if (invoiceVO.getTimeGetOff() != null){
            remarkSb.append(String.format(ResManager.loadKDString("; 下车时间: %s",
                    "CopyInvoiceVOToInvoiceEntrBOServiceImpl_1", "fi-er-business", new Object[0])
                    , invoiceVO.getTimeGetOff()));
        }
        if (invoiceVO.getMileage() != null){
            remarkSb.append(String.format(ResManager.loadKDString("; 里程: %skm",
                            "CopyInvoiceVOToInvoiceEntrBOServiceImpl_2", "fi-er-business", new Object[0])
                    , invoiceVO.getMileage()));
        }
        // A leading ';' is dropped. E.g. empty remark and mileage 12 give "; 里程: 12km", stored as
        // " 里程: 12km" with the leading space kept. The same text goes to both remark fields.
        invoiceEntryBO.setRemarkInvoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ? remarkSb.substring(1,remarkSb.length()) : remarkSb.toString());
        invoiceEntryBO.setRemark_Invoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ? remarkSb.substring(1,remarkSb.length()) : remarkSb.toString());


        // 转换未开票金额相关属性
        invoiceEntryBO.setBillingPoolId(invoiceVO.getBillingPoolId());
        // The balance amount is copied as is; it may be null.
        invoiceEntryBO.setOriBalanceAmount(invoiceVO.getOriBalanceAmount());

        // 必须关联费用项目或不允许多次报销时，报销金额取余额
        if(this.invoiceContext.getInvoiceConfig().isMustRelateExpenseItem() || !invoiceVO.getMutiReimburse()){
            // When the configuration requires an expense item, or the VO disallows multiple
            // reimbursement, the reimbursable amount is the remaining balance; otherwise it is
            // left unset here.
            invoiceEntryBO.setPoolReimburseAmount(invoiceVO.getOriBalanceAmount());
        }

        // Country and time fields are passed through unchanged.
        invoiceEntryBO.setCountry(invoiceVO.getCountry());
        invoiceEntryBO.setCountryId(invoiceVO.getCountryId());
        // 转换时间信息
        invoiceEntryBO.setTimeGetOn(invoiceVO.getTimeGetOn());
        invoiceEntryBO.setTimeGetOff(invoiceVO.getTimeGetOff());
        // 转换截止日期
        invoiceEntryBO.setDueDate(invoiceVO.getDueDate());
        // 传入是否允许多次报销字段
        invoiceEntryBO.setMutiReimburse(invoiceVO.getMutiReimburse());

        // 转换发票生成方式
        invoiceEntryBO.setInvoiceFrom(
                StringUtils.defaultIfBlank(invoiceVO.getInvoiceFrom(),
                InvoiceFrom.InvoiceCloud.getValue()));
        // Always true for headers built here, whatever invoiceFrom says; invoiceFrom itself
        // defaults to the InvoiceFrom.InvoiceCloud value.
        invoiceEntryBO.setIsFromInvoiceCloud(true);

        // Serial number defaults to ""; the line builder copies it for use as a verification
        // condition.
        invoiceEntryBO.setSerialNo(
                StringUtils.defaultIfBlank(invoiceVO.getSerialNo(),""));

        invoiceEntryBO.setCanCloseMultiReimburse(
                invoiceVO.getCanCloseMultiReimburse());

        // 获取机建、保险费、其他税金
        BigDecimal newAirPortConstruFee =
                ObjectUtils.defaultIfNull(
                        invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO)
                        .add(ObjectUtils
                                .defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO))
                        .add(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));


        // Sum of airport fee, other taxes and insurance, each defaulting to zero. E.g. 50 + null +
        // 20 gives 70. The defaultIfNull is redundant since the sum is never null. It may be
        // overwritten later for key_10 with ticket change "2".
        invoiceEntryBO.setAirportConstructionFee(
                ObjectUtils.defaultIfNull(
                        newAirPortConstruFee, BigDecimal.ZERO));
        
        // Keeps the raw airport fee separately from the combined figure above.
        invoiceEntryBO.setAirConstFee(ObjectUtils.defaultIfNull(
                invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO));
        invoiceEntryBO
                .setOtherTotalTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO));
        invoiceEntryBO
                .setInsurancePremium(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));
        invoiceEntryBO
                .setBuyerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getBuyerTaxNo(), ""));
        invoiceEntryBO
                .setSalerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getSalerTaxNo(), ""));

        // Check status defaults to CheckStatus.UNCHECK when the VO gives none.
        invoiceEntryBO
                .setCheckStatus(StringUtils.defaultIfBlank(invoiceVO.getCheckStatus(), CheckStatus.UNCHECK.getValue()));

        // 转换交通费用的出发、目的地城市
        String trip = invoiceVO.getTrip();
        if (StringUtils.isNotEmpty(trip)) {
            // Splits on "-" and takes endpoints by part count: "A-B" gives from A, to B; "A-B-C-D"
            // gives from B, to D. Any other count leaves both unset.
            String[] tripArray = trip.split("-");
            // Parts are trimmed, so "A - B" also gives A and B.
            if(tripArray.length == 2) {
                invoiceEntryBO.setFrom(tripArray[0].trim());
                invoiceEntryBO.setTo(tripArray[1].trim());
            }
            else if(tripArray.length == 4) {
                // In the four-part form the second and fourth parts are used.
                invoiceEntryBO.setFrom(tripArray[1].trim());
                invoiceEntryBO.setTo(tripArray[3].trim());
            }
        }
        // Seat grade ends as "" when nothing applies; it is always set below.
        String seatGrade = "";
        // 转换起始时间
        // 转换航班或车次号等信息
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())
                || StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_28.getValue())) {
            // For key_10 and key_28 the seat grade comes from the grade name and the flight number
            // fills the shared number field.
            seatGrade = StringUtils
                    .defaultIfBlank(invoiceVO.getSeatGradeName(), "");
            invoiceEntryBO.setFlightTrainNums(
                    StringUtils.defaultIfBlank(invoiceVO.getFlightNum(), ""));
        }
        else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())
                || StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_29.getValue())) {
            // For key_9 and key_29 the raw seat grade is mapped through TrainSeatGradeMap, and the
            // train number fills the shared number field.
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
            // 映射席别
            seatGrade = TrainSeatGradeMap.getTargetSeatGrade(seatGrade);
            // Blank numbers become "" so the shared field is never null for these types.
            invoiceEntryBO.setFlightTrainNums(
                    StringUtils.defaultIfBlank(invoiceVO.getTrainNum(), ""));
        }
        else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_15.getValue())){

            //车牌明细
            String vehPlate  = items
                    .stream()
                    .filter(v -> StringUtils.isNotBlank(v.getVehPlate()))
                    .map(v -> v.getVehPlate())
                    .collect(Collectors.joining(","));
            // For key_15 the shared number field holds all non-blank line plates joined by commas,
            // e.g. "P1,P2", or "" if none.
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(vehPlate, ""));
            //设置开始时间，结束时间
            Optional<String> startDate = items
                    .stream()
                    .filter(v -> StringUtils.isNotBlank(v.getStartDate()))
                    .map(v -> v.getStartDate())
                    .findFirst();
            // Start and end dates each come from the first line that has one; they may come from
            // different lines.
            Optional<String> endDate = items
                    .stream()
                    .filter(v -> StringUtils.isNotBlank(v.getEndDate()))
                    .map(v -> v.getEndDate())
                    .findFirst();
            // The date text is passed through DateUtils.dateFomat with pattern yyyy-MM-dd; dates
            // stay unset when no line has one.
            if (startDate.isPresent()){
                invoiceEntryBO.setStartDate(DateUtils.dateFomat(startDate.get(),"yyyy-MM-dd"));
            }
            if (endDate.isPresent()){
                invoiceEntryBO.setEndDate(DateUtils.dateFomat(endDate.get(),"yyyy-MM-dd"));
            }
        }
        else {
            // Remaining types copy the raw seat grade without mapping.
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
        }

        // Set for every type, including "" when no grade applied.
        invoiceEntryBO.setSeatGrade(seatGrade);

        // 转换交通类发票的出行时间
        if (invoiceTypeModel.isTransportInvoice()) {
            // Travel time comes from a different VO field depending on type; transport types
            // outside key_10, key_28, key_9 and key_29 use the generic time.
            String trainTime;
            // Unlike the seat-grade branch above, key_29 is handled separately from key_9 here.
            if(StringUtils.equalsAny(invoiceType, InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_28.getValue())){
                trainTime = invoiceVO.getAirTime();
            }
            else if(StringUtils.equals(invoiceType, InvoiceTypeEnum.key_9.getValue())){
                trainTime = invoiceVO.getTrainTime();
            }
            else if(StringUtils.equals(invoiceType, InvoiceTypeEnum.key_29.getValue())){
                trainTime = invoiceVO.getDepartureTime();
            }
            else {
                trainTime = invoiceVO.getTime();
            }
            // Only transport-type models get a travel time; others leave it unset.
            invoiceEntryBO.setAirTime(trainTime);
        }

        // 转换行政区域（地理区域）
        String startProvince = "", startCity = "";
        // Departure province and city default to "" when the VO has no departure position.
        StationPosition startStation;
        // Assignment inside the condition captures the position for use in the block.
        if((startStation = invoiceVO.getDeparturePosition()) != null) {
            startProvince = StringUtils.defaultIfBlank(startStation.getProvince(), "");
            startCity = StringUtils.defaultIfBlank(startStation.getCity(), "");
        }
        invoiceEntryBO.setStartProvince(startProvince);
        invoiceEntryBO.setStartCity(startCity);

        // Destination comes from the destination position; failing that, from the VO's own
        // province and city when any line's goods name contains the localized text loaded under
        // key _3; otherwise "".
        String destProvince = "", destCity = "";
        StationPosition destStation;
        // Both destination fields are always set, even when every source is empty.
        if((destStation = invoiceVO.getDestinationPosition()) != null) {
            destProvince = StringUtils.defaultIfBlank(destStation.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(destStation.getCity(), "");
        }
        // 如果本次输入VO内无到达信息，且出现酒店住宿信息，转换上级数据
        else if(items != null && items.stream().anyMatch(invoiceItem ->
                StringUtils.defaultIfBlank(invoiceItem.getGoodsName(), "")
                        .contains(ResManager.loadKDString("住宿", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_3", "fi-er-business", new Object[0])))) {
            // Fallback to the VO-level location, used only when no destination position exists.
            destProvince = StringUtils.defaultIfBlank(invoiceVO.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(invoiceVO.getCity(), "");
        }
        // Third-party map is copied as is, like the line-level map.
        invoiceEntryBO.setDestProvince(destProvince);
        invoiceEntryBO.setDestCity(destCity);
        invoiceEntryBO.setThirdPartFieldMap(invoiceVO.getThirdpartFieldMap());

        // 转换金额信息
        if (this.proformaInvoiceTypes.contains(invoiceVO.getInvoiceType())){
            // Proforma types take the VO's pre-tax amount directly.
            invoiceEntryBO.setInvoiceNoTaxAmount(invoiceVO.getInvoiceAmount());
        } else {
            // Non-tax amount = total − tax, both non-null by now. E.g. total 106 and tax 6 give
            // 100.
            invoiceEntryBO.setInvoiceNoTaxAmount(invoiceEntryBO.getTotalAmount().subtract(invoiceEntryBO.getTaxAmount()));
        }
        
        //是否为运输服务发票
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // Vehicle-type invoices are marked as transport notes; for key_1 and key_26 the flag is
        // recomputed from line goods names instead.
        boolean isTranNote = false;
        // Membership alone sets the flag; the check for key_1 and key_26 below can overwrite it.
        if(vehicleInvoiceTypes.contains(invoiceType)){
            isTranNote = true;
        }
        // For these two types the flag depends only on the line text, even if the type is also in
        // the vehicle set.
        if( StringUtils.equalsAny(invoiceType, InvoiceTypeEnum.key_1.getValue(), InvoiceTypeEnum.key_26.getValue()) ){
            //判断货物或应税劳务名称
            List<InvoiceItemVO> invoiceItem = items;
            // StringUtils.indexOf returns -1 for a null goods name, so lines without a name never
            // match.
            isTranNote = invoiceItem.stream().anyMatch(item -> {
                return StringUtils.indexOf(item.getGoodsName(), ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4", "fi-er-business", new Object[0])) != -1;
            });
        }
        // Stored as the text "1" or "0", not as a boolean.
        invoiceEntryBO.setTransportNote(isTranNote ? "1" : "0");

        //机票：改签，类型（购票，POS退票，机场退票，自愿变更）。查验结果匹配，需要进行映射
        invoiceEntryBO.setInvoiceIsChange(invoiceVO.getIsRevise());
        // Ticket change is chosen in priority order: an explicit ticketChanges value; else
        // businessType 1→3, 2→4, 3→2; else typeOfBusiness "1" or localized sale →3, "2" or
        // localized refund →4. Other values leave it unset.
        String ticketChanges = invoiceVO.getTicketChanges();
        String businessType = invoiceVO.getBusinessType();
        invoiceEntryBO.setBusinessType(businessType);
        String typeOfBusiness = invoiceVO.getTypeOfBusiness();
        
        // A non-empty explicit value wins outright and the other two sources are ignored.
        if (StringUtils.isNotEmpty(ticketChanges)){
            invoiceEntryBO.setTicketChanges(ticketChanges);
        } else if (StringUtils.isNotEmpty(businessType)) {
            // businessType values other than 1, 2 or 3 leave ticket changes unset and do not fall
            // through to typeOfBusiness.
            if (StringUtils.equals("1", businessType)){
                invoiceEntryBO.setTicketChanges("3");
            } else if (StringUtils.equals("2", businessType)){
                invoiceEntryBO.setTicketChanges("4");
            } else if (StringUtils.equals("3", businessType)){
                invoiceEntryBO.setTicketChanges("2");
            }
        } else if (StringUtils.isNotEmpty(typeOfBusiness)) {
        	// Localized words are loaded so that both numeric codes and text labels are accepted.
        	String sale = ResManager.loadKDString("售", "EM-D-870261", "fi-er-business", new Object[0]);
        	String refund = ResManager.loadKDString("退", "EM-D-508085", "fi-er-business", new Object[0]);
        	// equalsAny matches either the digit or the localized word, e.g. "1" and the sale text
        	// both give "3".
        	if(StringUtils.equalsAny(typeOfBusiness, new CharSequence[] {"1",sale})) {
                invoiceEntryBO.setTicketChanges("3");
            }
            else if(StringUtils.equalsAny(typeOfBusiness, new CharSequence[] {"2", refund})){
                invoiceEntryBO.setTicketChanges("4");
            }
        }
        
        //机票：改签类型为"2"时，机建费取其他税费合计
        if(StringUtils.equals(InvoiceTypeEnum.key_10.getValue(), invoiceType)){
            // Tests the VO's raw ticketChanges, not the mapped value, so businessType "3" mapped
            // to "2" does not trigger this. The airport fee then becomes the other-tax total,
            // which may be null.
            if (StringUtils.equals("2", ticketChanges)){
                BigDecimal airportConstructionFee =  invoiceVO.getOtherTotalTaxAmount();
                invoiceEntryBO.setAirportConstructionFee(airportConstructionFee);
            }
            // For key_10 and key_28 the issuer is replaced by the filling unit, without the ""
            // default used earlier.
            invoiceEntryBO.setMakeOutCompanyName(invoiceVO.getFillingUnit());
        }
        else if(StringUtils.equals(InvoiceTypeEnum.key_28.getValue(), invoiceType)){
            // key_28 takes only the issuer replacement, not the airport-fee override.
            invoiceEntryBO.setMakeOutCompanyName(invoiceVO.getFillingUnit());
        }
        else {
            //非机票、国际机票的货物或应税劳务名称改为拼接订单的货物名称
            String goodsName = items
                    .stream()
                    .filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                    .map(v -> v.getGoodsName())
                    .collect(Collectors.joining("，"));
            // Types other than key_10 and key_28 get all non-blank line goods names joined with a
            // full-width comma, e.g. "A，B".
            invoiceEntryBO.setInvoiceGoodsName(goodsName);
        }

        // 拼接税收分类编码名称
        Set<String> goodsCodeSet = items.stream().map(v -> v.getGoodsCode()).collect(Collectors.toSet());
        // The set may include null for lines without a goods code; only enabled records whose
        // merged code is in the set are loaded.
        QFilter qFilter = new QFilter("mergecode", "in", goodsCodeSet);
        // The enable filter is specific to this header lookup.
        qFilter.and("enable", "=", "1");
        // Header text lists the names of every matched record; when none match, the field is left
        // unset.
        Map<Object, DynamicObject> taxClassCodes = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
        if (taxClassCodes != null && !taxClassCodes.isEmpty()){
            // Names are joined in map iteration order with a full-width comma.
            String goodsCode = taxClassCodes.values().stream()
                    .map(v -> v.getLocaleString("name").toString())
                    .collect(Collectors.joining("，"));
            invoiceEntryBO.setInvoiceAllTaxCode(goodsCode);
        }
        //复制开票时间
        invoiceEntryBO.setBillCreateTime(invoiceVO.getBillCreateTime());
        //复制查验结果信息
        this.copyVerifyResult(invoiceEntryBO, invoiceVO);
        // Must be set before the lines are built, since the line builder copies this currency for
        // proforma types.
        if (this.proformaInvoiceTypes.contains(invoiceVO.getInvoiceType())){
            invoiceEntryBO.setInvoiceCurrencyId(invoiceVO.getCurrencyId());
        } else {
            //本位币
            invoiceEntryBO.setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        }
        
        //是否可抵扣
        if(StringUtils.isNotEmpty(invoiceVO.getCanBeDeduction())) {
            // canBeDeduction wins when non-empty; only "1" means true. deductionFlag is used only
            // when it is empty; with neither, the result is false.
            if(StringUtils.equals(invoiceVO.getCanBeDeduction(), "1")) {
                invoiceEntryBO.setCanBeDeduction(true);
            }
            else {
                invoiceEntryBO.setCanBeDeduction(false);
            }
        }
        else if(StringUtils.isNotEmpty(invoiceVO.getDeductionFlag())) {
            // Same "1" rule applied to the fallback flag.
            if(StringUtils.equals(invoiceVO.getDeductionFlag(), "1")) {
                invoiceEntryBO.setCanBeDeduction(true);
            }
            else {
                invoiceEntryBO.setCanBeDeduction(false);
            }
        }
        else {
            // Both sources empty gives false rather than leaving the field unset.
            invoiceEntryBO.setCanBeDeduction(false);
        }
        // Supplement and expense-item mapping flags come from inherited methods, not from the VO.
        invoiceEntryBO.setSupplement(isSupplement());
        invoiceEntryBO.setMapExpenseItem(isMapExpenseItem());
        invoiceEntryBO.setUploadSeq(invoiceVO.getUploadSeq());
        invoiceEntryBO.setPassengerName(invoiceVO.getPassengerName());
        //证件号码后4位
        String customerId = invoiceVO.getCustomerIdentityNum();
        // Identity number falls back to the card number when the customer id is empty.
        if(StringUtils.isEmpty(customerId)) {
            customerId = invoiceVO.getCardNumber();
        }
        // Only the last four characters are kept behind "****": "110101199001011234" gives
        // "****1234", "12" gives "****12", blank gives "".
        StringBuilder sbCustomerId = new StringBuilder();
        if (StringUtils.isNotBlank(customerId)){
            // Clamping at 0 handles values shorter than four characters.
            int startIndex = customerId.length() - 4;
            if (startIndex < 0){
                startIndex = 0;
            }
            customerId = customerId.substring(startIndex);
            // The mask prefix is always four asterisks, whatever the original length.
            sbCustomerId.append("****");
            sbCustomerId.append(customerId);
        }
        // Always set, as "" when no identity value exists.
        invoiceEntryBO.setCustomerIDNumber(sbCustomerId.toString());

        // 发票红蓝色
        String type = invoiceVO.getType();
        // A null type leaves the BO's red/blue field at its existing value.
        if(type != null) {
            invoiceEntryBO.setRed(type);
        }

        // 国内外发票类型
        Integer internationalFlag = invoiceVO.getInternationalFlag();
        // The flag is turned into a region through the BO's own mapping; a null flag is passed
        // through to it.
        invoiceEntryBO.setRegion(invoiceEntryBO.getRegionByFlag(internationalFlag));

        // 如果 xbrl 链接不为空则设置为isXbrl为true
        String xbrlUrl = invoiceVO.getXbrlUrl();
        // Only a non-blank URL sets the flag; otherwise it is left at its default.
        if(xbrlUrl != null && xbrlUrl.trim().length() > 0) {
            invoiceEntryBO.setXbrl(true);
        }
        // Travel date, place, fuel surcharge, buyer address and endorsement are copied without
        // defaults.
        invoiceEntryBO.setTravelDate(invoiceVO.getTravelDate());

        invoiceEntryBO.setCity(invoiceVO.getPlace());
        //设置燃油附加费
        invoiceEntryBO.setFuelSurcharge(invoiceVO.getFuelSurcharge());
        invoiceEntryBO.setBuyerAddressPhone(invoiceVO.getBuyerAddressPhone());
        invoiceEntryBO.setEndorsement(invoiceVO.getEndorsement());

        // First taken from the text field, where only "1" counts.
        invoiceEntryBO
                .setBlockChain("1".equals(invoiceVO.getBlockChain()) ? "1" : "0");

        // When isEnableXhInvoiceCloud is false, the boolean field replaces the text-based value,
        // so the text field only decides the result when that switch is on.
        if (!KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()){
            invoiceEntryBO
                    .setBlockChain(invoiceVO.isBlockchain() ? "1" : "0");
        }

        // Header-level spec, unit, quantity and price come from the first line only; with no lines
        // they stay unset.
        invoiceEntryBO.setInvoiceItemEqual(invoiceVO.isInvoiceItemEqual());
        // CollectionUtils.isNotEmpty guards items.get(0) against an empty list.
        if (CollectionUtils.isNotEmpty(items)){
            InvoiceItemVO invoiceItemVO = items.get(0);
            invoiceEntryBO.setSpecModel_h(invoiceItemVO.getSpecModel());
            invoiceEntryBO.setUnit_h(invoiceItemVO.getUnit());
            invoiceEntryBO.setNum_h(invoiceItemVO.getNum());
            invoiceEntryBO.setUnitPrice_h(invoiceItemVO.getUnitPrice());
        }
        // The header is returned complete, and generateInvoice then builds the lines from it.
        return invoiceEntryBO;
    }

    /**
     * Formats a fractional rate as whole percent text: 0.06 → "6.0%" → "6"; 0.065 → "6.5%" →
     * "6.5"; 1 → "100.0%" → "100". Null is treated as zero and gives "0".
     */
    private static String format(BigDecimal decimal) {
        // The percent instance multiplies by 100 and appends "%", using the default locale.
        NumberFormat df = DecimalFormat.getPercentInstance();
        // Raising the minimum to 1 also raises the maximum to 1, so one decimal place is always
        // shown before stripping.
        df.setMinimumFractionDigits(1);
        String format = df.format(decimal == null ? BigDecimal.ZERO : decimal);
        // Removes a trailing ".0%" or a plain "%", so "6.5%" keeps its ".5".
        return format.replaceAll("\\.*0*%", "");
    }


    /***
     * 复制查验结果信息
     */
    protected void copyVerifyResult(InvoiceEntryBO invoiceEntryBO, InvoiceVO invoiceVO) {
        // Defaults: sequence number "2" (no sequence result), buyer-name and buyer-tax-number
        // checks "1" (passed). These defaults hold when the VO has no verification results.
        String isSequenceNum = "2";
        String isPassVerifyBuyerName = "1";
        String isPassVerifyBuyerTaxNo = "1";
        //判断是否为增值税发票
        Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
        // VAT types get "1" or "0" from the person flag; other types get a single space.
        if(vatInvoice.contains(invoiceVO.getInvoiceType())){
            invoiceEntryBO.setPersonalInvoice(invoiceVO.isPersonFlag() ? "1" : "0");
        }else {
            // A space rather than "" marks the personal-invoice field as not applicable.
            invoiceEntryBO.setPersonalInvoice(" ");
        }
        // Results are keyed by their key; with duplicate keys the first result is kept.
        List<VerifyResultInfo> verifyResults = invoiceVO.getVerifyResult();
        if(verifyResults != null && !verifyResults.isEmpty()){
            // A null key would be accepted by the map but never matches the lookups below.
            Map<String, VerifyResultInfo> map = verifyResults.stream()
                    .collect(Collectors.toMap(v -> v.getKey(), v -> v, (oldInfo, newInfo) -> oldInfo));
            // A "sequenceNum" entry sets "1" and copies its message; its absence sets "2".
            VerifyResultInfo verifySequenceResultInfo = map.get("sequenceNum");
            if (verifySequenceResultInfo != null){
                isSequenceNum = "1";
                invoiceEntryBO.setSequenceNumInfo(StringUtils.defaultIfBlank(verifySequenceResultInfo.getMsg(), ""));
            }else{
                isSequenceNum = "2";
            }
            // The presence of a buyer-name entry means the check failed ("0"); its absence means
            // it passed ("1").
            VerifyResultInfo verifyBuyerNameResultInfo = map.get("verifyBuyerName");
            if (verifyBuyerNameResultInfo != null){
                isPassVerifyBuyerName = "0";
            }else{
                isPassVerifyBuyerName = "1";
            }
            // Same presence-means-failure rule for the buyer tax number.
            VerifyResultInfo verifyBuyerTaxNoResultInfo = map.get("verifyBuyerTaxNo");
            if (verifyBuyerTaxNoResultInfo != null){
                isPassVerifyBuyerTaxNo = "0";
            }else{
                isPassVerifyBuyerTaxNo = "1";
            }
        }
        //仅增值税发票需要验证购买方信息
        if(!vatInvoice.contains(invoiceVO.getInvoiceType())){
            // Non-VAT invoices clear both buyer check results to "", overriding anything set
            // above.
            isPassVerifyBuyerName = "";
            isPassVerifyBuyerTaxNo = "";
        }

        //个人票不设置购买方名称和税号的校验结果
        if(!invoiceVO.isPersonFlag()){
            // Personal invoices leave both buyer check fields unset.
            invoiceEntryBO.setPassVerifyBuyerName(isPassVerifyBuyerName);
            invoiceEntryBO.setPassVerifyBuyerTaxNo(isPassVerifyBuyerTaxNo);
        }
        // Sequence result is always set, whatever the type or person flag.
        invoiceEntryBO.setSequenceNum(isSequenceNum);
    }


    /**
     * Asks the ORM for a batch of length long ids for the entity; length 0 returns an empty array,
     * so the loops in process() do nothing.
     */
    private long[] createEntryIds(String entryName, int length){
        // A new ORM instance is created for each call.
        return ORM.create().genLongIds(entryName, length);
    }

    /**
     * 转换百分比税率为解析后税率(字符串为税率，百分数为百分比)
     */
    private String formatDecimalStr(String taxRateStr) {
        // Empty or null input is returned unchanged, so an empty rate slot adds itself as is to
        // the rate set.
        if(StringUtils.isEmpty(taxRateStr)) return taxRateStr;
        // Text ending in "%" is already a percent and is only normalized; other text is read as a
        // fraction and multiplied by 100.
        String formatStr = taxRateStr;
        BigDecimal taxRate = BigDecimal.ZERO;
        // 检查是否有值
        if(StringUtils.isNotEmpty(formatStr)) {
            //如果包含“%”,去掉%
            if(formatStr.endsWith("%")) {
                // Removes every "%", then parses: "6%" gives "6", "13.00%" gives "13". Non-numeric
                // text here throws, and the caller's catch handles it.
                formatStr = formatStr.replace("%", "");
                // stripTrailingZeros followed by toPlainString keeps "10" as "10", not "1E+1".
                return new BigDecimal(formatStr).stripTrailingZeros().toPlainString();
            }
            // Unparseable fractions become 0, so "abc" yields "0" instead of an error.
            try {
                taxRate = new BigDecimal(formatStr);
            }
            catch(Exception ex) {
                taxRate = BigDecimal.ZERO;
            }

        }
        // Fraction to percent: "0.06" → 6.00 → "6"; "0.065" → "6.5".
        String taxRatePlainStr = taxRate.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
        //最终返回成百分比(0.06->6)
        return taxRatePlainStr;
    }

    // 空实现，币种取自发票配置或发票本身
    @Deprecated
    @SdkDeprecated
    public void setInvoiceCurrencyId(long invoiceCurrencyId) {}
}
