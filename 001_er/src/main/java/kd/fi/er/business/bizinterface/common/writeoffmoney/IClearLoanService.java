/*
 * Default form helpers for the loan write-off entry "clearloanentry", all working through the
 * view's model. One collapses or expands container advconap1 by row count. One empties the entry
 * when the company's loan draw range parameter is among the given values. One stops deletion of
 * selected rows on entities whose id contains "_ssc" once a row carries a positive write-off
 * amount.
 */
package kd.fi.er.business.bizinterface.common.writeoffmoney;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public interface IClearLoanService {
    Log log = LogFactory.getLog(IClearLoanService.class);

    default void collapseClearLoanFlex(IFormView view) {
        IDataModel model = view.getModel();
        Container advconap1 = view.getControl("advconap1");
        // A form without the advconap1 control is left alone; zero rows collapses the panel and
        // one or more rows expands it.
        if (advconap1 != null) {
            int entryRowCount = model.getEntryRowCount("clearloanentry");
            if (entryRowCount <= 0)
                advconap1.setCollapse(true);
            else {
                advconap1.setCollapse(false);
            }
        }
    }

    /**
     * 根据参数值删除借款单核销分录
     */
    default void deleteLoanEntryByParam(IFormView view, List values) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // The range is the system parameter for the bill's company, and values.contains compares
        // by equals, so callers must pass strings in the same form as this parameter.
        String range = SystemParamterUtil.getLoanDrawRange(companyId);
        if (values.contains(range)) {
            if (model.getEntryRowCount("clearloanentry") > 0)
                model.deleteEntryData("clearloanentry");
        }
    }

    default void checkDeleteLoanEntry(IFormView view) {
        IDataModel model = view.getModel();
        // Only views whose entity id contains "_ssc" are checked; any other view returns without a
        // check.
        if (view.getEntityId().contains("_ssc")) {
            EntryGrid entryGrid = view.getControl("clearloanentry");
            int[] rowIndexs = entryGrid.getSelectRows();
            if (rowIndexs != null) {
                for (int index : rowIndexs) {
                    // 碰见第一个具有核销金额的分录便提示，并中断删除动作
                    Object value = model.getValue("snaploanclearoriamount", index);
                    // Null or zero amounts let the row pass; the cast assumes the field holds a
                    // BigDecimal.
                    if (value != null && ((BigDecimal) value).compareTo(BigDecimal.ZERO) > 0)
                        throw new KDBizException(
                                ResManager.loadKDString("冲借款已提交，不可删除。", "ErTripReimburseBotpUpPlugin_1", "fi-er-formplugin", new Object[0]));
                }
            }
        }
    }
}
