/*
 * Runs the bearer-token push flow once for the current user. execute adds an isDistribution flag
 * to the caller's params; FJtripAccessTokenInvoke reads this flag to key tokens by the logged-in
 * user. querycriteria yields the field mapping exactly one time.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;

/**
 * 接口数据具体用户数据分发与承载实现
 */
public class FJtripDistributionInvoke extends FJtripCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {

        //标记为按当前用户分发
        params.put("isDistribution",true);

        return super.execute(params);
    }
    @Override
    public Object querycriteria(){
        Object pageIndex = concurrentHashMap.get("pageIndex");
        // The first call stores pageIndex in the inherited concurrentHashMap and returns the
        // mapping; any later call clears the log message and returns null.
        if(null!=pageIndex){//已查询过一次，结束
            tripSyncLogParam.setMessage("");
            return null;
        }else{
            concurrentHashMap.put("pageIndex", 1);
            //首次查询只返回字段映射本身
            DynamicObject[] fieldmappingEntry = new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
            return fieldmappingEntry;
        }
    }
}
