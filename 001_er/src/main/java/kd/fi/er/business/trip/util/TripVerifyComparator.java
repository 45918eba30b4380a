/*
 * Compares two DynamicObjects property pair by property pair, returning 0 when every compared pair
 * matches and -1 at the first mismatch. Since it never returns a positive value, it serves as a
 * match test rather than an ordering.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校验规则属性值比对器
 */
public class TripVerifyComparator implements Comparator<DynamicObject> {

    /** 属性A与B */
    private String[][] abProps;

    @SdkDeprecated
    public TripVerifyComparator(String[][] abProps) {
        this.abProps = abProps;
    }

    @SdkDeprecated
    @Override
    public int compare(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB) {
        for (String[] prop : abProps) {
            String propA = prop[0];
            String propB = prop.length == 1 ? prop[0] : prop[1];
            Object objectA = dynamicObjectA.get(propA);
            Object objectB = dynamicObjectB.get(propB);
            if (objectA == null || objectB == null) {
                // 空值不处理
                continue;
            }
            // A String on side A is compared with equals, so a non-String on side B is a mismatch.
            // BigDecimals compare by value (1.0 matches 1.00), and other or mixed types are
            // skipped.
            if (objectA instanceof String) {
                if (!objectA.equals(objectB)) {
                    return -1;
                }
            } else if (objectA instanceof DynamicObject && objectB instanceof DynamicObject) {
                if (!((DynamicObject) objectA).getPkValue().equals(((DynamicObject) objectB).getPkValue())) {
                    return -1;
                }
            } else if (objectA instanceof BigDecimal && objectB instanceof BigDecimal) {
                if (((BigDecimal) objectA).compareTo((BigDecimal) objectB) != 0) {
                    return -1;
                }
            } else if (objectA instanceof Date && objectB instanceof Date) {
                if (((Date) objectA).compareTo((Date) objectB) != 0) {
                    return -1;
                }
            }
        }
        return 0;
    }

}
