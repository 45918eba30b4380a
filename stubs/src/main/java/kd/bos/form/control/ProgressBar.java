// Stand-in for the host platform: a progress bar; while started, the page polls its progress listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    public void addProgressListener(ProgresssListener listener) {
        addListener(listener);
    }

    public void start() {
        record("started", Boolean.TRUE);
    }

    public void stop() {
        record("started", Boolean.FALSE);
    }

    /** Whether the bar is started (the page then polls it). */
    public boolean isStarted() {
        return Boolean.TRUE.equals(getState().get("started"));
    }

    public void setPercent(int percent) {
        record("percent", percent);
    }
}
