// Stand-in for the host platform: listens for F7 selection on a base-data field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
