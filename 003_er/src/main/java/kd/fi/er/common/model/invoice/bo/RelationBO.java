/*
 * Records how well one candidate item matches a set of factors and ranks two candidates against
 * each other. Callers reset with init, record each factor outcome through setMapResult, then call
 * compareTo or realMapResult. The two-argument setMapResult fills factorMapResult, keyed by
 * factor. The three-argument one fills otherFactorMapResult, keyed by entry factor and then by
 * match type "0" (original) or "1" (abbreviation). Both raise the shared rightCount on a match,
 * and compareTo either ranks by rightCount alone or walks priorityList until one key tells the two
 * apart.
 */
package kd.fi.er.common.model.invoice.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

public class RelationBO {
    private Long itemId;
    private String number;
    /**
     * 业务关联过程中目标字段（一般动态字段）与源字段的关联，key是动态字段的key
     */
    private Map<String, Object> factorMap = new HashMap<>();
    /**
     * 业务关联过程中目标分录字段与源字段的关联
     */
    private List<InvoiceOtherMapFactor> invoiceOtherMapFactorList = new ArrayList<>();
    private long createOrgId;
    private Date modifyTime;
    private String relbilltype;

    /**
     * The value "2" makes a miss in the two-argument setMapResult set rightCount to -1 and makes
     * compareTo rank by rightCount alone; any other value, null included, uses the priorityList
     * walk.
     */
    private String autoMapFormula;

    /**
     * 分录级别的分值（已匹配因子的个数）
     */
    private int rightCount;
    /**
     * 对应单个分录级别某个因子的解析结果（多中匹配解析结果在某个因子下保存）
     */
    private Map<String, InvoiceTextFactorMappingReslut> otherFactorMapResult = new HashMap<>();
    /**
     * 因子级别的分值
     */
    private Map<String, Boolean> factorMapResult = new HashMap<>();
    /**
     * Factor keys in the order compareTo tries them; it is iterated only when autoMapFormula is
     * not "2", and then it must not be null or the for-each throws NullPointerException.
     */
    private List<String> priorityList;

    @SdkDeprecated
    public RelationBO(Long itemId,List<String> priorityList){
        // Resets rightCount and both result maps; itemId and priorityList are set afterwards, and
        // factorMap and invoiceOtherMapFactorList keep their field initialisers.
        this.init();
        this.itemId = itemId;
        this.priorityList = priorityList;
    }

    @SdkDeprecated
    public Long getItemId() {
        return itemId;
    }


    @SdkDeprecated
    public Object getFactorInfo(String key) {
        return factorMap.get(key);
    }
    @SdkDeprecated
    public void putFactorInfo(String key,Object value) {
        factorMap.put(key, value);
    }

    @SdkDeprecated
    public int getAccordWith() {
        return rightCount;
    }

    public Map<String, InvoiceTextFactorMappingReslut> getOtherFactorMapResult() {
        return otherFactorMapResult;
    }

    public void setOtherFactorMapResult(Map<String, InvoiceTextFactorMappingReslut> otherFactorMapResult) {
        this.otherFactorMapResult = otherFactorMapResult;
    }

    public Map<String, Boolean> getFactorMapResult() {
        return factorMapResult;
    }

    public void setFactorMapResult(Map<String, Boolean> factorMapResult) {
        this.factorMapResult = factorMapResult;
    }

    public Map<String, Object> getFactorMap() {
        return factorMap;
    }

    public void setFactorMap(Map<String, Object> factorMap) {
        this.factorMap = factorMap;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public void setAutoMapFormula(String autoMapFormula) {
        this.autoMapFormula = autoMapFormula;
    }

    public String getAutoMapFormula() {
        return autoMapFormula;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * A match adds one to rightCount and stores true under key; a miss stores nothing, so an
     * absent key reads as no match. Under formula "2" a miss sets rightCount to -1, but a later
     * match still adds to it: a miss then a match gives 0.
     */
    @SdkDeprecated
    public void setMapResult(boolean result,String key) {
        if(result) {
            rightCount++;
            factorMapResult.put(key, true);
        }else {
            if("2".equalsIgnoreCase(getAutoMapFormula())) {
                rightCount = -1;
            }
        }
    }

    /**
     * @param factorKey 分录下的某一个因子
     * @param mapType 该分录因子下的匹配类型
     * 0：原文/原抬头 1：简称
     */
    @SdkDeprecated
    public void setMapResult(boolean result,String factorKey,String mapType) {

        // For one factorKey and mapType the first call stores its result as given, and later calls
        // can only turn false into true, never true into false. rightCount rises on every true
        // call, repeats included, so two true calls for the same key and type add 2.
        InvoiceTextFactorMappingReslut mapResult = otherFactorMapResult.get(factorKey);
        // Created on first use, so otherFactorMapResult holds only keys that were reported.
        if(mapResult == null) {
            mapResult = new InvoiceTextFactorMappingReslut();
            otherFactorMapResult.put(factorKey, mapResult);
        }
        Boolean typeResult = mapResult.getMapResult().get(mapType);
        if(typeResult == null) {
            mapResult.getMapResult().put(mapType, result);
        }else if(result){
            mapResult.getMapResult().put(mapType, true);
        }

        if(result) {
            rightCount++;
        }
    }

    /**
     * Returns 1 when this ranks higher, -1 when lower, 0 when both matched and -2 when nothing
     * tells them apart; a null other counts as lower. The class does not implement Comparable, so
     * callers must handle -2 themselves.
     */
    @SdkDeprecated
    public int compareTo(RelationBO other) {

        if(other == null) {
            return 1;
        }

        if("2".equalsIgnoreCase(getAutoMapFormula())) {
            // Example: rightCount 3 against 2 returns 1, and -1 against 0 returns -1.
            if(getRightCount() == other.getRightCount()) {
                return 0;
            }else if(getRightCount() > other.getRightCount()) {
                return 1; //>
            }else {
                return -1;
            }
        }

        // 先比较原文匹配结果，原文无法区分时再比较简称匹配结果
        for (String key : priorityList) {
            InvoiceTextFactorMappingReslut thisFactor = otherFactorMapResult.get(key);
            InvoiceTextFactorMappingReslut otherFactor = other.getOtherFactorMapResult().get(key);
            // 两者都没有分录因子结果时，比较因子级别的结果
            if(thisFactor == null && otherFactor == null) {
                // With no entry-level result on either side the factor-level booleans decide; a
                // key missing from both maps is treated as false by compare.
                Boolean thisResult = factorMapResult.get(key);
                Boolean otherResult = other.getFactorMapResult().get(key);

                int compareResult = compare(thisResult, otherResult);
                if(compareResult == -2) {
                    continue;
                }else {
                    return compareResult;
                }
            }

            // A side without entry results counts as false, so one side with an original match
            // beats a side with none.
            Boolean thisResult = thisFactor == null ? Boolean.FALSE : thisFactor.getMapResult().get("0");
            Boolean otherResult = otherFactor == null ? Boolean.FALSE : otherFactor.getMapResult().get("0");

            int compareResult = compare(thisResult, otherResult);
            // Only a double miss on the original moves on to the abbreviation; if both matched the
            // original, compare gives 0 and the method returns at once without checking the
            // abbreviation or later keys.
            if(compareResult == -2) {
                // 原文不能比较出结果，比较简写
                thisResult = thisFactor == null ? Boolean.FALSE : thisFactor.getMapResult().get("1");
                otherResult = otherFactor == null ? Boolean.FALSE : otherFactor.getMapResult().get("1");
                compareResult = compare(thisResult, otherResult);
            }
            if(compareResult == -2) {
                continue;
            }else {
                return compareResult;
            }
        }
        // Reached when every key was a double miss or priorityList is empty.
        return -2;
    }

    /**
     * Null counts as false. Both true gives 0 and both false gives -2; otherwise the result is 1
     * when only this side matched and -1 when only the other did.
     */
    private int compare(Boolean thisResult,Boolean otherResult) {
        if (thisResult == null) {
            thisResult = false;
        }
        if(otherResult == null) {
            otherResult = false;
        }
        if (thisResult && otherResult) {
            return 0;
        } else if(!thisResult && !otherResult) {
            return -2;
        }else if(thisResult) {
            return 1;
        }else if(otherResult) {
            return -1;
        }
        return -2;
    }
    /**
     * 所有因子都已匹配时为真匹配
     */
    @SdkDeprecated
    public boolean realMapResult() {
        // Example: two factorMap entries and one InvoiceOtherMapFactor need a rightCount of
        // exactly 3; a -1 from formula "2", or extra increments from repeated three-argument
        // calls, make it false.
        int result = this.factorMap.size()+this.invoiceOtherMapFactorList.size();
        if(result == rightCount) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Final, so the reset the constructor runs cannot be overridden by a subclass. factorMap and
     * invoiceOtherMapFactorList are left alone, so the factor definitions survive a reset and only
     * the scores are cleared.
     */
    @SdkDeprecated
    public final void init() {
        this.rightCount = 0;
        this.factorMapResult = new HashMap<>();
        this.otherFactorMapResult = new HashMap<>();
    }

    @SdkDeprecated
    public Date getModifyTime() {
        return modifyTime;
    }
    @SdkDeprecated
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @SdkDeprecated
    public long getCreateOrgId() {
        return createOrgId;
    }
    @SdkDeprecated
    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }
    @SdkDeprecated
    public String getRelbilltype() {
        return relbilltype;
    }
    @SdkDeprecated
    public void setRelbilltype(String relbilltype) {
        this.relbilltype = relbilltype;
    }

    @SdkDeprecated
    public List<InvoiceOtherMapFactor> getInvoiceOtherMapFactorList() {
        return invoiceOtherMapFactorList;
    }

    public void setInvoiceOtherMapFactorList(List<InvoiceOtherMapFactor> invoiceOtherMapFactorList) {
        this.invoiceOtherMapFactorList = invoiceOtherMapFactorList;
    }

    public List<String> getPriorityList() {
        return priorityList;
    }

    public void setPriorityList(List<String> priorityList) {
        this.priorityList = priorityList;
    }

    /**
     * One entry-level factor; each element of invoiceOtherMapFactorList adds one to the count
     * realMapResult expects.
     */
    public static class InvoiceOtherMapFactor {
        private String mappingType; // 关联模型子单据标识
        private String invoiceFactor; // 发票因子名称
        private Set<String> mapFactor = new HashSet<>(); // 关联模型中对象数据包中的因子
        @SdkDeprecated
        public String getMappingType() {
            return mappingType;
        }
        @SdkDeprecated
        public void setMappingType(String mappingType) {
            this.mappingType = mappingType;
        }
        @SdkDeprecated
        public String getInvoiceFactor() {
            return invoiceFactor;
        }
        @SdkDeprecated
        public void setInvoiceFactor(String invoiceFactor) {
            this.invoiceFactor = invoiceFactor;
        }
        @SdkDeprecated
        public Set<String> getMapFactor() {
            return mapFactor;
        }
        @SdkDeprecated
        public void setMapFactor(Set<String> mapFactor) {
            this.mapFactor = mapFactor;
        }

        @Override
        public String toString() {
            return "InvoiceOtherMapFactor{" +
                    "mappingType='" + mappingType + '\'' +
                    ", invoiceFactor='" + invoiceFactor + '\'' +
                    ", mapFactor=" + mapFactor +
                    '}';
        }
    }

    /**
     * @desc 容器对象
     */
    private static class InvoiceTextFactorMappingReslut {

        /**
         * 分录因子下每个因子都有两种类型
         * key:0=Original 原文
         * key:1=Abbreviation 简称
         */
        private Map<String,Boolean> mapResult = new HashMap<>();

        /**
         * Returns the live map, so setMapResult writes into it directly; compareTo reads its keys
         * "0" and "1".
         */
        public Map<String, Boolean> getMapResult() {
            return mapResult;
        }
    }

    @Override
    public String toString() {
        return "RelationBO{" +
                "itemId=" + itemId +
                ", number=" + number +
                ", rightCount=" + rightCount +
                ", otherFactorMapResult=" + otherFactorMapResult +
                ", factorMapResult=" + factorMapResult +
                ", priorityList=" + priorityList +
                '}';
    }
}
