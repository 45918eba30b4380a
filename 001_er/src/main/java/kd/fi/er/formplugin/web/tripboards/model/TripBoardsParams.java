/*
 * Bundles string keys and Boolean switches into one parameter object: keys named for next
 * execution, result, percent, progress bar and cache prefix, single and list forms of show, hide
 * and control keys, and flags such as isLast, specialFlag, isCustomFlag, inDepthAnalyse and
 * clearCache. Every constructor except the copy constructor sets the same eight leading string
 * keys and then one different group of extras, so any field a constructor does not take keeps its
 * declared default. Instances are mutable through setters, and the copy constructor lets a caller
 * derive a variant without changing the source object apart from the shared lists.
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.util.List;

public class TripBoardsParams {

    private String nextExecuteKey;
    private String resultKey;
    private String percentKey;
    private String hideFlexKey;
    private String showFlexKey;
    private String controlKey;
    private String startProgressBarKey;
    private String cachePrefix;
    /**
     * The Boolean switches start at false here, but any constructor that takes one stores what it
     * is given, so passing null makes the getter return null and unboxing that result throws a
     * NullPointerException.
     */
    private Boolean isLast = false;
    private String enableKey;
    private Boolean specialFlag = false;
    private Boolean isCustomFlag = false;
    private List<String> showFlexKeys;
    private List<String> hideFlexKeys;
    private List<String> controlKeys;

    /**
     * Only the twelve-argument constructor, the copy constructor and the setter change this from
     * false.
     */
    private Boolean inDepthAnalyse = false;

    /**
     * Defaults to true and no constructor except the copy constructor takes it, so only the setter
     * can turn it off on a new instance.
     */
    private Boolean clearCache = true;

    public Boolean getClearCache() {
        return clearCache;
    }

    public void setClearCache(Boolean clearCache) {
        this.clearCache = clearCache;
    }

    public Boolean getInDepthAnalyse() {
        return inDepthAnalyse;
    }

    public void setInDepthAnalyse(Boolean inDepthAnalyse) {
        this.inDepthAnalyse = inDepthAnalyse;
    }

    public List<String> getControlKeys() {
        return controlKeys;
    }

    public void setControlKeys(List<String> controlKeys) {
        this.controlKeys = controlKeys;
    }

    /**
     * Getter and setter for isCustomFlag drop the is prefix, as getLast and setLast do for isLast.
     */
    public Boolean getCustomFlag() {
        return isCustomFlag;
    }

    public void setCustomFlag(Boolean customFlag) {
        isCustomFlag = customFlag;
    }

    public Boolean getSpecialFlag() {
        return specialFlag;
    }

    public void setSpecialFlag(Boolean specialFlag) {
        this.specialFlag = specialFlag;
    }

    public Boolean getLast() {
        return isLast;
    }

    public void setLast(Boolean last) {
        isLast = last;
    }

    public String getEnableKey() {
        return enableKey;
    }

    public void setEnableKey(String enableKey) {
        this.enableKey = enableKey;
    }

    public String getNextExecuteKey() {
        return nextExecuteKey;
    }

    public void setNextExecuteKey(String nextExecuteKey) {
        this.nextExecuteKey = nextExecuteKey;
    }


    public String getResultKey() {
        return resultKey;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    public String getPercentKey() {
        return percentKey;
    }

    public void setPercentKey(String percentKey) {
        this.percentKey = percentKey;
    }

    public String getHideFlexKey() {
        return hideFlexKey;
    }

    public void setHideFlexKey(String hideFlexKey) {
        this.hideFlexKey = hideFlexKey;
    }

    public String getShowFlexKey() {
        return showFlexKey;
    }

    public void setShowFlexKey(String showFlexKey) {
        this.showFlexKey = showFlexKey;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    public String getStartProgressBarKey() {
        return startProgressBarKey;
    }

    public void setStartProgressBarKey(String startProgressBarKey) {
        this.startProgressBarKey = startProgressBarKey;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public void setCachePrefix(String cachePrefix) {
        this.cachePrefix = cachePrefix;
    }

    public List<String> getShowFlexKeys() {
        return showFlexKeys;
    }

    public void setShowFlexKeys(List<String> showFlexKeys) {
        this.showFlexKeys = showFlexKeys;
    }

    public List<String> getHideFlexKeys() {
        return hideFlexKeys;
    }

    public void setHideFlexKeys(List<String> hideFlexKeys) {
        this.hideFlexKeys = hideFlexKeys;
    }

    /**
     * A copy of every field of the given parameters, so that what is set on the copy leaves the
     * original as it was. The lists are shared, as the other constructors share theirs.
     */
    public TripBoardsParams(TripBoardsParams other) {
        // Strings and Boolean wrappers cannot change, so sharing their references here acts as a
        // full copy of those fields.
        this.nextExecuteKey = other.nextExecuteKey;
        this.resultKey = other.resultKey;
        this.percentKey = other.percentKey;
        this.hideFlexKey = other.hideFlexKey;
        this.showFlexKey = other.showFlexKey;
        this.controlKey = other.controlKey;
        this.startProgressBarKey = other.startProgressBarKey;
        this.cachePrefix = other.cachePrefix;
        this.isLast = other.isLast;
        this.enableKey = other.enableKey;
        this.specialFlag = other.specialFlag;
        this.isCustomFlag = other.isCustomFlag;
        this.showFlexKeys = other.showFlexKeys;
        this.hideFlexKeys = other.hideFlexKeys;
        this.controlKeys = other.controlKeys;
        this.inDepthAnalyse = other.inDepthAnalyse;
        // Copying clearCache matters because no other constructor takes it; without this line a
        // copy of a params object that had caching turned off would reset to true.
        this.clearCache = other.clearCache;
    }

    /**
     * The eight-key form; every flag keeps its default and all three lists stay null.
     */
    public TripBoardsParams(String nextExecuteKey, String resultKey, String percentKey, String hideFlexKey, String showFlexKey, String controlKey, String startProgressBarKey, String cachePrefix) {
        this.nextExecuteKey = nextExecuteKey;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.hideFlexKey = hideFlexKey;
        this.showFlexKey = showFlexKey;
        this.controlKey = controlKey;
        this.startProgressBarKey = startProgressBarKey;
        this.cachePrefix = cachePrefix;
    }

    /**
     * Adds the custom flag and the list of keys to show; hideFlexKeys and controlKeys stay null.
     */
    public TripBoardsParams(String nextExecuteKey, String resultKey, String percentKey, String hideFlexKey, String showFlexKey, String controlKey, String startProgressBarKey, String cachePrefix, Boolean isCustomFlag, List<String> showFlexKeys) {
        this.nextExecuteKey = nextExecuteKey;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.hideFlexKey = hideFlexKey;
        this.showFlexKey = showFlexKey;
        this.controlKey = controlKey;
        this.startProgressBarKey = startProgressBarKey;
        this.cachePrefix = cachePrefix;
        this.isCustomFlag = isCustomFlag;
        this.showFlexKeys = showFlexKeys;
    }

    /**
     * Nine arguments with a trailing Boolean pick this overload; for example a call ending in true
     * sets specialFlag while isCustomFlag stays false and showFlexKeys stays null.
     */
    public TripBoardsParams(String nextExecuteKey, String resultKey, String percentKey, String hideFlexKey, String showFlexKey, String controlKey, String startProgressBarKey, String cachePrefix, Boolean specialFlag) {
        this.nextExecuteKey = nextExecuteKey;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.hideFlexKey = hideFlexKey;
        this.showFlexKey = showFlexKey;
        this.controlKey = controlKey;
        this.startProgressBarKey = startProgressBarKey;
        this.cachePrefix = cachePrefix;
        this.specialFlag = specialFlag;
    }

    /**
     * Adds isLast, enableKey and controlKeys; specialFlag, isCustomFlag and inDepthAnalyse keep
     * false and both flex key lists stay null.
     */
    public TripBoardsParams(String nextExecuteKey, String resultKey, String percentKey, String hideFlexKey, String showFlexKey, String controlKey, String startProgressBarKey, String cachePrefix, Boolean isLast, String enableKey, List<String> controlKeys) {
        this.nextExecuteKey = nextExecuteKey;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.hideFlexKey = hideFlexKey;
        this.showFlexKey = showFlexKey;
        this.controlKey = controlKey;
        this.startProgressBarKey = startProgressBarKey;
        this.cachePrefix = cachePrefix;
        this.isLast = isLast;
        this.enableKey = enableKey;
        this.controlKeys = controlKeys;
    }

    /**
     * The only constructor that sets inDepthAnalyse and both flex key lists together; isLast,
     * enableKey, specialFlag and isCustomFlag keep their defaults.
     */
    public TripBoardsParams(String nextExecuteKey, String resultKey, String percentKey, String hideFlexKey, String showFlexKey, String controlKey, String startProgressBarKey, String cachePrefix, Boolean inDepthAnalyse, List<String> controlKeys, List<String> showFlexKeys, List<String> hideFlexKeys) {
        this.nextExecuteKey = nextExecuteKey;
        this.resultKey = resultKey;
        this.percentKey = percentKey;
        this.hideFlexKey = hideFlexKey;
        this.showFlexKey = showFlexKey;
        this.controlKey = controlKey;
        this.startProgressBarKey = startProgressBarKey;
        this.cachePrefix = cachePrefix;
        this.inDepthAnalyse = inDepthAnalyse;
        this.controlKeys = controlKeys;
        this.showFlexKeys = showFlexKeys;
        this.hideFlexKeys = hideFlexKeys;
    }
}
