/*
 * Fills the bill header "description" field from a text template stored on the expense item of the
 * first expense or trip entry row. setDiscription returns early unless the view's entity id is one
 * of four bill forms. It then picks the entry collection and expense item based on which
 * properties exist and on billkind, and collects placeholder values (item name, a date or date
 * range, a destination) into a map keyed by localized placeholder tokens. putTripInfoTogether
 * swaps those tokens in the template, and the result is written to the model only when it is
 * non-empty. All members are static and nothing is kept between calls.
 */
package kd.fi.er.formplugin.web;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 在“费用/差旅项目”不为空的情况下，按费用项目的说明模板自动填写单据头的“说明”
 */
public class ErTripReimAutoWriteDescription extends AbstractFormPlugin {
    /**
     * Entity ids of the bill forms this logic serves; for any other form setDiscription returns
     * without touching the model.
     */
    private static final String[] BILL_ENTRY = new String[]{"er_tripreimbursebill", "er_publicreimbursebill", "er_dailyreimbursebill", "er_dailyloanbill"};
    private static final Log logger = LogFactory.getLog(ErTripReimAutoWriteDescription.class);
    // 变量暴露的方法
    public static String getEXP_ITEM_NAME(){
        return ResManager.loadKDString("@费用项目","ErTripReimAutoWriteDescription_0",
                "fi-er-formplugin");
    }

    public static String getDATE(){
        return ResManager.loadKDString("#日期","ErTripReimAutoWriteDescription_1",
                "fi-er-formplugin");
    }

    public static String getLOCAL(){
        return ResManager.loadKDString("$目的地","ErTripReimAutoWriteDescription_2",
                "fi-er-formplugin");
    }

    /**
     * Alternate destination token; putTripInfoTogether fills it with the same value as getLOCAL,
     * but only when the template lacks the getLOCAL token.
     */
    public static String getPLACE(){
        return ResManager.loadKDString("$地点","ErTripReimAutoWriteDescription_5",
                "fi-er-formplugin");
    }

    /**
     * 差旅项目在说明中展现快照
     * @param view 表单视图
     */
    @SdkDeprecated
    public static void setDiscription(IFormView view){

        String entryId = view.getEntityId();
        if(!Arrays.asList(BILL_ENTRY).contains(entryId)){
            return;
        }

        IDataModel model = view.getModel();
        DynamicObjectCollection expColl = null;
        //取分录标识 判断分录类型
        DataEntityPropertyCollection dataEntityColl = model.getDataEntityType().getProperties();
        logger.info("expCollection : "+dataEntityColl);
        //分录为差旅分录的时候进入
        if(dataEntityColl.containsKey("tripentry")){
            expColl = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        } else if(dataEntityColl.containsKey("expenseentryentity")){
            //分录为费用明细的时候进入
            expColl = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        } else {
            logger.info("tripentry和expenseentryentity属性未找到");
            return;
        }

        // Defaults to "0" when the bill has no billkind property, so such bills take the per-row
        // date and destination branches below.
        String billKind = "0";
        if(dataEntityColl.containsKey("billkind")){
            billKind =  model.getDataEntity(true).getString("billkind");
        }

        if(expColl.size() <=0){
            logger.info("费用/差旅明细分录为空");
            return;
        }
        // Only the first row feeds the description; later rows never change it.
        DynamicObject expInfo = expColl.get(0);
        //获取费用分录信息，取费用项目字段
        DataEntityPropertyCollection expProperColl = expInfo.getDataEntityType().getProperties();

        DynamicObject expenseItemInfo = null;
        // If the row has tripexpenseitem but the header has no billkind, expenseItemInfo stays
        // null and the method returns at the null check below. With billkind "1" the header's
        // headexpenseitem replaces the row's item.
        if(expProperColl.containsKey("tripexpenseitem")){
            if(dataEntityColl.containsKey("billkind")){
                //billkind为1时取单据头的费用项目
                if(StringUtils.equals("1",billKind)){
                    expenseItemInfo = model.getDataEntity(true).getDynamicObject("headexpenseitem");
                } else {
                    expenseItemInfo = expInfo.getDynamicObject("tripexpenseitem");
                }
            }

        } else if (expProperColl.containsKey("expenseitem") ){
             expenseItemInfo = expInfo.getDynamicObject("expenseitem");
        } else {
            logger.info("tripexpenseitem和expenseitem属性未找到");
            return;
        }

        if(expenseItemInfo == null){
            logger.info("费用/差旅项目为空");
            return;
        }

        //说明模板占位符与对应取值
        Map<String,String> billInfo = Maps.newHashMap();
        //获取费用项目
        String expItemName = expenseItemInfo.getString("name");
        // The item name is always put, so a name token in the template is always replaced, with
        // null only if the item has no name.
        billInfo.put(getEXP_ITEM_NAME(),expItemName);
        // 日期取自 trip2startdate/trip2enddate、startdate/enddate 或 happendate
        if(StringUtils.equals("1",billKind)){
            if(expProperColl.containsKey("entryentity")){
                DynamicObjectCollection itemEntry = expInfo.getDynamicObjectCollection("entryentity");
                if(!itemEntry.isEmpty()){
                    DynamicObject item = itemEntry.get(0);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date st = item.getDate("trip2startdate");
                    Date et = item.getDate("trip2enddate");
                    if(null != st && null != et){
                        String start = sdf.format(st);
                        String end = sdf.format(et);
                        // Both dates are formatted as yyyy-MM-dd and joined through the localized
                        // "%1$s至%2$s" pattern, so the template receives a single range string.
                        billInfo.put(getDATE(),String.format(ResManager.loadKDString("%1$s至%2$s","ErTripReimAutoWriteDescription_6",
                                "fi-er-formplugin"), start, end));
                    }else{
                        logger.info("日期为空");
                        // A single space is stored instead of skipping the key, so the date token
                        // is still replaced and does not remain as literal text.
                        billInfo.put(getDATE(), " ");
                    }
                }
            }
        }else{
            if(expProperColl.containsKey("startdate")){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date st = expInfo.getDate("startdate");
                Date et = expInfo.getDate("enddate");
                if(null != st && null != et){
                    String start = sdf.format(st);
                    String end = sdf.format(et);
                    billInfo.put(getDATE(),String.format(ResManager.loadKDString("%1$s至%2$s","ErTripReimAutoWriteDescription_6",
                            "fi-er-formplugin"), start, end));
                }else{
                    logger.info("日期为空");
                    billInfo.put(getDATE(), " ");
                }

            }else if(expProperColl.containsKey("happendate")){
                // happendate is formatted as year and month only, unlike the day-level range used
                // for startdate and enddate.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                Date hd = expInfo.getDate("happendate");
                if(null == hd) {
                    logger.info("日期为空");
                    billInfo.put(getDATE(), " ");
                } else {
                    String happen = sdf.format(hd);
                    billInfo.put(getDATE(), happen);
                }
            }else{
                // No date key is put here, so a date token in the template is left unreplaced.
                logger.info("日期为空");
            }
        }

        // 地点取自 trip2to 或 to
        if(StringUtils.equals("1", billKind)){
            if(expProperColl.containsKey("entryentity")){
                DynamicObjectCollection itemEntry = expInfo.getDynamicObjectCollection("entryentity");
                if(!itemEntry.isEmpty()){
                    DynamicObject item = itemEntry.get(0);
                    DynamicObject to = item.getDynamicObject("trip2to");
                    //先校验to是否有值
                    if(to == null){
                        logger.info("日期为空");
                        billInfo.put(getLOCAL(), " ");
                    } else {
                        //取目的地
                        String local = to.getLocaleString("name").toString();
                        billInfo.put(getLOCAL(), local);
                    }
                }
            }
        }else{
            //有to字段时取目的地
            if(expProperColl.containsKey("to")){
                DynamicObject to = expInfo.getDynamicObject("to");
                if(to == null){
                    logger.info("日期为空");
                    billInfo.put(getLOCAL(), " ");
                }else{
                    //取目的地
                    String local = to.getLocaleString("name").toString();
                    billInfo.put(getLOCAL(), local);
                }
            }
        }

        String reimDisc = expenseItemInfo.getString("reimbursediscription");
        String description = putTripInfoTogether( billInfo, reimDisc);
        // A null or empty result leaves any description already on the bill unchanged.
        if(description != null && !description.isEmpty()){
            view.getModel().setValue("description",description);
        }
    }

    /**
     * 取出差旅描述模板以及具体项目的差旅信息进行组合
     * @param billInfo 单据信息
     * @param reimDisc 差旅描述基本模板
     * @return 组合后的说明，模板为空时返回null
     */
    private static String putTripInfoTogether(Map<String, String> billInfo, String reimDisc) {
        // A missing or empty template yields null, which the caller treats as "do not write".
        if(reimDisc==null || reimDisc.isEmpty()){
            logger.info("come in there one , description is nothing , there 4");
            return null;
        }
        String date = billInfo.get(getDATE());
        if(date != null && reimDisc.contains(getDATE())) {
            // String.replace swaps every occurrence of the token, not just the first.
            reimDisc = reimDisc.replace(getDATE(), date);
        }

        String expItemName = billInfo.get(getEXP_ITEM_NAME());
        if(expItemName != null && reimDisc.contains(getEXP_ITEM_NAME())){
            reimDisc = reimDisc.replace(getEXP_ITEM_NAME(),expItemName);
        }

        String local = billInfo.get(getLOCAL());
        // The destination goes into getLOCAL if present, otherwise into getPLACE. If the template
        // holds both tokens, only getLOCAL is filled and getPLACE stays as written. The else
        // branch clears both tokens when there is no destination value, or when neither token is
        // present (then it changes nothing).
        if(local != null && reimDisc.contains(getLOCAL())) {
            reimDisc = reimDisc.replace(getLOCAL(), local);
        }else if(local != null && reimDisc.contains(getPLACE())) {
            reimDisc = reimDisc.replace(getPLACE(), local);
        }else {
            //目的地为空，则移除地点和目的地占位符
            reimDisc = reimDisc.replace(getPLACE(), "");
            reimDisc = reimDisc.replace(getLOCAL(), "");
            logger.info("local is nothing");
        }
        return reimDisc;
    }
}
