/*
 * Lists the trip suppliers and maps each supplier's short app key to the supplier's name.
 */
package kd.fi.er.business.trip.supplier;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

public enum Supplier {
    ZHONGXING("ZHONGXING"),XIECHENG("XIECHENG"),CHAILVYIHAO("CHAILVYIHAO"),DIDI("DIDI"),
    MEITUAN("MEITUAN"),GAODE("GAODE"),TONGCHENG("TONGCHENG"),ALI("ALI"),MEIYA("MEIYA"),
    QICHENG("QICHENG"),MEITUAN_NEW("MEITUAN_NEW"),ALIQIYEMA("ALIQIYEMA"),FANJIA("FANJIA");
    /**
     * Each constant's value equals its own name, so getValue and name() give the same text.
     */
    private String value;
    Supplier(String value){
        this.value = value;
    }
    @SdkDeprecated
    public String getValue(){
        return this.value;
    }

    /**
     * appkey和supplier的枚举字典
     */
    public static Map<String, String> getSupplierKeyMap(){
        // A new map is built on every call, so callers may change it freely. Each of the 13
        // constants appears once as a value; for example, "corp" maps to "XIECHENG" and "mt" maps
        // to "MEITUAN_NEW".
        Map<String, String> supplierMap = new HashMap<>();
        supplierMap.put("bee", Supplier.ZHONGXING.getValue());
        supplierMap.put("corp",Supplier.XIECHENG.getValue());
        supplierMap.put("travelnoone",Supplier.CHAILVYIHAO.getValue());
        supplierMap.put("didi", Supplier.DIDI.getValue());
        supplierMap.put("meituan",Supplier.MEITUAN.getValue());
        supplierMap.put("gaode",Supplier.GAODE.getValue());
        supplierMap.put("dtg",Supplier.TONGCHENG.getValue());
        supplierMap.put("ali",Supplier.ALI.getValue());
        supplierMap.put("qicheng", Supplier.QICHENG.getValue());
        supplierMap.put("meiya", Supplier.MEIYA.getValue());
        supplierMap.put("mt", Supplier.MEITUAN_NEW.getValue());
        supplierMap.put("qym", Supplier.ALIQIYEMA.getValue());
        supplierMap.put("fj", Supplier.FANJIA.getValue());
        return supplierMap;
    }

}
