/*
 * Fills this form's "entryentity" grid with the travel routes of a source application bill when
 * new data is created. Form parameters name the bill by its number and, optionally, its id, plus
 * the bill type, which defaults to the trip request bill. Each trip entry row is copied field by
 * field into a grid row at the same index.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ShowSelectTripReqBillTravelRoutePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billNumber = (String)formShowParameter.getCustomParam("billno");
        String billIdStr = (String)formShowParameter.getCustomParam("id");
        String srcapplybilltype = (String)formShowParameter.getCustomParam("srcapplybilltype");

        // An absent or empty source type falls back to the trip request bill.
        if(StringUtils.isEmpty(srcapplybilltype)){
			srcapplybilltype = "er_tripreqbill";
		}

        QFilter qFilter = new QFilter("billno", "=", billNumber);
		// The bill number alone selects the source. A numeric id narrows the match; a missing or
		// non-numeric id is ignored.
		if (StringUtils.isNumeric(billIdStr)) {
			// 如果billid有值则用billid作为filter条件
			qFilter.and("id", "=", Long.valueOf(billIdStr));
		}
        // Only the trip entry fields copied below are loaded.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(srcapplybilltype, "tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate,tripentry.tripcurrency,tripentry.mulwayto,tripentry.vehicle,tripentry.travelers,tripentry.triporiamount,tripentry.tripexpenseitem,tripentry.std_project", new QFilter[]{qFilter});
        // With no matching bill, the grid is left untouched.
        if(bill == null){
        	return;
		}
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        // Rows are created in one batch first so the loop can write source row i to target row i.
        // An empty trip entry creates none.
        if(tripEntry.size()>0){
			this.getModel().batchCreateNewEntryRow("entryentity",tripEntry.size());
		}
		this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
		this.getModel().getDataEntity(true).getDataEntityType().getProperties();
		// Each field is copied under the same name, in source row order.
		for(int i=0;i<tripEntry.size();i++){
			DynamicObject row = tripEntry.get(i);

			this.getModel().setValue("from",row.get("from"),i);
			this.getModel().setValue("to",row.get("to"),i);
			this.getModel().setValue("mulwayto",row.get("mulwayto"),i);
			this.getModel().setValue("startdate",row.get("startdate"),i);
			this.getModel().setValue("enddate",row.get("enddate"),i);
			this.getModel().setValue("vehicle",row.get("vehicle"),i);
			this.getModel().setValue("travelers",row.get("travelers"),i);
			this.getModel().setValue("tripcurrency",row.get("tripcurrency"),i);
			this.getModel().setValue("triporiamount",row.get("triporiamount"),i);
			this.getModel().setValue("tripexpenseitem",row.get("tripexpenseitem"),i);
			this.getModel().setValue("std_project",row.get("std_project"),i);
		}
	}
}
