// Stand-in for the host platform: the form print service (another app); the stand-in prints nothing.
package kd.bos.servicehelper;

public class PrintServiceHelper {

    /** The PDF of one bill printed with the template; null: no print service here. */
    public static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        return null;
    }
}
