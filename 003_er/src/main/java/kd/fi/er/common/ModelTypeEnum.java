/*
 * Lists four model kinds, each pairing a localised display label from a MultiLangEnumBridge with a
 * short type key such as "bill" or "mobileform".
 */
package kd.fi.er.common;

import kd.fi.er.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum ModelTypeEnum {

    PC_BIll(new MultiLangEnumBridge("PC端单据", "ModelTypeEnum_0", "fi-er-common"), "bill"),
    MOBIL_BiLL(new MultiLangEnumBridge("移动端单据", "ModelTypeEnum_1", "fi-er-common"), "mobilebill"),
    PC_FORM(new MultiLangEnumBridge("PC端表单", "ModelTypeEnum_2", "fi-er-common"), "form"),
    MOBIL_FORM(new MultiLangEnumBridge("移动端表单", "ModelTypeEnum_3", "fi-er-common"), "mobileform");

    private String name;
    private String type;
    private MultiLangEnumBridge multiLangEnumBridge = null;

    ModelTypeEnum(MultiLangEnumBridge multi, String type) {
        this.multiLangEnumBridge = multi;
        this.type = type;
    }

    ModelTypeEnum(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Scans all constants for a type key equal to val and returns the first match, so "form" gives
     * PC_FORM, while an unknown or null val gives null. It is an instance method, so a constant is
     * needed to call it, though the result does not depend on which one.
     */
    public ModelTypeEnum getValue(String val) {
        for (ModelTypeEnum value : ModelTypeEnum.values()) {
            if (value.type.equals(val)) {
                return value;
            }
        }
        return null;
    }

    @SdkDeprecated
    public String getType() {
        return type;
    }

    /**
     * All four constants use the bridge constructor, so this returns the bridge's loaded text;
     * name is read only when the bridge is null.
     */
    public String getName() {
        return multiLangEnumBridge == null ? name : multiLangEnumBridge.loadKDString();
    }
}
