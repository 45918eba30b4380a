/*
 * Builds a one-field batch edit dialog for the entity named by the 'entityId' custom parameter.
 * The entity and form runtime metadata for that entity are read once and cached. Each form field
 * that maps to an entity field is copied under a key with the '_edit' suffix, registered as a
 * non-persisted property on a cloned entity type, and turned into a hidden control. The
 * 'combofield' dropdown lists these copies, and picking one shows its control and hides the one
 * picked before. On OK, the business key, the value, the display texts and the paired entity id go
 * back to the parent view, which then closes.
 */
package kd.fi.er.formplugin.trip.order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.trip.util.PropertyFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Framework hooks share the work: getEntityType registers the properties, loadCustomControlMetas
 * and beforeBindData create controls, onGetControl supplies each _edit editor, afterBindData fills
 * the dropdown, and propertyChanged, beforeClick and click handle selection and return.
 */
public class BatchEditNewPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BatchEditNewPlugin.class);

    /**
     * Cache keyed by entity id, holding the entity metadata and every FieldAp found in the form
     * metadata; getMetaItems fills it and nothing here removes entries.
     */
    private static final Map<String, Tuple<EntityMetadata, List<FieldAp>>> FIELDAP_CACHE_MAP = new ConcurrentHashMap<>(16);

    /**
     * Per-entity list of (suffixed key, copied FieldAp) pairs; loadCustomControlMetas,
     * beforeBindData and setTuplesCache all store with putIfAbsent, so whichever stores first
     * wins.
     */
    private static final Map<String, List<Tuple<String, FieldAp>>> PROP_CACHE_MAP = new ConcurrentHashMap<>(16);

    /**
     * Maps an original FieldAp key to its suffixed key, e.g. 'remark' to 'remark_edit'; keys are
     * not grouped by entity, and putIfAbsent keeps the first mapping.
     */
    private static final Map<String, String> newAndOldPropsMap = new ConcurrentHashMap<>(16);

    /**
     * Appended to each copied key so edit properties and controls do not clash with business
     * fields; it is stripped again with replace, which removes every occurrence, before the
     * business property is looked up.
     */
    private static final String EDIT_SUFFIX = "_edit";

    //非编辑业务字段
    private static final List<String> NOT_AUTO_CREATE_FIELDS = Arrays.asList(
            "auditdate",
            "createtime",
            "modifier",
            "modifytime",
            "creator",
            "auditor",
            "formid",
            "accountid",
            "billstatus"
            );

    /**
     * Reads the target entity id from the custom parameters; a missing value gives an empty
     * string, which every cache and metadata lookup then uses as its key.
     */
    private String getEntityId(FormShowParameter formShowParameter) {
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        return customParams.get("entityId") == null ? "" : customParams.get("entityId").toString();
    }

    /**
     * Returns the entity metadata and all FieldAp items of the entity's form metadata, reading
     * both by the entity type's name and caching the pair per entity id.
     */
    private Tuple<EntityMetadata, List<FieldAp>> getMetaItems(String entityId) {
        // 单据聚合元数据
        if (FIELDAP_CACHE_MAP.containsKey(entityId)) {
            return FIELDAP_CACHE_MAP.get(entityId);
        }
        // The entity type name serves as the metadata number for both the entity lookup and the
        // form lookup.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        EntityMetadata taskMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        // 单据标签元数据
        FormMetadata taskFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        // Only FieldAp items are kept, so containers and other layout items are never copied into
        // edit controls.
        List<FieldAp> fieldApList = taskFormMeta.getItems().stream()
                .filter(item -> item instanceof FieldAp)
                .map(item -> (FieldAp) item)
                .collect(Collectors.toList());
        Tuple<EntityMetadata, List<FieldAp>> tuple = Tuple.create(taskMeta, fieldApList);
        // putIfAbsent keeps an entry another call stored first, but this call still returns its
        // own tuple.
        FIELDAP_CACHE_MAP.putIfAbsent(entityId, tuple);
        return tuple;
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button needs a click listener; the dropdown reacts through propertyChanged.
        super.addClickListeners("btnok");
    }

    /**
     * 根据单据配置的标签页配置数据，动态创建界面字段
    */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

        logger.info("loadCustomControlMetas..........");
        // The event source is the show parameter, so the entity id comes from its custom
        // parameters.
        FormShowParameter source = (FormShowParameter) e.getSource();
        String entityId = getEntityId(source);
        Tuple<EntityMetadata, List<FieldAp>> metaItems = getMetaItems(entityId);
        EntityMetadata entityMetadata = metaItems.item1;
        List<Tuple<String, FieldAp>> filedApList = new ArrayList<>(16);
        // Form items whose field id has no field in the entity metadata are skipped, so only bound
        // fields get an _edit control.
        metaItems.item2.forEach(fieldAp -> {
            String fieldId = fieldAp.getFieldId();
            Field<?> field = entityMetadata.getFieldById(fieldId);
            if (field == null) return;
            //fieldAp进行复制
            FieldAp newFieldAp = getNewFieldAp(fieldAp, field);
            // 生成控件
            List<Map<String, Object>> customItems = e.getItems();
            // Adding the control meta to the event items makes the dynamic control known before
            // binding; the copy is then remembered under its suffixed key.
            customItems.add(newFieldAp.createControl());
            //过程缓存前端控件
            filedApList.add(Tuple.create(newFieldAp.getField().getKey(), newFieldAp));
        });

        //包含"_edit"的一组控件信息-> fieldap#createControl()
        PROP_CACHE_MAP.putIfAbsent(entityId, filedApList);
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The _edit properties are registered on a clone of the original type, and the clone
            // is set as the model's entity type so the model can hold values for the dynamic
            // controls.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp);
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 注册动态属性
     *
     */
    private void registDynamicProps(MainEntityType newMainType) {
        String entityId = getEntityId(this.getView().getFormShowParameter());
        // The original type from the metadata service supplies the business properties that each
        // _edit property copies.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        List<String> props = new ArrayList<>(16);
        // When the cache is cold, names come straight from every FieldAp key, including items
        // whose field is missing, and the cache is built afterwards; otherwise the cached suffixed
        // keys are used.
        if (PROP_CACHE_MAP.get(entityId) == null) {
            Tuple<EntityMetadata, List<FieldAp>> metaItems = getMetaItems(entityId);
            List<String> finalProps = props;
            metaItems.item2.forEach(fieldAp -> finalProps.add(fieldAp.getKey() + EDIT_SUFFIX));
            setTuplesCache(entityId);
        } else {
            props = PROP_CACHE_MAP.get(entityId).stream().map(tuple -> tuple.item1).collect(Collectors.toList());
        }
        //注册简单属性和基础资料属性
        for (String prop : props) {
            //业务字段名
            String bizProp = prop.endsWith(EDIT_SUFFIX) ? prop.replace(EDIT_SUFFIX, "") : prop;
            // Names without a business property are skipped, for example an _edit key built for a
            // form item that has no entity property.
            DynamicProperty property = dataEntityType.getProperty(bizProp);
            if (property == null) continue;
            // Simple properties are copied through the factory and marked db-ignored with an empty
            // alias, so the copy is not mapped to a table column.
            if (property instanceof DynamicSimpleProperty) {
                DynamicSimpleProperty simpleProperty = (DynamicSimpleProperty) property;
                DynamicSimpleProperty dynamicSimpleProperty = PropertyFactory.createDynamicSimpleProperty(simpleProperty);
                dynamicSimpleProperty.setDbIgnore(true);
                dynamicSimpleProperty.setName(prop);
                dynamicSimpleProperty.setAlias("");
                dynamicSimpleProperty.setDisplayName(property.getDisplayName());
                dynamicSimpleProperty.setPrimaryKey(simpleProperty.isPrimaryKey());
                newMainType.registerSimpleProperty(dynamicSimpleProperty);
            } else if (property instanceof DynamicComplexProperty && property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                BasedataProp newBasedataProp = new BasedataProp();
                newBasedataProp.setDbIgnore(true);
                newBasedataProp.setName(prop);
                newBasedataProp.setBaseEntityId(basedataProp.getBaseEntityId());
                newBasedataProp.setDisplayProp(basedataProp.getDisplayProp());
                newBasedataProp.setDisplayName(basedataProp.getDisplayName());
                newBasedataProp.setEditSearchProp(basedataProp.getEditSearchProp());
                newBasedataProp.setComplexType(basedataProp.getComplexType());
                DynamicSimpleProperty refIDProp = newBasedataProp.createRefIDProp();
                //对接前端默认数据格式fieldxx_edit_id
                refIDProp.setName(newBasedataProp.getName() + "_id");
                refIDProp.setDbIgnore(true);
                newBasedataProp.setRefIdProp(refIDProp);
                //将id属性名缓存
                newBasedataProp.setRefIdPropName(newBasedataProp.getName() + "_id");
                // Both the complex property and its id property are registered, so for
                // 'supplier_edit' the model holds 'supplier_edit' and 'supplier_edit_id'.
                newMainType.registerComplexProperty(newBasedataProp);
                newMainType.addProperty(refIDProp);
            }
        }
    }

    public void onGetControl(OnGetControlArgs e) {
        logger.info("onGetControl.......");
        String key = e.getKey();
        // Empty keys and the dropdown itself keep the framework's default control.
        if (StringUtils.isEmpty(key) || "combofield".equalsIgnoreCase(key)) { return; }
        String entityId = getEntityId(this.getView().getFormShowParameter());
        // This hook may run before any list is cached, so the list is rebuilt from metadata when
        // it is missing.
        List<Tuple<String, FieldAp>> tuples = PROP_CACHE_MAP.get(entityId);
        if (tuples == null) {
            logger.info("current entityid  ...{}", entityId);
            tuples = setTuplesCache(entityId);
        }
        // Keys are matched case-insensitively against the suffixed keys; controls not in the list,
        // such as the OK button, keep their default.
        Optional<Tuple<String, FieldAp>> first = tuples.stream().filter(tuple -> key.equalsIgnoreCase(tuple.item1)).findFirst();
        if (first.isPresent()) {
            Tuple<String, FieldAp> tuple = first.get();
            if (tuple.item2.getField() == null) { return; }
            FieldEdit fieldEdit = tuple.item2.getField().buildServerEditor();
            // For basedata fields a new single-select BasedataEdit is built that copies only the
            // key, display prop, search prop and id of the generated editor, and is bound to this
            // view.
            if (fieldEdit instanceof BasedataEdit) {
                BasedataEdit basedataEdit = new BasedataEdit();
                basedataEdit.setF7MultipleSelect(false);
                basedataEdit.setView(this.getView());
                basedataEdit.setKey(fieldEdit.getFieldKey());
                basedataEdit.setDisplayProp(((BasedataEdit) fieldEdit).getDisplayProp());
                basedataEdit.setEditSearchProp(((BasedataEdit) fieldEdit).getEditSearchProp());
                basedataEdit.setId(fieldEdit.getId());
                e.setControl(basedataEdit);
            } else {
                //与前端cache数据一致。
                fieldEdit.setKey(fieldEdit.getFieldKey());
                // Other editors are used as built, rekeyed to their field key so the control key
                // matches the _edit property.
                fieldEdit.setView(this.getView());
                e.setControl(fieldEdit);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        logger.info("beforeBindData...........");
        String entityId = getEntityId(this.getView().getFormShowParameter());
        Tuple<EntityMetadata, List<FieldAp>> metaItems = getMetaItems(entityId);
        //entity
        EntityMetadata entityMetadata = metaItems.item1;
        //布局页签
        Container container = this.getControl("contentpanel");
        // propName collects each generated key so all new controls can be hidden together after
        // they are added.
        List<String> propName = new ArrayList<>(16);
        List<Tuple<String, FieldAp>> filedApList = new ArrayList<>(16);
        metaItems.item2.forEach(fieldAp -> {
            String fieldId = fieldAp.getFieldId();
            Field<?> field = entityMetadata.getFieldById(fieldId);
            if (field == null) return;
            //fieldAp进行复制
            FieldAp newFieldAp = getNewFieldAp(fieldAp, field);
            // 生成控件
            List<Map<String, Object>> items = new ArrayList<>();
            Map<String, Object> control = newFieldAp.createControl();
            control.put("vi", "1");
            items.add(control);
            // Each control meta is added to the 'contentpanel' container one at a time.
            container.addControls(items);
            propName.add(newFieldAp.getField().getKey());
            filedApList.add(Tuple.create(newFieldAp.getField().getKey(), newFieldAp));
        });
        // The control index is rebuilt once after all additions so the view can resolve the new
        // keys; every new control is then hidden until the dropdown picks it.
        this.getView().createControlIndex(container.getItems());
        this.getView().setVisible(Boolean.FALSE, propName.toArray(new String[0]));
        // If loadCustomControlMetas already stored a list for this entity, this one is dropped.
        PROP_CACHE_MAP.putIfAbsent(entityId, filedApList);
    }

    /**
     * 构造新的fieldap，用于完成动态注册、自动生成界面控件。
     */
    private static FieldAp getNewFieldAp(FieldAp fieldAp, Field<?> field) {
        // The new FieldAp uses the suffixed key as both key and id and keeps the original caption;
        // the passed field object itself is rekeyed and attached, so callers see that field
        // carrying the suffixed key and id afterwards.
        FieldAp newFieldAp = new FieldAp();
          //key增加_edit属性
          newAndOldPropsMap.putIfAbsent(fieldAp.getKey(), fieldAp.getKey() + EDIT_SUFFIX);
            newFieldAp.setKey(newAndOldPropsMap.get(fieldAp.getKey()));
              newFieldAp.setId(newAndOldPropsMap.get(fieldAp.getKey()));
              newFieldAp.setName(fieldAp.getName());
              //初始化基础字段控件（用于加载生成界面编辑控件）
            field.setKey(newAndOldPropsMap.get(fieldAp.getKey()));
            field.setId(newAndOldPropsMap.get(fieldAp.getKey()));
            newFieldAp.setField(field);
        return newFieldAp;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Builds the dropdown options from the cached copies, one for each field that still exists
        // on the original entity type.
        List<ComboItem> comboItems = new ArrayList<>(16);
        String entityId = getEntityId(this.getView().getFormShowParameter());
        //获取缓存的字段信息
        List<Tuple<String, FieldAp>> metaItems = PROP_CACHE_MAP.get(entityId);
        if (metaItems == null) {
            metaItems = setTuplesCache(entityId);
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        List<String> notAutoCreateFields = NOT_AUTO_CREATE_FIELDS;
        for (Tuple<String, FieldAp> tuple : metaItems) {
            FieldAp fieldAp = tuple.item2;
            if (fieldAp != null) {
                //去掉 _edit
                String finalKey = fieldAp.getKey().endsWith(EDIT_SUFFIX) ? fieldAp.getKey().replace(EDIT_SUFFIX, "") : fieldAp.getKey();
                // Audit, creator, status and similar system fields are left out of the choices by
                // their stripped key, though their controls still exist.
                if (notAutoCreateFields.contains(finalKey)) continue;
                // Example: 'remark_edit' becomes an item with value 'remark_edit' and the field's
                // caption if the original type has 'remark'.
                if (dataEntityType.getProperty(finalKey) != null) {
                    ComboItem comboItem = new ComboItem();
                    //名称
                    comboItem.setCaption(fieldAp.getName());
                    //value
                    comboItem.setValue(fieldAp.getKey());
                    comboItems.add(comboItem);
                }
            }
        }
        // The items replace the dropdown's options each time data is bound.
        ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, and null values become empty strings.
        String newValue = changeSet[0].getNewValue() == null ? "" : changeSet[0].getNewValue().toString();
        String oldValue = changeSet[0].getOldValue() == null ? "" : changeSet[0].getOldValue().toString();
        // Only a non-empty new selection in the dropdown swaps the visible edit control.
        if (StringUtils.isNotEmpty(newValue) && "combofield".equalsIgnoreCase(e.getProperty().getName())) {
            String entityId = getEntityId(this.getView().getFormShowParameter());
            List<Tuple<String, FieldAp>> tuples = PROP_CACHE_MAP.get(entityId);
            if (tuples == null) {
                // With a cold cache the choice is checked against the suffixed FieldAp keys, and
                // the cache is then built for later events.
                Tuple<EntityMetadata, List<FieldAp>> metaItems = getMetaItems(entityId);
                List<String> finalProps = new ArrayList<>(16);
                metaItems.item2.forEach(fieldAp -> finalProps.add(fieldAp.getKey() + EDIT_SUFFIX));
                //控件是否存在
                Optional<String> isNullFirst = finalProps.stream().filter(newValue::equalsIgnoreCase).findFirst();
                if (isNullFirst.isPresent()) {
                    // Example: changing from 'amount_edit' to 'remark_edit' shows remark_edit and
                    // hides amount_edit.
                    this.getView().setVisible(Boolean.TRUE, newValue);
                    this.getView().setVisible(Boolean.FALSE, oldValue);
                }
                setTuplesCache(entityId);
            } else {
                Optional<Tuple<String, FieldAp>> first = tuples.stream().filter(tuple -> newValue.equalsIgnoreCase(tuple.item1)).findFirst();
                if (first.isPresent()) {
                    this.getView().setVisible(Boolean.TRUE, newValue);
                    this.getView().setVisible(Boolean.FALSE, oldValue);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        Map<String, Object> returnParam = new HashMap<String, Object>();
        switch (key) {
            // 确定
            case "btnok":
                // 获取选择的字段
                Object combofield = model.getValue("combofield");
                // beforeClick cancels OK when the dropdown or the chosen field is empty; if
                // combofield were still null here, an empty map would be returned and the dialog
                // closed.
                if (!Objects.isNull(combofield)) {
                    String prop = combofield.toString();
                    // 事件需要参数实体属性的值
                    Object value = this.getModel().getValue(prop);
                    // Date values are also sent as a formatted string in 'dateStr', next to the
                    // raw value.
                    if (value instanceof Date) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s");
                        Date date = (Date) value;
                        String dateStr = format.format(date);
                        returnParam.put("dateStr", dateStr);
                    }
                    Control control = this.getControl(combofield.toString());
                    // The returned 'key' is the business property, e.g. 'remark' for
                    // 'remark_edit', while 'value' holds the value of the _edit property.
                    String newProp = combofield.toString().endsWith(EDIT_SUFFIX) ? combofield.toString().replace(EDIT_SUFFIX, "") : combofield.toString();
                    returnParam.put("key", newProp);
                    returnParam.put("value", value);
                    returnParam.put("entityId", getEntityId(this.getView().getFormShowParameter()));
                    // The paired checking or source bill id is sent as 'relatedEntityId'.
                    returnParam.put("relatedEntityId", returnRelatedEntityId());
                    // 返回选择的字段名
                    returnParam.put(newProp,
                            model.getDataEntityType().getProperty(combofield.toString()).getDisplayName().getLocaleValue());
                    // For dropdown fields, the caption of the current value goes to
                    // 'afterLocaleName' and the full value-to-caption map goes to
                    // 'combofieldList'.
                    if (control instanceof ComboEdit) {
                        DynamicObject dataEntity = this.getModel().getDataEntity();
                        Object propValue = dataEntity.get(prop);
                        MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
                        DataEntityPropertyCollection properties = dataEntityType.getProperties();
                        ComboProp comboUnitProp = (ComboProp) properties.get(prop);
                        String unitName = comboUnitProp.getItemByName(propValue.toString());
                        returnParam.put("afterLocaleName", unitName);//下拉控件显示多语文本
                        List<ValueMapItem> comboItems = comboUnitProp.getComboItems();
                        Map<String, String> keyValueMap = new HashMap<>(comboItems.size());
                        //添加控件多语文本map
                        comboItems.forEach(k -> keyValueMap.put(k.getValue(), k.getName().getLocaleValue()));
                        returnParam.put("combofieldList", keyValueMap);
                    } else if (control instanceof BasedataEdit) {
                        assert value instanceof DynamicObject;
                        DynamicObject dynamicObject = (DynamicObject) value;
                        String name = dynamicObject.getLocaleString("name").getLocaleValue();
                        String numberOrPk = "";
                        if(dynamicObject.containsProperty("number")) {
                            numberOrPk = dynamicObject.get("number") + "";
                        } else {
                            numberOrPk = ErCommonUtils.getPk(dynamicObject) + "";
                        }
                        //基础资料单据编号和基础名称
                        returnParam.put("afterLocaleName", "(" + numberOrPk + ")" + name);
                    }
                }
                // The result map goes to the parent view and the dialog closes.
                this.getView().returnDataToParent(returnParam);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Pairs each bill entity with its checking bill entity and back again, e.g. 'er_trainbill'
     * gives 'er_traincheckingbill'; any other id gives an empty string.
     */
    private String returnRelatedEntityId() {
        String relatedEntityId = "";
        switch (getEntityId(this.getView().getFormShowParameter())) {
            case "er_hotelbill":
                relatedEntityId = "er_hotelcheckingbill";
                break;
            case "er_planebill":
                relatedEntityId = "er_planecheckingbill";
                break;
            case "er_trainbill":
                relatedEntityId = "er_traincheckingbill";
                break;
            case "er_vehiclebill":
                relatedEntityId = "er_vehiclecheckingbill";
                break;
            case "er_mealbill":
                relatedEntityId = "er_mealcheckingbill";
                break;
            case "er_hotelcheckingbill":
                relatedEntityId = "er_hotelbill";
                break;
            case "er_planecheckingbill":
                relatedEntityId = "er_planebill";
                break;
            case "er_traincheckingbill":
                relatedEntityId = "er_trainbill";
                break;
            case "er_vehiclecheckingbill":
                relatedEntityId = "er_vehiclebill";
                break;
            case "er_mealcheckingbill":
                relatedEntityId = "er_mealbill";
                break;
            default:
                break;
        }
        return relatedEntityId;
    }


    /**
     * 点击确定前，校验选择字段及其值是否填写
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 确定
            case "btnok":
                // The dropdown must be filled first; only then is the field it names checked,
                // because the dropdown's value is the property key to validate.
                if (!this.checkRequiredProps("combofield")) {
                    evt.setCancel(true);
                    return;
                }
                Object combofield = this.getModel().getValue("combofield");
                String prop = combofield.toString();
                if (!this.checkRequiredProps(prop)) {
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param prop 填写属性
     * @description 判断选择字段 是否填写
     */
    private Boolean checkRequiredProps(String prop) {
        // A null value, or one that is blank after trimming, counts as missing: '  ' fails while
        // '0' passes.
        IDataModel model = this.getModel();
        Object value = model.getValue(prop);
        IDataEntityProperty property = model.getProperty(prop);
        if (Objects.isNull(value) || StringUtils.isEmpty(value.toString().trim())) {
            String displayNameStr = "";
            try {
                // The display name is fetched reflectively from the property object; if that
                // fails, the tip shows an empty name.
                LocaleString displayName = (LocaleString) property.getClass().getMethod("getDisplayName").invoke(property);
                displayNameStr = displayName.getLocaleValue();
            } catch (Exception e) {
                logger.error("获取text名报错:", e);
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "BatchEditPlugin_0", "fi-er-formplugin", new Object[0]), displayNameStr));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 构造并缓存实体的编辑字段信息。
     */
    private synchronized List<Tuple<String, FieldAp>> setTuplesCache(String entityId) {
        // Returns any list another hook already stored; otherwise it rebuilds the copies the same
        // way loadCustomControlMetas does, but creates no controls.
        if (PROP_CACHE_MAP.containsKey(entityId)) {
            return PROP_CACHE_MAP.get(entityId);
        }
        Tuple<EntityMetadata, List<FieldAp>> metaItems = getMetaItems(entityId);
        EntityMetadata entityMetadata = metaItems.item1;
        List<Tuple<String, FieldAp>> keyedFieldAps = new ArrayList<>();
        metaItems.item2.forEach(fieldAp -> {
            String fieldId = fieldAp.getFieldId();
            Field<?> field = entityMetadata.getFieldById(fieldId);
            if (field == null) return;
            FieldAp newFieldAp = getNewFieldAp(fieldAp, field);
            keyedFieldAps.add(Tuple.create(newFieldAp.getField().getKey(), newFieldAp));
        });
        // The pairs are copied into a list sized to fit before caching; putIfAbsent keeps an
        // earlier list, but this call returns its own.
        List<Tuple<String, FieldAp>> tuples = new ArrayList<>(keyedFieldAps.size());
        tuples.addAll(keyedFieldAps);
        PROP_CACHE_MAP.putIfAbsent(entityId, tuples);
        return tuples;

    }
}
