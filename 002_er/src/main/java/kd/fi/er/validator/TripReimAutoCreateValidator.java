/*
 * Allows at most one er_tripreim_autocreate record with ctrlstrategy "5", counting the saved
 * records returned for that strategy together with the entities being saved in this batch.
 */
package kd.fi.er.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * @Description 差旅报销自动生单配置中全局共享的数据唯一
 */
public class TripReimAutoCreateValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        // Holds the saved strategy-"5" records keyed by primary key, used both for the count and
        // to recognise entities that are already saved.
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("er_tripreim_autocreate", "id", new QFilter[]{new QFilter("ctrlstrategy" , "=" ,"5")});
        // With nothing saved and fewer than two entities, at most one strategy-"5" record can
        // result, so no count is needed.
        if((cache == null || cache.isEmpty()) && dataEntitys.length < 2){
            return;
        }
        int counts = 0 ;
        if (cache != null){
            counts+= cache.size();
        }
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            String ctrlstrategy = dataEntity.getDataEntity().getString("ctrlstrategy");
            // Only strategy "5" entities are counted, and one already among the saved ones is not
            // counted again, so re-saving the existing record passes.
            if ("5".equals(ctrlstrategy) && (cache == null || !cache.containsKey(ErCommonUtils.getPk(dataEntity.getDataEntity())))){
                counts +=1;
            }
            // For example, with one saved record, a new strategy-"5" entity raises counts to 2 and
            // is rejected. With nothing saved, two new ones in a batch pass the first and reject
            // only the second.
            if("5".equals(ctrlstrategy) && counts > 1){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("只允许存在一个全局共享的数据。", "TripReimAutoCreateValidator_0", "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
