// Stand-in for the host platform: the view of a mobile form.
package kd.bos.form;

public interface IMobileView extends IFormView {
    void setMenuItemVisible(boolean visible, String... keys);

    /** The city where the mobile device is (id of the city base data), or null when unknown. */
    Long getCurrentCityId();
}
