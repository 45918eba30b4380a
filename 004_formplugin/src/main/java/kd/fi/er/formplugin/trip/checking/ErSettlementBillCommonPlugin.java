/*
 * Shared plugin for trip settlement bill forms. After data loads, it embeds the electronic invoice
 * panel for the current bill, copies order flags from the allorderbase reference onto the form and
 * fills the vehicletype dropdown. It then clears the changed flag. The queryimage item fetches
 * itinerary images through the TTripService sync when the server field names the CHAILVYIHAO
 * supplier. It falls back to InvoiceByTripUtils when that supplier does not apply or the sync
 * reports nothing. After binding, a billing method setting decides whether the batch number field
 * is hidden.
 */
package kd.fi.er.formplugin.trip.checking;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.formplugin.trip.util.InvoiceByTripUtils;

/**
 * 差旅结算单公共插件
 *
 */
public class ErSettlementBillCommonPlugin extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

	/**
	 * Records failures of the itinerary image sync in itemClick.
	 */
	private static final Log logger = LogFactory.getLog(ErSettlementBillCommonPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on queryimage are handled by the item key switch in itemClick.
        this.addClickListeners(new String[]{QUERY_IMAGE});
    }

    private static final String QUERY_IMAGE = "queryimage";

    @Override
    public void afterLoadData(EventObject e) {
        // The panel and field values are set first; setDataChanged(false) at the end then discards
        // the changes these setValue calls would otherwise flag.
        loadSettleInfo();

        setChoiceBoxValue();

        // The dropdown is only rebuilt on forms whose entity has a vehicletype property.
        if(getModel().getDataEntity(true).containsProperty("vehicletype")) {
            ComboEdit comboEdit = this.getControl("vehicletype");
            List<ComboItem> comboItems = new ArrayList<>();

            // Only vehicle settings with enable = "1" become options, using the name as caption
            // and the number as value.
            QFilter qA = new QFilter("enable", "=", "1");
            DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting",
                    "number,name,vehicletype",
                    new QFilter[]{qA});
            // When no setting is enabled, the dropdown keeps its designed items unchanged.
            if(null != dynamices && !dynamices.isEmpty()) {
                for (DynamicObject dynamice : dynamices) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(dynamice.getString("name")));
                    comboItem.setValue(dynamice.getString("number"));
                    comboItems.add(comboItem);
                }
                // The designed items are appended after the configured ones, so 2 enabled settings
                // plus 3 designed items give 5 options, with the settings first.
                List<ValueMapItem> designedComboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
                for (ValueMapItem valueMapItem : designedComboItems) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(valueMapItem.getName());
                    comboItem.setValue(valueMapItem.getValue());
                    comboItems.add(comboItem);
                }
                comboEdit.setComboItems(comboItems);
            }
        }
        // Without this, opening a bill would leave it marked modified because of the values set
        // during load.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据订单基础资料给字段赋值
     */
    private void setChoiceBoxValue() {
        IDataModel dataModel = this.getModel();
        // When the order reference is empty, no field is copied and the form keeps its loaded
        // values.
        DynamicObject allOrderBase = (DynamicObject)dataModel.getValue("allorderbase");
        if (allOrderBase != null) {
            dataModel.setValue("orderisinvoicerep",allOrderBase.get("needbilling"));
            dataModel.setValue("orderisrembureq",allOrderBase.get("isreimburse"));
            dataModel.setValue("bookeddatereq",allOrderBase.get("bookeddate"));
            dataModel.setValue("orderisapproverep",allOrderBase.get("isapprove"));
            dataModel.setValue("reimbursenum",allOrderBase.get("reimbursenum"));
            // isconfirm is only set on forms whose model defines that property.
            if(null != dataModel.getProperty("isconfirm")) {
                dataModel.setValue("isconfirm",allOrderBase.get("isconfirm"));
            }
        }
    }

    /**
     * 关联加载当前结算单关联的电子发票信息
     */
    private void loadSettleInfo() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_seinvoice_entryinfo");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("flex_invoice");
        // The bill's primary key goes to the embedded er_seinvoice_entryinfo form as settleid,
        // which is shown inside the flex_invoice container.
        formShowParameter.setCustomParam("settleid", getModel().getDataEntity().getPkValue());

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        String key = evt.getItemKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String ordernum = dataEntity.getString("ordernum");
        switch (key) {
        case QUERY_IMAGE:
            int size = 0;
            // The supplier sync is only tried when the server field equals the CHAILVYIHAO enum
            // name.
            if (Supplier.CHAILVYIHAO.name().equals(this.getModel().getValue("server"))) {
				ITripService tTripServiceImage = TripServiceFactory.getTripService("TTripService");
				List<String> orderIds = new ArrayList<>();
				// Only the part of ordernum before the first "-" is sent: "T100-1" becomes "T100".
				orderIds.add(ordernum.split("-")[0]);
				Map<String, Object> params = new HashMap<>();
				params.put("orderIds", orderIds);
				// A failed sync is only logged; size stays 0, so the fallback below still runs.
				try {
					tTripServiceImage.synImageFromTrip(params);
				} catch (Exception e) {
					logger.info("行程单影像获取失败：{}",e);
				}
				// The service reports back through the same params map, and the size of its
				// checkPassed set counts the orders that passed.
				if (null != params.get("checkPassed")) {
	                size = ((Set)params.get("checkPassed")).size();
				}
			}
            // A count of 0 covers both a non-CHAILVYIHAO server and a sync that passed nothing;
            // this bill alone is then sent to InvoiceByTripUtils.
            if (size == 0) {
                Set<DynamicObject> identifyData = new HashSet<>(1);
                identifyData.add(dataEntity);
                ThreeTuple<Set<String>, Set<DynamicObject>, Set<DynamicObject>> resultTuple = InvoiceByTripUtils.callInvoiceBool(identifyData);
                InvoiceByTripUtils.dealResult(new HashMap<>(0), new HashSet<>(0), resultTuple);
                // item2 of the result holds the bills processed successfully, and any entry counts
                // as success.
                int successCount = resultTuple.item2.size();
                if (successCount > 0) {
                	this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
                            "行程单影像获取成功。",
                            "ErSettlementBillCommonPlugin_03", "fi-er-formplugin", new Object[0])));
                } else {
                	this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "获取行程单影像失败。",
                            "ErSettlementBillCommonPlugin_02", "fi-er-formplugin", new Object[0]), ""));
                }
            }else {
            	this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
                        "行程单影像获取成功。",
                        "ErSettlementBillCommonPlugin_03", "fi-er-formplugin", new Object[0])));
            }
            break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 读取携程开票方式配置
        int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
        // The setting defaults to 1 when absent, so subbatchno is hidden unless the method is
        // configured to another value.
        if (paramValue ==1 || paramValue==2) // 开票方式为1或2时隐藏批次号字段
        {
            this.getView().setVisible(Boolean.FALSE, new String[] {"subbatchno"});
        }
    }
}
