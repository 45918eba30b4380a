// Stand-in for the host platform: a custom (front-end component) control; plug-ins send it data.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Map data) {
        record("data", data);
    }

    public void setData(Object data) {
        record("data", data);
    }
}
