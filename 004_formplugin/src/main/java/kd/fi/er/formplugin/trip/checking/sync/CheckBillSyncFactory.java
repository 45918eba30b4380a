/*
 * Keeps one shared instance of each of the five provider processors, keyed by its lower-cased
 * provider name. It hands out the match for a provider, or a new default processor when none is
 * registered.
 */
package kd.fi.er.formplugin.trip.checking.sync;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.formplugin.trip.checking.processor.ChaiLvYiHaoCheckBillSyncProcessor;
import kd.fi.er.formplugin.trip.checking.processor.DIDICheckBillSyncProcessor;
import kd.fi.er.formplugin.trip.checking.processor.DefaultCheckBillSyncProcessor;
import kd.fi.er.formplugin.trip.checking.processor.GaoDeCheckBillSyncProcessor;
import kd.fi.er.formplugin.trip.checking.processor.MeiTuanCheckBillSyncProcessor;
import kd.fi.er.formplugin.trip.checking.processor.QiChengCheckBillSyncProcessor;

public class CheckBillSyncFactory {
    private static final Map<String, ICheckBillSyncProcessor> PROCESSOR_MAP = new HashMap<>();

    static {
        register(new ChaiLvYiHaoCheckBillSyncProcessor());
        register(new DIDICheckBillSyncProcessor());
        register(new GaoDeCheckBillSyncProcessor());
        register(new QiChengCheckBillSyncProcessor());
        register(new MeiTuanCheckBillSyncProcessor());
    }

    private static void register(ICheckBillSyncProcessor processor) {
        // Lower-casing here and in getProcessor makes the lookup case-insensitive, and a repeated
        // provider name replaces the earlier processor.
        PROCESSOR_MAP.put(processor.getProvider().toLowerCase(), processor);
    }

    public static ICheckBillSyncProcessor getProcessor(String provider) {
        // A null provider throws here.
        ICheckBillSyncProcessor processor = PROCESSOR_MAP.get(provider.toLowerCase());
        if (processor == null) {

            // A new instance is created on each call that finds no match.
            return new DefaultCheckBillSyncProcessor();
        }
        return processor;
    }
}
