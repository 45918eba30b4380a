/*
 * Computes approveTax minus deductibleTax, so an approved tax of 9.00 with 3.00 deductible yields
 * 6.00.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

public class InOutAmountFormula2Function implements AmountFunction<BigDecimal, BigDecimal, BigDecimal, BigDecimal> {
    @Override
    public BigDecimal cal(BigDecimal taxAmount, BigDecimal approveTax, BigDecimal deductibleTax) {
        return approveTax.subtract(deductibleTax);
    }
}
