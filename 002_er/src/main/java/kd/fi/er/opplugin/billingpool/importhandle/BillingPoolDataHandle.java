package kd.fi.er.opplugin.billingpool.importhandle;

import java.util.Iterator;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 票据池类单据（如暂扣款单）导入数据处理接口：只处理表头，分录在表头处理中一并处理。
 */
public interface BillingPoolDataHandle {

    /**
     * 处理表头数据
     *
     * @param next 当前导入的数据
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @return 是否继续处理当前数据
     */
    boolean handleHeadData(ImportBillData next, Iterator<ImportBillData> iterator, ImportLogger logger);

    /**
     * 添加错误日志并标识失败，并将当前行移除
     *
     * @param idx 出错数据的行号
     * @param iterator 导入数据可迭代器
     * @param logger 错误日志logger
     * @param errorMsg 错误信息
     */
    default void fail(int idx, Iterator<ImportBillData> iterator, ImportLogger logger, String errorMsg) {
        logger.log(idx, errorMsg);
        logger.fail();
        iterator.remove();
    }
}
