package kd.fi.er.formplugin;

import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * Runs a screen plug-in through the runner the way the host opens it, and reads what it showed.
 */
public final class ScreenRun {

    private ScreenRun() {
    }

    /** Runs the plug-in on the input; fails when the plug-in threw. */
    public static JSONObject run(Class<?> plugin, String input) {
        JSONObject out = Runner.run(plugin.getName(), JSON.parseObject(input));
        if (out.get("error") != null) {
            fail(out.getJSONObject("error").toJSONString());
        }
        return out;
    }

    /** Runs the plug-in on its runner input (the README command's input). */
    public static JSONObject runFile(Class<?> plugin) {
        return run(plugin, input(plugin).toJSONString());
    }

    /**
     * Runs the plug-in on new data: the user, org tree, currencies and expense items of runs/NewBill.json, with the
     * given keys (bill, events, user, org...) put over them.
     */
    public static JSONObject runNew(Class<?> plugin, String more) {
        JSONObject in = input("NewBill");
        in.putAll(JSON.parseObject(more));
        return run(plugin, in.toJSONString());
    }

    /** The plug-in's runner input: the resource runs/<simple name>.json. */
    public static JSONObject input(Class<?> plugin) {
        return input(plugin.getSimpleName());
    }

    private static JSONObject input(String name) {
        try (java.io.InputStream in = ScreenRun.class.getResourceAsStream("/runs/" + name + ".json")) {
            return JSON.parseObject(new String(org.apache.commons.io.IOUtils.toByteArray(in), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a local invoice cloud on a free port of this machine: it answers the token request with a token and every
     * other request with the given invoices.
     */
    public static com.sun.net.httpserver.HttpServer invoiceCloud(String invoices) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer cloud = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/ic/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("/token") ? "{\"errcode\":\"0000\",\"access_token\":\"T1\"}" : invoices)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(java.net.HttpURLConnection.HTTP_OK, body.length);
            try (java.io.OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        cloud.start();
        return cloud;
    }

    /** The texts of the messages, notifications and confirmations shown, one per line. */
    public static String shown(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        JSONArray shown = out.getJSONObject("view").getJSONArray("shown");
        for (int i = 0; i < shown.size(); i++) {
            sb.append(shown.getJSONObject(i).getString("kind")).append(": ").append(shown.getJSONObject(i).getString("text")).append('\n');
        }
        return sb.toString();
    }

    /** The forms opened, in order. */
    public static JSONArray opened(JSONObject out) {
        return out.getJSONObject("view").getJSONArray("openedForms");
    }

    /** The bill's values after the run. */
    public static JSONObject model(JSONObject out) {
        return out.getJSONObject("model");
    }

    /** Visibility set on controls by key. */
    public static JSONObject visible(JSONObject out) {
        return out.getJSONObject("view").getJSONObject("visible");
    }

    /** What was set on a control. */
    public static JSONObject control(JSONObject out, String key) {
        return out.getJSONObject("view").getJSONObject("controls").getJSONObject(key);
    }
}
