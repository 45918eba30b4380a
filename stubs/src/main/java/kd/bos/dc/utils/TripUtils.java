// Stand-in for the host platform: the tenant management centre's business-travel registrations, by outside system id.
// The registrations are kept in a registry that the caller (a test) fills.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.mc.TripInfo;

public class TripUtils {
    private static final Map<String, List<TripInfo>> REGISTRY = new ConcurrentHashMap<>();

    public static List<TripInfo> getTripInfo(String outSystemFlag) {
        List<TripInfo> infos = outSystemFlag == null ? null : REGISTRY.get(outSystemFlag);
        return infos == null ? new ArrayList<>() : new ArrayList<>(infos);
    }

    public static void register(String outSystemFlag, TripInfo info) {
        REGISTRY.computeIfAbsent(outSystemFlag, k -> new ArrayList<>()).add(info);
    }

    public static void clear() {
        REGISTRY.clear();
    }
}
