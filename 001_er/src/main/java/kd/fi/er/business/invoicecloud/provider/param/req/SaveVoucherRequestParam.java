/*
 * Carries the data for saving a voucher against expense records: lists of expense ids and serial
 * numbers, plus one nested VoucherInfo holding the voucher's id, number, source, period and two
 * dates. Callers fill it through the setters, and fastjson turns it into JSON. invoiceOrgId and
 * entityName are marked serialize=false, so they stay on the Java object but are left out of the
 * JSON text. The two Date fields are written with the yyyy-MM-dd pattern, so any time of day is
 * dropped from the output.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 保存凭证号的请求参数类
 */
@SdkDeprecated
public class SaveVoucherRequestParam {

    /**
     * 费用id数组
     */
    private List<String> expenseIdArray;
    /**
     * 序列号数组
     */
    private List<String> serialNoArray;
    /**
     * 凭证信息
     */
    private VoucherInfo voucherInfo;
    /**
     * 开票主体id，星瀚SDK内部使用，无需填写
     */
    @JSONField(serialize = false)
    private Long invoiceOrgId;
    /**
     * 调用单据实体标识, 星瀚SDK内部使用，无需填写
     */
    @JSONField(serialize = false)
    private String entityName;

    /**
     * 凭证对象
     */
    public static class VoucherInfo {
        /**
         * 凭证id
         */
        private String vouchId;
        /**
         * 凭证号
         */
        private String vouchNo;
        /**
         * 凭证来源
         */
        private String resource = "4";
        /**
         * 期间
         */
        private String period;
        /**
         * 账务日期
         */
        @JSONField(format = "yyyy-MM-dd")
        private Date accountDate;
        /**
         * 单据日期
         */
        @JSONField(format = "yyyy-MM-dd")
        private Date businessDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        /**
         * Returns "4" until setResource replaces it, because the field is initialised when the
         * object is built; setting null makes it null.
         */
        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        /**
         * Stored as a full Date, but fastjson writes it as yyyy-MM-dd, so two values on the same
         * day serialize to the same text.
         */
        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }
    }

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    /**
     * Stores the caller's list reference as is, so later changes the caller makes to that list
     * show through this object.
     */
    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * Readable here but absent from the JSON that fastjson produces, because the field is excluded
     * from serialization.
     */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Like entityName, this value stays on the object and is not written to JSON.
     */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }
}
