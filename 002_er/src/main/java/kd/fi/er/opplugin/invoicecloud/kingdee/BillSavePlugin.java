/*
 * Serves both the save and the submit operation for BillOpPlugin and tells them apart by the type
 * in the operation metadata. Submit targets submitted and save targets save. Rollback depends only
 * on whether the bill was loaded from the database. For submit alone, it adds a validator that
 * asks InvoiceUtils to check buyer name and tax number against the invoice org of each bill that
 * has an invoice entry.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.utils.InvoiceUtils;

/**
 * 保存、提交时向发票云回写发票状态：保存为“缓存”，提交为“已提交”；回滚时恢复为操作前的状态。
 * 提交时还按发票云配置校验发票的抬头、税号和重复发票。
 */
public class BillSavePlugin extends BillOpPlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validators from the superclass are kept, and the extra check is added only for submit.
        super.onAddValidators(e);
        if (!isSubmit()) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
                        continue;
                    }
                    // Bills for which no invoice org can be resolved are not checked.
                    DynamicObject invoiceOrg = getInvoiceOrgDO(bill);
                    if (invoiceOrg == null) {
                        continue;
                    }
                    // Every message returned becomes an error on the bill, and an empty list means
                    // the bill passes. The org's primary key is cast to Long, so it must be a Long
                    // value.
                    List<String> msgs = InvoiceUtils.checkBuyerNameAndTaxNo(bill, (Long) invoiceOrg.getPkValue(), invoiceOrg, false);
                    for (String msg : msgs) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        });
    }

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return isSubmit() ? InvoiceStatusEnum.submitted : InvoiceStatusEnum.save;
    }

    /**
     * 已保存过的单据回到“缓存”，新单据的发票回到“未使用”
     */
    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return dataEntity.getDataEntityState().getFromDatabase() ? InvoiceStatusEnum.save : InvoiceStatusEnum.unused;
    }

    @Override
    protected String getOpDesc() {
        return isSubmit() ? "submit" : "save";
    }

    private boolean isSubmit() {
        // When the operation metadata is null, the plugin behaves as a save.
        return operateMeta != null && "submit".equals(operateMeta.get("type"));
    }
}
