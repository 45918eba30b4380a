/*
 * Holds message-queue names for travel sync; the private constructor blocks instantiation.
 */
package kd.fi.er.business.trip.mq;

/**
 * 商旅集成 消息队列
 */
public class TripSyncMqConstants {

    /**
     * 用餐申请单推送商旅平台
     */
    public static final String MEAL_APPLICATIONBILL_PUSH = "fi.er.tripsync.mealapplicationbill.push";

    private TripSyncMqConstants() {
    }
}
