package kd.fi.er.formplugin.web.tripboards.service;

import java.util.Map;

/*
    override this,execute aggregate calculation func.
 */
public interface AggregateHandle {

    /**
     * Implementations run one aggregate calculation and return its results as a map.
     */
    Map<String,Object> aggregateCalc();

}
