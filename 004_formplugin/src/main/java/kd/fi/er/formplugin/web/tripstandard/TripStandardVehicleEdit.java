/*
 * Maintains a transport-expense trip standard bill (air, train or ship) whose seat classes are
 * kept in three forms: per-class checkbox fields, an entry grid of seat base data, and a
 * comma-joined "cabin" number string. On create or load, the standard type chosen by the caller or
 * stored on the bill decides which of the three panels is shown, and afterLoadData ticks the
 * checkboxes listed in "cabin". Ticking one class checkbox also ticks every class of the same type
 * whose number is higher. On save, the grid rows are turned into the "seats" base-data list, the
 * "cabin" number string and the "cabinstr" display-name string. Lookups for reimbursement level
 * and seat are filtered by the creating org and the standard type, and imports narrow
 * reimbursement-level matches to the bill's creating org.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.AircraftCabinEnum;
import kd.fi.er.common.type.ShipCabinEnum;
import kd.fi.er.common.type.StandardTypeEnum;
import kd.fi.er.common.type.TrainCabinEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Description: 差旅费标准-交通费标准表单.
 */
public class TripStandardVehicleEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        displayViewByStandardType();
        // Puts a localized placeholder text into the includeperson field of each new bill; this
        // runs after the panel setup above.
        this
            .getModel().setValue("includeperson",
                    ResManager.loadKDString("未添加", "TripStandardAccomdationEdit_0", "fi-er-formplugin"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit reimLevelSelect = (BasedataEdit) this.getControl("reimburselevel");
        // Restricts the reimbursement-level lookup to the base data that the creating org may use.
        // With no creating org, the "1 != 1" filter matches no rows, so the list opens empty.
        reimLevelSelect.addBeforeF7SelectListener(listener -> {
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            ListShowParameter tripStandard = (ListShowParameter) listener.getFormShowParameter();
            if (createOrg != null) {
                QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", createOrg.getLong("id"));
                if (null != baseDataProFilter) {
                    tripStandard.getListFilterParameter().setFilter(baseDataProFilter);
                }
            } else {
                tripStandard.getListFilterParameter().setFilter(new QFilter("1", "!=", "1"));
            }
        });
        BasedataEdit seat = (BasedataEdit) this.getControl("seat");
        // The seat control may be absent from the layout, so the listener is only attached when
        // the control exists.
        Optional.ofNullable(seat).ifPresent(n -> seat.addBeforeF7SelectListener(m -> {
            // A seat can't be chosen before the standard type, because the type decides which seat
            // group is listed.
            if (getModel().getValue("standardtype") == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择标准类型。", "TripVehicleStandFormPlugin_1", "fi-er-formplugin", new Object[0]));
                m.setCancel(true);
            } else {
                ListShowParameter parameter = (ListShowParameter)m.getFormShowParameter();
                String standardType = (String) getModel().getValue("standardtype");
                QFilter qFilter = null;
                if(StandardTypeEnum.AIR.getName().equalsIgnoreCase(standardType)){
                    qFilter = new QFilter("group.number","=","2");
                }else if(StandardTypeEnum.TRAIN.getName().equalsIgnoreCase(standardType)){
                    qFilter = new QFilter("group.number","=","4");
                }else if(StandardTypeEnum.SHIP.getName().equalsIgnoreCase(standardType)){
                    qFilter = new QFilter("group.number","=","7");
                }
                // Collects the seats already used by other grid rows so the lookup excludes them,
                // which keeps each seat to one row.
                Set<Long> seatIds = getModel().getEntryEntity("entry").stream().filter(o -> o.get("seat") != null).map(x -> ErCommonUtils.getPk(x.get("seat"))).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(seatIds)) {
                    qFilter.and(new QFilter("id", "not in", seatIds));
                }
                parameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }));
    }

    /**
     * The type passed by the opening form takes precedence over the value stored on the bill. It
     * is written back to the model except during import, so imported values aren't overwritten. At
     * most one of the three panels is made visible, and an unmatched type shows none.
     */
    private void displayViewByStandardType() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String standardType = (String) formShowParameter.getCustomParam("standardtype");
        if (standardType == null) {
            standardType = (String) this.getModel().getValue("standardtype");
        }
        IBillModel iBillModel = (IBillModel) this.getModel();
        if(standardType != null && !iBillModel.isFromImport()){
            this.getModel().setValue("standardtype", standardType);
        }
        if (StandardTypeEnum.AIR.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_plane");
        } else if (StandardTypeEnum.TRAIN.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_train");
        } else if (StandardTypeEnum.SHIP.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_ship");
        }
    }

    /**
     * Rebuilds the checkbox state from the saved "cabin" string, which beforeDoOperation writes as
     * comma-joined seat numbers. For each number the property "type-number" is tried first and
     * "type_number" second, and numbers with neither property are skipped. Example: type "air" and
     * cabin "3,40" tick "air-3", or "air_3" if that is the field present, and then the field for
     * 40.
     */
    @Override
    public void afterLoadData(EventObject e) {
        displayViewByStandardType();
        IDataModel model = this.getModel();
        String standardType = (String) model.getValue("standardtype");
        String cabinStr = (String) model.getValue("cabin");
        if (!StringUtils.isBlank(cabinStr)) {
            String[] cabinArray = cabinStr.split(",");
            for (String s : cabinArray) {
                if(StringUtils.isNotEmpty(s)){
                    String prop = standardType + "-" + s;
                    prop = null != model.getProperty(prop) ? prop : standardType + "_" + s;
                    if (null != model.getProperty(prop)) {
                        model.setValue(prop, true);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the model's changed flag so that closing the form doesn't trigger the
        // unsaved-changes check.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        IDataModel model = getModel();
        // Ticking a class cascades to lower classes. The number after the prefix and its one
        // separator character is compared with each enum name's number, and every class with a
        // larger number is ticked too. Example: ticking a field whose key is "air-2" also ticks
        // "air-3" and any higher air classes. Unticking cascades nothing.
        if (key != null && key.startsWith("air")) {
            if (!(Boolean) propValue) {
                return;
            }
            // The cascaded writes are made between beginInit and endInit, which mark them as
            // initialization rather than user edits. updateView then shows them on screen.
            getModel().beginInit();
            int number = Integer.parseInt((key.substring(4, key.length())));
            AircraftCabinEnum[] aircraftCabinEnums = AircraftCabinEnum.values();
            for (AircraftCabinEnum aircraftCabinEnum : aircraftCabinEnums) {
                int enumNum = Integer.parseInt(aircraftCabinEnum.getName().substring(4));
                if (enumNum > number) {
                    model.setValue(aircraftCabinEnum.getName(), propValue);
                }
            }
            getModel().endInit();
            this.getView().updateView();
        } else if (key != null && key.startsWith("train")) {
            if ((Boolean) propValue) {
                getModel().beginInit();
                int number = Integer.parseInt(key.substring(6, key.length()));
                TrainCabinEnum[] trainCabinEnums = TrainCabinEnum.values();
                for (TrainCabinEnum trainCabinEnum : trainCabinEnums) {
                    // Every train class with a higher number is ticked, except that when the
                    // special-seat box itself is ticked the business-seat class is left alone.
                    if ((!TrainCabinEnum.SPECIAL_SEAT.getName().equalsIgnoreCase(key))
                            || (!TrainCabinEnum.BUSINESSSEAT.getName().equals(trainCabinEnum.getName()))) {
                        int enumNum = Integer.parseInt(trainCabinEnum.getName().substring(6));
                        if (enumNum > number) {
                            model.setValue(trainCabinEnum.getName(), propValue);
                        }
                    }
                }
                // Ticking business seat also ticks special seat, whatever the numeric order of the
                // two.
                if (TrainCabinEnum.BUSINESSSEAT.getName().equals(key)) {
                    model.setValue(TrainCabinEnum.SPECIAL_SEAT.getName(), propValue);
                }
                getModel().endInit();
                this.getView().updateView();
            }
        } else if (key != null && key.startsWith("ship")) {
            if ((Boolean) propValue) {
                getModel().beginInit();
                int number = Integer.parseInt((key.substring(5, key.length())));
                ShipCabinEnum[] ShipCabinEnums = ShipCabinEnum.values();
                for (ShipCabinEnum shipCabinEnum : ShipCabinEnums) {
                    int enumNum = Integer.parseInt(shipCabinEnum.getName().substring(5));
                    if (enumNum > number) {
                        model.setValue(shipCabinEnum.getName(), propValue);
                    }
                }
                getModel().endInit();
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Save syncs the three stored forms of the seat list from the grid: "seats" gets the
        // distinct seat ids, "cabin" the seat numbers, and "cabinstr" their display names. Rows
        // without a seat are ignored throughout.
        if (source instanceof Save) {
            IDataModel model = this.getModel();
            StringBuilder nameBuilder = new StringBuilder();
            String standardtype = (String) this.getModel().getValue("standardtype");
            DynamicObjectCollection entry = getModel().getEntryEntity("entry");
            Long[] seatIds = entry.stream().filter(o -> o.get("seat") != null).map(x -> ErCommonUtils.getPk(x.get("seat"))).distinct().toArray(Long[]::new);
            getModel().setValue("seats", seatIds);
            List<String> numbers = entry.stream().filter(o -> o.get("seat") != null).map(x -> x.getString("seat.number")).collect(Collectors.toList());
            for (String number : numbers) {
                // For seat number "40" the display name is looked up under "type_40" rather than
                // "type-40", matching the underscore fallback used in afterLoadData.
                if (number.equals("40")) {
                    nameBuilder.append(getDesc(standardtype, standardtype + "_" + number)).append(',');
                    continue;
                }
                nameBuilder.append(getDesc(standardtype, standardtype + "-" + number)).append(',');
            }
            // Drops the trailing comma. An empty builder gives "" instead of a negative-length
            // substring.
            model.setValue("cabinstr", nameBuilder.substring(0, nameBuilder.length() == 0 ? 0 : nameBuilder.length() - 1));
            String newCabin = entry.stream().filter(o -> o.get("seat") != null).map(x -> x.getString("seat.number")).collect(Collectors.joining(","));
            model.setValue("cabin", newCabin);
            // The save is cancelled when no grid row has a seat, and a message is shown. The
            // fields written above still stay in the model.
            long entrySize = model.getEntryEntity("entry").stream().filter(v -> v.get("seat") != null).count();
            if (entrySize <= 0) {
                this.getView().showMessage(ResManager.loadKDString("请填写“座位等级”。", "TripStandardVehicleEdit_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    /**
     * 拆分舱等属性名，追加舱等值及其显示名
     */
    private void getNameAndValue(StringBuilder value, StringBuilder name, String beHandleStr) {
        // Precondition: beHandleStr must contain "-" or "_", otherwise index 1 doesn't exist. The
        // part before the separator is the type passed to getDesc, and the part after it is
        // appended to value.
        String[] airCraft_values = beHandleStr.split("-");

        // 属性名不含“-”时按下划线拆分
        if (airCraft_values.length < 2) {
            airCraft_values = beHandleStr.split("_");
        }

        String airCraft = airCraft_values[0];
        String airCraftValue = airCraft_values[1];
        value.append(airCraftValue).append(',');
        name.append(getDesc(airCraft, beHandleStr)).append(',');
    }

    /**
     * 获取舱等的显示值
     */
    private String getDesc(String type, String propName) {
        // Looks the property name up in the cabin enum of the given type. It returns "" when the
        // type isn't air, train or ship or when no enum name matches, so callers then append an
        // empty name.
        String desc = "";
        switch (type) {
            case "air":
                AircraftCabinEnum[] values = AircraftCabinEnum.values();
                for (AircraftCabinEnum aircraftCabin : values) {
                    if (aircraftCabin.getName().equals(propName)) {
                        desc = aircraftCabin.getValue();
                        break;
                    }
                }
                break;
            case "train":
                TrainCabinEnum[] trainCabinValues = TrainCabinEnum.values();
                for (TrainCabinEnum cabin : trainCabinValues) {
                    if (cabin.getName().equals(propName)) {
                        desc = cabin.getValue();
                        break;
                    }
                }
                break;
            case "ship":
                ShipCabinEnum[] shipCabinValues = ShipCabinEnum.values();
                for (ShipCabinEnum cabin : shipCabinValues) {
                    if (cabin.getName().equals(propName)) {
                        desc = cabin.getValue();
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return desc;
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs eventArgs) {
        Map<BasedataItem, List<Object>> searchResult = eventArgs.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            if (StringUtils.equals("er_reimburselevel", entry.getKey().getEntityNumber())
                    && StringUtils.equals("reimburselevel", entry.getKey().getFieldKey())) {
                List<Object> items = entry.getValue();
                // 导入单据的创建组织
                long createOrgId = ((DynamicObject)getModel().getValue("createorg")).getLong("id");
                QFilter qFilter = new QFilter("id", "in", items.toArray(new Object[items.size()]));
                qFilter.and("createorg", "=", createOrgId);
                DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache("er_reimburselevel", "id,createorg", new QFilter[]{qFilter});
                List<Object> oneItem = items.stream().filter(item -> baseData != null && ((Long)item).equals(baseData.getLong("id"))).collect(Collectors.toList());
                entry.setValue(oneItem);
            }
        }
    }
}
