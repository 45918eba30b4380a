/*
 * Performs no check: validate is empty, so every entity passes.
 */
package kd.fi.er.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 差旅报销提交校验发票
 */
@Deprecated
public class TripReimSubmitCheckInvoiceValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
