// Stand-in for the host platform: opens a list on mobile.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
