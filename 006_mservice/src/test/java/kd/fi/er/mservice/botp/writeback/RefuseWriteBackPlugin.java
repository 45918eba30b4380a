/*
 * A test operation plug-in. It is registered by class name in a test's operations settings and
 * makes that operation fail validation.
 */
package kd.fi.er.mservice.botp.writeback;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/** An operation plug-in whose validator refuses every bill: the source bill's write-back operation fails. */
public class RefuseWriteBackPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // One error is added per data entity, so every bill in the batch fails with the
                // text the tests look for.
                for (ExtendedDataEntity entity : getDataEntities()) {
                    addErrorMessage(entity, "contract closed");
                }
            }
        });
    }
}
