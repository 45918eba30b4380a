/*
 * Adds rows to t_er_invoicetype and its _l name table for every invoice-type combo value declared
 * in two bills' entry metadata that the table does not yet hold. For each enum, the main method
 * resolves the bill's entity type, walks its nested entry path to the named field and, when that
 * field is a combo with items, hands the items to the filter method. The filter method reads the
 * current numbers, keeps only combo values absent from them, generates ids and inserts one main
 * row and one zh_CN name row per kept value. Any exception marks the upgrade result failed.
 */
package kd.fi.er.mservice.upgrade;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.er.business.invoicecloud.MetaDataInvoiceTypeEntryEnum;

public class UpgradeInvoiceTypeEKServiceImpl implements IUpgradeService{

    private final static String serviceKey = "kd.fi.er.mservice.upgrade.UpgradeInvoiceTypeEKServiceImpl";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // 添加EK的发票类型字典
            // 单据列表
            List<MetaDataInvoiceTypeEntryEnum> entryEnums = new ArrayList<>();
            entryEnums.add(MetaDataInvoiceTypeEntryEnum.DAILYREIMBURSEBILL_INVOICEENTRY);
            entryEnums.add(MetaDataInvoiceTypeEntryEnum.PUBLICREIMBURSEBILL_INVOICEENTRY);
            for (MetaDataInvoiceTypeEntryEnum entryEnum : entryEnums) {
                // 获取单据动态属性类型
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entryEnum.getBillName());
                // 实体列表
                String[] entries = entryEnum.getEntries();
                // Stays null when the enum lists no entries, in which case the field is read from
                // the bill's own type below.
                DynamicProperty property = null;
                // 逐层获取嵌套分录属性
                for (String entry : entries) {
                    // The first name is looked up on the bill type and each later name on the row
                    // type of the previous entry, so a path like [outer, inner] reaches inner's
                    // property; a step whose previous property is not an EntryProp is skipped,
                    // leaving property unchanged.
                    if (null == property) {
                        property = dt.getProperty(entry);
                    } else if (property instanceof EntryProp) {
                        property = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(entry);
                    }
                }
                // 发票类型字段
                DynamicProperty invoiceTypeProp;
                List<ValueMapItem> comboItems = null;
                if (null == property) {
                    invoiceTypeProp = dt.getProperty(entryEnum.getFieldName());
                } else {
                    // The cast requires the last resolved property to be an entry; any other type
                    // throws ClassCastException, which the outer catch turns into a failed result.
                    invoiceTypeProp = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(entryEnum.getFieldName());
                }
                if (invoiceTypeProp instanceof ComboProp) {
                    comboItems = ((ComboProp) invoiceTypeProp).getComboItems();
                }
                // A missing field, a non-combo field or a combo with no items leaves this bill
                // untouched and moves on to the next enum.
                if (comboItems == null || comboItems.isEmpty()) {
                    continue;
                }
                // The filter re-reads the table on every call, so values inserted for the first
                // bill are found as existing when the second bill is processed and are not
                // inserted twice.
                filterEkInvoiceType(comboItems);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo("error:" + e);
        }
        return result;
    }

    private void filterEkInvoiceType(List<ValueMapItem> comboItems) {
        List<Item> items = new ArrayList<>();
        // Only fnumber is read; each Item keeps just that number for the comparison below.
        try (DataSet rows = DB.queryDataSet("key", DBRoute.of("er"), "select typ.fnumber from t_er_invoicetype typ")) {
            for (Row row : rows) {
                String fnumber = row.getString("fnumber");
                Item e = new Item();
                e.setNumber(fnumber);
                items.add(e);
            }
        }
        List<Object[]> argsMain = new LinkedList<>();
        List<Object[]> argsLang = new LinkedList<>();
        // 只需要处理items进行差集运算后的comboItems
        List<ValueMapItem> needAddItem = new ArrayList<>();
        for (ValueMapItem comboItem : comboItems) {
            // allMatch over not-equals means the value matches no existing number; e.g. combo
            // values A, B, C against an existing B leave A and C. With an empty table allMatch is
            // true for every item, so all combo values are added.
            boolean allMatch = items.stream().allMatch(item -> (!comboItem.getValue().equals(item.getNumber())));
            if (allMatch) {
                needAddItem.add(comboItem);
            }
        }
        if (needAddItem.isEmpty()) {
            return;
        }
        // One long id and one string id are generated per missing value, and index i pairs both
        // arrays with needAddItem, so all three must have the same size.
        long[] longIds = DB.genLongIds("t_er_invoicetype", needAddItem.size());
        // 如果字典数据是多语言的，字典数据会有一张表/业务对象名_l表的存值表。
        String[] longIds_l = DB.genStringIds("t_er_invoicetype_l", needAddItem.size());
        for (int i = 0; i < needAddItem.size(); i++) {
            ValueMapItem comboItem = needAddItem.get(i);
            long pkId = longIds[i];
            String pkId_l = longIds_l[i];
            String number = comboItem.getValue();
            // Only the zh_CN text of the combo item's name is stored, as the single language row
            // written below.
            String name = comboItem.getName().getLocaleValue_zh_CN();
            Timestamp currentTime = Timestamp.from(Instant.now());
            String status = "C";
            String enable = "1";
            String isDefault = "0";
            // FID and FMASTERID both take the new id; status C, enabled 1 and not default are
            // fixed for every inserted type, and each row takes its own timestamp for both create
            // and modify time.
            Object[] argMain = new Object[]{pkId, pkId, number, currentTime, currentTime, status, enable, isDefault};
            // The language row's FID points back to the main row's id, while FPKID is its own
            // generated string key.
            Object[] argLang = new Object[]{pkId, pkId_l, "zh_CN", name};
            argsMain.add(argMain);
            argsLang.add(argLang);
        }
        if (!argsMain.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "insert into t_er_invoicetype(FID,FMASTERID,FNUMBER,FCREATETIME,FMODIFYTIME,FSTATUS,FENABLE,FISDEFAULT) values (?,?,?,?,?,?,?,?);",
                    argsMain);
        }
        if (!argsLang.isEmpty()) {
            DB.executeBatch(DBRoute.of("er"),
                    "insert into t_er_invoicetype_l(FID,FPKID,FLOCALEID,FNAME) values(?,?,?,?);",
                    argsLang);
        }
    }

    private static class Item {
        private String number;
        private String name;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
