/*
 * Deletes the image data behind each bill's image number when the operation's transaction ends,
 * passing the current user's name. onPreparePropertys loads imageno and billno so they are present
 * on the bills handed to this step.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ImageServiceHelper;

/**
 * 删除单据后回调 删除影像编号对应的影像资料
 */
public class DeleteImageOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("imageno");
        fieldKeys.add("billno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Each bill's imageno is passed as read to the er-module ImageServiceHelper. That is a
            // different helper from the platform one CreateImageOp uses on rollback.
            String imgNo = bill.getString("imageno");
            String userName = CommonServiceHelper.getCurrentUserName();
            ImageServiceHelper.deleteImage(imgNo, userName);
        }
    }
}
