// Stand-in for the host platform: the cache of conversion rules (BOTP) between a source and a target entity.
// The host's rules are metadata that is not here; a test registers the rules it needs, and by default there are none.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConvertRuleCache {
    private static final Map<String, List<ConvertRuleElement>> RULES = new ConcurrentHashMap<>();

    /** The rules from the source entity to the target entity, in the order registered; empty when there are none. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = RULES.get(sourceEntityNumber + "->" + targetEntityNumber);
        return rules == null ? new ArrayList<>() : new ArrayList<>(rules);
    }

    /** Stand-in only: registers a rule from the source entity to the target entity. */
    public static void register(String sourceEntityNumber, String targetEntityNumber, ConvertRuleElement rule) {
        RULES.computeIfAbsent(sourceEntityNumber + "->" + targetEntityNumber, k -> new ArrayList<>()).add(rule);
    }

    /** Stand-in only: forgets every registered rule. */
    public static void clear() {
        RULES.clear();
    }
}
