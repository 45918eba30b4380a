/*
 * List plugin for travel standard bills; it declares a logger and a field-path constant and
 * overrides no list events.
 */
package kd.fi.er.formplugin.amount.control;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description:  此类为差旅标准单据列表实现类
 */
public class TripStandardListPlugin  extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(TripStandardListPlugin.class);
    private static final String STANDARDTYPE = "stardardtype.id";
}
