package kd.fi.er.mservice.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeInvoiceTypeEKServiceImplTest {

    @Before
    public void setUp() {
        UpgradeRun.sql("DROP TABLE IF EXISTS t_er_invoicetype", "DROP TABLE IF EXISTS t_er_invoicetype_l",
                "CREATE TABLE t_er_invoicetype (FID BIGINT, FMASTERID BIGINT, FNUMBER VARCHAR(10), FCREATETIME TIMESTAMP,"
                        + " FMODIFYTIME TIMESTAMP, FSTATUS CHAR(1), FENABLE CHAR(1), FISDEFAULT CHAR(1))",
                "CREATE TABLE t_er_invoicetype_l (FID BIGINT, FPKID VARCHAR(36), FLOCALEID VARCHAR(10), FNAME VARCHAR(50))",
                "INSERT INTO t_er_invoicetype (FID, FNUMBER) VALUES (1, '1')");
        for (String bill : new String[]{"er_dailyreimbursebill", "er_publicreimbursebill"}) {
            DynamicObjectType rowType = new DynamicObjectType("invoiceentry");
            ComboProp invoiceType = new ComboProp("invoicetype");
            invoiceType.setComboItems(Arrays.asList(new ValueMapItem(null, "1", new LocaleString("专票")),
                    new ValueMapItem(null, "31", new LocaleString("数电票"))));
            rowType.addProperty(invoiceType);
            DynamicObjectType billType = EntityMetadataCache.getDataEntityType(bill);
            if (billType.getProperty("invoiceentry") == null) {
                billType.addProperty(new EntryProp("invoiceentry", rowType));
            }
        }
    }

    @Test
    public void comboInvoiceTypesMissingFromTheBaseDataAreAdded() {
        // Called as the host calls an upgrade step, on the entity types set up above (the runner starts from no types).
        IUpgradeService upgrade = new UpgradeInvoiceTypeEKServiceImpl();
        UpgradeResult result = upgrade.afterExecuteSqlWithResult("1.0", "1", "er", "er.sql");
        assertEquals(result.getErrorInfo(), true, result.isSuccess());
        assertEquals(1L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_invoicetype WHERE FNUMBER = '31'")).longValue());
        assertEquals(1L, ((Number) UpgradeRun.one("SELECT COUNT(*) FROM t_er_invoicetype WHERE FNUMBER = '1'")).longValue());
        assertEquals("数电票", UpgradeRun.one("SELECT l.FNAME FROM t_er_invoicetype_l l JOIN t_er_invoicetype t ON t.FID = l.FID"));
    }
}
