/*
 * Turns a report context into display data of type T.
 */
package kd.fi.er.business.reportmb.datahandler;

import kd.fi.er.business.reportmb.context.AbstractReportContext;

/**
 * 移动端报表的数据处理器：把查询结果加工成界面展示的数据
 */
public interface IMBReportDataHandler<T> {

    T doHandler(AbstractReportContext context);
}
