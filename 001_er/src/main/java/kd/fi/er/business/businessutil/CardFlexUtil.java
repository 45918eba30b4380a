/*
 * Drives the trip card panel of the "tripentry" card entry on a form. One method switches on the
 * abstract display in the panel's control metadata, and the others collapse or expand card rows by
 * calling the client-side "setCollapse" method. The whole-list method builds every row index and
 * passes them to the index-based method, which sends one client call for each non-empty group.
 */
package kd.fi.er.business.businessutil;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class CardFlexUtil {

    public static void setShowAbstract(IFormView view){
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("showAbstract", "true");
        view.updateControlMetadata("tripcardpanelap", fieldMap);
    }

    //将行程卡片列表单据体全部折叠或展开
    public static void setCollapse(IFormView view, boolean collapse) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        // Indexes run from 0 to size-1, so three trips give {0,1,2}; an empty entry gives an empty
        // array and no client call is made.
        int size = trips.size();
        int[] indexs = new int[size];
        for (int i = 0; i < size; i++) {
            indexs[i] = i;
        }

        if (collapse) {
            setCollapse(view, indexs, new int[0]);
        } else {
            setCollapse(view, new int[0], indexs);
        }

    }

    //根据行号设置折叠展开
    public static void setCollapse(IFormView view, int[] trues, int[] falses) {
        // Empty arrays are skipped, so passing two empty arrays sends nothing to the client.
        if (trues.length > 0) {
            setCollapse(view, true, trues);
        }
        if (falses.length > 0) {
            setCollapse(view, false, falses);
        }
    }

    private static void setCollapse(IFormView view, boolean collapse, int[] indexs) {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        // Key "k" holds the panel key, "r" the row indexes and "collapse" the target state, all in
        // one argument object.
        Map<String, Object> map = new HashMap<>(4);
        map.put("k", "tripcardpanelap");
        map.put("r", indexs);
        map.put("collapse", collapse);
        clientViewProxy.invokeControlMethod("tripentry", "setCollapse", new Object[]{map});
    }


}
