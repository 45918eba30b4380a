/*
 * Supplies the field names that data-log handlers record for a bill's head, expense entry and
 * account entry. Each getter builds a new set of common fields and then calls a protected hook
 * that subclasses override to add their own. The default hooks add nothing. Because every call
 * builds a fresh set, callers can change the result without affecting later calls.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import java.util.HashSet;

import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

public abstract class DataLogBaseHandle implements ErDataLogHandle {

    /**
     * 公共字段，所有单据都有的
     */
    @Override
    public HashSet<String> getHeadFields() {

        HashSet<String> headFields = new HashSet<>();
        headFields.add("approveamount");
        headFields.add("notpayamount");
        // The hook runs after the common fields are added, so a subclass sees them and could also
        // remove them.
        specialHeadFields(headFields);
        return headFields;
    }

    /**
     * 单据特殊字段,各自子类单据关心的字段
     */
    protected void specialHeadFields(HashSet<String> headFields) {
    }

    /**
     * 公共字段，所有单据费用明细都有的
     */
    @Override
    public HashSet<String> getExpenseEntryFields() {

        HashSet<String> expenseFields = new HashSet<>();
        expenseFields.add("entrycurrency");
        expenseFields.add("exchangerate");
        expenseFields.add("expquotetype");
        expenseFields.add("expenseamount");
        expenseFields.add("currexpenseamount");
        expenseFields.add("expeapproveamount");
        expenseFields.add("expeapprovecurramount");
        // Same order as the head: common expense fields first, then the subclass hook.
        specialExpenseEntryFields(expenseFields);
        return expenseFields;
    }

    /**
     * 特殊字段，各自子类单据关心的费用明细字段
     */
    protected void specialExpenseEntryFields(HashSet<String> expenseFields) {
    }

    /**
     * 单据分录，所有单据都有的
     */
    @Override
    public HashSet<String> getAccountEntryFields() {
        HashSet<String> accountFields = new HashSet<>();
        accountFields.add("orireceiveamount");
        accountFields.add("receiveamount");
        accountFields.add("accountcurrency");
        accountFields.add("accexchangerate");
        accountFields.add("accquotetype");
        accountFields.add("oriaccpayedamount");
        accountFields.add("accpayedamount");
        accountFields.add("oriaccnotpayamount");
        accountFields.add("accnotpayamount");
        // Account fields follow the same pattern; subclasses that never read them, such as the
        // contract handler, still inherit this.
        specialAccountEntryFields(accountFields);
        return accountFields;
    }

    /**
     * 单据分录特殊字段，各自子类单据关心的字段
     */
    protected void specialAccountEntryFields(HashSet<String> accountFields) {

    }
}
