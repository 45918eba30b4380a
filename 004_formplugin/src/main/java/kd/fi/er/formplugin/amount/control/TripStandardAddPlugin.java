/*
 * Form plugin for a travel standard bill that narrows three F7 pickers: expense items by the
 * business item's trip attributes and by accommodation-controlled vehicle numbers, business items
 * to trip ones, and areas to international ones. On bind it hides every standard-dimension control
 * and the business dimension, and shows them again once a business item or expense item is chosen.
 * When either changes, it clears the dimension values, and a business item change also drops an
 * expense item that no longer matches. It keeps the ladder entry "entryentity" chained, so each
 * row's start day and start mileage equal the previous row's end. Expense item attributes "5" and
 * "8" also reset the ladder rows.
 */
package kd.fi.er.formplugin.amount.control;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.TripStandDimensionUtil;
import kd.fi.er.common.TripControlCategoryEnum;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:  此类为差旅标准实现类
 */
public class TripStandardAddPlugin extends AbstractFormPlugin {
    /**
     * Key of the business item field, read by the expense item picker, propertyChanged and
     * clearTripExpenseItem.
     */
    private static final String STARDARDTYPE = "stardardtype";
    private static final Log log = LogFactory.getLog(TripStandardAddPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // getControl can return null when the form lacks the control, so each picker listener is
        // added only when its control exists.
        BasedataEdit tripexpenseitem = (BasedataEdit) this.getControl("tripexpenseitem");
        IDataModel model = this.getModel();
        if (tripexpenseitem != null) {
            tripexpenseitem.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    // Runs before the expense item picker opens; with no business item it shows a
                    // tip and cancels the picker.
                    ListShowParameter cardF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 根据差旅标准的差旅维度的差旅属性来过滤差旅费用项目的“差旅属性”
                    if (model.getProperty(STARDARDTYPE) == null || Objects.isNull(model.getValue(STARDARDTYPE))) {
                        TripStandardAddPlugin.this.getView().showTipNotification(ResManager.loadKDString("请先选择业务事项。", "TripStandardAddPlugint_0", "fi-er-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    DynamicObject dynamicObject = (DynamicObject) model.getValue(STARDARDTYPE);
                    // A business item with no trip dimension entry, or an empty one, returns
                    // before either filter is added, so the picker stays unfiltered.
                    if (!dynamicObject.containsProperty("tripdimensionentity"))
                        return;
                    DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("tripdimensionentity");
                    if (objectCollection == null || objectCollection.size() == 0)
                        return;
                    // Keeps only non-blank trip attributes; each becomes an allowed value for the
                    // expense item's "attribute" field.
                    List<String> tripattributes = objectCollection.stream().filter(it -> !StringUtils.isBlank(it.getString("tripattribute")))
                            .map(it -> it.getString("tripattribute")).collect(Collectors.toList());
                    if (tripattributes != null && !tripattributes.isEmpty()) {
                        cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("attribute", QCP.in, tripattributes));
                    }

                    // 增加根据车辆维度筛选住宿费
                    Set<String> atts = new HashSet<>(16);
                    // Enabled vehicles under accommodation control; their numbers are used as
                    // further allowed "attribute" values for the expense item.
                    QFilter qFilter = new QFilter("tripcontrol", QCP.equals, TripControlCategoryEnum.ACCOMMODATION_CONTROL.getValue());
                    qFilter.and(new QFilter("enable",QCP.equals,'1'));

                    DynamicObjectCollection dyns = QueryServiceHelper.query("er_vehicle", "number", new QFilter[]{qFilter});
                    if (CollectionUtils.isNotEmpty(dyns)) {
                        // Replaces the empty default set; when no vehicle matches, the set stays
                        // empty and the filter below is skipped.
                        atts = dyns.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
                    }


                    // Added only when at least one vehicle matched.
                    if (!atts.isEmpty()) {
                        cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("attribute", QCP.in, atts));
                    }
                }
            });
        }


        // The business item picker lists only records flagged as trip.
        BasedataEdit stardardtype = (BasedataEdit) this.getControl("stardardtype");
        if (stardardtype != null) {
            stardardtype.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    ListShowParameter cardF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 控制只各种差旅可用
                    cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("istrip", QCP.equals, true));
                }
            });
        }

        // The area picker lists only international areas.
        BasedataEdit triparea = (BasedataEdit) this.getControl("triparea");
        if (triparea != null) {
            triparea.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    ListShowParameter cardF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 控制只有国际业务区分可用
                    cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("isinternational", QCP.equals, true));
                }
            });
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 查找到所有标准维度，并隐藏
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[0]);
        List<String> collect = objectDynamicObjectMap.values().stream().map(it -> it.getString("number")).collect(Collectors.toList());

        //隐藏控件：fieldsetpanelap
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});

        //隐藏控件
        this.getView().setVisible(false, collect.toArray(new String[collect.size()]));
        // 隐藏业务维度
        TripStandDimensionUtil.dealBillStardardTypeVisible(this.getView(), false);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, for both the value and the row index.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();
        switch (propName) {
            // A new business item clears all dimension values, drops the expense item if it no
            // longer fits, and then shows the dimension controls.
            case STARDARDTYPE:
                // 选择维度模板后隐藏差旅维度
                clearValidValue();
                // 清除差旅费用项目
                clearTripExpenseItem(model);
                TripStandDimensionUtil.dealBillStardardTypeVisible(this.getView(), true);
                break;
            case "tripexpenseitem":
                // 选择维度模板后隐藏差旅维度
                clearValidValue();
                TripStandDimensionUtil.dealBillStardardTypeVisible(this.getView(), true);
                // Passes the old and new expense item, so the ladder rows can be reset by the
                // change in attribute.
                dealDayAndMileage(model, oldValue, newValue);
                break;
            case "endday":
            case "endmileage":
                // An end value edited in one row becomes the start value of the next row.
                this.setNextEntryValue(this.getModel(), "entryentity", propName, rowIndex, newValue);
                break;
            case "isladdersubsidy":
                // 判断阶梯值
                if (Boolean.FALSE.equals(newValue)) {
                    model.deleteEntryData("entryentity");
                    log.info("关闭阶梯补贴时，清空阶梯标准分录");
                } else {
                    if (model.getEntryRowCount("entryentity") == 0) {
                        model.batchCreateNewEntryRow("entryentity", 2);
                    }
                }
                break;
            // An area change needs no action.
            case "triparea":
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "entryentity":
                // New ladder rows take their start values from the row before them.
                setDefaultEntryValue(model, entryName, e);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        switch (entryName) {
            case "entryentity":
                // After a delete, the start values of every row are recomputed.
                setDefaultEntryValue(model, entryName);
                break;
            default:
                break;
        }
    }

    // 先清空有值的字段
    private void clearValidValue() {
        // Every standard dimension number that is also a model property is set to null; numbers
        // the model lacks are skipped.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[0]);
        //返回control的名字
        Set<String> objectSet = objectDynamicObjectMap.values().stream().map(it -> String.valueOf(it.get("number"))).collect(Collectors.toSet());

        for (String ite : objectSet) {
            if (this.getModel().getProperty(ite) != null) {
                this.getModel().setValue(ite, null);
            }
        }


    }

    //只能选择维度相关的差旅费用项目
    private void clearTripExpenseItem(IDataModel model) {
        // Keeps the expense item only if its id is among the expense items whose attribute is in
        // the business item's trip attributes; any earlier step that finds nothing clears it.
        // Example: attributes {"1","3"} and a current item with attribute "2" means its id is not
        // loaded, so the item is cleared.
        DynamicObject tripexpenseitem = (DynamicObject) model.getValue("tripexpenseitem");
        if (tripexpenseitem == null) {
            return;
        }
        DynamicObject stardardtype = (DynamicObject) model.getValue(STARDARDTYPE);
        if (stardardtype == null || !stardardtype.containsProperty("tripdimensionentity")) {
            model.setValue("tripexpenseitem", null);
            return;
        }
        DynamicObjectCollection tripdimensionentity = stardardtype.getDynamicObjectCollection("tripdimensionentity");
        if (tripdimensionentity == null || tripdimensionentity.size() == 0) {
            model.setValue("tripexpenseitem", null);
            return;
        }
        List<String> tripattributes = tripdimensionentity.stream().filter(it -> !StringUtils.isBlank(it.getString("tripattribute")))
                .map(it -> it.getString("tripattribute")).collect(Collectors.toList());
        if (tripattributes == null || tripattributes.isEmpty()) {
            model.setValue("tripexpenseitem", null);
            return;
        }
        DynamicObject[] tripexpenseitemList = BusinessDataServiceHelper.load("er_tripexpenseitem", "id,number", new QFilter[]{new QFilter("attribute", QCP.in, tripattributes)});
        if (tripexpenseitemList == null || tripexpenseitemList.length == 0) {
            model.setValue("tripexpenseitem", null);
            return;
        }
        // Ids are cast to Long, and the current item's primary key is checked against this set.
        Set<Long> ids = Arrays.stream(tripexpenseitemList).map(v -> (Long) v.getPkValue()).collect(Collectors.toSet());
        if (!ids.contains(tripexpenseitem.getPkValue())) model.setValue("tripexpenseitem", null);
    }

    /**
     * 【设置明细行默认值】
     *
     * @param entryName 明细标识
     * @param e         新增明细事件参数
     */
    private void setDefaultEntryValue(IDataModel dataModel, String entryName, AfterAddRowEventArgs e) {

        //新增行，默认起始天数为 上一行的结束天数；起始公里为 上一行的结束公里
        //初始为一行时，也就不需处理，因为缺省值在模型里已经进行设置
        if (dataModel.getEntryRowCount(entryName) <= 1) {
            // With zero or one row nothing is chained; the single row keeps the defaults set in
            // the model.
            return;
        }

        // 存在多行时，处理新增行默认值
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            // Each added row copies the end day and end mileage of the row above it. Example: a
            // row added after a row ending at 3 days and 100 km starts at 3 and 100.
            dataModel.setValue("startday", dataModel.getValue("endday", rowDataEntity.getRowIndex() - 1), rowDataEntity.getRowIndex());
            dataModel.setValue("startmileage", dataModel.getValue("endmileage", rowDataEntity.getRowIndex() - 1), rowDataEntity.getRowIndex());
        }

    }

    /**
     * 【设置明细行默认值】
     * 由于删行的情况更为复杂，统一处理，全部设置
     *
     * @param entryName 明细标识
     */
    private void setDefaultEntryValue(IDataModel dataModel, String entryName) {
        // An empty entry is left as is; otherwise the first row starts at 0 and each later row
        // starts at the previous row's end. Example: rows 0–3, 3–7 and 7–10 with the middle row
        // deleted leave the second row starting at 3.
        if (dataModel.getEntryRowCount(entryName) == 0) {
            return;
        }
        if (dataModel.getEntryRowCount(entryName) == 1) {
            dataModel.setValue("startday", 0, 0);
            dataModel.setValue("startmileage", 0, 0);
            return;
        }
        //初始化第一行
        dataModel.setValue("startday", 0, 0);
        dataModel.setValue("startmileage", 0, 0);
        for (int i = 1; i < dataModel.getEntryRowCount(entryName); i++) {
            dataModel.setValue("startday", dataModel.getValue("endday", i - 1), i);
            dataModel.setValue("startmileage", dataModel.getValue("endmileage", i - 1), i);
        }

    }

    /**
     * 【设置明细行默认值】
     * 联动 后一行的起始天数为上一行的结束天数；后一行的起始公里为 上一行的结束公里，但最后一行不影响
     *
     * @param entryName 明细标识
     */
    private void setNextEntryValue(IDataModel dataModel, String entryName, String propName, int rowindex, Object value) {
        int size = dataModel.getEntryRowCount(entryName);
        // With a single row, or when the last row was edited, there is no next row to update.
        if (size <= 1 || rowindex == size - 1) {
            return;
        }

        //设置值
        if ("endday".equals(propName)) {
            dataModel.setValue("startday", value, rowindex + 1);
        }
        if ("endmileage".equals(propName)) {
            dataModel.setValue("startmileage", value, rowindex + 1);
        }
    }


    //差旅费用项目属性为5时关闭阶梯补贴；属性8切换时清空对应的天数或里程
    private void dealDayAndMileage(IDataModel dataModel, Object oldvalue, Object newvalue) {
        // Attribute "5" switches ladder subsidy off and deletes all ladder rows, and returns
        // before any zeroing.
        if (newvalue != null && "5".equals(((DynamicObject) newvalue).getString("attribute"))) {
            dataModel.setValue("isladdersubsidy", false);
            dataModel.deleteEntryData("entryentity");
            log.info("关闭阶梯补贴时，清空阶梯标准分录");
            return;
        }
        // With ladder subsidy off there are no rows to reset.
        if (Boolean.FALSE.equals(dataModel.getValue("isladdersubsidy"))) {
            return;
        }
        int size = dataModel.getEntryRowCount("entryentity");
        // Moving from "8" to another attribute zeroes the mileage columns of every row, and moving
        // from another attribute to "8" zeroes the day columns.
        if (oldvalue != null && newvalue != null) {
            if ("8".equals(((DynamicObject) oldvalue).getString("attribute")) && !"8".equals(((DynamicObject) newvalue).getString("attribute"))) {
                for (int i = 0; i < size; i++) {
                    dataModel.setValue("startmileage", BigDecimal.ZERO, i);
                    dataModel.setValue("endmileage", BigDecimal.ZERO, i);
                }

            } else if (!"8".equals(((DynamicObject) oldvalue).getString("attribute")) && "8".equals(((DynamicObject) newvalue).getString("attribute"))) {
                for (int i = 0; i < size; i++) {
                    dataModel.setValue("startday", BigDecimal.ZERO, i);
                    dataModel.setValue("endday", BigDecimal.ZERO, i);
                }
            }
        } else if (oldvalue != null && "8".equals(((DynamicObject) oldvalue).getString("attribute")) && newvalue == null) {
            for (int i = 0; i < size; i++) {
                dataModel.setValue("startmileage", BigDecimal.ZERO, i);
                dataModel.setValue("endmileage", BigDecimal.ZERO, i);
            }

        } else if (oldvalue == null && newvalue != null && "8".equals(((DynamicObject) newvalue).getString("attribute"))) {
            for (int i = 0; i < size; i++) {
                dataModel.setValue("startday", BigDecimal.ZERO, i);
                dataModel.setValue("endday", BigDecimal.ZERO, i);
            }
        }

    }

}
