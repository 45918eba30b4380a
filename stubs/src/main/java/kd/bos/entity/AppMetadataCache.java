// Stand-in for the host platform: applications by number. The stand-in takes the number as the app id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
