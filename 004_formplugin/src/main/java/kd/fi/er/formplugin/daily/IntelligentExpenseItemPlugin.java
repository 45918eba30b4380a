/*
 * Warns the user after an expense item is picked in the "expenseitem" field when the applier has
 * no earlier claim of that item matching the current row's invoice goods codes. The listener first
 * resolves the picked item id and checks that the company enables the intelligent expense item
 * feature. It then collects goods codes from invoice item rows linked to the current expense row,
 * looking in this view or the parent view. It also needs at least one other bill by the same
 * applier from the last year. Finally it joins that applier's past expense rows for the item with
 * invoice item rows holding those goods codes and shows a tip when nothing matches. Every earlier
 * exit returns silently.
 */
package kd.fi.er.formplugin.daily;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class IntelligentExpenseItemPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(IntelligentExpenseItemPlugin.class);

    public void registerListener(EventObject e) {
        BasedataEdit expenseItemBE = (BasedataEdit)this.getControl("expenseitem");
        expenseItemBE.addAfterF7SelectListener(new AfterF7SelectListener() {
            public void afterF7Select(AfterF7SelectEvent event) {
                IFormView view = IntelligentExpenseItemPlugin.this.getView();

                List<Object> inputValues = event.getInputValues();
                // The id comes from the first typed input value when there is one, otherwise from
                // the selected list row's key; with neither the handler stops.
                Long expenseItemId = !inputValues.isEmpty() ? Long.valueOf(inputValues.get(0).toString()) : (event.getListSelectedRow() != null ? (Long) event.getListSelectedRow().getPrimaryKeyValue() : null);
                if (expenseItemId == null) {
                    return;
                }
                // The current row of the expense entry grid selects the expense entry whose id
                // links it to invoice item rows.
                int expenseEntryRowIndex = view.getModel().getEntryCurrentRowIndex("expenseentryentity");
                DynamicObject dataEntity = view.getModel().getDataEntity(true);
                String entityName = view.getModel().getDataEntityType().getName();
                DynamicObject companyDO = dataEntity.getDynamicObject("company");
                Long companyId = ErCommonUtils.getPk(companyDO);
                if (!ErCommonUtils.isEnableIntelligentExpenseItem(companyId)) {
                    return;
                }
                DynamicObjectCollection expenseDcCol = dataEntity.getDynamicObjectCollection("expenseentryentity");
                // A null or 0 id yields no goods codes from the helper, which ends the handler
                // through the empty check below.
                Long expenseEntryId = (Long) expenseDcCol.get(expenseEntryRowIndex).getPkValue();
                List<String> taxClassCodes = getTaxClassCodeByExpenseEntryId(view, expenseEntryId);
                if(taxClassCodes.isEmpty()) {
                    log.info("expenseEntryId: " + expenseEntryId + ", " + "未关联发票");
                    return;
                }

                Long aplierId = ErCommonUtils.getPk(dataEntity.getDynamicObject("applier"));
                // Today minus one year, converted to Date for the createtime comparison.
                Date oneYearAgo = ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1));

                Object billId = dataEntity.getPkValue();
                // Keeps bills of the applier created after that date and excludes the bill being
                // edited; the same filter feeds the exists check and the first query.
                QFilter billHeadQFilter = QFilter.of("applier = ? and createtime > ? and id != ?",
                        new Object[]{aplierId, oneYearAgo, billId});
                // Without any such earlier bill there is no history to compare against, so no tip
                // is shown.
                boolean hasBillInOneYear = QueryServiceHelper.exists(entityName, new QFilter[]{billHeadQFilter});
                if (!hasBillInOneYear) {
                    return;
                }

                // The first set lists past expense entry ids using the chosen item; the second
                // lists expense entry ids referenced by invoice item rows whose goods code is
                // among the collected codes; joining on these ids keeps entries that satisfy both.
                try (DataSet expenseEntryDS = QueryServiceHelper.queryDataSet(IntelligentExpenseItemPlugin.class.getName(), entityName, "id, expenseentryentity.id expenseEntryId",
                        new QFilter[]{billHeadQFilter,
                                QFilter.of("expenseentryentity.expenseitem.id=?", new Object[]{expenseItemId}),
                                // 过滤申请人
                                QFilter.of("applier.id=?", new Object[]{aplierId})
                        },
                        "id");

                     DataSet invoiceItemEntryDS = QueryServiceHelper.queryDataSet(IntelligentExpenseItemPlugin.class.getName(), entityName, "invoiceitementry.itementryid expenseEntryIdInInvoice", new QFilter[]{
                             new QFilter("invoiceitementry.goodscode", "in", taxClassCodes)}, null);
                     DataSet finalDs = expenseEntryDS.join(invoiceItemEntryDS).on("expenseEntryId", "expenseEntryIdInInvoice")
                             .select(new String[]{"expenseEntryId"}).finish()) {
                    // One joined row is enough to count as earlier use; try-with-resources closes
                    // all three data sets whether or not the tip is shown.
                    boolean existExpenseItem = finalDs.hasNext();
                    if (!existExpenseItem) {
                        view.showTipNotification(ResManager.loadKDString("您近期未报销过该费用项目，请确认选择是否正确。", "IntelligentExpenseItemPlugin_0", "fi-er-formplugin", new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * Returns the goods codes of invoice item rows whose itementryid equals the expense entry id,
     * or an empty list for a null or 0 id.
     */
    private static List<String> getTaxClassCodeByExpenseEntryId(IFormView view, Long expenseEntryId) {
        if (expenseEntryId != null && !Objects.equals(expenseEntryId, 0L)) {
            DynamicObject dataEntity = view.getModel().getDataEntity(true);
            DynamicObjectCollection invoiceItemEntries = dataEntity.getDynamicObjectCollection("invoiceitementry");

            IFormView pView;
            try {
                // A failure while getting the parent view is logged and treated as having no
                // parent.
                pView = view.getParentView();
            } catch (Exception e) {
                pView = null;
                log.error(e.getMessage());
            }

            // 有可能在行项目中是空，在父视图是有值的（如发票行项目），所以也要在父视图中找一次
            if (invoiceItemEntries.isEmpty() && pView != null && pView.getModel().getProperty("invoiceitementry") != null) {
                // The parent is used only when this view has no invoice item rows and the parent
                // model defines that entity.
                invoiceItemEntries = view.getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
            }

            if (invoiceItemEntries.isEmpty()) {
                return Collections.emptyList();
            } else {
                // For example rows (itementryid 5, code X) and (7, Y) with id 5 give [X].
                return invoiceItemEntries.stream().filter((entry) ->
                        Objects.equals(entry.getLong("itementryid"), expenseEntryId)
                ).map((entry) -> {
                    return entry.getString("goodscode");
                }).collect(Collectors.toList());
            }
        } else {
            return Collections.emptyList();
        }
    }
}
