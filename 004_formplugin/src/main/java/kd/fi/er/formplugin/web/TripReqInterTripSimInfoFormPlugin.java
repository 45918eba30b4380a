/*
 * Drives a popup card entry for quickly entering a chain of trip legs, which are returned to the
 * page that opened it. Row 0 of tripentry is a departure row holding only the start date and
 * origin city. Each later row holds an arrival date and a destination city, so leg k runs from row
 * k-1 to row k. Opening the popup copies header values and trip rows from the parent view, and
 * date edits keep each row's tripday in step with its predecessor. Row and value changes re-render
 * the left-hand summary control, and the OK button checks required fields and date order before
 * handing the rows back and closing.
 */
package kd.fi.er.formplugin.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.DateTimeEdit;
import kd.fi.er.business.businessutil.TripReimburseUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 申请单简化录入
 */
public final class TripReqInterTripSimInfoFormPlugin extends AbstractBillPlugIn implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e){
        //注册事件
        super.registerListener(e);
        // btnok validates and returns the rows, and addbuttonap inserts a row below the current
        // one; click handles both.
        addClickListeners("btnok", "addbuttonap");

        AbstractGrid abstractGrid = this.getControl("tripentry");
        // Row clicks drive the per-row minimum dates set in entryRowClick.
        abstractGrid.addRowClickListener(this);
        // 国内、国际城市维度
        TripReimburseUtil.registerFromAndToadmBeforeF7(this.getView());

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Without a show parameter there is no parent page to copy from, and no rows are created
        // here either.
        if (showParameter == null) {
            return;
        }

        //从简化录入按钮过来，因为会带过来一些行程数据，要拷贝给弹框
        IFormView parentView = this.getView().getViewNoPlugin(showParameter.getParentPageId());
        IDataModel parentModel = parentView.getModel();
        // 从父表同步抬头默认值
        this.getModel().setValue("costcompany", parentModel.getValue("costcompany"));
        this.getModel().setValue("bizitem", parentModel.getValue("bizitem"));
        this.getModel().setValue("bdcountry", parentModel.getValue("bdcountry"));

        DynamicObjectCollection sourceTrips = parentView.getModel().getEntryEntity("tripentry");
        if (sourceTrips != null && !sourceTrips.isEmpty()) {
            // Clears any rows the new-data step created, so that the copied rows start at index 0.
            this.getModel().deleteEntryData("tripentry");
            DynamicObjectCollection trips = this.getModel().getEntryEntity("tripentry");
            DataEntityPropertyCollection properties = trips.getDynamicObjectType().getProperties();
            DataEntityPropertyCollection sourceProperties = sourceTrips.getDynamicObjectType().getProperties();

            // The first parent row is copied twice, once as the departure row and again as the
            // first leg, so n parent rows become n+1 rows; for example, 3 parent rows give rows 0
            // to 3. Only properties present in both entry types are copied, and the rest keep
            // their defaults.
            DynamicObject departureRow = trips.addNew();
            DynamicObject firstSourceTrip = sourceTrips.get(0);
            for (IDataEntityProperty property : properties) {
                if (sourceProperties.containsKey(property.getName())) {
                    departureRow.set(property.getName(), firstSourceTrip.get(property.getName()));
                }
            }

            for (DynamicObject trip : sourceTrips) {
                DynamicObject tar = trips.addNew();
                for (IDataEntityProperty property : properties) {
                    if (sourceProperties.containsKey(property.getName())) {
                        tar.set(property.getName(), trip.get(property.getName()));
                    }
                }
            }

            // Returning here skips the two blank rows that a fresh popup gets.
            return;
        }

        // 新增两个空白行
        this.getModel().batchCreateNewEntryRow("tripentry", 2);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Row visibility depends on the row index, so it is reapplied whenever rows are bound or
        // added.
        this.setVisible();
        // 渲染左侧数据
        this.buildLeftData();

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        this.setVisible();
        // 渲染左侧数据
        this.buildLeftData();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After the remaining rows shift up, the row now at the first deleted index has a new
        // predecessor, so its tripday is recomputed against it. When the deleted row was the last
        // one, no row follows and nothing is recalculated.
        if(e.getRowIndexs().length> 0){
            int rowIndex = e.getRowIndexs()[0];
            if(rowIndex < this.getModel().getEntryRowCount("tripentry")) {
                calTripDay(rowIndex, false);
            }
        }
        // 渲染左侧数据
        this.buildLeftData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Only the first change in the set is read, so rowIndex refers to a single edited row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (propName) {
            case "startdate":
            case "enddate":
                int size = this.getModel().getEntryRowCount("tripentry");
                // With fewer than two rows there is no leg to measure.
                if(size < 2) {
                    return;
                }
                // Row 1's leg starts at row 0's startdate rather than an enddate, so rows 0 and 1
                // are handled directly, and both of those branches write tripday into row 1. Later
                // rows go through calTripDay with suffix false, which measures from the previous
                // row's enddate.
                if(rowIndex > 1) {
                    calTripDay(rowIndex, false);
                }else if(rowIndex == 1) {
                    Date startDate = (Date) model.getValue("startdate", rowIndex - 1);
                    Date endDate = (Date) model.getValue("enddate", rowIndex);
                    Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                    model.setValue("tripday", tripDays, rowIndex);
                    this.getView().updateView("tripday", rowIndex);
                } else if (rowIndex == 0) {
                    Date startDate = (Date) model.getValue("startdate",rowIndex );
                    Date endDate = (Date) model.getValue("enddate",rowIndex + 1 );
                    Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                    model.setValue("tripday", tripDays, rowIndex + 1);
                    this.getView().updateView("tripday", rowIndex + 1);
                }

                // A changed date on a middle row is also the start of the next leg, so the
                // following row is recomputed too. For example, with 4 rows, editing row 2
                // recomputes row 2 (row 1 end to row 2 end) and row 3 (row 2 end to row 3 end).
                if(rowIndex >= 1 && (rowIndex + 1) < size) {
                    calTripDay(rowIndex, true);
                }
                break;
            case "from":
                // The plain and adm city fields mirror each other, so the one setVisible shows and
                // the one btnok reads hold the same value.
                model.setValue("fromadm", changeData.getNewValue(), rowIndex);
                break;
            case "fromadm":
                model.setValue("from", changeData.getNewValue(), rowIndex);
                break;
            case "to" :
                model.setValue("toadm", changeData.getNewValue(), rowIndex);
                break;
            case "toadm":
                model.setValue("to", changeData.getNewValue(), rowIndex);
                break;
            default:
                break;
        }
        // Runs after every property change, including ones not handled above, so the summary
        // follows each edit.
        this.buildLeftData();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        // Deletion is refused without a message while two or fewer rows remain.
        if(this.getModel().getEntryRowCount("tripentry")  <= 2) {
            e.setCancel(true);
        }
        // 已审批行程不能删除
        else if (rowIndexs.length > 0) {
            // Only the first selected row is checked for a source trip id.
            int index = rowIndexs[0];
            Long sourcetripid = (Long) this.getModel().getValue("sourcetripid", index);
            // Per the message shown, a positive sourcetripid marks an already approved trip, and
            // only rows without one may be deleted here.
            if(sourcetripid != null && sourcetripid > 0) {
                e.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("本次变更新增行程才能删除，已审批行程请在审批通过状态下取消。", "EM-W-414761", "fi-er-formplugin"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok" :
                DynamicObjectCollection trips = this.getModel().getEntryEntity("tripentry");
                // Fewer than two rows means no leg, and the click is ignored silently.
                if( trips.size() < 2) {
                    return;
                }

                boolean checkd = true;
                List<Date> dates = new ArrayList<>(trips.size());
                Set<String> nullFields = new HashSet<>(8);
                EntryProp tripEntryPro = (EntryProp) this.getModel().getProperty("tripentry");
                DataEntityPropertyCollection properties = tripEntryPro.getDynamicCollectionItemPropertyType().getProperties();
                // Setting 1, the default, validates the adm city fields; any other value validates
                // the plain from/to fields.
                int domesticCitiesToChoose = ErStdConfig.getIntValue("DomesticCitiesToChoose", 1);
                for (int i = 0; i < trips.size(); i++) {
                    DynamicObject trip = trips.get(i);
                    String fromField = domesticCitiesToChoose == 1 ? "fromadm" : "from";
                    String toField = domesticCitiesToChoose == 1 ? "toadm" : "to";
                    Object from = trip.get(fromField);
                    Object to = trip.get(toField);
                    Date start = trip.getDate("startdate");
                    Date end = trip.getDate("enddate");
                    // Row 0 needs an origin and a startdate, and every other row needs a
                    // destination and an enddate. Each failing row adds one field label, with the
                    // city checked before the date. The set drops duplicates, so each label
                    // appears once in the message.
                    if(i==0) {
                        if(from== null || start ==null) {
                            checkd = false;
                            nullFields.add(from == null ? properties.get(fromField).getDisplayName().getLocaleValue() : properties.get("startdate").getDisplayName().getLocaleValue());
                        } else {
                            // dates collects row 0's start followed by each later row's end, and
                            // this sequence must not decrease.
                            dates.add(start);
                        }
                    } else {
                        if(to== null || end ==null) {
                            checkd = false;
                            nullFields.add(to == null ? properties.get(toField).getDisplayName().getLocaleValue() : properties.get("enddate").getDisplayName().getLocaleValue());
                        }
                        else {
                            dates.add(end);
                        }
                    }

                }
                if(!checkd) {
                    String message = String.format(ResManager.loadKDString("请按要求填写%1$s。", "TripReqInterTripSimInfoFormPlugin_0", "fi-er-formplugin"), String.join("、",nullFields));
                    this.getView().showMessage(message);
                    return;
                }

                // 开始时间、结束时间升序排列
                RefObject<Boolean> sortd = new RefObject<>(Boolean.TRUE);
                // Each adjacent pair is compared after both dates are turned into a string and
                // parsed back with the yyyy-MM-dd pattern. Only a later date that is strictly
                // earlier fails, so two consecutive rows with equal dates pass.
                for(int j=0;j<dates.size()-1;j++) {
                    Date currentDate = dates.get(j);
                    Date nextDate = dates.get(j + 1);
                    Date start = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(currentDate), "yyyy-MM-dd");
                    Date end =  TripCommonUtil.strToDate(TripCommonUtil.DateToStr(nextDate), "yyyy-MM-dd");
                    Long diff = start.getTime() - end.getTime();
                    if(diff > 0) {
                        sortd.setValue(Boolean.FALSE);
                    }
                }

                if(!sortd.getValue()) {
                    String message = ResManager.loadKDString("\u201c出发时间\u201d和\u201c离开时间\u201d应按顺序填写。", "EM-E-442045", "fi-er-formplugin");
                    this.getView().showMessage(message);
                    return;
                }

                // The whole entry collection is handed back to the parent, including the departure
                // row.
                this.getView().returnDataToParent(trips);
                this.getView().close();
                break;
            case "addbuttonap":
                int curIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                // Without a selected row there is no insertion point, so nothing happens.
                if(curIndex < 0) {
                    return;
                }
                this.getModel().insertEntryRow("tripentry", curIndex + 1);

                break;
            default:
                break;
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

        AbstractGrid abstractGrid = (EntryGrid) evt.getSource();
        String key = abstractGrid.getEntryKey();
        switch (key) {
            case "tripentry" :
                int index = evt.getRow();

                // 开始时间选择范围控制
                DateTimeEdit startdate = (DateTimeEdit)this.getView().getControl("startdate");
                // The company comes from the parent view's model. When that company's trip date
                // range parameter equals 1, the start date cannot be before today, and this bound
                // also feeds the end-date minimum below.
                LocalDate now = LocalDate.now();
                Long companyId = ErCommonUtils.getPk(this.getView().getParentView().getModel().getValue("company"));
                Date minDateFromSysparam = null;
                if(startdate != null && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
                    minDateFromSysparam = ErCommonUtils.getDateFromLocalDate(now);
                    startdate.setMinDate(minDateFromSysparam);
                }

                // Row 0 has no enddate shown, so only the startdate bound applies.
                if (index == 0) {
                    return;
                }

                Date date = null;
                DateTimeEdit tripDate = (DateTimeEdit)this.getView().getControl("enddate");
                //从第2行开始，以前一行的结束时间为限制，筛选时间；第一行的结束时间以不超过第一行的开始时间为限制，筛选时间
                if (index == 1) {
                    date = (Date) this.getModel().getValue("startdate", index - 1);
                } else if (index > 1) {
                    date = (Date) this.getModel().getValue("enddate", index - 1);
                }

                // With neither bound, the enddate control keeps whatever minimum it already had.
                if(date == null && minDateFromSysparam == null) {
                    return;
                }

                // The later of the two bounds wins: a previous date after today is used as is,
                // while a previous date in the past is replaced by today.
                if(date != null && minDateFromSysparam != null) {
                    tripDate.setMinDate(date.compareTo(minDateFromSysparam) > 0 ? date: minDateFromSysparam);
                } else if (date != null) {
                    tripDate.setMinDate(date);
                } else if(minDateFromSysparam != null){
                    tripDate.setMinDate(minDateFromSysparam);
                }
                break;
            default:
                break;
        }
    }

    // 控制开始、结束时间，城市的显示状态
    private void setVisible() {
        CardEntry tripCardEntry = (CardEntry) this.getView().getControl("tripentry");
        // 获取国内外城市使用设置
        int domesticCitiesToChoose = ErStdConfig.getIntValue("DomesticCitiesToChoose", 1);
        if (tripCardEntry != null) {
            int count = getModel().getEntryRowCount("tripentry");
            // Setting 2 shows the plain from/to fields, and any other value shows the adm fields.
            // Row 0 also hides its delvectorap control along with the arrival fields.
            boolean showCity = (domesticCitiesToChoose == 2);
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    tripCardEntry.setChildVisible(false, i, "enddate","to","toadm","delvectorap");
                    tripCardEntry.setChildVisible(true, i, "startdate");
                    // 设置城市显示状态
                    tripCardEntry.setChildVisible(showCity, i, "from");
                    tripCardEntry.setChildVisible(!showCity, i, "fromadm");
                } else {
                    tripCardEntry.setChildVisible(true, i, "enddate");
                    tripCardEntry.setChildVisible(false, i, "startdate","from","fromadm");
                    // 设置城市显示状态
                    tripCardEntry.setChildVisible(showCity, i, "to");
                    tripCardEntry.setChildVisible(!showCity, i, "toadm");
                }

            }
        }
    }

    /**
     * Sends the summary control a map whose list holds one node per leg, meaning rows 1 to n-1, so
     * 4 rows yield 3 nodes. Each node may carry daycount text built from the row's tripDay value,
     * and fill is 1 when the row's to value and enddate are both set. On an empty entry it returns
     * before setData, so the control keeps its previous data.
     */
    private  void buildLeftData() {
        CustomControl customControl = this.getView().getControl("customcontrolap");
        if(customControl == null) {
            return;
        }
        Map map = Maps.newHashMapWithExpectedSize(1);
        JSONArray jsonArray = new JSONArray();
        map.put("list", jsonArray);
        IDataModel model = this.getModel();
        DynamicObjectCollection tripentry =  model.getEntryEntity("tripentry");
        int size = tripentry.size() ;
        if(size == 0) {
            return;
        }
        for (int i = 0; i < tripentry.size(); i++) {

            DynamicObject trip = tripentry.get(i);
            JSONObject node = new JSONObject();
            if( i == 0) {
                continue;
            } else if(i == 1) {
                // Leg 1 gets a daycount only when row 0's startdate and row 1's enddate are both
                // set, the same pair calTripDay measures for it.
                if(tripentry.get(0).getDate("startdate") != null && trip.getDate("enddate") != null ) {
                    node.put("daycount", buildCityListDayCountField(trip.getLong("tripDay")));
                }
                if(trip.get("to") != null && trip.getDate("enddate") != null) {
                    node.put("fill", 1);
                } else {
                    node.put("fill", 0);
                }
                jsonArray.add(node);
            }
            else {
                buildNode(trip, tripentry.get(i - 1), node);
                jsonArray.add(node);
            }



        }
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // lastfill is 1 when the parent's billstatus is A or D, and 0 otherwise, including when no
        // parent view is found.
        if(parentView != null && Arrays.asList("A", "D").contains(parentView.getModel().getValue("billstatus"))) {
            map.put("lastfill", 1);
        } else {
            map.put("lastfill", 0);
        }
        customControl.setData(map);

    }

    /**
     * Fills a node for row 2 and later. daycount needs both this row's and the previous row's
     * enddate, since that pair bounds the leg, and fill follows the same rule as for row 1.
     */
    private void buildNode(DynamicObject trip, DynamicObject lastNode, JSONObject node) {

        if (lastNode.getDate("enddate") != null && trip.getDate("enddate") != null) {
            node.put("daycount", buildCityListDayCountField(trip.getLong("tripDay")));
        }

        if(trip.get("to") != null && trip.getDate("enddate") != null) {
            node.put("fill", 1);
        } else {
            node.put("fill", 0);
        }
    }

    /**
     * Recomputes one leg's tripday and stores it on the leg's end row. With suffix true it
     * measures rowIndex to rowIndex+1, and with suffix false rowIndex-1 to rowIndex. The start is
     * the start row's enddate, except for the leg from row 0, which uses row 0's startdate. For
     * example, rowIndex 2 with suffix false measures row 1's enddate to row 2's enddate and writes
     * the result to row 2's tripday.
     */
    private void calTripDay(int rowIndex, boolean suffix) {
        IDataModel model = this.getModel();
        int startIndex = 0;
        int toIndex = 0;
        if(suffix) {
            startIndex = rowIndex;
            toIndex = rowIndex + 1;
        } else {
            startIndex = rowIndex - 1;
            toIndex = rowIndex;
        }
        Date startDate = (Date) model.getValue("enddate", startIndex);
        // 第一行为开始时间
        if(startIndex == 0 && toIndex == 1) {
            startDate = (Date) model.getValue("startdate", startIndex);
        }
        Date endDate = (Date) model.getValue("enddate", toIndex);
        Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
        model.setValue("tripday", tripDays, toIndex);
        this.getView().updateView("tripday",toIndex);

    }

    /**
     * Formats a day count as the number followed by the localized day unit, wrapped in
     * parentheses; for example, 3 becomes "(3" plus the unit plus ")".
     */
    private String buildCityListDayCountField(Object tripDay) {
        String tian = ResManager.loadKDString("天", "TripBoard_10",
                "fi-er-business");
        String template = "(%1$s%2$s)";
        return String.format(template, tripDay , tian);
    }

}
