/*
 * Pushes organization updates through the shared signing flow, with the query ordered by level,
 * parent and id before the parent execute runs.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 阿里企业码-组织更新
 */
public class ALiQiYeMaSyncOrgUpdateInvoke extends ALiQiYeMaPushCommonInvoke{

    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncOrgUpdateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params){
        this.concurrentHashMap.put("orderby","level,parent,id");
        return super.execute(params);
    }

}
