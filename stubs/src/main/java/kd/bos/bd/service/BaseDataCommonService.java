// Stand-in for the host platform: base-data control settings.
package kd.bos.bd.service;

public class BaseDataCommonService {

    /** Whether the base data uses the newer control model; the stand-in has no base-data control. */
    public static boolean isNewModel(String entityId) {
        return false;
    }
}
