/*
 * Trip variant of the cost center listener. When the field's own cost company is empty, it falls
 * back to costcompany by looking up the std_costcenter mapping at the same row.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 差旅单据的成本中心F7过滤：分录行未录承担公司时按表头费用承担公司过滤。
 */
public class TripBeforeCostCenterF7SelectListener extends BeforeCostCenterF7SelectListener {

    public TripBeforeCostCenterF7SelectListener(IFormView view) {
        super(view);
    }

    @Override
    protected Long getCostCompanyId(IDataModel model, String costCenterKey, int row) {
        Long costCompanyId = super.getCostCompanyId(model, costCenterKey, row);
        if (costCompanyId == null) {
            costCompanyId = super.getCostCompanyId(model, "std_costcenter", row);
        }
        return costCompanyId;
    }
}
