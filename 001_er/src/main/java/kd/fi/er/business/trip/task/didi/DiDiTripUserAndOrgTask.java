/*
 * When the DiDi supplier is enabled, this scheduled job syncs either organizations or users to
 * DiDi, depending on the job's "function" parameter. For ORG, a configured "orgInvoke" service
 * plugin makes it call the trip service directly. Otherwise it runs the field-mapping invoke and
 * falls back to the service sync when the first result is missing or unsuccessful. Exceptions are
 * logged and not rethrown, so the job run itself does not fail.
 */
package kd.fi.er.business.trip.task.didi;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

import org.apache.commons.lang3.StringUtils;

public class DiDiTripUserAndOrgTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(DiDiTripUserAndOrgTask.class);
    public static final String SYNC_ORG = "ORG";
    public static final String SYNC_USER = "USER";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.DIDI.name());
        if (!isEnble) {
            logger.info("商旅集成,滴滴服务商未启用,调度任务未执行");
            return;
        }
        // A missing "function" entry becomes the text "null". That matches neither constant, so
        // nothing syncs, yet the success message is still logged.
        String functionType = String.valueOf(params.get("function"));
        logger.info("商旅集成,滴滴同步：+"+functionType+"，获取定时任务---DiDiTripUserAndOrgTask");
        try {
            ITripService didiTripService = TripServiceFactory.getTripService("DiDiTripService");
            // The comparison ignores case, so "org" or "Org" also selects the organization sync.
            if(StringUtils.equalsIgnoreCase(SYNC_ORG,functionType)){
                if(TripCommonUtil.existsTripServicePlugin(Supplier.DIDI.name(),"orgInvoke")) {
                    didiTripService.synOrgToTrip();
                }else{
                    // This flag is written into the caller's own params map before the map is
                    // handed to the mapping invoke.
                    params.put("isScheduledTask", true);
                    Object list=TripCommonUtil.invoke(Supplier.DIDI.name(),"bos_org_structure",null, TripMappingNumber.D_SYNC_ORG_NEW.getCode(), params);
                    // Only a List result is examined, and only its first entry's "success" flag. A
                    // null or non-list result skips the fallback entirely.
                    if(null!=list && list instanceof List) {
                        List<Map<String, Object>> ls =(List) list;
                        Map<String,Object> result=ls.get(0);
                        // fall back to the service sync when the mapping invoke did not succeed
                        if(null==result || !(Boolean)result.getOrDefault("success",Boolean.FALSE)){
                            didiTripService.synOrgToTrip();
                        }
                    }
                }
            }
            // This check is separate from the ORG branch, but the two constants differ, so at most
            // one sync runs per execution.
            if(StringUtils.equalsIgnoreCase(SYNC_USER,functionType)){
                didiTripService.synUserToTrip();
            }

            logger.info("商旅集成,费用商旅同步"+functionType+"到滴滴调度任务执行成功---DiDiTripUserAndOrgTask");

        } catch ( Exception e ) {
            logger.error("商旅集成,费用商旅同步"+functionType+"到滴滴调度任务执行失败:", e);
        }
    }
}
