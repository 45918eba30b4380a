/*
 * Base for per-bill-type descriptors that hold two public field-name strings, each set during
 * construction by calling a subclass override; getAllFiedName returns them through reflection.
 */
package kd.fi.er.common.field.head;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public abstract class BillHeadFields {

    protected BillHeadFields(){}


    /**
     * Set while the base constructor runs, before subclass fields exist, so overrides must return
     * constants rather than read subclass state.
     */
    public final String encashAmtField = getEncashAmtFiledName();

    protected abstract String getPayedAmtFiledName();

    protected abstract String getEncashAmtFiledName();

    public final String payedAmtFiled = getPayedAmtFiledName();


    @SdkDeprecated
    public final List<String> getAllFiedName(){
        List<String> ret = new ArrayList<String>(12);
        Field[] fields = this.getClass().getFields();
        try {
            for (Field field : fields) {
                String name = String.valueOf(field.get(this));
                ret.add(name);
            }
            return ret;
        } catch (Exception e) {
            throw new KDException(e, null, new Object[0]);
        }
    }
}
