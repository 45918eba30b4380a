/*
 * Single validation step; the shown implementations throw KDBizException when it fails.
 */
package kd.fi.er.business.billingpool.validate;

public interface IBillingValidate {
    public void doValidate();
}
