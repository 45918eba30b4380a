/*
 * Classifies a weather description into one of five coarse kinds (sunny, snow, cloudy, rain,
 * rainstorm) by looking it up in fixed lists of English and localized Chinese terms. Each constant
 * builds its list through getTypeList while the enum class initializes, so the localized terms are
 * fetched once, at that moment. getTypeByMain is the lookup: it checks the lists in a set order
 * and falls back to sunny.
 */
package kd.fi.er.business.ai.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant's type equals the string passed to getTypeList, which keeps a kind's key and its
 * term list in step.
 */
public enum WeatherEnum {

    /** 晴天 */
    SUNNY("sunny", getTypeList("sunny")),
    /** 下雪 */
    SNOW("snow", getTypeList("snow")),
    /** 多云 */
    CLOUDY("cloudy", getTypeList("cloudy")),
    /** 雨天 */
    RAIN("rain", getTypeList("rain")),
    /** 暴雨 */
    RAINSTORM("rainstorm", getTypeList("rainstorm"));

    /**
     * Exact descriptions that map to this kind; they are compared with equals, so case and spacing
     * must match.
     */
    private ArrayList<String> main;

    /**
     * Key returned by getTypeByMain for this kind.
     */
    private String type;

    WeatherEnum(String type, ArrayList<String> main) {
        this.type = type;
        this.main = main;
    }

    /**
     * Returns the live list itself, so edits to it change what the lookup recognises.
     */
    public ArrayList<String> getMain() {
        return main;
    }

    /**
     * Enum constants are singletons, so this setter replaces the list for every caller and changes
     * what getTypeByMain recognises.
     */
    public void setMain(ArrayList<String> main) {
        this.main = main;
    }

    public String getType() {
        return type;
    }

    /**
     * Changing type changes what getTypeByMain returns for this kind everywhere.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Checks sunny, rain, snow, cloudy and then rainstorm, and returns the type of the first list
     * holding main. For example, "Light rain" gives rain, while "light rain" or an unknown term
     * such as "Hail" falls through to sunny.
     */
    public static String getTypeByMain(String main) {
        // 默认晴天
        String res = "sunny";
        if (SUNNY.main.contains(main)) {
            res = SUNNY.type;
        } else if (RAIN.main.contains(main)) {
            res = RAIN.type;
        } else if (SNOW.main.contains(main)) {
            res = SNOW.type;
        } else if (CLOUDY.main.contains(main)) {
            res = CLOUDY.type;
        } else if (RAINSTORM.main.contains(main)) {
            res = RAINSTORM.type;
        }
        // Never null, because the sunny default holds when no list matches.
        return res;
    }

    /**
     * Public, so it can also be called later; each call builds a new list and reloads the
     * localized strings.
     */
    public static ArrayList<String> getTypeList(String type) {

        // Each test asks whether the literal contains type, so a fragment also matches. "rain"
        // stops at the rain branch, "rainstorm" only passes the last test, and "storm" selects the
        // rainstorm list.
        ArrayList<String> mainList;

        // 枚举常量初始化时调用，此时常量尚未赋值，故与字面量比较
        if ("sunny".contains(type)) {
            // 晴天列表
            mainList = Lists.newArrayList("Sunny", "Clear", "Fog", "Duststorm", "Dust", "Sand", "Sandstorm", "Dense fog", "Tornado", "Mist", "Heavy dense fog", "Haze",
                    "Moderate haze", "Severe haze", "Hazardous haze", "Heavy fog", "Extra-heavy dense fog",
                    ResManager.loadKDString("晴", "EM-P-736617", "fi-er-business"),
                    ResManager.loadKDString("雾", "EM-P-863517", "fi-er-business"),
                    ResManager.loadKDString("沙尘暴","EM-P-408781", "fi-er-business"),
                    ResManager.loadKDString("浮尘","EM-P-673212", "fi-er-business"),
                    ResManager.loadKDString("扬沙","EM-P-647541", "fi-er-business"),
                    ResManager.loadKDString("强沙尘暴","EM-P-348431", "fi-er-business"),
                    ResManager.loadKDString("浓雾","EM-P-117840", "fi-er-business"),
                    ResManager.loadKDString("龙卷风","EM-P-467356", "fi-er-business"),
                    ResManager.loadKDString("轻雾","EM-P-812408", "fi-er-business"),
                    ResManager.loadKDString("强浓雾","EM-P-065408", "fi-er-business"),
                    ResManager.loadKDString("霾","EM-P-164583", "fi-er-business"),
                    ResManager.loadKDString("中度霾","EM-P-143102", "fi-er-business"),
                    ResManager.loadKDString("重度霾","EM-P-268588", "fi-er-business"),
                    ResManager.loadKDString("严重霾","EM-P-448244", "fi-er-business"),
                    ResManager.loadKDString("大雾","EM-P-777300", "fi-er-business"),
                    ResManager.loadKDString("特强浓雾","EM-P-274010", "fi-er-business"));
        } else if ("rain".contains(type)) {
            // 雨天列表
            mainList = Lists.newArrayList("Shower", "Thundershower", "Thundershower with hail", "Light rain", "Moderate rain", "Heavy rain"
                    , "Ice rain", "Light to moderate rain", "Moderate to heavy rain", "Rain",
                    ResManager.loadKDString("阵雨", "EM-P-321046", "fi-er-business"),
                    ResManager.loadKDString("雷阵雨", "EM-P-182735", "fi-er-business"),
                    ResManager.loadKDString("雷阵雨伴有冰雹", "EM-P-147671", "fi-er-business"),
                    ResManager.loadKDString("小雨", "EM-P-004136", "fi-er-business"),
                    ResManager.loadKDString("中雨", "EM-P-500213", "fi-er-business"),
                    ResManager.loadKDString("大雨", "EM-P-505363", "fi-er-business"),
                    ResManager.loadKDString("冻雨", "EM-P-257506", "fi-er-business"),
                    ResManager.loadKDString("小到中雨", "EM-P-436252", "fi-er-business"),
                    ResManager.loadKDString("中到大雨", "EM-P-244328", "fi-er-business"),
                    ResManager.loadKDString("雨", "EM-P-411557", "fi-er-business"));
        } else if ("snow".contains(type)) {
            // 下雪列表
            mainList = Lists.newArrayList("Sleet", "Snow flurry", "Light snow", "Moderate snow", "Heavy snow", "Snowstorm",
                    "Light to moderate snow", "Moderate to heavy snow", "Heavy snow to snowstorm", "Weak high blow snow", "Snow",
                    ResManager.loadKDString("雨夹雪", "EM-P-820757", "fi-er-business"),
                    ResManager.loadKDString("阵雪", "EM-P-071587", "fi-er-business"),
                    ResManager.loadKDString("小雪", "EM-P-730401", "fi-er-business"),
                    ResManager.loadKDString("中雪", "EM-P-313851", "fi-er-business"),
                    ResManager.loadKDString("大雪", "EM-P-862268", "fi-er-business"),
                    ResManager.loadKDString("暴雪", "EM-P-514275", "fi-er-business"),
                    ResManager.loadKDString("小到中雪", "EM-P-634154", "fi-er-business"),
                    ResManager.loadKDString("中到大雪", "EM-P-561157", "fi-er-business"),
                    ResManager.loadKDString("大到暴雪", "EM-P-011508", "fi-er-business"),
                    ResManager.loadKDString("弱高吹雪", "EM-P-858557", "fi-er-business"),
                    ResManager.loadKDString("雪", "EM-P-332503", "fi-er-business"));
        } else if ("cloudy".contains(type)) {
            // 多云列表
            mainList = Lists.newArrayList("Cloudy", "Overcast",
                    ResManager.loadKDString("多云", "EM-P-222513", "fi-er-business"),
                    ResManager.loadKDString("阴", "EM-P-500041", "fi-er-business"));
        } else if ("rainstorm".contains(type)) {
            // 暴雨列表
            mainList = Lists.newArrayList("Storm", "Heavy storm", "Severe storm", "Heavy rain to storm", "Storm to heavy storm", "Heavy to severe storm",
                    ResManager.loadKDString("暴雨", "EM-P-134202", "fi-er-business"),
                    ResManager.loadKDString("大暴雨", "EM-P-750470", "fi-er-business"),
                    ResManager.loadKDString("特大暴雨", "EM-P-038328", "fi-er-business"),
                    ResManager.loadKDString("大到暴雨", "EM-P-243765", "fi-er-business"),
                    ResManager.loadKDString("暴雨到大暴雨", "EM-P-606548", "fi-er-business"),
                    ResManager.loadKDString("大暴雨到特大暴雨", "EM-P-486375", "fi-er-business")
            );
        } else {
            // A type matching none of the five literals gets an empty list, so no description maps
            // to it.
            mainList = Lists.newArrayList();
        }
        return mainList;
    }
}
