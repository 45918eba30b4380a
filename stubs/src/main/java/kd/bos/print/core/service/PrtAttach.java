// Stand-in for the host platform: the files a print job produced.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }
    }
}
