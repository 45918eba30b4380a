// Stand-in for the host platform: the developer portal's application information.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    /** Whether every user may use the app; the stand-in knows no such app. */
    public static boolean isAllUserApp(String appId) {
        return false;
    }
}
