/*
 * Describes a bill entity's fields so a GPT caller knows which keys it can query on. It reads the
 * runtime metadata for the entity number and takes each name in the current request language.
 * Header fields go into "fields", and each entry entity goes into "entrys" with its own field
 * list, keyed as "entryKey.fieldKey". Nested entries inside an entry are skipped, and basedata
 * fields get ".name" appended through getFieldKey. The result is serialized under "billEntity",
 * and failures come back as "errorMsg".
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetMetadataFieldAction implements IGPTAction {
	private static final Log logger = LogFactory.getLog(CosmicGetMetadataFieldAction.class);
	private static final String GetMetadataFieldAction = "getMetadataFieldAction";

	 public  Map<String, String> invokeAction(String action, Map<String, String> params) {
		 logger.info("getMetadataFieldAction action:{},params:{}",action,params);
		 Map<String, String> result = new HashMap<>(16);
		 if (GetMetadataFieldAction.equals(action)) {
			 try {
				 // Unlike the other two actions, the entity number is read straight from params,
				 // not from a "query_param" JSON.
				 String entity = params.get("entity");
				 if (StringUtils.isEmpty(entity)) {
					 result.put("errorMsg", ResManager.loadKDString("请指明单据类型：例如出差申请单。", "ER-P-433004", "fi-er-business"));
					 return result;
				 }
				 // The entity number is resolved to its metadata id first, because readRuntimeMeta
				 // is looked up by id.
				 EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Entity), MetaCategory.Entity);
				 Lang lang = RequestContext.get().getLang();
				 MainEntity rootEntity = meta.getRootEntity();
				 Map<String,Object> entityDic = new HashMap<>(4);
				 // Names are localized maps, read with the current request language's enum name as
				 // the key.
				 entityDic.put("name",rootEntity.getName().get(lang.name()));
				 entityDic.put("key",rootEntity.getKey());
				 List<Map<String,Object>> fields = new ArrayList<>(4);
				 List<Map<String,Object>> entrys = new ArrayList<>(5) ;
				 for(EntityItem item:rootEntity.getItems()){
					 if(item instanceof EntryEntity) {
						 Map<String,Object> entryDic = new HashMap<>(4);
						 entryDic.put("name", item.getName().get(lang.name()));
						 entryDic.put("key", item.getKey());
						 List<Map<String,Object>> entryFields = new ArrayList<>(4);
						 for (EntityItem entryItem: ((EntryEntity) item).getItems()) {
							 // Only one level of entries is described; any entry nested inside
							 // this one is left out.
							 if(entryItem instanceof EntryEntity) {
								 continue;
							 }
							 Map<String,Object> entryField = new HashMap<>(4);
							 entryField.put("name", entryItem.getName().get(lang.name()));
							 // For example, a basedata field "currency" inside entry
							 // "expenseentry" is keyed "expenseentry.currency.name".
							 entryField.put("key", item.getKey()+"."+getFieldKey(entryItem));
							 entryFields.add(entryField);
						 }
						entryDic.put("entryFields",entryFields);
						 entrys.add(entryDic);
					 }else{
						 Map<String,Object> field = new HashMap<>(4);
						 field.put("name",item.getName().get(lang.name()));
						 field.put("key",getFieldKey(item));
						 fields.add(field);
					 }
				 }

				 entityDic.put( "fields", fields);
				 entityDic.put( "entrys", entrys);
				 String dictionary = SerializationUtils.toJsonString(entityDic);
				 logger.info( "getMetadataFieldAction process_msg:{}", dictionary);
				 result.put( "billEntity", dictionary);
				 return result;
			 } catch (Exception e) {
				 logger.error("errorMsg", e);
				 result.put("errorMsg", e.getMessage());
				 return result;
			 }
         }
		 return result;
	 }

    /**
     * Appends ".name" to basedata field keys so the caller filters on the referenced record's name
     * rather than its id; all other fields keep their plain key.
     */
    private String getFieldKey(AbstractElement field) {
        String fieldKey = field.getKey();
        if(field instanceof BasedataField){
            fieldKey+=".name";
        }
        return fieldKey;
    }
}
