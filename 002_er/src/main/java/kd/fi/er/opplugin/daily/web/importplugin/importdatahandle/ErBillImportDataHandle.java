package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据导入数据处理统一接口
 */
public interface ErBillImportDataHandle {

    /**
     * 处理表头数据
     * 
     * @param next 当前导入的数据
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @return 是否继续处理当前数据
     */
    @SdkDeprecated
    boolean handleHeadData(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 处理费用明细
     * 
     * @param next 当前导入的数据
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @return 是否继续处理当前数据
     */
    @SdkDeprecated
    boolean handleExpenseEntry(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 处理收款分录
     * 
     * @param next 当前导入的数据
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @return 是否继续处理当前数据
     */
    @SdkDeprecated
    boolean handleAccountEntry(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 添加错误日志并标识，并将指定行移除
     * 
     * @param idx 出错数据的行号
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @param errorMsg 错误信息
     */
    default void fail(int idx, Iterator<ImportBillData> iterator, ImportLogger logger, String errorMsg) {
        // Logs the message against the given row and marks the import as failed. It then removes
        // the current row from the underlying list. Call it only after next() and at most once per
        // row, or Iterator.remove throws IllegalStateException. An iterator without remove support
        // throws UnsupportedOperationException.
        logger.log(idx, errorMsg);
        logger.fail();
        iterator.remove();
    }
}
