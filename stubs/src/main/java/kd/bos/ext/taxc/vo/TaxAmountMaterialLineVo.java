// Stand-in for the tax app's value object: the tax amounts of one bill line, as the tax service returns them in JSON.
package kd.bos.ext.taxc.vo;

import java.util.List;

public class TaxAmountMaterialLineVo {
    private List<TaxAmountLineVo> taxAmountLineVo;

    public List<TaxAmountLineVo> getTaxAmountLineVo() {
        return taxAmountLineVo;
    }

    public void setTaxAmountLineVo(List<TaxAmountLineVo> taxAmountLineVo) {
        this.taxAmountLineVo = taxAmountLineVo;
    }
}
