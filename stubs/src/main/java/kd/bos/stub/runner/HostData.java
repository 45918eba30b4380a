// Stand-in for the host platform: the host data that the runner's input gives and the jobs read through the host's
// services: app parameters, bill links, other apps' answers and the rules of the conversions that the code starts.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

final class HostData {
    /** The answers an earlier run registered, as {app, service, method}. */
    private static final List<String[]> ANSWERED = new ArrayList<>();

    private HostData() {
    }

    /** Forgets what an earlier run loaded (of other apps' answers, only those that its input gave). */
    static void clear() {
        SystemParamServiceHelper.clear();
        BFTrackerServiceHelper.clearLinks();
        ConvertServiceHelper.clear();
        for (String[] a : ANSWERED) {
            DispatchServiceHelper.unregister(a[0], a[1], a[2]);
        }
        ANSWERED.clear();
    }

    /** Loads the input's "appParams", "links", "answers" and "pushRules" (README, "The runner"). */
    static void load(JSONObject in) {
        JSONArray params = in.getJSONArray("appParams");
        for (int i = 0; params != null && i < params.size(); i++) {
            JSONObject p = params.getJSONObject(i);
            Map<String, Object> values = new HashMap<>();
            JSONObject given = p.getJSONObject("values");
            for (String name : given == null ? new JSONObject().keySet() : given.keySet()) {
                values.put(name, JsonData.javaValue(given.get(name)));
            }
            SystemParamServiceHelper.saveAppParameter(p.getString("app"), p.get("viewType") == null ? "01" : p.getString("viewType"),
                    p.getLong("org"), p.get("book") == null ? 0L : p.getLong("book"), values);
        }
        JSONArray links = in.getJSONArray("links");
        for (int i = 0; links != null && i < links.size(); i++) {
            JSONObject l = links.getJSONObject(i);
            BFTrackerServiceHelper.addLink(l.getString("source"), l.getLong("sourceId"), l.getString("sourceEntry"), l.getLong("sourceRow"),
                    l.getString("target"), l.getLong("targetId"), l.getString("targetEntry"), l.getLong("targetRow"));
        }
        JSONObject answers = in.getJSONObject("answers");
        for (String app : answers == null ? new JSONObject().keySet() : answers.keySet()) {
            JSONObject services = answers.getJSONObject(app);
            for (String service : services.keySet()) {
                JSONObject methods = services.getJSONObject(service);
                for (String method : methods.keySet()) {
                    Object answer = methods.get(method);
                    DispatchServiceHelper.register(app, service, method, args -> answer(answer, args));
                    ANSWERED.add(new String[] {app, service, method});
                }
            }
        }
        JSONArray rules = in.getJSONArray("pushRules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject r = rules.getJSONObject(i);
            ConvertServiceHelper.registerRule(r.getString("source"), r.getString("target"), Conversion.rule(r));
        }
    }

    /**
     * What an app answers a call: the answer given, or, given per call as {"@calls": [{"args": [...], "answer"} or
     * {"args", "throws": message}]}, the first whose args (the call's first arguments; none: any call) match (none:
     * null), where "throws" is a refusal, an exception the app throws with that message.
     */
    private static Object answer(Object given, Object[] args) {
        if (!(given instanceof JSONObject && ((JSONObject) given).containsKey("@calls"))) {
            return JsonData.javaValue(given);
        }
        JSONArray called = (JSONArray) JsonData.plain(args);
        for (Object o : ((JSONObject) given).getJSONArray("@calls")) {
            JSONObject c = (JSONObject) o;
            JSONArray a = c.getJSONArray("args");
            if (a == null || a.size() <= called.size() && matchesEach(a, called)) {
                if (c.containsKey("throws")) {
                    throw new kd.bos.exception.KDBizException(c.getString("throws"));
                }
                return JsonData.javaValue(c.get("answer"));
            }
        }
        return null;
    }

    /**
     * Whether a call's argument (as plain JSON) matches the one given: an object when it holds each key given with a
     * matching value, a list when it has as many items as given, each matching; any other value when equal (numbers by
     * value); null matches any value.
     */
    private static boolean matches(Object given, Object value) {
        if (given == null) {
            return true;
        }
        if (given instanceof JSONObject) {
            if (!(value instanceof JSONObject)) {
                return false;
            }
            for (java.util.Map.Entry<String, Object> e : ((JSONObject) given).entrySet()) {
                if (!matches(e.getValue(), ((JSONObject) value).get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (given instanceof JSONArray) {
            return value instanceof JSONArray && ((JSONArray) given).size() == ((JSONArray) value).size() && matchesEach((JSONArray) given, (JSONArray) value);
        }
        if (given instanceof Number && value instanceof Number) {
            return new java.math.BigDecimal(given.toString()).compareTo(new java.math.BigDecimal(value.toString())) == 0;
        }
        return java.util.Objects.equals(given, value);
    }

    private static boolean matchesEach(JSONArray given, JSONArray value) {
        for (int i = 0; i < given.size(); i++) {
            if (!matches(given.get(i), value.get(i))) {
                return false;
            }
        }
        return true;
    }
}
