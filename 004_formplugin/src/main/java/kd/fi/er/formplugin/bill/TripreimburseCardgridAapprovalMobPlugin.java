/*
 * Fills the approval-view mobile page of a travel reimbursement bill and opens detail pages from
 * it. afterBindData formats currency totals into labels and gives the trip slide control its row
 * counts. It also shows the summed invoice count, starts the invoice list collapsed, and hides the
 * panels of empty entries. It then writes the route summary and copies each card row's description
 * into that row's label. Clicks on rows of four entries open detail pages in entryRowClick, and
 * the vectorap icon expands or collapses the invoice list. That toggle state is kept in the page
 * cache under "show_invoice_entry". The first "touchend" opens one trip card per trip row, once
 * per page.
 */
package kd.fi.er.formplugin.bill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.ITripreimburseApproval;
import kd.fi.er.business.businessutil.ShowMobSubViewUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单行程/报销卡/核销卡片界面
 */
public class TripreimburseCardgridAapprovalMobPlugin extends AbstractFormPlugin
		implements RowClickEventListener, ITripreimburseApproval, ICostOrgService {

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Row clicks on these four entries are handled in entryRowClick; any entry control the
		// page does not have is skipped.
		final List<String> list = Arrays.asList("writeoffapply", "accountentry", "clearloanentry", "invoiceentry");
		for (final String entry : list) {
			final AbstractGrid entryentity = (AbstractGrid) this.getControl(entry);
			if (entryentity != null) {
				entryentity.addRowClickListener(this);
			}
		}
		this.addClickListeners("vectorap");
	}

	@Override
	public void afterBindData(final EventObject e) {
		final IFormView view = this.getView();
		final IDataModel model = view.getModel();
		this.setExpenseAssumeShowTypes(this.getModel());
		// Each tuple is (entry key, amount field, label key). An empty entry key reads the field
		// from the bill header; otherwise the field is summed over the entry rows. Example:
		// writeoffapply rows with applyamount 100 and 50 put 150 into apply_totalamount_labe.
		final List<ThreeTuple<String, String, String>> threeTupleList = Arrays.asList(
	                new ThreeTuple<>("clearloanentry", "loanclearamount", "loan_totalamount_label"),
					new ThreeTuple<>("writeoffapply", "applyamount", "apply_totalamount_labe"),
					new ThreeTuple<>("accountentry", "receiveamount", "account_totalamount_label"),
					new ThreeTuple<>("", "amount", "amountlabelap"),
					new ThreeTuple<>("", "encashamount", "encashlabelap"),
					new ThreeTuple<>("invoiceentry", "currtotalamount", "lbl_totalamount"));
		final DynamicObject currency = (DynamicObject) model.getValue("currency");
		final DynamicObject bill = model.getDataEntity(true);
		threeTupleList.forEach(threeTuple -> {
			final Label label = (Label)view.getControl(threeTuple.item3);
			Optional.ofNullable(label).ifPresent(m -> {
				// With no currency on the bill, these labels are left as they are.
				if (currency != null) {
					final BigDecimal amount;
					if (StringUtils.isEmpty(threeTuple.item1)) {
						amount = bill.getBigDecimal(threeTuple.item2);
					} else {
						final DynamicObjectCollection v = bill.getDynamicObjectCollection(threeTuple.item1);
						// The sum starts from BigDecimal.ZERO, so an entry with no rows shows a
						// zero total.
						amount = v.stream().map(x -> x.getBigDecimal(threeTuple.item2)).reduce(BigDecimal.ZERO,
								BigDecimal::add);

					}
					final String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(
							RequestContext.get().getCurrUserId(), currency, amount);
					m.setText(formatMoneyByUser);
				}
			});

		});

		final CustomControl customControl = (CustomControl) view.getControl("kingdeefitripslide");
		Optional.ofNullable(customControl).ifPresent(m -> {
			final Map<String, Object> dataMap = new HashMap<>(4);
			final DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
			dataMap.put("rowcount", trips.size());
			// firstExpenseCount is the number of expense rows in the first trip, and it is sent
			// only when at least one trip exists.
			if (trips.size() > 0) {
				dataMap.put("firstExpenseCount",trips.get(0).getDynamicObjectCollection("entryentity").size());
			}
			customControl.setData(dataMap);
		});

		final DynamicObjectCollection invoiceEntryDOs = bill.getDynamicObjectCollection("invoiceentry");
		// The total adds up each invoice row's "count" field rather than counting rows, so a row
		// with count 3 adds 3.
		final int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count"))
				.sum();
		final Label countLab = (Label) view.getControl("lbl_invoicecount");
		if (countLab != null) {
			countLab.setText(String.valueOf(invoiceCount));
		}

		// On first bind the cache key is empty, so showInvoentry stores "0" and hides
		// invoiceentry: the invoice list starts collapsed.
		showInvoentry(this.getView());

		final List<Tuple<String, String>> tupleList = Arrays.asList(
				new Tuple<>("clearloanentry", "flexpanelap7"),
				new Tuple<>("writeoffapply", "flexpanelap10"),
				new Tuple<>("invoiceentry", "flexpanelap1"));
		// An entry with no rows has its panel hidden; nothing in this method shows the panel
		// again.
		for (final Tuple<String, String> tuple : tupleList) {
			final int size = this.getModel().getEntryRowCount(tuple.item1);
			if (size == 0) {
				this.getView().setVisible(Boolean.FALSE, tuple.item2);
			}
		}
		final Label approveAmountLabel = (Label) this.getView().getControl("approveamount_label");
		Optional.ofNullable(approveAmountLabel).ifPresent(x -> {
			final String formatMoneyByUser = AmountFormatsUtil
					.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency,
							(BigDecimal)this.getModel().getValue("approveamount"));
			x.setText(formatMoneyByUser);
		});

		// 出差行程
		final DynamicObjectCollection tripentry = this.getModel().getEntryEntity("tripentry");
		// Same route summary as the trip-request card: trips A→B and B→C give "A—B—C", with shared
		// stops written once and the trailing separator cut.
		String lastCity = "";
		String split = "—";
		final StringBuilder sb = new StringBuilder();
		String cityFrom;
		for (int i = 0; i < tripentry.size(); i++) {
			final DynamicObject trip = tripentry.get(i);
			final DynamicObject from = trip.getDynamicObject("from");
			cityFrom = from == null ? "" : from.getString("name");
			final DynamicObject to = trip.getDynamicObject("to");
			final String cityto = to == null ? "" : to.getString("name");
			if (!lastCity.equals(cityFrom)) {
				sb.append(cityFrom).append(split);
				lastCity = cityFrom;
			}
			if (!lastCity.equals(cityto)) {
				sb.append(cityto).append(split);
				lastCity = cityto;
			}
		}
		String cityStr = sb.toString();
		if (sb.toString().endsWith(split)) {
			cityStr = cityStr.substring(0, sb.length() - 1);
		}
		final Label tripoverviewvalue = (Label) this.getView().getControl("tripoverviewvalue");
		if (tripoverviewvalue != null) {
			tripoverviewvalue.setText(cityStr);
		}
		CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());

        // 说明label
        final List<ThreeTuple<String, String, String>> des = Arrays.asList(
                new ThreeTuple<>("clearloanentry", "loandescription", "loandescriptionlabelap"),
                new ThreeTuple<>("writeoffapply", "applydescription", "applydescriptionlabelap")
        );
        // For each card row i, the row's description text is pushed as the "text" property of that
        // row's description label, so every card shows its own row's text.
        for (ThreeTuple<String, String, String> threeTuple : des) {
            final CardEntry entry = (CardEntry) this.getControl(threeTuple.item1);
            DynamicObjectCollection cardEntry = this.getModel().getEntryEntity(threeTuple.item1);
            for (int i = 0; i < cardEntry.size(); i++) {
                Map<String, Object> map = new HashMap<>(4);
                Map<String, String> property = new HashMap<>(4);
                property.put("text", cardEntry.get(i).getString(threeTuple.item2));
                map.put(threeTuple.item3, property);
                entry.setCustomProperties(entry.getKey(), i, map);
            }
        }
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String initShowTrip = "initShowTrip";
		switch (eventName) {
			case "touchend":
				// The page-cache flag limits the trip cards to one opening per page, as in the
				// trip-request card.
				if(StringUtils.isEmpty(this.getPageCache().get(initShowTrip))) {
					for (int i = 0; i < getModel().getEntryRowCount("tripentry"); i++) {
						final FormShowParameter parameter = new FormShowParameter();
						parameter.setFormId("er_tripreimburse_tripcard");
						parameter.setShowTitle(false);
						parameter.getOpenStyle().setShowType(ShowType.InContainer);
						parameter.getOpenStyle().setTargetKey("kingdeefitripslide");
						
						final Map<String, String> customParams = new HashMap<>();
						customParams.put("elementId", "kingdeefitripslide_div_" + i);
						customParams.put("onlyOne", "false");
						parameter.getOpenStyle().setCustParam(customParams);
						parameter.setCustomParam("tripIndex", String.valueOf(i));
						parameter.setCustomParam("fromBill", getView().getEntityId());
						getView().showForm(parameter);
					}
					this.getPageCache().put(initShowTrip, "1");
				}
				break;
		
			default:
				break;
		}
	}
	@Override
	public void entryRowClick(final RowClickEvent evt) {
		final int index = evt.getRow();
		if (evt.getSource() instanceof CardEntry) {
			final CardEntry source = (CardEntry) evt.getSource();
			// The entry key from ShowMobSubViewUtil.getEntryIdentifier is checked first, before
			// the fixed entry keys below.
			final String identifier = ShowMobSubViewUtil.getEntryIdentifier(this.getView());
			String formName = "";
			// Looks up enabled er_bill_setting records whose group number is this form's entity id
			// and whose bizitem matches the bill's, scoped to the bill's company. The formtitle of
			// the first match becomes formName; it stays empty if there is no match.
			final QFilter filter = QFilter.of("enable = ? and group.number = ? and bizitem = ? ", "1",
					this.getView().getEntityId(), ErCommonUtils.getPk(this.getModel().getValue("bizitem")));
			final Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(
					"er_bill_setting", ErCommonUtils.getPk(this.getModel().getValue("company")), filter, "formtitle");
			if (queryBaseDataFromCache.size() > 0) {
				formName = queryBaseDataFromCache.values().toArray(new DynamicObject[1])[0].getString("formtitle");
			}
			if (identifier.equals(source.getEntryKey())) {
				final Map<String, Object> showParams = ShowMobSubViewUtil.showClearLoanPage(this.getView(),
						evt.getRow());
				showParams.put("formName", formName);
				// The page parameters from showClearLoanPage carry a nested customParam map, which
				// is tagged with this form id before the page is shown.
				final Map customParam = (Map) showParams.get("customParam");
				customParam.put("fromSourceFormId", "er_tripreimburse_approval");
				ShowPageUtils.showPage(showParams, this);

			} else if ("writeoffapply".equals(((CardEntry) evt.getSource()).getEntryKey())) {
				ShowMobSubViewUtil.showWriteoffApplyInter(this.getView(), index, "");
			} else if ("accountentry".equals(source.getEntryKey())) {
				ShowMobSubViewUtil.showAccountPage(this.getView(), index, formName, this);
			} else if ("invoiceentry".equals(source.getEntryKey())) {
				// 查看当前行发票
				final int currentRowIndex = this.getModel()
						.getEntryCurrentRowIndex("invoiceentry");
				final String serialNo = (String) this.getModel().getValue("serialno", currentRowIndex);
				final List<String> serialNos = Lists.newArrayList(serialNo);
				ShowInvoiceCloudPageUtil.showAllInvoiceList(this,
						KingdeeInvoiceCloudConfig
								.getConfig(ErCommonUtils.getPk(this.getModel().getValue("costcompany"))),
						serialNos);
			}
		}

	}

	@Override
	public void click(final EventObject evt) {
		final Object source = evt.getSource();
		if (source instanceof Control) {
			final Control ctl = (Control) source;
			final String key = ctl.getKey();
			switch (key) {
			case "vectorap":
				this.showInvoentry(this.getView());
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Flips the invoice list between two states kept in the page cache. An empty or "1" value
	 * becomes "0" (collapsed, icon kdfont-shouqi7), and "0" becomes "1" (expanded, icon
	 * kdfont-zhankai4). The visibility of invoiceentry then follows the new value, so the
	 * bind-time call collapses the list and each vectorap click toggles it.
	 */
	private void showInvoentry(final IFormView view) {
		final Vector vector = (Vector) view.getControl("vectorap");
		final IPageCache pageCache = view.getPageCache();
		final String showInvoiceEntry = pageCache.get("show_invoice_entry");
		if (StringUtils.isEmpty(showInvoiceEntry) || "1".equals(showInvoiceEntry)) {
			vector.setFontClass("kdfont kdfont-shouqi7");
			pageCache.put("show_invoice_entry", "0");
		} else {
			vector.setFontClass("kdfont kdfont-zhankai4");
			pageCache.put("show_invoice_entry", "1");
		}
		view.setVisible("1".equals(pageCache.get("show_invoice_entry")), "invoiceentry");
	}
}
