// Stand-in for the host platform: the view of a bill list on a mobile device.
package kd.bos.list;

public interface IMobileListView extends IListView {
}
