package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class WithHoldingBillImportPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
        // the counterpart type of a withholding row is a combo field of the bill's expense entry
        ComboProp wlType = new ComboProp("entrywltype");
        wlType.setComboItems(Arrays.asList(new ValueMapItem(null, "bd_supplier", new LocaleString("供应商"))));
        EntityMetadataCache.getDataEntityType("er_withholdingbill").getOrCreateEntryType("expenseentryentity").registerSimpleProperty(wlType);
    }

    /** A row without the applier is logged against its first line and removed before the save. */
    @Test
    public void aRowWithoutItsApplierIsRejected() {
        WithHoldingBillImportPlugin plugin = new WithHoldingBillImportPlugin();
        plugin.setBillFormId("er_withholdingbill");
        List<ImportBillData> rows = new ArrayList<>();
        rows.add(new ImportBillData(JSON.parseObject("{billno: 'W1'}"), 5));
        ImportLogger logger = new ImportLogger();
        plugin.save(rows, logger);

        List<Map<String, Object>> log = logger.getEntries();
        assertEquals(5, log.get(0).get("row"));
        assertEquals("fail", log.get(1).get("kind"));
        assertTrue(rows.isEmpty());
        assertTrue(MemoryStore.find("er_withholdingbill").isEmpty());
    }
}
