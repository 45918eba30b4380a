/*
 * Form plugin for a vehicle travel standard. The seat picker lists only seats in the chosen
 * vehicle's group that the entry "entry" does not already hold. The vehicle picker lists only
 * numbers found among the business item's trip attributes, and is refused when no business item is
 * set. A change of business item or vehicle shows the dimension controls once a business item is
 * set, and a vehicle change also deletes every entry row that has a seat. Turning actualreimtrip
 * on deletes all entry rows, and on bind the dimension panel and business dimension are hidden.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripStandDimensionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:  此类为差旅标准实现类
 */
public class TripVehicleStandFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control can be absent, so the listener is only added through Optional when it
        // exists.
        BasedataEdit seat = (BasedataEdit) this.getControl("seat");
        //座位按所选交通工具过滤，并排除分录中已选的座位
        Optional.ofNullable(seat).ifPresent(n -> seat.addBeforeF7SelectListener(m -> {
            if (getModel().getValue("vehicle") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择交通工具。", "TripVehicleStandFormPlugin_0", "fi-er-formplugin", new Object[0]));
                m.setCancel(true);
            } else {
                ListShowParameter parameter = (ListShowParameter) m.getFormShowParameter();
                // Seats are filtered by group equal to the selected vehicle's primary key.
                QFilter qFilter = new QFilter("group", QCP.equals, ErCommonUtils.getPk(getModel().getValue("vehicle")));
                // Seats already in the entry are excluded with not_in, so the same seat cannot be
                // picked into two rows.
                Set<?> seatIds = getModel().getEntryEntity("entry").stream().filter(o -> o.get("seat") != null).map(x -> ErCommonUtils.getPk(x.get("seat"))).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(seatIds)) {
                    qFilter.and(new QFilter("id", QCP.not_in, seatIds));
                }
                parameter.getListFilterParameter().getQFilters().add(qFilter);
            }

        }));

        //车辆字段要关联交通工具维度的值
        BasedataEdit vehicle = (BasedataEdit) this.getControl("vehicle");
        Optional.ofNullable(vehicle).ifPresent(n -> vehicle.addBeforeF7SelectListener(m -> {
            // No business item means there are no attributes to filter by, so the picker is
            // cancelled with a tip.
            if (getModel().getProperty("stardardtype") == null || Objects.isNull(getModel().getValue("stardardtype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务事项。", "TripStandardAddPlugint_0", "fi-er-formplugin", new Object[0]));
                m.setCancel(true);
                return;
            }
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("stardardtype");
            if (!dynamicObject.containsProperty("tripdimensionentity")) {
                return;
            }
            DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("tripdimensionentity");
            if (objectCollection == null || objectCollection.size() == 0) {
                return;
            }
            // Non-blank trip attributes are matched against vehicle numbers. Example: attributes
            // {"A","B"} let only vehicles numbered "A" or "B" appear.
            List<String> tripattributes = objectCollection.stream().filter(it -> !StringUtils.isBlank(it.getString("tripattribute")))
                    .map(it -> it.getString("tripattribute")).collect(Collectors.toList());

            // If every tripattribute is blank, no filter is added.
            if (tripattributes.isEmpty()) {
                return;
            }
            ListShowParameter parameter = (ListShowParameter) m.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(new QFilter("number", QCP.in, tripattributes));
        }));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change entry is read.
        Object newVal = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "stardardtype":
            case "vehicle":
                // Dimension controls are shown only while a business item is set.
                if (getModel().getValue("stardardtype") != null) {
                    TripStandDimensionUtil.dealBillStardardTypeVisible(this.getView(), true);
                }
                if ("vehicle".equals(name)) {
                    //如果改动了交通工具则需要去判断下是否清空分录数据
                    DynamicObjectCollection seat = getModel().getEntryEntity("entry");
                    // Indexes are gathered first and removed in one call, so deleting rows cannot
                    // shift the indexes still to be checked.
                    List<Integer> indexs = new ArrayList<>(seat.size());
                    for (int i = 0; i < seat.size(); i++) {
                        if (seat.get(i).get("seat") != null) {
                            indexs.add(i);
                        }
                    }
                    if (indexs.size() > 0) {
                        getModel().deleteEntryRows("entry", indexs.stream().mapToInt(i -> i).toArray());
                    }
                }
                break;
            case "actualreimtrip":
                // When the new value is true, all entry rows are removed; a false value keeps
                // them.
                Boolean actualreimtrip = (Boolean) newVal;
                if (actualreimtrip) {
                    getModel().deleteEntryData("entry");
                }
                break;
        }
    }

    //隐藏控件
    @Override
    public void afterBindData(EventObject e) {
        //隐藏控件：fieldsetpanelap
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});
        // 隐藏业务维度
        TripStandDimensionUtil.dealBillStardardTypeVisible(this.getView(), false);
    }
}
