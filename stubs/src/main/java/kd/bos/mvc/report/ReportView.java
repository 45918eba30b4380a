// Stand-in for the host platform: the view of a report form: its filter panel and its report list.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
        setControlType("reportlistap", ReportList.class);
    }

    /**
     * The filter panel binds: filterContainerInit with its columns (the filter columns the form declares: scheme
     * columns, the others common ones) and each plug-in's query parameter.
     */
    @Override
    protected void bindControls() {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this);
        for (Map.Entry<String, Class<? extends Control>> t : getControlTypes().entrySet()) {
            if (FilterColumn.class.isAssignableFrom(t.getValue())) {
                FilterColumn c = getControl(t.getKey());
                (c instanceof SchemeFilterColumn ? e.getSchemeFilterColumns() : e.getCommonFilterColumns()).add(c);
            }
        }
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractReportFormPlugin) {
                try {
                    java.lang.reflect.Method init = AbstractReportFormPlugin.class.getDeclaredMethod("filterContainerInit",
                            FilterContainerInitEvent.class, kd.bos.entity.report.ReportQueryParam.class);
                    init.setAccessible(true);
                    init.invoke(p, e, ((AbstractReportFormPlugin) p).getQueryParam());
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
