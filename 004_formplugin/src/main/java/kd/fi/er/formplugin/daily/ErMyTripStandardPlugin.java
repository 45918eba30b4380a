/*
 * Shows the current user's trip standards. preOpenForm checks the user's company before a new-form
 * open: with no company the open is cancelled, and with high-season standards disabled the form
 * opens in view mode. initAccmodation runs from both registerListener and afterCreateNewData. It
 * stores the high-season flag in the model and fills the plane, train and ship labels with that
 * vehicle standard's seat names. It then limits the bill list "billlistap" to the accommodation
 * standard records the trip-standard service returns for the user and company.
 */
package kd.fi.er.formplugin.daily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

public class ErMyTripStandardPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log log = LogFactory.getLog(ErMyTripStandardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Only a FormShowParameter opened in ADDNEW status is checked; any other open passes
        // through unchanged.
        if (e.getSource() instanceof FormShowParameter && ((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)) {
            Long companyId = TripStandardUtils.getCurrentUserCompanyId();
            if (companyId == null) {
                // Cancelling stops the form from opening and shows the localized message in its
                // place.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CoreBaseBillEdit_0", "fi-er-formplugin", new Object[0]));
                return;
            }
            boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
            // A company without high-season standards gets the form switched to VIEW, so it opens
            // read-only instead of as a new record.
            if (!isOpenHighSeason) {
                ((FormShowParameter) e.getSource()).setStatus(OperationStatus.VIEW);
            }
        }
    }

    public void registerListener(EventObject e) {
        this.initAccmodation();
    }

    public void afterCreateNewData(EventObject e) {
        this.initAccmodation();
    }

    protected void initAccmodation() {
        // The user id and the user's company drive every standard lookup below, and the same
        // company id decides the high-season flag.
        Long userID = Long.valueOf(RequestContext.get().getUserId());
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        this.getModel().setValue("highseasontripstd", isOpenHighSeason);
        log.info(String.format("当前用户为：%d, 当前用户非兼职部门所在公司为：%d,所在组织:%d", userID, companyId, RequestContext.get().getOrgId()));
        // Without a company an error names the user and org ids, and the labels and list filter
        // are left unset.
        if (companyId == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户“%1$s”所在组织“%2$s”未查询其所在的公司，请设置公司。", "ErMyTripStandardPlugin_0", "fi-er-formplugin", new Object[0]), userID, RequestContext.get().getOrgId()));
        } else {
            String airStd = this.getVehicleStdByUserIDAndVehicleType(userID, "air", companyId);
            // An empty result means no standard or no named seats, and the label then shows the
            // localized "not set" text.
            this.getLable("lab_planestd").setText(StringUtils.isEmpty(airStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin", new Object[0]) : airStd);
            String trainStd = this.getVehicleStdByUserIDAndVehicleType(userID, "train", companyId);
            this.getLable("lab_trainstd").setText(StringUtils.isEmpty(trainStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin", new Object[0]) : trainStd);
            String shipStd = this.getVehicleStdByUserIDAndVehicleType(userID, "ship", companyId);
            this.getLable("lab_shipstd").setText(StringUtils.isEmpty(shipStd) ? ResManager.loadKDString("暂未设置标准", "ErMyTripStandardPlugin_1", "fi-er-formplugin", new Object[0]) : shipStd);
            IErTripStdService tripStdService = new ErTripStdServiceImp();
            // The array is fetched once and captured by the listener, so every later list filter
            // request reuses the same standards.
            final DynamicObject[] accmodationStds = tripStdService.getAccmodationStdByUserId(userID, companyId);
            BillList billList = (BillList) this.getControl("billlistap");
            billList.addSetFilterListener(new SetFilterListener() {
                public void setFilter(SetFilterEvent setFilterEvent) {
                    // With standards, the list keeps only their primary keys, sorted by number;
                    // for example ids 10 and 20 give "id in (10, 20)".
                    if (accmodationStds != null && accmodationStds.length > 0) {
                        setFilterEvent.getQFilters().add(new QFilter("id", "in", Arrays.stream(accmodationStds).map((acc) -> {
                            return acc.getPkValue();
                        }).collect(Collectors.toList())));
                        setFilterEvent.setOrderBy("number");
                    } else {
                        // "id is null" matches no saved record, so the list shows nothing instead
                        // of every standard.
                        setFilterEvent.getQFilters().add(QFilter.of("id is null", new Object[0]));
                    }

                }
            });
        }
    }

    /**
     * Asks the service for the user's standard of one vehicle type and returns its seat names
     * joined by unionArrays, or "" when the service returns null.
     */
    protected String getVehicleStdByUserIDAndVehicleType(Long userId, String vehicleType, Long companyId) {
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        if (vehicleStd == null) {
            return "";
        } else {
            List<String> strings = new ArrayList<>();

            for (DynamicObject seat : vehicleStd.getDynamicObjectCollection("seats")) {
                DynamicObject fbasedataid = (DynamicObject)seat.get("fbasedataid");
                // Seat rows with no base data are skipped, so a standard whose seats all lack it
                // also yields "".
                if (fbasedataid != null) {
                    strings.add(fbasedataid.getLocaleString("name").toString());
                }
            }

            return unionArrays(strings, "、 ");
        }
    }

    /**
     * Joins the items with split between them; null or empty input gives "", and a single item is
     * returned as it is.
     */
    protected static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();
        if (strs != null && strs.size() != 0) {
            if (strs.size() == 1) {
                return strs.get(0);
            } else {
                // Each item gets split appended, then the text is cut at the last split; for
                // example ["A", "B"] builds "A、 B、 " and returns "A、 B".
                strs.forEach((s) -> {
                    sb.append(s);
                    sb.append(split);
                });
                return sb.subSequence(0, sb.lastIndexOf(split)).toString();
            }
        } else {
            return "";
        }
    }

    /**
     * Casts the view control found under key to Label, so the key must name a label control.
     */
    protected Label getLable(String key) {
        return (Label)this.getView().getControl(key);
    }
}
