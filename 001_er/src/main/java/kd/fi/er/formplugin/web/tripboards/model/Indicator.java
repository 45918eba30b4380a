/*
 * Holds the four string keys that one indicator uses for its result, its comparison value, its
 * arrow and its rate, as a plain mutable holder with no logic of its own.
 */
package kd.fi.er.formplugin.web.tripboards.model;

public class Indicator {

    private String resultKey;
    private String compareKey;
    private String arrowKey;
    private String rateKey;

    /**
     * All four keys are taken at once and stored as given, nulls included; each setter later
     * replaces one key alone.
     */
    public Indicator(String resultKey, String compareKey, String arrowKey, String rateKey) {
        this.resultKey = resultKey;
        this.compareKey = compareKey;
        this.arrowKey = arrowKey;
        this.rateKey = rateKey;
    }

    public String getResultKey() {
        return resultKey;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    public String getCompareKey() {
        return compareKey;
    }

    public void setCompareKey(String compareKey) {
        this.compareKey = compareKey;
    }

    public String getArrowKey() {
        return arrowKey;
    }

    public void setArrowKey(String arrowKey) {
        this.arrowKey = arrowKey;
    }

    public String getRateKey() {
        return rateKey;
    }

    public void setRateKey(String rateKey) {
        this.rateKey = rateKey;
    }
}
