/*
 * Limits the city pickers of a trip form to the country chosen on the bill. One listener is built
 * and attached to each of the departure, destination and multi-way destination controls found on
 * the view. The listener reads the model each time a picker opens, so it sees the current country
 * and business item rather than the values at registration.
 */
package kd.fi.er.business.businessutil;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class TripReimburseUtil {
    /**
     * 出发地、目的地F7选择时按国家过滤城市
     * @param view
     */
    public static void registerFromAndToadmBeforeF7(IFormView view){
        BasedataEdit fromAdm =(BasedataEdit) view.getControl("fromadm");
        BasedataEdit toAdm =(BasedataEdit) view.getControl("toadm");
        BasedataEdit mulwayto =(BasedataEdit) view.getControl("mulwayto");
        BeforeF7SelectListener beforeF7SelectListener = new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                Object country = ErCommonUtils.getPk(view.getModel().getValue("bdcountry"));
                DynamicObject bizitem = (DynamicObject) view.getModel().getValue("bizitem");
                // A missing business item gives an empty number, which never equals
                // "DomesticTravel", so no filter is added.
                String bizNumber = bizitem == null ? "" : bizitem.getString("number");
                // Filtering needs both the "DomesticTravel" business item and the config
                // "DomesticCitiesToChoose" set to "1". A non-null country then adds a country.id
                // list filter and passes the country id to the list page; with no country chosen
                // the list is left unfiltered.
                if ("DomesticTravel".equals(bizNumber)
                        && "1".equals(ErStdConfig.get("DomesticCitiesToChoose"))) {
                    if (country != null) {
                        listShowParameter.getCustomParams().put("countryId", country);
                        listShowParameter.getCustomParams().put("id", "1");
                        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("country.id", "=", country));
                    }
                }
            }
        };
        // Null controls are skipped, so forms that lack some of the three fields still get the
        // listener on the others.
        Optional.ofNullable(fromAdm).ifPresent(m -> {
            m.addBeforeF7SelectListener(beforeF7SelectListener);
        });
        Optional.ofNullable(toAdm).ifPresent(m -> {
            m.addBeforeF7SelectListener(beforeF7SelectListener);
        });
        Optional.ofNullable(mulwayto).ifPresent(m -> {
            m.addBeforeF7SelectListener(beforeF7SelectListener);
        });
    }


}
