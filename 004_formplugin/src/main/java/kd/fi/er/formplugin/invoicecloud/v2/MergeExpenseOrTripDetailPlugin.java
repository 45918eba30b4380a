/*
 * Splits one expense detail row into several, or merges several selected rows into one, on expense
 * and trip reimbursement bill forms, keeping amounts and invoice links consistent. Toolbar clicks
 * are vetted in beforeItemClick and carried out in itemClick. A merge runs mergeExpense directly,
 * or after the trip expense selection form closes with canMerge true. A split opens a count form;
 * its close callback stores the count in the page cache under "splitcount" and asks for
 * confirmation, and confirmCallBack then performs the split, dividing each listed money field
 * through computeMoney with the last row taking the rounding remainder. On trip reimbursement
 * bills the detail grid "entryentity" sits under the current "tripentry" row, so model writes pass
 * that parent row index.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Use: 合并拆分明细
 */
public class MergeExpenseOrTripDetailPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(MergeExpenseOrTripDetailPlugin.class);
    /**
     * Callback id for the trip expense selection form opened by showTripEntryDetail;
     * closedCallBack matches it to run mergeExpense instead of the split-count branch.
     */
    private static final String ACTION_SELECT_TRIP_ENTRY = "selectTripEntryDetail";
    /**
     * 需要计算比例的字段放这里
     */
    private Set<String> selectItemMoney = Sets.newHashSet("expenseamount", "corresponded", "expeapproveamount",
            "expeapprovecurramount", "orientryamount", "taxamount", "iteminoutamount", "airportconstructionfee", "deductibletax", "price", "curprice", "proxyamt", "curproxyamt", "curproxyamt", "approvetax",
            "currexpenseamount", "wbamount", "wbcuramount", "pricewithtax", "accurprice", "acprice", "acexpeapprovecurramount", "acexpeapproveamount", "acorientryamount", "actaxamount",
            "changecurprice", "changeprice", "entrychangeamount", "entryorichangeamount", "changeorientryamount", "changetaxamount", "expwithholdingamount", "exporiwithholdingamount",
            "pushedcurramount", "pushedamount", "canloancurramount", "canloanamount", "reimbursedcurramount", "reimbursedamount", "expebalanceamount", "orgiexpebalanceamount",

            //出差申请
            "curprice", "price", "approvetax", "expeapprovecurramount", "expeapproveamount", "taxamount",

            // 出差报销
            "currexpenseamount", "expenseamount", "budgetamount", "entrychangeableamount", "entryapplyprojectamount", "notaxamount", "entryamount", "orientryappamount", "entryappamount",
            "otherfeeamount", "curotherfeeamount",

            // 出差报销关联申请
            "exporiusedamount", "expusedamount", "expeorirepayamount", "experepayamount", "expeorihasreimamount", "expehasreimamount"
    );
    /**
     * 排除的维度
     */
    private Set<String> excludeKey = Sets.newHashSet(
            "expnonpayamount", "isover"
    );

    /**
     * 根据上送行集合 计算金额
     */
    private BigDecimal sumByRowIndexsInExpenseEntry(List<Integer> rowIndexs, String sumKey, String entityKey) {
        // Sums the named field over the rows at the given positions in the collection returned by
        // getEntryEntity; an empty position list yields BigDecimal.ZERO. Example: values 10.00 and
        // 5.50 give 15.50. mergeExpense calls it once for each summed field, always before writing
        // any total back.
        DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity(entityKey);
        return rowIndexs.stream()
                .map(rowIndex -> expenseEntry.get(rowIndex).getBigDecimal(sumKey))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * 获取勾选的行DO
     */
    private List<DynamicObject> getSelectedRows(String entryKey, List<Integer> rowIndexs, Boolean trip) {
        // Ordinary bills read the entry straight off the bill. Trip bills first pick a row of
        // "tripentry" and read its nested entry. That trip row comes from the thread cache key
        // "tripEntryIndex" when it is set, else row 0, so a caller needing another trip row must
        // put its index in that cache first.
        DynamicObjectCollection expenseEntry = null;
        if (!trip) {
            expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        } else {
            int tabIndex = 0;
            if (ThreadCache.exists("tripEntryIndex")) {
                tabIndex = (Integer) ThreadCache.get("tripEntryIndex");
            }
            expenseEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry")
                    .get(tabIndex).getDynamicObjectCollection(entryKey);
        }
        // Copied to an effectively final local so the lambda below can capture it.
        DynamicObjectCollection finalExpenseEntry = expenseEntry;
        return rowIndexs.stream()
                .map(rowIndex -> finalExpenseEntry.get(rowIndex))
                .collect(Collectors.toList());
    }


    /**
     * 初始化监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Each toolbar is registered only if the current form has that control, so one plugin
        // serves layouts that lack some of them; registration is what routes clicks on their items
        // to beforeItemClick and itemClick.
        super.registerListener(e);
        if (getView().getControl("trip2advtoolbar") != null) {
            this.addItemClickListeners("trip2advtoolbar");
        }
        if (getView().getControl("advcontoolbarap") != null) {
            this.addItemClickListeners("advcontoolbarap");
        }
        if (getView().getControl("advcontoolbarap3") != null) {
            this.addItemClickListeners("advcontoolbarap3");
        }
    }

    /**
     * When an invoice number is typed into one row, copies it to every other row of the same
     * detail grid that carries the same non-empty splitline. It acts only if checkAutoInvoice
     * finds both the automapinvoice and splitline fields, and only if at least two rows share the
     * value. Example: rows 2, 3 and 4 share splitline "1001"; editing row 3 writes the new number
     * into rows 2, 3 and 4.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change record is read; its new value is the one propagated to the group.
        Object propNewValue = valueSet[0].getNewValue();
        if ("invoiceno_entry".equals(propName) && propName != null) {
            String entity = this.getEntity();
            if (!this.checkAutoInvoice()) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
            // The edited row is taken from the change set. A row with an empty splitline stops
            // the propagation.
            DynamicObject dynamicObject = valueSet[0].getDataEntity();
            if (dynamicObject == null) {
                return;
            }
            // A null or empty splitline means the row was never grouped by a split, so there is
            // nothing to propagate.
            String splitline = dynamicObject.getString("splitline");
            if (splitline == null || splitline.equals("")) {
                return;
            }
            // The list is built only to count the group; a single-member group has no other row to
            // update.
            List<DynamicObject> totalsplitline = entryEntity.stream().filter(ite -> splitline.equals(ite.get("splitline"))).collect(Collectors.toList());
            if (totalsplitline.size() <= 1) {
                return;
            }
            // On trip bills the detail rows belong to the current tripentry row, so setValue needs
            // that parent index; flat bills pass -1.
            int parentIndex = isTripReimburseBill() ? this.getModel().getEntryCurrentRowIndex("tripentry") : -1;
            // The writes are bracketed by beginInit/endInit, and the grid is refreshed explicitly
            // with updateView afterwards so the new values show.
            this.getModel().beginInit();
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamic = entryEntity.get(i);
                if (splitline.equals(dynamic.get("splitline"))) {
                    this.getModel().setValue("invoiceno_entry", propNewValue, i, parentIndex);
                }
            }
            this.getModel().endInit();
            this.getView().updateView(entity);
        }

    }

    /**
     * 按钮点击前校验
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Forms whose entity id has no bill type mapping in ErEntityTypeUtils get every click
        // cancelled. Split and merge proceed or are cancelled according to the MergeExpenseUtil
        // checks on the bill's expense entry key. Other items pass untouched.
        IFormView view = this.getView();
        String itemKey = evt.getItemKey();
        BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(view.getEntityId());
        if (null == billType) {
            evt.setCancel(true);
            return;
        }
        String entryKey = billType.getExpenseEntityKey();
        switch (itemKey) {
            case "split": {
                boolean canSplit = MergeExpenseUtil.canSplit(this.getView(), entryKey);
                evt.setCancel(!canSplit);
                break;
            }
            case "merge": {
                boolean canMerge = MergeExpenseUtil.canMerge(this.getView(), entryKey);
                evt.setCancel(!canMerge);
                break;
            }
            // Trip card merge is never cancelled here. It opens the trip expense selection form or
            // shows a tip, and the merge itself happens later in closedCallBack.
            case "tripcardmerge": {
                this.showTripEntryDetail();
                evt.setCancel(false);
                break;
            }
            default:
                break;
        }
    }



    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Acts on merge and split clicks that survived beforeItemClick. A split only opens the
        // count form; the rows change later in confirmCallBack.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "merge":
                this.mergeExpense();
                break;
            case "split":
                this.splitExpense();
                break;
            default:
                break;
        }
    }


    /**
     * Opens the trip expense selection form for one selected tripentry row and passes that row's
     * position as "selectedIndex". The trip row must hold at least two detail rows whose itemfrom
     * is neither "3" nor "0" and whose invoicelink is not blank. With zero or one such row, the
     * same import-invoice tip is shown and nothing opens.
     */
    private void showTripEntryDetail() {
        EntryGrid tripEntryGrid = ((EntryGrid) this.getControl("tripentry"));
        int[] rowsIndex = tripEntryGrid.getSelectRows();
        // Exactly one trip row must be selected; none or several shows a tip and stops.
        if (null == rowsIndex || rowsIndex.length != 1) {
            String tip = ResManager.loadKDString("请选择一个行程。", "EM-W-046073", "fi-er-formplugin");
            this.getView().showTipNotification(tip);
            return;
        }
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObject tripIfo = tripEntry.get(rowsIndex[0]);
        boolean hasMergeData = false;
        DynamicObjectCollection expenseEntry = tripIfo.getDynamicObjectCollection("entryentity");
        if (null != expenseEntry && !expenseEntry.isEmpty()) {
            List<DynamicObject> expenseInfos = expenseEntry.stream().filter(expenseInfo -> {
                String itemfrom = expenseInfo.getString("itemfrom");
                String invoicelink = expenseInfo.getString("invoicelink");
                return !StringUtils.equals(itemfrom, "3") && !StringUtils.equals(itemfrom, "0") && !StringUtils.isBlank(invoicelink);
            }).collect(Collectors.toList());
            if (expenseInfos.size() == 1) {
                String tip = ResManager.loadKDString("请先导入发票后再进行合并操作。", "EM-D-586862", "fi-er-formplugin");
                this.getView().showTipNotification(tip);
                return;
            }
            // Reached only when the filtered count is 0 or at least 2, so hasMergeData ends up
            // true exactly for two or more rows.
            hasMergeData = !expenseInfos.isEmpty();
        }
        // Also covers a trip row whose detail collection is null or empty.
        if (hasMergeData == false) {
            String tip = ResManager.loadKDString("请先导入发票后再进行合并操作。", "EM-D-586862", "fi-er-formplugin");
            this.getView().showTipNotification(tip);
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "er_tripexpense_select");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The callback id routes this form's close to the ACTION_SELECT_TRIP_ENTRY branch of
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SELECT_TRIP_ENTRY));
        Map<String, Object> params = showParameter.getCustomParams();
        params.put("selectedIndex", rowsIndex[0]);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the split-count form as a modal. The callback id is the bill's entity id, which
     * closedCallBack compares against to recognise the close of this form.
     */
    public void splitExpense() {
        String entityId = this.getView().getEntityId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_splitcount");
        showParameter.setShowTitle(true);
        showParameter.setCloseCallBack(new CloseCallBack(this, entityId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Picks the detail grid key: "entryentity" on trip reimbursement bills, "expenseentryentity"
     * otherwise; getEntryKey applies the same rule.
     */
    private String getEntity() {
        String entryKey = "expenseentryentity";
        if (this.isTripReimburseBill()) {
            entryKey = "entryentity";
        }
        return entryKey;
    }

    /**
     * Performs the split once the user confirms. It reads the count stored by closedCallBack, adds
     * count - 1 rows and gives them fresh ids. The original row then gets the first share, the
     * middle rows get copies of it, and the last new row gets the remainder, all through
     * setDynamicValue and computeMoney. Example with count 3 and expenseamount 100.00 at precision
     * 2: the original and the middle row hold 33.33 and the last row holds 33.34.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only answers to the "submit" confirm raised in closedCallBack are handled, and only a
        // Yes answer continues.
        if (!StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
            return;
        }
        // 判断是否选择is
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // Stored by closedCallBack just before the confirm was shown; a zero count never gets here
        // because that branch returns first.
        Integer count = Integer.valueOf(this.getPageCache().get("splitcount"));
        // 拆分操作
        // 获取父级输入的参数进行计算

        String entryKey = this.getEntity();
        EntryGrid expenseEntryGrid = ((EntryGrid) this.getControl(entryKey));
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        // Only the first selected row is split; with no selection nothing changes.
        if (selectedExpenseEntryRowsArr.length == 0) {
            return;
        }
        DynamicObjectCollection expenseEntryDOs = this.getModel().getEntryEntity(entryKey);
        int selectRowIndex = selectedExpenseEntryRowsArr[0];
        DynamicObject selectDynamicObject = expenseEntryDOs.get(selectRowIndex);
        this.getModel().beginInit();
        // Adds count - 1 rows to the entry and returns their positions. The list built next puts
        // the selected row first, followed by the new rows, so it holds count positions in all.
        int[] newExpenseEntityRows = this.getModel().appendEntryRow(entryKey, selectRowIndex, count - 1);
        this.getModel().endInit();
        this.getModel().updateCache();
        List<Integer> collect = Arrays.stream(newExpenseEntityRows).boxed().collect(Collectors.toList());
        collect.add(0, selectRowIndex);
        // Four decimal places apply only when neither the row nor the bill header yields a
        // currency.
        int amtPrecision = 4;
        DynamicObject currency = null;
        // 出差报销币种的处理：一个报销单明细有多个币种
        if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
            currency = selectDynamicObject.getDynamicObject("entrycurrency");
        }
        if (currency == null) {
            currency = this.getModel().getDataEntity().getDynamicObject("currency");
        }
        if (null != currency) {
            amtPrecision = currency.getInt("amtprecision");
        }
        // parentPkValue stays empty, so the appended rows get no shared splitline and
        // invoicefromparent false. The exception is automapinvoice being on while the source row
        // already has an invoice number; then the appended rows point at the source row's pk.
        String parentPkValue = "";
        boolean invoiceFromParent = false;
        // 判断发票是否自动关联
        Boolean autoMap = null;
        if (getModel().getProperty("automapinvoice") != null) {
            autoMap = ((Boolean) this.getModel().getValue("automapinvoice"));
        }
        if (autoMap != null && autoMap && StringUtils.isNotEmpty(selectDynamicObject.getString("invoiceno_entry"))) {
            parentPkValue = String.valueOf(selectDynamicObject.getPkValue());
            invoiceFromParent = true;
        }
        // Cloned before any write, so every share is computed from the original amounts even after
        // the source row has been overwritten with the first share.
        DynamicObject clone = ((DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(), false, true));
        // Properties in write order: level-10 fields from buildPropList come first, with id, seq,
        // splitline, invoicefromparent and the excluded keys removed.
        List<PropModel> properties = this.getProperties(selectDynamicObject.getDataEntityType().getProperties());

        // 父级
        long[] longIds = ORM.create().genLongIds(this.getModel().getEntryEntity(getEntryKey()).getDynamicObjectType(), count - 1);

        this.getModel().beginInit();
        // 赋值
        for (int currentIndex = 1; currentIndex < collect.size(); currentIndex++) {
            // ORM.genLongIds supplied count - 1 ids; longIds[i - 1] belongs to the row at list
            // position i, and these ids are written before any values.
            this.getModel().getEntryEntity(getEntryKey()).get(collect.get(currentIndex)).set("id", longIds[currentIndex - 1]);
        }
        this.getModel().endInit();

        int tripIndex = -1;
        if (isTripReimburseBill()) {
            // 1是出差报销 则判断是否有多个明细
            tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        }
        // The source row keeps its pk and receives share 1 of count. Its splitline becomes its own
        // pk string, which makes it the anchor that propertyChanged groups on.
        this.setDynamicValue(clone, collect.get(0), count, 1, amtPrecision, selectDynamicObject.getPkValue().toString(), (Long) selectDynamicObject.getPkValue(), properties, false, tripIndex);
        // Runs whenever the bill has an automapinvoice field; buildSplitNonAutoInvoiceRelation
        // itself checks that mapping is off and that the row came from the invoice cloud.
        if (autoMap != null) {
            // 拆分之后，若不是自动关联发票，需要构建非自动关联关系
            buildSplitNonAutoInvoiceRelation(selectDynamicObject, longIds);
        }

        // 子级
        DynamicObject copyRow = this.getModel().getEntryRowEntity(getEntryKey(), collect.get(0));
        this.getModel().beginInit();
        // Covers list positions 1 to count - 2 only, because the last position is filled
        // separately with the remainder; with count 2 this loop does nothing.
        for (int currentIndex = 1; currentIndex < collect.size() - 1; currentIndex++) {
            // 需要将父级的行信息拷贝到子级
            this.copyDynamicObject(copyRow, properties, collect.get(currentIndex), longIds[currentIndex - 1], parentPkValue, invoiceFromParent, tripIndex);
        }
        this.getModel().endInit();
        // The call after this one gives the last appended row, at list position count - 1 with id
        // longIds[count - 2], the remainder share by passing index equal to count.
        InvoiceUtils2.clearCacheRelation();

        // 父级
        this.setDynamicValue(clone, collect.get(count - 1), count, count, amtPrecision, parentPkValue, longIds[count - 2], properties, invoiceFromParent, tripIndex);

        this.getView().updateView(entryKey);


    }

    /**
     * 设置是否超标,打开开关且勾选了启用费用标准
     */
    private void refreshFeeStand(int rowIndex) {
        // Recomputes the over-standard flag of one row through FeeStandardHelper, only when the
        // bill type has an openfeestand field that is TRUE; mergeExpense calls it for the
        // surviving row.
        final String openfeestand = "openfeestand";
        if (getModel().getDataEntityType().getProperty(openfeestand) != null && Boolean.TRUE.equals(getModel().getValue(openfeestand))) {
            FeeStandardHelper.calcIsOverStd(rowIndex, getModel());
        }
    }

    /**
     * True when the header type has an automapinvoice property and the model has a splitline
     * property. Only the presence of these fields is checked, not the automapinvoice value.
     */
    private boolean checkAutoInvoice() {
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        IDataEntityProperty automapinvoiceProperty = properties.get("automapinvoice");
        if (automapinvoiceProperty == null) {
            return false;
        }
        IDataEntityProperty iDataEntityProperty = this.getModel().getProperty("splitline");
        if (iDataEntityProperty == null) {
            return false;
        }
        return true;
    }

    /**
     * 回调信息
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the close of both forms this plugin opens. The trip selection form triggers
        // mergeExpense when its returned map says canMerge is true. The split-count form, whose
        // action id is the entity id, returns "splitcount". A missing, non-Integer or zero count
        // ends here; otherwise the count is kept in the page cache and a confirm with callback id
        // "submit" is shown for confirmCallBack.
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (action != null && (action.equals(this.getView().getEntityId()) || ACTION_SELECT_TRIP_ENTRY.equals(action))) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (ACTION_SELECT_TRIP_ENTRY.equals(action) && returnData instanceof Map) {
                Boolean canMerge = ((Map<String, Boolean>) returnData).get("canMerge");
                if (canMerge) {
                    this.mergeExpense();
                }
            } else {
                Integer count = 0;
                if (returnData instanceof Map) {
                    Map returnMap = (Map) returnData;
                    Object splitcount = returnMap.get("splitcount");
                    if (splitcount instanceof Integer) {
                        count = (Integer) splitcount;
                    }
                }
                if (count == 0) {
                    return;
                }
                // The page cache carries the count across the confirm round trip, because
                // confirmCallBack receives only the user's answer.
                this.getPageCache().put("splitcount", String.valueOf(count));
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
                this.getView().showConfirm(ResManager.loadKDString("确认拆分明细行吗？", "MergeExpenseOrTripDetailPlugin_16", "fi-er-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);//错误提示
            }

        }
    }

    /**
     * Variant of the per-row fill that writes without a parent row index; unlike the other
     * overload, it first writes pkValue into the row's id field.
     */
    @Deprecated
    public void setDynamicValue(DynamicObject source, int row, int count, int index, int amtPrecision, String parentPkValue, Long
            pkValue, List<PropModel> propList, boolean invoiceFromParent) {
        this.getModel().getEntryEntity(getEntryKey()).get(row).set("id", pkValue);
        if (source.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, row);
        }
        if (source.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, row);
        }
        for (PropModel prop : propList) {
            // Skips excluded keys, the primary key field and seq, so the copy never overwrites ids
            // or row order.
            if (this.excludeKey.contains(prop.getName()) || (source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName()) || "seq".equalsIgnoreCase(prop.getName()))) {
                continue;
            }
            if (prop.getName() == null) {
                continue;
            }
            // Money fields listed in selectItemMoney that hold a BigDecimal are divided; any other
            // value, including a listed field that is null, goes to the else branch and is copied
            // unchanged.
            if (this.selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                Map<String, Object> bigDecimal = this.computeMoney(((BigDecimal) source.get(prop.getName())), count, index, amtPrecision);
                if (bigDecimal != null) {
                    this.getModel().setValue(prop.getName(), bigDecimal.get("money"), row);
                }
            } else {
                // Fields whose name contains "_lk" are treated as collections: each element is
                // cloned into a new collection, and an empty source collection leaves the target
                // row as it was.
                if (prop.getName().contains("_lk")) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                    if (collection.size() > 0) {
                        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                        collection.forEach(it -> {
                            IDataEntityType dataEntityType = it.getDataEntityType();
                            DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                            dynamicObjects.add(clone);
                        });
                        this.getModel().setValue(prop.getName(), dynamicObjects, row);
                    }
                } else {
                    this.getModel().setValue(prop.getName(), source.get(prop.getName()), row);
                }
            }
        }
    }

    /**
     * Fills one split row from source under parent index tripIndex, which is -1 for flat bills.
     * splitline and invoicefromparent are written first when the row type has them, then each
     * property in propList order. Money fields in selectItemMoney get share index of count, "_lk"
     * collections are cloned element by element, and everything else is copied as is. This
     * overload leaves the row's id alone; confirmCallBack sets ids beforehand.
     */
    public void setDynamicValue(DynamicObject source, int row, int count, int
            index, int amtPrecision, String parentPkValue, Long pkValue, List<PropModel> propList, boolean invoiceFromParent, int tripIndex) {
        if (source.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, row, tripIndex);
        }
        if (source.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, row, tripIndex);
        }
        for (PropModel prop : propList) {
            if (this.excludeKey.contains(prop.getName()) || (source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName()) || "seq".equalsIgnoreCase(prop.getName()))) {
                continue;
            }
            if (prop.getName() == null) {
                continue;
            }
            // Example: taxamount 10.00 split 3 ways at precision 2 gives 3.33 for index 1 and 3.34
            // for index 3.
            if (this.selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                Map<String, Object> bigDecimal = this.computeMoney(((BigDecimal) source.get(prop.getName())), count, index, amtPrecision);
                if (bigDecimal != null) {
                    this.getModel().setValue(prop.getName(), bigDecimal.get("money"), row, tripIndex);
                }
            } else {
                if (prop.getName().contains("_lk")) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                    // An empty link collection is skipped, so the target keeps whatever links it
                    // already had.
                    if (collection.size() > 0) {
                        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                        collection.forEach(it -> {
                            IDataEntityType dataEntityType = it.getDataEntityType();
                            DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                            dynamicObjects.add(clone);
                        });
                        this.getModel().setValue(prop.getName(), dynamicObjects, row, tripIndex);
                    }
                } else {
                    this.getModel().setValue(prop.getName(), source.get(prop.getName()), row, tripIndex);
                }
            }
        }
    }

    /**
     * Returns a map whose "money" key holds one share of money split into count parts, or null
     * when money is null. Every share but the last is money / count rounded HALF_UP to
     * amtprecision places. The last, where index equals count, is money minus count - 1 rounded
     * shares, so all shares add back to money exactly. A count of 0 makes the division throw
     * ArithmeticException.
     */
    public Map<String, Object> computeMoney(BigDecimal money, int count, int index, int amtprecision) {
        if (money == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);
        if (count != index) {
            item.put("money", divide);
            return item;
        }
        // Subtracting the rounded share count - 1 times keeps the last share exact: 100 - 33.33 -
        // 33.33 = 33.34.
        BigDecimal subtract = money;
        for (int i = 0; i < count - 1; i++) {
            subtract = subtract.subtract(divide);
        }
        item.put("money", subtract);
        return item;
    }

    /**
     * Merges the selected detail rows into the first selected one, which survives. Invoice links
     * are repointed first, then the survivor receives summed amounts, a reconciled tax rate and
     * invoice type, and on trip bills the union of seat grades. The remaining selected rows are
     * deleted and the over-standard flag is refreshed. The amount field is orientryamount on trip
     * bills and expenseamount otherwise.
     */
    public void mergeExpense() {
        Boolean trip = this.isTripReimburseBill();
        String entity = this.getEntryKey();
        String amount = trip ? "orientryamount" : "expenseamount";
        String sdorientryamount = trip ? "notaxamount" : "orientryamount";
        /**
         * 获取各个分录集合
         */
        DynamicObjectCollection expenseEntryDOs = this.getModel().getEntryEntity(entity);
        // invoiceitementry rows carry an itementryid pointing at a detail row, which
        // resetInvoiceRelation may rewrite; invoiceentry rows are the heads whose numbers and
        // codes feed the survivor's display fields.
        DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemEntryDOs = this.getModel().getEntryEntity("invoiceitementry");

        // The selection order is kept throughout; its first entry becomes the survivor.
        EntryGrid expenseEntryGrid = ((EntryGrid) this.getControl(entity));
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows(); //获取被选中的行
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList()); //被选中的行的索引集合

        int tripIndex = -1;
        if (trip) {
            // 是出差报销单
            tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        }

        // 1.要合并的费用明细 选择的第一行为主体 其他附属事项进行迁移
        // 拿到要合并的所有行的PK
        Set<Long> willMergeExpenseEntryIds = selectedExpenseEntryRows.stream()
                .map(index -> (Long) expenseEntryDOs.get(index).getPkValue())
                .filter(pkId -> !pkId.equals(0L))
                .collect(Collectors.toSet());

        // 获取被勾选的费用明细对应的发票头IDs
        Set<Long> invoiceHeadEntryIds = InvoiceUtils.getInvoiceIdsOfItems(this.getModel(), willMergeExpenseEntryIds);

        // 2. 处理发票关联关系,将要合并的费用明细关联关系处理
        resetInvoiceRelation(selectedExpenseEntryRowsArr, expenseEntryDOs, invoiceItemEntryDOs, invoiceHeadEntryDOs, willMergeExpenseEntryIds, invoiceHeadEntryIds, tripIndex);

        // 3. 合并金额、税额、超标处理、申请的处理
        // 金额
        BigDecimal reimburseAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, amount, entity);
        // 机场建设费金额
        BigDecimal airportConstruionFee = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "airportconstructionfee", entity);
        // 税率 ,税率相同则取明细中的，否则为 0
        BigDecimal taxRate = BigDecimal.ZERO;
        // Reads the same rows as full objects for the tax rate check and the seat grade merge; on
        // trip bills the trip row comes from the thread cache, as getSelectedRows describes.
        List<DynamicObject> selectedExpenseEntryDOs = getSelectedRows(entity, selectedExpenseEntryRows, trip);
        // The rate is kept only when every selected row has the same value, else it becomes ZERO.
        // Example: rates 6 and 6 keep 6, while 6 and 9 give 0; 6 and 6.00 also give 0, because
        // distinct relies on BigDecimal.equals, which compares scale.
        long taxRateCount = selectedExpenseEntryDOs.stream()
                .map(entry -> entry.getBigDecimal("taxrate"))
                .distinct().count();
        if (taxRateCount == 1) {
            taxRate = selectedExpenseEntryDOs.get(0).getBigDecimal("taxrate");
        }
        // 税额
        BigDecimal taxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "taxamount", entity);
        // sdorientryamount names the untaxed amount field: notaxamount on trip bills,
        // orientryamount otherwise.
        BigDecimal excludedTaxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, sdorientryamount, entity);

        // 将合并后的金额设置到主行（选择的第一行）
        Integer firstRowIndex = selectedExpenseEntryRows.get(0);

        // Other fee amounts are summed only where the entry type defines otherfeeamount; these two
        // writes pass no parent index.
        if (expenseEntryDOs.getDynamicObjectType().getProperties().containsKey("otherfeeamount")) {
            // 出差申请单没有其他费用字段，需要校验是否包含其他费用字段
            // 合并其他费用
            BigDecimal otherFeeAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "otherfeeamount", entity);
            this.getModel().setValue("otherfeeamount", otherFeeAmount, firstRowIndex);
            BigDecimal curOtherFeeAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "curotherfeeamount", entity);
            this.getModel().setValue("curotherfeeamount", curOtherFeeAmount, firstRowIndex);
        }


        // Every sum was taken before any write, so the survivor's own former values are part of
        // each total.
        this.getModel().setValue(amount, reimburseAmount, firstRowIndex, tripIndex);
        this.getModel().setValue("airportconstructionfee", airportConstruionFee, firstRowIndex, tripIndex);
        this.getModel().setValue("taxrate", taxRate, firstRowIndex, tripIndex);
        this.getModel().setValue("taxamount", taxAmount, firstRowIndex, tripIndex);
        this.getModel().setValue(sdorientryamount, excludedTaxAmount, firstRowIndex, tripIndex);
        String proxyTax = "proxyamt";
        // proxyamt is merged only when the model has that property, and it is written without a
        // parent index.
        if (getModel().getProperty(proxyTax) != null) {
            BigDecimal proxyTaxAmt = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, proxyTax, entity);
            this.getModel().setValue(proxyTax, proxyTaxAmt, firstRowIndex);
        }
        // 发票类型，若合并项中发票类型不一致
        Set<Object> invoiceTypeItemSet = selectedExpenseEntryRows.stream().map(
                rowNum -> expenseEntryDOs.get(rowNum).getString("invoicetypeitem")
        ).collect(Collectors.toSet());
        // When the selected rows carry different invoicetypeitem values, the survivor's type is
        // reset to 0; when they all agree, the survivor keeps its own.
        if (invoiceTypeItemSet.size() > 1) {
            this.getModel().setValue("invoicetypeitem", 0, firstRowIndex, tripIndex);
        }

        // 4. 发票联查明细状态重置，找到合并后的发票链接号，设置为未知状态
        for (int i = 0; i < invoiceHeadEntryDOs.size(); i++) {
            // Heads are matched by pk against the set gathered before resetInvoiceRelation rewrote
            // any item links.
            Long invoiceObjID = (Long) invoiceHeadEntryDOs.get(i).getPkValue();
            if (invoiceHeadEntryIds.contains(invoiceObjID)) {
                this.getModel().setValue("islinkagedetail", false, i);
            }
        }

        if (trip) {
            // 若出差报销单，相关字段需要处理
            mergeNotAmountField(selectedExpenseEntryDOs, firstRowIndex, tripIndex);
        }


        // 5. 删除被合并的行
        List<Integer> needDelExpenseIndex = selectedExpenseEntryRows.subList(1, selectedExpenseEntryRows.size());
        // Deletion comes last, after every value has been written through row positions taken from
        // the grid before the merge.
        this.getModel().deleteEntryRows(entity, needDelExpenseIndex.stream().mapToInt(i -> i).toArray()); //完成删除被合并费用明细行
        // 重新设置是否超标
        this.refreshFeeStand(firstRowIndex);

    }

    /**
     * 处理非金额字段的合并
     *
     * @param selectedExpenseEntryDOs DynamicObject列表
     * @param firstRowIndex           第一行索引
     */
    private void mergeNotAmountField(List<DynamicObject> selectedExpenseEntryDOs, Integer firstRowIndex, int tripIndex) {
        // 合并舱等
        DynamicObjectCollection resultArray = selectedExpenseEntryDOs.stream()
                .filter(Objects::nonNull)
                .map(item -> item.getDynamicObjectCollection("mulseatgrade"))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // The stream joins every selected row's mulseatgrade collection into one, keeping
        // duplicates and skipping nulls; the survivor is written only when the result has at least
        // one element, otherwise its own value stays.
        if (null != resultArray && CollectionUtils.isNotEmpty(resultArray)) {
            // 有数据
            this.getModel().setValue("mulseatgrade", resultArray, firstRowIndex, tripIndex);
        }
    }

    /**
     * Same rule as getEntity; split and merge code use the two interchangeably.
     */
    private String getEntryKey() {
        if (isTripReimburseBill()) {
            return "entryentity";
        } else {
            return "expenseentryentity";
        }
    }

    /**
     * Decided from the form's entity id through ErEntityTypeUtils; it selects the grid key, the
     * amount fields and whether writes need a tripentry parent index.
     */
    private boolean isTripReimburseBill() {
        return ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId());
    }

    /**
     * Cost estimate and withholding bills; buildPropList uses this to choose their priority field
     * list.
     */
    private boolean isPublicBill() {
        return ErEntityTypeUtils.isCostEstimateBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isWithholdingBill(this.getView().getEntityId());
    }

    /**
     * Daily and public reimbursement bills, which share one priority field list in buildPropList.
     */
    private boolean isReimburseBill() {
        return ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId());
    }

    /**
     * 获取动态字段属性
     *
     * @param properties 属性集合
     * @return 封装后的属性对象
     */
    private List<PropModel> getProperties(DataEntityPropertyCollection properties) {
        // Builds the write-ordered property list and strips the fields that the split sets itself
        // or must not copy: id, seq, splitline, invoicefromparent and the keys in excludeKey.
        List<PropModel> propModelList = buildPropList(properties);
        // 排除公共关键字
        Set<String> removeProp = Sets.newHashSet("id", "seq", "splitline", "invoicefromparent");
        removeProp.addAll(excludeKey);
        propModelList.removeIf(prop -> removeProp.contains(prop.getName()));
        return propModelList;
    }

    /**
     * Copies every listed property of copyObject into the row at currentIndex under parent
     * tripIndex, then writes the split group's splitline and invoicefromparent. No division
     * happens here, because copyObject already holds first-share amounts when confirmCallBack
     * passes it in.
     */
    private void copyDynamicObject(DynamicObject copyObject, List<PropModel> properties, int currentIndex, long pkValue, String parentPkValue, boolean invoiceFromParent, int tripIndex) {
        // 实体对象 字段  主实体索引
        for (PropModel prop : properties) {
            this.getModel().setValue(prop.getName(), copyObject.get(prop.getName()), currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("splitline")) {
            this.getModel().setValue("splitline", parentPkValue, currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("invoicefromparent")) {
            this.getModel().setValue("invoicefromparent", invoiceFromParent, currentIndex, tripIndex);
        }
        // 超标状态字段存在且billkind不为null 则设置值，否则空指针异常 0代表申请单，1代表报销单，目前超标逻辑只在报销单处理
        boolean isTripGrid = this.isTripReimburseBill() && this.getModel().getProperty("billkind") != null && "1".equals(this.getModel().getValue("billkind"));
        // isover is stripped from the property list, so it is copied here separately, and only on
        // trip bills whose billkind property exists and equals "1".
        if (isTripGrid) {
            this.getModel().setValue("isover", copyObject.get("isover"), currentIndex, tripIndex);
        }
    }

    /**
     * @param propertyCollection 动态对象属性集合
     * @return 封装后的属性对象 level值越大 优先度越高
     */
    private List<PropModel> buildPropList(DataEntityPropertyCollection propertyCollection) {
        // Orders properties for writing. By bill type, a fixed set of fields goes first at level
        // 10: cost owner, currency and rate, expense item, dates and places on trips, amounts and
        // tax fields. Every remaining property is appended at the default level 5. List.sort is
        // stable, so sorting by descending level keeps each group in insertion order. Bill types
        // matching none of the three checks get every property at level 5, in entity order.
        List<PropModel> propList = new ArrayList<>(propertyCollection.size());
        if (this.isTripReimburseBill()) {
            // 出差报销单
            // 	超支金额  是否使用多时段申请 起始日期 起始日期 出发地 目的地 多目的地 申请无税本位币金额 填写无税本位币金额 本位币含税金额 填写本位币含税金额 税率 税额 无税金额
            // 扣税 补扣税额

            // 会影响界面值的主字段
            // 差旅费用归属组织
            propList.add(new PropModel("travelcostdept", propertyCollection.get("travelcostdept"), 10));
            propList.add(new PropModel("travelcostcenter", propertyCollection.get("travelcostcenter"), 10));
            propList.add(new PropModel("travelcostcompany", propertyCollection.get("travelcostcompany"), 10));
            // 分录币别
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            // 明细汇率类型
            propList.add(new PropModel("detailquotetype", propertyCollection.get("detailquotetype"), 10));
            // 汇率
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            // 费用项目(差旅申请单上取不到)
            propList.add(new PropModel("travelexpenseitem", propertyCollection.get("travelexpenseitem"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            // 起始日期
            propList.add(new PropModel("trip2startdate", propertyCollection.get("trip2startdate"), 10));
            // 结束日期
            propList.add(new PropModel("trip2enddate",propertyCollection.get("trip2enddate"), 10));
            // 出发地
            propList.add(new PropModel("trip2from", propertyCollection.get("trip2from"), 10));
            // 目的地
            propList.add(new PropModel("trip2to", propertyCollection.get("trip2to"), 10));
            // 多目的地
            propList.add(new PropModel("trip2mulwayto", propertyCollection.get("trip2mulwayto"), 10));
            // 申请无税本位币金额
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            // 填写无税本位币金额
            propList.add(new PropModel("entryamount", propertyCollection.get("entryamount"), 10));
            // 申请本位币含税金额
            propList.add(new PropModel("orientryappamount", propertyCollection.get("orientryappamount"), 10));
            // 填写本位币含税金额
            propList.add(new PropModel("entryappamount", propertyCollection.get("entryappamount"), 10));
            // 税率
            propList.add(new PropModel("taxrate",propertyCollection.get("taxrate"), 10));
            // 税额
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            // 无税金额
            propList.add(new PropModel("notaxamount", propertyCollection.get("notaxamount"), 10));

            // 扣税、调整
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            // 抵扣税额
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            // 违规超标金额
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));

        } else if (this.isReimburseBill()) {
            // 费用报销单
            //   是否超标 费用申请单分录绑定的id 录入人的部门 差旅费用归属部门 泵位币无税金额 扣税 补扣税额
            // 会影响界面值的主字段
            // 费用承担部门 分录的费用承担成本中心 费用承担公司
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            // 币种，明细汇率类型，汇率
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            // 费用项目（考虑到出差须统一，费用报销单设置为与之相同的名称）
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            // 申请金额、申请金额（本位币）、审批金额、审批金额（本位币）、代垫金额
            propList.add(new PropModel("expenseamount", propertyCollection.get("expenseamount"), 10));
            propList.add(new PropModel("currexpenseamount", propertyCollection.get("currexpenseamount"), 10));
            propList.add(new PropModel("expeapproveamount", propertyCollection.get("expeapproveamount"), 10));
            propList.add(new PropModel("expeapprovecurramount", propertyCollection.get("expeapprovecurramount"), 10));
            propList.add(new PropModel("proxyamt", propertyCollection.get("proxyamt"), 10));
            propList.add(new PropModel("curproxyamt", propertyCollection.get("curproxyamt"), 10));
            // 税率 税额 无税金额（本位币）
            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));

            // 扣税、调整、抵扣税额、违规超标金额
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            // 抵扣税额
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            // 违规超标金额
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));

        } else if (isPublicBill()) {
            // 会影响界面值的主字段
            // 费用承担部门 分录的费用承担成本中心 费用承担公司
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            // 币种，明细汇率类型，汇率
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            // 工作联系单 项目单据分录 工作联系单单位
            propList.add(new PropModel("entrywltype", propertyCollection.get("entrywltype"), 10));
            propList.add(new PropModel("entrywlunit", propertyCollection.get("entrywlunit"), 10));
            // 费用项目（考虑到出差须统一，费用报销单设置为与之相同的名称）
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
        }
        propertyCollection.stream().forEach(prop -> {
            // Linear search over the list for each property, so names already placed at level 10
            // are not added a second time.
            if (!propList.stream().anyMatch(propModel -> prop.getName().equals(propModel.getName()))) {
                propList.add(new PropModel(prop.getName(), prop));
            }
        });
        // 排序
        propList.sort(Comparator.comparingInt(PropModel::getLevel).reversed());
        // The caller removes excluded names from this list afterwards; nothing is filtered here.
        return propList;
    }

    /**
     * Acts on a row whose itemfrom equals the InvoiceCloud value, on a bill with automapinvoice
     * false. It looks up the invoice heads linked to the source row and creates a non-automatic
     * relation from each new split row id to all of them. Rows from other sources, and bills with
     * automatic mapping, are left alone.
     */
    private void buildSplitNonAutoInvoiceRelation(DynamicObject selectDynamicObject, long[]
            longIds) {
        // 构建非自动关联费用明细和发票的关联关系,若费用明细行中的条目信息来自于发票云，且绑定的发票信息是非自动关联发票，则拆分后记得重新构建和发票的关联关系
        if (StringUtils.equals(selectDynamicObject.getString("itemfrom"), InvoiceFrom.InvoiceCloud.getValue())) {
            Boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
            if (!autoMapInvoice) {
                Set<Long> itemId = new HashSet<>();
                itemId.add((Long) selectDynamicObject.getPkValue());
                // 根据费用明细查找自动关联的发票
                Set<Long> invoiceIdsOfItems = InvoiceUtils.getInvoiceIdsOfItems(this.getModel(), itemId);
                // The ids are those genLongIds produced for the appended rows; the source row
                // keeps its existing relations.
                for (long expenseEntryId : longIds) {
                    // 直接为拆分出的行构建关联好的发票拆分信息
                    InvoiceUtils.createNonAutoInvoice(this.getModel(), expenseEntryId, invoiceIdsOfItems);
                }
            }
        }
    }

    /**
     * Pairs a property name with its metadata and a priority level. The level defaults to 5, and
     * higher levels are written first; buildPropList sorts on the level, and the fill methods use
     * the name.
     */
    private static class PropModel {
        /**
         * 名称
         */
        private String name;
        /**
         * 优先度等级 数值越大等级越高
         */
        private int level = 5;
        /**
         * 映射后的动态字段
         */
        private IDataEntityProperty property;

        public PropModel(String name, IDataEntityProperty property) {
            this.name = name;
            this.property = property;
        }

        public PropModel(String name, IDataEntityProperty property, int level) {
            this.name = name;
            this.property = property;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }
    }



    /**
     * 重新处理发票关联关系
     *
     * @param selectedRowsArr            选中行的索引
     * @param expenseEntryDOs            费用分录
     * @param invoiceItemEntryDOs        发票明细条目
     * @param invoiceHeadEntryDOs        发票主信息条目
     * @param mergeExpenseEntryIds       被合并的费用明细行ID
     * @param invoiceHeadEntryIds        被合并的费用明细行中绑定发票的发票头行ID
     */
    private void resetInvoiceRelation(int[] selectedRowsArr,
                                      DynamicObjectCollection expenseEntryDOs,
                                      DynamicObjectCollection invoiceItemEntryDOs,
                                      DynamicObjectCollection invoiceHeadEntryDOs,
                                      Set<Long> mergeExpenseEntryIds,
                                      Set<Long> invoiceHeadEntryIds, int tripIndex) {
        // Moves the merged rows' invoice links onto the first selected row before those rows are
        // deleted. With automatic mapping, the survivor's invoiceno_entry and invoicelink are
        // rebuilt from the heads in invoiceHeadEntryIds. Without it, every selected row's
        // non-automatic relations are deleted, and one relation is created from the survivor's pk
        // to the union of their heads. In both cases the display fields are rebuilt from the
        // comma-joined numbers and codes, trimmed by InvoiceUtils.
        int firstRowIndex = selectedRowsArr[0];
        List<DynamicObject> selectRows = new ArrayList<>(selectedRowsArr.length);
        for (int index : selectedRowsArr) {
            selectRows.add(expenseEntryDOs.get(index));
        }

        // A bill without the automapinvoice field takes the non-automatic path.
        boolean autoInvoice = false;
        if (this.getModel().getProperty("automapinvoice") != null) {
            autoInvoice = ((Boolean) this.getModel().getValue("automapinvoice"));
        }

        // With automatic mapping, invoice items pointing at any merged row are repointed to the
        // first selected row, which survives the merge, when some selected row has
        // invoicefromparent false; if every row inherited from a parent, the items keep their links.
        if (autoInvoice) {
            // 1. 自动关联处理方式
            // 发票明细费用明细关联关系处理(一般来说都是自动关联，直接将invoiceItemEntrys中的itementryid，改为fatherID即可)
            if (selectRows.stream().anyMatch(dynamicObject -> !dynamicObject.getBoolean("invoicefromparent"))) {
                // The survivor's pk; items that already point at it are rewritten to the same
                // value.
                Long newExpenseItemId = (Long) selectRows.get(0).getPkValue();
                for (int i = 0; i < invoiceItemEntryDOs.size(); i++) {
                    Long expenseItemId = invoiceItemEntryDOs.get(i).getLong("itementryid");
                    if (mergeExpenseEntryIds.contains(expenseItemId)) {
                        this.getModel().setValue("itementryid", newExpenseItemId, i);
                    }
                }
            }


            // 拿到合并的发票头主信息行的PK 合并发票
            List<DynamicObject> willMergeInvoiceHeadEntryDOs = invoiceHeadEntryDOs
                    .stream().filter(invoiceHeadEntryDO -> invoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue()))
                    .collect(Collectors.toList());
            // Heads are filtered against the id set while walking invoiceentry, so the joined
            // order follows those rows, not the selection order. Example: numbers 111 and 222 give
            // "111,222" before limiting.
            String unionInvoiceNo = willMergeInvoiceHeadEntryDOs.stream()
                    .map(invoiceHead -> invoiceHead.getString("invoiceno"))
                    .collect(Collectors.joining(","));
            String unionInvoiceCode = willMergeInvoiceHeadEntryDOs.stream()
                    .map(invoiceHead -> invoiceHead.getString("invoicecode"))
                    .collect(Collectors.joining(","));
            // invoiceno_entry receives the joined invoice numbers and invoicelink the joined
            // invoice codes.
            this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), firstRowIndex, tripIndex);
            this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), firstRowIndex, tripIndex);
        } else {
            // 2. 非自动关联的处理方式
            Map<Long, Set<Long>> nonAutoMapInvoiceRelation = InvoiceUtils.nonAutoMapInvoiceMappingInfo(this.getModel());
            // 新条目的ID
            Long pkValue = (Long) this.getModel().getEntryRowEntity(this.getEntryKey(), firstRowIndex).getPkValue();
            // 所有已关联的InvoiceHeadId
            Set<Long> invoiceHeadIdSet = selectRows.stream()
                    .map(selectRow -> nonAutoMapInvoiceRelation.get(selectRow.getPkValue()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // Relations are keyed by row pk, so the survivor's own relation is deleted too and
            // rebuilt from the union just below.
            Set<Long> selectRowIdSet = selectRows.stream()
                    .map(selectRow -> (Long) selectRow.getPkValue())
                    .collect(Collectors.toSet());
            // 删除非自动关联发票关联关系
            InvoiceUtils.deleteNonAutoInvoice(this.getModel(), selectRowIdSet);
            // 创建非自动关联发票关联关系
            InvoiceUtils.createNonAutoInvoice(this.getModel(), pkValue, invoiceHeadIdSet);

            // 以下为手录关联关系处理方式
            // 找到选中行的所有invoiceHeadEntryDOs
            String invoicecode = invoiceHeadEntryDOs.stream()
                    .filter(entry -> invoiceHeadIdSet.contains(entry.getPkValue()))
                    .map(entry -> entry.getString("invoicecode"))
                    .collect(Collectors.joining(","));
            // Same filter as the codes above, so numbers and codes line up position by position in
            // the two joined strings.
            String invoiceno = invoiceHeadEntryDOs.stream()
                    .filter(entry -> invoiceHeadIdSet.contains(entry.getPkValue()))
                    .map(entry -> entry.getString("invoiceno"))
                    .collect(Collectors.joining(","));
            this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceno), firstRowIndex, tripIndex);
            this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoicecode), firstRowIndex, tripIndex);
        }
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Holds an id together with an expense entry id and an invoice entry id, with plain getters
     * and setters.
     */
    private static class InvoiceAndExpense {
        /**
         * id
         */
        private Long id;
        /**
         * 费用明细条目ID
         */
        private Long expenseEntryId;
        /**
         * 发票明细条目ID
         */
        private Long invoiceEntryId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getExpenseEntryId() {
            return expenseEntryId;
        }

        public void setExpenseEntryId(Long expenseEntryId) {
            this.expenseEntryId = expenseEntryId;
        }

        public Long getInvoiceEntryId() {
            return invoiceEntryId;
        }

        public void setInvoiceEntryId(Long invoiceEntryId) {
            this.invoiceEntryId = invoiceEntryId;
        }
    }
}
