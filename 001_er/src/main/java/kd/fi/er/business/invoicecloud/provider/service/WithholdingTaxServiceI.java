/*
 * Two abstract callbacks for the withholding category and the withholding tax amount, each given
 * the tax line, the entry row and the tax object.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxLineVo;

public interface WithholdingTaxServiceI {

    void afterWriteWithholdingCategory(TaxLineVo taxLine, DynamicObject entryRowObj, DynamicObject taxObj);

    void afterWriteWithholdingTaxAmount(TaxAmountLineVo withholdingTaxAmountLineVo, DynamicObject entryRowObj,DynamicObject taxObj);
}
