/*
 * Turns the invoices in the shared invoice context into merged expense header rows, one row per
 * invoice currency, each built from every invoice line of that currency. process groups the
 * invoices by currency and flattens their lines. It takes the expense item from the first selected
 * row, or else from the first line, and passes the lines to genExpenseEntryBOByInvoiceItemBO,
 * which fills in the row's date, amounts, tax rate, invoice numbers, type, trip cities and seat
 * grades. The lines are then pointed at the new row, the row is appended to the context's expense
 * entries, and updateLinkDetail runs once after every currency is done. A non-zero entry id given
 * to the constructor becomes the id of each row; zero makes each row get a freshly generated id.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 全部明细行合并为一行。分组标准：币种 费用项目
 *
 */

public class MergeInvoicesInOneServiceImpl extends MergeInvoiceService {

    /**
     * 明细分录标识（挂载tripentryid还是expenseentryid）
     */
    private long expenseOrTripItemEntryId;

    /**
     * Reads the use-expense-date flag from the context's invoice config, so the head business date
     * can be used as the happen date when the config also selects the head value.
     */
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        this.setModel(model);
        this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * todo 暂用于兼容历史代码 慎用
     * @param invoiceContext
     * @param model
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        // The entity name is not used; an id of 0 makes genExpenseEntryBOByInvoiceItemBO generate
        // a new entry id for every row.
        super(invoiceContext);
        this.expenseOrTripItemEntryId = 0;
        this.setModel(model);
        this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * todo 暂时兼容以前代码，不建议使用
     * @param invoiceContext
     * @param expenseOrTripItemEntryId
     * @param model
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model, boolean useExpenseDate) {
        // Same as the main constructor, except that the use-expense-date flag is taken from the
        // caller instead of the invoice config.
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        this.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }

    /**
     * todo 暂时兼容以前代码，不建议使用
     * @param invoiceContext
     * @param model
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean useExpenseDate) {
        // Combines the two deprecated variants: the entry id is 0 and the use-expense-date flag
        // comes from the caller.
        super(invoiceContext);
        this.expenseOrTripItemEntryId = 0;
        this.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no invoices this returns before updateLinkDetail, so no expense row is added and
        // nothing is linked.
        if(invoiceEntryBOs.isEmpty()){
            return;
        }
        //按币种分组
        Map<Long, List<InvoiceEntryBO>> invoiceGroupByCurrency = invoiceEntryBOs.stream().collect(Collectors.groupingBy(bo -> bo.getInvoiceCurrencyId()));
        // Only the first selected row is consulted for an expense item; later selections are
        // ignored.
        DynamicObject selectItem = null;
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        if (selectItems != null && !selectItems.isEmpty()) {
            selectItem = selectItems.get(0);
        }
        for (Map.Entry<Long, List<InvoiceEntryBO>> sameCurrencyInvoiceEntry : invoiceGroupByCurrency.entrySet()) {
            List<InvoiceEntryBO> invoiceEntryList = sameCurrencyInvoiceEntry.getValue();
            // Each currency group must yield at least one line, because both the fallback item id
            // and the row currency are read from the first line.
            List<InvoiceItemEntryBO> invoiceItemEntryBOs =  invoiceEntryList.stream()
                            .map(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs())
                            .flatMap(invoiceEntry -> invoiceEntry.stream())
                            .collect(Collectors.toList());
            // Goods code and invoice type are left blank in the key, so the expense item is the
            // only grouping value that varies.
            GroupKey groupKey = new GroupKey();
            groupKey.setGoodCode("");
            groupKey.setInvoiceType("");
            //判断外层是否选择费用项目
            Long itemId = null;
            if (selectItem != null) {
                DynamicObject expenseitem = selectItem.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    itemId = (Long)expenseitem.getPkValue();
                }
            }
            // An item chosen on the selected row takes priority; for example, a selected item 1001
            // wins over line items 2002 and 3003, and with no selection the first line's item is
            // used, or 0 if that is null.
            if (itemId == null) {
                groupKey.setItemId(ObjectUtils.defaultIfNull(invoiceItemEntryBOs.get(0).getExpenseItemId(), 0L));
            } else {
                groupKey.setItemId(ObjectUtils.defaultIfNull(itemId, 0L));
            }
            ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItemEntryBOs);
            //发票明细行引用对应的费用头行
            invoiceItemEntryBOs.forEach(invoiceItemBO -> {
                // 剔除下金额为0的发票明细引用费用头行数据
                if(invoiceItemBO.getInvoiceEntryBO().getTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                    // Lines whose invoice total is zero stay unlinked, but they were already
                    // counted in the row's amounts, invoice numbers and tax rates.
                    invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
                }
            });
            // The row is appended before updateLinkDetail runs, so the linking step sees every row
            // for every currency.
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }
        updateLinkDetail();
    }

    /**
     * 将全部发票明细合并生成一条费用头行
     * @param groupedInvoiceItemEntryBOs
     */
    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Invoices are de-duplicated because several lines can share one invoice; header-level
        // sums such as the airport fee and the key_31 totals then count each invoice only once.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        long expenseEntryId;
        // A caller-supplied id is reused as is, so with several currencies each row carries that
        // same id.
        if (expenseOrTripItemEntryId == 0) {
            expenseEntryId = ORM.create().genLongId(invoiceContext.getView().getEntityId());
        } else {
            expenseEntryId = expenseOrTripItemEntryId;
        }
        expenseEntryBO.setEntryId(expenseEntryId);
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        //根据费用日期配置取对应值
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            // The head bizdate is used only when the config selects the head value and the
            // use-expense-date flag is set; otherwise getEarliestDate picks the earliest date
            // across the lines.
            expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
        } else {
            expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
        }
        // 全部发票的机建费合计
        BigDecimal airportConstructionFeeAmount = invoiceEntryBOs.stream()
                .map(invoice -> ObjectUtils.defaultIfNull(invoice.getAirportConstructionFee(), BigDecimal.ZERO))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // A null fee counts as zero, so invoices with fees of 50 and null give 50.
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);
        expenseEntryBO.setIsPriceAndTaxSeperated(true);
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        // 取一条有商品编码的信息
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodsCodeOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsCode())).findFirst();
        final String goodsCode;
        // The first line with a non-blank goods code supplies the code for the tax class lookup.
        if (invoiceItemBOWithGoodsCodeOP.isPresent()) {
            goodsCode = invoiceItemBOWithGoodsCodeOP.get().getGoodsCode();
        } else {
            goodsCode = "";
        }
        // The tax class is matched on mergecode equal to the goods code; when nothing matches, the
        // id stays 0.
        DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id", new QFilter[]{new QFilter("mergecode", "=", goodsCode)});
        Long taxClassCodeId = 0L;
        if (taxClassCodeDO != null) {
            taxClassCodeId = (Long) taxClassCodeDO.getPkValue();
        }
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);


        // 所有明细的goodsName有则解析，否则置为空字符串
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName())).findFirst();
        // The goods name comes from the first line with a non-blank name, which need not be the
        // line that supplied the goods code.
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            expenseEntryBO.setGoodName("");
        }
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // 全部是特殊发票类型 合并生成费用头行类型为特殊发票
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        // True only if every line's invoice type is in the special set, so a single ordinary
        // invoice makes the whole row non-special.
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);

        // 合并发票号码、发票代码
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        // Set collection drops repeats from lines of the same invoice; the join order follows set
        // iteration, not line order.
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        // 处理税率
        final Set<BigDecimal> taxRates;
        // When non-deductible tax is imported, every line's rate counts; otherwise only lines
        // flagged as offset count, using the item-level flag when credits are enabled and the
        // cloud-level flag when they are not.
        if(invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()){
            taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getInvoiceItemTaxRate).collect(Collectors.toSet());
        }else{
            final Stream<InvoiceItemEntryBO> entryBOStream ;
            if(invoiceContext.getInvoiceConfig().isInvoicesCredits()){
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
            } else{
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
            }
            taxRates = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxRate()).collect(Collectors.toSet());
        }
        if (taxRates != null) {
            // A single distinct rate is kept as is. Several rates, or none, give a rate of zero
            // plus a remark listing the rates as whole percents; for example, rates 0.06 and 0.13
            // give the remark "6, 13", in set order.
            if (taxRates.size() == 1) {
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(
                        taxRates.stream()
                                .map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString())
                                .collect(Collectors.joining(", "))
                );
            }
        }
        // One key_31 invoice in the group is enough to switch every amount to header-level sums.
        boolean isProInvoice = invoiceEntryBOs.stream().anyMatch(invoice -> InvoiceTypeEnum.key_31.getValue().equals(invoice.getInvoiceType()));
        // key_31类型按发票头汇总金额，其余按明细汇总；根据参数配置决定税额是否只取可抵扣部分
        BigDecimal totalAmount;
        BigDecimal taxAmount;
        // Header sums use each distinct invoice's total and tax; without non-deductible import,
        // only invoices whose offset flag is set add tax.
        if(isProInvoice){
            totalAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
                taxAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                taxAmount = invoiceEntryBOs.stream().filter(invoice -> invoice.getIsOffset()).map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        }else{
            final Stream<InvoiceItemEntryBO> entryBOStream;
            // The total covers all lines, but the tax is filtered by the same offset rules used
            // for the tax rate, so the tax can be smaller than the lines' full tax.
            totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if(invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()){
                taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }else{
                if(invoiceContext.getInvoiceConfig().isInvoicesCredits()){
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
                } else{
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
                }
                taxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        }

        expenseEntryBO.setTotalAmount(totalAmount);
        expenseEntryBO.setTaxAmount(taxAmount);
        // The net amount is the total minus the chosen tax; for example, a total of 106 with tax 6
        // gives 100.
        expenseEntryBO.setNotIncludeTaxAmount(totalAmount.subtract(expenseEntryBO.getTaxAmount()));
        //设置是否红冲
        setOffset(groupedInvoiceItemEntryBOs,expenseEntryBO);
        // 明细发票类型集合
        Set<String> invoiceTypeSet = groupedInvoiceItemEntryBOs.stream().map(invoiceItemBO -> invoiceItemBO.getInvoiceEntryBO().getInvoiceType()).collect(Collectors.toSet());
        // Mixed invoice types collapse to the NULL type value; only a group with a single type
        // keeps it.
        String invoiceType = InvoiceTypeEnum.NULL.getValue();
        if(invoiceTypeSet.size() == 1){
            invoiceType = invoiceTypeSet.iterator().next();
        }
        expenseEntryBO.setInvoiceType(invoiceType);

        // 收集所有不为空的乘客姓名
        List<String> passengers = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName()))
                .map(invoice -> invoice.getPassengerName())
                .collect(Collectors.toList());

        // 交通类发票按开票日期排序，取首末发票作为行程起止
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // Only vehicle invoices with both cities and an invoice date take part, so the trip fields
        // are filled from complete invoices only.
        List<InvoiceEntryBO> vehicleInvoiceEntryBOs = invoiceEntryBOs.stream()
                .filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType()) && StringUtils.isNotBlank(invoice.getStartCity()) && StringUtils.isNotBlank(invoice.getDestCity()) && invoice.getInvoiceDate() != null)
                .collect(Collectors.toList());
        vehicleInvoiceEntryBOs.sort(Comparator.comparing(InvoiceEntryBO::getInvoiceDateForSort));
        if (!vehicleInvoiceEntryBOs.isEmpty()) {
            // The start city comes from the earliest invoice and the destination from the latest;
            // for example, A→B on the 1st and B→C on the 3rd give a trip from A to C.
            InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
            InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);
            String startCity = firstInvoice.getStartCity();
            String destCity = lastInvoice.getDestCity();
            // Only one trailing city suffix is stripped, while the second suffix is removed wherever
            // it occurs.
            startCity = StringUtils.removeEnd(startCity, ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business")); // 北京市 -> 北京
            // The destination city is cleaned the same way as the start city.
            destCity = StringUtils.removeEnd(destCity, ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business"));
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business"), "");  // 澳门特别行政区 -> 澳门
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business"), "");

            expenseEntryBO.setStartCity(startCity);
            expenseEntryBO.setEndCity(destCity);

            // Start and end dates are the invoice dates of the same first and last invoices that
            // supplied the cities.
            expenseEntryBO.setStartDate(firstInvoice.getInvoiceDate());
            expenseEntryBO.setEndDate(lastInvoice.getInvoiceDate());

            // Passengers come from every invoice in the group, not only the vehicle ones, but they
            // are set only when at least one vehicle invoice qualifies.
            expenseEntryBO.setPassengers(passengers);
        }
        // Seat grades are computed last and do not depend on the amounts or cities set above.
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);

        // Every line in the group shares one currency, so the first line's invoice currency stands
        // for the whole row.
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;
    }

    /**
     * 航空、铁路、轮船 -> 根据发票类型设置头行座位等级
     * @param expenseEntryBO
     */
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // This reads every invoice in the context, not just the lines passed in, so rows built for
        // different currencies receive the same seat grades.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // Following the method's Javadoc, air grades go under "2", train grades under "4" and ship
        // grades under "7"; a kind with no invoices maps to an empty set, and a null seat grade
        // can appear as a set member.
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
        Set<String> airSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_28.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);
        Set<String> trainSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_29.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);
        Set<String> shipSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);
        expenseEntryBO.setSeatGrades(seatGrades);
    }
}
