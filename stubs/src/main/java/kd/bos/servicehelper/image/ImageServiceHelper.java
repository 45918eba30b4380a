// Stand-in for the host platform: the image (scan) system; a bill's image number is kept in its task_billimagemap row.
package kd.bos.servicehelper.image;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ImageServiceHelper {

    /**
     * Gives each bill its image number, by bill id: the one mapped to the bill already, or a new one mapped to it in
     * task_billimagemap.
     */
    public static Map<String, ImageInfo> createImageInfoBatch(List<ImageInfo> imageInfos) {
        Map<String, ImageInfo> result = new LinkedHashMap<>();
        for (ImageInfo info : imageInfos) {
            List<DynamicObject> mapped = MemoryStore.find("task_billimagemap", new QFilter("billid", "=", info.getBillId()));
            if (mapped.isEmpty()) {
                DynamicObject map = MemoryStore.newEntity("task_billimagemap");
                map.set("billid", info.getBillId());
                map.set("billnumber", info.getBillNo());
                map.set("billtype", info.getBilltype());
                map.set("imagenumber", "IMG" + MemoryStore.nextId());
                MemoryStore.save(map);
                mapped.add(map);
            }
            info.setImageNo(mapped.get(0).getString("imagenumber"));
            result.put(info.getBillId(), info);
        }
        return result;
    }

    /** Deletes the image: its bill is no longer mapped to it. Answers with no result. */
    public static String deleteImage(String imageNo, String userName, String reason) {
        MemoryStore.delete("task_billimagemap", new QFilter("imagenumber", "=", imageNo));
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
