/*
 * Holds one expense row of an amount-control report: labels paired with a year total, a balance
 * and a used amount, plus the currency, department, control method and lists of months for this
 * year and last year. Both constructors fill the labels and amounts, and the longer one also sets
 * amounttype and deptId. The month lists start empty and grow through addThisyearmonths and
 * addLastyearmonths, which accept a list or a single string. MonthQuota entries in balanceList
 * carry a month with a balance and a separate amount.
 */
package kd.fi.er.business.amount.report.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class AmountQueryEntity {

    private String expenseimgurl;
    private Long expenseid;
    private Long currencyid;
    private String expensenamelab;
    private String controlmethodlab;
    private String controlmethod;
    private String yeartotallab;
    private BigDecimal yeartotalamount;
    private String balancelab;
    private BigDecimal balanceamount;
    private String usedlabe;
    private BigDecimal usedamount;
    private List<String> thisyearmonths;
    private List<String> lastyearmonths;
    /**
     * Currency and department names start as empty strings, so their getters return "" rather than
     * null until set.
     */
    private String currencyname = "";
    private String deptname = "";
    private String deptlabe;
    private String amounttype;
    private Long deptId;
    /**
     * No constructor sets the control count, so it stays null until setCtlcount is called.
     */
    private Integer ctlcount;
    /**
     * Starts as an empty list. The setter swaps in the caller's list, so null can be stored and
     * returned.
     */
    private List<MonthQuota> balanceList = new ArrayList<>(1);

    public String getDeptlabe() {
        return deptlabe;
    }

    public void setDeptlabe(String deptlabe) {
        this.deptlabe = deptlabe;
    }

    public String getCurrencyname() {
        return currencyname;
    }

    public void setCurrencyname(String currencyname) {
        this.currencyname = currencyname;
    }

    public String getDeptname() {
        return deptname;
    }

    public void setDeptname(String deptname) {
        this.deptname = deptname;
    }

    /**
     * Recreates the list if it was nulled through the setter. A List argument has all its elements
     * appended without checking their type, a String is appended alone, and anything else,
     * including null, is ignored. A two-element list followed by one string leaves three entries.
     */
    public void addThisyearmonths(Object obj){
        if(null == this.thisyearmonths) {
            this.thisyearmonths = new ArrayList<>();
        }
        if(obj instanceof List){
            this.thisyearmonths.addAll((List)obj);
        }else if(obj instanceof String){
            this.thisyearmonths.add((String) obj);
        }
    }
    /**
     * Same rules as addThisyearmonths, applied to last year's month list.
     */
    public void addLastyearmonths(Object obj){
        if(null == this.lastyearmonths) {
            this.lastyearmonths = new ArrayList<>();
        }
        if(obj instanceof List){
            this.lastyearmonths.addAll((List)obj);
        }else if(obj instanceof String){
            this.lastyearmonths.add((String) obj);
        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in the
     * entity.
     */
    public List<String> getThisyearmonths() {
        return thisyearmonths;
    }

    public List<String> getLastyearmonths() {
        return lastyearmonths;
    }

    /**
     * Arguments are positional and several share a type: after the control method come balance
     * label and amount, used label and amount, then year-total label and amount. A swap among them
     * still compiles. amounttype, deptId and ctlcount stay null here.
     */
    public AmountQueryEntity(String expenseimgurl, Long expenseid, Long currencyid, String expensenamelab,
                             String controlmethodlab, String controlmethod, String balancelab,
                             BigDecimal balanceamount, String usedlabe, BigDecimal usedamount, String yeartotallab,
                             BigDecimal yeartotalamount) {
        this.expenseid = expenseid;
        this.currencyid = currencyid;
        this.expenseimgurl = expenseimgurl;
        this.expensenamelab = expensenamelab;
        this.controlmethodlab = controlmethodlab;
        this.balanceamount = balanceamount;
        this.balancelab = balancelab;
        this.usedlabe = usedlabe;
        this.usedamount = usedamount;
        this.yeartotalamount = yeartotalamount;
        this.yeartotallab = yeartotallab;
        this.controlmethod = controlmethod;
        this.lastyearmonths = new ArrayList<>();
        this.thisyearmonths = new ArrayList<>();
        this.deptId = null;
    }


    /**
     * Chains to the twelve-argument constructor, then adds the amount type and department id.
     */
    public AmountQueryEntity(String expenseimgurl, Long expenseid, Long currencyid, String expensenamelab,
                             String controlmethodlab, String controlmethod, String balancelab,
                             BigDecimal balanceamount, String usedlabe, BigDecimal usedamount, String yeartotallab,
                             BigDecimal yeartotalamount, String amounttype,Long deptId) {
        this(expenseimgurl,expenseid, currencyid, expensenamelab, controlmethodlab, controlmethod, balancelab, balanceamount, usedlabe, usedamount,
                yeartotallab, yeartotalamount);
        this.amounttype = amounttype;
        this.deptId = deptId;
    }

    public String getExpenseimgurl() {
        return expenseimgurl;
    }

    public void setExpenseimgurl(String expenseimgurl) {
        this.expenseimgurl = expenseimgurl;
    }

    public Long getExpenseid() {
        return expenseid;
    }

    public void setExpenseid(Long expenseid) {
        this.expenseid = expenseid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public String getExpensenamelab() {
        return expensenamelab;
    }

    public void setExpensenamelab(String expensenamelab) {
        this.expensenamelab = expensenamelab;
    }

    public String getControlmethodlab() {
        return controlmethodlab;
    }

    public void setControlmethodlab(String controlmethodlab) {
        this.controlmethodlab = controlmethodlab;
    }

    public String getControlmethod() {
        return controlmethod;
    }

    public void setControlmethod(String controlmethod) {
        this.controlmethod = controlmethod;
    }

    public String getYeartotallab() {
        return yeartotallab;
    }

    public void setYeartotallab(String yeartotallab) {
        this.yeartotallab = yeartotallab;
    }

    public BigDecimal getYeartotalamount() {
        return yeartotalamount;
    }

    public void setYeartotalamount(BigDecimal yeartotalamount) {
        this.yeartotalamount = yeartotalamount;
    }

    public String getBalancelab() {
        return balancelab;
    }

    public void setBalancelab(String balancelab) {
        this.balancelab = balancelab;
    }

    public BigDecimal getBalanceamount() {
        return balanceamount;
    }

    public void setBalanceamount(BigDecimal balanceamount) {
        this.balanceamount = balanceamount;
    }

    public String getUsedlabe() {
        return usedlabe;
    }

    public void setUsedlabe(String usedlabe) {
        this.usedlabe = usedlabe;
    }

    public BigDecimal getUsedamount() {
        return usedamount;
    }

    public void setUsedamount(BigDecimal usedamount) {
        this.usedamount = usedamount;
    }


    /**
     * Stores the caller's list as is, so later add calls write into that same list.
     */
    public void setThisyearmonths(List<String> thisyearmonths) {
        this.thisyearmonths = thisyearmonths;
    }

    public void setLastyearmonths(List<String> lastyearmonths) {
        this.lastyearmonths = lastyearmonths;
    }

    public String getAmounttype() {
        return amounttype;
    }

    public void setAmounttype(String amounttype) {
        this.amounttype = amounttype;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Integer getCtlcount() {
        return ctlcount;
    }

    public void setCtlcount(Integer ctlcount) {
        this.ctlcount = ctlcount;
    }

    public List<MonthQuota> getBalanceList() {
        return balanceList;
    }

    public void setBalanceList(List<MonthQuota> balanceList) {
        this.balanceList = balanceList;
    }

    /**
     * 按月按部门控制单据金额实体
     */
    public static class MonthQuota {

        private String month;
        /**
         * The amount starts at zero and is not set by the constructor, while balance is taken as
         * given and may be null.
         */
        private BigDecimal amount = BigDecimal.ZERO;
        private BigDecimal balance;

        /**
         * Pairs a month string with its balance; amount changes only through setAmount.
         */
        public MonthQuota(String month, BigDecimal balance) {
            this.month = month;
            this.balance = balance;
        }

        public String getMonth() {
            return month;
        }

        public void setMonth(String month) {
            this.month = month;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }
    }
}
