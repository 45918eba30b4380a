// Stand-in for the host platform: the base of a batch import plug-in: it saves the imported bills.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.runner.JsonData;

public class BatchImportPlugin {
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    /** The entity the import saves into (set by the host before save). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Makes one bill from each row's data (values by the runner's JSON rules) and runs the entity's save operation on
     * them; failures go to the log at the row they start at. The answer's data are the saved bills' ids. Protected as
     * in the host (plug-ins override it with protected access); the host's import calls it from its own code.
     */
    protected ApiResult save(List<ImportBillData> rowData, ImportLogger logger) {
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : rowData) {
            DynamicObject bill = MemoryStore.newEntity(billFormId);
            JsonData.fillResolved(bill, row.getData());
            bills.add(bill);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            int index = 0;
            for (int i = 0; i < bills.size(); i++) {
                if (String.valueOf(bills.get(i).getPkValue()).equals(String.valueOf(info.getPkValue()))) {
                    index = rowData.get(i).getStartIndex();
                }
            }
            logger.log(index, info.getMessage()).fail();
        }
        ApiResult r = new ApiResult();
        r.setSuccess(result.isSuccess());
        r.setMessage(result.getMessage());
        r.setData(result.getSuccessPkIds());
        return r;
    }
}
