// Stand-in for the host platform: where a mobile form pops up.
package kd.bos.bill;

public enum MobileFormPosition {
    Bottom
}
