package kd.fi.er.formplugin;

import com.alibaba.fastjson.JSONObject;

/**
 * Runs a trip bill screen on new data as user 7 of department 210 (company 200), beside user 8 of department 310
 * (company 300): two companies with CNY and USD as base currencies, rates from rate table 1; the app's standard
 * configuration allows international trips.
 */
public final class NewTripData {

    private NewTripData() {
    }

    private static final String ORG_PATTERN_REF = "{'@ref':'bos_org_pattern',id:";

    /** The org tree, users, currencies and base currencies. */
    public static final String STORE = "bos_org_pattern:[{id:1,patterntype:'1'},{id:2,patterntype:'3'}],"
            + "bos_org:[{id:200,number:'C200',name:'North',orgpattern:" + ORG_PATTERN_REF + "1}},"
            + "{id:210,number:'D210',name:'Finance',parent:{'@ref':'bos_org',id:200},orgpattern:" + ORG_PATTERN_REF + "2}},"
            + "{id:300,number:'C300',name:'South',orgpattern:" + ORG_PATTERN_REF + "1}},"
            + "{id:310,number:'D310',name:'Sales',parent:{'@ref':'bos_org',id:300},orgpattern:" + ORG_PATTERN_REF + "2}}],"
            + "bd_currency:[{id:1,number:'CNY',name:'CNY',amtprecision:2,priceprecision:2},{id:2,number:'USD',name:'USD',amtprecision:2,priceprecision:2}],"
            + "bd_exratetable:[{id:1,number:'ER01'}],"
            + "bd_accountingsys_base:[{id:1,baseacctorg:{'@ref':'bos_org',id:200},basecurrrency:{'@ref':'bd_currency',id:1},exratetable:{'@ref':'bd_exratetable',id:1}},"
            + "{id:2,baseacctorg:{'@ref':'bos_org',id:300},basecurrrency:{'@ref':'bd_currency',id:2},exratetable:{'@ref':'bd_exratetable',id:1}}],"
            + "bos_user:[{id:7,number:'u7',name:'Wang',phone:'137',entryentity:[{id:71,dpt:{'@ref':'bos_org',id:210},ispartjob:false,position:'Clerk'}]},"
            + "{id:8,number:'u8',name:'Zhao',phone:'138',entryentity:[{id:81,dpt:{'@ref':'bos_org',id:310},ispartjob:false,position:'Sales'}]}],"
            + "er_stdconfig:[{id:1,key:'accentryDiffRange',value:'0.1'},{id:2,key:'ABTest.InternationalTravel',value:'true'}]";

    /** Runs the plug-in as user 7 on the given input keys, whose "store" entries are added to {@link #STORE}. */
    public static JSONObject run(Class<?> plugin, String store, String rest) {
        return ScreenRun.run(plugin, input(store, rest));
    }

    /** The input as user 7 with the given keys, whose "store" entries are added to {@link #STORE}. */
    public static String input(String store, String rest) {
        return "{user:{id:7,name:'Wang'}, org:200, store:{" + STORE + (store.isEmpty() ? "" : "," + store) + "}, " + rest + "}";
    }
}
