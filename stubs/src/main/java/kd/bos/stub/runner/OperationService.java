// Stand-in for the host platform: runs an entity's operation: its plug-ins and validators in the host's order, then the
// operation's own work on the in-memory store, and returns the OperationResult.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.datastore.MemoryStore;

public final class OperationService {
    private OperationService() {
    }

    /**
     * Runs the operation: initialize, onPreparePropertys, onAddValidators, the validators (a bill with an error goes no
     * further; when none is left the operation stops), beforeExecuteOperationTransaction (may cancel),
     * beginOperationTransaction, the operation's own work, endOperationTransaction (a failure in between rolls the store
     * back, calls rollbackOperation and is thrown on), afterExecuteOperationTransaction.
     */
    public static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return execute(operationKey, entityNumber, dataEntities, option, new ArrayList<>());
    }

    /** As above, with validators added besides the ones the plug-ins add (a validator run on its own). */
    public static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option, List<AbstractValidator> extraValidators) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        String type = OperationRegistry.type(entityNumber, operationKey);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", operationKey);
        meta.put("type", type);
        meta.put("entityId", entityNumber);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : OperationRegistry.plugins(entityNumber, operationKey)) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Runner.newInstance(name);
            p.setContext(entityType, meta, opt, result);
            plugins.add(p);
        }
        DynamicObject[] data = dataEntities == null ? new DynamicObject[0] : dataEntities;
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(new InitOperationArgs(operationKey, data));
        }
        List<String> fieldKeys = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys, validators));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(new AddValidatorsEventArgs(validators, data));
        }
        validators.addAll(extraValidators);
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            valid.add(new ExtendedDataEntity(data[i], i, 0));
        }
        valid = validate(validators, valid, entityNumber, operationKey, type, opt, result);
        if (valid.isEmpty() && data.length > 0) {
            return fail(result);
        }
        DynamicObject[] passing = new DynamicObject[valid.size()];
        for (int i = 0; i < passing.length; i++) {
            passing[i] = valid.get(i).getDataEntity();
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, passing);
        before.setValidExtDataEntities(valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                if (before.getCancelMessage() != null) {
                    OperateErrorInfo info = new OperateErrorInfo(null, ErrorLevel.Error, null);
                    info.setMessage(before.getCancelMessage());
                    result.addErrorInfo(info);
                }
                return fail(result);
            }
        }
        passing = before.getDataEntities();
        Map<String, Map<Object, DynamicObject>> snapshot = snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, passing);
            begin.setValidExtDataEntities(valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            passing = begin.getDataEntities();
            ownWork(type, entityNumber, passing);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, passing);
            end.setValidExtDataEntities(valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
            restore(snapshot);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.rollbackOperation(new RollbackOperationArgs(operationKey, passing));
            }
            throw ex;
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, passing);
        after.setValidExtDataEntities(valid);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject d : passing) {
            pks.add(d.getPkValue());
        }
        result.setSuccessPkIds(pks);
        result.setBillCount(data.length);
        if (!result.getValidateResult().isSuccess() || hasErrors(result)) {
            return fail(result);
        }
        return result;
    }

    private static List<ExtendedDataEntity> validate(List<AbstractValidator> validators, List<ExtendedDataEntity> entities,
            String entityNumber, String operationKey, String type, OperateOption option, OperationResult result) {
        List<AbstractValidator> ordered = new ArrayList<>(validators);
        ordered.sort(Comparator.comparingInt(v -> v.getValidatePriority().ordinal()));
        List<ExtendedDataEntity> valid = entities;
        for (AbstractValidator v : ordered) {
            if (valid.isEmpty()) {
                break;
            }
            v.setEntityKey(entityNumber);
            v.setOperateKey(operationKey);
            v.setOperateType(type);
            v.setOption(option);
            v.setValidateContext(new ValidateContext(entityNumber, operationKey));
            v.setValidateResult(new ValidateResult());
            v.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            v.initializeConfiguration();
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (vr.getAllErrorInfo().isEmpty() && vr.isSuccess()) {
                continue;
            }
            result.getValidateResult().addValidateError(v.getClass().getName(), vr);
            List<ExtendedDataEntity> still = new ArrayList<>();
            for (ExtendedDataEntity e : valid) {
                if (!failed(vr, e.getBillPkId())) {
                    still.add(e);
                }
            }
            valid = vr.isSuccess() || !vr.getAllErrorInfo().isEmpty() ? still : new ArrayList<>();
        }
        return valid;
    }

    /** Whether the validator put an error (not a warning) on the bill with this id. */
    private static boolean failed(ValidateResult vr, Object pk) {
        for (OperateErrorInfo info : vr.getAllErrorInfo()) {
            boolean error = info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError;
            if (error && (info.getPkValue() == null || String.valueOf(info.getPkValue()).equals(String.valueOf(pk)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasErrors(OperationResult result) {
        for (IOperateInfo i : result.getAllErrorInfo()) {
            if (i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError) {
                return true;
            }
        }
        return false;
    }

    private static OperationResult fail(OperationResult result) {
        result.setSuccess(false);
        StringBuilder text = new StringBuilder();
        for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
            if (i.getMessage() != null) {
                text.append(text.length() == 0 ? "" : "\n").append(i.getMessage());
            }
        }
        if (result.getMessage() == null && text.length() > 0) {
            result.setMessage(text.toString());
        }
        return result;
    }

    /** The operation's own work: save numbers the new bills and writes the bills; submit, audit and unaudit set the bill status and write; delete removes. */
    private static void ownWork(String type, String entityNumber, DynamicObject[] bills) {
        switch (type == null ? "" : type.toLowerCase()) {
            case "save":
            case "saveandnew":
                for (DynamicObject b : bills) {
                    if (b.containsProperty("billstatus") && (b.getString("billstatus") == null || b.getString("billstatus").isEmpty())) {
                        b.set("billstatus", "A");
                    }
                    // a new bill without a number gets one, as the host's numbering gives: here its id
                    if (b.containsProperty("billno") && (b.getString("billno") == null || b.getString("billno").isEmpty())
                            && MemoryStore.get(entityNumber, b.getPkValue()) == null) {
                        Object pk = b.getPkValue();
                        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
                            b.setPkValue(MemoryStore.nextId());
                        }
                        b.set("billno", String.valueOf(b.getPkValue()));
                    }
                }
                MemoryStore.save(bills);
                break;
            case "submit":
            case "submitandnew":
                setStatus(bills, "B");
                MemoryStore.save(bills);
                break;
            case "audit":
                setStatus(bills, kd.bos.entity.EntityDeclarations.auditedStatus(entityNumber));
                MemoryStore.save(bills);
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(bills, "A");
                MemoryStore.save(bills);
                break;
            case "delete":
                for (DynamicObject b : bills) {
                    MemoryStore.remove(entityNumber, b.getPkValue());
                }
                break;
            default:
                break;
        }
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject b : bills) {
            if (b.containsProperty("billstatus")) {
                b.set("billstatus", status);
            }
        }
    }

    private static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        synchronized (MemoryStore.class) {
            for (Map.Entry<String, Map<Object, DynamicObject>> t : MemoryStore.tables().entrySet()) {
                Map<Object, DynamicObject> rows = new LinkedHashMap<>();
                for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                    rows.put(r.getKey(), MemoryStore.copy(r.getValue()));
                }
                copy.put(t.getKey(), rows);
            }
        }
        return copy;
    }

    private static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        synchronized (MemoryStore.class) {
            MemoryStore.tables().clear();
            MemoryStore.tables().putAll(snapshot);
        }
    }
}
