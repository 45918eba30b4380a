/*
 * Wraps a finance board plugin so callers can show or hide several of its view controls by key in
 * one call.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

public class ViewManager {

    private final TripFinanceBoardPlugin plugin;

    public ViewManager(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
    }

    public void setViewVisibility(boolean visibility,String... keys){
        plugin.getView().setVisible(visibility,keys);
    }
}
