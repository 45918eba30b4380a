/*
 * For each bill with a business item, FeeStandardHelper gives a map from required attachment panel
 * keys to display names. For each key, AttachmentServiceHelper is asked for the bill's attachments
 * in that panel, and each empty panel adds one error.
 */
package kd.fi.er.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件提交校验：单据业务事项（费控规则）上配置的附件（附件面板标识 - 附件名称）必须已上传。
 */
public class AttachmentSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("bizitem") == null) {
                continue;
            }
            Long bizItemId = ErCommonUtils.getPk(bill.get("bizitem"));
            // Both null and 0 mean the bill has no business item.
            if (bizItemId == null || bizItemId == 0L) {
                continue;
            }
            Map<String, String> attachments = FeeStandardHelper.getAttachmentCheckName(bizItemId);
            for (Map.Entry<String, String> attachment : attachments.entrySet()) {
                String attachNo = attachment.getKey();
                // Blank panel keys cannot be queried and are skipped.
                if (StringUtils.isBlank(attachNo)) {
                    continue;
                }
                // The attachments are looked up by entity name and primary key. The message shows
                // the configured name, or the panel key when the name is blank.
                if (AttachmentServiceHelper.getAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), attachNo).isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请上传附件“%s”。", "AttachmentSubmitValidator_0",
                            "fi-er-opplugin"), StringUtils.defaultIfBlank(attachment.getValue(), attachNo)));
                }
            }
        }
    }
}
