/*
 * Maps a supplier code to the service object that handles that travel supplier. getTripService
 * rejects blank codes first. It then resolves a class name through getTripClassByFlag, which looks
 * the code up in the standard service map from TripCommonUtil and falls back to the code itself.
 * Five built-in codes return their singletons directly. Any other code is loaded by reflection
 * from the resolved class name, whose getInstance method must exist and return an ITripService.
 */
package kd.fi.er.business.trip.service.factory;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.ctrip.CTripService;
import kd.fi.er.business.trip.supplier.didi.DiDiTripService;
import kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService;
import kd.fi.er.business.trip.supplier.travelno1.TTripService;
import kd.fi.er.business.trip.supplier.zte.ETripService;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

public class TripServiceFactory {
    private static final Log logger = LogFactory.getLog(TripServiceFactory.class);


    /**
     * 根据供应商编码获取处理类
     * @param tripFlag 供应商编码
     * @return 处理类
     * @see ITripService
     */
    @SdkDeprecated
    public static ITripService getTripService(String tripFlag) {
        // A null or blank code is logged and answered with null rather than an exception, so
        // callers must check the result.
        if (StringUtils.isBlank(tripFlag) || null == tripFlag) {
            logger.error(String.format("商旅集成,入参不允许为空:[%s] ", tripFlag));
            return null;
        }
        // The class name is resolved before the switch but is used only in the default branch; the
        // built-in cases match the raw code.
        String tripClass = getTripClassByFlag(tripFlag);
        logger.info("商旅集成,获取的对应服务类, key: {}, value : {}",tripFlag, tripClass);

        // A String switch compares with equals, so case matters: 'ctripservice' misses every
        // built-in case and goes to reflection.
        switch (tripFlag) {
            case "CTripService":
                // 携程
                return CTripService.getInstance();
            case "ETripService":
                // 中兴
                return ETripService.getInstance();
            case "TTripService":
                return TTripService.getInstance();

            case "DiDiTripService":
                // 滴滴
                return DiDiTripService.getInstance();
            case "MeiTuanTripService":
                // 美团
                return MeiTuanTripService.getInstance();
            default:
                // 反射获取
                try {
                    // Example: code 'X' mapped to 'com.a.XService' loads that class; if 'X' has no
                    // mapping, 'X' itself is tried as a class name.
                    Class<?> clazz = Class.forName(tripClass);
                    Method getInstance = clazz.getDeclaredMethod("getInstance");
                    // getDeclaredMethod finds only a no-argument getInstance declared on that
                    // class itself, invoke(null) needs it to be static, and the cast fails if it
                    // returns some other type.
                    return (ITripService) getInstance.invoke(null);
                } catch (Exception e) {
                    // Every failure above, including ClassNotFoundException and
                    // ClassCastException, is logged with the code and rethrown as a
                    // KDBizException.
                    logger.error(String.format("商旅集成,当前服务商:[%s] 实例化处理类失败:%s,请检查处理类是否已部署到环境中或处理类是否存在无参构造器!", tripFlag, e));
                    throw new KDBizException(ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器，请联系管理员检查并重新部署处理类。",
                            "TripServiceFactory_3", "fi-er-business", new Object[0]));
                }
        }
    }

    /**
     * 根据供应商标识，读取对应处理类
     *
     * @param tripFlag 供应商标识
     * @return 对应处理类，标识为空则返回null
     */
    private static String getTripClassByFlag(String tripFlag) {
        if (StringUtils.isEmpty(tripFlag)) {
            return null;
        }
        // Reads the map returned by TripCommonUtil.getStandtripsrevice; a missing or empty entry
        // falls through to the default below.
        String tripClass = TripCommonUtil.getStandtripsrevice().get(tripFlag);
        //获取不到则默认为 tripClass == tripFlag
        if (StringUtils.isEmpty(tripClass)) {
            tripClass = tripFlag;
        }
        return tripClass;
    }

}
