package kd.fi.er.testsupport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * An operation plug-in for tests: registered on an operation that a job calls, it records the operation key and the
 * ids of the bills it ran on.
 */
public class RecordingOp extends AbstractOperationServicePlugIn {
    public static final List<String> CALLS = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            CALLS.add(e.getOperationKey() + ":" + bill.getPkValue());
        }
    }
}
