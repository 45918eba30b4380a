package kd.fi.er.testsupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.runner.OperationRegistry;
import kd.bos.stub.runner.OperationService;
import kd.bos.stub.runner.Runner;

/**
 * Runs operation plug-ins and validators of 002_er the way the host does: through the stand-in's operation service.
 */
public final class Ops {
    private Ops() {
    }

    /** Empties the store, the operation registry, the entity types and the extension registry. */
    public static void reset() {
        Runner.reset();
        EntityMetadataCache.clear();
        PluginProxy.clear();
        ThreadCache.clear();
        BFTrackerServiceHelper.clearLinks();
        MessageCenterServiceHelper.clear();
    }

    /** A new bill (or base data) of the entity, with the given id when not null. */
    public static DynamicObject entity(String entityNumber, Object id) {
        DynamicObject d = MemoryStore.newEntity(entityNumber);
        if (id != null) {
            d.setPkValue(id);
        }
        return d;
    }

    /** A stored entity with id and the given name/value pairs. */
    public static DynamicObject stored(String entityNumber, Object id, Object... nameValues) {
        DynamicObject d = entity(entityNumber, id);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            d.set((String) nameValues[i], nameValues[i + 1]);
        }
        MemoryStore.save(d);
        return d;
    }

    /** Runs the operation with the validator added to those of the operation's plug-ins (none registered). */
    public static OperationResult validate(AbstractValidator validator, String entityNumber, String operationKey,
            DynamicObject... bills) {
        return OperationService.execute(operationKey, entityNumber, bills, OperateOption.create(),
                new ArrayList<>(Collections.singletonList(validator)));
    }

    /** Registers the plug-in on the entity's operation (of the given type) and runs the operation on the bills. */
    public static OperationResult operate(Class<?> plugin, String entityNumber, String operationKey, String type,
            DynamicObject... bills) {
        if (!OperationRegistry.plugins(entityNumber, operationKey).contains(plugin.getName())) {
            OperationRegistry.register(entityNumber, operationKey, plugin.getName());
        }
        OperationRegistry.setType(entityNumber, operationKey, type);
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, bills, OperateOption.create());
    }

    /** Every message of the result (the operation's own and the validators'). */
    public static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
