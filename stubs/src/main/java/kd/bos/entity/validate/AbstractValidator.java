// Stand-in for the host platform: the base of a validator; it checks the operation's bills and adds messages.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext;
    protected ValidateResult validateResult = new ValidateResult();
    private String operateType;
    private boolean addBillNoForContent = true;
    private ExtendedDataEntitySet extendedDataEntitySet;

    public abstract void validate();

    /** Extra fields that the validator reads. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void initializeConfiguration() {
    }

    /** The fields the validator needs loaded, named before the data is loaded (a no-op here: every field is loaded). */
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs e) {
    }

    /** The operation's type (save, submit, audit...). */
    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /** Whether messages are prefixed with the bill number. */
    public boolean isAddBillNoForContent() {
        return addBillNoForContent;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    /** Called after the data entities are set, before validate. */
    public void initialize() {
    }

    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        return extendedDataEntitySet;
    }

    public void setExtendedDataEntitySet(ExtendedDataEntitySet extendedDataEntitySet) {
        this.extendedDataEntitySet = extendedDataEntitySet;
    }

    public ValidatePriority getValidatePriority() {
        return ValidatePriority.Default;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(entityKey, level, dataEntity == null ? null : dataEntity.getBillPkId());
        info.setMessage(message);
        info.setTitle(operationName);
        info.setDataEntityIndex(dataEntity == null ? null : dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
