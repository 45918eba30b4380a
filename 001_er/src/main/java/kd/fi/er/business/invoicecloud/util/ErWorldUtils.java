/*
 * Controls how the withholding-tax fields, detail panels and buttons appear on an expense bill
 * form, and fills the "whtaxbear" value, based on the cost company's configuration read through
 * ErWorldConfig. setWithholdingTaxVisible reads the "costcompany" value and either passes the
 * config's switches and its computed WhDetailType to the private helpers, or passes all-off values
 * when no config exists. setWithholdingTaxEnable locks "whtaxbear" on public reimbursement and
 * payment application bills once they are tied to prepayment write-offs or linked bills.
 * setWithholdingTaxValue sets "whtaxbear" to true unless the config enables withholding tax. Every
 * method acts only on the view and its model and keeps no state of its own.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.constant.WithholdingTaxDetail;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ErWorldUtils {

    /**
     * 设置相关科目或字段字段显示
     *
     * @param view 视图
     */
    public static void setWithholdingTaxVisible(IFormView view) {
        IDataModel model = view.getModel();
        // The whole method does nothing when the form has no "costcompany" property, so forms
        // without that field keep their current visibility.
        if (model.getProperty("costcompany") != null) {
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            if (ErWorldConfig.hasConfig(costCompanyId)) {// 配置了参数 取值给字段
                WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                // getCalWithholdingTaxType(model) chooses the detail type, expense or invoice,
                // whose entry gets the tax columns and panel. The merge/split buttons are shown
                // only when withholding tax is off, which is why the flag is negated below.
                setWithholdingTaxVisible_enableWhTax(view, configBO.enableWithholdingTax(), configBO.getCalWithholdingTaxType(model));
                setWithholdingTaxDetailVisible_showDetail(view, configBO.showWithholdingTaxDetail(), configBO.getCalWithholdingTaxType(model));
                setCalWithholdingTaxButtonVisible_calWhTax(view, configBO.enableCalWithholdingTax());
                setWithholdingTaxMergeButtonVisible(view, !configBO.enableWithholdingTax());
            } else { // 未配置参数
                // 按是否显示预扣税场景进行控制
                setWithholdingTaxVisible_enableWhTax(view, false, null);
                // 按是否显示明细进行控制
                setWithholdingTaxDetailVisible_showDetail(view, false, null);
                // 按是否启用预扣税计算控制
                setCalWithholdingTaxButtonVisible_calWhTax(view, false);
                // 未启用预扣税时显示合并分摊按钮
                setWithholdingTaxMergeButtonVisible(view, true);
            }
        }
    }

    /**
     * 根据单据的下推、关联情况设置预扣税承担字段是否可编辑
     * @param view 视图
     */
    public static void setWithholdingTaxEnable(IFormView view) {
        IDataModel model = view.getModel();
        // The public reimbursement and payment application checks are separate ifs, so each one
        // runs on its own terms against the current entity id.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            boolean enable = true;
            DynamicObject dataEntity = model.getDataEntity();
            DynamicObjectCollection woEntryEntity = model.getEntryEntity("writeoffmoney");
            if (CollectionUtils.isNotEmpty(woEntryEntity)) {
                // True when at least one write-off row was sourced from a prepayment bill
                // ("er_prepaybill"). An empty write-off entry skips this block and leaves the
                // field editable.
                boolean hasPrePayBotp = woEntryEntity.stream().anyMatch(entity -> "er_prepaybill".equals(entity.getString("srcbilltype")));

                // Loads the upstream link nodes for this bill's primary key, which is cast to
                // Long.
                Map<Long, BFRowLinkUpNode> longBFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(view.getEntityId(), new Long[]{(Long)dataEntity.getPkValue()}, true);

                // Both conditions must hold to lock the field: prepayment write-off rows exist,
                // and the bill was either changed by a push or already has upstream links.
                if (hasPrePayBotp && (dataEntity.getDataEntityState().isPushChanged() || MapUtils.isNotEmpty(longBFRowLinkUpNodeMap))) {
                    enable = false;
                }
            }
            view.setEnable(enable,  new String[]{"whtaxbear"});
        }

        if (ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
            boolean enable = true;
            DynamicObject dataEntity = model.getDataEntity();
            Map<Long, BFRowLinkUpNode> bFRowLinkUpNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(view.getEntityId(), new Long[]{(Long)dataEntity.getPkValue()}, true);

            // A bill changed by a push is locked at once, without loading its link details.
            if (dataEntity.getDataEntityState().isPushChanged()) {
                enable = false;
            } else {
                if (MapUtils.isNotEmpty(bFRowLinkUpNodeMap)) {
                    // The map is keyed by the bill's own primary key. getSNodes walks the source
                    // rows that this bill links up to.
                    BFRowLinkUpNode bfRowLinkUpNode = bFRowLinkUpNodeMap.get(dataEntity.getPkValue());
                    Map<BFRowId, BFRowLinkUpNode> sNodes = bfRowLinkUpNode.getSNodes();
                    for (Map.Entry<BFRowId, BFRowLinkUpNode> bfNodeEntry : sNodes.entrySet()) {
                        BFRowLinkUpNode value = bfNodeEntry.getValue();
                        BFRowId rowId = value.getRowId();
                        if (rowId != null) {
                            Long mainTableId = rowId.getMainTableId();
                            // Each source row's main table id is resolved to an entity key through
                            // the metadata cache, so the source bill type can be recognised.
                            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(mainTableId);
                            String entityKey = tableDefine.getEntityKey();
                            // The first source that is a public reimbursement bill locks the
                            // field, and the loop stops there.
                            if (ErEntityTypeUtils.isPublicReimburseBill(entityKey)) {
                                enable = false;
                                break;
                            }
                        }
                    }
                }
            }
            view.setEnable(enable, new String[]{"whtaxbear"});

        }

    }

    /**
     * 设置相关科目或字段字段取值
     *
     * @param view 视图
     */
    public static void setWithholdingTaxValue(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("costcompany") != null) {
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));

            // Returns without change on forms that lack "whtaxbear", so setValue is never called
            // on a missing property.
            if (model.getProperty("whtaxbear") == null) {
                return;
            }
            if (ErWorldConfig.hasConfig(costCompanyId)) {// 配置了参数 取值给字段
                WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
                // With a config that enables withholding tax, the current value is kept. In every
                // other case it is forced to true.
                if (!configBO.enableWithholdingTax()) {
                    model.setValue("whtaxbear", true);
                }
            } else { // 未配置参数 默认值取true
                model.setValue("whtaxbear", true);
            }
        }
    }

    /**
     * Toggles the withholding-tax columns, using CardEntry child visibility for card entries and
     * view visibility for the other controls. isVisible and whDetailType together decide between
     * showing one entry's columns and hiding them all.
     */
    private static void setWithholdingTaxVisible_enableWhTax(IFormView view, boolean isVisible, WhDetailType whDetailType) {
        WithholdingTaxField expenseWhTaxField = WhDetailType.EXPENSE_SHOW.getWhTaxField();
        WithholdingTaxField invoiceWhTaxField = WhDetailType.INVOICE_SHOW.getWhTaxField();
        // 付款申请单：隐藏承担字段、税率和税额，本位币税额按配置显示
        if (ErEntityTypeUtils.isApplyPayBill(view.getEntityId())) {
            // Payment application bills return early, so the detail-type logic below never runs
            // for them. isVisible only governs their local-currency amount and header total
            // columns.
            view.setVisible(false,  new String[]{"whtaxbear"});
            view.setVisible(false, expenseWhTaxField.parentTaxRate, expenseWhTaxField.parentTaxAmount);
            view.setVisible(isVisible, expenseWhTaxField.parentCurTaxAmount, expenseWhTaxField.headCurTotalTaxAmount);
            return;
        }

        // Columns are shown only when there is both a detail type and an enabled flag. The
        // unconfigured case passes false and null and falls into the hide branch.
        if (whDetailType != null && isVisible) {
            WithholdingTaxField whTaxFiled = whDetailType.getWhTaxField();
            view.setVisible(true,  new String[]{"whtaxbear"});
            // When the chosen entry exists in the model, its tax columns are shown and the columns
            // of every other detail type are hidden.
            if (view.getModel().getProperty(whDetailType.getEntryKey()) != null) {
                // 表体前端字段的隐藏显示
                Control control = view.getControl(whDetailType.getEntryKey());
                if (control != null) {
                    if (control instanceof CardEntry) {
                        ((CardEntry) control).setChildVisible(true, -1, whTaxFiled.parentTaxRate, whTaxFiled.parentTaxAmount, whTaxFiled.parentCurTaxAmount);
                    } else {
                        view.setVisible(true, whTaxFiled.parentTaxRate, whTaxFiled.parentTaxAmount, whTaxFiled.parentCurTaxAmount);
                    }
                }

                // getOtherDetailType returns the detail types other than the chosen one. Their
                // columns are hidden so that only one entry shows tax fields.
                WhDetailType[] otherDetailType = WhDetailType.getOtherDetailType(whDetailType);
                for (WhDetailType detailType : otherDetailType) {
                    Control otherControl = view.getControl(detailType.getEntryKey());
                    if (otherControl instanceof CardEntry) {
                        ((CardEntry) otherControl).setChildVisible(false, -1, detailType.getWhTaxField().parentTaxRate, detailType.getWhTaxField().parentTaxAmount, detailType.getWhTaxField().parentCurTaxAmount);
                    } else {
                        view.setVisible(false, detailType.getWhTaxField().parentTaxRate, detailType.getWhTaxField().parentTaxAmount, detailType.getWhTaxField().parentCurTaxAmount);
                    }
                }
            } else {
                // 单头 前端字段不设置隐藏显示
                WhDetailType[] otherDetailType = WhDetailType.getOtherDetailType(whDetailType);
                // When the chosen entry is not on this form, the other detail types' columns are
                // shown instead of hidden.
                for (WhDetailType detailType : otherDetailType) {
                    Control otherControl = view.getControl(detailType.getEntryKey());
                    if (otherControl instanceof CardEntry) {
                        ((CardEntry) otherControl).setChildVisible(true, -1, detailType.getWhTaxField().parentTaxRate, detailType.getWhTaxField().parentTaxAmount, detailType.getWhTaxField().parentCurTaxAmount);
                    } else {
                        view.setVisible(true, detailType.getWhTaxField().parentTaxRate, detailType.getWhTaxField().parentTaxAmount, detailType.getWhTaxField().parentCurTaxAmount);
                    }
                }
            }
        } else {
            // 隐藏存在的预扣税字段
            if (view instanceof MobileBillView) {
                // On mobile views each card entry is hidden through its child fields, including
                // the write-off balance and accumulated tax columns on "writeoffmoney".
                Control cardControl_exp = view.getControl(WhDetailType.EXPENSE_SHOW.getEntryKey());
                if (cardControl_exp instanceof CardEntry) {
                    ((CardEntry) cardControl_exp).setChildVisible(false, -1, expenseWhTaxField.parentTaxRate, expenseWhTaxField.parentTaxAmount, expenseWhTaxField.parentCurTaxAmount);
                }
                Control cardControl_inv = view.getControl(WhDetailType.INVOICE_SHOW.getEntryKey());
                if (cardControl_inv instanceof CardEntry) {
                    ((CardEntry) cardControl_inv).setChildVisible(false, -1, invoiceWhTaxField.parentTaxRate, invoiceWhTaxField.parentTaxAmount, invoiceWhTaxField.parentCurTaxAmount);
                }
                Control writeOffMoneyControl = view.getControl("writeoffmoney");
                if (writeOffMoneyControl instanceof CardEntry) {
                    ((CardEntry) writeOffMoneyControl).setChildVisible(false, -1, "balancewhtaxamount", "curbalancewhtaxamount", "accwhtaxamount", "curaccwhtaxamount");
                }
            } else {
                // Desktop views hide the expense, invoice and write-off tax columns in a single
                // call.
                view.setVisible(false, expenseWhTaxField.parentTaxRate, expenseWhTaxField.parentTaxAmount, expenseWhTaxField.parentCurTaxAmount,
                        invoiceWhTaxField.parentTaxRate, invoiceWhTaxField.parentTaxAmount, invoiceWhTaxField.parentCurTaxAmount,
                        "balancewhtaxamount", "curbalancewhtaxamount", "accwhtaxamount", "curaccwhtaxamount");
            }
            // "whtaxbear" is hidden in both the mobile and desktop cases.
            view.setVisible(false,  new String[]{"whtaxbear"});
        }
    }

    /**
     * 设置【合并分摊】按钮显示
     */
    private static void setWithholdingTaxMergeButtonVisible(IFormView view, boolean isVisible) {
        // The "merge" and "split" buttons always share the same visibility.
        view.setVisible(isVisible, "merge", "split");
    }


    /**
     * Shows only the detail panel of the chosen type, or hides both panels when the type is null
     * or the flag is off.
     */
    private static void setWithholdingTaxDetailVisible_showDetail(IFormView view, boolean isVisible, WhDetailType whDetailType) {
        if (whDetailType != null && isVisible) {
            IDataModel model = view.getModel();
            IDataEntityProperty whTaxDetailProp = model.getProperty(whDetailType.getWhTaxEntryKey());
            // Returns without touching any panel when the form lacks the withholding-tax detail
            // entry for this type.
            if (whTaxDetailProp == null) {
                return;
            }
            view.setVisible(true, whDetailType.getPanel());
            // The other type's panel is hidden, so at most one detail panel is visible.
            view.setVisible(false, WhDetailType.getOtherPanel(whDetailType));

            IDataEntityProperty taxEntryProp = model.getProperty(whDetailType.getEntryKey());
            if (taxEntryProp != null) {
                // The panel is collapsed only when the source entry has no rows. For example, 0
                // rows collapses it and 3 rows leaves it expanded.
                int count = model.getEntryRowCount(whDetailType.getEntryKey());
                // The control is cast to AdvContainer, so the panel key must refer to that kind of
                // control.
                AdvContainer whDetailAdvCon = (AdvContainer) view.getControl(whDetailType.getPanel());
                if (whDetailAdvCon != null) {
                    whDetailAdvCon.setCollapse(count == 0);
                }
            }
        } else {
            // Hides both the expense and invoice detail panels.
            view.setVisible(false, WithholdingTaxDetail.WH_PANEL_EXPENSE, WithholdingTaxDetail.WH_PANEL_INVOICE);
        }
    }


    /**
     * 设置 "预扣预缴税额计算"按钮显示
     * @param view
     * @param isVisible
     */
    private static void setCalWithholdingTaxButtonVisible_calWhTax(IFormView view, boolean isVisible) {
        // The calculation button is keyed "calwithholdingtax".
        view.setVisible(isVisible, "calwithholdingtax");
    }


}
