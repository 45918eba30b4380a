// Stand-in for the host platform: the print template service (another app); no templates, no printed files.
package kd.bos.print.service;

import java.io.InputStream;

import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

public class BosPrintServiceHelper {

    public static String getTplIdByNum(String templateNumber) {
        return null;
    }

    /** Runs the print job; nothing is printed here, so the result holds no file. */
    public static PrtAttach execPrint(PrintWork printWork) {
        return new PrtAttach();
    }

    public static InputStream getFileInputStream(String filePath) {
        return null;
    }
}
