package kd.sdk.fi.er.extpoint.share;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 扩展点（FI_ER_SHARE_AFTERHANLELOGIC）：费用分摊的各步骤之后
 */
public interface IAfterHandleShareLogic {

    /**
     * 取得生成分摊单要加载的报销单字段后，可增减字段
     */
    default void handleLogicAfterGetPreparePropertys(String entityName, List<String> preparePropertys) {
    }

    /**
     * 由报销单填好分摊单字段后
     */
    default void handleLogicAfterFillFields(DynamicObject shareBill, DynamicObject reimburseBill) {
    }

    /**
     * 生成分摊单的已分摊分录后
     */
    default void handleLogicAfterBuildDoneEntry(DynamicObject shareBill) {
    }

    /**
     * 分摊单（或分摊明细）界面加载后
     */
    default void handleLogicAfterExpenseShareView(IFormView view) {
    }
}
