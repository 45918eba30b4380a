/*
 * Maps a supplier's enum name to the processor that confirms its bills. Six processors are created
 * once in a static block and shared by every caller, so they are reused across requests. Callers
 * look a processor up with getProcessor, and registerProcessor can add more or replace one at
 * runtime.
 */
package kd.fi.er.business.trip.checkingbillconfirm.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.CtripCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.DIDICheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.MeiTuanCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.MeiYaCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.TongChengCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.TravelNoOneCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 确认账单处理器工厂，按供应商获取处理器
 **/
public class CheckingBillConfirmProcessorFactory {

    /**
     * Keys are Supplier enum names, for example Supplier.DIDI.name(), not display names.
     */
    private static final Map<String, CheckingBillConfirmProcessor> PROCESSOR_MAP = new HashMap<>();


    static {
        PROCESSOR_MAP.put(Supplier.CHAILVYIHAO.name(), new TravelNoOneCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.DIDI.name(), new DIDICheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.XIECHENG.name(), new CtripCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.MEIYA.name(), new MeiYaCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.TONGCHENG.name(), new TongChengCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.MEITUAN_NEW.name(), new MeiTuanCheckingBillConfirmProcessor());
    }

    public static CheckingBillConfirmProcessor getProcessor(String supplier) {
        // Returns null for a supplier with no processor, so callers must check the result before
        // calling it.
        return PROCESSOR_MAP.get(supplier);
    }

    public static void registerProcessor(String supplier, CheckingBillConfirmProcessor processor) {
        // Registering an existing key replaces the built-in processor for every later lookup,
        // because the map is static.
        PROCESSOR_MAP.put(supplier, processor);
    }


}
