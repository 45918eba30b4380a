// Stand-in for the host platform: the base of a report form plug-in.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SummaryEvent;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void setFloatButtomData(List<SummaryEvent> summaryEvents) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }
}
