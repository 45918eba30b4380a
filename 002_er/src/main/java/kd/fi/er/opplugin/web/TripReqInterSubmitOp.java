/*
 * Submit plugin for the trip request bill. It loads every field of the bill through OperateUtils
 * and registers four validators that check the bill on submit; there is no per-bill processing of
 * its own.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.SameCurrencySubmitValidator;
import kd.fi.er.validator.TripDateValidator;
import kd.fi.er.validator.TripReqInterSubmitValidator;
import kd.fi.er.validator.TripReqSubmitValidator;

/**
 * 出差申请单提交操作插件
 */
public class TripReqInterSubmitOp extends AbstractOperationServicePlugIn {
    
    private static Log logger = LogFactory.getLog(TripReqInterSubmitOp.class);

    /**
     * Adds all fields of the bill entity for this operation instead of listing them one by one.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    /**
     * Adds the request, same-currency, date and inter-submit validators to the event's list.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new TripReqSubmitValidator());
        validators.add(new SameCurrencySubmitValidator());
        validators.add(new TripDateValidator());
        validators.add(new TripReqInterSubmitValidator());
    }

}
