/*
 * Fills a mobile trip-request card page and opens one embedded trip card per trip row. After data
 * binding, afterBindData sets the expense-assume show types and gives the slide control the number
 * of trip rows. It then writes a route summary built from each trip's from and to city names, sets
 * the bill's cost-org use mode, and hides the bill number unless the opener passed showBillno "1".
 * On the first "touchend" custom event, customEvent opens the trip cards into that slide control
 * and sets a page-cache flag, so later touches open nothing.
 */
package kd.fi.er.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请单出差行程卡片界面
 */
public class TripReqInterAapprovalMobPlugin extends AbstractFormPlugin implements ICostOrgService {

    @Override
    public void afterBindData(EventObject e) {
        final IFormView view = this.getView();
        final IDataModel model = view.getModel();
        this.setExpenseAssumeShowTypes(this.getModel());


        final CustomControl customControl = (CustomControl) view.getControl("kingdeefitripslide");
        Optional.ofNullable(customControl).ifPresent(m -> {
            // The slide control gets only the trip row count, which is also how many card forms
            // customEvent opens on the first touch.
            final Map<String, Object> dataMap = new HashMap<>(4);
            dataMap.put("rowcount", model.getEntryRowCount("tripentry"));
            customControl.setData(dataMap);
        });

        // 出差行程
        final DynamicObjectCollection tripentry = this.getModel().getEntryEntity("tripentry");
        // A name is appended only when it differs from the last one appended, so a shared stop is
        // not repeated. Example: trips A→B and B→C build "A—B—C—". A missing city has an empty
        // name, which still gets a separator unless the previous name was also empty.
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
        // The separator is one character, so cutting the last character removes exactly the
        // trailing "—". With no trips the string stays empty.
        if (sb.toString().endsWith(split)) {
            cityStr = cityStr.substring(0, sb.length() - 1);
        }
        final Label tripoverviewvalue = (Label) this.getView().getControl("tripoverviewvalue");
        if (tripoverviewvalue != null) {
            tripoverviewvalue.setText(cityStr);
        }
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(this.getModel());

        String hiddenBillno = (String) this.getView().getFormShowParameter().getCustomParam("showBillno");
        // Any value but "1", including no parameter at all, hides billno.
        if (!"1".equals(hiddenBillno)) {
            this.getView().setVisible(false, new String[]{"billno"});
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String initShowTrip = "initShowTrip";
        switch (eventName) {
            case "touchend":
                // The initShowTrip flag in the page cache makes sure the cards are opened only
                // once per page.
                if(StringUtils.isEmpty(this.getPageCache().get(initShowTrip))) {
                    for (int i = 0; i < this.getModel()
                            .getEntryRowCount("tripentry"); i++) {
                        final FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("er_tripreimburse_tripcard");
                        parameter.setShowTitle(false);
                        parameter.getOpenStyle().setShowType(ShowType.InContainer);
                        parameter.getOpenStyle().setTargetKey("kingdeefitripslide");

                        final Map<String, String> customParams = new HashMap<>();
                        // Card i goes into the container div with suffix i and gets tripIndex i,
                        // so each card shows its own trip row. fromBill passes this bill's entity
                        // id.
                        customParams.put("elementId", "kingdeefitripslide_div_" + i);
                        customParams.put("onlyOne", "false");
                        parameter.getOpenStyle().setCustParam(customParams);
                        parameter.setCustomParam("tripIndex", String.valueOf(i));
                        parameter.setCustomParam("fromBill", this.getView().getEntityId());
                        this.getView().showForm(parameter);
                    }
                    // The flag is set after the loop, once every card has been requested.
                    this.getPageCache().put(initShowTrip, "1");
                }
                break;

            default:
                break;
        }
    }

}
