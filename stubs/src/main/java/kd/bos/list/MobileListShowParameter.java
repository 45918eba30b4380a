// Stand-in for the host platform: opens a list on mobile.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {

    public void setPosition(kd.bos.bill.MobileFormPosition position) {
        getCustomParams().put("position", position == null ? null : position.name());
    }

    public void setMustInput(boolean mustInput) {
        getCustomParams().put("mustInput", mustInput);
    }
}
