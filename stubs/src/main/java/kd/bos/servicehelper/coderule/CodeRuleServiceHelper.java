// Stand-in for the host platform: bill numbers by code rule. No code rules are configured here: numbers are the entity number and a counter.
package kd.bos.servicehelper.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return String.format("%s-%06d", entityNumber, SEQUENCE.incrementAndGet());
    }
}
