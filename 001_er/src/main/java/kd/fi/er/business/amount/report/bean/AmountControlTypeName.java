/*
 * Maps the one-letter amount-control codes A to E to display names. Each constant holds a
 * MultiLangEnumBridge with a default text, a resource key and the fi-er-formplugin resource set,
 * and the text is loaded each time getName is called.
 */
package kd.fi.er.business.amount.report.bean;

import kd.fi.er.common.enums.MultiLangEnumBridge;

public enum AmountControlTypeName {

    A(new MultiLangEnumBridge("累计控制", "AmountControlName_0","fi-er-formplugin")),
    B(new MultiLangEnumBridge("按月控制", "AmountControlName_1","fi-er-formplugin")),
    C(new MultiLangEnumBridge("按年控制", "AmountControlName_2","fi-er-formplugin")),
    D(new MultiLangEnumBridge("按月按次控制（1次）", "AmountControlName_3","fi-er-formplugin")),
    E(new MultiLangEnumBridge("按季控制", "AmountControlName_4","fi-er-formplugin"));

    private MultiLangEnumBridge nameBridge;

    AmountControlTypeName(MultiLangEnumBridge nameBridge) {
        this.nameBridge = nameBridge;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Looks a code up with a string switch, so "D" returns D's loaded name. Any code outside A to
     * E returns an empty string, and a null code throws NullPointerException, as a switch on a
     * null String does.
     */
    public static String getName(String code) {
        String name = "";
        switch(code) {
            case "A":
                name = AmountControlTypeName.A.getName();
                break;
            case "B":
                name = AmountControlTypeName.B.getName();
                break;
            case "C":
                name = AmountControlTypeName.C.getName();
                break;
            case "D":
                name = AmountControlTypeName.D.getName();
                break;
            case "E":
                name = AmountControlTypeName.E.getName();
                break;
        }
        return name;
    }

}
