// Stand-in for the host platform: a chart control; its data is sent to the page.
package kd.bos.form.chart;

import kd.bos.form.control.Control;

public class Chart extends Control {

    public void clearData() {
        record("data", null);
    }

    public void refresh() {
        record("refreshed", Boolean.TRUE);
    }
}
