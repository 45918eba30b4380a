/*
 * Links the daily reimbursement bill's expense detail rows to imported invoice rows on the PC
 * form, without binding expense items. Toolbar clicks go to a shared utility for manual linking,
 * to an invoice-number matcher, or to the billing pool picker. Clicking an expense row highlights
 * its related invoices. The number matcher first checks every unlinked expense number against the
 * invoice entry. It then rewrites, for each unlinked expense row, the invoiceandexpense link rows,
 * the row's invoice number and code text, and its source flag. Finally it recalculates linked
 * amounts on every invoice whose links changed, working throughout on the form model's data
 * entity.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票(非自动)插件(不绑定费用项目) 日常费用报销单
 *
 */
public class ImportInvoiceForDailyReimPCWithoutExpenseItem extends AbstractImportInvoiceNonautoPCPlugin implements RowClickEventListener, IBillingPoolService {
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutExpenseItem.class);
    private static final String BILLINGPOOL_SELECT_LAYOUT = "er_select_billingpool";
    private final static String ADD_INVOICE = "addinvoicerow";

    /**
     * Action id that closedCallBack checks to recognise the billing pool selection closing.
     */
    private static final String ACTION_SEL = "selectBillingPool";
    private static final String IMPORT_BILLINGPOOL = "importbilling";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent's item handling runs first, so the keys below add behaviour on top of it.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // 分录关联发票按钮
        if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice")
                || StringUtils.equalsIgnoreCase(itemKey, "mapinvoiceentry")) {
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(), BillOfInvoice.DailyReimburseBill);
        }
        // 根据发票号关联
        else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoiceno")
                || StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoicenoentr")) {
            mapExpenseEntryAndInvoiceEntryByInvoiceNo();
        }
        // This is a separate if rather than else-if, but this key never equals the mapping keys,
        // so at most one branch runs per click.
        if (StringUtils.equalsIgnoreCase(itemKey, IMPORT_BILLINGPOOL)) {
            showSelectBillingPool(getView(), this);
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // Runs after the parent's post-load processing so the validation summary reflects the
        // loaded data.
        updateInvoiceValidateSummary(getView());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Reports the ExpenseItem bill type to the inherited invoice import logic.
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();//集合是空的说明没有分录被选中
            // Only a click on the daily reimbursement expense grid triggers highlighting of its
            // linked invoice rows; other grids and a null selection are ignored.
            if (StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null) {
                RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(getView(), BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    /**
     * 费用明细与发票依据相同发票号自动关联
     */
    private void mapExpenseEntryAndInvoiceEntryByInvoiceNo() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // 费用明细
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 费用明细发票号全部为空则提示无相同的发票号
        final boolean noInvoiceNos = expenseEntryDOs.stream()
                .allMatch(entry -> StringUtils.isBlank(entry.getString("invoiceno_entry")));
        // 发票信息
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // 发票信息为空则提示无相同的发票号
        if (noInvoiceNos || invoiceEntryDOs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号，请进行手动关联。",
                    "ImportInvoiceForDailyReimPCWithoutExpenseItem_7",
                    "fi-er-formplugin"));
            return;
        }

        // 发票信息的发票号
        List<String> invoiceNoList = invoiceEntryDOs.stream()
                .map(entry -> entry.getString("invoiceno").trim())
                .collect(Collectors.toList());

        // 相同的发票号暂不处理
        Map<String, Integer> invoiceNoCounter = Maps.newHashMap();
        // Counts each trimmed number. For invoice numbers A, A, B the counter is {A=2, B=1} and
        // dupInvoiceNo becomes {A}.
        invoiceNoList.forEach(invoiceNo -> {
            invoiceNoCounter.put(invoiceNo, invoiceNoCounter.getOrDefault(invoiceNo, 0) + 1);
        });
        Set<String> dupInvoiceNo = invoiceNoCounter.entrySet()
                .stream()
                .filter(entry -> entry.getValue() > 1)
                .map(entry -> entry.getKey())
                .collect(Collectors.toSet());

        // 已关联的费用明细
        DynamicObjectCollection invoceAndExpenseDOs = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        // Ids of expense rows already present in the link entry. These rows are excluded from both
        // the checks and the matching.
        Set<Long> mappedExpenseEntryIds = invoceAndExpenseDOs.stream().map(entry -> entry.getLong("expenseentryid")).collect(Collectors.toSet());
        // 未关联的费用明细的发票号
        Set<String> unMappedInvoiceNoSetInExpenseEntry = expenseEntryDOs.stream()
                .filter(entry -> !mappedExpenseEntryIds.contains(entry.getPkValue())
                        && StringUtils.isNotBlank(entry.getString("invoiceno_entry")))
                .flatMap(entry -> Arrays.stream(entry.getString("invoiceno_entry").split(",")).map(String::trim))
                .collect(Collectors.toSet());
        // Copied into a HashSet because Collectors.toSet does not promise a mutable set, and
        // removeAll below modifies it.
        unMappedInvoiceNoSetInExpenseEntry = Sets.newHashSet(unMappedInvoiceNoSetInExpenseEntry);


        // 如果未关联的费用明细与当前发票中包含多个相同的发票号，则不进行自动关联
        if (!dupInvoiceNo.isEmpty()) {
            // A duplicated number is ambiguous, since lookup by number takes the first matching
            // invoice. Any unlinked expense that references one therefore aborts the whole run.
            boolean containDupInvoice = unMappedInvoiceNoSetInExpenseEntry.stream()
                    .anyMatch(invoiceNo -> dupInvoiceNo.contains(invoiceNo.trim()));
            log.info("相同的发票号码为: " + dupInvoiceNo);
            if (containDupInvoice) {
                this.getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号，请进行手动关联。",
                        "ImportInvoiceForDailyReimPCWithoutExpenseItem_7",
                        "fi-er-formplugin"));
                return;
            }
        }

        // 去掉已存在于发票分录中的发票号码，剩余的即为找不到对应发票的号码
        unMappedInvoiceNoSetInExpenseEntry.removeAll(invoiceNoCounter.keySet());

        if (!unMappedInvoiceNoSetInExpenseEntry.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("以下发票号码在发票分录中找不到对应发票，请修改后再关联： %1$s。",
                    "ImportInvoiceForDailyReimPCWithoutExpenseItem_8",
                    "fi-er-formplugin"),
                    StringUtils.join(unMappedInvoiceNoSetInExpenseEntry, ",")));
            return;
        }


        // 开始关联
        long[] expenseEntryIds = ORM.create().genLongIds(getView().getEntityId(), expenseEntryDOs.size());
        // Only the rows not yet mapped are mapped, as the checks above cover only them; an
        // unmapped row with a blank number reaches the mapping with an empty id list.
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(i);
            Long expenseEntryId = (Long) expenseEntryDO.getPkValue();
            if (mappedExpenseEntryIds.contains(expenseEntryId)) {
                continue;
            }
            if (Objects.equals(expenseEntryId, 0L)) {
                expenseEntryDO.set("id", expenseEntryIds[i]);
                expenseEntryId = expenseEntryIds[i];
            }

            List<Long> invoiceEntryIds = Lists.newArrayList();

            String unionInvoiceNos = expenseEntryDO.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(unionInvoiceNos)) {
                for (String invoiceNo : unionInvoiceNos.split(",")) {
                    invoiceNo = invoiceNo.trim();
                    // The set check above already covered these numbers, so this lookup is
                    // expected to find a row.
                    Long invoiceEntryIdByInvoiceNo = getInvoiceEntryIdByInvoiceNo(invoiceEntryDOs, invoiceNo);
                    if (invoiceEntryIdByInvoiceNo == null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("以下发票号码在发票分录中找不到对应发票，请修改后再关联： %1$s。",
                                "ImportInvoiceForDailyReimPCWithoutExpenseItem_8",
                                "fi-er-formplugin"),
                                invoiceNo));
                        // Returning here or at the type check leaves rows before i already
                        // mapped.
                        return;
                    }
                    invoiceEntryIds.add(invoiceEntryIdByInvoiceNo);
                }
            }

            // 校验发票类型
            if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行费用明细必须对应同一类型发票。",
                                "ImportInvoiceForDailyReimPCWithoutExpenseItem_3",
                                "fi-er-formplugin"),
                        i + 1));
                return;
            }

            // Each row is mapped on its own, so its link rows and text fields reflect only its own
            // invoices.
            mapExpenseEntryAndInvoiceEntryBy(Collections.singletonList(expenseEntryId), invoiceEntryIds);
        }

        // Also shown when every expense row was already linked and nothing changed.
        this.getView().showSuccessNotification(ResManager.loadKDString("票号自动关联成功。",
                "ImportInvoiceForDailyReimPCWithoutExpenseItem_4",
                "fi-er-formplugin"));
    }

    /**
     * Returns the primary key of the first invoice row whose trimmed number equals the trimmed
     * argument, or null when none matches.
     */
    public static Long getInvoiceEntryIdByInvoiceNo(DynamicObjectCollection invoiceEntrys, String invoiceNo) {
        DynamicObject invoiceEntry = invoiceEntrys.stream()
                .filter(entry -> StringUtils.equals(entry.getString("invoiceno").trim(), invoiceNo.trim()))
                .findFirst()
                .orElse(null);
        return invoiceEntry == null ? null : (Long) invoiceEntry.getPkValue();
    }

    /**
     * 费用和发票关联
     *
     * @param expenseEntryIds 费用ID
     * @param invoiceEntryIds 发票ID
     */
    private void mapExpenseEntryAndInvoiceEntryBy(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 本地发票信息，关联分录信息
        final DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");//结构是: 发票分录id，费用分录id
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");

        // Old relations are read before the link rows are deleted, so previously linked invoices
        // can still be found for amount recalculation at the end.
        Map<Long, InvoiceRelation> oldExpenseRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(getView(), RelationMainView.VIEW_EXPENSE);

        // 删除这些费用的历史发票关联关系
        List<Integer> needDelIndexs = Lists.newArrayList();
        // Collects every link row for the given expense ids and deletes them in one call, so the
        // new links replace the old ones instead of adding to them.
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            if (expenseEntryIds.contains((invoiceAndExpenseEntrys.get(i)).getLong("expenseentryid"))) {
                needDelIndexs.add(i);
            }
        }
        this.getModel().deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());

        // 开始把关联关系插入本地
        for (int i = 0; i < expenseEntryIds.size(); i++) {
            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                int newRowIndex = this.getModel().createNewEntryRow("invoiceandexpense");
                this.getModel().setValue("expenseentryid", expenseEntryIds.get(i), newRowIndex);
                this.getModel().setValue("invoiceentryid", invoiceEntryIds.get(j), newRowIndex);

                // 增加发票序号
                if (this.getModel().getProperty("invoiceexpserialno") != null) {
                    Long invoiceEntryId = invoiceEntryIds.get(j);
                    DynamicObject invoiceEntry = invoiceEntrys.stream()
                            .filter(entry -> Objects.equals(entry.getPkValue(), invoiceEntryId))
                            .findFirst()
                            .orElse(null);
                    if (invoiceEntry != null) {
                        this.getModel().setValue("invoiceexpserialno", invoiceEntry.get("serialno"), newRowIndex);
                    }
                }
            }
        }

        // 更新费用上的发票信息
        String unionInvoiceCode = invoiceEntrys.stream()
                .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoicecode"))
                .collect(Collectors.joining(","));
        String unionInvoiceNo = invoiceEntrys.stream()
                .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining(","));

        // With no invoices, the expense rows are marked as manually entered; otherwise they are
        // marked as coming from the invoice cloud.
        final ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;

        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            // Only rows whose key is in expenseEntryIds are updated. An id assigned to the row
            // earlier in the calling loop lets that row match here.
            if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), rowIndex);
                this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), rowIndex);
                InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.DailyReimburse, rowIndex, 0);
                this.getModel().setValue("itemfrom", itemFrom.getValue(), rowIndex);
            }
        }

        RelateExpenseOrTripItemAndInvoiceUtil.updateIsMapExpense(this.getView(), dataEntity);

        // 更新发票上的当前费用关联金额
        // 受影响的发票集合
        Set<Long> mayUpdateInvoiceSet = new HashSet<>();
        for (Long expenseEntryId : expenseEntryIds) {
            // 把老费用对应的老发票都放进去重新处理
            InvoiceRelation relation = oldExpenseRelationGroup.get(expenseEntryId);
            if (relation == null) {
                continue;
            }
            Set<Long> oldInvoiceHeadIdSet = relation.getOtherViewIds();
            if (CollectionUtils.isEmpty(oldInvoiceHeadIdSet)) {
                continue;
            }
            mayUpdateInvoiceSet.addAll(oldInvoiceHeadIdSet);
        }

        // 新的发票也放进去
        mayUpdateInvoiceSet.addAll(invoiceEntryIds);
        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(this.getView(), mayUpdateInvoiceSet);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent eventSource) {
        // Sets clickKey to the billing pool action before delegating, but only when nothing set it
        // earlier in this thread, so an existing value is kept.
        if (!ThreadCache.exists("clickKey") && ACTION_SEL.equals(eventSource.getActionId())) {
            ThreadCache.put("clickKey", ACTION_SEL);
        }
        super.closedCallBack(eventSource);
    }
}
