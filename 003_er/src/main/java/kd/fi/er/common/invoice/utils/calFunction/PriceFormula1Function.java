/*
 * Computes approveAmount minus the second argument, deductibletax, so 113.00 less 13.00 yields
 * 100.00.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

public class PriceFormula1Function implements AmountFunction<BigDecimal, BigDecimal, BigDecimal, BigDecimal> {

    @Override
    public BigDecimal cal(BigDecimal approveAmount, BigDecimal deductibletax, BigDecimal approveTax) {

        return approveAmount.subtract(deductibletax);
    }
}
