/*
 * Builds a quick-reimbursement configuration from one process service configuration record. It
 * copies the id, number, name, group and business item, then fills the operation settings held by
 * the config.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 发票云工具
 */
public class InvoiceCloudUtil {

    /**
     * 由报销流程服务配置（er_invoicepginfo：billgroup、bizitem、clienttype、pluginpath、clicksign、isdefault）
     * 构建一键报销配置，单据标识取单据分组的编码
     */
    public static QuickConfigBo buildQuickConfigBo(DynamicObject pgInfo) {
        QuickConfigBo config = new QuickConfigBo();
        // The record's primary key is reused as the config id, the invoice plugin and the
        // operation id.
        Long pgId = toId(pgInfo.getPkValue());
        DynamicObject billGroup = pgInfo.getDynamicObject("billgroup");
        DynamicObject bizItem = pgInfo.getDynamicObject("bizitem");
        // A missing group or business item leaves its id null, and a missing group also leaves the
        // source form id null.
        Long billGroupId = billGroup == null ? null : toId(billGroup.getPkValue());
        Long bizItemId = bizItem == null ? null : toId(bizItem.getPkValue());

        config.setId(pgId);
        config.setNumber(pgInfo.getString("number"));
        config.setName(pgInfo.getString("name"));
        config.setGroup(billGroupId);
        config.setSrcFormId(billGroup == null ? null : billGroup.getString("number"));
        config.setBizItem(bizItemId);
        config.setInvoicePlugin(pgId);

        // Writes into the operation object already held by config instead of creating one.
        OperationConfigBo operation = config.getOperation();
        operation.setId(pgId);
        operation.setBillGroup(billGroupId);
        operation.setBizItem(bizItemId);
        operation.setPluginPath(pgInfo.getString("pluginpath"));
        operation.setDefault(pgInfo.getBoolean("isdefault"));
        operation.setClickSign(pgInfo.getString("clicksign"));
        operation.setClientType(pgInfo.getString("clienttype"));
        return config;
    }

    private static Long toId(Object pk) {
        if (pk == null) {
            return null;
        }
        // Numbers are narrowed with longValue, so 12.7 becomes 12; other keys are parsed from
        // their text, so "123" gives 123 and non-numeric text throws NumberFormatException.
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
