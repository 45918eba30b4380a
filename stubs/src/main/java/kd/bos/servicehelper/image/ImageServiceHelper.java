// Stand-in for the host platform: the image (scan) system; it is another app, so nothing is created or deleted there.
package kd.bos.servicehelper.image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;

public class ImageServiceHelper {

    /** Asks the image system for image numbers; the stand-in has no image system and hands back none. */
    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfos) {
        return new HashMap<>();
    }

    /** Deletes an image in the image system; the stand-in has none and answers with no result. */
    public static String deleteImage(String imageNo, String userName, String reason) {
        return null;
    }

    /** The image information the image system holds for the bill; the stand-in has none. */
    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        return null;
    }

    /** Asks the image system's strategy for the image number of the bill described; the stand-in has no image system and gives none. */
    public static String excuteImageStrategy(kd.bos.dataentity.entity.DynamicObject billInfo, Long orgId) {
        return null;
    }

    /** The image system's preview of an image; the stand-in has none. */
    public static String viewPhoto(String imageNumber, String userId, String userName) {
        return null;
    }
}
