/*
 * Imports loan bills in batches, passing each row through a handle before the framework's default
 * save. Head data is handled first, then expense entries, then collection entries. A step that
 * returns false skips the later steps for that row. Handles get the live list iterator, so a
 * failed row can be removed, and super.save then receives only the rows that remain.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.LoanBillImportHandle;

/**
 * 借款单导入
 * 
 */
public class LoanBillImportDataOp extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ErBillImportDataHandle importHandle = getHandle();

        // The cast requires the framework to pass an ArrayList; any other List type throws
        // ClassCastException here.
        ListIterator<ImportBillData> iterator = ((ArrayList) rowdatas).listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();

            // 处理表头数据
            if (!importHandle.handleHeadData(next, iterator, logger)) {
                continue;
            }
            // 处理费用明细
            if (!importHandle.handleExpenseEntry(next, iterator, logger)) {
                continue;
            }
            // 处理收款分录
            importHandle.handleAccountEntry(next, iterator, logger);
        }

        return super.save(rowdatas, logger);
    }

    /**
     * A new handle is built on each save call, and overriding this method swaps the import logic.
     */
    public ErBillImportDataHandle getHandle() {
        return new LoanBillImportHandle();
    }
}
