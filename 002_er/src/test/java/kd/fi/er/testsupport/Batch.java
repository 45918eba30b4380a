package kd.fi.er.testsupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * Runs an operation job on a batch of bills through the runner and reads its operation result.
 */
public final class Batch {
    private Batch() {
    }

    /**
     * Each message of the result as "pk: text", by bill (in the order given for one bill), then "passed: [ids]" (or
     * "error: ..." when the job threw).
     */
    public static List<String> run(Class<?> job, String input) {
        return outcome(Runner.run(job.getName(), JSON.parseObject(input)));
    }

    /** The messages and passed bills of a runner output, as {@link #run} gives them. */
    public static List<String> outcome(JSONObject out) {
        List<String> lines = new ArrayList<>();
        JSONObject result = out.getJSONObject("operationResult");
        JSONArray messages = result == null ? null : result.getJSONArray("messages");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            lines.add(messages.getJSONObject(i).get("pk") + ": " + messages.getJSONObject(i).getString("message"));
        }
        lines.sort(Comparator.comparing((String line) -> line.indexOf(':')).thenComparing(line -> line.substring(0, line.indexOf(':'))));
        lines.add(out.get("error") != null ? "error: " + out.get("error") : "passed: " + result.get("successPkIds"));
        return lines;
    }
}
