// Stand-in for the host platform: opens a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
