/*
 * Gives trip expense item attributes string codes and sorts them into three fixed groups (vehicle,
 * other and subsidy) that callers can test a stored code against.
 */
package kd.fi.er.common.constant;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ErTripExpenseItemConstant {

    /**
     * The key is "isoffset", not the "offset" used by ErExpenseItemConstant, and it is not final.
     */
    public static String OFFSET = "isoffset";//是否冲销

    public enum Attribute {
        /**
         * Codes are not in declaration order: Ship is "7" yet comes before OTHER, which is "6".
         */
        Empty("0"),
        /**补贴*/
        Subsidy("1"),
        /**飞机*/
        AirPlane("2"),
        /**汽车*/
        Car("3"),
        /**火车*/
        Train("4"),
        /**住宿*/
        Accommodation("5"),
        /**轮船*/
        Ship("7"),
        /**其他*/
        OTHER("6");

        private static List<String> vehicleList = new ArrayList<>(4);
        private static List<String> otherList = new ArrayList<>(2);
        private static List<String> SubsidyList = new ArrayList<>(2);
        private String value;

        static {
            // The lists are filled here, not in the constructor, because enum constants are built
            // before these static fields are assigned.
            vehicleList.add(AirPlane.getValue());
            vehicleList.add(Train.getValue());
            vehicleList.add(Car.getValue());
            vehicleList.add(Ship.getValue());

            otherList.add(OTHER.getValue());
            otherList.add(Empty.getValue());

            SubsidyList.add(Subsidy.getValue());
            SubsidyList.add(Accommodation.getValue());
        }

        /**
         * Returns the shared list itself, so a caller that adds or removes an element changes it
         * for every later caller.
         */
        public static List<String> getVehicleLst() {
            return vehicleList;
        }

        public static List<String> getOtherLst() {
            return otherList;
        }

        public static List<String> getSubsidyLst() {
            return SubsidyList;
        }

        Attribute(String value) {
            this.value = value;
        }

        @SdkDeprecated
        public String getValue() {
            return value;
        }
    }
}
