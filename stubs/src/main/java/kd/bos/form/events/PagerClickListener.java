// Stand-in for the host platform: listens for a grid's pager.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
