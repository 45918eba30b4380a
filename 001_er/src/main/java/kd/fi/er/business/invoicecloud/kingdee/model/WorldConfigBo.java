/*
 * Holds one invoice-control configuration record and turns its stored string flags into typed
 * answers. The constructor fills every field. The enable and show methods treat only "1" as on,
 * and getCheckWithholdingTaxLevel maps "0" and "1" to a CheckLevel. getCalWithholdingTaxType
 * returns the configured withholding detail type only when the given bill can carry that type's
 * entry; otherwise it falls back to EXPENSE_SHOW.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;

import org.apache.commons.lang3.StringUtils;

public class WorldConfigBo {

    /**
     * id
     */
    private long id;

    /**
     * 配置编码
     */
    private String number;

    /**
     * 配置名称
     */
    private String name;

    /**
     * 创建组织
     */
    private long createOrgId;
    /**
     * 最后修改时间
     */
    private Date modifyTime;

    /**
     * 发票控制策略
     */
    private String ctrlStrategy;

    /**
     * 是否启用预提 : 1 启用
     */
    private String withholdingTax;
    /**
     * 缺少预提发票校验等级 : 0 严格控制
     * 1 提供建议
     * 其他 不控制
     */
    private String checkWithholdingTax;
    /**
     * 是否产生预提金额 : 1 是
     */
    private String calWithholdingTax;
    /**
     * 产生预提方法
     */
    private String calWithholdingTaxType;

    /**
     * 是否按费用明细控制预提发票 : 1 是
     */
    private String withholdingTaxDetail;

    public WorldConfigBo(long id, String number, String name, long createOrgId, Date modifyTime, String ctrlStrategy, String withholdingTax, String checkWithholdingTax, String calWithholdingTax, String calWithholdingTaxType,String withholdingTaxDetail ) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.createOrgId = createOrgId;
        this.modifyTime = modifyTime;
        this.ctrlStrategy = ctrlStrategy;
        this.withholdingTax = withholdingTax;
        this.checkWithholdingTax = checkWithholdingTax;
        this.calWithholdingTax = calWithholdingTax;
        this.calWithholdingTaxType = calWithholdingTaxType;
        this.withholdingTaxDetail = withholdingTaxDetail;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    /**
     * Only the exact string "1" enables withholding; null, "", "0" or "true" all give false.
     */
    public boolean enableWithholdingTax() {
        return StringUtils.equals("1", withholdingTax);
    }

    public void setWithholdingTax(String withholdingTax) {
        this.withholdingTax = withholdingTax;
    }

    /**
     * "0" gives StrictControl and "1" gives OnlySuggest; null or any other value, such as "2",
     * gives NoControl. StringUtils.equals accepts null, so an unset field does not throw.
     */
    public CheckLevel getCheckWithholdingTaxLevel() {
        if (StringUtils.equals("0", checkWithholdingTax)) {
            return CheckLevel.StrictControl;
        } else if (StringUtils.equals("1", checkWithholdingTax)) {
            return CheckLevel.OnlySuggest;
        }
        return CheckLevel.NoControl;
    }

    public void setCheckWithholdingTax(String checkWithholdingTax) {
        this.checkWithholdingTax = checkWithholdingTax;
    }

    public boolean enableCalWithholdingTax() {
        return StringUtils.equals("1", calWithholdingTax);
    }

    public void setCalWithholdingTax(String calWithholdingTax) {
        this.calWithholdingTax = calWithholdingTax;
    }

    /**
     * The bill may be a DynamicObject, an IDataModel or an entity-type string, and each is checked
     * in its own way. A null bill, or any other kind of object, gives EXPENSE_SHOW. For example, a
     * DynamicObject without the configured type's entry key also yields EXPENSE_SHOW.
     */
    public WhDetailType getCalWithholdingTaxType(Object bill) {
        if( bill == null ){
            return WhDetailType.EXPENSE_SHOW;
        }
        // The stored code is turned into a WhDetailType before any check on the bill.
        WhDetailType whType = WhDetailType.getByValue(calWithholdingTaxType);
        // EXPENSE_SHOW needs no entry check, so it is returned at once for any non-null bill.
        if( whType == WhDetailType.EXPENSE_SHOW){
            return whType;
        }
        if( bill instanceof DynamicObject){
            // A bill data object keeps the configured type only when it declares that entry
            // property.
            if( ((DynamicObject) bill).containsProperty(whType.getEntryKey()) ){
               return whType;
            }else {
                return WhDetailType.EXPENSE_SHOW;
            }

        }else if( bill instanceof IDataModel){
            // For a form data model, a non-null property lookup means the entry exists.
            if( ((IDataModel) bill).getProperty(whType.getEntryKey()) !=  null){
               return whType;
            }else {
                return WhDetailType.EXPENSE_SHOW;
            }
        }else if( bill instanceof String){
            // For an entity id string, only bill types that ErEntityTypeUtils.isReimBill accepts
            // keep the configured type.
            if( ErEntityTypeUtils.isReimBill((String)bill)){
                return whType;
            }else {
                return WhDetailType.EXPENSE_SHOW;
            }
        }
        // Any other bill object falls back to EXPENSE_SHOW.
        return WhDetailType.EXPENSE_SHOW;
    }

    public void setCalWithholdingTaxType(String calWithholdingTaxType) {
        this.calWithholdingTaxType = calWithholdingTaxType;
    }

    /**
     * True only for the exact string "1"; null or any other value gives false.
     */
    public boolean showWithholdingTaxDetail() {
        return StringUtils.equals("1",this.withholdingTaxDetail);
    }

    public void setWithholdingTaxDetail(String withholdingTaxDetail) {
        this.withholdingTaxDetail = withholdingTaxDetail;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
