/*
 * Sets up a travel dashboard form: it picks an organisation filter for the org selector from the
 * "type" show parameter and fills the period fields with the previous calendar month. After new
 * data is created, the dates are set first, then the key-figure keys are put into the page cache,
 * and the org field is read from the cached "root" value. That cache entry must exist by then, or
 * Long.parseLong fails. Clicking one of three labels opens a detail form in a new main tab and
 * passes the current org and period.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeFinanceOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeManageOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.listener.BeforeNormalOrgF7SelectListener;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description 同名动态表单表单基类
 */
public class TripBoardPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    /**
     * Logger shared by all instances; it records org-selector setup failures before the fallback
     * filter is attached.
     */
    private static Log logger = LogFactory.getLog(TripBoardPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // These three label keys must match the list checked in click(), or a label would register
        // but never open a form.
        addClickListeners(new String[]{"jumpplane", "jumphotel", "jumpvehicle"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // With no "type" parameter the form acts as a finance board. An unknown value matches no
        // case and leaves the selector without a filter.
        String type = customParams.getOrDefault("type", "Finance").toString();
        // 处理组织F7事件
        OrgEdit orgF7 = this.getControl("org");
        try {
            if (orgF7 != null) {
                switch (type) {
                    case "Normal":
                        // 普通组织
                        orgF7.addBeforeF7SelectListener(new BeforeNormalOrgF7SelectListener());
                        break;
                    case "Manage":
                        // 行政组织
                        orgF7.addBeforeF7SelectListener(new BeforeManageOrgF7SelectListener(this.getPageCache()));
                        break;
                    case "Finance":
                        // 财务组织
                        orgF7.addBeforeF7SelectListener(new BeforeFinanceOrgF7SelectListener(this.getPageCache()));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Fallback: the org list is limited to the current request's org and all its
            // subordinates, with multi-select turned on.
            logger.error("设置权限组织错误,默认显示当前组织数据:", ex);
            // The org id is read once here and captured by the listener, so later selector opens
            // keep using this value.
            long orgId = RequestContext.get().getOrgId();
            orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    FormShowParameter formShowParameter = evt.getFormShowParameter();
                    formShowParameter.setCustomParam("range", orgId);
                    formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                    // Multi-select is only set when the selector opens as a list; other show
                    // parameters keep their default.
                    if (formShowParameter instanceof ListShowParameter) {
                        ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
                        listShowParameter.setMultiSelect(Boolean.TRUE);
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 获取 dataperiod_enddate 控件
        Control control = getControl("dataperiod_enddate");
        // setDate is called for up to three controls and each call writes the same model fields. A
        // missing control matches neither branch and is skipped.
        setDate(control);
        // 设置上月
        Control dateperiod = this.getControl("dateperiod");
        Control dateperiod_mob = this.getControl("dateperiod_mob");
        setDate(dateperiod);
        setDate(dateperiod_mob);
        // 指标key存缓存
        IPageCache pageCache = this.getPageCache();
        TripBoardsUtil.setKeyFiguresToPageCache(pageCache);
        IDataModel model = this.getModel();
        // Runs after the key figures are cached, so "root" must hold a numeric org id by this
        // point; a missing or non-numeric entry throws.
        model.setValue("org", Long.parseLong(pageCache.get("root")));
    }

    /**
     * 设置日期
     *
     * @param control 控件
     */
    protected void setDate(Control control) {
        // For a single-date control the two date fields are set and both date editors are capped
        // at today. The passed control only decides the branch; the editors updated are always
        // looked up by key.
        if (control instanceof DateEdit) {
            Calendar cal = getLastDay();
            this.getModel().setValue("dataperiod_enddate", cal.getTime());

            // The same Calendar still holds the last day of the previous month, so moving to its
            // minimum day gives that month's first day.
            int firstDay = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
            cal.set(Calendar.DAY_OF_MONTH, firstDay);

            // 获取当前日期的LocalDate对象
            LocalDate now = LocalDate.now();
            DateEdit tripDate = this.getControl("dataperiod_enddate");
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

            DateEdit startDate = this.getControl("dataperiod_startdate");
            startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

            this.getModel().setValue("dataperiod_startdate", cal.getTime());
        } else if (control instanceof DateRangeEdit) {
            Calendar cal2 = getLastDay();
            this.getModel().setValue("dataperiod_enddate", cal2.getTime());
            this.getModel().setValue("dataperiod_enddate_mob", cal2.getTime());

            // 设置开始日期为上月第一天
            int firstDay = cal2.getActualMinimum(Calendar.DAY_OF_MONTH);
            cal2.set(Calendar.DAY_OF_MONTH, firstDay);
            this.getModel().setValue("dataperiod_startdate", cal2.getTime());
            this.getModel().setValue("dataperiod_startdate_mob", cal2.getTime());
            DateRangeEdit rangeEdit = (DateRangeEdit) control;
            rangeEdit.setMaxDate(ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
        }
    }

    /**
     * 获取上个月月底
     *
     * @return 上个月的月底日期
     */
    private static Calendar getLastDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        //上月的月底
        cal.add(Calendar.MONTH, -1);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, days);
        return cal;
    }

    @Override
    public void click(EventObject evt) {
        // Only Label sources are handled; other click sources pass through unchanged.
        Object source = evt.getSource();
        // 跳转到明细界面
        if (source instanceof Label) {
            Label clickLabel = (Label) source;
            String key = clickLabel.getKey();
            // 跳转到明细界面（机票、酒店、用车）
            if (Arrays.asList("jumpplane", "jumphotel", "jumpvehicle").contains(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                if ("jumpplane".equals(key)) {
                    showParameter.setFormId("er_trip_boards_plane");
                } else if ("jumphotel".equals(key)) {
                    showParameter.setFormId("er_trip_boards_hotel");
                } else if ("jumpvehicle".equals(key)) {
                    showParameter.setFormId("er_trip_boards_vehicle");
                }
                // 设置参数
                IDataModel model = this.getModel();
                // 设置参数(日期区间、组织)
                showParameter.setCustomParam("type", "Finance");
                // The target form always receives type "Finance" and the primary key of the
                // selected org as its root, whatever type this form was opened with.
                showParameter.setCustomParam("rootOrg", ErCommonUtils.getPk(model.getValue("org")));
                showParameter.setCustomParam("dataperiod_enddate", model.getValue("dataperiod_enddate"));
                showParameter.setCustomParam("dataperiod_startdate", model.getValue("dataperiod_startdate"));

                // 设置在一个主页签打开
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

}
