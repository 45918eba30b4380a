// Stand-in for the tax app's value object: the tax lines of one bill line, as the tax service returns them in JSON.
package kd.bos.ext.taxc.vo;

import java.util.List;

public class TaxMaterialLineVo {
    private List<TaxLineVo> taxLineVos;

    public List<TaxLineVo> getTaxLineVos() {
        return taxLineVos;
    }

    public void setTaxLineVos(List<TaxLineVo> taxLineVos) {
        this.taxLineVos = taxLineVos;
    }
}
