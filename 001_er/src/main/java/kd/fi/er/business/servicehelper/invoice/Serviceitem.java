/*
 * Defines a fixed set of five invoice service items, each pairing a localized display name with a
 * stable code string. The constructor is private, so these constants are the only instances. Each
 * name is loaded through ResManager when the class initializes, using a Chinese default text and a
 * resource key in "fi-er-business". getItem maps a code back to its constant by comparing the
 * codes one after another.
 */
package kd.fi.er.business.servicehelper.invoice;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票设置-服务项目
 *
 */
public class Serviceitem {

    /**
     * 保险费
     */
    public static final Serviceitem INSURANCE = new Serviceitem(getNameSafeFee(), "INSURANCE");

    /**
     * 服务费
     */
    public static final Serviceitem SERVICE = new Serviceitem(getNameServiceFee(), "SERVICE");

    /**
     * 票价
     */
    public static final Serviceitem TICKET = new Serviceitem(getNameTicketPrice(), "TICKET");

    /**
     * 机票行程单
     */
    public static final Serviceitem ITINERARY = new Serviceitem(getNamePlane(), "ITINERARY");

    /**
     * 行程单-退票费
     */
    public static final Serviceitem TICKREFUND = new Serviceitem(getNamePlaneRefund(), "TICKREFUND");


    /**
     * Localized label, resolved once during static initialization and not changed after that.
     */
    private String name;

    /**
     * Code string that getItem matches against; unlike the name, it does not depend on language.
     */
    private String value;

    private Serviceitem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @SdkDeprecated
    public static final Serviceitem getItem(String value) {
        // The comparison is called on the constant's code, so a null argument gives null rather
        // than an exception, and matching is case-sensitive.
        if (INSURANCE.value.equals(value)) {
            return INSURANCE;
        } else if (SERVICE.value.equals(value)) {
            return SERVICE;
        } else if (TICKET.value.equals(value)) {
            return TICKET;
        } else if (ITINERARY.value.equals(value)) {
            return ITINERARY;
        } else if (TICKREFUND.value.equals(value)) {
            return TICKREFUND;
        } else {
            // An unknown code gives null, so callers must check the result before using it.
            return null;
        }
    }

    private static String getNameSafeFee() {
        // Arguments are the default text, the resource key and the resource project; the empty
        // array means no placeholders are filled.
        return ResManager.loadKDString("保险费", "Serviceitem_0", "fi-er-business", new Object[0]);
    }

    private static String getNameServiceFee() {
        return ResManager.loadKDString("服务费", "Serviceitem_1", "fi-er-business", new Object[0]);
    }

    private static String getNameTicketPrice() {
        return ResManager.loadKDString("票价", "Serviceitem_2", "fi-er-business", new Object[0]);
    }

    private static String getNamePlane() {
        return ResManager.loadKDString("机票行程单", "Serviceitem_3", "fi-er-business", new Object[0]);
    }

    private static String getNamePlaneRefund() {
        return ResManager.loadKDString("行程单-退票费", "Serviceitem_4", "fi-er-business", new Object[0]);
    }
}
