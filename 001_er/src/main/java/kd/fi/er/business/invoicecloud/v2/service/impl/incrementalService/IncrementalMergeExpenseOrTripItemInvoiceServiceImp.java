/*
 * Merges a newly picked invoice's expense entry into an expense entry row the user already
 * selected, and writes every result onto the new entry's BO. process takes the first
 * ExpenseEntryBO and the first selected row from the shared InvoiceContext. It converts the row
 * with changeVOToBO and then picks one of three rules by the row's itemfrom value. Invoice-cloud
 * rows are merged field by field in executeMerge. Trip-business rows only get the invoice code and
 * number joined. Any other row lends its expense item, seat grades and offset through
 * executeMergeNull. The model, and the trip flag where it applies, must be set before process
 * runs, because changeVOToBO reads the model and picks field names by the flag.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 支持行程合并 和 单据行分录合并 的合并逻辑
 */
public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp extends IncrementalServiceI {
    private static final Log logger = LogFactory.getLog(IncrementalMergeExpenseOrTripItemInvoiceServiceImp.class);


    /**
     * @param model     视图模型
     * @param isTripItem 当前合并的类型是否为行程
     */
    @Deprecated
    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model, boolean isTripItem) {
        // Sets the trip flag so that changeVOToBO reads the special-invoice flag from isvactax
        // instead of is_special_invoice. The currency id is copied once from the invoice config
        // when the object is built.
        super(invoiceContext);
        setModel(model);
        setTripItem(isTripItem);
        setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
    }

    /**
     * @param model     视图模型
     */
    @SdkDeprecated
    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model) {
        // Leaves the trip flag at its default of false, so the special-invoice flag is read from
        // is_special_invoice.
        super(invoiceContext);
        setModel(model);
        setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());

    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // An empty list means no invoice was picked, so nothing is merged.
        if (expenseEntryBOs.size() < 1) {
            // 未勾选发票
            return;
        }
        // Only the first picked entry is merged; any further entries in the list are not touched
        // here.
        ExpenseEntryBO newExpEntryBo = expenseEntryBOs.get(0);
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        // With no selected row there is nothing to merge into, and the new BO stays as it came.
        if(selectItem!=null&&!selectItem.isEmpty()){
            DynamicObject oldExpenseEntry = selectItem.get(0);
            if (oldExpenseEntry == null) {
                // 无合并对象
                return;
            }
            // The old row is converted before its source is checked, so the model must be set for
            // every branch, even though executeMergeNull reads the raw row instead.
            ExpenseEntryBO oldExpEntryBo = changeVOToBO(oldExpenseEntry);

            if(newExpEntryBo.getSeatGrades() != null){
                logger.info("座位等级： {}",SerializationUtils.toJsonString(newExpEntryBo.getSeatGrades()));
            }

            // The itemfrom value of the old row, not of the new entry, decides which merge rule
            // applies.
            String itermFrom = oldExpenseEntry.getString("itemfrom");
            if (ItemFrom.InvoiceCloud.equalsFrom(itermFrom)) {
                //被合并发票的费用录入-来源-当前值为生成来源，合并规则；
                executeMerge(newExpEntryBo, oldExpEntryBo);
            } else if (ItemFrom.TripBusiness.equalsFrom(itermFrom)) {
                //被合并发票的费用录入-来源-当前值为差旅申请，合并规则；
                executeMergeTripBusiness(newExpEntryBo, oldExpEntryBo);
            } else {
                //合并行中“单据行费用录入”为空,合并规则；
                executeMergeNull(newExpEntryBo, oldExpenseEntry);
            }
        }
    }


    /**
     * DynamicObject-->ExpenseEntryBO
     *
     * @param oldItem 存量费用录入
     * @return ExpenseEntryBO
     */
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem) {
        // Builds a BO from a stored row so that executeMerge can compare the two entries field by
        // field. Optional fields fall back to other property names when the row type lacks them.
        ExpenseEntryBO expenseEntry = new ExpenseEntryBO();
        expenseEntry.setEntryId(oldItem.getLong("id"));

        expenseEntry.setInvoiceType(oldItem.getString("invoicetypeitem"));

        Boolean oldItemOffset = oldItem.getBoolean("offset");
        expenseEntry.setIsOffset(oldItemOffset);
        DynamicObject expenseItem = oldItem.getDynamicObject("expenseitem");
        // When the row has an expense item, its offset flag comes from getItemOffset. When it has
        // none, the flag is false.
        if (expenseItem != null) {
            Boolean expenseItemOffset = getItemOffset(expenseItem);
            if (expenseItemOffset != null) {
                expenseEntry.setExpenseItemIsOffset(expenseItemOffset);
            }
        } else {
            expenseEntry.setExpenseItemIsOffset(false);
        }
        // The flag stays null when no invoice heads map to this row. executeMerge uses that null
        // to choose between its two offset rules.
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(getModel().getDataEntity(true), (Long) oldItem.getPkValue());
        Boolean isInvoiceOffset = CollectionUtils.isEmpty(invoiceHeadIds) ? null :
                InvoiceOffsetUtils.isInvoiceOffset(getModel(), invoiceHeadIds);
        expenseEntry.setInvoiceIsOffset(isInvoiceOffset);
        // The trip flag picks the property name of the special-invoice flag.
        expenseEntry.setIsSpecialInvoice(oldItem.getBoolean(isTripItem() ? "isvactax" : "is_special_invoice"));
        expenseEntry.setOffsetAmount(oldItem.getBigDecimal("deductibletax"));
        expenseEntry.setItemInOutAmount(oldItem.getBigDecimal("iteminoutamount"));
        //发生日期 特殊处理
        if (oldItem.getDynamicObjectType().getProperty("happendate") != null) {
            expenseEntry.setHappenDate(oldItem.getDate("happendate"));
        } else {//默认当前时间
            expenseEntry.setHappenDate(new Date());
        }
        //合计金额（含税）
        if (oldItem.getDynamicObjectType().getProperty("expenseamount") != null) {
            expenseEntry.setTotalAmount(oldItem.getBigDecimal("expenseamount"));
        } else if (oldItem.getDynamicObjectType().getProperty("orientryamount") != null) {
            expenseEntry.setTotalAmount(oldItem.getBigDecimal("orientryamount"));
        }

        expenseEntry.setAirportConstructionFee(oldItem.getBigDecimal("airportconstructionfee"));
        // The row stores the rate as a percent and the BO as a fraction, so 13 becomes 0.13.
        // Dividing by 100 always ends, so divide needs no scale.
        expenseEntry.setTaxRate(oldItem.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
        expenseEntry.setTaxAmount(oldItem.getBigDecimal("taxamount"));

        DynamicObject taxClassCode = oldItem.getDynamicObject("taxclasscode");
        if (taxClassCode != null) {
            expenseEntry.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }

        expenseEntry.setInvoiceCodeUnion(oldItem.getString("invoicelink"));
        expenseEntry.setInvoiceNoUnion(oldItem.getString("invoiceno_entry"));
        if (oldItem.getDynamicObjectType().getProperty("expensegoodsname") != null) {
            expenseEntry.setGoodName(oldItem.getString("expensegoodsname"));
        }

        //备注 特殊处理
        if (oldItem.getDynamicObjectType().getProperty("comment") != null) {
            expenseEntry.setRemark(oldItem.getString("comment"));
        } else if (oldItem.getDynamicObjectType().getProperty("remark") != null) {
            expenseEntry.setRemark(oldItem.getString("remark"));
        }
        //费用项目金额和类型特殊处理
        if (oldItem.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldItem.getDynamicObject("expenseitem");
            if (item != null) {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                if (attributeProp != null) {
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldItem.getDynamicObjectCollection("mulseatgrade");
                    // Each seat grade's base data name is collected. Duplicate names collapse into
                    // one entry in the set.
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                    if (StringUtils.equals(attribute, "2")) {
                        seatGrades.put("2", seat);
                    } else if (StringUtils.equals(attribute, "4")) {
                        seatGrades.put("4", seat);
                    }
                    expenseEntry.setSeatGrades(seatGrades);
                }
                expenseEntry.setExpenseItemId((Long) item.getPkValue());
            } else {
                logger.info("expenseitem is null");
            }
        }


        return expenseEntry;
    }

    /**
     * 执行合并
     *
     * @param newEntryBo 合并发票的费用录入
     * @param oldEntryBo 被合发票的费用录入
     */
    public void executeMerge(ExpenseEntryBO newEntryBo, ExpenseEntryBO oldEntryBo) {

        // The merged BO takes the old row's entry id, so the result identifies the existing row
        // rather than a new one.
        newEntryBo.setEntryId(oldEntryBo.getEntryId());

        //发生日期-被合并发票值为“空”，则取合并发票“发生日期”；被合并发票，“发生日期”有值，则取被合并发票“发生日期”
        Date oldDate = oldEntryBo.getHappenDate();
        // The old date is kept when present; otherwise the new entry's date stays.
        if (oldDate != null) {
            //被合发票的发生日期
            newEntryBo.setHappenDate(oldEntryBo.getHappenDate());
        }
        //费用项目-被合发票的取值
        if (oldEntryBo.getExpenseItemId() != null) {
            newEntryBo.setExpenseItemId(oldEntryBo.getExpenseItemId());
        }
        // The tax class is copied even when the old value is null, which clears the new one.
        newEntryBo.setTaxClassCodeId(oldEntryBo.getTaxClassCodeId());

        //货物名称：被合并发票为“空”，取合并发票的“货物名称”；被合并发票有值，则取被合并发票“货物名称”；
        String oldGoodName = oldEntryBo.getGoodName();
        if (oldGoodName != null) {
            newEntryBo.setGoodName(oldEntryBo.getGoodName());
        }
        //3.备注：被合并发票取备注，合并发票取备注，两个备注都不为空时候，合并后显示“被合并发票的备注,合并发票的备注；
        String oldRemark = oldEntryBo.getRemark();
        String newRemark = newEntryBo.getRemark();
        // Old remark "A" and new remark "B" give "A,B". A blank old remark leaves the new remark
        // unchanged.
        if (StringUtils.isNotBlank(oldRemark)) {
            if (StringUtils.isNotBlank(newRemark)) {
                newEntryBo.setRemark(oldRemark + "," + newRemark);
            } else {
                newEntryBo.setRemark(oldRemark);
            }
        }
        //民航发展基金-被合并发票有值时，与合并发票的民航发展基金相加
        BigDecimal oldAirPort = oldEntryBo.getAirportConstructionFee();
        // The fees are summed. A null new fee takes the old fee, and a null old fee keeps the new
        // one.
        if (oldAirPort != null) {
            BigDecimal newAirPort = newEntryBo.getAirportConstructionFee();
            if (newAirPort != null) {
                newEntryBo.setAirportConstructionFee(newAirPort.add(oldAirPort));
            } else {
                newEntryBo.setAirportConstructionFee(oldAirPort);
            }
        }

        //7.发票代码-被合并发票、合并发票有值,按照顺序，被合并发票的值,合并发票的值；被合并发票无值的情况，则显示合并发票的值，被合并发票有值，合并发票无值的情况，则显示被合并发票的值
        String oldInvocieLink = oldEntryBo.getInvoiceCodeUnion();
        // Codes are joined old first, so "C1" and "C2" give "C1,C2". Blank values are skipped
        // rather than joined.
        if (StringUtils.isNotBlank(oldInvocieLink)) {
            String newInvocieLink = newEntryBo.getInvoiceCodeUnion();
            if (StringUtils.isNotBlank(newInvocieLink)) {
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink + "," + newInvocieLink);
            } else {
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink);
            }

        }
        //8.发票号码-被合并发票、合并发票有值,按照顺序，被合并发票的值,合并发票的值；被合并发票无值的情况，则显示合并发票的值，被合并发票有值，合并发票无值的情况，则显示被合并发票的值
        String oldInvoiceNo = oldEntryBo.getInvoiceNoUnion();
        if (StringUtils.isNotBlank(oldInvoiceNo)) {
            String newInvoiceNo = newEntryBo.getInvoiceNoUnion();
            if (StringUtils.isNotBlank(newInvoiceNo)) {
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo + "," + newInvoiceNo);
            } else {
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo);
            }
        }

        //9.税率-被合并发票、合并发票的税率不一样的时候，合并后发票的税率，则显示为0；被合并发票、合并发票的税率一样的时候显示该税率
        BigDecimal oldTaxRate = oldEntryBo.getTaxRate();
        // Rates 0.13 and 0.09 give 0. Equal rates, or a null on either side, keep the new rate.
        if (oldTaxRate != null) {
            BigDecimal newTaxRate = newEntryBo.getTaxRate();
            if (newTaxRate != null) {
                if (newTaxRate.compareTo(oldTaxRate) != 0) {
                    newEntryBo.setTaxRate(BigDecimal.ZERO);
                }
            }

        }

        //10.税额-被合并发票取税额，合并发票取税额，两个税额相加；两个金额都为空的时候，则不默认带入默认值
        BigDecimal oldTaxAmount = oldEntryBo.getTaxAmount();
        // The tax amounts are summed, with a null on one side taking the other value.
        if (oldTaxAmount != null) {
            //合并发票
            BigDecimal newTaxAmount = newEntryBo.getTaxAmount();
            if (newTaxAmount != null) {
                newEntryBo.setTaxAmount(newTaxAmount.add(oldTaxAmount));
            } else {
                newEntryBo.setTaxAmount(oldTaxAmount);
            }
        }

        //11.合计金额（含税）-被合并发票取合计金额，合并发票取合计金额，两个合计金额相加
        BigDecimal oldTotalAmount = oldEntryBo.getTotalAmount();
        if (oldTotalAmount != null) {
            //合并发票
            BigDecimal newTotalAmount = newEntryBo.getTotalAmount();
            if (newTotalAmount != null) {
                newEntryBo.setTotalAmount(newTotalAmount.add(oldTotalAmount));
            } else {
                newEntryBo.setTotalAmount(oldTotalAmount);
            }
        }
        //12.合计金额（不含税）-合并后的合计金额-合并后的合计税额
        newEntryBo.setNotIncludeTaxAmount(newEntryBo.getTotalAmount().subtract(newEntryBo.getTaxAmount()));

        //13.发票类型-被合并发票、合并发票的发票类型不一样的时候，合并后发票的发票类型，则显示为“空”；被合并发票、合并发票的发票类型一样的时候显示该值
        String oldInvoiceType = oldEntryBo.getInvoiceType();
        String newInvoiceType = newEntryBo.getInvoiceType();
        // Two different types, or one null type, set the merged type to the NULL enum value.
        if (!StringUtils.equals(oldInvoiceType, newInvoiceType)) {
            newEntryBo.setInvoiceType(InvoiceTypeEnum.NULL.getValue());
        }


        //费用项目抵扣为"是"，且行发票抵扣为"是"
        Boolean isOffset;
        // If the old row has no linked invoices, the row's own offset flag is combined with the
        // new invoice's flag. Otherwise the old expense item must allow offset and at least one
        // side's invoices must be offset.
        if (oldEntryBo.getInvoiceIsOffset() == null) {
            isOffset = oldEntryBo.getIsOffset() && newEntryBo.getInvoiceIsOffset();
        } else {
            isOffset = oldEntryBo.getExpenseItemIsOffset()
                    && (oldEntryBo.getInvoiceIsOffset() || newEntryBo.getInvoiceIsOffset());
        }
        if (isOffset != null) {
            // The organisation offset switch in the invoice config can turn off a merged offset of
            // true.
            boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
            newEntryBo.setIsOffset(isOffset && orgOffset);
        }

        //抵扣金额-当“是否抵扣”为“是”的时候，被合并发票取抵扣金额，合并发票取抵扣金额，两个抵扣金额相加
        BigDecimal offsetAmount = BigDecimal.ZERO;
        // Offset amounts are added only when offset applies; otherwise the amount becomes zero.
        // For example, new 5 plus old 3 gives 8, and a tax of 20 then gives an in/out amount of
        // 12.
        if (isOffset != null && isOffset && invoiceContext.getInvoiceConfig().isOrgOffset()) {
            offsetAmount = newEntryBo.getOffsetAmount().add(oldEntryBo.getOffsetAmount());
        }
        newEntryBo.setOffsetAmount(offsetAmount);
        //进出项金额
        BigDecimal inOutAmount = newEntryBo.getTaxAmount().subtract(offsetAmount);
        newEntryBo.setItemInOutAmount(inOutAmount);

        //是否专票-是:是 否：否
        Boolean oldIsSpecial = oldEntryBo.getIsSpecialInvoice();
        Boolean newIsSpecial = newEntryBo.getIsSpecialInvoice();
        // The result is special only when both sides are true. A null on either side counts as
        // false.
        Boolean isSpecial = false;
        if (oldIsSpecial != null && newIsSpecial != null) {
            isSpecial = oldIsSpecial && newIsSpecial;
        }
        newEntryBo.setIsSpecialInvoice(isSpecial);

        Map<String, Set<String>> oldSeatGrades = oldEntryBo.getSeatGrades();
        // Old seat grade names under keys "2" and "4" are added into the new BO's own map in
        // place. If the new map is empty, the old map object is used as it is.
        if(oldSeatGrades != null && !oldSeatGrades.isEmpty()){
            Map<String, Set<String>> newSeatGrades = newEntryBo.getSeatGrades();
            Set<String> air = oldSeatGrades.get("2");
            Set<String> train = oldSeatGrades.get("4");
            if(newSeatGrades != null && !newSeatGrades.isEmpty()){
                if(air != null){
                    newSeatGrades.computeIfAbsent("2", k -> new HashSet<>()).addAll(air);
                }
                if(train != null){
                    newSeatGrades.computeIfAbsent("4", k -> new HashSet<>()).addAll(train);
                }

            }else{
                newEntryBo.setSeatGrades(oldSeatGrades);
            }

        }

    }

    /***
     * 合并行中“单据行费用录入”为空
     */
    private void executeMergeNull(ExpenseEntryBO newEntryBo, DynamicObject oldEntry) {
        if(newEntryBo.getSeatGrades() != null){
            logger.info("座位等级： {}",SerializationUtils.toJsonString(newEntryBo.getSeatGrades()));
        }
        // If the row type has no expenseitem property, the new BO is left unchanged.
        if (oldEntry.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldEntry.getDynamicObject("expenseitem");
            if (item != null) {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                if (attributeProp != null) {
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldEntry.getDynamicObjectCollection("mulseatgrade");
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    // Old seat names are added into the new BO's existing set under the item's
                    // attribute key, which must be "2" or "4". A map or set is created when it is
                    // missing.
                    Map<String, Set<String>> seatGrades = newEntryBo.getSeatGrades();
                    if (seatGrades == null){
                        seatGrades = Maps.newHashMapWithExpectedSize(2);
                    }
                    if (StringUtils.equals(attribute, "2") || StringUtils.equals(attribute, "4")) {
                        Set<String> seatSet = seatGrades.get(attribute) == null ? new HashSet<String >(4)  : seatGrades.get(attribute) ;
                        seatSet.addAll(seat);
                        seatGrades.put(attribute, seatSet);
                    }
                    logger.info("座位等级： {}",SerializationUtils.toJsonString(seatGrades));
                    newEntryBo.setSeatGrades(seatGrades);
                }
            }
            //费用项目-被合发票的取值
            if (item != null) {
                newEntryBo.setExpenseItemId((Long) item.getPkValue());
            }
            if (item != null) {
                boolean itemOffset = getItemOffset(item);
                Boolean invoiceIsOffset = newEntryBo.getInvoiceIsOffset();
                // Offset requires that the item allows it, the new invoice is offset and the
                // organisation switch is on.
                newEntryBo.setIsOffset(itemOffset && invoiceIsOffset && invoiceContext.getInvoiceConfig().isOrgOffset());
            }
            //抵扣金额-当“是否抵扣”为“是”的时候，取合并发票各发票行的抵扣金额之和
            BigDecimal offsetAmount = BigDecimal.ZERO;
            // The offset amount is the sum of the offset amounts on the new entry's invoice lines.
            // An empty line list leaves it at zero.
            if (newEntryBo.getIsOffset()) {
                //合并发票
                List<InvoiceItemEntryBO> invoiceItemEntryVOs = newEntryBo.getInvoiceItemEntryVOs();
                Optional<BigDecimal> offsetAmountSum = invoiceItemEntryVOs.stream().map(invoiceItem -> invoiceItem.getOffsetAmount()).reduce(BigDecimal::add);
                if (offsetAmountSum.isPresent()) {
                    offsetAmount = offsetAmountSum.get();
                }
            }
            newEntryBo.setOffsetAmount(offsetAmount);
            //进出项金额
            newEntryBo.setItemInOutAmount(newEntryBo.getTaxAmount().subtract(offsetAmount));

        }
    }

    /**
     * 执行合并-被合并发票的费用录入-来源-当前值为差旅申请
     *
     * @param newExpEntryBo 合并发票的费用录入
     * @param oldExpEntryBo 被合发票的费用录入
     */
    private void executeMergeTripBusiness(ExpenseEntryBO newExpEntryBo, ExpenseEntryBO oldExpEntryBo) {
        // 合并发票代码和发票号码，并标记来源为差旅申请
        String oldInvoiceCode = oldExpEntryBo.getInvoiceCodeUnion();
        String oldInvoiceNo = oldExpEntryBo.getInvoiceNoUnion();

        String newInvoiceCode = newExpEntryBo.getInvoiceCodeUnion();
        String newInvoiceNo = newExpEntryBo.getInvoiceNoUnion();

        // isNotEmpty is used here, so a code of only spaces still gets joined. executeMerge uses
        // isNotBlank, which skips such a code.
        if (StringUtils.isNotEmpty(oldInvoiceCode)) {
            String invoiceCode = StringUtils.isNotEmpty(newInvoiceCode) ? oldInvoiceCode + "," + newInvoiceCode : oldInvoiceCode;
            newExpEntryBo.setInvoiceCodeUnion(invoiceCode);
        }

        if (StringUtils.isNotEmpty(oldInvoiceNo)) {
            String invoiceNo = StringUtils.isNotEmpty(newInvoiceNo) ? oldInvoiceNo + "," + newInvoiceNo : oldInvoiceNo;
            newExpEntryBo.setInvoiceNoUnion(invoiceNo);
        }

        newExpEntryBo.setItemFrom(ItemFrom.TripBusiness.getValue());

    }

    /**
     * A null item counts as not offset. Items whose type has an attribute property keep the flag
     * in isoffset, and all others keep it in offset.
     */
    boolean getItemOffset(DynamicObject item) {
        if (item == null) {
            return false;
        }
        DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
        if (attributeProp != null) {
            return item.getBoolean("isoffset");
        }
        return item.getBoolean("offset");
    }

}
