/*
 * Builds the JSON snapshot of a trip reimbursement bill that is used for data logging.
 * getbillJsonObj writes a "head" object with the bill's header fields. It then adds arrays for the
 * trip entries with their nested entryentity rows, for the loan-clearing entries and for the
 * account entries, each limited to a fixed set of field keys. The field sets come from a fresh
 * handle returned by getHandle, and specialHeadFields adds the bill's amount keys to a header set
 * it is given. LogUtils reads the values.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public class TripReimburseBillDataLogHandle extends DataLogBaseHandle {
    /**
     * Adds four amount keys to the header field set passed in, changing that set in place rather
     * than returning a new one.
     */
    @Override
    protected void specialHeadFields(HashSet<String> headFields) {
        headFields.add("payamount");

        headFields.add("amount");
        headFields.add("encashamount");
        headFields.add("monthsettleamount");
    }

    /**
     * Builds a new set on each call, so a caller can change the result without affecting later
     * calls. It holds the trip row's amounts, currency and rate, day count, and tax-split keys.
     */
    public HashSet<String> getTripEntryFields() {
        HashSet<String> tripentryFields = new HashSet<>();

        tripentryFields.add("triporiamount");
        tripentryFields.add("tripamount");
        tripentryFields.add("tripexchangerate");
        tripentryFields.add("tripcurrency");
        tripentryFields.add("tripday");
        tripentryFields.add("tripapporiamount");

        tripentryFields.add("taxamounttotalori");
        tripentryFields.add("notaxamounttotalori");
        tripentryFields.add("notaxamounttotal");
        tripentryFields.add("tripdeductibletax");
        tripentryFields.add("pricetotal");
        tripentryFields.add("tripappnottaxamount");

        return tripentryFields;
    }

    /**
     * Field keys for the expense detail rows nested under each trip entry. They are passed to
     * LogUtils together with the tripentry set.
     */
    public HashSet<String> getEntryentityFields() {
        HashSet<String> entryentityFields = new HashSet<>();

        entryentityFields.add("entrycurrency");
        entryentityFields.add("notaxamount");
        entryentityFields.add("taxrate");
        entryentityFields.add("taxamount");
        entryentityFields.add("orientryamount");
        entryentityFields.add("entryamount");
        entryentityFields.add("exchangerate");
        entryentityFields.add("daycount");
        entryentityFields.add("caldaycount");
        entryentityFields.add("detailquotetype");
        entryentityFields.add("orientryappamount");
        entryentityFields.add("entryappamount");
        entryentityFields.add("price");
        entryentityFields.add("curprice");
        entryentityFields.add("iteminoutamount");
        entryentityFields.add("approvetax");

        return entryentityFields;
    }

    /**
     * Field keys for the loan-clearing rows, covering currency, exchange rate, cleared amounts and
     * quote type.
     */
    public HashSet<String> getClearLoanEntryFields() {
        HashSet<String> clearloanFields = new HashSet<>();

        clearloanFields.add("loancurrency");
        clearloanFields.add("loanexchangerate");
        clearloanFields.add("loanclearoriamount");
        clearloanFields.add("loanclearamount");

        clearloanFields.add("loanentryquotetype");

        return clearloanFields;
    }

    /**
     * Field sets are taken from the handle returned by getHandle, not from this instance. The
     * result always has the four keys "head", "tripentry", "clearloanentry" and "accountentry".
     */
    @Override
    public JSONObject getbillJsonObj(DynamicObject dataEntity) {
        JSONObject billJsonObject = new JSONObject();
        //获取分录fields信息
        TripReimburseBillDataLogHandle handle = getHandle();
        HashSet<String> headFields = handle.getHeadFields();
        JSONObject headJsonObj = LogUtils.getHeadJsonObj(dataEntity, headFields);
        billJsonObject.put("head", headJsonObj);


        HashSet<String> tripEntryFields = handle.getTripEntryFields();
        HashSet<String> entryentityFields = handle.getEntryentityFields();
        // Passes the tripentry collection together with its child entryentity collection, each
        // with its own field set.
        JSONArray tripentryJsonArry = LogUtils.getEntryJsonObj(dataEntity,
                "tripentry",
                tripEntryFields,
                "entryentity",
                entryentityFields);
        billJsonObject.put("tripentry", tripentryJsonArry);


        HashSet<String> clearloanentryFields = handle.getClearLoanEntryFields();
        JSONArray clearloanentryJsonArry = LogUtils.getEntryJsonObj(dataEntity,
                "clearloanentry",
                clearloanentryFields);
        billJsonObject.put("clearloanentry", clearloanentryJsonArry);

        // getAccountEntryFields is inherited, because this class does not define it.
        HashSet<String> accountEntryFields = handle.getAccountEntryFields();
        JSONArray accoutEntryJsonArry = LogUtils.getEntryJsonObj(dataEntity,
                "accountentry",
                accountEntryFields);
        billJsonObject.put("accountentry", accoutEntryJsonArry);

        return billJsonObject;
    }

    /**
     * Returns a new instance on every call, so getbillJsonObj never shares field sets between
     * calls.
     */
    @Override
    public TripReimburseBillDataLogHandle getHandle() {
        return new TripReimburseBillDataLogHandle();
    }

}
