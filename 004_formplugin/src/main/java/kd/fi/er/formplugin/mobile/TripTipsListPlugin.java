/*
 * Builds the mobile trip tips list: once a new form's data is created, showAllTips queries the
 * current user's unused plane tickets whose takeoff time is now or later, oldest takeoff first,
 * and writes one row per ticket into the onetip entry grid. If there are no such tickets, only the
 * placeholder panel defaultflexpanelap is shown. Clicks on the registered controls open the main
 * page.
 */
package kd.fi.er.formplugin.mobile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public class TripTipsListPlugin extends AbstractMobBillPlugIn implements RowClickEventListener {
    private static final String DATE = "date";
    private static final  String WEATHER_ICON = "icon";
    private static final  String TEMPERATURE_RANGE = "range";
    private static final String WEATHER_TYPE = "weathertype";
    private static final String BACKMAINPAGE = "backmainpage";
    public static final String TIPCARD="onetip";
    public static final String FROMCITYNAME="fromcityname";
    public static final String TOCITYNAME="tocityname";
    public static final String AIRLINENAME="airlinename";
    public static final String FLIGHTNO="flightno";
    public static final String TAKEOFFTIME="takeofftime";

    public static final String TAKEOFFTIME_L="takeofftimel";

    public static final String LANDINGTIME_L="landingtimel";

    public static final String LANDINGTIME="landingtime";


    public static final String TAKEOFFPORTNAME="takeoffportname";

    public static final String LANDINGPORTNAME="landingportname";
    /**
     * Returns the localized tip label wrapped as comma, label, colon; if the label loaded as
     * "Tips" the result would be ",Tips:". It is appended to the end of each row's trip text.
     */
    private static String getWENXINTISHI(){

        String tip = ResManager.loadKDString("温馨提示","TripTipsListPlugin_0","fi-er-formplugin");
        return  String.format("%1$s%2$s%3$s",",",tip,":") ;


    }
    @Override
    public void initialize() {
        super.initialize();
        // Only backmainpage is registered here, and click below acts on it; the onetip grid must
        // exist on the form, or the next line fails on a null control.
        this.addClickListeners(new String[]{BACKMAINPAGE});
        AbstractGrid tpiscardentity = this.getView().getControl(TIPCARD);
        tpiscardentity.addRowClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        this.showAllTips();

    }

    public  void  showAllTips() {
        RequestContext requestContext = RequestContext.get();
        String currentId = requestContext.getUserId();
        // Long.valueOf requires the context user id to be a numeric string; otherwise a
        // NumberFormatException stops the whole list from loading.
        QFilter filterByUser = new QFilter("sourcetravelerid", "=", Long.valueOf(currentId));
        QFilter filterByState = new QFilter("ticketstatus", "=", "UNUSED");
        // The current instant is the cutoff, so a flight that has already taken off drops out of
        // the list the next time the form is opened.
        QFilter filterByTime = new QFilter("takeofftime", ">=", new Date());
        QFilter[] filters = new QFilter[] {filterByUser,filterByState,filterByTime};
        String selectItem = "oabillnum"+","+FROMCITYNAME+","+TOCITYNAME+","+AIRLINENAME+","+FLIGHTNO+","+ TAKEOFFTIME+","+LANDINGTIME+","+TAKEOFFPORTNAME+","+LANDINGPORTNAME;
        String orderBys = "takeofftime asc";
        //查询数据
        DynamicObjectCollection  tripTipsData = QueryServiceHelper.query("er_planebill", selectItem, filters,orderBys);
        // On an empty result no rows are created and the method returns before any entry value is
        // set.
        if (tripTipsData.isEmpty()) {
            this.getView().setVisible(true, new String[]{"defaultflexpanelap"});
            return;
        }
        this.getView().setVisible(false, new String[]{"defaultflexpanelap"});
        IDataModel  model = this.getModel();
        // Every row is created in one batch sized to the query result, so loop index i addresses
        // entry row i directly.
        model.batchCreateNewEntryRow(TIPCARD, tripTipsData.size());
        // Produces month/day and 24-hour hour:minute text, with no year or seconds, for the
        // takeoff time used at the start of the trip text.
        DateFormat df = new SimpleDateFormat("MM/dd HH:mm");
        for(int i=0;i<tripTipsData.size();i++) {
            StringBuilder planeInfo= new StringBuilder();
            DynamicObject ticket  = tripTipsData.get(i);
            String fromCityName = ticket.getString(FROMCITYNAME);
            String toCityName = ticket.getString(TOCITYNAME);
            String airLineName = ticket.getString(AIRLINENAME);
            String  flightno = ticket.getString(FLIGHTNO);
            Date takeOffTime = ticket.getDate(TAKEOFFTIME);
            Date landingTime = ticket.getDate(LANDINGTIME);
            String takeofftime = df.format(takeOffTime);
            String  takeOffPortName = ticket.getString(TAKEOFFPORTNAME);
            String  landingPortName = ticket.getString(LANDINGPORTNAME);
            model.setValue(FROMCITYNAME,fromCityName,i );
            model.setValue(TOCITYNAME,toCityName,i );
            model.setValue(AIRLINENAME,airLineName,i );
            model.setValue(FLIGHTNO,flightno,i );
            model.setValue(TAKEOFFTIME,takeOffTime,i );
            // The same takeoff and landing dates are stored twice, in the plain field and its _l
            // field, so the form can bind two controls to one value.
            model.setValue(TAKEOFFTIME_L,takeOffTime,i );
            model.setValue(LANDINGTIME,landingTime,i );
            model.setValue(LANDINGTIME_L,landingTime,i );
            model.setValue(TAKEOFFPORTNAME,takeOffPortName,i );
            model.setValue(LANDINGPORTNAME,landingPortName,i );
            // The trip text is built in this order: formatted takeoff time, airline name, the
            // localized pattern with flight number as %1$s and destination city as %2$s, then the
            // tip suffix.
            planeInfo.append(takeofftime);
            planeInfo.append(airLineName);
            planeInfo.append(String.format(ResManager.loadKDString("%1$s飞往%2$s","TripTipsListPlugin_1","fi-er-formplugin"),flightno,toCityName));
            model.setValue("ishide","1",i );
            planeInfo.append(getWENXINTISHI());
            model.setValue("tripinfo",planeInfo,i );
            model.setValue("weathernotice","",i );
            this.getView().updateView();
        }

    }
     private void  clickEntry() {
     }
    @Override
    public void click(EventObject evt) {
        // The handler does not check which control raised the click, so every control registered
        // for clicks opens er_mainpage with the localized title.
        ShowPageUtils.showPage(new FormModel("er_mainpage", ResManager.loadKDString("首页","TripTipsListPlugin_3","fi-er-formplugin"), "11"), this);
    }

    @Override
    public void entryRowClick(RowClickEvent rowClickEvent) {
        this.clickEntry();
    }
}
