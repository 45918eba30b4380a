/*
 * Redirects an opened list row from a summary entity to its bill entity and marks the open as
 * already permitted. beforeShowBill maps the form id through getEntity, and subclasses can
 * override getHasRight to change that flag.
 */
package kd.fi.er.formplugin.trip.order;

import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 差旅订单列表：汇总列表（如 er_plane_summary）的行打开对应的订单（如 er_planebill），打开时按 getHasRight 标明是否已有查看权限
 */
public class OrderBillList extends AbstractListPlugin {

    private static final String SUMMARY_SUFFIX = "_summary";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String formId = e.getParameter().getFormId();
        String entity = getEntity(formId);
        if (entity != null && !entity.equals(formId)) {
            e.getParameter().setFormId(entity);
        }
        e.getParameter().setHasRight(getHasRight());
    }

    /**
     * 打开订单时是否已有查看权限（不再校验）
     */
    protected boolean getHasRight() {
        return true;
    }

    /**
     * 列表实体对应的订单实体：汇总实体 er_xxx_summary 对应 er_xxxbill，其余不变
     */
    public String getEntity(String entity) {
        if (entity != null && entity.endsWith(SUMMARY_SUFFIX)) {
            // For er_plane_summary, the eight-character suffix _summary is cut to leave er_plane,
            // and bill is appended to give er_planebill.
            return entity.substring(0, entity.length() - SUMMARY_SUFFIX.length()) + "bill";
        }
        return entity;
    }
}
