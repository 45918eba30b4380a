package kd.fi.er.opplugin.publicbiz.bill.importinit;

import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;

/**
 * 对公单据期初导入插件基类：各单据提供自己的导入数据处理类。
 */
public abstract class ErPubBillInitImportPlugin extends BatchImportPlugin {

    /**
     * @return 本单据的导入数据处理类
     */
    protected abstract ErBillImportDataHandle getHandle();
}
