/*
 * Pushes users through PushInvoke after filtering them down to granted users. Every HTTP post is
 * throttled by a rate limiter that belongs to the instance.
 */
package kd.fi.er.business.trip.v2.server.mytrip;

import com.google.common.util.concurrent.RateLimiter;

import java.time.Duration;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

public class MTripSyncUserInvoke extends PushInvoke {

    /**
     * 美亚同步人员接口对接需要控制限流
     */
    private final RateLimiter rateLimiter;

    private static Log logger = LogFactory.getLog(MTripSyncUserInvoke.class);

    public MTripSyncUserInvoke() {
        // The rate comes from meiya_qps and defaults to 4 permits per second; Guava rejects a rate
        // that is not positive.
        int qps = TripSyncConfigUtil.getIntValue("meiya_qps", 4);
        this.rateLimiter = RateLimiter.create(qps);
    }

    /**
     * 先筛选授权人员，再做字段映射
     */
    @Override
    public Object fieldmapping(Object datas) {
        String serverName = Supplier.MEIYA.name();
        Object grantData = SyncUserUtils.checkGrantUser(serverName, datas, this.tripSyncLogParam);
        // When no granted user remains, null is returned and the field mapping is skipped.
        if (grantData == null) {
            return grantData;
        }
        return super.fieldmapping(grantData);
    }

    @Override
    public String httpPost(String url, Object o) {
        // Waits up to 30 seconds for a permit; if none is free by then, the request is abandoned
        // with an exception.
        if (this.rateLimiter.tryAcquire(Duration.ofSeconds(30))) {
            return super.httpPost(url, o);
        }
        throw new RuntimeException(ResManager.loadKDString("美亚人员同步接口限流，终止请求。", "MTripSyncUserInvoke_0", "fi-er-business"));
    }
}
