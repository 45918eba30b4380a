// Stand-in for the host platform: an operation plug-in names the fields its work needs loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys;
    private final List<AbstractValidator> validators;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this(fieldKeys, new ArrayList<>());
    }

    /** validators: the operation's validator list, which addValidator adds to. */
    public PreparePropertysEventArgs(List<String> fieldKeys, List<AbstractValidator> validators) {
        this.fieldKeys = fieldKeys;
        this.validators = validators;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    /** Replaces the field list. */
    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
