package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.stub.runner.JsonData;
import kd.bos.stub.runner.Runner;

public class ErTripReimburseBillTripEntryFormPluginTest {

    @Before
    public void reset() {
        EntityMetadataCache.clear();
        Runner.reset();
    }

    /** An expense's original amount is converted at its rate, and the trip and bill totals follow. */
    @Test
    public void originalAmountConvertsAndTotalsFollow() {
        JsonData.loadStore(JSON.parseObject("{bos_org:[{id:7,name:'O'}], bd_currency:[{id:1,name:'CNY',amtprecision:2,sign:'¥'},"
                + "{id:2,name:'USD',amtprecision:2}]}"));
        BillModel model = new BillModel("er_tripreimbursebill");
        JsonData.fillResolved(model.getDataEntity(), JSON.parseObject("{company:{'@ref':'bos_org',id:7}, costcompany:{'@ref':'bos_org',id:7},"
                + "currency:{'@ref':'bd_currency',id:1}, amount:0.00, approveamount:0.00, encashamount:0.00,"
                + "tripentry:[{tripamount:0.00, entryentity:[{entrycurrency:{'@ref':'bd_currency',id:2}, orientryamount:0.00, entryamount:0.00,"
                + "exchangerate:7.0, detailquotetype:'0', taxrate:0.00, taxamount:0.00, orientryappamount:0.00, entryappamount:0.00,"
                + "airportconstructionfee:0.00, itemfrom:'0', apptaxamount:0.00, deductibletax:0.00, curprice:0.00, notaxamount:0.00}]}]}"));
        model.getDataEntity().set("deductibletaxshowtype", 1);
        BillView view = new BillView(new BillShowParameter(), model);
        for (String label : new String[] {"totaltripamtlabel", "totaltripappamtlabel", "totalamountlab"}) {
            view.setControlType(label, Label.class);
        }
        view.addPlugin(new ErTripReimburseBillTripEntryFormPlugin());
        view.open(true);

        model.setValue("orientryamount", new BigDecimal("100.00"), 0, 0);

        DynamicObject trip = model.getDataEntity().getDynamicObjectCollection("tripentry").get(0);
        DynamicObject expense = trip.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("700").compareTo(expense.getBigDecimal("entryamount")));
        assertEquals(0, new BigDecimal("100").compareTo(expense.getBigDecimal("orientryappamount")));
        assertEquals(0, new BigDecimal("700").compareTo(trip.getBigDecimal("tripamount")));
        assertEquals(0, new BigDecimal("700").compareTo(model.getDataEntity().getBigDecimal("amount")));
    }
}
