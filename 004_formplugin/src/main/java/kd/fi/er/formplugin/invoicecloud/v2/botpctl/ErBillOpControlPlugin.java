/*
 * Intercepts delete actions on the expense and invoice grids of four reimbursement bill forms and
 * asks for confirmation before rows linked to other entries are removed. When a confirmation is
 * needed, beforeDeleteConfirm stores the grid name and selected row indices in the page cache,
 * shows an OK/Cancel box and returns true so the caller cancels the original action. If the user
 * answers Yes, confirmCallBack reads the cached rows back and deletes them from the model itself.
 * For daily and public bills on mobile in supplementary-invoice state, it then also runs the
 * save-invoice operation.
 */
package kd.fi.er.formplugin.invoicecloud.v2.botpctl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销（新、旧）、日常报销、对公报销单据删除费用分录或发票分录前的确认控制
 */
public class ErBillOpControlPlugin extends AbstractFormPlugin {

	/**
	 * Callback id for the confirm box and also the page-cache key for the pending rows, so both
	 * sides of the round trip must use this same value.
	 */
	private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";//删明细回调
	/**
	 * Compared with the clicked control's key in beforeClick to detect the invoice-delete button.
	 */
	private static final String DELINVOICEHEADENTRY = "delinvoiceheadentry";

    /**
     * Per-form settings: which grid holds expense rows and which operation keys mean
     * delete-invoice and delete-expense. The trip bills and the daily/public bills swap the
     * meaning of "deleteentry".
     */
    private enum Bill {
        TripReimBill("er_tripreimbursebill", "entryentity", "deleteentry", "deleteentryexpen")
        , NewTripReimBill("er_tripreimburse_cardgrid", "entryentity", "deleteentry", "deleteentryexpen")
        , DailyReimBill("er_dailyreimbursebill", "expenseentryentity", "deleteinvoiceheadentry", "deleteentry")
        , PublicReimBill("er_publicreimbursebill", "expenseentryentity", "deleteinvoiceheadentry", "deleteentry")
        ;

        private String entityKey;
        private String expenseEntryKey;
        private String deleteInvoiceEntryOpKey;
        private String deleteExpenseEntryOpKey;

        /**
         * Lookup from form entity id to its settings; a form not listed here makes both click
         * handlers return at once.
         */
        private static Map<String, ErBillOpControlPlugin.Bill> billByEntityKey = Maps.newHashMapWithExpectedSize(2);
        static {
            for (ErBillOpControlPlugin.Bill b : ErBillOpControlPlugin.Bill.values()) {
                billByEntityKey.put(b.getEntityKey(), b);
            }
        }

        Bill(String entityKey, String expenseEntryKey, String deleteInvoiceEntryOpKey, String deleteExpenseEntryOpKey) {
            this.entityKey = entityKey;
            this.expenseEntryKey = expenseEntryKey;
            this.deleteInvoiceEntryOpKey = deleteInvoiceEntryOpKey;
            this.deleteExpenseEntryOpKey = deleteExpenseEntryOpKey;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public String getExpenseEntryKey() {
            return expenseEntryKey;
        }

        public String getDeleteInvoiceEntryOpKey() {
            return deleteInvoiceEntryOpKey;
        }

        public String getDeleteExpenseEntryOpKey() {
            return deleteExpenseEntryOpKey;
        }

        /**
         * Returns null for any entity id not in the enum.
         */
        public static ErBillOpControlPlugin.Bill getBillByEntityName(String entityKey) {
            return billByEntityKey.get(entityKey);
        }
    }

	@Override
	public void registerListener(EventObject e) {
		// Toolbar item clicks reach beforeItemClick and control clicks reach beforeClick; a
		// control not registered here gets no confirmation.
		this.addItemClickListeners("advcontoolbarap3","advcontoolbarap22", "advcontoolbarap31");
		this.addClickListeners("image_expense_delete1","expenseimportinvoice","delexpense","imageap_delete","delinvoiceheadentry");
	}

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        Bill bill = Bill.getBillByEntityName(this.getView().getEntityId());
        if (bill == null) {
            return;
        }

        String operationKey = evt.getOperationKey();
        // Expense-row delete: a confirmation is needed only when some selected expense row is
        // referenced by an invoice item row.
        if (StringUtils.equals(operationKey, bill.getDeleteExpenseEntryOpKey())) {
            boolean isCancel = beforeDeleteConfirm(bill.getExpenseEntryKey(),
                    ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2", "fi-er-formplugin"), entryEntities -> {
				// Expense row ids that an invoice item points to; an itementryid of 0 means the
				// item is not linked. Items with itementryid 101, 0 and 102 give {101, 102}.
				Set<Long> expenseItemIdsMappedInvoice =
						this.getModel().getEntryEntity("invoiceitementry").stream()
								.map(entry -> entry.getLong("itementryid"))
								.filter(id -> !Objects.equals(id, 0L))
								.collect(Collectors.toSet());
				// Selecting expense row 102 from the example above triggers the confirmation;
				// selecting only row 103 does not.
				return entryEntities.stream().anyMatch(entry -> expenseItemIdsMappedInvoice.contains(entry.getPkValue()));
			});

            if (isCancel) {
                evt.setCancel(true);
            }
        }

        // Checked separately from the expense case above, so it handles the invoice-delete
        // operation key.
        if (StringUtils.equals(operationKey, bill.getDeleteInvoiceEntryOpKey())) {
			Boolean isCancel = deleteInvoiceEntryOpKey(bill);
            if (isCancel) {
                evt.setCancel(true);
            }
        }
    }

	/**
	 * Chooses at most one of several messages for deleting the selected invoice rows and returns
	 * true when a box was shown. Each later check runs only if the earlier ones showed nothing.
	 */
	private Boolean deleteInvoiceEntryOpKey(Bill bill) {
		// The expense grid's localized caption is put into the messages. A blank caption skips the
		// messages that need it.
		String expenseEntryName = this.getModel().getProperty(bill.getExpenseEntryKey())
				.getDisplayName().getLocaleValue();
		// The automapinvoice property marks forms that keep invoice-to-expense links in
		// invoiceitementry; without it only the new trip bill gets a prompt.
		IDataEntityProperty autoInvoiceProp = this.getModel().getProperty("automapinvoice");
		boolean isCancel = false;
		if (autoInvoiceProp != null) {
			// Plain "cannot be recovered" prompt, shown only when no selected invoice is linked to
			// an expense row.
			isCancel = beforeDeleteConfirm("invoiceentry",
					ResManager.loadKDString("删除选中的记录后将无法恢复。确定要删除该记录吗？", "ErBillOpControlPlugin_5", "fi-er-formplugin"),
					entryEntities -> {
						DynamicObject dataEntity = this.getModel().getDataEntity(true);
						Set<Long> selectedInvoiceEntryIds = entryEntities.stream()
								.map(entry -> (Long) entry.getPkValue()).collect(Collectors.toSet());
						return !dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
								.anyMatch(entry -> !Objects.equals(entry.getLong("itementryid"), 0L)
										&& selectedInvoiceEntryIds.contains(entry.getLong("invoiceheadentryid")));
					});

			// Reached when at least one selected invoice is linked. This asks whether the linked
			// expense rows would be fully covered by the selection.
			if (!isCancel && StringUtils.isNotBlank(expenseEntryName)) {
				isCancel = beforeDeleteConfirm("invoiceentry",
						String.format(ResManager.loadKDString("删除该发票会联动删除%s分录，是否确认删除？",
								"ErBillOpControlPlugin_3", "fi-er-formplugin"), expenseEntryName),
						entryEntities -> {
							// 选中发票关联的报销分录，其关联的发票须全部在选中范围内，才能联动删除
							DynamicObject dataEntity = this.getModel().getDataEntity(true);
							Set<Long> selectedInvoiceEntryIds =
									entryEntities.stream()
											.map(entry -> (Long) entry.getPkValue())
											.collect(Collectors.toSet());
							DynamicObjectCollection invoiceItemEntryDOs =
									dataEntity.getDynamicObjectCollection("invoiceitementry");
							// Expense rows linked to any of the selected invoices.
							Set<Long> itemEntryIds =
									invoiceItemEntryDOs.stream()
											.filter(entry -> !Objects.equals(entry.getLong("itementryid"), 0L)
													&& selectedInvoiceEntryIds.contains(
													entry.getLong("invoiceheadentryid")))
											.map(entry -> entry.getLong("itementryid"))
											.collect(Collectors.toSet());
							// Every invoice linked to those expense rows, selected or not.
							Set<Long> invoiceHeadEntryIds =
									invoiceItemEntryDOs.stream()
											.filter(entry -> itemEntryIds.contains(
													entry.getLong("itementryid")))
											.map(entry -> entry.getLong("invoiceheadentryid"))
											.collect(Collectors.toSet());
							// Items (invoice 1, expense 10), (invoice 2, expense 10): selecting
							// {1, 2} covers expense 10 and gives the cascade-delete prompt.
							// Selecting {1} alone does not, and falls through to the recalculation
							// prompt.
							if (selectedInvoiceEntryIds.containsAll(invoiceHeadEntryIds)) {
								return true;
							} else {
								return false;
							}
						});
			}
			// Fallback when the selection covers only part of an expense row's invoices: it warns
			// that amounts will be recalculated and is shown whenever rows are selected.
			if (!isCancel && StringUtils.isNotBlank(expenseEntryName)) {
				isCancel = beforeDeleteConfirm("invoiceentry",
						String.format(ResManager.loadKDString("删除该发票会重新计算对应%s分录的报销金额等信息，是否确认删除？",
								"ErBillOpControlPlugin_6", "fi-er-formplugin"), expenseEntryName),
						entryEntities -> true);
			}
		} else {
			// Forms without automapinvoice prompt only for the new trip card bill.
			if (StringUtils.isNotBlank(expenseEntryName) && bill == Bill.NewTripReimBill) {
				isCancel = beforeDeleteConfirm("invoiceentry", String.format(
						ResManager.loadKDString("该操作将删除发票信息，是否确认删除？", "ErBillOpControlPlugin_9",
								"fi-er-formplugin"), expenseEntryName),
						entryEntities -> true);
			}
		}
		return isCancel;
	}

	@Override
    public void beforeClick(BeforeClickEvent evt) {
		Bill bill = Bill.getBillByEntityName(this.getView().getEntityId());
		if (bill == null) {
			return;
		}
		Object source = evt.getSource();
		// Every registered click source is assumed to be a Control, so its key can be read for the
		// invoice-delete button below.
		Control control = (Control) source;
		String key = control.getKey();

		if (source instanceof Image) {
            Image img = (Image) source;
            String operationKey = img.getOperationKey();
            // The image delete button needs a prompt only if a selected expense row carries an
            // invoice number. The check is skipped on mobile when automatic invoice mapping is
            // off.
            if (StringUtils.equals(operationKey, bill.getDeleteExpenseEntryOpKey()) && !this.isNoAutoMap()) {
                boolean isCancel = beforeDeleteConfirm(bill.getExpenseEntryKey(),
                        ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2", "fi-er-formplugin"),
                        entryEntities -> entryEntities.stream()
                                .anyMatch(entry -> StringUtils.isNotBlank(entry.getString("invoiceno_entry"))));
                if (isCancel) {
                    evt.setCancel(true);
                }
            }
        }
		if (source instanceof Label) {
			Label label = (Label)source;
			String lKey = label.getOperationKey();
			// The label variant always checks the grid named entryentity and does not look at the
			// auto-map setting.
			if (StringUtils.equals(lKey, bill.getDeleteExpenseEntryOpKey())) {
				boolean isCancel = beforeDeleteConfirm("entryentity",
						ResManager.loadKDString("删除该分录会联动删除发票，是否确认删除？", "ErBillOpControlPlugin_2", "fi-er-formplugin"),
						entryEntities -> entryEntities.stream()
								.anyMatch(entry -> StringUtils.isNotBlank(entry.getString("invoiceno_entry"))));
				if (isCancel) {
					evt.setCancel(true);
				}
			}
		}

		// With automatic mapping, the linked-entry checks apply. Otherwise any non-empty selection
		// gets the plain prompt.
		if(key.equals(DELINVOICEHEADENTRY)) {
			Boolean isCancel = false;
			if (!this.isNoAutoMap()) {
				isCancel = deleteInvoiceEntryOpKey(bill);
			} else {
				isCancel = beforeDeleteConfirm("invoiceentry",
						ResManager.loadKDString("删除选中的记录后将无法恢复。确定要删除该记录吗？", "ErBillOpControlPlugin_5",
								"fi-er-formplugin"), m -> true);
			}
			if (isCancel) {
				evt.setCancel(true);
			}
		}
	}

	/**
	 * True only on a mobile view of a form that has automapinvoice, with that flag set to false.
	 */
	private boolean isNoAutoMap() {
		return this.getModel().getDataEntityType().getProperties().containsKey("automapinvoice")
				&& this.getView() instanceof IMobileView && !(Boolean) this.getModel().getValue("automapinvoice");
	}

	/**
     * 删除前按需弹出确认框，并缓存待删除的行
     * @param entryName 分录标识
     * @param confirmMsg 确认提示信息
     * @param isNeedShowConfirm 根据选中行判断是否需要确认
     * @return 已弹出确认框时返回 true，调用方应取消本次操作
     */
    private boolean beforeDeleteConfirm(String entryName, String confirmMsg, Predicate<List<DynamicObject>> isNeedShowConfirm) {
        // The entry name doubles as the control key of its grid.
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] entryEntities = this.getModel()
                .getEntryEntity(entryName).toArray(new DynamicObject[0]);
        // With no rows or no selection it returns false and shows nothing, so the original action
        // goes on uncancelled.
        if (entryEntities == null || entryEntities.length < 1
                || selectRows == null || selectRows.length < 1) {
            return false;
        }

        // Selected indices are turned into row objects so the predicate can inspect their data.
        // For example, indices [0, 2] pass rows 0 and 2.
        if (isNeedShowConfirm.test(Arrays.stream(selectRows).mapToObj(index -> entryEntities[index])
                .collect(Collectors.toList()))) {
            ErBillOpControlPlugin.ConfirmTransferBO transfer = new ErBillOpControlPlugin.ConfirmTransferBO();
            transfer.setOK(false);
            transfer.setEntryName(entryName);
            // Indices rather than row objects are cached, because confirmCallBack deletes by row
            // index.
            transfer.setDeleteIds(IntStream.of(entryGrid.getSelectRows())
                    .mapToObj(Integer::valueOf).collect(Collectors.toList()));
            // Stored in the page cache because the deletion happens in a later event, when the
            // user closes the box.
            ErCacheUtils.putValueToPageCache(this.getPageCache(), DELETE_ENTRY_CALLBACK, transfer);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DELETE_ENTRY_CALLBACK, this));
            // The confirm box does not block. Returning true makes the caller cancel the original
            // delete, and confirmCallBack performs it after a Yes.
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Cancel or any other answer leaves the rows alone. The cached entry then stays until the
        // next prompt overwrites it.
        if (StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK)
                && event.getResult() == MessageBoxResult.Yes) {
            ErBillOpControlPlugin.ConfirmTransferBO transfer = ErCacheUtils.getValueFromPageCache(this.getPageCache(), DELETE_ENTRY_CALLBACK, ErBillOpControlPlugin.ConfirmTransferBO.class);
            // Nothing cached means there are no rows to act on, so nothing is deleted.
            if (transfer == null || transfer.getDeleteIds() == null) {
                return;
            }
            transfer.setOK(true);
            // The cache entry is cleared before deleting, so a second callback for the same prompt
            // finds nothing and does not delete again.
            ErCacheUtils.removeInPage(this.getPageCache(),DELETE_ENTRY_CALLBACK);
            // Rows are removed by the indices captured when the prompt was shown.
            this.getModel().deleteEntryRows(transfer.getEntryName(), transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());

			// 移动端补票状态下的日常、对公报销单，删除后自动执行保存发票操作
			String name = this.getModel().getDataEntityType().getName();
			// Only daily and public bills are saved again. The flag defaults to false when the
			// form lacks needsuppleinvoice.
			if (ErEntityTypeUtils.isPublicReimburseBill(name) || ErEntityTypeUtils.isDailyReimburseBill(name)) {
				boolean needSuppleInvoice = false;
				if (this.getModel().getProperty("needsuppleinvoice") != null) {
					needSuppleInvoice = (Boolean)this.getModel().getValue("needsuppleinvoice");
				}
				String billStatus = (String)this.getModel().getValue("billstatus");
				// Save-invoice runs only when all of these hold: status is E, F or G, the view is
				// mobile, and the bill needs supplementary invoices.
				if (Arrays.asList(ErBillStatusEnum.E.name(), ErBillStatusEnum.F.name(), ErBillStatusEnum.G.name())
						.contains(billStatus) && this.getView() instanceof IMobileView && needSuppleInvoice) {
					this.getView().invokeOperation("saveinvoice");
				}
			}
		}
	}

	/**
	 * Hands the event to the base class with no extra handling, as does beforeDeleteRow below.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
	}

	/**
	 * Carries the grid name and selected row indices from beforeDeleteConfirm to confirmCallBack
	 * through the page cache.
	 */
	private static class ConfirmTransferBO {
        private String entryName;
        private boolean isOK;
        private List<Integer> deleteIds;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean OK) {
            isOK = OK;
        }

        public List<Integer> getDeleteIds() {
            return deleteIds;
        }

        public void setDeleteIds(List<Integer> deleteIds) {
            this.deleteIds = deleteIds;
        }

        public String getEntryName() {
            return entryName;
        }

        public void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }

}
