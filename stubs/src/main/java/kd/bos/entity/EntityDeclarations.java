// Stand-in for the host platform: reads the entity declarations that the parts ship (entities/<number>.json on the
// class path) and gives their fields to the entity types, in place of the host's entity metadata.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BasedataPropFieldProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * One file per entity, {@code entities/<entity number>.json}, in a part's resources (files of the same entity in
 * several parts add up): {"auditedStatus": "E", "fields": {name: kind or {"kind", ...}}}. Kinds: text, integer,
 * long, decimal, amount ("currency": its currency field), boolean, date, datetime, basedata and user ("entity"),
 * mulbasedata ("entity"), basedataprop ("base": a base-data field of the same row, "prop": the property of its entity
 * that the field shows), combo and billstatus ("items": {value: name}), entry and subentry ("fields", and "rows": the
 * empty rows that new data starts with); any field may have a "default".
 */
public final class EntityDeclarations {
    private EntityDeclarations() {
    }

    /** The entity's declarations, one per part that declares it (none when it is not declared). */
    static List<JSONObject> of(String entityNumber) {
        List<JSONObject> found = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = loader.getResources("entities/" + entityNumber + ".json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    found.add(JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the declarations of " + entityNumber, e);
        }
        return found;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Gives the type its primary key and the declared fields of its entity. */
    static void declare(DynamicObjectType type) {
        type.getPrimaryKey();
        for (JSONObject d : of(type.getName())) {
            if (d.getJSONObject("fields") != null) {
                addFields(type, d.getJSONObject("fields"));
            }
        }
    }

    /** The status an audit gives the entity's bills: declared "auditedStatus", or "C". */
    public static String auditedStatus(String entityNumber) {
        String status = "C";
        for (JSONObject d : of(entityNumber)) {
            status = d.getString("auditedStatus") == null ? status : d.getString("auditedStatus");
        }
        return status;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : f.getString("kind");
            type.addProperty(property(type, e.getKey(), kind, f));
        }
    }

    private static IDataEntityProperty property(DynamicObjectType owner, String name, String kind, JSONObject f) {
        switch (kind) {
            case "entry":
            case "subentry":
                EntryType rows = "entry".equals(kind) ? new EntryType(name) : new SubEntryType(name);
                rows.setParent(owner);
                rows.getPrimaryKey();
                addFields(rows, f.getJSONObject("fields") == null ? new JSONObject() : f.getJSONObject("fields"));
                EntryProp entry = "entry".equals(kind) ? new EntryProp(name, rows) : new SubEntryProp(name, rows);
                entry.setNewRows(f.getIntValue("rows"));
                return entry;
            case "basedata":
            case "user":
                BasedataProp ref = "user".equals(kind) ? new UserProp() : new BasedataProp();
                ref.setName(name);
                ref.setComplexType(EntityMetadataCache.getDataEntityType(f.getString("entity")));
                ref.setBaseEntityId(f.getString("entity"));
                return ref;
            case "mulbasedata":
                DynamicObjectType row = new DynamicObjectType(name);
                row.addProperty(new DynamicSimpleProperty("pkid", Long.class, null));
                BasedataProp id = new BasedataProp();
                id.setName("fbasedataid");
                id.setComplexType(EntityMetadataCache.getDataEntityType(f.getString("entity")));
                id.setBaseEntityId(f.getString("entity"));
                row.addProperty(id);
                // as the host's row: pkid, fbasedataid and its id fbasedataid_id, in this order
                id.setRefIdProp(id.createRefIDProp());
                row.addProperty(id.getRefIdProp());
                MulBasedataProp mul = new MulBasedataProp();
                mul.setName(name);
                mul.setItemType(row);
                return mul;
            default:
                return field(name, kind, f);
        }
    }

    private static FieldProp field(String name, String kind, JSONObject f) {
        Object given = f.get("default");
        switch (kind) {
            case "text":
                return typed(new TextProp(), name, String.class, given == null ? "" : String.valueOf(given));
            case "integer":
                return typed(new IntegerProp(), name, Integer.class, given == null ? 0 : f.getInteger("default"));
            case "long":
                return typed(new LongProp(), name, Long.class, given == null ? 0L : f.getLong("default"));
            case "decimal":
                return typed(new DecimalProp(), name, BigDecimal.class, given == null ? BigDecimal.ZERO : f.getBigDecimal("default"));
            case "amount":
                AmountProp amount = typed(new AmountProp(), name, BigDecimal.class,
                        given == null ? BigDecimal.ZERO : f.getBigDecimal("default"));
                if (f.getString("currency") != null) {
                    amount.setControlPropName(f.getString("currency"));
                }
                return amount;
            case "boolean":
                return typed(new BooleanProp(), name, Boolean.class, given == null ? Boolean.FALSE : f.getBoolean("default"));
            case "date":
                return typed(new DateProp(), name, java.util.Date.class, null);
            case "datetime":
                return typed(new DateTimeProp(), name, java.util.Date.class, null);
            case "basedataprop":
                BasedataPropFieldProp shown = typed(new BasedataPropFieldProp(), name, Object.class, null);
                shown.setRefBaseProp(f.getString("base"));
                shown.setRefProp(f.getString("prop"));
                return shown;
            case "combo":
            case "billstatus":
                ComboProp combo = typed("combo".equals(kind) ? new ComboProp() : new BillStatusProp(), name, String.class,
                        given == null ? "" : String.valueOf(given));
                combo.setDefValue(given);
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject declared = f.getJSONObject("items") == null ? new JSONObject() : f.getJSONObject("items");
                for (Map.Entry<String, Object> item : declared.entrySet()) {
                    items.add(new ValueMapItem(null, item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                }
                combo.setComboItems(items);
                return combo;
            default:
                throw new IllegalArgumentException("field " + name + ": unknown kind " + kind);
        }
    }

    private static <T extends FieldProp> T typed(T prop, String name, Class<?> type, Object defaultValue) {
        prop.declare(name, type, defaultValue);
        return prop;
    }
}
