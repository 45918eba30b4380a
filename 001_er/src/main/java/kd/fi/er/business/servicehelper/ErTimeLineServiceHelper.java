/*
 * Builds the travel timeline for one user. It loads the trip request bills where that user is the
 * applier and billstatus is one of E, F, G or I, newest rstartdate first. For each bill it looks
 * up er_timelinedata by destination city, or falls back to fixed defaults, and produces a map with
 * date, slogon, poem, image URLs and cityName. Poems are read once from every er_timelinedata
 * record and one is drawn at random for each configured city.
 */
package kd.fi.er.business.servicehelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErTimeLineServiceHelper {

    private static Log logger = LogFactory.getLog(ErTimeLineServiceHelper.class);

    /**
     * The "name" entry is read as the applier's user ID, so it must be present and parse as a
     * Long. Otherwise Long.valueOf throws before any query runs.
     */
    public static Map getTimeLineInfo(Map<String, Object> paramMap) throws Exception {
        ArrayList<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> resultMap = new HashMap<>();
        Long userID = Long.valueOf(paramMap.get("name").toString());
        IErDao erDao = ErDaoFactory.getInstance("er_tripreqbill");
        //只看行程申请中指定状态的单据
        QFilter[] qFilters = {new QFilter("applier_Id", "=", userID), new QFilter("billstatus", "in", new String[]{"E", "F", "G", "I"})};
        DynamicObject[] dynamicObjects = erDao.query(qFilters,"rstartdate desc");
        // Loads all timeline records with no filter. Null and empty poems are dropped, so a random
        // draw never yields a blank poem.
        DynamicObject[] poemsDo = BusinessDataServiceHelper.load("er_timelinedata","poem", new QFilter[] {});
        List<String> poems= new ArrayList<>();
        int len = poemsDo.length;
        for(int i =0;i<len ; i++){
            String poem = poemsDo[i].getLocaleString("poem").getLocaleValue();
            if(poem!=null && !poem.equals("")){
                poems.add(poem);
            }
        }
        int poemLength = poems.size();
        Random rdm = new SecureRandom();

        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            // The string form of rto is used both as the er_timelinedata lookup key and as the
            // returned cityName.
            String cityName = dynamicObject.get("rto").toString();
            Map<String, Object> singleCity = new HashMap<>();
            Object rstartdate = dynamicObject.get("rstartdate");
            if (rstartdate!=null) {
                // Keeps only the first 19 characters of the start date's string form, which
                // assumes that string is at least 19 characters long.
                singleCity.put("date",rstartdate.toString().substring(0,19));
            }
            QFilter filter =  new QFilter("city", "=", cityName);
            // Runs one query per bill, and only the first matching record is used.
            DynamicObject[] datas = BusinessDataServiceHelper.load("er_timelinedata","url,slogon", new QFilter[] {filter});
            if (datas.length==0){
                singleCity.put("slogon",ResManager.loadKDString("只看风景，不问脚下","ErTimeLineServiceHelper_0",  "fi-er-business",new Object[0]));
                singleCity.put("poem",ResManager.loadKDString("春风十里，不如有你。","ErTimeLineServiceHelper_1",  "fi-er-business",new Object[0]));
                singleCity.put("city",UrlService.getDomainContextUrl()+"/private/timeline/city/default.jpg");
                singleCity.put("cityBg",UrlService.getDomainContextUrl()+"/private/timeline/bgimg/default.png");
            }else {
                singleCity.put("slogon",datas[0].getLocaleString("slogon").getLocaleValue());
                // 未配置诗句时使用默认诗句
                singleCity.put("poem",poemLength > 0 ? poems.get(rdm.nextInt(poemLength)) : ResManager.loadKDString("春风十里，不如有你。","ErTimeLineServiceHelper_1",  "fi-er-business",new Object[0]));
                singleCity.put("city",UrlService.getDomainContextUrl()+"/private/timeline/"+datas[0].getString("url"));
                // replaceAll treats "city" as a regex and replaces every occurrence, so
                // "city/a.jpg" becomes "bgimg/a.jpg". This mirrors the city/ and bgimg/ folders
                // used by the defaults.
                singleCity.put("cityBg",UrlService.getDomainContextUrl()+"/private/timeline/"+datas[0].getString("url").replaceAll("city","bgimg"));
            }
            singleCity.put("cityName",cityName);

            dataList.add(singleCity);
        }

        resultMap.put("data", dataList);
        // Counts bills, not distinct cities, so two trips to the same city count twice.
        resultMap.put("cityCount", dynamicObjects.length);
        logger.info("datamap--" + resultMap);
        return resultMap;
    }

}
