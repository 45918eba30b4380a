package kd.fi.er.formplugin.bill;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillStdandService;

/**
 * 差旅报销单-基础版
 */
@SuppressWarnings("unchecked")
public final class NewTripReimburseBillStdandFormPlugin extends AbstractFormPlugin
    implements RowClickEventListener, INewTripReimburseBillStdandService {
}
