/*
 * Pushes department changes for the self-service platform in level, parent, id order, which is set
 * in concurrentHashMap before delegating to DtripPushCommonInvoke.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 推自助平台部门修改
 */
public class DtripOrgUpdateInvoke extends DtripPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(DtripOrgUpdateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        /**
         * 按照层级关系排序推送
         */
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
