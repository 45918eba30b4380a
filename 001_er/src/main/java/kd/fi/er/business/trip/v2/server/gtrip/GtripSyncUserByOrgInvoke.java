/*
 * Pulls the members of a department; both overrides only delegate to GtripSyncUserInvoke, so it
 * behaves like its parent, and execute casts the parent's result to a list of JSONObject.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>拉取部门下成员的调用类</p>
 */
public class GtripSyncUserByOrgInvoke extends GtripSyncUserInvoke {
    private static final Log logger = LogFactory.getLog(GtripSyncUserByOrgInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        List<JSONObject> execute = (List<JSONObject>) super.execute(params);
        return execute;
    }

    @Override
    public Object fieldmapping(Object datas) {
        return super.fieldmapping(datas);
    }
}
