package kd.fi.er.business.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers that keep invoice rows, expense rows and their mapping fields consistent on expense bill
 * forms.
 */
public class InvoiceUtils {
    private static final Log log;

    /**
     * 更新发票张数与发票合计金额标签
     *
     * @param view
     */
    @SdkDeprecated
    public static void updateInvoiceLabel(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        // An empty invoice entry gives a total of zero instead of an empty result.
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Object company = view.getModel().getValue("company");
        DynamicObject currency = null;
        // Without a company no currency is looked up, and the amount is formatted with a null
        // currency.
        if (company != null) {
            Long currencyId = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
            QFilter[] qFilters = {new QFilter("id", "=", currencyId)};
            currency = QueryServiceHelper.queryOne("bd_currency", "id,number,sign, amtprecision", qFilters);
        }
        Label countLab = view.getControl("lbl_invoicecount");
        Label amountLab = view.getControl("lbl_totalamount");
        if (countLab != null) {
            countLab.setText(String.valueOf(invoiceCount));
        }
        if (amountLab != null) {
            String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, invoiceTotalAmount);
            amountLab.setText(formatMoneyByUser);
        }
    }

    public static void updateIfTaxAmountZero(IDataModel dataModel, BigDecimal taxRate, int rowIndex) {
        BigDecimal rowTaxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        // compareTo ignores scale, so 0 and 0.00 both count as zero. The tax amount must not be
        // null.
        boolean zero = BigDecimal.ZERO.compareTo(rowTaxAmount) == 0;
        if (zero) {
            dataModel.setValue("taxrate", taxRate, rowIndex);
        }
    }

    public static void updateTaxWhenItemChange(IFormView view, IDataModel dataModel, BigDecimal itemTaxRate, int rowIndex, int parentIndex) {
        if (dataModel.getProperty("taxrate") != null && dataModel.getProperty("taxamount") != null) {
            String entityId = view.getEntityId();
            String itemFrom = ItemFrom.Manual.getValue();
            // Forms without an itemfrom field treat every row as manually added.
            if (dataModel.getProperty("itemfrom") != null) {
                itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
            }
            //仅处理手工新增的费用行
            if (!StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                return;
            }
            boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
            // Rows of a company that is not a deductible taxpayer always get a zero tax rate. Only
            // trip bills write it through parentIndex.
            if (!isTaxPayer) {
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
                } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                } else {
                    dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                }
            } else {
                // 1、当税率为0、税额为0时：默认更新为费用项目的税率
                // 2、当税额不为0，以用户填写为准不予处理
                BigDecimal taxRate;
                BigDecimal taxAmount;
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                } else {
                    taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                    taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
                }
                // Both values must be non-null. compareTo means 0.00 also counts as zero here.
                if (BigDecimal.ZERO.compareTo(taxRate) == 0 && BigDecimal.ZERO.compareTo(taxAmount) == 0) {
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex, parentIndex);
                    } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                    } else {
                        dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                    }
                }
            }
        }
    }

    public static void updateOffsetWhenItemChange(IFormView view, IDataModel dataModel, Boolean itemOffset, int rowIndex, int parentIndex) {
        String entityId = view.getEntityId();
        if (dataModel.getProperty("company") == null) {
            return;
        }
        if (ErEntityTypeUtils.isReimBill(entityId)) {
            if (dataModel.getProperty("itemfrom") == null) {
                return;
            }
            boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
            String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
            boolean offset = false;
            if (ItemFrom.Manual.getValue().equals(itemFrom)) {
                //如果手工创建费用为是，则自动抵税
                DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
                Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset((Long) companyObj.getPkValue());
                if (offsetOfExpense) {
                    offset = isTaxPayer && itemOffset;
                }
            } else if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                DynamicObject entryEntity;
                // Trip and card-grid trip bills keep expense rows in entryentity, while every
                // other bill uses expenseentryentity.
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                    entryEntity = (DynamicObject) dataModel.getEntryRowEntity("entryentity", rowIndex, parentIndex);
                } else {
                    entryEntity = (DynamicObject) dataModel.getEntryRowEntity("expenseentryentity", rowIndex, parentIndex);
                }
                Long tripItemEntryId = (Long) entryEntity.getPkValue();
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataModel, tripItemEntryId, view);
                // Invoice-cloud rows offset only when the company is a deductible taxpayer, the
                // expense item offsets, and the invoices mapped to this row allow offset.
                offset = isTaxPayer && itemOffset && invoiceOffset;
            }
            // This write always happens for reimbursement bills. Manual rows with the company
            // parameter off, and rows of any other source, are therefore reset to false.
            dataModel.setValue("offset", offset, rowIndex, parentIndex);
        } else if (ErEntityTypeUtils.isWithholdingBill(entityId)) {
            //如果手工创建费用为是，则自动抵税
            DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
            Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset((Long) companyObj.getPkValue());
            // Unlike reimbursement bills, withholding bills copy the item's offset flag as is.
            // When the parameter is off, the existing value is left untouched.
            if (offsetOfExpense) {
                dataModel.setValue("offset", itemOffset, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 根据发票云配置设置自动挂票字段的值
     *
     * @param model
     */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // Nothing is set when the form lacks the field or the control.
        if (model.getProperty("automapinvoice") != null) {
            FieldEdit control = (FieldEdit) view.getControl("automapinvoice");
            if (control != null) {
                BooleanProp property = (BooleanProp) control.getProperty();
                Object defaultValue = property.getDefaultValue();
                // Without an invoice cloud configuration the flag is forced off. Otherwise it
                // takes the field's own default value rather than a fixed true.
                model.setValue("automapinvoice", config == null ? false : defaultValue);
            }
        }
    }

    /**
     * 构建查询发票明细的参数，费用承担公司未启用发票云时返回 null
     *
     * @param plugin
     * @param costCompany
     * @return
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany, Collection<String> serialNos) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        Long invoiceOrgId = ErCommonUtils.getPk(costCompany);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        // The parameter fields set above are discarded here. The caller must handle a null return,
        // which comes after the user has already been shown a tip.
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "AbstractImportInvoicePlugin_10", "fi-er-formplugin"));
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Both the tax number and the firm name hold several values separated by "=". These must
        // be in the same order so that position i of each list belongs to the same company.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        // Tax numbers and company names are paired by position, and any surplus on the longer side
        // is dropped. For example, three tax numbers and two names give two CompanyInfo entries.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * 根据费用分录主键获取从它拆分出的分录行集合
     *
     * @param model
     * @param expenseEntryId
     * @return
     */
    public static List<DynamicObject> getInvoiceFromThis(IDataModel model, Long expenseEntryId) {
        List<DynamicObject> splitLine = new ArrayList<>();
        //差旅报销单的费用单据体 entryentity
        IDataEntityProperty tripEntry = model.getDataEntityType().getProperties().get("entryentity");
        //公共类型 单据体实体标识 expenseentryentity
        IDataEntityProperty expenseEntry = model.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection expenseEntryCollection = null;
        //1.差旅报销单
        if (tripEntry != null && "1".equals(model.getValue("billkind"))) {
            expenseEntryCollection = model.getEntryEntity("entryentity");
        } else if (expenseEntry != null) {
            expenseEntryCollection = model.getEntryEntity("expenseentryentity");
        }
        if (expenseEntryCollection != null) {
            splitLine = expenseEntryCollection.stream()
                    .filter(entry -> entry.getBoolean("invoicefromparent") && StringUtils.equals(entry.getString("splitline"), expenseEntryId.toString()))
                    .collect(Collectors.toList());
        }
        return splitLine;
    }

    /**
     * 非自动挂票场合下删除挂票关系
     *
     * @param model
     * @param expenseEntryId 费用项目单据体主键
     */
    public static void deleteNonAutoInvoice(IDataModel model, Set<Long> expenseEntryId) {
        DynamicObjectCollection nonAutoRelations = model.getEntryEntity("invoiceandexpense");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < nonAutoRelations.size(); i++) {
            DynamicObject dynamicObject = nonAutoRelations.get(i);
            if (expenseEntryId.contains(dynamicObject.getLong("expenseentryid"))) {
                int index = dynamicObject.getInt("seq");
                // The row index queued for deletion is the smaller of the row's seq value and its
                // position in the collection. For example, a row with seq 3 at position 2 is
                // queued as 2.
                indexs.add(Math.min(index, i));
            }
        }
        int[] collectIndex = indexs.stream().mapToInt(Integer::intValue).toArray();
        // Deletion is bracketed by beginInit/endInit, the same way as the inserts in
        // createNonAutoInvoice.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", collectIndex);
        model.endInit();
    }

    /**
     * 非自动挂票场合下插入挂票关系
     *
     * @param model
     * @param expenseEntryId 费用项目单据体主键
     */
    public static void createNonAutoInvoice(IDataModel model, Long expenseEntryId, Set<Long> invoiceHeadIdSet) {
        // One relation row is created per invoice before the loop. Rows are filled in the set's
        // iteration order, so indexArr[index] pairs with the index-th invoice.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceHeadIdSet.size());
        DynamicObjectCollection invoiceentry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        Map<Object, String> relationMap = new HashMap<>();
        if (invoiceentry != null && invoiceentry.size() > 0) {
            for (int i = 0; i < invoiceentry.size(); i++) {
                relationMap.put(invoiceentry.get(i).getPkValue(), invoiceentry.get(i).getString("serialno"));
            }
        }
        int index = 0;
        model.beginInit();
        for (Long invoiceHeadId : invoiceHeadIdSet) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", invoiceHeadId, indexArr[index]);
            // The serial number is copied only when the form has the field and the invoice is
            // present in invoiceentry.
            if (relationMap != null && !relationMap.isEmpty() && model.getProperty("invoiceexpserialno") != null && relationMap.get(invoiceHeadId) != null) {
                model.setValue("invoiceexpserialno", relationMap.get(invoiceHeadId), indexArr[index]);
            }
            index++;
        }
        model.endInit();
    }

    /**
     * 从缓存中获取费用项目与发票的关联关系
     *
     * @param view
     * @param model
     * @return
     */
    public static Map<Long, Set<Long>> getInvoiceMappingItemRelation(IFormView view, IDataModel model) {
        Map<Long, Set<Long>> relationMap;
        boolean autoMapInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            // Auto and non-auto mapping read different cache keys, so the two relation sets are
            // kept apart.
            autoMapInvoice = (boolean) model.getValue("automapinvoice");
        }
        if (autoMapInvoice) {
            relationMap = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMap = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        return relationMap;
    }

    @Deprecated
    public static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view, Map<Long, Set<Long>> invoiceItemMap) {
        return null;
    }

    @Deprecated
    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        return null;
    }

    @Deprecated
    public static void clearCacheRelation() {
    }

    /**
     * 存在来自发票云的发票时禁用指定字段，否则启用
     *
     * @param view
     * @param fields 需要控制可用性的字段
     */
    public static void updateAutomapinvoiceEnable(IFormView view, String... fields) {
        if (view.getModel().getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntrys = view.getModel().getEntryEntity("invoiceentry");
            // Only invoices that came from the invoice cloud disable the fields. Invoices from
            // other sources leave them enabled.
            boolean hasInvoice = invoiceEntrys != null && invoiceEntrys.stream()
                    .anyMatch(invoiceEntry -> StringUtils.equals(invoiceEntry.getString("invoicefrom"),
                            InvoiceFrom.InvoiceCloud.getValue()));
            view.setEnable(!hasInvoice, fields);
        }
    }

    private static boolean matches(String regex, String str) {
        // 使用 Pattern 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建与给定输入字符串匹配的 Matcher 对象
        Matcher matcher = pattern.matcher(str);
        // 判断整个字符串是否匹配
        boolean result = matcher.matches();
        if (result) {
            log.info("regex {} 匹配 : {} ", regex, matcher.group());
        }
        return result;
    }

    /**
     * 若发票币种与单据币种不一致或存在多种发票币种，则将 iscurrency 设为 true
     */
    public static void lockCurrency(IFormView view, Set<Long> invoiceCurrencySet) {
        IDataModel model = view.getModel();//获取model
        if (invoiceCurrencySet.isEmpty()) {
            return;
        }
        // The bill currency must already be set, because its primary key is read without a null
        // check.
        DynamicObject currency = (DynamicObject) model.getValue("currency");//获取币种
        Long invoiceCurrency = invoiceCurrencySet.iterator().next();
        // The bill currency stays unlocked only when there is exactly one invoice currency and it
        // equals the bill currency. Two invoice currencies lock it even if one of them matches.
        if (invoiceCurrency.equals(currency.getPkValue()) && invoiceCurrencySet.size() == 1) {
            // 当发票币种与报销单币种一致，且发票币种类型只有一种时，不锁定单据币种
            return;
        }
        if (invoiceCurrencySet.size() >= 1) {
            if (model.getProperty("iscurrency") != null) {
                model.setValue("iscurrency", true);//设置iscurrency字段为true
            }
        }
    }

    /**
     * 根据自动找票开关设置界面字段显示隐藏
     */
    public static void toggleAutoMapInvoice(IFormView view, boolean isAutoMapInvoice) {
        // Auto mapping hides the manual find-invoice buttons and shows merge. Manual mapping does
        // the reverse.
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno"});
        // 自动找票时隐藏发票找票
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry", "mapinvoicebyinvoicenoentr"});
        view.setVisible(isAutoMapInvoice, new String[]{"merge"});
        showSingleLineImportInvoice(view, isAutoMapInvoice);
    }


    /**
     * 导入发票相关按钮的显示控制
     */
    protected static void showSingleLineImportInvoice(IFormView view, Boolean invoiceSwitch) {
        String entryName = view.getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            // When specialbill is "B", the no-merge select button replaces selectinvoice. Both are
            // hidden when the switch is off.
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(!isShow && invoiceSwitch, new String[]{"selectinvoice"});
            view.setVisible(isShow && invoiceSwitch, new String[]{"selectinvoicenomerge1"});
        } else {
            view.setVisible(invoiceSwitch, new String[]{"selectinvoice"});
        }
        view.setVisible(invoiceSwitch, new String[]{"expenseimportinvoice"});
    }

    /**
     * 获取到发票等行信息，对发票的币种信息进行更新
     *
     * @param view
     * @param changeData
     */
    public static void changeInvoiceCurrency(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int rowIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        DynamicObject invoiceRow = model.getEntryRowEntity("invoiceentry", rowIndex, parentRowIndex);
        Long invoiceHeadId = (Long) invoiceRow.getPkValue();
        // 查询一下当前操作的发票被哪些费用行占用
        List<DetailExpenseModel> expenseItems = InvoiceUtils.getExpenseItemByInvoiceHeadIds(view, Collections.singleton(invoiceHeadId));
        if (model.getProperty("entrycurrency") != null) {
            // If no expense row uses this invoice, only the changed invoice keeps the new
            // currency.
            if (expenseItems.isEmpty()) {
                return;
            }
            // 更改费用币种
            for (DetailExpenseModel expenseItem : expenseItems) {
                model.setValue("entrycurrency", changeData.getNewValue(), expenseItem.getRowIndex(), expenseItem.getParentIndex());
            }
            Set<Long> expenseItemIds = expenseItems.stream().map(item -> (Long) item.getDynamicObject().getPkValue())
                    .collect(Collectors.toSet());
            // 对应费用的所有发票
            Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(model, expenseItemIds);
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // 更改所有发票的币种为当前修改的币种
            for (int index = 0; index < invoiceEntry.size(); index++) {
                DynamicObject invoiceObj = invoiceEntry.get(index);
                if (invoiceIds.contains(invoiceObj.getPkValue())) {
                    // Each write is wrapped in beginInit/endInit, and the cell is then refreshed
                    // with updateView so the row shows the new value.
                    model.beginInit();
                    model.setValue("invoicecurrency", changeData.getNewValue(), index);
                    model.endInit();
                    view.updateView("invoicecurrency", index);
                }
            }
        }
    }
}
