/*
 * Base handle for opening-balance imports of public bills. Header handling and expense-entry
 * handling each call a subclass hook that returns an error message. The shared handle method turns
 * any non-blank message into a failure: it logs the message at the row's start index, marks the
 * import failed and removes the row through the iterator. Account entries are always accepted.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import java.util.Iterator;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公单据期初导入数据处理基类：表头、分录的校验和补充交给子类，
 * 子类返回错误信息时记录日志、标记失败并移除该行。
 */
public abstract class ErPubBillInitImportBaseHandle implements ErBillImportDataHandle {

    @Override
    public boolean handleHeadData(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return handle(next, iterator, logger, handleCustomHeadData(next.getData()));
    }

    @Override
    public boolean handleExpenseEntry(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return handle(next, iterator, logger, handleCustomEntryData(next.getData()));
    }

    /**
     * 期初导入的单据没有单独的收款分录处理
     */
    @Override
    public boolean handleAccountEntry(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return true;
    }

    private boolean handle(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger, String errorMsg) {
        // A null, empty or whitespace-only message counts as passing. Returning false tells the
        // caller to stop processing this row, which has already been removed from the iterator.
        if (StringUtils.isNotBlank(errorMsg)) {
            fail(next.getStartIndex(), iterator, logger, errorMsg);
            return false;
        }
        return true;
    }

    /**
     * 处理单据的单头自定义字段
     *
     * @param dataMap 导入的单据数据
     * @return 错误信息，通过时为空
     */
    protected abstract String handleCustomHeadData(Map<String, Object> dataMap);

    /**
     * 处理单据分录自定义字段
     *
     * @param dataMap 导入的单据数据
     * @return 错误信息，通过时为空
     */
    protected abstract String handleCustomEntryData(Map<String, Object> dataMap);
}
