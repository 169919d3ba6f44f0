package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the conversion tracker; answers from the links the conversions kept, for
 * target bills that are still stored.
 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long id : billIds) {
            Store.targets(entityNumber, id).forEach((entity, ids) -> targets.computeIfAbsent(entity, k -> new HashSet<>()).addAll(ids));
        }
        return targets;
    }
}
