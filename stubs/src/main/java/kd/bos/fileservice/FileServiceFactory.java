// Stand-in for the host platform: gives the file services; files are kept in memory by path.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new MemoryFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** Forgets the stored files. */
    public static void clear() {
        ((MemoryFileService) ATTACHMENT).clear();
    }
}
