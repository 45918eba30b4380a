/*
 * Keeps a travel request's multi-traveler and project-owner lists in step with the travelers on
 * its trip rows, when the personnel-range option is enabled. Both updates gather traveler ids from
 * every trip row through getPks, load the matching users and rebuild the base-data rows from them.
 * The project-owner update also keeps the existing owners. Two further helpers read a form's
 * runtime controls and test whether a field key exists among them.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

public class TripReqBillUtil {

    /**
     * 差旅申请单 生成多人出差，报销单校验
     * @param dynamicObject
     * @param tripEntrys
     */
    public static void setMultiTravelers(DynamicObject dynamicObject, DynamicObjectCollection tripEntrys){

        // 校验是否启用适用人员范围
        boolean emParameter =  TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if(!emParameter){
            return ;
        }

        //出差行为空则不处理
        if (CollectionUtils.isEmpty(tripEntrys)) {
            return;
        }

        //原始申请的多人出差信息
        DynamicObjectCollection multiTravelers = dynamicObject.getDynamicObjectCollection("multitravelers");
        // The old list is cleared before the users are loaded, so if none of the ids resolve to a
        // user the field is left empty rather than restored.
        multiTravelers.clear();

        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id",
                new QFilter[]{new QFilter("id", "in", getPks(tripEntrys))});

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject user : users) {
            // Each user becomes one new row of the collection's own row type, with fbasedataid
            // pointing at that user.
            DynamicObject bases = new DynamicObject(multiTravelers.getDynamicObjectType());
            bases.set("fbasedataid",user);
            dynamicObjects.add(bases);
        }
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            dynamicObject.set("multitravelers",dynamicObjects);
        }
    }


    public static void synProjectOwer(DynamicObject dynamicObject, DynamicObjectCollection tripEntrys){

        // 校验是否启用适用人员范围
        boolean emParameter =  TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if(!emParameter){
            return ;
        }

        //出差行为空则不处理
        if (CollectionUtils.isEmpty(tripEntrys)) {
            return;
        }

        //原有的projectower信息，与出差人合并
        DynamicObjectCollection projectower = dynamicObject.getDynamicObjectCollection("projectower");

        // Existing owners are added to the id set before the collection is cleared below;
        // reversing these steps would drop them. The set also removes duplicates, so a traveler
        // who is already an owner appears once.
        Set<Object> ids = getPks(tripEntrys);
        projectower.forEach(obj->{
            ids.add(ErCommonUtils.getPk(obj.get("fbasedataid")));
        });

        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id",
                new QFilter[]{new QFilter("id", "in", ids)});

        projectower.clear();
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject user : users) {
            DynamicObject bases = new DynamicObject(projectower.getDynamicObjectType());
            bases.set("fbasedataid",user);
            dynamicObjects.add(bases);
        }
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            dynamicObject.set("projectower",dynamicObjects);
        }
    }

    /**
     * Collects the fbasedataid primary keys of the travelers on every trip row into one set,
     * skipping null rows. A person travelling on several rows is counted once.
     */
    public static Set<Object> getPks(DynamicObjectCollection tripEntrys) {
        Set<Object> ids = new HashSet<>(tripEntrys.size());
        for (DynamicObject tripEntry : tripEntrys) {


            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");

            Set<Long> pks = travelers.stream().filter(Objects::nonNull).map(travel -> ErCommonUtils.getPk(travel.get("fbasedataid"))).collect(Collectors.toSet());


            ids.addAll(pks);
        }
        return ids;
    }


    @SdkDeprecated
    public static List<ControlAp<?>> getMetaItems(String entityId) {
        // Resolves the form metadata through the entity's name and returns all of its controls,
        // field and non-field alike.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        return taskMeta.getItems();
    }

    @SdkDeprecated
    public static Boolean judgeIsExistProp(List<ControlAp<?>> metaItems, String prop) {
        // Only field controls are compared, and the key comparison ignores case, so "BillKind"
        // matches a field keyed billkind.
        for (ControlAp<?> metaItem : metaItems) {
            if (metaItem instanceof FieldAp) {

                if (metaItem.getKey().equalsIgnoreCase(prop)) {

                    return true;

                }
            }
        }
        return false;
    }
}
