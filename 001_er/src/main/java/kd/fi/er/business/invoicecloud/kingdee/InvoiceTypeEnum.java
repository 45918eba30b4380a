/*
 * Maps invoice-type codes, held as numeric strings, to display names that can be localized. Each
 * constant pairs its code with a MultiLangEnumBridge built by its own private factory, which
 * supplies default Chinese text, a resource key and the "fi-er-business" group. Callers find a
 * constant from a code through getByValue, then read its display name through getKey or its code
 * through getValue. Codes "6" and "22" have no constant, so lookups for them find nothing.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票类型
 */
public enum InvoiceTypeEnum {
    // 空
    NULL(createKey0(), "0"),
    // 普通电子发票
    key_1(createKey1(), "1"),
    // 电子专票
    key_2(createKey2(), "2"),
    // 普通纸质发票
    key_3(createKey3(), "3"),
    // 专用纸质发票
    key_4(createKey4(), "4"),
    // 普通纸质卷票
    key_5(createKey5(), "5"),
    // 通用机打
    key_7(createKey7(), "7"),
    // 的士票
    key_8(createKey8(), "8"),
    // 火车票
    key_9(createKey9(), "9"),
    // 飞机票
    key_10(createKey10(), "10"),
    // 其它
    key_11(createKey11(), "11"),
    // 机动车
    key_12(createKey12(), "12"),
    // 二手车
    key_13(createKey13(), "13"),
    // 定额发票
    key_14(createKey14(), "14"),
    // 通行费
    key_15(createKey15(), "15"),
    // 客运票
    key_16(createKey16(), "16"),
    // 过路过桥费
    key_17(createKey17(), "17"),
    // 车船税发票（专票）
    key_18(createKey18(), "18"),
    // 完税证明
    key_19(createKey19(), "19"),
    // 轮船票
    key_20(createKey20(), "20"),
    // 海关缴款书
    key_21(createKey21(), "21"),
    // 通用机打电子发票
    key_23(createKey23(), "23"),
    // 火车退票
    key_24(createKey24(), "24"),
    // 财政电子票据
    key_25(createKey25(), "25"),
    //全电普票
    key_26(createKey26(), "26"),
	//全电专票
    key_27(createKey27(), "27"),
	//数电(电子行程单)
    key_28(createKey28(), "28"),
	//数电(电子火车票)
    key_29(createKey29(), "29"),
	//海外发票
    key_30(createKey30(), "30"),
    //海外收据
    key_31(createKey31(), "31");

    /**
     * Display-name bridge for the constant, set once by the constructor from a createKey factory;
     * getKey reads it on each call.
     */
    private MultiLangEnumBridge key;
    /**
     * Code string that getByValue matches exactly; the constants' codes run from "0" to "31", with
     * "6" and "22" absent.
     */
    private String value;

    /**
     * Each factory up to createKey25 loads the default text through ResManager under its resource
     * key and group first, then hands the returned string, the same key and the group to the
     * bridge.
     */
    private static MultiLangEnumBridge createKey0(){
        return new MultiLangEnumBridge(ResManager.loadKDString("空", "InvoiceTypeEnum_0", "fi-er-business", new Object[0]), "InvoiceTypeEnum_0", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey1(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通电子发票", "InvoiceTypeEnum_1", "fi-er-business", new Object[0]), "InvoiceTypeEnum_1", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey2(){
        return new MultiLangEnumBridge(ResManager.loadKDString("电子发票专票", "InvoiceTypeEnum_2", "fi-er-business", new Object[0]), "InvoiceTypeEnum_2", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey3(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质发票", "InvoiceTypeEnum_3", "fi-er-business", new Object[0]), "InvoiceTypeEnum_3", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey4(){
        return new MultiLangEnumBridge(ResManager.loadKDString("专用纸质发票", "InvoiceTypeEnum_4", "fi-er-business", new Object[0]), "InvoiceTypeEnum_4", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey5(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质卷票", "InvoiceTypeEnum_5", "fi-er-business", new Object[0]), "InvoiceTypeEnum_5", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey7(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打", "InvoiceTypeEnum_7", "fi-er-business", new Object[0]), "InvoiceTypeEnum_7", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey8(){
        return new MultiLangEnumBridge(ResManager.loadKDString("的士票", "InvoiceTypeEnum_8", "fi-er-business", new Object[0]), "InvoiceTypeEnum_8", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey9(){
        return new MultiLangEnumBridge(ResManager.loadKDString("火车票", "InvoiceTypeEnum_9", "fi-er-business", new Object[0]), "InvoiceTypeEnum_9", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey10(){
        return new MultiLangEnumBridge(ResManager.loadKDString("飞机票", "InvoiceTypeEnum_10", "fi-er-business", new Object[0]), "InvoiceTypeEnum_10", "fi-er-business");
    }

    /**
     * The constant with code "11" loads its text under resource key "InvoiceTypeEnum_22", not
     * "InvoiceTypeEnum_11", so its translations are looked up under that key.
     */
    private static MultiLangEnumBridge createKey11(){
        return new MultiLangEnumBridge(ResManager.loadKDString("其他", "InvoiceTypeEnum_22", "fi-er-business", new Object[0]), "InvoiceTypeEnum_22", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey12(){
        return new MultiLangEnumBridge(ResManager.loadKDString("机动车", "InvoiceTypeEnum_12", "fi-er-business", new Object[0]), "InvoiceTypeEnum_12", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey13(){
        return new MultiLangEnumBridge(ResManager.loadKDString("二手车", "InvoiceTypeEnum_13", "fi-er-business", new Object[0]), "InvoiceTypeEnum_13", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey14(){
        return new MultiLangEnumBridge(ResManager.loadKDString("定额发票", "InvoiceTypeEnum_14", "fi-er-business", new Object[0]), "InvoiceTypeEnum_14", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey15(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通行费", "InvoiceTypeEnum_15", "fi-er-business", new Object[0]), "InvoiceTypeEnum_15", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey16(){
        return new MultiLangEnumBridge(ResManager.loadKDString("客运票", "InvoiceTypeEnum_16", "fi-er-business", new Object[0]), "InvoiceTypeEnum_16", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey17(){
        return new MultiLangEnumBridge(ResManager.loadKDString("过路过桥费", "InvoiceTypeEnum_17", "fi-er-business", new Object[0]), "InvoiceTypeEnum_17", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey18(){
        return new MultiLangEnumBridge(ResManager.loadKDString("车船税发票（专票）", "InvoiceTypeEnum_18", "fi-er-business", new Object[0]), "InvoiceTypeEnum_18", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey19(){
        return new MultiLangEnumBridge(ResManager.loadKDString("完税证明", "InvoiceTypeEnum_19", "fi-er-business", new Object[0]), "InvoiceTypeEnum_19", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey20(){
        return new MultiLangEnumBridge(ResManager.loadKDString("轮船票", "InvoiceTypeEnum_20", "fi-er-business", new Object[0]), "InvoiceTypeEnum_20", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey21(){
        return new MultiLangEnumBridge(ResManager.loadKDString("海关缴款书", "InvoiceTypeEnum_21", "fi-er-business", new Object[0]), "InvoiceTypeEnum_21", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey23(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打电子发票", "InvoiceTypeEnum_23", "fi-er-business", new Object[0]), "InvoiceTypeEnum_23", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey24(){
        return new MultiLangEnumBridge(ResManager.loadKDString("火车退票", "InvoiceTypeEnum_24", "fi-er-business", new Object[0]), "InvoiceTypeEnum_24", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey25(){
        return new MultiLangEnumBridge(ResManager.loadKDString("财政电子票据", "InvoiceTypeEnum_25", "fi-er-business", new Object[0]), "InvoiceTypeEnum_25", "fi-er-business");
    }

    /**
     * From here to the end, the factories pass the literal text straight to the bridge without a
     * ResManager call; the key and group are still passed along.
     */
    private static MultiLangEnumBridge createKey26(){
        return new MultiLangEnumBridge("全电普票", "InvoiceTypeEnum_26", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey27(){
        return new MultiLangEnumBridge("全电专票", "InvoiceTypeEnum_27", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey28(){
        return new MultiLangEnumBridge("数电票（航空运输电子客票行程单）", "InvoiceTypeEnum_28", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey29(){
        return new MultiLangEnumBridge("数电票（铁路电子客票）", "InvoiceTypeEnum_29", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey30(){
        return new MultiLangEnumBridge("海外发票", "InvoiceTypeEnum_30", "fi-er-business");
    }

    private static MultiLangEnumBridge createKey31(){
        return new MultiLangEnumBridge("海外收据", "ER-D-284840", "fi-er-business");
    }

    /**
     * The constants are built once, during class initialisation. The private static createKey
     * methods can be called from the constant list because they read no static fields, and those
     * fields are still uninitialised while the constants are built.
     */
    InvoiceTypeEnum(MultiLangEnumBridge key, String value) {
        this.key = key;
        this.value = value;
    }

    @SdkDeprecated
    public static InvoiceTypeEnum getByValue(String value) {
        // values() returns a fresh copy of the constant array on each call, so every lookup
        // allocates that copy and scans the constants in declaration order.
        InvoiceTypeEnum[] values = values();
        // equals is called on the constant's code, not on the argument, so a null argument matches
        // nothing instead of throwing. Matching is exact: "7" finds key_7, but "07" or " 7" finds
        // nothing.
        Optional<InvoiceTypeEnum> matched = Stream.of(values).filter(v -> v.getValue().equals(value)).findFirst();
        if (matched.isPresent()) {
            return matched.get();
        }
        // Reached for null, unknown or gap codes such as "6" or "22". Callers must check for null
        // rather than expect the NULL constant, whose code is "0".
        return null;
    }
    @SdkDeprecated
    public String getKey() {
        // Returns the display name held by the constant's bridge, not its code; for key_10 that is
        // the text built from "飞机票".
        return key.loadKDString();
    }
    @SdkDeprecated
    public String getValue() {
        // Returns the raw code. Because every code is distinct, getByValue(c.getValue()) gives
        // back c for each constant c.
        return value;
    }
}
