// Stand-in for the host platform: listens for the end of an F7 selection.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
