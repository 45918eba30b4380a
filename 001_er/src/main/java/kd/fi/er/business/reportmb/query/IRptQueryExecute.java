/*
 * Runs the queries for a context's tables and returns the result rows keyed by their TableDO.
 */
package kd.fi.er.business.reportmb.query;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.reportmb.context.AbstractReportContext;
import kd.fi.er.business.reportmb.core.TableDO;

/**
 * 报表查询的执行：按上下文中的单据表查询，结果行按各表的查询字段顺序
 */
public interface IRptQueryExecute {

    AbstractReportContext getContext();

    Map<TableDO, List<Object[]>> doExecute();
}
