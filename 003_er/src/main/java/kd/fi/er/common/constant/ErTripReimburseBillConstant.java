/*
 * Field keys for the trip reimbursement bill's header and travel rows, plus an enum of settlement
 * types stored as "1" and "2".
 */
package kd.fi.er.common.constant;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ErTripReimburseBillConstant {

    /**
     * The constant name and the key order differ: TRIPORIAPPROVEAMOUNT holds "tripapporiamount".
     */
    public static final String TRIPORIAPPROVEAMOUNT = "tripapporiamount";
    public static final String BILLKIND = "billkind";
    public static final String HEADEXPENSEITEM = "headexpenseitem";
    public static final String HEADPROJECT = "headproject";
    public static final String ISMULTIEXPITEM = "ismultiexpitem";
    public static final String HEADHAPPENDATE = "headhappendate";
    public static final String TRIPHAPPENDATE = "triphappendate";
    public static final String TRAVELEXPENSEITEM = "travelexpenseitem";
    /**
     * Travel-row cost company, department, date and cost center keys, distinct from
     * BasePageConstant's header keys "costcompany" and "costdept".
     */
    public static final String TRAVELCOSTCOMPANY = "travelcostcompany";
    public static final String TRAVELCOSTDEPT = "travelcostdept";
    public static final String TRAVELHAPPENDATE = "travelhappendate";
    /**费用压控部门体现在明细费用项目行上*/
    public static final String TRAVELQUOTACTLDEPT = "travelquotactldept";
    public static final String TRAVELCOSTCENTER = "travelcostcenter";

    /**
     * getValue gives the stored code. No lookup from a code back to its constant is defined, so
     * callers compare codes through getValue.
     */
    public enum SettlementType {
        /**现金结算*/
        CashSettlement("1"),
        /**合并月结*/
        MonthlySettlement("2");

        private String value;

        private SettlementType(String value) {
            this.value = value;
        }

        @SdkDeprecated
        public String getValue() {
            return value;
        }
    }
}
