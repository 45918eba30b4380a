/*
 * Holds two form helpers. One adds a custom audit-status variable to the print-preview operation
 * options, and the other sets one custom property on a single row of the "tripentry" card entry.
 */
package kd.fi.er.business.businessutil;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.operate.FormOperate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PrintUtil {

    /**
     * 打印预览时设置打印参数
     *
     * @param operate
     */
    public static void setPrintOpParamter(FormOperate operate) {
        String operateKey = operate.getOperateKey();
        // Only the "printpreview" operation key is changed; other operations keep their options as
        // they are.
        if (StringUtils.equals(operateKey, "printpreview")) {
            //获取打印操作参数
            OperateOption printOp = operate.getOption();
            // 打印E保存、F已提交、G审批中、H已审批、I重审中
            //增加自定义审批状态
            printOp.setVariableValue("BOS_AUDIT_CUSTOMAUDITVALUE", "E,F,G,H,I");
        }
    }

    public static void setTripProperty(IFormView view,int tripIndex,String key,String propety,String properyVal){
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        // Nothing is sent when the trip entry has no rows or the index is negative; callers must
        // keep the index below the row count.
        if(CollectionUtils.isEmpty(trips) || tripIndex < 0){
            return ;
        }
        CardEntry cardEntry = ((CardEntry) view.getControl("tripentry"));
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        // The property is nested one level down: key "a", property "b" and value "c" send {a: {b:
        // c}} for that row.
        mapProperty.put(propety,properyVal);
        map.put(key,mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }



}
