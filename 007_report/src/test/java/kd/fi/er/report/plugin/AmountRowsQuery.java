package kd.fi.er.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.datastore.MemoryStore;

/** The rows of the personal amount report, read from the stored amounts (the report's own query is not in the parts). */
public class AmountRowsQuery extends AbstractReportListDataPlugin {
    private static final List<String> FIELDS = Arrays.asList("id", "company", "employee", "currency", "expenseitem", "year",
            "yeartotalamount", "thisyearusedamount", "thistermbalanceamount");

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject amount : MemoryStore.find("er_reimburseamount")) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : FIELDS) {
                row.put(f, "id".equals(f) ? amount.getPkValue() : amount.get(f));
            }
            rows.add(row);
        }
        return new ListDataSet(FIELDS, rows);
    }
}
