/*
 * Leaves the organization selector unfiltered, since its beforeF7Select hook changes nothing on
 * the event.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BeforeNormalOrgF7SelectListener implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 不做任何过滤
    }
}
