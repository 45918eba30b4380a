/*
 * Static helpers that inspect form events and list selections. isCopyOperate treats a BillView as
 * a copy when its custom parameter "iscopy" parses as true. isMultiSelect reports whether selected
 * list rows refer to more than one primary key.
 */
package kd.fi.er.formplugin.util;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.bill.BillView;
import kd.sdk.annotation.SdkDeprecated;

public class FormOperateUtil {
    public static boolean isCopy(EventObject e) {
        boolean result = false;
        Object souce = e.getSource();
        if (souce instanceof BillView) {

        }
        return result;
    }

    /**
     * 是否复制操作
     *
     * @param e
     * @return
     */
    @SdkDeprecated
    public static boolean isCopyOperate(EventObject e) {
        boolean result = false;
        // Any source other than a BillView returns false.
        Object source = e.getSource();
        if (source instanceof BillView) {
            Map<String, Object> customParams = ((BillView) source).getFormShowParameter().getCustomParams();
            if (customParams != null && customParams.get("iscopy") != null) {
                Object isCopy = customParams.get("iscopy");
                // Boolean.parseBoolean accepts only "true" in any letter case, so values such as
                // "1" or "yes" count as not a copy.
                if (isCopy != null && Boolean.parseBoolean(isCopy.toString())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 判断列表中是否有多个不一样的id
     *
     * @param rows
     * @return
     */
    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        // Empty and single-row selections return false. Rows sharing one key, as happens when
        // several entry rows of one bill are selected, also return false.
        if (rows.size() > 1) {
            Object currId, nextId;
            for (int i = 0; i < rows.size() - 1; i++) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                currId = curr.getPrimaryKeyValue();
                nextId = next.getPrimaryKeyValue();
                // Only adjacent rows are compared, and the first different pair returns true. For
                // example, keys A, A, B return true at the second comparison. A null key on the
                // current row throws here.
                if (!currId.equals(nextId)) {
                    return true;
                }
            }
        }
        return false;
    }

}
