/*
 * Form-plugin helpers for special reimbursement bills, keyed by the specialbill combo value. The
 * combo item name for a value is a comma-separated caption: its second part is an expense item
 * number and an optional third part is a lock flag. afterAddDetailEntry and
 * setDescriptionAfterChangeRow(plugin) resolve the item from that caption.
 * setExpenseInfoAfterAddNewSpecail instead reads the item number and lock flag from the form's
 * custom parameters. Except for the two description overloads that take an item name, each public
 * method returns without changes when its special type is empty.
 */
package kd.fi.er.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class SpecialReimbursebillUtils {
	/**
	 * The private constructor keeps this a static-only holder.
	 */
	private SpecialReimbursebillUtils(){

	}

	/**
	 * The special type is checked once, at registration; if specialbill is empty then, no filter
	 * is added even if it is set later.
	 */
	public static void addListener(AbstractFormPlugin plugin){
		BasedataEdit expenseItemDE= plugin.getControl("expenseitem");

		String specialType = (String) plugin.getView().getModel().getValue("specialbill");

		// 特殊报销单类型变化后,过滤条件变化
		if (!StringUtils.isEmpty(specialType)) {
			expenseItemDE.addBeforeF7SelectListener(new BeforeF7SelectListener() {

				@Override
				public void beforeF7Select(BeforeF7SelectEvent evt) {
					ListShowParameter cardF7Param = (ListShowParameter) evt.getFormShowParameter();
					// Appends to the existing list filters rather than replacing them; the single
					// placeholder binds isleaf to true.
					cardF7Param.getListFilterParameter().getQFilters().add(QFilter.of(
								"isleaf=? and status='C' and enable='1' and isreimburseamountctl ='1'", new Object[] { Boolean.valueOf(true) }));
						
				}
			});
		}
	}

	/**
	 * setExpenseInfoAfterAddNewSpecail 新增特殊费用后添加费用信息
	 */
	public static void setExpenseInfoAfterAddNewSpecail(AbstractFormPlugin plugin) {
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		String specailType = (String) customParams.get("specialbill");
		// A missing islock parameter becomes the text "null", which Boolean.valueOf turns into
		// false, so nothing is locked unless the caller passes true.
		Boolean islock=Boolean.valueOf(String.valueOf(parameter.getCustomParams().get(SpecialReimbursebillUtils.ISLOCK)));
		String expItemNum = (String) parameter.getCustomParams().get(SpecialReimbursebillUtils.EXPITEMNUM);
		// 新增单据费用明细没有行, 特殊报销单不存在批量增加的情况,先增加行
		if (!StringUtils.isEmpty(specailType) && !StringUtils.isEmpty(expItemNum)) {
			// 特殊费用、期间锁定、费用类型
			model.setValue("specialbill", specailType);

			// When no item matches the number, row 0 still gets department, company, date and
			// currency but no expense item.
			DynamicObject expitem = CommonServiceHelper.getObjByProp("er_expenseitemedit", "number", expItemNum);

			int rows = model.getEntryRowCount("expenseentryentity");
			// A new bill starts without detail rows, so one is created to give index 0 something
			// to fill; existing rows are never added to.
			if (rows == 0) {
				model.createNewEntryRow("expenseentryentity");
			}
			
			rows = model.getEntryRowCount("expenseentryentity");
			if (rows > 0) {
				// 取表头成本承担部门、成本承担公司
				DynamicObject costDept = (DynamicObject) model.getValue("costdept");
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");

				// Cost department and company go to row 0 only, as a primary key or null.
				model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), 0);
				model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), 0);

				model.setValue("happendate", CommonServiceHelper.getLastDayOfLastMonthBy(new Date()), 0);

				Object currencyId = model.getValue("currency_id");

				if (expitem != null) {
					model.setValue("expenseitem", Long.valueOf(expitem.getLong("id")), 0);
					BasedataEdit expenseItemField = plugin.getControl("expenseitem");
					// Writes the description from the item name and the dates currently on the
					// rows.
					SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expitem.getString("name"), plugin);
					if (islock.booleanValue()) {
						// Locks only row 0's expense item cell; other rows stay editable.
						expenseItemField.setEnable("",false,0);//只锁定对应行的费用类型
					}
				}

				int expenseEntryCount = model.getEntryRowCount("expenseentryentity");

				// Unlike the other fields, currency is copied onto every row from the header value
				// read earlier.
				for (int i = 0; i < expenseEntryCount; i++) {
					model.setValue("entrycurrency", currencyId, i);
				}
			}

		}
	}

	/**
	 * setDescriptionAfterChangeRow 特殊报销单在BOS单据加载时,新增行及要自动生成事由说明
	 */
	public static void setDescriptionAfterChangeRow(AbstractFormPlugin plugin) {
		String specialType = (String) plugin.getView().getModel().getValue("specialbill");
		if (!StringUtils.isEmpty(specialType)) {
			// The combo item name is split on commas and its second part, trimmed, is the item
			// number: a caption like "Meals, E01" looks up E01. Captions with fewer than two parts
			// leave the description unchanged.
			String[] captionInfo = ((ComboProp) plugin.getView().getModel().getDataEntityType()
					.getProperties().get("specialbill")).getItemByName(specialType).split(",");
			if (captionInfo.length >= 2) {
				DynamicObject expitem = CommonServiceHelper.getObjByProp("er_expenseitemedit", "number",
						captionInfo[1].trim());
				// 自动生成事由说明
				SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expitem.getString("name"), plugin);
			}
		}
	}

	/**
	 * 自动生成事由说明(根据费用类型进行自动生成)
	 */
	public static void setDescriptionAfterChangeRow(String expitemname, AbstractFormPlugin plugin) {
		// Delegates to the model overload, so plugin and model callers produce the same text.
		setDescriptionAfterChangeRow(expitemname, plugin.getView().getModel());
	}

	public static void setDescriptionAfterChangeRow(String expitemname, IDataModel model) {
		// The pattern comes from a resource string so it can be localized, and the default shows
		// only year and month.
		SimpleDateFormat format = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "SpecialReimbursebillUtils_0", "fi-er-business", new Object[0]));
		DynamicObjectCollection detailEntry = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
		int rowIndex = detailEntry.size();

		// 根据明细数据中的日期范围拼接事由说明
		if (rowIndex <= 0) {
			// 等于0时，表头仅有费用类型
			model.setValue("description", String.format(ResManager.loadKDString("%s 报销", "SpecialReimbursebillUtils_1", "fi-er-business", new Object[0]),
					new Object[] { expitemname }));
			return;
		}

		// Seeded from the first row; if that row has no date, the null checks below let the first
		// dated row take over.
		Date minDate = detailEntry.get(0).getDate("happendate");
		Date maxDate = detailEntry.get(0).getDate("happendate");

		// 遍历找出日期范围
		while (rowIndex > 0) {
			rowIndex--;
			Date happendate = detailEntry.get(rowIndex).getDate("happendate");

			if (happendate != null && (minDate == null || minDate.compareTo(happendate) > 0)) {
				minDate = happendate;
			}

			if (happendate != null && (maxDate == null || maxDate.compareTo(happendate) < 0)) {
				maxDate = happendate;
			}
		}

		// Compares full timestamps, so two different days, even within one month, produce the
		// "min-max" form.
		if (minDate != null && maxDate != null && minDate.compareTo(maxDate) != 0) {
			model.setValue("description", format.format(minDate) + "-" + format.format(maxDate) + expitemname);
		} else if (minDate != null) {
			// Reached when all dated rows share one instant; if no row has a date, the existing
			// description is kept.
			model.setValue("description", format.format(minDate) + expitemname);
		}
	}

	/**
	 * afterAddDetailEntry 特殊费用明细中添加新信息,在费用明细下面增加行项目后信息处理
	 */
	public static void afterAddDetailEntry(AbstractFormPlugin plugin) {
		IFormView thisView = plugin.getView();
		IDataModel model = thisView.getModel();

		// The target is the last row; an empty entry gives -1 and nothing is changed.
		int entitySize = model.getDataEntity().getDynamicObjectCollection("expenseentryentity").size();
		int rowIndex = entitySize - 1;

		// 特殊差旅报销一般单据特殊费用
		IDataEntityProperty typeProperty = model.getProperty("specialbill");
		String specialType = null;
		if (typeProperty != null) {
			specialType = (String) model.getValue("specialbill");
			// 特殊费用
		} else {
			String parentPageId = thisView.getFormShowParameter().getParentPageId();
			// 寻找对应单据的父界面
			thisView = thisView.getViewNoPlugin(parentPageId);
			// If the parent view cannot be found, the method stops without touching the row.
			if (thisView == null) {
				return;
			}
			IDataModel parentModel = thisView.getModel();
			typeProperty = parentModel.getProperty("specialbill");
			if (typeProperty != null) {
				specialType = (String) parentModel.getValue("specialbill");
			}
		}

		if (!StringUtils.isEmpty(specialType) && rowIndex >= 0) {

			model.setValue("happendate", CommonServiceHelper.getLastDayOfLastMonthBy(new Date()), rowIndex);

			// typeProperty belongs to whichever model supplied the special type, so the caption
			// comes from the same combo.
			String[] captionInfo = ((ComboProp) typeProperty)
					.getItemByName(specialType).split(",");

			// Two-part captions only bind the item. Three parts also refresh the view, lock the
			// cell by the third part and rebuild the description. Any other length leaves only the
			// date set.
			switch (captionInfo.length) {
				case 2: {
				DynamicObject expitem = CommonServiceHelper.getObjByProp("er_expenseitemedit", "number", captionInfo[1]);
				model.setValue("expenseitem", Long.valueOf(expitem.getLong("id")), rowIndex);
				break;
				}
				case 3:
				// 绑定费用类型
				DynamicObject expitem = CommonServiceHelper.getObjByProp("er_expenseitemedit", "number",
						captionInfo[1]);

				model.setValue("expenseitem", Long.valueOf(expitem.getLong("id")), rowIndex);

				// 同时锁定费用类型的单据
				plugin.getView().updateView("expenseitem", rowIndex);

				BasedataEdit expenseItemField = plugin.getControl("expenseitem");

				// The cell is disabled when the third part parses as true (case ignored) and
				// enabled for any other text; this targets the new row, not row 0.
				expenseItemField.setEnable("", !Boolean.parseBoolean(captionInfo[2]), rowIndex);

				SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expitem.getString("name"), plugin);
				break;
			}
		}
	}

	/**
	 * Switches the detail date column to month entry; the mobile and desktop views need different
	 * calls to get the same effect.
	 */
	public static void setSpecialFiled(String specialType, AbstractFormPlugin plugin) {
		// 特殊报销单则不可见
		if (!StringUtils.isEmpty(specialType)) {

			IFormView thisView = plugin.getView();
			if ((thisView) instanceof IMobileView) {

				// Mobile controls take editor settings as metadata, so the date column's format,
				// selection mode and latest date go out in one update with the new header.
				Map<String, Object> clientPropertyMap = new HashMap<String, Object>();
				// 手机
				clientPropertyMap.put("mask", "YYYY-MM");
				clientPropertyMap.put("df", "YYYY-MM");
				clientPropertyMap.put("dateSelectType", 1);
				clientPropertyMap.put("max", CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
				clientPropertyMap.put("mi", Boolean.TRUE);
				
				Map<String, Object> h = new HashMap<String, Object>();
				
				h.put("item", clientPropertyMap);
				h.put("header",
						new LocaleString(ResManager.loadKDString("报销月份", "SpecialReimbursebillUtils_2", "fi-er-business", new Object[0])));
				plugin.getView().updateControlMetadata("happendate", h);
				
				// The lock flag comes from this form's custom parameters, falling back to the
				// parent page's when it is absent or empty and a parent exists.
				Object lockStr = plugin.getView().getFormShowParameter().getCustomParams().get(ISLOCK);
				String parentPageId = plugin.getView().getFormShowParameter().getParentPageId();
				if ((lockStr == null || StringUtils.isEmpty(lockStr.toString())) && StringUtils.isNotEmpty(parentPageId))
					lockStr = plugin.getView().getViewNoPlugin(parentPageId).getFormShowParameter().getCustomParams()
							.get(ISLOCK);
				// Boolean.valueOf on the text yields true only for "true", ignoring case.
				Boolean islock = (lockStr == null) ? Boolean.valueOf(false) : Boolean.valueOf(lockStr.toString());
				Object expenseItem = plugin.getView().getModel().getValue("expenseitem");
				if (islock.booleanValue() && expenseItem != null) {
					BasedataEdit expenseItemField = plugin.getControl("expenseitem");
					// Locks row 0 only, and only when an expense item is already set.
					expenseItemField.setEnable("",false,0);
				}

			} else {
				// On desktop the column is changed through the grid and client calls: header,
				// month mask and display format, mandatory input and the latest allowed date.
				EntryGrid detailEntry = plugin.getControl("expenseentryentity");
				detailEntry.setColumnProperty("happendate", "header", new LocaleString(
						ResManager.loadKDString("报销月份", "SpecialReimbursebillUtils_2", "fi-er-business", new Object[0])));
				IClientViewProxy clientViewProxy = plugin.getView()
						.getService(IClientViewProxy.class);
				clientViewProxy.invokeControlMethod("expenseentryentity", "setColEditorProp",
						new Object[] { "happendate", "mask", "YYYY-MM" });
				clientViewProxy.invokeControlMethod("expenseentryentity", "setColEditorProp",
						new Object[] { "happendate", "df", "YYYY-MM" });
				DateEdit fieldEdit = plugin.getControl("happendate");
				fieldEdit.setMustInput(true);
				fieldEdit.setMaxDate(CommonServiceHelper.getLastDayOfLastMonthBy(new Date()));
				// Hides the advance, untaxed amount, tax, rate and invoice number columns and the
				// loan view button.
				plugin.getView().setVisible(Boolean.valueOf(false),new String[] { "advconap", "orientryamount", "taxamount",
						"taxrate","invoiceno_entry",BAR_VIEWLOAN });
			}
		}
	}

	/**
	 * Custom parameter keys read by setExpenseInfoAfterAddNewSpecail and setSpecialFiled.
	 */
	private static String ISLOCK = "islock";
	private static String EXPITEMNUM = "expitemnum";
	
	private static String BAR_VIEWLOAN = "bar_viewloan";
}
