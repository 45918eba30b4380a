/*
 * Saves trip standards and registers TripStandardSaveValidator. For vehicle standards, it also
 * adds an inline validator that turns the imported comma-separated cabin names in cabinstr into
 * cabin codes in the cabin field. Bills that already have seat rows skip that conversion. When the
 * transaction begins, each bill's reimbursement level names are joined into one display string of
 * at most 100 characters. The three cabin maps are built on every call from localized resource
 * strings, so a name only matches in the current language.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.validator.TripStandardSaveValidator;

import org.apache.commons.lang.StringUtils;

public class TripStandardSaveOp extends AbstractOperationServicePlugIn {
    
    /**
     * Maps localized air cabin names from imported data to cabin codes. The keys are loaded again
     * for each conversion, in the current language.
     */
    private static Map<String,String> buildAirCabinMap() {
        // Collectors.toMap throws when two keys are equal, so two cabin names that localize to the
        // same text would make the build fail; the result is an unmodifiable map.
        return Collections.unmodifiableMap(
                    Stream.of(new String[][] { 
                        {ResManager.loadKDString("头等舱", "TripStandardSaveOp_0", "fi-er-opplugin", new Object[0]),"10"},
                        {ResManager.loadKDString("商务舱", "TripStandardSaveOp_1", "fi-er-opplugin", new Object[0]),"20"},
                        {ResManager.loadKDString("经济舱", "TripStandardSaveOp_2", "fi-er-opplugin", new Object[0]),"30"}
                    }).collect(Collectors.toMap(i->i[0], i->i[1])));
    }
    
    /**
     * Train seat names map to codes "00" and "11" through "20"; e.g. the localized second-class
     * seat name yields "13".
     */
    private static Map<String,String> buildTrainCabinMap() {
        return Collections.unmodifiableMap(
                    Stream.of(new String[][] { 
                        {ResManager.loadKDString("特等座", "TripStandardSaveOp_3", "fi-er-opplugin", new Object[0]),"00"},
                        {ResManager.loadKDString("商务座", "TripStandardSaveOp_4", "fi-er-opplugin", new Object[0]),"11"},
                        {ResManager.loadKDString("一等座", "TripStandardSaveOp_5", "fi-er-opplugin", new Object[0]),"12"},
                        {ResManager.loadKDString("二等座", "TripStandardSaveOp_6", "fi-er-opplugin", new Object[0]),"13"},
                        {ResManager.loadKDString("动卧", "TripStandardSaveOp_7", "fi-er-opplugin", new Object[0]),"14"},
                        {ResManager.loadKDString("高级软卧", "TripStandardSaveOp_8", "fi-er-opplugin", new Object[0]),"15"},
                        {ResManager.loadKDString("软卧", "TripStandardSaveOp_9", "fi-er-opplugin", new Object[0]),"16"},
                        {ResManager.loadKDString("硬卧", "TripStandardSaveOp_10", "fi-er-opplugin", new Object[0]),"17"},
                        {ResManager.loadKDString("软座", "TripStandardSaveOp_11", "fi-er-opplugin", new Object[0]),"18"},
                        {ResManager.loadKDString("硬座", "TripStandardSaveOp_12", "fi-er-opplugin", new Object[0]),"19"},
                        {ResManager.loadKDString("无座", "TripStandardSaveOp_13", "fi-er-opplugin", new Object[0]),"20"}
                    }).collect(Collectors.toMap(i->i[0], i->i[1])));
    }
    
    /**
     * Ship cabin names map to codes "21" through "27", and the same duplicate-key rule as the
     * other maps applies.
     */
    private static Map<String,String> buildShipCabinMap() {
        return Collections.unmodifiableMap(
                    Stream.of(new String[][] { 
                        {ResManager.loadKDString("特等舱", "TripStandardSaveOp_14", "fi-er-opplugin", new Object[0]),"21"},
                        {ResManager.loadKDString("一等舱", "TripStandardSaveOp_15", "fi-er-opplugin", new Object[0]),"22"},
                        {ResManager.loadKDString("二等舱", "TripStandardSaveOp_16", "fi-er-opplugin", new Object[0]),"23"},
                        {ResManager.loadKDString("三等舱", "TripStandardSaveOp_17", "fi-er-opplugin", new Object[0]),"24"},
                        {ResManager.loadKDString("四等舱", "TripStandardSaveOp_18", "fi-er-opplugin", new Object[0]),"25"},
                        {ResManager.loadKDString("五等舱", "TripStandardSaveOp_19", "fi-er-opplugin", new Object[0]),"26"},
                        {ResManager.loadKDString("坐席", "TripStandardSaveOp_20", "fi-er-opplugin", new Object[0]),"27"}
                    }).collect(Collectors.toMap(i->i[0], i->i[1])));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TripStandardSaveValidator());
        
        // Only the first entity's type is checked, so the whole batch is treated alike, and
        // element zero must exist.
        if("er_tripstandard_vehicle".equals(e.getDataEntities()[0].getDataEntityType().getName())){
            // This validator only converts data. It adds no error messages, and it does not use
            // the result of handleImportData, so a name that cannot be converted just leaves the
            // cabin field as it was.
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                        // The qualified this lets the anonymous validator call the enclosing
                        // plugin's private method.
                        TripStandardSaveOp.this.handleImportData(dataEntity.getDataEntity());
                    }
                }
            });
        }
      }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
          for(DynamicObject dataEntity:dataEntities){
                  //汇总报销级别名称
                  handleReimburseLevel(dataEntity);
          }
    }

    /**
     * Joins the current-locale names of the referenced reimbursement levels with commas; a null or
     * empty collection stores an empty string.
     */
    private void handleReimburseLevel(DynamicObject dataEntity) {
        DynamicObjectCollection reimburselevelColl = (DynamicObjectCollection) dataEntity.get("reimburselevel");
        List<String> tmpNames = new ArrayList<>();
        if(reimburselevelColl != null&& reimburselevelColl.size()>0){
            for(DynamicObject reimburselevel:reimburselevelColl){
                DynamicObject reimburselevelObject = reimburselevel.getDynamicObject("fbasedataid");
                tmpNames.add(reimburselevelObject.getLocaleString("name").getLocaleValue());
            }
        }

        String reimlevelStr = StringUtils.join(tmpNames,",");
        // Longer strings are cut to 97 characters plus "...", so the stored value never exceeds
        // 100; e.g. a 120-character join becomes 100, while exactly 100 is kept whole.
        if(reimlevelStr.length()>100){
            reimlevelStr = reimlevelStr.substring(0,97);
            reimlevelStr += "...";
        }
        dataEntity.set("reimburselevelstr",reimlevelStr);
    }



    /**
     * 将导入的舱位名称转换为舱位编码
     * @param dataEntity
     * @return 是否成功
     */
    private boolean handleImportData(DynamicObject dataEntity){
        // Bills that already carry seat rows keep their cabin as is and count as converted.
        if(dataEntity.getDynamicObjectCollection("seats").size() > 0){
            return true;
        }
        Map<String,String> cabinMap;
        //标准类型
        String standardType = dataEntity.getString("standardtype");
        //舱位编码
        StringBuilder cabin = new StringBuilder();
        //舱位去重
        Set<String> cabinSet = Arrays.stream(dataEntity.getString("cabinstr").split(","))
                        .collect(Collectors.toSet());
        // Picks the map for the standard type; any other type returns false without touching the
        // cabin field.
        switch(standardType){
            case "air":
                cabinMap = buildAirCabinMap();
                break;
            case "train":
                cabinMap = buildTrainCabinMap();
                break;
            case "ship":
                cabinMap = buildShipCabinMap();
                break;
            default:
                return false;
        }
        //生成舱位编码
        for (String cabinName : cabinSet) {
            // A single unknown name aborts the whole conversion, leaving the cabin unset even if
            // earlier names matched.
            if(!cabinMap.containsKey(cabinName)){
                return false;
            }
            cabin.append(cabinMap.get(cabinName)).append(",");
        }
        // A trailing comma always exists here: splitting yields at least one name, and an
        // unmatched name has already returned; e.g. first class and economy give "10,30," then
        // "10,30", in set order.
        cabin.deleteCharAt(cabin.lastIndexOf(","));
        //将舱位编码保存为单据舱位
        dataEntity.set("cabin", cabin.toString());
        
        return true;
    }

}
