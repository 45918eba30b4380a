/*
 * Backs a rule form that links a bill's expense or trip item to an item range and to invoice
 * matching factors. beforeF7Select narrows the department, item and range-row lookups.
 * propertyChanged keeps the header item field and the range entry's default row in step in both
 * directions, and writes inside beginInit/endInit so the mirrored value is set in init mode. On
 * save, beforeDoOperation drops duplicate or empty factor rows and, when no range row is default,
 * fills the header item from the first range row. getBillType reads the entity name to choose
 * whether the item keys are expense or trip ones.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class TaxCodeReflectItemFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(TaxCodeReflectItemFormPlugin.class);

    private static final String EXPENSE_ITEM = "expenseitem";
    private static final String ENTRY_EXPENSE_ITEM = "entryexpenseitem";
    private static final String EXPENSE_ITEM_RANGE_ENTRY = "expitemrange";
    private static final String EXPENSE_ITEM_DEFAULT = "isdefault";

    @Override
    public void registerListener(EventObject e) {
        // Each listed lookup gets this plugin as its F7 listener; a control missing from the
        // current form is skipped rather than failing.
        List<String> controlIds = Arrays.asList("bill_org", EXPENSE_ITEM, ENTRY_EXPENSE_ITEM);
        for (String id : controlIds) {
            BasedataEdit basedataEdit = this.getView().getControl(id);
            if ( basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        FormShowParameter fsp = event.getFormShowParameter();
        List<QFilter> listQF = Lists.newArrayList();
        // Without a creating org no filter is applied to any of the three lookups, including the
        // two item lookups that do not use the company id.
        DynamicObject createorg = this.getModel().getDataEntity(true).getDynamicObject("createorg");
        if (createorg == null) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(createorg);
        switch (key) {
            case "bill_org":
                fsp.setCaption(
                        ResManager.loadKDString("请选择申请人部门。", "TaxCodeReflectItemFormPlugin_0", "fi-er-formplugin"));
                // The department list is every sub-org of the creating org other than companies,
                // and the filter shows only those ids.
                List<Long> deptList =
                        OrgServiceHelper.getAllSubOrgWithoutCompany(Lists.newArrayList(companyId), true);
                QFilter bdFilter = new QFilter("id", "in", deptList);
                fsp.setCustomParam("isIncludeAllSub", true);
                ListShowParameter lsp = (ListShowParameter) fsp;
                lsp.getListFilterParameter().setFilter(bdFilter);
                break;
            case EXPENSE_ITEM:
                fsp.setCaption(ResManager.loadKDString("选择费用项目", "TaxCodeReflectItemFormPlugin_1", "fi-er-formplugin"));
                // Only leaf items may be picked; a new ListFilterParameter is set, replacing any
                // list filter the form already had.
                listQF.add(QFilter.of("isleaf=?", true));
                ((ListShowParameter) fsp).setListFilterParameter(new ListFilterParameter(listQF, (String) null));
                break;
            case ENTRY_EXPENSE_ITEM:
                // 获取已选费用项目的行
                Set<Long> idsExist = getEntryItemIds();
                if (!idsExist.isEmpty()) {
                    QFilter qFilter = new QFilter("id", "not in", idsExist);
                    ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();
                    // The same exclusion goes to the tree filter, the list filter and the
                    // serialized "treeFilter" parameter, so each of the three views hides the used
                    // items.
                    cardF7Param.getTreeFilterParameter().getQFilters().add(qFilter);
                    cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                    cardF7Param.setCustomParam("treeFilter", qFilter.toSerializedString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the item ids of all range rows. Rows with no item or an id of 0 are dropped, and
     * the set removes repeats.
     */
    private Set<Long> getEntryItemIds() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(EXPENSE_ITEM_RANGE_ENTRY);
        return collection.stream().map(e -> ErCommonUtils.getPk(e.get(ENTRY_EXPENSE_ITEM)))
                .filter(id -> id != null && !id.equals(0L)).collect(Collectors.toSet());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the change set is read, so a batch change is handled by its
        // first row only.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // 修改报销单费用项目字段
        if (proName.equals(getItemKey())) {
            // If no row is default, the header change is not copied anywhere.
            int index = getDefaultRowIndex(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT);
            // 分录有默认行时，用单据上的费用项目更新默认行
            if (index != -1) {
                this.getModel().beginInit();
                // 用id赋值
                getModel().setValue(getEntryItemKey(), ErCommonUtils.getPk(newValue), index);
                this.getModel().endInit();
            }
        }
        // 修改引用规则的费用项目
        if (proName.equals(getEntryItemKey())) {
            // The flag is read from the row that changed, so editing a non-default row leaves the
            // header item alone.
            boolean isDefault = changeData.getDataEntity().getBoolean(EXPENSE_ITEM_DEFAULT);
            if (isDefault) {
                // 修改后是默认的，用引用规则的费用项目修改报销单的费用项目
                this.getModel().beginInit();
                getModel().setValue(getItemKey(), ErCommonUtils.getPk(newValue));
                this.getModel().endInit();
            }
        }

        // 修改*号
        if (proName.equals(EXPENSE_ITEM_DEFAULT)) {
            // Only ticking the flag acts. Clearing it leaves the header item as it was. The ticked
            // row's item becomes the header item, and then every other row is unticked so at most
            // one default remains. For example, with row 0 default and the user ticking row 2, row
            // 0 is set false.
            if (Boolean.TRUE.equals(newValue)) {
                // 只能设置一行为默认
                Object item = this.getModel().getValue(getEntryItemKey(), rowIndex);
                getModel().beginInit();
                // 用id赋值
                getModel().setValue(getItemKey(), ErCommonUtils.getPk(item));
                updateDefault(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT, rowIndex);
                getModel().endInit();
            }
        }

        if (proName.equals("inv_invoicetypef7")) {
            // The chosen invoice type's number is copied into the plain field; clearing the lookup
            // clears it.
            String number = newValue == null ? null : ((DynamicObject) newValue).getString("number");
            getModel().setValue("inv_invoicetype", number);
        }

        // Both views are refreshed after every property change, whichever field changed.
        this.getView().updateView(getItemKey());
        this.getView().updateView(EXPENSE_ITEM_RANGE_ENTRY);
    }

    private void updateDefault(String entryId, String defaultField, int curIndex) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryId);
        this.getModel().beginInit();
        for (int i = 0; i < collection.size(); i++) {
            if (i != curIndex) {
                this.getModel().setValue(defaultField, false, i);
            }
        }
        this.getModel().endInit();
    }

    /**
     * Returns the index of the first row whose flag is true, or -1 when none is, including an
     * empty entry.
     */
    private int getDefaultRowIndex(String entryId, String defaultField) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryId);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            if (entry.getBoolean(defaultField)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        //保存时，删除重复或匹配要素为空的行
        if (event.getSource() instanceof Save) {
            final DynamicObjectCollection invoiceOtherFactors = this.getModel().getEntryEntity("entryentity");
            List<String> goodsNameInfo = Lists.newArrayList();
            // Rows are only marked during the scan and deleted afterwards, so the indices stay
            // valid while looping.
            Set<Integer> indexesToRemove = new HashSet<>(0);
            for (int i = 0; i < invoiceOtherFactors.size(); i++) {
                DynamicObject invoiceOtherFactor = invoiceOtherFactors.get(i);
                // The three field values are joined into one key. The first row with a given key
                // is kept, and later ones are removed. For example, keys A, B, A remove index 2.
                String info = invoiceOtherFactor.getString("invoicefactor")
                        + invoiceOtherFactor.getString("mapfactor")
                        + invoiceOtherFactor.getString("inv_mappingtype");
                // A row with a blank mapfactor is removed even when its key is new.
                if (!goodsNameInfo.contains(info) && !StringUtils.isBlank(invoiceOtherFactor.getString("mapfactor"))) {
                    goodsNameInfo.add(info);
                } else {
                    indexesToRemove.add(i);
                }
            }
            int[] indexArray = indexesToRemove.stream().mapToInt(index -> index).toArray();
            this.getModel().deleteEntryRows("entryentity", indexArray);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            //行程费用项目引用规则不需要处理
            if (entityName.equalsIgnoreCase("er_rel_tripitem_ratetype")) {
                return;
            }
            int index = getDefaultRowIndex(EXPENSE_ITEM_RANGE_ENTRY, EXPENSE_ITEM_DEFAULT);
            //当引用规则没有默认的费用项目时候（即没有*），单据上的费用项目字段赋值，规则是用引用规则的第一行
            if (index == -1) {
                DynamicObjectCollection expenseRange = this.getModel().getEntryEntity(EXPENSE_ITEM_RANGE_ENTRY);
                if (expenseRange.size() > 0) {
                    Object entryItem = expenseRange.get(0).get(getEntryItemKey());
                    this.getModel().setValue(getItemKey(), entryItem);
                }
            }
        }
    }

    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        String name = getModel().getDataEntityType().getName();
        // Entity names containing "er_rel_expense_" or no known marker give ExpenseItem. Only
        // names containing "er_rel_trip" (and not the expense marker) give TripItem.
        if (name.contains("er_rel_expense_")) {
            return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
        } else if (name.contains("er_rel_trip")) {
            return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
        }
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    protected String getItemKey() {
        return getBillType().getItem();
    }

    protected String getEntryItemKey() {
        // The entry field key is the header key with "entry" in front. For example, a header key
        // of expenseitem gives entryexpenseitem, the value of ENTRY_EXPENSE_ITEM.
        return ("entry" + getBillType().getItem());
    }


}
