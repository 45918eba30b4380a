/*
 * Computes taxAmount minus deductibleTax, so a tax of 13.00 with 3.00 deductible yields 10.00.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

public class InOutAmountFormula1Function implements AmountFunction<BigDecimal, BigDecimal, BigDecimal, BigDecimal> {
    @Override
    public BigDecimal cal(BigDecimal taxAmount, BigDecimal approveTax, BigDecimal deductibleTax) {
        return taxAmount.subtract(deductibleTax);
    }
}
