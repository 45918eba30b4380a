/*
 * Imports withholding bills by passing each row's head data through a handle and then calling the
 * framework's default save. The handle may remove a failed row through the iterator, so only the
 * remaining rows are saved. Batch saving is forced.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.WithHoldingBillImportHandle;

/**
 * 暂扣款单导入表单插件
 *
 */
public class WithHoldingBillImportPlugin extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowData, ImportLogger logger) {
        // The handle is built with the same list the loop walks, so it sees every row, including
        // rows removed later.
        BillingPoolDataHandle importHandle = getHandle(rowData);

        // Needs rowData to be an ArrayList at runtime, or the cast throws ClassCastException.
        ListIterator<ImportBillData> iterator = ((ArrayList)rowData).listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();

            // 处理表头数据
            if (!importHandle.handleHeadData(next, iterator, logger)) {
                continue;
            }
        }

        return super.save(rowData, logger);
    }

    /**
     * 强制使用批量保存导入
     */
    protected boolean isForceBatch() {
        return true;
    }

    public BillingPoolDataHandle getHandle(List<ImportBillData> rowData) {
        return new WithHoldingBillImportHandle(rowData);
    }

}
